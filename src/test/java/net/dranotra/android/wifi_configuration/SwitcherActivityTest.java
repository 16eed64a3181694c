/*
 * Robolectric tests that drive the scenes screen, SwitcherActivity, against a device built in
 * device(). That device has three configured networks, a connection to "home", two access points
 * in range, and an "internal" preferences file that already names a second scene, "Office". Each
 * test opens the screen through open(), which prepares the service through Host before the
 * activity is built and starts queued services after it. The tests then read tab titles and list
 * rows by rendering the adapters' views, and answer context menus and dialogs through
 * ShadowAlertDialog. The asserted strings pin down the exact text the screen shows for states,
 * rows and the notification title.
 */
package net.dranotra.android.wifi_configuration;

import static net.dranotra.android.wifi_configuration.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The tab widgets run with the RealTabs shadows in place of Robolectric's defaults; the tab titles
 * and current views read below depend on them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.RealTabActivity.class,
		RealTabs.RealActivityGroup.class, RealTabs.NoSdkSandbox.class})
public class SwitcherActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	// The tests read this file's keys "service_state", "cncur", "cnlast" and the scene-name keys
	// such as "cn00000002", so its contents drive and record which scenes exist and which is
	// current.
	private final SharedPreferences internal = app.getSharedPreferences("internal", 0);
	// open() calls service() on this before the activity is built and startServices() after setup,
	// so the screen finds the service prepared.
	private final Host host = new Host();
	// Kept so close() can end the activity; it stays null until open() runs.
	private ActivityController<SwitcherActivity> controller;
	private SwitcherActivity screen;
	// Network ids handed out by the shadow WifiManager; the tests compare them with what the
	// shadow later reports as enabled or connected.
	private int home;
	private int cafe;

	/** The device: three configured networks, connected to "home", two access points in range; the switcher off. */
	@Before
	public void device() {
		// Wi-Fi starts on; the first test turns it off to reach the empty-list text.
		wm.setWifiEnabled(true);
		// "cafe" is added DISABLED and its id is kept because the enable-network test expects it
		// to be the network enabled last.
		cafe = addNetwork("cafe", WifiConfiguration.Status.DISABLED);
		addNetwork("alpha", WifiConfiguration.Status.ENABLED);
		home = addNetwork("home", WifiConfiguration.Status.ENABLED);
		// The connection info feeds the state line, which the first test expects to read "Wi-Fi:
		// COMPLETED" and "Signal: -50 dBm, link speed: 72 Mbps".
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setSSID("home");
		// The network id ties the connection to the "home" configuration, which is why that row
		// reads "Connected" instead of "Enabled".
		shadowOf(wi).setNetworkId(home);
		shadowOf(wi).setRssi(-50);
		shadowOf(wi).setLinkSpeed(72);
		shadowOf(wi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wm).setConnectionInfo(wi);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Both access points appear after the configured networks; "near" at -40 dBm is listed
		// before "far" at -80 dBm.
		shadowOf(wm).setScanResults(new ArrayList<>(Arrays.asList(
				ShadowScanResult.newInstance("far", "00:00:00:00:00:01", "", -80, 2412),
				ShadowScanResult.newInstance("near", "00:00:00:00:00:02", "", -40, 5180))));
		// "inactive" makes the state line start "Service: OFF". The "Office" entry adds a second
		// tab with key cn00000002, and cnlast of 2 makes the next added scene "Scene 3" with key
		// cn00000003.
		internal.edit().putString("service_state", "inactive").putString("cn00000002", "Office").putInt("cnlast", 2).commit();
	}

	/** Leaves the screen as the user would, which stops its refresh timer. */
	@After
	public void close() {
		// A test that fails before open() leaves controller null, so there is nothing to tear
		// down.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	// Wraps the SSID in double quotes as WifiConfiguration stores it; the screen shows it without
	// them, as in "home". Returns the id the shadow assigns.
	private int addNetwork(String ssid, int status) {
		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = "\"" + ssid + "\"";
		wc.status = status;
		return wm.addNetwork(wc);
	}

	// The order matters: the service is prepared first, the activity is set up (create, start,
	// resume), any services it started are run, and idle() lets posted messages finish before the
	// caller asserts.
	private SwitcherActivity open(Intent intent) {
		host.service();
		controller = Robolectric.buildActivity(SwitcherActivity.class, intent).setup();
		screen = controller.get();
		host.startServices();
		idle();
		return screen;
	}

	private TabHost tabs() {
		return screen.getTabHost();
	}

	// Each tab indicator carries its title in R.id.viewTabWidgetText; the titles come back in
	// widget order, with the add tab last.
	private List<String> tabTitles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs().getTabWidget().getTabCount(); i++) {
			titles.add(((TextView) tabs().getTabWidget().getChildTabViewAt(i).findViewById(R.id.viewTabWidgetText)).getText().toString());
		}
		return titles;
	}

	// Clicking the indicator switches tabs as a user tap would, and the screen's tab-change
	// handling runs during idle().
	private void chooseTab(int index) {
		tabs().getTabWidget().getChildTabViewAt(index).performClick();
		idle();
	}

	// Looks the list up in whichever tab is current, so the result changes after chooseTab().
	private ListView list() {
		return (ListView) tabs().getCurrentView().findViewById(R.id.listView1);
	}

	/** The three lines of each row of the current tab's list. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListView list = list();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row for every position,
			// so rows off screen are read as well.
			View row = list.getAdapter().getView(i, null, list);
			// Each entry is "name | status | details", as in "home | Connected | Priority 100,
			// ...".
			rows.add(text(row, R.id.switcher_list_item_text1) + " | " + text(row, R.id.switcher_list_item_text2) + " | " + text(row, R.id.switcher_list_item_text3));
		}
		return rows;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses a view and picks an item of the context menu that opens. */
	private void contextMenu(View view, String item) {
		view.performLongClick();
		idle();
		// Robolectric shows the context menu as an AlertDialog whose list adapter holds the
		// MenuItems.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			items.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
		}
		// The item is found by title. An unknown title gives index -1, so the test fails at the
		// click rather than picking the wrong item.
		shadowOf(menu).clickOnItem(items.indexOf(item));
		idle();
	}

	/** Answers the dialog that is showing: types the text, if any, and presses its positive button. */
	private void confirm(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is cast to EditText, so a non-null text is only for the name
		// dialogs; null fits plain yes/no dialogs such as the remove confirmation.
		if (text != null) {
			((EditText) shadowOf(dialog).getView()).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Job 2: the scenes as tabs, the current scene's networks and access points, the state line and the menu. */
	@Test
	public void scenesScreenListsNetworksOfTheCurrentScene() {
		// Only the default scene's files, named "cn_" plus the SSID, get settings here. The Office
		// scene's rows later show plain defaults.
		app.getSharedPreferences("cn_cafe", 0).edit().putString("priority", "50").commit();
		// With "22" as its disconnect vibration type, the alpha row is expected to end with
		// "Vibrate on disconnect: Long, twice". Its connect type is unset and the row reads
		// "Short, once".
		app.getSharedPreferences("cn_alpha", 0).edit().putBoolean("connect_act", true).putString("connect_level", "-70")
				.putString("connect_delay", "5").putBoolean("connect_vibration_act", true)
				.putBoolean("disconnect_vibration_act", true).putString("disconnect_vibration_type", "22").commit();
		// home sets disconnect_act without a level or delay, so its row shows the defaults "-87
		// dBm after 0 s".
		app.getSharedPreferences("cn_home", 0).edit().putBoolean("hidden_ssid", true).putBoolean("connect_act", true)
				.putBoolean("disconnect_act", true).commit();
		open(new Intent(app, SwitcherActivity.class));

		// Scenes appear in key order after the default one, and the "+ Add" tab always comes last.
		assertEquals(Arrays.asList(screen.getString(R.string.activity_sw_tab_title_default), "Office", "+ Add"), tabTitles());
		// No "cncur" is stored yet, so the screen opens on the default scene, tagged "cn".
		assertEquals("cn", tabs().getCurrentTabTag());
		assertEquals("Service: OFF, Wi-Fi: COMPLETED\nSignal: -50 dBm, link speed: 72 Mbps",
				((TextView) screen.findViewById(R.id.switcher_text1)).getText().toString());
		// cafe's priority 50 puts it ahead of the two networks at the default 100. The access
		// points follow the configured networks.
		assertEquals(Arrays.asList(
				"cafe | Disabled | Priority 50, no connect action, no disconnect action",
				"alpha | Enabled | Priority 100, connect above -70 dBm after 5 s, no disconnect action\nVibrate on connect: Short, once, Vibrate on disconnect: Long, twice",
				"home | Connected | Priority 100, hidden SSID, no connect action, disconnect below -87 dBm after 0 s",
				"near | (00:00:00:00:00:02) | 5180 MHz, -40 dBm",
				"far | (00:00:00:00:00:01) | 2412 MHz, -80 dBm"), rows());

		// Another scene keeps its own settings: there every network has the defaults.
		chooseTab(1);
		assertEquals("alpha | Enabled | Priority 100, no connect action, no disconnect action", rows().get(0));

		ShadowActivity shadow = shadowOf((Activity) screen);
		// The menu ids, as these asserts pin them: 4 scans, 1 toggles the service, 2 opens the
		// common settings for a result, 3 opens the system Wi-Fi settings, 5 shows help, and 0
		// opens the main screen and finishes this one.
		shadow.clickMenuItem(4);
		assertEquals("Scanning for networks…", ShadowToast.getTextOfLatestToast());
		wm.setWifiEnabled(false);
		// The screen only notices Wi-Fi going off through this broadcast; changing the shadow
		// alone would leave the list shown.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle();
		TextView empty = (TextView) tabs().getCurrentView().findViewById(R.id.textViewEmpty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, list().getVisibility());
		assertEquals("Wi-Fi is disabled.", empty.getText().toString());

		// With Wi-Fi off, the scan item only toasts an error.
		shadow.clickMenuItem(4);
		assertEquals("Cannot scan: Wi-Fi is disabled.", ShadowToast.getTextOfLatestToast());
		// The toggle goes ON and then OFF again. Wi-Fi is still off, so the state line reads
		// "Wi-Fi: OFF".
		shadow.clickMenuItem(1);
		idle();
		assertTrue(((TextView) screen.findViewById(R.id.switcher_text1)).getText().toString().startsWith("Service: ON, Wi-Fi: OFF"));
		shadow.clickMenuItem(1);
		idle();
		assertTrue(((TextView) screen.findViewById(R.id.switcher_text1)).getText().toString().startsWith("Service: OFF"));
		shadow.clickMenuItem(2);
		assertEquals(SwitcherCommonPreference.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadow.clickMenuItem(3);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadow.getNextStartedActivity().getAction());
		shadow.clickMenuItem(5);
		assertEquals(screen.getString(R.string.dialog_common_title_help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadow.clickMenuItem(0);
		assertEquals(WifiConfigurationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		// Going to the main screen finishes this one rather than stacking it.
		assertTrue(screen.isFinishing());
	}

	/** The chosen scene: its tab, the stored current key, the service's scene and the list's settings. */
	private void assertScene(String key, String title, String homeRow) {
		assertEquals(key, tabs().getCurrentTabTag());
		assertEquals(key, internal.getString("cncur", null));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(screen.getString(R.string.service_notification_connected_title_fmt, title),
				shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The row list is the failure message, so a mismatch shows what was actually listed.
		assertTrue(rows().toString(), rows().stream().anyMatch(row -> row.startsWith(homeRow)));
	}

	/** Job 3: add, rename, remove, shortcut and choice of scenes through the add tab and the tabs' menus; the chosen scene stays chosen. */
	@Test
	public void scenesAreEditedFromTheirTabs() {
		// Priority 7 in the Office scene's home file sets its rows apart from the default scene,
		// where home has priority 100.
		app.getSharedPreferences("cn00000002_home", 0).edit().putString("priority", "7").commit();
		open(new Intent(app, SwitcherActivity.class));
		// Turns the service on so the notification that assertScene reads exists.
		shadowOf((Activity) screen).clickMenuItem(1);
		idle();
		// Office becomes the current scene before any editing, so the tests can check that adding
		// and renaming leave it current.
		chooseTab(1);

		chooseTab(2);
		// The add tab's text only reacts to a long press here. The dialog is prefilled from cnlast
		// + 1, that is 2 + 1 = 3.
		tabs().getCurrentView().findViewById(R.id.textViewAdd).performLongClick();
		idle();
		assertEquals("Scene 3", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		confirm("Travel");
		// The new scene is stored under the next numbered key, cnlast is bumped, and its tab goes
		// in before "+ Add".
		assertEquals("Travel", internal.getString("cn00000003", null));
		assertEquals(3, internal.getInt("cnlast", 0));
		assertEquals("Travel", tabTitles().get(2));
		assertEquals("+ Add", tabTitles().get(3));
		assertScene("cn00000002", "Office", "home | Connected | Priority 7,");

		// Index 2 is now "Travel"; a rename only rewrites the stored name under the same key.
		contextMenu(tabs().getTabWidget().getChildTabViewAt(2), "Rename scene");
		confirm("Trip");
		assertEquals("Trip", internal.getString("cn00000003", null));
		assertEquals("Trip", tabTitles().get(2));
		assertScene("cn00000002", "Office", "home | Connected | Priority 7,");

		// Removing the chosen scene falls back to the default one.
		contextMenu(tabs().getTabWidget().getChildTabViewAt(1), "Remove scene");
		assertEquals("Remove the scene \"Office\"?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm(null);
		assertFalse(internal.contains("cn00000002"));
		assertEquals(3, tabTitles().size());
		assertScene("cn", screen.getString(R.string.activity_sw_tab_title_default), "home | Connected | Priority 100,");

		// After the removal, "Trip" sits at index 1. The shortcut goes out as the launcher's
		// install broadcast, with an intent back to this screen that carries the scene key in the
		// "key" extra.
		contextMenu(tabs().getTabWidget().getChildTabViewAt(1), "Add shortcut to home screen");
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent installer = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", installer.getAction());
		assertEquals("Trip", installer.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = installer.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(SwitcherActivity.class.getName(), shortcut.getComponent().getClassName());
		assertEquals("cn00000003", shortcut.getStringExtra("key"));

		// The default scene cannot be removed: its menu item is disabled.
		tabs().getTabWidget().getChildTabViewAt(0).performLongClick();
		idle();
		// The default tab's context menu keeps "Remove scene" at position 2 but disabled, so
		// contextMenu() is not used here.
		MenuItem remove = (MenuItem) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(2);
		assertEquals("Remove scene", remove.getTitle().toString());
		assertFalse(remove.isEnabled());

		// Choosing a tab stores its key as the current scene at once.
		chooseTab(1);
		assertEquals("cn00000003", internal.getString("cncur", null));
	}

	/** Job 3: the main screen's scene dialog opens this screen on the chosen scene, which becomes the current one. */
	@Test
	public void mainScreensSceneDialogOpensTheChosenScene() {
		// The main screen needs the prepared service before it is set up.
		host.service();
		WifiConfigurationActivity main = Robolectric.setupActivity(WifiConfigurationActivity.class);
		idle();
		main.findViewById(R.id.main_view_sw_scene).performClick();
		idle();
		AlertDialog scenes = ShadowAlertDialog.getLatestAlertDialog();
		// Entry 1 of the main screen's scene list is "Office". Entry 0 is presumed to be the
		// default scene.
		assertEquals("Office", scenes.getListView().getAdapter().getItem(1).toString());
		shadowOf(scenes).clickOnItem(1);
		idle();
		// The intent the main screen started is reopened here as the scenes screen, so whatever
		// extra it carries decides the opening tab.
		open(shadowOf(main).getNextStartedActivity());
		assertEquals("cn00000002", tabs().getCurrentTabTag());
		assertEquals("cn00000002", internal.getString("cncur", null));
	}

	/** Job 4: a configured network's menu opens its settings for the scene, and enables or disables it. */
	@Test
	public void networkMenuOpensSettingsAndSwitchesTheNetwork() {
		// The "key" extra opens the screen on the Office scene, which also becomes current.
		open(new Intent(app, SwitcherActivity.class).putExtra("key", "cn00000002"));
		ListView list = list();

		// list.getChildAt() reads laid-out rows, so the indexes follow the current list order;
		// here index 2 is home.
		contextMenu(list.getChildAt(2), "Network settings");
		ShadowActivity.IntentForResult settings = shadowOf((Activity) screen).getNextStartedActivityForResult();
		assertEquals(SwitcherIndividualPreference.class.getName(), settings.intent.getComponent().getClassName());
		// The settings screen gets the per-scene file name, the scene key plus "_" plus the SSID,
		// and the bare SSID.
		assertEquals("cn00000002_home", settings.intent.getStringExtra("PreferenceName"));
		assertEquals("home", settings.intent.getStringExtra("SSID"));
		// Back from the settings, the list follows them: "home" now comes first.
		app.getSharedPreferences("cn00000002_home", 0).edit().putString("priority", "1").commit();
		// Returning RESULT_OK makes the screen reread the settings and reorder the list, which
		// puts home, now at priority 1, first.
		shadowOf((Activity) screen).receiveResult(settings.intent, Activity.RESULT_OK, settings.intent);
		idle();
		assertTrue(rows().get(0).startsWith("home | Connected | Priority 1,"));

		// After the reorder, index 2 is cafe, which is still disabled, so the menu offers "Enable
		// network".
		contextMenu(list.getChildAt(2), "Enable network");
		assertEquals(cafe, (int) shadowOf(wm).getLastEnabledNetwork().first);

		// Disabling the network in use makes the device reconnect, here to the network enabled last.
		contextMenu(list.getChildAt(0), "Disable network");
		assertFalse(shadowOf(wm).isNetworkEnabled(home));
		assertEquals("\"cafe\"", wm.getConnectionInfo().getSSID());
	}
}
