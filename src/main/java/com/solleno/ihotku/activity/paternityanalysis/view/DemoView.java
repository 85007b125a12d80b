package com.solleno.ihotku.activity.paternityanalysis.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.xclcharts.renderer.XChart;

import java.util.List;

/**
 * Base of the chart views: draws through render() and gives the default padding of bar and line
 * charts.
 */
public abstract class DemoView extends View {

	public DemoView(Context context) {
		super(context);
	}

	public DemoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DemoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** left, top, right, bottom padding in px: room for the axes and their labels */
	protected int[] getBarLnDefaultSpadding() {
		float density = getResources().getDisplayMetrics().density;
		// Scaled by density so the padding has the same physical size on every screen. At density
		// 2.0 this gives {80, 60, 40, 60} px.
		return new int[] { (int) (40 * density), (int) (30 * density), (int) (20 * density), (int) (30 * density) };
	}

	public abstract void render(Canvas canvas);

	public abstract List<XChart> bindChart();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Subclasses draw their charts in render(), which runs again on every invalidate.
		render(canvas);
	}
}
