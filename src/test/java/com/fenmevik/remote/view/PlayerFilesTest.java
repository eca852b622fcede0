/*
 * Drives PlayerRemoteController while logged in through StandIn and checks two flows by both the
 * screen and StandIn's log. For file browsing, the open button shows FileBrowsingDialog, which is
 * walked with Up and row taps until a file is opened and the PC runs it. For snapshots, each
 * capture is downloaded into the app's files dir with a thumbnail and shown as a ViewPager page,
 * then copied to external storage, deleted and listed again after a restart. closeAll runs after
 * each test so that no started activity or pairing outlives it.
 */
package com.fenmevik.remote.view;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;
import com.fenmevik.gomremote.R;
import com.fenmevik.remote.StandIn;
import com.fenmevik.remote.module.parser.RemoteFileEntry;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.pairing.RemoteCommunicator;
import com.fenmevik.remote.view.subcontrol.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Against the PC stand-in: the PC's files browsed and opened from the main pad; snapshots. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFilesTest {

	/**
	 * The C:\ folder as listed() prints it: the header label, a colon, then the row names.
	 */
	private static final String TOP = "C:\\: .. extra movie.avi song1.lrc song1.mp3 song2.mp3 talk.ppt";

	@After
	public void end() throws Exception {
		PlayerRemoteControllerTest.closeAll();
	}

	/**
	 * Row 0 is the header view, not a RemoteFileEntry, so names start at row 1.
	 */
	private static String listed(ListView list) {
		StringBuilder names = new StringBuilder(((TextView) list.findViewById(R.id.textViewRootFolder)).getText() + ":");
		for (int i = 1; i < list.getCount(); i++) names.append(' ').append(((RemoteFileEntry) list.getItemAtPosition(i)).fileName);
		return names.toString();
	}

	/** Taps the entry (Up for null) and waits for the listing expected (for null: another one). */
	private static void go(FileBrowsingDialog dialog, ListView list, String entry, String expected) {
		// Kept so that an Up with no expected listing can wait for any change.
		String before = listed(list);
		if (entry == null) dialog.findViewById(R.id.buttonUp).performClick();
		// The row index is passed as both position and id.
		for (int i = 1; entry != null && i < list.getCount(); i++)
			if (((RemoteFileEntry) list.getItemAtPosition(i)).fileName.equals(entry)) list.performItemClick(null, i, i);
		// The "" + keeps a null expected usable as the wait's label.
		StandIn.waitFor("" + expected, () -> expected == null ? !listed(list).equals(before) : listed(list).equals(expected));
	}

	@Test
	public void openButtonBrowsesThePcAndOpensAFile() {
		StandIn.logIn();
		PlayerRemoteController controller = PlayerRemoteControllerTest.start().get();
		controller.findViewById(R.id.icbt_control_open).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FileBrowsingDialog dialog = (FileBrowsingDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.listViewFile);
		// The header shows "ROOT FOLDER" until the PC's answer with its last folder arrives.
		StandIn.waitFor("the PC's last folder", () -> !listed(list).startsWith("ROOT FOLDER"));
		String shown = listed(list);
		// Tapping row 0, the header, must leave the listing unchanged.
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("the header row opens nothing", shown, listed(list));
		while (!listed(list).equals(": C:")) go(dialog, list, null, null);
		go(dialog, list, "C:", TOP);
		go(dialog, list, "extra", "C:\\extra\\: .. clip.mp4 song3.mp3");
		go(dialog, list, "..", TOP);
		go(dialog, list, null, ": C:");
		go(dialog, list, "C:", TOP);
		long mark = StandIn.mark();
		// Opening a file closes the dialog without changing the listing, so this returns at once;
		// the log waits below do the waiting.
		go(dialog, list, "movie.avi", TOP);
		StandIn.awaitLog(mark, "recv: run,gomplayer,C:\\movie.avi");
		StandIn.awaitLog(mark, "PC: open C:\\movie.avi in gomplayer");
		assertFalse(dialog.isShowing());
		StandIn.awaitLog(mark, "PC: file browsing disconnected");

		// Closing the dialog without opening anything must also end the browsing connection.
		controller.findViewById(R.id.icbt_control_open).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		mark = StandIn.mark();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();
		StandIn.awaitLog(mark, "PC: file browsing disconnected");
	}

	/**
	 * The running snapshot activity; replaced when the test restarts it.
	 */
	private ActivityController<PlayerRemoteController> _run;

	private View view(int id) {
		return _run.get().findViewById(id);
	}

	private int pages() {
		return ((ViewPager) view(R.id.pager_img_pager)).getAdapter().getCount();
	}

	private void startOnSnapshots() {
		_run = PlayerRemoteControllerTest.start();
		((ViewGroup) view(R.id.ly_tab)).getChildAt(3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the capture button and waits until the picture the PC rendered is page 1 of count. */
	private void capture(int button, int count) {
		// Marked before the tap so that an earlier capture in the log cannot satisfy the wait.
		long mark = StandIn.mark();
		view(button).performClick();
		StandIn.awaitLog(mark, "recv: capture,gomplayer");
		// Waits for both the page count and "1/count" in the numbering, so the new picture is the
		// page shown.
		StandIn.waitFor(count + " snapshots", () -> pages() == count
				&& ((TextView) view(R.id.textViewNumbering)).getText().toString().equals("1/" + count));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the platform's decoder: a file that is no picture gives none
	public void snapshotsAreCapturedShownSavedDeletedAndKept() {
		StandIn.logIn();
		startOnSnapshots();
		File files = _run.get().getFilesDir();
		capture(R.id.ibt_layout_capture, 1);
		// After the first capture the files dir holds exactly one .jpg, with its thumbnail beside
		// it under the name plus ".thumb".
		String first = files.list((dir, name) -> name.endsWith(".jpg"))[0];
		assertTrue(new File(files, first + ".thumb").exists()); // the PC's picture is 640 px wide

		// a capture answer naming a file that is no picture: no page, and the buttons work again
		RemoteCommand notAPicture = new RemoteCommand();
		notAPicture.setCommandString("capture,gomplayer,C:\\song1.lrc");
		// The controller's handler is read by reflection; sendMessage queues the answer as one
		// from the PC would arrive.
		Handler pc = ReflectionHelpers.getField(PairingController.getInstance(), "remoteCommunicatorEventHandler");
		long mark = StandIn.mark();
		pc.sendMessage(pc.obtainMessage(RemoteCommunicator.EVENT_REMOTE_COMMAND, notAPicture));
		// The PC is still asked to send the file, even though it is no picture.
		StandIn.awaitLog(mark, "PC: send file C:\\song1.lrc");
		// The buttons come back enabled once the download fails.
		StandIn.waitFor("the failed download", () -> view(R.id.ibt_layout_capture).isEnabled());
		assertEquals(1, pages());
		View controls = view(R.id.rly_snap_control), picture = ((ViewGroup) view(R.id.pager_img_pager)).getChildAt(0);
		// Each tap on the picture toggles the control bar.
		picture.performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());
		picture.performClick();
		assertEquals(View.GONE, controls.getVisibility());

		capture(R.id.ibt_layout_capture, 2);
		// The new capture is the only .jpg other than the first.
		String newest = files.list((dir, name) -> name.endsWith(".jpg") && !name.equals(first))[0];
		// the folder is fixed when the class loads: an earlier test's external storage, made here again
		File copy = new File(ReflectionHelpers.getStaticField(SnapshotControl.class, "saveSnapShotDir") + newest);
		copy.getParentFile().getParentFile().mkdirs();
		view(R.id.bt_snap_save).performClick();
		// Lengths are compared, so the wait ends only when the copy holds every byte.
		StandIn.waitFor("the copy on external storage", () -> copy.length() == new File(files, newest).length());
		// Delete removes the page shown, the newest, and both of its files.
		view(R.id.bt_snap_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pages());
		assertFalse(new File(files, newest).exists() || new File(files, newest + ".thumb").exists());

		// opened again, the snapshot kept is listed; after rotation the landscape button captures
		_run.pause().stop().destroy();
		startOnSnapshots();
		assertEquals(1, pages());
		Configuration land = new Configuration(_run.get().getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Both the qualifiers and the configuration change are set so that the landscape layout is
		// used, in which the portrait capture button is gone.
		RuntimeEnvironment.setQualifiers("+land");
		_run.configurationChange(land);
		assertEquals(View.GONE, view(R.id.ibt_layout_capture).getVisibility());
		capture(R.id.bt_snap_land_capture, 2);
	}
}
