package cn.m4399.operate.control.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Handler;

import cn.m4399.operate.core.SdkProfile;
import cn.m4399.operate.model.CheckResult;
import cn.m4399.operate.util.Md5Utils;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Check the APK information when SDK started.
 * 
 */
public class UpdateChecker {

	protected Context mContext;
	private CheckCallback callback;

	private String storageDir; // APK download directory.
	private String apkSourceDir; // Path of the installed APK.
	private String apkMd5; // MD5 of the installed APK.

	private final HttpStack httpStack;
	private final Executor executor;

	public interface CheckCallback {
		void onCheckFinished(CheckResult result);
	}

	public UpdateChecker(Context act, CheckCallback cb, final Handler handler) {
		mContext = act;
		callback = cb;
		httpStack = HttpStack.newHttpStack();

		executor = new Executor() {
			@Override
			public void execute(Runnable command) {
				handler.post(command);
			}
		};
	}

	/**
	 * Start APK update checker thread.
	 */
	public void startCheck() {

		new CheckThread().start();
	}

	/**
	 * Thread run after init(check information about the application).
	 */
	private class CheckThread extends Thread implements Runnable {
		@Override
		public void run() {
			super.run();
			runCheck();
		}
	}

	/**
	 * Check whether the APK installed and can access.
	 * 
	 */
	private void runCheck() {
		// Check apk file.
		if (loadApkInfo(mContext) && checkApkFile()) {
			/**
			 * Prepare for download APK or else.
			 */
			if (!prepareStorageDir()) {
				notifyResult(new CheckResult(3, ""));
				return;
			}

			// Step 2: Request update information
			requestUpgrade();
			return;
		}

		notifyResult(new CheckResult(3, ""));
	}

	private boolean loadApkInfo(Context context) {
		ApplicationInfo appInfo = SystemUtils.getAppInfo(context);
		if (appInfo != null) {
			apkSourceDir = appInfo.sourceDir;
			return true;
		}

		return false;
	}

	private boolean checkApkFile() {
		if (!StringUtils.isEmpty(apkSourceDir)) {
			File apkFile = new File(apkSourceDir);
			if (apkFile != null && apkFile.exists() && apkFile.canRead()) {
				// Hash the installed APK.
				apkMd5 = Md5Utils.getFileMd5(apkFile);
				return true;
			}
		}

		return false;
	}

	/**
	 * Prepare for download APK or else
	 * 
	 */
	private boolean prepareStorageDir() {

		// Try sdcard first.
		boolean canInit = true;
		if (FtnnIOUtils.checkExternalStorage()) {
			String sdcardDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			storageDir = sdcardDir + "/" + "";
		} else {
			// Use cache dir if sdcard is unavailable.
			storageDir = mContext.getCacheDir().getAbsolutePath();
		}

		// Create if the directory is not exist
		File ftnnLocalPatchDir = new File(storageDir);
		if (ftnnLocalPatchDir != null && !ftnnLocalPatchDir.exists()) {
			if (ftnnLocalPatchDir.mkdir()) {
				FtnnLog.v("CheckController",
						"Check Storage finished, patch or new apk storage at "
								+ storageDir);
			} else {
				canInit = false;
			}
		}

		return canInit;
	}

	/**
	 * Send HTTP request for update
	 */
	private void requestUpgrade() {
		HashMap<String, String> params = new HashMap<String, String>();
		SdkProfile profile = SdkProfile.getInstance();
		params.put("device", profile.getDevice());
		params.put("versioncode", String.valueOf(profile.getGameConfig().getVersionCode()));
		params.put("md5File", apkMd5);
		JSONObject response = httpStack
				.performRequest("https://m.gameapi.example/openapi/check-upgrade.html", params);
		FtnnLog.v("CheckController", "check update context, params: " + params
				+ ", result: " + response);

		if (response == null) {
			notifyResult(new CheckResult(17, ""));
		} else {
			notifyResult(new CheckResult(storageDir, response));
		}
	}

	private void notifyResult(final CheckResult result) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				callback.onCheckFinished(result);
			}
		});
	}

	public String getApkSourceDir() {
		return apkSourceDir;
	}

	public static boolean isAutoCheckEnabled() {
		boolean autoCheck = SdkProfile.getInstance().getGameConfig().isAutoCheckUpdate();
		return autoCheck;
	}

}
