/*
 * Static helpers used across the app: email masking, file-name and extension splitting, dotted
 * version comparison, byte-size and time formatting, MD5 hex digests, network and storage queries,
 * view teardown, and HTTP calls. sendHTTPRequestBlocked runs on the caller's thread. The other
 * HTTP helpers start a thread named "Background" and report only through GTDebugHelper logging or,
 * for bitmap downloads, a Message posted to the caller's Handler. The three size formatters share
 * the binary unit constants declared at the end of the class.
 */
package com.fenmevik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 
 * @className	: GCUtil
 * @description	: 여러가지로 사용되는 곤란한 메소드 모음
 */

public class GCUtil {
	
	/**
	 * Message.what value set by the indexed BitmapDownload overload, so the receiving Handler can
	 * tell image results apart from its other messages.
	 */
	public static int IMG_DOWNLOAD = 200;
	
	
	
	/**
	 * getHiddenEmail
	 * <pre>
	 * ID의 마지막 2자리를 '*'로 가려준 email을 전달한다. 
	 * ex) abcdefg@mail.example => abcde**@mail.example
	 * input으로 전달된 email의 ID 길이가 2자리 이하인경우 **@mail.example과 같이 변경된다.
	 * '@'가 정확히 하나가 아니면 null을 반환한다.
	 * </pre>
	 * @param email
	 * @return
	 */
	public static String getHiddenEmail(String email) {
		String returnVal = null;
		if (email != null) {
			// split drops trailing empty strings, so "user@" splits into one part and the method
			// returns null rather than a masked address.
			String[] subString = email.split("\\@");
			if (subString.length == 2) {
				String hiddenEmail = "";
				if (subString[0].length() > 2)
					hiddenEmail = subString[0].substring(0, subString[0].length() - 2);
				
				hiddenEmail += "**@";
				hiddenEmail += subString[1];
				
				returnVal = hiddenEmail;
			}
		}
		return returnVal;
	}
	
	/**
	 * getAvailableMemorySize
	 * <pre>
	 * sd카드의 남은 용량을 반환한다. 
	 * </pre>
	 * @return
	 */
	public static long getAvailableMemorySize() {
		StatFs sdCard = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are cast to long before multiplying, so the byte count is computed in long
		// arithmetic rather than int.
		long availSize = (long) sdCard.getAvailableBlocks() * (long) sdCard.getBlockSize();
		return availSize;
	}
	
	/**
	 * compareVersion
	 * <pre>
	 * targetVersion이 newVersion보다 크면 1, 작으면 -1, 같으면 0을 반환한다.
	 * newVersion이 null이면 1, targetVersion이 null이면 0을 반환한다.
	 * </pre>
	 * @param newVersion
	 * @param targetVersion
	 * @return
	 */
	public static int compareVersion(String newVersion, String targetVersion) {
		int returnVal = 1;
		if (newVersion != null) {
			if (targetVersion != null) {
				// Only as many dot-separated parts are compared as the shorter string has, so
				// "1.2" against "1.2.5" returns 0. An empty part, such as the middle of "1..3",
				// counts as 0. A non-numeric part makes parseInt throw NumberFormatException out
				// of this method.
				String thisVersionString[] = targetVersion.split("\\.");
				String newVersionString[] = newVersion.split("\\.");
				
				int min = (thisVersionString.length < newVersionString.length) ? thisVersionString.length
					: newVersionString.length; 
				returnVal = 0;
				// Parts compare as integers, not as text. Example: newVersion "1.10" and
				// targetVersion "1.9" match on the first part, then 9 < 10, so the result is -1.
				for (int i = 0; i < min; i++) {
					int thisVer = 0;
					int newVer = 0;
					
					if (thisVersionString[i] != null &&
						thisVersionString[i].length() > 0)
						thisVer = Integer.parseInt(thisVersionString[i]);
					
					if (newVersionString[i] != null &&
						newVersionString[i].length() > 0)
						newVer = Integer.parseInt(newVersionString[i]);
					
					if (thisVer > newVer) {
						returnVal = 1; 
						break;
					} else if (thisVer < newVer){
						returnVal = -1;
						break;
					}
				}
			}
			else {
				returnVal = 0;
			}
		}
		return returnVal;
		
	}

	
	/**
	 * recursiveRecycle
	 * <pre>
	 * ViewGroup인 경우 안에 있는 모든 View를 재귀적으로 recycle한다.
	 * View의 배경과 이미지 drawable을 해제한다.
	 * </pre>
	 * @param root
	 */
	public static void recursiveRecycle(View root) 
	{
	    if (root == null)
	        return;

	    root.setBackgroundDrawable(null);
	    if (root instanceof ViewGroup) 
	    {
	        final ViewGroup group = (ViewGroup)root;
	        int count = group.getChildCount();
	        // Children are visited before removeAllViews runs, because after removal getChildAt no
	        // longer reaches them and their drawables would stay set.
	        for(int i = 0 ; i < count ; i ++) 
	        {
	            recursiveRecycle(group.getChildAt(i));
	        }
	        
	        // AdapterView는 removeAllViews()를 지원하지 않는다.
	        if (!(root instanceof AdapterView))
	            group.removeAllViews();
	    }

	    if (root instanceof ImageView) 
	    {
	        ((ImageView)root).setImageDrawable(null);
	    }
	}
	
