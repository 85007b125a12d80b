/*
 * Stand-in for the ZXing camera code scanner screen com.zxing.activity.CaptureActivity (not served
 * by any registry; there is no camera here). It takes the code that the camera would read on a
 * plain screen built in code: the code is typed into a text field, OK ends with RESULT_OK and the
 * code in the extra "result", as a scan would; back ends with RESULT_CANCELED.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		final EditText code = new EditText(this);
		code.setHint("Code");
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("result", code.getText().toString()));
				finish();
			}
		});
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.addView(code);
		screen.addView(ok);
		setContentView(screen);
	}
}
