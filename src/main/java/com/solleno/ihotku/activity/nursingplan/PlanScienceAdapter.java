/*
 * Renders plan entries as rows showing time, amount and a status icon. It keeps the caller's list
 * rather than a copy, so the owner updates that list in place and calls notifyDataSetChanged. Rows
 * are recycled through a Holder stored as the view tag, so every visual property is set again on
 * each bind.
 */
package com.solleno.ihotku.activity.nursingplan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.entity.PlanInfo;

import java.util.ArrayList;

public class PlanScienceAdapter extends BaseAdapter {

	private ArrayList<PlanInfo> list;
	private LayoutInflater mInflater;
	private Context context;

	/**
	 * Keeps the passed list itself, so later changes to it appear after notifyDataSetChanged.
	 */
	public PlanScienceAdapter(Context mContext, ArrayList<PlanInfo> tempList) {
		this.list = tempList;
		mInflater = LayoutInflater.from(mContext);
		context = mContext;
	}

	public int getCount() {
		return list.size();
	}
	public Object getItem(int position) {
		return list.get(position);
	}
	public long getItemId(int position) {
		// The position also serves as the row id.
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Holder holder;
		final PlanInfo entity = list.get(position);
		if (convertView == null) {
			// Inflated without a parent; child views are looked up once and cached in the Holder.
			convertView = mInflater.inflate(R.layout.plan_science_lv_item, null);
			holder = new Holder();
			holder.rr_parent = (RelativeLayout) convertView.findViewById(R.id.rr_parent);
			holder.rr_parent2 = (RelativeLayout) convertView.findViewById(R.id.rr_parent2);
			holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_ml = (TextView) convertView.findViewById(R.id.tv_ml);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// The raw ml string is followed by the index_ml unit string.
		holder.tv_ml.setText(entity.getMl()+context.getResources().getString(R.string.index_ml));
		// Shows only the part after the first space, for example the HH:mm:ss part of "yyyy-MM-dd
		// HH:mm:ss"; the time must contain a space.
		holder.tv_time.setText(entity.getTime().split(" ")[1]);
		
		// The last row hides rr_parent2. Other rows must set it back to visible, because a
		// recycled view keeps its old state.
		if(position==list.size()-1){
			holder.rr_parent2.setVisibility(View.GONE);
		}else{
			holder.rr_parent2.setVisibility(View.VISIBLE);
		}
		
		// imgType 1 gives time_2 with black text, -1 gives yes_icon with common_yes text, and any
		// other value, such as 0, gives ing with common_yes text.
		if(entity.getImgType()==1){
			holder.iv_img.setBackgroundResource(R.drawable.time_2);
			holder.tv_ml.setTextColor(context.getResources().getColor(R.color.black));
			holder.tv_time.setTextColor(context.getResources().getColor(R.color.black));
		}else if(entity.getImgType()==-1){
			holder.iv_img.setBackgroundResource(R.drawable.yes_icon);
			holder.tv_ml.setTextColor(context.getResources().getColor(R.color.common_yes));
			holder.tv_time.setTextColor(context.getResources().getColor(R.color.common_yes));
		}else{
			holder.iv_img.setBackgroundResource(R.drawable.ing);
			holder.tv_ml.setTextColor(context.getResources().getColor(R.color.common_yes));
			holder.tv_time.setTextColor(context.getResources().getColor(R.color.common_yes));
		}
		// A disabled entry always shows no_icon with black text, whatever its imgType.
		if(!entity.isIs_open()){
			holder.iv_img.setBackgroundResource(R.drawable.no_icon);
			holder.tv_ml.setTextColor(context.getResources().getColor(R.color.black));
			holder.tv_time.setTextColor(context.getResources().getColor(R.color.black));
		}
		return convertView;
	}

	class Holder {
		RelativeLayout rr_parent, rr_parent2;
		ImageView iv_img;
		TextView tv_time, tv_ml;
	}
}
