/*
 * Turns the shared device list into rows for FoundDeviceActivity, reading the list directly so
 * added devices appear after notifyDataSetChanged. A chosen device gets a highlighted background
 * and a tick. Each row shows the user's nickname plus the de_bottle string as its title, and the
 * device name after the device_id_hint label.
 */
package com.solleno.ihotku.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.application.CApplication;
import com.solleno.ihotku.entity.DeviceInfo;

import java.util.ArrayList;

public class FoundDeviceAdapter extends BaseAdapter {
	private ArrayList<DeviceInfo> list;
	private LayoutInflater mInflater;
	private Context context;
	CApplication app;

	public FoundDeviceAdapter(CApplication application, Context tempContext,
			ArrayList<DeviceInfo> tempList) {
		this.app=application;
		list = tempList;
		mInflater = LayoutInflater.from(tempContext);
		this.context = tempContext;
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
		// The row position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceInfo entity = list.get(position);

		Holder holder;
		// Recycled rows keep their Holder in the view tag, so the findViewById lookups run only
		// when a row is first inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.found_device_lv_item, null);
			holder = new Holder();

			holder.rr_parent = (RelativeLayout) convertView.findViewById(R.id.rr_parent);

			holder.iv_yes_icon = (ImageView) convertView.findViewById(R.id.iv_yes_icon);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);

			convertView.setTag(holder); // 给View添加一个格外的数据
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Both branches set the background and the icon, so a recycled row never keeps the
		// previous device's chosen look.
		if (entity.isIs_choice()) {
			holder.rr_parent.setBackgroundResource(R.drawable.bg_2);
			holder.iv_yes_icon.setVisibility(View.VISIBLE);
		} else {
			holder.rr_parent.setBackgroundResource(R.drawable.bg_1);
			holder.iv_yes_icon.setVisibility(View.INVISIBLE);
		}
		holder.tv_name.setText(app.getLoginUserInfo().getNickName()+ this.context.getResources().getString(R.string.de_bottle));
		holder.tv_id.setText(this.context.getResources().getString(R.string.device_id_hint)+ entity.getName());

		return convertView;
	}

	class Holder {
		RelativeLayout rr_parent;
		ImageView iv_img;
		ImageView iv_yes_icon;
		TextView tv_name;
		TextView tv_id;
	}

}
