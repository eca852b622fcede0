/*
 * Runs a phone screen that remote-controls a paired media application: it lays out the title bar,
 * tabs, transport buttons and seek bar, and sends each user action as a command through the
 * PairingController singleton. Incoming events arrive through pairingEventListener, which is
 * registered only between onResume and onPause; STATE commands are parsed into the play-state
 * fields and pushed to the views by updatePlayState. While the screen is paused, a timer thread
 * measures the time since the pause and after thirty minutes hands off to a main-thread Handler
 * that ends pairing and shows a notice. An accelerometer listener turns flipping the phone face
 * down or face up into a command for the target application.
 */
package com.fenmevik.remote.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.GomRemote;
import com.fenmevik.remote.module.downloader.BinaryDownloader;
import com.fenmevik.remote.module.downloader.BinaryDownloader.OnDownloadCompleteListener;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.PairingController.Event;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.pairing.RemoteCommand.Command;
import com.fenmevik.remote.pairing.RemoteCommand.GomApp;
import com.fenmevik.remote.pairing.RemoteCommand.PlayState;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.remote.view.controller.FragmentTabHost;
import com.fenmevik.remote.view.controller.ModeChangeAdapter;
import com.fenmevik.share.view.GTLoadingView;
import com.fenmevik.share.view.LongPressButton;
import com.fenmevik.share.view.dialog.GurumDialog;
import com.fenmevik.share.view.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BaseRemoteControllerView extends FragmentActivity implements OnClickListener
{
	protected RelativeLayout rly_main = null;
	protected GTLoadingView loadingView = null;
	
	protected FragmentTabHost tab_fragment = null;

	/**
	 * Read by initTitleBar and changeMode while onCreate runs, so any value must already be in
	 * place by then; _appTarget is also the target of every command sent and selects the flip
	 * action.
	 */
	protected String _title 			= null;
	protected GomApp _appTarget 		= null;

	/**
	 * Index into the mode list built by initMenuPopup (rows 0, 1 or 2); onShowMenu clicks that row
	 * programmatically only when the index is within the list size.
	 */
	protected int AppPosition		= 0;

	private ListView RemoteModeSelectListView 		= null;
	private ArrayList<String> _remoteModeAry 		= null;

	private ModeChangeAdapter _remoteModeAryAdapter = null;
	
	private GurumDialog popupMenuDlg				= null;
	
	/**
	 * While false, Back opens the close-confirmation dialog; onBack sets it so the next Back
	 * reaches the default Activity handling.
	 */
	private boolean isClosedFlag					= false;
	
	/**
	 * Repeats while prev or next is held, sending REW or FF; the same buttons send PREV or NEXT on
	 * a plain click through onClick.
	 */
	LongPressButton.onLongPressRepeatListener longpressListener = new LongPressButton.onLongPressRepeatListener() {
		@Override
		public void onLongPress(View v) {
			switch (v.getId())
			{
			case R.id.ibt_main_playcontrol_prev:
				sendCommand(Command.REW);
				break;
				
			case R.id.ibt_main_playcontrol_next:
				sendCommand(Command.FF);
				break;
			}
		}		
	};
	
	/*****************************************************************************/
	/* PlayState Management */
	protected int _currPlayTime;
	protected int _totalPlayTime;
	protected String _playFileName;
	protected PlayState _currPlayState;
	/**
	 * True between touch start and release on the seek bar; updatePlayState then leaves the thumb
	 * where the user holds it instead of snapping it to the reported position.
	 */
	protected boolean _userSeeking;

	/**
	 * 30,000 ms between background checks, and 1,800,000 ms (thirty minutes) of being paused
	 * before the connection is ended.
	 */
	final long SLEEP_CHECK_INTERVAL_MILLIS = 30 * 1000;
	final long AUTO_DISCONNECT_TIME_MILLIS = 30 * 60 * 1000;
	/**
	 * Wall-clock millis when startSleepCheckTimer last ran, that is, when the screen was paused.
	 */
	long _lastSleepTime = 0;
	Timer _sleepCheckTimer = null;

	protected OnSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener()
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Progress is in the same unit as the STATE time values, because updatePlayState sets
			// the bar's max to the reported total time.
			int changedPlayPosition = seekBar.getProgress();

			RemoteCommand remoteCommand = new RemoteCommand();
			remoteCommand.runCommand	= Command.SETPOS;
			remoteCommand.targetApp		= _appTarget;
			remoteCommand.addIntegerParam(changedPlayPosition);

			sendRemoteCommand(remoteCommand);
			// Cleared only after SETPOS is sent, so a STATE update arriving during the drag still
			// leaves the thumb alone.
			setUserSeeking(false);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			setUserSeeking(true);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{

		}
	};
	
	private BinaryDownloader.OnDownloadCompleteListener complete = new OnDownloadCompleteListener()
	{
		@Override
		public void onFail(BinaryDownloader downloader)
		{

		}
		
		@Override
		public void onComplete(BinaryDownloader downloader)
		{
			

		}
	};
	
	
	/*****************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_main_control_view);
		// Views and listeners are set up before the first command, so a reply can be displayed;
		// CHANGE_MODE tells the paired side which application this screen targets.
		initialize();
				
		changeMode();
	}
	
	protected void changeMode() 
	{
		RemoteCommand changeMode = new RemoteCommand();
		changeMode.runCommand	= Command.CHANGE_MODE;
		changeMode.targetApp	= _appTarget;

		sendRemoteCommand(changeMode);
	}
	
	protected void initialize()
	{
		initLoadingView();		
		initTitleBar();
		initTab();
		initPlayController();
		// Order matters: initPlayController finds its buttons through getPlayController, which
		// reads rly_main, and initLoadingView assigns rly_main first.
		initOrientationSensor(this);
	}
	
	protected void initLoadingView() 
	{
		rly_main		= (RelativeLayout)findViewById(R.id.rly_content_main);		
		loadingView 	= new GTLoadingView(getApplicationContext());
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The loading view is added last to the root RelativeLayout and centred in it, so it draws
		// above the other children.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		
		loadingView.setLayoutParams(params);
		rly_main.addView(loadingView);
		
		loadingView.setProgressStatus(false);
	}

	protected void initTitleBar()
	{
		TextView titlebar = (TextView)findViewById(R.id.txt_titlebar_title);
		titlebar.setText(_title);

		findViewById(R.id.bt_titlebar_left).setOnClickListener(this);
		findViewById(R.id.ibt_titlebar_right).setOnClickListener(this);
	}

	protected void initTab()
	{
		LinearLayout tabArea = (LinearLayout)findViewById(R.id.ly_tab);
		tab_fragment = new FragmentTabHost(getSupportFragmentManager(), R.id.frame_fragment, tabArea);
	}

	protected void initPlayController()
	{
		RelativeLayout playController = getPlayController();

		LongPressButton prevLongbt = (LongPressButton)playController.findViewById(R.id.ibt_main_playcontrol_prev);
		prevLongbt.setOnClickListener(this);		
		prevLongbt.setOnLongPressRepeatListener(longpressListener);
		
		LongPressButton nextLongbt = (LongPressButton)playController.findViewById(R.id.ibt_main_playcontrol_next);
		nextLongbt.setOnClickListener(this);		
		nextLongbt.setOnLongPressRepeatListener(longpressListener);
		
		playController.findViewById(R.id.ibt_main_playcontrol_play).setOnClickListener(this);

		SeekBar seekBar = (SeekBar)getSeekController().findViewById(R.id.prog_main_seek);
		// A zero max keeps the bar empty until the first STATE command sets the real total time.
		seekBar.setMax(0);
		seekBar.incrementProgressBy(1);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

		setUserSeeking(false);
	}

	protected void initMenuPopup() 
	{
		RemoteModeSelectListView = new ListView(this);
		RemoteModeSelectListView.setDivider(null);
		RemoteModeSelectListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		_remoteModeAry = new ArrayList<String>();
		_remoteModeAry.add(getString(R.string.GOMPLAYER));
		// The order of these adds fixes row positions 0, 1 and 2, which the click handler below
		// maps to controller classes.
		_remoteModeAry.add(getString(R.string.GOMAUDIO));
		_remoteModeAry.add(getString(R.string.POWERPOINT));

		_remoteModeAryAdapter = new ModeChangeAdapter(this, R.layout.remote_mode_item, _remoteModeAry);
		RemoteModeSelectListView.setAdapter(_remoteModeAryAdapter);

		_remoteModeAryAdapter.notifyDataSetChanged();

		GurumDialog.Builder builder = new GurumDialog.Builder(this);
		builder.setView(RemoteModeSelectListView);
		popupMenuDlg = builder.create();
		builder.setTitle(R.string.CHANGE_APP_TITLE);

		RemoteModeSelectListView.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Dismissed first in every case, including when the chosen row is the current
				// screen and nothing else happens.
				popupMenuDlg.dismiss();

				switch(position) 
				{
				case 0:
					loadRemoteControllerAndThisFinish(PlayerRemoteController.class);
					break;

				case 1:
					loadRemoteControllerAndThisFinish(AudioRemoteController.class);
					break;

				case 2:
					loadRemoteControllerAndThisFinish(PowerPointRemoteController.class);
					break;

				default:
					break;
				}
			}
		});
	}
	
	protected void onClose()
	{	
		new MessageDialog.Builder(BaseRemoteControllerView.this)
		.setMessage(R.string.ALERT_MESSAGE_CLOSE_CONNECTION)
		.setTitle(R.string.ALERT_TITLE_NOTICE)
		.setPositiveButton(R.string.BUTTON_TEXT_OK, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Pairing is ended before navigating; CLEAR_TOP brings an existing GomRemote
				// activity in the task to the front and closes the activities above it, this one
				// included.
				PairingController.getInstance().endPairing();

				Intent mainIntent = new Intent(BaseRemoteControllerView.this, GomRemote.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
			}
		})
		.setNegativeButton(R.string.BUTTON_TEXT_CANCEL, null)
		.show();		
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.bt_titlebar_left:
			onClose();
			break;
			
		case R.id.ibt_titlebar_right:
			onShowMenu();
			break;
			
		case R.id.ibt_main_playcontrol_prev:
			sendCommand(Command.PREV);
			break;
			
		case R.id.ibt_main_playcontrol_play:
			sendCommand(Command.PLAY);
			break;
			
		case R.id.ibt_main_playcontrol_next:
			sendCommand(Command.NEXT);
			break;
		}
	}

	@Override
	public void onBackPressed() 
	{
		if(isClosedFlag == false)
		{
			onClose();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		PairingController.getInstance().registerEventListener(pairingEventListener);
		PairingController.getInstance().setParent(this);
		_sensorManager.registerListener(_sensorListener, _gSensor, SensorManager.SENSOR_DELAY_NORMAL);
		
		// Stopping the timer here cancels a pending auto-disconnect when the user returns within
		// thirty minutes.
		stopSleepCheckTimer();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		PairingController.getInstance().unregisterEventListener(pairingEventListener);
		// The sensor is released so flips are ignored while paused, and leaving the foreground
		// starts the thirty-minute countdown.
		_sensorManager.unregisterListener(_sensorListener);
		
		startSleepCheckTimer();		
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cancels the timer so no check runs after the activity is destroyed.
		stopSleepCheckTimer();
	}

	protected void startSleepCheckTimer()
	{
		// Clearing any earlier timer first keeps at most one SleepCheckTask scheduled.
		stopSleepCheckTimer();
		_lastSleepTime = Calendar.getInstance().getTimeInMillis();

		if(_sleepCheckTimer == null)
		{
			_sleepCheckTimer = new Timer();
			// Delay 0 runs a first check at once, then every 30 s. Example: paused at time T, the
			// gap first exceeds 1,800,000 ms at the check near T + 30 min 30 s, because a gap of
			// exactly thirty minutes is not greater.
			_sleepCheckTimer.schedule(new SleepCheckTask(), 0, SLEEP_CHECK_INTERVAL_MILLIS);
		}
	}

	protected void stopSleepCheckTimer()
	{
		// Read once: the timer's own task may clear the field meanwhile.
		Timer timer = _sleepCheckTimer;
		if(timer != null)
		{
			timer.cancel();
			_sleepCheckTimer = null;
		}
	}

	/**
	 * Runs on the Timer's background thread, so it only stops the timer and posts a message; the
	 * dialog work happens in _autoDisconnectHandler on the UI thread.
	 */
	class SleepCheckTask extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				long gap = Calendar.getInstance().getTimeInMillis() - _lastSleepTime;

				if(gap > AUTO_DISCONNECT_TIME_MILLIS)
				{
					// Stopping before posting means the message is sent once for this pause.
					stopSleepCheckTimer();
					_autoDisconnectHandler.sendEmptyMessage(0);
				}
			}
			catch(Exception e)
			{
				// The exception is printed and swallowed, so the Timer thread survives and the
				// next interval still runs.
				e.printStackTrace();
			}
		}
	}

	private void onBack() 
	{
		// Set before calling onBackPressed, so that call takes the super branch instead of showing
		// the close dialog again.
		isClosedFlag = true;
		onBackPressed();
	}

	private void onShowMenu() 
	{		
		// The popup is built on first use and reused afterwards.
		if(popupMenuDlg == null)
		{
			initMenuPopup();
		}
		
		if((RemoteModeSelectListView != null) && (_remoteModeAry != null) && (_remoteModeAry.size() > AppPosition))
		{			
			// performItemClick runs the item listener for AppPosition, which dismisses the
			// not-yet-shown dialog and switches screens only when that row maps to a class other
			// than this activity's.
			RemoteModeSelectListView.performItemClick(RemoteModeSelectListView, AppPosition, R.layout.audio_playlist_item);
		}

		popupMenuDlg.show();	
	}

	private void loadRemoteControllerAndThisFinish(Class<?> loadClass) 
	{
		// Selecting the screen that is already showing does nothing, so it is not restarted.
		if(!loadClass.equals(getClass()))
		{
			Intent intent = new Intent(this, loadClass);
			startActivity(intent);
			finish();
		}
	}

	protected void setUserSeeking(boolean seeking)
	{
		_userSeeking = seeking;
	}

	protected String xmlUnescaping(String string)
	{
		// "&amp;" is replaced last, so a name containing "&amp;lt;" ends up as "&lt;".
		return string.replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	protected String commandUnescaping(String string)
	{
		// Applied in this order; for example, "a&vert b&comma c" becomes "a| b, c".
		return string.replace("&&", "&").replace("&comma", ",").replace("&vert", "|");
	}

	protected void setFileName(String fileName)
	{
		// Command-level escapes are removed before XML entities. Example: "a&comma b&amp;c"
		// becomes "a, b&c".
		_playFileName = xmlUnescaping(commandUnescaping(fileName));
	}

	protected void setCurrTime(int currTime)
	{
		_currPlayTime = currTime;
	}

	protected void setTotalTime(int totalTime)
	{
		_totalPlayTime = totalTime;
	}

	protected void setCurrState(PlayState state)
	{
		_currPlayState = state;
	}

	protected RelativeLayout getPlayController()
	{
		RelativeLayout playController = (RelativeLayout)rly_main.findViewById(R.id.ly_main_play_controller);
		return playController;
	}

	protected LinearLayout getSeekController()
	{
		LinearLayout contentLayout = (LinearLayout)rly_main.findViewById(R.id.ly_content);
		
		if(contentLayout == null)
		{
			return null;
		}

		return (LinearLayout)contentLayout.findViewById(R.id.ly_main_seek_controller);
	}
	
	protected TextView getFileNameLabel()
	{
		LinearLayout contentLayout = (LinearLayout)rly_main.findViewById(R.id.ly_content);
		
		if(contentLayout == null)
		{
			return null;
		}

		return (TextView)contentLayout.findViewById(R.id.txt_main_title);
	}
	

	static String makeTimeString(int seconds)
	{
		// Example: 3725 seconds gives hour 1, remain 125, minute 2, second 5, formatted as
		// "1:02:05"; hours are neither padded nor capped at 24.
		int hour = seconds / 3600;
		int remain = seconds - hour * 3600;
		int minute = remain / 60;
		int second = remain % 60;

		String timeString = String.format("%d:%02d:%02d", hour, minute, second);
		return timeString;
	}

	protected void updatePlayState()
	{
		LinearLayout seekController	 = getSeekController();
		
		// Requires the seek controller layout to exist, since getSeekController returns null when
		// ly_content is missing.
		TextView totalTimeLabel = (TextView)seekController.findViewById(R.id.txt_main_seek_playtime);

		if(totalTimeLabel != null)
		{
			totalTimeLabel.setText(makeTimeString(_totalPlayTime));
		}

		TextView currTimeLabel = (TextView)seekController.findViewById(R.id.txt_main_seek_duration);

		if(currTimeLabel != null)
		{
			currTimeLabel.setText(makeTimeString(_currPlayTime));
		}
		
		SeekBar seekBar = (SeekBar) seekController.findViewById(R.id.prog_main_seek);
		// The max is set before the progress, so a position beyond the old max is not clamped.
		seekBar.setMax(_totalPlayTime);

		if(_userSeeking == false)
		{
			seekBar.setProgress(_currPlayTime);
		}
		
		TextView fileNameLabel = getFileNameLabel();
		fileNameLabel.setText(_playFileName);

		ImageButton playButton = (ImageButton)getPlayController().findViewById(R.id.ibt_main_playcontrol_play);
		// The pause image shows only while the state is PLAY; any other state, including null
		// before the first STATE command, shows the play image.
		if(PlayState.PLAY == _currPlayState)
			playButton.setImageResource(R.drawable.bt_player_pause_bg);
		else
			playButton.setImageResource(R.drawable.bt_player_play_bg);
	}

	protected boolean isNewFile(String fileName)
	{
		// fileName must not be null; while the stored name is still null, any file counts as new.
		return !fileName.equals(_playFileName);
	}

	protected boolean downloadFile(String fileName, int option)
	{
		// The server address and port come from the currently paired communicator, so a download
		// needs an active pairing.
		final String ip = PairingController.getInstance().getRemoteCommunicator().getServerIP();
		final int port = PairingController.getInstance().getRemoteCommunicator().getServerPort();
		
		BinaryDownloader binaryDownloader = new BinaryDownloader(ip, port);
		// The download reports to the complete listener; this method returns false on every path
		// without waiting for the result.
		binaryDownloader.startDownload(complete, fileName);
		
		return false;
	}

	/*****************************************************************************/

	protected void onRemoteCommandRun(RemoteCommand remoteCommand) {	}
	protected void onRemoteCommandCapture(RemoteCommand remoteCommand) {	}
	protected void onRemoteCommandPlayList(RemoteCommand remoteCommand) {	}

	protected void onRemoteCommandState(RemoteCommand remoteCommand)
	{
		// Parameters are positional: file name, state, total time, then current time.
		String fileName 		= remoteCommand.getParam(0);
		String stateString 		= remoteCommand.getParam(1);
		String totalTimeString 	= remoteCommand.getParam(2);
		String nowTimeString 	= remoteCommand.getParam(3);

		PlayState newState		= PlayState.playStateOf(stateString);
		// parseInt throws NumberFormatException on null or non-numeric text before any field is
		// set, so a malformed message leaves the previous state and views unchanged.
		int totalTime			= Integer.parseInt(totalTimeString);
		int nowTime 			= Integer.parseInt(nowTimeString);

		if (GomApp.GOMAUDIO == _appTarget && isNewFile(fileName))
		{
		}

		// All four fields are set first, and the views are then refreshed once from them.
		setFileName(fileName);
		setCurrState(newState);
		setTotalTime(totalTime);
		setCurrTime(nowTime);

		updatePlayState();
	}

	protected void onRemoteCommandShuffleRepeat(RemoteCommand remoteCommand)
	{
	}

	/*****************************************************************************/

	protected void onCommandReceived(RemoteCommand remoteCommand)
	{
		// Only RUN, STATE and SHUFFLE_REPEAT are dispatched here; every other command falls to
		// default and is ignored.
		switch (remoteCommand.runCommand)
		{
		case RUN:
			onRemoteCommandRun(remoteCommand);
			break;

		case STATE:
			onRemoteCommandState(remoteCommand);
			break;

		case SHUFFLE_REPEAT:
			onRemoteCommandShuffleRepeat(remoteCommand);
			break;

		default:
			break;
		}
	}
	void onConnectionClosed()
	{
		// Pairing ends at once; OK on the notice calls onBack, which closes this screen without
		// the close confirmation.
		PairingController.getInstance().endPairing();
		
		new MessageDialog.Builder(this)
		.setMessage(R.string.ALERT_MESSAGE_NETWORK_DISCONNECTED)
		.setTitle(R.string.ALERT_TITLE_NOTICE)
		.setPositiveButton(R.string.BUTTON_TEXT_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				onBack();
			}
		}).show();
	}
	/**
	 * Created while the activity is constructed on the UI thread, so it uses that thread's looper
	 * and lets SleepCheckTask and the AUTO_DISCONNECT event show the notice there.
	 */
	Handler _autoDisconnectHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			PairingController.getInstance().endPairing();

			new MessageDialog.Builder(BaseRemoteControllerView.this)
			.setMessage(R.string.ALERT_MESSAGE_NETWORK_DISCONNECTED)
			.setTitle(R.string.ALERT_TITLE_NOTICE)
			.setPositiveButton(R.string.BUTTON_TEXT_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					onBack();
				}
			}).show();
		}
	};

	PairingController.OnEventListener pairingEventListener = new PairingController.OnEventListener()
	{		
		@Override
		public void onEvent(Event event, Object param)
		{
			if(Event.CONNECTION_CLOSED == event)
			{			

				onConnectionClosed();				
				
			}
			else if(Event.COMMAND_RECEIVED == event)
			{
				// COMMAND_RECEIVED carries the RemoteCommand as its param.
				RemoteCommand remoteCommand = (RemoteCommand)param;
				onCommandReceived(remoteCommand);
			}
			else if(Event.AUTO_DISCONNECT == event)
			{
				// Routed through the same handler as the sleep timer, so both disconnect paths
				// share the notice and its onBack.
				_autoDisconnectHandler.sendEmptyMessage(0);
			}
		}
	};
	

	/*****************************************************************************/
	protected void sendCommand(Command command)
	{
		// The controller builds the command for the current _appTarget; sendRemoteCommand below is
		// used when parameters are needed, as for SETPOS.
		PairingController.getInstance().sendCommandWithTargetApp(command, _appTarget);
	}

	protected void sendRemoteCommand(RemoteCommand remoteCommand)
	{
		PairingController.getInstance().sendRemoteCommand(remoteCommand);
	}
	
	/*****************************************************************************/
	/* Flip Detector */
	
	boolean _flipped = false;
	
	SensorManager _sensorManager = null;
	Sensor _gSensor = null;
	
	void initOrientationSensor(Context context)
	{
		_sensorManager = (SensorManager)context.getSystemService(SENSOR_SERVICE);
		
		// The accelerometer's z value is about +9.8 m/s² face up and about -9.8 face down, which
		// the ±5 thresholds below split.
		_gSensor = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}
	
	SensorEventListener _sensorListener = new SensorEventListener() 
	{		
		@Override
		public void onSensorChanged(SensorEvent event) 
		{
			RemoteSettings settings = RemoteSettings.getInstance();
			
			// The setting is read on every event, so toggling it takes effect without
			// re-registering the listener.
			if(settings.useFlip)
			{
				float zValue = event.values[2]; 
				
				// The ±5.0 band works as hysteresis: values between -5 and 5 change nothing, so a
				// tilted phone does not toggle repeatedly. Example: readings 9.8, -7.0, -2.0, 6.0
				// send one command at -7.0 and one at 6.0.
				if(_flipped)
				{
					if(zValue > 5.0)
					{
						_flipped = false;
						
						// Both transitions send the same command, HIDE for the player and PLAY for
						// the audio app; other targets only update _flipped.
						switch(_appTarget)
						{
						case GOMPLAYER:
							sendCommand(Command.HIDE);
							break;
							
						case GOMAUDIO:
							sendCommand(Command.PLAY);
							break;
							
						default:
							break;
						}
					}
				}
				else
				{
					if(zValue < -5.0)
					{
						_flipped = true;	
						
						switch(_appTarget)
						{
						case GOMPLAYER:
							sendCommand(Command.HIDE);							
							break;
							
						case GOMAUDIO:
							sendCommand(Command.PLAY);
							break;
							
						default:
							break;
						}
					}
				}			
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{	
			
		}
	};	
}
