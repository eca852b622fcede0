/*
 * Acts as the app's home screen. It wires four buttons to screens for a new connection, the
 * recent-connection list, a quick reconnect and settings, and it drives pairing with a PC through
 * the PairingController singleton. A quick reconnect either pairs directly with the stored PC info
 * or, for key-based entries, first resolves the key through AuthKeyConverter, whose result arrives
 * on _authKeyCompleteHandler and then starts pairing. While pairing, pairingEventListener opens
 * the remote screen chosen in RemoteSettings on login, opens the pairing-code screen when a code
 * is needed, or shows an error. The back button asks for confirmation before the process is
 * killed.
 */
package com.fenmevik.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.LinearLayout;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.remote.pairing.AuthKeyConverter;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand.GomApp;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.remote.pairing.StatisticLogger;
import com.fenmevik.remote.view.AudioRemoteController;
import com.fenmevik.remote.view.LastConnectionListView;
import com.fenmevik.remote.view.NewConnectionView;
import com.fenmevik.remote.view.PairingCodeInputActivity;
import com.fenmevik.remote.view.PinCodeInputActivity;
import com.fenmevik.remote.view.PlayerRemoteController;
import com.fenmevik.remote.view.PowerPointRemoteController;
import com.fenmevik.remote.view.SettingActivity;
import com.fenmevik.share.view.dialog.MessageDialog;
import com.fenmevik.share.view.dialog.NewReleaseDialog;

public class GomRemote extends Activity implements OnClickListener {	
	/**
	 * Static, so it keeps its value across instances of this activity for as long as the process
	 * lives; onResume uses it to send the run log once per process.
	 */
	private static boolean _appStarted = false;
	/**
	 * Written by startPairingWithAuthKey when the key look-up is requested and read by the handler
	 * when the result arrives, so the setting from request time is used.
	 */
	private boolean _fastConnection = false;
	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so its
	 * messages are handled on the main thread, where dialogs can be shown and pairing started.
	 */
	private Handler _authKeyCompleteHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// what == 1 carries the AuthKeyConverter in obj; 0 is a failed look-up.
			if (AuthKeyConverter.AUTHKEY_RESULT_SUCCEEDED == msg.what)
			{
				
				AuthKeyConverter keyConverter = (AuthKeyConverter) msg.obj;
				PCInfoItem pcInfo = keyConverter.getPCInfo(); 
				PCInfoItem remotePcInfo = keyConverter.getRemotePCInfo();				
				
				if (!startPairing(pcInfo, remotePcInfo, _fastConnection))
				{
					showConnectionErrorDialog();
				}
			}
			else if (msg.what == AuthKeyConverter.AUTHKEY_RESULT_FAILED)
			{
				showConnectionErrorDialog();
			}
			// The flag is cleared for every message, including any unexpected what value, so each
			// look-up starts from a freshly read setting.
			_fastConnection = false;			
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initialize();
		// The detector is assigned after initialize; until then the field is null, which is why
		// the touch listener below checks it.
		_gestureDetector = new GestureDetector(this, new MyGestureListener());
		
		final LinearLayout ly = (LinearLayout) findViewById(R.id.ly_main_icon);
		// Touches on the icon area go to the gesture detector, and the listener reports whatever
		// the detector consumes. MyGestureListener returns false for double taps and confirmed
		// single taps.
		ly.setOnTouchListener(new OnTouchListener()
		        {
		            public boolean onTouch(View v, MotionEvent event)
		            {
		                if(_gestureDetector != null)
		                {
		                    return _gestureDetector.onTouchEvent(event);
		                }
		                return false;
		            }
		        });

