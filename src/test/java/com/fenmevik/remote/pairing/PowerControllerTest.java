/*
 * Checks PowerController's countdown: the remaining time is the delay less the seconds since
 * _startTime, and both stopTimer and the timer running out bring it back to 0 with task NONE.
 */
package com.fenmevik.remote.pairing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.*;

/** The power timer counts down from its delay and clears itself when it runs out or stops. */
@RunWith(RobolectricTestRunner.class)
public class PowerControllerTest {

	@Test
	public void remainingTimeCountsDownAndEnds() throws Exception {
		PowerController power = new PowerController();
		assertEquals(0, power.getRemainedTime());

		power.startTimer(PowerController.PowerTask.OFF, 600);
		// Moving the start 125 s back gives 600 − 125 = 475 without waiting.
		power._startTime.add(Calendar.SECOND, -125);
		assertEquals(475, power.getRemainedTime());
		assertEquals(PowerController.PowerTask.OFF, power.getTaskType());

		power.stopTimer();
		assertEquals(0, power.getRemainedTime());
		assertEquals(PowerController.PowerTask.NONE, power.getTaskType());

		power.startTimer(PowerController.PowerTask.SLEEP, 1);
		// A 1-second timer, polled every 50 ms for up to 100 × 50 ms = 5 s, must end by itself.
		for (int i = 0; i < 100 && power.isTimerRunning(); i++) Thread.sleep(50);
		assertFalse(power.isTimerRunning());
		assertEquals(0, power.getRemainedTime());
		assertEquals(PowerController.PowerTask.NONE, power.getTaskType());
	}
}
