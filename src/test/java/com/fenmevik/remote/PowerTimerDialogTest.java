package com.fenmevik.remote;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.PowerController.PowerTask;
import com.fenmevik.share.view.dialog.PowerTimerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The timer dialog's choices give the task and delay their labels name. */
@RunWith(RobolectricTestRunner.class)
public class PowerTimerDialogTest {

	@Test
	public void choicesGiveTheTaskAndDelayTheyShow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PowerTimerDialog dialog = (PowerTimerDialog) new PowerTimerDialog.Builder(activity).show();
		Spinner task = (Spinner) dialog.findViewById(R.id.spinnerTask);
		Spinner time = (Spinner) dialog.findViewById(R.id.spinnerTime);

		PowerTask[] tasks = {PowerTask.NONE, PowerTask.OFF, PowerTask.SLEEP};
		int[] labels = {R.string.PCCONTROL_TIMER_NOT_SET, R.string.PCCONTROL_TIMER_PC_OFF, R.string.PCCONTROL_TIMER_PC_SLEEP};
		assertEquals(tasks.length, task.getCount());
		for (int i = 0; i < tasks.length; i++) {
			task.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(tasks[i], dialog.getTaskType());
			assertEquals(activity.getString(labels[i]), task.getSelectedItem());
			assertEquals(i != 0, time.isEnabled());
		}

		String[] times = {"10 min", "20 min", "30 min", "40 min", "50 min", "1 h", "2 h", "3 h", "4 h", "5 h"};
		int[] seconds = {600, 1200, 1800, 2400, 3000, 3600, 7200, 10800, 14400, 18000};
		assertEquals(times.length, time.getCount());
		for (int i = 0; i < times.length; i++) {
			time.setSelection(i);
			assertEquals(times[i], time.getSelectedItem());
			assertEquals(seconds[i], dialog.getTaskDelayTime());
		}
	}
}
