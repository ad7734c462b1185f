/*
 * Drives CustomWebFragment inside a Robolectric FragmentActivity after the SDK's init and records
 * every WebViewCallback call as a string in calls, so each test checks the exact order with one
 * assertEquals. show() attaches the fragment and runs the transaction at once, then takes the
 * WebView and the WebViewClient the fragment installed. Tests then feed page events straight into
 * that client instead of loading real pages. Setters called before show() shape the first load,
 * and calls made after it act on the live views.
 */
package cn.m4399.operate.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.recharge.ui.widget.MyProgressDialog;

import com.galtavia.nvhanzi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The operator SDK's web page screen, hosted as the SDK's screens host it after its init. */
@RunWith(RobolectricTestRunner.class)
public class CustomWebFragmentTest {
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Returned by the callback's shouldOverrideUrlLoading. A test sets it to false to check that
	 * the fragment hands the callback's answer back to the WebView.
	 */
	private boolean overrideAnswer = true;
	private final WebViewCallback callback = new WebViewCallback() {
		public void onClose(CustomWebFragment fragment) { calls.add("close"); }
		public boolean shouldOverrideUrlLoading(CustomWebFragment fragment, WebView view, String url) { calls.add("override " + url); return overrideAnswer; }
		public void onPageStarted(CustomWebFragment fragment, WebView view, String url, Bitmap favicon) { calls.add("started " + url); }
		public void onPageFinished(CustomWebFragment fragment, WebView view, String url) { calls.add("finished " + url); }
		public void onLoadResource(CustomWebFragment fragment, WebView view, String url) { calls.add("resource " + url); }
		public void onReceivedError(CustomWebFragment fragment, WebView view, int errorCode, String description, String failingUrl) { calls.add("error " + errorCode); }
		public void onReceivedSslError(CustomWebFragment fragment, WebView view, SslErrorHandler handler, SslError error) { calls.add("ssl"); }
	};
	private FragmentActivity host;
	private CustomWebFragment fragment;
	private WebView web;
	private WebViewClient client;

	/**
	 * The SDK is initialised against the host before each test, with a listener that ignores every
	 * result. The callback is set before show() so that events fired while the view is created are
	 * recorded too.
	 */
	@Before
	public void initTheSdk() {
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		OperateCenter.getInstance().init(host, new OperateCenter.OnInitGloabListener() {
			public void onInitFinished(boolean isSuccess, User userInfo) {}
			public void onUserAccountLogout(boolean isLogout, int statusCode) {}
			public void onSwitchUserAccountFinished(User userInfo) {}
		});
		fragment = new CustomWebFragment();
		fragment.setCallback(callback);
	}

	/**
	 * Call this after the fragment's setters, because the views it looks up exist only once the
	 * fragment is attached.
	 */
	private void show() {
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// commit() alone only queues the transaction; without running it now, findViewById below
		// would find no WebView.
		host.getSupportFragmentManager().executePendingTransactions();
		web = (WebView) host.findViewById(R.id.webview_browser);
		// The client the fragment installed on the WebView. Calling it directly is how tests
		// simulate page starts, errors and URL overrides.
		client = shadowOf(web).getWebViewClient();
	}

	private String title() {
		return ((TextView) host.findViewById(R.id.navigation_title)).getText().toString();
	}

	@Test
	public void loadsTheUrlWithTitleAndClose() {
		fragment.setUrl("http://127.0.0.1/help");
		fragment.setTitle("Help");
		show();
		assertTrue(CustomWebFragment.isShown());
		assertEquals("http://127.0.0.1/help", shadowOf(web).getLastLoadedUrl());
		WebSettings settings = web.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.supportZoom());
		assertTrue(settings.getDomStorageEnabled());
		assertEquals("Help", title());
		Button close = (Button) host.findViewById(R.id.back_to_game);
		assertEquals(host.getString(R.string.m4399_ope_close), close.getText());
		close.performClick();
		assertEquals("[close]", calls.toString());

