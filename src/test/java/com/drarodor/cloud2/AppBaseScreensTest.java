/*
 * Robolectric tests for three screens. The launcher entry opens MainActivity with its title. The
 * appointment notice shows its placeholder text and returns OK or cancelled depending on the
 * button pressed. The payment page loads the pay URL, hands the payment app's scheme to an outside
 * activity, shows progress until loading is done, and finishes with result code 48 on either back
 * path. assertResult checks that an activity is finishing with a given result code.
 */
package com.drarodor.cloud2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.drarodor.cloud2.activity.medicalwisdom.CheckAppointmentNoticeActivity;
import com.drarodor.cloud2.activity.medicalwisdom.MainActivity;
import com.drarodor.cloud2.activity.medicalwisdom.ToAlipayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen, the appointment notice and the payment page, as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class AppBaseScreensTest {

    @Test
    public void launcherOpensMainScreenWithAppName() {
        // The launcher intent is resolved from the manifest, so the first assertion fails if the
        // launcher activity changes; the same intent then builds the activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.drarodor.cloud2");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("云医院", ((TextView) activity.findViewById(R.id.tv_titlebar)).getText().toString());
    }

    @Test
    public void appointmentNoticeShowsTextAndReturnsChoice() {
        CheckAppointmentNoticeActivity agree = Robolectric.buildActivity(CheckAppointmentNoticeActivity.class).setup().get();
        WebView web = agree.findViewById(R.id.web_check_appointment_notice);
        // The notice web view got its text through loadDataWithBaseURL; with no extras supplied,
        // that text is the placeholder "暂无".
        assertEquals("暂无", shadowOf(web).getLastLoadDataWithBaseURL().data);
        agree.findViewById(R.id.btn_agree).performClick();
        assertResult(agree, Activity.RESULT_OK);

        // Each choice needs a fresh activity, because the previous one is already finishing.
        CheckAppointmentNoticeActivity disagree = Robolectric.buildActivity(CheckAppointmentNoticeActivity.class).setup().get();
        disagree.findViewById(R.id.btn_not_agree).performClick();
        assertResult(disagree, Activity.RESULT_CANCELED);

        CheckAppointmentNoticeActivity back = Robolectric.buildActivity(CheckAppointmentNoticeActivity.class).setup().get();
        back.findViewById(R.id.iv_backtitle).performClick();
        assertResult(back, Activity.RESULT_CANCELED);
    }

    @Test
    public void paymentPageLoadsPayUrlHandsPayAppSchemeOnAndBacksOutWith48() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToAlipayActivity.class)
                .putExtra("orderId", "123").putExtra("payURl", "http://127.0.0.1:9/pay/");
        ToAlipayActivity activity = Robolectric.buildActivity(ToAlipayActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        // The loaded URL is the payURl extra with payBank.do appended, plus the orderId extra and
        // joinType=1 as query parameters.
        assertEquals("http://127.0.0.1:9/pay/payBank.do?orderId=123&joinType=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
        // The pay page starts payment through the payment app's own scheme: that goes to the app.
        String payApp = "alipays://platformapi/startapp?orderId=123";
        // Returning true means the web view does not load the URL itself; instead the activity
        // starts an ACTION_VIEW intent carrying it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, payApp));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(payApp, started.getDataString());
        // An ordinary http URL is loaded in the same web view instead.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:9/pay/done.do");
        assertEquals("http://127.0.0.1:9/pay/done.do", shadowOf(web).getLastLoadedUrl());
        ProgressBar progress = activity.findViewById(R.id.progress);
        // The progress bar stays visible below 100 and is hidden at 100.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        activity.findViewById(R.id.iv_backtitle).performClick();
        assertResult(activity, 48);

        // The hardware back key is tried on a second activity, since the first one is already
        // finishing.
        ToAlipayActivity keyed = Robolectric.buildActivity(ToAlipayActivity.class, intent).setup().get();
        keyed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertResult(keyed, 48);
    }

    private static void assertResult(Activity activity, int resultCode) {
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }
}
