/*
 * Stand-in for XCL-Charts (org.xclcharts, not served by any registry): one line series, its
 * points, colour and label.
 */
package org.xclcharts.chart;

import android.graphics.Paint;

import org.xclcharts.renderer.XEnum;

import java.util.List;

public class SplineData {
	private final String label;
	private final List<PointD> points;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final LabelOptions labelOptions = new LabelOptions();
	private boolean labelVisible;
	private XEnum.DotStyle dotStyle = XEnum.DotStyle.DOT;

	public SplineData(String label, List<PointD> points, int color) {
		this.label = label;
		this.points = points;
		linePaint.setColor(color);
		linePaint.setStyle(Paint.Style.STROKE);
	}

	public String getLabel() {
		return label;
	}

	public List<PointD> getLineDataSet() {
		return points;
	}

	public Paint getLinePaint() {
		return linePaint;
	}

	public Paint getDotLabelPaint() {
		return dotLabelPaint;
	}

	public void setLabelVisible(boolean visible) {
		labelVisible = visible;
	}

	public boolean getLabelVisible() {
		return labelVisible;
	}

	public void setDotStyle(XEnum.DotStyle style) {
		dotStyle = style;
	}

	public XEnum.DotStyle getDotStyle() {
		return dotStyle;
	}

	public LabelOptions getLabelOptions() {
		return labelOptions;
	}

	public static class LabelOptions {
		private final Box box = new Box();

		public Box getBox() {
			return box;
		}

		/**
		 * Ignored in this stub, which draws dot labels as bare text with no box; XCL-Charts draws
		 * them in a box of the given style.
		 */
		public void setLabelBoxStyle(XEnum.LabelBoxStyle style) {
		}
	}

	public static class Box {
		private final Paint backgroundPaint = new Paint();

		public Paint getBackgroundPaint() {
			return backgroundPaint;
		}

		public void setRoundRadius(int radius) {
		}
	}
}
