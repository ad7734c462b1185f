/*
 * Plug-in framework (stand-in, see README): what the game calls on a payment plug-in.
 */
package com.elravik.framework;

import java.util.Hashtable;

public interface InterfaceIAP {
	void setDebugMode(boolean bDebug);

	void payForProduct(Hashtable<String, String> info);

	String getSDKVersion();

	String getPluginVersion();

	String getPluginId();

	String getOrderId();
}
