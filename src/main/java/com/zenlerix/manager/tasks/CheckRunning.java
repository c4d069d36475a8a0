/*
 * Refreshes which listed machines are running, off the UI thread. After a four-second pause it
 * opens an SSH session for the host and runs CheckRunningTask on it. That task first marks every
 * machine as off, then marks as on each one named in the host's running list, posting adapter
 * refreshes through mHandler. The spinner shown in onPreExecute is hidden again in onPostExecute.
 */
package com.zenlerix.manager.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import com.jcraft.jsch.Session;
import com.zenlerix.manager.Machines;
import com.zenlerix.manager.helpers.SessionHelper;
import com.zenlerix.manager.objects.HostObject;
import com.zenlerix.manager.objects.MachineObject;

import java.util.ArrayList;

public class CheckRunning extends AsyncTask <Void, Void, Void>{

	/** Variables defined once in constructor **/
	private Machines 			mActivity;
	private HostObject 			mHostObject;
	private ArrayList<MachineObject> mMachines;
	/**
	 * Created along with the task, so it posts to the looper of the thread that built it.
	 */
	private Handler				mHandler = new Handler();
	
	public CheckRunning(Machines activity, HostObject host, ArrayList<MachineObject> machines){
		mActivity = activity;
		mHostObject = host;
		mMachines = machines;
	}
	
	/** Lets show the user we are scanning machine state **/
	@Override
	public void onPreExecute(){
		Toast.makeText(mActivity, "Scanning Machine States", Toast.LENGTH_SHORT).show();
		mActivity.setSupportProgressBarIndeterminateVisibility(true);
	}


	@Override
	protected Void doInBackground(Void... params) {
		// Declared outside the try so the finally block can disconnect it whichever step throws;
		// errors are only printed, so the spinner is still turned off.
		Session sessionJSH = null;
		try{
			/** Sleep 4 seconds before scanning **/
			SystemClock.sleep(4000);
			/* Create the JSch Session */
			sessionJSH = SessionHelper.gen(mActivity, mHostObject);
			/* Connect */
			sessionJSH.connect();
			/* Query VirtualBox for current VM running status */
			new CheckRunningTask(mActivity, mHandler, mMachines, sessionJSH).run();
		}catch (Exception e){e.printStackTrace();}
		/* Disconnect */
		finally{if(sessionJSH != null) sessionJSH.disconnect();}
		return null;
	}
	
	@Override
	public void onPostExecute(Void result){
		mActivity.setSupportProgressBarIndeterminateVisibility(false);
	}

}
