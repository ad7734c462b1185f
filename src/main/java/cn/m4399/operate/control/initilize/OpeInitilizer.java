/*
 * Initializes the SDK in one chain of steps: resolve the platform channel, fill in the game
 * channel, then start the config load, token exchange and login validation, reporting results
 * through OnSdkInitFinishedListener. If the platform channel is already set, initilize goes
 * straight to getGameChannel. Otherwise it binds a service in the game center package over AIDL;
 * the udid reply, or a failure, arrives as a message on mHandler, which unbinds and continues with
 * getGameChannel. getGameChannel then calls initBase, which starts the asynchronous work and
 * finally shows developer prompts. initilize must be given the listener before any of initBase's
 * callbacks can fire.
 */
package cn.m4399.operate.control.initilize;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Pair;

import cn.m4399.common.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.control.accountcenter.TokenExchanger;
import cn.m4399.operate.core.SdkConfigProvider;
import cn.m4399.operate.core.SdkProfile;
import cn.m4399.operate.model.GameConfig;
import cn.m4399.operate.util.ChannelReader;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import org.json.JSONObject;

/**
 * OpeInitilizer the sdk, includes validate current login account.
 * 
 */
public class OpeInitilizer {
	protected static final String TAG = "OpeInitilizer";

	/**
	 * Constants about user defined identifier
	 */
	private static final String UDID_SERVICE_ACTION = "com.m4399.gamecenter.aidl.channel.service";
	/**
	 * Platform channel value written whenever the service returns an empty udid or cannot be used.
	 */
	private static final String UDID = "";
	/**
	 * Message codes passed from the binder callback and the bind step to mHandler.
	 */
	private static final int SETUP_SERVICE_SUCCESS = 0;
	private static final int SETUP_SERVICE_FAILED = 1;

