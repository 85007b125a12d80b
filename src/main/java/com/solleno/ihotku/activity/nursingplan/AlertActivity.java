/*
 * Shows a single message screen: the string passed in the launching intent's "msg" extra is
 * written into textView1 after the base view setup runs.
 */
package com.solleno.ihotku.activity.nursingplan;

import android.os.Bundle;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.common.BaseActivity;

public class AlertActivity extends BaseActivity{
	
	TextView textView1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_laozhong);
		
		initView();
		
		textView1=(TextView)findViewById(R.id.textView1);
		textView1.setText(getIntent().getStringExtra("msg"));
	}

}
