/*
 * Stand-in for XCL-Charts (org.xclcharts, a chart renderer not served by any registry): a line
 * chart with only the members this app calls. It keeps the categories, series, axis ranges and
 * anchors it is given and draws them: the lines, their dots, the category and value labels.
 */
package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.event.click.PointPosition;
import org.xclcharts.renderer.XChart;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.renderer.info.AnchorDataPoint;

import java.util.ArrayList;
import java.util.List;

public class SplineChart extends XChart {
	private static final float DOT_RADIUS = 6;

	private List<String> categories = new ArrayList<String>();
	private List<SplineData> dataSource = new ArrayList<SplineData>();
	private List<AnchorDataPoint> anchors = new ArrayList<AnchorDataPoint>();
	private final Axis dataAxis = new Axis();
	private final Axis categoryAxis = new Axis();
	private final Legend legend = new Legend();
	private final DyLine dyLine = new DyLine();
	private final ToolTip toolTip = new ToolTip();
	private final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<PointPosition> positions = new ArrayList<PointPosition>();
	private IFormatterTextCallBack dotLabelFormatter;
	private double categoryAxisMin;
	private double categoryAxisMax;
	private boolean listenItemClick;
	private float clickRange;
	private PointF focusPoint;
	private float focusRadius;

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public void setDataSource(List<SplineData> dataSource) {
		this.dataSource = dataSource;
	}

	public void setAnchorDataPoint(List<AnchorDataPoint> anchors) {
		this.anchors = anchors;
	}

	public Axis getDataAxis() {
		return dataAxis;
	}

	public Axis getCategoryAxis() {
		return categoryAxis;
	}

	public void setCategoryAxisMax(double max) {
		categoryAxisMax = max;
	}

	public void setCategoryAxisMin(double min) {
		categoryAxisMin = min;
	}

	public Legend getPlotLegend() {
		return legend;
	}

	public void setDotLabelFormatter(IFormatterTextCallBack formatter) {
		dotLabelFormatter = formatter;
	}

	public void ActiveListenItemClick() {
		listenItemClick = true;
	}

	public boolean getListenItemClickStatus() {
		return listenItemClick;
	}

	public void extPointClickRange(int range) {
		clickRange = range;
	}

	public void showClikedFocus() {
	}

	public void setAxesClosed(boolean closed) {
	}

	/**
	 * Ignored in this stub, so lines are always drawn straight from dot to dot; XCL-Charts draws
	 * smooth Bézier curves when given BEZIERCURVE.
	 */
	public void setCrurveLineStyle(XEnum.CrurveLineStyle style) {
	}

	public void disableHighPrecision() {
	}

	public boolean getDyLineVisible() {
		return false;
	}

	public DyLine getDyLine() {
		return dyLine;
	}

	public ToolTip getToolTip() {
		return toolTip;
	}

	public Paint getFocusPaint() {
		return focusPaint;
	}

	public void showFocusPointF(PointF point, float radius) {
		focusPoint = point;
		focusRadius = radius;
	}

	/** The drawn point at x, y (within its radius and the click range), or null. */
	public PointPosition getPositionRecord(float x, float y) {
		for (PointPosition p : positions) {
			float reach = p.getRadius() + clickRange;
			if (Math.abs(p.getPosition().x - x) <= reach && Math.abs(p.getPosition().y - y) <= reach) {
				return p;
			}
		}
		return null;
	}

	private float xOf(double value) {
		double span = categoryAxisMax > categoryAxisMin ? categoryAxisMax - categoryAxisMin : 1;
		return (float) (left + (width - left - right) * (value - categoryAxisMin) / span);
	}

	private float yOf(double value) {
		double max = dataAxis.axisMax > 0 ? dataAxis.axisMax : 1;
		return (float) (height - bottom - (height - top - bottom) * value / max);
	}

