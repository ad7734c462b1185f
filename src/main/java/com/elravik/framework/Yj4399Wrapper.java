/*
 * Holds the single shared 4399 SDK session used by both the user and payment plugins: init state,
 * login state, user id and the config taken from the game's parameters. initSDK must run before
 * any login, payment or account call, and it records whichever plugin called it so that SDK
 * account events can be reported through the user plugin. Login takes two steps: OperateCenter
 * login yields a uid and a state token, then getAccessToken checks them with the game server, and
 * only a status "ok" reply marks the user as logged in. Account switches and SDK logout update the
 * same flag and report back through the user plugin's actionResult.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class Yj4399Wrapper {
	private static final String LOG_TAG = "Yj4399Wrapper";
	private static Yj4399Wrapper mInstance = null;
	private static final String PLUGIN_ID = "55";
	private static final String SDK_VERSION = "2.4.2.1";
	private static final String PLUGIN_VERSION = "2.1.5" + "_" + SDK_VERSION;
	private static final String CHANNEL = "4399";
	/**
	 * Set true only by a verified access token; cleared by any failed login, switch or token
	 * check, and by SDK logout.
	 */
	private boolean sIsLogined = false;
	private boolean mDebug = false;
	private UserYj4399 mUserAdapter = null;
	private IAPOnlineYj4399 mIAPAdapter = null;
	private String sUid = "";
	private int mGameOrientation;
	private boolean mIsInited = false;
	private Activity mActivity = null;
	/**
	 * Sent with token and order requests; it becomes "old" at init when a tongxun key is
	 * configured and is not reset afterwards.
	 */
	private String mSDKParam = "new";
	private String msGamePopLogoStyle;
	private String msGamePopWinPosition;
	private OperateCenterConfig.PopLogoStyle msStyle = OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_ONE;
	private OperateCenterConfig.PopWinPosition msPosition = OperateCenterConfig.PopWinPosition.POS_LEFT;

	public int LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	public int PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	private boolean mIsSupportExcess = false;

	/**
	 * Created on the first call and then shared, so both plugins see the same state.
	 */
	public static Yj4399Wrapper getInstance() {
		if (mInstance == null) {
			mInstance = new Yj4399Wrapper();
		}
		return mInstance;
	}

	protected void LogE(String msg, Exception e) {
		if (e == null) {
			PluginHelper.LogE(LOG_TAG, msg);
		} else {
			PluginHelper.LogE(LOG_TAG, msg, e);
		}
	}

	protected void LogD(String msg) {
		try {
			PluginHelper.LogD(LOG_TAG, msg);
		} catch (Exception e) {
			LogE("LogD error", e);
		}
	}

	public boolean initSDK(final Activity act,
			final Hashtable<String, String> curInfo, Object param) {
		// The caller is recorded before the init check, so a second plugin calling after init
		// still registers itself and gets true back without any reconfiguration.
		if (param instanceof InterfaceUser) {
			mUserAdapter = (UserYj4399) param;
		} else if (param instanceof InterfaceIAP) {
			mIAPAdapter = (IAPOnlineYj4399) param;
		}
		if (mIsInited) {
			return mIsInited;
		}

		LogD("developerInfo： " + curInfo);
		// Marked as inited before configuration so that a repeated call returns early; set back to
		// false below if the app key is missing.
		mIsInited = true;
		mActivity = act;
		mDebug = PluginHelper.getDebugModeStatus();
		setActivityCallBack();
		String appKey = curInfo.get("YJ_APPKEY");
		// initDevParam as shown always returns true, so a missing YJ_APPKEY is the only case that
		// reaches the else branch.
		if (initDevParam(curInfo) && appKey != null) {
			// Sets the activity to the same orientation that the SDK is configured with.
			act.setRequestedOrientation(mGameOrientation);
			final OperateCenter mOpeCenter = OperateCenter.getInstance();
			final OperateCenterConfig mOpeConfig = new OperateCenterConfig.Builder(
					act).setOrientation(mGameOrientation)// 横屏竖屏
					.setDebugEnabled(mDebug).setPopLogoStyle(msStyle)// 设置显示logo样式
					.setPopWinPosition(msPosition)// 设置logo显示区域
					.setGameKey(appKey).build();
			mOpeCenter.setConfig(mOpeConfig);
			mOpeCenter.init(act, new OperateCenter.OnInitGloabListener() {

				@Override
				public void onSwitchUserAccountFinished(User userInfo) {
					// A null user means the switch failed and is reported as code 16; otherwise
					// the new account is verified the same way as a login.
					if (userInfo != null) {
						switchAccountAccessToken(userInfo);
					} else {
						sIsLogined = false;
						Yj4399Wrapper.this.mUserAdapter.actionResult(
								16,
								"switchAccount failed");
					}
				}

				@Override
				public void onUserAccountLogout(boolean isLogout, int statusCode) {
					// Any SDK logout clears the flag and reports code 7, whatever isLogout and
					// statusCode hold.
					sIsLogined = false;
					Yj4399Wrapper.this.mUserAdapter
							.actionResult(
									7,
									"logout success");
				}

				@Override
				public void onInitFinished(boolean isSuccess, User userInfo) {
					LogD("Init Finished");
				}
			});
			mOpeCenter.setSupportExcess(mIsSupportExcess);
			LogD("initSDK end");
		} else {
			LogD("DeveloperInfo something is null.");
			mIsInited = false;
		}

		return mIsInited;
	}

	public boolean isInited() {
		return mIsInited;
	}

	public void userLogin(final Activity act,
			final ILoginCallback listener) {
		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {

				OperateCenter.getInstance().login(act,
						new OperateCenter.OnLoginFinishedListener() {
							@Override
							public void onLoginFinished(boolean isSuccess,
									int status, User userInfo) {
								// On failure the flag is cleared and the caller gets code 5 with
								// the SDK's text for the status.
								if (!isSuccess) {
									sIsLogined = false;
									String msg = OperateCenter
											.getResultMsg(status) + ": " + userInfo;
									listener.onFailed(
											5,
											msg);
									return;
								}
								LogD("onLoginFinished userInfo:"
										+ userInfo.toString());
								// The uid is stored before the server check, so getUserID returns
								// it even if the token check then fails.
								sUid = userInfo.getUid();
								String token = userInfo.getState();

								// The user's state string is the token that the server checks.
								getAccessToken(act, getInfo(token), listener);
							}
						});
			}
		}); // end of run on main thread
	}

	public void setLogined(boolean value) {
		sIsLogined = value;
	}

	public boolean isLogined() {
		return sIsLogined;
	}

	public String getUserID() {
		return sUid;
	}

	public String getSDKVersion() {
		return SDK_VERSION;
	}

	public String getPluginVersion() {
		return PLUGIN_VERSION;
	}

	public String getPluginId() {
		return PLUGIN_ID;
	}

	public void accountSwitch(final Activity activity) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				OperateCenter.getInstance().switchAccount(activity,
						new OperateCenter.OnLoginFinishedListener() {

							@Override
							public void onLoginFinished(boolean isSuccess,
									int status, User userInfo) {
								// A successful switch is checked with the server in
								// switchAccountAccessToken; a failed one reports code 16.
								if (isSuccess) {
									switchAccountAccessToken(userInfo);
								} else {
									sIsLogined = false;
									Yj4399Wrapper.this.mUserAdapter
											.actionResult(
													16,
													"switchAccount fail");
								}

							}
						});
			}
		});
	}

	private void switchAccountAccessToken(User user) {
		LogD("switchAccountAccessToken userInfo:" + user.toString());
		sUid = user.getUid();
		String token = user.getState();

		// Uses the activity saved at init; reports 15 on a verified switch and 16 otherwise,
		// through the user plugin.
		getAccessToken(mActivity, getInfo(token), new ILoginCallback() {
			@Override
			public void onSuccessed(int code, String msg) {
				sIsLogined = true;
				Yj4399Wrapper.this.mUserAdapter
						.actionResult(
								15,
								msg);
			}

			@Override
			public void onFailed(int code, String msg) {
				sIsLogined = false;
				Yj4399Wrapper.this.mUserAdapter
						.actionResult(
								16,
								"code=" + code + " msg=" + msg);
			}
		});
	}

	public void getAccessToken(final Context context,
			final Hashtable<String, String> params,
			final ILoginCallback listener) {
		LogD("getAccessTokenParams:" + params.toString());
		// Success needs a JSON reply with status "ok"; any other status, a body that fails to
		// parse, or a transport error clears the login flag and reports code 5.
		UserWrapper.getAccessToken(context, params, new SdkHttpListener() {
			@Override
			public void onResponse(String response) {
				LogD("getAccessToken response:" + response);
				try {
					JSONObject json = new JSONObject(response);
					String status = json.getString("status");
					if (status.equals("ok")) {
						sIsLogined = true;
						// The server's ext value, or empty when absent, becomes the success
						// message passed up to the plugins.
						String ext = json.optString("ext");
						ext = ext == null ? "" : ext;
						listener.onSuccessed(
								2,
								ext);
					} else {
						sIsLogined = false;
						listener.onFailed(5,
								"status fail");
					}
				} catch (JSONException e) {
					sIsLogined = false;
					LogE("getAccessToken response error", e);
					listener.onFailed(5,
							"getAccessToken response error");
				}
			}

			@Override
			public void onError() {
				sIsLogined = false;
				listener.onFailed(5,
						"getAccessToken onError");
			}
		});
	}

	/**
	 * Builds the token check request from the current sUid and SDK mode, so sUid must be set
	 * first; channel is "4399" and plugin_id is "55".
	 */
	public Hashtable<String, String> getInfo(String token) {
		Hashtable<String, String> codeInfo = new Hashtable<String, String>();
		codeInfo.put("channel", CHANNEL);
		codeInfo.put("plugin_id", PLUGIN_ID);
		codeInfo.put("token", token);
		codeInfo.put("uid", sUid);
		codeInfo.put("SDKParam", mSDKParam);
		return codeInfo;
	}

	// 设置activity生命周期监听，例如针对退出后处理
	protected void setActivityCallBack() {
		// Only onDestroy acts, tearing down the OperateCenter when the host activity is destroyed;
		// the other hooks are empty.
		PluginWrapper.setActivityCallback(new IActivityCallback() {

			@Override
			public void onStop() {

			}

			@Override
			public void onResume() {

			}

			@Override
			public void onRestart() {

			}

			@Override
			public void onPause() {

			}

			@Override
			public void onNewIntent(Intent intent) {

			}

			@Override
			public void onDestroy() {
				OperateCenter.getInstance().destroy();
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode,
					Intent data) {

			}
		});
	}

	public boolean initDevParam(final Hashtable<String, String> curInfo) {
		// Any orientation setting other than exactly "landscape", including none, gives portrait.
		if ("landscape".equals(PluginHelper.getApplicationOrientation())) {
			mGameOrientation = LANDSCAPE;
		} else {
			mGameOrientation = PORTRAIT;
		}

		msGamePopLogoStyle = curInfo.get("PopLogoStyle");
		// Matching is exact and case-sensitive; a missing or unknown style falls back to
		// POPLOGOSTYLE_ONE.
		if ("POPLOGOSTYLE_FOUR".equals(msGamePopLogoStyle)) {
			msStyle = OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_FOUR;
		} else if ("POPLOGOSTYLE_THREE".equals(msGamePopLogoStyle)) {
			msStyle = OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_THREE;
		} else if ("POPLOGOSTYLE_TWO".equals(msGamePopLogoStyle)) {
			msStyle = OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_TWO;
		} else {
			msStyle = OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_ONE;
		}

		// set default value in case developer does not specify
		msGamePopWinPosition = curInfo.get("PopWinPosition");
		if ("POS_BOTTOM".equals(msGamePopWinPosition)) {
			msPosition = OperateCenterConfig.PopWinPosition.POS_BOTTOM;
		} else if ("POS_RIGHT".equals(msGamePopWinPosition)) {
			msPosition = OperateCenterConfig.PopWinPosition.POS_RIGHT;
		} else if ("POS_TOP".equals(msGamePopWinPosition)) {
			msPosition = OperateCenterConfig.PopWinPosition.POS_TOP;
		} else {
			msPosition = OperateCenterConfig.PopWinPosition.POS_LEFT;
		}

		String supportExcess = curInfo.get("YJSupportExcess");
		// Only the exact string "true" turns excess support on; any other value leaves the earlier
		// setting in place.
		if (supportExcess != null) {
			if (supportExcess.equals("true")) {
				mIsSupportExcess = true;
				LogD("mIsSupportExcess=" + mIsSupportExcess);
			}
		}
		String TXKey = curInfo.get("YJ4399_tongxun_key");
		if (TXKey != null) {
			// A key of two or more characters switches to "old": "ab" does, "a" does not.
			if (TXKey.length() > 1) {
				mSDKParam = "old";
				LogD("mSDKParam=" + mSDKParam);
			}
		}
		// Always true in this code; missing values are handled by the defaults above.
		return true;
	}

	public String getSDKParam() {
		return mSDKParam;
	}
}
