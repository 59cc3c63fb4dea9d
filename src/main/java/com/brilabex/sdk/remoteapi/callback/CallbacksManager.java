/*
 * Pairs each async result from the service with the callback waiting for it, whichever of the two
 * arrives first. A result arrives as a blob from processCallback, and a callback is registered
 * through add. Both methods lock mDataLock, so an id cannot be stored and looked up at the same
 * moment. Whichever side comes first is parked under its id. The second side then delivers the
 * data and removes the parked entry.
 */
package com.brilabex.sdk.remoteapi.callback;

import android.util.SparseArray;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Manager for processing async callbacks from service.
 * Service triggers async callback after specified event.
 * Depends on {@link SdkCallbackBase} and its derivatives.
 */
public class CallbacksManager {

	private static CallbacksManager sInstance;
	private SparseArray<WeakReference<SdkCallbackBase>> mListeners;
	private SparseArray<String> mCallbacks;
	private Object mDataLock;

	private CallbacksManager() {
		mListeners = new SparseArray<WeakReference<SdkCallbackBase>>();
		mCallbacks = new SparseArray<String>();
		mDataLock = new Object();
	}

	public static CallbacksManager getInstance() {
		if (sInstance == null) {
			sInstance = new CallbacksManager();
		}

		return sInstance;
	}

	/**
	 * If the data for this id has already arrived, the callback fires at once on the caller's
	 * thread and the stored data is dropped. Otherwise only a weak reference is kept, so
	 * registering does not keep the callback object alive.
	 */
	public void add(int id, SdkCallbackBase callback) {

		synchronized (mDataLock) {
			String data = mCallbacks.get(id);
			if (data != null) {
				callback.triggerCallback(data);
				mCallbacks.remove(id);
			} else {
				WeakReference<SdkCallbackBase> listener = new WeakReference<SdkCallbackBase>(callback);
				mListeners.put(id, listener);
			}
		}
	}

	public synchronized void processCallback(String blob) {
		// Get type of callback and callback id -> {"input=Berlin&x=8817465&y=40330865?150"}
		int i = blob.lastIndexOf('?');
		if (i != -1) {
			int id = -1;
			try {
				// The id is the text after the last '?', so
				// "input=Berlin&x=8817465&y=40330865?150" gives id 150 and data
				// "input=Berlin&x=8817465&y=40330865". If that suffix is not a number, the whole
				// blob is ignored.
				id = Integer.parseInt(blob.substring(i + 1));
			} catch (java.lang.Exception e) {
				return;
			}

			// Negative ids are ignored, and so is a blob without any '?'.
			if (id >= 0) {
				synchronized (mDataLock) {
					String data = blob.substring(0, i);
					Reference<SdkCallbackBase> listener = mListeners.get(id);
					if (listener != null) {
						SdkCallbackBase cb = listener.get();
						if (cb != null) {
							cb.triggerCallback(data);
							mListeners.remove(id);
						}
					} else {
						// When no listener is registered yet, the data waits for a later add with
						// the same id. A second blob for that id replaces the first.
						mCallbacks.put(id, data);
					}
				}
			}
		}
	}
}
