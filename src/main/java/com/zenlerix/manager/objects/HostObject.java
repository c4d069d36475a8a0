/*
 * Holds one host's connection settings as a Serializable value, so it can be passed in a fragment
 * argument Bundle, as ReuploadConfirmDialog does. Every field starts as an empty string or 0, and
 * the setters store whatever value they are given, null included.
 */
package com.zenlerix.manager.objects;

import java.io.Serializable;

/**
 *
 * @description POJO object that hosts a host's information
 *
 */

public class HostObject implements Serializable {
    private static final long serialVersionUID = 5501926124153417537L;
    private String mId = "";
    private String mName = "";
    private String mAddress = "";
    /**
     * Kept as text, but SessionHelper parses it with Integer.parseInt, so an empty or non-numeric
     * port throws NumberFormatException there.
     */
    private String mPort = "";
    private String mUsername = "";
    private String mPassword = "";
    private String mIconPath = "";
    /**
     * SessionHelper treats exactly 1 as key auth and any other value as password auth using
     * mPassword.
     */
    private int mKeyAuthEnabled = 0;
    private int mKeyUploaded = 0;

    /**
     * NewHostProcessor can pass null here when it finds no row, and it checks getId() for null
     * before opening the configuration dialog.
     */
    public void setId(String id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setPort(String port) {
        mPort = port;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setKeyAuthEnabled(int keyAuthEnabled) {
        mKeyAuthEnabled = keyAuthEnabled;
    }

    public void setKeyUploaded(int keyUploaded) {
        mKeyUploaded = keyUploaded;
    }

    public void setIconPath(String iconPath) {
        this.mIconPath = iconPath;
    }

    public String getIconPath() {
        return mIconPath;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPort() {
        return mPort;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getKeyAuthEnabled() {
        return mKeyAuthEnabled;
    }

    public int getKeyUploaded() {
        return mKeyUploaded;
    }
}
