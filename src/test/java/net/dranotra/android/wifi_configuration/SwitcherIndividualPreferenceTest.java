/*
 * Opens the per-network settings screen on the file and SSID passed as the "PreferenceName" and
 * "SSID" extras, and checks the title and the summaries built from that file. An unreadable stored
 * priority falls back to its default. Turning on hidden SSID is written to the same file and
 * disables the connect-action row.
 */
package net.dranotra.android.wifi_configuration;

import static net.dranotra.android.wifi_configuration.Screens.summary;
import static net.dranotra.android.wifi_configuration.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitcherIndividualPreferenceTest {
	/** Job 5: opens on the passed file and SSID; summaries follow it; hidden SSID disables connect. */
	@Test
	public void networkSettingsFollowTheirFile() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences sp = app.getSharedPreferences("cn00000002_home", 0);
		// "abc" cannot be a priority, and the summary is expected to show the default 100. "23" is
		// expected to read as "Long, three times".
		sp.edit().putString("priority", "abc").putString("connect_level", "-60").putString("disconnect_vibration_type", "23").commit();
		Intent intent = new Intent(app, SwitcherIndividualPreference.class)
				.putExtra("PreferenceName", "cn00000002_home").putExtra("SSID", "home");
		// The intent must carry both extras: the file name picks the preferences and the SSID goes
		// into the title.
		SwitcherIndividualPreference screen = Robolectric.buildActivity(SwitcherIndividualPreference.class, intent).setup().get();

		assertEquals("Settings for home", screen.getTitle().toString());
		assertEquals("100 (lower comes first)", summary(screen, "priority"));
		assertEquals("Stronger than -60 dBm", summary(screen, "connect_level"));
		// connect_delay and disconnect_level are not stored, so their summaries show the defaults
		// of 3 seconds and -87 dBm.
		assertEquals("3 seconds", summary(screen, "connect_delay"));
		assertEquals("Weaker than -87 dBm", summary(screen, "disconnect_level"));
		assertEquals("Short, once", summary(screen, "connect_vibration_type"));
		assertEquals("Long, three times", summary(screen, "disconnect_vibration_type"));
		assertTrue(screen.findPreference("connect_act").isEnabled());

		// Tapping the checkbox stores true under "hidden_ssid" in the passed file, and the screen
		// then disables the connect_act row.
		tap(screen, "hidden_ssid");
		assertTrue(sp.getBoolean("hidden_ssid", false));
		assertFalse(screen.findPreference("connect_act").isEnabled());
	}
}
