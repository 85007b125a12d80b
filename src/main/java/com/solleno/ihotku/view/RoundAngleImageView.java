/*
 * Reads two corner radii from XML once at construction and, on every draw, clips to a rounded
 * rectangle of the view's current size before ImageView paints, so the picture is cut at the
 * corners.
 */
package com.solleno.ihotku.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solleno.ihotku.R;

/**
 * ImageView with rounded corners of roundWidth x roundHeight pixels.
 */
public class RoundAngleImageView extends ImageView {
	private final float roundWidth;
	private final float roundHeight;
	private final Path path = new Path();

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
		// The values come back in pixels; an unset attribute gives 0, which means square corners.
		roundWidth = a.getDimension(R.styleable.RoundAngleImageView_roundWidth, 0);
		roundHeight = a.getDimension(R.styleable.RoundAngleImageView_roundHeight, 0);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Reset every draw because the size can change; without it, rectangles would pile up in
		// the one path.
		path.reset();
		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), roundWidth, roundHeight, Path.Direction.CW);
		// The clip must come before super.onDraw so the image lands inside it.
		canvas.clipPath(path);
		super.onDraw(canvas);
	}
}
