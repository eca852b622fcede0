/*
 * PowerPoint remote screen: prev/next buttons send slide commands, and three tabs cover slide
 * show, file and settings. A slide-show timer runs on a background Timer thread, adding wall-clock
 * deltas to an elapsed total. It posts to a Handler that writes the formatted time onto a button
 * on the UI thread. Starting from the first slide resets the total, starting from the current
 * slide resumes it, and Esc or the time button stops it.
 */
package com.fenmevik.remote.view;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.view.controller.FragmentTabItem;
import com.fenmevik.remote.view.subcontrol.PowerPointControl;
import com.fenmevik.remote.view.subcontrol.SettingsControl;

import java.util.Timer;
import java.util.TimerTask;

public class PowerPointRemoteController extends BaseRemoteControllerView {

	private Button _showTimeButton = null;
	private View.OnClickListener pptNaviClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ibt_main_pptcontrol_prev:
				sendCommand(RemoteCommand.Command.PREV);
				break;
			case R.id.ibt_main_pptcontrol_next:
				sendCommand(RemoteCommand.Command.NEXT);
				break;
			default:
				break;
			}
		}
	};

	// ppt application init
	@Override
	protected void initialize() {
		// This controller loads its own layout before the base initializes, and position 2
		// identifies the PowerPoint app.
		this.setContentView(R.layout.powerpoint_main_control_view);
		_appTarget = RemoteCommand.GomApp.POWERPOINT;
		AppPosition = 2;
		_title = this.getString(R.string.POWERPOINT);
		super.initialize();
	}

	@Override
	protected void onDestroy() {
		// The timer thread is cancelled so it stops ticking and posting to the handler after the
		// screen is gone.
		onEndShow();
		super.onDestroy();
	}

	// Tab set (slide show, file, settings)
	@Override
	protected void initTab() {
		super.initTab();
		if (null != tab_fragment) {

			PowerPointControl slideShow = PowerPointControl.create(
					PowerPointControl.PowerPointControlType.SlideShow, _appTarget);
			slideShow.setOnPerformClickListener(onSlideClickListener);

			FragmentTabItem slideShowTab = new FragmentTabItem(this,
					getString(R.string.tab_title_ppt_show),
					R.drawable.ic_tab_slideshow, slideShow);
			tab_fragment.addTab(slideShowTab);

			Fragment file = PowerPointControl.create(PowerPointControl.PowerPointControlType.File,
					_appTarget);
			FragmentTabItem fileTab = new FragmentTabItem(this,
					getString(R.string.tab_title_ppt_file),
					R.drawable.ic_tab_file, file);
			tab_fragment.addTab(fileTab);

			Fragment settings = SettingsControl.create(_appTarget);
			FragmentTabItem settingsTab = new FragmentTabItem(this,
					this.getString(R.string.tab_title_power),
					R.drawable.ic_tab_settings, settings);
			tab_fragment.addTab(settingsTab);

			tab_fragment.setOnTabChangeListener(new FragmentTabItem.TabChangeListener() {
				@Override
				public void onTabChanged(int index, Fragment fragment) {
					// Index 2 is the settings tab by add order, so the common controls are hidden
					// only there. Reordering the addTab calls changes which tab this affects.
					if (2 == index) {
						PowerPointRemoteController.this.findViewById(
								R.id.layoutCommonControl).setVisibility(
								View.GONE);
					} else {
						PowerPointRemoteController.this.findViewById(
								R.id.layoutCommonControl).setVisibility(
								View.VISIBLE);
					}
				}
			});
		}
	}

	// ppt main ui control 
	@Override
	protected void initPlayController() {
		// The base play controller is not called; only the PowerPoint prev/next and timer button
		// are wired.
		RelativeLayout playController = getPlayController();
		View next = playController
				.findViewById(R.id.ibt_main_pptcontrol_next);
		next.setOnClickListener(pptNaviClickListener);

		View prev = playController
				.findViewById(R.id.ibt_main_pptcontrol_prev);
		prev.setOnClickListener(pptNaviClickListener);

		_showTimeButton = (Button)rly_main.findViewById(R.id.buttonSlideShowTime);
		_showTimeButton.setOnClickListener(showTimeButtonClickListener);

		// Draws the initial time, "0:00:000", before any timer runs.
		updateTimerMessageHandler.sendEmptyMessage(0);
	}
	
	// slide show buttons (from first slide, from current slide, end)
	private View.OnClickListener onSlideClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.icbt_ppt_first:
				sendCommand(RemoteCommand.Command.SLIDESHOW);
				onStartShow();
				break;
			case R.id.icbt_ppt_second:
				sendCommand(RemoteCommand.Command.SLIDESHOW_NOW);
				// Unlike the first-slide case, elapsed time is not reset, so the clock continues
				// from its last value.
				onStartShowNow();
				break;
			case R.id.icbt_ppt_third:
				sendCommand(RemoteCommand.Command.ESC);
				onEndShow();
				break;
			default:
				break;
			}
		}
	};
	
	private void onStartShow() {
		// called when the slide show starts from the first slide
		resetSlideShowTimer();
		startSlideShowTimer();
	}
	
	private void onEndShow() {
		// called when the slide show ends
		stopSlideShowTimer();
	}
	
	private void onStartShowNow() {
		// called when the slide show starts from the current slide
		startSlideShowTimer();
	}
	
	// On/Off timer event
	private View.OnClickListener showTimeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A null timer means stopped, so the button toggles pause and resume without resetting
			// the total.
			if (_slideShowTimer == null) {
				startSlideShowTimer();
			} else {
				stopSlideShowTimer();
			}
		}
	};
	
	// slide show timer control
	final long UPDATE_TIME_INTERVAL = 90;
	final long MILLIS_PER_SECOND = 1000;
	final long MILLIS_PER_MINUTE = (MILLIS_PER_SECOND * 60);

	private Timer _slideShowTimer = null;
	private long _elapsedTime = 0;
	private long _lastUpdateTime = 0;

	/**
	 * Created on the thread that builds the activity, so handleMessage runs there even when the
	 * message comes from the Timer thread.
	 */
	private Handler updateTimerMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (_showTimeButton != null) {
				String timeString = timeMillisToString(_elapsedTime);
				_showTimeButton.setText(timeString);
			}
		}
	};

	private void resetSlideShowTimer() {
		_elapsedTime = 0;
		
		// Resetting the reference time as well keeps the first tick from adding time from before
		// the reset.
		_lastUpdateTime = System.currentTimeMillis();
	}

	private void startSlideShowTimer() {
		// Cancelling any running timer first ensures only one timer adds to _elapsedTime.
		stopSlideShowTimer();

		if (_slideShowTimer == null) {
			// Taking the reference time at start excludes the paused interval from the total.
			_lastUpdateTime = System.currentTimeMillis();
			_slideShowTimer = new Timer();
			_slideShowTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					long currentTime = System.currentTimeMillis();
					// Each tick adds the real time since the previous tick, so a late tick still
					// counts correctly.
					_elapsedTime += (currentTime - _lastUpdateTime);
					_lastUpdateTime = currentTime;

					if (updateTimerMessageHandler != null) {
						updateTimerMessageHandler.sendEmptyMessage(0);
					}
				}
			}, 0, UPDATE_TIME_INTERVAL);
		}
	}

	private void stopSlideShowTimer() {
		if (_slideShowTimer != null) {
			_slideShowTimer.cancel();
		}
		// The field is nulled even when no timer existed, because null is what the toggle button
		// checks.
		_slideShowTimer = null;
	}

	private String timeMillisToString(long timeMillis) {
		// Example: 125432 ms gives minute 2, remainder 5432, second 5, millis 432, shown as
		// "2:05:432".
		int minute = (int)(timeMillis / MILLIS_PER_MINUTE);
		long remainMillis = timeMillis - (minute * MILLIS_PER_MINUTE);

		int second = (int)(remainMillis / MILLIS_PER_SECOND);
		int millis = (int)(remainMillis - (second * MILLIS_PER_SECOND));

		// Only minutes are capped, so the display stays within two minute digits.
		if (99 < minute) {
			minute = 99;
		}

		return String.format("%d:%02d:%03d", minute, second, millis);
	}
}
