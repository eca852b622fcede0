package com.fenmevik.remote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.remote.view.IPInputActivity;
import com.fenmevik.remote.view.LastConnectionListView;
import com.fenmevik.remote.view.NewConnectionView;
import com.fenmevik.remote.view.PairingCodeInputActivity;
import com.fenmevik.remote.view.PinCodeInputActivity;
import com.fenmevik.remote.view.PlayerRemoteController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Connecting to the PC stand-in by search, IP, PIN and pairing code, again and from the saved list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectTest {

	/**
	 * Every controller built by open, kept so tearDown can end it.
	 */
	private final List<ActivityController<?>> _opened = new ArrayList<>();
	private ActivityController<GomRemote> _homeController;
	private GomRemote _home;
	private Intent _firstRunIntent;

	@Before
	public void setUp() {
		_homeController = Robolectric.buildActivity(GomRemote.class).setup();
		_home = _homeController.get();
		// Taken at once so no test consumes it first: this is what the home screen started on
		// creation, and on a first run the first test opens it as the PIN screen.
		_firstRunIntent = shadowOf(_home).getNextStartedActivity();
	}

	@After
	public void tearDown() {
		PairingController.getInstance().endPairing();
		// Each screen leaves as Android ends it, so that none stays a listener of the shared PairingController.
		for (ActivityController<?> opened : _opened) opened.pause().stop().destroy();
	}

	@Test
	public void firstRunShowsThePinScreenWhoseOtherButtonLeadsToTheSearch() {
		PinCodeInputActivity pin = open(_firstRunIntent);
		// Opening the PIN screen clears the first-run flag.
		assertFalse(RemoteSettings.getInstance().isFirstRun());
		assertTrue(pin.findViewById(R.id.buttonOther).isShown());
		pin.findViewById(R.id.buttonOther).performClick();
		assertTrue(pin.isFinishing());
		// The home screen starts the search only after it resumes, as it would when the PIN screen
		// closes.
		_homeController.pause().resume();
		next(_home, NewConnectionView.class);
	}

	@Test
	public void searchListsThePcAndPairsWithTheCode() throws Exception {
		_home.findViewById(R.id.bt_main_newconn).performClick();
		NewConnectionView search = open(next(_home, NewConnectionView.class));
		ListView list = search.findViewById(R.id.list_content);
		// There are three rows once the PC replies, with position 0 a header and position 1 the
		// PC; a new search drops back to two rows until the reply arrives.
		StandIn.waitFor("the PC's reply", () -> list.getCount() == 3);
		list.performItemClick(null, 0, 0); // the header row pairs with nothing
		TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.txt_info_pcname);
		assertEquals(pcName(), row.getText().toString());
		assertFalse("no overlay covers the list", search.findViewById(R.id.textViewProgressMessage).isShown());
		AppStart.save(search, null, new File("target/screens/search.png"));
		search.findViewById(R.id.ibt_titlebar_right).performClick();
		assertEquals(2, list.getCount());
		StandIn.waitFor("the reply to the new search", () -> list.getCount() == 3);

		// Log lines after this mark are the ones this login produced.
		long mark = StandIn.mark();
		list.performItemClick(row, 1, 0);
		PairingCodeInputActivity pairing = open(next(search, PairingCodeInputActivity.class));
		// split("") puts one character of the code into each box.
		type(pairing, StandIn.code().split(""));
		pairing.findViewById(R.id.buttonOK).performClick();
		openController(pairing, mark);
		StandIn.awaitLog(mark, "login from device " + device() + " with code " + StandIn.code() + ": ok");
		assertEquals(pcName(), RemoteSettings.getInstance().getLatestServer(search).getName());
	}

	@Test
	public void ipConnectsToTheDefaultPortOrReportsAPcThatDoesNotAnswer() throws Exception {
		// Opened directly, because this test does not need the home screen's buttons.
		NewConnectionView search = open(new Intent(_home, NewConnectionView.class));
		IPInputActivity ip = openFromFooter(search, R.id.buttonIPConnection, IPInputActivity.class);
		// The first address is one where no PC answers, so the network-failed dialog must appear.
		type(ip, "127", "0", "0", "2");
		ip.findViewById(R.id.buttonConnect).performClick();
		awaitDialog(R.string.ALERT_MESSAGE_NETWORK_FAILED);

		ip = openFromFooter(search, R.id.buttonIPConnection, IPInputActivity.class);
		long mark = StandIn.mark();
		type(ip, "127", "0", "0", "1");
		ip.findViewById(R.id.buttonConnect).performClick();
		TextView message = ip.findViewById(R.id.textViewProgressMessage);
		// The connecting overlay is showing while the connection is made.
		assertTrue(message.isShown());
		assertEquals(ip.getString(R.string.MESSAGE_CONNECTING), message.getText().toString());
		next(ip, PairingCodeInputActivity.class);
		StandIn.awaitLog(mark, "login from device " + device() + " without code: authorization required");
	}

	@Test
	public void pinIsLookedUpOnTheWebThenLogsIn() throws Exception {
		NewConnectionView search = open(new Intent(_home, NewConnectionView.class));
		PinCodeInputActivity pin = openFromFooter(search, R.id.buttonPinCodeConnection, PinCodeInputActivity.class);
		// A key the web look-up cannot resolve gives the look-up failure dialog.
		type(pin, "000", "000", "001");
		pin.findViewById(R.id.buttonConnect).performClick();
		awaitDialog(R.string.ERROR_IP_FROM_PAIRINGKEY_FAILED);

		StandIn.logIn();
		PairingController.getInstance().endPairing();
		pin = openFromFooter(search, R.id.buttonPinCodeConnection, PinCodeInputActivity.class);
		long mark = StandIn.mark();
		String key = StandIn.pin();
		// The PIN is split across three boxes: characters 0-2, 3-5 and the rest.
		type(pin, key.substring(0, 3), key.substring(3, 6), key.substring(6));
		pin.findViewById(R.id.buttonConnect).performClick();
		openController(pin, mark);
		StandIn.awaitLog(mark, "pairingkey=" + key + " lang=eng: resultcode 0 pcip 127.0.0.1");
		StandIn.awaitLog(mark, "login from device " + device() + " without code: ok");
	}

	@Test
	public void wrongPairingCodeIsReportedAndTheBoxesClearedForAnotherTry() throws Exception {
		NewConnectionView search = open(new Intent(_home, NewConnectionView.class));
		IPInputActivity ip = openFromFooter(search, R.id.buttonIPConnection, IPInputActivity.class);
		type(ip, "127", "0", "0", "1");
		ip.findViewById(R.id.buttonConnect).performClick();
		PairingCodeInputActivity pairing = open(next(ip, PairingCodeInputActivity.class));

		String code = StandIn.code();
		long mark = StandIn.mark();
		// Keeps the first three digits and replaces the fourth with the next digit mod 10, so the
		// code is always wrong; for example, 4829 becomes 4820.
		type(pairing, (code.substring(0, 3) + (code.charAt(3) - '0' + 1) % 10).split(""));
		pairing.findViewById(R.id.buttonOK).performClick();
		Dialog failed = awaitDialog(R.string.ALERT_MESSAGE_AUTH_FAILED);
		// Only the first three digits are checked, because the code that was sent differs in the
		// fourth.
		assertTrue(StandIn.logSince(mark).contains("login from device " + device() + " with code " + code.substring(0, 3)));
		AppStart.save(pairing, failed, new File("target/screens/pairing_failed.png"));
		failed.findViewById(R.id.buttonPositive).performClick();
		for (int box : new int[] { R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4 }) {
			assertEquals("", ((EditText) pairing.findViewById(box)).getText().toString());
		}

		// This is the correct code; mark still dates from before the failed try, so the log check
		// below covers both attempts.
		type(pairing, code.split(""));
		pairing.findViewById(R.id.buttonOK).performClick();
		openController(pairing, mark);
		StandIn.awaitLog(mark, "login from device " + device() + " with code " + code + ": ok");
	}

	@Test
	public void quickReconnectLogsInFastWithinFiveMinutesOfADisconnectAndLooksAPinPcUpFirst() {
		// One login saves the PC as the latest server, which the quick button then reconnects to.
		StandIn.logIn();
		PairingController.getInstance().endPairing();
		long mark = StandIn.mark();
		_home.findViewById(R.id.bt_main_lastconn_quick).performClick();
		openController(_home, mark);
		StandIn.awaitLog(mark, "login from device " + device() + " with ****: ok");

		// The PC has moved since it was saved by its PIN: only the web look-up finds it.
		PairingController.getInstance().endPairing();
		RemoteSettings.addServer(_home, pcName(), "127.0.0.3", 8888, PCInfoItem.ConnectionType.PC_KEY, StandIn.pin(), "");
		mark = StandIn.mark();
		_home.findViewById(R.id.bt_main_lastconn_quick).performClick();
		openController(_home, mark);
		StandIn.awaitLog(mark, "pairingkey=" + StandIn.pin() + " lang=eng: resultcode 0 pcip 127.0.0.1");
		StandIn.awaitLog(mark, "login from device " + device() + " with ****: ok");
	}

	@Test
	public void savedListShowsThePcsNewestLastAndLooksAPinEntryUpFirst() throws Exception {
		RemoteSettings.addServer(_home, "Old PC", "127.0.0.2", 8888, PCInfoItem.ConnectionType.MANUAL_IP, "", "");
		StandIn.logIn();
		PairingController.getInstance().endPairing();
		// The PC has moved since it was saved by its PIN: only the web look-up finds it.
		RemoteSettings.addServer(_home, pcName(), "127.0.0.3", 8888, PCInfoItem.ConnectionType.PC_KEY, StandIn.pin(), "");

		_home.findViewById(R.id.bt_main_lastconn_list).performClick();
		LastConnectionListView saved = open(next(_home, LastConnectionListView.class));
		ListView list = saved.findViewById(R.id.list_content);
		// A header row plus the two saved PCs, oldest first.
		assertEquals(3, list.getCount());
		assertEquals("Old PC", rowName(list, 1));
		assertEquals(pcName(), rowName(list, 2));
		AppStart.save(saved, null, new File("target/screens/saved.png"));

		long mark = StandIn.mark();
		// Position 2 is the PIN entry, so the log must show the web look-up before the login
		// without a code.
		list.performItemClick(null, 2, 0);
		openController(saved, mark);
		StandIn.awaitLog(mark, "pairingkey=" + StandIn.pin() + " lang=eng: resultcode 0 pcip 127.0.0.1");
		StandIn.awaitLog(mark, "login from device " + device() + " without code: ok");
	}

	/** The controller that the login opens, started as Android would: it tells the PC its mode. */
	private void openController(Activity from, long mark) {
		open(next(from, PlayerRemoteController.class));
		StandIn.awaitLog(mark, "recv: changemode,gomplayer");
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Intent intent) {
		try {
			// Builds the class named in the Intent's component, so the Intent itself reaches the
			// activity as its start intent.
			ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
			_opened.add(controller);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			// A started screen class missing from the classpath fails the test.
			throw new AssertionError(e);
		}
	}

	private <T extends Activity> T openFromFooter(NewConnectionView search, int button, Class<T> screen) {
		// The footer button starts the chosen screen from the search screen, and next then picks
		// up its Intent.
		search.findViewById(button).performClick();
		return open(next(search, screen));
	}

	private static Intent next(Activity from, Class<?> screen) {
		Intent[] started = { null };
		// Takes started Intents off the activity's queue until one appears; the first one found
		// must be for the expected screen, or the test fails.
		StandIn.waitFor(screen.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	private static void type(Activity screen, String... boxes) {
		int[] ids = { R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4 };
		// Fewer strings than boxes leave the remaining boxes untouched, and more than four throws.
		for (int i = 0; i < boxes.length; i++) {
			EditText box = screen.findViewById(ids[i]);
			// Each box gets focus before its text is set, as when a user types into it.
			box.requestFocus();
			box.setText(boxes[i]);
		}
	}

	private static Dialog awaitDialog(int message) {
		Dialog[] shown = { null };
		StandIn.waitFor("the dialog", () -> {
			shown[0] = ShadowDialog.getLatestDialog();
			TextView text = shown[0] == null ? null : shown[0].findViewById(R.id.textViewDialogMessage);
			// A dialog counts only once it is showing and its message view holds the expected
			// string resource.
			return text != null && shown[0].isShowing() && text.getText().toString().equals(shown[0].getContext().getString(message));
		});
		return shown[0];
	}

	private static String rowName(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_info_pcname)).getText().toString();
	}

	private static String device() {
		return RemoteSettings.getInstance().deviceID;
	}

	private static String pcName() {
		Matcher name = Pattern.compile("PC stand-in \"(.*?)\"").matcher(StandIn.logSince(0));
		assertTrue(name.find());
		return name.group(1);
	}
}
