/*
 * Lets the user build a list of timed entries, each with a time and a millilitre amount, then
 * upload it and send it to a Bluetooth device. onCreate loads cached entries through initData, and
 * the time dialog adds or edits entries and then re-sorts them through sortList.
 * ScienceEditAdapter draws planList, the one list that every handler changes in place. The right
 * title button turns planList into JSON and sends it with api.CreatPlay. refresh gets the reply
 * under CREATE_PLAY and, on success, writes the plan to the device, caches it and finishes;
 * onDestroy copies the switch state and chosen amount back to app.
 */
package com.solleno.ihotku.activity.nursingplan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solleno.ihotku.R;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.application.Contst;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.entity.PlanInfo;
import com.solleno.ihotku.util.DateConvertUtil;
import com.solleno.ihotku.util.FileUtils;
import com.solleno.ihotku.util.MD5Util;
import com.solleno.ihotku.util.ToastUtil;
import com.solleno.ihotku.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfEditActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	/**
	 * Request code passed to CreatPlay and matched in refresh so the server reply reaches the
	 * upload handler.
	 */
	private static final int CREATE_PLAY = 100;
	private Button btn_plan_switch, btn_add;
	private ListView listView;
	private TextView tv_choice_ml;
	private ScienceEditAdapter adapter;
	ArrayList<PlanInfo> planList = new ArrayList<PlanInfo>();
	/**
	 * Master switch state, read from app.self_edit_swicth in onCreate and written back in
	 * onDestroy.
	 */
	private boolean science_switch_flag = true;
	UserAPI	api = new UserAPI();
	/**
	 * Index of the entry the time dialog edits; -1 makes the dialog add a new entry instead.
	 * btn_add sets it to -1 and each row's edit button sets it to that row.
	 */
	public int editPosition = -1;
	/**
	 * Makes each dialog's onTimeSet act at most once; showTimeDialog clears it before opening a
	 * dialog.
	 */
	boolean timeSetHandled = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_edit);
		initView();
		initListener();
		adapter = new ScienceEditAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new MyOnItemLongClick());
		// The label holds the number followed by the unit string; readers strip the unit again to
		// get the bare amount.
		tv_choice_ml.setText(app.default_ml+ getResources().getString(R.string.index_ml));
		science_switch_flag = app.self_edit_swicth;
		if (science_switch_flag) {
			btn_plan_switch.setBackgroundResource(R.drawable.big_open);
		} else {
			btn_plan_switch.setBackgroundResource(R.drawable.big_close);
		}
		// Must run after the adapter is set, because initData calls adapter.notifyDataSetChanged.
		initData();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    app.self_edit_swicth=science_switch_flag;
	    // Stores only the number, e.g. "80" from the label "80" plus the unit, so onCreate can
	    // append the unit again.
	    app.default_ml=tv_choice_ml.getText().toString().replace(getResources().getString(R.string.index_ml), "");
	}

	@Override
	public void initListener() {
		button_left.setOnClickListener(this);
		button_right.setOnClickListener(this);
		btn_plan_switch.setOnClickListener(this);
		tv_choice_ml.setOnClickListener(this);
		btn_add.setOnClickListener(this);
	}

	@Override
	public void initView() {
		super.initView();
		title_txt.setText(getResources().getString(R.string.plan_self));
		title_txt.setBackgroundColor(getResources().getColor(R.color.transparent));
		button_left.setBackgroundResource(R.drawable.cancel);
		button_right.setBackgroundResource(R.drawable.sure);
		listView = (ListView) findViewById(R.id.listView);
		btn_plan_switch = (Button) findViewById(R.id.btn_plan_switch);
		tv_choice_ml = (TextView) findViewById(R.id.tv_choice_ml);
		btn_add = (Button) findViewById(R.id.btn_add);
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
		// param[0] is the request code and param[1] the response body text.
		int falg =  (Integer) param[0];
		switch (falg) {
		case CREATE_PLAY:
			if(param.length > 0 && param[1] != null){
				if (param[1] instanceof String) {
					String data = param[1].toString();
					try {
						String res = new JSONObject(data).optString("res");
						// Only this exact server text counts as success; the cache written here
						// under SELF_FILE_NAME is what initData reads the next time the screen
						// opens.
						if ("成功创建计划".equals(res)) {
							app.getBluethoothCenterManager().writePlanDataToDevice(planList);
							FileUtils.saveDataToCache(app, Contst.SELF_FILE_NAME, planList);
							setResult(RESULT_OK);
							finish();
						}else {
							// Any other res text from the server is shown to the user as is.
							Util.toastInfo(this, res);
						}
					} catch (Exception e) {
						// Covers a reply that is not JSON and any failure in the device write or
						// the cache save.
						Util.toastInfo(this, getResources().getString(R.string.net_server_exception_hint));
					}
				}
			}
			break;
		}
	}
	
	public void initData(){
		// Null means nothing was cached, so planList stays empty.
		Object objFile = FileUtils.getDataFromCache(app,Contst.SELF_FILE_NAME);
		if (objFile != null) {
			planList.clear();
			@SuppressWarnings("unchecked")
			ArrayList<PlanInfo> tempList = (ArrayList<PlanInfo>)objFile;
			// 第一个 compare_date 为 0 或 1 的计划标为 0，之前的为 -1，之后的为 1
			boolean flag = false;
			// Entries before the first one where compare_date gives 0 or 1 get -1, that one gets
			// 0, and all later ones get 1. Example: results -1, -1, 0, -1 give types -1, -1, 0, 1.
			for (PlanInfo info : tempList) {
				int result = DateConvertUtil.compare_date(info.getTime());
				if (flag) {
					info.setImgType(1);
				} else {
					if ((result == 0) || (result==1)) {
						flag = true;
						info.setImgType(0);
					} else {
						info.setImgType(-1);
					}
				}
			}
			// The marks were set on the cached objects, which are then added to planList.
			planList.addAll(tempList);
			adapter.notifyDataSetChanged();
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void showTimeDialog() {
		timeSetHandled = false;
		Calendar calendar = Calendar.getInstance();
		TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if (!timeSetHandled) {
					timeSetHandled = true;
					// Builds today's date plus the picked time; e.g. hour 7, minute 5 passes
					// "7:5:00" to formatHms.
					String time = DateConvertUtil.getCurrentDate() + " "
							+ DateConvertUtil.formatHms(hourOfDay + ":" + minute + ":00");
					// Compares full date-time strings with every entry, including the one being
					// edited, so picking an edited entry's own time again is also rejected.
					if (checkTime(time)) {// 如果选择的时间重复
						Util.toastInfo(SelfEditActivity.this, getResources().getString(R.string.dialog_same_time_hint));
						return;
					} else {
						// New entries start open with flag "1", type "2" and the amount chosen in
						// the label.
						if (editPosition == -1) {// 新增
							PlanInfo info = new PlanInfo();
							info.setTime(time);
							// The part after the space is the time of day.
							String hms = time.split(" ")[1];
							info.setTimeHms(DateConvertUtil.formatHms(hms));
							info.setFlag("1");
							info.setImgType(0);
							info.setType("2");
							info.setIs_open(true);
							info.setMl(tv_choice_ml.getText().toString()
									.replace(getResources().getString(R.string.index_ml), ""));
							planList.add(info);
							sortList();
						} else {// 编辑
							// Editing also replaces the entry's amount with the current selection,
							// not only its time.
							planList.get(editPosition).setTime(time);
							String hms = time.split(" ")[1];
							planList.get(editPosition).setTimeHms(
									DateConvertUtil.formatHms(hms));
							planList.get(editPosition).setMl(
									tv_choice_ml.getText().toString().replace(getResources().getString(R.string.index_ml), ""));
							// Re-sorting moves the edited entry to its new place and recomputes
							// every image type.
							sortList();
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		};
		// Opens at the current time in 24-hour mode.
		TimePickerDialog timePickerDialog = new TimePickerDialog(this,
				listener, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), true);
		timePickerDialog.show();
	}
	
	/**
	 * Sorts by PlanInfo's own ordering, then marks image types by the same rule as initData, so
	 * the entry marked 0 is the first one in time order.
	 */
	public void sortList(){
		Collections.sort(planList);
		boolean flag = false;
		for (PlanInfo planInfo : planList) {
			int result = DateConvertUtil.compare_date(planInfo.getTime());
			if (flag) {
				planInfo.setImgType(1);
			} else {
					if ((result == 0) || (result==1)) {
						flag = true;
						planInfo.setImgType(0);
					} else {
						planInfo.setImgType(-1);
					}
			}
		}
	}
	
	/**
	 * Returns true on the first entry whose full time string matches exactly.
	 */
	public boolean checkTime(String time){
		for (PlanInfo planInfo : planList) {
			if (time.equals(planInfo.getTime())) {
				return true;
			}
		}
		return false;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_Left:
			finish();
			break;
		case R.id.btn_plan_switch:
			// Requires a Bluetooth connection; otherwise sets every entry's is_open and flag to
			// match the new master state ("1" open, "0" closed).
			if(!app.getBluethoothCenterManager().isConnected()){
				ToastUtil.toastInfo(this, getResources().getString(R.string.disconnected));
				return;
			}
			int count = planList.size();
			if (science_switch_flag) {
				btn_plan_switch.setBackgroundResource(R.drawable.big_close);
				science_switch_flag = false;
				for (int i = 0; i < count; i++) {
					planList.get(i).setIs_open(false);
					planList.get(i).setFlag("0");
				}
			} else {
				btn_plan_switch.setBackgroundResource(R.drawable.big_open);
				science_switch_flag = true;
				for (int i = 0; i < count; i++) {
					planList.get(i).setIs_open(true);
					planList.get(i).setFlag("1");
				}
			}
			adapter.notifyDataSetChanged();
			break;
		case R.id.tv_choice_ml:
			showDialog();
			break;
		case R.id.btn_add:
			// Adding stops at 15 entries; edits replace an entry, so they are not limited.
			if (planList.size() >= 15) {
				Util.toastInfo(this, getResources().getString(R.string.add_plan_hint));
				return;
			}
			editPosition = -1;
			showTimeDialog();
			break;
		case R.id.title_right:
			// Upload needs a connection and at least one entry.
			if(!app.getBluethoothCenterManager().isConnected()){
				ToastUtil.toastInfo(this, getResources().getString(R.string.disconnected));
				return;
			}
			
			if (planList.size() == 0) {
				return;
			}
			try {
				JSONArray contentArray = new JSONArray();
				// Each entry becomes one object with PlayTime, PlayValue, Type and Flag, in
				// planList's current order.
				for (int i = 0; i < planList.size(); i++) {
					PlanInfo info = planList.get(i);
					JSONObject contentObj = new JSONObject();
					contentObj.put("PlayTime", info.getTime());
					contentObj.put("PlayValue", info.getMl());
					contentObj.put("Type", info.getType());
					contentObj.put("Flag", info.getFlag());
					contentArray.put(contentObj);
				}
				JSONObject obj = new JSONObject();
				obj.put("UserID", app.getLoginUserInfo().getUserID());
				obj.put("MobileAddTime", DateConvertUtil.getCurrentDesDate());
				obj.put("PlayTitle", "");
				obj.put("content", contentArray);
				// The second argument is the MD5 of the user ID followed by Contst.md5Key; the
				// reply comes back through refresh with CREATE_PLAY.
				api.CreatPlay(obj.toString(), MD5Util.MD5(app.getLoginUserInfo().getUserID()+Contst.md5Key), SelfEditActivity.this, CREATE_PLAY);
			} catch (JSONException e) {
				// A JSON error is only logged, and nothing is sent.
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	public void showDialog() {
		// 26 choices from 50 to 300 in steps of 10: index i gives i*10+50, so 0 gives 50 and 25
		// gives 300.
		String[] str = new String[26];
		for (int i = 0; i < str.length; i++) {
			str[i] = (i * 10 + 50) + getResources().getString(R.string.index_ml);
		}
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.dialog_choice_ml_hint))
				.setItems(str, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The label gets the whole choice, unit included, which is why readers
						// strip the unit back off.
						tv_choice_ml.setText(str[which]);
					}
				}).setNegativeButton(getResources().getString(R.string.dialog_cancel), null)
				.show();
	}

	class MyOnItemLongClick implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
			Dialog alertDialog = new AlertDialog.Builder(SelfEditActivity.this)
					.setTitle(R.string.warm_prompt)
					.setMessage(R.string.delete_hint)
					.setNegativeButton(R.string.cancel,null)
					.setPositiveButton(R.string.top_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									// Removes the long-pressed row only after the user confirms,
									// then re-marks the image types of the remaining entries.
									planList.remove(position);
									sortList();
									adapter.notifyDataSetChanged();
								}
							}).create();
			alertDialog.show();
			// Returns false, so the long click is reported as not consumed.
			return false;
		}
	}

	@SuppressLint("InflateParams")
	class ScienceEditAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public ScienceEditAdapter(Context tempContext) {
			this.mInflater = LayoutInflater.from(tempContext);
			this.context = tempContext;
		}

		@Override
		public int getCount() {
			return planList.size();
		}

		@Override
		public Object getItem(int position) {
			return planList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Holder holder;
			PlanInfo entity = planList.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.self_edit_lv_item, null);
				holder = new Holder();
				holder.rr_parent = (RelativeLayout) convertView.findViewById(R.id.rr_parent);
				holder.rr_parent2 = (RelativeLayout) convertView.findViewById(R.id.rr_parent2);
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_ml = (TextView) convertView.findViewById(R.id.tv_ml);
				holder.btn_switch = (Button) convertView.findViewById(R.id.btn_switch);
				holder.btn_edit = (Button) convertView.findViewById(R.id.btn_edit);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.tv_ml.setText(entity.getMl()+ context.getResources().getString(R.string.index_ml));
			// Shows only the part of the time string after the space.
			holder.tv_time.setText(entity.getTime().split(" ")[1]);
			// rr_parent2 is hidden for the last row only.
			if (position == planList.size() - 1) {
				holder.rr_parent2.setVisibility(View.GONE);
			} else {
				holder.rr_parent2.setVisibility(View.VISIBLE);
			}
			if (entity.isIs_open()) {
				holder.btn_switch.setBackgroundResource(R.drawable.small_open);
			} else {
				holder.btn_switch.setBackgroundResource(R.drawable.small_close);
			}
			// Toggles only this entry's open state and flag; the master switch is left as it is.
			holder.btn_switch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (entity.isIs_open()) {
						planList.get(position).setIs_open(false);
						planList.get(position).setFlag("0");
					} else {
						planList.get(position).setIs_open(true);
						planList.get(position).setFlag("1");
					}
					notifyDataSetChanged();
				}
			});
			// Opens the time dialog in edit mode for this row's position.
			holder.btn_edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editPosition = position;
					showTimeDialog();
				}
			});

			// Image type 1 shows time_2, -1 shows yes_icon and 0 shows ing; a closed entry then
			// gets no_icon whatever its type.
			if (entity.getImgType() == 1) {
				holder.iv_img.setBackgroundResource(R.drawable.time_2);
			} else if (entity.getImgType() == -1) {
				holder.iv_img.setBackgroundResource(R.drawable.yes_icon);
			} else {
				holder.iv_img.setBackgroundResource(R.drawable.ing);
			}
			if (!entity.isIs_open()) {
				holder.iv_img.setBackgroundResource(R.drawable.no_icon);
				holder.btn_switch.setBackgroundResource(R.drawable.small_close);
			} else {
				holder.btn_switch.setBackgroundResource(R.drawable.small_open);
			}

			return convertView;
		}

		/**
		 * Row views cached in the view's tag, so a recycled row skips findViewById.
		 */
		class Holder {
			ImageView iv_img;
			TextView tv_time, tv_ml;
			Button btn_switch, btn_edit;
			RelativeLayout rr_parent, rr_parent2;
		}
	}

}
