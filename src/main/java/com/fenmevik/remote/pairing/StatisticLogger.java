/*
 * Builds usage-log requests and sends them as HTTP GET calls whose query string carries device
 * details. Both public calls, sendRunLog and sendPairingSuccessLog, go through the global
 * endpoint, whose URL includes language, OS release and the device ID from RemoteSettings, so
 * RemoteSettings.load must have run first. The local endpoint variant instead reads app version
 * and Wi-Fi MAC through the Context kept by init. Each send blocks until a response or failure and
 * reports success only for HTTP 200.
 */
package com.fenmevik.remote.pairing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class StatisticLogger {

	private static final String DEVICE_NAME = "Android";
	
	/**
	 * Cached MAC, looked up again while it is null or "error".
	 */
	private static String _macAddress = null;
    private static Context _context = null;
    
	/**
	 * Stores the Context that getApiUrlLocal needs for the package and Wi-Fi lookups.
	 */
	public static void init(Context context)
	{
		_context = context;
	}
	
	private static String LOGGER_API_URL_GLOBAL= "http://remoteapi.vendor.example/appLog/appLog";
	private static String LOGGER_API_URL = "http://ana.vendor.example/cgi-bin/remote_log.cgi";

	public static void sendRunLog()
	{
		sendLogGlobal(null);
	}
	
	public static void sendPairingSuccessLog()
	{
		// Appends p=OK to the global query to mark a completed pairing.
		sendLogGlobal("p=OK");
	}
	
	private static boolean sendLogLocal(String params)
	{
		String apiURL = getApiUrlLocal(params);
		return callUrl(apiURL);
	}
	
	private static boolean sendLogGlobal(String params)
	{
		String apiURL = getApiUrlGlobal(params);
		return callUrl(apiURL);
	}
	
	private static String getApiUrlGlobal(String additionalParams){
		String baseURL = LOGGER_API_URL_GLOBAL;
		String clientOS = String.format("%s%s", "android", Build.VERSION.RELEASE);
		// e.g. a Korean device sending p=OK gives lang=kor&rt=app&os=android followed by its
		// release&guid=device ID&p=OK; additionalParams are appended unencoded, so they must
		// already be URL-safe.
		String params = String.format("lang=%s&rt=%s&os=%s&guid=%s", 
				URLEncoder.encode(getOSLanguageName()), 
				URLEncoder.encode("app"), 
				URLEncoder.encode(clientOS), 
				URLEncoder.encode(RemoteSettings.getInstance().deviceID));
		
		if (additionalParams != null){
			params = String.format("%s&%s", params, additionalParams);
		}
		
		String apiURL = String.format("%s?%s", baseURL, params);
		
		return (apiURL);
	}
	
	private static String getApiUrlLocal(String additionalParams){
		String baseURL = LOGGER_API_URL;
		// Uses the Context stored by init, so init must have run first.
		String versionOS = getOSVersion(_context);
		String versionApplication = getApplicationVersion(_context);
		String macAddress = getMacAddress(_context);
		String params = String.format("os=%s&osid=%s&appver=%s&macaddr=%s", 
				URLEncoder.encode(versionOS), 
				URLEncoder.encode(DEVICE_NAME), 
				URLEncoder.encode(versionApplication), 
				URLEncoder.encode(macAddress));
		
		if (additionalParams != null){
			params = String.format("%s&%s", params, additionalParams);
		}
		
		String apiURL = String.format("%s?%s", baseURL, params);
		
		return (apiURL);
	}
	
	private static String getOSLanguageName(){
		Locale locale = Locale.getDefault();
		// Compares three-letter ISO codes, so any Korean or Japanese locale variant matches; every
		// other language reports "eng".
		String language = locale.getISO3Language();
		String name = "eng";
		if ( language.equals(Locale.KOREAN.getISO3Language()) ){
			name = "kor";
		}else if ( language.equals(Locale.JAPANESE.getISO3Language()) ){
			name = "jpn";
		}
		return (name);
	}
	
	private static String getOSVersion(Context ctx){
        String title = "Android" + " " + Build.VERSION.RELEASE;
        return (title);
	}
	
	private static String getApplicationVersion(Context ctx){
		PackageManager manager = ctx.getPackageManager();
		String verStr = "unknown";
		try {
			// If the package lookup fails, the version stays "unknown".
			PackageInfo pinfo = manager.getPackageInfo(ctx.getPackageName(), 0);
			verStr = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return (verStr);
	}
	
	private static String getMacAddress(Context ctx){
		// A lookup that finds no address leaves the cache null, so the next call asks Wi-Fi again.
		if (_macAddress == null || _macAddress.equals("error")) {
			WifiManager wifiMan = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			if (wifiMan != null) 
			{
				WifiInfo wifiInfo = wifiMan.getConnectionInfo();
				if (wifiInfo != null)
				{
					String macAddressLocal = wifiInfo.getMacAddress();
					if (macAddressLocal != null && !macAddressLocal.equals("")) {
						_macAddress = macAddressLocal;
					}
				}
			}
			if ("".equals(_macAddress))
				_macAddress = null;
		}
		return (_macAddress);
	}
	
	private static boolean callUrl(String httpUrl)
	{
		boolean success = false;
		try {
			URL url = new URL(httpUrl);
			HttpURLConnection urlConnection;
			
			// Only the response status is read; any exception, including a failed connection or
			// the 5-second connect timeout, leaves success false.
			urlConnection = (HttpURLConnection) url.openConnection();
			if (urlConnection != null) {
				urlConnection.setConnectTimeout(5000);
				urlConnection.setUseCaches(false);
				int responseCode = urlConnection.getResponseCode();
				urlConnection.disconnect();
			
				success = responseCode == HttpURLConnection.HTTP_OK ? true : false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (success);
	}
	
}
