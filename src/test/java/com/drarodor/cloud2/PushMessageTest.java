/*
 * Robolectric tests that send the push broadcast to the app's own package and idle the main looper
 * so the receiver declared in the manifest has run. Helpers read stored message rows from
 * DatabaseHelper and inflate the last posted notification's layout to read its title, text and tap
 * target. Another helper sets the running task's top activity. The tests cover storing and
 * notifying by messageType, keeping the client id, My Messages ordering and live refresh, a single
 * kept queue row, unknown types, and where a tap leads.
 */
package com.drarodor.cloud2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarodor.cloud2.activity.medicalwisdom.MainActivity;
import com.drarodor.cloud2.activity.multiregion.MyMessageActivity;
import com.drarodor.cloud2.application.RCApplication;
import com.drarodor.cloud2.common.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

/** Push broadcasts through MyBroadReceiver as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Action 10001 carries the JSON as bytes in payload; the idle lets the receiver run before the
     * caller asserts.
     */
    private void push(String json) {
        app.sendBroadcast(new Intent("com.drarodor.cloud2.action.PUSH_MESSAGE").setPackage(app.getPackageName())
                .putExtra("action", 10001).putExtra("payload", json.getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ContentValues> rows() {
        return DatabaseHelper.getInstance(app).query(DatabaseHelper.TABLE_MESSAGE);
    }

    /** The notification posted last: its title and text as its layout shows them, and where a tap goes. */
    private String[] lastNotification() {
        // RCApplication.notificationId rises by one per notification, so the one posted last has
        // id notificationId - 1.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(RCApplication.notificationId - 1);
        // The content view is applied into a new FrameLayout so that its TextViews can be read.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The third entry is null when the tap intent has no explicit component.
        return new String[] {((TextView) view.findViewById(R.id.notification_title)).getText().toString(),
                ((TextView) view.findViewById(R.id.notification_name)).getText().toString(),
                tap.getComponent() == null ? null : tap.getComponent().getClassName()};
    }

    private void topActivity(String className) {
        // Only the top activity of a single task is set; the refresh and tap-target behaviour
        // under test depends on it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, className);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @Test
    public void passThroughMessageIsStoredAndNotified() {
        // notificationId is static and carries over between tests, so the starting value is read
        // rather than assumed.
        int id = RCApplication.notificationId;
        push("{\"messageType\":\"1\",\"time\":\"2026-12-16 09:00\",\"data\":{\"orderId\":\"O1\",\"message\":\"您已预约成功\"}}");
        // Type 1 stores data.message as info and data.orderId as orderId.
        assertEquals(1, rows().size());
        assertEquals("您已预约成功", rows().get(0).getAsString("info"));
        assertEquals("O1", rows().get(0).getAsString("orderId"));
        assertEquals(id + 1, RCApplication.notificationId);
        String[] shown = lastNotification();
        assertEquals("预约挂号提醒", shown[0]);
        assertEquals("您已预约成功", shown[1]);

        // Type 2 takes its text from data.content and is titled as a feedback reply.
        push("{\"messageType\":\"2\",\"time\":\"t2\",\"data\":{\"content\":\"感谢您的反馈\"}}");
        assertEquals("意见反馈回复", lastNotification()[0]);
        assertEquals(id + 2, RCApplication.notificationId);
    }

    @Test
    public void clientIdIsKept() {
        // Action 10002 carries the client id in the clientid extra rather than in a payload.
        app.sendBroadcast(new Intent("com.drarodor.cloud2.action.PUSH_MESSAGE").setPackage(app.getPackageName())
                .putExtra("action", 10002).putExtra("clientid", "cid-42"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cid-42", RCApplication.clientId);
    }

    @Test
    public void myMessagesListsNewestFirstAndRefreshes() {
        push("{\"messageType\":\"1\",\"time\":\"09:00\",\"data\":{\"message\":\"预约成功\"}}");
        // Type 3 has no message; its shown text is built from queuingBean.beforeNum, here 4.
        push("{\"messageType\":\"3\",\"time\":\"09:30\",\"data\":{\"queuingBean\":{\"beforeNum\":\"4\"}}}");
        ActivityController<MyMessageActivity> controller = Robolectric.buildActivity(MyMessageActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.lv_message);
        // Newest first: the row pushed second sits at position 0.
        assertEquals(2, list.getCount());
        assertEquals("您前面的就诊人数还有4人", row(list, 0, R.id.tv_message_content));
        assertEquals("09:30", row(list, 0, R.id.tv_message_time));
        assertEquals("预约成功", row(list, 1, R.id.tv_message_content));

        // With My Messages on top, a new message refreshes it in place.
        topActivity(MyMessageActivity.class.getName());
        push("{\"messageType\":\"4\",\"time\":\"10:00\",\"data\":{\"message\":\"请按时就诊\"}}");
        assertEquals(3, list.getCount());
        assertEquals("请按时就诊", row(list, 0, R.id.tv_message_content));
        // In this case the notification's tap intent carries no component.
        assertNull(lastNotification()[2]);
        controller.pause().stop().destroy();
    }

    private static String row(ListView list, int position, int id) {
        // getView with a null convertView inflates a fresh row, so rows can be read without laying
        // out the list.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void queueMessageKeepsOneRowAndUnknownTypeStoresNothing() {
        push("{\"messageType\":\"3\",\"time\":\"1\",\"data\":{\"queuingBean\":{\"beforeNum\":\"9\"}}}");
        // A second type 3 push replaces the stored queue row instead of adding one; beforeNum
        // becomes 5, and the notification text embeds it.
        push("{\"messageType\":\"3\",\"time\":\"2\",\"data\":{\"queuingBean\":{\"beforeNum\":\"5\"}}}");
        assertEquals(1, rows().size());
        assertEquals("5", rows().get(0).getAsString("beforeNum"));
        assertEquals("排队叫号提醒", lastNotification()[0]);
        assertEquals("您好，你前面的就诊人数还有5人，请安排时间至相应就诊区就诊！", lastNotification()[1]);

        // Type 9 is not stored, so the row count stays at 1, yet a generic notification still
        // shows its message.
        push("{\"messageType\":\"9\",\"time\":\"3\",\"data\":{\"message\":\"系统维护通知\"}}");
        assertEquals(1, rows().size());
        assertEquals("消息提醒", lastNotification()[0]);
        assertEquals("系统维护通知", lastNotification()[1]);
    }

    @Test
    public void tapOpensMainWithoutTaskElseMyMessages() {
        push("{\"messageType\":\"1\",\"time\":\"1\",\"data\":{\"message\":\"a\"}}");
        // With no task recorded, a tap opens MainActivity; once MainActivity is on top, a tap
        // opens MyMessageActivity.
        assertEquals(MainActivity.class.getName(), lastNotification()[2]);

        topActivity(MainActivity.class.getName());
        push("{\"messageType\":\"1\",\"time\":\"2\",\"data\":{\"message\":\"b\"}}");
        assertEquals(MyMessageActivity.class.getName(), lastNotification()[2]);
    }
}
