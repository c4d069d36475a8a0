/*
 * Connects to a host, lists its registered VirtualBox machines by name and opens the Machines
 * screen with them, while a progress dialog changes its message on a timer. doInBackground runs
 * the listing command over an SSH exec channel and turns each output line into a MachineObject. It
 * then cancels the timer and starts Machines with the list and the host as extras. mUpdateResults
 * shares mDialog, mHandler and mDelayStage with that path: if the listing is slow it steps through
 * warnings, then cancels the task and shows the failure dialog.
 */
package com.zenlerix.manager.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;
import com.zenlerix.manager.Machines;
import com.zenlerix.manager.classes.MyProgressDialog;
import com.zenlerix.manager.dialogs.PossibleReasonsForFailure;
import com.zenlerix.manager.helpers.SessionHelper;
import com.zenlerix.manager.objects.HostObject;
import com.zenlerix.manager.objects.MachineObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Connect extends AsyncTask <Void, Void, Void>{

	/** Variables **/
	private SherlockFragmentActivity 	mActivity;	
	private HostObject 					mHostObject;
	private MyProgressDialog 			mDialog;
	private Handler						mHandler = new Handler();
	/**
	 * Selects the next mUpdateResults step; it starts at 0 and grows by one on each run.
	 */
	private int							mDelayStage = 0;
	
	/**
	 * Public Constructor
	 * @param activity Sherlock Activity
	 * @param host HostObject
	 */
	public Connect(SherlockFragmentActivity activity, HostObject host){
		mActivity = activity;
		mHostObject = host;
	}
	
	/** Show the user we are doing stuff **/
	@Override
	public void onPreExecute(){
		mDialog = new MyProgressDialog(mActivity);
		mDialog.setMessage("Reading Available Machines");
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		// The first check comes after 8 s and each later step 2 s apart, so the failure dialog
		// appears at 14 s unless doInBackground removes the callback first.
		mHandler.postDelayed(mUpdateResults, 8000);
	}

	@Override
	protected Void doInBackground(Void... params) {
		Session sessionJSH = null;
		try{
			/* Create the JSch Session */
			sessionJSH = SessionHelper.gen(mActivity, mHostObject);
			/* Connect */
			sessionJSH.connect();
			/* Command split out for cleaness */
			String command = "VBoxManage list vms | grep { | cut -d'\"' -f2";
			// The command keeps only lines containing a brace and cuts out the text between the
			// first pair of double quotes, so a line such as "Ubuntu" {…} yields Ubuntu.
			Channel channel = sessionJSH.openChannel("exec");
			((ChannelExec)channel).setCommand(command+"\n");
			channel.setInputStream(System.in);
			InputStream in = channel.getInputStream();
			channel.connect();
			/* Convert the stream to available machines and add to machineList */
			ArrayList<MachineObject> machines = convertStreamToAvailableMachines(in);
			/* Close channel */
			channel.disconnect();
			// Removed as soon as the list is read, so the timer can no longer cancel a task that
			// has succeeded.
			mHandler.removeCallbacks(mUpdateResults);
			// Opens Machines only while the activity is alive and the timer has not cancelled the
			// task.
			if(mActivity != null && !mActivity.isFinishing() && !isCancelled()){
				if (mDialog != null && mDialog.isShowing() && (mDialog.isAttached())) mDialog.dismiss();
				Intent intent = new Intent(mActivity, Machines.class)
					.putExtra("machines", machines)
					.putExtra("hostObject", mHostObject);
				mActivity.startActivity(intent);
			}
		}catch (Exception e){e.printStackTrace();}
		finally{if(sessionJSH != null) sessionJSH.disconnect();}
		return null;
	}

	/**
	 * This method converts output stream and that is an ArrayList
	 * @param is InputStream
	 * @return ArrayList<MachineObject>
	 * @throws IOException
	 */
	public ArrayList<MachineObject> convertStreamToAvailableMachines(InputStream is)throws IOException {
		// Stays empty when the stream is null or yields no lines; otherwise it gets one entry per
		// line, with duplicates kept, and the stream is closed even if reading fails.
		ArrayList<MachineObject> machines = new ArrayList<MachineObject>();
		if (is != null) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line = null;
				while ((line = reader.readLine()) != null){
					MachineObject machine = new MachineObject();
					machine.setName(line);
					machines.add(machine);
				}
			} finally {is.close();}
		}
		return machines;
	}
	
    /*********************/
	/** mUpdateResults ***/
   /*********************/
	final Runnable mUpdateResults = new Runnable() {
		public void run(){
			switch (mDelayStage) {
			case 0: 
				mDialog.setMessage("Slow Connection Speed");
				mHandler.postDelayed(mUpdateResults, 2000);
				break;
			case 1: 
				mDialog.setMessage("Possible Connection Problem");
				mHandler.postDelayed(mUpdateResults, 2000);
				break;
			case 2:
				mDialog.setMessage("Connection failed, try again");
				mHandler.postDelayed(mUpdateResults, 2000);
				break;
			// Final step: dismisses the dialog, cancels the task and offers possible failure
			// reasons; nothing is reposted, so the timer stops here.
			case 3:
				if(mActivity != null && !mActivity.isFinishing()){
					if (mDialog != null && mDialog.isShowing() && (mDialog.isAttached())) mDialog.dismiss();
					Connect.this.cancel(true);
					PossibleReasonsForFailure possibleReasonsForFailureDialog = 
							PossibleReasonsForFailure.newInstance();
					possibleReasonsForFailureDialog.show(mActivity.getSupportFragmentManager(), 
							PossibleReasonsForFailure.class.getName());
				}
				break;
			default: break;
			}
			mDelayStage++;
		}
	};
	
}
