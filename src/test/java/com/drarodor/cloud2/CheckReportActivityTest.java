/*
 * Robolectric tests of the lab report screen against a HospitalServer started for each test, with
 * preferences giving serverUrl, token and the hospital and person ids. Request "101004" is sent
 * when a repId extra is given. Request "10040401" follows each open with a network, so tests wait
 * on its count. The tests cover the report and notice, the useHisLabTestId option, opening without
 * repId, an unknown report, a rejected token and no network.
 */
package com.drarodor.cloud2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarodor.cloud2.activity.medicalwisdom.CheckReportActivity;
import com.drarodor.cloud2.server.HospitalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The lab report screen against the stand-in hospital server. */
@RunWith(RobolectricTestRunner.class)
public class CheckReportActivityTest {

    private HospitalServer server;

    @Before
    public void setUp() throws Exception {
        server = new HospitalServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverUrl", server.url()).putString("token", "token-001")
                .putString("hosId", "H001").putString("psnId", "P1").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Without repId, no extras are set at all; that reaches the path that shows the kept report.
     */
    private static CheckReportActivity open(String repId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckReportActivity.class);
        if (repId != null) {
            intent.putExtra("repId", repId).putExtra("hosId", "H001");
        }
        return Robolectric.buildActivity(CheckReportActivity.class, intent).setup().get();
    }

    private int count(String service) {
        return Collections.frequency(server.requests, service);
    }

    private static String text(CheckReportActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsReportThenNotice() throws Exception {
        CheckReportActivity activity = open("R1001");
        // The hint block becoming visible is taken as the sign that both requests have been
        // handled.
        Wait.until(() -> activity.findViewById(R.id.ll_check_hint).getVisibility() == View.VISIBLE);
        assertEquals("R1001", text(activity, R.id.tv_check_project));
        assertEquals("血常规", text(activity, R.id.tv_check_file));
        assertEquals("2026-12-01 08:30", text(activity, R.id.tv_check_time));
        assertEquals("2026-12-01 14:05", text(activity, R.id.tv_report_time));
        ListView results = activity.findViewById(R.id.ll_list);
        // R1001 comes back with two result rows.
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("检验须知：空腹采血，报告以医院出具为准。", text(activity, R.id.tv_hint_content).trim());
        // Each request went out exactly once.
        assertEquals(1, count("101004"));
        assertEquals(1, count("10040401"));
    }

    @Test
    public void hisLabTestIdAndHiddenCollectionTime() throws Exception {
        // With useHisLabTestId true, the project field shows the lab test id instead of the repId,
        // and this report hides its collection-time row.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("useHisLabTestId", true).commit();
        CheckReportActivity activity = open("R1002");
        // No view change marks completion here, so the test waits on the request count.
        Wait.until(() -> count("10040401") == 1);
        assertEquals("LAB-55013", text(activity, R.id.tv_check_project));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_cj_time).getVisibility());
    }

    @Test
    public void withoutRepIdShowsCachedReport() throws Exception {
        // The first open loads R1001; the second open, without repId, must show that same report.
        CheckReportActivity first = open("R1001");
        Wait.until(() -> count("10040401") == 1);
        first.finish();

        CheckReportActivity cached = open(null);
        // Only "10040401" is sent again while "101004" stays at 1, so the report came from what
        // was kept.
        Wait.until(() -> count("10040401") == 2);
        assertEquals(1, count("101004"));
        assertEquals("R1001", text(cached, R.id.tv_check_project));
        assertEquals(2, ((ListView) cached.findViewById(R.id.ll_list)).getAdapter().getCount());
    }

    @Test
    public void unknownReportAndExpiredToken() throws Exception {
        // An unknown repId ends in the no-details alert.
        open("R404");
        Wait.until(() -> count("10040401") == 1);
        assertTrue(Wait.alerts().contains("暂无详情数据！"));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", "expired").commit();
        open("R1001");
        Wait.until(() -> Wait.alerts().contains("验证信息已失效，请重新获取验证码登录"));
    }

    @Test
    public void noNetworkNoticeShowsMessage() {
        // With a null active network set before opening, the no_network toast is already there
        // without waiting, and the hint stays hidden.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(null);
        CheckReportActivity activity = open(null);
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.ll_check_hint).isShown());
    }
}
