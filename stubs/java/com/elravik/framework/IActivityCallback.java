/*
 * Plug-in framework (stand-in, see README): the game activity's lifecycle, as a plug-in receives it
 * through PluginWrapper.
 */
package com.elravik.framework;

import android.content.Intent;

public interface IActivityCallback {
	void onResume();

	void onPause();

	void onStop();

	void onRestart();

	void onDestroy();

	void onNewIntent(Intent intent);

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
