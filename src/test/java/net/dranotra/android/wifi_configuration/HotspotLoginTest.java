/*
 * Drives SwitcherService end to end. A join is made by setting the shadow WifiManager and
 * ConnectivityManager state and sending their broadcasts, and PortalStandIn is told which SSID to
 * answer as. The main screen's auto-connect state text is then polled until a login or logout
 * settles. Each test stores an account row, joins, and checks the shown state, the latest toast
 * and the portal's "/state" answer. launch() begins each test off Wi-Fi with the service bound and
 * started, and leave() disconnects so the next test starts clean.
 */
package net.dranotra.android.wifi_configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Hotspot login and logout by SwitcherService against the portal stand-in (stubs/Portal.java). */
@RunWith(RobolectricTestRunner.class)
public class HotspotLoginTest {
	/**
	 * A new Host per test instance, whose service() also destroys the service left by the previous
	 * test.
	 */
	private final Host host = new Host();
	/**
	 * The shadows of these two managers are what join() sets up.
	 */
	private final WifiManager wm = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
	private final ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private WifiConfigurationActivity activity;

	/** Per hotspot: its SSID, its auto-login flag, its service's settings file, then keys and values stored there. */
	private static final Object[][] ACCOUNTS = {
		{"0000docomo", "auto_connect_docomo_wpa2", AutoConnectDocomo.PREFERENCE_NAME, "spmode_id", "user01-spmode@docomo", "spmode_pass", "docomo-pass"},
		{"Wi2", "auto_connect_wi2_n_none", AutoConnectWi2.PREFERENCE_NAME, "wi2_id", "wi2user01@wi2", "wi2_pass", "wi2-pass"},
		// a Wi2 square-plan account on Wi2: refused there, it logs in through the Wi2 square portal
		{"Wi2", "auto_connect_wi2_n_none", AutoConnectWi2.PREFERENCE_NAME, "wi2_id", "square01", "wi2_pass", "square-pass"},
		{"wifi_square", "auto_connect_wi2_ws_none", AutoConnectWi2.PREFERENCE_NAME, "wi2_id", "square01", "wi2_pass", "square-pass"},
		{"mobilepoint", "auto_connect_bbmp_wep", AutoConnectBbmp.PREFERENCE_NAME, "bbmp_id", "bbmp01", "bbmp_pass", "bbmp-pass"},
		{"UQ_Wi-Fi", "auto_connect_uq_wep", AutoConnectUq.PREFERENCE_NAME, "uq_id", "uq01", "uq_pass", "uq-pass"},
		{"7SPOT", "auto_connect_7spot_none", AutoConnect7spot.PREFERENCE_NAME, "isp", "7spot", "7spot_id", "seven@example.com", "7spot_pass", "7spot-pass"},
		{"7SPOT", "auto_connect_7spot_none", AutoConnect7spot.PREFERENCE_NAME, "isp", "7ns", "7ns_id", "7ns01", "7ns_pass", "7ns-pass"},
		{"LAWSON_Free_Wi-Fi", "auto_connect_lawson_none", AutoConnectLawson.PREFERENCE_NAME, "lawson_id", "lawson@example.com"},
		{"Famima_Wi-Fi", "auto_connect_famima_none", AutoConnectFamima.PREFERENCE_NAME, "famima_id", "famima@example.com", "famima_pass", "famima-pass"},
		{"Metro_Free_Wi-Fi", "auto_connect_jcfw_tokyometro_none", AutoConnectJCFW.PREFERENCE_NAME, "jcfw_id", "jcfw@example.com"},
		{"at_STARBUCKS_Wi2", "auto_connect_starbucks_none", AutoConnectStarbucks.PREFERENCE_NAME, "starbucks_id", "starbucks@example.com", "starbucks_pass", "starbucks-pass"},
		{"0000FLETS-SPOT", "auto_connect_ntteast_wpa2", AutoConnectNttEast.PREFERENCE_NAME, "ntteast_id", "fspot01@e-flets.jp", "ntteast_pass", "flets-pass"},
		{"NTT-SPOT", "auto_connect_ntteast_wep", AutoConnectNttEast.PREFERENCE_NAME, "ntteast_id", "fspot01@e-flets.jp", "ntteast_pass", "flets-pass"},
	};

	/**
	 * Runs once per class, and start() returns at once when this JVM already runs the portal.
	 */
	@BeforeClass
	public static void portal() throws Exception {
		PortalStandIn.start();
	}

