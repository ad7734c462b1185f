/*
 * Plug-in framework (stand-in, see README): the answer of an HTTP request to the game's servers.
 */
package com.elravik.Util;

public interface SdkHttpListener {
	void onResponse(String response);

	void onError();
}
