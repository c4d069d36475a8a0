/*
 * Serializable value holding a machine's name and an on/off flag, starting with an empty name and
 * off, read and written only through plain getters and setters.
 */
package com.zenlerix.manager.objects;

import java.io.Serializable;

/**
 *
 * @description POJO object that hosts a machine's information
 *
 */
public class MachineObject implements Serializable
{
    private static final long serialVersionUID = -135440660984001576L;
    private String mName = "";
    private boolean mOn = false;

    public void setName(String name)
    {
        this.mName = name;
    }

    public void setOn(boolean on)
    {
        this.mOn = on;
    }

    public String getName()
    {
        return mName;
    }

    public boolean getOn()
    {
        return mOn;
    }
}
