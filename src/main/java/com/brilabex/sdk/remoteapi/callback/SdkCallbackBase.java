package com.brilabex.sdk.remoteapi.callback;

/**
 * Base class for async callbacks from service to client.
 * <p>
 * Derived classes:
 * {@link OnSearchListener}
 */
public abstract class SdkCallbackBase {

	/**
	 * Receives the payload with its trailing "?id" already removed.
	 */
	abstract void triggerCallback(String data);
}