	@Override
	public void render(Canvas canvas) {
		positions.clear();
		Paint tick = dataAxis.tickLabelPaint;
		for (double v = 0; dataAxis.axisSteps > 0 && v <= dataAxis.axisMax; v += dataAxis.axisSteps) {
			canvas.drawText(String.valueOf((int) v), left / 2, yOf(v), tick);
		}
		canvas.drawLine(left, height - bottom, width - right, height - bottom, categoryAxis.axisPaint);
		canvas.drawLine(left, top, left, height - bottom, dataAxis.axisPaint);
		for (int i = 0; i < categories.size(); i++) {
			canvas.drawText(categories.get(i), xOf(i), height - bottom / 2, categoryAxis.tickLabelPaint);
		}
		for (int s = 0; s < dataSource.size(); s++) {
			SplineData series = dataSource.get(s);
			List<PointD> points = series.getLineDataSet();
			Paint dot = new Paint(series.getLinePaint());
			dot.setStyle(Paint.Style.FILL);
			for (int i = 0; i < points.size(); i++) {
				PointF p = new PointF(xOf(points.get(i).x), yOf(points.get(i).y));
				if (i > 0) {
					canvas.drawLine(xOf(points.get(i - 1).x), yOf(points.get(i - 1).y), p.x, p.y, series.getLinePaint());
				}
				if (series.getDotStyle() == XEnum.DotStyle.RECT) {
					canvas.drawRect(p.x - DOT_RADIUS, p.y - DOT_RADIUS, p.x + DOT_RADIUS, p.y + DOT_RADIUS, dot);
				} else {
					canvas.drawCircle(p.x, p.y, DOT_RADIUS, dot);
				}
				if (series.getLabelVisible()) {
					String label = String.valueOf(points.get(i).y);
					canvas.drawText(dotLabelFormatter == null ? label : dotLabelFormatter.textFormatter(label), p.x, p.y - 2 * DOT_RADIUS, series.getDotLabelPaint());
				}
				positions.add(new PointPosition(s, i, p, DOT_RADIUS));
			}
		}
		for (AnchorDataPoint a : anchors) {
			for (PointPosition p : positions) {
				if (p.getDataID() == a.dataSeriesID && p.getDataChildID() == a.dataChildID) {
					Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
					text.setColor(a.textColor);
					canvas.drawText(a.anchor, p.getPosition().x, p.getPosition().y - 3 * DOT_RADIUS, text);
				}
			}
		}
		if (focusPoint != null) {
			canvas.drawCircle(focusPoint.x, focusPoint.y, focusRadius, focusPaint);
		}
		toolTip.render(canvas);
	}

	/** An axis: its range and steps (the value axis) and its paints. */
	public static class Axis {
		private double axisMax;
		private double axisSteps;
		private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint tickMarksPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint tickLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Axis() {
			tickLabelPaint.setColor(Color.DKGRAY);
			tickLabelPaint.setTextSize(20);
		}

		public void setAxisMax(double max) {
			axisMax = max;
		}

		public void setAxisSteps(double steps) {
			axisSteps = steps;
		}

		public Paint getAxisPaint() {
			return axisPaint;
		}

		public Paint getTickMarksPaint() {
			return tickMarksPaint;
		}

		public Paint getTickLabelPaint() {
			return tickLabelPaint;
		}

		public void setHorizontalTickAlign(Paint.Align align) {
			tickLabelPaint.setTextAlign(align);
		}
	}

	/** The legend; this chart draws none. */
	public static class Legend {
		public void hide() {
		}
	}

	/** The line that follows a touch; this chart has none. */
	public static class DyLine {
		public void setCurrentXY(float x, float y) {
		}

		public boolean isInvalidate() {
			return false;
		}
	}

	/** Texts shown where the chart was touched. */
	public static class ToolTip {
		private final Paint backgroundPaint = new Paint();
		private final List<String> texts = new ArrayList<String>();
		private final List<Paint> paints = new ArrayList<Paint>();
		private float x;
		private float y;

		public void setCurrentXY(float x, float y) {
			this.x = x;
			this.y = y;
			texts.clear();
			paints.clear();
		}

		public void addToolTip(String text, Paint paint) {
			texts.add(text);
			paints.add(paint);
		}

		public Paint getBackgroundPaint() {
			return backgroundPaint;
		}

		void render(Canvas canvas) {
			for (int i = 0; i < texts.size(); i++) {
				canvas.drawText(texts.get(i), x, y + i * 24, paints.get(i));
			}
		}
	}
}
