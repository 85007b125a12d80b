/*
 * Draws two line series on a chart that fills this view, and shows a focus ring and a tooltip on
 * the point the user taps. Each constructor runs initView, which fills placeholder category labels
 * and two sample series and then configures the chart. onSizeChanged later gives the chart its
 * drawing range. refreshView swaps in caller data, sets the axis bounds and the per-point anchor
 * labels, then requests a redraw. render draws the chart, and onTouchEvent sends each finger lift
 * to triggerClick, which finds the tapped point and marks it.
 */
package com.solleno.ihotku.activity.paternityanalysis.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xclcharts.chart.PointD;
import org.xclcharts.chart.SplineChart;
import org.xclcharts.chart.SplineData;
import org.xclcharts.common.IFormatterTextCallBack;
import org.xclcharts.event.click.PointPosition;
import org.xclcharts.renderer.XChart;
import org.xclcharts.renderer.XEnum;
import org.xclcharts.renderer.info.AnchorDataPoint;

public class SplineChart01View extends DemoView{

	private String TAG = "SplineChart01View";
	private SplineChart chart = new SplineChart();
	/**
	 * The same list object is passed to setCategories in chartRender, and refreshView refills it
	 * in place rather than giving the chart a new list.
	 */
	private LinkedList<String> labels = new LinkedList<String>();
	/**
	 * Handed to setDataSource once and refilled in place by refreshView; a series' index in this
	 * list is the data ID that triggerClick checks against.
	 */
	private LinkedList<SplineData> chartData = new LinkedList<SplineData>();
		
	 /**
	  * One paint is reused for every tooltip instead of being created on each tap.
	  */
	 Paint pToolTip = new Paint(Paint.ANTI_ALIAS_FLAG); 
	
	 /**
	  * Rebuilt by refreshView, which clears it first so anchors from an earlier refresh do not
	  * pile up.
	  */
	 List<AnchorDataPoint>  mAnchorSet = new ArrayList<AnchorDataPoint>();
	 
	public SplineChart01View(Context context) {
		super(context);
		initView();
	}