	/**
	 * The callback runs on the Looper of the thread that constructs this object. The udid from the
	 * binder thread is therefore applied, and initialization continues, on that thread.
	 */
	private Handler mHandler = new Handler(new android.os.Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			if (msg.what == SETUP_SERVICE_SUCCESS) {
				String gotUdid = (String) msg.obj;
				if (StringUtils.isEmpty(gotUdid)) {
					// An empty or null udid sets the channel to UDID. A udid starting with "1000"
					// leaves the current channel unchanged. Any other udid becomes the platform
					// channel.
					SdkProfile.getInstance().getChannelInfo().setPlatformChannel(UDID);
				} else if (!gotUdid.startsWith("1000")) {
					// Only external channel distribute the valid user defined
					// identifier.
					SdkProfile.getInstance().getChannelInfo().setPlatformChannel(gotUdid);
				}

				// Each message path unbinds before going on, so the connection is not held once
				// the channel is settled.
				mActContext.unbindService(mConnection);
				getGameChannel();
			} else if (msg.what == SETUP_SERVICE_FAILED) {
				// Sdk is not external channel distribute mode, reset the UDID.
				SdkProfile.getInstance().getChannelInfo().setPlatformChannel(UDID);

				mActContext.unbindService(mConnection);
				getGameChannel();
			}

			return false;
		}
	});

	private Context mActContext;
	private TokenExchanger mTokenExchanger;
	private LoginValidator mLoginValidator;
	private SdkConfigProvider mSdkConfigProvider;

	/**
	 * Set to true by both outcomes of login validation; isInited reports it.
	 */
	private boolean mAccountInitd;
	/**
	 * Assigned in onServiceConnected and used by the callback stub to unregister itself.
	 */
	ITaskBinder mChannelService;
	ChannelServiceConnection mConnection;
	private OnSdkInitFinishedListener mOnInitFinishedListener;

	public interface OnSdkInitFinishedListener {
		void onConfigInited(JSONObject config);

		void onLoginStateInited(boolean validated, User user);
	}

	/**
	 * The context is kept for service binding, dialogs and package-manager queries, and is passed
	 * to the token exchanger and config provider.
	 */
	public OpeInitilizer(Context actContext) {
		mActContext = actContext;
		mTokenExchanger = new TokenExchanger(mActContext);
		mLoginValidator = new LoginValidator();
		mSdkConfigProvider = new SdkConfigProvider(mActContext);
		mAccountInitd = false;
	}

	public void initilize(OnSdkInitFinishedListener listener) {

		mOnInitFinishedListener = listener;

		// A non-null channel, even an empty one, skips the service binding completely.
		String mPlatformChannel = SdkProfile.getInstance().getChannelInfo().getPlatformChannel();
		if (mPlatformChannel != null) {
			// Game center is in this scene.
			getGameChannel();
			return;
		}

		// or else, obtain external user defined channel identifier if sdk
		// distribute as outside mode.
		// The basic initialization needn't waiting for user defined
		// identifier.
		mConnection = new ChannelServiceConnection();
		// setPackage makes the intent explicit, so only the game center package can answer the
		// action.
		Intent intent = new Intent(UDID_SERVICE_ACTION);
		intent.setPackage("com.m4399.gamecenter");
		if (intent != null
				&& !mActContext.bindService(intent, mConnection,
						Context.BIND_AUTO_CREATE)) {
			// When binding is refused, a failure message is posted so that initialization still
			// proceeds, asynchronously, through mHandler.
			mHandler.obtainMessage(SETUP_SERVICE_FAILED).sendToTarget();
			FtnnLog.d(TAG, "Unable to start game center channel service...");
		}
	}

	/**
	 * Obtain game channel identifier. Include platform channel and game channel.
	 */
	private void getGameChannel() {
		final String platformChannel = SdkProfile.getInstance().getChannelInfo().getPlatformChannel();
		FtnnLog.v(TAG, "GameCenter Channel Id: " + platformChannel);

		GameConfig config = SdkProfile.getInstance().getGameConfig();
		// The APK is read only when no game channel is already configured, so a preset value is
		// kept.
		if (StringUtils.isEmpty(config.getGameChannel())) {
			String gamePlatform = readGameChannel();
			config.setGameChannel(gamePlatform);
		}

		initBase();
	}

	/**
	 * Starts three independent operations without waiting for them. The config callback reports
	 * only on success: a failure is logged, and onConfigInited is not called.
	 */
	private void initBase() {
		FtnnLog.d(TAG, "Before initBase: " + SdkProfile.getInstance().toString());

		mSdkConfigProvider.load(true, new SdkConfigProvider.Callback() {
			@Override
			public void onSuccess(JSONObject responseConfig) {
				mOnInitFinishedListener.onConfigInited(responseConfig);
			}

			@Override
			public void onFailure() {
				FtnnLog.i(TAG, "Failed to pre-init sdk config...");
			}
		});
		mTokenExchanger.exchange();

		// Validate or re-login if necessary when sdk start.
		mLoginValidator.validate(mActContext, true, new LoginValidator.Callback() {
			@Override
			public void validated(User user) {
				mAccountInitd = true;
				mOnInitFinishedListener.onLoginStateInited(true, user);
			}

			@Override
			public void invalidated(int errType, String errorMsg) {
				mAccountInitd = true;
				mOnInitFinishedListener.onLoginStateInited(false, new User());
			}
		});

		// The prompts run right after the asynchronous work starts, without waiting for its
		// results.
		promptDebugState();
		promptPermission();
	}

	public boolean isInited() {
		return mAccountInitd;
	}

	/**
	 * Prompt the developers if opened the debug mode
	 */
	private void promptDebugState() {
		// No dialog is shown unless a config exists and debug mode is on.
		OperateCenterConfig config = OperateCenter.getInstance().getConfig();
		if (config == null) {
			return;
		}

		boolean isDebugMode = config.isDebugEnabled();
		if (!isDebugMode) {
			return;
		}

		new BaseDialog.Builder(mActContext)
				.setTitle(
						FtnnRes.RStringStr("m4399_ope_prompt_sdk_version")
								+ "2.4.2.1")
				.setMessage(FtnnRes.RStringStr("m4399_ope_prompt_debug_mode"))
				.setSize(new Pair<Integer, Integer>(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
				.setPositiveButton(FtnnRes.RStringStr("m4399_ope_prompt_know_and_close"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).build().show();
	}

	/**
	 * Prompt the developers if lacked permission
	 */
	private void promptPermission() {

		PackageInfo info = null;
		try {
			String name = mActContext.getPackageName();
			info = mActContext.getPackageManager().getPackageInfo(name,
					PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			FtnnLog.w(TAG, e.getMessage());
		}

		// Permissions the SDK expects the host manifest to request.
		String[] userPermissions = new String[] {
				"android.permission.RECEIVE_BOOT_COMPLETED",
				"android.permission.READ_SMS" };

		// Parallel to userPermissions: entry j becomes true when permission j appears among the
		// requested permissions. For example, if the manifest requests only READ_SMS, the flags
		// are [false, true].
		boolean permissionchks[] = new boolean[userPermissions.length];

		String[] permissions = info.requestedPermissions;
		FtnnLog.v(TAG, "Total : " + permissions.length);
		for (int i = 0; i < permissions.length; i++) {
			FtnnLog.v(TAG, permissions[i]);

			for (int j = 0; j < userPermissions.length; j++) {
				if (userPermissions[j].equals(permissions[i])) {
					permissionchks[j] = true;
					continue;
				}
			}

		}

		// Only the first missing permission is reported, because of the break. With flags [false,
		// true], one dialog names RECEIVE_BOOT_COMPLETED.
		for (int i = 0; i < permissionchks.length; i++) {
			if (!permissionchks[i]) {

				BaseDialog.Builder dialogBuilder = new BaseDialog.Builder(mActContext);
				String dialogview = mActContext.getString(FtnnRes
						.RString("m4399_opre_prompt_permision_miss"),
						userPermissions[i]);
				dialogBuilder
						.setTitle(
								FtnnRes.RStringStr("m4399_ope_prompt_sdk_version")
										+ "2.4.2.1")
						.setMessage(dialogview)
						.setSize(
								new Pair<Integer, Integer>(
										android.view.ViewGroup.LayoutParams.MATCH_PARENT,
										android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
						.setPositiveButton(
								FtnnRes.RStringStr("m4399_ope_prompt_know_and_close"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).build().show();

				break;
			}
		}

	}

	/**
	 * Read game channel identifier from the installed APK.
	 * 
	 * @return the game channel, or an empty string if unavailable.
	 */
	private String readGameChannel() {
		// Stays empty unless app info is available and the multi-channel flag is on.
		String gameChannel = "";
		ApplicationInfo appInfo = SystemUtils.getAppInfo(mActContext);

		if (appInfo != null) {
			if (enableMultiChannel()) {
				gameChannel = ChannelReader.readChannel(appInfo.sourceDir);
			}
		}

		return gameChannel;
	}

	/**
	 * Whether to enable the multi-channel distribution.
	 */
	private boolean enableMultiChannel() {
		// Read from the application meta-data; an absent key gives false through the Bundle
		// default.
		boolean enabled = false;

		try {
			ApplicationInfo appInfo = mActContext.getPackageManager()
					.getApplicationInfo(mActContext.getPackageName(),
							PackageManager.GET_META_DATA);

			if (appInfo != null && appInfo.metaData != null) {
				enabled = appInfo.metaData
						.getBoolean("FTNN_FLAG_ENABLE_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
			FtnnLog.v(TAG, "Multi-channel distribution disabled!");
		}
		FtnnLog.d(TAG, "Enabled multi channel distribution ? " + enabled);

		return enabled;
	}

	/**
	 * Obtain user defined identifier when the platform channel is not game center app.
	 */
	private class ChannelServiceConnection implements ServiceConnection {

		/**
		 * onGetUdId runs on a binder thread. It hands the udid to mHandler and then unregisters,
		 * so one request yields one message.
		 */
		private ISdkTaskCallback sdkCallback = new ISdkTaskCallback.Stub() {
			@Override
			public void onGetUdId(String udid) throws RemoteException {
				FtnnLog.d(TAG, udid + "");
				mHandler.obtainMessage(SETUP_SERVICE_SUCCESS, udid).sendToTarget();

				mChannelService.unregisterCallback(sdkCallback);
			}

		};

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the raw binder in the AIDL proxy used by the callback stub and by requestUdId.
			mChannelService = ITaskBinder.Stub.asInterface(service);

			try {
				// The callback is registered before the request so the reply has a receiver. Any
				// exception here falls back to the failure message.
				mChannelService.registerCallback(sdkCallback);
				mChannelService.requestUdId();
			} catch (Exception e) {
				FtnnLog.i(TAG, "Game center has no such service...");
				mHandler.obtainMessage(SETUP_SERVICE_FAILED).sendToTarget();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// nothing to do.
		}

	}

}
