/*
 * Lets the user choose how to add a device: search opens FoundDeviceActivity, and scan opens
 * CaptureActivity for a result. A scan result is accepted only if its "result" text contains "ihk"
 * in any letter case. In that case the scanner's intent is passed back to this activity's caller
 * as its result and the activity finishes. Otherwise a toast is shown and the screen stays open.
 * DeviceInfoActivity starts this screen for a result and reads the "result" extra.
 */
package com.solleno.ihotku.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.solleno.ihotku.R;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.util.ToastUtil;
import com.zxing.activity.CaptureActivity;

import java.util.Locale;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_search;
    private LinearLayout ll_scanning;


    /**
     * Request code that links the camera launch in onClick to the check in onActivityResult.
     */
    private static final int TO_SCAN = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device);

        initView();
        initListener();
    }

    @Override
    public void initListener() {
        ll_search.setOnClickListener(this);
        ll_scanning.setOnClickListener(this);

        // button_left is set up by BaseActivity.initView, so initView must run before
        // initListener, as onCreate does.
        button_left.setOnClickListener(this);
    }

    @Override
    public void initView() {
        super.initView();

        title_txt.setText(getResources().getString(R.string.device_add_device));

        ll_search = (LinearLayout) findViewById(R.id.ll_search);

        ll_scanning = (LinearLayout) findViewById(R.id.ll_scanning);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            case R.id.title_Left:
                this.finish();
                break;

            case R.id.ll_search:
                Intent intent = new Intent(this, FoundDeviceActivity.class);
                // Search is started without a result. FoundDeviceActivity closes this activity
                // itself after connecting, by walking the app's activity list.
                startActivity(intent);
                break;
            case R.id.ll_scanning:
                Intent openCameraIntent = new Intent(this, CaptureActivity.class);
                startActivityForResult(openCameraIntent, TO_SCAN);
                break;

            default:
                break;
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TO_SCAN && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("result");
                // Locale.ROOT keeps the lowercase step independent of the device language, so
                // "IHK" and "Ihk" match the same way.
                if(scanResult.toLowerCase(Locale.ROOT).contains("ihk")){
                    // Forwarding the scanner's own intent keeps its "result" extra, which
                    // DeviceInfoActivity reads as the device name.
                    setResult(resultCode, data);
                    finish();
                }else{
                    ToastUtil.toastInfo(this, getResources().getString(R.string.scan_error_hint));
                }
        }
    }
}
