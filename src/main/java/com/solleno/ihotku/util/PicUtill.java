package com.solleno.ihotku.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The picture cache PortraitLodar reads: file MD5(url)+"I" in the portrait (type 1) or images
 * (type 2) dir.
 */
public class PicUtill {
	public static Bitmap getFromFile(String url, int type) {
		File file = cacheFile(url, type);
		// decodeFile also returns null for a file it can't decode.
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/**
	 * Downloads the picture into the cache and decodes it.
	 */
	public static Bitmap getbitmapAndwrite(Context context, String url, int type) throws IOException {
		File file = cacheFile(url, type);
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	private static File cacheFile(String url, int type) {
		// Any type other than 1 goes to the images dir.
		String dir = type == 1 ? FileUtils.getPortraitPath() : FileUtils.getImagesPath();
		// The same URL always maps to the same file name, so a second download overwrites the
		// first copy.
		return new File(dir, MD5Util.MD5(url) + "I");
	}
}