		if (RemoteSettings.getInstance().isShowNoticeNewRelease(this))
		{
			Dialog dlg = new NewReleaseDialog(this);
			dlg.show();
		}
		
	}
	
	@Override
	public void onBackPressed()
	{
		showExitDlg();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();		
		
		if (!_appStarted)
		{
			StatisticLogger.sendRunLog(); //한번 리시민해서 들어가는 방식에선 오직 한번만 runlog를 보내야 한다.			
			_appStarted = true;
		}	
		
		// showOtherConnection is a one-shot flag; it is cleared before the new-connection screen
		// opens, so later resumes don't open that screen again.
		if (RemoteSettings.getInstance().showOtherConnection)
		{
			RemoteSettings.getInstance().showOtherConnection = false;
			onNewConnectionLoad();
		}
		// This check runs on every resume, so PinCodeInputActivity is started on top of this
		// screen each time while isFirstRun stays true.
		if (RemoteSettings.getInstance().isFirstRun())
		{
			Intent newIntent = new Intent(this, PinCodeInputActivity.class);
			startActivity(newIntent);			
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	private void initialize()
	{
		findViewById(R.id.bt_main_lastconn_list).setOnClickListener(this);
    	findViewById(R.id.bt_main_lastconn_quick).setOnClickListener(this);
    	findViewById(R.id.bt_main_newconn).setOnClickListener(this);
    	findViewById(R.id.bt_main_setting).setOnClickListener(this);
    	// Settings load here in onCreate, before onResume reads showOtherConnection, isFirstRun
    	// and, later, defaultApp.
    	RemoteSettings.getInstance().load(this);
    	StatisticLogger.init(this);
	}
		
	public void onClick(View v)
	{
		
		switch (v.getId())
		{
		case R.id.bt_main_newconn:
			onNewConnectionLoad();
			break;
		case R.id.bt_main_lastconn_quick:
			onLastConnetionQuickLoad();
			break;
		case R.id.bt_main_lastconn_list:
			onLastConnectionListLoad();
			break;
		case R.id.bt_main_setting:
			onSettingLoad();
			break;	
			
		}
	}
	
	private void onLastConnectionListLoad()
    {
    	Intent intent = new Intent(this, LastConnectionListView.class);
    	startActivity(intent);
    	overridePendingTransition(R.anim.push_left_in, 0);    
    }
	
	private void onLastConnetionQuickLoad()
    {
    	PCInfoItem item = RemoteSettings.getInstance().getLatestServer(this);
    	if (item == null)
    		onNewConnectionLoad();
    	else
    	{
    		// A null latest server falls back to the new-connection screen rather than pairing.
    		// PC_KEY entries resolve their address from the key first.
    		if (PCInfoItem.ConnectionType.PC_KEY == item.getConnectionType())
    			startPairingWithAuthKey(item.getKey());
    		else
    			startPairing(item, PairingController.getInstance().isFastConnectionEnabled());
    	}
    }
	
	protected void showConnectionErrorDialog()
	{
		// endPairing runs before the dialog appears, so every path that shows this error leaves
		// the controller ended; the OK button only dismisses.
		PairingController.getInstance().endPairing();
		new MessageDialog.Builder(GomRemote.this)
		  	.setMessage(getString(R.string.ALERT_MESSAGE_NETWORK_FAILED)) 
		  	.setTitle(R.string.ALERT_TITLE_ERROR)
		  	.setPositiveButton(R.string.BUTTON_TEXT_OK, new DialogInterface.OnClickListener() 
		  	{
		  	 	public void onClick(DialogInterface dialog, int which)
		  	 	{
		  	 		dialog.dismiss();
		  	 	}
		  	})
		  	.show();
	}
	
	boolean startPairing(PCInfoItem pcInfo, boolean fastConnection)
	{
		PairingController pairingController = PairingController.getInstance();
		// The listener is registered and the connection info is set before either start call, so
		// that attempt uses this PC and its events reach pairingEventListener.
		pairingController.registerEventListener(pairingEventListener);
		pairingController.setConnectionInfo(pcInfo);
		boolean result;
		if (fastConnection)
		{
			result = pairingController.startFastPairing(this);
		}
		else
		{
			result = pairingController.startPairing(this);
		}
		// On a false start this overload shows the error dialog itself, which also ends pairing.
		if (result == false)
		{
			showConnectionErrorDialog();
		}
		
		return result;
	}
	
	/**
	 * Unlike the two-argument overload, this one never shows the error dialog. Its only caller
	 * shows it on a false result.
	 */
	boolean startPairing(PCInfoItem pcInfo, PCInfoItem remotePcInfo, boolean fastConnection)
	{
		PairingController pairingController = PairingController.getInstance();
		pairingController.registerEventListener(pairingEventListener);
		pairingController.setConnectionInfo(pcInfo, remotePcInfo);
		boolean result;
		if (fastConnection)
		{
			result = pairingController.startFastPairing(this);
		}
		else
		{
			result = pairingController.startPairing(this);
		}		
		
		return result;
	}
	
	/**
	 * Always returns true, because the outcome is only known later, when AuthKeyConverter posts to
	 * _authKeyCompleteHandler; failures then show up there as the error dialog.
	 */
	protected boolean startPairingWithAuthKey(String authKey)
	{
		_fastConnection = PairingController.getInstance().isFastConnectionEnabled();
		AuthKeyConverter keyConverter = new AuthKeyConverter();
		keyConverter.convertAuthKey(authKey, _authKeyCompleteHandler);
		return true;
	}
		
	/**
	 * Only login success, connection failure and a required pairing code are handled; any other
	 * event is ignored.
	 */
	private PairingController.OnEventListener pairingEventListener = new PairingController.OnEventListener() {
		public void onEvent(PairingController.Event event, Object param)
		{
			if (event == PairingController.Event.LOGIN_SUCCEEDED)
			{
				showMainController();
			}
			else if (event == PairingController.Event.CONNECTION_FAILED)
			{				
				showConnectionErrorDialog();
			}
			else if (PairingController.Event.PAIRING_CODE_REQUIRED == event)
			{
				showPairingCodeInput();
			}			
		}
	};
	
	private void showMainController()
	{
		// Unregistering before the controller screen starts stops later pairing events from
		// reaching this activity.
		PairingController.getInstance().unregisterEventListener(pairingEventListener);
		GomApp defaultApp = RemoteSettings.getInstance().defaultApp;
		Intent newIntent = null;
		// GOMAUDIO and POWERPOINT each get their own screen; any other default app opens
		// PlayerRemoteController.
		switch (defaultApp)
		{
		case GOMAUDIO:
			newIntent = new Intent(this, AudioRemoteController.class);
			break;
		case POWERPOINT:
			newIntent = new Intent(this, PowerPointRemoteController.class);
			break;
		default:			
			newIntent = new Intent(this, PlayerRemoteController.class);
			break;
		}
		
		startActivity(newIntent);
	}

	protected void showPairingCodeInput()
	{
		// As with a successful login, the listener is removed before leaving, so code entry is
		// handled by the next screen.
		PairingController.getInstance().unregisterEventListener(pairingEventListener);
		Intent newIntent = new Intent(getContext(), PairingCodeInputActivity.class);
		// Passing false keeps this activity on the back stack, so leaving the code-entry screen
		// returns here.
		go2NextActivity(newIntent, false);	
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		// Touches that reach the activity itself are never consumed; gestures are only read on the
		// icon layout.
		return false;
	}
	
	class MyGestureListener extends SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTapEvent (MotionEvent e)
        {
            return false;
        }
                
        @Override
        public boolean onDoubleTap (MotionEvent e)
        {
            return false;
        }
        
        @Override
        public boolean onSingleTapConfirmed (MotionEvent e)
        {
            
            return false;            
        }
    };
    GestureDetector _gestureDetector = null;
	
	protected void go2PreviousActivity()
	{
		finish();
	    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	/**
	 * startActivity runs before finish so the next screen is already requested when this one
	 * closes; the transition override must follow both calls to apply to this switch.
	 */
	protected void go2NextActivity(Intent nextIntent, boolean finishCurrentActivity)
	{		
		startActivity(nextIntent);
		if (finishCurrentActivity)
			finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	protected Context getContext()
	{
		return this;
	}
	
	private void onNewConnectionLoad()
    {
    	Intent intent = new Intent(this, NewConnectionView.class);
    	startActivity(intent);
    	overridePendingTransition(R.anim.push_left_in, 0);    	
    }
	
	private void onSettingLoad()
	{
		Intent intent = new Intent(this, SettingActivity.class);
    	startActivity(intent);    	
    	overridePendingTransition(R.anim.push_bottom_top, 0);
	}
    
	private MessageDialog exitDialog = null;
	/**
	 * The dialog is built on the first back press and reused afterwards; Cancel has a null
	 * listener, so it only closes the dialog.
	 */
	private void showExitDlg()
	{
		if (exitDialog == null)
			exitDialog = (MessageDialog) new MessageDialog.Builder(this).setMessage(R.string.alert_msg_exit).setTitle(R.string.ALERT_TITLE_NOTICE).setPositiveButton(R.string.BUTTON_TEXT_OK, new DialogInterface.OnClickListener() 
		  	{
		  	 	public void onClick(DialogInterface dialog, int which)
		  	 	{
		  	 		dialog.dismiss();
		  	 		finishApplication();
		  	 	}
		  	})
		  	.setNegativeButton(R.string.BUTTON_TEXT_CANCEL, null)
			.create();
		exitDialog.show();
	}
	
	private void finishApplication()
	{		
		// Kills the whole process rather than only finishing this activity, so every screen of the
		// app goes away.
		android.os.Process.killProcess(android.os.Process.myPid()); 
		finish();
	}
	
}
