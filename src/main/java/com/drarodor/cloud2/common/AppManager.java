/*
 * Singleton list of live activities: BaseActivity adds each page on create and removes it on
 * destroy. refresh uses this list to reload every open MyMessageActivity.
 */
package com.drarodor.cloud2.common;

import android.app.Activity;

import com.drarodor.cloud2.activity.multiregion.MyMessageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的页面管理，页面由 BaseActivity 登记
 */
public class AppManager {

	private static AppManager instance;
	private final List<Activity> activities = new ArrayList<>();

	public static synchronized AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 刷新打开的我的消息页面
	 */
	public void refresh() {
		// Loops over a copy so a page added or removed during a refresh does not disturb the
		// iteration.
		for (Activity activity : new ArrayList<>(activities)) {
			if (activity instanceof MyMessageActivity) {
				((MyMessageActivity) activity).refresh();
			}
		}
	}
}
