/*
 * Middle step of the asset chain, started when verification fails. It deletes the files under the
 * asset directory, then on success starts the copy task; on failure it shows the delete error in a
 * dialog.
 */
package com.galtavia.nvhanzi.assets;

import android.util.Log;

import com.galtavia.nvhanzi.R;
import com.galtavia.nvhanzi.WelcomeActivity;

public class DeleteAssetsAsyncTask extends AssetsAsyncTask
{

	public DeleteAssetsAsyncTask(WelcomeActivity context)
	{
		super(context);
		begin_string = context.getString(R.string.delete_begin);
		doing_string = context.getString(R.string.delete_doing);
		success_string = context.getString(R.string.delete_success);
		error_string = context.getString(R.string.delete_error);
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		try
		{
			// delete reports failure by returning false, which ends the chain before the copy.
			if (!AssetsManager.delete(progress))
			{
				return false;
			}

		}
		catch (Exception e)
		{
			// Any exception thrown while deleting also counts as a failed delete.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		if (result)
		{
			// Starting the copy here keeps the two steps in order: copying begins only after every
			// file is deleted, and execute is called on the UI thread as AsyncTask requires.
			AssetsManager.executeCopy();
			Log.d("DeletAsset", "onPostExecute copy");
		}
		else
		{
			Log.d("DeletAsset", "onPostExecute else");
			mContext.showAlertDialog(error_string);
		}
	}

}
