/*
 * Stand-in for XCL-Charts (org.xclcharts, not served by any registry): where a drawn point of a
 * series is.
 */
package org.xclcharts.event.click;

import android.graphics.PointF;

public class PointPosition {
	private final int dataID;
	private final int dataChildID;
	private final PointF position;
	private final float radius;

	public PointPosition(int dataID, int dataChildID, PointF position, float radius) {
		this.dataID = dataID;
		this.dataChildID = dataChildID;
		this.position = position;
		this.radius = radius;
	}

	public int getDataID() {
		return dataID;
	}

	public int getDataChildID() {
		return dataChildID;
	}

	public PointF getPosition() {
		return position;
	}

	public float getRadius() {
		return radius;
	}
}
