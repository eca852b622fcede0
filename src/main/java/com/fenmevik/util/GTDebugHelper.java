/*
 * Logging helpers whose methods all have empty bodies, so calls to DLog, WLog, ELog and
 * writeLogFile produce no output and write no file.
 */
package com.fenmevik.util;

/**
 * 
 * @className	: GTDebugHelper
 * @description	: 디버깅 정보 출력을 위한 Util
 *
 */
public class GTDebugHelper {
	
	final static String TAG = "GOMREMOTE";
	
	public static void DLog(String debugInfo) {
	}
	
	public static void DLog(String tag, String debugInfo) {
	}
	
	public static void DLog(String[] strList) {
	}
	
	public static void WLog(String debugInfo) {
	}
	
	public static void ELog(String debugInfo) {
	}
	
	public static void writeLogFile(String log)
	{
		// Falls back to the file name "log.txt" before forwarding.
		writeLogFile(log, "log.txt");
	}
	
	public static void writeLogFile(String log, String fileName)
	{
	}
	
}