	public SplineChart01View(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SplineChart01View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	/**
	 * Labels and series are filled before chartRender runs, so the chart receives populated lists;
	 * these values hold until refreshView replaces them.
	 */
	private void initView()
	{
		chartLabels();
		chartDataSet();
		chartRender();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The chart range follows the view size, so the chart is sized only once layout reports
		// real dimensions, not in the constructors.
		super.onSizeChanged(w, h, oldw, oldh);
		//图所占范围大小
		chart.setChartRange(w,h);
	}
	
	private void chartRender()
	{
		try
		{
			//设置绘图区默认缩进px值,留置空间显示Axis,Axistitle....
			int[] ltrb = getBarLnDefaultSpadding();
			// ltrb is read in left, top, right, bottom index order.
			chart.setPadding(ltrb[0], ltrb[1], ltrb[2], ltrb[3]);
			
			//所有类目
			chart.setCategories(labels);
			//所有数据
	        chart.setDataSource(chartData);	        
	        //数据轴最大值
	        chart.getDataAxis().setAxisMax(100); 		                
	        //数据轴刻度间隔
	        chart.getDataAxis().setAxisSteps(10);
	        
	        // The category axis spans 0 to 10, which matches the placeholder labels and the x
	        // values of the sample points; refreshView later changes only the maximum.
	        chart.setCategoryAxisMax(10);
	        chart.setCategoryAxisMin(0);
	        	       	     
	        chart.getPlotLegend().hide();
		    
		    // The axis lines and tick marks are painted transparent, so only the tick labels and
		    // the data stay visible.
		    chart.getDataAxis().getAxisPaint().setColor(Color.TRANSPARENT);
		    chart.getCategoryAxis().getAxisPaint().setColor(Color.TRANSPARENT);
		    chart.getDataAxis().getTickMarksPaint().setColor(Color.TRANSPARENT);
		    chart.getCategoryAxis().getTickMarksPaint().setColor(Color.TRANSPARENT);
			    
	        chart.getDataAxis().setHorizontalTickAlign(Paint.Align.CENTER);   
	        chart.getDataAxis().getTickLabelPaint().setTextAlign(Paint.Align.CENTER);   
		    
		    chart.setDotLabelFormatter(new IFormatterTextCallBack()
		    {
				@Override
				public String textFormatter(String value) 
				{
				 // Each dot label is wrapped in parentheses, so a value "55" is shown as "(55)".
				 String label = "(" + value +")";
			        return label;
				}		    	
		    });	
			//标题
			chart.setTitle("");
			chart.addSubtitle("");
	        //激活点击监听
	        chart.ActiveListenItemClick();
	        //为了让触发更灵敏，可以扩大5px的点击监听范围
	        chart.extPointClickRange(5);
	        
	        chart.showClikedFocus();
	        chart.setAxesClosed(true);
	        
	        //折线样式：直线连接
	        chart.setCrurveLineStyle(XEnum.CrurveLineStyle.BEELINE);
	        //关闭高精度
	        chart.disableHighPrecision();
	        
	    }catch(Exception e)
	    {
	    	// A failure is printed and logged; settings applied before the exception stay in
	    	// effect.
	    	e.printStackTrace();
	    	Log.e(TAG, e.toString());
	    }       
	}
					
  /**
   * Sample data: the first series is a thin three-point line, and the second has four points with
   * square dots and visible labels in a green rounded box.
   */
  private void chartDataSet()
	  {		
		  	List<PointD> linePoint1 = new ArrayList<PointD>();
		  	linePoint1.add(new PointD(2, 8));
	        linePoint1.add(new PointD(5, 8));
	        linePoint1.add(new PointD(10, 12));
	        SplineData dataSeries1 = new SplineData("青菜萝卜够吃",linePoint1,Color.rgb(54, 141, 238));
	        dataSeries1.getLinePaint().setStrokeWidth(2);        
	        List<PointD> linePoint2 = new ArrayList<PointD>();
	        linePoint2.add(new PointD(1, 50));
	        linePoint2.add(new PointD(2, 52));
	        linePoint2.add(new PointD(3, 53));
	        linePoint2.add(new PointD(8, 55));
	        SplineData dataSeries2 = new SplineData("饭管够", linePoint2, Color.rgb(255,165,132));
	        dataSeries2.setLabelVisible(true);
	        
	        dataSeries2.setDotStyle(XEnum.DotStyle.RECT);
	        
	        //数据标签风格
			dataSeries2.getDotLabelPaint().setColor(Color.RED);
			dataSeries2.getLabelOptions().getBox().getBackgroundPaint().setColor(Color.GREEN);
			dataSeries2.getLabelOptions().getBox().setRoundRadius(8);
			dataSeries2.getLabelOptions().setLabelBoxStyle(XEnum.LabelBoxStyle.CAPRECT);         
	        chartData.add(dataSeries1);
	        chartData.add(dataSeries2);
	  }
  
  private void chartLabels()
  {
  		labels.add("0");
		labels.add("5");
		labels.add("10");
  }

	  /**
	   * 用新的类目、两组数据及坐标轴范围刷新图表，并为每个数据点生成锚点标签
	   */
	  public void refreshView(List<String> xtitle,List<PointD> charDataSet1,List<PointD> charDataSet2,double axisMax,double axisStep,double xMaxValue)
	  {
		  
		  // Both lists are cleared first so no placeholder or earlier data remains; the xtitle
		  // entries are then copied in their given order.
		  labels.clear();
		  chartData.clear();
		  
		  for(int i=0;i<xtitle.size();i++)
		  {
			  labels.add(xtitle.get(i));
		  }	
		  
		  //数据组1
		  SplineData dataSeries1 = new SplineData("实际喂养",charDataSet1,Color.rgb(0xff, 0xa5, 00));
	      dataSeries1.getLinePaint().setStrokeWidth(5);        
		  
		  dataSeries1.setDotStyle(XEnum.DotStyle.DOT);
		  dataSeries1.getDotLabelPaint().setColor(Color.RED);
	      //数据组2
	      SplineData dataSeries2 = new SplineData("计划喂养", charDataSet2, Color.rgb(0xc9, 0xc9, 0xc9));
	      dataSeries2.getLinePaint().setStrokeWidth(5);
	      
	      dataSeries2.setDotStyle(XEnum.DotStyle.DOT);
		  dataSeries2.getDotLabelPaint().setColor(Color.BLACK);
	                            
	      // Series 1 is added first, so it has data ID 0 and series 2 has ID 1. These are the same
	      // numbers passed as the first anchor argument below.
	      chartData.add(dataSeries1);
	      chartData.add(dataSeries2);  
	      // A zero maximum or step falls back to 1024 or 64. For example, axisMax 0, axisStep 0
	      // and xMaxValue 24 give a data axis of 0 to 1024 in steps of 64 and a category axis up
	      // to 24; the minimum stays at 0 from chartRender.
	      chart.getDataAxis().setAxisMax(axisMax==0?1024:axisMax);      
		  chart.getDataAxis().setAxisSteps(axisStep==0?64:axisStep);    
		  chart.setCategoryAxisMax(xMaxValue);
	      
	      mAnchorSet.clear();
	      for(int i=0;i<charDataSet1.size();i++)
	      {
	      // 折线1的锚点数据
	    	  AnchorDataPoint anchor1 = new AnchorDataPoint(0,(int)charDataSet1.get(i).x,XEnum.AnchorStyle.CAPRECT);
		      // The anchor uses the x value truncated to an int (3.7 anchors at 3). Its text is y
		      // plus "ml", so a y of 120 reads "120.0ml".
		      anchor1.setAnchor(charDataSet1.get(i).y+"ml");        
		      anchor1.setBgColor(Color.TRANSPARENT);
		      anchor1.setTextColor(Color.rgb(0xff, 0xa5, 00));
		      mAnchorSet.add(anchor1);
	      }
	      for(int i=0;i<charDataSet2.size();i++)
	      {
	      // 折线2的锚点数据
	    	  AnchorDataPoint anchor1 = new AnchorDataPoint(1,(int)charDataSet2.get(i).x,XEnum.AnchorStyle.CAPRECT);
		      anchor1.setAnchor(charDataSet2.get(i).y+"ml");        
		      anchor1.setBgColor(Color.TRANSPARENT);
		      anchor1.setTextColor(Color.BLACK);
		      mAnchorSet.add(anchor1);
	      }
	      // Anchors are set after both loops, so they cover every point of both series.
	      chart.setAnchorDataPoint(mAnchorSet);    	 
	      
		  // The new data appears on the next draw pass.
		  invalidate();
	  }
	  

	@Override
	public void render(Canvas canvas) {
		try{
		      // Errors are logged and swallowed so a drawing failure does not escape the draw
		      // pass.
		      chart.render(canvas);
		}catch (Exception e){ 
			Log.e(TAG, e.toString());
		} 
	}

	@Override
	public List<XChart> bindChart() {
		// Returns a fresh list holding this view's single chart.
		List<XChart> lst = new ArrayList<XChart>();
		lst.add(chart);
		return lst;
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		// Returning true consumes the whole gesture, including ACTION_DOWN, which Android requires
		// before it delivers the later ACTION_UP; clicks are handled only when the finger lifts.
		if(event.getAction() == MotionEvent.ACTION_UP) triggerClick(event.getX(), event.getY());
		return true;
	}
	
    private void triggerClick(float x,float y)
    {		
		if(chart.getDyLineVisible())
		{	
			chart.getDyLine().setCurrentXY(x,y);				
		}        

		// When click listening is off, the tap only moves the dynamic line, and a redraw happens
		// only if that line reports it needs one.
		if(!chart.getListenItemClickStatus())
		{
			if(chart.getDyLineVisible() && chart.getDyLine().isInvalidate())
			{
				invalidate();
			}
			return;
		}
		
		//判别图上的选择
		PointPosition record = chart.getPositionRecord(x,y);		
		// A tap that hits no point does nothing, and a data ID outside chartData is ignored.
		if(null == record) return;	
		
		if(record.getDataID() >=chartData.size()) return;
		
		SplineData lData =  chartData.get(record.getDataID());
		
		List<PointD> linePoint = lData.getLineDataSet();
		// The data child ID is the point's index within its series; the loop walks to that index,
		// and an index past the end matches nothing.
		int pos = record.getDataChildID();  
		int i = 0;
		for(PointD entry : linePoint)
		{				
			if(pos == i)
			{				  
				   Double valPos = entry.x;
				   Double valKey = entry.y;
					
					// The focus ring is drawn at twice the recorded radius, so r = 4 gives 8.
					float r = record.getRadius();
					
					//图上的单击效果
					chart.showFocusPointF(record.getPosition(), 2*r);	
					
					chart.getFocusPaint().setStyle(Paint.Style.STROKE);
					chart.getFocusPaint().setStrokeWidth(3);
			        // The two series here have IDs 0 and 1, so their focus ring is red; blue
			        // applies only from ID 2 upward.
			        if(record.getDataID() >= 2)
			        {
			        	chart.getFocusPaint().setColor(Color.BLUE);
			        }else
			        {
			        	chart.getFocusPaint().setColor(Color.RED);
			        }									
					pToolTip.setColor(Color.RED);			
						 				
					chart.getToolTip().setCurrentXY(x, y);
					// The tooltip text is the series label, a space and the y value, so y = 60
					// reads "<label> 60.0". Its background alpha of 100 out of 255 makes it partly
					// transparent.
					chart.getToolTip().addToolTip(lData.getLabel() + " " + Double.toString(valKey), pToolTip);	
					chart.getToolTip().getBackgroundPaint().setAlpha(100);
					
					invalidate();
					return;
			}
			i++;
		}
    }	
	
}
