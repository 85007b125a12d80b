/*
 * Shows a cached science plan as a list of timed entries, lets the user switch entries on or off
 * one at a time or all at once, and submits the plan to the server. onCreate reads the master
 * switch from the application object, then getList loads the cached list and sets each entry's
 * progress icon type. The inner adapter draws planList and changes it when a row switch is tapped.
 * Confirming needs a connected Bluetooth device and posts the list as JSON with CREATE_PLAY as the
 * request code. refresh handles the reply and, only when the server returns its success text,
 * writes the plan to the device, caches it and closes.
 */
package com.solleno.ihotku.activity.nursingplan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***************************************************************************************
 * @desc ：科学计划编辑
 **************************************************************************************/
public class ScienceEditActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Request code passed to CreatPlay and matched in refresh, so the server reply can be told
	 * apart from other replies.
	 */
	private static final int CREATE_PLAY = 100;
	private ListView listView;
	private ScienceEditAdapter adapter;
	/**
	 * Shared by the activity and the adapter, which reads it directly, so each change must be
	 * followed by notifyDataSetChanged.
	 */
	ArrayList<PlanInfo> planList = new ArrayList<PlanInfo>();
	private Button btn_plan_switch;
	/**
	 * Working copy of the master switch. It is copied to app only after the server accepts the
	 * plan, so leaving another way keeps the stored value.
	 */
	private boolean science_switch_flag = true;
	UserAPI api = new UserAPI();

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.science_edit);

		initView();
		initListener();
		adapter = new ScienceEditAdapter(ScienceEditActivity.this);
		listView.setAdapter(adapter);

		// The switch state is kept on the application object, not in the cache, so it lasts only
		// while the process is alive. A plan the server accepts writes it back.
		science_switch_flag = app.science_edit_swicth;
		if (science_switch_flag)
		{
			btn_plan_switch.setBackgroundResource(R.drawable.big_open);
		}
		else
		{
			btn_plan_switch.setBackgroundResource(R.drawable.big_close);
		}

		// Runs after the adapter is set, because getList calls notifyDataSetChanged on it.
		getList();
	}

	@SuppressWarnings("unchecked")
	public void getList()
	{
		try
		{
			// Null when nothing is cached; the list then stays empty and the confirm button sends
			// nothing.
			Object objFile = FileUtils.getDataFromCache(app, Contst.SCIENCE_FILE_NAME);
			if (objFile != null)
			{
				planList.clear();
				ArrayList<PlanInfo> tempList = (ArrayList<PlanInfo>) objFile;
				boolean flag = false;// 是否已经有进行中的
				// Entries before the first one whose compare_date result is 0 or 1 get -1, that
				// entry gets 0, and all later ones get 1. For example, results -1, 1, -1, 0 give
				// types -1, 0, 1, 1.
				for (PlanInfo info : tempList)
				{
					int result = DateConvertUtil.compare_date(info.getTime());
					// Once an entry is marked 0, the date result is ignored for every entry after
					// it.
					if (flag)
					{
						info.setImgType(1);
						continue;
					}
					if (result == 0 || result == 1)
					{
						flag = true;
						info.setImgType(0);
					}
					else
					{
						info.setImgType(-1);
					}
				}
				// The cached entries are added themselves, so the types set above are stored on
				// those objects.
				planList.addAll(tempList);
				adapter.notifyDataSetChanged();
			}
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void initListener()
	{
		button_left.setOnClickListener(this);
		button_right.setOnClickListener(this);
		btn_plan_switch.setOnClickListener(this);
	}

	@Override
	public void initView()
	{
		super.initView();
		title_txt.setText(getResources().getString(R.string.plan_science));
		title_txt.setBackgroundColor(getResources().getColor(R.color.transparent));
		button_left.setBackgroundResource(R.drawable.cancel);
		button_right.setBackgroundResource(R.drawable.sure);

		listView = (ListView) findViewById(R.id.listView);
		btn_plan_switch = (Button) findViewById(R.id.btn_plan_switch);
	}

	@Override
	public void refresh(Object... param)
	{
		super.refresh(param);
		// param[0] is the request code; for CREATE_PLAY, param[1] is the response body as a
		// String.
		int falg = (Integer) param[0];
		switch (falg)
		{
		// 创建计划
			case CREATE_PLAY:
				if (param.length > 1 && param[1] != null && param[1] instanceof String)
				{
					String data = param[1].toString();
					try
					{
						String res = new JSONObject(data).optString("res");
						// Only this exact res text counts as success; any other text is shown to
						// the user as a toast.
						if ("成功创建计划".equals(res))
						{
							// The plan goes to the device first, then to the cache, then the
							// switch is stored, and only then does the activity return RESULT_OK
							// and close.
							app.getBluethoothCenterManager().writePlanDataToDevice(planList);
							FileUtils.saveDataToCache(app, Contst.SCIENCE_FILE_NAME, planList);
							app.science_edit_swicth = science_switch_flag;
							setResult(RESULT_OK);
							finish();
						}
						else
						{
							Util.toastInfo(this, res);
						}
					}
					catch (Exception e)
					{
						// Reached when the body is not valid JSON; nothing is saved and the screen
						// stays open.
						Util.toastInfo(this, getResources().getString(R.string.net_server_exception_hint));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.title_Left:
				// Leaves without sending, caching or storing the switch.
				finish();
				break;
			case R.id.title_right:
				if (!app.getBluethoothCenterManager().isConnected())
				{
					ToastUtil.toastInfo(this, getResources().getString(R.string.disconnected));
					break;
				}
				// With an empty list nothing is sent and no message is shown.
				if (planList.size() != 0)
				{
					try
					{
						JSONArray contentArray = new JSONArray();
						for (int i = 0; i < planList.size(); i++)
						{
							PlanInfo info = planList.get(i);

							JSONObject contentObj = new JSONObject();
							// Each entry becomes one object. Flag holds the "1" or "0" set by the
							// row or master switches.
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
						// The signature is the MD5 of the user ID joined with Contst.md5Key. The
						// reply arrives later through refresh with CREATE_PLAY.
						api.CreatPlay(obj.toString(), MD5Util.MD5(app.getLoginUserInfo().getUserID() + Contst.md5Key), this, CREATE_PLAY);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				break;
			case R.id.btn_plan_switch:
				if (!app.getBluethoothCenterManager().isConnected())
				{
					ToastUtil.toastInfo(this, getResources().getString(R.string.disconnected));
					break;
				}
				// The master switch sets every entry to the new state instead of flipping each
				// one, so rows switched by hand are overwritten.
				int count = planList.size();
				if (science_switch_flag)// 关闭小开关
				{
					btn_plan_switch.setBackgroundResource(R.drawable.big_close);
					science_switch_flag = false;
					for (int i = 0; i < count; i++)
					{
						planList.get(i).setIs_open(false);
						planList.get(i).setFlag("0");
					}
				}
				else
				{
					btn_plan_switch.setBackgroundResource(R.drawable.big_open);
					science_switch_flag = true;
					for (int i = 0; i < count; i++)
					{
						planList.get(i).setIs_open(true);
						planList.get(i).setFlag("1");
					}
				}
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@SuppressLint("InflateParams")
	class ScienceEditAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private Context context;

		public ScienceEditAdapter(Context tempContext)
		{
			this.mInflater = LayoutInflater.from(tempContext);
			context = tempContext;
		}

		@Override
		public int getCount()
		{
			return planList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return planList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final PlanInfo entity = planList.get(position);

			Holder holder = null;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.science_edit_lv_item, null);
				holder = new Holder();
				holder.rr_parent = (RelativeLayout) convertView.findViewById(R.id.rr_parent);
				holder.rr_parent2 = (RelativeLayout) convertView.findViewById(R.id.rr_parent2);
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tv_ml = (TextView) convertView.findViewById(R.id.tv_ml);
				holder.btn_switch = (Button) convertView.findViewById(R.id.btn_switch);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}
			holder.tv_ml.setText(entity.getMl() + context.getResources().getString(R.string.index_ml));
			// The time text must contain a space. Only the second space-separated token is shown,
			// so "x 08:30" displays "08:30".
			holder.tv_time.setText(entity.getTime().split(" ")[1]);
			// Set in both branches because recycled rows may keep the visibility of an earlier
			// position.
			if (position == (planList.size() - 1))
			{
				holder.rr_parent2.setVisibility(View.GONE);
			}
			else
			{
				holder.rr_parent2.setVisibility(View.VISIBLE);
			}

			// 显示开关状态
			if (entity.isIs_open())
			{
				// 加载小开关
				holder.btn_switch.setBackgroundResource(R.drawable.small_open);
			}
			else
			{
				// 加载小关开关
				holder.btn_switch.setBackgroundResource(R.drawable.small_close);
			}

			// 开关实现点击切换
			holder.btn_switch.setOnClickListener(new View.OnClickListener()
			{
				// The listener is set again on each bind, so a recycled row changes the entry at
				// its current position, with Flag kept in step with is_open.
				@Override
				public void onClick(View v)
				{
					if (entity.isIs_open())// 关闭小开关
					{
						planList.get(position).setIs_open(false);
						planList.get(position).setFlag("0");
					}
					else
					{
						planList.get(position).setIs_open(true);
						planList.get(position).setFlag("1");
					}
					ScienceEditAdapter.this.notifyDataSetChanged();
				}
			});
			// Type 1 shows time_2 and -1 shows yes_icon; any other value, which getList sets as 0,
			// shows ing.
			if (entity.getImgType() == 1)
			{
				holder.iv_img.setBackgroundResource(R.drawable.time_2);
			}
			else if (entity.getImgType() == -1)
			{
				holder.iv_img.setBackgroundResource(R.drawable.yes_icon);
			}
			else
			{
				holder.iv_img.setBackgroundResource(R.drawable.ing);
			}

			// A closed entry shows no_icon whatever its type, so this check must come after the
			// type icon is set.
			if (!entity.isIs_open())
			{
				holder.iv_img.setBackgroundResource(R.drawable.no_icon);
				holder.btn_switch.setBackgroundResource(R.drawable.small_close);
			}
			else
			{
				holder.btn_switch.setBackgroundResource(R.drawable.small_open);
			}
			return convertView;
		}

		/**
		 * Holds the row's child views after the first lookup, so a recycled row does not search
		 * for them again.
		 */
		class Holder
		{
			RelativeLayout rr_parent;
			RelativeLayout rr_parent2;
			ImageView iv_img;
			TextView tv_time;
			TextView tv_ml;
			Button btn_switch;
		}
	}
}
