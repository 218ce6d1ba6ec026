/*
 * Process-wide registry of activities: getInstance lazily creates one shared manager, addActivity
 * records pages, and finishAllActivity finishes each recorded page not already finishing, then
 * forgets them all.
 */
package com.garnetia.imsdk.util.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面管理：登记的页面可以一起关闭
 */
public class ActivityPageManager {

    private static ActivityPageManager instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized ActivityPageManager getInstance() {
        if (instance == null) {
            instance = new ActivityPageManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * 关闭所有登记的页面
     */
    public void finishAllActivity() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Clearing after the loop drops the references to the finished pages.
        activities.clear();
    }
}