	/**
	 * A reference whose view has already been collected returns null from get(), which the
	 * single-view overload ignores.
	 */
	public static void recursiveRecycle(List<WeakReference<View>> recycleList) 
	{
	    for (WeakReference<View> weakReference : recycleList) {
	        recursiveRecycle(weakReference.get());
        }
	}
	
	public static String URLEncodeToUTF8RFC2279(String url)
	{
		// The one-argument encode uses the platform default charset and turns each space into "+".
		// The replace then changes each of those to "%20". A literal "+" in the input is already
		// encoded as "%2B", so the replace leaves it alone: "a b+c" becomes "a%20b%2Bc".
		return URLEncoder.encode(url).replace("+", "%20");
	}
	
	public static boolean getUsedNetwork(Context context)
	{
		// Returns true when any of the mobile, Wi-Fi or WiMAX networks reports connected. A
		// missing ConnectivityManager, or a network type the device lacks, counts as not
		// connected.
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null) {
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi   = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile4g = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			
			result = 
				((mobile != null && mobile.isConnected()) ||
				 (wifi != null && wifi.isConnected()) ||
				 (mobile4g != null && mobile4g.isConnected()));
		}
		
		return result;
	}
	
	public static boolean get3GNetworkState(Context context) 
	{
		// Mobile-only check that ignores Wi-Fi: true when the mobile or WiMAX network is
		// connected.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo mobile4g = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		
		return (mobile != null && mobile.isConnected()) || (mobile4g != null && mobile4g.isConnected());
	}
	
	public static boolean getWifiNetworkState(Context context) 
	{
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null) {
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			result = (wifi != null && wifi.isConnected());
		}
		
		return result;
	}
	
	/**
	 * getExtention
	 * <pre>
	 * server url의 확장자만 반환한다.
	 * </pre>
	 * @param fileName
	 * @return
	 */
	public static String getExtention(String fileName) {
	    if (fileName == null) return null;
	 
	    // A dot at index 0 is not treated as a separator, so ".profile" yields null. A name with
	    // no dot, or one ending in a dot such as "a.", also yields null.
	    int point = fileName.lastIndexOf(".");
	    int start = 0;
	    if (point > 0) {
	    	start = point + ".".length();
	    }
	    String extension = null;
	    if (start > 0 && start < fileName.length())
	    	extension = fileName.substring(start, fileName.length());
	    
	    return extension;
	}
	
	public static String splitFileName(String path) {
        if (path == null) return null;
	    String fileName = null;
	    
	    // Only backslash separators count. With none, lastIndexOf gives -1 and the whole path
	    // comes back, so "a/b.txt" is returned unchanged.
	    int pos = path.lastIndexOf("\\");
        fileName = path.substring(pos+1, path.length());
 
	    return fileName;
	}

	/**
	 * splitExtention
	 * <pre>
	 * subFix 부분을 삭제한 path를 반환한다.
	 * </pre>
	 * @param path
	 * @return
	 */
	public static String splitExtention(String path) {
        if (path == null) return null;
	    String strippedPath = null;
	    
	    // As in getExtention, a path with no dot, or whose only dot is at index 0, gives null
	    // instead of the input.
	    int pos = path.lastIndexOf(".");
	    if (pos>0) {
	        strippedPath = path.substring(0, pos);
	    }
	 
	    return strippedPath;
	}
	
	/**
	 * sendHTTPRequest
	 * <pre>
	 * GET method로 url을 호출한다. 
	 * </pre>
	 * @param url
	 */
	public static void sendHTTPRequest(final URL url)
    {
    	// Returns at once while the request runs on its own thread. The caller never learns the
    	// outcome because every exception is swallowed. The connection is disconnected in finally
    	// whether or not the request succeeded.
    	Thread thread = new Thread(null, new Runnable(){
    		public void run() {
    			HttpURLConnection conn = null;
    			try {  			
        			conn = (HttpURLConnection) url.openConnection();
        			conn.setRequestProperty("connection", "close");
        			conn.connect();
        			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        				GTDebugHelper.DLog(" 성공 -- ok" + String.valueOf(url));
        			}
        			else {
        				GTDebugHelper.DLog("fail");
        			}	
	    		}
	        	catch(Exception e) {
	        		// do nothing
	        	}
    			finally {
    				if (conn != null)
    					conn.disconnect();
    			}
    		}
    	}, "Background");
    	thread.start();
    }
	
	/**
	 * sendHTTPRequestBlocked
	 * <pre>
	 * GET method로 url을 호출한다. 
	 * 응답 코드가 200이면 true를 반환한다.
	 * </pre>
	 * @param url
	 */
    public static boolean sendHTTPRequestBlocked(final URL url)
    { 
    	// Blocks the calling thread until a response code arrives or the 10-second read timeout
    	// expires. Any exception is printed and turns into false, and a non-200 code also gives
    	// false.
    	HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			if (conn == null) {
				GTDebugHelper.DLog("생성 실패");
				return false;
			}
			
			conn.setRequestProperty("connection", "close");
			conn.setReadTimeout(10000);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				GTDebugHelper.DLog("ok");
				return true;
			}
			else {
				GTDebugHelper.DLog("fail");
			}	
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	}
		finally {
			if (conn != null)
				conn.disconnect();
		}
		return false;
    }

    /**
     * convertRemainDay
     * <pre>
     * 두 Date의 날짜 차이를 일(day) 단위로 반환한다.
     * </pre>
     * @param leftDate
     * @param rightDate
     * @return
     */
    public static long convertRemainDay(Date leftDate,Date rightDate){
    	//입력받은 날짜 차이(밀리초)를 초 단위로 계산하여 1일의 초(86400초)로 나누어 일(day)로 환산한다.
    	return Math.abs((rightDate.getTime() - leftDate.getTime()) / 1000 / (60 * 60 * 24));
    }
	
    /**
     * convertSizeOnlyValue
     * <pre>
     * 파일의 용량을 입력받아 걸맞는 단위(KB,MB,GB등)로 환산한 값만 단위 없이 반환한다.
     * </pre>
     * @param size
     * @return
     */
    public static String convertSizeOnlyValue(long size)
    {
    	String totalStr;
    	// Picks the largest binary unit the size reaches and prints the quotient without a unit.
    	// For example, 1536 gives "1.50", 3145728 gives "3.00", and anything below 1024, negatives
    	// included, prints as a plain integer. String.format uses the default locale, so the
    	// decimal separator may be a comma.
    	double  totalSize  = size;
    	
		if(size<_kbyte){
			totalStr = String.format("%d", size);
		}
		else if(size<_mbyte){
			totalStr = String.format("%.2f", totalSize/_kbyte);
		}
		else if(size<_gbyte){
			totalStr = String.format("%.2f", totalSize/_mbyte);
		}
		else{
			double totalGBSize = totalSize / _gbyte;
			if(totalGBSize < 0){
				totalGBSize=0.00;
			}
			totalStr = String.format("%.2f", totalGBSize);
		}
		
		return totalStr;
    }
    
    /**
     * convertSizeToString
     * <pre>
     * 파일의 용량을 입력받아 해당 value뒤에 걸맞는 단위(KB,MB,GB등)을 붙여 반환한다.
     * </pre>
     * @param size
     * @return
     */
    public static String convertSizeToString(long size)
    {
    	String totalStr;
    	double  totalSize  = size;
    	
		// Uses the same thresholds as convertSizeOnlyValue but rounds to whole units and appends
		// the unit. %.0f rounds half up, so 1536 gives "2KB" while 1535 gives "1KB".
		if(size < _kbyte){
			totalStr = String.format("%dbyte", size);
		}
		else if(size < _mbyte){
			totalStr = String.format("%.0fKB", totalSize/_kbyte);
		}
		else if(size < _gbyte){
			totalStr = String.format("%.0fMB", totalSize/_mbyte);
		}
		else{
			double totalGBSize = totalSize / _gbyte;
			if(totalGBSize < 0){
				totalGBSize=0.00;
			}
			totalStr = String.format("%.0fGB", totalGBSize);
		}
		
		return totalStr;
    }

    /**
    * convertSizeToString2
    * <pre>
    * 파일의 용량을 입력받아 해당 value뒤에 걸맞는 단위(KB,MB,GB등)을 붙여 반환한다. 
    * 50.1MB와 같이 소숫점 이하 한자리를 남긴다.
    * </pre>
    * @param size
    * @return
    */
    public static String convertSizeToString2(long size)
    {
    	String totalStr;
    	double  totalSize  = size;
    	
		// Keeps one decimal place: 1536 gives "1.5KB" and 52533248 gives "50.1MB".
		if(size<_kbyte){
			totalStr = String.format("%dbyte", size);
		}
		else if(size<_mbyte){
			totalStr = String.format("%.1fKB", totalSize/_kbyte);
		}
		else if(size<_gbyte){
			totalStr = String.format("%.1fMB", totalSize/_mbyte);
		}
		else{
			double totalGBSize = totalSize / _gbyte;
			if(totalGBSize < 0){
				totalGBSize=0.00;
			}
			totalStr = String.format("%.1fGB", totalGBSize);
		}
		
		return totalStr;
    }

    /**
     * Hashes the bytes of plainText in the platform default charset. Each of the 16 digest bytes
     * is written as two lowercase hex digits, high nibble first, giving 32 characters; the byte
     * 0xA3 becomes "a3". The result is null only when no MD5 provider exists.
     */
    public static String md5String(String plainText) {
	    String returnVal = null;
	    try {
	    	MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	    	digest.reset();
	    	digest.update(plainText.getBytes());
	    	byte[] hash = digest.digest();
	    	int len = hash.length;
	    	StringBuilder sb = new StringBuilder(len << 1);
	    	for (int i = 0; i < len; i++) {
	    		sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
	    		sb.append(Character.forDigit(hash[i] & 0x0f, 16));
	    	}
	    	returnVal = sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	    }
	    return returnVal;
    }
    
    /**
     * getNumberFormatString
     * <pre>
     * 숫자를 소숫점 없이 기본 locale의 형식(자릿수 구분 포함)으로 변환한다. 
     * </pre>
     * @param number
     * @return
     */
	public static String getNumberFormatString(long number) 
	{
		// The grouping separator follows the default locale: 1234567 becomes "1,234,567" in
		// English and "1.234.567" in German.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(0);
		String output = nf.format(number);
	    return output;
	}
    

	public static void BitmapDownload(final String strUrl, final Handler finishHandler)
	{
		// Downloads on a thread named "Background" and posts the decoded Bitmap as msg.obj, with
		// what left at 0. decodeStream returns null for data it cannot decode, so obj may be null.
		// After a protocol error, I/O error or OutOfMemoryError, no message is sent. The client's
		// connection manager is shut down in every case.
		Thread tmp = new Thread(null, new Runnable() {
		
			public void run() 
			{
				HttpGet httpRequest = new HttpGet(strUrl);
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					HttpEntity httpEntity = httpResponse.getEntity();
					// A streamed body is read fully into memory here, so the decoder works from a
					// complete copy.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);
					InputStream instream = bufHttpEntity.getContent();
					Bitmap bitmapOrg = BitmapFactory.decodeStream(instream);
					if (finishHandler != null)
					{
						Message msg = finishHandler.obtainMessage();
						msg.obj  = bitmapOrg;
						finishHandler.sendMessage(msg);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			}
		}, "Background");
		tmp.start();
	}
	
	public static String convertTimeFormat(long sec) 
	{
		return 	convertTimeFormat(sec, true);
	}
	
	public static String convertTimeFormat(long sec, boolean useHour) 
	{
		// Splits the seconds into hours, minutes and seconds, so 3725 gives "1:02:05". With
		// useHour true, the hour field is dropped while it is 0, so 125 gives "02:05". With
		// useHour false, the hour is always shown, giving "0:02:05".
		long	iFullMinute	= sec / 60;
		long	iSecond		= sec % 60;
		long	iMainMinute = 0;
		long	iHour		= 0;
		
		iMainMinute = iFullMinute;
		if (iMainMinute >= 60) {
			iHour = iMainMinute/60;
			iMainMinute %= 60;
		}
		
		String result  = null;
		if(iHour <= 0 && useHour == true) {
			result = String.format("%02d:%02d", iMainMinute, iSecond);
		}
		else {
			result = String.format("%d:%02d:%02d", iHour, iMainMinute, iSecond);
		}
		
		return result;
	}
	
	public static void BitmapDownload(final String strUrl, final int index, final Handler finishHandler)
	{
		// Performs the same download as the two-argument overload. The message also carries what =
		// IMG_DOWNLOAD and arg1 = index, so one Handler can place the results of several
		// concurrent downloads.
		Thread tmp = new Thread(null, new Runnable() {
			
			public void run() 
			{
				HttpGet httpRequest = new HttpGet(strUrl);
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					HttpEntity httpEntity = httpResponse.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);
					InputStream instream = bufHttpEntity.getContent();
					Bitmap bitmapOrg = BitmapFactory.decodeStream(instream);
					if (finishHandler != null)
					{
						Message msg = finishHandler.obtainMessage();
						msg.what = IMG_DOWNLOAD;
						msg.obj  = bitmapOrg;
						msg.arg1 = index;
						finishHandler.sendMessage(msg);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			}
		}, "Background");
		tmp.start();
	}

	/**
	 * Binary units, where 1 KB is 1024 bytes. The size formatters use them as both thresholds and
	 * divisors.
	 */
	private static final long	_kbyte		= 1024L;
	private static final long	_mbyte		= 1024L * 1024L; 
	private static final long	_gbyte		= 1024L * 1024L * 1024L;
	
}
