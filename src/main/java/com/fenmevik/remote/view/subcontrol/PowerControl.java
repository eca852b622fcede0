/*
 * Runs a remote power panel. The off, sleep and reboot buttons each ask for confirmation in a
 * MessageDialog, then send the matching command to the target app through PairingController. The
 * timer button opens a PowerTimerDialog that starts or stops a countdown held by the shared
 * PowerController. While the fragment is resumed, a java.util.Timer fires every 500 ms and posts
 * an empty message to a Handler, so refreshTimer reads the countdown and redraws six digit images
 * on the UI thread.
 */
package com.fenmevik.remote.view.subcontrol;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.PowerController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.share.view.dialog.MessageDialog;
import com.fenmevik.share.view.dialog.PowerTimerDialog;

import java.util.Timer;
import java.util.TimerTask;

public class PowerControl extends Fragment implements View.OnClickListener {

	private RemoteCommand.GomApp _targetApp = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * handleMessage runs there and each timer tick is moved off the Timer thread before any view
	 * is touched.
	 */
	Handler _updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshTimer();
		}
	};
	
	final int SECONDS_PER_MINUTE = 60;
	final int SECONDS_PER_HOUR = 60 * SECONDS_PER_MINUTE;
	final int MILLIS_PER_SECOND = 1000;
	final int MILLIS_PER_MINUTE = MILLIS_PER_SECOND * SECONDS_PER_MINUTE;
	final int MAX_UPDATE_TIME = MILLIS_PER_SECOND * SECONDS_PER_MINUTE * 60 * 5; // 5 hours
	/**
	 * Holds the remaining seconds that were last drawn, and refreshTimer skips redrawing while the
	 * value is unchanged. Because it starts at 0, an idle countdown leaves the digit images as the
	 * layout set them.
	 */
	int _lastTimerTime = 0;
	Timer _updateTimer = null;
	UpdateTimerTask _updateTimerTask = null;
	
	PowerTimerDialog _powerTimerDialog = null;
	RemoteCommand.Command _powerCommand = null;
	
    /**
     * Stores the target app's string form under "target" so onCreate can rebuild it with
     * getAppByString, also when the framework recreates the fragment from its arguments.
     */
    public static PowerControl create(RemoteCommand.GomApp target) {
    	PowerControl f = new PowerControl();
        Bundle args = new Bundle();
        args.putString("target", target.getString());
        f.setArguments(args);
        return f;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Bundle arguments = getArguments();

        if (arguments != null) {
            String target = arguments.getString("target");
            _targetApp = RemoteCommand.GomApp.getAppByString(target);
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.power_control_view, container, false);
		
		ImageButton btnPowerOff = (ImageButton) v.findViewById(R.id.buttonPowerOff);
		btnPowerOff.setOnClickListener(this);
		ImageButton btnPowerSleep = (ImageButton) v.findViewById(R.id.buttonPowerSleep);
		btnPowerSleep.setOnClickListener(this);
		ImageButton btnPowerReboot = (ImageButton) v.findViewById(R.id.buttonPowerReboot);
		btnPowerReboot.setOnClickListener(this);
		ImageButton btnPowerTimer = (ImageButton) v.findViewById(R.id.buttonPowerTimer);
		btnPowerTimer.setOnClickListener(this);
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		startUpdateTimer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopUpdateTimer();
	}
	
	void setImageToImageView(int idImageView, int idBitmap) {
		ImageView imageView = (ImageView)getActivity().findViewById(idImageView);
		if (null != imageView) {
			imageView.setBackgroundResource(idBitmap);
		}
	}
	
	/**
	 * Maps one decimal digit to its drawable, and anything outside 0 to 9 falls back to the zero
	 * image. For example, 123 hours gives a tens value of 12, which is drawn as 0.
	 */
	int getNumericImageId(int number) {
		int imageId[] = {
			R.drawable.power_num_0,
			R.drawable.power_num_1,
			R.drawable.power_num_2,
			R.drawable.power_num_3,
			R.drawable.power_num_4,
			R.drawable.power_num_5,
			R.drawable.power_num_6,
			R.drawable.power_num_7,
			R.drawable.power_num_8,
			R.drawable.power_num_9
		};
		
		return imageId[(number < 0 || number > 9) ? 0 : number];
	}
	
	/**
	 * Treats the remaining time as seconds and splits it into hours, minutes and seconds, each
	 * drawn as two digits, and a stopped timer counts as 0. For example, 3725 gives hours 1,
	 * minutes (3725 - 3600) / 60 = 2 and seconds 5, drawn as 01 02 05.
	 */
	void refreshTimer() {
		PowerController powerController = PowerController.getInstance();
		int currTimerTime = 0;
		if (powerController.isTimerRunning()) {
			currTimerTime = powerController.getRemainedTime();
		}
		
		if (_lastTimerTime != currTimerTime) {
			int hours = currTimerTime / SECONDS_PER_HOUR;
			int minutes = (currTimerTime - hours * SECONDS_PER_HOUR) / SECONDS_PER_MINUTE;
			int seconds = currTimerTime % SECONDS_PER_MINUTE;
			
			setImageToImageView(R.id.imageViewHourFirst, getNumericImageId(hours / 10));
			setImageToImageView(R.id.imageViewHourSecond, getNumericImageId(hours % 10));
			setImageToImageView(R.id.imageViewMinuteFirst, getNumericImageId(minutes / 10));
			setImageToImageView(R.id.imageViewMinuteSecond, getNumericImageId(minutes % 10));
			setImageToImageView(R.id.imageViewSecondFirst, getNumericImageId(seconds / 10));
			setImageToImageView(R.id.imageViewSecondSecond, getNumericImageId(seconds % 10));
			
			_lastTimerTime = currTimerTime;
		}
	}
	
	void startUpdateTimer() {
		// Cancelling any existing Timer first keeps a single ticking thread when this is called
		// again from onResume or after a countdown starts.
		stopUpdateTimer();
		_updateTimer = new Timer();
		_updateTimerTask = new UpdateTimerTask();
		_updateTimer.schedule(_updateTimerTask, 0, 500);
	}
	
	void stopUpdateTimer() {
		if (null != _updateTimer) {
			_updateTimer.cancel();
		}
		_updateTimer = null;
	}
	
	void onPowerTimerClick() {
		
		_powerTimerDialog = (PowerTimerDialog) (new PowerTimerDialog.Builder(getActivity())
		.setTitle(R.string.ALERT_TITLE_NOTICE)
		.setPositiveButton(R.string.BUTTON_TEXT_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen task and delay are read only when OK is pressed. NONE stops the
				// countdown; anything else starts it and restarts the tick timer so the display
				// updates at once.
				PowerController.PowerTask task = _powerTimerDialog.getTaskType();
				int taskDelay = _powerTimerDialog.getTaskDelayTime();
				
				if (PowerController.PowerTask.NONE == task) {
					PowerController.getInstance().stopTimer();
				}
				else {
					PowerController.getInstance().startTimer(task, taskDelay);
					startUpdateTimer();
				}
				
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.BUTTON_TEXT_CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show());
	}
	
	void onPowerControlClick(int buttonID) {
		// The command is kept in a field because the OK listener below reads it later, when the
		// user confirms. Each click resets it, and an unknown button id leaves it NONE, so no
		// dialog appears.
		_powerCommand = RemoteCommand.Command.NONE;
		String alertMessage = "";
		
		switch (buttonID) {
		case R.id.buttonPowerOff:
			_powerCommand = RemoteCommand.Command.POWER_OFF;
			alertMessage = getResources().getString(R.string.ALERT_MESSAGE_PC_OFF);
			break;
		case R.id.buttonPowerSleep:
			_powerCommand = RemoteCommand.Command.SLEEP;
			alertMessage = getResources().getString(R.string.ALERT_MESSAGE_PC_SLEEP);
			break;
		case R.id.buttonPowerReboot:
			_powerCommand = RemoteCommand.Command.REBOOT;
			alertMessage = getResources().getString(R.string.ALERT_MESSAGE_PC_REBOOT);
			break;
		default:
			break;
		}
		
		if (RemoteCommand.Command.NONE != _powerCommand) {
			(new MessageDialog.Builder(getActivity()))
			.setMessage(alertMessage)
			.setTitle(R.string.ALERT_TITLE_NOTICE)
			.setPositiveButton(R.string.BUTTON_TEXT_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					PairingController pairingController = PairingController.getInstance();
					pairingController.sendCommandWithTargetApp(_powerCommand, _targetApp);
				}
			})
			.setNegativeButton(R.string.BUTTON_TEXT_CANCEL, null).show();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (R.id.buttonPowerTimer == v.getId()) {
			onPowerTimerClick();
		}
		else {
			onPowerControlClick(v.getId());
		}
	}
	
	
	class UpdateTimerTask extends TimerTask {

		@Override
		public void run() {
			try {
				// Runs on the Timer thread, so it only posts a message and leaves the view work to
				// the handler.
				_updateHandler.sendEmptyMessage(0);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
