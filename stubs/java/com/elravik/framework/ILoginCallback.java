/*
 * Plug-in framework (stand-in, see README): the result of a channel sign-in.
 */
package com.elravik.framework;

public interface ILoginCallback {
	void onSuccessed(int code, String msg);

	void onFailed(int code, String msg);
}
