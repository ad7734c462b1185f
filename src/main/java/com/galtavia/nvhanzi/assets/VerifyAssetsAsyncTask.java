/*
 * First step of the asset chain. In the background it parses the installed manifest and checks the
 * version, the file count and each file's size. A pass tells the welcome screen the assets were
 * verified; a failure or exception starts the delete and copy steps.
 */
package com.galtavia.nvhanzi.assets;

import android.util.Log;

import com.galtavia.nvhanzi.R;
import com.galtavia.nvhanzi.WelcomeActivity;

public class VerifyAssetsAsyncTask extends AssetsAsyncTask
{

	public VerifyAssetsAsyncTask(WelcomeActivity context)
	{
		super(context);
		begin_string = context.getString(R.string.verify_begin);
		doing_string = context.getString(R.string.verify_doing);
		success_string = context.getString(R.string.verify_success);
		error_string = context.getString(R.string.verify_error);
		Log.d("verify", "new verify end");
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		Boolean result;
		try
		{
			AssetsManager.parseVerifyXML();
			result = AssetsManager.verify(progress);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A missing or unreadable manifest counts as a failed check rather than a fatal error,
			// so the assets are installed again.
			result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		if (result)
		{
			Log.d("VerifyAssets", "onPostExecute executeSuccess");
			AssetsManager.executeSuccess(false);
		}
		else
		{	
			Log.d("VerifyAssets", "onPostExecute copy assets");
			AssetsManager.executeDelete();
		}
	}

}