	@Before
	public void launch() throws Exception {
		// Wi-Fi is turned on before the service and activity exist so they see it enabled.
		// service() must come before setupActivity so the activity's bind finds a binder, and
		// startServices after it so the intents the activity started get delivered.
		wm.setWifiEnabled(true);
		host.service();
		activity = Robolectric.setupActivity(WifiConfigurationActivity.class);
		host.startServices();
		join(null);
	}

	@After
	public void leave() throws Exception {
		// Leaving Wi-Fi also clears the portal's SSID, so no test inherits the previous one's
		// network.
		join(null);
	}

	/**
	 * Runs the tasks queued on the main looper; broadcasts and screen updates posted there happen
	 * only then.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id, Object... args) {
		return host.app.getString(id, args);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The main screen's auto-connect state once the service's login or logout has ended (bounded wait). */
	private String settled() throws InterruptedException {
		TextView state = (TextView) activity.findViewById(R.id.main_view_ac_state_value);
		// Polls every 20 ms until 30 s, given in nanoseconds, have passed, idling the looper each
		// round so the text can change.
		for (long end = System.nanoTime() + 30_000_000_000L; ; Thread.sleep(20)) {
			idle();
			String s = state.getText().toString();
			// Any text other than the two in-progress ones counts as settled, errors included, so
			// the caller's assertion decides success.
			if (!s.equals(text(R.string.activity_main_value_ac_state_logging_in))
					&& !s.equals(text(R.string.activity_main_value_ac_state_logging_out))) {
				return s;
			}
			// fail throws, which is the only other way out of the loop.
			if (System.nanoTime() > end) fail("still " + s);
		}
	}

	/** Turns on the row's auto-login flag, as AutoConnectActivity does, and stores its settings. */
	private void store(Object[] row) {
		// The auto-login flag lives in the "internal" file under the row's flag key. commit writes
		// synchronously, so the service reads it on the next join.
		host.app.getSharedPreferences("internal", Context.MODE_PRIVATE).edit().putBoolean((String) row[1], true).commit();
		SharedPreferences.Editor editor = host.app.getSharedPreferences((String) row[2], Context.MODE_PRIVATE).edit();
		// Reads key and value pairs from index 3. For example, the first 7SPOT row stores
		// isp=7spot, 7spot_id and 7spot_pass, and a row with one pair stores only an ID.
		for (int i = 3; i < row.length; i += 2) editor.putString((String) row[i], (String) row[i + 1]);
		editor.commit();
	}

