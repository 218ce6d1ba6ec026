/*
 * Adapter that shows one row per CheckoutQueue with labelled patient, current number, waiting
 * count and own number. The list passed to the constructor is held, not copied, so the owner must
 * call notifyDataSetChanged after changing it. Each row's take-number button reports its position
 * and queue to the listener given to setOnItemActionListener; with no listener set, clicks do
 * nothing.
 */
package com.drarodor.cloud2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarodor.cloud2.R;
import com.drarodor.cloud2.activity.bean.CheckoutQueue;

import java.util.List;

/**
 * 出院结算队列列表，每行的取号按钮回调 OnItemActionListener
 */
public class CheckoutQueueAdapter extends BaseAdapter {

	public interface OnItemActionListener {
		void onItemAction(int position, CheckoutQueue queue);
	}

	private final Context context;
	private final List<CheckoutQueue> queues;
	/**
	 * May stay null, and it is read at click time, so a listener set after rows are drawn still
	 * gets clicks.
	 */
	private OnItemActionListener onItemActionListener;

	public CheckoutQueueAdapter(Context context, List<CheckoutQueue> queues) {
		this.context = context;
		this.queues = queues;
	}

	public void setOnItemActionListener(OnItemActionListener listener) {
		this.onItemActionListener = listener;
	}

	@Override
	public int getCount() {
		return queues.size();
	}

	@Override
	public Object getItem(int position) {
		return queues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_checkout_queue, parent, false);
		}
		final CheckoutQueue queue = queues.get(position);
		((TextView) convertView.findViewById(R.id.tv_building)).setText(queue.getBuilding());
		((TextView) convertView.findViewById(R.id.tv_pat_name)).setText("患者：" + queue.getPatName());
		((TextView) convertView.findViewById(R.id.tv_cur_num)).setText("当前叫号：" + queue.getCurNum());
		((TextView) convertView.findViewById(R.id.tv_waiting_num)).setText("等候人数：" + queue.getWaitingNum());
		((TextView) convertView.findViewById(R.id.tv_queue_num)).setText("我的号码：" + queue.getQueueNum());
		// A new listener is bound on every call so a recycled row reports its current position and
		// item, not those of the row it showed before.
		convertView.findViewById(R.id.btn_take_number).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemActionListener != null) {
					onItemActionListener.onItemAction(position, queue);
				}
			}
		});
		return convertView;
	}
}
