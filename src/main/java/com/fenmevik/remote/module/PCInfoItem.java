/*
 * Holds the connection details for one PC, whether found on the network or typed in: name, IP
 * address, port, how it was reached, a key and a MAC address. SearchTray builds instances of type
 * NETFINDER from discovery replies. Every constructor goes through set, so the shorter
 * constructors leave the key and MAC address as empty strings rather than null.
 */
package com.fenmevik.remote.module;

public class PCInfoItem {
	public enum ConnectionType {
		NONE(0), NETFINDER(1), MANUAL_IP(2), PC_KEY(3);
		private int _connectionType;

		ConnectionType(int type)
		{
			_connectionType = type;
		}
		
		public int getIntValue() {
			return _connectionType; 
		}

		/**
		 * Maps a stored integer back to its constant by scanning values(); an integer that matches
		 * no code, such as 7, yields NONE instead of throwing.
		 */
		public static ConnectionType getTypeFromInt(int iType) {
			ConnectionType eRet = NONE;
			ConnectionType[] e = ConnectionType.values();
			for(int i = 0; i < e.length; i++) {
				if(e[i].getIntValue() == iType) {
					eRet = e[i];
					break;
				}
			}
			
			return eRet;
		}
	}
	
	private String _name = null;
	private String _ipAddress = null;
	private int _port = 0;
	private ConnectionType _connectionType = ConnectionType.NONE;
	private String _key = "";
	private String _macAddress = "";
	
	public PCInfoItem()
	{
		set("", "", 0, ConnectionType.NONE, "", "");
	}
	
	public PCInfoItem(String name, String ipAddress, int port, ConnectionType connectionType)
	{
		set(name, ipAddress, port, connectionType, "", "");
	}
	
	public PCInfoItem(String name, String ipAddress, int port, ConnectionType connectionType, String key, String macAddress)
	{		
		set(name, ipAddress, port, connectionType, key, macAddress);
	}
	
	public void set(String name, String ipAddress, int port, ConnectionType connectionType, String key, String macAddress) 
	{
		_name = name;
		_ipAddress = ipAddress;
		_port = port;
		_connectionType = connectionType;
		_key = key;
		_macAddress = macAddress;
	}
	
	/**
	 * Falls back to the IP address when no name is set, so a PC built with name "" is shown by its
	 * address text.
	 */
	public String getName() { 
		if(_name == null || _name.equals(""))
			return _ipAddress;
		else
			return _name; 
	}
	public void setName(String name) { _name = name; }
	public String getIPAddress() { return _ipAddress; }
	public void setIPAddress(String ipAddress) { _ipAddress = ipAddress; }
	public int getPort() { return _port; }
	public void setPort(int port) { _port = port; }
	public ConnectionType getConnectionType() { return _connectionType; }
	public void setConnectionType(ConnectionType connectionType) { _connectionType = connectionType; }
	public String getKey() { return _key; }
	public void setKey(String key) { _key = key; }
	public String getMacAddress() { return _macAddress; }
	public void setMacAddress(String macAddress) { _macAddress = macAddress; }
}
