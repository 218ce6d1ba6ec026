/*
 * Robolectric tests of the discharge-settlement queue screen against a HospitalServer started for
 * each test. Preferences point serverUrl at that server and supply the token, hospital and patient
 * fields. open waits until the list has two rows or the no-data text shows. server.requests
 * records service codes, so tests can count calls. The tests cover the list and its empty text,
 * taking a number after a confirm dialog, a limit of three takes a day, a rejected token,
 * cancelling while a request is pending, and ten-second polling.
 */
package com.drarodor.cloud2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarodor.cloud2.activity.medicalwisdom.CheckOutActivity;
import com.drarodor.cloud2.common.DateUtils;
import com.drarodor.cloud2.common.NetworkClient;
import com.drarodor.cloud2.server.HospitalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Date;

/** Discharge-settlement queues against the stand-in hospital server. */
@RunWith(RobolectricTestRunner.class)
public class CheckOutActivityTest {

    /**
     * Created in setUp and stopped in tearDown, so no test sees server state left by another.
     */
    private HospitalServer server;
    /**
     * Kept so tearDown can pause, stop and destroy the activity a test opened last; opening again
     * replaces it.
     */
    private ActivityController<CheckOutActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new HospitalServer();
        // A card of its own for each test: the taken numbers stay cached in memory per card.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverUrl", server.url()).putString("token", "token-001")
                .putString("hosId", "H001").putString("idcard", "card" + System.nanoTime())
                .putString("name", "张三").putString("psnId", "P1").putString("sysCode", "S1").commit();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private CheckOutActivity open() throws InterruptedException {
        controller = Robolectric.buildActivity(CheckOutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CheckOutActivity.class)).setup();
        CheckOutActivity activity = controller.get();
        // For H001 the server returns two queues; the other branch covers a hospital without
        // queues, such as H002 below.
        Wait.until(() -> list(activity).getChildCount() == 2 || activity.findViewById(R.id.tv_nodata).isShown());
        return activity;
    }

    private static ListView list(CheckOutActivity activity) {
        return activity.findViewById(R.id.list_view);
    }

    private static String rowText(CheckOutActivity activity, int row, int id) {
        return ((TextView) list(activity).getChildAt(row).findViewById(id)).getText().toString();
    }

    private int takes() {
        // Each take-number request adds one "101304" entry to server.requests.
        return Collections.frequency(server.requests, "101304");
    }

    @Test
    public void listsQueuesAndShowsEmptyText() throws Exception {
        CheckOutActivity activity = open();
        assertEquals("出院结算", ((TextView) activity.findViewById(R.id.tv_titlebar)).getText().toString());
        assertEquals("门诊楼一楼出院结算窗口", rowText(activity, 0, R.id.tv_building));
        assertEquals("患者：张三", rowText(activity, 0, R.id.tv_pat_name));
        assertEquals("当前叫号：12", rowText(activity, 0, R.id.tv_cur_num));
        assertEquals("等候人数：3", rowText(activity, 0, R.id.tv_waiting_num));
        // Destroyed by hand so the next open builds a fresh activity that rereads hosId.
        controller.pause().stop().destroy();

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("hosId", "H002").commit();
        activity = open();
        assertEquals(View.GONE, list(activity).getVisibility());
        assertEquals("暂无出院结算信息", ((TextView) activity.findViewById(R.id.tv_nodata)).getText().toString());
    }

    @Test
    public void takesNumberAfterConfirmAndKeepsItAcrossRefresh() throws Exception {
        CheckOutActivity activity = open();
        // The second queue has attention text: the confirm dialog comes first.
        list(activity).getChildAt(1).findViewById(R.id.btn_take_number).performClick();
        // The dialog message is the queue's attention text, and no take request has been sent yet.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请携带住院押金收据和身份证", shadowOf(confirm).getMessage().toString());
        assertEquals(0, takes());
        // Runs pending main-thread work before the positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> "我的号码：6".equals(rowText(activity, 1, R.id.tv_queue_num)));
        assertEquals("取号成功", ShadowToast.getTextOfLatestToast());
        // The number of takes today is kept in default preferences under today's date formatted
        // with DateUtils.DATE_FORMAT; one take gives 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(DateUtils.format(new Date(), DateUtils.DATE_FORMAT), 0));

        // A refresh brings queueNum "" from the server; the cached number is merged in.
        int queries = Collections.frequency(server.requests, "101303");
        // Pausing and then resuming triggers a reload; waiting for the "101303" count to rise
        // proves the refresh reached the server before the rows are checked.
        controller.pause().resume();
        Wait.until(() -> Collections.frequency(server.requests, "101303") > queries);
        Wait.until(() -> "我的号码：6".equals(rowText(activity, 1, R.id.tv_queue_num)));
        // Row 0 never had a number taken, so its label stays without one.
        assertEquals("我的号码：", rowText(activity, 0, R.id.tv_queue_num));
    }

    @Test
    public void threeTakesADayThenLimitDialog() throws Exception {
        CheckOutActivity activity = open();
        // The numbers expected for the first queue run from 16 to 18, each checked once its reply
        // arrives.
        for (int i = 1; i <= 3; i++) {
            list(activity).getChildAt(0).findViewById(R.id.btn_take_number).performClick();
            String expected = "我的号码：" + (15 + i);
            Wait.until(() -> expected.equals(rowText(activity, 0, R.id.tv_queue_num)));
        }
        // The fourth press is refused in the app: an alert shows, and the server still counts
        // three takes.
        list(activity).getChildAt(0).findViewById(R.id.btn_take_number).performClick();
        assertTrue(Wait.alerts().contains("您今天已取了3次号，请去窗口办理业务。"));
        assertEquals(3, takes());
    }

    @Test
    public void unknownTokenCallsGetCaptcha() throws Exception {
        // The server rejects this token; the activity alerts and leaves the list empty.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", "expired").commit();
        controller = Robolectric.buildActivity(CheckOutActivity.class).setup();
        Wait.until(() -> Wait.alerts().contains("验证信息已失效，请重新获取验证码登录"));
        assertEquals(0, list(controller.get()).getCount());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheReply() throws Exception {
        // A server that answers only when told to, after the user has cancelled.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The socket above listens on loopback, with port 0 choosing a free port and a backlog
            // of 1; serverUrl now points the activity at it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("serverUrl", "http://127.0.0.1:" + slow.getLocalPort() + "/").commit();
            controller = Robolectric.buildActivity(CheckOutActivity.class).setup();
            // The progress dialog is cancelled before the request is even accepted, so the reply
            // can only arrive afterwards.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket socket = slow.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                int length = 0;
                // Reads request headers up to the blank line, remembering Content-Length so the
                // body can be consumed before replying.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                // Consumes the request body before the reply is written.
                in.read(new char[length]);
                // A success reply with one row: had it been applied, the list would hold one
                // entry.
                byte[] body = "{\"code\":\"0\",\"data\":{\"list\":[{\"building\":\"A\"}]}}".getBytes("UTF-8");
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                socket.getOutputStream().write(body);
            }
            // About half a second of idling gives any late callback time to run before the list is
            // checked for emptiness.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(0, list(controller.get()).getCount());
        }
    }

    @Test
    public void pollsEveryTenSecondsWhileShown() throws Exception {
        CheckOutActivity activity = open();
        // The clock starts after the first load, so the next change has to come from a poll, not
        // from opening.
        long start = System.currentTimeMillis();
        // Another patient takes a number: only a refresh shows the longer wait.
        NetworkClient.post(server.url() + "service/101304", "{\"hosId\":\"H001\",\"inHosType\":\"1\"}", "token-002");
        Wait.until(() -> "等候人数：4".equals(rowText(activity, 0, R.id.tv_waiting_num)));
        // The waiting count went from 3 to 4 only after more than nine seconds, which fits a
        // ten-second poll.
        assertTrue(System.currentTimeMillis() - start > 9000);

        // The network goes away: the next poll says so, from the polling thread.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Wait.until(() -> Wait.alerts().contains(activity.getString(R.string.no_network)));
    }
}
