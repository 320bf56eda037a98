/*
 * Holds a process-wide, in-memory map from string keys to arbitrary objects behind a lazily
 * recreated singleton. destroy drops the instance, and the next getInstance builds a new one whose
 * constructor replaces the map, so every stored object is lost.
 */
package net.obvovan.clear2voip.utils;

import java.util.HashMap;

public class ShmemStorage {

	private static ShmemStorage mInstance = new ShmemStorage();

	// No initializer: the constructor above already sets it during class initialization
	private static HashMap<String, Object> mTempStorage;

	private ShmemStorage() {
		mTempStorage = new HashMap<String, Object>();
	}

	public static ShmemStorage getInstance() {

		if (mInstance == null) {
			mInstance = new ShmemStorage();
		}

		return mInstance;
	}

	public void destroy() {
		mInstance = null;
	}

	public Object getObject(final String key) {
		return mTempStorage.get(key);
	}

	public void removeObject(final String key) {
		mTempStorage.remove(key);
	}

	public void storeObject(final String key, final Object value) {
		mTempStorage.put(key, value);
	}
}
