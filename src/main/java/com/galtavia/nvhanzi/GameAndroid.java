/*
 * Main game activity built on the Cocos2d-x activity base. onCreate sets up mounted views, helper
 * bridges, analytics and plugins, then the class offers instance and static methods for local
 * notifications, clipboard, device and app info, e-mail, toasts and dialogs. The static
 * s_Instance, set in onCreate, is the shared handle the static helpers use, so they need onCreate
 * to have run first. Lifecycle callbacks forward to PluginWrapper and pair up resources: the
 * network broadcast, video playback and GameCenter notifications are switched on in onResume and
 * back off in onPause.
 */
package com.galtavia.nvhanzi;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.elravik.framework.PluginWrapper;
import com.dataeye.DCAgent;
import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.kxqp.sdk.IQueryUpdateCallback;
import com.galtavia.nvhanzi.PlayVideo.VideoActivity;
import com.galtavia.nvhanzi.assets.AssetsManager;
import com.galtavia.nvhanzi.utils.GameCenter;
import com.galtavia.nvhanzi.utils.JNIUtil;
import com.galtavia.nvhanzi.utils.MountViewManager;
import com.galtavia.nvhanzi.utils.NetworkCheckBroadcast;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GameAndroid extends Cocos2dxActivity {
	/**
	 * Set near the end of onCreate; the static helpers below dereference it, so calling them
	 * earlier throws a NullPointerException.
	 */
	public static GameAndroid s_Instance = null;
	/**
	 * Built once in onCreate and reused by playVideo to start VideoActivity.
	 */
	public static Intent s_PlayViewIntent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// initUI reads the inherited mFrameLayout, so it has to run after super.onCreate.
		initUI();
		initOthers();
		
		// A launch intent carrying this flag as true makes AssetsManager reset its stored version;
		// without the extra the default false skips it.
		if (getIntent().getBooleanExtra(WelcomeActivity.NEED_COVER_VERSION_TO_CCUSERDEFAULT_KEY, false)) {
			AssetsManager.resetVersion();
		}
		
		s_Instance = this;
		
		s_PlayViewIntent = new Intent(GameAndroid.this, VideoActivity.class);
		
		DCAgent.setDebugMode(false);
		DCAgent.setReportMode(2);
		
		// PluginWrapper gets the activity and the GL surface view before the native plugin init
		// runs, so the plugins find both ready.
		PluginWrapper.init(this);
		PluginWrapper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());
        JNIUtil.nativeInitPlugins();
        
        // The update-check result is only logged; nothing else acts on it.
        GameSdk.queryUpdate(this, new IQueryUpdateCallback(){

			@Override
			public void onUpdateResult(int result) {
				Log.d("MainActivity", "onResume result=" +result);	
			}
			
		});
	}
	
	private void initUI() {
		MountViewManager.singleton().setContext(this);
		MountViewManager.singleton().setParentView(mFrameLayout);
		MountViewManager.singleton().initProgressBar();
		MountViewManager.singleton().initVideoView();
	}
	
	public void initOthers() {
		//让屏幕一直点亮
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		JNIUtil.init(this);
		ClipBoardInterface.init(this);
	}
	
	private static final String TAG = "GameAndroid";

	/**
	 * Posts to the UI thread and starts LocalNotificationIntentService with extras under the same
	 * keys LocalNotificationReceiver reads; type travels as NOTIFY_KEY, which the receiver uses as
	 * the notification id.
	 */
	public static void addLocalNotification(final String strTitle, final String strBody, final int nSecond, final int type) {
		s_Instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(s_Instance , LocalNotificationIntentService.class);
				intent.putExtra(LocalNotificationReceiver.TYPE_KEY, LocalNotificationReceiver.TYPE_NOTIFY);
				intent.putExtra(LocalNotificationReceiver.TITLE_KEY, strTitle);
				intent.putExtra(LocalNotificationReceiver.BODY_KEY, strBody);
				intent.putExtra(LocalNotificationReceiver.TIME_KEY, nSecond);
				intent.putExtra(LocalNotificationReceiver.NOTIFY_KEY, type);
				s_Instance.startService(intent);

			}
		});
	}
	
	/**
	 * Cancels by the same id that addLocalNotification sent as its type, so the two calls must use
	 * matching values.
	 */
	public static void removeLocalNotification(final int type) {
		NotificationManager manager = (NotificationManager) s_Instance.getSystemService(Context.NOTIFICATION_SERVICE); 
	    manager.cancel(type); 
	}
	
	public static void playVideo() {
		s_Instance.startActivity(GameAndroid.s_PlayViewIntent);
	}
	
	/**
	 * A null argument throws a NullPointerException at the toString call; the clip gets a null
	 * label and one plain-text item.
	 */
	public void SetCopyTextContents(String mCopyText){  
        //获得系统剪贴板服务   
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);  
        //创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据） 
        ClipData clipData = ClipData.newPlainText(null , mCopyText.toString());  
        //把数据集设置（复制）到剪贴板 
        cm.setPrimaryClip(clipData);  
    }
	
	/**
	 * Returns the package versionName, or an empty string when it is null, empty or the lookup
	 * throws.
	 */
	public String getAppVersion()
	{
		String strVersion = "";
		
		try
		{
		    PackageManager pm = this.getPackageManager();
		    PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
		    String version = packageInfo.versionName;
		    if (version != null)
		    {
		    	if (version.length() > 0)
		    	{
		    		strVersion = version;
		    	}
		    }
		} 
		catch (Exception e) 
		{
		    e.printStackTrace();
		}
		
		return strVersion;
	}
	
	/**
	 * Returns the external storage root with a trailing slash, e.g. "/storage/emulated/0" becomes
	 * "/storage/emulated/0/", or an empty string when storage is not mounted.
	 */
	public String getSDCardPath() {  
		String sdcard = "";
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  
        {  
        	sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();  
            if (null == sdcard || sdcard.length() == 0) {
            	sdcard = "";
            } else {
            	if (sdcard.charAt(sdcard.length() - 1) != '/') {
            		sdcard += '/';
            	}
            	Log.d(TAG, "sd path - " + sdcard);
            }
        }  
        
        return sdcard;  
    }
	
	/**
	 * Opens a chooser for an ACTION_SEND text intent; when no app can handle it, the exception
	 * becomes a toast instead of a crash.
	 */
	public void openEMail(String mailto, String subject, String body) {
		try {
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_EMAIL,	new String[] { mailto });
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			i.putExtra(android.content.Intent.EXTRA_TEXT, body);
			startActivity(Intent.createChooser(i, getString(R.string.choose_email_app)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			showToast(getString(R.string.send_email_error));
		}
	}
	
	/**
	 * Falls back to Secure.ANDROID_ID when the telephony device id is null or empty.
	 */
	public String getUDID() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		String strUdid = tm.getDeviceId();
		
		if (strUdid == null || strUdid.length() == 0) {
			strUdid = Secure.getString(getContentResolver(),
	                Secure.ANDROID_ID);
		}
		
		return strUdid;
	}
	
	public void reCreateVerifyXml(String filePath) {
		AssetsManager.reCreateVerifyXml(filePath);
	}
	
	/**
	 * Returns whether the active network is available, and false when there is none.
	 */
	public boolean networkReachability() {
		
		boolean netReachable = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null) {
			// A non-WiFi connection only shows a warning toast; the result still follows
			// isAvailable.
			if(ConnectivityManager.TYPE_WIFI != info.getType()) {
				showToast(getString(R.string.need_wifi));
			}
			netReachable = info.isAvailable();
		}
		return netReachable;
	}
	
	/**
	 * Posting to the main looper lets callers on any thread, such as the GL thread, show a toast.
	 */
	public void showToast(final String text) {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GameAndroid.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Posted to the main looper like showToast; the dialog cannot be cancelled, so the single
	 * positive button is the only way to close it.
	 */
	public void showAlertDialog(final String title, final String msg) {
		
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(GameAndroid.this)
				.setTitle(title)
				.setCancelable(false)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								
							}
						}).create().show();
			}
		});
	}
	
	static {
		// Runs once when the class loads, so the native library is in place before onCreate
		// reaches nativeInitPlugins.
		System.loadLibrary("game");
	}
	
	@Override
	public void onResume()
    {
		System.out.println("[JNI] Java onResume");
		// PluginWrapper is notified before the superclass, as in the other lifecycle overrides
		// here.
		PluginWrapper.onResume();
        super.onResume();
        
        // Registered on every resume and unregistered in onPause, so the two calls stay balanced.
        NetworkCheckBroadcast.init(this);
        NetworkCheckBroadcast.register();
        
        DCAgent.onResume(s_Instance);
        
        // Cancels the GameCenter notifications while the game is in front; onPause adds them
        // again.
        GameCenter.getInstance(this).cancelNotification();
        MountViewManager.singleton().resumeVideo();
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
	    PluginWrapper.onNewIntent(intent);
	    super.onNewIntent(intent);
	}
	
	@Override
	protected void onRestart() {
		PluginWrapper.onRestart();
	    super.onRestart();
	}
	
	@Override
	protected void onPause()
    {
		System.out.println("[JNI] Java onPause");
		
        // Video is paused before super.onPause; onResume resumes it after super.onResume.
        PluginWrapper.onPause();
        MountViewManager.singleton().pauseVideo();
        
        super.onPause();
        
        NetworkCheckBroadcast.unRegister();
        
        DCAgent.onPause(s_Instance);
        
        // Uses getInstanceAgain where onResume used getInstance(this), so it relies on the
        // instance onResume set up.
        GameCenter.getInstanceAgain().addNotification();
    }
	
	@Override
	protected void onStop() {
		PluginWrapper.onStop();
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
    {
		System.out.println("[JNI] Java onPause");
		
		// Plugins are torn down before the superclass destroys the activity.
		PluginWrapper.onDestroy();
		
	    super.onDestroy();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
