/*
 * Runs as a single JUnit test so that Maven can start it. It matches the screen property against
 * the manifest's activities and starts a HospitalServer with an OrganizationServer mounted under
 * /organization. It writes serverUrl and the prefs pairs, then builds the activity with the extras
 * pairs. After idling the main looper for about two seconds, it prints visible texts and web
 * content depth-first, then showing dialogs and the latest toast, and stops the server.
 */
package com.drarodor.cloud2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarodor.cloud2.server.HospitalServer;
import com.garnetia.imsdk.server.OrganizationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashSet;

/**
 * The start command: mvn -q test -Dtest=Launch -Dscreen=MainActivity -Dextras=key=value,...
 * -Dprefs=key=value,... Starts the stand-in servers, points serverUrl at them, stores the given
 * preferences, starts the named activity of the manifest under Robolectric, lets its work finish
 * and prints the texts that its screen shows, with its open dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen", "MainActivity");
        Class<?> activityClass = null;
        for (ActivityInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            // Accepts a full class name or a simple-name suffix; if several entries match, the
            // last one in manifest order wins.
            if (info.name.equals(screen) || info.name.endsWith("." + screen)) {
                activityClass = Class.forName(info.name);
            }
        }
        if (activityClass == null) {
            throw new IllegalArgumentException("no activity " + screen + " in the manifest");
        }
        HospitalServer server = new HospitalServer();
        server.addContext("/organization", new OrganizationServer());
        // serverUrl is put first, so a serverUrl pair in prefs overrides it.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverUrl", server.url());
        for (String pair : split(System.getProperty("prefs", ""))) {
            // Each pair is split at its first '='; example: flag=a=b stores key flag with value
            // a=b.
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            // Only the exact strings true and false become booleans; anything else, numbers
            // included, is stored as a string.
            if (value.equals("true") || value.equals("false")) {
                prefs.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                prefs.putString(key, value);
            }
        }
        prefs.commit();
        Intent intent = new Intent(context, activityClass);
        for (String pair : split(System.getProperty("extras", ""))) {
            // Extras are always put as strings.
            intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Activity activity = (Activity) Robolectric.buildActivity(activityClass.asSubclass(Activity.class), intent)
                .setup().get();
        // About two seconds of idling with sleeps lets background requests finish and post their
        // results to the main thread.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("== " + activityClass.getName() + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.getWindow().getDecorView());
        // The LinkedHashSet drops dialogs listed twice while keeping the order in which they were
        // shown.
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                System.out.println("-- dialog:");
                print(dialog.getWindow().getDecorView());
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        server.stop();
    }

    private static String[] split(String list) {
        // "".split(",") would give one empty element, so an empty property yields no pairs.
        return list.isEmpty() ? new String[0] : list.split(",");
    }

    private static void print(View view) {
        // Hidden views are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is checked before ViewGroup, so buttons and edit texts print as text; an empty
        // TextView prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            // A web view prints its last loaded URL, or the data given to loadDataWithBaseURL if
            // no URL was loaded.
            System.out.println(url != null ? "[web] " + url
                    : "[web] " + shadowOf(web).getLastLoadDataWithBaseURL().data);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
