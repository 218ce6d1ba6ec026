/*
 * Adapter over the items array of the report cached under the key reportInfo, one row per item
 * showing name, result, unit and range. It keeps no copy: every getCount and getItem call reloads
 * and parses the cached JSON, so a newly saved report appears after notifyDataSetChanged.
 */
package com.drarodor.cloud2.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarodor.cloud2.R;
import com.drarodor.cloud2.common.JsonUtils;
import com.drarodor.cloud2.storage.ReportCacheUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 检验结果列表，数据为缓存的检验报告 reportInfo 中的 items
 */
public class ResultAdapter extends BaseAdapter {

	private final Activity activity;

	public ResultAdapter(Context context, Activity activity) {
		this.activity = activity;
	}

	private JSONArray items() {
		return JsonUtils.getJsonArray(ReportCacheUtils.load("reportInfo"), "items");
	}

	@Override
	public int getCount() {
		JSONArray items = items();
		// A missing report or a missing items key counts as zero rows.
		return items == null ? 0 : items.length();
	}

	@Override
	public Object getItem(int position) {
		return JsonUtils.getJsonObjectAt(items(), position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item_report_result, parent, false);
		}
		// A missing or non-object entry gives null here, and JsonUtils.getString then fills every
		// field with "".
		JSONObject item = (JSONObject) getItem(position);
		((TextView) convertView.findViewById(R.id.tv_item_name)).setText(JsonUtils.getString(item, "itemName"));
		((TextView) convertView.findViewById(R.id.tv_item_result)).setText(JsonUtils.getString(item, "result"));
		((TextView) convertView.findViewById(R.id.tv_item_unit)).setText(JsonUtils.getString(item, "unit"));
		((TextView) convertView.findViewById(R.id.tv_item_range)).setText(JsonUtils.getString(item, "range"));
		return convertView;
	}
}
