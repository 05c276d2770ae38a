/*
 * Wraps android.util.Log with a default tag. Debug and info calls log only while DEBUGD is true,
 * and error calls always log. getString renders a byte array as space-separated hex.
 */
package com.sz.easyway.blutoothlibrary.util;

import android.util.Log;

/**
 * LogUtil
 */
public class LogUtil {
	private static final String TAG = "bluetoothlibrary";

	private static boolean DEBUGD = true;

	private static StringBuffer sb = new StringBuffer();

	/**
	 * debug
	 * 
	 * @param msg
	 */
	public static void d(String msg) {
		d(TAG, msg);
	}

	/**
	 * debug
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, String msg) {
		if (DEBUGD) {
			Log.d(tag, msg);
		}
	}

	/**
	 * info
	 * 
	 * @param msg
	 */
	public static void i(String msg) {
		i(TAG, msg);
	}

	/**
	 * info
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void i(String tag, String msg) {
		if (DEBUGD) {
			Log.i(tag, msg);
		}
	}

	/**
	 * Exception
	 * 
	 * @param msg
	 */
	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String msg, Throwable throwable) {
		e(TAG, msg, throwable);
	}

	/**
	 * Exception
	 * 
	 * @param msg
	 */
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable throwable) {
		Log.e(tag, msg, throwable);
	}

	public static String getString(byte[] buf) {
		// A null array gives an empty string, and so does an empty array.
		if (buf == null)
			return "";
		// The one static buffer is reused, so earlier output is cleared first.
		sb.setLength(0);
		for (int i = 0; i < buf.length; i++)
			sb.append(Integer.toHexString(0x00FF & buf[i]) + " ");
		return sb.toString();
	}
}
