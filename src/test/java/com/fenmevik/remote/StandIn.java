package com.fenmevik.remote;

import android.os.Looper;

import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteSettings;

import org.robolectric.RuntimeEnvironment;

import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-ins that stubs/run.sh starts: their pairing code and PIN, what the PC printed, and a
 * wait that keeps the app's main looper running meanwhile.
 */
public final class StandIn {

	private StandIn() {}

	public static String code() {
		return System.getenv("STUB_CODE");
	}

	public static String pin() {
		return System.getenv("STUB_PIN");
	}

	/** The end of the PC's log now: what is printed after it is what the PC does next. */
	public static long mark() {
		return new java.io.File(System.getenv("STUB_LOG")).length();
	}

	public static String logSince(long mark) {
		try (RandomAccessFile log = new RandomAccessFile(System.getenv("STUB_LOG"), "r")) {
			byte[] bytes = new byte[(int) Math.max(0, log.length() - mark)];
			log.seek(mark);
			log.readFully(bytes);
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in to the PC stand-in through the app's PairingController, answering its pairing code question. */
	public static void logIn() {
		RemoteSettings.getInstance().load(RuntimeEnvironment.getApplication());
		PairingController pairing = PairingController.getInstance();
		boolean[] loggedIn = {false};
		PairingController.OnEventListener listener = (event, param) -> {
			if (event == PairingController.Event.PAIRING_CODE_REQUIRED) pairing.sendLoginWithPairingCode(code());
			if (event == PairingController.Event.LOGIN_SUCCEEDED) loggedIn[0] = true;
		};
		pairing.registerEventListener(listener);
		pairing.setConnectionInfo("127.0.0.1", 8888);
		pairing.startPairing(RuntimeEnvironment.getApplication());
		waitFor("the login", () -> loggedIn[0]);
		pairing.unregisterEventListener(listener);
	}

	/** Waits until the PC has printed text since mark. */
	public static void awaitLog(long mark, String text) {
		waitFor("the PC to print " + text, () -> logSince(mark).contains(text));
	}
}
