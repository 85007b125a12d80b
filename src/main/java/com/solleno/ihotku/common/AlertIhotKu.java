/*
 * A dialog with a title, a progress bar and a text. onCreate looks up the views, so setProgress
 * works only after the dialog has been shown. The cancel button calls whatever listener is set at
 * the moment of the click.
 */
package com.solleno.ihotku.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solleno.ihotku.R;

/**
 * 固件升级进度对话框
 */
public class AlertIhotKu extends Dialog {

	public interface ClickListenerInterface {
		void doCancel();
	}

	/**
	 * Kept until onCreate, which puts it on the title view.
	 */
	private final String title;
	/**
	 * May be null; the cancel button then does nothing.
	 */
	private ClickListenerInterface clickListenerInterface;
	private ProgressBar pb_progress;
	private TextView tv_content;

	public AlertIhotKu(Context context, String title) {
		super(context);
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_firmware_upgrade_alert);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		pb_progress = (ProgressBar) findViewById(R.id.pb_progress);
		tv_content = (TextView) findViewById(R.id.tv_content);
		// The button does not dismiss the dialog itself; that is left to the listener.
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListenerInterface != null) {
					clickListenerInterface.doCancel();
				}
			}
		});
	}

	public void setClicklistener(ClickListenerInterface clickListenerInterface) {
		this.clickListenerInterface = clickListenerInterface;
	}

	public void setProgress(String text, int progress) {
		tv_content.setText(text);
		pb_progress.setProgress(progress);
	}
}
