/*
 * Stand-in for the game's login and order server (not in this repository), on the JDK's HTTP
 * server. /access_token accepts a sign-in that carries a uid and a token; /order gives a new order
 * id to an order that carries the product and the uid. Anything else gets {"status":"fail"}.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	private static final AtomicLong sOrders = new AtomicLong();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/access_token", new Handler() {
			@Override
			JSONObject answer(Map<String, String> request) throws JSONException {
				if (!has(request, "uid", "token")) {
					return null;
				}
				return new JSONObject().put("status", "ok").put("ext", request.get("channel") + ":" + request.get("uid"));
			}
		});
		server.createContext("/order", new Handler() {
			@Override
			JSONObject answer(Map<String, String> request) throws JSONException {
				if (!has(request, "uid", "Product_Name", "Product_Price", "Product_Count")) {
					return null;
				}
				String orderId = System.currentTimeMillis() + "" + sOrders.incrementAndGet();
				return new JSONObject().put("status", "ok").put("data", new JSONObject().put("order_id", orderId));
			}
		});
		server.start();
		return server;
	}

	private abstract static class Handler implements HttpHandler {
		/** The answer, or null for a failure status. */
		abstract JSONObject answer(Map<String, String> request) throws JSONException;

		static boolean has(Map<String, String> request, String... names) {
			for (String name : names) {
				String value = request.get(name);
				if (value == null || value.length() == 0) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			Map<String, String> request = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					request.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String response;
			try {
				JSONObject answer = answer(request);
				response = (answer != null ? answer : new JSONObject().put("status", "fail")).toString();
			} catch (JSONException e) {
				response = "{\"status\":\"fail\"}";
			}
			byte[] bytes = response.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}
}
