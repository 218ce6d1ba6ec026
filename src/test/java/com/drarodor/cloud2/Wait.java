/*
 * Lets Robolectric tests wait for work that finishes off the main thread by draining the main
 * looper in a polling loop, and reads back the alert dialogs currently on screen.
 */
package com.drarodor.cloud2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds, for replies that arrive from other threads; lists
 * the messages of the alert dialogs shown.
 */
public final class Wait {

    /**
     * Idles before each check so callbacks posted from other threads have run. The check comes
     * before the deadline, so a condition that turns true at the last moment still passes. Fails
     * after about 15 seconds, polling every 10 ms.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public static List<String> alerts() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs dismissed since they were shown are skipped. A null message is listed as
            // "null".
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }
}
