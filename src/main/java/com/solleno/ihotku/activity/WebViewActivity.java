/*
 * onCreate must set the layout before initView and initListener, because both look up title bar
 * views in it. The left title button only closes the screen.
 */
package com.solleno.ihotku.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solleno.ihotku.R;
import com.solleno.ihotku.common.BaseActivity;

/**
 * Shows the page of the "path" extra under the "title" extra.
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_help);
		initView();
		initListener();
		WebView webView = (WebView) findViewById(R.id.webview);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("path"));
	}

	@Override
	public void initView() {
		// super.initView must run first, since it assigns title_txt.
		super.initView();
		title_txt.setText(getIntent().getStringExtra("title"));
	}

	@Override
	public void initListener() {
		button_left.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
