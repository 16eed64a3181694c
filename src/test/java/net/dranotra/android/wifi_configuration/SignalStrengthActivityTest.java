/*
 * One test builds a Wi-Fi world with a connection at -45 dBm and three scan results, and fixes the
 * signal level the shadow WifiManager reports. It then opens SignalStrengthActivity and checks the
 * header, each row's text and colour, and the rows' response to RSSI and scan broadcasts. It also
 * checks row taps with Wi-Fi on and off, and the help dialog. Every broadcast or click is followed
 * by idle(), so the receiver's work runs on the main looper before the checks.
 */
package net.dranotra.android.wifi_configuration;

import static net.dranotra.android.wifi_configuration.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class SignalStrengthActivityTest {
	private SignalStrengthActivity screen;

	/** Job 1: header, the strongest level per hotspot row with its colour, row clicks and help. */
	@Test
	public void signalScreenShowsEachHotspotsStrongestLevel() {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		// The connected network. Its -45 is stronger than the -70 scan reading for the same SSID.
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setSSID("Wi2");
		shadowOf(wi).setRssi(-45);
		shadowOf(wi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wm).setConnectionInfo(wi);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Two access points share one SSID at -95 and -85 dBm, so that row must show -85, the
		// stronger.
		shadowOf(wm).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Wi2", "00:00:00:00:00:01", "", -70, 2412),
				ShadowScanResult.newInstance("0000docomo", "00:00:00:00:00:02", "", -95, 2437),
				ShadowScanResult.newInstance("0000docomo", "00:00:00:00:00:03", "", -85, 5180)));
		// The host's signal bucket (0..4) for every reading: 1 is the middle colour.
		ShadowWifiManager.setSignalLevelInPercent(0.25f);
		screen = Robolectric.setupActivity(SignalStrengthActivity.class);
		idle();

		assertEquals("Wi-Fi state: COMPLETED\nConnected to: Wi2", text(R.id.sig_view_header_text));
		// The row takes the strongest of the connected -45 and the scanned -70, so it shows -45 in
		// the middle colour.
		assertRow(R.id.sig_view_wi2_n_none_value, fmt(R.string.activity_sig_value_status_level2_fmt, -45), Color.rgb(255, 153, 51));
		assertRow(R.id.sig_view_docomo_wpa2_psk_value, fmt(R.string.activity_sig_value_status_level2_fmt, -85), Color.rgb(255, 153, 51));
		// An SSID missing from both the scans and the connection shows grey "No signal".
		assertRow(R.id.sig_view_wi2_p_none_value, "No signal", Color.GRAY);

		ShadowWifiManager.setSignalLevelInPercent(0f);
		// An RSSI broadcast makes the screen read the levels again: at 0 the row shows the level-1
		// text in red.
		app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		idle();
		assertRow(R.id.sig_view_docomo_wpa2_psk_value, fmt(R.string.activity_sig_value_status_level1_fmt, -85), Color.rgb(204, 51, 51));
		ShadowWifiManager.setSignalLevelInPercent(1f);
		// A scan-results broadcast also refreshes the rows: at the top level the row shows the
		// level-3 text in green.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		assertRow(R.id.sig_view_docomo_wpa2_psk_value, fmt(R.string.activity_sig_value_status_level3_fmt, -85), Color.GREEN);

		// With Wi-Fi on, a row tap starts a scan and says so in a toast.
		screen.findViewById(R.id.sig_view_ntteast_wep).performClick();
		idle();
		assertEquals("Scanning for networks…", ShadowToast.getTextOfLatestToast());

		wm.setWifiEnabled(false);
		// Turning Wi-Fi off and broadcasting turns every row grey with "Wi-Fi disabled" and makes
		// row taps refuse to scan.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle();
		assertEquals("Wi-Fi state: OFF", text(R.id.sig_view_header_text));
		assertRow(R.id.sig_view_wi2_n_none_value, "Wi-Fi disabled", Color.GRAY);
		screen.findViewById(R.id.sig_view_7spot_none).performClick();
		idle();
		assertEquals("Cannot scan: Wi-Fi is disabled.", ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.sig_view_help).performClick();
		idle();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertEquals(screen.getString(R.string.dialog_common_title_help), shadowOf(help).getTitle().toString());
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The level argument is the RSSI that the format string shows.
	 */
	private String fmt(int id, int level) {
		return String.format(screen.getString(id), level);
	}

	private void assertRow(int id, String value, int color) {
		assertEquals(value, text(id));
		// Color.rgb gives alpha 255, so the expected values compare equal to the opaque text
		// colours.
		assertEquals(color, ((TextView) screen.findViewById(id)).getCurrentTextColor());
	}
}
