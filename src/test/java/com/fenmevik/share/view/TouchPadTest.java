/*
 * Runs TouchPad under Robolectric by building MotionEvents by hand and sending them to the view.
 * Each listener callback is recorded as a string in seen, and the tests compare that list. The
 * static touch helper stamps every event relative to the time of the most recent ACTION_DOWN, so
 * each gesture must start with a down. The hold tests sleep in real time and then idle the main
 * looper, so that repeat callbacks the pad has posted can run.
 */
package com.fenmevik.share.view;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** TouchPad's rules: swipe direction and hold repeat in gesture mode, tap versus drag in point mode. */
@RunWith(RobolectricTestRunner.class)
public class TouchPadTest {

	private TouchPad pad;
	/**
	 * onMotion adds the gesture name, and onMouseMotion adds the gesture, x and y cut to int, plus
	 * " multi" when the last argument is true, for example "move 0 -40 multi".
	 */
	private final List<String> seen = new ArrayList<>();
	/**
	 * This field is static and set only on ACTION_DOWN, so every later event reuses the down time
	 * of the last gesture begun, from this or any other test.
	 */
	private static long down;

	@Before
	public void setUp() {
		pad = new TouchPad(RuntimeEnvironment.getApplication());
		pad.setOnMotionGestureListener(new TouchPad.onMotionGestureListener() {
			public void onMotion(TouchPad.MotionGesture gesture) {
				seen.add(gesture.name());
			}

			public void onMouseMotion(TouchPad.MotionGesture gesture, float x, float y, boolean multi) {
				seen.add(gesture + " " + (int) x + " " + (int) y + (multi ? " multi" : ""));
			}
		});
	}

	private void touch(int action, long ms, float... xy) {
		touch(pad, action, ms, xy);
	}

	/** Sends one event to the view, at ms after the down, with each finger's x and y. */
	public static void touch(View view, int action, long ms, float... xy) {
		if (action == MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis();
		// One pointer for each x,y pair, with ids 0 to n-1; an odd trailing value is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// This puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP always refer
		// to the second finger.
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Event time is down + ms; the trailing arguments are metaState, buttonState, xPrecision,
		// yPrecision, deviceId, edgeFlags, source and flags.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Every swipe starts at 200,200, so swipe(120, 210) moves 80 left and 10 down, and swipe(205,
	 * 100) moves mostly up.
	 */
	private void swipe(float toX, float toY) {
		touch(MotionEvent.ACTION_DOWN, 0, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 100, toX, toY);
		touch(MotionEvent.ACTION_UP, 150, toX, toY);
	}

	@Test
	public void gestureSwipeReportsItsDirectionOnRelease() {
		swipe(120, 210);
		swipe(280, 190);
		swipe(205, 100);
		touch(MotionEvent.ACTION_DOWN, 0, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 100, 160, 200);
		// The fourth gesture has moved but not lifted, so only the three finished swipes are
		// listed.
		assertEquals("nothing before release", "[left, rigth, up]", seen.toString());
		touch(MotionEvent.ACTION_UP, 150, 160, 200);
		assertEquals("[left, rigth, up, left]", seen.toString());
	}

	@Test
	public void gestureHoldRepeatsUntilRelease() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 0, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 100, 150, 200);
		// The finger is still down 600 ms after the down, with no UP, which makes this gesture a
		// hold.
		touch(MotionEvent.ACTION_MOVE, 600, 140, 200);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		touch(MotionEvent.ACTION_UP, 1700, 140, 200);
		shadowOf(Looper.getMainLooper()).idle();
		int repeats = seen.size();
		assertEquals(true, repeats >= 2);
		// After a hold, only "leftRepeat" entries appear, and lifting the finger adds no plain
		// "left".
		assertEquals(Collections.singleton("leftRepeat"), new HashSet<>(seen));
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("release stops the repeat and adds nothing", repeats, seen.size());

		// a hold that the parent takes over ends as cancelled: the repeat stops too
		touch(MotionEvent.ACTION_DOWN, 0, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 100, 150, 200);
		touch(MotionEvent.ACTION_MOVE, 600, 140, 200);
		touch(MotionEvent.ACTION_CANCEL, 700, 140, 200);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		repeats = seen.size();
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cancel stops the repeat", repeats, seen.size());
	}

	@Test
	public void pointTapClicksAndDragMoves() throws Exception {
		// In point mode the results come through onMouseMotion.
		pad.setTouchMode(TouchPad.TouchMode.point);
		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(MotionEvent.ACTION_UP, 80, 100, 100);
		// two fingers: a tap is a multi click, a drag scrolls
		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(MotionEvent.ACTION_POINTER_DOWN, 20, 100, 100, 140, 100);
		touch(MotionEvent.ACTION_POINTER_UP, 80, 100, 100, 140, 100);
		touch(MotionEvent.ACTION_UP, 90, 100, 100);
		// Neither tap moved, so both clicks report 0 0, and the two-finger tap is marked multi.
		assertEquals("[click 0 0, click 0 0 multi]", seen.toString());
		seen.clear();

		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		Thread.sleep(250);
		touch(MotionEvent.ACTION_MOVE, 250, 130, 90);
		touch(MotionEvent.ACTION_MOVE, 270, 125, 95);
		touch(MotionEvent.ACTION_UP, 290, 125, 95);
		// Each move reports the change since the previous position: 130-100=30 and 90-100=-10,
		// then 125-130=-5 and 95-90=5.
		assertEquals("[move 30 -10, move -5 5]", seen.toString());
		seen.clear();

		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(MotionEvent.ACTION_POINTER_DOWN, 10, 100, 100, 140, 100);
		Thread.sleep(250);
		touch(MotionEvent.ACTION_MOVE, 260, 100, 60, 140, 60);
		// Both fingers move from y 100 to 60, which gives one move of 0,-40 marked multi.
		assertEquals("[move 0 -40 multi]", seen.toString());
	}
}
