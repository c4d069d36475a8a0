package com.zenlerix.manager.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.zenlerix.manager.classes.MyProgressDialog;
import com.zenlerix.manager.objects.HostObject;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Creates a 4096-bit RSA pair and writes both halves to app-private files. It then optionally
 * chains an upload of the public half.
 */
public class GenKey extends AsyncTask <Void, Void, Boolean>{
	
	public static final String mPrivKeyName = "rsa";
	public static final String mPrivKeyPath = "/" + mPrivKeyName ;
	public static final String mPubKeyName = "rsa.pub";
	public static final String mPubKeyPath = "/" + mPubKeyName;
	// A key made before keys had a passphrase of their own is read with this one
	public static final String mLegacyPassphrase = "PASSPHRASE_PLACEHOLDER";
	public static final String mPassphrasePref = "key_passphrase";
	
	/** Variables **/
	private SherlockFragmentActivity 	mActivity;
	private MyProgressDialog 			mProgress;
	private HostObject                  mHostObject=null;
	
	/**
	 * Public constructor
	 * @param activity SherlockFragmentActivity
	 */
	public GenKey(SherlockFragmentActivity activity){mActivity = activity;}
	public GenKey(SherlockFragmentActivity activity, HostObject host){
		mActivity = activity;
		mHostObject=host;
	}
	
	/** The passphrase of the private key in the app's files **/
	public static String passphrase(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(mPassphrasePref, mLegacyPassphrase);
	}
	
	/** Show what we are doing **/
	@Override
	protected void onPreExecute(){
		mProgress = new MyProgressDialog(mActivity);
		mProgress.setMessage("Generating New 4096 Bit RSA Key");
		mProgress.setCancelable(false);
		mProgress.setCanceledOnTouchOutside(false);
		mProgress.show();
	}
	
	/** Generate the key **/
	@Override
	protected Boolean doInBackground(Void... params){
		try{
			/* Start a new instance of JSch */
			JSch jch = new JSch();
			// Generation is slow at this size, so it runs here, behind a dialog that cannot be
			// cancelled.
			KeyPair kpair = KeyPair.genKeyPair(jch, KeyPair.RSA, 4096);
			/* Set a random password, kept in the app's preferences */
			String passphrase = new BigInteger(130, new SecureRandom()).toString(32);
			kpair.setPassphrase(passphrase);
			PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString(mPassphrasePref, passphrase).commit();
			/* Output the private key */
			OutputStream outPrivate = mActivity.openFileOutput(mPrivKeyName, Context.MODE_PRIVATE);
			kpair.writePrivateKey(outPrivate);
			outPrivate.close();
			/* Output the public key */
			OutputStream outPublic = mActivity.openFileOutput(mPubKeyName, Context.MODE_PRIVATE);
			// This text becomes the comment field at the end of the public key line.
			kpair.writePublicKey(outPublic, "VirtualBox Manager");
			outPublic.close();
			/* Dispose the Key Pair to clear memory */
			kpair.dispose();
			// The dialog is dismissed on both the success and the failure path before returning.
			dismissProgress();
			return true;
		}catch(Exception e){e.printStackTrace();}
		dismissProgress();
		return false;
	}
	
	/** Dismiss the progress dialog **/
	private void dismissProgress(){
		if (mProgress != null && mProgress.isShowing() && (mProgress.isAttached())) mProgress.dismiss();
	}
	
	/**
	 * Once its done or fail
	 * @param result Key Generation Result
	 */
	@Override
	public void onPostExecute(Boolean result){
		// Only the two-argument constructor sets a host, so only that constructor leads to an
		// upload.
		if(mActivity != null){
			if(result) Toast.makeText(mActivity, "Key Generation Success",Toast.LENGTH_SHORT).show();
			else Toast.makeText(mActivity, "Key Generation Failure",Toast.LENGTH_SHORT).show();
			/* Execute Upload Task if requested, not null and the key was made */
			if(result && mHostObject != null)
				new Upload(mActivity, mHostObject).execute();
		}
	}
}
