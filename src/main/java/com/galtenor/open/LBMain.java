/*
 * Runs a launcher activity's startup, update and shutdown logic by driving the Activity handed to
 * setActivity. Nearly every context call forwards to that activity, so setActivity and setHandler
 * must run before any lifecycle method. onCreate picks a launch mode (wx callback, running on a
 * VM, crash restart or normal), cleans stale files and registers download and bind receivers.
 * onResume either starts a StartupThread or schedules finish and pause callbacks, and
 * handleMessage turns handler codes into dialogs, progress updates, service starts or a game
 * launch. State is kept in several SharedPreferences files opened in multi-process mode, and
 * started and mStateSaved survive through the Parcelable form.
 */
package com.galtenor.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.platform.DialogBuilder;
import com.galtenor.open.platform.NextChapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds launcher state and logic apart from the Activity itself; the parcel form stores only
 * started and mStateSaved, so a rebuilt instance can tell a first resume from a return.
 */
public class LBMain implements Parcelable {
    private static final boolean DEBUG = false;
    private final String TAG = "KXQP";
    /**
     * Host activity from setActivity; every private wrapper below dereferences it, so it must be
     * set before onCreate or any dialog method runs.
     */
    Activity kxqp = null;
    private ProgressDialog progressDlg = null;
    private AlertDialog networkWarning = null;
    /**
     * Static so the binding outlives one instance; bindBG binds only while this is null and
     * unbindBG clears it, so this class keeps at most one binding per process.
     */
    private static ServiceConnection mDownloadSrvConn = null;
    /**
     * Paired with mDownloadSrvConn: unbindBG unbinds only when both are non-null, and it clears
     * both.
     */
    static BindingIds ids = null;

    public static final Object querySync = new Object();

    static FileListener fileListener1 = null;
    static FileListener fileListener2 = null;

    final VersionManager vm = VersionManager.getInstance();
    UpdateInfo updateInfo;
    /**
     * Set by showDownLoadDialog from message 5; true marks a forced update, which replaces the
     * skip and cancel buttons with a quit button.
     */
    boolean isNeedUpdate = false;
    ProgressDialog downloadProgress = null;
    Dialog downloadDialog = null;
    Dialog exitDialog = null;
    private Dialog downLoadResDialog = null;
    private  Toast toast = null;
    private Dialog notEnoughSpaceDialog = null;
    private Dialog notEnoughSpaceErrorDialog = null;
    private Dialog errorQuitDialog = null;
    /**
     * Becomes true on the first onResume so later resumes only schedule finish callbacks; restored
     * from the parcel.
     */
    private boolean started = false;
    /**
     * Set in onSaveInstanceState; when true, the next onResume reports state 2 and posts the
     * finish callback after 200 ms instead of 10 s.
     */
    private boolean mStateSaved = false;
    /**
     * Read by onResume together with mStateSaved to choose the short finish delay.
     */
    boolean mStatePaused = false;
    private static final String ACTION_APP_STATE = "com.galtenor.open.action.appstate";

    /**
     * Both receivers are registered only on the normal onCreate path and unregistered in onDestroy
     * on that same path.
     */
    private BroadcastReceiver bgReceiver = new BgBindReceiver(this);
    private BroadcastReceiver receiver = new DownloadReceiver(this);

    private Thread mProgressThread = null;
    boolean stopProgress = false;
    TextView firstText = null;
    ProgressBar firstProgressBar = null;

    /**
     * Replaced by the progress bar's max in showLoadingProgress; message 22 scales its percentage
     * by this value.
     */
    private int totalFirstProgress = 300;
    int iCount = 0;
    int FIRST_READY_TIME = 30; // 所有任务总用时

    /**
     * The three launch-mode flags below are set in onCreate and checked by onPause,
     * onSaveInstanceState, onResume and onDestroy to skip the normal work.
     */
    private boolean runOnVm = false;
    private boolean backFromWx = false;
    private boolean thirdCrashed = false;
    /**
     * Gates the overlay extraction thread in onCreate.
     */
    boolean enableOverlay = false;
    /**
     * Assigned only on the normal onCreate path, which is also the only path on which notifyState
     * and onDestroy's allowPreStart reach it.
     */
    private GameSdk gameSdk;

    /**
     * Set through setHandler; onPause, onSaveInstanceState, onResume and startGame post to it
     * directly, so it must be set before they run.
     */
    Handler handler = null;

    /**
     * Ends each key=value field in the updateInfoOpen string parsed by getUpdateInfo.
     */
    private final String INFO_SEPERATOR = ";";

    /**
     * Each callback is posted with a delay and removed again before reposting, so at most one copy
     * of it is pending from those call sites.
     */
    private final Runnable mPauseCallback = new PauseCallback(this);
    private final Runnable mFinishCallBack = new FinishCallback(this);

    private final Runnable mSuccessCallback = new SuccessCallback(this);

    /**
     * Reads the Bundle written by writeToParcel; a null parcel leaves both flags false. Activity
     * and handler are not in the parcel and must be set again before use.
     */
    protected LBMain(Parcel in) {
        if (in != null) {
            Bundle bundle = in.readBundle();
            started = bundle.getBoolean("started");
            mStateSaved = bundle.getBoolean("mStateSaved");

            Log.d(TAG, "restore from parcel " +
                    "started=" + started
                    + ", mStateSaved=" + mStateSaved);
        }
    }

    public void setActivity(Activity activity) {
        kxqp = activity;
    }

    /**
     * The same handler is also given to GameUtil.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
        GameUtil.getIntance().setHandler(handler);
    }

    /**
     * Unbinds through the application context, the same context bindBG bound through; clearing
     * both statics lets a later bindBG bind again.
     */
    final void unbindBG() {
        if (mDownloadSrvConn != null && ids != null) {
            getApplicationContext().unbindService(mDownloadSrvConn);
            mDownloadSrvConn = null;
            ids = null;
        }
    }

