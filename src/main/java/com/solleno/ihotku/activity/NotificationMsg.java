/*
 * Lists stored notification messages. onCreate reads every row of the local msg table, turns each
 * row into a map of content, time and status, and hands the list to a NotificationMsgAdapter on
 * the ListView. The title bar's left button closes the screen.
 */
package com.solleno.ihotku.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationMsg extends BaseActivity implements View.OnClickListener {
	ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_msg);
		initView();
		initListener();

		DatabaseHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select msg_id,msg_content,msg_time,status from msg",
				new String[] {});
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Each row becomes a map with the keys "content", "time" and "status"; these are the keys
		// the adapter receives. An empty table gives an empty list.
		while (cursor.moveToNext()) {
			Map<String, String> msg = new HashMap<String, String>();
			msg.put("content", cursor.getString(cursor.getColumnIndex("msg_content")));
			msg.put("time", cursor.getString(cursor.getColumnIndex("msg_time")));
			msg.put("status", cursor.getString(cursor.getColumnIndex("status")));
			list.add(msg);
		}
		// The rows have already been copied out as strings, so the cursor and database can be
		// closed before the adapter is attached.
		cursor.close();
		db.close();
		NotificationMsgAdapter adapter = new NotificationMsgAdapter(this, list);
		listView.setAdapter(adapter);
	}

	@Override
	public void initView() {
		super.initView();
		// title_txt and button_left are inherited fields and are used only after super.initView()
		// has run.
		title_txt.setText(getResources().getString(R.string.notify_msg));
		button_left.setOnClickListener(this);
		listView=(ListView) findViewById(R.id.listView);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.title_Left:
			//返回
			finish();
			break;

		}
	}
}
