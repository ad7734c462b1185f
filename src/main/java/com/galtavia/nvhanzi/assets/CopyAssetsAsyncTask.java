/*
 * Last step of the asset chain. In the background it reads the bundled manifest, copies each
 * listed asset, and then copies the manifest into the asset directory. On success it tells the
 * welcome screen the assets were copied; after any exception it shows the copy error in a dialog.
 */
package com.galtavia.nvhanzi.assets;

import android.util.Log;

import com.galtavia.nvhanzi.R;
import com.galtavia.nvhanzi.WelcomeActivity;

public class CopyAssetsAsyncTask extends AssetsAsyncTask
{

	public CopyAssetsAsyncTask(WelcomeActivity context)
	{
		super(context);
		begin_string = context.getString(R.string.copy_begin);
		doing_string = context.getString(R.string.copy_doing);
		success_string = context.getString(R.string.copy_success);
		error_string = context.getString(R.string.copy_error);
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		try
		{
			AssetsManager.initPreCopy("");
			AssetsManager.copy(progress);
			AssetsManager.copyVerifyXml();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		// super runs first, so the status text shows the result before the next screen or the
		// dialog appears.
		super.onPostExecute(result);
		if (result)
		{
			Log.d("CopyAssetsAsyncTask", "onPostExecute executeSuccess true");
			AssetsManager.executeSuccess(true);
		}
		else
		{
			Log.d("CopyAssetsAsyncTask", "showAlertDialog error_string");
			mContext.showAlertDialog(error_string);
		}
	}

}
