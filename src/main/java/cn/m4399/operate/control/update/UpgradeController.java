/*
 * Singleton that runs APK upgrades from check to install. checkUpdate starts an UpdateChecker in
 * the background and delivers its result on the main looper. A result code of 1 stores the ApkInfo
 * and creates the ApkUpdater that download, install and cancel depend on. autoCheckUpdate routes
 * the result to checkListener, which shows the upgrade dialog. Confirming leads to
 * startDownloadFlow, where downloadListener drives the progress dialog, limits retries with
 * RetryCounter and installs on success. init must supply a context before checking, and download
 * refuses to run until a check has succeeded.
 */
package cn.m4399.operate.control.update;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenter.OnCheckFinishedListener;
import cn.m4399.operate.OperateCenter.OnDownloadListener;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.control.update.apk.ApkUpdater;
import cn.m4399.operate.model.ApkInfo;
import cn.m4399.operate.model.CheckResult;
import cn.m4399.operate.ui.widget.BaseUpgradeDialog;
import cn.m4399.operate.ui.widget.DownloadDialog;
import cn.m4399.operate.ui.widget.UpgradeDialog;
import cn.m4399.operate.ui.widget.UpgradeErrorDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * Controls checking, downloading and installing APK upgrades.
 * 
 */
public class UpgradeController {
	protected Context mContext;
	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static UpgradeController instance = null;
	private UpdateChecker updateChecker;
	private UpgradeDialog upgradeDialog; // New version information dialog.
	private DownloadDialog downloadDialog; // Download progress bar interface dialog.
	/**
	 * Assigned only when a check returns result code 1.
	 */
	private ApkInfo upgradeInfo; // New APK information.

	private ApkUpdater apkUpdater;
	// The result of the update checker.
	private OperateCenter.OnCheckFinishedListener checkListener = new OnCheckFinishedListener() {
		@Override
		public void onCheckResponse(UpgradeInfo response) {
			// 1 means an upgrade is available, 0 is only logged, and any other code shows an error
			// dialog.
			int errCode = response.getResultCode();
			if (errCode == 1) {
				showUpgradeDialog();
			} else if (errCode == 0) {
				FtnnLog.i("UpgradeController", response.getResultMsg());
			} else if (mContext != null && mContext instanceof Activity
					&& !((Activity) mContext).isFinishing()) {
				// Shown only while the context is an Activity that is not finishing.
				new UpgradeErrorDialog(mContext, errCode, response.getResultMsg())
						.show();
			}
		}
	};
	// Download progress bar callbacks.
	private OnDownloadListener downloadListener = new OnDownloadListener() {

		@Override
		public void onDownloadStart() {
			// A new dialog is built on each download start. Cancelling stops the task and, for a
			// compulsory upgrade, reopens the upgrade dialog so it cannot be skipped.
			downloadDialog = new DownloadDialog(mContext);

			downloadDialog.setOnCancelClickListener(new BaseUpgradeDialog.OnCancelClickListener() {
				@Override
				public void onCancelClick() {
					FtnnLog.d("UpgradeController", "cancel request download ");
					cancelDownload();
					downloadDialog.close();

					if (upgradeInfo.isCompel()) {
						upgradeDialog.show();
					}
				}
			});

			downloadDialog.setApkInfo(upgradeInfo);

			if (upgradeInfo.isCompel()) {
				// Not allow user close the dialog if force.
				downloadDialog.setCancelable(false);
			}

			downloadDialog.show();

			downloadDialog.startProgress();
		}

		@Override
		public void onDownloadProgress(long downloadedBytes, long totalBytes) {
			// The dialog receives only the downloaded byte count; it holds the ApkInfo set below.
			downloadDialog.setProgress(downloadedBytes);
		}

		@Override
		public void onDownloadSuccess() {

			if (downloadDialog != null && downloadDialog.isShowing()) {
				downloadDialog.close();
			}

			// Installs using the installed APK path recorded by the checker.
			apkUpdater.install(updateChecker.getApkSourceDir());
		}

		@Override
		public void onDownloadFail(int errCode, String msg) {
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			// The counter is never reset, and with the default limit of 20 a retry is offered
			// while the count is at most 20. Failures 1 through 21 offer a retry; the 22nd aborts.
			if (retryCounter.canRetry()) {
				retryCounter.incrementRetry();
				// A retry only installs a listener. The restart happens when the user clicks, and
				// it cancels the current task first.
				downloadDialog.setOnRetryClickListener(new DownloadDialog.OnRetryClickListener() {
					@Override
					public void onRetryClick() {
						cancelDownload(); // Cancel the current download tasks first.
						downloadDialog.close();
						startDownloadFlow();
					}
				});
			} else {
				Toast.makeText(
						mContext,
						FtnnRes.RStringStr("m4399_ope_retry_too_many_times"),
						Toast.LENGTH_SHORT).show();
				downloadDialog.dismiss();
				upgradeDialog.dismiss();
				abortUpdate();
			}
		}
	};

