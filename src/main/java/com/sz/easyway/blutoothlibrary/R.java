package com.sz.easyway.blutoothlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 * 
 */
public final class R {
	public static final class string {
		/** app_name
		 */
		public static final int app_name = 0x7f05008a;
	}
}
