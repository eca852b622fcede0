/*
 * Drives the handshake and login with a remote PC and passes the results on to registered
 * listeners. One shared instance owns a RemoteCommunicator whose connection events arrive through
 * a Handler. Once a connection is established, it sends a protocol header and a LOGIN command. The
 * server's LOGIN and RUN replies then become events, saved-server records or dialogs. Callers set
 * the connection info, call startPairing or startFastPairing with a Context, and later call
 * endPairing; the Context stored between those calls is needed by every dialog and resource
 * lookup.
 */
package com.fenmevik.remote.pairing;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.share.view.dialog.InputDialog;
import com.fenmevik.share.view.dialog.IpInputView;
import com.fenmevik.share.view.dialog.MessageDialog;
import com.fenmevik.util.GTDebugHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class PairingController {
	/**
	 * Reset to false on every successful login and set only from the server's login options, so it
	 * reflects the current session's server.
	 */
	private boolean _enableFileBrowsing = false;
	
	public boolean isFileBrowsingEnabled() {
		return _enableFileBrowsing;
	}
	
	////////////////////////////////////////////////////////////////////////
	// Inner class
	enum LoginState {
		NONE,
		LOGGINGIN,
		LOGGEDIN
	}
	
	/**
	 * Maps the status text in the first parameter of LOGIN and RUN replies to a constant; matching
	 * is exact and case-sensitive through String.equals.
	 */
	enum ErrorCode {
		NONE ("")
		, OK ("ok")
		, AUTH_REQUIRED ("authorization required")
		, AUTH_FAILED ("authorization failed")
		, NO_AUTH ("no authorization")
		, UPDATE_REQUIRED ("update required")
		, NOT_INSTALLED ("not installed")
		, NOT_AVAILABLE ("not available")
		;
		private String _errorString;
		
		ErrorCode(String errorString) {
			_errorString = errorString;
		}
		
		String getString() {
			return _errorString;
		}

		/**
		 * Overloads rather than overrides Object.equals, so it takes a raw reply string; a null
		 * argument throws NullPointerException because equals is called on it.
		 */
		public boolean equals(String errorString) {
			return errorString.equals(getString());
		}
		
		/**
		 * Scans the constants in declaration order and returns the first whose text matches;
		 * unknown text falls back to NONE, and an empty string also yields NONE because NONE holds
		 * "".
		 */
		public static ErrorCode getErrorCodeByString(String errorString) {
			for (int i = 0; i < ErrorCode.values().length; ++i) {
				if (ErrorCode.values()[i].equals(errorString)) {
					return ErrorCode.values()[i];
				}
			}
			
			return ErrorCode.NONE;
		}
		
	}
	
	public enum Event {
		LOGIN_SUCCEEDED, CONNECTION_FAILED, CONNECTION_CLOSED, COMMAND_RECEIVED
		, AUTHKEY_RECEIVED, PAIRING_CODE_REQUIRED, PAIRING_CODE_FAILED, AUTO_DISCONNECT
	}
	
	/**
	 * Listeners receive the event and an optional parameter, which is the RemoteCommand for
	 * COMMAND_RECEIVED and null for every other event this class raises.
	 */
	public interface OnEventListener{
		public void onEvent(Event event, Object param);
	}
	
	
	////////////////////////////////////////////////////////////////////////
	// Data members
	private static final Object lock = new Object();
	final String LOGIN_OPTION_FILEBROWSING = "enableFileBrowsing";
	/**
	 * NONE until a connection is established, LOGGINGIN once the login request is sent, LOGGEDIN
	 * after an ok reply; endPairing returns it to NONE.
	 */
	protected LoginState _loginState;
	private static PairingController _singleton = new PairingController();
	private RemoteCommunicator _remoteCommunicator;
	/**
	 * The constructor gives this Handler to the communicator, so its events are dispatched here
	 * and routed to the matching method; other message codes are ignored.
	 */
	Handler remoteCommunicatorEventHandler = new Handler() {
		// message codes posted by RemoteCommunicator
		public void handleMessage(Message msg) {
			// A closed connection and a receive error both surface as CONNECTION_CLOSED.
			if (msg.what == RemoteCommunicator.EVENT_CONNECTION_ESTABLISHED) {
				onConnectionEstablished();
			} else if (msg.what == RemoteCommunicator.EVENT_CONNECTION_FAILED) {
				onConnectionFailed();
			} else if (msg.what == RemoteCommunicator.EVENT_REMOTE_COMMAND) {
				onRemoteCommand((RemoteCommand)msg.obj);
			} else if (msg.what == RemoteCommunicator.EVENT_CONNECTION_CLOSED) {
				onConnectionClosed();
			} else if (msg.what == RemoteCommunicator.EVENT_RECEIVE_ERROR) {
				onReceiveError();
			}
		}

		protected void onConnectionEstablished() {
			// The guard keeps a second established event from resending the header and login while
			// a session is in progress.
			if (_loginState == LoginState.NONE) {
				// The header goes out before the LOGIN command, and the state moves to LOGGINGIN
				// before the login is sent.
				sendProtocolHeader();
				setLoginState(LoginState.LOGGINGIN);
				// A fast connection sends RECOVER_CODE as the pairing code; a normal one leaves
				// the code parameter out entirely.
				if (_fastConnection) {
					sendLoginWithPairingCode(RECOVER_CODE);						
				} else {
					sendLoginWithPairingCode(null);
				}
			}
		}

		protected void onConnectionFailed() {
			notifyEvent(Event.CONNECTION_FAILED, null);
		}
		
		protected void onRemoteCommand(RemoteCommand remoteCommand) {
			if (RemoteCommand.Command.LOGIN == remoteCommand.runCommand) {
				onRemoteCommandLogin(remoteCommand);
			} else if (RemoteCommand.Command.RUN == remoteCommand.runCommand) {
				onRemoteCommandRun(remoteCommand);
			} else {
				// Commands other than LOGIN and RUN reach listeners only after login has
				// succeeded; earlier ones are dropped.
				if (_loginState == LoginState.LOGGEDIN)
					notifyEvent(Event.COMMAND_RECEIVED, remoteCommand);
			}
		}

		protected void onConnectionClosed() {
			notifyEvent(Event.CONNECTION_CLOSED, null);
		}
		
		protected void onReceiveError() {
			notifyEvent(Event.CONNECTION_CLOSED, null);
		}
		
	};

	private ArrayList<OnEventListener> _observers;
	
	/**
	 * Stays null until a logged-in session ends; while it is null,
	 * getElapsedTimeAfterDisconnection reports 100000 seconds.
	 */
	protected Calendar _lastDisconnected;
	
	final String RESULTCODE_OK = "0";
	protected Context _parentActivity = null;
	/**
	 * Updated by every CHANGE_MODE sent, and used as the target of the INSTALL command from the
	 * not-installed dialog.
	 */
	protected RemoteCommand.GomApp _lastApp = RemoteCommand.GomApp.NONE;
	protected boolean _fastConnection = false;
	protected final static long MILLIS_PER_SECOND = 1000;
	protected final static int SECONDS_PER_MINUTE = 60;
	/**
	 * 5 * 60 = 300 seconds, the window after a logged-in disconnection in which
	 * isFastConnectionEnabled returns true.
	 */
	protected final static int FAST_CONNECTION_INTERVAL_SECONDS = 5 * SECONDS_PER_MINUTE;
	protected static final String RECOVER_CODE = "****";

	// Constructor
	private PairingController() {
		_lastDisconnected = null;
		_parentActivity = null;
		_lastApp = RemoteCommand.GomApp.NONE;
		_observers = new ArrayList<OnEventListener>();
		// The singleton creates and owns the one communicator and subscribes its handler before
		// any caller can reach it.
		_remoteCommunicator = new RemoteCommunicator();
		_remoteCommunicator.setEventHandler(remoteCommunicatorEventHandler);
		_loginState = LoginState.NONE;
	}
	
	// method for remote communicator
	public RemoteCommunicator getRemoteCommunicator() {
		return _remoteCommunicator;
	}
	
	public void setConnectionInfo(String name, String IP, int port, PCInfoItem.ConnectionType connectionType
			, String serverKey) {
		_remoteCommunicator.setConnectionInfo(name, IP, port, connectionType, serverKey);
	}

	public void setConnectionInfo(PCInfoItem item) {
		_remoteCommunicator.setPcInfoItem(item);
	}
	
	/**
	 * Stores both the local and remote PC entries on the communicator; both arguments must be
	 * non-null because the log line reads their addresses.
	 */
	public void setConnectionInfo(PCInfoItem localInfo, PCInfoItem remoteInfo) {
		GTDebugHelper.DLog("local info : " + localInfo.getIPAddress() + ", remote info : " + remoteInfo.getIPAddress());
		_remoteCommunicator.setPcInfoItem(localInfo);
		_remoteCommunicator.setRemotePcInfoItem(remoteInfo);
	}
	/**
	 * Manual IP connections carry an empty name and use the overload without a server key.
	 */
	public void setConnectionInfo(String IP, int port) {
		_remoteCommunicator.setConnectionInfo("", IP, port, PCInfoItem.ConnectionType.MANUAL_IP);
	}
	
	public PCInfoItem.ConnectionType getConnectionType() {
		return _remoteCommunicator.getConnectionType();
	}
	
	public String getServerIP() {
		return _remoteCommunicator.getServerIP();
	}
	
	public int getServerPort() {
		return _remoteCommunicator.getServerPort();
	}
	// method for remote communicator end

	public void setParent(Context parent) {
		_parentActivity = parent;
	}
	
	/**
	 * Both entry points store the Context for later dialogs and set the fast flag before opening,
	 * because onConnectionEstablished reads the flag when the connection comes up.
	 */
	public boolean startPairing(Context parent) {
		_parentActivity = parent;
		_fastConnection = false;
		return _startPairing();
	}
	
	public boolean startFastPairing(Context parent) {
		_parentActivity = parent;
		_fastConnection = true;
		return _startPairing();
	}
	
	private boolean _startPairing() {
		// Returns the communicator's result for the open request; login then continues through the
		// handler's events.
		return _remoteCommunicator.open2();
	}
	
	public void endPairing() {
		// The disconnection time is recorded only for sessions that reached LOGGEDIN, so abandoned
		// or failed logins do not open the fast-connection window.
		if (LoginState.LOGGEDIN == _loginState) {
			_lastDisconnected = Calendar.getInstance();
		}
		_remoteCommunicator.close();
		// After this, dialogs and getString have a Context only if startPairing, startFastPairing
		// or setParent supplies a new one.
		_parentActivity = null;
		_loginState = LoginState.NONE;
	}
	
	public long getElapsedTimeAfterDisconnection() {
		if (_lastDisconnected == null)
			return 100000;
		Calendar currTime = Calendar.getInstance();
		// Integer division truncates: a disconnection 90,500 ms ago gives 90 seconds.
		long elapsed = (currTime.getTimeInMillis() - _lastDisconnected.getTimeInMillis()) / MILLIS_PER_SECOND;
		return elapsed;
	}
	
	public boolean isFastConnectionEnabled() {
		// For example, 90 < 300 enables fast connection, while the 100000 returned when no
		// disconnection is recorded disables it.
		return getElapsedTimeAfterDisconnection() < FAST_CONNECTION_INTERVAL_SECONDS;
	}

	void sendProtocolHeader() {
		String payload=RemoteCommand.REMOTE_HEADER_PROTOCOL;
		_remoteCommunicator.sendData(payload.toCharArray(), 4);		
	}
	
    public boolean sendRemoteCommand(RemoteCommand remoteCommand) {
		// Remembering the target of mode changes lets a later not-installed reply offer to install
		// the app last switched to.
		if (RemoteCommand.Command.CHANGE_MODE == remoteCommand.runCommand) {
			_lastApp = remoteCommand.targetApp;
		}
    	return _remoteCommunicator.sendCommand(remoteCommand);
    }
    
    public boolean sendCommandWithTargetApp(RemoteCommand.Command command, RemoteCommand.GomApp targetApp) {
    	RemoteCommand remoteCommand = new RemoteCommand();
    	remoteCommand.runCommand = command;
    	remoteCommand.targetApp = targetApp;

    	return sendRemoteCommand(remoteCommand);
    }

	/**
	 * Parameters go in the order client version, device ID, then the pairing code only when one is
	 * given; a null code sends two parameters.
	 */
	public void sendLoginWithPairingCode(String pairingCode) {
		RemoteCommand remoteCommand = new RemoteCommand();
		remoteCommand.runCommand = RemoteCommand.Command.LOGIN;
		remoteCommand.targetApp = RemoteCommand.GomApp.GOMPLAYER;
		remoteCommand.addIntegerParam(RemoteCommand.GOMREMOTE_VERSION);
		String deviceID = RemoteSettings.getInstance().deviceID;
		remoteCommand.addParam(deviceID);
		if (pairingCode != null) {
			remoteCommand.addParam(pairingCode);
		}

		sendRemoteCommand(remoteCommand);
	}
	
	////////////////////////////////////////////////////////////////////////
	// Observer pattern methods
	public boolean registerEventListener(OnEventListener listener) {
		// A listener already present is not added twice, and true is returned in both cases.
		synchronized (lock) {
			int index = _observers .indexOf(listener);
	
			if (index < 0) {
				_observers.add(listener);
				return true;
			}
			return true;
		}
	}

	public boolean unregisterEventListener(OnEventListener listener) {
		synchronized (lock) {
			boolean ret = false;
			int index = _observers.indexOf(listener);
			// Removal is by the index of the first equal listener; false means it was not
			// registered.
			if (index >= 0) {
				_observers.remove(index);
				ret = true;
			}
			return ret;
		}
	}

	/**
	 * Listeners are called in registration order while holding the lock; an exception from one is
	 * printed and ends this dispatch, so later listeners miss that event.
	 */
	private void notifyEvent(Event event, Object param) {
		synchronized (lock) {
			int cnt = _observers.size();
			if (cnt <= 0)
				return;
			for (int i = 0; i < cnt; i++) {
				try {
					OnEventListener listener = _observers.get(i);
					listener.onEvent(event, param);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	protected void showPairingDialog() {
		InputDialog.Builder builder = new InputDialog.Builder(getParent(), IpInputView.InputBoxType.pair);
		builder.setTitle(R.string.ALERT_TITLE_PAIRING)
		.setCompleteButton(R.string.BUTTON_TEXT_OK,
				new InputDialog.OnInputCompleteListener() {
					public void onComplete(String s1, String s2, String s3, String s4) {
						// The four boxes are joined in order, so entries 1, 2, 3 and 4 give the
						// code "1234", which is sent as the third login parameter.
						String pairingCode = s1 + s2 + s3 + s4;
						sendLoginWithPairingCode(pairingCode);
					}
				}).setNegativeButton(R.string.BUTTON_TEXT_CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling ends the pairing session, closing the connection and clearing
						// the stored Context.
						endPairing();
						dialog.dismiss();
					}
		}).show();
	}
	
	protected void showNotInstalledDialog() {
		MessageDialog.Builder builder = new MessageDialog.Builder(getParent());
		builder.setMessage(R.string.ALERT_MESSAGE_NOT_INSTALLED)
		.setTitle(R.string.ALERT_TITLE_RUNAPP)
		.setPositiveButton(R.string.BUTTON_TEXT_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Asks the server to install the app from the last CHANGE_MODE; if none
						// was sent, the target is GomApp.NONE.
						sendCommandWithTargetApp(RemoteCommand.Command.INSTALL, _lastApp);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.BUTTON_TEXT_CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		}).show();
	}
	
	protected void showNotAvailableDialog() {
		MessageDialog.Builder builder = new MessageDialog.Builder(getParent());
		builder.setMessage(R.string.ALERT_MESSAGE_NOT_AVAILABLE)
		.setTitle(R.string.ALERT_TITLE_RUNAPP)
		.setPositiveButton(R.string.BUTTON_TEXT_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	////////////////////////////////////////////////////////////////////////
	// Event handler
	protected void onRemoteCommandLogin(RemoteCommand remoteCommand) {
		// The first parameter is the status text; a reply with no parameters throws
		// IndexOutOfBoundsException, and any status other than the four checked is ignored.
		String errorString = remoteCommand.paramList.get(0);
		if (ErrorCode.OK.equals(errorString)) {
			onLoginOK(remoteCommand);
		} else if (ErrorCode.AUTH_REQUIRED.equals(errorString)) {
			notifyEvent(Event.PAIRING_CODE_REQUIRED, null);
		} else if (ErrorCode.AUTH_FAILED.equals(errorString)) {
			notifyEvent(Event.PAIRING_CODE_FAILED, null);
		} else if (ErrorCode.NO_AUTH.equals(errorString)) {
			// A no-authorization status shows an error dialog whose button ends pairing.
			MessageDialog.Builder builder = new MessageDialog.Builder(getParent());
			builder.setMessage(getString(R.string.ALERT_MESSAGE_NO_AUTH))
			.setTitle(R.string.ALERT_TITLE_ERROR)
			.setNegativeButton(R.string.BUTTON_TEXT_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							endPairing();
							dialog.dismiss();
						}
					}).show();
		}
	}

	protected void onLoginOK(RemoteCommand remoteCommand) {
		// Parameters are status, PC ID, server name, then key=value options from index 3 on.
		// Browsing stays off unless this server's options turn it on.
		setLoginState(LoginState.LOGGEDIN);
		_enableFileBrowsing = false;
		int paramCount = remoteCommand.paramList.size();
		String pcID = "";
		// Missing parameters leave pcID empty and serverName null; an empty or missing name falls
		// back to the communicator's stored name.
		if (paramCount > 1) {
			pcID = remoteCommand.paramList.get(1);
		}
		String serverName = null;
		if (paramCount > 2) {
			serverName = remoteCommand.paramList.get(2);
		}
		if (serverName == null || serverName.equals("")) {
			serverName = _remoteCommunicator.getServerName();
		}
		
		if (paramCount > 3) {
			for (int i = 3; i < paramCount; ++i) {
				// Options are split on "=", so "enableFileBrowsing=1" gives a key and a value,
				// "a=b=c" uses only a and b, and an entry without "=" is skipped.
				String[] optionList = remoteCommand.paramList.get(i).split("=");
				if (optionList.length >= 2) {
					String key = optionList[0];
					String value = optionList[1];
					setLoginOption(key, value);
				}
			}
		}
		
		String serverIP = _remoteCommunicator.getServerIP();
		int serverPort = _remoteCommunicator.getServerPort();
		PCInfoItem.ConnectionType connType = _remoteCommunicator.getConnectionType();
		String serverKey = _remoteCommunicator.getServerKey();

		// The saved-server record combines the server's reply with the address, port, type and key
		// the connection was opened with, and needs the stored Context.
		RemoteSettings.addServer(getParent(), serverName, serverIP, serverPort, connType, serverKey, pcID);
		
		// Listeners learn of the login only after the state, options and saved server are updated.
		notifyEvent(Event.LOGIN_SUCCEEDED, null);
		StatisticLogger.sendPairingSuccessLog();
	}
	
	protected void setLoginOption(String key, String value) {
		if (key.equals(LOGIN_OPTION_FILEBROWSING)) {
			// Integer.decode accepts decimal, hex (0x) and leading-zero octal, so "1" or "0x1"
			// enable browsing and "0" disables it; non-numeric text throws NumberFormatException.
			_enableFileBrowsing = (Integer.decode(value) != 0);
		}
	}

	protected void onRemoteCommandRun(RemoteCommand remoteCommand) {
		String errorString = remoteCommand.paramList.get(0);
		
		// Only the not-installed and not-available statuses produce a dialog; ok and any other
		// status are handled silently.
		if (!ErrorCode.OK.equals(errorString)) {
			if (ErrorCode.NOT_INSTALLED.equals(errorString)) {
				showNotInstalledDialog();
			} else if (ErrorCode.NOT_AVAILABLE.equals(errorString)) {
				showNotAvailableDialog();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	// get request methods
    HttpPost getAuthKeyPost(String urlString, String pairingKey) throws UnsupportedEncodingException {        
        // Builds a form-encoded POST body with cmd=getpairingkey and the given key, encoded as
        // UTF-8; the request is returned unsent.
        HttpPost post = new HttpPost(urlString);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("cmd", "getpairingkey"));
        nameValuePairs.add(new BasicNameValuePair("pairingkey", pairingKey));
        UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        post.setEntity(httpEntity);
        return post;
    }

    // Utility methods
	public static PairingController getInstance()
	{
        return _singleton;
    }
	
	protected void setLoginState(LoginState loginState) {
		_loginState = loginState;
	}

	protected Context getParent() {
		return _parentActivity;
	}
	
	/**
	 * Needs a stored Context; after endPairing it is null and this throws NullPointerException.
	 */
	protected String getString(int resourceId) {
		return _parentActivity.getResources().getString(resourceId);
	}
}