	/**
	 * Set after the check listener returns. A download call made inside onCheckResponse therefore
	 * still returns early.
	 */
	private boolean checkDone = false;
	/**
	 * Lets installLocalApk continue even when there is no local source.
	 */
	private boolean downloadStarted = false;
	private RetryCounter retryCounter = new RetryCounter();

	private UpgradeController() {
	}

	public static UpgradeController getInstance() {
		synchronized (UpgradeController.class) {
			if (instance == null) {
				instance = new UpgradeController();
			}

			return instance;
		}
	}

	/**
	 * Initialize function.
	 * 
	 */
	public void init(Context mContext) {
		// Must be called before checkUpdate, because the checker, dialogs and toasts use this
		// context.
		this.mContext = mContext;
	}

	/**
	 * Release the singleton instance.
	 * 
	 */
	public void destroy() {
		// Clears only the static reference; the next getInstance builds a fresh controller.
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Check the update information.
	 */
	public void checkUpdate(final OnCheckFinishedListener listener) {

		// Runs on the main thread, because the checker posts results through a main-looper
		// Handler.
		UpdateChecker.CheckCallback checkCallback = new UpdateChecker.CheckCallback() {
			@Override
			public void onCheckFinished(CheckResult result) {
				FtnnLog.d("UpgradeController",
						"Check update context finished, " + result);
				if (result.getResultCode() == 1) {
					upgradeInfo = result.getApkInfo();
					apkUpdater = ApkUpdater.create(mContext,
							upgradeInfo);
				}

				listener.onCheckResponse(result.toUpgradeInfo());
				checkDone = true;
			}
		};

		updateChecker = new UpdateChecker(mContext, checkCallback, new Handler(
				Looper.getMainLooper()));
		updateChecker.startCheck();
	}

	/**
	 * Auto check APK update information.
	 * 
	 */
	public void autoCheckUpdate() {
		boolean autoCheck = UpdateChecker.isAutoCheckEnabled();
		FtnnLog.i("UpgradeController", "Auto check and update APK enabled? : "
				+ autoCheck);
		if (autoCheck) {
			this.checkUpdate(checkListener);
		}
	}

	/**
	 * Display a prompt window of a new APK version.
	 */
	private synchronized void showUpgradeDialog() {

		// A new dialog is built on each call. A compulsory upgrade gets no cancel listener, while
		// an optional one can be dismissed.
		upgradeDialog = new UpgradeDialog(mContext);

		upgradeDialog.setOnConfirmClickListener(new BaseUpgradeDialog.OnConfirmClickListener() {
			@Override
			public void onConfirmClick() {
				upgradeDialog.dismiss();
				startDownloadFlow();
			}
		});

		upgradeDialog.bindApkInfo(upgradeInfo);

		if (upgradeInfo.isCompel()) {
			upgradeDialog.showCompel();
		} else {
			upgradeDialog.setOnCancelClickListener(new BaseUpgradeDialog.OnCancelClickListener() {
				@Override
				public void onCancelClick() {
					upgradeDialog.dismiss();
				}
			});
			upgradeDialog.showOptional();
		}
	}

	/**
	 * Install the local source if available, otherwise download the latest APK.
	 */
	public void download(OnDownloadListener listener) {
		// Requires a finished check with result code 1, since only that creates apkUpdater.
		if (!checkDone || apkUpdater == null) {
			FtnnLog.i("UpgradeController",
					"Have you checked if new version available or have local available source?");
			return;
		}

		boolean hasLocalSrc = apkUpdater.haveLocalSrc();
		// A local source is installed at once; otherwise the download reports progress to the
		// given listener.
		if (checkDone && hasLocalSrc) {
			apkUpdater.install(updateChecker.getApkSourceDir());
		} else {
			// Download when not exiting local source.
			apkUpdater.download(listener);
		}

		downloadStarted = true;
	}

	/**
	 * Will show download progress bar.
	 */
	private void startDownloadFlow() {
		this.download(this.downloadListener);
	}

	/**
	 * Cancel the download request.
	 */
	private void cancelDownload() {
		// Reached only from download-dialog listeners, which exist only after a download has
		// begun.
		apkUpdater.cancel();
	}

	/**
	 * If local has the latest version of the APK source, you can use this method to update.
	 */
	public void installLocalApk() {

		// Only logs; the method still continues to the source checks.
		if (!checkDone) {
			FtnnLog.d("UpgradeController",
					"You have not check apk upgrade information...");
		}

		// Stops only when there is neither a local source nor a started download.
		if ((apkUpdater == null || !apkUpdater.haveLocalSrc()) && !downloadStarted) {
			FtnnLog.d("UpgradeController",
					"You have no downloaded source or local source to install...");
			return;
		}

		if (apkUpdater != null) {
			apkUpdater.install(updateChecker.getApkSourceDir());
		}
	}

	/**
	 * abort now
	 */
	private void abortUpdate() {
		if (apkUpdater != null) {
			apkUpdater.abort();
		}
	}
}
