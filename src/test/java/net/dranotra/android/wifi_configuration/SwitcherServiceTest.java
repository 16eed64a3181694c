/*
 * Runs the switching service's jobs end to end. Host creates the service, the screens and the
 * Messenger drive it, and Robolectric shadows stand in for the device. Helpers add configured
 * networks with per-scene settings, fake connections and scans by setting shadow state and sending
 * the matching broadcast, and read the service's state back by a Messenger round trip. The
 * DeviceWifi shadow keeps each configuration's status in step with enable and disable calls and
 * counts scans, so tests can see the service's decisions in the list and in scan counts. Every
 * step ends with idle(), because the service reacts on the main looper.
 */
package net.dranotra.android.wifi_configuration;

import static net.dranotra.android.wifi_configuration.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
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
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** The auto-switcher service's jobs, each run as the app runs them with Robolectric as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SwitcherServiceTest.DeviceWifi.class, RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class,
		RealTabs.RealTabActivity.class, RealTabs.RealActivityGroup.class, RealTabs.NoSdkSandbox.class})
public class SwitcherServiceTest {
	/** The device: a configured network's status follows its enabling and disabling, as Android keeps it; scans are counted. */
	@Implements(WifiManager.class)
	public static class DeviceWifi extends ShadowWifiManager {
		/**
		 * Package-visible so scans() can read it through a cast of shadowOf(wm).
		 */
		int scans;

		@Implementation
		protected boolean startScan() {
			scans++;
			return super.startScan();
		}

		@Implementation
		protected boolean enableNetwork(int netId, boolean attemptConnect) {
			// Sets the status before delegating, so the scenes screen reads "Enabled" or
			// "Disabled" from the configuration itself and not only from the shadow's enabled set.
			getWifiConfiguration(netId).status = WifiConfiguration.Status.ENABLED;
			return super.enableNetwork(netId, attemptConnect);
		}

		@Implementation
		protected boolean disableNetwork(int netId) {
			getWifiConfiguration(netId).status = WifiConfiguration.Status.DISABLED;
			return super.disableNetwork(netId);
		}
	}

	private final Host host = new Host();
	// The app comes from the Host instance, so the service and the tests share one Application and
	// its preference files.
	private final Application app = host.app;
	private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	private ActivityController<SwitcherActivity> scenes;
	// Written only by the reply handler in send(); holds the last state the service reported.
	private int state;

	@After
	public void stop() {
		// Ends the scenes screen if a test opened one, and the service the Host made if one
		// exists.
		if (scenes != null) scenes.pause().stop().destroy();
		if (host.service != null) host.service.onDestroy();
	}

