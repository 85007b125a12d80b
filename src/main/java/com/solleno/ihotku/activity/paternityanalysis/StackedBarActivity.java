/*
 * Shows a two-series statistics chart with day, week and month modes, filled from server
 * statistics requests and a star rating taken from the launching intent. onCreate works out the
 * default query ranges (today, the current Monday-to-Sunday week, the current calendar month),
 * builds the week list for the week picker and requests the day statistics. Each response comes
 * back through refresh with its request code, is parsed into dayPlanList/dayFeedList, weekList or
 * monthList, and then onChanged redraws the chart for whichever mode `tag` currently holds. Tab
 * buttons and the date label change `tag` and the stored range strings before re-requesting, and
 * the share button saves a window screenshot for a share dialog.
 */
package com.solleno.ihotku.activity.paternityanalysis;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.paternityanalysis.view.SplineChart01View;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.common.BaseFragmentActivity;
import com.solleno.ihotku.entity.DayInfo;
import com.solleno.ihotku.entity.MonthInfo;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xclcharts.chart.PointD;

/**
 * 胎动分析
 */
@SuppressLint("SimpleDateFormat") public class StackedBarActivity extends BaseFragmentActivity implements SeekBar.OnSeekBarChangeListener
		,View.OnClickListener {

	/**
	 * Chart view redrawn through refreshView with the x labels, series A, series B, the y-axis
	 * maximum, the y-axis step and the largest x value.
	 */
	private SplineChart01View mChart;
	
	//周选择列表向过去延伸的周数
	private static final int BEFORE_AFTER_WEEK_NUMS = 1000;
	
	/**
	 * Calendar-style fields where month is zero-based; they seed the day and month date pickers,
	 * and month gets +1 wherever it is printed.
	 */
	private int year,month,day;
	public static final int[] VORDIPLOM_COLORS = {
		Color.rgb(255, 235, 205),
		Color.rgb(255, 235, 205),
		Color.rgb(255, 235, 205),
		Color.rgb(255, 235, 205),
		Color.rgb(255, 235, 205)
		};
   /**
    * Week choices shown by the week picker as "yyyy-MM-dd~yyyy-MM-dd": index 0 is the current
    * Monday-to-Sunday week and index i is the week i weeks earlier, so the array holds 1001
    * entries.
    */
   String [] arrWeeks;
		
   	/**
   	 * Shared, mutable calendar reused for the onCreate range arithmetic and again by the month
   	 * picker callback, so its time is whatever the last user set.
   	 */
   	Calendar calendar ; 
	
	 private TextView txtDescription ;
	
	 private Button btn_day;

	 private Button btn_month;
	
	 private Button btn_week;
	 
	 private Button btn_share;
	 
	 private ImageView iv_star1;
	 
	 private ImageView iv_star2;
	 
	 private ImageView iv_star3;
	 
	 private ImageView iv_star4;
	 
	 private ImageView iv_star5;
	
	 /**
	  * Built with "%d-%d-%d" and no zero padding, so the third month and fifth day give "-3-5"
	  * after the year.
	  */
	 private String curDayCondition; //当前要查询的天的条件
	 
	 /**
	  * Set from the Monday computed in onCreate or from the first half of a chosen arrWeeks entry.
	  */
	 private String curWeekConditionStart;  //当前要查询的周的开始
	 private String curWeekConditionEnd;    //当前要查询的周的结束
	 
	 /**
	  * Always ends in "-01"; the label shows it with those last three characters cut off, leaving
	  * year and month.
	  */
	 private String curMonthConditionStart; //当前要查询的月份条件
	 private String curMonthConditionEnd; //当前要查询的月份条件
	 
	 UserAPI api = new UserAPI();
	 
	 ArrayList<DayInfo> dayList = new ArrayList<DayInfo>();

	 /**
	  * Filled only by the WEEK_STAT response and read by onChanged in week mode.
	  */
	 ArrayList<MonthInfo> weekList = new ArrayList<MonthInfo>();
	 
	 /**
	  * Filled only by the MONTH_STAT response and read by onChanged in month mode.
	  */
	 ArrayList<MonthInfo> monthList = new ArrayList<MonthInfo>();
	 
	/**
	 * Request codes passed with each API call; refresh switches on the code it receives as
	 * param[0].
	 */
	private  static final int DAY_STAT = 100;
	
	private  static final int MONTH_STAT = 101;
	
	private  static final int WEEK_STAT = 102;
	
	/**
	 * Chart mode: "day" and "week" are matched explicitly, and any other value (set to "month" by
	 * the month tab) falls into the month branch of onChanged and of the date-label click.
	 */
	private String tag = "day"; //天
	
	/**
	 * Views must be looked up before initListener registers on them, and the chart is first drawn
	 * from the still-empty lists with the day-mode axis (300 max, step 75, x max 10).
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		setContentView(R.layout.activity_barchart);
		initView();
		initListener();
		
		mChart = (SplineChart01View) this.findViewById(R.id.chart1);
		mChart.refreshView(xtitle,charDataSetA,charDataSetB,300,75,10);

		 calendar = Calendar.getInstance();
		 year = calendar.get(Calendar.YEAR);
		 month = calendar.get(Calendar.MONTH);
		 day = calendar.get(Calendar.DAY_OF_MONTH);
		 
		 // Month is stored zero-based, hence the +1 for the query string.
		 curDayCondition = String.format("%d-%d-%d",year,month + 1,day);//默认为当天
		 txtDescription.setText(curDayCondition);
		 
		 // Sent before the week and month ranges are computed; the response arrives later through
		 // refresh and is drawn in day mode, the initial tag.
		 getDayApi(); //天
		
		//计算星期
	     SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");

         calendar.setTime(new Date ());
         int time_diff;
         // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
         int todayWeek = calendar.get(Calendar.DAY_OF_WEEK);  //得到今日是星期几的星期值。
         todayWeek--; // 7(sat),1(sun),2(mon),3(tue),... 变为 6(sat),0(sun),1(mon),2(tue),...
         
         
         //如果今天是星期一，刚好是本周的头一天，不需移动。
         //否则移动到本周的星期一（星期日时退回六天）
         time_diff =    todayWeek == 0 ? -6 :  -(todayWeek-1) ;
        
         // Worked case: on a Wednesday DAY_OF_WEEK is 4, todayWeek becomes 3 and time_diff is -2,
         // landing on Monday; on Sunday todayWeek is 0 and the -6 steps back to the previous
         // Monday, so the week always runs Monday to Sunday.
         calendar.add(Calendar.DAY_OF_MONTH,time_diff );
         // The calendar now holds Monday, which is also kept as a Date to seed the week list.
         curWeekConditionStart = dateformat.format(calendar.getTime());
         
         //本周的开始日期
         Date currentDateStart = (calendar.getTime());
         
         calendar.add(Calendar.DAY_OF_MONTH,6); //增加六天的时间值，则可计算本周的结束日期。
         
         // Sunday of the same week, six days after the Monday above.
         curWeekConditionEnd = dateformat.format(calendar.getTime());

         Date currentDateEnd = (calendar.getTime());
         
         
         /**当月第一天和最后一天的日期，
          * 最后一天用Calendar的getActualMaximum(int field)方法取得。
          */
		//设定当前时间
        calendar.setTime(new Date());
        //取得当月天数

        int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH); 
        
		// The local `day` declared above shadows the field and holds the month's length, so a
		// 30-day month ends the range at "-30" while the field keeps today's day for the pickers.
		curMonthConditionStart = String.format(
				"%02d-%02d-01",calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH) + 1);
		
		curMonthConditionEnd = String.format(
				"%02d-%02d-%02d",calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH) + 1,day);
	         
	        
	        // One slot for the current week plus BEFORE_AFTER_WEEK_NUMS past weeks.
	        arrWeeks = new String[BEFORE_AFTER_WEEK_NUMS+1];
	        arrWeeks[0] = String.format("%s~%s", 
	        		dateformat.format(currentDateStart),
	        		dateformat.format(currentDateEnd));
	        
	        
	        // Each pass moves both ends back seven days from the previous pass, so iteration i
	        // fills arrWeeks[i+1] with the week i+1 weeks before the current one.
	        for(int i = 0 ; i<BEFORE_AFTER_WEEK_NUMS ; i++) { //向过去延伸
    
	        	calendar.setTime(currentDateStart);
	            calendar.add(Calendar.DAY_OF_MONTH, -7);
	            
             //每次向前延伸七天
	            currentDateStart = (calendar.getTime());
	            calendar.setTime(currentDateEnd); //要把值从新设置为当前
	            calendar.add(Calendar.DAY_OF_MONTH, -7);
	            currentDateEnd = (calendar.getTime());

	           arrWeeks[i+1] = String.format("%s~%s", 
		        		dateformat.format(currentDateStart),
		        		dateformat.format(currentDateEnd));
	             
	        }
		 
		 bindStar();
		 
	}
	/**
	 * Maps the "d_per" intent extra (0 when absent) to five star images: above 0.9 all five use
	 * star_1, above 0.7 up to 0.9 four, above 0.5 up to 0.7 three, and anything else, including 0,
	 * shows all star_2; a value of 0.8 therefore lights four stars.
	 */
	public void bindStar(){
		Intent intent = getIntent();
		double d_per = intent.getDoubleExtra("d_per", 0);
	if(d_per>0.9){
		  iv_star1.setBackgroundResource(R.drawable.star_1);
		  iv_star2.setBackgroundResource(R.drawable.star_1);
		  iv_star3.setBackgroundResource(R.drawable.star_1);
		  iv_star4.setBackgroundResource(R.drawable.star_1);
		  iv_star5.setBackgroundResource(R.drawable.star_1);
	}else if(d_per>0.7&&d_per<=0.9){
		  iv_star1.setBackgroundResource(R.drawable.star_1);
		  iv_star2.setBackgroundResource(R.drawable.star_1);
		  iv_star3.setBackgroundResource(R.drawable.star_1);
		  iv_star4.setBackgroundResource(R.drawable.star_1);
		  iv_star5.setBackgroundResource(R.drawable.star_2);
	}else if(d_per>0.5&&d_per<=0.7){
		  iv_star1.setBackgroundResource(R.drawable.star_1);
		  iv_star2.setBackgroundResource(R.drawable.star_1);
		  iv_star3.setBackgroundResource(R.drawable.star_1);
		  iv_star4.setBackgroundResource(R.drawable.star_2);
		  iv_star5.setBackgroundResource(R.drawable.star_2);
	}else{
		  iv_star1.setBackgroundResource(R.drawable.star_2);
		  iv_star2.setBackgroundResource(R.drawable.star_2);
		  iv_star3.setBackgroundResource(R.drawable.star_2);
		  iv_star4.setBackgroundResource(R.drawable.star_2);
		  iv_star5.setBackgroundResource(R.drawable.star_2);
	}
	}
	
	
