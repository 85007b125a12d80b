/*
 * Runs a zero adjustment by writing the byte {0x01} through the application's Bluetooth manager,
 * using BLEAttributes.FFF0 and FFF3, while a loading dialog is shown. A broadcast reports the
 * finished write and reaches gattUpdateReceiver, which closes the dialog and toasts success.
 * isAdjusting blocks repeat writes until that broadcast arrives or the dialog is cancelled. The
 * receiver is registered in onResume and unregistered in onStop.
 */
package com.solleno.ihotku.activity.set;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solleno.ihotku.R;
import com.solleno.ihotku.application.BLEAttributes;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.util.ToastUtil;

public class ZeroAdjustActivity extends BaseActivity implements
		View.OnClickListener {
	private Button btn_login;
	AlertDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zero_adjust);
		initView();
		initListener();
	}

	/**
	 * True between sending the write and either the completion broadcast or a dialog cancel; while
	 * true, further taps send nothing.
	 */
	boolean isAdjusting;

	public void initListener() {
		button_left.setOnClickListener(this);
		btn_login.setOnClickListener(this);

	}

	public void initView() {
		super.initView();
		title_txt.setText(getResources().getString(R.string.set_zero_adjust_title));
		btn_login = (Button) findViewById(R.id.btn_login);
	}

	
	public final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String cuuid = intent
					.getStringExtra("com.ihotku.bluetooth.le.EXTRA_UUID");
			// Only a write reported for FFF3 ends the adjustment; other write broadcasts are
			// ignored.
			if (BLEAttributes.FFF3.equals(cuuid)) {//校准指令写入完成,更新界面
				isAdjusting=false;
				if(mDialog!=null){
					mDialog.cancel();
					// Nulled so that the next tap builds a fresh dialog.
					mDialog=null;
				}
				ToastUtil.toastInfo(ZeroAdjustActivity.this, getResources().getString(R.string.set_adjust_success));
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(gattUpdateReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(gattUpdateReceiver,
				new IntentFilter("com.ihotku.bluetooth.le.ACTION_DATA_WRITED"));
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_Left:
			finish();
			break;
		case R.id.btn_login:
			// When no device is connected, only an information dialog is shown and nothing is
			// written.
			if(!app.getBluethoothCenterManager().isConnected()){
				Dialog alertDialog = new AlertDialog.Builder(ZeroAdjustActivity.this)
				.setTitle(R.string.warm_prompt)
				.setMessage(R.string.disconnected)
				.setNegativeButton(R.string.i_know,null)
				.create();
				alertDialog.show();
			}else{
				if(!isAdjusting){
					// An existing dialog is reused rather than stacked.
					if (mDialog == null) {
						mDialog = new AlertDialog.Builder(ZeroAdjustActivity.this).create();
						mDialog.show();
						// Set after show() because AlertDialog installs its own layout when first
						// shown, which would replace content set earlier.
						mDialog.setContentView(R.layout.loading_process_dialog_anim);
						mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the dialog (for example with Back) clears the guard
								// so the user can try again.
								isAdjusting = false;
								mDialog = null;
							}
						});
					}
					// Set before the write so a quick second tap cannot send a second command.
					isAdjusting=true;
					byte[] data={0x01};
					app.getBluethoothCenterManager().writeCharacteristic(BLEAttributes.FFF0,BLEAttributes.FFF3,data);
				}
			}
			break;
		}
	}

}
