/*
 * Runs one scripted session of CustomWebFragment and prints what it sees instead of asserting
 * anything. It initialises the SDK on a Robolectric host, sets the URL, the title and a callback
 * that prints each call, and attaches the fragment at once. It prints whether the screen is shown,
 * the loaded URL, the title and the close text. Then it drives the installed WebViewClient by hand
 * through a page start, a finish and an override, and clicks close, so the output shows which
 * events reach the callback.
 */
package cn.m4399.operate.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.support.v4.app.FragmentActivity;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;

import com.galtavia.nvhanzi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example (README): the operator SDK's web page screen, as an SDK screen shows it after the SDK's
 * init; each callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreenExample {

	@Test
	public void run() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		OperateCenter.getInstance().init(host, new OperateCenter.OnInitGloabListener() {
			public void onInitFinished(boolean isSuccess, User userInfo) {}
			public void onUserAccountLogout(boolean isLogout, int statusCode) {}
			public void onSwitchUserAccountFinished(User userInfo) {}
		});

		CustomWebFragment fragment = new CustomWebFragment();
		fragment.setUrl("http://127.0.0.1/help.html");
		fragment.setTitle("Help");
		fragment.setCallback(new WebViewCallback() {
			public void onClose(CustomWebFragment f) { System.out.println("callback onClose"); }
			// Answering false leaves the URL for the WebView to load itself.
			public boolean shouldOverrideUrlLoading(CustomWebFragment f, WebView view, String url) { System.out.println("callback shouldOverrideUrlLoading " + url); return false; }
			public void onPageStarted(CustomWebFragment f, WebView view, String url, Bitmap favicon) { System.out.println("callback onPageStarted " + url); }
			public void onPageFinished(CustomWebFragment f, WebView view, String url) { System.out.println("callback onPageFinished " + url); }
			public void onLoadResource(CustomWebFragment f, WebView view, String url) { System.out.println("callback onLoadResource " + url); }
			public void onReceivedError(CustomWebFragment f, WebView view, int code, String description, String url) { System.out.println("callback onReceivedError " + code); }
			public void onReceivedSslError(CustomWebFragment f, WebView view, SslErrorHandler handler, SslError error) { System.out.println("callback onReceivedSslError"); }
		});
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Running the queued transaction now creates the views that the lookups below need.
		host.getSupportFragmentManager().executePendingTransactions();

		WebView web = (WebView) host.findViewById(R.id.webview_browser);
		System.out.println("shown " + CustomWebFragment.isShown() + ", loading " + shadowOf(web).getLastLoadedUrl());
		System.out.println("title \"" + ((TextView) host.findViewById(R.id.navigation_title)).getText() + "\", close button \""
				+ ((Button) host.findViewById(R.id.back_to_game)).getText() + "\"");
		// No page really loads under Robolectric, so these events are fed straight to the client
		// the fragment installed.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1/help.html", null);
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/help.html");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/faq.html");
		host.findViewById(R.id.back_to_game).performClick();
	}
}
