/*
 * Tests PlayerRemoteController's own rules with no PC connected: commands go straight to
 * onCommandReceived, touches are dispatched to views and the main looper's clock is advanced by
 * hand. Each test starts a fresh controller through PlayerRemoteControllerTest.start with settings
 * loaded, and closeAll tears it down.
 */
package com.fenmevik.remote.view;

import android.content.pm.ActivityInfo;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.*;
import com.fenmevik.share.view.LongPressButton;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the player controller rests on, on the real controller without a PC. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

	private PlayerRemoteController _c;

	@Before
	public void start() {
		RemoteSettings.getInstance().load(RuntimeEnvironment.getApplication());
		_c = PlayerRemoteControllerTest.start().get();
	}

	@After
	public void end() throws Exception {
		PlayerRemoteControllerTest.closeAll();
	}

	/**
	 * Feeds one state line, then checks the title, the total time, the current time, the bar's
	 * progress and the play button's icon.
	 */
	private void state(String message, String name, String total, String now, int progress, int icon) {
		RemoteCommand command = new RemoteCommand();
		command.setCommandString(message);
		_c.onCommandReceived(command);
		assertEquals(name, ((TextView) _c.findViewById(R.id.txt_main_title)).getText().toString());
		assertEquals(total, ((TextView) _c.findViewById(R.id.txt_main_seek_playtime)).getText().toString());
		assertEquals(now, ((TextView) _c.findViewById(R.id.txt_main_seek_duration)).getText().toString());
		assertEquals(progress, ((SeekBar) _c.findViewById(R.id.prog_main_seek)).getProgress());
		assertEquals(icon, (int) ReflectionHelpers.getField(_c.findViewById(R.id.ibt_main_playcontrol_play), "mResource"));
	}

	@Test
	public void stateShowsNameTimesAndIconAndLeavesADraggedBarAlone() {
		// "a&comma b&amp;c.avi" shows as "a, b&c.avi", so both the protocol escape and &amp; are
		// undone; 3725 s is 1:02:05 (3600 + 120 + 5), 61 s is 0:01:01 and sets progress 61, and
		// play shows the pause icon.
		state("state,gomplayer,a&comma b&amp;c.avi,play,3725,61", "a, b&c.avi", "1:02:05", "0:01:01", 61, R.drawable.bt_player_pause_bg);
		SeekBar bar = _c.findViewById(R.id.prog_main_seek);
		_c.seekBarChangeListener.onStartTrackingTouch(bar);
		// While the bar is dragged the times still update to 70 s, but the progress stays at 61.
		state("state,gomplayer,b.avi,pause,100,70", "b.avi", "0:01:40", "0:01:10", 61, R.drawable.bt_player_play_bg);
		_c.seekBarChangeListener.onStopTrackingTouch(bar);
		// After release the progress follows the PC again; stop, like pause, shows the play icon.
		state("state,gomplayer,b.avi,stop,100,80", "b.avi", "0:01:40", "0:01:20", 80, R.drawable.bt_player_play_bg);
	}

	/**
	 * Dispatches one event, then advances the looper's clock so that callbacks posted for that
	 * time run.
	 */
	private static void press(View v, int action, long millisAfter) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, 5, 5, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisAfter));
	}

	@Test
	public void heldPrevRepeatsWithoutAClickAndATapOnlyClicks() {
		LongPressButton prev = _c.findViewById(R.id.ibt_main_playcontrol_prev);
		List<String> seen = new ArrayList<>();
		prev.setOnClickListener(v -> seen.add("click"));
		prev.setOnLongPressRepeatListener(v -> seen.add("repeat"));
		// The hold lasts the long-press timeout plus 2 × 300 ms and 10 ms to spare; three repeats
		// are expected, and no click on release.
		press(prev, MotionEvent.ACTION_DOWN, ViewConfiguration.getLongPressTimeout() + 2 * 300 + 10);
		press(prev, MotionEvent.ACTION_UP, 1000);
		assertEquals(List.of("repeat", "repeat", "repeat"), seen);
		seen.clear();
		// 100 ms is shorter than the long-press timeout, so the release gives a click and no
		// repeat.
		press(prev, MotionEvent.ACTION_DOWN, 100);
		press(prev, MotionEvent.ACTION_UP, 1000);
		assertEquals(List.of("click"), seen);
	}

	@Test
	public void aTabOpenedFromCodeActsAsATappedOne() {
		View common = _c.findViewById(R.id.layoutCommonControl);
		ViewGroup tabs = _c.findViewById(R.id.ly_tab);
		// Tab 4 hides the common controls, and tab 0 shows them again.
		tabs.getChildAt(4).performClick();
		assertEquals(View.GONE, common.getVisibility());
		tabs.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, common.getVisibility());
		// Switching tabs from code must hide the common controls just as a tap does.
		_c.tab_fragment.setCurrentTab(4);
		assertEquals(View.GONE, common.getVisibility());
		tabs.getChildAt(0).performClick();
		// Tab 0 keeps portrait; the snapshot tab then asks for sensor orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, _c.getRequestedOrientation());
		// the custom button shows "snapshot" by default and opens the snapshot tab, which may rotate
		_c.findViewById(R.id.icbt_control_custom).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, _c.getRequestedOrientation());
		assertTrue(tabs.getChildAt(3).isSelected());
	}
}
