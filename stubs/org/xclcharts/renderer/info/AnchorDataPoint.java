/*
 * Stand-in for XCL-Charts (org.xclcharts, not served by any registry): a text written beside one
 * point of one series.
 */
package org.xclcharts.renderer.info;

import android.graphics.Color;

import org.xclcharts.renderer.XEnum;

public class AnchorDataPoint {
	public final int dataSeriesID;
	public final int dataChildID;
	public String anchor = "";
	public int bgColor = Color.TRANSPARENT;
	public int textColor = Color.BLACK;

	/**
	 * The style is ignored; XCL-Charts draws anchors in it.
	 */
	public AnchorDataPoint(int dataSeriesID, int dataChildID, XEnum.AnchorStyle style) {
		this.dataSeriesID = dataSeriesID;
		this.dataChildID = dataChildID;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	public void setBgColor(int color) {
		bgColor = color;
	}

	public void setTextColor(int color) {
		textColor = color;
	}
}
