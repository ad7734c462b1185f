/*
 * Stand-in for the 4399 operator SDK's OperateCenter, a plain sign-in and billing stand-in (the SDK
 * and its servers are not here). Sign-in makes a local user with a new uid and state token; billing
 * answers unpaid, unless a test's own call to setRechargePaid sets it paid.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.m4399.operate.network.NetworkMonitor;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.Random;
import java.util.UUID;

public class OperateCenter {
	private static final String TAG = "OperateCenter";

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_NOT_INITED = 1;
	public static final int RESULT_NOT_LOGGED_IN = 2;
	public static final int RESULT_UNPAID = 3;

	public interface OnInitGloabListener {
		void onInitFinished(boolean isSuccess, User userInfo);

		void onUserAccountLogout(boolean isLogout, int statusCode);

		void onSwitchUserAccountFinished(User userInfo);
	}

	public interface OnLoginFinishedListener {
		void onLoginFinished(boolean isSuccess, int status, User userInfo);
	}

	public interface OnQuitGameListener {
		void onQuitGame(boolean isQuitGame);
	}

	public interface OnRechargeFinishedListener {
		void onRechargeFinished(boolean success, int resultCode, String message);
	}

	private static OperateCenter mInstance;

	private final Random mRandom = new Random();
	private OperateCenterConfig mConfig;
	private OnInitGloabListener mInitListener;
	private boolean mInited = false;
	private boolean mSupportExcess = false;
	private boolean mRechargePaid = false;
	private User mUser;

	public static OperateCenter getInstance() {
		if (mInstance == null) {
			mInstance = new OperateCenter();
		}
		return mInstance;
	}

	public static String getResultMsg(int code) {
		switch (code) {
			case RESULT_SUCCESS:
				return "success";
			case RESULT_NOT_INITED:
				return "SDK not initialised";
			case RESULT_NOT_LOGGED_IN:
				return "not signed in";
			case RESULT_UNPAID:
				return "unpaid";
			default:
				return "unknown result " + code;
		}
	}

	public void setConfig(OperateCenterConfig config) {
		mConfig = config;
	}

	public void init(Context context, OnInitGloabListener listener) {
		FtnnRes.init(context);
		NetworkMonitor.init(context);
		mInitListener = listener;
		mInited = true;
		Log.d(TAG, "init " + mConfig);
		listener.onInitFinished(true, mUser);
	}

	public void setSupportExcess(boolean supportExcess) {
		mSupportExcess = supportExcess;
	}

	public void login(Activity activity, OnLoginFinishedListener listener) {
		if (mUser == null) {
			signIn(listener);
		} else {
			listener.onLoginFinished(true, RESULT_SUCCESS, mUser);
		}
	}

	public void switchAccount(Activity activity, OnLoginFinishedListener listener) {
		signIn(listener);
	}

	private void signIn(OnLoginFinishedListener listener) {
		if (!mInited) {
			listener.onLoginFinished(false, RESULT_NOT_INITED, null);
			return;
		}
		mUser = new User(String.valueOf(100000000 + mRandom.nextInt(900000000)), UUID.randomUUID().toString());
		Log.d(TAG, "signed in " + mUser);
		listener.onLoginFinished(true, RESULT_SUCCESS, mUser);
	}

	public void logout() {
		mUser = null;
		if (mInitListener != null) {
			mInitListener.onUserAccountLogout(true, RESULT_SUCCESS);
		}
	}

	public void shouldQuitGame(Activity activity, OnQuitGameListener listener) {
		listener.onQuitGame(true);
	}

	/** For tests only: whether billing answers paid. */
	public void setRechargePaid(boolean paid) {
		mRechargePaid = paid;
	}

	public void recharge(Activity activity, int money, String orderId, String productName,
			OnRechargeFinishedListener listener) {
		Log.d(TAG, "recharge " + money + " order " + orderId + " " + productName + " excess " + mSupportExcess);
		int code = !mInited ? RESULT_NOT_INITED : mUser == null ? RESULT_NOT_LOGGED_IN
				: mRechargePaid ? RESULT_SUCCESS : RESULT_UNPAID;
		listener.onRechargeFinished(code == RESULT_SUCCESS, code, getResultMsg(code));
	}

	public void destroy() {
		mInited = false;
		mUser = null;
		mInitListener = null;
	}
}
