/*
 * Hooks a fragment implements to bind views, attach listeners, refresh with arbitrary parameters
 * and supply a context.
 */
package com.solleno.ihotku.common;

import android.content.Context;
import android.view.View;

/**
 * Fragment回调接口
 * 
 * 
 */
public interface FragmentCallback {
	void initView(View v);
	void initListener ();
	void refresh(Object... param);
	/** 获得全局的上下文对象 */
    Context getContext();
}
