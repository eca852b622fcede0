/*
 * Keeps one countdown for a chosen power action, recording its type, length and start time so
 * callers can query elapsed and remaining seconds. startTimer on the shared instance replaces any
 * running countdown. When the delay passes, PowerTimerTask only clears that state, as stopTimer
 * does on cancel, and performs no action itself.
 */
package com.fenmevik.remote.pairing;

import android.content.Context;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class PowerController  {
	
	public enum PowerTask {
		NONE, OFF, SLEEP, REBOOT
	}
	
	class PowerTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				// Runs on the Timer's thread once the delay ends; clearing _timer makes
				// isTimerRunning false.
				_timer = null;
				_taskType = PowerTask.NONE;
				_taskDelayTime = 0;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected Context _parentContext = null;
	protected Timer _timer = null;
	protected PowerTimerTask _timerTask = null;
	protected PowerTask _taskType = PowerTask.NONE;
	protected int _taskDelayTime = 0;
	protected Calendar _startTime = null;

	public void setParent(Context context) {
		_parentContext = context;
	}
	
	public void startTimer(PowerTask type, int seconds) {
		// Cancelling first leaves at most one pending countdown.
		stopTimer();
		
		_taskType = type;
		_taskDelayTime = seconds;
		_timer = new Timer();
		_timerTask = new PowerTimerTask();
		// Seconds convert to milliseconds in int arithmetic, so 600 gives 600,000.
		_timer.schedule(_timerTask, seconds * 1000);
		
		_startTime = Calendar.getInstance();
	}
	
	public void stopTimer() {
		if (_timer != null)
			_timer.cancel();
		_timer = null;
		_taskType = PowerTask.NONE;
		_taskDelayTime = 0;
	}
	
	public boolean isTimerRunning() {
		return _timer != null;
	}
	
	public int getElapsedTime() {
		if (isTimerRunning() == false) {
			return 0;
		}

		Calendar currTime = Calendar.getInstance();
		int elapsed = (int)((currTime.getTimeInMillis() - _startTime.getTimeInMillis()) / 1000);
		return elapsed;
	}
	
	public int getRemainedTime() {
		if (isTimerRunning() == false) {
			return 0;
		}
		// With a 600-second delay and 125 seconds elapsed, this gives 475.
		return _taskDelayTime - getElapsedTime();
	}
	
	public PowerTask getTaskType() {
		return _taskType;
	}

	////////////////////////////////////////////////////////////////////////
	// Utility methods
	private static PowerController _singleton = new PowerController();

	public static PowerController getInstance() {
		return _singleton;
	}
}
