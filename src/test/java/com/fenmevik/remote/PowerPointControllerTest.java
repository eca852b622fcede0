/*
 * Tests the slideshow controller against the PC, checking the effect of each action by what the PC
 * prints. click marks the log, clicks a view and waits for the text. time waits 300 ms, runs the
 * main looper and reads the stopwatch button. names and pick read the file browser list from
 * position 1 onward. The single test runs in a fixed order: it logs in, opens the activity, uses
 * the file tab to open talk.ppt and to check click, drag and scroll on the pad, then uses the show
 * tab to run the stopwatch and move through slides. The shared activity field lets time read the
 * stopwatch.
 */
package com.fenmevik.remote;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.parser.RemoteFileEntry;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.view.PowerPointRemoteController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.fenmevik.share.view.TouchPadTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The slideshow controller's file and show tabs against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerPointControllerTest {

	private PowerPointRemoteController activity;

	@After
	public void endPairing() {
		PairingController.getInstance().endPairing();
	}

	private static void click(View in, int id, String printed) {
		long mark = StandIn.mark();
		in.findViewById(id).performClick();
		StandIn.awaitLog(mark, printed);
	}

	/** The stopwatch button's text a moment later. */
	private String time() throws Exception {
		Thread.sleep(300);
		// Runs the stopwatch updates that were posted during the sleep before the text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((Button) activity.findViewById(R.id.buttonSlideShowTime)).getText().toString();
	}

	/** The names the file browser lists. */
	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		// The names are joined with '/' so a whole listing becomes one string, which is compared
		// to detect that a new listing has arrived.
		for (int i = 1; i < list.getCount(); i++) names.append(((RemoteFileEntry) list.getItemAtPosition(i)).fileName).append('/');
		return names.toString();
	}

	/** Clicks the listed entry with this name, if the list shows it. */
	private static boolean pick(ListView list, String name) {
		for (int i = 1; i < list.getCount(); i++)
			if (((RemoteFileEntry) list.getItemAtPosition(i)).fileName.equals(name)) return list.performItemClick(null, i, 0);
		return false;
	}

	@Test
	public void openRunAndTimeAShow() throws Exception {
		StandIn.logIn();

		long mark = StandIn.mark();
		activity = Robolectric.buildActivity(PowerPointRemoteController.class).setup().get();
		// Building the activity is expected to make the app tell the PC to switch to the slideshow
		// program.
		StandIn.awaitLog(mark, "PC: switch to powerpoint");
		ViewGroup frames = activity.findViewById(R.id.frame_fragment);
		ViewGroup tabs = activity.findViewById(R.id.ly_tab);

		// File tab: open talk.ppt in the PC's file browser, then the pad and the other buttons
		tabs.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View file = frames.getChildAt(1);
		AppStart.save(activity, null, new File("target/screens/ppt_file.png"));
		click(file, R.id.icbt_ppt_second, "for file browsing");
		Dialog browser = ShadowDialog.getLatestDialog();
		ListView list = browser.findViewById(R.id.listViewFile);
		// More than one item means at least one entry beyond position 0.
		StandIn.waitFor("the listing", () -> list.getCount() > 1);
		// the PC lists the last folder it listed: go to C:\ (the drive list has C:, other folders go up)
		while (!pick(list, "talk.ppt")) {
			String before = names(list);
			if (!pick(list, "C:")) browser.findViewById(R.id.buttonUp).performClick();
			StandIn.waitFor("the next listing", () -> !names(list).equals(before));
		}
		// This uses the mark taken before the activity was built, so the open command may appear
		// anywhere after it.
		StandIn.awaitLog(mark, "PC: open C:\\talk.ppt in powerpoint");
		assertFalse(browser.isShowing());

		View pad = file.findViewById(R.id.touch_ppt_pad);
		mark = StandIn.mark();
		touch(pad, MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(pad, MotionEvent.ACTION_UP, 50, 100, 100);
		// A down and an up 50 ms apart at the same point count as a click.
		StandIn.awaitLog(mark, "PC: mouse click left at");
		mark = StandIn.mark();
		touch(pad, MotionEvent.ACTION_DOWN, 0, 100, 100);
		// The finger is held 250 ms before moving. The move from (100, 100) to (130, 90) should
		// reach the PC as a relative mouse move of 30, -10 with no click.
		Thread.sleep(250);
		touch(pad, MotionEvent.ACTION_MOVE, 250, 130, 90);
		touch(pad, MotionEvent.ACTION_UP, 260, 130, 90);
		StandIn.awaitLog(mark, "recv: mouse_move,powerpoint,30,-10");
		assertFalse("a drag is no click", StandIn.logSince(mark).contains("mouse_click"));
		mark = StandIn.mark();
		touch(pad, MotionEvent.ACTION_DOWN, 0, 100, 100);
		// A second pointer goes down at x 140. Both pointers then move from y 100 to y 60, so the
		// wheel is expected to scroll by 60 minus 100, that is -40.
		touch(pad, MotionEvent.ACTION_POINTER_DOWN, 10, 100, 100, 140, 100);
		Thread.sleep(250);
		touch(pad, MotionEvent.ACTION_MOVE, 260, 100, 60, 140, 60);
		StandIn.awaitLog(mark, "PC: scroll the mouse wheel by -40");
		click(file, R.id.icbt_ppt_first, "PC: start powerpoint");
		click(file, R.id.icbt_ppt_third, "PC: powerpoint: press Enter");

		// Show tab: start, pause and resume the stopwatch, swipe, end, start from the current slide
		tabs.getChildAt(0).performClick();
		View show = frames.getChildAt(0);
		View bar = activity.findViewById(R.id.ly_main_play_controller);
		// The stopwatch reads zero before any show has started.
		assertEquals("0:00:000", time());
		click(show, R.id.icbt_ppt_first, "PC: powerpoint: start the slide show of talk.ppt at slide 1 ");
		assertNotEquals("0:00:000", time());
		activity.findViewById(R.id.buttonSlideShowTime).performClick();
		String paused = time();
		// Two reads 300 ms apart match while the stopwatch is paused.
		assertEquals("a tap pauses", paused, time());
		activity.findViewById(R.id.buttonSlideShowTime).performClick();
		// The texts are compared as strings, which orders them as times while both have the same
		// width.
		assertTrue("a second tap resumes", time().compareTo(paused) > 0);
		click(bar, R.id.ibt_main_pptcontrol_next, "PC: powerpoint: go to slide 2 ");
		pad = show.findViewById(R.id.touch_ppt_pad);
		mark = StandIn.mark();
		// A 100 px leftward swipe over 150 ms moves from slide 2 to slide 3.
		touch(pad, MotionEvent.ACTION_DOWN, 0, 200, 100);
		touch(pad, MotionEvent.ACTION_MOVE, 100, 100, 100);
		touch(pad, MotionEvent.ACTION_UP, 150, 100, 100);
		StandIn.awaitLog(mark, "PC: powerpoint: go to slide 3 ");
		click(bar, R.id.ibt_main_pptcontrol_prev, "PC: powerpoint: go to slide 2 ");
		AppStart.save(activity, null, new File("target/screens/ppt_show.png"));
		click(show, R.id.icbt_ppt_third, "PC: powerpoint: end the slide show at slide 2");
		String ended = time();
		// Once the show has ended, two reads match.
		assertEquals("the end stops it", ended, time());
		click(show, R.id.icbt_ppt_second, "PC: powerpoint: start the slide show of talk.ppt at slide 2 ");
		String resumed = time();
		// Starting from the current slide continues the time that had already run.
		assertTrue("from current goes on from the time so far", resumed.compareTo(ended) > 0);
		click(show, R.id.icbt_ppt_first, "at slide 1 ");
		// The first button restarts at slide 1, and the stopwatch starts again from zero, below
		// the time shown when the show ended.
		assertTrue("a new start begins at 0", time().compareTo(ended) < 0);
	}
}
