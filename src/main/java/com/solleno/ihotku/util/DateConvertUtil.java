/*
 * Converts between Unix timestamps in seconds, date strings and calendar values. Most methods
 * build a fresh SimpleDateFormat per call, multiply a second count by 1000 to get milliseconds for
 * Date, and use the default time zone; covertData alone fixes GMT+8. Two static formatters are
 * shared: convertTamp by convertTampStap and df by compare_date.
 */
package com.solleno.ihotku.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateConvertUtil {
	static SimpleDateFormat convertTamp = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	static SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

	public static String covertData(String dateStr) {
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
		format1.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// Long.valueOf throws NumberFormatException on non-numeric text. Example: 57600 seconds is
		// 16:00 UTC, which GMT+8 places on the next calendar day.
		Long time2 = Long.valueOf(dateStr) * 1000L;
		String d = format1.format(time2);
		Date date2 = null;
		try {
			date2 = format1.parse(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return format1.format(date2);
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default zone into epoch milliseconds; on a
	 * ParseException date stays null and getTime throws NullPointerException.
	 */
	public static long convertTampStap(String stap) {
		Date date = null;
		try {
			date = convertTamp.parse(stap);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date.getTime();
	}

	public static long getCurrentMiTime() {
		Date date = new Date();
		return date.getTime();
	}

	/**
	 * Returns the year, month and day of a seconds timestamp as three strings, e.g. "yyyy", "MM",
	 * "dd".
	 */
	public String[] dealDate(String date) {
		Long time = new Long(date);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String[] times = sdf.format(new Date(time * 1000)).split("-");
		return times;

	}

	public static void main(String[] args) {
		String dd = covertData("1362499200");
		System.err.println(dd);
	}

	/**
	 * Shows HH:mm when the timestamp falls on today's local date and MM-dd otherwise; the test
	 * compares full yyyy-MM-dd strings, so the same day in another year still shows MM-dd.
	 */
	public static String convertTimeStamp(String dateline) {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date();
		Date date = new Date();
		date.setTime(Long.parseLong(dateline) * 1000);
		String todayStr = simpleDateFormat.format(today);
		String dateStr = simpleDateFormat.format(date);
		if (!todayStr.equals(dateStr)) {
			return sdf.format(date);
		} else {
			return df.format(date);
		}
	}

	public static String convertNoSecondTimeStamp(String dateline) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date = new Date();
		date.setTime(Long.parseLong(dateline) * 1000);
		return df.format(date);
	}

	/**
	 * Only a 10-character string, a seconds timestamp, is formatted; anything else, such as a
	 * 13-digit millisecond value, returns "".
	 */
	public static String dateLine2Date(String dateline) {
		String str = "";
		if (dateline.length() == 10) {
			long date = Long.parseLong(dateline);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日   HH:mm");
			str = sdf.format(new Date(date * 1000));
		}
		return str;
	}

	/**
	 * Months from date1 to now; for now in February and date1 in November of the year before, 12 *
	 * 1 + 1 - 10 = 3. A future date gives a negative count; a parse failure returns 0.
	 */
	public static int getMonth(String date1) {
		int result = 0;
		try {
			Date date2 = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar c = Calendar.getInstance();
			c.setTime(date2);
			int y1 = c.get(Calendar.YEAR);
			int m1 = c.get(Calendar.MONTH);
			c.setTime(sdf.parse(date1));
			int y2 = c.get(Calendar.YEAR);
			int m2 = c.get(Calendar.MONTH);
			if (y1 == y2) {
				result = m1 - m2;
			} else {
				result = 12 * (y1 - y2) + m1 - m2;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getCurrentDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date();
		String str = formatter.format(curDate);
		return str;
	}

	public static String getCurrentDesDate() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date();
		String str = formatter.format(curDate);
		return str;
	}

	public static String getCurrentSimDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		Date curDate = new Date();
		String str = formatter.format(curDate);
		return str;
	}

	public static int compare_date(String time) {
		String currentTime = df.format(new Date());
		// Takes the part after the first space and strips colons, so "x 08:30:00" becomes 83000;
		// it needs HH:mm:ss so both numbers have six digits.
		int timeNum = Integer.parseInt(time.split(" ")[1].replace(":", ""));
		int currentTimeNum = Integer.parseInt(currentTime.replace(":", ""));
		if (timeNum > currentTimeNum) {
			return 1;
		} else if (timeNum == currentTimeNum) {
			return 0;
		}
		return -1;
	}

	/**
	 * Pads hour and minute to two digits but leaves seconds as is: "8:5:3" becomes "08:05:3";
	 * input needs at least three colon-separated parts.
	 */
	public static String formatHms(String hms) {
		String[] temp = hms.split(":");
		if (temp[0].length() == 1) {
			temp[0] = "0" + temp[0];
		}
		if (temp[1].length() == 1) {
			temp[1] = "0" + temp[1];
		}
		return temp[0] + ":" + temp[1] + ":" + temp[2];
	}
}
