/*
 * Runs PlayerRemoteController against the PC that StandIn logs in to and checks each control by
 * the line the PC logs as received, "recv: <command>,gomplayer". Every activity started here goes
 * into STARTED so that closeAll, which the other view tests also use, can destroy them and end
 * pairing after each test. The long test covers transport, state, the main pad, the advanced tab,
 * touch pad swipes, the flip sensor and the disconnect notice; the other covers the mode menu and
 * the disconnect question.
 */
package com.fenmevik.remote.view;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.fenmevik.gomremote.R;
import com.fenmevik.remote.*;
import com.fenmevik.remote.pairing.*;
import com.fenmevik.remote.pairing.RemoteSettings.CustomFunction;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.net.Socket;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

/** The player controller against the PC stand-in, from login to what the PC prints. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRemoteControllerTest {

	/**
	 * Holds every activity start() built, finished or not, until closeAll clears the list.
	 */
	private static final List<ActivityController<PlayerRemoteController>> STARTED = new ArrayList<>();

	static ActivityController<PlayerRemoteController> start() {
		// setup() takes the activity through create, start and resume.
		STARTED.add(Robolectric.buildActivity(PlayerRemoteController.class).setup());
		return STARTED.get(STARTED.size() - 1);
	}

	/** Closes the controllers started and ends pairing, so that no listener of theirs outlives the test. */
	static void closeAll() throws Exception {
		// Only activities not yet destroyed go through pause, stop and destroy.
		for (ActivityController<PlayerRemoteController> c : STARTED) if (!c.get().isDestroyed()) c.pause().stop().destroy();
		STARTED.clear();
		PairingController.getInstance().endPairing();
		// The pause lets other threads post what ending pairing set off; idle then runs it on the
		// main looper within this test.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void end() throws Exception {
		closeAll();
	}

	private PlayerRemoteController _c;

	/** Clicks each view in turn and waits for the PC to print the command it received. */
	private void clicks(Object... idThenCommand) {
		// Arguments come in pairs of a view id and a command word, hence the step of 2.
		for (int i = 0; i < idThenCommand.length; i += 2) {
			// A new mark for each click, so an earlier identical command cannot satisfy the wait.
			long mark = StandIn.mark();
			_c.findViewById((Integer) idThenCommand[i]).performClick();
			StandIn.awaitLog(mark, "recv: " + idThenCommand[i + 1] + ",gomplayer");
		}
	}

	private static int count(long mark, String command) {
		// A limit of -1 keeps trailing empty pieces, so n matches always give n + 1 pieces, even
		// at the end of the log: "x recv: hide,gomplayer" splits into 2, a count of 1.
		return StandIn.logSince(mark).split("recv: " + command + ",gomplayer", -1).length - 1;
	}

	private static void touch(View v, long down, int action, float x, float y) {
		// Every event of one gesture shares its down time.
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private static Dialog dialog() {
		// Runs pending main-looper work first, so a dialog just requested is shown before it is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String message() {
		return ((TextView) dialog().findViewById(R.id.textViewDialogMessage)).getText().toString();
	}

	@Test
	public void playerControllerDrivesThePlayer() throws Exception {
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// Added to the shadow SensorManager before the activity starts, so the controller has an
		// accelerometer to listen to.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		StandIn.logIn();
		long mark = StandIn.mark();
		_c = start().get();
		// Starting the controller sends changemode to the PC.
		StandIn.awaitLog(mark, "recv: changemode,gomplayer");
		ViewGroup tabs = _c.findViewById(R.id.ly_tab);
		assertEquals(5, tabs.getChildCount());

		// transport and the PC's state; held next repeats fast forward; seek sends the bar's position
		// play toggles on the PC, which other tests share: a second press if it was playing
		for (int i = 0; i < 2 && !StandIn.logSince(mark).contains("PC: gomplayer: play "); i++) {
			mark = StandIn.mark();
			clicks(R.id.ibt_main_playcontrol_play, "play");
			// "p" matches the PC's log for either state it toggles to.
			StandIn.awaitLog(mark, "PC: gomplayer: p");
		}
		clicks(R.id.ibt_main_playcontrol_next, "next", R.id.ibt_main_playcontrol_prev, "prev");
		TextView title = _c.findViewById(R.id.txt_main_title), now = _c.findViewById(R.id.txt_main_seek_duration);
		View play = _c.findViewById(R.id.ibt_main_playcontrol_play);
		// mResource is read by reflection; the pause image shows while the PC is playing.
		StandIn.waitFor("the playing state", () -> getField(play, "mResource").equals(R.drawable.bt_player_pause_bg)
				&& title.getText().length() > 0 && !now.getText().toString().equals("0:00:00"));
		View next = _c.findViewById(R.id.ibt_main_playcontrol_next);
		// Next held for 1200 ms of looper time must repeat, sending fast_forward at least twice.
		long held = StandIn.mark(), down = SystemClock.uptimeMillis();
		touch(next, down, MotionEvent.ACTION_DOWN, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		touch(next, down, MotionEvent.ACTION_UP, 5, 5);
		StandIn.waitFor("fast forward while held", () -> count(held, "fast_forward") >= 2);
		SeekBar bar = _c.findViewById(R.id.prog_main_seek);
		mark = StandIn.mark();
		// The listener is called directly, as a drag on the bar would call it.
		_c.seekBarChangeListener.onStartTrackingTouch(bar);
		bar.setProgress(3);
		_c.seekBarChangeListener.onStopTrackingTouch(bar);
		// setpos carries the bar's progress, 3.
		StandIn.awaitLog(mark, "recv: setpos,gomplayer,3");

		// main pad; the shared PC has every app installed, so its "not installed" goes into the app's receive path
		clicks(R.id.buttonUp, "up", R.id.buttonDown, "down", R.id.buttonLeft, "left", R.id.buttonRight, "right",
				R.id.buttonOK, "enter", R.id.icbt_control_mute, "mute", R.id.icbt_control_on, "run");
		RemoteCommand notInstalled = new RemoteCommand();
		notInstalled.setCommandString("run,gomplayer,not installed");
		// The not-installed answer goes into the communicator's own receive path, as a PC reply
		// would; the dialog it raises offers the install, which the positive button asks the PC
		// for.
		callInstanceMethod(PairingController.getInstance().getRemoteCommunicator(), "sendEventMessage",
				ClassParameter.from(int.class, 2), ClassParameter.from(Object.class, notInstalled));
		mark = StandIn.mark();
		dialog().findViewById(R.id.buttonPositive).performClick();
		StandIn.awaitLog(mark, "PC: install gomplayer");
		// With browsing off, the open button sends "open" to the PC instead of showing the file
		// dialog.
		setField(PairingController.getInstance(), "_enableFileBrowsing", false);
		clicks(R.id.icbt_control_open, "open");
		for (CustomFunction f : new CustomFunction[] { CustomFunction.MONITOR, CustomFunction.WIDI, CustomFunction.SNAPSHOT }) {
			RemoteSettings.getInstance().customFunction = f;
			// MONITOR and WIDI send their names in lower case; SNAPSHOT sends nothing.
			if (f != CustomFunction.SNAPSHOT) clicks(R.id.icbt_control_custom, f.name().toLowerCase());
		}
		_c.findViewById(R.id.icbt_control_custom).performClick();
		// With SNAPSHOT set, the custom button switches to tab 3 instead.
		assertEquals(3, _c.tab_fragment.getCurrentTabIndex());

		tabs.getChildAt(1).performClick();
		clicks(R.id.icbt_advance_hide_screen, "hide", R.id.icbt_advance_full_screen, "fullscreen",
				R.id.icbt_advance_aspect_ratio, "aspect_ratio", R.id.icbt_advance_subtitle_on, "caption",
				R.id.icbt_advance_subtitle_minus, "caption_sync_backward", R.id.icbt_advance_subtitle_plus, "caption_sync_forward",
				R.id.icbt_advance_speed_down, "speed_down", R.id.icbt_advance_speed_normal, "speed_normal",
				R.id.icbt_advance_speed_up, "speed_up", R.id.icbt_advance_prev, "prev", R.id.icbt_advance_next, "next");

		// touch pad: swipes up, down, left, right
		tabs.getChildAt(2).performClick();
		View pad = _c.findViewById(R.id.touch_pad);
		// Each swipe moves 120 px from (150, 150), with a MOVE halfway; up sends volume_up, down
		// volume_down, left rewind, right fast_forward.
		int[][] swipes = { { 0, -120 }, { 0, 120 }, { -120, 0 }, { 120, 0 } };
		String[] sent = { "volume_up", "volume_down", "rewind", "fast_forward" };
		for (int i = 0; i < swipes.length; i++) {
			mark = StandIn.mark();
			down = SystemClock.uptimeMillis();
			touch(pad, down, MotionEvent.ACTION_DOWN, 150, 150);
			touch(pad, down, MotionEvent.ACTION_MOVE, 150 + swipes[i][0] / 2, 150 + swipes[i][1] / 2);
			touch(pad, down, MotionEvent.ACTION_UP, 150 + swipes[i][0], 150 + swipes[i][1]);
			StandIn.awaitLog(mark, "recv: " + sent[i] + ",gomplayer");
		}

		// flip: one hide face down, one face up, none inside the dead band between -5 and 5
		tabs.getChildAt(0).performClick();
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		float[] zs = { 9.8f, 0, -5, -5.1f, -9.8f, -2, 5, 5.1f, 9.8f };
		long flipped = StandIn.mark();
		for (int i = 0; i < zs.length; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, zs[i] }).build());
			// Counts are cumulative: 9.8, 0 and -5 send none; -5.1 sends the first hide, and -9.8,
			// -2 and 5 add none; 5.1 sends the second, and 9.8 adds none.
			int hides = i < 3 ? 0 : i < 7 ? 1 : 2;
			StandIn.waitFor(hides + " hides", () -> count(flipped, "hide") == hides);
		}

		// the connection closes: the notice shows, OK leaves the controller
		((Socket) getField(getField(PairingController.getInstance().getRemoteCommunicator(), "_mainSocket"), "_socket")).shutdownInput();
		StandIn.waitFor("the disconnected notice", () -> dialog() != null && dialog().isShowing());
		assertEquals(_c.getString(R.string.ALERT_MESSAGE_NETWORK_DISCONNECTED), message());
		dialog().findViewById(R.id.buttonPositive).performClick();
		// OK on the notice finishes the controller.
		assertTrue(_c.isFinishing());
	}

	@Test
	public void modeMenuSwitchesAndDisconnectAsksThenReturnsToTheStart() {
		StandIn.logIn();
		_c = start().get();
		_c.findViewById(R.id.ibt_titlebar_right).performClick();
		// The mode list is the first child of the dialog's section: player at row 0, checked, and
		// two more.
		ListView modes = (ListView) ((ViewGroup) dialog().findViewById(R.id.ly_viewSection)).getChildAt(0);
		assertEquals(3, modes.getCount());
		assertEquals(0, modes.getCheckedItemPosition());
		// Row 1 starts AudioRemoteController and finishes this one.
		modes.performItemClick(null, 1, 1);
		assertEquals(AudioRemoteController.class.getName(), shadowOf(_c).getNextStartedActivity().getComponent().getClassName());
		assertTrue(_c.isFinishing());

		_c = start().get();
		long mark = StandIn.mark();
		// The left title button asks before closing the connection.
		_c.findViewById(R.id.bt_titlebar_left).performClick();
		assertEquals(_c.getString(R.string.ALERT_MESSAGE_CLOSE_CONNECTION), message());
		dialog().findViewById(R.id.buttonPositive).performClick();
		StandIn.awaitLog(mark, "PC: remote disconnected from");
		Intent home = shadowOf(_c).getNextStartedActivity();
		assertEquals(GomRemote.class.getName(), home.getComponent().getClassName());
		// GomRemote is started with CLEAR_TOP, so the activities above it are cleared.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
