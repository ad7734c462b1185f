/*
 * Base class for the three asset steps: verify, delete and copy. The constructor finds the welcome
 * screen's progress bar and status text. onPreExecute shows the begin text and sets the bar to
 * zero. The shared progress callback turns init and doAction calls made in the background into
 * ProgressStatus updates on the UI thread. onPostExecute shows the success or error text.
 */
package com.galtavia.nvhanzi.assets;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtavia.nvhanzi.R;
import com.galtavia.nvhanzi.WelcomeActivity;

/**
 * Shows progress for one asset step on the welcome layout's progress bar and status text.
 * Subclasses set the four strings and doInBackground.
 */
public abstract class AssetsAsyncTask extends AsyncTask<Void, ProgressStatus, Boolean>
{
	private ProgressBar	assetsProgressBar;
	private TextView		assetsStatusText;
	/**
	 * Protected so that subclasses can show dialogs and call other welcome-screen methods when
	 * they finish.
	 */
	protected WelcomeActivity	mContext;
	protected String			begin_string	= "";
	protected String			doing_string	= "";
	protected String			success_string	= "";
	protected String			error_string	= "";
	/**
	 * AssetsManager's verify, delete and copy methods get this object. Each calls init once with
	 * the total, then doAction with a running count, and publishProgress sends both to
	 * onProgressUpdate.
	 */
	protected Progressable		progress		= new Progressable()
												{
													// Each publish gets its own status object, so a queued
													// update shows the state it was posted with.
													private int	max;

													@Override
													public void doAction(int count)
													{
														ProgressStatus status = new ProgressStatus();
														status.current = ProgressStatus.Status.RUNNING;
														status.count = count;
														status.max = max;
														publishProgress(status);
													}

													@Override
													public void init(int max)
													{
														ProgressStatus status = new ProgressStatus();
														status.current = ProgressStatus.Status.INIT;
														// max is kept so that later doAction updates can
														// compute a percentage without the caller passing
														// the total again.
														status.max = this.max = max;
														publishProgress(status);
													}
												};

	public AssetsAsyncTask(WelcomeActivity mContext)
	{
		this.mContext = mContext;
		// The views must already be in the activity's layout when the task is built, because they
		// are looked up here in the constructor.
		assetsProgressBar = (ProgressBar) mContext.findViewById(R.id.assets_progress_bar);
		assetsStatusText = (TextView) mContext.findViewById(R.id.assets_status_text);
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (result)
		{
			assetsStatusText.setText(success_string);
		}
		else
		{
			Log.d("AssetsAsyncTask", "assetsStatusText.setText error_string");
			assetsStatusText.setText(error_string);
		}
	}

	@Override
	protected void onPreExecute()
	{
		assetsStatusText.setText(begin_string);
		assetsProgressBar.setProgress(0);
	}

	@Override
	protected void onProgressUpdate(ProgressStatus... progress)
	{

		ProgressStatus status = progress[0];
		switch (status.current)
		{
			case INIT:
				assetsProgressBar.setMax(status.max);
				assetsStatusText.setText(doing_string);
				break;
			case RUNNING:
				assetsProgressBar.setProgress(status.count);
				// Casting to double before dividing avoids integer division: for example, count 3
				// of max 8 gives 0.375 × 100 = 37.5, which is truncated to 37.
				int percent = (int) ((double) status.count / status.max * 100);
				assetsStatusText.setText(doing_string + " - " + percent + " %  ");
			default:
				break;
		}
	}

}