/**--------------------------服务器接口 */
	//天
	public void getDayApi() {
		// Request body for one day: the logged-in user's ID, Type "day" and curDayCondition,
		// serialized by JsonUtil and sent with DAY_STAT so refresh can route the reply.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("UserID", app.getLoginUserInfo().getUserID());
		map.put("Type", "day");
		map.put("CountDate", curDayCondition);
		api.StatDataDay(JsonUtil.returnData(map), this, DAY_STAT);
	}

	//月
	public void getMonthApi() {
		// Same shape as the day request but with a start and end date covering the selected
		// calendar month.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("UserID", app.getLoginUserInfo().getUserID());
		map.put("Type", "month");
		map.put("CountStartDate", curMonthConditionStart);
		map.put("CountEndDate", curMonthConditionEnd);
		api.StatDataMonth(JsonUtil.returnData(map), this, MONTH_STAT);
	}

	//周
	public void getWeekApi() {
		// Sends the stored Monday and Sunday of the selected week with WEEK_STAT.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("UserID", app.getLoginUserInfo().getUserID());
		map.put("Type", "week");
		map.put("CountStartDate", curWeekConditionStart);
		map.put("CountEndDate", curWeekConditionEnd);
		
		api.StatDataWeek(JsonUtil.returnData(map), this, WEEK_STAT);
	}
	
	
	/**
	 * The inherited title_txt and button_left are used right after super.initView(); the back
	 * button shares this activity's onClick.
	 */
	@Override
	public void initView() {
		super.initView();
		title_txt.setText(getResources().getString(R.string.index_paternityanalysis));
		button_left.setOnClickListener(this);
		
		// This label both shows the current range and opens the mode's picker when tapped.
		txtDescription = (TextView)this.findViewById(R.id.textView1);
		
		btn_day = (Button)this.findViewById(R.id.btn_day);
		btn_week = (Button)this.findViewById(R.id.btn_week);
		btn_month = (Button)this.findViewById(R.id.btn_month);
		 
		 iv_star1 = (ImageView)findViewById(R.id.iv_star1);
		 iv_star2= (ImageView)findViewById(R.id.iv_star2);
		 iv_star3 = (ImageView)findViewById(R.id.iv_star3);
		 iv_star4 = (ImageView)findViewById(R.id.iv_star4);
		 iv_star5 = (ImageView)findViewById(R.id.iv_star5);
		btn_share = (Button)this.findViewById(R.id.btn_share);
	}

	/**
	 * Every registered view, including the back button set in initView, is dispatched by id in
	 * onClick.
	 */
	@Override
	public void initListener() {
		
		txtDescription.setOnClickListener(this);
		btn_day.setOnClickListener(this);
		btn_week.setOnClickListener(this);
		btn_month.setOnClickListener(this);
		btn_share.setOnClickListener(this);
	}
	

	
	/**
	 * param[0] is the request code and param[1] the response text; each branch parses only a
	 * String response, and onChanged runs after every call whatever the code, redrawing for the
	 * current tag rather than for the code that just answered.
	 */
	@Override
	public void refresh(Object... param) {
		super.refresh(param);
		int falg = (Integer) param[0];
		switch (falg) {
		case DAY_STAT: {
			if (param.length > 0 && param[1] != null	&& param[1] instanceof String) {
				String data = param[1].toString();
				
				// Both day lists are emptied before parsing, so a failed or empty response leaves
				// the day chart with nothing to plot.
				dayPlanList.clear();
				dayFeedList.clear();
				try {
					JSONObject mainObj = new JSONObject(data);
					String res = mainObj.optString("res");
					// Any res other than "0" counts as data, including a missing key, for which
					// optString returns an empty string.
					if (!"0".equals(res)) {
					
						// 构造Array对象
						JSONArray contentArray = mainObj.optJSONArray("content");
						if (contentArray != null) {
							for (int i = 0; i < contentArray.length(); i++) {
								JSONObject contentObj = contentArray.getJSONObject(i);
								DayInfo day = new DayInfo();
								day.setCountId(contentObj.optString("CountID"));
								day.setUserID(contentObj.optString("UserId"));
								day.setCountDate(contentObj.optString("CountDate"));
								day.setPlayOrDrinkID(contentObj.optString("PlayOrDrinkID"));
								day.setPlayOrDrinkValue(contentObj.optString("PlayOrDrinkValue"));
								day.setPlayOrDrinkTime(contentObj.optString("PlayOrDrinkTime"));
								day.setADDTime(contentObj.optString("ADDTime"));
								day.setCountType(contentObj.optString("CountType"));
								
								//按类型分开
								if("0".equals(day.getCountType())){
									dayPlanList.add(day);
								}else{
									dayFeedList.add(day);
								}
								
							}
						}
					}
				} catch (Exception e) {
					// Entries parsed before the exception stay in the list and are still drawn by
					// onChanged.
					Util.toastInfo(this, getResources().getString(R.string.net_server_exception_hint));
				}

			}
		}
		break;
		// Month rows carry StartDate and EndDate, which onChanged turns into the x labels, plus
		// FeedValue and PlayTotal for the two series.
		case MONTH_STAT: {
			if (param.length > 0 && param[1] != null	&& param[1] instanceof String) {
				String data = param[1].toString();
				monthList.clear();
				
				try {
					JSONObject mainObj = new JSONObject(data);
					String res = mainObj.optString("res");
					if (!"0".equals(res)) {
					
						// 构造Array对象
						JSONArray contentArray = mainObj.optJSONArray("content");
						if (contentArray != null) {
							for (int i = 0; i < contentArray.length(); i++) {
								JSONObject contentObj = contentArray.getJSONObject(i);
								MonthInfo info = new MonthInfo();
								info.setCLWTD(contentObj.optString("CLWID"));
								info.setUserID(contentObj.optString("UserID"));
								info.setWeek(contentObj.optString("Week"));
								info.setWeekNum(contentObj.optString("WeekNum"));
								info.setStartDate(contentObj.optString("StartDate"));
								info.setEndDate(contentObj.optString("EndDate"));
								info.setPlayTotal(contentObj.optString("PlayTotal"));
								info.setFeedValue(contentObj.optString("FeedValue"));
								info.setAddTime(contentObj.optString("AddTime"));

								monthList.add(info);
								
							}
						}
						
					}
				} catch (Exception e) {
					Util.toastInfo(this, getResources().getString(R.string.net_server_exception_hint));
				}
			
			}
		}
		break;
		// Week rows use the weekday name in Week for their labels and carry ThisDate instead of a
		// start/end pair.
		case WEEK_STAT: {
			if (param.length > 0 && param[1] != null	&& param[1] instanceof String) {
				String data = param[1].toString();
				weekList.clear();
				
				try {
					JSONObject mainObj = new JSONObject(data);
					String res = mainObj.optString("res");
					if (!"0".equals(res)) {
					
						// 构造Array对象
						JSONArray contentArray = mainObj.optJSONArray("content");
						if (contentArray != null) {
							for (int i = 0; i < contentArray.length(); i++) {
								JSONObject contentObj = contentArray.getJSONObject(i);
								MonthInfo info = new MonthInfo();
								info.setCLWTD(contentObj.optString("CLWID"));
								info.setUserID(contentObj.optString("UserID"));
								info.setWeek(contentObj.optString("Week"));
								info.setThisDate(contentObj.optString("ThisDate"));
								info.setPlayTotal(contentObj.optString("PlayTotal"));
								info.setFeedValue(contentObj.optString("FeedValue"));
								info.setAddTime(contentObj.optString("AddTime"));

								weekList.add(info);
								
							}
						}
						
					}
				} catch (Exception e) {
					Util.toastInfo(this, getResources().getString(R.string.net_server_exception_hint));
				}
			}
		}
		break;
		}

		onChanged();
	}
	
	
	/**
	 * Day entries whose CountType is "0"; parsed in refresh, plotted as series B.
	 */
	ArrayList<DayInfo> dayPlanList = new ArrayList<DayInfo>();
	
	ArrayList<DayInfo> dayFeedList = new ArrayList<DayInfo>();
	
	
	/**
	 * X-axis labels, one per plotted index; day mode adds an empty label per point.
	 */
	List<String> xtitle = new ArrayList<String>();
	
	/**
	 * Drops the first five characters, turning "yyyy-MM-dd" into "MM-dd"; input shorter than five
	 * characters makes substring throw.
	 */
	public String format(String s) {
		return s.substring(5);
	}
	/**
	 * Series A holds feed values (FeedValue or dayFeedList); series B holds PlayTotal or
	 * dayPlanList values.
	 */
	List<PointD> charDataSetA = new ArrayList<PointD>();
	List<PointD> charDataSetB = new ArrayList<PointD>();
	/**
	 * Trimmed PlayOrDrinkTime to index as a string, rebuilt on each onChanged call.
	 */
	Map<String, String> time_and_index = new HashMap<String, String>();
	/**
	 * Lets each opened date picker apply only its first onDateSet call; reset every time the label
	 * is tapped.
	 */
	boolean dateSetHandled = false;

 /**
  * Rebuilds labels and both series from the list for the current tag, then pushes them to the
  * chart with fixed axes: day 300 with step 75, week 4000 with step 1000, month 30000 with step
  * 7500; xMaxValue is the point count minus one, which is -1 when the list is empty.
  */
 public void onChanged(){
		int planList = dayPlanList.size();
		int feedList = dayFeedList.size();

		int axisMax = 0;
		int axisStep = 0;
		int xMaxValue = 0;
		
		// The longer of the two day lists sets how many x positions day mode draws.
		int maxlist_count = planList;
		if(maxlist_count<feedList){
			maxlist_count = feedList;
		}
		
		
		xtitle.clear();
		charDataSetA.clear();
		charDataSetB.clear();
		time_and_index.clear();
		
		if("day".equals(tag)){
			axisMax = 300;
			axisStep = 75;
			xMaxValue = maxlist_count -1 ;
			double planA = 0;
			double planB = 0;
			String f_time = "";
			String p_time = "";
			// In day mode the loop runs to the length of the longer list. Feed entries are plotted
			// in series A and plan entries in series B, each up to its own list's length. Each x
			// position is the entry's index, looked up through its trimmed PlayOrDrinkTime.
			for(int i=0;i<maxlist_count;i++){
			   if(i<feedList){
					f_time = dayFeedList.get(i).getPlayOrDrinkTime();
					// Feed and plan entries at the same i both store i, so the lookup below always
					// yields the current index.
					time_and_index.put(f_time.trim(), i+"");
				}
				if(i<planList){
					p_time = dayPlanList.get(i).getPlayOrDrinkTime();
					time_and_index.put(p_time.trim(), i+"");
				}
				
				xtitle.add("");
				planA = 0;
				planB = 0;
				
				if(i<feedList){
					// PlayOrDrinkValue must parse as a number; parseDouble throws otherwise and
					// onChanged has no catch around it.
					planA = Double.parseDouble(dayFeedList.get(i).getPlayOrDrinkValue());
					charDataSetA.add(new PointD(Integer.parseInt(time_and_index.get(f_time.trim())), planA));
				}
				if(i<planList){
					planB = Double.parseDouble(dayPlanList.get(i).getPlayOrDrinkValue());
					charDataSetB.add(new PointD(Integer.parseInt(time_and_index.get(p_time.trim())), planB));
				} else if(i>=feedList){
					charDataSetA.add(new PointD(i, planA));
					charDataSetB.add(new PointD(i, planB));
				 
				}
			}
		} else if("week".equals(tag)) {
			// Weekly points use their position in weekList as x, FeedValue as series A and
			// PlayTotal as series B.
			axisMax =4000;
			axisStep =1000;
			xMaxValue = weekList.size() -1 ;
			for(int i=0;i<weekList.size();i++){
				String a1 = weekList.get(i).getWeek();
		       /**将汉字星期置换成汉字周*/
				xtitle.add(a1.replace("星期", "周"));
				
				charDataSetA.add(new PointD(i,Double.parseDouble( weekList.get(i).getFeedValue())));
				charDataSetB.add(new PointD(i,Double.parseDouble( weekList.get(i).getPlayTotal())));
				
			}
			
		} else {
			axisMax =30000;
			axisStep =7500;
			xMaxValue = monthList.size() -1 ;
			for(int i=0;i<monthList.size();i++){
				// The part before the first space is the date; after format and the dash
				// replacement a label reads "MM.dd~MM.dd".
				String start_date = monthList.get(i).getStartDate().split(" ")[0];
				String end_date = monthList.get(i).getEndDate().split(" ")[0];
				xtitle.add(format(start_date).replace("-", ".") +"~"+format(end_date).replace("-", "."));
				charDataSetA.add(new PointD(i, Double.parseDouble(monthList.get(i).getFeedValue())));
				charDataSetB.add(new PointD(i, Double.parseDouble(monthList.get(i).getPlayTotal())));
			}
		}
		
		// Runs even when the lists are empty, clearing the chart to the axis for the current mode.
		mChart.refreshView(xtitle,charDataSetA,charDataSetB,axisMax,axisStep,xMaxValue);
	}

	/**
	 * The activity is declared a SeekBar listener, but these callbacks do nothing.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * Tab buttons switch the mode, restore that mode's stored range in the label, highlight only
	 * the pressed tab and re-request; the stored ranges survive tab switches, so an earlier picker
	 * choice is requested again.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		
			
			case R.id.title_Left: 	
				finish();
				break;
			case R.id.btn_share:
				showShare();
				break;
			 case R.id.btn_day: //天
				    tag = "day";
				    txtDescription.setText(curDayCondition);
				    btn_day.setBackgroundResource(R.drawable.tab);
					btn_week.setBackgroundColor(Color.TRANSPARENT);
					btn_month.setBackgroundColor(Color.TRANSPARENT);
					getDayApi();
				
					break;
			 case R.id.btn_week: //周
				    tag="week";
				    txtDescription.setText(curWeekConditionStart + "~"+ curWeekConditionEnd);
				    btn_week.setBackgroundResource(R.drawable.tab);
					btn_day.setBackgroundColor(Color.TRANSPARENT);
					btn_month.setBackgroundColor(Color.TRANSPARENT);
					
					getWeekApi();
					break;
			 case R.id.btn_month: //月
				    tag = "month";
				    // Cutting the trailing "-01" leaves "yyyy-MM".
				    txtDescription.setText(curMonthConditionStart.substring(0,curMonthConditionStart.length()-3));
				    
				    btn_month.setBackgroundResource(R.drawable.tab);
				    btn_week.setBackgroundColor(Color.TRANSPARENT);
					btn_day.setBackgroundColor(Color.TRANSPARENT);
					getMonthApi();
					break;
			// Opens a picker matching the mode; each picker updates the stored range, the label
			// and then re-requests the data.
			case R.id.textView1: 
				     dateSetHandled = false;
					if("day".equals(tag)){
				     // Seeded from the year, month and day fields, which the callback updates, so
				     // the next opening starts at the last chosen date.
				     DatePickerDialog datepicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
							
							@Override
							public void onDateSet(DatePicker arg0, int year1, int monthOfYear, int dayOfMonth) {
							
								if(!dateSetHandled){
								dateSetHandled = true;
								
							     StackedBarActivity.this.year = year1;
								 StackedBarActivity.this.month = monthOfYear;
								 StackedBarActivity.this.day = dayOfMonth;
								 
								 StackedBarActivity.this.curDayCondition = String.format("%d-%d-%d",StackedBarActivity.this.year,StackedBarActivity.this.month + 1,StackedBarActivity.this.day);
								 StackedBarActivity.this.txtDescription.setText(StackedBarActivity.this.curDayCondition );
								 
								 getDayApi();
								 
								}
							}
						},year,month,day);
				     
				      // The dialog cannot be dismissed by back or an outside tap.
				      datepicker.setCancelable(false);
				     
						   datepicker.show();
				     
					}else if("week".equals(tag)){
						
					// Selecting an entry splits it on "~" into the stored week start and end, then
					// re-requests the week data.
					AlertDialog weekPicker = new AlertDialog.Builder(this)
				    .setTitle("Please select")
				    .setItems(arrWeeks, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            	String[] date = arrWeeks[which].split("~");
							    StackedBarActivity.this.curWeekConditionStart = date[0];
							    StackedBarActivity.this.curWeekConditionEnd = date[1];
							    StackedBarActivity.this.txtDescription.setText(StackedBarActivity.this.curWeekConditionStart + "~"+ StackedBarActivity.this.curWeekConditionEnd);
				            
							    StackedBarActivity.this.getWeekApi();
				        }
				    })
				    .create();
							
				    weekPicker.setCancelable(false);
					weekPicker.show();
						
					}else{
					  // Also seeded from the day fields, which this callback leaves unchanged;
					  // only the month range strings and the shared calendar are updated.
					  DatePickerDialog datepicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker arg0, int year1, int monthOfYear, int dayOfMonth) {
						if(!dateSetHandled){
						  dateSetHandled = true;
							//设置当前时间
							
							 SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
						     try {
						    //将字符串类型时间转换为Data类型
								calendar.setTime(dateformat.parse(String.format("%d-%d-%d",year1,monthOfYear + 1,dayOfMonth))) ;
							} catch (ParseException e) {
								e.printStackTrace();
							}
							//取得当月天数
				            int day=calendar.getActualMaximum(Calendar.DAY_OF_MONTH);  
					   	  StackedBarActivity.this.curMonthConditionStart = String.format(
				   				"%02d-%02d-01",calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH) + 1);
				   		  StackedBarActivity.this.curMonthConditionEnd = String.format(
				   				"%02d-%02d-%02d",calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH) + 1,day);
				   		  StackedBarActivity.this.txtDescription.setText(StackedBarActivity.this.curMonthConditionStart.substring(0,StackedBarActivity.this.curMonthConditionStart.length()-3));
						   	getMonthApi();
					 	 }
						}
					},year,month,day);
					  datepicker.setCancelable(false);
					  
					  datepicker.show();
					  
						
					  //隐藏日的选择，只留年月
					  DatePicker dp = findDatePicker((ViewGroup) datepicker.getWindow().getDecorView());
					  if (dp != null) {
					        ((ViewGroup)((ViewGroup)dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
					  }
					  
					}
			              				
		}
	}
	 
	 /**
	  * Depth-first search returning the first DatePicker found under the group, or null when none
	  * exists or the group is null.
	  */
	 private DatePicker findDatePicker(ViewGroup group) {  
    if (group != null) {  
        for (int i = 0, j = group.getChildCount(); i < j; i++) {  
            View child = group.getChildAt(i);
            if (child instanceof DatePicker) {  
                return (DatePicker) child;  
            } else if (child instanceof ViewGroup) {  
                DatePicker result = findDatePicker((ViewGroup) child);  
                if (result != null)  
                    return result;  
            }  
        }  
    }  
    return null;  
}  

	@Override
	public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
		
	}
	
	
	
	// 分享
	private void showShare() {
		// The screenshot file is named "title" plus the current epoch milliseconds with JPEG
		// quality 50; the path is null when saving failed.
		String str = saveToGallery(
				"title" + (new Date().getTime()),50);
		
		// The SDK is initialized before the share dialog is built and shown.
		ShareSDK.initSDK(this);
		// 分享
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		// title标题，在印象笔记、邮箱、信息、微信（包括好友、朋友圈和收藏）、
		// 人人网和QQ空间使用
		oks.setTitle(getString(R.string.share));
		// titleUrl是标题的网络链接，仅在Linked-in,QQ和QQ空间使用
		oks.setTitleUrl("http://www.app-site.example");
		// text是分享文本，所有平台都需要这个字段
		oks.setText(getString(R.string.themeName));
				//imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
			 oks.setImagePath(str);
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用
		oks.setComment("");
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(getString(R.string.themeName));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl("http://www.app-site.example");

		// 启动分享GUI
		oks.show(this);
	}
	
	/**
	 * Writes the current window as a JPEG into the external storage DCIM folder, creating it when
	 * absent, and returns the file path, which has no extension; a quality outside 0..100, such as
	 * 150, is replaced by 50.
	 */
	public String saveToGallery  (String fileName, int quality) {
		String filePath = "";
		   if(quality<0 || quality>100){
			   quality =50;
		   }
		   
		   File extBaseDir = Environment.getExternalStorageDirectory();
		   
		   File file = new File(extBaseDir.getAbsolutePath() + "/DCIM");
		   if(!file.exists()){
		    file.mkdirs();
		   }
		   filePath = file.getAbsolutePath()+"/"+ fileName ;
		   FileOutputStream out = null;
		   try {
		     out = new FileOutputStream(filePath);
		     WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int w = display.getWidth();
			int h = display.getHeight();
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		   
		    View decorview = this.getWindow().getDecorView();
		  
		    //截取当前窗口的内容
		    decorview.setDrawingCacheEnabled(true);
		    // The decor view's drawing cache is used as the screenshot after caching is enabled
		    // above.
		    Bitmap b = decorview.getDrawingCache();
		    b.compress(Bitmap.CompressFormat.JPEG, quality, out);
		    out.flush();
		    out.close();
		   } catch (Exception e) {
		    e.printStackTrace();
		    // No screenshot was written (or the drawing cache was null): the share goes without an
		    // image.
		    filePath = null;
		    try {
		      // Closes a stream opened before the failure; a close error here is ignored so the
		      // null path is still returned.
		      if (out != null) out.close();
		    } catch (IOException closeFailed) {
		    }
		   }
		   return filePath;
	}
	

}
