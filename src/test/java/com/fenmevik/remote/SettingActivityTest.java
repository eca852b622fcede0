/*
 * Tests the settings screen reached from the launcher: it changes the default app, the custom
 * button, flip and the port, then checks that a fresh launch reads the same values back and that
 * the next connection uses the new port. openFromLauncher pops the launch's PIN-screen intent,
 * clicks the settings button and builds SettingActivity from the intent that click started. row,
 * clickRow and message address list rows by adapter position, and other tests reuse them.
 * enterPort fills in and confirms the latest port dialog.
 */
package com.fenmevik.remote;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.remote.view.IPInputActivity;
import com.fenmevik.remote.view.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen from the launcher; what it changes persists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h720dp")
public class SettingActivityTest {

	// List positions: header, 3 apps, header, 3 custom buttons, header, flip, port, version.
	static final int AUDIO = 2, MONITOR = 7, FLIP = 9, PORT = 10, VERSION = 11;

	static ActivityController<SettingActivity> openFromLauncher() {
		GomRemote launcher = Robolectric.buildActivity(GomRemote.class).setup().get();
		shadowOf(launcher).getNextStartedActivity();
		launcher.findViewById(R.id.bt_main_setting).performClick();
		return Robolectric.buildActivity(SettingActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
	}

	static View row(ListView list, int position) {
		// A ListView holds children only for its visible rows, so the position is offset by the
		// first visible one. A row scrolled out of view gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void clickRow(ListView list, int position) {
		// The position is passed as both the position and the id.
		list.performItemClick(row(list, position), position, position);
	}

	static String message(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.txt_set_message)).getText().toString();
	}

	static android.graphics.Bitmap button(View row) {
		android.widget.CompoundButton box = row.findViewById(R.id.cb_set_check);
		// Takes the bitmap of the check button's current state, so that two rows can be compared
		// by pixels.
		return ((android.graphics.drawable.BitmapDrawable) box.getButtonDrawable().getCurrent()).getBitmap();
	}

	static void enterPort(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextPort)).setText(text);
		dialog.findViewById(R.id.buttonPositive).performClick();
	}

	@Test
	public void changesPersistAndCloseReturns() throws Exception {
		ActivityController<SettingActivity> screen = openFromLauncher();
		SettingActivity activity = screen.get();
		ListView list = activity.findViewById(R.id.list_content);
		assertEquals("1.0.3.31749G", message(list, VERSION));

		// a check row's view taken again for a radio row shows the radio
		android.widget.ListAdapter rows = list.getAdapter();
		// Builds the audio row reusing the flip row's view, then checks that its button image
		// matches an audio row built from scratch.
		assertTrue(button(rows.getView(AUDIO, rows.getView(FLIP, null, list), list)).sameAs(button(rows.getView(AUDIO, null, list))));

		// The audio row is chosen through its check button rather than through a row click.
		row(list, AUDIO).findViewById(R.id.cb_set_check).performClick();
		clickRow(list, MONITOR);
		clickRow(list, FLIP);
		clickRow(list, PORT);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AppStart.save(activity, ShadowDialog.getLatestDialog(), new File("target/screens/settings_port.png"));
		// 9999 is accepted. The empty text and "port" that follow are expected to be rejected, so
		// the row still shows 9999 afterwards.
		enterPort("9999");
		clickRow(list, PORT);
		enterPort("");
		clickRow(list, PORT);
		enterPort("port");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("9999", message(list, PORT));
		activity.findViewById(R.id.bt_titlebar_right).performClick();
		assertTrue(activity.isFinishing());
		// Takes the screen through the rest of its lifecycle before the second launch.
		screen.pause().stop().destroy();

		// Forget the values in memory: a new launch reads them back.
		RemoteSettings.getInstance().defaultApp = RemoteCommand.GomApp.GOMPLAYER;
		RemoteSettings.getInstance().defaultPort = 0;
		activity = openFromLauncher().get();
		list = activity.findViewById(R.id.list_content);
		AppStart.save(activity, null, new File("target/screens/settings.png"));
		RemoteSettings settings = RemoteSettings.getInstance();
		// The audio row's check button made GOMAUDIO the default app.
		assertEquals(RemoteCommand.GomApp.GOMAUDIO, settings.defaultApp);
		assertEquals(RemoteSettings.CustomFunction.MONITOR, settings.customFunction);
		// One click on the flip row leaves useFlip false.
		assertFalse(settings.useFlip);
		assertEquals(9999, settings.defaultPort);
		assertTrue(((android.widget.CheckBox) row(list, AUDIO).findViewById(R.id.cb_set_check)).isChecked());
		assertEquals("9999", message(list, PORT));

		// The next connection uses the new port.
		IPInputActivity ip = Robolectric.buildActivity(IPInputActivity.class).setup().get();
		int[] boxes = { R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4 };
		String[] address = { "127", "0", "0", "1" };
		for (int i = 0; i < boxes.length; i++) ((EditText) ip.findViewById(boxes[i])).setText(address[i]);
		ip.findViewById(R.id.buttonConnect).performClick();
		// The port comes from the settings, not from the address boxes.
		assertEquals(9999, PairingController.getInstance().getServerPort());
		// Ends pairing so that nothing stays connected after the test.
		PairingController.getInstance().endPairing();
	}
}
