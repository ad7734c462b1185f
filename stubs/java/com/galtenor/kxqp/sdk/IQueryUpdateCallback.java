/*
 * Stand-in for the update service's callback interface.
 */
package com.galtenor.kxqp.sdk;

public interface IQueryUpdateCallback {
	void onUpdateResult(int result);
}
