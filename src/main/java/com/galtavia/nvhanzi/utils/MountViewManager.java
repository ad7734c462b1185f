/*
 * Keeps one shared instance that mounts native views over the game's FrameLayout: an indeterminate
 * progress bar, a full-screen VideoView for a bundled raw video, and a WebView notice panel. Other
 * methods find each view later by a fixed id through the activity. setContext and setParentView
 * must run before any init or show method, and initVideoView must run before playVideo. The
 * instance also listens to the video so it can hide it on completion and tell native code.
 * pauseVideo and resumeVideo share mPositionOfVideo.
 */
package com.galtavia.nvhanzi.utils;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.galtavia.nvhanzi.GameAndroid;
import com.galtavia.nvhanzi.R;

@SuppressLint("SetJavaScriptEnabled")
public class MountViewManager implements OnCompletionListener, OnErrorListener {
	private static final String TAG = MountViewManager.class.getSimpleName();
	
	/**
	 * These fixed ids let later calls find each view with mContext.findViewById after it has been
	 * added to mParentView.
	 */
	public static final int ID_VIDEO_VIEW = 0x7ffffff0;
	public static final int ID_PROGRESS_BAR = 0x7ffffff1;
	public static final int ID_LAYOUT_WEB = 0x7fffffef;
	public static final int ID_WEB_VIEW = 0x7fffffee;
	
	private static MountViewManager mInstance;
	
	protected GameAndroid mContext;
	protected FrameLayout mParentView;
	/**
	 * A value of -1 means no position is saved; pauseVideo sets it and resumeVideo uses it.
	 */
	private int mPositionOfVideo = -1;
	
	
	private MountViewManager() {}
	
	/**
	 * The instance is created on the first call without synchronization; JNIUtil reaches it from
	 * runnables posted to the main looper.
	 */
	public static MountViewManager singleton() {
		if (mInstance == null) {
			mInstance = new MountViewManager();
		}
		return mInstance;
	}
	
	public void setContext(GameAndroid g) {
		this.mContext = g;
	}
	
	public void setParentView(FrameLayout p) {
		this.mParentView = p;
	}
	
	/**
	 * This method is to mount a progress bar, hidden until requested
	 */
	public void initProgressBar() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		
		ProgressBar progressBar = new ProgressBar(mContext);
		progressBar.setLayoutParams(params);
		progressBar.setIndeterminate(true);
		// The bar starts out GONE, but setActivityIndicatorVisibility switches it only between
		// VISIBLE and INVISIBLE.
		progressBar.setVisibility(View.GONE);
		progressBar.setId(ID_PROGRESS_BAR);
		
		mParentView.addView(progressBar);
	}
	
	public void setActivityIndicatorVisibility(boolean visible) {
		View v = mContext.findViewById(ID_PROGRESS_BAR);
		// Returns without doing anything if initProgressBar has not added the bar yet.
		if (v == null) return;
		int state = visible ? View.VISIBLE : View.INVISIBLE;
		v.setVisibility(state);
	}
	
	/**
	 * This method is to mount a video display.
	 */
	public void initVideoView() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		
		VideoView videoView = new VideoView(mContext);
		videoView.setLayoutParams(params);
		// The view stays invisible until playVideo; after onCompletion sets it to GONE, pauseVideo
		// and resumeVideo return early.
		videoView.setVisibility(View.INVISIBLE);
		videoView.setId(ID_VIDEO_VIEW);
		videoView.setMediaController(new MediaController(mContext));
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		// The URI points at the raw resource packed inside this app's own package.
		videoView.setVideoURI(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.cqzyflash));
		
		mParentView.addView(videoView);
	}
	
	public void playVideo() {
		// Unlike pauseVideo and resumeVideo, there is no null check here, so initVideoView must
		// already have run.
		VideoView v = (VideoView) mContext.findViewById(ID_VIDEO_VIEW);
		v.setVisibility(View.VISIBLE);
		v.requestFocus();
		v.start();
	}
	
	public void pauseVideo() {
		VideoView v = (VideoView) mContext.findViewById(ID_VIDEO_VIEW);
		// The position is saved only while the video is playing, so pausing an already paused
		// video keeps the earlier value.
		if (v == null || v.getVisibility() == View.GONE) return;
		if(v.isPlaying()) {
			mPositionOfVideo = v.getCurrentPosition();
			v.pause();
		}
	}
	
	public void resumeVideo() {
		VideoView v = (VideoView) mContext.findViewById(ID_VIDEO_VIEW);
		if (v == null || v.getVisibility() == View.GONE) return;
		// The saved position is used once; a later resume seeks only if pauseVideo saved a new one.
		if (mPositionOfVideo != -1) {
			v.seekTo(mPositionOfVideo);
			v.start();
			mPositionOfVideo = -1;
		} 
	}

	/**
	 * This method is to mount a WebView for display notice
	 * @param url The website of notice
	 * @param left left margin of the web view
	 * @param top top margin of the web view
	 * @param width width of the web view
	 * @param height height of the web view
	 */
	public void showNoticeView(String url, int left, int top, int width, int height) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		
		LinearLayout layout = new LinearLayout(mContext);
		layout.setLayoutParams(params);
		layout.setId(ID_LAYOUT_WEB);
		
		// The wrapper fills the parent, so left and top are pixel offsets from its top-left
		// corner. For example, (100, 50, 600, 400) places a 600x400 web view starting at x=100,
		// y=50.
		mParentView.addView(layout);
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
		params1.leftMargin = left;
		params1.topMargin = top;
		
		WebView webView = new WebView(mContext);
		webView.setLayoutParams(params1);
		webView.setId(ID_WEB_VIEW);
		webView.loadUrl(url);
		layout.addView(webView);
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
	}
	
	public void closeNoticeView() {
		// Removing the wrapper layout also removes the WebView it contains.
		mParentView.removeView(mContext.findViewById(ID_LAYOUT_WEB));
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		VideoView videoView = (VideoView) mContext.findViewById(ID_VIDEO_VIEW);
		// Setting GONE here makes later pause and resume calls skip the finished video.
		videoView.setVisibility(View.GONE);
		
		JNIUtil.onVideoCompletionNative();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "erro is - what = " + what + ", extra = " + extra);
		// Returning false makes MediaPlayer also call onCompletion, so after an error the video is
		// hidden and native code is still notified.
		return false;
	}
}
