/*
 * Before each test it logs in to the PC through StandIn, and after each test it ends pairing. The
 * test goes from the player controller's settings tab into PC control. It confirms each power
 * command, sets and cancels the power timer, and checks each step by waiting for the expected text
 * to appear in the PC's log after a mark. The mark is taken before the step, so it counts only
 * output that the step causes. confirm and setTimer wrap the dialog steps. idle runs the main
 * looper's queued work after each UI action, so that dialogs and row texts are current before they
 * are read.
 */
package com.fenmevik.remote;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.view.PlayerRemoteController;
import com.fenmevik.remote.view.subcontrol.PCControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.fenmevik.remote.SettingActivityTest.clickRow;
import static com.fenmevik.remote.SettingActivityTest.message;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab of a controller, PC control, off/sleep/reboot and the power timer, at the PC. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h720dp")
public class PCControlTest {

	@Before
	public void connect() {
		StandIn.logIn();
	}

	@After
	public void disconnect() {
		PairingController.getInstance().endPairing();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks that the dialog asks the expected question, then answers it with the positive button.
	 */
	private static void confirm(String expectedQuestion) {
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(expectedQuestion, ((TextView) ask.findViewById(R.id.textViewDialogMessage)).getText().toString());
		ask.findViewById(R.id.buttonPositive).performClick();
	}

	private static void setTimer(Activity activity, ListView list, int task, int time, String screen) throws Exception {
		// Row 5 of the PC-control list opens the timer dialog. Its two spinners pick the task and
		// the time by index.
		clickRow(list, 5);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinnerTask)).setSelection(task);
		((Spinner) dialog.findViewById(R.id.spinnerTime)).setSelection(time);
		idle();
		// Saves a screenshot only when a path is given.
		if (screen != null) AppStart.save(activity, dialog, new File(screen));
		dialog.findViewById(R.id.buttonPositive).performClick();
		idle();
	}

	@Test
	public void settingsTabReachesPCPowerAndTheTimer() throws Exception {
		ActivityController<PlayerRemoteController> controller = Robolectric.buildActivity(PlayerRemoteController.class).setup();
		PlayerRemoteController player = controller.get();
		((ViewGroup) player.findViewById(R.id.ly_tab)).getChildAt(4).performClick();
		idle();
		ListView tab = player.findViewById(R.id.list_content);
		// Row 1 of the settings tab reports the timer state. It reads "not set" while no timer is
		// running.
		assertEquals(player.getString(R.string.PCCONTROL_TIMER_NOT_SET), message(tab, 1));

		clickRow(tab, 1);
		// Builds PCControlActivity from the intent that the row click started.
		ActivityController<PCControlActivity> pcControl = Robolectric.buildActivity(PCControlActivity.class,
				shadowOf(player).getNextStartedActivity()).setup();
		PCControlActivity activity = pcControl.get();
		ListView list = activity.findViewById(R.id.listViewPCControl);
		AppStart.save(activity, null, new File("target/screens/pc_control.png"));

		// Rows 1 to 3 are power off, sleep and reboot. Each has its own confirmation text and its
		// own line in the PC log.
		int[] questions = {R.string.ALERT_MESSAGE_PC_OFF, R.string.ALERT_MESSAGE_PC_SLEEP, R.string.ALERT_MESSAGE_PC_REBOOT};
		String[] done = {"PC: power off the PC", "PC: put the PC to sleep", "PC: reboot the PC"};
		for (int i = 0; i < 3; i++) {
			long mark = StandIn.mark();
			clickRow(list, 1 + i);
			confirm(activity.getString(questions[i]));
			StandIn.awaitLog(mark, done[i]);
		}

		long mark = StandIn.mark();
		// Task index 1 with time index 6 is expected to reach the PC as a shutdown in 7200 s, that
		// is 2 hours.
		setTimer(activity, list, 1, 6, "target/screens/power_timer.png");
		StandIn.awaitLog(mark, "PC: power timer: shutdown in 7200 s");
		assertEquals(activity.getString(R.string.PCCONTROL_TIMER_PC_OFF), message(list, 5));

		// Pausing and resuming the player makes its tab show the timer that was just set.
		controller.pause().resume();
		idle();
		AppStart.save(player, null, new File("target/screens/settings_tab.png"));
		// Either text is accepted, because the remaining time may pass a minute boundary between
		// setting the timer and reading it, giving 1 h 59 min or 2 h 0 min.
		assertTrue(message(tab, 1), message(tab, 1).matches("in (1 h 59|2 h 0) min PC off"));

		mark = StandIn.mark();
		// Task 0 with time 0 cancels the timer.
		setTimer(activity, list, 0, 0, null);
		StandIn.awaitLog(mark, "PC: power timer cancelled");
		assertEquals(activity.getString(R.string.PCCONTROL_TIMER_NOT_SET), message(list, 5));
		activity.findViewById(R.id.bt_titlebar_right).performClick();
		assertTrue(activity.isFinishing());
		pcControl.destroy();
		// The fragment is looked up before the player is destroyed, because afterwards the
		// fragment manager no longer lists it.
		Object settingsTab = player.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof com.fenmevik.remote.view.subcontrol.SettingsControl).findFirst().get();
		controller.pause().stop().destroy();
		// a refresh still queued when the tab is gone updates nothing
		ReflectionHelpers.<Handler>getField(settingsTab, "_refreshHandler").sendEmptyMessage(0);
		// Delivers the queued message. The test passes as long as handling it throws nothing.
		idle();
	}
}
