/*
 * Handles push broadcasts. For a data message it decodes the JSON payload, stores a row in the
 * message table according to messageType, and posts a notification. For a client-id broadcast it
 * records the id on RCApplication. showNotification builds a custom-layout notification whose tap
 * target depends on the activity at the top of the running task: MainActivity when no task is
 * reported, the message list otherwise, or only a refresh through AppManager when the message list
 * is already in front. Each notification gets a new id from RCApplication.notificationId, so
 * earlier ones stay listed.
 */
package com.drarodor.cloud2.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.drarodor.cloud2.R;
import com.drarodor.cloud2.activity.medicalwisdom.MainActivity;
import com.drarodor.cloud2.activity.multiregion.MyMessageActivity;
import com.drarodor.cloud2.application.RCApplication;
import com.drarodor.cloud2.common.AppManager;
import com.drarodor.cloud2.common.DatabaseHelper;
import com.drarodor.cloud2.common.JsonUtils;
import com.drarodor.cloud2.common.StringUtils;
import com.drarodor.cloud2.storage.SharedPrefs;

import org.json.JSONObject;

/**
 * 推送消息广播接收器
 */

public class MyBroadReceiver extends BroadcastReceiver {

	public static StringBuilder logBuffer = new StringBuilder();
	private DatabaseHelper dbHelper;
	AppManager appManager = AppManager.getInstance();

	@Override
	public void onReceive(Context context, Intent intent) {
		dbHelper = DatabaseHelper.getInstance(context);
		Bundle bundle = intent.getExtras();
		// A bundle without an "action" int yields 0 and falls to default, doing nothing.
		switch (bundle.getInt("action")) {
		case 10001:
			// 透传数据
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				// Decoded with the platform default charset.
				String data = new String(payload);
				JSONObject jsonDatas = JsonUtils.parseJsonObject(data);
				// The fields inside the "data" object describe the message, while messageType and
				// time sit at the top level of the payload.
				JSONObject contentObj = JsonUtils.getJsonObject(jsonDatas, "data");// 内容数据
				String orderId = JsonUtils.getString(contentObj, "orderId");// 订单ID
				String message = JsonUtils.getString(contentObj, "message");// 内容数据message
				String messageType = JsonUtils.getString(jsonDatas, "messageType");
				String time = JsonUtils.getString(jsonDatas, "time");
				String content = JsonUtils.getString(contentObj, "content");
				String operateTime = JsonUtils.getString(contentObj, "operateTime");
				String userContent = JsonUtils.getString(contentObj, "userContent");
				String beforeNum = "";
				JSONObject queuingBean = JsonUtils.getJsonObject(contentObj,"queuingBean");
				if (queuingBean != null) {
					beforeNum = JsonUtils.getString(queuingBean, "beforeNum");
				}
				// Types 1 and 4 store orderId and message, type 2 stores the feedback fields, and
				// type 3 stores the queue count; each row starts with read "0". Any other or
				// missing type only shows a notification and stores nothing.
				if (StringUtils.isNotEmpty(messageType) && "1".equals(messageType)) {
					ContentValues values = new ContentValues();
					values.put("type", messageType);
					values.put("orderId", orderId);
					values.put("info", message);
					values.put("tstime", time);
					values.put("read", "0");
					dbHelper.insert(DatabaseHelper.TABLE_MESSAGE, values);
					showNotification(context, message, "预约挂号提醒");
				} else if (StringUtils.isNotEmpty(messageType) && "2".equals(messageType)) {
					ContentValues values = new ContentValues();
					values.put("type", messageType);
					values.put("content", content);
					values.put("operateTime", operateTime);
					values.put("userContent", userContent);
					values.put("tstime", time);
					values.put("read", "0");
					dbHelper.insert(DatabaseHelper.TABLE_MESSAGE, values);
					showNotification(context, content, "意见反馈回复");
				} else if (StringUtils.isNotEmpty(messageType) && "3".equals(messageType)) {
					// 排队消息只保留最新一条
					dbHelper.delete(DatabaseHelper.TABLE_MESSAGE, new String[] { "type" }, new String[] { messageType });
					ContentValues values = new ContentValues();
					values.put("type", messageType);
					values.put("beforeNum", beforeNum);
					values.put("tstime", time);
					values.put("read", "0");
					dbHelper.insert(DatabaseHelper.TABLE_MESSAGE, values);
					// With beforeNum "5", the text says five people are still ahead in the queue.
					showNotification(context, "您好，你前面的就诊人数还有" + beforeNum + "人，请安排时间至相应就诊区就诊！", "排队叫号提醒");
				} else if (StringUtils.isNotEmpty(messageType) && "4".equals(messageType)) {
					ContentValues values = new ContentValues();
					values.put("type", messageType);
					values.put("orderId", orderId);
					values.put("info", message);
					values.put("tstime", time);
					values.put("read", "0");
					dbHelper.insert(DatabaseHelper.TABLE_MESSAGE, values);
					showNotification(context, message, "就诊提醒");
				}else{
					showNotification(context, message, "消息提醒");
				}
			}
			break;
		case 10002:
			// 获取ClientID
			RCApplication.clientId = bundle.getString("clientid");
			break;
		default:
			break;
		}
	}

	/**
	 * 判断登录状态
	 */
	public boolean isLoggedIn() {
		// True only when a non-empty psnId is stored; a missing key gives null, which counts as
		// not logged in.
		return StringUtils.isNotEmpty(SharedPrefs.getString("psnId", null));

	}

	private void showNotification(Context context, String str, String title) {
		Notification notification = new Notification(R.drawable.logo_icon, str, System.currentTimeMillis());
		// The notification is removed when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.notification);
		view.setTextViewText(R.id.notification_title, title);
		view.setTextViewText(R.id.notification_name, str);
		view.setImageViewResource(R.id.notification_icon, R.drawable.logo_icon);
		notification.contentView = view;
		// When MyMessageActivity is already on top, this Intent is left without a component, so
		// tapping then opens nothing new; the open list is refreshed instead.
		Intent intent = new Intent();

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am.getRunningTasks(1).isEmpty()) {
			intent.setClass(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			ComponentName topActivity = am.getRunningTasks(1).get(0).topActivity;
			// Keeps the text after the last dot, so "a.b.MyMessageActivity" becomes
			// "MyMessageActivity" and only the simple class name is compared.
			String topName = topActivity.getClassName().substring(topActivity.getClassName().lastIndexOf(".") + 1);
			if (topName.equals("MyMessageActivity")) {
				appManager.refresh();
			} else {
				intent.setClass(context, MyMessageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}

		// Using the notification id as the request code gives each notification its own
		// PendingIntent; with a shared code, FLAG_UPDATE_CURRENT would overwrite the earlier
		// notification's intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, RCApplication.notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pendingIntent;
		notification.defaults = Notification.DEFAULT_SOUND;
		// Post-increment: id 7 is used for this notification and the counter moves to 8 for the
		// next one.
		RCApplication.notificationManager.notify(RCApplication.notificationId++, notification);
	}

}
