/*
 * Manages one connection to a PC for the remote-control protocol and reports what happens to an
 * Android Handler, using the EVENT_* codes as Message.what. Connection details go into _pcInfoItem
 * first; open2 starts an AsyncSocket connect, and the listener promotes whichever pending socket
 * succeeds to _mainSocket, through which sendCommand and the send methods write. Incoming text is
 * cut at "|" into RemoteCommand objects that are posted as EVENT_REMOTE_COMMAND. setEventHandler
 * belongs before open2, since events are dropped while no handler is set. close also tears down a
 * second path built on a blocking Socket, its stream reader and writer, and a polling receive
 * thread.
 */
package com.fenmevik.remote.pairing;

import android.os.Handler;
import android.os.Message;

import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.util.GTDebugHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class RemoteCommunicator {
	public static final int EVENT_CONNECTION_ESTABLISHED = 1;
	public static final int EVENT_REMOTE_COMMAND = 2;
	public static final int EVENT_CONNECTION_CLOSED = 3;
	public static final int EVENT_CONNECTION_FAILED = 4;
	public static final int EVENT_RECEIVE_ERROR = 5;

	public enum Event {
		CONNECTION_ESTABLISHED
		,RECEIVE_READY
		,SEND_READY
		,CONNECTION_CLOSED
		,STREAM_ERROR
	};

	Handler threadEventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	AsyncSocket.EventListener _socketEventListener = new AsyncSocket.EventListener() {
		@Override
		public void onEvent(AsyncSocket socket, AsyncSocket.Event event, char[] receivedData) {
			switch (event) {
			case CONNECTION_SUCCEEDED:
				onConnectionSucceeded(socket);
				break;
			case CONNECTION_FAILED:
				onConnectionFailed(socket);
				break;
			case DISCONNECTED:
				onDisconnect(socket);
				break;
			case DATA_RECEIVED:
				onDataReceived(socket, receivedData);
				break;
			case RECEIVE_ERROR:
				onReceiveError(socket);
				break;
			default:
				break;
			}
		}

		// Whichever attempt connects first becomes _mainSocket and the other is closed. Only a
		// winning _remoteSocket replaces _pcInfoItem with _remotePcInfoItem; a winning local
		// socket keeps the configured item.
		protected void onConnectionSucceeded(AsyncSocket socket) {
			if (socket == _localSocket) {
				if (_remoteSocket != null) {
					_remoteSocket.close();
					_remoteSocket = null;
				}
				_mainSocket = _localSocket;
				_localSocket = null;
			}
			else if (socket == _remoteSocket) {
				if (_localSocket != null) {
					_localSocket.close();
					_localSocket = null;
				}
				_mainSocket = _remoteSocket;
				_remoteSocket = null;
				_pcInfoItem = _remotePcInfoItem;
			}
			_remotePcInfoItem = null;
			sendEventMessage(EVENT_CONNECTION_ESTABLISHED);
		}

		// EVENT_CONNECTION_FAILED is posted only once no attempt and no main socket remain: if the
		// local attempt fails while the remote one is pending, nothing is sent until the remote
		// one fails too.
		protected void onConnectionFailed(AsyncSocket socket) {
			if (socket == _localSocket) {
				_localSocket.close();
				_localSocket = null;
			}
			else if (socket == _remoteSocket) {
				_remoteSocket.close();
				_remoteSocket = null;
			}
			if ((_localSocket == null) && (_remoteSocket == null) && (_mainSocket == null)) {
				sendEventMessage(EVENT_CONNECTION_FAILED);
			}
		}

		protected void onDisconnect(AsyncSocket socket) {
			sendEventMessage(EVENT_CONNECTION_CLOSED);
		}

		// "|" ends each message. The regex needs the character class because a bare "|" means
		// alternation. Empty tokens and unknown commands are dropped. Text after the last "|" is
		// the start of a message whose rest comes with the next read.
		protected void onDataReceived(AsyncSocket socket, char[] receivedData) {
			// The text ends at the '\0' that AsyncSocket puts after the characters it read.
			String recvString = _partialData + new String(receivedData).split("\0", 2)[0];
			// Example with nothing buffered: reading "play,gomplayer|sto" gives end 15, keeps
			// "sto" for the next read and parses only "play,gomplayer". With no "|" at all, end is
			// 0, everything is buffered and the split of "" yields one empty token that is
			// skipped.
			int end = recvString.lastIndexOf(RemoteCommand.PROTOCOL_SEPARATOR) + 1;
			_partialData = recvString.substring(end);
			String[] tokens = recvString.substring(0, end).split("[|]");
			for (int i = 0; i < tokens.length; i++) {
				if (tokens[i].equals("") == false) {
					RemoteCommand command = new RemoteCommand();
					command.setCommandString(tokens[i]);
					if (RemoteCommand.Command.NONE != command.runCommand) {
						sendEventMessage(EVENT_REMOTE_COMMAND, command);
					}
				}
			}
		}

		protected void onReceiveError(AsyncSocket socket) {
			sendEventMessage(EVENT_RECEIVE_ERROR);
		}
	};

	protected final int CONNECTION_TIMEOUT = 5000;

	private PCInfoItem _pcInfoItem = null;
	private PCInfoItem _remotePcInfoItem = null;
	private String _partialData = "";
	protected AsyncSocket _mainSocket = null;
	protected AsyncSocket _localSocket = null;
	protected AsyncSocket _remoteSocket = null;
	
	private Handler _eventHandler;
	private Socket _socket;

	private InputStreamReader _streamReader;
	private OutputStreamWriter _streamWriter;

	protected boolean _threadStop = false;
	protected boolean _threadAlive = false;
	
	/**
	 * The shorter overloads pass empty strings for the key and the MAC address.
	 */
	public void setConnectionInfo(final String name,
			final String address,
			final int port,
			final PCInfoItem.ConnectionType type) {
		setConnectionInfo(name, address, port, type, "", "");
	}
	
	public void setConnectionInfo(final String name,
			final String address,
			final int port,
			final PCInfoItem.ConnectionType type,
			String key) {
		setConnectionInfo(name, address, port, type, key, "");
	}
	
	public void setConnectionInfo(final String name,
			final String address,
			final int port,
			final PCInfoItem.ConnectionType type,
			String key,
			String macAddress) {
		// _pcInfoItem is null once onConnectionSucceeded has copied a null _remotePcInfoItem into
		// it, so a fresh item is created on demand.
		if (_pcInfoItem == null) {
			_pcInfoItem = new PCInfoItem();
		}
		_pcInfoItem.set(name, address, port, type, key, macAddress);
	}

	public void setPcInfoItem(PCInfoItem pcInfoItem) {
		setConnectionInfo(pcInfoItem.getName(),
				pcInfoItem.getIPAddress(),
				pcInfoItem.getPort(),
				pcInfoItem.getConnectionType(),
				pcInfoItem.getKey(),
				pcInfoItem.getMacAddress());
	}
	
	public PCInfoItem getPcInfoItem() {
		return _pcInfoItem;
	}
	
	/**
	 * These getters dereference _pcInfoItem and throw NullPointerException while it is null.
	 */
	public String getServerName() {
		return _pcInfoItem.getName();
	}
	
	public String getServerIP() {
		return _pcInfoItem.getIPAddress();
	}
	public int getServerPort() {
		return _pcInfoItem.getPort();
	}
	public PCInfoItem.ConnectionType getConnectionType() {
		return _pcInfoItem.getConnectionType();
	}
	public String getServerKey()
	{
		return _pcInfoItem.getKey();
	}
	
	public void setRemotePcInfoItem(PCInfoItem remotePcInfoItem)
	{
		_remotePcInfoItem = remotePcInfoItem;
	}

	/**
	 * Always returns true; the outcome arrives later through the listener as
	 * EVENT_CONNECTION_ESTABLISHED or EVENT_CONNECTION_FAILED. No new socket is made while
	 * _pcInfoItem is null.
	 */
	public boolean open2()
	{
		_mainSocket = null;
		
		if (_pcInfoItem != null) {
			_localSocket = new AsyncSocket();
			_localSocket.setEventListener(_socketEventListener);
			_localSocket.create();
		}
		if (_localSocket != null) {
			_localSocket.connect(_pcInfoItem.getIPAddress(), _pcInfoItem.getPort(), CONNECTION_TIMEOUT);
		}
		return true;
	}
	
	public boolean close()
	{
		try {
      // Streams go first so the receive thread is stopped before its socket closes; an IOException
      // is only printed, and close still returns true.
      this.closeStream();

			if (_socket != null) {
				_socket.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		_socket = null;
		if (_mainSocket != null) {
			_mainSocket.close();
		}
		_mainSocket = null;
		// An attempt still pending is dropped unheard, so it can neither connect nor report later.
		for (AsyncSocket pending : new AsyncSocket[] { _localSocket, _remoteSocket }) {
			if (pending != null) {
				pending.setEventListener(null);
				pending.close();
			}
		}
		_localSocket = null;
		_remoteSocket = null;
		_remotePcInfoItem = null;
		_partialData = "";
		return true;
	}

  public void closeStream()
  {
    // The stop result is not checked, so the reader and writer are closed even if the thread
    // outlived the wait.
    this.stopReceiveThread();

    try {
      if (_streamReader != null) {
        _streamReader.close();
      }
      if (_streamWriter != null) {
        _streamWriter.close();
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    _streamReader = null;
    _streamWriter = null;
  }

  public boolean isConnected()
	{
		// Reflects only the blocking _socket; a connection held in _mainSocket is not considered.
		return (_socket == null ? false : _socket.isConnected());
	}

	public boolean sendCommand(RemoteCommand command) 
	{
		// Appends the "|" terminator the receiver splits on. command.targetApp must be non-null
		// because the body builder calls getString on it, and true is returned whatever sendString
		// reports.
		String message = command.getProtocolStringWithTargetApp(command.targetApp);
		message = String.format("%s%s", message, RemoteCommand.PROTOCOL_SEPARATOR);

		this.sendString(message);

		GTDebugHelper.DLog("[command] send : " + message);

		return true;
	}
	
	public boolean sendData(char[] data, int count) 
	{
	return sendDataAsync(data, count);
	}

	public boolean sendDataOld(char[] data, int count) 
	{
	boolean bReturn = false;
	if (_streamWriter != null) {
	try {
	_streamWriter.write(data, 0, count);
	_streamWriter.flush();
    } 
	catch (Exception ex) {
	ex.printStackTrace();
	}
	bReturn = true;
	}
	return bReturn;
	}

	public boolean sendDataAsync(char[] data, int count) 
	{
		// False before any connection has succeeded or after close, when no main socket exists.
		if (_mainSocket == null) return false;
		return _mainSocket.sendData(data, count);
	}

	public boolean sendString(String data) 
	{
		char[] charArray = data.toCharArray();
		return this.sendData(charArray, charArray.length);
	}
	
	RemoteCommunicator()
	{
		// Starting with an empty item lets the getters work before setConnectionInfo is called.
		_pcInfoItem = new PCInfoItem();
	}

	boolean sendEventMessage(int eventId)
	{
		return sendEventMessage(eventId, null);
	}

	/**
	 * Returns false and drops the event when no handler is set. obtainMessage puts eventId in what
	 * and arg, a RemoteCommand or null, in obj.
	 */
	boolean sendEventMessage(int eventId, Object arg)
	{
	boolean bReturn = false;
	if (_eventHandler != null)
	{
	_eventHandler.sendMessage(_eventHandler.obtainMessage(eventId, 0, 0, arg));
	bReturn = true;
	}
	return bReturn;
	}
	
	/**
	 * Reads up to 1024 chars at a time. A SocketTimeoutException is ignored so the loop re-checks
	 * _threadStop. A negative count means end of stream, posts EVENT_CONNECTION_CLOSED and ends
	 * the loop. _threadAlive tells stopReceiveThread when run has finished.
	 */
	protected void startReceiveThread() {
		_threadStop = false;
		
		new Thread() {
		public void run() {
		_threadAlive = true;
		char[] readBuffer = new char[1024];
		while (_threadStop == false) {
		try {
			int count = _streamReader.read(readBuffer, 0, 1024);
			if (count > 0) {
				// only the characters read by this call are parsed
				String recvString = new String(readBuffer, 0, count);
				String[] tokens = recvString.split("[|]");
				for (int i = 0; i < tokens.length; i++) {
					if (tokens[i].equals("") == false) {
						RemoteCommand command = new RemoteCommand();
						command.setCommandString(tokens[i]);
						if (RemoteCommand.Command.NONE != command.runCommand) {
							sendEventMessage(EVENT_REMOTE_COMMAND, command);
						}
					}
				}
			}
			if (count < 0) { // connection closed
			sendEventMessage(EVENT_CONNECTION_CLOSED);
			break;
			}
			sleep(10);
		} catch (SocketTimeoutException e) {
		} catch (Exception ex) {
		ex.printStackTrace();
		}
		}
		_threadAlive = false;
		}
		}.start();
		}

		/**
		 * Polls _threadAlive every 50 ms up to 200 times, about 10 seconds, and returns false if
		 * the thread is still running after that; returns true at once when no thread is alive.
		 */
		protected boolean stopReceiveThread() {
		boolean bRet = true;
		if (_threadAlive) {
		_threadStop = true;
		boolean bStopped = false;
		for (int i = 0; i < 200; i++) {
		if (_threadAlive == false) {
		bStopped = true;
		break;
		}
	try {
    Thread.sleep(50);
	}
	catch (Exception ex) {
	ex.printStackTrace();
	}
		}
	if (bStopped == false) {
		bRet = false;
	}
	}
	return bRet;
	}

	public void setEventHandler(Handler eventHandler) {
		_eventHandler = eventHandler;
	}
}
