/*
 * Loads bitmaps by URL using a soft-reference memory cache, a file cache and a background download
 * thread. loadImage answers at once from memory or file; otherwise it queues a DownTask for its
 * one worker thread. The worker downloads and caches the image, then posts back through handler,
 * so the callback runs on the thread that built the loader. The queue and cache are synchronized
 * collections shared by both threads, and the worker waits on its own monitor until loadImage
 * notifies it.
 */
package com.solleno.ihotku.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.solleno.ihotku.util.FileUtils;
import com.solleno.ihotku.util.MD5Util;
import com.solleno.ihotku.util.PicUtill;
import com.solleno.ihotku.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 加载用户头像
 * 
 * 
 */
public class PortraitLodar {

	/**
	 * Soft references let the system reclaim bitmaps under memory pressure; cleared entries are
	 * removed lazily in getbitmapMap.
	 */
	private Map<String, SoftReference<Bitmap>> caches;
	private List<DownTask> DownTaskQueue;
	Context context;

	public PortraitLodar(Context context) {
		// Shared with the download thread.
		caches = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		DownTaskQueue = Collections.synchronizedList(new ArrayList<DownTask>());
		this.context = context;
		// The field initializers for thread and handler have already run at this point, so the
		// thread can start here. handler is bound to the constructing thread's Looper.
		thread.start();
	}

	public Bitmap loadImage(String iconUrl, PortraitImgCallback callback,
			int type, float round) {
		Bitmap bitmap = null;
		if (Util.isEmpty(iconUrl)) {
			return bitmap;
		}
		bitmap = getbitmapMap(iconUrl);
		if (bitmap == null) {
			bitmap = PicUtill.getFromFile(iconUrl, type);
			// A null file result is cached too; getbitmapMap then finds a cleared reference and
			// removes it on the next lookup.
			caches.put(iconUrl, new SoftReference<Bitmap>(bitmap));
			if (bitmap == null) {
				DownTask downTask = new DownTask();
				downTask.path = iconUrl;
				downTask.type = type;
				downTask.roundPx = round;
				downTask.callback = callback;
				// DownTask equality is by path, so a second request for a URL already queued adds
				// nothing, and only the first callback receives the download.
				if (!DownTaskQueue.contains(downTask)) {
					DownTaskQueue.add(downTask);
					synchronized (thread) {
						thread.notify();
					}
				}
			}
		}
		// The callback fires now even with a null bitmap, and again from handler once a queued
		// download finishes.
		callback.loadedImage(iconUrl, bitmap);
		return bitmap;
	}

	class DownTask {
		public boolean equals(Object o) {
			if (o != null) {
				return ((DownTask) o).path.equals(path);
			}
			return false;

		}

		String path;
		Bitmap bitmap;
		PortraitImgCallback callback;
		PortraitImgCallback1 callback1;
		float roundPx;
		long size;
		int type;
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			DownTask downTask = (DownTask) msg.obj;
			if (downTask != null) {
				downTask.callback.loadedImage(downTask.path, downTask.bitmap);
			}
		}

	};

	private Thread thread = new Thread() {

		public void run() {
			while (true) {
				while (DownTaskQueue.size() > 0) {
					DownTask downTask = DownTaskQueue.remove(0);
					Bitmap bitmap;
					try {
						if (downTask != null) {
							bitmap = PicUtill.getbitmapAndwrite(context,
									downTask.path, downTask.type);
							downTask.bitmap = bitmap;
							caches.put(downTask.path,
									new SoftReference<Bitmap>(downTask.bitmap));
						}

						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.obj = downTask;
							handler.sendMessage(msg);
						}
					} catch (IOException e) {
						e.printStackTrace();
						// The callback is told of the failure too, with no bitmap.
						handler.sendMessage(handler.obtainMessage(0, downTask));
					}

				}
				try {
					synchronized (this) {
						// A task queued since the queue was drained is not waited past.
						if (DownTaskQueue.isEmpty()) {
							wait();
						}
					}

				} catch (InterruptedException e) {
					e.printStackTrace();

				}
			}
		}

	};

	public Bitmap getbitmapMap(String iconUrl) {
		Bitmap bitmap = null;
		if (caches.containsKey(iconUrl)) {
			SoftReference<Bitmap> reference = caches.get(iconUrl);
			bitmap = reference.get();
			if (bitmap == null) {
				caches.remove(iconUrl);
			}
		}

		return bitmap;

	}

	/**
	 * 删除图片文件,并在内存中移除该图片
	 * 
	 * @param icon_url 图片地址
	 * @param type 1为头像缓存，2为图片缓存
	 */
	public boolean delImageFile(String icon_url, int type) {
		if (icon_url != null) {

			if (caches.containsKey(icon_url)) {
				caches.remove(icon_url);
			}
			// Cache files are named by the MD5 of the URL plus a trailing I, inside the portrait
			// or image directory chosen by type.
			String fileName = MD5Util.MD5(icon_url) + "I";
			String cacheImagePath = "";
			switch (type) {
			case 1:
				cacheImagePath = FileUtils.getPortraitPath();
				break;
			case 2:
				cacheImagePath = FileUtils.getImagesPath();
				break;
			}
			File file = new File(cacheImagePath + File.separator + fileName);
			return file.delete();
		}
		return false;
	}

	// 自定义加载
	public interface PortraitImgCallback {
		public void loadedImage(String imageUrl, Bitmap bitmap);
	}

	// 自定义加载
	public interface PortraitImgCallback1 {
		public void loadedImage1(String imageUrl, Bitmap bitmap);
	}
}
