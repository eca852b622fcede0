/*
 * Writes each stored "CustomFunction" string into shared preferences and checks that a freshly
 * loaded RemoteSettings maps it to its enum, with "gomtv" reading as SNAPSHOT and an unrecognized
 * name falling back to NONE.
 */
package com.fenmevik.remote.pairing;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The custom button's stored name is read back as its function. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A new instance instead of the singleton, so each case reads the preferences anew.
	 */
	private RemoteSettings reloaded() {
		RemoteSettings settings = new RemoteSettings();
		settings.load(context);
		return settings;
	}

	@Test
	public void storedNamesMapToFunctions() {
		String[][] cases = {{"gomtv", "SNAPSHOT"}, {"widi", "WIDI"}, {"monitor", "MONITOR"}, {"unknown", "NONE"}};
		for (String[] c : cases) {
			RemoteSettings.getSharedPreferences(context).edit().putString("CustomFunction", c[0]).commit();
			// The stored string is the failure message, naming the case that failed.
			assertEquals(c[0], RemoteSettings.CustomFunction.valueOf(c[1]), reloaded().customFunction);
		}
	}
}
