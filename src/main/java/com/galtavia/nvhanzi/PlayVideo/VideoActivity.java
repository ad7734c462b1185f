/*
 * Plays a video bundled in the APK full screen and in landscape, then closes itself. When playback
 * completes or fails, it calls JNIUtil.removeVideoMask and finishes. Pausing and destroying the
 * activity call removeVideoMask and also removeFirstVideo, so leaving the screen ends the video
 * for good.
 */
package com.galtavia.nvhanzi.PlayVideo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.galtavia.nvhanzi.R;
import com.galtavia.nvhanzi.utils.JNIUtil;

public class VideoActivity extends Activity
{
	VideoView _videoView = null;
	boolean m_isCreate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.videoview);

		m_isCreate = true;

		_videoView = (VideoView) this.findViewById(R.id.VideoView01);
		// The android.resource URI, built from the package name and the raw resource id, lets
		// VideoView play the file straight from the APK without copying it out first.
		_videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cqzyflash));
		_videoView.start();
		_videoView.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer arg0)
			{
				JNIUtil.removeVideoMask();
				finish();
			}
		});
		_videoView.setOnErrorListener(new OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				Log.e("[Video]", "erro is - what = " + what + ", extra = " + extra);
				JNIUtil.removeVideoMask();
				finish();
				// Returning false tells MediaPlayer the error was not handled, so Android may also
				// call the completion listener, which runs removeVideoMask and finish a second
				// time.
				return false;
			}
		});
	}

	protected void onDestroy()
	{
		JNIUtil.removeVideoMask();
		JNIUtil.removeFirstVideo();
		_videoView = null;
		super.onDestroy();
	}

	protected void onPause()
	{
		// finish runs on every pause, so the video cannot be resumed after the user leaves;
		// onDestroy then repeats these two removals.
		finish();
		JNIUtil.removeVideoMask();
		JNIUtil.removeFirstVideo();
		super.onPause();
	}

	protected void onResume()
	{
		super.onResume();
	}

}
