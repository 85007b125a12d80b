/*
 * Each of the three buttons sets a result code and finishes the screen; the calling activity reads
 * the choice in onActivityResult.
 */
package com.solleno.ihotku.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.solleno.ihotku.R;

/**
 * 头像来源选择: a dialog-styled screen that ends with CAMERA_CODE, ALBUM_CODE or CANCEL_CODE as its
 * result.
 */
public class PhotoSelectDialog extends Activity implements View.OnClickListener {
	/**
	 * The codes start at RESULT_FIRST_USER, so they never collide with RESULT_OK or
	 * RESULT_CANCELED.
	 */
	public static final int CAMERA_CODE = RESULT_FIRST_USER;
	public static final int ALBUM_CODE = RESULT_FIRST_USER + 1;
	public static final int CANCEL_CODE = RESULT_FIRST_USER + 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_select_dialog);
		findViewById(R.id.camera).setOnClickListener(this);
		findViewById(R.id.album).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera:
			setResult(CAMERA_CODE);
			break;
		case R.id.album:
			setResult(ALBUM_CODE);
			break;
		// Any other clicked view, including the cancel button, counts as cancel. The back key
		// still gives the platform's RESULT_CANCELED instead.
		default:
			setResult(CANCEL_CODE);
			break;
		}
		finish();
	}
}
