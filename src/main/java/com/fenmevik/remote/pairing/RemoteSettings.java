/*
 * Persists the remote app's user preferences and its list of paired PCs in one private
 * SharedPreferences store. A shared instance holds the preference fields, which stay at Java
 * defaults until load fills them from storage, creating and storing a device ID on first use; save
 * writes back only flip, custom function, default app and port. The server list is handled through
 * static methods that keep it as a JSON array string: every change loads the whole list, edits it
 * in memory and rewrites it through saveServerList. List order runs oldest first and newest last,
 * and getLatestServer and removeServerAt rely on that order.
 */
package com.fenmevik.remote.pairing;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenmevik.remote.module.PCInfoItem;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteSettings{

    /**
     * Functions that can be assigned to a custom button, each stored in preferences by its
     * lowercase string.
     */
    public enum CustomFunction{
    	NONE(""),
    	SNAPSHOT("snapshot"),
    	WIDI("widi"),
    	MONITOR("monitor"),
    	GOMTV("gomtv");
    	
    	private String functionString;
    	
    	private CustomFunction(String function){
    		functionString = function;
    	}
    	
    	String getName(){
    		return (functionString);
    	}
    	
    	/**
    	 * Matches by stored string; an input equal to "gomtv" stops the loop before any
    	 * comparison, so GOMTV is never returned and that input yields NONE, as does any unknown
    	 * string.
    	 */
    	public static CustomFunction getFunctionByString(String function){
    		CustomFunction[] values = values();
    		for (int i = 0; i < values.length && !function.equals(CustomFunction.GOMTV.getName()); i++){
    			if (function.equals(values[i].getName())){
    				return (values[i]);
    			}
    		}
    		return (CustomFunction.NONE);
    	}
    	
    }
    
    /**
     * Created when the class loads; its fields hold false, null and 0 until load runs.
     */
    protected static RemoteSettings _singleton = new RemoteSettings();

	protected static final String REMOTE_PREFS = "REMOTE_PREFERENCES";
	/**
	 * Upper bound on stored servers; addServer drops the oldest entries beyond it.
	 */
	protected static final int MAX_SERVER_COUNT = 100;
	
	protected static final String PREF_KEY_USE_FLIP = "UseFlip";
	protected static final String PREF_KEY_CUSTOM_FUNCTION = "CustomFunction";
	protected static final String PREF_KEY_DEFAULT_PORT = "DefaultPort";
	protected static final String PREF_KEY_DEFAULT_APP = "DefaultApplication";
	protected static final String PREF_KEY_SERVER_LIST = "ServerList";
	/**
	 * Current key for the server list; PREF_KEY_SERVER_LIST is read only as a fallback and is
	 * removed on every save.
	 */
	protected static final String PREF_KEY_SERVER_LIST_20 = "ServerList2.0";
	protected static final String PREF_KEY_DEVICE_ID = "DeviceID";
	protected static final String PREF_KEY_FIRST_RUN = "FirstRun";
    protected static final String PREF_KEY_NOTICE_NEW_RELEASE = "NoticeNewRelease";

	protected static final String JSON_KEY_SERVER_NAME = "ServerName";
	protected static final String JSON_KEY_SERVER_IP = "ServerIP";
	protected static final String JSON_KEY_SERVER_PORT = "ServerPort";
	protected static final String JSON_KEY_SERVER_TYPE = "ServerType";
	protected static final String JSON_KEY_SERVER_KEY = "ServerKey";
	protected static final String JSON_KEY_SERVER_MACADDRESS = "ServerMacAddress";
	
	public boolean useFlip;
	public CustomFunction customFunction;
	public int defaultPort;
	public RemoteCommand.GomApp defaultApp;
	public String deviceID;
	/**
	 * Reset to false by every load and never written by save, so a change lasts only while the
	 * process runs.
	 */
	public boolean showOtherConnection;
	protected boolean _firstRun;

	public static final int DEFAULT_PORT = 8888;

	public static SharedPreferences getSharedPreferences(Context context){
		return (context.getSharedPreferences(REMOTE_PREFS, Context.MODE_PRIVATE));
	}
	
	public boolean load(Context context) {
		SharedPreferences pref = getSharedPreferences(context);
		
		useFlip = pref.getBoolean(PREF_KEY_USE_FLIP, true);
		// An absent key defaults to "snapshot", and a stored "gomtv" is also mapped to SNAPSHOT
		// before lookup.
		String strCustomFunction = pref.getString(PREF_KEY_CUSTOM_FUNCTION, CustomFunction.SNAPSHOT.getName());
		if (strCustomFunction.equals(CustomFunction.GOMTV.getName())){
			strCustomFunction = CustomFunction.SNAPSHOT.getName(); //기본값을 SS 로
		}
		customFunction = CustomFunction.getFunctionByString(strCustomFunction);
		defaultPort = pref.getInt(PREF_KEY_DEFAULT_PORT, DEFAULT_PORT);
		String appString = pref.getString(PREF_KEY_DEFAULT_APP, RemoteCommand.GomApp.GOMPLAYER.getString());
		defaultApp = RemoteCommand.GomApp.getAppByString(appString);
		String strDeviceId = pref.getString(PREF_KEY_DEVICE_ID, "");
		
		// An empty ID means none was stored yet; a random UUID with its four dashes removed (32
		// hex characters) is written at once, so later loads return the same ID.
		if (strDeviceId.equals("")){
			strDeviceId = UUID.randomUUID().toString().replace("-", "");
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(PREF_KEY_DEVICE_ID, strDeviceId);
			editor.commit();
		}
		deviceID = strDeviceId;
		
		// Stays true until clearFirstRunFlag writes false.
		_firstRun = pref.getBoolean(PREF_KEY_FIRST_RUN, true);
		
		showOtherConnection = false; //기본값 false
		
		return (true);
	}
	
	/**
	 * Writes four preferences synchronously through commit; device ID, first-run flag and server
	 * list are stored by other methods. Calling this before load leaves customFunction and
	 * defaultApp null, so the getName and getString calls on them would throw.
	 */
	public boolean save(Context context){
		SharedPreferences pref = getSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putBoolean(PREF_KEY_USE_FLIP, useFlip);

		editor.putString(PREF_KEY_CUSTOM_FUNCTION, customFunction.getName());
		editor.putString(PREF_KEY_DEFAULT_APP, defaultApp.getString());
		editor.putInt(PREF_KEY_DEFAULT_PORT, defaultPort);
		
		editor.commit();
		return (true);
	}
	
	public boolean isFirstRun(){
		return (_firstRun);
	}
	
	/**
	 * Updates the in-memory flag and storage together, so isFirstRun reflects the change without
	 * another load.
	 */
	public void clearFirstRunFlag(Context context){
		_firstRun = false;
		SharedPreferences pref = getSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_KEY_FIRST_RUN, _firstRun);
		editor.commit();
	}
	
	/**
	 * Returns true when no hide time is stored or more than one day (86,400,000 ms) has passed
	 * since setHideNoticeNewRelease; e.g. hidden 25 hours ago gives a gap of 90,000,000 ms, so the
	 * notice shows again.
	 */
	public boolean isShowNoticeNewRelease(Context ctx){
		SharedPreferences pref = getSharedPreferences(ctx);
		long last = pref.getLong(PREF_KEY_NOTICE_NEW_RELEASE, 0);
		if (last == 0) return true;
		else
		{
		
			long curr = System.currentTimeMillis();
			long gap = curr - last;
			if (gap > (24 * 60 * 60 * 1000)) return true;
			else return false;
		}
			
	}
	
	/**
	 * Stores the current time, from which isShowNoticeNewRelease measures the one-day quiet
	 * period.
	 */
	public void setHideNoticeNewRelease(Context ctx){
		SharedPreferences pref = getSharedPreferences(ctx);
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong(PREF_KEY_NOTICE_NEW_RELEASE, System.currentTimeMillis());
		edit.commit();
	}
	
	/////////////////////////////////////////////////////////////////////////
	// static method
	/////////////////////////////////////////////////////////////////////////
	
	public static ArrayList<PCInfoItem> loadServerList(Context context) {
		// Always returns a list, never null; an empty or unreadable stored value gives an empty
		// list.
		SharedPreferences pref = getSharedPreferences(context);
		
		/* 새 키가 비어 있으면 이전 키에서 읽는다 */
		String serverList = pref.getString(PREF_KEY_SERVER_LIST_20, "");
		if (serverList.equals("")){
			serverList = pref.getString(PREF_KEY_SERVER_LIST, "");
		}
		
		JSONArray jsonArrayServerList;
		if (serverList.equals("")){
			jsonArrayServerList = new JSONArray();
		}else{
			try {
				// Malformed text is caught and treated as an empty list rather than propagating.
				jsonArrayServerList = new JSONArray(serverList);
			} catch (Exception e) {
				jsonArrayServerList = new JSONArray();
				e.printStackTrace();
			}
		}
		
		ArrayList<PCInfoItem> serverListArray = new ArrayList<PCInfoItem>();
		for (int i = 0; i < jsonArrayServerList.length(); i++){
	        String serverName = "";
	        String ipAddress = "";
	        int port = 0;
	        PCInfoItem.ConnectionType type = PCInfoItem.ConnectionType.NONE;
	        String serverKey = "";
	        String macAddress = "";
			
	        // Fields are read in order and a failure stops at that field: earlier fields keep
	        // their parsed values, later ones keep their defaults, and the entry is still added;
	        // e.g. an entry without ServerMacAddress loads with every other field and an empty
	        // MAC.
	        try{
	        	JSONObject jsonServer = (JSONObject) jsonArrayServerList.get(i);
		        serverName = jsonServer.getString(JSON_KEY_SERVER_NAME);
		        ipAddress = jsonServer.getString(JSON_KEY_SERVER_IP);
		        port = jsonServer.getInt(JSON_KEY_SERVER_PORT);
		        type = PCInfoItem.ConnectionType.getTypeFromInt(jsonServer.getInt(JSON_KEY_SERVER_TYPE));
		        serverKey = jsonServer.getString(JSON_KEY_SERVER_KEY);
		        macAddress = jsonServer.getString(JSON_KEY_SERVER_MACADDRESS);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        
	        PCInfoItem pcInfo = new PCInfoItem(serverName, ipAddress, port, type);
	        pcInfo.setKey(serverKey);
	        pcInfo.setMacAddress(macAddress);
        
			serverListArray.add(pcInfo);
		}
		
		return (serverListArray);
	}
	
	/**
	 * Serialises the entries in list order into one JSON array under the current key, using the
	 * same field names loadServerList reads back.
	 */
	public static boolean saveServerList(Context context, ArrayList<PCInfoItem> serverListArray){
		/* 모든 서버 리스트를 전부 저장하는 메소드 */
		JSONArray jsonArrayServerList = new JSONArray();
		
		for (int i = 0; i < serverListArray.size(); i++){
			PCInfoItem item = serverListArray.get(i);
			JSONObject itemJSON = new JSONObject();
			try {
				itemJSON.put(JSON_KEY_SERVER_NAME, item.getName());
				itemJSON.put(JSON_KEY_SERVER_IP, item.getIPAddress());
				itemJSON.put(JSON_KEY_SERVER_PORT, item.getPort());
				itemJSON.put(JSON_KEY_SERVER_TYPE, item.getConnectionType().getIntValue());
				itemJSON.put(JSON_KEY_SERVER_KEY, item.getKey());
				itemJSON.put(JSON_KEY_SERVER_MACADDRESS, item.getMacAddress());
				
				jsonArrayServerList.put(i, itemJSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		String serverList = jsonArrayServerList.toString();
		
		SharedPreferences pref = getSharedPreferences(context);
		// Removing the old key in the same commit means loadServerList's fallback no longer
		// applies after any save.
		SharedPreferences.Editor editor = pref.edit();
		
		/* 이전 키는 지운다 */
		editor.remove(PREF_KEY_SERVER_LIST);
		
		editor.putString(PREF_KEY_SERVER_LIST_20, serverList);
		editor.commit();
		
		return (true);
	}
	
	/**
	 * Returns the last entry, which addServer makes the most recently added or re-added server;
	 * null when none are stored.
	 */
	public PCInfoItem getLatestServer(Context context){
		ArrayList<PCInfoItem> servers = loadServerList(context);
		return (servers.size() == 0 ? null : servers.get(servers.size() - 1));
	}
	
	public static boolean addServer(Context context, String serverName, String serverIP, int port, PCInfoItem.ConnectionType connectionType, String serverKey, String macAddress){
		ArrayList<PCInfoItem> serverList = loadServerList(context);
		
		// Removes every existing entry with the same name, compared case-sensitively, so
		// re-pairing a PC moves it to the end with fresh details; i-- keeps the loop from skipping
		// the element shifted into position i.
		for (int i = 0; i < serverList.size(); i++){
			PCInfoItem item = serverList.get(i);
			boolean shouldRemove = false;
			if ( item.getName().equals(serverName) ) //같은 이름이면 remove
				shouldRemove = true;
			if (shouldRemove){
				serverList.remove(i);
				i--;
			}
		}
		
        PCInfoItem newClient = new PCInfoItem(serverName, serverIP, port, connectionType);
        newClient.setKey(serverKey);
        newClient.setMacAddress(macAddress);
		serverList.add(newClient);
		
		// Trims from the front, where the oldest entries sit; e.g. 100 stored plus one new name
		// gives 101, extraCount 1, and index 0 is dropped.
		if (serverList.size() > MAX_SERVER_COUNT){
			int extraCount = serverList.size() - MAX_SERVER_COUNT;
			for (int i = 0; i < extraCount; i++){
				serverList.remove(0);
			}
		}
		
		saveServerList(context, serverList);
		
		return (true);
	}
	
	/**
	 * The index refers to the order returned by loadServerList; an index outside it throws
	 * IndexOutOfBoundsException from ArrayList.remove before anything is saved.
	 */
	public static boolean removeServerAt(Context context, int serverIndex){
		ArrayList<PCInfoItem> serverList = loadServerList(context);
		
		serverList.remove(serverIndex);
		
		saveServerList(context, serverList);
		
		return (true);
	}
	
	/**
	 * Returns the shared instance; callers must run load on it before reading its fields.
	 */
	public static RemoteSettings getInstance(){
		return (_singleton);
	}

}
