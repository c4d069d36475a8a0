package com.zenlerix.manager.tasks;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.zenlerix.manager.classes.MyProgressDialog;
import com.zenlerix.manager.database.ProviderHelper;
import com.zenlerix.manager.dialogs.PossibleReasonsForFailure;
import com.zenlerix.manager.helpers.SessionHelper;
import com.zenlerix.manager.objects.HostObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the public key to the host and appends it to ~/.ssh/authorized_keys2. It then records key
 * auth as enabled for this host in the provider.
 */
public class Upload extends AsyncTask <Void, Void, Boolean>{
	
	/** Variables **/
	private SherlockFragmentActivity 	mActivity;
	private HostObject 					mHostObject;
	private MyProgressDialog 			mDialog;
	private Handler						mHandler = new Handler();
	private int							mDelayStage = 0;
	
	/**
	 * Public Constructor
	 * @param activity
	 * @param host
	 */
	public Upload(SherlockFragmentActivity activity, HostObject host){
		mActivity = activity;
		mHostObject = host;
	}
	
	/** Show the user we are doing stuff **/
	@Override
	protected void onPreExecute(){
		mDialog = new MyProgressDialog(mActivity);
		mDialog.setMessage("Uploading Public Key");
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		// The first timeout stage fires at 8 s, then every 2 s, giving up at 14 s.
		mHandler.postDelayed(mUpdateResults, 8000);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Session sessionJSH = null;
		try{
			/* Create the JSch Session */
			sessionJSH = SessionHelper.gen(mActivity, mHostObject);
			/* Connect */
			sessionJSH.connect();
			/* Upload the key */
			uploadKey(sessionJSH);
			/* Create .ssh dir if needed */
			createSSHDirIfNeeded(sessionJSH);
			/* cat the key to the authorized keys file */
			catKeyToAuthFile(sessionJSH);
			/* chmod the authorized keys file to 700 */
			chmodIfNeeded(sessionJSH);
			mHandler.removeCallbacks(mUpdateResults);
			/* Reset host object values */
			mHostObject.setKeyAuthEnabled(1);
			mHostObject.setKeyUploaded(1);
			/* Persist the new key state of the host */
			ContentValues values = new ContentValues();
			// These keys must match the hosts table's column names exactly as written.
			values.put("KeyAUthEnabled", 1);
			values.put("KeyUploaded", 1);
			// Only the row whose _id equals this host's id is updated.
			mActivity.getContentResolver().update(ProviderHelper.Hosts.HOSTS_URI, values, 
					"_id=?", new String[]{mHostObject.getId()});
			if (mDialog != null && mDialog.isShowing() && (mDialog.isAttached())) mDialog.dismiss();
			return true;
		}catch (Exception e){e.printStackTrace();}
		/* Disconnect */
		finally{if(sessionJSH != null) sessionJSH.disconnect();}
		// A failure at any step returns false. Steps already done on the host stay in place.
		return false;
	}
	
	/** Method to switch auth file to 700 mode **/
	private void chmodIfNeeded(Session sessionJSH) throws JSchException, InterruptedException  {
		/* Command */
		String command = "chmod 700 ~/.ssh/authorized_keys2";
		/* Open a channel to run commands */
		Channel channel = sessionJSH.openChannel("exec");
		((ChannelExec)channel).setCommand(command);
		/* Run the chmod on the authorized_keys2 file */
		channel.connect();
		/* Wait for the command to end */
		while (!channel.isClosed()) Thread.sleep(100);
		channel.disconnect();
	}
	
	/** Method to create .ssh dir if not already existing **/
	private void createSSHDirIfNeeded(Session sessionJSH) throws JSchException, FileNotFoundException, SftpException, InterruptedException {
		/* Command */
		String command = "mkdir .ssh";
		/* Open a channel to run commands */
		Channel channel = sessionJSH.openChannel("exec");
		((ChannelExec)channel).setCommand(command);
		/* Make the directory if its not already there */
		channel.connect();	
		/* Wait for the command to end */
		while (!channel.isClosed()) Thread.sleep(100);
		channel.disconnect();
	}
	
	/** Method to cat the uploaded key to the authorized keys file **/
	private void catKeyToAuthFile(Session sessionJSH) throws JSchException, FileNotFoundException, SftpException, InterruptedException {
		/* Command */
		String command = "cat ~/rsa.pub >> ~/.ssh/authorized_keys2";
		/* Open a channel to run commands */
		Channel channel = sessionJSH.openChannel("exec");
		((ChannelExec)channel).setCommand(command);
		/* Concatenate the uploaded public key into the auth_keys file */
		channel.connect();
		/* Wait for the command to end */
		while (!channel.isClosed()) Thread.sleep(100);
		channel.disconnect();
	}
	
	/* Method to upload the key to the host */
	private void uploadKey(Session sessionJSH) throws JSchException, IOException, SftpException {
		ChannelSftp channelSftp = (ChannelSftp)sessionJSH.openChannel("sftp");
		/* Upload via SFTP to the home directory */
		channelSftp.connect();
		InputStream is = mActivity.openFileInput(GenKey.mPubKeyName);
		// The relative name places the file in the SFTP start directory, which the cat step reads
		// as ~/rsa.pub. An existing file with that name is overwritten.
		channelSftp.put(is, GenKey.mPubKeyName);
		is.close();
		channelSftp.disconnect();
	}
	
	@Override
	public void onPostExecute(Boolean result){
		// A failure shows no toast here.
		if(result){
			Toast.makeText(mActivity, "Upload Complete, Key Auth Enabled!", Toast.LENGTH_SHORT).show();
		}
	}
	
    /*********************/
	/** mUpdateResults ***/
   /*********************/
	final Runnable mUpdateResults = new Runnable() {
		public void run(){
			// Stages fire at 8, 10, 12 and 14 s. Stage 3 cancels the upload and shows the failure
			// reasons.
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
					Upload.this.cancel(true);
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