	/** The device joins this configured network, which the stand-in plays; null: it leaves Wi-Fi. */
	private void join(String ssid) throws Exception {
		// The portal is told its SSID first, so any request set off by the broadcasts below
		// reaches the right portal. An empty value means no network.
		PortalStandIn.control("/ssid?set=" + (ssid == null ? "" : ssid));
		// The disconnected info is what the broadcast carries when ssid is null.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		if (ssid != null) {
			int id = -1;
			// Configured SSIDs are stored in quotes. Reusing a matching network id keeps repeated
			// joins from adding duplicate configurations.
			for (WifiConfiguration c : wm.getConfiguredNetworks()) if (c.SSID.equals('"' + ssid + '"')) id = c.networkId;
			if (id < 0) {
				WifiConfiguration c = new WifiConfiguration();
				c.SSID = '"' + ssid + '"';
				id = wm.addNetwork(c);
			}
			WifiInfo wi = ShadowWifiInfo.newInstance();
			shadowOf(wi).setSSID(ssid);
			shadowOf(wi).setNetworkId(id);
			shadowOf(wi).setSupplicantState(SupplicantState.COMPLETED);
			shadowOf(wm).setConnectionInfo(wi);
			ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		}
		// A null active network means no connectivity at all.
		shadowOf(cm).setActiveNetworkInfo(ssid == null ? null : ni);
		host.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
		// Both broadcasts are only queued; the idle below delivers them to the service and
		// activity.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void joiningAHotspotLogsIn() throws Exception {
		for (Object[] row : ACCOUNTS) {
			store(row);
			join((String) row[0]);
			// The message pairs the SSID with row[4], which is the ID or, for 7SPOT, the ISP
			// value, so rows that share an SSID can be told apart.
			assertEquals(row[0] + " " + row[4], text(R.string.activity_main_value_ac_state_logged_in), settled());
			assertEquals("logged-in", PortalStandIn.control("/state"));
			// Leaving after each row makes the next row's join a fresh connection.
			join(null);
		}
	}

	@Test
	public void aWrongPasswordOrAnUnknownEmailEndsInItsError() throws Exception {
		for (Object[] row : new Object[][] {ACCOUNTS[0], ACCOUNTS[1]}) { // DOCOMO, WI2
			// clone is shallow, so ACCOUNTS keeps its row, and index 6 is the password value in
			// both rows.
			Object[] wrong = row.clone();
			wrong[6] = "wrong-pass";
			store(wrong);
			join((String) row[0]);
			assertEquals(text(R.string.activity_main_value_ac_state_err_invalid_id_pass), settled());
			assertEquals(text(R.string.service_toast_err_invalid_id_pass_fmt, row[0]), ShadowToast.getTextOfLatestToast());
			assertEquals("logged-out", PortalStandIn.control("/state"));
			join(null);
		}
		// This row stores only an ID, and an ID the portal does not know ends in the generic
		// error, not the ID and password one.
		store(new Object[] {"LAWSON_Free_Wi-Fi", "auto_connect_lawson_none", AutoConnectLawson.PREFERENCE_NAME, "lawson_id", "nobody@example.com"});
		join("LAWSON_Free_Wi-Fi");
		assertEquals(text(R.string.activity_main_value_ac_state_err_unknown), settled());
		assertEquals(text(R.string.service_toast_err_unknown_fmt, "LAWSON_Free_Wi-Fi"), ShadowToast.getTextOfLatestToast());
		join(null);

		// Logging in again when the portal answers what no step knows (its probe leads to 7SPOT's): the login gives up.
		store(ACCOUNTS[9]); // Famima
		// Settling first makes the Login click below a second attempt.
		join("Famima_Wi-Fi");
		settled();
		// Only the portal changes, without a rejoin, so the device still sees the first SSID while
		// the portal answers as another.
		PortalStandIn.control("/ssid?set=7SPOT");
		click(R.id.main_view_ac_login);
		assertEquals(text(R.string.activity_main_value_ac_state_err_unknown), settled());
	}

	@Test
	public void loginRowLogsInByHandWhereAutoLoginIsSetUp() throws Exception {
		// A failed attempt, then Login with the password corrected.
		Object[] wrong = ACCOUNTS[6].clone(); // 7SPOT
		// Index 8 holds the 7spot_pass value of that row.
		wrong[8] = "wrong-pass";
		store(wrong);
		join("7SPOT");
		assertEquals(text(R.string.activity_main_value_ac_state_err_invalid_id_pass), settled());
		// Only the stored password is corrected; the Login click retries without a rejoin.
		store(ACCOUNTS[6]);
		click(R.id.main_view_ac_login);
		assertEquals(text(R.string.activity_main_value_ac_state_logged_in), settled());
		assertEquals("logged-in", PortalStandIn.control("/state"));
		join(null);

		// Without its flag: log in by hand, which Login refuses.
		join("Famima_Wi-Fi");
		assertEquals(text(R.string.service_toast_ok_login_needed_fmt, "Famima_Wi-Fi"), ShadowToast.getTextOfLatestToast());
		assertEquals(text(R.string.activity_main_value_ac_state_manually), settled());
		click(R.id.main_view_ac_login);
		assertEquals(text(R.string.service_toast_err_autoconnect_not_enabled_fmt, "Famima_Wi-Fi"), ShadowToast.getTextOfLatestToast());
		join(null);

		// No flag is stored here either, yet Login reports that it is not supported, so that check
		// comes first for this SSID.
		join("0000docomo");
		click(R.id.main_view_ac_login);
		assertEquals(text(R.string.service_toast_err_login_not_supported_fmt, "0000docomo"), ShadowToast.getTextOfLatestToast());
		join(null);
		// Off Wi-Fi, Login reports that there is no connection.
		click(R.id.main_view_ac_login);
		assertEquals(text(R.string.service_toast_err_not_connected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutRowEndsTheSession() throws Exception {
		// No account is stored for any of these SSIDs, so logout needs no settings.
		for (String ssid : new String[] {"0000docomo", "Wi2", "mobilepoint", "UQ_Wi-Fi", "0000FLETS-SPOT"}) {
			join(ssid);
			PortalStandIn.control("/state?set=logged-in"); // logged in there, e.g. in the browser
			click(R.id.main_view_ac_logout);
			assertEquals(ssid, text(R.string.activity_main_value_ac_state_logged_out), settled());
			assertEquals(text(R.string.service_toast_ok_logged_out_fmt, ssid), ShadowToast.getTextOfLatestToast());
			assertEquals("logged-out", PortalStandIn.control("/state"));
			join(null);
		}
		// This SSID is refused with a toast, so no state is settled or checked.
		join("7SPOT");
		click(R.id.main_view_ac_logout);
		assertEquals(text(R.string.service_toast_err_logout_not_supported_fmt, "7SPOT"), ShadowToast.getTextOfLatestToast());
	}
}
