/*
 * Tests the sign-in plug-in (UserYj4399) and the payment plug-in (IAPOnlineYj4399), each created
 * with a freshly started game, against a local GameServer on the login server's port. Each result
 * the plug-ins send is read from the captured "[JNI]" lines by prefix, result code and message.
 * Some tests swap the server for one that refuses every sign-in, stop it, remove the game key or
 * drop the network, so that each error path reports its own code.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;

import com.galtavia.nvhanzi.GameAndroid;
import com.galtavia.nvhanzi.GameProcess;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Hashtable;
import java.util.concurrent.Callable;

/** The sign-in and payment plug-ins, created with the started game as its native side does. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	/**
	 * Result lines look like this prefix, then a number and a message, e.g. "… UserYj4399 7 logout
	 * success".
	 */
	private static final String USER = "[JNI] onActionResult com.elravik.framework.UserYj4399 ";
	private static final String IAP = "[JNI] onPayResult com.elravik.framework.IAPOnlineYj4399 ";

	private ActivityController<GameAndroid> controller;
	private GameAndroid game;
	private int port;
	private HttpServer server;

	@Before
	public void start() throws Exception {
		// startGame clears the SDK and wrapper singletons and empties the captured output, so each
		// test begins as a new process.
		controller = GameProcess.startGame(false);
		game = controller.get();
		port = URI.create(PluginHelper.getParamsInfo().get("LoginServerURL")).getPort();
		server = GameServer.start(port);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Waits until the native game has been told the line. */
	private static void told(final String line) throws Exception {
		GameProcess.await(new Callable<Boolean>() {
			public Boolean call() {
				return GameProcess.jni().contains(line + "\n");
			}
		});
	}

	/** A login server that refuses every sign-in. */
	private void serverSaysFail() throws Exception {
		server.stop(0);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = "{\"status\":\"fail\"}".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
	}

	private static Hashtable<String, String> product(String price, String count) {
		Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("Product_Name", "Gems");
		info.put("Product_Price", price);
		info.put("Product_Count", count);
		return info;
	}

	@Test
	public void theFirstPluginInitialisesTheSdkOnceAndBothAreRegistered() throws Exception {
		new IAPOnlineYj4399(game);
		UserYj4399 user = new UserYj4399(game);
		assertTrue(GameProcess.jni().contains(IAP + "5 initSDK success!\n"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		assertFalse(GameProcess.jni().contains(USER));
		user.login();
		told(USER + "2 4399:" + user.getUserID());
		user.accountSwitch();
		told(USER + "15 4399:" + user.getUserID());
		user.logout();
		told(USER + "7 logout success");

		// reset() also empties the captured output. With the sign-in plug-in created first, only
		// its code 0 init line appears.
		GameProcess.reset();
		new UserYj4399(game);
		new IAPOnlineYj4399(game);
		assertTrue(GameProcess.jni().contains(USER + "0 initSDK success!\n"));
		assertFalse(GameProcess.jni().contains(IAP));
	}

	@Test
	public void withoutAGameKeyNothingRuns() throws Exception {
		// remove() changes the map that getParamsInfo returns, so the key is put back in finally
		// for the tests that follow.
		String key = PluginHelper.getParamsInfo().remove("YJ_APPKEY");
		try {
			IAPOnlineYj4399 iap = new IAPOnlineYj4399(game);
			UserYj4399 user = new UserYj4399(game);
			// Without the key, both plug-ins report a failed init (IAP 6, sign-in 1), and later
			// calls fail with their own codes.
			assertTrue(GameProcess.jni().contains(IAP + "6 initSDK failed!\n"));
			assertTrue(GameProcess.jni().contains(USER + "1 initSDK failed!\n"));
			user.login();
			told(USER + "5 initSDK fail!");
			iap.payForProduct(product("6", "1"));
			told(IAP + "1 inited failed!");
		} finally {
			PluginHelper.getParamsInfo().put("YJ_APPKEY", key);
		}
	}

	@Test
	public void loginIsCheckedByTheServer() throws Exception {
		UserYj4399 user = new UserYj4399(game);
		user.login();
		told(USER + "2 4399:" + user.getUserID());
		assertTrue(user.isLogined());
		// The server issues a user ID of nine digits.
		assertTrue(user.getUserID().matches("\\d{9}"));
	}

	@Test
	public void loginFailsWhenTheServerRefusesOrIsDown() throws Exception {
		UserYj4399 user = new UserYj4399(game);
		serverSaysFail();
		user.login();
		told(USER + "5 status fail");
		assertFalse(user.isLogined());

		server.stop(0);
		user.login();
		told(USER + "5 getAccessToken onError");
		assertFalse(user.isLogined());
	}

	@Test
	public void logoutSwitchAndExit() throws Exception {
		UserYj4399 user = new UserYj4399(game);
		user.logout();
		told(USER + "8 no login");

		user.login();
		told(USER + "2 4399:" + user.getUserID());
		String first = user.getUserID();
		user.accountSwitch();
		told(USER + "15 4399:" + user.getUserID());
		assertFalse(first.equals(user.getUserID()));

		user.logout();
		told(USER + "7 logout success");
		assertFalse(user.isLogined());

		server.stop(0);
		user.accountSwitch();
		told(USER + "16 code=5 msg=getAccessToken onError");

		user.exit();
		told(USER + "12 exit");
		assertTrue(user.isSupportFunction("logout"));
		assertFalse(user.isSupportFunction("noSuchFunction"));
	}

	@Test
	public void paymentLogsInFirstThenGetsAnOrderAndRecharges() throws Exception {
		IAPOnlineYj4399 iap = new IAPOnlineYj4399(game);
		iap.payForProduct(product("9.9", "3"));
		told(IAP + "1 recharge fail,unpaid");
		assertTrue(Yj4399Wrapper.getInstance().isLogined());
		assertTrue(iap.getOrderId().length() > 0);
		assertTrue(ShadowLog.getLogsForTag("IAPOnlineYj4399").toString()
				.contains("money:29 mOrderId:" + iap.getOrderId() + " strName:Gems"));
		assertTrue(ShadowLog.getLogsForTag("OperateCenter").toString().contains("recharge 29 order " + iap.getOrderId()));

		String firstOrder = iap.getOrderId();
		// Once recharges count as paid, the result is 0. Each payment gets a new order ID, and a
		// count of 0 still charges the price once (money 6).
		OperateCenter.getInstance().setRechargePaid(true);
		iap.payForProduct(product("6", "0"));
		told(IAP + "0 success");
		assertFalse(firstOrder.equals(iap.getOrderId()));
		assertTrue(ShadowLog.getLogsForTag("IAPOnlineYj4399").toString().contains("money:6 mOrderId:" + iap.getOrderId()));
	}

	@Test
	public void paymentErrors() throws Exception {
		IAPOnlineYj4399 iap = new IAPOnlineYj4399(game);
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		iap.payForProduct(product("6", "1"));
		told(IAP + "1 Network not available!");

		// The network is restored first, so that only the missing price causes code 4.
		shadowOf(cm).setActiveNetworkInfo(network);
		Hashtable<String, String> noPrice = product("6", "1");
		noPrice.remove("Product_Price");
		iap.payForProduct(noPrice);
		told(IAP + "4 something is null");

		server.stop(0);
		iap.payForProduct(product("6", "1"));
		told(IAP + "1 getPayOrderId onError");
	}

	@Test
	public void destroyingTheGameDestroysTheSdk() {
		new UserYj4399(game);
		controller.pause().stop().destroy();
		// The flag starts true, so the assertion also fails if the login callback never runs. Once
		// the game is destroyed, the SDK reports failure at once.
		final boolean[] signedIn = { true };
		OperateCenter.getInstance().login(game, new OperateCenter.OnLoginFinishedListener() {
			public void onLoginFinished(boolean isSuccess, int status, User userInfo) {
				signedIn[0] = isSuccess;
			}
		});
		assertFalse(signedIn[0]);
	}
}
