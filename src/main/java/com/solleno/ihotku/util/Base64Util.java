package com.solleno.ihotku.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class Base64Util {
	/**
	 * The bitmap as JPEG, Base64 encoded, the form the server takes in "ImgByte".
	 */
	public static String getBitmapStrBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		// NO_WRAP keeps the text on one line, without a newline every 76 characters.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
