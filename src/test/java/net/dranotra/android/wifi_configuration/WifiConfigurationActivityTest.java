package net.dranotra.android.wifi_configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import java.net.InetAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** The main screen with the real SwitcherService behind it. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigurationActivityTest {
	/**
	 * Gives the application context that the tests use for system services and shared preferences.
	 */
	private final Host host = new Host();
	private WifiManager wm;
	private WifiConfigurationActivity activity;

	@Before
	public void device() throws Exception {
		wm = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setSSID("HomeNet");
		shadowOf(wi).setNetworkId(0);
		shadowOf(wi).setRssi(-60);
		shadowOf(wi).setLinkSpeed(54);
		shadowOf(wi).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 0, (byte) 201}));
		shadowOf(wi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wm).setConnectionInfo(wi);
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * setSignalLevelInPercent is static, so a test that lowers it would leak into later tests; 1f
	 * restores the full level that the first test's "Good" assertion relies on.
	 */
	@After
	public void defaultLevel() {
		ShadowWifiManager.setSignalLevelInPercent(1f);
	}

	/**
	 * Keep the order: host.service() runs before the activity exists, and host.startServices()
	 * runs after it, followed by a looper drain so the first render is visible.
	 */
	private void launch() {
		host.service();
		activity = Robolectric.setupActivity(WifiConfigurationActivity.class);
		host.startServices();
		idle();
	}

	private static void idle() {
		// Runs every task posted to the paused main looper, so broadcast receivers and handler
		// callbacks finish before control returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	private String value(int id) {
		return text(id).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * The intent carries no new RSSI, so the displayed dBm stays -60 while only the level computed
	 * from the shadow's percentage changes.
	 */
	private void rssiChanged() {
		activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		idle();
	}

	@Test
	public void connectedShowsOnSsidLevelLinkSpeedAndIp() {
		launch(); // Robolectric's signal level is 100 % (level 4 of 0..4) unless set
		assertEquals("ON", value(R.id.main_view_wifi_onoff_value));
		assertEquals("COMPLETED", value(R.id.main_view_wifi_state_value));
		assertEquals("HomeNet", value(R.id.main_view_wifi_ssid_value));
		assertEquals("Good (-60 dBm)", value(R.id.main_view_wifi_signalstrength_value));
		// 0xff00ff00 is opaque green, the colour used for the top level.
		assertEquals(0xff00ff00, text(R.id.main_view_wifi_signalstrength_value).getCurrentTextColor());
		assertEquals("54 Mbps", value(R.id.main_view_wifi_linkspeed_value));
		assertEquals("192.168.0.201", value(R.id.main_view_wifi_ipaddress_value));

		// Level 1 of 0..4 is fair, level 0 weak.
		ShadowWifiManager.setSignalLevelInPercent(0.25f);
		rssiChanged();
		assertEquals("Fair (-60 dBm)", value(R.id.main_view_wifi_signalstrength_value));
		// 0.25 gives level 1 of 0..4, which is shown as "Fair" in Color.rgb(0xff, 0x99, 0x33),
		// that is 0xffff9933.
		assertEquals(Color.rgb(0xff, 0x99, 0x33), text(R.id.main_view_wifi_signalstrength_value).getCurrentTextColor());
		ShadowWifiManager.setSignalLevelInPercent(0f);
		rssiChanged();
		assertEquals("Weak (-60 dBm)", value(R.id.main_view_wifi_signalstrength_value));
		assertEquals(Color.rgb(0xcc, 0x33, 0x33), text(R.id.main_view_wifi_signalstrength_value).getCurrentTextColor());
	}

	@Test
	public void wifiOffShowsOffAndBlanks() {
		// This is set before launch so that the first render already sees Wi-Fi off; every other
		// row, the auto-connect state included, must then be empty.
		wm.setWifiEnabled(false);
		launch();
		assertEquals("OFF", value(R.id.main_view_wifi_onoff_value));
		for (int id : new int[] {R.id.main_view_wifi_state_value, R.id.main_view_wifi_ssid_value,
				R.id.main_view_wifi_freq_value, R.id.main_view_wifi_signalstrength_value,
				R.id.main_view_wifi_linkspeed_value, R.id.main_view_wifi_ipaddress_value, R.id.main_view_ac_state_value}) {
			assertEquals("", value(id));
		}
	}

	@Test
	public void wifiRowTogglesWifi() {
		launch();
		click(R.id.main_view_wifi_onoff);
		assertFalse(wm.isWifiEnabled());
		// The broadcast is sent by hand with WIFI_STATE_DISABLED so that the activity's receiver
		// redraws the row as OFF before the second click turns Wi-Fi back on.
		activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		idle();
		assertEquals("OFF", value(R.id.main_view_wifi_onoff_value));
		click(R.id.main_view_wifi_onoff);
		assertTrue(wm.isWifiEnabled());
	}

	@Test
	public void switcherRowShowsTheServiceReply() {
		launch();
		assertEquals("ON", value(R.id.main_view_sw_onoff_value));
		// The row text changes only after the service replies, which the looper drain inside click
		// lets happen; the toast confirms the off reply.
		click(R.id.main_view_sw_onoff);
		assertEquals("OFF", value(R.id.main_view_sw_onoff_value));
		assertEquals("Network switcher off", ShadowToast.getTextOfLatestToast());
		click(R.id.main_view_sw_onoff);
		assertEquals("ON", value(R.id.main_view_sw_onoff_value));
	}

	@Test
	public void rowsStartWhatTheyName() {
		launch();
		// Each row pairs a view id with the activity class its click must start;
		// getNextStartedActivity removes the intent it returns, so each check sees only the intent
		// from its own click.
		Object[][] rows = {
			{R.id.main_view_ac_settings, AutoConnectActivity.class},
			{R.id.main_view_ac_sig, SignalStrengthActivity.class},
			{R.id.main_view_sw_activity, SwitcherActivity.class},
			{R.id.main_view_sw_settings, SwitcherCommonPreference.class},
		};
		for (Object[] row : rows) {
			click((Integer) row[0]);
			assertEquals(((Class<?>) row[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// The Wi-Fi settings row starts a system screen by action rather than by component, so the
		// action is compared instead of a class name.
		click(R.id.main_view_wifi_settings);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void sceneRowShowsTheCurrentSceneAndOpensAPickedOne() {
		// Scenes are stored under "cn" keys and "cncur" names the current one; with cncur =
		// cn00000002 the row must show "Cafe". commit() runs before launch so the activity reads
		// these values.
		host.app.getSharedPreferences("internal", Context.MODE_PRIVATE).edit()
				.putString("cn00000001", "Office").putString("cn00000002", "Cafe").putString("cncur", "cn00000002").commit();
		launch();
		assertEquals("Cafe", value(R.id.main_view_sw_scene_value));
		click(R.id.main_view_sw_scene);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Default", dialog.getListView().getAdapter().getItem(0).toString());
		// Item 0 is "Default", so item 1 is the first stored scene; the started SwitcherActivity
		// receives its key, cn00000001, as the "key" extra.
		shadowOf(dialog).clickOnItem(1);
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SwitcherActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("cn00000001", started.getCharSequenceExtra("key").toString());
	}

	@Test
	public void loginAndLogoutRowsAskTheService() {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, both the login click and the logout click answer with a toast,
		// so the count goes from 1 to 2 and the last toast reports no Wi-Fi connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		click(R.id.main_view_ac_login);
		assertEquals(1, ShadowToast.shownToastCount());
		click(R.id.main_view_ac_logout);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Not connected to Wi-Fi", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpRowOpensHelp() {
		launch();
		click(R.id.main_view_help);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Help", shadowOf(dialog).getTitle().toString());
	}
}
