package com.zenlerix.manager.tasks;

import android.os.Handler;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.zenlerix.manager.Machines;
import com.zenlerix.manager.objects.MachineObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Sets each machine in the shared list on or off from the host's running-VM list. It blocks on
 * SSH, so call it from a background thread.
 */
public class CheckRunningTask {

	/** Variables **/
	private Machines 			mMachinesActivity;
	private ArrayList<MachineObject> mMachines;
	private Session 			mSessionJSH;
	private Handler				mUIHandler;
	
	/** Creates runnable to notify changes of adapter data **/
	private Runnable notifyDataSetChanged = new Runnable(){
		@Override
		public void run() {
			mMachinesActivity.notifyDataSetChanged();
		}
	};
	
	/**
	 * Public constructor
	 * @param machinesActivity Activity that is needed for messages
	 * @param uiHandler Handler that is needed to update UI
	 * @param machines List of machines
	 * @param sessionJSH The current JSch Session
	 */
	public CheckRunningTask(Machines machinesActivity, Handler uiHandler, 
			ArrayList<MachineObject> machines, Session sessionJSH){
		mMachinesActivity = machinesActivity;
		mUIHandler = uiHandler;
		mMachines = machines;
		mSessionJSH = sessionJSH;
	}
	
	/** Execute command and get stream **/
	public void run() throws JSchException, IOException {
		/* Command split out for cleaness */
		String command = "VBoxManage list runningvms | grep { | cut -d'\"' -f2";
		// Keeps only lines containing a brace and cuts out the text between the first pair of
		// double quotes, so each output line is one name. For example, "Ubuntu" {uuid} gives
		// Ubuntu.
		Channel channel = mSessionJSH.openChannel("exec");
		((ChannelExec)channel).setCommand(command+"\n");
		channel.setInputStream(System.in);
		InputStream in = channel.getInputStream();
		channel.connect();
		/* Read the stream and update the running state of the machines */
		convertStreamToRunningMachines(in);
		/* Close channel */
		channel.disconnect();
	}
	
	/**
	 * This method reads the output stream and updates the running state of the machines
	 * @param is InputStream
	 * @throws IOException
	 */
	public void convertStreamToRunningMachines(InputStream is)throws IOException {
		if (is != null) {
			try {
				// Everything is reset first. An error after the reset leaves machines off until
				// the next scan.
				clearAllOnStates();
				getOnStates(is);
			}catch(Exception e){e.printStackTrace();}
		}
	}

	/**
	 * Get the states of the machines and change them on the UI
	 * @param is InputStream
	 * @throws IOException
	 */
	private void getOnStates(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null){
			for(MachineObject machine: mMachines){
				// Exact, case-sensitive match. Every machine sharing that name is marked on.
				if(machine.getName().equals(line)){
					machine.setOn(true);
					// Posts one adapter refresh per match. The refresh runs on the handler's
					// thread.
					mUIHandler.post(notifyDataSetChanged);
				}
			}
		}
	}
	
	/**
	 * Any machine state not listed as running must be off. Once a machine is "on",
	 * the listed output never sets it back to "off", so reset everything here.
	 */
	private void clearAllOnStates(){
		for(MachineObject machine: mMachines){
			machine.setOn(false);
			// Posts one refresh per machine. An empty list posts nothing.
			mUIHandler.post(notifyDataSetChanged);
		}
	}
	
}
