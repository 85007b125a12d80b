/*
 * Shows one page of a list of dynamics entries inside the host activity's view pager. onCreate
 * reads the "text" argument as an integer index and takes the matching list from the host
 * DynamicsIndexActivity's viewPagerList. onCreateView then binds that list to a DynamicsAdapter on
 * the inflated list view, so onCreate must run first to fill tempList.
 */
package com.solleno.ihotku.activity.recentdynamics;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.common.BaseFragment;
import com.solleno.ihotku.entity.DynamicsInfo;
import com.solleno.ihotku.view.MyListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 *  动态
 */
public class DynamicsIndexFragment extends BaseFragment {

	public static final int SET_NEWSLIST = 0;
	private MyListView listView;
	Activity activity;
	
	public DynamicsAdapter adapter;
	ImageView detail_loading;
	/**
	 * Entries for this page: the list object taken from the host's viewPagerList, handed straight
	 * to the adapter.
	 */
	private ArrayList<DynamicsInfo> tempList = new ArrayList<DynamicsInfo>();
	
	/**
	 * Mirrors the last value the pager passed to setUserVisibleHint.
	 */
	boolean isVisible = false;

	int channel_id;
	
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	
	DynamicsIndexActivity guide;
	String text;
	
	/**
	 * Binds the shared ImageLoader and display options that cache loaded images on disk.
	 */
	private void intImageUtil() {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheOnDisc().build();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host activity to be a DynamicsIndexActivity.
		guide = (DynamicsIndexActivity) getActivity();
		
		intImageUtil();
		
		Bundle bundle = getArguments();
		// The argument is a page number as text; for example "2" selects viewPagerList.get(2).
		text = bundle != null ? bundle.getString("text") : "";
		tempList = guide.viewPagerList.get(Integer.parseInt(text));
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout is not attached to the container here.
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dynamics_fragment, null);
		listView = (MyListView) contentView.findViewById(R.id.listView);
		adapter = new DynamicsAdapter(getActivity(), tempList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return contentView;
	}

}
