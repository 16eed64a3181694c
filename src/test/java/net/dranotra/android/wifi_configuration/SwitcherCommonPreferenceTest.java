/*
 * Opens SwitcherCommonPreference on a "common" preferences file holding one stored value and
 * checks each summary against the stored value or its default. It then changes two settings
 * through their dialogs and checks both the file and the refreshed summaries. Finally it sends a
 * boot broadcast to show that the boot receiver reads the same file and obeys the stored start-up
 * choice.
 */
package net.dranotra.android.wifi_configuration;

import static net.dranotra.android.wifi_configuration.Screens.idle;
import static net.dranotra.android.wifi_configuration.Screens.summary;
import static net.dranotra.android.wifi_configuration.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SwitcherCommonPreferenceTest {
	/** Job 6: summaries show the stored values; changes land in "common", where the boot receiver reads them. */
	@Test
	public void commonSettingsShowAndStoreTheirValues() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences common = app.getSharedPreferences("common", 0);
		// Only the connected search interval is stored. The other three summaries show their
		// defaults: 3 seconds, 30 seconds, and restoring the last state.
		common.edit().putString("search_interval_connected", "20").commit();
		SwitcherCommonPreference screen = Robolectric.setupActivity(SwitcherCommonPreference.class);

		assertEquals("Every 20 seconds", summary(screen, "search_interval_connected"));
		assertEquals("Every 3 seconds", summary(screen, "search_interval_notconnected"));
		assertEquals("30 seconds after the screen turns off", summary(screen, "screen_off_delay"));
		assertEquals("Restore its last state", summary(screen, "boot_completed_activate_service"));

		// tap() opens the row's dialog. The text goes into the preference's own EditText before OK
		// is pressed, so the value is saved through the normal change path.
		tap(screen, "screen_off_delay");
		((EditTextPreference) screen.findPreference("screen_off_delay")).getEditText().setText("45");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("45", common.getString("screen_off_delay", null));
		assertEquals("45 seconds after the screen turns off", summary(screen, "screen_off_delay"));

		tap(screen, "boot_completed_activate_service");
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave it off", shadowOf(choices).getItems()[1].toString());
		// Picking item 1, shown as "Leave it off", stores the value "deactivate" rather than the
		// label.
		shadowOf(choices).clickOnItem(1);
		idle();
		assertEquals("deactivate", common.getString("boot_completed_activate_service", null));
		assertEquals("Leave it off", summary(screen, "boot_completed_activate_service"));

		// The device boots: the receiver follows the stored choice and leaves the service off.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// No service is started. The receiver still leaves "internal" reading "inactive", even
		// though no state was stored there before.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("inactive", app.getSharedPreferences("internal", 0).getString("service_state", null));
	}
}
