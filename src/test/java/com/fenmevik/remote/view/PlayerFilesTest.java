package com.fenmevik.remote.view;

import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.AppStart;
import com.fenmevik.remote.StandIn;
import com.fenmevik.remote.module.parser.RemoteFileEntry;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.view.subcontrol.FileBrowsingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 12: the PC's files browsed and opened from the main pad; snapshots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerFilesTest {

	@After
	public void end() {
		PairingController.getInstance().endPairing();
	}

	private static String listed(ListView list) {
		StringBuilder names = new StringBuilder(((TextView) list.findViewById(R.id.textViewRootFolder)).getText() + ":");
		for (int i = 1; i < list.getCount(); i++) names.append(' ').append(((RemoteFileEntry) list.getItemAtPosition(i)).fileName);
		return names.toString();
	}

	/** Taps the entry (or Up with null) and waits until the list shows the expected folder (null: another one). */
	private static void go(ListView list, FileBrowsingDialog dialog, String entry, String expected) {
		String before = listed(list);
		if (entry == null) dialog.findViewById(R.id.buttonUp).performClick();
		else for (int i = 1; i < list.getCount(); i++)
			if (((RemoteFileEntry) list.getItemAtPosition(i)).fileName.equals(entry)) list.performItemClick(null, i, i);
		StandIn.waitFor(String.valueOf(expected), () -> expected == null ? !listed(list).equals(before) : listed(list).equals(expected));
	}

	@Test
	public void openButtonBrowsesThePcAndOpensAFile() throws Exception {
		PlayerRemoteControllerTest.login();
		PlayerRemoteController c = Robolectric.buildActivity(PlayerRemoteController.class).setup().get();
		c.findViewById(R.id.icbt_control_open).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FileBrowsingDialog dialog = (FileBrowsingDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.listViewFile);
		StandIn.waitFor("the PC's last folder", () -> !listed(list).startsWith("ROOT FOLDER"));
		while (!listed(list).equals(": C:")) go(list, dialog, null, null);
		go(list, dialog, "C:", "C:\\: .. extra movie.avi song1.lrc song1.mp3 song2.mp3 talk.ppt");
		go(list, dialog, "extra", "C:\\extra\\: .. clip.mp4 song3.mp3");
		AppStart.save(c, dialog, new File("target/screens/file_browsing.png"));
		go(list, dialog, "..", "C:\\: .. extra movie.avi song1.lrc song1.mp3 song2.mp3 talk.ppt");
		go(list, dialog, null, ": C:");
		go(list, dialog, "C:", "C:\\: .. extra movie.avi song1.lrc song1.mp3 song2.mp3 talk.ppt");
		assertEquals("movie.avi", ((RemoteFileEntry) list.getItemAtPosition(3)).fileName);
		long mark = StandIn.mark();
		list.performItemClick(null, 3, 3);
		StandIn.awaitLog(mark, "recv: run,gomplayer,C:\\movie.avi");
		StandIn.awaitLog(mark, "PC: open C:\\movie.avi in gomplayer");
		assertFalse(dialog.isShowing());
	}
}
