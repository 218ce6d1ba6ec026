/*
 * Static access to the default SharedPreferences of RCApplication's context, so it works only
 * after the Application's onCreate. Writes use apply, which updates the in-memory values at once
 * and saves to disk in the background.
 */
package com.drarodor.cloud2.storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drarodor.cloud2.application.RCApplication;

/**
 * 应用默认 SharedPreferences 的读写
 */
public class SharedPrefs {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RCApplication.getContext());
	}

	public static String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public static void setString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public static int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static void setInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}
}
