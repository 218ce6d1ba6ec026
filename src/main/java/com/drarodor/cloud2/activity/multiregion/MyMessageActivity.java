/*
 * Lists pushed messages from the local message table, newest first. refresh reloads every row into
 * the in-memory list and notifies the adapter; it runs on creation and also through
 * AppManager.refresh while the page is open. The inner adapter reads that same list and picks each
 * row's text from its type column.
 */
package com.drarodor.cloud2.activity.multiregion;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarodor.cloud2.R;
import com.drarodor.cloud2.activity.base.BaseActivity;
import com.drarodor.cloud2.common.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的消息：推送保存的消息，最新的在前
 */
public class MyMessageActivity extends BaseActivity {

	/**
	 * Shared by refresh and the adapter, and cleared and refilled in place so the adapter always
	 * sees the same list object.
	 */
	private final List<ContentValues> messages = new ArrayList<>();
	private final MessageAdapter adapter = new MessageAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_message);
		setTitle("我的消息");
		((ListView) findViewById(R.id.lv_message)).setAdapter(adapter);
		refresh();
	}

	/**
	 * 重新读取消息列表
	 */
	public void refresh() {
		messages.clear();
		messages.addAll(DatabaseHelper.getInstance(this).query(DatabaseHelper.TABLE_MESSAGE));
		adapter.notifyDataSetChanged();
	}

	/**
	 * 消息文字：预约、就诊提醒为 info，反馈回复为 content，排队提醒为前面的人数
	 */
	private static String messageText(ContentValues message) {
		String type = message.getAsString("type");
		// Type "3" with beforeNum 4 gives 您前面的就诊人数还有4人; any other type, null included, falls
		// through to info.
		if ("2".equals(type)) {
			return message.getAsString("content");
		} else if ("3".equals(type)) {
			return "您前面的就诊人数还有" + message.getAsString("beforeNum") + "人";
		}
		return message.getAsString("info");
	}

	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; both text fields are set on every call so a reused row shows no
			// stale text.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_message, parent, false);
			}
			ContentValues message = messages.get(position);
			((TextView) convertView.findViewById(R.id.tv_message_content)).setText(messageText(message));
			((TextView) convertView.findViewById(R.id.tv_message_time)).setText(message.getAsString("tstime"));
			return convertView;
		}
	}
}
