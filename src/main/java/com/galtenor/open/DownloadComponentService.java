/*
 * Runs game-component downloads and version checks requested through Intents, and reports their
 * progress through broadcasts, one reusable status-bar notification and HTTP statistics posts.
 * handleIntent reads the extras and handles cancel and pause requests first. It then records each
 * game in the static downloadMap, taking a wake lock and a 20-second repeating alarm when the map
 * was empty, and starts a DownloadTask thread; requests without a game id start a
 * VersionCheckThread instead. downloadFile resumes partial files with HTTP Range requests and
 * feeds publishProgress, which drives updateNotification. All flags, maps and the wake lock are
 * static, so every instance shares them.
 */
package com.galtenor.open;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.galtenor.open.notification.NotificationBuilder;

/**
 * Uses baseContext, getPrefs, getService and broadcast from ContextWrapperBase, none of which are
 * declared here.
 */
public class DownloadComponentService extends ContextWrapperBase {
	Context context;
	
	//download cancel flag
	static boolean cancelled = false;
	
	/**
	 * Maps a game id to its AppDetail for every download that has started. A repeated request for
	 * a key already present is not started again. The map also serves as the lock for progress
	 * broadcasts and publishError.
	 */
	static final Map downloadMap = new HashMap(); 
	
	/**
	 * Game id to AppDetail for queued downloads; startNextPendingDownload prunes it and starts at
	 * most one entry per call.
	 */
	static final Map pendingMap = new HashMap(); 
	
	/**
	 * Game ids for which a repeated, non-check request makes handleIntent rebroadcast progress 99.
	 */
	static final HashSet notifiedIds = new HashSet();
	
	/**
	 * 1000*60*5 = 300000 ms, five minutes.
	 */
	private static final int DEFAULT_TIMEOUT = 1000*60*5;
	
	/**
	 * Created when the first game enters an empty downloadMap and released by releaseWakeLock.
	 */
	static PowerManager.WakeLock wakeLock = null;
	
	private static String cachedValue = null;
	int retryCount=0;
	
	/**
	 * Only handleIntent writes this, and only while connected over Wi-Fi or mobile data, so with
	 * no connection the previous value stays.
	 */
	static int networkType = 1;// 1:WIFI, 2:MOBILE
	
	static boolean notificationActive = false;
	static boolean downloadError = false;
	
	/**
	 * Set again on every intent; any negative value means no notification updates, and 1, 2 and 3
	 * come from the notification buttons.
	 */
	static int notificationMode = -1; 
	RemoteViews notificationView;
	Notification notification;
	
	static{
		// Runs once at class load; if the library is absent this throws and the class cannot be
		// used at all.
		System.loadLibrary("applypatch");
	}
	
	public DownloadComponentService(BusyTracker listener, Context context) {
		super(context);
		this.context = context;
		mListener = listener;
	}
	
	BusyTracker mListener;
	
	 /**
	  * Implemented in the native library loaded above.
	  */
	 public native boolean upgradeByPatch(String oldPath, String newPath,
				String patchPath, String tmpPath, String md5OldPath,
				int oldSize);
	
	/**
	 * While true, a set cancelled flag survives later intents and the cancel branch of
	 * handleIntent.
	 */
	static boolean keepCancel = false;

	private final int timeout = DEFAULT_TIMEOUT;

	Handler handler = new DownloadHandler(this);

	final Runnable timeoutTask = new TimeoutTask(this);

