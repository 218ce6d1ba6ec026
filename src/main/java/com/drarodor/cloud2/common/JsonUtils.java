/*
 * Null-tolerant wrappers over org.json. Each accessor returns null, or "" for strings, when the
 * object or array is null or the key or index is missing, so lookups can be chained without
 * checks.
 */
package com.drarodor.cloud2.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 解析工具，取不到值时不抛异常
 */
public class JsonUtils {

	public static JSONObject parseJsonObject(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			// Malformed text gives null, the same as null input.
			return null;
		}
	}

	/**
	 * 取字符串，对象为 null 或没有该键时返回 ""
	 */
	public static String getString(JSONObject obj, String key) {
		return obj == null ? "" : obj.optString(key, "");
	}

	public static JSONObject getJsonObject(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONObject(key);
	}

	public static JSONArray getJsonArray(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONArray(key);
	}

	public static JSONObject getJsonObjectAt(JSONArray array, int index) {
		// An index out of range or an entry that is not an object also gives null.
		return array == null ? null : array.optJSONObject(index);
	}
}
