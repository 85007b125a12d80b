/*
 * Saves one serialized object per file name in the app's files dir and loads it back, and hands
 * out subdirectories of the app's cache dir. Every read or write failure is printed and turned
 * into null or false rather than thrown.
 */
package com.solleno.ihotku.util;

import android.content.Context;

import com.solleno.ihotku.application.CApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileUtils {
	/**
	 * The object saved under this name in the app's files dir, or null when there is none or it
	 * can't be read.
	 */
	public static Object getDataFromCache(Context context, String name) {
		File file = new File(context.getFilesDir(), name);
		// Checking first spares a stack trace in the usual case of nothing saved yet.
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			// The caller must cast; a class whose serialVersionUID changed since the save makes
			// readObject throw, which ends up here as null.
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean saveDataToCache(Context context, String name, Serializable data) {
		// FileOutputStream truncates an existing file, so the last save under a name replaces the
		// earlier one.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)))) {
			out.writeObject(data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 头像缓存目录 */
	public static String getPortraitPath() {
		return cacheDir("portrait");
	}

	/** 图片缓存目录 */
	public static String getImagesPath() {
		return cacheDir("images");
	}

	private static String cacheDir(String name) {
		File dir = new File(CApplication.getInstance().getCacheDir(), name);
		// mkdirs returns false when the dir already exists; the result is ignored and the path is
		// returned either way.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
