package com.fenmevik.remote.view;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.share.view.LongPressButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the player controller rests on, on the real controller without a PC. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

	private PlayerRemoteController _controller;

	@Before
	public void start() {
		RemoteSettings.getInstance().load(RuntimeEnvironment.getApplication());
		_controller = Robolectric.buildActivity(PlayerRemoteController.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void state(String message) {
		RemoteCommand command = new RemoteCommand();
		command.setCommandString(message);
		_controller.onCommandReceived(command);
	}

	private String text(int id) {
		return ((TextView) _controller.findViewById(id)).getText().toString();
	}

	private int playIcon() {
		return (Integer) ReflectionHelpers.getField(_controller.findViewById(R.id.ibt_main_playcontrol_play), "mResource");
	}

	@Test
	public void stateShowsNameTimesAndIconAndLeavesADraggedBarAlone() {
		state("state,gomplayer,a&comma b&amp;c.avi,play,3725,61");
		assertEquals("a, b&c.avi", text(R.id.txt_main_title));
		assertEquals("1:02:05", text(R.id.txt_main_seek_playtime));
		assertEquals("0:01:01", text(R.id.txt_main_seek_duration));
		SeekBar bar = (SeekBar) _controller.findViewById(R.id.prog_main_seek);
		assertEquals(3725, bar.getMax());
		assertEquals(61, bar.getProgress());
		assertEquals(R.drawable.bt_player_pause_bg, playIcon());

		_controller.seekBarChangeListener.onStartTrackingTouch(bar);
		state("state,gomplayer,b.avi,pause,100,70");
		assertEquals(61, bar.getProgress());
		assertEquals("0:01:10", text(R.id.txt_main_seek_duration));
		assertEquals(R.drawable.bt_player_play_bg, playIcon());
		_controller.seekBarChangeListener.onStopTrackingTouch(bar);
		state("state,gomplayer,b.avi,stop,100,80");
		assertEquals(80, bar.getProgress());
	}

	@Test
	public void heldPrevRepeatsWithoutAClickAndATapOnlyClicks() {
		LongPressButton prev = (LongPressButton) _controller.findViewById(R.id.ibt_main_playcontrol_prev);
		List<String> seen = new ArrayList<>();
		prev.setOnClickListener(v -> seen.add("click"));
		prev.setOnLongPressRepeatListener(v -> seen.add("repeat"));

		touch(prev, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 2 * 300 + 10));
		touch(prev, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(List.of("repeat", "repeat", "repeat"), seen);

		seen.clear();
		touch(prev, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(prev, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(List.of("click"), seen);
	}

	private static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void aTabOpenedFromCodeActsAsATappedOne() {
		View common = _controller.findViewById(R.id.layoutCommonControl);
		ViewGroup tabs = _controller.findViewById(R.id.ly_tab);

		tabs.getChildAt(4).performClick();
		assertEquals(View.GONE, common.getVisibility());
		tabs.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, common.getVisibility());
		_controller.tab_fragment.setCurrentTab(4);
		assertEquals(View.GONE, common.getVisibility());
		tabs.getChildAt(0).performClick();

		tabs.getChildAt(3).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, _controller.getRequestedOrientation());
		tabs.getChildAt(0).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, _controller.getRequestedOrientation());
		// the main pad's custom button shows "snapshot" by default: it opens the snapshot tab
		_controller.findViewById(R.id.icbt_control_custom).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, _controller.tab_fragment.getCurrentTabIndex());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, _controller.getRequestedOrientation());
		assertEquals(true, tabs.getChildAt(3).isSelected());
	}
}