		// Once the fragment is shown, loadUrl, setTitle and setCloseText update the existing
		// WebView, title and button directly.
		fragment.loadUrl("http://127.0.0.1/news");
		fragment.setTitle("News");
		fragment.setCloseText("Back");
		assertEquals("http://127.0.0.1/news", shadowOf(web).getLastLoadedUrl());
		assertEquals("News", title());
		assertEquals("Back", close.getText());
	}

	@Test
	public void postsDataWhenThereIsNoUrl() {
		fragment.setPostUrl("http://127.0.0.1/pay");
		fragment.setPostData("order=1");
		show();
		assertNull(shadowOf(web).getLastLoadedUrl());
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void backButtonFollowsTheHistory() {
		fragment.enableBackButton();
		fragment.setUrl("http://127.0.0.1/a");
		show();
		View back = host.findViewById(R.id.webview_back_btn);
		assertEquals(View.GONE, back.getVisibility());
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/a");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/b");
		client.onPageStarted(web, "http://127.0.0.1/b", null);
		assertEquals(View.VISIBLE, back.getVisibility());

		back.performClick();
		assertEquals(View.GONE, back.getVisibility());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void smsLinksNeedASim() {
		show();
		TelephonyManager tm = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460001234567890");
		assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086"));
		Intent sms = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:10086", sms.getDataString());

		shadowOf(tm).setSubscriberId(null);
		assertTrue(client.shouldOverrideUrlLoading(web, "sms:10086"));
		assertEquals(host.getString(R.string.m4399_ope_have_no_sms), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host).getNextStartedActivity());

		// Neither sms case reached the callback, so calls holds only this http override. Its
		// answer, false, is returned unchanged.
		overrideAnswer = false;
		assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/next"));
		assertEquals("[override http://127.0.0.1/next]", calls.toString());
	}

	@Test
	public void pageCallbacksAndTheLoadingDialog() {
		show();
		client.onPageStarted(web, "http://127.0.0.1/a", null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof MyProgressDialog);
		assertTrue(loading.isShowing());
		client.onLoadResource(web, "http://127.0.0.1/a.css");
		client.onPageFinished(web, "http://127.0.0.1/a");
		assertFalse(loading.isShowing());
		client.onReceivedError(web, -2, "host lookup", "http://127.0.0.1/a");
		client.onReceivedSslError(web, new SslErrorHandler(), null);
		assertEquals("[started http://127.0.0.1/a, resource http://127.0.0.1/a.css, finished http://127.0.0.1/a, error -2, ssl]", calls.toString());
		calls.clear();

		// Without an active network, a page start shows the known-error toast. With empty history
		// it calls onClose before the usual started callback.
		ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		client.onPageStarted(web, "http://127.0.0.1/b", null);
		assertEquals(host.getString(R.string.m4399_ope_error_known), ShadowToast.getTextOfLatestToast());
		assertEquals("[close, started http://127.0.0.1/b]", calls.toString());
		// Offline again but with history [b, c], the page start goes back one step instead of
		// closing.
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/b");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/c");
		client.onPageStarted(web, "http://127.0.0.1/c", null);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void downloads() {
		show();
		DownloadManager manager = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/files/game.apk", "agent", "", "application/octet-stream", 10);
		assertEquals(1, shadowOf(manager).getRequestCount());
		Cursor request = manager.query(new DownloadManager.Query());
		assertTrue(request.moveToFirst());
		assertEquals(host.getString(R.string.m4399_ope_usercenter_download_dest_tip), request.getString(request.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)));
		String destination = request.getString(request.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		assertTrue(destination, destination.matches(".*/" + Environment.DIRECTORY_DOWNLOADS + "/+game.apk"));
		assertEquals(host.getString(R.string.m4399_ope_usercenter_download_tips), ShadowToast.getTextOfLatestToast());

		// With storage removed, the download only shows the no-storage toast, and the request
		// count stays at 1.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/files/game.apk", "agent", "", "application/octet-stream", 10);
		assertEquals(host.getString(R.string.m4399_ope_usercenter_download_error_no_storage), ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(manager).getRequestCount());

		// The failing URL from this error is remembered. Once the package below is installed, a
		// download from a URL of this shape starts an activity for that remembered URL, and no
		// second request is queued.
		client.onReceivedError(web, -10, "unsupported scheme", "m4399://downloadManager?game=1");
		PackageInfo gameCenter = new PackageInfo();
		gameCenter.packageName = "com.m4399.gamecenter";
		shadowOf(host.getPackageManager()).installPackage(gameCenter);
		shadowOf(web).getDownloadListener().onDownloadStart("http://cdn.example/4399Game/gaosu/game.apk", "agent", "", "application/octet-stream", 10);
		assertEquals("m4399://downloadManager?game=1", shadowOf(host).getNextStartedActivity().getDataString());
		assertEquals(1, shadowOf(manager).getRequestCount());
	}

	@Test
	public void javascriptInterfacesBackOrCloseAndDestroy() {
		Object early = new Object();
		Object late = new Object();
		fragment.addJavascriptInterface(early, "early");
		show();
		fragment.addJavascriptInterface(late, "late");
		assertSame(early, shadowOf(web).getJavascriptInterface("early"));
		assertSame(late, shadowOf(web).getJavascriptInterface("late"));

		// With no history goBackOrClose reports onClose; with two entries it goes back once
		// instead.
		fragment.goBackOrClose();
		assertEquals("[close]", calls.toString());
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/a");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1/b");
		fragment.goBackOrClose();
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// The main looper is idled after the removal, so work the removal leaves queued runs. Only
		// then are the cleared cookies and isShown() false checked.
		CookieManager.getInstance().setCookie("http://127.0.0.1", "session=1");
		host.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
		assertFalse(CookieManager.getInstance().hasCookies());
		assertFalse(CustomWebFragment.isShown());
	}
}
