/*
 * Plug-in framework (stand-in, see README): what the game calls on a user (sign-in) plug-in.
 */
package com.elravik.framework;

public interface InterfaceUser {
	void setDebugMode(boolean bDebug);

	void login();

	boolean isLogined();

	String getUserID();

	boolean isSupportFunction(String functionName);

	String getSDKVersion();

	String getPluginVersion();

	String getPluginId();
}
