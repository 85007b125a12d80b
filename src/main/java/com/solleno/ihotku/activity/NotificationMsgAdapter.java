/*
 * Feeds a list view from the caller's list of string maps. getCount and getItem read that list on
 * every call, and getView fills one row per map.
 */
package com.solleno.ihotku.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solleno.ihotku.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the message list, each with its "content" and "time".
 */
public class NotificationMsgAdapter extends BaseAdapter {
	/**
	 * Kept as passed in and read on every call, so changes to it show up in the rows the adapter
	 * builds next.
	 */
	private final List<Map<String, String>> list;
	private final LayoutInflater mInflater;

	public NotificationMsgAdapter(Context context, List<Map<String, String>> list) {
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so a row's id changes when rows before it are inserted
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only a missing one is inflated. Both get their
		// two texts overwritten below, so no text from an earlier row remains.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.notification_msg_cell, parent, false);
		}
		// A map without a "content" or "time" key gives null for that text view.
		Map<String, String> msg = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_content)).setText(msg.get("content"));
		((TextView) convertView.findViewById(R.id.tv_time)).setText(msg.get("time"));
		return convertView;
	}
}