	private static void idle() {
		// Runs every main-looper task that is due now; delayed tasks wait until time moves on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Creates the service as the start runner does and lets it run its start-up messages. */
	private void start() {
		host.service();
		idle();
	}

	private WifiConfigurationActivity mainScreen() {
		host.service();
		// Same order as scenesScreen(): prepare the service, set up the activity, run the services
		// it started, then idle.
		WifiConfigurationActivity main = Robolectric.setupActivity(WifiConfigurationActivity.class);
		host.startServices();
		idle();
		return main;
	}

	private SwitcherActivity scenesScreen() {
		host.service();
		scenes = Robolectric.buildActivity(SwitcherActivity.class).setup();
		host.startServices();
		idle();
		return scenes.get();
	}

	/** Asks the service for its state through its Messenger, as the screens do. */
	private int state() throws Exception {
		// Correct only because send() idles after sending: both the request and the reply are
		// handled on the main looper during that idle, so the field is set before it is read.
		send(SwitcherService.MESSAGE_ID_GET_SERVICE_STATE);
		return state;
	}

	private void send(int what) throws Exception {
		Message msg = Message.obtain(null, what, -1, 0);
		// The reply handler runs on the main looper and keeps arg1 only for state replies; other
		// replies are ignored.
		msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message reply) {
				if (reply.what == SwitcherService.MESSAGE_ID_GET_SERVICE_STATE) state = reply.arg1;
			}
		});
		// Binds straight to the service's binder rather than going through bindService, so a
		// message reaches it without connection callbacks.
		new Messenger(host.service().onBind(null)).send(msg);
		idle();
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 is the notification these tests check. It reads null once the service is off or
		// notifications are turned off.
		return shadowOf(nm).getNotification(1);
	}

	private String text(String key) {
		return notification().extras.getCharSequence(key).toString();
	}

	/** A configured network, enabled, with its settings in the given scene ("cn" is the default one). */
	private int network(String scene, String ssid, Object... settings) {
		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = "\"" + ssid + "\"";
		int id = wm.addNetwork(wc);
		// Enabling goes through DeviceWifi, so the configuration's status is also ENABLED.
		wm.enableNetwork(id, false);
		SharedPreferences.Editor editor = prefs(scene + "_" + ssid).edit();
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1] instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			else editor.putString((String) settings[i], settings[i + 1].toString());
		}
		editor.commit();
		return id;
	}

	private boolean enabled(int id) {
		return shadowOf(wm).isNetworkEnabled(id);
	}

	/** The device joins (or, with a null SSID, leaves) a network and says so by broadcast. */
	private void connect(String ssid, int id, int rssi) {
		WifiInfo wi = ShadowWifiInfo.newInstance();
		// A null SSID leaves the WifiInfo blank and reports DISCONNECTED with isConnected false,
		// which is how the service learns the network was left.
		if (ssid != null) {
			shadowOf(wi).setSSID(ssid);
			shadowOf(wi).setBSSID("02:00:00:00:00:01");
			shadowOf(wi).setNetworkId(id);
			shadowOf(wi).setRssi(rssi);
		}
		shadowOf(wm).setConnectionInfo(wi);
		NetworkInfo.DetailedState st = ssid != null ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(st, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null));
		// The service only reacts to the broadcast; setting the shadows alone would go unnoticed.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/** The device reports a scan with these SSID/level pairs. */
	private void scan(Object... results) {
		List<ScanResult> list = new ArrayList<>();
		for (int i = 0; i < results.length; i += 2) {
			ScanResult sr = new ScanResult();
			sr.SSID = (String) results[i];
			// i steps 0, 2, 4, so each result gets its own BSSID ending in 0, 2 or 4.
			sr.BSSID = "02:00:00:00:01:0" + i;
			sr.level = (Integer) results[i + 1];
			list.add(sr);
		}
		shadowOf(wm).setScanResults(list);
		// Replaces all earlier scan results, so each call describes the whole set of networks in
		// range.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
	}

	private int scans() {
		return ((DeviceWifi) shadowOf(wm)).scans;
	}

	/** Lets the service's one-second timer run until the condition holds or five seconds pass. */
	private interface Condition {
		boolean holds();
	}

	private void waitFor(Condition condition) throws Exception {
		// Waits in real time with 50 ms sleeps, idling after each so the service's timer work can
		// run. When 5000 ms pass it returns without failing, so callers assert the condition
		// again.
		for (long end = System.currentTimeMillis() + 5000; !condition.holds() && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			idle();
		}
	}

	/** SSID and status of each configured network, in the order the scenes screen lists them. */
	private List<String> rows(SwitcherActivity screen) {
		ListView list = (ListView) screen.getTabHost().getCurrentView().findViewById(R.id.listView1);
		List<String> rows = new ArrayList<>();
		// Bounded by the configured-network count, so only configured rows are read and
		// scan-result rows below them are skipped.
		for (int i = 0; i < wm.getConfiguredNetworks().size(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.switcher_list_item_text1)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.switcher_list_item_text2)).getText());
		}
		return rows;
	}

	/** Types a value into a settings row's text dialog and presses OK. */
	private static void edit(PreferenceActivity screen, String key, String value) {
		// The value goes into the preference's own EditText and is saved by the dialog's OK
		// button, as a user's edit would be.
		tap(screen, key);
		((EditTextPreference) screen.findPreference(key)).getEditText().setText(value);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Job 1: the main screen's switcher row and the scenes screen's menu toggle the service; its state is stored and restored. */
	@Test
	public void switcherRowAndMenuToggleTheStoredState() throws Exception {
		// home is disabled before the service runs; turning the service off is expected to enable
		// it again.
		int home = network("cn", "home");
		wm.disableNetwork(home);
		WifiConfigurationActivity main = mainScreen();
		assertNotNull(notification());

		// The switcher row toggles the running service off, stores "inactive" and removes the
		// notification.
		main.findViewById(R.id.main_view_sw_onoff).performClick();
		idle();
		assertEquals(app.getString(R.string.service_toast_service_off), ShadowToast.getTextOfLatestToast());
		assertEquals("inactive", prefs("internal").getString("service_state", null));
		assertTrue(enabled(home));
		assertNull(notification());

		// Created again, as after Android ended it, the service restores the stored state.
		host.service.onDestroy();
		host.service = null;
		SwitcherActivity screen = scenesScreen();
		assertEquals(SwitcherService.SERVICE_STATE_SW_INACTIVE, state());
		shadowOf((Activity) screen).clickMenuItem(1);
		idle();
		assertEquals(app.getString(R.string.service_toast_service_on), ShadowToast.getTextOfLatestToast());
		assertEquals("active", prefs("internal").getString("service_state", null));
		assertEquals(SwitcherService.SERVICE_STATE_SW_ACTIVE, state());
		assertNotNull(notification());
	}

	/** Job 2: the ongoing notification names the scene and the network; it goes with the service. */
	@Test
	public void statusNotificationShowsSceneAndNetwork() throws Exception {
		// The connection exists before start(), so the first notification already names "home" and
		// the default scene.
		connect("home", network("cn", "home"), -50);
		start();
		String scene = app.getString(R.string.activity_sw_tab_title_default);
		assertEquals(app.getString(R.string.service_notification_connected_title_fmt, scene), text(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.service_notification_connected_text_fmt, "home"), text(Notification.EXTRA_TEXT));
		// The notification is ongoing, so it stays while the service runs.
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		connect(null, -1, 0);
		assertEquals(app.getString(R.string.service_notification_notconnected_title_fmt, scene), text(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.service_notification_notconnected_text), text(Notification.EXTRA_TEXT));

		// Toggling through the Messenger, as the screens do, takes the notification away with the
		// service.
		send(SwitcherService.MESSAGE_ID_TOGGLE_SERVICE_STATE_AUTO_SWITCHER);
		assertNull(notification());
	}

	/** Job 3: scan results leave the best network that may connect enabled and disable the less preferred ones. */
	@Test
	public void scanResultsKeepTheBestNetworkEnabled() throws Exception {
		// a is preferred (priority 1) but may only connect above -70 dBm after 1 s; b and c have
		// no connect rule.
		int a = network("cn", "a", "priority", 1, "connect_act", true, "connect_level", -70, "connect_delay", 1);
		int b = network("cn", "b", "priority", 2);
		int c = network("cn", "c", "priority", 3);
		SwitcherActivity screen = scenesScreen();
		// At -80 dBm a is too weak, so b, the best of the rest, stays enabled. c is disabled even
		// though it is the strongest, because it has the lowest priority.
		scan("a", -80, "b", -60, "c", -50);
		assertEquals(Arrays.asList("a | Disabled", "b | Enabled", "c | Disabled"), rows(screen));

		// Strong enough now, "a" may connect once it has stayed so for its connect delay.
		scan("a", -60, "b", -60, "c", -50);
		assertFalse(enabled(a));
		// A real sleep of 1100 ms takes the wait past a's 1 s connect delay before the next scan.
		Thread.sleep(1100);
		scan("a", -60, "b", -60, "c", -50);
		assertTrue(enabled(a));
		assertFalse(enabled(b));
		assertFalse(enabled(c));
		assertEquals(Arrays.asList("a | Enabled", "b | Disabled", "c | Disabled"), rows(screen));
	}

	/** Job 4: a signal under the disconnect level for the disconnect delay disables the network, reconnects and scans. */
	@Test
	public void weakSignalDisconnectsAfterTheDelay() throws Exception {
		// home disconnects below -80 dBm after 1 s. Connected at -85, it is weak from the start.
		int home = network("cn", "home", "disconnect_act", true, "disconnect_level", -80, "disconnect_delay", 1);
		network("cn", "office");
		connect("home", home, -85);
		start();
		// The count is taken after start-up, so only scans caused by the disconnect are counted.
		int scans = scans();
		assertTrue(enabled(home));
		// The service's own timer must notice the weak signal, so the test polls rather than
		// sending a broadcast.
		waitFor(() -> !enabled(home));
		assertFalse(enabled(home));
		// Once home is disabled the shadow reports the device on office, the other enabled
		// network.
		assertEquals("\"office\"", wm.getConnectionInfo().getSSID());
		assertTrue(scans() > scans);
	}

	/** Job 5: choosing a scene's tab makes the service switch by that scene's settings and name it. */
	@Test
	public void switchingSceneReloadsItsSettings() throws Exception {
		// The Office scene reverses the priorities: a has 1 by default and 2 in Office, b has 2
		// and 1.
		prefs("internal").edit().putString("cn00000002", "Office").commit();
		int a = network("cn", "a", "priority", 1);
		int b = network("cn", "b", "priority", 2);
		prefs("cn00000002_a").edit().putString("priority", "2").commit();
		prefs("cn00000002_b").edit().putString("priority", "1").commit();
		SwitcherActivity screen = scenesScreen();
		scan("a", -60, "b", -60);
		assertTrue(enabled(a));
		assertFalse(enabled(b));

		// Tab 1 is Office. Choosing it makes the service reload that scene's settings and apply
		// them at once: b is enabled and a disabled.
		screen.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		idle();
		assertFalse(enabled(a));
		assertTrue(enabled(b));
		// Nothing is connected, so the "not connected" title is expected, now with the scene name
		// "Office".
		assertEquals(app.getString(R.string.service_notification_notconnected_title_fmt, "Office"), text(Notification.EXTRA_TITLE));
	}

	/** Job 6: a network's settings changed from the scenes screen take effect on return; a chosen vibration plays. */
	@Test
	public void networkSettingsTakeEffectOnReturn() throws Exception {
		// a at priority 1 wins the first scan, so b starts out disabled.
		int a = network("cn", "a", "priority", 1);
		int b = network("cn", "b", "priority", 2);
		SwitcherActivity screen = scenesScreen();
		scan("a", -60, "b", -60);
		assertFalse(enabled(b));

		ListView list = (ListView) screen.getTabHost().getCurrentView().findViewById(R.id.listView1);
		// Row 1 is b. The first item of its context menu opens its settings for a result.
		list.getChildAt(1).performLongClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.activity_sw_popup_preference), ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle());
		shadowOf(menu).clickOnItem(0);
		idle();
		ShadowActivity.IntentForResult request = shadowOf((Activity) screen).getNextStartedActivityForResult();
		SwitcherIndividualPreference settings = Robolectric.buildActivity(SwitcherIndividualPreference.class, request.intent).setup().get();
		// Priority 0 now places b ahead of a's 1.
		edit(settings, "priority", "0");
		tap(settings, "connect_vibration_act");
		tap(settings, "connect_vibration_type");
		// Picking a vibration type plays it at once; item 4's pattern is {0, 400, 100, 400}.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		idle();
		assertArrayEquals(new long[] {0, 400, 100, 400}, shadowOf(vibrator).getPattern());

		settings.finish();
		// The settings screen's own result code and intent are passed back, so the scenes screen
		// reloads only if that screen reported a change.
		shadowOf((Activity) screen).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		idle();
		assertTrue(enabled(b));
		assertFalse(enabled(a));
	}

	/** Job 7: joining a configured network toasts and vibrates its connect pattern; leaving, its disconnect pattern. */
	@Test
	public void joiningAndLeavingToastAndVibrate() throws Exception {
		// Vibration types "12" on connect and "23" on disconnect; the patterns below are the ones
		// each is expected to play.
		int home = network("cn", "home", "connect_vibration_act", true, "connect_vibration_type", "12",
				"disconnect_vibration_act", true, "disconnect_vibration_type", "23");
		start();
		connect("home", home, -50);
		assertEquals(app.getString(R.string.service_toast_ok_connected_fmt, "home"), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new long[] {0, 100, 100, 100}, shadowOf(vibrator).getPattern());

		connect(null, -1, 0);
		assertEquals(app.getString(R.string.service_toast_ok_disconnected_fmt, "home"), ShadowToast.getTextOfLatestToast());
		// Leaving is reported under the network just left, "home", even though the new WifiInfo is
		// blank.
		assertArrayEquals(new long[] {0, 400, 100, 400, 100, 400}, shadowOf(vibrator).getPattern());
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	// Carries the EXTRA_WIFI_STATE value that a real Wi-Fi state broadcast has.
	private static Intent wifiState(int wifiState) {
		return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, wifiState);
	}

	/** Job 8: screen off turns the service and Wi-Fi off, at once or by alarm after the delay; screen on brings them back. */
	@Test
	public void screenOffDeactivatesAndScreenOnRestores() throws Exception {
		// A delay of "0" means screen off acts at once, and screen_off_deactivate_wifi also turns
		// Wi-Fi off.
		prefs("common").edit().putString("screen_off_delay", "0").putBoolean("screen_off_deactivate_wifi", true).commit();
		start();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(SwitcherService.SERVICE_STATE_SW_INACTIVE, state());
		assertFalse(wm.isWifiEnabled());
		// After Wi-Fi reports disabled, the stored state still reads "active", so the screen-off
		// pause does not count as the user turning the service off.
		broadcast(wifiState(WifiManager.WIFI_STATE_DISABLED));
		assertEquals("active", prefs("internal").getString("service_state", null));

		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(SwitcherService.SERVICE_STATE_SW_ACTIVE, state());
		assertTrue(wm.isWifiEnabled());
		broadcast(wifiState(WifiManager.WIFI_STATE_ENABLED));

		// The new delay only takes effect after the reload message; without it the service would
		// keep the 0 s delay and act at once.
		prefs("common").edit().putString("screen_off_delay", "30").commit();
		send(SwitcherService.MESSAGE_ID_RELOAD_COMMON_PREFERENCES);
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(SwitcherService.SERVICE_STATE_SW_ACTIVE, state());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		// The alarm is set 30000 ms ahead on the elapsed-realtime clock.
		assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.getTriggerAtMs());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		shadowOf(am).fireAlarm(alarm);
		// The fired alarm's work goes through a service start, which has to be run by hand before
		// idling.
		host.startServices();
		idle();
		assertEquals(SwitcherService.SERVICE_STATE_SW_INACTIVE, state());
		assertFalse(wm.isWifiEnabled());
	}

	/** Job 8: on AC power, with its setting on, screen off deactivates nothing; on USB with its setting off, it does. */
	@Test
	public void pluggedInPowerKeepsTheServiceOn() throws Exception {
		// No AC setting is stored, so AC power falls back to the default, which keeps the service
		// on; USB is explicitly set not to.
		prefs("common").edit().putString("screen_off_delay", "0").putBoolean("screen_off_usb_plugged", false).commit();
		// The battery state is a sticky broadcast, so the service reads the plugged type when the
		// screen goes off.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		start();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(SwitcherService.SERVICE_STATE_SW_ACTIVE, state());

		// The screen comes on before the power source changes, so the next screen-off is judged
		// afresh.
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals(SwitcherService.SERVICE_STATE_SW_INACTIVE, state());
	}

	/** BOOT_COMPLETED, as the device sends it, with the given start-up setting and stored state. */
	private Intent boot(String setting, String stored) {
		prefs("common").edit().putString("boot_completed_activate_service", setting).commit();
		prefs("internal").edit().putString("service_state", stored).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		return shadowOf(app).getNextStartedService();
	}

	/** Job 9: at boot the receiver starts the service for "restore" unless stored off, and for "activate"; never for "deactivate". */
	@Test
	public void bootStartsTheServiceAsSet() throws Exception {
		assertNull(boot("restore", "inactive"));
		// "deactivate" overrides a stored "active" and stores "inactive".
		assertNull(boot("deactivate", "active"));
		assertEquals("inactive", prefs("internal").getString("service_state", null));

		// "activate" starts the service and also stores "active", even when "inactive" was stored.
		assertEquals(SwitcherService.class.getName(), boot("activate", "inactive").getComponent().getClassName());
		assertEquals("active", prefs("internal").getString("service_state", null));
		// The boot only queued the start; running it and idling lets the new service report
		// ACTIVE.
		host.startServices();
		idle();
		assertEquals(SwitcherService.SERVICE_STATE_SW_ACTIVE, state());

		assertNotNull(boot("restore", "active"));
		// With "restore", an empty stored state also starts the service, just as "active" does.
		assertNotNull(boot("restore", ""));
	}

	/** Job 10: settings changed from the main screen reach the service on return: no notification, a scan every second. */
	@Test
	public void commonSettingsTakeEffectOnReturnToTheMainScreen() throws Exception {
		WifiConfigurationActivity main = mainScreen();
		// The settings row opens the common settings for a result, which is how changes get back
		// to the service.
		main.findViewById(R.id.main_view_sw_settings).performClick();
		idle();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		SwitcherCommonPreference settings = Robolectric.buildActivity(SwitcherCommonPreference.class, request.intent).setup().get();
		// Tapping notify_status turns it off; the notification still shows until the result comes
		// back.
		tap(settings, "notify_status");
		// A not-connected search interval of 1 second means a scan at every timer tick.
		edit(settings, "search_interval_notconnected", "1");
		settings.finish();
		assertNotNull(notification());

		// The main screen passes the result on to the service, which drops its notification and
		// reads the new interval.
		shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		idle();
		assertNull(notification());
		// Not connected, the service now scans at every tick of its one-second timer, not every third.
		int scans = scans();
		waitFor(() -> scans() >= scans + 3);
		assertTrue(scans() >= scans + 3);
	}
}
