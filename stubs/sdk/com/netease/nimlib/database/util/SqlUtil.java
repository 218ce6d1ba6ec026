package com.netease.nimlib.database.util;

/**
 * Stand-in for the NetEase IM SDK's SQL helper (the SDK can't be had here): escapes a value for a
 * single-quoted SQL string.
 */
public final class SqlUtil {

    public static String escape(String value) {
        return value == null ? "" : value.replace("'", "''");
    }
}
