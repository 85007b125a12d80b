/*
 * Stand-in for XCL-Charts (org.xclcharts, not served by any registry): base of the charts, the
 * area a chart draws in.
 */
package org.xclcharts.renderer;

import android.graphics.Canvas;

public abstract class XChart {
	protected float width;
	protected float height;
	protected float left;
	protected float top;
	protected float right;
	protected float bottom;

	public void setChartRange(float width, float height) {
		this.width = width;
		this.height = height;
	}

	/** Room left free around the plot, in px. */
	public void setPadding(float left, float top, float right, float bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Ignored here; XCL-Charts draws the title.
	 */
	public void setTitle(String title) {
	}

	public void addSubtitle(String subtitle) {
	}

	public abstract void render(Canvas canvas);
}
