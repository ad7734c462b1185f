/*
 * Exposes 4399 user account actions (login, logout, account switch, exit) to the framework,
 * handing SDK calls and login state to the shared Yj4399Wrapper singleton. Each action runs on the
 * main thread and reports its outcome through actionResult to UserWrapper. Some outcomes, such as
 * logout success and switch results, come from the wrapper calling actionResult on this instance,
 * not from here. Building the object starts SDK initialisation with the game's parameters.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.OperateCenter;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class UserYj4399 implements InterfaceUser {
	private static final String LOG_TAG = "UserYj4399";
	private Activity mActivity = null;
	/**
	 * This instance, handed to the wrapper so that it can report account events back through
	 * actionResult.
	 */
	private InterfaceUser mUserInterface = null;

	public UserYj4399(Context context) {
		mActivity = (Activity) context;
		mUserInterface = this;
		configDeveloperInfo(PluginHelper.getParamsInfo());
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

	@Override
	public void setDebugMode(boolean bDebug) {
		LogD("setDebugMode(" + bDebug + ") invoked! it is not used.");
		return;
	}

	private void configDeveloperInfo(final Hashtable<String, String> cpInfo) {
		LogD("initDeveloperInfo invoked " + cpInfo.toString());
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (!Yj4399Wrapper.getInstance().isInited()) {
					boolean ret = Yj4399Wrapper.getInstance().initSDK(
							mActivity, cpInfo, mUserInterface);
					if (ret) {
						actionResult(0,
								"initSDK success!");
					} else {
						actionResult(1,
								"initSDK failed!");
					}
				} else {
					// Already inited by the payment plugin: this only registers this plugin.
					Yj4399Wrapper.getInstance().initSDK(mActivity, cpInfo, mUserInterface);
				}
			}
		});
	}

	@Override
	public void login() {
		LogD("login() invoked!");
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Login needs a finished init; without it, code 5 is reported and the SDK is not
				// called.
				if (!Yj4399Wrapper.getInstance().isInited()) {
					actionResult(5,
							"initSDK fail!");
					return;
				}
				Yj4399Wrapper.getInstance().userLogin(mActivity,
						new ILoginCallback() {
							@Override
							public void onSuccessed(int code, String msg) {
								// msg is the server's "ext" value from the access token check, or
								// empty when that value is absent.
								actionResult(
										2,
										msg);
							}

							@Override
							public void onFailed(int code, String msg) {
								// The wrapper's login failures arrive here as code 5 and are
								// passed on unchanged.
								actionResult(code, msg);
							}
						});
			}
		});
	}

	@Override
	public boolean isLogined() {
		LogD("isLogined() invoked!");
		return Yj4399Wrapper.getInstance().isLogined();
	}

	@Override
	public String getUserID() {
		return Yj4399Wrapper.getInstance().getUserID();
	}

	@Override
	public boolean isSupportFunction(String functionName) {
		LogD("isSupportFunction(" + functionName + ") invoked!");
		// getMethods lists public methods, including inherited ones, so both "login" and
		// "toString" return true.
		Method[] methods = UserYj4399.class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(functionName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getPluginId() {
		return Yj4399Wrapper.getInstance().getPluginId();
	}

	@Override
	public String getSDKVersion() {
		return Yj4399Wrapper.getInstance().getSDKVersion();
	}

	@Override
	public String getPluginVersion() {
		return Yj4399Wrapper.getInstance().getPluginVersion();
	}

	public void logout() {
		LogD("logout() invoked!");
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Without a login this reports code 8; with one, success is reported later by the
				// wrapper's logout listener as code 7.
				if (!Yj4399Wrapper.getInstance().isLogined()) {
					actionResult(
							8, "no login");
					return;
				}
				OperateCenter.getInstance().logout();
			}
		});
	}

	public void accountSwitch() {
		LogD("accountSwitch() invoked!");
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Yj4399Wrapper.getInstance().accountSwitch(mActivity);
			}
		});
	}

	public void exit() {
		LogD("exit() invoked!");
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				OperateCenter.getInstance().shouldQuitGame(mActivity,
						new OperateCenter.OnQuitGameListener() {
							@Override
							public void onQuitGame(boolean isQuitGame) {
								// Only a confirmed quit is reported; when the user cancels,
								// nothing is sent.
								if (isQuitGame)
									actionResult(
											12,
											"exit");
							}
						});
			}
		});
	}

	public void actionResult(int code, String msg) {
		LogD("actionResult( " + code + ", " + msg + ") invoked!");
		UserWrapper.onActionResult(mUserInterface, code, msg);
	}
}
