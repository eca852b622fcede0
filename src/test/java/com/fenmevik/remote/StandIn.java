package com.fenmevik.remote;

import android.os.Looper;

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

	/** Waits until the PC has printed text since mark. */
	public static void awaitLog(long mark, String text) {
		waitFor("the PC to print " + text, () -> logSince(mark).contains(text));
	}
}
