/*
 * Shows a child's vaccination list in one of two modes chosen by the "text" argument: "0" for the
 * plan list, any other value for a second list, each with its own cache file. initData requests
 * the list from the server, and refresh parses the JSON reply into planList and caches it. In plan
 * mode the list then passes through planNotifyAndChangeState, which sets two alerts per age group
 * and reports entries already in the past back to the server. In plan mode, tapping a row opens a
 * 1 to 10 day picker, and tuichiYimiao sends a new delay date for every entry of that row's age.
 * planList is shared by the adapter, the parser and the delay logic, and arrayPlanMonthNums must
 * be filled by planNotifyAndChangeState before a delay can be sent.
 */
package com.solleno.ihotku.activity.yimiao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.application.Contst;
import com.solleno.ihotku.common.BaseFragment;
import com.solleno.ihotku.entity.Yimiao;
import com.solleno.ihotku.util.FileUtils;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.MD5Util;
import com.solleno.ihotku.util.ToastUtil;
import com.solleno.ihotku.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlanYimiaoFragment extends BaseFragment {
    
    /**
     * Request tags passed to UserAPI and handed back as param[0] in refresh so each reply can be
     * routed to its case.
     */
    private static final int GET_YIMIAO_LIST = 300;
    private static final int UPDATE_YIMIAO_STATUS = 301;
    private static final int UpdateVaccine_state = 302;
    private static final int UpdateVaccine_time = 303;

	/**
	 * Mode flag from the arguments: "0" selects plan mode, and a missing bundle gives "" (the
	 * second list).
	 */
	String text;
	ArrayList<Yimiao> planList = new ArrayList<Yimiao>();
	private ListView listView;
    private PlanYimiaoAdapter adapter;
	UserAPI api = new UserAPI();
	/**
	 * Only a non-zero message redraws the list, so sendEmptyMessage(0) leaves the adapter
	 * untouched.
	 */
	Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what != 0){
            	notifyAdatper();
            }
        }
    };
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			text = bundle.getString("text");
		}else{
			text = "";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.a_listview, null);
        listView = (ListView)v.findViewById(R.id.listView);
        adapter = new PlanYimiaoAdapter(getActivity(), planList);
        listView.setAdapter(adapter);
        // Only plan mode lets rows be tapped to delay a vaccine.
        if("0".equals(text)){
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					currSelectIndexRow = position;
					showWeightDialog();
				}
		    });
		}
		
		// Plan mode loads from the server as soon as the view is built, and the other mode waits
		// for an outside call to initData.
		if("0".equals(text)){
			initData(false);
		}
		return v;
	}
	
	public void getList(){
		try {
    		
    		Object objFile = null;
    		// Each mode reads its own cache file, matching where refresh writes it.
    		if("0".equals(text))
    			objFile = FileUtils.getDataFromCache(app, Contst.YIMIAO_LIST_FILE_NAME);
    		else
    			objFile = FileUtils.getDataFromCache(app, Contst.YIMIAOED_FILE_NAME);
    		
    		// The cached object is cast straight to a Yimiao list, and planList is replaced only
    		// when a cache entry exists.
    		if (objFile != null) {
    			planList.clear();
				ArrayList<Yimiao> tempList = (ArrayList<Yimiao>)objFile;
				planList.addAll(tempList);
				notifyAdatper();
			}
		} catch (NumberFormatException e) {
		    e.printStackTrace();
		}
	}
	
	@Override
	public void refresh(Object... param) {
		super.refresh(param);
		// param[0] is always the request tag, and param[1] is read as the JSON reply text.
		int flag = (Integer) param[0];
		switch (flag) {
		case GET_YIMIAO_LIST:
			if (param.length > 0 && param[1] != null && param[1] instanceof String){
				String data = param[1].toString();
				planList.clear();
    			try {
    				JSONObject mainObj = new JSONObject(data);
    				String res = mainObj.optString("res");
    				
    				// An empty "res" field means the reply carries a "content" array, and
    				// otherwise the list stays cleared and that empty list is cached.
    				if(TextUtils.isEmpty(res)){
    					JSONArray contentArray = mainObj.optJSONArray("content");
        				if(contentArray != null){
        					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        					for (int i = 0; i < contentArray.length(); i++) {
        					    JSONObject obj = contentArray.getJSONObject(i);
        					    if (obj != null) {
        					    	Yimiao info = new Yimiao();
        					    	info.setVaccineLog(obj.optString("VaccineLog"));
        					    	info.setName(obj.optString("VaccineName"));
        					    	info.setDes(obj.optString("VaccineMemo"));
        					    	info.setAge(obj.optInt("Age"));
        					    	info.setNum(obj.optString("VaccineNum"));
        					    	info.setDate(obj.optString("AddTime"));
        					    	info.setDelayTime(obj.optString("DelayTime"));
        					    	info.setIsPass(obj.optInt("IsPass"));
        					    	info.setFlag(obj.optInt("Flag"));
        					    	
        					    	planList.add(info);
        					    }
        				    }
        				}
    				}
    				
    				// The cache is written before planNotifyAndChangeState runs, so it keeps every
    				// parsed entry, including past ones that the method drops from the visible
    				// list.
    				if("0".equals(text)){
						FileUtils.saveDataToCache(app, Contst.YIMIAO_LIST_FILE_NAME, planList);
						planNotifyAndChangeState();
    				}else{
    					FileUtils.saveDataToCache(app, Contst.YIMIAOED_FILE_NAME, planList);
    					myHandler.sendEmptyMessage(1);
    				}
    			} catch (Exception e) {
    				Util.toastInfo(getActivity(), getResources().getString(R.string.net_server_exception_hint));
    			}
			}
			break;
		case UPDATE_YIMIAO_STATUS:
			if (param.length > 0 && param[1] != null && param[1] instanceof String){
				String data = param[1].toString();
				try{
					JSONObject mainObj = new JSONObject(data);
					String res = mainObj.optString("res");
					// A successful status update posts message 0, which does not redraw the list.
					if ("true".equals(res)) {
						myHandler.sendEmptyMessage(0);
					} else {
						ToastUtil.toastInfo(getActivity(), getActivity().getResources().getString(R.string.net_fail));
					}
				}catch (Exception e) {
					Util.toastInfo(getActivity(), getResources().getString(R.string.net_server_exception_hint));
				}
			}
			break;
			
		// After a delay is sent, the locally changed DelayTime values are redrawn.
		case UpdateVaccine_time:
		    myHandler.sendEmptyMessage(1);
			break;
		}
	}
	
	/**
	 * Runs notifyDataSetChanged on the UI thread so the list can be updated from whichever thread
	 * delivers the reply.
	 */
	public void notifyAdatper(){
		getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
            	adapter.notifyDataSetChanged();
            }
        });
	}
	
	public void initData(boolean isFresh){
		if("0".equals(text)){
		    HashMap<String, String> map = new HashMap<String, String>();
		    map.put("UserID", app.getLoginUserInfo().getUserID());
		    // GetVType "3" asks for the plan list, and the other branch sends "1".
		    map.put("GetVType", "3");
			// Matches on the whole default locale string, so "en_US" gives LanguageType 2, "zh_CN"
			// gives 1 and "fr_FR" gives 3.
			String lan = Locale.getDefault().toString();
			if (lan.indexOf("en") != -1) {
				map.put("LanguageType", "2");
			} else if (lan.indexOf("zh") != -1) {
				map.put("LanguageType", "1");
			} else {
				map.put("LanguageType", "3");
			}
			// The second argument is an MD5 of the user ID joined with Contst.md5Key.
			api.GetYiMiaoPlan(JsonUtil.returnData(map) ,MD5Util.MD5(app.getLoginUserInfo().getUserID()+Contst.md5Key), PlanYimiaoFragment.this, GET_YIMIAO_LIST, true);
		}else{
		    HashMap<String, String> map = new HashMap<String, String>();
		    map.put("UserID", app.getLoginUserInfo().getUserID());
		    map.put("GetVType", "1");
			String lan = Locale.getDefault().toString();
			if (lan.indexOf("en") != -1) {
				map.put("LanguageType", "2");
			} else if (lan.indexOf("zh") != -1) {
				map.put("LanguageType", "1");
			} else {
				map.put("LanguageType", "3");
			}
			api.GetYiMiaoPlan(JsonUtil.returnData(map) ,MD5Util.MD5(app.getLoginUserInfo().getUserID()+Contst.md5Key), PlanYimiaoFragment.this, GET_YIMIAO_LIST, false);
		}
	}
	
	 /**
	  * The time parts of these patterns are literal text: parse keeps only the date, giving
	  * midnight, and dateformat12.format always writes " 12:00:00".
	  */
	 SimpleDateFormat dateformat12 = new SimpleDateFormat("yyyy-MM-dd 12:00:00");
	 SimpleDateFormat dateformat01 = new SimpleDateFormat("yyyy-MM-dd 0:0:1");
	 /**
	  * VaccineLog IDs of entries whose date has already passed, gathered on each run.
	  */
	 ArrayList<String> arrayPlanIdByLimit = new ArrayList<String>();
	 /**
	  * Maps an age in months, as a string, to the VaccineLog IDs kept for that age, and
	  * tuichiYimiao uses it to delay a whole group.
	  */
	 HashMap<String, ArrayList<String>> arrayPlanMonthNums = new HashMap<String, ArrayList<String>>();
	 /**
	  * Snapshot of the list before filtering, so planList can be rebuilt while the loop reads from
	  * this copy.
	  */
	 ArrayList<Yimiao> arrayPlan = new ArrayList<Yimiao>();
	 void planNotifyAndChangeState(){
		 Date dateStart = new Date();
		 long lastNotifyDate = 0;
	    	boolean isExistsPutOffDate;
	    	try {
				// Counts from the birthday only when it is longer than 11 characters, and
				// otherwise from the current moment.
				if (app.getLoginUserInfo().getBirthday() != null && app.getLoginUserInfo().getBirthday().length()>11){
					dateStart = dateformat12.parse(app.getLoginUserInfo().getBirthday().substring(0, 10) + " 12:00:00");
				}
				// Formatting and reparsing the current time gives today's midnight, the cut-off
				// for past entries.
				lastNotifyDate = dateformat01.parse(dateformat01.format(new Date())).getTime();
			} catch (ParseException e2) {
				e2.printStackTrace();
	    	}
			Calendar cal = Calendar.getInstance();
			int notifyId = -1;
			// Clears the earlier alerts before new ones are set, so each run starts from a fresh
			// set.
			app.cancelAlertTime(0, 2);
			int count = planList.size();
			arrayPlan.clear();
			arrayPlan.addAll(planList);
			planList.clear();
			arrayPlanIdByLimit.clear();
			arrayPlanMonthNums.clear();
			for (int i = 0; i < count; i++) {
				Yimiao dic = arrayPlan.get(i);
				int age = dic.getAge();
				cal.setTime(dateStart);
				cal.add(Calendar.MONTH, age);
				Date datePlan = cal.getTime();
				// Any DelayTime not starting with the "1900-01-01" marker counts as a delay, and
				// an unparsable one is caught and leaves the computed date in place.
				isExistsPutOffDate = true;
				if(dic.getDelayTime().length() > 10 && dic.getDelayTime().substring(0, 10).equals("1900-01-01"))//非延期
					isExistsPutOffDate = false;
				ArrayList<String> arr = arrayPlanMonthNums.get(""+dic.getAge());
				// Only the first kept entry of each age decides the date and sets alerts, and
				// later entries of that age just join the group. A past entry is never added to
				// the map, so the next entry of that age is checked again.
				if(arr == null || arr.size() == 0){
					arr = new ArrayList<String>();
					if(isExistsPutOffDate){
						try {
							datePlan = dateformat12.parse(dic.getDelayTime());
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					// Entries dated before today are dropped from the list and collected for the
					// status update below.
					if(datePlan.getTime() < lastNotifyDate){
						arrayPlanIdByLimit.add(dic.getVaccineLog());
						continue;
					}else{
						// remind on the planned day and three days before it
						notifyId++;
						// Alert IDs start at 100 and rise by two per age group, so the first group
						// gets 100 for the planned day and 101 for three days earlier, and the
						// next gets 102 and 103.
						app.setAlertTime(datePlan.getTime(),notifyId+100,2);
						cal.setTime(datePlan);
						cal.add(Calendar.DAY_OF_MONTH, -3);
						datePlan = cal.getTime();
						notifyId++;
						app.setAlertTime(datePlan.getTime(),notifyId+100,2);
					}
				}
				arr.add(dic.getVaccineLog());
				arrayPlanMonthNums.put(""+dic.getAge(), arr);
				planList.add(dic);
			}
			// notifyId + 1 is the number of alerts set, so it is 0 when none were set and twice
			// the number of groups otherwise.
			app.spf.edit().putInt("size_yimiao", notifyId+1).commit();
			app.lastUpdateYimiaoPlanTime = new Date().getTime();
			app.spf.edit().putLong("lastUpdateYimiaoPlanTime", app.lastUpdateYimiaoPlanTime).commit();
			myHandler.sendEmptyMessage(1);
			// Sends the comma-joined IDs of past entries with IsPass "1". With IDs "a", "b" and
			// "c" the text is "a,b,c", with no trailing comma.
			if(arrayPlanIdByLimit.size() > 0){
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < arrayPlanIdByLimit.size(); i++) {
					buffer.append(arrayPlanIdByLimit.get(i));
					if(i < arrayPlanIdByLimit.size() - 1)
						buffer.append(",");
				}
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("UserID", app.getLoginUserInfo().getUserID());
				map.put("StrVaccineLog", buffer.toString());
				map.put("IsPass", "1");
	    		api.UpdateYiMiaoPlan(JsonUtil.returnData(map) ,MD5Util.MD5(app.getLoginUserInfo().getUserID()+Contst.md5Key), PlanYimiaoFragment.this, UpdateVaccine_state, false);
			}
	 }
	
	/**
	 * Row index into planList, which after filtering matches the rows shown by the adapter.
	 */
	int currSelectIndexRow;
	public void showWeightDialog() {
		  // Ten choices, labelled 1 to 10 followed by the "days" string.
		  String[] str = new String[10];
	      for (int i = 0; i < 10;i++ ) {
	    	  str[i] = (i + 1) + getResources().getString(R.string.days);
	      }
	      new AlertDialog.Builder(getActivity()).setItems(str, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                // The dialog index starts at 0, so adding one gives a delay of 1 to 10 days.
	                tuichiYimiao(which+1);
	            }
	        }).setNegativeButton(getResources().getString(R.string.dialog_cancel), null).show();
	 }
	
	void tuichiYimiao(int day){
		Yimiao dic = planList.get(currSelectIndexRow);
		ArrayList<String> arr = arrayPlanMonthNums.get(""+dic.getAge());
		Date dateStart = new Date();
    	try {
			if (app.getLoginUserInfo().getBirthday() != null && app.getLoginUserInfo().getBirthday().length()>11){
				dateStart = dateformat12.parse(app.getLoginUserInfo().getBirthday().substring(0, 10) + " 12:00:00");
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
    	}
    	Calendar cal = Calendar.getInstance();
		cal.setTime(dateStart);
		// The new date is counted from the original planned date, birthday plus age in months, not
		// from any earlier delay. For example, age 4 with a 3 day choice gives birthday + 4 months
		// + 3 days.
		cal.add(Calendar.MONTH, dic.getAge());
		cal.add(Calendar.DAY_OF_MONTH, day);
		Date datePlan = cal.getTime();
		final String delayTime = dateformat12.format(datePlan);
		// Nothing is sent when this age has no group in arrayPlanMonthNums.
		if(arr != null && arr.size() > 0){
		    for (int i = 0;i<planList.size();i++) {
		    	// Every row with the same age gets the new delay text locally, matching the group
		    	// sent to the server.
		    	if(planList.get(i).getAge() == dic.getAge()){
		    		Yimiao yimiao = planList.get(i);
		    		yimiao.setDelayTime(delayTime);
		    	}
		    }
		    
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < arr.size(); i++) {
			   sb.append(arr.get(i));
			   if(i < arr.size()-1)
				   sb.append(",");
			}
			
		    HashMap<String, String> map = new HashMap<String, String>();
		    map.put("UserID", app.getLoginUserInfo().getUserID());
		    map.put("StrVaccineLog", sb.toString());
		    map.put("DelayTime", delayTime);
		    map.put("IsPass", "2");
    		// IsPass "2" goes with the delay, and the reply tag UpdateVaccine_time makes refresh
    		// redraw the list.
    		api.UpdateYiMiaoPlan(JsonUtil.returnData(map) ,MD5Util.MD5(app.getLoginUserInfo().getUserID()+Contst.md5Key), PlanYimiaoFragment.this, UpdateVaccine_time, true);
		}
	}
}