    /**
     * Binds the in-package service answering the apkverchk action; BIND_AUTO_CREATE creates it if
     * not running, and a call while a connection exists does nothing.
     */
    final void bindBG() {
        if (mDownloadSrvConn == null) {
            mDownloadSrvConn = new DownloadServiceConnection(this);
            Intent intent = new Intent("com.galtenor.open.action.apkverchk");
            // setPackage makes the intent explicit, which Android 5.0 and later require for
            // bindService.
            intent.setPackage(getPackageName());
            getApplicationContext().bindService(intent, mDownloadSrvConn,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns true only when the MD5 matches (or md5 is null or empty) and the apk's version is
     * above the installed version code; any exception, such as a non-numeric version, yields
     * false. Example: apkVersion "12" with installed code 11 gives true, "11" gives false.
     */
    final boolean checkApkIsOk(String type, String apkPath, String md5, String apkVersion) {
        try {
            Log.d(TAG, "file:" + apkPath
                    + "md5=" + md5
                    + ", filemd5=" + GameUtil.getIntance().computeFileMd5(apkPath)
            );
            // An empty md5 skips the hash comparison entirely and goes straight to the version
            // test.
            if (md5 != null && md5.length() > 0) {
                if (!md5.equals(GameUtil.getIntance().computeFileMd5(apkPath))) {
                    Log.d(TAG, "md5 mismatch " + apkPath);
                    return false;
                }
            }
            // A null version returns false even after a matching MD5, and a type other than null
            // or "apk" never returns true.
            if (apkVersion != null) {
                if (type == null || type.equals("apk")) {
                    int ver = Integer.parseInt(apkVersion);
                    if (ver > Integer.parseInt(GameUtil.getIntance().getVersionCode(kxqp))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Deletes downloaded apks at or below the running version name, then clears fixed subfolders
     * under the internal data folder and the hidden external folder.
     */
    private void checkOldApkAndDelete() {
        checkOldApkAndDeleteByName(GameUtil.getVersionName(kxqp));
        String rootPath = "data/data/" + getPackageName() + File.separator;
        cleanOldDirectory(rootPath);

        // Same hidden per-package folder that getDownLoadApkPath and getExtPath use on external
        // storage.
        String sdcardPath = Environment.getExternalStorageDirectory().toString();
        rootPath = new StringBuffer(sdcardPath)
                .append(File.separator).append(".").append(getPackageName())
                .append(File.separator).toString();
        cleanOldDirectory(rootPath);
    }

    /**
     * Only names whose stem parses as an int are compared; versionName "15" deletes 14.apk and
     * 15.apk and keeps 16.apk. A non-numeric versionName makes every comparison throw, so nothing
     * is deleted.
     */
    private void checkOldApkAndDeleteByName(String versionName) {
        String rootPath = getDownLoadApkPath();
        File rootFile = new File(rootPath);
        if (rootFile.exists() && rootFile.isDirectory()) {
            File[] files = rootFile.listFiles(new ApkFileFilter(this));
            if (files.length > 0) {
                for (File file : files) {
                    //package need remove .apk
                    //eg: 1111111.apk -> 1111111
                    //eg: 11.apk -> 11
                    String file_version = file.getName().replace(".apk", "");
                    try {
                        if (Integer.parseInt(file_version)
                                <= Integer.parseInt(versionName)) {
                            file.delete();
                        }
                    } catch(NumberFormatException error) {

                    }
                }
            }
        }
    }

    /**
     * delFile uses File.delete, which removes only files and empty directories; each entry has its
     * own try so one failure does not stop the rest.
     */
    private void cleanOldDirectory(String rootPath) {
        String []cleanDirs  = new String[]{ // clean old directory
                "config",
                "downloading",
                "head",
                "icons",
                "lobby",
                "resource",
                "shared",
                "sound",
                "store"
        };

        for (int i = 0; i < cleanDirs.length; i++) {
            String str = rootPath + cleanDirs[i];
            try {
                delFile(str);
            } catch (Exception e) {}
        }

        try {
            // game_res/zh is handled apart from the list because it sits one level deeper.
            String str = rootPath + "game_res" + File.separator + "zh";
            delFile(str);
        } catch (Exception e) {}
    }

    public void delFile(String str) {
        File file = new File(str);
        file.delete();
    }

    private void switchToUpdate(AppDetail localAppInFo, AppDetail appInfo) {
        Intent intent = new Intent(kxqp, NextChapter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        try {
            Thread.sleep(800);
        } catch (Exception e) {}

        String action = getPackageName() + ".action.NextChapter.Download";
        Intent i = new Intent(action);
        i.putExtra("detail", appInfo);
        i.putExtra("localDetail", localAppInFo);
        i.putExtra("dlType", "update");
        sendBroadcast(i);
    }

    private void switchToDload(AppDetail appInfo) {
        startActivity(new Intent(kxqp, NextChapter.class));
        try {
            Thread.sleep(800);
        } catch (Exception e) {}

        String mainActivity = getMainActivityName();
        String action = getPackageName() + ".action.NextChapter.Download";
        Intent i = new Intent(action);
        i.putExtra("detail", appInfo);
        i.putExtra("dlType", "download");
        i.putExtra("mainActivity", mainActivity);
        sendBroadcast(i);
    }

    /**
     * Shows a non-cancelable progress dialog, then starts the apkverchk service with name, folder,
     * url, md5, type and version as extras; progress later arrives as message 11, which updates
     * this dialog.
     */
    final void downLoadNewApk(String apkUrl, String md5, String type, String apkVersion) {
        String appName = getPackageName();
        int dlStrID = getResources().getIdentifier("lebian_downloading_new_ver", "string", appName);
        int waitStrID = getResources().getIdentifier("lebian_please_wait", "string", appName);
        downloadProgress = ProgressDialog.show(kxqp,
                getResources().getString(dlStrID),
                getResources().getString(waitStrID), false, false);
        Intent i = new Intent("com.galtenor.open.action.apkverchk");
        i.setPackage(getPackageName());
        String apkName = getApkName(apkUrl);
        i.putExtra("filename", apkName);
        i.putExtra("filepath", getDownLoadApkPath());
        i.putExtra("urlpath", apkUrl);
        i.putExtra("md5", md5);
        i.putExtra("type", type);
        i.putExtra("version", apkVersion);
        startService(i);

        // Removes apks older than the one being fetched: a url ending in 42.apk passes "41",
        // deleting 41.apk and lower but keeping 42.apk. A non-numeric name skips this cleanup.
        apkName = apkName.replace(".apk", "");
        try {
            checkOldApkAndDeleteByName(String.valueOf(Integer.parseInt(apkName) - 1));
        } catch(NumberFormatException error) {}
    }

    final String getApkName(String apkurl) {
        int start = apkurl.lastIndexOf("/");
        return apkurl.substring(start + 1);
    }

    /**
     * The wrappers below forward to the host activity so the rest of the class can call Activity
     * methods by their usual names.
     */
    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        kxqp.registerReceiver(receiver,filter);
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        kxqp.unregisterReceiver(receiver);
    }

    private void sendBroadcast(Intent intent) {
        kxqp.sendBroadcast(intent);
    }

    private void startService(Intent it) {
        kxqp.startService(it);
    }

    private void setContentView(int layoutResID) {
        kxqp.setContentView(layoutResID);
    }

    final Resources getResources() {
        return kxqp.getResources();
    }

    private Window getWindow() {
        return kxqp.getWindow();
    }

    private void finish() {
        kxqp.finish();
    }

    private View findViewById(int id) {
        return kxqp.findViewById(id);
    }

    private Context getApplicationContext() {
        return kxqp.getApplicationContext();
    }

    private ApplicationInfo getApplicationInfo() {
        return kxqp.getApplicationInfo();
    }

    final String getPackageName() {
        return kxqp.getPackageName();
    }

    final SharedPreferences getSharedPreferences(String name, int mode) {
        return kxqp.getSharedPreferences(name, mode);
    }

    final Object getSystemService(String name) {
        return kxqp.getSystemService(name);
    }

    private Intent getIntent() {
        return kxqp.getIntent();
    }

    /**
     * Picks the hidden external folder when it has more than 20 MiB free, otherwise the internal
     * data folder; the test runs on every call. Example: 25,000,000 free bytes shifted right by 20
     * is 23, above 20, so external. The path has no trailing separator, so callers add one.
     */
    final String getDownLoadApkPath()
    {
        String sdcardPath = Environment.getExternalStorageDirectory().toString();
        long sdcardSpace = GameUtil.getFreeSpace(sdcardPath);
        //大于20M
        if((sdcardSpace >> 20) > 20 ) {
            StringBuffer xml = new StringBuffer(sdcardPath);
            xml.append(File.separator);
            xml.append(".");
            xml.append(getPackageName());
            xml.append(File.separator);
            xml.append("apk");
            return xml.toString();
        } else {
            StringBuffer xml = new StringBuffer("/data/data/");
            xml.append(getPackageName());
            xml.append(File.separator);
            xml.append("apk");
            return xml.toString();
        }
    }

    /**
     * External storage is used only when present and its free space is at least 20766720 bytes.
     * Unlike getDownLoadApkPath, the result ends with a separator, and the internal fallback
     * points into gameplugins/<package>/.
     */
    private StringBuffer getExtPath() {
        StringBuffer result = null;

        long sdcardSpace = 0;
        if (GameUtil.getIntance().hasExternalStorage()) {
            String sdcardPath = Environment.getExternalStorageDirectory().toString();
            sdcardSpace = GameUtil.getFreeSpace(sdcardPath);
        }

        if (sdcardSpace >= 20766720L) {
            StringBuffer xml = new StringBuffer(Environment.getExternalStorageDirectory().toString());
            xml.append(File.separator);
            xml.append(".");
            xml.append(getPackageName());
            xml.append(File.separator);
            result = xml;
        }

        if (result == null) {
            StringBuffer xml = new StringBuffer("/data/data/");
            xml.append(getPackageName());
            xml.append("/gameplugins/");
            xml.append(getPackageName());
            xml.append("/");
            result = xml;
        }

        return result;
    }

    private final String getString(int id) {
        return kxqp.getString(id);
    }

    /**
     * FLAG_ACTIVITY_NO_ANIMATION together with overridePendingTransition(0,0) makes the switch
     * show no transition. This mutates the caller's intent.
     */
    final void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        kxqp.startActivity(intent);
        kxqp.overridePendingTransition(0,0);
    }

    private void startMainActivity() {
        startMainActivity(null);
    }

    /**
     * With a null intent, the target comes from this activity's "mainActivity" meta-data. For a
     * WeChat callback intent, it comes from the meta-data of com.galtenor.open.KXQP. With no
     * name found, the intent is started without a component. Every exception is logged and
     * swallowed, including a missing meta-data bundle.
     */
    final void startMainActivity(Intent i) {
        try {
            String activityName = null;
            if (i == null) {
                i = new Intent();
                activityName = getMainActivityName();
            } else {
                Bundle bundle = i.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("wx_token")
                            && bundle.containsKey("wx_callback")) {
                        //如果是微信的token和callback则启动main activity
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            ComponentName componentName = new ComponentName(getPackageName(),
                                    "com.galtenor.open.KXQP");
                            ActivityInfo activityInfo = getPackageManager().getActivityInfo(
                                    componentName, PackageManager.GET_META_DATA);
                            if (activityInfo != null) {
                                activityName = activityInfo.metaData.getString("mainActivity");
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (activityName != null) {
                Log.d(TAG, "startMainActivity className:" + activityName);
                i.setComponent(new ComponentName(getPackageName(), activityName));
            }
            // runningGameId is written only after startActivity returns; if starting throws, the
            // stored value is left unchanged.
            startActivity(i);
            // 设置初始游戏状态为平台状态
            getSharedPreferences("excl_lb_gameInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .edit().putString("runningGameId", "20000")
                    .commit();
        } catch (Exception e) {
            Log.d(TAG, "startMainActivity e:" + e);
        }
    }

    /**
     * Returns the authority of the first provider whose read or write permission equals
     * paramString, or null when none matches.
     */
    private String getAuthorityFromPermission(Context paramContext, String paramString) {
        if (paramString == null)
            return null;

        // Scans every installed package with GET_PROVIDERS; within each provider the read
        // permission is tested before the write permission, and the first match in package order
        // wins.
        List packInfos = paramContext.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);

        if (packInfos != null) {
            for (PackageInfo info : (List<PackageInfo>)packInfos) {
                ProviderInfo[] pvdInfos = info.providers;
                if (pvdInfos != null) {
                    for (ProviderInfo pvdInfo : pvdInfos) {
                        if (paramString.equals(pvdInfo.readPermission))
                            return pvdInfo.authority;
                        if (paramString.equals(pvdInfo.writePermission)) {
                            return pvdInfo.authority;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps handler message codes to UI work on the handler's thread; codes without a case do
     * nothing, so a new code needs a case here.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Connection failure: shows the quit-only error dialog built from resource strings.
            case 25:
                String title = getResources().getString(getResources().getIdentifier("lebian_error", "string", getPackageName()));
                String message = getResources().getString(getResources().getIdentifier("lebian_err_connect_to_server", "string", getPackageName()));
                showErrorQuitDialog(title, message);
                break;
            case 4: // 显示退出dialog
                showExitDialog();
                break;
            case 3:
                showTips((String) msg.obj);
                break;
            // arg1 == 1 marks a forced update, arg2 is the size in bytes, and the Bundle carries
            // type, version, url and md5; a missing key gives null.
            case 5:
                boolean isNeedUpdate = msg.arg1 == 1;
                int size = msg.arg2;
                Bundle bundle = msg.getData();
                showDownLoadDialog(bundle.getString("type"),
                        bundle.getString("version"),
                        bundle.getString("url"), size, isNeedUpdate,
                        bundle.getString("md5"));
                break;
            case 26: // 启动VM游戏版本检查
                Intent gamechk = new Intent("com.galtenor.open.action.gameverchk");
                gamechk.setPackage(getPackageName());
                startService(gamechk);
                break;
            // Also posted by showDownLoadDialog, 50 ms after a suppressed update prompt.
            case 21:
                startGame();
                break;
            case 24: // 网络异常
                showNoNetworkDialog();
                break;
            case 20: // sdcard和内存空间不足
                // obj must be a Long; unboxing it into the long parameter throws on null.
                showNotEnoughSpaceDialog((Long) msg.obj);
                break;
            case 29:
                Intent intent = new Intent("com.galtenor.open.action.dmchk");
                intent.setPackage(getPackageName());
                startService(intent);
                break;
            // Ignored unless the download dialog is showing; arg1 is a percentage, so 37 shows the
            // progress label followed by 37%.
            case 11:
                if (downloadProgress != null && downloadProgress.isShowing()) {
                    downloadProgress.setProgress(msg.arg1);
                    int dowloadStringID = getResources().getIdentifier("lebian_download_progress", "string", getPackageName());
                    downloadProgress.setMessage(getResources().getString(dowloadStringID) + msg.arg1 + "%");
                }
                break;
            case 22: // handler progress
                // Assumes showLoadingProgress has already created mProgressThread. arg1 is scaled
                // to the bar's max: with max 300 and arg1 50 the bar shows 150. Bar and text hide
                // once iCount equals 100.
                if (!mProgressThread.isInterrupted()) {
                    if (firstProgressBar != null) {
                        firstProgressBar.setProgress(totalFirstProgress * msg.arg1 / 100);
                        if (iCount == 100) {
                            firstProgressBar.setVisibility(View.GONE);
                            firstText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 23: // 进度结束
                // Marks the loading progress as ended and hides its widgets if the loading layout
                // was set.
                stopProgress = true;
                if (firstText != null && firstProgressBar != null) {
                    firstText.setVisibility(View.GONE);
                    firstProgressBar.setVisibility(View.GONE);
                }
                break;
            case 28: // 显示进入动画
                // Always false here, so the shorter wait message and a FIRST_READY_TIME of 4 are
                // used.
                boolean isClearCache = false;
                showLoadingProgress(isClearCache);
                break;
            default:
                break;
        }
    }

    /**
     * Built once and reused; title, message and size are fixed at the first build, so a later call
     * with another serverSize still shows the first size.
     */
    private void showNotEnoughSpaceDialog(long serverSize) {
        if (notEnoughSpaceDialog == null) {
            boolean mSdcardIsMounted = GameUtil.getIntance().hasExternalStorage();
            AlertDialog.Builder builder = new AlertDialog.Builder(kxqp);
            builder.setTitle(getResources().getString(getResources().getIdentifier("lebian_not_enought_space", "string", getPackageName())));

            int sdcardInfoStrID = 0;
            if (mSdcardIsMounted) {
                sdcardInfoStrID = getResources().getIdentifier("lebian_storage_sd", "string", getPackageName());
            } else {
                sdcardInfoStrID = getResources().getIdentifier("lebian_storage_phone", "string", getPackageName());
            }

            int spaceStrID = getResources().getIdentifier("lebian_storage_space_requirement", "string", getPackageName());
            // Bytes to MiB: 52428800 / 1024 / 1024 = 50.0, the first format argument; the storage
            // label is the second.
            double srazeSize = (float) serverSize / 1024.0 / 1024.0;
            String message = String.format(getResources().getString(spaceStrID), srazeSize,
                    mSdcardIsMounted ? getResources().getString(sdcardInfoStrID) : getResources().getString(sdcardInfoStrID));
            builder.setMessage(message);

            int OkStrID = getResources().getIdentifier("lebian_exit_dialog_yes", "string", getPackageName());
            builder.setPositiveButton(getResources().getString(OkStrID), new SpaceDialogOkListener(this));

            notEnoughSpaceDialog = builder.create();
        }

        // Skips show while already visible or while the activity is finishing, so no window is
        // attached to a finishing activity.
        if (!notEnoughSpaceDialog.isShowing() && !isFinishing()) {
            notEnoughSpaceDialog.show();
        }
    }

    private boolean isFinishing() {
        return kxqp.isFinishing();
    }

    /**
     * is_force "0" adds a skip button; any other value, including the empty default read in
     * onResume, shows only the exit button. Built once and non-cancelable, so back and outside
     * touches do not dismiss it; key events go to SpaceErrorKeyListener.
     */
    private void showNotEnoughSpaceErrorDialog(long serverSize, String is_force) {
        if (notEnoughSpaceErrorDialog == null) {
            String packName = getPackageName();

            DialogBuilder builder = new DialogBuilder(kxqp);
            builder.title = getResources().getString(getResources().getIdentifier("lebian_not_enought_space", "string", packName));
            builder.message = getResources().getString(getResources().getIdentifier("lebian_space_not_enough_error", "string", packName));
            if (is_force.equals("0")) {
                builder.addButton(getResources().getString(getResources().getIdentifier("lebian_next_no_prompt", "string", packName)), new SpaceErrorSkipListener(this));
            }
            builder.addButton(getResources().getString(getResources().getIdentifier("lebian_exit_dialog_yes", "string", packName)), new SpaceErrorExitListener(this, is_force));
            notEnoughSpaceErrorDialog = builder.create();
            notEnoughSpaceErrorDialog.setCancelable(false);
            notEnoughSpaceErrorDialog.setOnKeyListener(new SpaceErrorKeyListener(this));
        }

        if (!notEnoughSpaceErrorDialog.isShowing() && !isFinishing()) {
            notEnoughSpaceErrorDialog.show();
        }
    }

    /**
     * Title and message are captured at the first build; later calls reuse that dialog whatever
     * they pass.
     */
    private void showErrorQuitDialog(String title, String message) {
        if (errorQuitDialog == null) {
            String packName = getPackageName();
            AlertDialog.Builder builder = new AlertDialog.Builder(kxqp);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(getResources().getIdentifier("lebian_exit_dialog_yes", "string", packName)), new ErrorQuitListener(this));
            errorQuitDialog = builder.create();
        }

        if (!errorQuitDialog.isShowing() && !isFinishing()) {
            errorQuitDialog.show();
        }
    }

    /**
     * Rebuilt on every call, cancelling the previous one first, so only one network warning is on
     * screen at a time.
     */
    private void showNoNetworkDialog() {
        if (networkWarning != null) {
            networkWarning.cancel();
        }
        String packName = getPackageName();

        int error = getResources().getIdentifier("lebian_network_error","string", packName);
        int internet = getResources().getIdentifier("lebian_enable_internet_access","string", packName);
        int enable = getResources().getIdentifier("lebian_enable_now","string", packName);
        int quit_game = getResources().getIdentifier("lebian_quit_game","string", packName);
        networkWarning = new AlertDialog.Builder(kxqp)
                .setTitle(getResources().getString(error))
                .setMessage(getResources().getString(internet))
                .setPositiveButton(getResources().getString(enable), new EnableNetworkListener(this))
                .setNegativeButton(getResources().getString(quit_game), new QuitNetworkListener(this))
                .create();
        networkWarning.show();
    }

    /**
     * Built once; later back presses reuse the same dialog and show it only when it is not already
     * up.
     */
    private void showExitDialog()
    {
        if (exitDialog == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(kxqp);
            int exitMessageId = getResources().getIdentifier("lebian_exit_dialog_titile", "string", getPackageName());
            alert.setMessage(getResources().getString(exitMessageId));
            exitMessageId = getResources().getIdentifier("lebian_hint", "string", getPackageName());
            alert.setTitle(getResources().getString(exitMessageId));
            int exitYesId = getResources().getIdentifier("lebian_exit_dialog_yes", "string", getPackageName());
            alert.setPositiveButton(getResources().getString(exitYesId), new ExitConfirmListener(this));
            int exitNoId = getResources().getIdentifier("lebian_exit_dialog_no", "string", getPackageName());
            alert.setNegativeButton(getResources().getString(exitNoId), new ExitCancelListener(this));
            exitDialog = alert.create();
        }

        if (!exitDialog.isShowing() && !isFinishing()) {
            exitDialog.show();
        }
    }

    /**
     * Runs once: mProgressThread is the guard, so later calls do nothing. It replaces the host's
     * content view with the first-start layout, so the views are looked up only after
     * setContentView, and the bar's max becomes the scale for message 22.
     */
    private void showLoadingProgress(boolean isClearCache) {
        if (mProgressThread == null) {
            String appName = getPackageName();
            int layoutId = getResources().getIdentifier("lebian_first_start", "layout", appName);
            int txtId = getResources().getIdentifier("lebian_text_first", "id", appName);
            int msgId = isClearCache ?
                    getResources().getIdentifier("lebian_first_time_start", "string", appName) :
                    getResources().getIdentifier("lebian_loading_pls_wait", "string", appName);
            // true gives 8, false gives 4; message 28 always passes false.
            FIRST_READY_TIME = isClearCache ? 8 : 4;

            int pbId = getResources().getIdentifier("lebian_firstProgressBar", "id", appName);

            setContentView(layoutId);
            firstText = (TextView) findViewById(txtId);
            firstText.setText(msgId);

            firstProgressBar = (ProgressBar)findViewById(pbId);

            totalFirstProgress = firstProgressBar.getMax();
            mProgressThread = new Thread(new ProgressRunnable(this));
            mProgressThread.start();
        }
    }

    /**
     * Chooses among an install prompt, restarting a download, asking the user, or downloading at
     * once. apkDownloadStatus in excl_lb_kxqp holds the last download state for this file name.
     */
    private void showDownLoadDialog(String type, String apkVersion, final String apkUrl, int size, boolean isNeedUpdate, final String md5)
    {
        String appName = getPackageName();
        this.isNeedUpdate = isNeedUpdate;

        String status =
                getSharedPreferences("excl_lb_kxqp", Context.MODE_MULTI_PROCESS)
                        .getString("apkDownloadStatus", "");
        String apk = getDownLoadApkPath() + File.separator + getApkName(apkUrl);
        File apkFile = new File(getDownLoadApkPath() + File.separator + getApkName(apkUrl));
        if (apkFile.exists()) {
            // A finished file that passes checkApkIsOk leads to the install prompt for apk type;
            // one that fails is deleted and handled as if absent.
            if (status.equals("finished")) {
                if (checkApkIsOk(type, apk, md5, apkVersion)) {
                    if (type.equals("apk")) {
                        showInstallDialog(type, apkVersion, apkUrl, size, isNeedUpdate, md5);
                    }
                    // Returns for any verified type, so a verified non-apk file is neither
                    // installed nor fetched again here.
                    return;
                } else {
                    apkFile.delete();
                }
            } else if (status.equals("downloading")) {
                downLoadNewApk(apkUrl, md5, type, apkVersion);
                if (isNeedUpdate && (downloadProgress == null || !downloadProgress.isShowing())) {
                    int dlStrID = getResources().getIdentifier("lebian_downloading_new_ver", "string", appName);
                    int waitStrID = getResources().getIdentifier("lebian_please_wait", "string", appName);
                    downloadProgress = ProgressDialog.show(kxqp,
                            getResources().getString(dlStrID),
                            getResources().getString(waitStrID), false, false);
                }
                return;
            }
        }
        // Reaching here means no usable file: the whole excl_lb_kxqp file is cleared, not only the
        // status key.
        getSharedPreferences("excl_lb_kxqp", Context.MODE_MULTI_PROCESS).edit().clear().commit();
        // zip and main types, and any size under 1,048,576 bytes, download at once without a
        // prompt. Example: an apk of 3,145,728 bytes prompts with a size of 3.0.
        if (!type.equals("zip") && !type.equals("main") && size >= 1024 * 1024) {
            // When sdkUpdate in excl_lb_prompt is true, no dialog appears and message 21 is posted
            // after 50 ms, which runs startGame.
            boolean remindSDKUpdate = getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).getBoolean("sdkUpdate",false);
            if (!remindSDKUpdate) {
                DialogBuilder builder = new DialogBuilder(kxqp);

                int newFili = getResources().getIdentifier("lebian_update_available_force_update_hint_size", "string", appName);
                int oldFili = getResources().getIdentifier("lebian_update_available_update_hint_size", "string", appName);

                String newVerMessage = String.format(getResources().getString(newFili), (float)size / 1024.0 / 1024.0);
                String oldverMessage = String.format(getResources().getString(oldFili), (float)size / 1024.0 / 1024.0);

                builder.message = isNeedUpdate ? newVerMessage : oldverMessage;

                int newstringID = getResources().getIdentifier("lebian_update_available", "string", appName);
                builder.title = getResources().getString(newstringID);
                // The do-not-remind button exists only for optional updates.
                if (!isNeedUpdate) {
                    int oldstringID = getResources()
                            .getIdentifier("lebian_next_no_prompt", "string", appName);
                    builder.addButton(getResources().getString(oldstringID), new SkipUpdatePromptListener(this));
                }
                int buttonId = getResources().getIdentifier("lebian_button_ok", "string", appName);
                builder.addButton(getResources().getString(buttonId), new UpdateConfirmListener(this, apkUrl, md5, type, apkVersion));

                // Forced updates offer quitting the game in place of cancelling.
                if (isNeedUpdate) {
                    int quitId = getResources().getIdentifier("lebian_quit_game", "string", appName);
                    builder.addNegativeButton(getResources().getString(quitId), new QuitGameListener(this));
                } else {
                    int cancelId = getResources().getIdentifier("lebian_button_cancel", "string", appName);
                    builder.addNegativeButton(getResources().getString(cancelId), new CancelUpdateListener(this));
                }

                Dialog dialog = builder.create();
                dialog.setOnKeyListener(new UpdateKeyListener(this, isNeedUpdate));
                dialog.show();
            } else {
                Message dowload = handler.obtainMessage();
                dowload.what = 21;
                handler.sendMessageDelayed(dowload, 50);
            }
        } else {
            downLoadNewApk(apkUrl, md5, type, apkVersion);
        }
    }

    /**
     * Prompts to install the downloaded apk; forced updates pair OK with quit, optional ones with
     * cancel, and outside touches cannot dismiss it.
     */
    final void showInstallDialog(String type,String tmpFile, final String apkUrl, int size, boolean isNeedUpdate, String md5)
    {
        String appName = getPackageName();

        AlertDialog.Builder builder = new AlertDialog.Builder(kxqp);
        int msgId = 0;

        if (isNeedUpdate) {
            msgId = getResources().getIdentifier("lebian_update_available_force_update_hint", "string", appName);
        } else {
            msgId = getResources().getIdentifier("lebian_update_available_update_hint", "string", appName);
        }
        builder.setMessage(isNeedUpdate ? getResources().getString(msgId) : getResources().getString(msgId));

        int titleId = getResources().getIdentifier("lebian_update_available", "string", appName);
        builder.setTitle(getResources().getString(titleId));

        builder.setOnKeyListener(new InstallKeyListener(this, isNeedUpdate));
        int okId = getResources().getIdentifier("lebian_button_ok", "string", appName);
        builder.setPositiveButton(getResources().getString(okId), new InstallConfirmListener(this, apkUrl));

        if (isNeedUpdate) {
            int quit_game = getResources().getIdentifier("lebian_quit_game", "string", appName);
            builder.setNegativeButton(getResources().getString(quit_game), new QuitInstallListener(this));
        } else {
            int cancel = getResources().getIdentifier("lebian_button_cancel", "string", appName);
            builder.setNegativeButton(getResources().getString(cancel), new InstallCancelListener(this));
        }
        // Nothing is shown while the activity is finishing.
        if (!isFinishing()) {
            Dialog installDialog = builder.create();
            installDialog.setCanceledOnTouchOutside(false);
            installDialog.show();
        }

    }

    /**
     * Runs the launch on a new GameLaunchThread after giving VersionManager the activity context;
     * message 21 routes here.
     */
    public void startGame() {
        VersionManager vm = VersionManager.getInstance();
        vm.setContext2(kxqp);

        GameLaunchThread launcher = new GameLaunchThread(this, vm);
        launcher.start();
    }

    public void startGame(Intent intent) {
        String apkPath = intent.getStringExtra("extra.apk.path");
        startGame(apkPath);
    }

    /**
     * With the SDK ready: cancels notification 98, re-arms mSuccessCallback for 60,000 ms
     * (removing any pending copy first), starts the apk with parameters derived from its path and
     * records runningGameId. Without it: opens the main activity and starts the SDK download.
     */
    public void startGame(String apkPath) {
        Log.d(TAG, "startGame path:" + apkPath);
        String params;
        if (GameSdk.sdkReady(kxqp)) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(98);
            handler.removeCallbacks(mSuccessCallback);
            handler.postDelayed(mSuccessCallback, 60000);
            params = GameUtil.getIntance().getParam(apkPath);
            gameSdk.startApp(apkPath, params);
            getSharedPreferences("excl_lb_gameInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .edit().putString("runningGameId", "20000")
                    .commit();
        } else {
            Log.d(TAG, "startGame sdk not exists");
            startMainActivity();
            GameSdk.downloadSdk(kxqp);
        }
    }


    /**
     * Three launch modes bypass setup: a wx callback and running on a VM return at once, and a
     * crash restart skips everything else. Only the normal path creates gameSdk, registers
     * receivers and cleans old files, which is why later lifecycle methods test the same flags.
     */
    protected void onCreate(Bundle savedInstanceState) {
        GameUtil gu = GameUtil.getIntance();
        Log.d(TAG, "onCreate starts here " + "savedInstanceState=" + savedInstanceState + ", kxqp=" + kxqp);
        backFromWx = startedByWx();
        if (backFromWx) {
            Log.d(TAG, "back from wx");
            return;
        }

        runOnVm = GameSdk.isRunningOnVm(kxqp);

        if (runOnVm) {
            Log.d(TAG, "runOnVm=" + runOnVm);
            return;
        }

        thirdCrashed = getIntent().getBooleanExtra("thirdcrashed", false);

        if (thirdCrashed) {
            Log.d(TAG, "app crashed, restart old");
        } else {
            String apkPath = getApplicationInfo().sourceDir;

            // MODE_MULTI_PROCESS exists from API 11 (Honeycomb); older releases fall back to
            // MODE_PRIVATE. The same choice recurs for each of these preference files.
            SharedPreferences extractInfo = getSharedPreferences("excl_lb_extractInfo",
                    android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);

            SharedPreferences gameInfo = getSharedPreferences("excl_lb_gameInfo",
                    android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);

            String appName = getPackageName();

            gameSdk = GameSdk.getInstance();
            gameSdk.sdkInit(getApplicationContext());

            // selfKill is read and reset together, so it counts for this launch only; a flagged or
            // fresh launch (no saved state) reports state 1 and forgets runningGameId.
            boolean killed = gameInfo.getBoolean("selfKill", false);
            gameInfo.edit().putBoolean("selfKill", false).commit();
            if (killed || savedInstanceState == null) {
                notifyState(1);
                gameInfo.edit().remove("runningGameId").commit();
            }

            gu.setContext(kxqp); //设置GameUtil上下文
            vm.setContext2(kxqp); //设置VersionManager上下文
            checkOldApkAndDelete(); //清除旧版本缓存

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            //register download received
            IntentFilter downloadIntent = new IntentFilter();
            downloadIntent.addAction("com.galtenor.open.download.finished");
            downloadIntent.addAction("com.galtenor.open.download.progress");
            downloadIntent.addAction("com.galtenor.open.download.error");
            // Registered only here; onDestroy unregisters on the same normal path and returns
            // early on the others.
            registerReceiver(receiver, downloadIntent);

            //register get service receiver
            IntentFilter bindIntent = new IntentFilter();
            bindIntent.addAction(appName + ".action.bindreq");
            bindIntent.addAction(appName + ".action.unbindreq");
            registerReceiver(bgReceiver, bindIntent);

            // firstStartOpen defaults to true, so the very first launch stores the apk's
            // modification time as lastVersion and the change check further down sees no change on
            // that launch.
            boolean firstStart = extractInfo.getBoolean("firstStartOpen", true);
            gu.setFirstStart(firstStart);
            if (firstStart) {
                extractInfo.edit().putBoolean("firstStartOpen", false).commit();
                File sourceFile = new File(getApplicationContext().getPackageResourcePath());
                long lastTime = sourceFile.lastModified();
                extractInfo.edit().putString("lastVersion", String.valueOf(lastTime)).commit();
            }

            // resExtracted is joined directly to "3rd/...", so it must end with a separator.
            String resExtracted = extractInfo.getString("resExtracted", null);
            String fileName = extractInfo.getString("components", "");
            boolean covey = vm.isConveying();

            Log.d(TAG, "onCreate " +
                    "isCovey=" + covey +
                    " resExtracted=" + resExtracted + ", filename=" + fileName +
                    " cfg exists=" + new File(resExtracted + "3rd/config/"+ fileName).exists() +
                    " apk exists=" + new File(resExtracted + "3rd/jar/"+ fileName.replaceAll(".cfg", ".jar")).exists() +
                    " ready exists=" + new File(resExtracted + "3rd/ready/jar/"+ fileName.replaceAll(".cfg", ".jar")).exists()
            );
            AppDetail detail = null;
            // detail is parsed only when the stored config file exists.
            if (resExtracted != null && fileName != null && new File(resExtracted + "3rd/config/"+ fileName).exists()) {
                detail = vm.parseLocalConfig(resExtracted + "3rd/config/"+ fileName);
            }

            String id = String.valueOf(gu.getApkMainCh())+ String.valueOf(gu.getApkSubCh());
            String savedId = gu.getSavedChId();
            Log.d(TAG, "inapkChId=" + id + ", savedChId=" + savedId + ", detail" + detail);
            // Stored extract state is reset when there is no parsed config, its apk path is null
            // or missing, or the channel id built into the apk differs from the saved one.
            // Example: main 12 and sub 3 give "123"; a saved "124" triggers the reset.
            if (detail == null || detail.apkPath == null
                    || !new File(detail.apkPath).exists()
                    || ((savedId != null) && !id.equals(savedId))) {
                updateInfo = getUpdateInfo();
                // A cached apk-type update record is dropped so it must be fetched again; records
                // of other types stay.
                if (updateInfo != null && updateInfo.type.equals("apk")) {
                    Log.d(TAG, "need refetch updateInfo");
                    SharedPreferences sp = getSharedPreferences("excl_lb_updateInfo",
                            android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    sp.edit().remove("updateInfoOpen").commit();
                    updateInfo = null;
                }

                if (resExtracted != null) {
                    try {
                        new File(resExtracted + "3rd/config/"+ fileName).delete();
                        if (detail != null && detail.apkPath != null) {
                            new File(detail.apkPath).delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // While vm reports conveying, the extract keys are kept.
                if (!covey) {
                    SharedPreferences.Editor editor = extractInfo.edit();
                    editor.remove("resExtracted");
                    editor.remove("components");
                    editor.remove("gid");
                    editor.commit();
                }

                // Saving the new channel id makes the next launch compare against it.
                if ((savedId != null) && !id.equals(savedId)) {
                    gu.saveChId();
                }
            }

            //时间做为升级依据
            String lastVersion = extractInfo.getString("lastVersion",null);
            File sourceFile = new File(getApplicationContext().getPackageResourcePath());
            String lastTime = String.valueOf(sourceFile.lastModified());
            Log.d(TAG, "lastVersion:" + lastVersion + "lastTime:" + lastTime);
            // The stored text is compared with the installed package file's modification time in
            // milliseconds; any change, such as a reinstall, clears the extract keys.
            if (lastTime != null && !lastTime.equals(lastVersion)) {
                Log.d(TAG, "install new version");
                extractInfo.edit().putString("lastVersion", lastTime).commit();
                SharedPreferences.Editor editor = extractInfo.edit();
                editor.remove("resExtracted");
                editor.remove("components");
                editor.remove("gid");
                editor.commit();
            }

            if (enableOverlay) {
                String overlayId = extractInfo.getString("overlay_id", null);
                extractInfo.edit().remove("overlay_id").commit();
                extractInfo.edit().remove("overlay_res").commit();

                String resExtPath = this.getExtPath().toString();
                Log.d(TAG, "onCreate resExtPath" + resExtPath);
                if (resExtPath != null) {

                    String overlayPath = new StringBuffer(resExtPath).append("overlay_res/").toString();

                    // setAssetsing(true) makes onPause skip its pause notification while the
                    // overlay extraction runs.
                    gu.setAssetsing(true);
                    new OverlayExtractThread(gu,
                            "overlay",
                            apkPath,
                            overlayPath).start();
                }
            }

            //delete query update result
            getSharedPreferences("excl_lb_gameInfo",
                    android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .edit()
                    .remove("queryUpdateResult")
                    .commit();
        }
    }

    private void handleThirdCrash(Intent intent) {
        String currentGameId = null;
        if (intent != null) {
            currentGameId = intent.getStringExtra("runningGameId");
        }

        Log.d(TAG, "handleThirdCrash, currentGameId=" + currentGameId);

        VersionManager vm = VersionManager.getInstance();
        Map<String, AppDetail> localGames = vm.getLocalGames();

        if (currentGameId != null && localGames.containsKey(currentGameId)) {
            AppDetail detail = localGames.get(currentGameId);
            if (detail != null && detail.apkPath != null) {
                String fileMd5 = GameUtil.getIntance().computeFileMd5(detail.apkPath);
                if (fileMd5 != null
                        && (detail.nMd5 != null
                        || detail.dMd5 != null
                        || detail.md5 != null)) {
                    if (!fileMd5.equals(detail.nMd5)
                            && !fileMd5.equals(detail.dMd5)
                            && !fileMd5.equals(detail.md5)) {
                        Log.d(TAG, "handleThirdCrash, currentGameId="
                                + currentGameId
                                + ", detail.nmd5=" + detail.nMd5
                                + ", detail.dmd5=" + detail.dMd5
                                + ", fileMd5=" + fileMd5
                        );
                        new File(detail.configPath).delete();
                        new File(detail.apkPath).delete();
                    }
                }
            }
        }
        Log.d(TAG, "handleThirdCrash end");
    }

    /**
     * States sent here: 1 on a fresh or self-killed create, 3 on pause, 2 on a resume after save
     * or pause, 4 on destroy; every call site is on the normal path, where gameSdk is set.
     */
    private void notifyState(int state) {
        gameSdk.notifyState(state);
    }

    /**
     * Back sends message 4, the code handleMessage maps to the exit dialog; returning false leaves
     * the event unconsumed for the host.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            Message message = new Message();
            message.what = 4;//显示退出登陆框
            GameUtil.getIntance().sendMessage(message);
        }
        return false;
    }

    /**
     * Special launch modes return at once; otherwise receivers are released, state 4 is reported,
     * and either the cached game is pre-started or a version check runs.
     */
    protected void onDestroy() {
        Log.d(TAG, "onDestroy runOnVm=" + runOnVm + ", kxqp=" + kxqp);
        if (runOnVm || backFromWx) {
            return;
        }

        if (thirdCrashed) {
            return;
        }

        // One exception in this block, such as unregistering a receiver that was never registered,
        // skips the rest of it but not the code after the catch.
        try {
            handler.removeCallbacks(mFinishCallBack);
            handler.removeCallbacks(mSuccessCallback);
            unregisterReceiver(receiver);
            unregisterReceiver(bgReceiver);
            getSharedPreferences("excl_lb_gameInfo",
                    android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .edit()
                    .remove("runningGameId")
                    .commit();
            notifyState(4);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // cache means the game will be pre-started; each check below can only turn it off.
        boolean cache = gameSdk.allowPreStart();

        SharedPreferences shellPref = getSharedPreferences("excl_lb_shell",
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        // A pending shell update disables pre-start; the flag is cleared once shell.jar is
        // present.
        if (shellPref.getBoolean("updating", false)) {
            String shellJarPath = "/data/data/"
                    + getPackageName()
                    + "/.platformcache/tmp/shell/shell.jar";

            if (new File(shellJarPath).exists()) {
                shellPref.edit().remove("updating").commit();
            }
            cache = false;
        }

        SharedPreferences extractInfo = getSharedPreferences("excl_lb_extractInfo",
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String filename = extractInfo.getString("components", null);
        // A ready config for the current component, on external or internal storage, also disables
        // pre-start.
        if (cache) {
            if (filename != null) {
                List<String> ready = new ArrayList<String>();
                if (GameUtil.getIntance().hasExternalStorage()) {
                    ready.add(Environment.getExternalStorageDirectory().getPath() + "/." + getPackageName() + "/game_res/3rd/ready/config/" + filename);
                }
                ready.add("/data/data/" + getPackageName() + "/game_res/3rd/ready/config/" + filename);

                for (String path : ready) {
                    if (new File(path).exists()) {
                        Log.d(TAG, "ready exists: " + path);
                        cache = false;
                        break;
                    }
                }
            }
        }

        // Kills the process GameUtil reports as remote, if any, before deciding what to start.
        int pid = GameUtil.getIntance().remoteRunningPid();
        if (pid > 0) {
            android.os.Process.killProcess(pid);
        }
        
        // Pre-start needs the USE_LEBIAN flag, a parsed config and an existing apk; any missing
        // piece falls back to the version check below.
        if (cache) {
            String config = extractInfo.getString("resExtracted", null)
                    + "3rd/config/" + filename;
            AppDetail detail = vm.parseLocalConfig(config);

            if (FeatureFlags.isEnabled("USE_LEBIAN") && gameSdk != null && detail != null && detail.apkPath != null && new File(detail.apkPath).exists()) {
                gameSdk.preStart(detail.apkPath);
            } else {
                cache = false;
            }
        }

        Log.d(TAG, "onDestroy cache=" + cache + ", enabled=" + FeatureFlags.isEnabled("USE_LEBIAN"));
        // Without pre-start, a check-mode version service starts. Then bit 1 of extractdone
        // decides: set adds bit 4 (1 becomes 5, 3 becomes 7) and the process keeps running; clear
        // enables receivers and kills this process.
        if (!cache ) {
            Intent gamechk = new Intent("com.galtenor.open.action.gameverchk");
            gamechk.setPackage(getPackageName());
            gamechk.putExtra("check", true);
            startService(gamechk);

            int dUnziped =  getSharedPreferences("excl_lb_extractInfo",
                    android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                    .getInt("extractdone", 0);
            if ((dUnziped & 1) == 1) {
                getSharedPreferences("excl_lb_extractInfo",
                        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                        .edit()
                        .putInt("extractdone", dUnziped | 4)
                        .commit();
            } else {
                GameUtil.getIntance().enableReceivers(kxqp);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    /**
     * Both wx_token and wx_callback must be present; either alone is a normal launch.
     */
    private boolean startedByWx() {
        Bundle bundle = getIntent().getExtras();
        boolean result = false;
        if (bundle != null) {
            if (bundle.containsKey("wx_token")
                    && bundle.containsKey("wx_callback")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Parses updateInfoOpen, ';'-separated key=value pairs, by finding each key anywhere in the
     * text; a value with no ';' after it runs to the end. Example:
     * "type=apk;force=true;url=u;version=7" gives type apk, force true, url u, version 7, size and
     * md5 null. Returns null for an empty preference.
     */
    private UpdateInfo getUpdateInfo() {
        UpdateInfo updateInfo = null;
        SharedPreferences sp =
                getSharedPreferences("excl_lb_updateInfo",
                        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);

        String content = sp.getString("updateInfoOpen", "");
        Log.d(TAG, "getUpdateInfo():updateStr = " + content);
        if (content != null && content.length() > 0) {
            String type = null, url = null, version = null, size = null, md5 = null;
            boolean force = false;

            int _start = content.indexOf("type=");

            if (_start >= 0) {
                int _end = content.indexOf(INFO_SEPERATOR, _start);
                if (_end != -1) {
                    // The offset 5 skips the five characters of "type="; each later key uses its
                    // own length the same way.
                    type = content.substring(_start + 5, _end);
                } else {
                    type = content.substring(_start + 5);
                }
            }

            _start = content.indexOf("force=");
            if (_start >= 0) {
                int _end = content.indexOf(INFO_SEPERATOR, _start);
                if (_end != -1) {
                    // Only the exact text true counts; "TRUE" or "1" give false.
                    force = content.substring(_start + 6, _end).equals("true");
                } else {
                    force = content.substring(_start + 6).equals("true");
                }
            }
            _start = content.indexOf("url=");
            if (_start >= 0) {
                int _end = content.indexOf(INFO_SEPERATOR, _start);
                if (_end != -1) {
                    url = content.substring(_start + 4, _end);
                } else {
                    url = content.substring(_start + 4);
                }
            }
            _start = content.indexOf("version=");
            if (_start >= 0) {
                int _end = content.indexOf(INFO_SEPERATOR, _start);
                if (_end != -1) {
                    version = content.substring(_start + 8, _end);
                } else {
                    version = content.substring(_start + 8);
                }
            }
            _start = content.indexOf("size=");
            if (_start >= 0) {
                int _end = content.indexOf(INFO_SEPERATOR, _start);
                if (_end != -1) {
                    size = content.substring(_start + 5, _end);
                } else {
                    size = content.substring(_start + 5);
                }
            }

            _start = content.indexOf("md5=");
            if (_start >= 0) {
                int _end = content.indexOf(INFO_SEPERATOR, _start);
                if (_end != -1) {
                    md5 = content.substring(_start + 4, _end);
                } else {
                    md5 = content.substring(_start + 4);
                }
            }
            updateInfo = new UpdateInfo(type, force, url, version, size, md5);
        }

        return updateInfo;
    }

    /**
     * Clears any pending finish first. Special modes schedule finish in 3 s; the normal path,
     * unless extracting, copying assets or finishing, reports state 3 and schedules the pause
     * callback in 3 s instead.
     */
    protected void onPause() {
        Log.d(TAG, "onPause runOnVm=" + runOnVm
                + ", thirdCrashed=" + thirdCrashed
                + ", kxqp=" + kxqp);
        handler.removeCallbacks(mFinishCallBack);
        if (runOnVm || backFromWx || thirdCrashed) {
            handler.removeCallbacks(mFinishCallBack);
            handler.postDelayed(mFinishCallBack, 3000);
        } else {
            if (!GameUtil.getIntance().isExtracting() && !isFinishing()
                    && !GameUtil.getIntance().isAssetsing()) {
                notifyState(3);
                handler.removeCallbacks(mFinishCallBack);
                handler.removeCallbacks(mPauseCallback);
                handler.postDelayed(mPauseCallback, 3000);
            }
        }
    }

    /**
     * Same split as onPause but with 100 ms delays; mStateSaved set true makes the next onResume
     * take the 200 ms finish path.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onSaveInstanceState " +
                "runOnVm=" + runOnVm
                + ", backFromWx=" + backFromWx
                + ", thirdCrashed=" + thirdCrashed
                + ", kxqp=" + kxqp);
        mStateSaved = true;
        if (runOnVm || backFromWx || thirdCrashed) {
            handler.removeCallbacks(mFinishCallBack);
            handler.postDelayed(mFinishCallBack, 100);
        } else {
            handler.removeCallbacks(mPauseCallback);
            handler.postDelayed(mPauseCallback, 100);
        }
    }

    protected void onResume() {
        Log.d(TAG, "onResume started=" + started
                + ", mStateSaved=" + mStateSaved
                + ", mStatePaused=" + mStatePaused
                + ", thirdCrashed=" + thirdCrashed
                + ", kxqp=" + kxqp);
        if (GameUtil.getIntance().isExtracting() || GameUtil.getIntance().isAssetsing()) {
            Log.d(TAG, "onResume extracting in background?");
        }

        // The wx callback intent is forwarded on every resume, not only the first.
        if (backFromWx) {
            Log.d(TAG, "onResume back from wx");
            startMainActivity(getIntent());
            return;
        }

        if (runOnVm) {
            Log.d(TAG, "for backward compatible started=" + started);
            // started guards so only the first resume launches the main activity on a VM.
            if (!started) {
                started = true;
                startMainActivity();
            }
            return;
        }

        if (thirdCrashed) {
            startMainActivity();
            return;
        }

        if (!started) {
            started = true;
            //更新第3方游戏
            updateInfo = getUpdateInfo();

            SharedPreferences error = getSharedPreferences("excl_lb_downloadError", Context.MODE_PRIVATE);
            int dlError = error.getInt("spaceError", 0);
            // spaceError 1 records an earlier download space failure; the dialog appears only when
            // the user has not chosen to skip, a positive size was stored and vm.getSavePath
            // returns null for that size. Otherwise startup goes on.
            if(dlError == 1){
                SharedPreferences errorSize = getSharedPreferences("excl_lb_downloadError", Context.MODE_PRIVATE);
                long size = errorSize.getLong("size", 0L) ;
                SharedPreferences sp = getSharedPreferences("excl_lb_downloadError", Context.MODE_PRIVATE);
                String is_force = sp.getString("forceUpdate", "");
                boolean isSkip = getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).getBoolean("spaceError",false);
                Log.d(TAG, "dlError:" + dlError + " size:" + size + " forceUpdate" + is_force+"spaceErrorPrompt"+isSkip);
                if (!isSkip && size > 0) {
                    if (vm.getSavePath(size) == null) {
                        Log.d(TAG, "space not enough");
                        showNotEnoughSpaceErrorDialog(size, is_force);
                        // started is already true here, so later resumes take the else branch.
                        return;
                    }
                }
            }
            StartupThread startupThread = new StartupThread(this);
            startupThread.start();
        } else {
            // After a save or pause, reports state 2 and finishes in 200 ms; otherwise the finish
            // callback runs after 10 s.
            if (mStateSaved || mStatePaused) {
                notifyState(2);
                handler.postDelayed(mFinishCallBack, 200);
            } else {
                handler.postDelayed(mFinishCallBack, 10000);
            }
        }
    }

    /**
     * Looks up a launcher favorites row whose title equals the trimmed app name. Any exception
     * counts as present (true); only a query that returns no cursor or no first row yields false.
     */
    public boolean isAddShortCut() {
        boolean isAdd = true;
        try {
            String AUTHORITY = getAuthorityFromPermission(kxqp,
                    "com.android.launcher.permission.READ_SETTINGS");

            String url = "content://" + AUTHORITY + "/favorites?notify=true";
            ContentResolver localContentResolver = getContentResolver();
            int appNameStringId = getResources().getIdentifier("lebian_app_name", "string", getPackageName());
            Cursor localCursor = localContentResolver.query(Uri.parse(url), new String[]{
                    "title",
                    "iconResource"
            }, "title=?",new String[]{getString(appNameStringId).trim()}, null);
            if ((localCursor != null) && (localCursor.moveToFirst())) {
                Log.d(TAG, "isAddShortCut 1");
                localCursor.close();
                isAdd = true;
            } else {
                if (localCursor != null) {
                    localCursor.close();
                }
                isAdd = false;
            }
        } catch (Exception localException) {
            Log.d(TAG, "isAddShortCut 2");
            isAdd = true;
        }
        return isAdd;
    }

    private ContentResolver getContentResolver() {
        return kxqp.getContentResolver();
    }

    protected void onStop() {
        Log.d(TAG, "onStop()");
    }

    /**
     * Reuses one Toast so rapid tips replace the text instead of stacking new toasts.
     */
    public void showTips(String text) {
        if (toast == null){
            toast = Toast.makeText(kxqp, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    /**
     * Reads the mainActivity meta-data of the host activity; returns null on any failure,
     * including absent meta-data.
     */
    private String getMainActivityName() {
        String name = null;
        try {
            PackageManager manager = getPackageManager();
            ComponentName componentName = kxqp.getComponentName();
            ActivityInfo activityInfo = manager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            name = activityInfo.metaData.getString("mainActivity");
        } catch (Exception ex) {
            Log.d(TAG, "getMainActivityName e:" + ex);
        }
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must use the same keys the Parcel constructor reads; only these two flags are kept.
        Bundle bundle = new Bundle();
        bundle.putBoolean("started", started);
        bundle.putBoolean("mStateSaved", mStateSaved);
        Log.d(TAG, "writeToParcel "
                + "started=" + started + ", mStateSaved=" + mStateSaved);
        dest.writeBundle(bundle);
    }

    private PackageManager getPackageManager() {
        return kxqp.getPackageManager();
    }

    /**
     * Parcelable requires this public static CREATOR field to rebuild instances.
     */
    public static final Parcelable.Creator CREATOR = new LBMainCreator();
}
