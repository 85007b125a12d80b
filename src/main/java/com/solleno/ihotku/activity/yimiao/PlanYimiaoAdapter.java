/*
 * List adapter that shows Yimiao entries as yimiao_cell rows, reusing rows through a Holder stored
 * in the view tag. Each row shows the name, description, age with a month suffix, number and a
 * date line. Entries whose flag is 1 get a dot drawable at the right of the title.
 */
package com.solleno.ihotku.activity.yimiao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.entity.Yimiao;

import java.util.List;

public class PlanYimiaoAdapter extends BaseAdapter {

	/**
	 * Kept by reference, so getCount and getView always reflect the caller's current list.
	 */
	private List<Yimiao> list;
	private LayoutInflater mInflater;
	private Context context;

	public PlanYimiaoAdapter(Context tempContext, List<Yimiao> tempList) {
		this.list = tempList;
		this.mInflater = LayoutInflater.from(tempContext);
		context = tempContext;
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
		// The position doubles as the id, so ids are not stable if the list is reordered.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Yimiao entity = list.get(position);
		Holder holder;
		// A new row is inflated and its views are looked up only when no recycled view is
		// supplied; otherwise the Holder stored in the tag is reused.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.yimiao_cell, null);
			holder = new Holder();
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_des = (TextView) convertView.findViewById(R.id.tv_des);
			holder.tv_age = (TextView) convertView.findViewById(R.id.tv_age);
			holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.tv_title.setText(entity.getName());
		holder.tv_des.setText(entity.getDes());
		// The age is concatenated with the month string; for example, age 6 shows "6" followed by
		// that text.
		holder.tv_age.setText(entity.getAge()+context.getResources().getString(R.string.month));
		holder.tv_num.setText(entity.getNum());
		// Values shorter than 10 characters, or whose first 10 characters equal the fixed string
		// here, show only the label; otherwise only the first 10 characters are shown, so a longer
		// timestamp is cut to its date part.
		if (entity.getDelayTime().length()<10||entity.getDelayTime().substring(0,10).equals("1900-01-01")) {
			holder.tv_time.setText(context.getResources().getString(R.string.doed_date)+":");
		} else {
			holder.tv_time.setText(context.getResources().getString(R.string.doed_date)+":"+entity.getDelayTime().substring(0,10));
		}

		entity.getIsPass();
		// The else branch clears the drawable because a recycled row may still carry one from an
		// earlier flagged entry.
		if(entity.getFlag()==1){
			Drawable img_on = context.getResources().getDrawable(R.drawable.hongdian);   
            // setCompoundDrawables draws nothing unless bounds are set, so a 25 by 25 box is given
            // explicitly.
            img_on.setBounds(0, 0, 25, 25);   
            holder.tv_title.setCompoundDrawables(null, null, img_on, null);
		}else{
			holder.tv_title.setCompoundDrawables(null, null, null, null);
		}
		
		return convertView;
	}

	/**
	 * Caches the row's views so findViewById runs only once per inflated row.
	 */
	class Holder {
		TextView tv_title;
		TextView tv_des;// 描述
		TextView tv_age;
		TextView tv_num;
		TextView tv_time;// 执行时间
		TextView tv_tuichi;

	}

}
