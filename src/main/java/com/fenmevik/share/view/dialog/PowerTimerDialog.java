/*
 * Shows a dialog where the user picks a power task and a delay from two spinners, and turns those
 * picks into a PowerTask value and a delay in seconds. The Builder creates the instance through
 * createInstance. The constructor inflates the spinner view into the dialog. The two getters read
 * the spinners' current positions each time they are called, so they reflect whatever is selected
 * at that moment.
 */
package com.fenmevik.share.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.PowerController.PowerTask;

@SuppressWarnings("deprecation")
public class PowerTimerDialog extends CustomDialog {

	final int SECONDS_PER_MINUTE = 60;

	/**
	 * Inflates power_timer_view into itself and keeps both spinners. The delay spinner is enabled
	 * only while the task spinner is off position 0, which getTaskType maps to NONE, so a delay
	 * can only be chosen for a real task.
	 */
	class PowerTimerView extends LinearLayout {
		public Spinner _taskSpinner = null;
		public Spinner _timeSpinner = null;

		public PowerTimerView(Context context) {
			super(context);

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.power_timer_view, this, true);

			_taskSpinner = (Spinner) findViewById(R.id.spinnerTask);
			_taskSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							_timeSpinner
									.setEnabled(_taskSpinner
											.getSelectedItemPosition() != 0);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							_timeSpinner
									.setEnabled(_taskSpinner
											.getSelectedItemPosition() != 0);
						}
					});

			_timeSpinner = (Spinner) findViewById(R.id.spinnerTime);
		}
	}

	PowerTimerView _timerView = null;

	public static class Builder extends BaseBuilder {
		public Builder(Context context) {
			super(context);
		}

		@Override
		protected CustomDialog createInstance(Context context) {
			return new PowerTimerDialog(context);
		}
	}

	public PowerTimerDialog(Context context) {
		super(context);

		_timerView = new PowerTimerView(context);
		setUserView(_timerView);
	}

	/**
	 * Maps the task spinner position to a PowerTask: 0 gives NONE, 1 gives OFF and 2 gives SLEEP.
	 * Any other position keeps the NONE default.
	 */
	public PowerTask getTaskType() {
		int task = _timerView._taskSpinner.getSelectedItemPosition();
		PowerTask powerTask = PowerTask.NONE;
		switch (task) {
		case 0:
			powerTask = PowerTask.NONE;
			break;
		case 1:
			powerTask = PowerTask.OFF;
			break;
		case 2:
			powerTask = PowerTask.SLEEP;
			break;
		}

		return powerTask;
	}

	/**
	 * Uses the delay spinner position as an index into a table of minutes and converts the result
	 * to seconds. Position 3, for example, gives 40 minutes, returned as 2400. The table is
	 * indexed by position, so it has to stay in step with the entries the spinner shows.
	 */
	public int getTaskDelayTime() {
		int delayTimePosition = _timerView._timeSpinner
				.getSelectedItemPosition();
		int minutes[] = new int[] { 10, 20, 30, 40, 50, 60, 120, 180, 240, 300 };
		int delayTime = minutes[delayTimePosition];
		return delayTime * SECONDS_PER_MINUTE;
	}
}
