/*
 * Final registration screen. On creation it finishes every other activity in the app's tracked
 * list, so only this one stays open. Each button then opens PlanIndexActivity with a "from" extra:
 * "science" for the return button, "self" for the next button.
 */
package com.solleno.ihotku.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.nursingplan.PlanIndexActivity;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.common.BaseActivity;

/**
* 用户注册第三步
 */

public class RegisterThreeActivity extends BaseActivity implements View.OnClickListener{
	
	private Button btn_return;
	private Button btn_next;
	UserAPI api = new UserAPI();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_three);
		initView();
		initListener();
		// 注册激活，关闭以下所有页面
		for (int i = 0; i < app.getAllActivity().size(); i++) {
			Activity ac = app.getAllActivity().get(i);
			// Activities are compared by class name, so only RegisterThreeActivity instances are
			// spared.
			if (!this.getClass().getName().equals(ac.getClass().getName())) {
				ac.finish();
			}
		}
	}

	@Override
	public void initListener() {
		btn_return.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		
	}
	public void initView() {
		btn_return = (Button) findViewById(R.id.btn_return);
		btn_next = (Button) findViewById(R.id.btn_next);
	}
	
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_return:
			Intent intent=new Intent(RegisterThreeActivity.this,PlanIndexActivity.class);
			intent.putExtra("from", "science");
			startActivity(intent);
			break;
		case R.id.btn_next:
			//下一步
			Intent intent2=new Intent(RegisterThreeActivity.this,PlanIndexActivity.class);
			intent2.putExtra("from", "self");
			startActivity(intent2);
			break;

		}
	}
}