	public final void handleIntent(Intent intent) {
		
		String urlpath = intent.getStringExtra("urlpath");
		String dst = intent.getStringExtra("savePath");
		String gameId = intent.getStringExtra("gameid");
		String gameLib = intent.getStringExtra("gamelib");
		String gameName = intent.getStringExtra("gamename");
		boolean patch = intent.getBooleanExtra("patch", false);
		String origMD5 = intent.getStringExtra("omd5");
		String newMD5 = intent.getStringExtra("nmd5");
		String dmd5 = intent.getStringExtra("dmd5");
		String version = intent.getStringExtra("version");
		String level = intent.getStringExtra("level");
		String forceUpdate = intent.getStringExtra("forceUpdate");
		
		boolean mandatory = false;
		if ((forceUpdate != null) && (forceUpdate.equals("1"))) {
			mandatory = true;
		}
		int flag = intent.getIntExtra("flag", 0);
		String notifyTitle = intent.getStringExtra("notifytitle");
		String notifyMsg = intent.getStringExtra("notifymsg");
		boolean autoAlarm = intent.getBooleanExtra("autodl", false);
		boolean statusBar = !isFlagSet(flag);
		boolean checkRunning = intent.getBooleanExtra("check", false);
		// The intent may overwrite cancelled unless a cancel is already set and keepCancel is
		// true, so a sticky cancel cannot be cleared by a new request.
		if (!cancelled || !keepCancel) {
			cancelled = intent.getBooleanExtra("canceldownloading", false);
		}
		boolean showWarning = intent.getBooleanExtra("checkPeriod", false);
		boolean alarmRun = intent.getBooleanExtra("queryUpdate", false);
		boolean alarmCheck = intent.getBooleanExtra("alarmcheck", false);
		int alarmIdType = intent.getIntExtra("alarmid", 0);
		int notificationDownload = intent.getIntExtra("notificationdownload", -1);

		// An explicit notificationdownload extra wins. Otherwise mandatory or automatic downloads
		// get -1 (silent), and user requests get 1. For example, with the extra absent and autodl
		// true, the mode is -1.
		notificationMode = notificationDownload >= 0 ? notificationDownload : (mandatory || autoAlarm ? -1 : 1);
		int downloadProgress = intent.getIntExtra("downloadprogress", -1);

		// The cancel branch never starts a download and publishes -2. Mode 3, which the
		// notification stop button sends, removes notification 99. Other non-negative modes, such
		// as the pause button's 2, redraw the notification in its paused state.
		if (cancelled){
			Log.d("DownloadComponentService", "gameId:" + gameId + " mCancel:" + cancelled + ", now = " + keepCancel + ", nd = " + notificationDownload);
			if (!keepCancel) {
				cancelled = false;
			}
			if (notificationDownload == 3) {
				notificationActive = false;
				((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(99);
				publishProgress(gameId, -2, version, level, gameLib, -1, intent);
			} else if (notificationDownload >= 0) {
				updateNotification(-1, 2, intent);
				notificationActive = true;
				publishProgress(gameId, -2, version, level, gameLib, -1, intent);
			}
			return;
		} 
		if (notificationMode >= 0) {
			notificationActive = true;
		}
		GameUtil util = GameUtil.getIntance();
		VersionManager androidUpdate = VersionManager.getInstance();
		Log.d("DownloadComponentService", "gameId:" + gameId + " check:" + checkRunning + " gameLib:" + gameLib + " url:" + urlpath + "  savePath:" + dst + " dmd5:" + dmd5 + " autodl:" + autoAlarm + " alarmId:" + alarmIdType + " nt:" + notificationMode);
		if (null != gameId) {//game
			synchronized (downloadMap) {
				// For a duplicate request the existing detail is refreshed only for user or
				// mandatory requests, and a plain user request turns notifications on at mode 1.
				// No second thread is started either way.
				if (downloadMap.containsKey(gameId)) {
					Log.d("DownloadComponentService", "already in map " + gameId);
					if ((!autoAlarm) || (mandatory)) {
						AppDetail detail = (AppDetail)downloadMap.get(gameId);
						detail.autoDownload = autoAlarm;
						detail.flag = flag;
						detail.forceUpdate = forceUpdate;
						if ((!mandatory) && (!autoAlarm)) {
							notificationMode = 1;
							notificationActive = true;
						}
					}
					if (!checkRunning) {
						synchronized (notifiedIds) {
							if (notifiedIds.contains(gameId)) {
								publishProgress(gameId, 99, version, level, gameLib, notificationMode, intent);
							}
						}
					}
					return;
				}
				//downloadMap.size == 0,
				//acquire power wake lock when first game need to download 
				if (downloadMap.size() == 0) {
					PowerManager powerManager = (PowerManager)getService(Context.POWER_SERVICE);
					// Releasing any leftover lock first keeps at most one wake lock held by this
					// class.
					if (null != wakeLock) {
						wakeLock.release();
						wakeLock = null;
					}
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadComponentService");
					wakeLock.acquire();
					// Alarm id 5 repeats every 20 seconds.
					startAlarm(5);
				}
				// The size starts at 0L, so pending-space checks on this detail pass until
				// something else sets it.
				AppDetail detail = new AppDetail(gameId, gameLib, gameName, urlpath, dst, null, 0L, version, level, "1", forceUpdate, patch, origMD5, newMD5, dmd5, autoAlarm, flag, notifyTitle, notifyMsg);
				downloadMap.put(gameId, detail);
				Log.d("DownloadComponentService", "put into downloadMap " + gameId);
			}
			NetworkInfo networkInfo = ((ConnectivityManager)getService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					networkType = 1;
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					networkType = 2;
				}
			}
			// Removes stale download-status markers from the user info file before the new
			// download begins.
			clearDownloadStatus();
			Thread download = new Thread(new DownloadTask(this, dst, gameLib, downloadProgress, intent, statusBar, urlpath, gameId,
					version, level, autoAlarm, patch, newMD5, dmd5, util, origMD5, androidUpdate, flag, notifyTitle, notifyMsg));
			download.start();
		} else {//version
			new VersionCheckThread(this, androidUpdate, alarmCheck, alarmIdType, checkRunning, showWarning, alarmRun).start();
		}
	}
	
	/**
	 * Broadcasts progress to receivers in this app's package only. The value -2 marks a cancel, 95
	 * an already complete file, and 99 a repeated request. At 100 the startDownload flag that
	 * downloadFile set is removed. The notification is skipped when the type is negative or a
	 * cancel is pending.
	 */
	final void publishProgress(String id, int progress, String version, String level, String package_, int notificationType, Intent intent) {
		Log.d("DownloadComponentService", "publishProgress progress:" + progress + " gameId:" + id + " version:" + version + " level:" + level + " pkg:" + package_);
		Intent intent2 = new Intent("com.galtenor.open.action.downloadcomponent.progress");
		intent2.setPackage(baseContext.getPackageName());
		intent2.putExtra("gameid", id);
		intent2.putExtra("progress", progress);
		intent2.putExtra("version", version);
		intent2.putExtra("level", level);
		intent2.putExtra("pkg", package_);
		broadcast(intent2);
		if (progress == 100) {
			// MODE_MULTI_PROCESS is used from Honeycomb on so that other processes reading this
			// preference file see the change.
			getPrefs("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("startDownload").commit();
		}
		if ((notificationType >= 0) && (!cancelled)) {
			updateNotification(progress, notificationType, intent);
		}
	}
	
	/**
	 * Tests bit 0x4: a flag of 6 gives true and 3 gives false. A set bit hides the status bar and
	 * lets a pending entry start on mobile data.
	 */
	static boolean isFlagSet(int flag) {
		return (flag & 4) != 0;
	}

	/**
	 * Builds the custom RemoteViews once per instance, on the first call. If the layout resource
	 * is missing, progress strictly between 0 and 100 is dropped. Values of 0, 100 and negatives
	 * still post a plain notification.
	 */
	final void updateNotification(int progress, int notificationType, Intent intent) {
 		String packageName = context.getPackageName();
 		if (notificationView == null) {
 			int downloadProgressLayoutId = context.getResources().getIdentifier("lebian_dl_notification", "layout", packageName);
 			if (downloadProgressLayoutId == 0 && progress > 0 && progress < 100) {
				return;
			}
			if (downloadProgressLayoutId > 0) {
 				notificationView = new RemoteViews(packageName, downloadProgressLayoutId);
 				// Stop button: request code 2 re-sends the original intent flagged as a cancel
 				// with mode 3, which handleIntent turns into removing the notification.
 				Intent downloadIntent = new Intent(intent);
 				downloadIntent.putExtra("canceldownloading", true);
 				downloadIntent.putExtra("notificationdownload", 3);
 				PendingIntent pendingIntent = PendingIntent.getService(context, 2, downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
 				int stopId = context.getResources().getIdentifier("lebian_note_down_stop", "id", packageName);
 				if (stopId > 0) {
 					notificationView.setOnClickPendingIntent(stopId, pendingIntent);
 				}
 			}
 		}
 		// Pause/resume toggle: while paused (type 2) a click sends cancel false with mode 1 to
 		// resume. Otherwise it sends cancel true with mode 2 to pause. The last known percent
 		// travels along in downloadprogress.
 		Intent downloadTypeIntent = new Intent(intent);
 		downloadTypeIntent.putExtra("canceldownloading", notificationType != 2);
 		downloadTypeIntent.putExtra("notificationdownload", notificationType == 2 ? 1 : 2);
 		
 		if (progress >= 0) {
 			downloadTypeIntent.putExtra("downloadprogress", progress);
 		}
 		// FLAG_UPDATE_CURRENT on request code 1 replaces the extras on every update, so the button
 		// always carries the current state.
 		PendingIntent pendingIntent = PendingIntent.getService(context, 1, downloadTypeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
 		int downTypeId = context.getResources().getIdentifier("lebian_note_down_type", "id", packageName);
 		if (downTypeId > 0 && notificationView != null) {
 			notificationView.setOnClickPendingIntent(downTypeId, pendingIntent);
 		}
 		PackageManager packageManager = null;
 		ApplicationInfo applicationInfo = null;
 		try {
 			packageManager = context.getPackageManager();
 			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
 		} catch (PackageManager.NameNotFoundException ex) {
 			//ignore
 		}
 		String appLabel = (String)packageManager.getApplicationLabel(applicationInfo);
 		int iconId = 0;
 		try {
 			iconId = applicationInfo.icon;
 		} catch (Exception ex) {
 			//ignore
		}
 		String notifyTitle = null;
 		if (null != intent) {
 			notifyTitle = intent.getStringExtra("notifytitle");
 		}
 		String notifyMsg = null;
 		if (null != intent) {
 			notifyMsg = intent.getStringExtra("notifymsg");
 		}
 		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
 		NotificationBuilder notificationBuilder = new NotificationBuilder(context);
 		// An empty or absent message falls back to a string resource, and an empty title falls
 		// back to the app label.
 		if (notifyMsg == null || notifyMsg.length() <= 0) {
 			notifyMsg = context.getString(context.getResources().getIdentifier("lebian_dl_status_downloaded", "string", packageName));
 		}
 		if (notifyTitle == null || notifyTitle.length() <= 0) {
 			notifyTitle = appLabel;
 		}
 		notificationBuilder.contentText = notifyMsg;
 		notificationBuilder.contentTitle = notifyTitle;
 		notificationBuilder.setIcon(iconId).prepare();
 		// One Notification object is reused so later calls update notification 99 in place. At 100
 		// it is rebuilt without the custom view, because the block below is skipped.
 		if (this.notification == null || progress == 100) {
 			this.notification = notificationBuilder.build();
 		}
 		if (notificationView != null && progress != 100) {
 			int imageresId = this.context.getResources().getIdentifier("lebian_note_image", "id", packageName);
 			if (imageresId > 0) {
 				notificationView.setImageViewResource(imageresId, iconId);
			}
 			int progressResId = this.context.getResources().getIdentifier("lebian_note_download_pb", "id", packageName);
 			// The bar and percent text are left unchanged while paused or when no progress value
 			// was given.
 			if (progressResId > 0 && notificationType != 2 && progress >= 0) {
 				notificationView.setProgressBar(progressResId, 100, progress, false);
 			}
 			int progressTextResId = this.context.getResources().getIdentifier("lebian_note_down_tv", "id", packageName);
 			if (progressTextResId > 0 && notificationType != 2 && progress >= 0) {
 				notificationView.setTextViewText(progressTextResId, progress + "%");
 			}
 			int stopId = context.getResources().getIdentifier("lebian_note_down_stop", "id", packageName);
			if (stopId > 0) {
				int stopImageId = context.getResources().getIdentifier("lebian_download_cancel", "drawable", packageName);
				notificationView.setImageViewResource(stopId, stopImageId);
			}
 			// The toggle button shows the resume icon while paused and the pause icon otherwise.
 			int downloadTypeImageId = context.getResources().getIdentifier(notificationType == 2 ? "lebian_download_resume" : "lebian_download_pause", "drawable", packageName);
			int downloadTypeTextId = context.getResources().getIdentifier("lebian_note_down_type", "id", packageName);
			if (downloadTypeTextId > 0 && downloadTypeImageId > 0) {
				notificationView.setImageViewResource(downloadTypeTextId, downloadTypeImageId);
			}
			this.notification.contentView = notificationView;
 		}
 		// A finished download can be swiped away. It plays sound, vibration and lights only when
 		// the app is in the background and the flag lacks bit 0x4000. An unfinished one stays
 		// ongoing and silent.
 		if (progress == 100) {
			this.notification.flags |= Notification.FLAG_AUTO_CANCEL;
			int flag = 0;
			if (intent != null) {
				flag = intent.getIntExtra("flag", 0);
			}
			// 0x4000 marks a silent notification
			if ((flag & 0x4000) != 0x4000) {
				if (GameUtil.isForwardground(this.context)) {
					this.notification.defaults = 0;	
				} else {
					this.notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
				}
			}
 		} else {
	 		this.notification.flags |= Notification.FLAG_NO_CLEAR;
			this.notification.defaults = 0;
 		}
 		// Id 99 is the same id the cancel branch of handleIntent removes.
 		notificationManager.notify(99, this.notification);
 	}

	final void sendStatistics(int type, int gameVersion, String gameID, boolean action) {
		postStatistics(type, gameVersion, gameID, action, null);
	}
	
	/**
	 * Sends one statistics event as a POST whose data query parameter holds Base64 JSON,
	 * URL-encoded. Type 1 marks a fresh download start, type 2 an automatic download with version
	 * and package metadata, and type 3 a progress milestone whose percent arrives in gameVersion.
	 * The call is synchronous on the caller's thread, and any failure is only logged.
	 */
	final void postStatistics(int type, int gameVersion, String gameID, boolean action, Map pkg_cpmeta) {
		try {
			VersionManager androidUpdate = VersionManager.getInstance();
			// A configured spare domain replaces the default host; only the path stays fixed.
			String stastisticPath = GameUtil.getSpareDomain(context);
			if (stastisticPath == null || stastisticPath.length() <= 0) {
				stastisticPath = "http://sdk.statistics.example/sdkstatistics.php";
			} else {
				stastisticPath = "http://" + stastisticPath + "/sdkstatistics.php";
			}
			StringBuilder URL = new StringBuilder(stastisticPath).append("?action=" + type);
			JSONObject object = new JSONObject();
			object.put("chid", GameUtil.getIntance().getApkMainCh());
			object.put("md5", gameID);
			String uid = androidUpdate.getUid();
			if (uid != null) {
				object.put("uid", uid);
			}
			if (type == 2) {
				object.put("auto", action);
				object.put("gver", gameVersion);
				if (pkg_cpmeta != null) {
					object.put("pkg", pkg_cpmeta.get("pkg"));
					object.put("cpmeta", pkg_cpmeta.get("cpmeta"));
				}			
			}
			if (type == 3) {
				object.put("progress", gameVersion);
			}		
			// Base64.DEFAULT inserts line breaks, which the URL encoding escapes along with the
			// other reserved characters.
			URL.append("&data=" + URLEncoder.encode(Base64.encodeToString(object.toString().getBytes(), Base64.DEFAULT), "UTF-8"));
			HttpPost httpPost = new HttpPost(URL.toString());
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
				String strResult = EntityUtils.toString(response.getEntity()); 
				Log.d("DownloadComponentService", "notifyDlResult result:" + strResult + ", response = " + response);
			} else{  
				Log.d("DownloadComponentService", "notifyDlResult error getStatusCode:" + response.getStatusLine().getStatusCode());
			}
		} catch(Exception e) {
			Log.d("DownloadComponentService", "notifyDlResult HttpPost Exception:");
			e.printStackTrace();
		}
	}

	static void postAutoDownloadStatistics(DownloadComponentService service, int gameVersion, String gameID, boolean action, Map pkg_cpmeta) {
		service.postStatistics(2, gameVersion, gameID, action, pkg_cpmeta);
	}

	/**
	 * Streams urlPath into savePath, resuming after any bytes already on disk. It reports up to
	 * 90% itself and returns normally on cancel. Failures are rethrown unchecked through
	 * sneakyThrow, so callers see the original exception type.
	 */
	static void downloadFile(DownloadComponentService service, String urlPath, String savePath, String gameId, String version,
			String level, boolean action, String gameLib, String md5, int notificationType, Intent intent) {
		try {
			downloadError = false;
			byte[] buffer = new byte[1024];
			File file = new File(savePath);
			URL url = new URL(urlPath);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			// Requesting identity encoding keeps Content-Length and Range offsets in raw file
			// bytes.
			connection.setRequestProperty("Accept-Encoding", "identity");
			int downloaded;
			if (file.exists()) {
				//resume from the end of the partial file
				downloaded = (int)file.length();
				connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
				int responseCode = connection.getResponseCode();
				// Without a 206 reply, a second connection checks whether the local file already
				// has the full length. If so, progress 95 is reported and nothing is downloaded.
				if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
					connection.disconnect();
					HttpURLConnection fullConnection = (HttpURLConnection)url.openConnection();
					fullConnection.setConnectTimeout(60000);
					fullConnection.setReadTimeout(60000);
					fullConnection.setRequestProperty("Accept-Encoding", "identity");
					if (downloaded == fullConnection.getContentLength()) {
						service.publishProgress(gameId, 95, version, level, gameLib, notificationType, intent);
						fullConnection.disconnect();
						return;
					}
					// The partial file is kept only for 502, 503 and 504, which may pass; any
					// other code deletes it so the next attempt starts from zero.
					if (responseCode != HttpURLConnection.HTTP_GATEWAY_TIMEOUT && responseCode != HttpURLConnection.HTTP_UNAVAILABLE && responseCode != HttpURLConnection.HTTP_BAD_GATEWAY) {
						file.delete();
					}
					int errorId = service.baseContext.getResources().getIdentifier("lebian_Download_Error", "string", service.baseContext.getPackageName());
					service.publishError(gameId, service.baseContext.getResources().getString(errorId));
					String message = "Download failed, retCode=" + responseCode + ", " + downloaded + ", total=" + fullConnection.getContentLength();
					fullConnection.disconnect();
					throw new RuntimeException(message);
				}
			} else {
				file.getParentFile().mkdirs();
				downloaded = 0;
			}
			// Content-Length of a ranged reply counts only the remaining bytes: 400 on disk plus
			// 600 remaining gives a total of 1000.
			int total = connection.getContentLength() + downloaded;
			BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			try {
				raf.seek(downloaded);
				if (downloaded == 0) {
					// Only a fresh start marks startDownload and sends the type 1 statistic;
					// publishProgress at 100 clears the mark.
					service.getPrefs("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean("startDownload", true).commit();
					service.sendStatistics(1, 0, md5, action);
				}
				int lastProgress = 0;
				while (true) {
					int read = in.read(buffer);
					if (read == -1) {
						break;
					}
					downloaded += read;
					raf.write(buffer, 0, read);
					// The chunk is written before the cancel check, so bytes already read stay on
					// disk and a later resume continues after them.
					if (cancelled) {
						Log.d("DownloadComponentService", "downloadFile canceled gameId " + gameId);
						break;
					}
					//the download itself covers 90% of the overall progress
					int progress = (int)((float)downloaded / total * 100.0F * 0.9F);
					if (progress != lastProgress) {
						// The else-if chain sends only the highest threshold crossed in one step,
						// so a jump from 15 to 45 reports 40 and never 20.
						if (lastProgress < 80 && progress >= 80) {
							service.sendStatistics(3, 80, md5, action);
						} else if (lastProgress < 60 && progress >= 60) {
							service.sendStatistics(3, 60, md5, action);
						} else if (lastProgress < 40 && progress >= 40) {
							service.sendStatistics(3, 40, md5, action);
						} else if (lastProgress < 20 && progress >= 20) {
							service.sendStatistics(3, 20, md5, action);
						}
						// Progress is published only when the percent changes, which limits
						// notification redraws.
						service.publishProgress(gameId, progress, version, level, gameLib, notificationType, intent);
					}
					// The raw byte count is broadcast after every read, not only when the percent
					// changes.
					synchronized (downloadMap) {
						Intent downloadedIntent = new Intent(service.baseContext.getPackageName() + ".action.downloadcomponent.downloaded");
						downloadedIntent.putExtra("gameid", gameId);
						downloadedIntent.putExtra("downloaded", downloaded);
						service.broadcast(downloadedIntent);
					}
					lastProgress = progress;
				}
			} finally {
				connection.disconnect();
				in.close();
				raf.close();
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * The alarm id doubles as the PendingIntent request code. Id 5 repeats every 20 s, id 6 every
	 * 28800000 ms (8 h), and any other id every 10 min. Cancelling the matching PendingIntent
	 * first means re-arming replaces the alarm instead of adding one, and the first trigger comes
	 * one interval from now.
	 */
	final void startAlarm(int i) {
		Log.d("DownloadComponentService", "startAlarm " + i);
		long time = 600000;
		if (i == 5) {
			time = 20000;
		} else if (i == 6) {
			time = 28800000;
		}
		Intent intent = new Intent("com.galtenor.open.action.gameverchk");
		intent.setPackage(baseContext.getPackageName());
		intent.putExtra("alarmcheck", true);
		intent.putExtra("alarmid", i);
		PendingIntent pendingIntent = PendingIntent.getService(context, i, intent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, time, pendingIntent);
	}

	static void releaseWakeLock() {
		// Releasing only a held lock avoids the exception a release of an unheld lock would raise.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	static boolean resetCancelled() {
		cancelled = false;
		return false;
	}

	/**
	 * Under the pendingMap lock, drops entries that may not run: those on mobile data without bit
	 * 0x4, those larger than the free space, and those already downloading. It then starts the
	 * first survivor in HashMap order, not insertion order. When nothing is left it cancels alarm
	 * 5, so the 20-second polling stops.
	 */
	static void startNextPendingDownload(DownloadComponentService service) {
		Log.d("DownloadComponentService", "pendingMap.size=" + pendingMap.size());
		synchronized (pendingMap) {
			VersionManager.getInstance();
			boolean onMobile = service.isOnMobileData();
			AppDetail next = null;
			Iterator iterator = pendingMap.entrySet().iterator();
			while (iterator.hasNext()) {
				AppDetail value = (AppDetail)((Map.Entry)iterator.next()).getValue();
				if (onMobile && !isFlagSet(value.flag)) {
					iterator.remove();
					continue;
				}
				// The parent directory is created first so free space is measured on the volume
				// that will hold the file.
				File parentFile = new File(value.savePath).getParentFile();
				parentFile.mkdirs();
				if (GameUtil.getFreeSpace(parentFile) < value.size) {
					Log.d("DownloadComponentService", "left=" + GameUtil.getFreeSpace(parentFile) + ", value.size=" + value.size);
					iterator.remove();
					continue;
				}
				synchronized (downloadMap) {
					if (downloadMap.containsKey(value.gameId)) {
						iterator.remove();
						continue;
					}
				}
				//keep the first eligible entry
				if (next == null) {
					next = value;
				}
			}
			if (next != null) {
				// savePath must contain "jar/". For example, /a/jar/x.apk with gameLib g gives
				// /a/downloading/g.cfg.
				String cfgPath = next.savePath.substring(0, next.savePath.indexOf("jar/")) + "downloading/" + next.gameLib + ".cfg";
				if (!new File(cfgPath).exists()) {
					VersionManager.saveConfig(cfgPath, next);
				}
				Intent intent = new Intent("com.galtenor.open.action.gameverchk");
				intent.setPackage(service.baseContext.getPackageName());
				intent.putExtra("gameid", next.gameId);
				intent.putExtra("version", next.version);
				intent.putExtra("level", next.level);
				intent.putExtra("forceUpdate", next.forceUpdate);
				intent.putExtra("gamename", next.gameName);
				intent.putExtra("gamelib", next.gameLib);
				intent.putExtra("urlpath", next.urlPath);
				intent.putExtra("savePath", next.savePath);
				intent.putExtra("patch", next.patch);
				intent.putExtra("omd5", next.oldMd5);
				intent.putExtra("nmd5", next.newMd5);
				intent.putExtra("dmd5", next.diffMd5);
				intent.putExtra("autodl", next.autoDownload);
				intent.putExtra("flag", next.flag);
				if (next.notifyTitle != null) {
					intent.putExtra("notifytitle", next.notifyTitle);
				}
				if (next.notifyMsg != null) {
					intent.putExtra("notifymsg", next.notifyMsg);
				}
				Log.d("DownloadComponentService", "start an autodownload " + next.gameId + ", dmd5=" + next.diffMd5);
				// The selected entry goes back through the service as a normal request, so
				// handleIntent's duplicate check and wake-lock logic apply to it.
				service.baseContext.startService(intent);
				pendingMap.remove(next.gameId);
			} else {
				Log.d("DownloadComponentService", "cancelAlarm 5");
				Intent intent = new Intent("com.galtenor.open.action.gameverchk");
				intent.setPackage(service.baseContext.getPackageName());
				intent.putExtra("alarmcheck", true);
				// PendingIntent matching ignores extras, so request code 5 with the same action
				// and package finds the alarm startAlarm(5) created.
				PendingIntent pendingIntent = PendingIntent.getService(service.context, 5, intent, 0);
				((AlarmManager)service.context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
			}
		}
	}

	static void startPeriodicAlarm(DownloadComponentService service) {
		service.startAlarm(6);
	}

	static long getNextTimeOpen(DownloadComponentService service) {
		// Gives -1 when no time has been stored.
		return service.getPrefs("excl_lb_soUpdate", Context.MODE_PRIVATE).getLong("NextTimeOpen", -1L);
	}

	static boolean resetDownloadError() {
		downloadError = false;
		return false;
	}

	static int resetRetryCount(DownloadComponentService service) {
		service.retryCount = 0;
		return 0;
	}

	static boolean resetNotificationActive() {
		notificationActive = false;
		return false;
	}

	/**
	 * Gives false when there is no connected network or the lookup throws.
	 */
	final boolean isOnMobileData() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)getService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (null != networkInfo && networkInfo.isConnected()) {
				return networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * The action is the package name joined directly to a fixed suffix. Setting downloadError
	 * under the downloadMap lock keeps it ordered with progress broadcasts made under the same
	 * lock.
	 */
	final void publishError(String id, String error) {
	        synchronized (downloadMap) {
	          Log.d("DownloadComponentService", "publishError gameId:" + id + ", error=" + error);
	          Intent intent = new Intent(baseContext.getPackageName() + "com.galtenor.open.downloadcomponent.error");
	          intent.putExtra("gameid", id);
	          intent.putExtra("error", error);
	          broadcast(intent);
	          DownloadComponentService.downloadError = true;
	        }

	}

	/**
	 * Removes every download-status element from the user info file by rewriting it through a .tmp
	 * file and renaming it over the original. Does nothing when the file is absent, and ignores
	 * any failure.
	 */
	private void clearDownloadStatus() {
		String filePath = getStoragePath() + "game_res/" + "userinfo.cfg";
		File file = new File(filePath);
		Log.d("DownloadComponentService", "clearDownloadStatus");
		if (!file.exists())
			return;
		FileOutputStream out = null;
		try {
			File tmpFile = new File(filePath.replace(".cfg",".tmp"));
			StringBuilder builder = new StringBuilder();
			
			if (tmpFile.exists()) {
				tmpFile.delete();
				tmpFile.createNewFile();
			} else {
				tmpFile.createNewFile();
			}	
		//start to read from file
			FileInputStream fin = null;
			byte[] buffer = new byte[1024];
			try {
				fin = new FileInputStream(file);
				int read;
				while((read = fin.read(buffer)) > 0) {
					String str = new String(buffer, 0, read, "UTF-8");
					builder.append(str);
				}
			} finally {
				fin.close();
			}
			String content = builder.toString();
			int start = content.indexOf("<info downloadstatus=");
			while(start >= 0){
				int nextIndex = content.indexOf(">", start + 1);
				// Deleting through nextIndex + 2 removes the closing ">" and the newline that
				// saveDownloadStatus writes after each element.
				builder.delete(start, nextIndex + 2);
				//prepare next loop
				content = builder.toString();
				// The search restarts at the same index because the text after the deleted element
				// has shifted into that position.
				start = content.indexOf("<info downloadstatus=", start);
			}
			try{
				out = new FileOutputStream(tmpFile);
				RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw");
				raf.write(builder.toString().getBytes());//overwrite file
				raf.close();
			}finally{
				out.close();
			}
			tmpFile.renameTo(file);
		} catch (Exception ex) {
			;//ignore
		}
	}
	
	/**
	 * Prefers a hidden folder on external storage. Internal storage is used when external storage
	 * is not mounted, or when it has under 10 MB free while internal has over 20 MB. For example,
	 * 5 MB external and 50 MB internal picks internal, while 5 MB and 15 MB stays external. The
	 * path always ends with a slash.
	 */
	private String getStoragePath() {
		String packageName = baseContext.getPackageName();
		String dir = "/data/data/" + packageName + "/";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = Environment.getExternalStorageDirectory().toString() + "/." + packageName + "/";
			File file = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(file.getPath());
			long blocks = statFs.getBlockSize();
			long available = statFs.getAvailableBlocks() * blocks;
			if (available < 10*1024*1024) {
				File rootDir = Environment.getDataDirectory();
				StatFs rootStat = new StatFs(rootDir.getPath());
				blocks = rootStat.getBlockSize();
				available = rootStat.getAvailableBlocks() * blocks;
				if (available > 20*1024*1024) {
					dir = "/data/data/" + packageName + "/";
				}
			}
		}
		return dir;
	}

	/**
	 * Adds one status element without removing earlier ones. It goes before the last closing
	 * userinfo tag when that tag sits past index 0, and at the end otherwise; a missing file gets
	 * the element alone. The result is written through a .tmp file and renamed over the original,
	 * and failures are ignored.
	 */
	final void saveDownloadStatus(int status) {
		String filePath = getStoragePath() + "game_res/" + "userinfo.cfg";
		File file = new File(filePath);
		FileOutputStream out = null;
		Log.d("DownloadComponentService", "saveDownloadStatus status = " + status);
		try {
			File tmpFile = new File(filePath.replace(".cfg",".tmp"));
			StringBuilder builder = new StringBuilder();
			
			if (tmpFile.exists()) {
				tmpFile.delete();
				tmpFile.createNewFile();
			} else {
				tmpFile.createNewFile();
			}
			
			if (!file.exists()) {
				builder.append("<info downloadstatus=\"" + status + "\"/>\n");
			} else {
				//start to read from file
				FileInputStream fin = null;
				byte[] buffer = new byte[1024];
				try {
					fin = new FileInputStream(file);
					int read;
					while((read = fin.read(buffer)) > 0) {
						String str = new String(buffer, 0, read, "UTF-8");
						builder.append(str);
					}
				} finally {
					fin.close();
				}
				int closeTagIndex = builder.toString().lastIndexOf("</userinfo>");
				if (closeTagIndex > 0)
					builder.insert(closeTagIndex, "<info downloadstatus=\"" + status + "\"/>\n");
				else 
					builder.append("<info downloadstatus=\"" + status + "\"/>\n");
			}
			
			try{
				out = new FileOutputStream(tmpFile);
				RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw");
				raf.write(builder.toString().getBytes());//overwrite file
				raf.close();
			}finally{
				out.close();
			}
			tmpFile.renameTo(file);
		} catch (Exception ex) {
			;//ignore
		}
	}
	
	/**
	 * Copies the config at src to dst with the extension stripped from savePath, so .../x.jar.tmp
	 * becomes .../x.jar. While the game is running, "/3rd/" is redirected to "/3rd/ready/". Any
	 * old dst is deleted first, and src is deleted only if dst exists after the write.
	 */
	static void updateCfgFile(String src, String dst) {
		try {
			VersionManager androidUpdate = VersionManager.getInstance();
			File file = new File(dst);
			if (!file.exists()) {
				File parent = file.getParentFile();
				parent.mkdirs();
			} else {
				file.delete();
			}
			AppDetail detail = VersionManager.parseLocalConfig(src);
			String save = detail.savePath;
			int extensionIndex = save.lastIndexOf('.');
			detail.savePath = save.substring(0, extensionIndex);
			if (androidUpdate.isGameRunning(detail.gameId)) {
				detail.savePath = detail.savePath.replace("/3rd/", "/3rd/ready/");
			}
			Log.d("DownloadComponentService", "updateCfgFile dstFile = " + dst + ",savePath = " + detail.savePath);
			VersionManager.writeConfig(dst, detail, false);
			if (file.exists()) {
				File srcFile = new File(src);
				srcFile.delete();
			}
		} catch (Exception exception) {
			Log.e("DownloadComponentService", "writeToFile Exception");
			exception.printStackTrace();
		}
	}//updateCfgFile

	/**
	 * The generic cast is erased at runtime, so any Throwable, checked or not, is rethrown
	 * unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(x)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
