/*
 * Runs online in-app purchases through the 4399 operate SDK. It shares the Yj4399Wrapper singleton
 * with the user plugin for init state, login state and the user id. A purchase goes payForProduct,
 * then login if needed, then addPayment, which asks the game server for an order id, then
 * payOnline, which passes the amount and that id to OperateCenter.recharge. Every outcome,
 * including init, is reported through payResult to IAPWrapper with this instance as the source.
 * The order id from the latest successful order request is kept in mOrderId, where both payOnline
 * and getOrderId read it.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.OperateCenter;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineYj4399 implements InterfaceIAP {
	private static final String LOG_TAG = "IAPOnlineYj4399";
	private Activity mActivity = null;
	/**
	 * Holds this instance so that code inside anonymous callbacks can pass the plugin itself to
	 * the wrapper and to IAPWrapper.
	 */
	private InterfaceIAP mIAPOnline = null;
	private static final String ORDER_TYPE = "112";
	/**
	 * Stays empty until an order request returns status "ok"; each later successful order
	 * overwrites it.
	 */
	private String mOrderId = "";

	public IAPOnlineYj4399(Context context) {
		mActivity = (Activity) context;
		mIAPOnline = this;
		configDeveloperInfo(PluginHelper.getParamsInfo());
	}

	/**
	 * Runs on the main thread and initialises only when no plugin has done so yet; when the SDK is
	 * already inited, nothing is reported here.
	 */
	private void configDeveloperInfo(final Hashtable<String, String> cpInfo) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (!Yj4399Wrapper.getInstance().isInited()) {
					boolean ret = Yj4399Wrapper.getInstance().initSDK(
							mActivity, cpInfo, mIAPOnline);
					if (ret) {
						payResult(5,
								"initSDK success!");
					} else {
						payResult(6,
								"initSDK failed!");
					}
				}
			}
		});
	}

	@Override
	public void payForProduct(final Hashtable<String, String> info) {
		LogD("payForProduct( " + info.toString() + ") invoked!");
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The checks run in the order init, network, login; a failed init or network check
				// reports code 1 and stops.
				if (!Yj4399Wrapper.getInstance().isInited()) {
					payResult(1, "inited failed!");
					return;
				}
				if (!PluginHelper.networkReachable(mActivity)) {
					payResult(1, "Network not available!");
					return;
				}
				if (Yj4399Wrapper.getInstance().isLogined()) {
					addPayment(info);
				} else {
					// When no user is logged in, the purchase continues only after login succeeds,
					// so the order is placed for a logged-in user id.
					Yj4399Wrapper.getInstance().userLogin(mActivity,
							new ILoginCallback() {
								@Override
								public void onSuccessed(int code, String msg) {
									addPayment(info);
								}

								@Override
								public void onFailed(int code, String msg) {
									payResult(1,
											"Login failed! code=" + code
													+ " msg=" + msg);
								}
							});
				}
			}
		});
	}

	private void addPayment(final Hashtable<String, String> info) {
		try {
			// A null result means the order fields could not be built; it yields code 4 before any
			// request goes out.
			Hashtable<String, String> orderInfo = IAPWrapper.getOrderInfo(
					info, Yj4399Wrapper.getInstance().getUserID());
			if (orderInfo == null) {
				payResult(4, "something is null");
				return;
			}
			orderInfo.put("SDKParam", Yj4399Wrapper.getInstance().getSDKParam());
			// The order type and SDKParam ("new" or "old", chosen at init from the tongxun key)
			// are sent to the server with the order.
			orderInfo.put("order_type", ORDER_TYPE);
			LogD("orderInfo:" + orderInfo.toString());
			IAPWrapper.getPayOrderId(mActivity, orderInfo,
					new SdkHttpListener() {
						@Override
						public void onResponse(String response) {
							LogD("getOrderIdResponse:" + response);
							try {
								JSONObject json = new JSONObject(response);
								String status = json.getString("status");
								// A reply lacking "status", "data" or "order_id" throws
								// JSONException and is reported as code 1, the same as a non-ok
								// status.
								if (status.equals("ok")) {
									JSONObject jsonData = json
											.getJSONObject("data");
									// Stored before payOnline is posted, because payOnline reads
									// the id from this field and not from a parameter.
									mOrderId = jsonData.getString("order_id");
									PluginWrapper
											.runOnMainThread(new Runnable() {
												@Override
												public void run() {
													payOnline(info);
												}
											});
								} else {
									payResult(1,
											"status error");
								}
							} catch (JSONException e) {
								LogE("getPayOrderId response error", e);
								payResult(1,
										"getPayOrderId faild" + e.toString());
							}
						}

						@Override
						public void onError() {
							payResult(1,
									"getPayOrderId onError");
						}
					});
		} catch (Exception e) {
			LogE("Error during payment", e);
			payResult(1,
					"getPayOrderId faild " + e.toString());
		}
	}

	private void payOnline(final Hashtable<String, String> info) {
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					String strName = info.get("Product_Name");
					String productPrice = info.get("Product_Price");
					String productCount = info.get("Product_Count");
					// A count of 0 or less falls back to 1; a missing or non-numeric count or
					// price throws, and the catch below reports it as code 1.
					int count = Integer.parseInt(productCount) > 0 ? Integer
							.parseInt(productCount) : 1;
					// The total is truncated to an int: price "6.5" with count "3" gives 19.5,
					// which is sent as 19.
					int money = (int) (Float.parseFloat(productPrice) * count);

					LogD("money:" + money + " mOrderId:" + mOrderId
							+ " strName:" + strName);
					OperateCenter.getInstance().recharge(mActivity, money,
							mOrderId, strName,
							new OperateCenter.OnRechargeFinishedListener() {

								@Override
								public void onRechargeFinished(
										boolean success, int resultCode,
										String message) {
									LogD("onRechargeFinished success:"
											+ success + " resultCode:"
											+ resultCode + " msg:" + message);
									// Both branches turn the SDK result code into a message;
									// success reports code 0 and failure code 1.
									if (success) {
										String showMsg = OperateCenter
												.getResultMsg(resultCode);
										payResult(
												0,
												showMsg);
									} else {
										String showMsg = OperateCenter
												.getResultMsg(resultCode);
										payResult(1,
												"recharge fail," + showMsg);
									}
								}
							});
				} catch (Exception e) {
					LogE("payOnline Error!", e);
					payResult(1, "payOnline Error!");
				}
			}
		});
	}

	@Override
	public void setDebugMode(boolean bDebug) {
		LogD("setDebugMode(" + bDebug + ") invoked! it is not used.");
		return;
	}

	@Override
	public String getSDKVersion() {
		return Yj4399Wrapper.getInstance().getSDKVersion();
	}

	@Override
	public String getPluginVersion() {
		return Yj4399Wrapper.getInstance().getPluginVersion();
	}

	@Override
	public String getPluginId() {
		return Yj4399Wrapper.getInstance().getPluginId();
	}

	@Override
	public String getOrderId() {
		return mOrderId;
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

	/**
	 * All payment and init results go out through here with this plugin as the source.
	 */
	private void payResult(int ret, String msg) {
		LogD("payResult: " + ret + " msg : " + msg);
		IAPWrapper.onPayResult(mIAPOnline, ret, msg);
	}
}
