package net.dranotra.android.wifi_configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.os.Vibrator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The auto-switcher service's jobs, each run as the app runs them with Robolectric as the device. */
@RunWith(RobolectricTestRunner.class)
public class SwitcherServiceTest {
	private final Host host = new Host();
	private final Application app = host.app;
	private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private int state;

	@After
	public void stopService() {
		if (host.service != null) host.service.onDestroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Creates the service as the start runner does and lets it run its start-up messages. */
	private SwitcherService start() {
		host.service();
		idle();
		return host.service;
	}

	/** Sends a message to the service through its Messenger, as the screens do; replies land in state. */
	private void send(int what, int arg1) throws Exception {
		Message msg = Message.obtain(null, what, arg1, 0);
		msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message reply) {
				if (reply.what == SwitcherService.MESSAGE_ID_GET_SERVICE_STATE) state = reply.arg1;
			}
		});
		new Messenger(host.service().onBind(null)).send(msg);
		idle();
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1);
	}

	/** A configured network, enabled, with its settings in the given scene ("cn" is the default one). */
	private int network(String scene, String ssid, Object... settings) {
		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = "\"" + ssid + "\"";
		wc.status = WifiConfiguration.Status.ENABLED;
		int id = wm.addNetwork(wc);
		wm.enableNetwork(id, false);
		settings(scene, ssid, settings);
		return id;
	}

	private void settings(String scene, String ssid, Object... settings) {
		SharedPreferences.Editor editor = prefs(scene + "_" + ssid).edit();
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1] instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			else editor.putString((String) settings[i], settings[i + 1].toString());
		}
		editor.commit();
	}

	/** The device joins (or, with a null SSID, leaves) a network and says so by broadcast. */
	private void connect(String ssid, int id, int rssi) {
		WifiInfo wi = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(wi).setSSID(ssid);
			shadowOf(wi).setBSSID("02:00:00:00:00:01");
			shadowOf(wi).setNetworkId(id);
			shadowOf(wi).setRssi(rssi);
		}
		shadowOf(wm).setConnectionInfo(wi);
		NetworkInfo.State st = ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, st));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/** As a device does, the configured networks' status shows which ones are enabled. */
	private void device() {
		for (WifiConfiguration wc : wm.getConfiguredNetworks()) {
			wc.status = enabled(wc.networkId) ? WifiConfiguration.Status.ENABLED : WifiConfiguration.Status.DISABLED;
			wm.updateNetwork(wc);
		}
	}

	/** The device reports a scan with these SSID/level pairs. */
	private void scan(Object... results) {
		device();
		List<ScanResult> list = new ArrayList<>();
		for (int i = 0; i < results.length; i += 2) {
			ScanResult sr = new ScanResult();
			sr.SSID = (String) results[i];
			sr.BSSID = "02:00:00:00:01:0" + i;
			sr.level = (Integer) results[i + 1];
			list.add(sr);
		}
		shadowOf(wm).setScanResults(list);
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
	}

	private boolean enabled(int id) {
		return shadowOf(wm).isNetworkEnabled(id);
	}

	@Test
	public void toggleStoresStateTogglesNotificationAndEnablesDisabledNetworks() throws Exception {
		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = "\"home\"";
		wc.status = WifiConfiguration.Status.DISABLED;
		int id = wm.addNetwork(wc);
		start();
		assertNotNull(notification());

		send(SwitcherService.MESSAGE_ID_TOGGLE_SERVICE_STATE_AUTO_SWITCHER, 0);
		assertEquals(SwitcherService.SERVICE_STATE_SW_INACTIVE, state);
		assertEquals(app.getString(R.string.service_toast_service_off), ShadowToast.getTextOfLatestToast());
		assertEquals("inactive", prefs("internal").getString("service_state", null));
		assertTrue(shadowOf(wm).isNetworkEnabled(id));
		assertNull(notification());

		host.service.onDestroy();
		host.service = null;
		start();
		send(SwitcherService.MESSAGE_ID_GET_SERVICE_STATE, -1);
		assertEquals(SwitcherService.SERVICE_STATE_SW_INACTIVE, state);

		send(SwitcherService.MESSAGE_ID_TOGGLE_SERVICE_STATE_AUTO_SWITCHER, 0);
		assertEquals(SwitcherService.SERVICE_STATE_SW_ACTIVE, state);
		assertEquals(app.getString(R.string.service_toast_service_on), ShadowToast.getTextOfLatestToast());
		assertEquals("active", prefs("internal").getString("service_state", null));
	}

	/** BOOT_COMPLETED, as the device sends it, with the given start-up setting and stored state. */
	private Intent boot(String setting, String stored) {
		prefs("common").edit().putString("boot_completed_activate_service", setting).commit();
		prefs("internal").edit().putString("service_state", stored).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheServiceAsSet() throws Exception {
		assertNull(boot("restore", "inactive"));
		assertNull(boot("deactivate", "active"));
		assertEquals("inactive", prefs("internal").getString("service_state", null));

		assertEquals(SwitcherService.class.getName(), boot("activate", "inactive").getComponent().getClassName());
		assertEquals("active", prefs("internal").getString("service_state", null));
		host.startServices();
		idle();
		send(SwitcherService.MESSAGE_ID_GET_SERVICE_STATE, -1);
		assertEquals(SwitcherService.SERVICE_STATE_SW_ACTIVE, state);

		assertNotNull(boot("restore", "active"));
		assertNotNull(boot("restore", ""));
	}

	private String text(String key) {
		return notification().extras.getCharSequence(key).toString();
	}

	@Test
	public void statusNotificationShowsSceneAndNetwork() throws Exception {
		connect("home", network("cn", "home"), -50);
		start();
		String scene = app.getString(R.string.activity_sw_tab_title_default);
		assertEquals(app.getString(R.string.service_notification_connected_title_fmt, scene), text(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.service_notification_connected_text_fmt, "home"), text(Notification.EXTRA_TEXT));
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		connect(null, -1, 0);
		assertEquals(app.getString(R.string.service_notification_notconnected_title_fmt, scene), text(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.service_notification_notconnected_text), text(Notification.EXTRA_TEXT));

		send(SwitcherService.MESSAGE_ID_TOGGLE_SERVICE_STATE_AUTO_SWITCHER, 0);
		assertNull(notification());
	}

	@Test
	public void scanResultsKeepTheBestNetworkEnabled() throws Exception {
		int a = network("cn", "a", "priority", 1, "connect_act", true, "connect_level", -70, "connect_delay", 1);
		int b = network("cn", "b", "priority", 2);
		int c = network("cn", "c", "priority", 3);
		start();
		scan("a", -80, "b", -60, "c", -50);
		assertFalse(enabled(a));
		assertTrue(enabled(b));
		assertFalse(enabled(c));

		scan("a", -60, "b", -60, "c", -50);
		assertFalse(enabled(a));
		Thread.sleep(1100);
		scan("a", -60, "b", -60, "c", -50);
		assertTrue(enabled(a));
		assertFalse(enabled(b));
		assertFalse(enabled(c));
	}

	private int scans() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(i.getAction())) n++;
		}
		return n;
	}

	@Test
	public void weakSignalDisconnectsAfterTheDelay() throws Exception {
		int home = network("cn", "home", "disconnect_act", true, "disconnect_level", -80, "disconnect_delay", 1);
		network("cn", "office");
		connect("home", home, -85);
		scan("office", -60);
		start();
		int scans = scans();
		assertTrue(enabled(home));
		for (long end = System.currentTimeMillis() + 5000; enabled(home) && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			idle();
		}
		assertFalse(enabled(home));
		assertEquals("\"office\"", wm.getConnectionInfo().getSSID());
		assertTrue(scans() > scans);
	}

	@Test
	public void switchingSceneReloadsItsSettings() throws Exception {
		prefs("internal").edit().putString("cn00000001", "Office").commit();
		int a = network("cn", "a", "priority", 1);
		int b = network("cn", "b", "priority", 2);
		settings("cn00000001", "a", "priority", 2);
		settings("cn00000001", "b", "priority", 1);
		start();
		scan("a", -60, "b", -60);
		assertTrue(enabled(a));
		assertFalse(enabled(b));

		prefs("internal").edit().putString("cncur", "cn00000001").commit();
		device();
		send(SwitcherService.MESSAGE_ID_RELOAD_CONFIGURED_NETWORKS, 1);
		assertFalse(enabled(a));
		assertTrue(enabled(b));
		assertEquals(app.getString(R.string.service_notification_notconnected_title_fmt, "Office"), text(Notification.EXTRA_TITLE));
	}

	@Test
	public void joiningAndLeavingToastAndVibrate() throws Exception {
		int home = network("cn", "home", "connect_vibration_act", true, "connect_vibration_type", "12",
				"disconnect_vibration_act", true, "disconnect_vibration_type", "23");
		start();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		connect("home", home, -50);
		assertEquals(app.getString(R.string.service_toast_ok_connected_fmt, "home"), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new long[] {0, 100, 100, 100}, shadowOf(vibrator).getPattern());

		connect(null, -1, 0);
		assertEquals(app.getString(R.string.service_toast_ok_disconnected_fmt, "home"), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new long[] {0, 400, 100, 400, 100, 400}, shadowOf(vibrator).getPattern());
	}

	private void screen(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}

	private void wifiState(int wifiState) {
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, wifiState));
		idle();
	}

	@Test
	public void screenOffDeactivatesAndScreenOnRestores() throws Exception {
		prefs("common").edit().putString("screen_off_delay", "0").putBoolean("screen_off_deactivate_wifi", true).commit();
		start();
		screen(Intent.ACTION_SCREEN_OFF);
		send(SwitcherService.MESSAGE_ID_GET_SERVICE_STATE, -1);
		assertEquals(SwitcherService.SERVICE_STATE_SW_INACTIVE, state);
		assertFalse(wm.isWifiEnabled());
		wifiState(WifiManager.WIFI_STATE_DISABLED);
		assertEquals("active", prefs("internal").getString("service_state", null));

		screen(Intent.ACTION_SCREEN_ON);
		send(SwitcherService.MESSAGE_ID_GET_SERVICE_STATE, -1);
		assertEquals(SwitcherService.SERVICE_STATE_SW_ACTIVE, state);
		assertTrue(wm.isWifiEnabled());
		wifiState(WifiManager.WIFI_STATE_ENABLED);

		prefs("common").edit().putString("screen_off_delay", "30").commit();
		send(SwitcherService.MESSAGE_ID_RELOAD_COMMON_PREFERENCES, 0);
		screen(Intent.ACTION_SCREEN_OFF);
		send(SwitcherService.MESSAGE_ID_GET_SERVICE_STATE, -1);
		assertEquals(SwitcherService.SERVICE_STATE_SW_ACTIVE, state);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.getTriggerAtMs());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		shadowOf(am).fireAlarm(alarm);
		host.startServices();
		idle();
		send(SwitcherService.MESSAGE_ID_GET_SERVICE_STATE, -1);
		assertEquals(SwitcherService.SERVICE_STATE_SW_INACTIVE, state);
		assertFalse(wm.isWifiEnabled());
	}

	@Test
	public void pluggedInPowerKeepsTheServiceOn() throws Exception {
		prefs("common").edit().putString("screen_off_delay", "0").putBoolean("screen_off_usb_plugged", false).commit();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		start();
		screen(Intent.ACTION_SCREEN_OFF);
		send(SwitcherService.MESSAGE_ID_GET_SERVICE_STATE, -1);
		assertEquals(SwitcherService.SERVICE_STATE_SW_ACTIVE, state);

		screen(Intent.ACTION_SCREEN_ON);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		screen(Intent.ACTION_SCREEN_OFF);
		send(SwitcherService.MESSAGE_ID_GET_SERVICE_STATE, -1);
		assertEquals(SwitcherService.SERVICE_STATE_SW_INACTIVE, state);
	}

	@Test
	public void commonSettingsReloadOnMessage15() throws Exception {
		start();
		assertNotNull(notification());
		prefs("common").edit().putBoolean("notify_status", false).commit();
		send(SwitcherService.MESSAGE_ID_RELOAD_COMMON_PREFERENCES, 0);
		assertNull(notification());
	}
}
