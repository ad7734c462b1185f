/*
 * Starts the game through GameProcess, which captures everything printed, and a local GameServer
 * on the port taken from the LoginServerURL parameter. It then runs login, payment, account
 * switch, logout and exit in that order. After each step it waits until the captured "[JNI]"
 * output holds that plug-in's result code.
 */
package com.elravik.framework;

import com.galtavia.nvhanzi.GameAndroid;
import com.galtavia.nvhanzi.GameProcess;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.Hashtable;
import java.util.concurrent.Callable;

/**
 * Example (README): the native game's part. With the game started and its login and order server
 * up, it creates both plug-ins and calls them; each result reaches the game as a "[JNI]" line.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

	/**
	 * Polls the main looper until the captured output contains text. The trailing space in
	 * "UserYj4399 1 " keeps it from matching inside "UserYj4399 15 ".
	 */
	private static void waitFor(final String text) throws Exception {
		GameProcess.await(new Callable<Boolean>() {
			public Boolean call() {
				return GameProcess.jni().contains(text);
			}
		});
	}

	@Test
	public void run() throws Exception {
		GameAndroid game = GameProcess.startGame(false).get();
		HttpServer server = GameServer.start(URI.create(PluginHelper.getParamsInfo().get("LoginServerURL")).getPort());
		try {
			UserYj4399 user = new UserYj4399(game);
			IAPOnlineYj4399 iap = new IAPOnlineYj4399(game);

			user.login();
			waitFor("UserYj4399 2 ");
			System.out.println("isLogined " + user.isLogined() + ", user " + user.getUserID());

			Hashtable<String, String> product = new Hashtable<String, String>();
			product.put("Product_Name", "Gems");
			product.put("Product_Price", "6");
			product.put("Product_Count", "2");
			iap.payForProduct(product);
			waitFor("IAPOnlineYj4399 1 ");
			System.out.println("order " + iap.getOrderId());

			user.accountSwitch();
			waitFor("UserYj4399 15 ");
			user.logout();
			waitFor("UserYj4399 7 ");
			user.exit();
			waitFor("UserYj4399 12 ");
			System.out.println("isSupportFunction(\"logout\") " + user.isSupportFunction("logout"));
		} finally {
			// Stopping the server in finally frees its port even when a wait times out.
			server.stop(0);
		}
	}
}
