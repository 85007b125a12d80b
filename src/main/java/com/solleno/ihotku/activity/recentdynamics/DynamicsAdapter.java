/*
 * Fills list rows from DynamicsInfo records, reusing row views through a cached holder. Each row
 * gets an icon and an amount text chosen by the record's type, plus its time and temperature. The
 * connector view ll_point is hidden on the final row.
 */
package com.solleno.ihotku.activity.recentdynamics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.entity.DynamicsInfo;

import java.util.ArrayList;

public class DynamicsAdapter extends BaseAdapter {

	private ArrayList<DynamicsInfo> list;
	private LayoutInflater mInflater;
	private Context context;

	public DynamicsAdapter(Context tempContext,
			ArrayList<DynamicsInfo> tempList) {

		this.list = tempList;
		this.mInflater = LayoutInflater.from(tempContext);
		this.context = tempContext;
	}

	@Override
	public int getCount() {
		// Count and items are read straight from the list passed to the constructor, which the
		// adapter keeps by reference.
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row ID is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		DynamicsInfo entity = list.get(position);
		// Child views are looked up once per inflated row and cached in its tag, so recycled rows
		// skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dynamics_lv_item, null);
			holder = new Holder();

			holder.rr_parent = (RelativeLayout) convertView
					.findViewById(R.id.rr_parent);
			holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
			holder.iv_yes_icon = (ImageView) convertView
					.findViewById(R.id.iv_yes_icon);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_temperature = (TextView) convertView
					.findViewById(R.id.tv_temperature);
			holder.ll_point = (LinearLayout) convertView
					.findViewById(R.id.ll_point);
			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}

		// Only the last row hides ll_point. Every other row must set it back to VISIBLE because a
		// recycled view may have been the last row before.
		if (position == list.size() - 1) {
			holder.ll_point.setVisibility(View.GONE);
		} else {
			holder.ll_point.setVisibility(View.VISIBLE);
		}

		// Types "1", "2" and "3" pick the icon and a text prefix. The name becomes prefix + amount
		// + ml unit string, so a double amount of 120 appears as "120.0".
		if ("1".equals(entity.getType())) {
			holder.iv_img.setBackgroundResource(R.drawable.add_milk);
			holder.tv_name.setText(context.getResources()
					.getString(R.string.dy_pao)
					+ entity.getRongliang()
					+ context.getResources().getString(R.string.index_ml));
		} else if ("2".equals(entity.getType())) {
			holder.iv_img.setBackgroundResource(R.drawable.drink);
			holder.tv_name.setText(context.getResources()
					.getString(R.string.dy_drinked)
					+ entity.getRongliang()
					+ context.getResources().getString(R.string.index_ml));
		} else if ("3".equals(entity.getType())) {
			holder.iv_img.setBackgroundResource(R.drawable.dynamic_dumping);
			holder.tv_name.setText(context.getResources()
					.getString(R.string.dy_pulled)
					+ entity.getRongliang()
					+ context.getResources().getString(R.string.index_ml));
		}

		// Time and temperature are shown as given; the activity has already trimmed the time and
		// added the unit to the temperature.
		holder.tv_time.setText(entity.getShijian());
		holder.tv_temperature.setText(entity.getWendu());

		return convertView;
	}

	class Holder {
		RelativeLayout rr_parent;

		ImageView iv_img;
		ImageView iv_yes_icon;

		TextView tv_name;
		TextView tv_time;
		TextView tv_temperature;

		LinearLayout ll_point;

	}

}
