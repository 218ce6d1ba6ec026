/*
 * Application subclass that stores itself in a static field on creation, so code without a
 * Context, such as SharedPrefs, can reach one through getContext. It also caches the system
 * notification manager.
 */
package com.drarodor.cloud2.application;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

/**
 * 应用入口，保存全局上下文
 */
public class RCApplication extends Application {

	/** 推送的 ClientID */
	public static String clientId;
	/** 下一条推送通知的 id */
	public static int notificationId = 0;
	public static NotificationManager notificationManager;

	private static RCApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static Context getContext() {
		// Null until onCreate has run.
		return instance;
	}
}
