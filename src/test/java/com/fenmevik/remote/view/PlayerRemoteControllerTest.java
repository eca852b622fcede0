package com.fenmevik.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.GomRemote;
import com.fenmevik.remote.StandIn;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.pairing.RemoteSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the player controller against the PC stand-in, from login to what the PC prints. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRemoteControllerTest {

	/** Logs in through the app's PairingController, answering the PC's pairing code question. */
	static void login() {
		Context app = RuntimeEnvironment.getApplication();
		RemoteSettings.getInstance().load(app);
		PairingController pairing = PairingController.getInstance();
		List<PairingController.Event> events = new ArrayList<>();
		PairingController.OnEventListener listener = (event, param) -> {
			events.add(event);
			if (event == PairingController.Event.PAIRING_CODE_REQUIRED) pairing.sendLoginWithPairingCode(StandIn.code());
		};
		pairing.registerEventListener(listener);
		pairing.setConnectionInfo("127.0.0.1", 8888);
		pairing.startPairing(app);
		StandIn.waitFor("the login", () -> events.contains(PairingController.Event.LOGIN_SUCCEEDED));
		pairing.unregisterEventListener(listener);
	}

	@After
	public void end() {
		PairingController.getInstance().endPairing();
	}

	private PlayerRemoteController _c;

	/** Clicks the view, then waits for the PC to print what it received. */
	private void click(int id, String received) {
		long mark = StandIn.mark();
		_c.findViewById(id).performClick();
		StandIn.awaitLog(mark, "recv: " + received);
	}

	private static int count(String log, String text) {
		return log.split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	private static void touch(View v, int action, long down, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private Dialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void playerControllerDrivesThePlayer() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		login();
		long mark = StandIn.mark();
		_c = Robolectric.buildActivity(PlayerRemoteController.class).setup().get();
		StandIn.awaitLog(mark, "recv: changemode,gomplayer");
		ViewGroup tabs = _c.findViewById(R.id.ly_tab);
		assertEquals(5, tabs.getChildCount());

		// transport and the PC's state
		click(R.id.ibt_main_playcontrol_play, "play,gomplayer");
		TextView title = _c.findViewById(R.id.txt_main_title), now = _c.findViewById(R.id.txt_main_seek_duration);
		StandIn.waitFor("the playing state", () -> ReflectionHelpers.getField(_c.findViewById(R.id.ibt_main_playcontrol_play), "mResource")
				.equals(R.drawable.bt_player_pause_bg) && title.getText().length() > 0 && !now.getText().toString().equals("0:00:00"));
		click(R.id.ibt_main_playcontrol_next, "next,gomplayer");
		click(R.id.ibt_main_playcontrol_prev, "prev,gomplayer");
		View next = _c.findViewById(R.id.ibt_main_playcontrol_next);
		mark = StandIn.mark();
		long down = SystemClock.uptimeMillis();
		touch(next, MotionEvent.ACTION_DOWN, down, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		touch(next, MotionEvent.ACTION_UP, down, 5, 5);
		final long held = mark;
		StandIn.waitFor("fast forward while held", () -> count(StandIn.logSince(held), "recv: fast_forward,gomplayer") >= 2);
		SeekBar bar = _c.findViewById(R.id.prog_main_seek);
		mark = StandIn.mark();
		_c.seekBarChangeListener.onStartTrackingTouch(bar);
		bar.setProgress(3);
		_c.seekBarChangeListener.onStopTrackingTouch(bar);
		StandIn.awaitLog(mark, "recv: setpos,gomplayer,3");

		// main pad
		int[] pad = { R.id.buttonUp, R.id.buttonDown, R.id.buttonLeft, R.id.buttonRight, R.id.buttonOK, R.id.icbt_control_mute };
		String[] padSent = { "up", "down", "left", "right", "enter", "mute" };
		for (int i = 0; i < pad.length; i++) click(pad[i], padSent[i] + ",gomplayer");
		click(R.id.icbt_control_on, "run,gomplayer");
		// the shared PC has every app installed: its "not installed" answer is handed to the app's receive path
		RemoteCommand notInstalled = new RemoteCommand();
		notInstalled.setCommandString("run,gomplayer,not installed");
		ReflectionHelpers.callInstanceMethod(PairingController.getInstance().getRemoteCommunicator(), "sendEventMessage",
				ClassParameter.from(int.class, 2), ClassParameter.from(Object.class, notInstalled));
		mark = StandIn.mark();
		dialog().findViewById(R.id.buttonPositive).performClick();
		StandIn.awaitLog(mark, "PC: install gomplayer");
		ReflectionHelpers.setField(PairingController.getInstance(), "_enableFileBrowsing", false);
		click(R.id.icbt_control_open, "open,gomplayer");
		RemoteSettings.getInstance().customFunction = RemoteSettings.CustomFunction.MONITOR;
		click(R.id.icbt_control_custom, "monitor,gomplayer");
		RemoteSettings.getInstance().customFunction = RemoteSettings.CustomFunction.WIDI;
		click(R.id.icbt_control_custom, "widi,gomplayer");
		RemoteSettings.getInstance().customFunction = RemoteSettings.CustomFunction.SNAPSHOT;
		_c.findViewById(R.id.icbt_control_custom).performClick();
		assertEquals(3, _c.tab_fragment.getCurrentTabIndex());

		// advanced tab
		tabs.getChildAt(1).performClick();
		int[] advanced = { R.id.icbt_advance_hide_screen, R.id.icbt_advance_full_screen, R.id.icbt_advance_aspect_ratio,
				R.id.icbt_advance_subtitle_on, R.id.icbt_advance_subtitle_minus, R.id.icbt_advance_subtitle_plus,
				R.id.icbt_advance_speed_down, R.id.icbt_advance_speed_normal, R.id.icbt_advance_speed_up,
				R.id.icbt_advance_prev, R.id.icbt_advance_next };
		String[] advancedSent = { "hide", "fullscreen", "aspect_ratio", "caption", "caption_sync_backward", "caption_sync_forward",
				"speed_down", "speed_normal", "speed_up", "prev", "next" };
		for (int i = 0; i < advanced.length; i++) click(advanced[i], advancedSent[i] + ",gomplayer");

		// touch pad tab: swipes up, down, left, right
		tabs.getChildAt(2).performClick();
		View pad2 = _c.findViewById(R.id.touch_pad);
		float[][] swipes = { { 150, 200, 150, 80 }, { 150, 80, 150, 200 }, { 250, 150, 60, 150 }, { 60, 150, 250, 150 } };
		String[] swipeSent = { "volume_up", "volume_down", "rewind", "fast_forward" };
		for (int i = 0; i < swipes.length; i++) {
			mark = StandIn.mark();
			down = SystemClock.uptimeMillis();
			touch(pad2, MotionEvent.ACTION_DOWN, down, swipes[i][0], swipes[i][1]);
			touch(pad2, MotionEvent.ACTION_MOVE, down, (swipes[i][0] + swipes[i][2]) / 2, (swipes[i][1] + swipes[i][3]) / 2);
			touch(pad2, MotionEvent.ACTION_MOVE, down, swipes[i][2], swipes[i][3]);
			touch(pad2, MotionEvent.ACTION_UP, down, swipes[i][2], swipes[i][3]);
			StandIn.awaitLog(mark, "recv: " + swipeSent[i] + ",gomplayer");
		}

		// flip: one hide face down, one face up, none inside the dead band between -5 and 5
		tabs.getChildAt(0).performClick();
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		float[] zs = { 9.8f, 0, -5, -5.1f, -9.8f, -2, 5, 5.1f, 9.8f };
		final long flipped = StandIn.mark();
		for (int i = 0; i < zs.length; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, zs[i] }).build());
			int hides = i < 3 ? 0 : i < 7 ? 1 : 2;
			StandIn.waitFor(hides + " hides", () -> count(StandIn.logSince(flipped), "recv: hide,gomplayer") == hides);
		}

		// the connection closes: the notice shows, OK leaves the controller
		java.net.Socket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(
				PairingController.getInstance().getRemoteCommunicator(), "_mainSocket"), "_socket");
		try {
			socket.shutdownInput();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		StandIn.waitFor("the disconnected notice", () -> dialog() != null && dialog().isShowing());
		assertEquals(_c.getString(R.string.ALERT_MESSAGE_NETWORK_DISCONNECTED),
				((TextView) dialog().findViewById(R.id.textViewDialogMessage)).getText().toString());
		dialog().findViewById(R.id.buttonPositive).performClick();
		assertTrue(_c.isFinishing());
	}

	@Test
	public void modeMenuSwitchesAndDisconnectAsksThenReturnsToTheStart() {
		login();
		_c = Robolectric.buildActivity(PlayerRemoteController.class).setup().get();
		// mode menu: audio starts the audio controller and closes this one
		_c.findViewById(R.id.ibt_titlebar_right).performClick();
		Dialog menu = dialog();
		// the list starts with this controller's entry checked
		ListView modes = (ListView) ((ViewGroup) menu.findViewById(R.id.ly_viewSection)).getChildAt(0);
		assertEquals(3, modes.getCount());
		assertEquals(0, modes.getCheckedItemPosition());
		modes.performItemClick(null, 1, 1);
		assertEquals(AudioRemoteController.class.getName(), shadowOf(_c).getNextStartedActivity().getComponent().getClassName());
		assertTrue(_c.isFinishing());

		_c = Robolectric.buildActivity(PlayerRemoteController.class).setup().get();
		long mark = StandIn.mark();
		_c.findViewById(R.id.bt_titlebar_left).performClick();
		Dialog ask = dialog();
		assertEquals(_c.getString(R.string.ALERT_MESSAGE_CLOSE_CONNECTION),
				((TextView) ask.findViewById(R.id.textViewDialogMessage)).getText().toString());
		ask.findViewById(R.id.buttonPositive).performClick();
		StandIn.awaitLog(mark, "PC: remote disconnected from");
		Intent home = shadowOf(_c).getNextStartedActivity();
		assertEquals(GomRemote.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
