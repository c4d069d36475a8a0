package com.zenlerix.manager.helpers;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.zenlerix.manager.objects.HostObject;
import com.zenlerix.manager.tasks.GenKey;

import java.util.Hashtable;

/**
 * 
 * @description A small helper class that returns a session using supplied
 *              hostObject data
 * 
 */

public class SessionHelper {

	public static Session gen(SherlockFragmentActivity context, HostObject hostObject) throws NumberFormatException, JSchException
	{
		JSch jsch = new JSch();
		Session session = jsch.getSession(hostObject.getUsername(), hostObject.getAddress(), Integer.parseInt(hostObject.getPort()));

		if (hostObject.getKeyAuthEnabled() == 1)
			jsch.addIdentity(context.getFilesDir() + "/rsa", GenKey.mUnfortunatelythisisahardcodedpassphrase);
		else
		// If we are not using keys set the password
			session.setPassword(hostObject.getPassword());

		// Disabling strict host checking, would need a way to prompt the user
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("StrictHostKeyChecking", "no");
		session.setConfig(config);

		return session;
	}
}
