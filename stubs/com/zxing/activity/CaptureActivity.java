/*
 * Stand-in for the ZXing camera code scanner screen com.zxing.activity.CaptureActivity (not served
 * by any registry; there is no camera here). It scans nothing: it closes at once with no result,
 * as a scan the user cancels would. A caller's result "result" comes from a test, as a scanner's
 * would.
 */
package com.zxing.activity;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
