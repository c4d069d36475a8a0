package com.zenlerix.manager.helpers;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.zenlerix.manager.objects.HostObject;
import com.zenlerix.manager.tasks.GenKey;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 
 * @description A small helper class that returns a session using supplied
 *              hostObject data
 * 
 */

public class SessionHelper {

	public static Session gen(SherlockFragmentActivity context, HostObject hostObject) throws NumberFormatException, JSchException, IOException
	{
		JSch jsch = new JSch();
		Session session = jsch.getSession(hostObject.getUsername(), hostObject.getAddress(), Integer.parseInt(hostObject.getPort()));

		if (hostObject.getKeyAuthEnabled() == 1)
			jsch.addIdentity(context.getFilesDir() + "/rsa", GenKey.passphrase(context));
		else
		// If we are not using keys set the password
			session.setPassword(hostObject.getPassword());

		// There is no way to prompt the user, so a host's key is kept in known_hosts at its first
		// connect, and a later connect that shows another key is refused
		File knownHosts = new File(context.getFilesDir(), "known_hosts");
		knownHosts.createNewFile();
		jsch.setKnownHosts(knownHosts.getPath());
		// Keyed by address and port, so that two hosts behind one address stay apart
		session.setHostKeyAlias(hostObject.getAddress() + ":" + hostObject.getPort());
		boolean known = jsch.getHostKeyRepository().getHostKey(session.getHostKeyAlias(), null).length > 0;
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("StrictHostKeyChecking", known ? "yes" : "no");
		session.setConfig(config);

		return session;
	}
}
