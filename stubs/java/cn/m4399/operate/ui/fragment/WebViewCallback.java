/*
 * Stand-in for the operator SDK's callback interface of its web page screen (CustomWebFragment):
 * the screen that shows the fragment implements it.
 */
package cn.m4399.operate.ui.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public interface WebViewCallback {
	void onClose(CustomWebFragment fragment);

	boolean shouldOverrideUrlLoading(CustomWebFragment fragment, WebView view, String url);

	void onPageStarted(CustomWebFragment fragment, WebView view, String url, Bitmap favicon);

	void onPageFinished(CustomWebFragment fragment, WebView view, String url);

	void onLoadResource(CustomWebFragment fragment, WebView view, String url);

	void onReceivedError(CustomWebFragment fragment, WebView view, int errorCode, String description, String failingUrl);

	void onReceivedSslError(CustomWebFragment fragment, WebView view, SslErrorHandler handler, SslError error);
}
