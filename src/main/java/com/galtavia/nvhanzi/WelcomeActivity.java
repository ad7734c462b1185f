/*
 * Splash screen that, while USE_ASSETS_IN_DATA is false, waits two seconds and then starts
 * GameAndroid with the cover-version extra set to false, finishing itself. When the flag is true
 * it instead shows the welcome layout and passes itself to AssetsManager for asset verification.
 * The path helpers build directory strings ending in a slash. Storage errors show a dialog whose
 * button leaves the app.
 */
package com.galtavia.nvhanzi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.galtavia.nvhanzi.assets.AssetsManager;

public class WelcomeActivity extends Activity 
{
	/**
	 * Extra key under which jumpToTheOne passes its boolean to GameAndroid.
	 */
	public static final String NEED_COVER_VERSION_TO_CCUSERDEFAULT_KEY = "needCoverVersionToCCUserDefault";
	/**
	 * Chooses in onCreate between asset verification (true) and the timed jump (false).
	 */
	private static final boolean USE_ASSETS_IN_DATA = false;
	private static final String TAG = "WelcomeActivity";
	
	protected void endLogo()
	{
	}
	
	public String getAppVersion() 
	{
		String version  = "";
		PackageInfo pack = null;
		try 
		{
			pack = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pack.versionName;
		// A null or empty versionName falls through, so callers get "" rather than null.
		if(null != version && version.length() > 0)
			{
				return version;
			}
			version = "";
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return version;
	}
	
	public String getPackagePath()
	{
		String pkgPath = "";

		String rootPath = getApplication().getPackageName();
		Log.d(TAG, rootPath);
		// For package "com.galtavia.nvhanzi" this gives "/data/data/com.galtavia.nvhanzi/".
		pkgPath = "/data/data/"+rootPath+"/";

		return pkgPath;
	}

	public String getSDCardPath()
	{
		String sdPath = null;

		boolean isSDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// When storage is not mounted, null is returned after the dialog is queued.
		if(isSDCardExist)
		{
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if(null == sdPath || sdPath.length() == 0)
			{
				showAlertDialog(getString(R.string.sdcard_error));
			}
			else
			{
				// Appends a slash only when missing, e.g. "/storage/emulated/0" becomes
				// "/storage/emulated/0/".
				if(sdPath.charAt(sdPath.length()-1) != '/')
				{
					sdPath += "/";
				}

				Log.d(TAG, "sd path - " + sdPath);
			}
		}
		else
		{
			showAlertDialog(getString(R.string.sdcard_error));
		}

		return sdPath;
	}

	public void init()
	{
		// The tasks report to the progress bar and status text of this layout.
		setContentView(R.layout.welcome);
		AssetsManager.init(this);
		AssetsManager.executeVerify();
	}
	
	public void jumpToTheOne(boolean needCoverVersion)
	{
		Intent intent = new Intent();
		intent.setClass(this, GameAndroid.class);
		intent.putExtra(NEED_COVER_VERSION_TO_CCUSERDEFAULT_KEY, needCoverVersion);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the game does not return
        // here.
        this.finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if(USE_ASSETS_IN_DATA)
		{
			init();
			return;
		}

		// The Handler is created on the main thread, so the jump runs there after 2000 ms.
		new Handler().postDelayed(new Runnable()
	    {
	    	@Override
	    	public void run()
	    	{
	    		jumpToTheOne(false);
	    	}
	    }, 2000);
	}

	public void showAlertDialog(String message)
	{
		new AlertDialog.Builder(this)
							.setTitle("Warning")
							.setCancelable(false)
							.setMessage(message)
							.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									stopApp();
								}
							})
							.create()
							.show();
	}

	public void stopApp()
	{
		// Brings the home screen forward before killing this process.
		Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
		mHomeIntent.addCategory(Intent.CATEGORY_HOME);
		mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mHomeIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
