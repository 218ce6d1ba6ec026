package com.drarodor.cloud2.application;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口，保存全局上下文
 */
public class RCApplication extends Application {

	private static RCApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}
}
