/*
 * Stores JSON reports as strings in the default preferences under a caller-chosen key; load parses
 * them back and gives null for a missing or unparsable entry.
 */
package com.drarodor.cloud2.storage;

import com.drarodor.cloud2.common.JsonUtils;

import org.json.JSONObject;

/**
 * 检验报告缓存，保存在 SharedPrefs 中
 */
public class ReportCacheUtils {

	public static void save(JSONObject report, String key) {
		SharedPrefs.setString(key, report.toString());
	}

	public static JSONObject load(String key) {
		return JsonUtils.parseJsonObject(SharedPrefs.getString(key, null));
	}
}
