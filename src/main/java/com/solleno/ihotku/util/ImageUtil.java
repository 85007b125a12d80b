package com.solleno.ihotku.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
	private static final int MAX_SIDE = 800;

	/**
	 * The bitmap scaled to min x min and cut to a circle.
	 */
	public static Bitmap createCircleImage(Bitmap source, int min) {
		Bitmap target = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(min / 2f, min / 2f, min / 2f, paint);
		// The circle must be drawn first: SRC_IN keeps the bitmap's pixels only where the circle
		// already is, so the corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// A null source rect stretches the whole bitmap into the square, so a non-square source is
		// distorted, not cropped.
		canvas.drawBitmap(source, null, new Rect(0, 0, min, min), paint);
		return target;
	}

	/**
	 * Writes the photo at srcPath, scaled down to at most MAX_SIDE pixels a side, as a JPEG file
	 * destPath in dir.
	 */
	public static void getimage(String srcPath, String destPath, String dir) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		int sample = 1;
		// Doubles until the longer side fits. For 3000 x 2000, 3000 gives 1500, then 750, so
		// sample ends at 4.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
		// A file that can't be decoded produces no output file at all.
		if (bitmap == null) {
			return;
		}
		new File(dir).mkdirs();
		try (FileOutputStream out = new FileOutputStream(destPath)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
