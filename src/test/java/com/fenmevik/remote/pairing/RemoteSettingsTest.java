package com.fenmevik.remote.pairing;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** What RemoteSettings writes it reads back; what it never wrote reads as the defaults. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private RemoteSettings reloaded() {
		RemoteSettings settings = new RemoteSettings();
		settings.load(context);
		return settings;
	}

	@Test
	public void defaultsOnAFreshInstall() {
		RemoteSettings settings = reloaded();
		assertEquals(RemoteSettings.CustomFunction.SNAPSHOT, settings.customFunction);
		assertEquals(RemoteSettings.DEFAULT_PORT, settings.defaultPort);
		assertEquals(RemoteCommand.GomApp.GOMPLAYER, settings.defaultApp);
		assertTrue(settings.useFlip);
	}

	@Test
	public void eachCustomFunctionAndThePortRoundTrip() {
		RemoteSettings settings = reloaded();
		for (RemoteSettings.CustomFunction function : new RemoteSettings.CustomFunction[] {
				RemoteSettings.CustomFunction.SNAPSHOT, RemoteSettings.CustomFunction.WIDI,
				RemoteSettings.CustomFunction.MONITOR, RemoteSettings.CustomFunction.NONE}) {
			settings.customFunction = function;
			settings.defaultPort = 9000 + function.ordinal();
			settings.save(context);
			assertEquals(function, reloaded().customFunction);
			assertEquals(9000 + function.ordinal(), reloaded().defaultPort);
		}
	}

	@Test
	public void storedNamesMapToFunctions() {
		String[][] cases = {{"gomtv", "SNAPSHOT"}, {"widi", "WIDI"}, {"monitor", "MONITOR"}, {"unknown", "NONE"}};
		for (String[] c : cases) {
			RemoteSettings.getSharedPreferences(context).edit().putString("CustomFunction", c[0]).commit();
			assertEquals(c[0], RemoteSettings.CustomFunction.valueOf(c[1]), reloaded().customFunction);
		}
	}
}
