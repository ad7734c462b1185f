/*
 * Hosts a WebView screen with a title bar, a close button, an optional fading back button and a
 * system download handler. The host configures the fragment before its view exists: URL or POST
 * target, title, callback, JavaScript interface and back-button enabling. onCreateView then
 * applies these settings and starts the load. The WebViewClient turns page events into back-button
 * visibility, a loading dialog, SMS intents and connectivity checks, and forwards each event to
 * the callback. A failed custom-scheme URL recorded in onReceivedError can later redirect the next
 * matching download to an activity instead of the download manager.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import cn.m4399.operate.network.NetworkMonitor;
import cn.m4399.operate.ui.widget.NavigationBarView;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.http.util.EncodingUtils;

public class CustomWebFragment extends Fragment implements View.OnClickListener {

    /**
     * Substrings checked against a download URL by the download listener; a URL passes only if it
     * contains every entry.
     */
    private static final String[] trustedUrlMarks = {
            "http://cdn.example/",
            "4399Game",
            "gaosu"
    };

    /**
     * Read when the view is created, so enableBackButton must be called before onCreateView or no
     * back button is ever wired up.
     */
    private boolean backButtonEnabled = false;
    private WebView webView = null;
    private String url = null;
    private String postUrl = null;
    private WebViewCallback callback = null;
    private MyProgressDialog progressDialog = null;
    private String title = null;
    private NavigationBarView navigationBar = null;
    private String jsInterfaceName = null;
    private Object jsInterface = null;
    private String closeText = null;
    /**
     * Static, so it is shared by every instance: set true when a view is created and false in
     * onDestroy.
     */
    private static boolean shown = false;
    private Button closeButton;
    private String postData = null;
    private String appCachePath = null;
    private View goBackButton = null;
    /**
     * Set by onReceivedError and cleared by the download listener after its first use, so one
     * recorded link redirects at most one download.
     */
    private String pendingDownloadUrl = null;

    private DownloadListener downloadListener = new DownloadListener() {

        @SuppressLint("NewApi")
        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            FtnnLog.i("CustomWebFragment", "onDownloadStart:URL=" + url);
            // Starts true and becomes false at the first mark missing from the URL, so all marks
            // must appear; with an empty mark array every URL would pass.
            boolean validUrl = true;
            for (int i = 0; i < trustedUrlMarks.length; i++) {
                if (url.indexOf(trustedUrlMarks[i]) == -1) {
                    validUrl = false;
                    break;
                }
            }

            // A trusted download with a pending game-center link opens that link instead of downloading
            if (validUrl && pendingDownloadUrl != null && SystemUtils.hasGameCenter(getActivity())) {
                String action = pendingDownloadUrl;
                pendingDownloadUrl = null;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                // Falls back to the system DownloadManager, saving into the public Downloads
                // directory after checking that external storage is usable.
                DownloadManager manager = (DownloadManager)CustomWebFragment.this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                File dir = getDownloadDirectory();
                if (dir != null) {
                    String fileName = url.substring(url.lastIndexOf('/'));
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    request.setDescription(FtnnRes.RStringStr("m4399_ope_usercenter_download_dest_tip"));
                    // The check is strictly greater than HONEYCOMB, so completion notifications
                    // are requested only from API 12 upward.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }

                    try {
                        // If enqueueing throws, the URL is handed to any activity that can view
                        // it; the "download started" toast below is shown in either case.
                        manager.enqueue(request);
                    } catch (Exception e) {
                        FtnnLog.e("CustomWebFragment", "May be system download manager is not avaliable");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }

                    Toast.makeText(CustomWebFragment.this.getActivity(), FtnnRes.RStringStr("m4399_ope_usercenter_download_tips"), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CustomWebFragment.this.getActivity(), FtnnRes.RStringStr("m4399_ope_usercenter_download_error_no_storage"), Toast.LENGTH_LONG).show();
                }
            }
        }

        // Returns null unless external storage is mounted and the Downloads directory exists or
        // can be created, which makes the listener show the no-storage toast.
        private File getDownloadDirectory() {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                final File dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                if (dir.exists() || dir.mkdirs()) {
                    return dir;
                }
            }
            return null;
        }

    };

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Defaults to true, so an sms: link is always consumed here, whether or not an intent
            // is fired.
            boolean ret = true;
            if (url != null && url.startsWith("sms:")) {
                // An SMS intent is fired only when the device reports a non-empty IMSI; otherwise
                // the user just sees a toast.
                if (hasImsi()) {
                    FtnnLog.i("CustomWebFragment", "shouldOverrideUrlLoading:SMS-URL=" + url);
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url)));
                } else {
                    showNoSmsToast();
                }
            } else {
                if (callback != null) {
                    ret = callback.shouldOverrideUrlLoading(CustomWebFragment.this, view, url);
                } else {
                    // Without a callback, the default WebViewClient decision applies.
                    ret = super.shouldOverrideUrlLoading(view, url);
                }
            }
            return ret;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Back-button visibility is refreshed at every page start and every resource load,
            // because history can change with each navigation.
            if (webView.canGoBack()) {
                showBackButton();
            } else {
                hideBackButton();
            }

            // When offline, the load is abandoned: the WebView steps back one page if it can, or
            // else asks the callback to close the fragment.
            if (!NetworkMonitor.getInstance().isConnected()) {
                Toast.makeText(CustomWebFragment.this.getActivity(),
                        FtnnRes.RString("m4399_ope_error_known"), Toast.LENGTH_LONG).show();
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    callback.onClose(CustomWebFragment.this);
                }
            }

            // One loading dialog at a time; it needs a live activity and is cleared in
            // onPageFinished or when the user presses Back.
            if (progressDialog == null && CustomWebFragment.this.getActivity() != null) {
                progressDialog = MyProgressDialog.create(CustomWebFragment.this.getActivity(),
                        FtnnRes.RStringStr("m4399_ope_loading_page"));
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (progressDialog != null) {
                                progressDialog.hideDialog();
                                progressDialog = null;
                            }
                        }
                        // Returning false lets the Back key continue to the dialog's default
                        // handling after the dialog is hidden.
                        return false;
                    }
                });
                
                progressDialog.showDialog();
            }
            
            // sms: URLs that reach page start without passing shouldOverrideUrlLoading are handled
            // here too; after launching the intent the WebView goes back so the sms: page does not
            // stay current.
            if (url != null && url.startsWith("sms:")) {
                if (hasImsi()) {
                    FtnnLog.i("CustomWebFragment", "onPageStarted:SMS-URL=" + url);
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url)));
                    view.goBack();
                } else {
                    showNoSmsToast();
                }
            }
            
            super.onPageStarted(view, url, favicon);
            if (callback != null) {
                callback.onPageStarted(CustomWebFragment.this, view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            FtnnLog.d("CustomWebFragment", "onPageFinishedURL=" + url);
            // Focus is requested on each finished page so the WebView receives key and input
            // events.
            view.requestFocus();
            if (progressDialog != null) {
                progressDialog.hideDialog();
                progressDialog = null;
            }

            if (callback != null) {
                callback.onPageFinished(CustomWebFragment.this, view, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (webView.canGoBack()) {
                showBackButton();
            } else {
                hideBackButton();
            }
            if (callback != null) {
                callback.onLoadResource(CustomWebFragment.this, view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (callback != null) {
                callback.onReceivedError(CustomWebFragment.this, view, errorCode, description, failingUrl);
            }

            // Remember download-manager links the WebView cannot open; used by the download listener
            FtnnLog.d("ReceivedError", failingUrl);
            // The prefix is matched case-sensitively, and only the last such failing URL is kept.
            if (failingUrl.startsWith("m4399://downloadManager")) {
                pendingDownloadUrl = failingUrl;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);

            if (callback != null) {
                callback.onReceivedSslError(CustomWebFragment.this, view, handler, error);
            }
        }
    };

    public static boolean isShown() {
        return shown;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint({
            "SetJavaScriptEnabled", "JavascriptInterface"
    })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(
                FtnnRes.RLayout("m4399_ope_fragment_webview"), container, false);

        // The back button is looked up and given a listener only when it was enabled beforehand;
        // otherwise goBackButton stays null and the show/hide helpers do nothing.
        webView = (WebView)view.findViewById(FtnnRes.RId("webview_browser"));
        if (backButtonEnabled) {
            goBackButton = view.findViewById(FtnnRes.RId("webview_back_btn"));
            goBackButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Hides the button immediately on tap; it reappears from onPageStarted or
                    // onLoadResource if history still allows going back.
                    goBackButton.clearAnimation();
                    goBackButton.setVisibility(View.GONE);
                    webView.goBack();
                    if (!webView.canGoBack()) {
                        hideBackButton();
                    }
                }
            });
        }

        // Calls the hidden emulateShiftHeld method by reflection, passing a boolean on API 5 and
        // below and no argument above. If the lookup or call fails, a synthetic left-shift
        // key-down is dispatched to the WebView instead.
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR) {
                Method method = WebView.class.getMethod("emulateShiftHeld", new Class[] {
                    boolean.class
                });
                method.invoke(webView, false);
            } else {
                Method method = WebView.class.getMethod("emulateShiftHeld", new Class[] {});
                method.invoke(webView);
            }
        } catch (Exception e) {
            e.printStackTrace();
            KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
            shiftPressEvent.dispatch(webView, webView.getKeyDispatcherState(), webView);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 设置支持JS脚本
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        // Pages are never served from the HTTP cache; an app cache is turned on, with file access,
        // only when appCachePath has been set.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (appCachePath != null) {
            webSettings.setAppCachePath(appCachePath);
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCacheEnabled(true);
        }
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(downloadListener);
        // A direct URL takes precedence; the POST path runs only when no URL was set and both the
        // POST target and body are present.
        if (url != null) {
            webView.loadUrl(url);
        } else if (postUrl != null && postData != null) {
            byte[] obj = EncodingUtils.getBytes(postData, "base64");
            webView.postUrl(postUrl, obj);
            webView.reload();
        }
        // Applies an interface queued by addJavascriptInterface before the view existed; only the
        // last queued pair is kept.
        if (jsInterfaceName != null) {
            webView.addJavascriptInterface(jsInterface, jsInterfaceName);
        }

        navigationBar = (NavigationBarView)view.findViewById(FtnnRes.RId("webview_navigation_bar"));
        navigationBar.setTitle(title);
        closeButton = (Button)navigationBar.findViewById(FtnnRes.RId("back_to_game"));
        // The close label is always reset from the string resource here, and the button reports
        // through the callback.
        closeText = FtnnRes.RStringStr("m4399_ope_close");
        closeButton.setText(closeText);
        closeButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.onClose(CustomWebFragment.this);
            }
        });

        // Covers a WebView restored with history by showing the back button right away.
        shown = true;

        if (webView.canGoBack()) {
            showBackButton();
        }

        return view;
    }

    /**
     * Only has an effect if called before onCreateView.
     */
    public void enableBackButton() {
        backButtonEnabled = true;
    }

    private void showBackButton() {
        if (backButtonEnabled && goBackButton != null) {
            goBackButton.setVisibility(View.VISIBLE);
            goBackButton.startAnimation(createBackButtonAnimation());
        }
    }

    public void hideBackButton() {
        if (backButtonEnabled && goBackButton != null) {
            goBackButton.clearAnimation();
            goBackButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fades from full to half opacity over 1000 ms after a 1500 ms delay; fillAfter keeps the
     * button at half opacity afterwards.
     */
    private Animation createBackButtonAnimation() {
        Animation a = new AlphaAnimation(1.0f, 0.5f);
        a.setFillAfter(true);
        a.setDuration(1000);
        a.setStartOffset(1500);
        return a;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }
    
    /**
     * Stores the URL as well, so a call made before the view exists is loaded when onCreateView
     * runs.
     */
    public void loadUrl(String url) {
        this.url = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void setCallback(WebViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Handles the back, forward and close controls by view id; back and forward are ignored when
     * the history does not allow them.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == FtnnRes.RId("webview_go_back")) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (id == FtnnRes.RId("webview_go_forward")) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (id == FtnnRes.RId("webview_close")) {
            if (callback != null) {
                callback.onClose(CustomWebFragment.this);
            }
        }
    }

    @Override
    public void onDestroy() {
        // CookieManager is process-wide, so this removes session and persistent cookies for every
        // WebView in the app, not just this one. The sync manager is created first so the older
        // cookie APIs have an instance to work with.
        CookieSyncManager.createInstance(getActivity());
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();

        // Clears the static flag read by isShown, then hides the back button and its animation.
        shown = false;
        hideBackButton();
        super.onDestroy();
    }

    /**
     * Needs the view to have been created, since webView is dereferenced directly; it steps back
     * one history entry or asks the callback to close the fragment.
     */
    public void goBackOrClose() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            callback.onClose(CustomWebFragment.this);
        }
    }

    /**
     * Kept in a field so onCreateView can apply it; it is applied at once if the navigation bar
     * already exists.
     */
    public void setTitle(String title) {
        this.title = title;
        if (navigationBar != null) {
            navigationBar.setTitle(title);
        }
    }

    public void setCloseText(String text) {
        closeText = text;
        if (closeButton != null) {
            closeButton.setText(text);
        }
    }

    /**
     * Registers immediately when the WebView exists; otherwise stores the pair for onCreateView,
     * overwriting any earlier pending registration.
     */
    public void addJavascriptInterface(Object object, String name) {
        if (webView != null) {
            webView.addJavascriptInterface(object, name);
        } else {
            jsInterfaceName = name;
            jsInterface = object;
        }
    }

    /**
     * Treats an empty or missing subscriber identity as "cannot send SMS"; both sms: handlers use
     * this check.
     */
    private boolean hasImsi() {
        return !StringUtils.isEmpty(SystemUtils.getImsi(getActivity()));
    }

    private void showNoSmsToast() {
        Toast.makeText(getActivity(), FtnnRes.RStringStr("m4399_ope_have_no_sms"),
                Toast.LENGTH_LONG).show();
    }

}
