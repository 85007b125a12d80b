/*
 * Hooks an activity implements to build views, attach listeners and refresh.
 */
package com.solleno.ihotku.common;

/**
 * Activity基类接口
 * 
 */
public interface IBaseActivity {
	void initView();
	void initListener();
	void refresh(Object... param);

}
