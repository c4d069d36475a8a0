/*
 * Runs one shell command on the host over an SSH exec channel, then asks the Machines screen to
 * rescan running states. A non-cancelable progress dialog covers the work. mUpdateResults first
 * runs 8 s after start and updates its message every 2 s. On its fourth run it cancels the task
 * and shows the failure dialog, unless doInBackground has removed it first.
 */
package com.zenlerix.manager.tasks;

import android.os.AsyncTask;
import android.os.Handler;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;
import com.zenlerix.manager.Machines;
import com.zenlerix.manager.classes.MyProgressDialog;
import com.zenlerix.manager.dialogs.PossibleReasonsForFailure;
import com.zenlerix.manager.helpers.SessionHelper;
import com.zenlerix.manager.objects.HostObject;

public class Exec extends AsyncTask <Void, Void, Void>{

	/** Variables **/
	private Machines 		mActivity;	
	private HostObject 		mHostObject;
	private String			mCommand;
	private MyProgressDialog mDialog;
	private Handler			mHandler = new Handler();
	/**
	 * Selects the mUpdateResults step: 0 to 2 change the message, 3 gives up.
	 */
	private int				mDelayStage = 0;
	
	
	/**
	 * Public Constructor
	 * @param activity Machines Activity
	 * @param host HostObject
	 * @param command Command to execute
	 */
	public Exec(Machines activity, HostObject host, String command){
		mActivity = activity;
		mHostObject = host;
		mCommand = command;
	}
	
	@Override
	public void onPreExecute(){
		mDialog = new MyProgressDialog(mActivity);
		mDialog.setMessage("Securely Executing Command");
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		// Posted on the same handler that doInBackground later uses to remove it.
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
			Channel channel = sessionJSH.openChannel("exec");
			((ChannelExec)channel).setCommand(mCommand+"\n");
			channel.setInputStream(System.in);
			channel.connect();
			/* Close channel */
			channel.disconnect();
			// Removing the callback before dismissing keeps the timer from cancelling a task that
			// has already finished.
			mHandler.removeCallbacks(mUpdateResults);
			if (mDialog != null && mDialog.isShowing() && mDialog.isAttached()) mDialog.dismiss();
		}catch (Exception e){e.printStackTrace();}
		/* Close session */
		finally{if(sessionJSH != null) sessionJSH.disconnect();}
		return null;
	}
	
	@Override
	public void onPostExecute(Void result){
		// Skipped when the timer cancelled the task, since AsyncTask then calls onCancelled
		// instead; otherwise the rescan runs even if the command threw.
		mActivity.checkRunning();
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
			case 3:
				if(mActivity != null && !mActivity.isFinishing()){
					if (mDialog != null && mDialog.isShowing() && (mDialog.isAttached())) mDialog.dismiss();
					// cancel(true) interrupts the background thread and suppresses onPostExecute,
					// so no rescan follows.
					Exec.this.cancel(true);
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
