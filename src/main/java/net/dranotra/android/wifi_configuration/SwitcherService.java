/*
 * Runs a background service that keeps Wi-Fi on the best-ranked configured network, reacts to
 * screen, Wi-Fi and connectivity broadcasts, and logs in to captive portals. Broadcasts, a
 * one-second Timer, an AlarmManager alarm and bound activities all become Messages on one Handler,
 * so handleMessage applies every state change one at a time. Each scan is reduced to one signal
 * level per configured network, the networks are sorted by their stored priority, and lower-ranked
 * ones are disabled while a better one is usable. A new association picks a service type and
 * stored credentials and hands them to an AsyncTask that steps through HTTP pages and reports a
 * result code back on the main thread.
 */
package net.dranotra.android.wifi_configuration;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Bound and started service. Activities talk to it through the Messenger from onBind, and the
 * deactivation alarm reaches it through onStartCommand. The Handler and the broadcast receiver
 * both run on the main thread, which also runs onCreate. The Timer thread only posts messages, so
 * the mutable fields below are touched from that one thread, apart from the AsyncTask's background
 * work, which uses only its item.
 */
public class SwitcherService extends Service{
	
	// Messenger Id
	protected static final int MESSENGER_ID_MAIN_ACTIVITY				= 0;
	/**
	 * Sender ids carried in arg1 of MESSAGE_ID_GET_SERVICE_STATE and in the "from" extra of the
	 * unbind intent. They decide which of the two reply Messenger slots is filled or cleared.
	 */
	protected static final int MESSENGER_ID_SWITCHER_ACTIVITY			= 1;
	
	// Message Id
	protected static final int MESSAGE_ID_GET_SERVICE_STATE				= 1;
	/**
	 * Internal only. It is reached through TOGGLE (arg1 1), posted by onCreate when the saved
	 * state is not inactive, and posted by the screen-on and low-memory restore paths.
	 */
	private static final int MESSAGE_ID_SET_SERVICE_STATE_AUTO_SWITCHER_ACTIVE
																		= 2;
	/**
	 * arg1 other than 0 also persists the inactive state. Screen-off deactivation sends 0, so the
	 * saved preference stays active and a restarted service still turns itself on.
	 */
	private static final int MESSAGE_ID_SET_SERVICE_STATE_AUTO_SWITCHER_INACTIVE
																		= 3;
	/**
	 * Sent by activities with replyTo set. The handler turns it into the SET message opposite to
	 * the current state.
	 */
	protected static final int MESSAGE_ID_TOGGLE_SERVICE_STATE_AUTO_SWITCHER
																		= 4;
	protected static final int MESSAGE_ID_DO_LOGIN						= 5;
	protected static final int MESSAGE_ID_DO_LOGOUT						= 6;
	
	/**
	 * Private ids below are posted only by this service's receiver, Timer, alarm path or its own
	 * handler branches.
	 */
	private static final int MESSAGE_ID_SCREEN_ON						= 7;
	private static final int MESSAGE_ID_SCREEN_OFF						= 8;
	private static final int MESSAGE_ID_TIMER_ELAPSED					= 9;
	private static final int MESSAGE_ID_DEACTIVATE_TIMER_ELAPSED		= 10;
	private static final int MESSAGE_ID_WIFI_STATE_CHANGED				= 11;
	private static final int MESSAGE_ID_WIFI_CONNECTIVITY_CHANGED		= 12;
	private static final int MESSAGE_ID_WIFI_SCAN_RESULTS_AVAILABLE		= 13;
	/**
	 * arg1 other than 0 rebuilds the configured list from scratch. arg1 0 reconciles the existing
	 * list with the current configurations.
	 */
	protected static final int MESSAGE_ID_RELOAD_CONFIGURED_NETWORKS	= 14;
	protected static final int MESSAGE_ID_RELOAD_COMMON_PREFERENCES		= 15;
	
	// Auto-Switcher Service State Id
	protected static final int SERVICE_STATE_SW_UNKNOWN					= 0;
	/**
	 * Values sent in arg1 of GET_SERVICE_STATE replies. Only ACTIVE and INACTIVE are ever sent by
	 * this class.
	 */
	protected static final int SERVICE_STATE_SW_ACTIVE					= 1;
	protected static final int SERVICE_STATE_SW_INACTIVE				= 2;
	
	// Auto-Connect State Id
	protected static final int AC_STATE_UNKNOWN							= 0;
	/**
	 * Auto-connect states are kept in mServiceAutoConnectState and pushed to the main activity in
	 * arg1. The handler sets LOGGING_*, MANUALLY, NOT_SUBJECT and UNKNOWN, and onPostExecute maps
	 * task results onto LOGGED_* and ERR_*.
	 */
	protected static final int AC_STATE_NOT_SUBJECT						= 1;
	protected static final int AC_STATE_LOGGING_IN						= 2;
	protected static final int AC_STATE_LOGGING_OUT						= 3;
	protected static final int AC_STATE_LOGGED_IN						= 4;
	protected static final int AC_STATE_LOGGED_OUT						= 5;
	protected static final int AC_STATE_MANUALLY						= 6;
	protected static final int AC_STATE_ERR_INVALID_ID_PASS				= 7;
	protected static final int AC_STATE_ERR_INVALID_WI2_ID				= 8;
	protected static final int AC_STATE_ERR_DOUBLE_LOGIN				= 9;
	protected static final int AC_STATE_ERR_DOUBLE_LOGIN_OR_INVALID_ID_PASS
																		= 10;
	protected static final int AC_STATE_ERR_UNKNOWN						= 11;
	
	// Service Handler
	private static class SwitcherServiceHandler extends Handler {
		/**
		 * The handler holds the service through a WeakReference, so queued messages and the
		 * Messenger binder do not keep a destroyed service reachable. After the service is
		 * collected, handleMessage drops every message.
		 */
		private final WeakReference<SwitcherService> mServiceReference;
		
		public SwitcherServiceHandler(SwitcherService service) {
			mServiceReference = new WeakReference<SwitcherService>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SwitcherService service = mServiceReference.get();
			if (service != null) {
				service.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Single entry point for all state changes. It is created in onCreate, so messages from the
	 * receiver, the Timer thread, the alarm path and Messenger clients are handled one at a time
	 * on the main looper.
	 */
	private Handler mSwitcherServiceHandler;
	/**
	 * Wraps mSwitcherServiceHandler. Its binder is what onBind hands to every client.
	 */
	private Messenger mSwitcherServiceMessenger;

	// Activity Messenger
	private Messenger mMainActivityMessenger;
	/**
	 * Reply targets captured from GET_SERVICE_STATE and cleared by onUnbind. The main activity
	 * receives service-state and auto-connect-state updates. The switcher activity receives screen
	 * refresh requests from updateActivityScreen and reloadScanResults.
	 */
	private Messenger mSwitcherActivityMessenger;
	
	// Screen State
	private static final int SCREEN_STATE_UNKNOWN = 0;
	/**
	 * UNKNOWN at start lets the first SCREEN_ON or SCREEN_OFF broadcast take effect. onLowMemory
	 * also returns the state to UNKNOWN after restoring.
	 */
	private static final int SCREEN_STATE_ON = 1;
	private static final int SCREEN_STATE_OFF = 2;
	
	/**
	 * Null when the alarm service is unavailable. Screen-off then never arms a deferred
	 * deactivation.
	 */
	private AlarmManager am;
	private ConnectivityManager cm;
	/**
	 * Daemon Timer posting MESSAGE_ID_TIMER_ELAPSED every second while the switcher is active and
	 * Wi-Fi is enabled. Null when stopped.
	 */
	private Timer mTimer;
	private int mScreenState;

	// Notification Manager
	private NotificationManager nm;
	/**
	 * Looked up by reflection in onCreate. startForegroundCompat and stopForegroundCompat use
	 * start/stopForeground when both were found, and fall back to setForeground plus
	 * NotificationManager otherwise.
	 */
	private Method mMethodServiceStartForeground;
	private Method mMethodServiceStopForeground;
	private Method mMethodServiceSetForeground;
	
	// Wi-Fi Manager
	private WifiManager wm;
	/**
	 * Optional WifiConfiguration members found by reflection, or null. When null, auto-join status
	 * reads as 0 and enableNetwork only calls WifiManager.enableNetwork.
	 */
	private Method mMethodWcSetAutoJoinStatus;
	private Field mFieldAutoJoinStatus;
	/**
	 * Signal level meaning "not seen": WifiInfo.INVALID_RSSI when it can be read, else -127.
	 * Levels at or below it count as invisible in canConnect, setLevel, reloadScanResults and the
	 * disconnect rule.
	 */
	private int mFieldWifiInfoInvalidRssi;
	/**
	 * Timer ticks since the last scan results. The timer branch compares it modulo the search
	 * interval to pace scans, and the scan-results branch resets it to 0.
	 */
	private int mScanIntervalCount;

	// Service States
	private boolean mServiceAutoSwitcherActive;
	/**
	 * Last value pushed to the main activity. It is also resent whenever that activity registers
	 * through GET_SERVICE_STATE.
	 */
	private int mServiceAutoConnectState;
	/**
	 * Follows WIFI_STATE broadcasts. ENABLING already counts as on and DISABLING as off.
	 */
	private boolean mWiFiActive;
	/**
	 * Unquoted SSID of the configured network last seen connected, or null. A non-null value equal
	 * to the associated SSID is what makes reloadCurrentPreferences treat a connection as already
	 * known.
	 */
	private String mWifiConnectedSSID;

	/**
	 * Set only when screen-off (directly or through the alarm) turned the switcher or Wi-Fi off.
	 * Screen-on and onLowMemory then restore only what this service turned off, and clear the
	 * flag.
	 */
	private boolean mSavedStateService;
	private boolean mSavedStateWiFi;
	
	// Network Manager
	private Method mMethodCmGetMobileDataEnabled;
	/**
	 * Hidden ConnectivityManager mobile-data accessors found by reflection. When null,
	 * getMobileDataEnabled returns false and setMobileDataEnabled does nothing.
	 */
	private Method mMethodCmSetMobileDataEnabled;
	/**
	 * Set when screen-off turned mobile data off, so only that case is undone later.
	 */
	private boolean mSavedStateMobile;
	
	// Configured Networks
	private List<SwitcherConfiguredNetwork> listConfiguredNetworks;
	/**
	 * Selects which per-network preference files are read. Its value is also the key of the
	 * configuration title in the internal preferences. Defaults to PREFERENCE_KEY_CN_DEFAULT.
	 */
	private String mPreferenceCurrentKey;
	/**
	 * Shown in the notification title. It is re-read on every configured-network reload.
	 */
	private String mPreferenceCurrentKeyTitle;
	/**
	 * Auto-connect switches, one per SSID constant below. They are read from the internal
	 * preferences on every configured-network reload and stay false until the first one.
	 */
	private boolean mPreferenceAC_DocomoWpa2;
	private boolean mPreferenceAC_DocomoWep;
	private boolean mPreferenceAC_Wi2NWpa2;
	private boolean mPreferenceAC_Wi2NNone;
	private boolean mPreferenceAC_Wi2PWpa2;
	private boolean mPreferenceAC_Wi2PNone;
	private boolean mPreferenceAC_Wi2WSNone;
	private boolean mPreferenceAC_BbmpWpa2;
	private boolean mPreferenceAC_BbmpWep;
	private boolean mPreferenceAC_UqWep;
	private boolean mPreferenceAC_7spotNone;
	private boolean mPreferenceAC_LawsonNone;
	private boolean mPreferenceAC_FamimaNone;
	private boolean mPreferenceAC_JCFWTokyoMetroNone;
	private boolean mPreferenceAC_JCFWToeiSubwayNone;
	private boolean mPreferenceAC_JCFWToeiBusNone;
	private boolean mPreferenceAC_JCFWJREastNone;
	private boolean mPreferenceAC_StarbucksNone;
	private boolean mPreferenceAC_NttEastWpa2;
	private boolean mPreferenceAC_NttEastWep;
	
	// Common Preferences
	private boolean mPreferenceNotifyStatus;
	/**
	 * Common preferences loaded by MESSAGE_ID_RELOAD_COMMON_PREFERENCES. The values assigned in
	 * onCreate apply until that message is handled.
	 */
	private boolean mPreferenceNotifyPopup;
	/**
	 * Scan pacing in Timer ticks of one second. Values are clamped to at least 0, and 0 means scan
	 * on every tick.
	 */
	private int mPreferenceSearchIntervalConnected;
	private int mPreferenceSearchIntervalNotConnected;
	private boolean mPreferenceScreenOffDeactivateService;
	private boolean mPreferenceScreenOffDeactivateWiFi;
	private boolean mPreferenceScreenOffDeactivateMobile;
	/**
	 * Screen-off delay in seconds. 0 turns items off at once; a larger value defers everything to
	 * the alarm.
	 */
	private int mPreferenceScreenOffDelay;
	/**
	 * Absolute SystemClock.elapsedRealtime target of the pending deactivation. 0 means none is
	 * pending, which makes a late alarm a no-op.
	 */
	private long mPreferenceScreenOffDelayTimeMills;
	/**
	 * When true, screen-off does nothing while the battery reports AC or wireless power. The USB
	 * flag below does the same for USB power.
	 */
	private boolean mPreferenceScreenOffAcPowerPlugged;
	private boolean mPreferenceScreenOffUSBPlugged;
	
	// Individual Preferences
	private boolean mPreferenceDisconnectAct;
	/**
	 * The disconnect rule of the connected network, copied from its SwitcherConfiguredNetwork in
	 * reloadCurrentPreferences. mPreferenceDisconnectAct is reset to false whenever no configured
	 * network is connected.
	 */
	private int mPreferenceDisconnectLevel;
	private int mPreferenceDisconnectDelay;
	/**
	 * Wall-clock millisecond time at which a weak signal may force a disconnect. 0 while no
	 * weak-signal period is running.
	 */
	private long mPreferenceDisconnectTime;
	private boolean mPreferenceDisconnectVibrationAct;
	private String mPreferenceDisconnectVibrationType;
	
	// Connectivity Notification
	private String mNotificationTitle;
	
	// Definitions / Constants
	private static final String PREFERENCE_NAME_INTERNAL							= "internal";
	/**
	 * The internal file holds the persisted switcher state, the current configuration key and its
	 * title, and the auto-connect switches.
	 */
	private static final String PREFERENCE_KEY_SERVICE_STATE_AUTO_SWITCHER			= "service_state";
	private static final String PREFERENCE_VALUE_SERVICE_STATE_ACTIVE				= "active";
	private static final String PREFERENCE_VALUE_SERVICE_STATE_INACTIVE				= "inactive";
	private static final String PREFERENCE_KEY_CN_DEFAULT							= "cn";
	private static final String PREFERENCE_KEY_CN_CURRENT							= "cncur";
	/**
	 * Per-network preference file name: current key, underscore, SSID. With key "cn" and SSID
	 * "a/b" the name is "cn_a_b", because slashes in the SSID are replaced first.
	 */
	private static final String PREFERENCE_KEY_FMT									= "%1$s_%2$s";
	private static final String PREFERENCE_KEY_AC_DOCOMO_WPA2						= "auto_connect_docomo_wpa2";
	private static final String PREFERENCE_KEY_AC_DOCOMO_WEP						= "auto_connect_docomo_wep";
	private static final String PREFERENCE_KEY_AC_WI2_N_WPA2						= "auto_connect_wi2_n_wpa2";
	private static final String PREFERENCE_KEY_AC_WI2_N_NONE						= "auto_connect_wi2_n_none";
	private static final String PREFERENCE_KEY_AC_WI2_P_WPA2						= "auto_connect_wi2_p_wpa2";
	private static final String PREFERENCE_KEY_AC_WI2_P_NONE						= "auto_connect_wi2_p_none";
	private static final String PREFERENCE_KEY_AC_WI2_WS_NONE						= "auto_connect_wi2_ws_none";
	private static final String PREFERENCE_KEY_AC_BBMP_WPA2							= "auto_connect_bbmp_wpa2";
	private static final String PREFERENCE_KEY_AC_BBMP_WEP							= "auto_connect_bbmp_wep";
	private static final String PREFERENCE_KEY_AC_UQ_WEP							= "auto_connect_uq_wep";
	private static final String PREFERENCE_KEY_AC_7SPOT_NONE						= "auto_connect_7spot_none";
	private static final String PREFERENCE_KEY_AC_LAWSON_NONE						= "auto_connect_lawson_none";
	private static final String PREFERENCE_KEY_AC_FAMIMA_NONE						= "auto_connect_famima_none";
	private static final String PREFERENCE_KEY_AC_JCFW_TOKYOMETRO_NONE				= "auto_connect_jcfw_tokyometro_none";
	private static final String PREFERENCE_KEY_AC_JCFW_TOEISUBWAY_NONE				= "auto_connect_jcfw_toeisubway_none";
	private static final String PREFERENCE_KEY_AC_JCFW_TOEIBUS_NONE					= "auto_connect_jcfw_toeibus_none";
	private static final String PREFERENCE_KEY_AC_JCFW_JREAST_NONE					= "auto_connect_jcfw_jreast_none";
	private static final String PREFERENCE_KEY_AC_STARBUCKS_NONE					= "auto_connect_starbucks_none";
	private static final String PREFERENCE_KEY_AC_NTTEAST_WPA2						= "auto_connect_ntteast_wpa2";
	private static final String PREFERENCE_KEY_AC_NTTEAST_WEP						= "auto_connect_ntteast_wep";
	/**
	 * SSIDs compared, unquoted, with the connected SSID to choose the auto-login, manual-login and
	 * logout service types.
	 */
	private static final String SSID_DOCOMO_WPA2_PSK								= "0000docomo";
	private static final String SSID_DOCOMO_WPA2_EAP								= "0001docomo";
	private static final String SSID_DOCOMO_WEP										= "docomo";
	private static final String SSID_WI2_N_WPA2_PSK									= "Wi2_club";
	private static final String SSID_WI2_N_NONE										= "Wi2";
	private static final String SSID_WI2_P_WPA2_PSK									= "Wi2premium_club";
	private static final String SSID_WI2_P_NONE										= "Wi2premium";
	private static final String SSID_WI2_WS_NONE									= "wifi_square";
	private static final String SSID_BBMP_WPA2_PSK									= "mobilepoint2";
	private static final String SSID_BBMP_WEP										= "mobilepoint";
	private static final String SSID_UQ_WEP											= "UQ_Wi-Fi";
	private static final String SSID_7SPOT_NONE										= "7SPOT";
	private static final String SSID_LAWSON_NONE									= "LAWSON_Free_Wi-Fi";
	private static final String SSID_FAMIMA_NONE									= "Famima_Wi-Fi";
	private static final String SSID_JCFW_TOKYOMETRO_NONE							= "Metro_Free_Wi-Fi";
	private static final String SSID_JCFW_TOEISUBWAY_NONE							= "Toei_Subway_Free_Wi-Fi";
	private static final String SSID_JCFW_TOEIBUS_NONE								= "Toei_Bus_Free_Wi-Fi";
	private static final String SSID_JCFW_JREAST_NONE								= "JR-EAST_FREE_Wi-Fi";
	private static final String SSID_STARBUCKS_NONE									= "at_STARBUCKS_Wi2";
	private static final String SSID_NTTEAST_WPA2_PSK								= "0000FLETS-SPOT";
	private static final String SSID_NTTEAST_WEP									= "NTT-SPOT";
	
	// Receivers
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		// Converts broadcasts into handler messages so they are processed in order with everything
		// else. Registered in onCreate without a Handler, so it runs on the main thread;
		// unregistered in onDestroy.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON))
				mSwitcherServiceHandler.sendEmptyMessage(MESSAGE_ID_SCREEN_ON);
			else if (action.equals(Intent.ACTION_SCREEN_OFF))
				mSwitcherServiceHandler.sendEmptyMessage(MESSAGE_ID_SCREEN_OFF);
			else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
				mSwitcherServiceHandler.sendEmptyMessage(MESSAGE_ID_WIFI_CONNECTIVITY_CHANGED);
			else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// UNKNOWN states are dropped. arg1 carries the WifiManager state constant to the
				// handler.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				if (wifiState != WifiManager.WIFI_STATE_UNKNOWN)
					mSwitcherServiceHandler.sendMessage(Message.obtain(null, MESSAGE_ID_WIFI_STATE_CHANGED, wifiState, 0));
			} else if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// Both network-list broadcasts request a reconcile (arg1 0), which keeps surviving
				// entries with their levels and connect-delay clocks.
				mSwitcherServiceHandler.sendMessage(Message.obtain(null, MESSAGE_ID_RELOAD_CONFIGURED_NETWORKS, 0, 0));
			} else if (mServiceAutoSwitcherActive) {
				// Scan results matter only to the switcher, so they are ignored while it is
				// inactive. Every action above is forwarded regardless of that state.
				if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					mSwitcherServiceHandler.sendEmptyMessage(MESSAGE_ID_WIFI_SCAN_RESULTS_AVAILABLE);
				}
			}
		}
	};
	
	/**
	 * One configured network with its best current scan level and its per-network preferences. It
	 * is an inner class because it reads the service's mFieldWifiInfoInvalidRssi,
	 * mPreferenceCurrentKey and scanResultsTime.
	 */
	private class SwitcherConfiguredNetwork {
		
		private int mNetworkId;
		private String mSSID;
		/**
		 * Best level from the latest filtered scan, or the invalid RSSI when the SSID was not
		 * seen.
		 */
		private int mLevel;
		
		/**
		 * Lower numbers rank first. SwitcherConfiguredNetworkComparator and reloadScanResults rely
		 * on that.
		 */
		private int mPreferencePriority;
		private boolean mPreferenceHiddenSSID;
		private boolean mPreferenceConnectAct;
		private int mPreferenceConnectLevel;
		private int mPreferenceConnectDelay;
		/**
		 * Wall-clock time after which a delayed connect is allowed. It stays 0 while the level is
		 * at or below the connect threshold; setLevel sets it and canConnect checks it.
		 */
		private long mPreferenceConnectTime;
		private boolean mPreferenceDisconnectAct;
		private int mPreferenceDisconnectLevel;
		private int mPreferenceDisconnectDelay;
		private boolean mPreferenceConnectVibrationAct;
		private String mPreferenceConnectVibrationType;
		private boolean mPreferenceDisconnectVibrationAct;
		private String mPreferenceDisconnectVibrationType;
		
		/**
		 * Reads the preference file for this SSID under the current key once, at construction.
		 * Changed preferences or a changed key only take effect when the entry is recreated by a
		 * rebuild (arg1 other than 0).
		 */
		public SwitcherConfiguredNetwork(int networkId, String SSID) {
			super();
			
			mNetworkId = networkId;
			mSSID = SSID;
			// Starts as unseen until reloadScanResults assigns a level.
			mLevel = mFieldWifiInfoInvalidRssi;
			
			SharedPreferences sp = getSharedPreferences(
					String.format(PREFERENCE_KEY_FMT, mPreferenceCurrentKey, SSID.replaceAll("/", "_")), Context.MODE_PRIVATE);
			mPreferencePriority = SwitcherIndividualPreference.getPreferenceValue_priority(sp);
			mPreferenceHiddenSSID = SwitcherIndividualPreference.getPreferenceValue_hidden_ssid(sp);
			mPreferenceConnectAct = SwitcherIndividualPreference.getPreferenceValue_connect_act(sp);
			mPreferenceConnectLevel = SwitcherIndividualPreference.getPreferenceValue_connect_level(sp);
			mPreferenceConnectDelay = SwitcherIndividualPreference.getPreferenceValue_connect_delay(sp);
			mPreferenceConnectTime = 0;
			mPreferenceDisconnectAct = SwitcherIndividualPreference.getPreferenceValue_disconnect_act(sp);
			mPreferenceDisconnectLevel = SwitcherIndividualPreference.getPreferenceValue_disconnect_level(sp);
			mPreferenceDisconnectDelay = SwitcherIndividualPreference.getPreferenceValue_disconnect_delay(sp);
			mPreferenceConnectVibrationAct = SwitcherIndividualPreference.getPreferenceValue_connect_vibration_act(sp);
			mPreferenceConnectVibrationType = SwitcherIndividualPreference.getPreferenceValue_connect_vibration_type(sp);
			mPreferenceDisconnectVibrationAct = SwitcherIndividualPreference.getPreferenceValue_disconnect_vibration_act(sp);
			mPreferenceDisconnectVibrationType = SwitcherIndividualPreference.getPreferenceValue_disconnect_vibration_type(sp);
		}
		
		/**
		 * Decides whether this network may be used now. Hidden-SSID networks and networks without
		 * a connect rule always pass. With a delay, mPreferenceConnectTime must be set and not
		 * later than scanResultsTime. Without a delay, the current level must exceed both the
		 * invalid RSSI and the connect level. Example: connect level -75 with no delay passes at
		 * -70 and fails at -75 or -80.
		 */
		private boolean canConnect() {
			
			boolean ok = true;
			
			if (! mPreferenceHiddenSSID && mPreferenceConnectAct) {
				if (mPreferenceConnectDelay != 0) {
					if (mPreferenceConnectTime == 0 || mPreferenceConnectTime > scanResultsTime)
						ok = false;
				} else
					if (mLevel <= mFieldWifiInfoInvalidRssi || mLevel <= mPreferenceConnectLevel)
						ok = false;
			}
			
			return ok;
		}
		
		/**
		 * Stores the level and runs the connect-delay clock. The first scan above the threshold
		 * sets mPreferenceConnectTime to scanResultsTime plus the delay in ms. Later good scans
		 * keep it, and a scan at or below the threshold clears it. Example: delay 10 s, first good
		 * scan at T sets T+10000, so canConnect fails until a scan at or after T+10000.
		 * scanResultsTime must already hold the current scan time.
		 */
		private void setLevel(int level) {
			
			mLevel = level;
			
			if (! mPreferenceHiddenSSID && mPreferenceConnectAct && mPreferenceConnectDelay != 0)
				if (mLevel > mFieldWifiInfoInvalidRssi && mLevel > mPreferenceConnectLevel) {
					if (mPreferenceConnectTime == 0)
						mPreferenceConnectTime = scanResultsTime + mPreferenceConnectDelay * 1000;
				} else if (mPreferenceConnectTime != 0)
					mPreferenceConnectTime = 0;
		}
	}

	/**
	 * Orders by ascending mPreferencePriority, so the smallest number comes first. Equal
	 * priorities compare as 0, and Collections.sort is stable, so their previous order is kept.
	 */
	private class SwitcherConfiguredNetworkComparator implements Comparator<SwitcherConfiguredNetwork> {

		@Override
		public int compare(SwitcherConfiguredNetwork object1,
				SwitcherConfiguredNetwork object2) {
			int lp = object1.mPreferencePriority;
			int rp = object2.mPreferencePriority;
			return (lp < rp) ? -1 : ((lp > rp) ? 1 : 0);
		}
	}
	
	/**
	 * SSID and level of one scan result that passed the filter in the scan-results branch. Several
	 * entries may share an SSID.
	 */
	private class SwitcherScanResult {
		
		private String mSSID;
		private int mLevel;
		
		public SwitcherScanResult(String SSID, int level) {
			super();
			
			mSSID = SSID;
			mLevel = level;
		}
	}
	
	// Scan Results
	private List<SwitcherScanResult> listScanResults;
	/**
	 * Wall-clock time of the last reloadScanResults. The connect-delay logic in setLevel and
	 * canConnect uses it as "now".
	 */
	private long scanResultsTime;
	/**
	 * True when the chosen network is not the first in priority order. The timer branch then keeps
	 * scanning while connected, so a better network can be found.
	 */
	private boolean bScanHigherPriority = false;
	
	/**
	 * Enables the configuration without disabling others (second argument false). Where the hidden
	 * setter exists, it also resets the auto-join status to 0 and saves it with updateNetwork.
	 * Reflection failures are swallowed, leaving just the enable.
	 */
	private void enableNetwork(WifiConfiguration wc) {
		wm.enableNetwork(wc.networkId, false);
		try {
			if (mMethodWcSetAutoJoinStatus != null) {
			    mMethodWcSetAutoJoinStatus.invoke(wc, 0);
			    wm.updateNetwork(wc);
			}
		} catch (Exception e) {
			// no catch
		}
	}
	
    /**
     * Reads the hidden mobile-data flag through reflection. Returns false when the method is
     * missing or the call throws, so screen-off logic then treats mobile data as already off and
     * leaves it alone.
     */
    private boolean getMobileDataEnabled() {
		boolean enabled = false;
		try {
			if (cm != null && mMethodCmGetMobileDataEnabled != null) {
				enabled = (Boolean) mMethodCmGetMobileDataEnabled.invoke(cm);
			}
		} catch (Exception e) {
			// no catch
		}
		return enabled;
    }
    
    /**
     * Reads the autoJoinStatus field. The result is 0 when the field is missing or the read
     * throws, including a null wc, for which Field.get throws. Callers therefore treat an unknown
     * status as not blocking.
     */
    private int getWifiConfigurationAutoJoinStatus(WifiConfiguration wc) {
    	
    	int status = 0;
    	
		try {
			if (mFieldAutoJoinStatus != null) {
				status = (Integer) mFieldAutoJoinStatus.get(wc);
			}
		} catch (Exception e) {
			// no catch
		}
    	
    	return status;
    }
    
    /**
     * Linear search by networkId. Returns null when the id is no longer configured.
     */
    private static WifiConfiguration getWifiConfiguration(List<WifiConfiguration> listWifiConfiguration, int networkId) {
    	
		for (Iterator<WifiConfiguration> iWifiConfiguration = listWifiConfiguration.iterator() ; iWifiConfiguration.hasNext() ; ) {
			WifiConfiguration wc = iWifiConfiguration.next();
			if (wc.networkId == networkId) {
				return wc;
			}
		}
    	
    	return null;
    }
	
	/**
	 * Dispatches on msg.what. Any exception in a branch is swallowed by the outer catch, so a
	 * failing step abandons the rest of that branch but the service keeps running. Timer and
	 * scan-result messages are handled only while the switcher is active, through the last
	 * else-if.
	 */
	private void handleMessage(Message msg) {
		
		// Scratch variables shared by the branches below.
		int arg1;
		Iterator<?> i;

		int messageId = msg.what;
		
		try {
			
			// Registration handshake. The arg1 sender id decides which Messenger slot stores
			// replyTo, then the on/off state is replied. The main activity also gets the stored
			// auto-connect state right after. A message without replyTo is ignored.
			if (messageId == MESSAGE_ID_GET_SERVICE_STATE) {
				// Reply message
				if (msg.replyTo != null) {
					Messenger replyTo = msg.replyTo;
					int senderId = msg.arg1;
					if (senderId == MESSENGER_ID_MAIN_ACTIVITY) {
						mMainActivityMessenger = replyTo;
					} else if (senderId == MESSENGER_ID_SWITCHER_ACTIVITY) {
						mSwitcherActivityMessenger = replyTo;
					}
					replyTo.send(Message.obtain(null, MESSAGE_ID_GET_SERVICE_STATE, (mServiceAutoSwitcherActive) ? SERVICE_STATE_SW_ACTIVE : SERVICE_STATE_SW_INACTIVE, 0));
					if (senderId == MESSENGER_ID_MAIN_ACTIVITY) {
						updateMainViewAutoConnectState();
					}
				}
				
			} else if (messageId == MESSAGE_ID_SET_SERVICE_STATE_AUTO_SWITCHER_ACTIVE) {
				// Activate; the Wi-Fi state handler starts the timer
				mServiceAutoSwitcherActive = true;
				// Activation is routed through the Wi-Fi state branch by re-posting the current
				// state. If Wi-Fi is enabled, that branch rebuilds the configured list, starts the
				// timer and starts a scan.
				mSwitcherServiceHandler.sendMessage(Message.obtain(null, MESSAGE_ID_WIFI_STATE_CHANGED, wm.getWifiState(), 0));
				
				// The notification appears now that the switcher counts as active.
				notifyStatus();
				
				// A replyTo means the request came from an activity through TOGGLE, which gets a
				// toast and a direct reply. Internal activations only refresh the switcher screen.
				// The main activity is told in both cases.
				if (msg.replyTo != null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.service_toast_service_on), Toast.LENGTH_SHORT).show();
					msg.replyTo.send(Message.obtain(null, MESSAGE_ID_GET_SERVICE_STATE, SERVICE_STATE_SW_ACTIVE, 0));
				} else {
					updateActivityScreen();
				}
				if (mMainActivityMessenger != null) {
					try {
						mMainActivityMessenger.send(Message.obtain(null, MESSAGE_ID_GET_SERVICE_STATE, SERVICE_STATE_SW_ACTIVE, 0));
					} catch (RemoteException e1) {
						// no catch
					}
				}
				
				// Persisting "active" makes the next onCreate activate again. onCreate activates
				// for any saved value other than "inactive".
				SharedPreferences spInternal = getSharedPreferences(PREFERENCE_NAME_INTERNAL,  Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = spInternal.edit();
				editor.putString(PREFERENCE_KEY_SERVICE_STATE_AUTO_SWITCHER, PREFERENCE_VALUE_SERVICE_STATE_ACTIVE);
				editor.commit();
				
			} else if (messageId == MESSAGE_ID_SET_SERVICE_STATE_AUTO_SWITCHER_INACTIVE) {
				// Stop Timer & Enable Preferred Networks
				mServiceAutoSwitcherActive = false;
				// Stopping the timer halts periodic scans. Then every DISABLED configuration is
				// re-enabled, so networks this switcher turned off become available to the
				// platform again.
				stopTimer();
				List<WifiConfiguration> wcList = wm.getConfiguredNetworks();
				if (wcList != null) {
					for (i = wcList.iterator() ; i.hasNext() ; ){
						WifiConfiguration wc = (WifiConfiguration) i.next();
						// Only DISABLED entries are touched. enableNetwork also clears their
						// auto-join status when the hidden setter exists.
						if (wc.status == WifiConfiguration.Status.DISABLED) {
							enableNetwork(wc);
						}
					}
				}
				// A fresh scan lets the platform reconnect using the re-enabled networks. Its
				// results are ignored now that the switcher is inactive.
				wm.startScan();
				
				// Removes the notification, unless it is kept because screen-off did the
				// deactivation.
				notifyStatus();
				
				if (msg.replyTo != null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.service_toast_service_off), Toast.LENGTH_SHORT).show();
				}
				
				if (msg.replyTo != null) {
					msg.replyTo.send(Message.obtain(null, MESSAGE_ID_GET_SERVICE_STATE, SERVICE_STATE_SW_INACTIVE, 0));
				} else {
					updateActivityScreen();
				}
				if (mMainActivityMessenger != null) {
					try {
						mMainActivityMessenger.send(Message.obtain(null, MESSAGE_ID_GET_SERVICE_STATE, SERVICE_STATE_SW_INACTIVE, 0));
					} catch (RemoteException e1) {
						// no catch
					}
				}
				// Only requests with arg1 other than 0, such as toggles, persist "inactive".
				// Screen-off sends 0, so a restart still activates.
				if (msg.arg1 != 0) {
					SharedPreferences spInternal = getSharedPreferences(PREFERENCE_NAME_INTERNAL,  Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = spInternal.edit();
					editor.putString(PREFERENCE_KEY_SERVICE_STATE_AUTO_SWITCHER, PREFERENCE_VALUE_SERVICE_STATE_INACTIVE);
					editor.commit();
				}
				
			} else if (messageId == MESSAGE_ID_TOGGLE_SERVICE_STATE_AUTO_SWITCHER) {
				// Toggle Service State
				Message msgService = Message.obtain(null, (mServiceAutoSwitcherActive) ? MESSAGE_ID_SET_SERVICE_STATE_AUTO_SWITCHER_INACTIVE : MESSAGE_ID_SET_SERVICE_STATE_AUTO_SWITCHER_ACTIVE, 1, 0);
				msgService.replyTo = msg.replyTo;
				mSwitcherServiceHandler.sendMessage(msgService);
				
			} else if (messageId == MESSAGE_ID_DO_LOGIN) {
				// Manual login
				String ssid = mWifiConnectedSSID;
				// Manual login for the connected SSID. The service type and credentials come from
				// that service's own preference file, and only when its auto-connect switch is on.
				// Otherwise a toast explains why nothing happened.
				if (ssid != null) {
					// The matching configured entry is passed to the task, which reads its
					// connect-vibration settings on success. An SSID missing from the list
					// produces no toast and no login.
					for (i = listConfiguredNetworks.iterator() ; i.hasNext() ; ) {
						SwitcherConfiguredNetwork cn = (SwitcherConfiguredNetwork)i.next();
						if (cn.mSSID.equals(ssid)) {
							int serviceType = -1;
							String username = null;
							String password = null;
							// - Manual login for:
							//   - 7SPOT (7SPOT)
							//     - 7SPOT+7NS
							//   - Lawson Free Wi-Fi (LAWSON_Free_Wi-Fi)
							//   - Famima Wi-Fi
							if (ssid.equals(SSID_7SPOT_NONE)) {
								if (mPreferenceAC_7spotNone) {
									SharedPreferences sp7spot = getSharedPreferences("ac_7spot",  Context.MODE_PRIVATE);
									String auth_id_7spot = AutoConnect7spot.getPreferenceValue_auth_id_7spot(sp7spot);
									String auth_pass_7spot = AutoConnect7spot.getPreferenceValue_auth_pass_7spot(sp7spot);
									String auth_id_7ns = AutoConnect7spot.getPreferenceValue_auth_id_7ns(sp7spot);
									String auth_pass_7ns = AutoConnect7spot.getPreferenceValue_auth_pass_7ns(sp7spot);
									// The first complete credential pair wins:
									// SERVICE_TYPE_7SPOT_7SPOT when both of its values are set,
									// else SERVICE_TYPE_7SPOT_7NS.
									if (auth_id_7spot != null && auth_pass_7spot != null) {
										serviceType = SwitcherAutoConnect.SERVICE_TYPE_7SPOT_7SPOT;
										username = auth_id_7spot;
										password = auth_pass_7spot;
									} else if (auth_id_7ns != null && auth_pass_7ns != null) {
										serviceType = SwitcherAutoConnect.SERVICE_TYPE_7SPOT_7NS;
										username = auth_id_7ns;
										password = auth_pass_7ns;
									}
								}
							} else if (ssid.equals(SSID_LAWSON_NONE)) {
								if (mPreferenceAC_LawsonNone) {
									SharedPreferences spLawson = getSharedPreferences("ac_lawson",  Context.MODE_PRIVATE);
									String auth_id = AutoConnectLawson.getPreferenceValue_auth_id(spLawson);
									// This service type needs only an ID, so password stays null.
									if (auth_id != null) {
										serviceType = SwitcherAutoConnect.SERVICE_TYPE_LAWSON;
										username = auth_id;
									}
								}
							} else if (ssid.equals(SSID_FAMIMA_NONE)) {
								if (mPreferenceAC_FamimaNone) {
									SharedPreferences spFamima = getSharedPreferences("ac_famima",  Context.MODE_PRIVATE);
									String auth_id = AutoConnectFamima.getPreferenceValue_auth_id(spFamima);
									String auth_pass = AutoConnectFamima.getPreferenceValue_auth_pass(spFamima);
									if (auth_id != null && auth_pass != null) {
										serviceType = SwitcherAutoConnect.SERVICE_TYPE_FAMIMA;
										username = auth_id;
										password = auth_pass;
									}
								}
							} else {
								Toast.makeText(getApplicationContext(),
										String.format(getString(R.string.service_toast_err_login_not_supported_fmt), ssid), Toast.LENGTH_LONG).show();
								// Leaves the loop over configured networks after the "not
								// supported" toast.
								break;
							}
							// serviceType stays -1 when the switch is off or credentials are
							// missing.
							if (serviceType != -1) {
								SwitcherAutoConnect login = new SwitcherAutoConnect();
								login.execute(new SwitcherAutoConnectItem(serviceType, ssid, username, password, cn));
								// The main view shows LOGGING_IN until onPostExecute reports the
								// outcome.
								updateMainViewAutoConnectState(AC_STATE_LOGGING_IN);
							} else {
								Toast.makeText(getApplicationContext(),
										String.format(getString(R.string.service_toast_err_autoconnect_not_enabled_fmt), ssid), Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.service_toast_err_not_connected), Toast.LENGTH_LONG).show();
				}
				
			} else if (messageId == MESSAGE_ID_DO_LOGOUT) {
				// Auto-Logout
				String ssid = mWifiConnectedSSID;
				// Logout picks the service type from the SSID alone, with no credentials and no
				// check of the auto-connect switches.
				if (ssid != null) {
					int serviceType = -1;
					// - Auto-Logout for:
					//   - Docomo SPOT (0000docomo/0001docomo/docomo)
					//   - Wi2 (Wi2_club/Wi2/Wi2premium_club/Wi2premium)
					//   - BB MobilePoint (mobilepoint2/mobilepoint)
					//   - UQ Wi-Fi (UQ_Wi-Fi)
					//   - FLETS SPOT (0000FLETS-SPOT)
					if (ssid.equals(SSID_DOCOMO_WPA2_PSK) || ssid.equals(SSID_DOCOMO_WPA2_EAP) || ssid.equals(SSID_DOCOMO_WEP)) {
						serviceType = SwitcherAutoConnect.SERVICE_TYPE_DOCOMO;
					} else if (ssid.equals(SSID_WI2_N_WPA2_PSK) || ssid.equals(SSID_WI2_N_NONE)
							|| ssid.equals(SSID_WI2_P_WPA2_PSK) || ssid.equals(SSID_WI2_P_NONE)) {
						serviceType = SwitcherAutoConnect.SERVICE_TYPE_WI2;
					} else if (ssid.equals(SSID_BBMP_WPA2_PSK) || ssid.equals(SSID_BBMP_WEP)) {
						serviceType = SwitcherAutoConnect.SERVICE_TYPE_BBMP;
					} else if (ssid.equals(SSID_UQ_WEP)) {
						serviceType = SwitcherAutoConnect.SERVICE_TYPE_UQ;
					} else if (ssid.equals(SSID_NTTEAST_WPA2_PSK)) {
						serviceType = SwitcherAutoConnect.SERVICE_TYPE_NTTEAST;
					} else {
						Toast.makeText(getApplicationContext(),
								String.format(getString(R.string.service_toast_err_logout_not_supported_fmt), ssid), Toast.LENGTH_LONG).show();
						// Unsupported SSIDs end the message here after the toast.
						return;
					}
					if (serviceType != -1) {
						SwitcherAutoConnect logout = new SwitcherAutoConnect();
						// The two-argument item sets doLogin false, so the task runs the logout
						// branch for this service type.
						logout.execute(new SwitcherAutoConnectItem(serviceType, ssid));
						updateMainViewAutoConnectState(AC_STATE_LOGGING_OUT);
					}
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.service_toast_err_not_connected), Toast.LENGTH_LONG).show();
				}
				
			} else if (messageId == MESSAGE_ID_SCREEN_ON) {
				// Screen ON
				if (mScreenState == SCREEN_STATE_OFF || mScreenState == SCREEN_STATE_UNKNOWN) {
					// Runs once per off-to-on change. Any pending deactivation is voided, then
					// only what the saved flags record is restored, and only if it is still off.
					// Each flag is cleared either way.
					mScreenState = SCREEN_STATE_ON;
					stopDeactivateTimer();
					if (mPreferenceScreenOffDeactivateService && mSavedStateService) {
						mSavedStateService = false;
						if (! mServiceAutoSwitcherActive) {
							mSwitcherServiceHandler.sendEmptyMessage(MESSAGE_ID_SET_SERVICE_STATE_AUTO_SWITCHER_ACTIVE);
						}
					}
					if (mPreferenceScreenOffDeactivateWiFi && mSavedStateWiFi) {
						mSavedStateWiFi = false;
						if (! mWiFiActive) {
							// Enabling Wi-Fi leads to a WIFI_STATE_CHANGED broadcast. Its ENABLED
							// state rebuilds the list and restarts the timer if the switcher is
							// active.
							wm.setWifiEnabled(true);
							updateActivityScreen();
						}
					}
					if (mPreferenceScreenOffDeactivateMobile && mSavedStateMobile) {
						mSavedStateMobile = false;
						if (! getMobileDataEnabled()) {
							setMobileDataEnabled(true);
						}
					}
				}
				
			} else if (messageId == MESSAGE_ID_SCREEN_OFF) {
				// Screen OFF
				if (mScreenState == SCREEN_STATE_ON || mScreenState == SCREEN_STATE_UNKNOWN) {
					// Runs once per on-to-off change. Registering a null receiver for the sticky
					// battery broadcast returns its last intent, whose plug extra tells whether a
					// "stay on while plugged" preference applies.
					mScreenState = SCREEN_STATE_OFF;
					boolean deactivationEnabled = true;
					if (mPreferenceScreenOffAcPowerPlugged || mPreferenceScreenOffUSBPlugged) {
						try {
							Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
							int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
							// Wireless charging counts as AC. Example: AC preference on, USB
							// preference off, charging over USB: deactivation still happens.
							if ((mPreferenceScreenOffAcPowerPlugged && (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS))
									|| (mPreferenceScreenOffUSBPlugged && plugged == BatteryManager.BATTERY_PLUGGED_USB)) {
								deactivationEnabled = false;
							}
						} catch (Exception e) {
							// no catch
						}
					}
					if (deactivationEnabled) {
						// Each enabled item that is still on is either turned off now (delay 0),
						// with its saved flag recorded, or marks the set for the alarm. The alarm
						// branch re-checks every item when it fires.
						boolean deferDeactivation = false;
						if (mPreferenceScreenOffDeactivateService && mServiceAutoSwitcherActive) {
							if (mPreferenceScreenOffDelay > 0) {
								deferDeactivation = true;
							} else {
								mSavedStateService = true;
								// arg1 0 keeps the persisted switcher state active.
								mSwitcherServiceHandler.sendMessage(Message.obtain(null, MESSAGE_ID_SET_SERVICE_STATE_AUTO_SWITCHER_INACTIVE, 0, 0));
							}
						}
						if (mPreferenceScreenOffDeactivateWiFi && mWiFiActive) {
							if (mPreferenceScreenOffDelay > 0) {
								deferDeactivation = true;
							} else {
								mSavedStateWiFi = true;
								wm.setWifiEnabled(false);
								// Cleared here, so the following connectivity change skips the
								// disconnect toast, vibration and scan in
								// reloadCurrentPreferences.
								mWifiConnectedSSID = null;
								updateActivityScreen();
							}
						}
						if (mPreferenceScreenOffDeactivateMobile && getMobileDataEnabled()) {
							if (mPreferenceScreenOffDelay > 0) {
								deferDeactivation = true;
							} else {
								mSavedStateMobile = true;
								setMobileDataEnabled(false);
							}
						}
						// Example: with a delay of 30, the alarm target is elapsedRealtime +
						// 30000. Without an AlarmManager, deferred items are not turned off.
						if (deferDeactivation && am != null) {
							startDeactivateTimer(SystemClock.elapsedRealtime() + mPreferenceScreenOffDelay * 1000);
						}
					}
				}
				
			} else if (messageId == MESSAGE_ID_DEACTIVATE_TIMER_ELAPSED) {
				// Deactivate Timer elapsed
				if (mPreferenceScreenOffDelayTimeMills != 0) {
					// Reached through onStartCommand when the alarm fires. A target of 0 means
					// screen-on or low memory voided it, so the alarm is ignored.
					if (SystemClock.elapsedRealtime() >= mPreferenceScreenOffDelayTimeMills) {
						// The target is cleared first, so a duplicate alarm does nothing.
						stopDeactivateTimer();
						// Plug state is checked again, because charging may have started during
						// the delay.
						boolean deactivationEnabled = true;
						if (mPreferenceScreenOffAcPowerPlugged || mPreferenceScreenOffUSBPlugged) {
							try {
								Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
								int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
								if ((mPreferenceScreenOffAcPowerPlugged && (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS))
										|| (mPreferenceScreenOffUSBPlugged && plugged == BatteryManager.BATTERY_PLUGGED_USB)) {
									deactivationEnabled = false;
								}
							} catch (Exception e) {
								// no catch
							}
						}
						// Same per-item rules as the immediate path, except that the delay is
						// over, so each item is switched off now.
						if (deactivationEnabled) {
							if (mPreferenceScreenOffDeactivateService && mServiceAutoSwitcherActive) {
								mSavedStateService = true;
								mSwitcherServiceHandler.sendMessage(Message.obtain(null, MESSAGE_ID_SET_SERVICE_STATE_AUTO_SWITCHER_INACTIVE, 0, 0));
							}
							if (mPreferenceScreenOffDeactivateWiFi && mWiFiActive) {
								mSavedStateWiFi = true;
								wm.setWifiEnabled(false);
								mWifiConnectedSSID = null;
								updateActivityScreen();
							}
							if (mPreferenceScreenOffDeactivateMobile && getMobileDataEnabled()) {
								mSavedStateMobile = true;
								setMobileDataEnabled(false);

							}
						}
					} else {
						// The alarm fired before the target, so it is re-armed for the same
						// absolute time.
						startDeactivateTimer(mPreferenceScreenOffDelayTimeMills);
					}
				}
				
			} else if (messageId == MESSAGE_ID_WIFI_STATE_CHANGED) {
				// Wi-Fi State has been changed
				arg1 = msg.arg1;
				// ENABLED and DISABLED post a full rebuild (arg1 1) of the configured list. The
				// transitional states only update mWiFiActive.
				if (arg1 == WifiManager.WIFI_STATE_ENABLED) {								
					// Wi-Fi has been turned on
					mWiFiActive = true;
					mSwitcherServiceHandler.sendMessage(Message.obtain(null, MESSAGE_ID_RELOAD_CONFIGURED_NETWORKS, 1, 0));
					if (mServiceAutoSwitcherActive) {
						// The timer and the scan run only while the switcher is active. Activation
						// reaches this branch through the re-posted Wi-Fi state.
						startTimer();	
						wm.startScan();
					}
				} else if (arg1 == WifiManager.WIFI_STATE_ENABLING) {
					mWiFiActive = true;
				} else if (arg1 == WifiManager.WIFI_STATE_DISABLED) {					
					// Wi-Fi has been turned off
					mWiFiActive = false;
					mSwitcherServiceHandler.sendMessage(Message.obtain(null, MESSAGE_ID_RELOAD_CONFIGURED_NETWORKS, 1, 0));
					// With Wi-Fi off there is nothing to scan. The timer restarts on the next
					// ENABLED.
					stopTimer();
				} else if (arg1 == WifiManager.WIFI_STATE_DISABLING) {
					mWiFiActive = false;
				}
				
			} else if (messageId == MESSAGE_ID_WIFI_CONNECTIVITY_CHANGED) {
				// Connectivity has been changed, check connection status and auto-login
				reloadCurrentPreferences();

			} else if (messageId == MESSAGE_ID_RELOAD_CONFIGURED_NETWORKS) {
				// Reload configured networks (the current list is discarded when arg1 is set)
				arg1 = msg.arg1;
				// Clearing makes every entry be recreated with its preferences re-read. Without
				// it, surviving entries keep their levels and connect-delay clocks.
				if (arg1 != 0)
					listConfiguredNetworks.clear();
				SharedPreferences spInternal = getSharedPreferences(PREFERENCE_NAME_INTERNAL,  Context.MODE_PRIVATE);
				// The current key selects the per-network preference files. Its title is stored
				// under the key itself and falls back to the default title string.
				mPreferenceCurrentKey = spInternal.getString(PREFERENCE_KEY_CN_CURRENT, PREFERENCE_KEY_CN_DEFAULT);
				mPreferenceCurrentKeyTitle = spInternal.getString(mPreferenceCurrentKey, getString(R.string.activity_sw_tab_title_default));
				mPreferenceAC_DocomoWpa2 = spInternal.getBoolean(PREFERENCE_KEY_AC_DOCOMO_WPA2, false);
				mPreferenceAC_DocomoWep = spInternal.getBoolean(PREFERENCE_KEY_AC_DOCOMO_WEP, false);
				mPreferenceAC_Wi2NWpa2 = spInternal.getBoolean(PREFERENCE_KEY_AC_WI2_N_WPA2, false);
				mPreferenceAC_Wi2NNone = spInternal.getBoolean(PREFERENCE_KEY_AC_WI2_N_NONE, false);
				mPreferenceAC_Wi2PWpa2 = spInternal.getBoolean(PREFERENCE_KEY_AC_WI2_P_WPA2, false);
				mPreferenceAC_Wi2PNone = spInternal.getBoolean(PREFERENCE_KEY_AC_WI2_P_NONE, false);
				mPreferenceAC_Wi2WSNone = spInternal.getBoolean(PREFERENCE_KEY_AC_WI2_WS_NONE, false);
				mPreferenceAC_BbmpWpa2 = spInternal.getBoolean(PREFERENCE_KEY_AC_BBMP_WPA2, false);
				mPreferenceAC_BbmpWep = spInternal.getBoolean(PREFERENCE_KEY_AC_BBMP_WEP, false);
				mPreferenceAC_UqWep = spInternal.getBoolean(PREFERENCE_KEY_AC_UQ_WEP, false);
				mPreferenceAC_7spotNone = spInternal.getBoolean(PREFERENCE_KEY_AC_7SPOT_NONE, false);
				mPreferenceAC_LawsonNone = spInternal.getBoolean(PREFERENCE_KEY_AC_LAWSON_NONE, false);
				mPreferenceAC_FamimaNone = spInternal.getBoolean(PREFERENCE_KEY_AC_FAMIMA_NONE, false);
				mPreferenceAC_JCFWTokyoMetroNone = spInternal.getBoolean(PREFERENCE_KEY_AC_JCFW_TOKYOMETRO_NONE, false);
				mPreferenceAC_JCFWToeiSubwayNone = spInternal.getBoolean(PREFERENCE_KEY_AC_JCFW_TOEISUBWAY_NONE, false);
				mPreferenceAC_JCFWToeiBusNone = spInternal.getBoolean(PREFERENCE_KEY_AC_JCFW_TOEIBUS_NONE, false);
				mPreferenceAC_JCFWJREastNone = spInternal.getBoolean(PREFERENCE_KEY_AC_JCFW_JREAST_NONE, false);
				mPreferenceAC_StarbucksNone = spInternal.getBoolean(PREFERENCE_KEY_AC_STARBUCKS_NONE, false);
				mPreferenceAC_NttEastWpa2 = spInternal.getBoolean(PREFERENCE_KEY_AC_NTTEAST_WPA2, false);
				mPreferenceAC_NttEastWep = spInternal.getBoolean(PREFERENCE_KEY_AC_NTTEAST_WEP, false);
				// A null configuration list leaves the configured list unchanged, apart from the
				// optional clear above.
				List<WifiConfiguration> listWifiConfiguration = wm.getConfiguredNetworks();
				if (listWifiConfiguration != null) {
					// clean up
					for (i = listConfiguredNetworks.iterator() ; i.hasNext() ; ) {
						// Clean-up pass: an entry survives only if a configuration with the same
						// networkId and unquoted SSID still exists. Each matched configuration is
						// removed from the fetched list, so the next pass adds only configurations
						// without an entry.
						SwitcherConfiguredNetwork cn = (SwitcherConfiguredNetwork)i.next();
						int networkId = cn.mNetworkId;
						String SSID = cn.mSSID;
						boolean configurationValid = false;
						for (Iterator<WifiConfiguration> iWifiConfiguration = listWifiConfiguration.iterator() ; iWifiConfiguration.hasNext() ; ) {
							WifiConfiguration wc = iWifiConfiguration.next();
							if (wc.SSID == null) {	// just in case, though should not happen
								continue;
							}
							String SSIDquoted = wc.SSID;
							// Configuration SSIDs are stored in double quotes. Dropping the first
							// and last character gives the plain SSID used everywhere else; for
							// example, quoted Home becomes Home.
							String SSIDunquoted = SSIDquoted.substring(1, SSIDquoted.length()-1);
							if (wc.networkId == networkId && SSIDunquoted.equals(SSID)) {
								configurationValid = true;
								iWifiConfiguration.remove();
								break;
							}
						}
						if (! configurationValid) {
							i.remove();
						}
					}
					// add new
					for (i = listWifiConfiguration.iterator() ; i.hasNext() ; ) {
						// Whatever is left in the fetched list becomes a new entry, which reads
						// its preferences under the current key.
						WifiConfiguration wc = (WifiConfiguration)i.next();
						if (wc.SSID == null) {	// just in case, though should not happen
							continue;
						}
						String SSIDquoted = wc.SSID;
						String SSIDunquoted = SSIDquoted.substring(1, SSIDquoted.length()-1);
						listConfiguredNetworks.add(new SwitcherConfiguredNetwork(wc.networkId, SSIDunquoted));
					}
				}
				// Levels and priorities are re-applied to the updated list without waiting for the
				// next scan.
				if (mServiceAutoSwitcherActive) {
					reloadScanResults();
				}
				// Connection bookkeeping is refreshed, because the entry or preferences of the
				// connected SSID may have changed.
				reloadCurrentPreferences();
				// The notification title may now show a different configuration title.
				notifyStatus();

			} else if (messageId == MESSAGE_ID_RELOAD_COMMON_PREFERENCES) {
				// Reload common preferences
				SharedPreferences sp = getSharedPreferences("common", Context.MODE_PRIVATE);
				// Every common preference is re-read on each request. Values a getter returns are
				// used as they are, apart from the clamp below.
				mPreferenceNotifyStatus = SwitcherCommonPreference.getPreferenceValue_notify_status(sp);
				mPreferenceNotifyPopup = SwitcherCommonPreference.getPreferenceValue_notify_popup(sp);
				mPreferenceSearchIntervalConnected = SwitcherCommonPreference.getPreferenceValue_search_interval_connected(sp);
				mPreferenceSearchIntervalNotConnected = SwitcherCommonPreference.getPreferenceValue_search_interval_notconnected(sp);
				mPreferenceScreenOffDeactivateService = SwitcherCommonPreference.getPreferenceValue_screen_off_deactivate_service(sp);
				mPreferenceScreenOffDeactivateWiFi = SwitcherCommonPreference.getPreferenceValue_screen_off_deactivate_wifi(sp);
				mPreferenceScreenOffDeactivateMobile = SwitcherCommonPreference.getPreferenceValue_screen_off_deactivate_mobile(sp);
				mPreferenceScreenOffDelay = SwitcherCommonPreference.getPreferenceValue_screen_off_delay(sp);
				mPreferenceScreenOffAcPowerPlugged = SwitcherCommonPreference.getPreferenceValue_screen_off_ac_power_plugged(sp);
				mPreferenceScreenOffUSBPlugged = SwitcherCommonPreference.getPreferenceValue_screen_off_usb_plugged(sp);
				// Negative intervals become 0, which the timer branch treats as "scan on every
				// tick".
				if (mPreferenceSearchIntervalConnected < 0)
					mPreferenceSearchIntervalConnected = 0;
				if (mPreferenceSearchIntervalNotConnected < 0)
					mPreferenceSearchIntervalNotConnected = 0;
				// The notify-status preference may have changed, so the notification is shown or
				// removed.
				notifyStatus();
			
			} else if (mServiceAutoSwitcherActive) {
				// Runs once per second while active. When connected over Wi-Fi, it first applies
				// the weak-signal disconnect rule, then scans only when bScanHigherPriority is
				// set. When not connected, it scans every mPreferenceSearchIntervalNotConnected
				// ticks. Example: interval 3 with no results arriving scans at counts 3, 6 and 9.
				if (messageId == MESSAGE_ID_TIMER_ELAPSED) {
					// Timer Elapsed
					mScanIntervalCount++;
					NetworkInfo ni = cm.getActiveNetworkInfo();
					if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.getState() == NetworkInfo.State.CONNECTED) {
						
						// disconnect when the signal strength has fallen below the threshold level
						if (mPreferenceDisconnectAct) {
							WifiInfo wi = wm.getConnectionInfo();
							if (wi != null) {
								int level = wi.getRssi();
								// A level above the invalid RSSI but below the disconnect level is
								// weak. With a delay, the first weak tick starts the clock and
								// returns, and later weak ticks return until it expires. The clock
								// is then cleared and the disconnect proceeds. Returning also
								// skips this tick's scan. Example: delay 5 s, weak at T: the
								// disconnect happens on the first weak tick at or after T+5000.
								if (level > mFieldWifiInfoInvalidRssi && level < mPreferenceDisconnectLevel) {
									if (mPreferenceDisconnectDelay != 0) {
										long now = new Date().getTime();
										if (mPreferenceDisconnectTime == 0) {
											mPreferenceDisconnectTime = now + mPreferenceDisconnectDelay * 1000;
											return;
										} else if (mPreferenceDisconnectTime > now) {
											return;
										}
										mPreferenceDisconnectTime = 0;
									}
									// Stale results are dropped. Disabling the current network and
									// calling reconnect moves the platform off it, and the new
									// scan feeds reloadScanResults.
									listScanResults.clear();
									wm.disableNetwork(wi.getNetworkId());
									wm.reconnect();
									wm.startScan();
									updateActivityScreen();
								} else if (mPreferenceDisconnectTime != 0) {
									mPreferenceDisconnectTime = 0;
								}
							}
						}
						
						// start scan
						if (bScanHigherPriority) {
							// Interval 0 scans on every tick. Otherwise a scan starts every N
							// ticks counted since the last results.
							if (mPreferenceSearchIntervalConnected == 0 || mScanIntervalCount % mPreferenceSearchIntervalConnected == 0) {
								wm.startScan();
							}
						}
					} else if (mPreferenceSearchIntervalNotConnected == 0 || mScanIntervalCount % mPreferenceSearchIntervalNotConnected == 0) {
						// start scan
						wm.startScan();
					}
					
				} else if(messageId == MESSAGE_ID_WIFI_SCAN_RESULTS_AVAILABLE) {
					// Scan complete
					List<ScanResult> result = wm.getScanResults();
					// Handles a finished scan. The interval count restarts, so the next timed scan
					// is a full interval away.
					if (result != null) {
						mScanIntervalCount = 0;	// restart the scan interval count
						String associatedSSID = null;
						String associatedBSSID = null;
						WifiInfo wi = wm.getConnectionInfo();
						if (wi != null) {
							String SSID = wi.getSSID();
							// WifiInfo may report the SSID in double quotes. They are stripped
							// only when present at both ends.
							if (SSID != null && SSID.startsWith("\"") && SSID.endsWith("\"")) {
								SSID = SSID.substring(1, SSID.length()-1);
							}
							associatedSSID = SSID;
							String BSSID = wi.getBSSID();
							// An all-zero BSSID is treated as no association, which keeps every
							// result for the associated SSID.
							if (BSSID != null && !BSSID.equals("00:00:00:00:00:00")) {
								associatedBSSID = BSSID;
							}
						}
						listScanResults.clear();
						for (Iterator<ScanResult> iScanResult = result.iterator() ; iScanResult.hasNext() ; ) {
							ScanResult sr = iScanResult.next();
							String SSID = sr.SSID;
							// Results for the associated SSID are kept only from the associated
							// BSSID, so the connected network's level reflects its own access
							// point. Other SSIDs are kept from every BSSID, and so is the
							// associated SSID when no BSSID is known.
							if (SSID != null && (associatedSSID == null || ! SSID.equals(associatedSSID) || associatedBSSID == null || sr.BSSID.equals(associatedBSSID))) {
								listScanResults.add(new SwitcherScanResult(SSID, sr.level));
							}
						}
						// Levels, priorities and enabled states are recomputed from the new list.
						reloadScanResults();
					}
				}
			}
		} catch (Exception e) {
			// no catch
		}
	}
	
	/**
	 * Shows an ongoing foreground notification (id 1) while the notify preference is on and the
	 * switcher is either active or was turned off only by screen-off. Otherwise it removes the
	 * notification if one is shown. The notification is rebuilt on every call, after each change
	 * of connection, switcher state or preferences.
	 */
	private void notifyStatus() {

		if (mPreferenceNotifyStatus && (mServiceAutoSwitcherActive || (mPreferenceScreenOffDeactivateService && mSavedStateService))) {
			int iconId;
			CharSequence contentTitle;
			CharSequence contentText;
			CharSequence tickerText;
			long when;
			// Connected: the title uses the configuration title and the text the SSID,
			// time-stamped now. Not connected: a when of 0.
			if (mWifiConnectedSSID != null) {
				iconId = R.drawable.icon_level;
				contentTitle = String.format(getString(R.string.service_notification_connected_title_fmt), mPreferenceCurrentKeyTitle);
				contentText = String.format(getString(R.string.service_notification_connected_text_fmt), mWifiConnectedSSID);
				tickerText = null;
				when = System.currentTimeMillis();
			} else {
				iconId = R.drawable.icon_level;
				contentTitle = String.format(getString(R.string.service_notification_notconnected_title_fmt), mPreferenceCurrentKeyTitle);
				contentText = getString(R.string.service_notification_notconnected_text);
				tickerText = null;
				when = 0;
			}
			Intent intent = new Intent(this, SwitcherActivity.class);
			// Tapping the notification opens SwitcherActivity.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			Notification notification = new Notification.Builder(this).setSmallIcon(iconId).setTicker(tickerText).setWhen(when)
					.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
			// FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
			notification.flags |= (Notification.FLAG_ONGOING_EVENT);
			startForegroundCompat(1, notification);

			// Recorded, so that the else branch stops foreground only when a notification was
			// actually shown.
			mNotificationTitle = (String) contentTitle;

		} else {
			if (mNotificationTitle != null) {
				stopForegroundCompat(1);
				mNotificationTitle = null;
			}
		}
	}
    
	/**
	 * Every client gets the same Messenger binder. Clients identify themselves later through the
	 * arg1 of GET_SERVICE_STATE.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		
		return mSwitcherServiceMessenger.getBinder();
	}

	/**
	 * Resolves system services and optional APIs, sets defaults and records an already-connected
	 * SSID. It then queues the common-preference load and, unless "inactive" was persisted,
	 * activation. Posted messages run only after onCreate returns, so the receiver is registered
	 * and all fields are set by then.
	 */
	@Override
	public void onCreate() {
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		wm = (WifiManager) getSystemService(WIFI_SERVICE);
		
		try {
			// getMethod finds the public Service methods inherited by this class. Both must exist,
			// or both are cleared.
			Class<?> classService = getClass();
	    	mMethodServiceStartForeground = classService.getMethod("startForeground", new Class[] { int.class, Notification.class });
	    	mMethodServiceStopForeground = classService.getMethod("stopForeground", new Class[] { boolean.class });
	    } catch (NoSuchMethodException e) {
	        mMethodServiceStartForeground = mMethodServiceStopForeground = null;
	    }
	    try {
	    	// A separate lookup, so setForeground serves as the fallback only when
	    	// start/stopForeground are missing.
	    	mMethodServiceSetForeground = getClass().getMethod("setForeground", new Class[] { boolean.class });
	    } catch (NoSuchMethodException e) {
	        mMethodServiceSetForeground = null;
	    }
	    
    	try {
    		// Hidden mobile-data accessors. If either lookup fails, both are cleared.
    		Class<?> classCm = Class.forName("android.net.ConnectivityManager");
    		mMethodCmGetMobileDataEnabled = classCm.getMethod("getMobileDataEnabled");
    		mMethodCmSetMobileDataEnabled = classCm.getMethod("setMobileDataEnabled", new Class[] { boolean.class });
		} catch (Exception e) {
			mMethodCmSetMobileDataEnabled = mMethodCmGetMobileDataEnabled = null;
		}
	    
    	try {
    		Class<?> classWc = WifiConfiguration.class;
    		// Hidden auto-join setter and field. If either lookup fails, both are cleared.
    		mMethodWcSetAutoJoinStatus = classWc.getMethod("setAutoJoinStatus", new Class[] { int.class });
    		mFieldAutoJoinStatus = classWc.getField("autoJoinStatus");
		} catch (Exception e) {
			mFieldAutoJoinStatus = null;
			mMethodWcSetAutoJoinStatus = null;
		}
	    
    	try {
    		// Reads the static INVALID_RSSI constant, falling back to -127 when it is absent.
    		mFieldWifiInfoInvalidRssi = (Integer) WifiInfo.class.getField("INVALID_RSSI").get(null);
		} catch (Exception e) {
			mFieldWifiInfoInvalidRssi = -127;
		}
    	
		// The handler exists before the receiver is registered, because onReceive posts to it.
		mSwitcherServiceHandler = new SwitcherServiceHandler(this);
		mSwitcherServiceMessenger = new Messenger(mSwitcherServiceHandler);
		mMainActivityMessenger = null;
		mSwitcherActivityMessenger = null;
		mTimer = null;
		listConfiguredNetworks = new ArrayList<SwitcherConfiguredNetwork>();
		listScanResults = new ArrayList<SwitcherScanResult>();
		mNotificationTitle = null;
		
		mServiceAutoSwitcherActive = false;
		mServiceAutoConnectState = AC_STATE_UNKNOWN;
		// Initial Wi-Fi state. WIFI_STATE_CHANGED broadcasts keep it in step afterwards.
		mWiFiActive = wm.isWifiEnabled();
		
		mSavedStateService = false;
		mSavedStateWiFi = false;
		
		mSavedStateMobile = false;
		
		mScreenState = SCREEN_STATE_UNKNOWN;
		
		mPreferenceCurrentKey = PREFERENCE_KEY_CN_DEFAULT;
		mPreferenceCurrentKeyTitle = getString(R.string.activity_sw_tab_title_default);
		mPreferenceAC_DocomoWpa2 = false;
		mPreferenceAC_DocomoWep = false;
		mPreferenceAC_Wi2NWpa2 = false;
		mPreferenceAC_Wi2NNone = false;
		mPreferenceAC_Wi2PWpa2 = false;
		mPreferenceAC_Wi2PNone = false;
		mPreferenceAC_Wi2WSNone = false;
		mPreferenceAC_BbmpWpa2 = false;
		mPreferenceAC_BbmpWep = false;
		mPreferenceAC_UqWep = false;
		mPreferenceAC_7spotNone = false;
		mPreferenceAC_LawsonNone = false;
		mPreferenceAC_FamimaNone = false;
		mPreferenceAC_JCFWTokyoMetroNone = false;
		mPreferenceAC_JCFWToeiSubwayNone = false;
		mPreferenceAC_JCFWToeiBusNone = false;
		mPreferenceAC_JCFWJREastNone = false;
		mPreferenceAC_StarbucksNone = false;
		mPreferenceAC_NttEastWpa2 = false;
		mPreferenceAC_NttEastWep = false;
		
		// Defaults used until MESSAGE_ID_RELOAD_COMMON_PREFERENCES is handled.
		mPreferenceNotifyStatus = true;
		mPreferenceNotifyPopup = true;
		mPreferenceSearchIntervalConnected = 10;
		mPreferenceSearchIntervalNotConnected = 3;
		mPreferenceScreenOffDeactivateService = true;
		mPreferenceScreenOffDeactivateWiFi = false;
		mPreferenceScreenOffDeactivateMobile = false;
		mPreferenceScreenOffDelay = 30;
		mPreferenceScreenOffDelayTimeMills = 0;
		mPreferenceScreenOffAcPowerPlugged = true;
		mPreferenceScreenOffUSBPlugged = true;
		
		mPreferenceDisconnectAct = false;
		mPreferenceDisconnectVibrationAct = false;
		
		mScanIntervalCount = 0;
		
		// Get SSID of already associated network
		mWifiConnectedSSID = null;
		// An SSID that is already connected is recorded, so the first connectivity change does not
		// treat it as a new association with an auto-login or a connect toast.
		if (cm != null && wm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.getState() == NetworkInfo.State.CONNECTED) {
				WifiInfo wi = wm.getConnectionInfo();
				if (wi != null) {
					String SSID = wi.getSSID();
					if (SSID != null) {
						if (SSID.startsWith("\"") && SSID.endsWith("\"")) {
							SSID = SSID.substring(1, SSID.length()-1);
						}
						mWifiConnectedSSID = SSID;
					}
				}
			}
		}
		
		// Queued before any message the receiver or the activation below can post, so those see
		// the stored common preferences.
		mSwitcherServiceHandler.sendEmptyMessage(MESSAGE_ID_RELOAD_COMMON_PREFERENCES);	

		// Receivers
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so registering delivers the current
        // Wi-Fi state soon after. Its ENABLED or DISABLED state rebuilds the configured list.
        registerReceiver(mBroadcastReceiver, filter);
        
		// Auto-start unless explicitly deactivated
		SharedPreferences spInternal = getSharedPreferences(PREFERENCE_NAME_INTERNAL,  Context.MODE_PRIVATE);
		// A missing entry counts as not inactive, so a first start activates the switcher.
		String serviceState = spInternal.getString(PREFERENCE_KEY_SERVICE_STATE_AUTO_SWITCHER, "");
		if (! serviceState.equals(PREFERENCE_VALUE_SERVICE_STATE_INACTIVE)) {
			mSwitcherServiceHandler.sendEmptyMessage(MESSAGE_ID_SET_SERVICE_STATE_AUTO_SWITCHER_ACTIVE);
		}
		
		super.onCreate();
	}

	/**
	 * Stops the timer, voids any pending deactivation, unregisters the receiver and removes the
	 * notification. The deactivation alarm itself stays set; if it fires, its zero target makes it
	 * a no-op.
	 */
	@Override
	public void onDestroy() {
		stopTimer();
		stopDeactivateTimer();
		unregisterReceiver(mBroadcastReceiver);
		stopForegroundCompat(1);
		super.onDestroy();
	}
	
	/**
	 * While the screen is off, undoes screen-off deactivation the same way SCREEN_ON does. The
	 * screen state becomes UNKNOWN, so the next SCREEN_ON or SCREEN_OFF broadcast is acted on
	 * either way.
	 */
	@Override
	public void onLowMemory() {
		if (mScreenState == SCREEN_STATE_OFF) {
			mScreenState = SCREEN_STATE_UNKNOWN;
			stopDeactivateTimer();
			if (mPreferenceScreenOffDeactivateService && mSavedStateService) {
				mSavedStateService = false;
				if (! mServiceAutoSwitcherActive) {
					mSwitcherServiceHandler.sendEmptyMessage(MESSAGE_ID_SET_SERVICE_STATE_AUTO_SWITCHER_ACTIVE);
				}
			}
			if (mPreferenceScreenOffDeactivateWiFi && mSavedStateWiFi) {
				mSavedStateWiFi = false;
				if (! mWiFiActive) {
					wm.setWifiEnabled(true);
				}
			}
			if (mPreferenceScreenOffDeactivateMobile && mSavedStateMobile) {
				mSavedStateMobile = false;
				if (! getMobileDataEnabled()) {
					setMobileDataEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Also the target of the deactivation alarm's PendingIntent: a non-zero DeactivateTimer extra
	 * posts the elapsed message. START_STICKY has the system recreate the service after it is
	 * killed, possibly with a null intent, which is checked.
	 */
	@Override
	@SuppressLint("Override")
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			int deactivateTimer = intent.getIntExtra("DeactivateTimer", 0);
			if (deactivateTimer != 0) {
				mSwitcherServiceHandler.sendEmptyMessage(MESSAGE_ID_DEACTIVATE_TIMER_ELAPSED);
			}
		}
		return START_STICKY;
	}
	
	/**
	 * Clears the reply Messenger named by the intent's "from" extra. Returning false means
	 * onRebind is not called for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {

		if (intent != null) {
			int senderId = intent.getIntExtra("from", -1);
			if (senderId == MESSENGER_ID_MAIN_ACTIVITY) {
				mMainActivityMessenger  = null;
			} else if (senderId == MESSENGER_ID_SWITCHER_ACTIVITY) {
				mSwitcherActivityMessenger  = null;
			}
		}
		return false;
	}
	
	/**
	 * Reconciles connection bookkeeping with the actual state and returns whether a configured
	 * network is connected over Wi-Fi. A connected SSID missing from the configured list counts as
	 * not connected. A new association copies the disconnect rule and leads to a manual-login
	 * notice, an auto-login task or a plain connected notice. A lost connection is announced and,
	 * while the switcher is active, followed by a fresh scan.
	 */
	private boolean reloadCurrentPreferences() {
		boolean connected = false;

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.getState() == NetworkInfo.State.CONNECTED) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				String SSID = wi.getSSID();

				// The do/while(false) block runs once and only groups the lookup.
				do {
					if (SSID != null) {
						if (SSID.startsWith("\"") && SSID.endsWith("\"")) {
							SSID = SSID.substring(1, SSID.length()-1);
						}
						
						// Look up the configured network of the associated SSID
						for (Iterator<SwitcherConfiguredNetwork> iSCN = listConfiguredNetworks.iterator() ; iSCN.hasNext() ; ){
							SwitcherConfiguredNetwork item = iSCN.next();
							if (item.mSSID.equals(SSID)) {
								
								// The disconnect rule follows the connected network, and its clock
								// restarts on every reload, including for a known connection.
								mPreferenceDisconnectAct = item.mPreferenceDisconnectAct;
								mPreferenceDisconnectLevel = item.mPreferenceDisconnectLevel;
								mPreferenceDisconnectDelay = item.mPreferenceDisconnectDelay;
								mPreferenceDisconnectTime = 0;
								mPreferenceDisconnectVibrationAct = item.mPreferenceDisconnectVibrationAct;
								mPreferenceDisconnectVibrationType = item.mPreferenceDisconnectVibrationType;
								
								// if already connected
								if (mWifiConnectedSSID != null && mWifiConnectedSSID.equals(SSID)) {
									// already connected
									
								// else if new association, check preferences and start auto-connect if needed
								} else {
									// -1 means no auto-connect state was chosen, which becomes
									// AC_STATE_NOT_SUBJECT below.
									int autoConnectState = -1;
									SwitcherAutoConnect login = null;
									int serviceType = -1;
									String username = null;
									String password = null;
									// Auto-Login for:
									// - Docomo SPOT (0000docomo/docomo)
									// - Wi2 (Wi2_club/Wi2/Wi2premium_club/Wi2premium/wifi_square)
									// - BB MobilePoint (mobilepoint2/mobilepoint)
									// - UQ Wi-Fi (UQ_Wi-Fi)
									// - 7SPOT (7SPOT)
									//   - 7SPOT+7NS
									// - Lawson Free Wi-Fi (LAWSON_Free_Wi-Fi)
									// - Famima Wi-Fi
									// - JC Free Wi-Fi (Tokyo Metro, Toei Subway & Bus, JR East)
									// - at_STARBUCKS_Wi2
									// - FLETS SPOT / NTT-SPOT
									if ((! mPreferenceAC_7spotNone && SSID.equals(SSID_7SPOT_NONE))
											|| (! mPreferenceAC_LawsonNone && SSID.equals(SSID_LAWSON_NONE))
											|| (! mPreferenceAC_FamimaNone && SSID.equals(SSID_FAMIMA_NONE))) {
										// Taken for the services that need a login whose
										// auto-connect switch is off. The user gets a prompt and
										// the state shows MANUALLY.
										Toast.makeText(getApplicationContext(),
												String.format(getString(R.string.service_toast_ok_login_needed_fmt), SSID), Toast.LENGTH_LONG).show();
										autoConnectState = AC_STATE_MANUALLY;
									} else if (mPreferenceAC_DocomoWpa2 && SSID.equals(SSID_DOCOMO_WPA2_PSK)
											|| mPreferenceAC_DocomoWep && SSID.equals(SSID_DOCOMO_WEP)
											|| mPreferenceAC_Wi2NWpa2 && SSID.equals(SSID_WI2_N_WPA2_PSK)
											|| mPreferenceAC_Wi2NNone && SSID.equals(SSID_WI2_N_NONE)
											|| mPreferenceAC_Wi2PWpa2 && SSID.equals(SSID_WI2_P_WPA2_PSK)
											|| mPreferenceAC_Wi2PNone && SSID.equals(SSID_WI2_P_NONE)
											|| mPreferenceAC_Wi2WSNone && SSID.equals(SSID_WI2_WS_NONE)
											|| mPreferenceAC_BbmpWpa2 && SSID.equals(SSID_BBMP_WPA2_PSK)
											|| mPreferenceAC_BbmpWep && SSID.equals(SSID_BBMP_WEP)
											|| mPreferenceAC_UqWep && SSID.equals(SSID_UQ_WEP)
											|| mPreferenceAC_7spotNone && SSID.equals(SSID_7SPOT_NONE)
											|| mPreferenceAC_LawsonNone && SSID.equals(SSID_LAWSON_NONE)
											|| mPreferenceAC_FamimaNone && SSID.equals(SSID_FAMIMA_NONE)
											|| mPreferenceAC_JCFWTokyoMetroNone && SSID.equals(SSID_JCFW_TOKYOMETRO_NONE)
											|| mPreferenceAC_JCFWToeiSubwayNone && SSID.equals(SSID_JCFW_TOEISUBWAY_NONE)
											|| mPreferenceAC_JCFWToeiBusNone && SSID.equals(SSID_JCFW_TOEIBUS_NONE)
											|| mPreferenceAC_JCFWJREastNone && SSID.equals(SSID_JCFW_JREAST_NONE)
											|| mPreferenceAC_StarbucksNone && SSID.equals(SSID_STARBUCKS_NONE)
											|| mPreferenceAC_NttEastWpa2 && SSID.equals(SSID_NTTEAST_WPA2_PSK)
											|| mPreferenceAC_NttEastWep && SSID.equals(SSID_NTTEAST_WEP)) {			
										// The outer condition guarantees that exactly one branch
										// below matches. Each branch reads its own credentials
										// file; a missing ID or password leaves serviceType at -1.
										if (mPreferenceAC_DocomoWpa2 && SSID.equals(SSID_DOCOMO_WPA2_PSK)
												|| mPreferenceAC_DocomoWep && SSID.equals(SSID_DOCOMO_WEP)) {
											SharedPreferences spDocomo = getSharedPreferences("docomo",  Context.MODE_PRIVATE);
											String auth_id = AutoConnectDocomo.getPreferenceValue_auth_id(spDocomo);
											String auth_pass = AutoConnectDocomo.getPreferenceValue_auth_pass(spDocomo);
											if (auth_id != null && auth_pass != null) {
												serviceType = SwitcherAutoConnect.SERVICE_TYPE_DOCOMO;
												username = auth_id;
												password = auth_pass;
											}
										} else if (mPreferenceAC_Wi2NWpa2 && SSID.equals(SSID_WI2_N_WPA2_PSK)
												|| mPreferenceAC_Wi2NNone && SSID.equals(SSID_WI2_N_NONE)
												|| mPreferenceAC_Wi2PWpa2 && SSID.equals(SSID_WI2_P_WPA2_PSK)
												|| mPreferenceAC_Wi2PNone && SSID.equals(SSID_WI2_P_NONE)
												|| mPreferenceAC_Wi2WSNone && SSID.equals(SSID_WI2_WS_NONE)) {
											SharedPreferences spWi2 = getSharedPreferences("ac_wi2",  Context.MODE_PRIVATE);
											String auth_id = AutoConnectWi2.getPreferenceValue_auth_id(spWi2);
											String auth_pass = AutoConnectWi2.getPreferenceValue_auth_pass(spWi2);
											if (auth_id != null && auth_pass != null) {
												// Shared credentials file. The SSID chooses
												// SERVICE_TYPE_WIFI_SQUARE or SERVICE_TYPE_WI2.
												if (SSID.equals(SSID_WI2_WS_NONE)) {
													serviceType = SwitcherAutoConnect.SERVICE_TYPE_WIFI_SQUARE;
												} else {
													serviceType = SwitcherAutoConnect.SERVICE_TYPE_WI2;
												}
												username = auth_id;
												password = auth_pass;
											}
										} else if (mPreferenceAC_BbmpWpa2 && SSID.equals(SSID_BBMP_WPA2_PSK)
												|| mPreferenceAC_BbmpWep && SSID.equals(SSID_BBMP_WEP)) {
											SharedPreferences spBbmp = getSharedPreferences("ac_bbmp",  Context.MODE_PRIVATE);
											SharedPreferences spWi2 = getSharedPreferences("ac_wi2",  Context.MODE_PRIVATE);
											// Both this service's file and the ac_wi2 file are
											// passed to the credential getters.
											String auth_id = AutoConnectBbmp.getPreferenceValue_auth_id(spBbmp, spWi2);
											String auth_pass = AutoConnectBbmp.getPreferenceValue_auth_pass(spBbmp, spWi2);
											if (auth_id != null && auth_pass != null) {
												serviceType = SwitcherAutoConnect.SERVICE_TYPE_BBMP;
												username = auth_id;
												password = auth_pass;
											}
										} else if (mPreferenceAC_UqWep && SSID.equals(SSID_UQ_WEP)) {
											SharedPreferences spUq = getSharedPreferences("ac_uq",  Context.MODE_PRIVATE);
											SharedPreferences spWi2 = getSharedPreferences("ac_wi2",  Context.MODE_PRIVATE);
											String auth_id = AutoConnectUq.getPreferenceValue_auth_id(spUq, spWi2);
											String auth_pass = AutoConnectUq.getPreferenceValue_auth_pass(spUq, spWi2);
											if (auth_id != null && auth_pass != null) {
												serviceType = SwitcherAutoConnect.SERVICE_TYPE_UQ;
												username = auth_id;
												password = auth_pass;
											}
										} else if (mPreferenceAC_7spotNone && SSID.equals(SSID_7SPOT_NONE)) {
											SharedPreferences sp7spot = getSharedPreferences("ac_7spot",  Context.MODE_PRIVATE);
											String auth_id_7spot = AutoConnect7spot.getPreferenceValue_auth_id_7spot(sp7spot);
											String auth_pass_7spot = AutoConnect7spot.getPreferenceValue_auth_pass_7spot(sp7spot);
											String auth_id_7ns = AutoConnect7spot.getPreferenceValue_auth_id_7ns(sp7spot);
											String auth_pass_7ns = AutoConnect7spot.getPreferenceValue_auth_pass_7ns(sp7spot);
											if (auth_id_7spot != null && auth_pass_7spot != null) {
												serviceType = SwitcherAutoConnect.SERVICE_TYPE_7SPOT_7SPOT;
												username = auth_id_7spot;
												password = auth_pass_7spot;
											} else if (auth_id_7ns != null && auth_pass_7ns != null) {
												serviceType = SwitcherAutoConnect.SERVICE_TYPE_7SPOT_7NS;
												username = auth_id_7ns;
												password = auth_pass_7ns;
											}
										} else if (mPreferenceAC_LawsonNone && SSID.equals(SSID_LAWSON_NONE)) {
											SharedPreferences spLawson = getSharedPreferences("ac_lawson",  Context.MODE_PRIVATE);
											String auth_id = AutoConnectLawson.getPreferenceValue_auth_id(spLawson);
											if (auth_id != null) {
												serviceType = SwitcherAutoConnect.SERVICE_TYPE_LAWSON;
												username = auth_id;
											}
										} else if (mPreferenceAC_FamimaNone && SSID.equals(SSID_FAMIMA_NONE)) {
											SharedPreferences spFamima = getSharedPreferences("ac_famima",  Context.MODE_PRIVATE);
											String auth_id = AutoConnectFamima.getPreferenceValue_auth_id(spFamima);
											String auth_pass = AutoConnectFamima.getPreferenceValue_auth_pass(spFamima);
											if (auth_id != null && auth_pass != null) {
												serviceType = SwitcherAutoConnect.SERVICE_TYPE_FAMIMA;
												username = auth_id;
												password = auth_pass;
											}
										} else if ((mPreferenceAC_JCFWTokyoMetroNone && SSID.equals(SSID_JCFW_TOKYOMETRO_NONE))
												|| (mPreferenceAC_JCFWToeiSubwayNone && SSID.equals(SSID_JCFW_TOEISUBWAY_NONE))
												|| (mPreferenceAC_JCFWToeiBusNone && SSID.equals(SSID_JCFW_TOEIBUS_NONE))
												|| (mPreferenceAC_JCFWJREastNone && SSID.equals(SSID_JCFW_JREAST_NONE))) {
											SharedPreferences spJCFW = getSharedPreferences("ac_jcfw",  Context.MODE_PRIVATE);
											String auth_id = AutoConnectJCFW.getPreferenceValue_auth_id(spJCFW);
											if (auth_id != null) {
												serviceType = SwitcherAutoConnect.SERVICE_TYPE_JCFW;
												username = auth_id;
											}
										} else if (mPreferenceAC_StarbucksNone && SSID.equals(SSID_STARBUCKS_NONE)) {
											SharedPreferences spStarbucks = getSharedPreferences("ac_starbucks",  Context.MODE_PRIVATE);
											String auth_id = AutoConnectStarbucks.getPreferenceValue_auth_id(spStarbucks);
											String auth_pass = AutoConnectStarbucks.getPreferenceValue_auth_pass(spStarbucks);
											if (auth_id != null && auth_pass != null) {
												serviceType = SwitcherAutoConnect.SERVICE_TYPE_STARBUCKS;
												username = auth_id;
												password = auth_pass;
											}
										} else if (mPreferenceAC_NttEastWpa2 && SSID.equals(SSID_NTTEAST_WPA2_PSK)
												|| mPreferenceAC_NttEastWep && SSID.equals(SSID_NTTEAST_WEP)) {
											SharedPreferences spNttEast = getSharedPreferences("ac_ntteast",  Context.MODE_PRIVATE);
											String auth_id = AutoConnectNttEast.getPreferenceValue_auth_id(spNttEast);
											String auth_pass = AutoConnectNttEast.getPreferenceValue_auth_pass(spNttEast);
											if (auth_id != null && auth_pass != null) {
												// The WPA2 SSID maps to SERVICE_TYPE_NTTEAST and the
												// WEP SSID to SERVICE_TYPE_NTT.
												if (SSID.equals(SSID_NTTEAST_WPA2_PSK)) {
													serviceType = SwitcherAutoConnect.SERVICE_TYPE_NTTEAST;
												} else {
													serviceType = SwitcherAutoConnect.SERVICE_TYPE_NTT;
												}
												username = auth_id;
												password = auth_pass;
											}
										}
										// Start auto-login once a service type with credentials has been found
										if (serviceType != -1) {
											// A fresh AsyncTask per login, since a task instance
											// can run only once.
											login = new SwitcherAutoConnect();
											login.execute(new SwitcherAutoConnectItem(serviceType, SSID, username, password, item));
											autoConnectState = AC_STATE_LOGGING_IN;
										} else {
											// Without credentials, the connection is reported like
											// an ordinary one and no login is attempted.
											if (mPreferenceNotifyPopup) {
												Toast.makeText(getApplicationContext(),
														String.format(getString(R.string.service_toast_ok_connected_fmt), SSID), Toast.LENGTH_SHORT).show();
											}
											// Connect vibration happens only while the switcher is
											// active and a pattern name is set. A null pattern
											// from getVibration skips it.
											if (mServiceAutoSwitcherActive && item.mPreferenceConnectVibrationAct
													&& item.mPreferenceConnectVibrationType != null) {
												long[] vibrate = SwitcherIndividualPreference.getVibration(item.mPreferenceConnectVibrationType);
												if (vibrate != null) {
													Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
													vibrator.vibrate(vibrate, -1);
												}
											}
										}
									} else {
										// SSIDs without any enabled auto-connect service get the
										// plain connected notice.
										if (mPreferenceNotifyPopup) {
											Toast.makeText(getApplicationContext(),
													String.format(getString(R.string.service_toast_ok_connected_fmt), SSID), Toast.LENGTH_SHORT).show();
										}
										if (mServiceAutoSwitcherActive && item.mPreferenceConnectVibrationAct
												&& item.mPreferenceConnectVibrationType != null) {
											long[] vibrate = SwitcherIndividualPreference.getVibration(item.mPreferenceConnectVibrationType);
											if (vibrate != null) {
												Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
												vibrator.vibrate(vibrate, -1);
											}
										}
									}
									// Recorded before notifyStatus so the notification shows this
									// SSID. Later reloads then see it as already connected.
									mWifiConnectedSSID = SSID;
									notifyStatus();
									// In case no service type been set for auto-login/logout, proceed further
									if (autoConnectState != -1) {
										updateMainViewAutoConnectState(autoConnectState);
									} else {
										updateMainViewAutoConnectState(AC_STATE_NOT_SUBJECT);
									}
								}
								// Any configured match counts as connected, whether new or already
								// known.
								connected = true;
								break;
							}
						}
					}
				} while(false);
			}
		} else {
			// Only a recorded connection produces the disconnected notice. Repeated disconnect
			// broadcasts therefore produce no second notice.
			if (mWifiConnectedSSID != null) {
				if (mPreferenceNotifyPopup) {
					Toast.makeText(getApplicationContext(),
							String.format(getString(R.string.service_toast_ok_disconnected_fmt), mWifiConnectedSSID), Toast.LENGTH_SHORT).show();
				}
				// While active, old results are dropped and a scan is started, so
				// reloadScanResults can pick the next network.
				if (mServiceAutoSwitcherActive) {
					if (mPreferenceDisconnectVibrationAct && mPreferenceDisconnectVibrationType != null) {
						long[] vibrate = SwitcherIndividualPreference.getVibration(mPreferenceDisconnectVibrationType);
						if (vibrate != null) {
							Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
							vibrator.vibrate(vibrate, -1);
						}
					}
					listScanResults.clear();
					wm.startScan();
				}
				mWifiConnectedSSID = null;
				notifyStatus();
			}
		}
		
		// Disconnect watching stops until a configured network is connected again.
		if (! connected) {
			updateMainViewAutoConnectState(AC_STATE_UNKNOWN);
			mPreferenceDisconnectAct = false;
		}
		
		return connected;
	}
	
	/**
	 * Applies the latest scan list to the configured networks and enforces priority. Pass one
	 * gives each network its best level; pass two walks the sorted list, where the first usable
	 * network fixes the priority and entries with larger numbers are disabled. Example: priorities
	 * 1, 2 and 3, connected to 2, while 1 has a connect rule and is unseen: 1 is disabled, 2 sets
	 * priority 2, 3 is disabled, and bScanHigherPriority becomes true.
	 */
	private void reloadScanResults() {
		
		boolean bConfiguredNetworkChanged = false;
		boolean bStartScanNow = false;
		
    	List<WifiConfiguration> listWifiConfiguration = null;
    	WifiConfiguration wc = null;

		int cnSSIDLevel;
		boolean bCanConnect;
		
		// Update scan results
		scanResultsTime = new Date().getTime();
		// scanResultsTime was set just above, before any setLevel call, because the connect-delay
		// clock depends on it.
		for (Iterator<SwitcherConfiguredNetwork> iConfiguredNetworks = listConfiguredNetworks.iterator() ; iConfiguredNetworks.hasNext() ; ) {
			SwitcherConfiguredNetwork cn = iConfiguredNetworks.next();
			String cnSSID = cn.mSSID;			
			// Unseen networks keep the invalid RSSI, and duplicate results for an SSID resolve to
			// the strongest. Example: results -80 and -65 for one SSID give -65.
			cnSSIDLevel = mFieldWifiInfoInvalidRssi;
			for (Iterator<SwitcherScanResult> iScanResults = listScanResults.iterator() ; iScanResults.hasNext() ; ) {
				SwitcherScanResult sr = iScanResults.next();
				if (cnSSID.equals(sr.mSSID) && cnSSIDLevel < sr.mLevel) {
					cnSSIDLevel = sr.mLevel;
				}
			}
			cn.setLevel(cnSSIDLevel);
		}
		
		// Sort configured networks list according to their set priority
		Collections.sort(listConfiguredNetworks, new SwitcherConfiguredNetworkComparator());
		
		// For each configured network take care of connections prioritizing
		int priority = -1;
		// priority holds the number of the network chosen in pass two, or -1 until one is chosen.
		// highestPriority holds the number of the first sorted entry, which is the smallest.
		int highestPriority = -1;
		listWifiConfiguration = wm.getConfiguredNetworks();
		if (listWifiConfiguration != null) {
			for (Iterator<SwitcherConfiguredNetwork> iConfiguredNetworks = listConfiguredNetworks.iterator() ; iConfiguredNetworks.hasNext() ; ) {
				SwitcherConfiguredNetwork cn = iConfiguredNetworks.next();
				int cnNetworkId = cn.mNetworkId;
				String cnSSID = cn.mSSID;
				// wc is null when the configuration vanished after the list was built. Its status
				// then stays -1 and its auto-join status reads 0.
				wc = getWifiConfiguration(listWifiConfiguration, cnNetworkId);
				int cnStatus = -1;
				if (wc != null) {
					cnStatus = wc.status;
				}
				int cnAutoJoinStatus = getWifiConfigurationAutoJoinStatus(wc);
				bCanConnect = true;
				// Entries with the same number as the chosen one stay eligible; only larger
				// numbers are cut off.
				if (priority >= 0 && cn.mPreferencePriority > priority) {
					bCanConnect = false;
				}
				if (highestPriority < 0) {
					highestPriority = cn.mPreferencePriority;
				}
				// if canConnect but not connected yet - switch to it...
				if (bCanConnect) {
					// The connected network always claims the priority, whatever its level or
					// delay. It is re-enabled if it was disabled or has a non-zero auto-join
					// status.
					if (mWifiConnectedSSID != null && cnSSID.equals(mWifiConnectedSSID)) {
						// Current network, connected
						priority = cn.mPreferencePriority;
						if (cnStatus == WifiConfiguration.Status.DISABLED || cnAutoJoinStatus != 0) {
							enableNetwork(wc);
							bConfiguredNetworkChanged = true;
						}
					} else {
						// less preferred networks...
						if (cn.canConnect()) {
							// ... can connect
							if (cn.mLevel > mFieldWifiInfoInvalidRssi) {
								// Visible SSID
								priority = cn.mPreferencePriority;
							}
							// A connectable network is enabled even when unseen. Only a visible
							// one claims the priority, so an invisible connectable network never
							// blocks lower-ranked ones.
							if (cnStatus == WifiConfiguration.Status.DISABLED || cnAutoJoinStatus != 0) {
								enableNetwork(wc);
								bConfiguredNetworkChanged = true;
							}
						} else {
							// ... gave up
							if (cnStatus != WifiConfiguration.Status.DISABLED) {
								// Networks that fail canConnect, because they are too weak or
								// still inside their connect delay, are disabled so the platform
								// does not join them yet.
								wm.disableNetwork(cnNetworkId);
								bConfiguredNetworkChanged = true;
							}
						}
					}
					
				// Unimportant network
				} else {
					// If that's the current network, it may need to be reconnected
					if (mWifiConnectedSSID != null && cnSSID.equals(mWifiConnectedSSID)) {
						// The connected network ranks below the chosen one and is disabled next.
						// The scan lets the platform move to the better network.
						bStartScanNow = true;
					}
					if (cnStatus != WifiConfiguration.Status.DISABLED) {
						wm.disableNetwork(cnNetworkId);
						bConfiguredNetworkChanged = true;
					}
				}
			}
			if (bStartScanNow) {
				wm.startScan();
			}
			try {
				// The switcher activity refreshes its Wi-Fi list only when an enable or disable
				// call was made.
				if (bConfiguredNetworkChanged && mSwitcherActivityMessenger != null) {
					mSwitcherActivityMessenger.send(Message.obtain(null, SwitcherActivity.MESSAGE_ID_UPDATE_SCREEN_WIFI_STATUS));
				}
			} catch (Exception e) {
				// no catch
			}
		}
		// True when the chosen network does not have the smallest number. With no choice, priority
		// is -1 and this is false, so the connected timer branch does not scan.
		bScanHigherPriority = priority > highestPriority;
		updateActivityScreen();
	}
	
    /**
     * Calls the hidden setter by reflection. It does nothing when the setter was not found and
     * swallows failures, so callers cannot tell whether mobile data changed.
     */
    private void setMobileDataEnabled(boolean enabled) {
		try
		{
			if (cm != null && mMethodCmSetMobileDataEnabled != null) {
				mMethodCmSetMobileDataEnabled.invoke(cm, enabled);
			}
		}
		catch (Exception e)
		{
			// no catch
		}
    }
	
	/**
	 * Records the absolute target and sets a one-shot ELAPSED_REALTIME alarm that starts this
	 * service with DeactivateTimer set to 1. That alarm type does not wake the device, so it may
	 * fire late, which the elapsed branch accepts. An early firing makes that branch re-arm.
	 * AlarmManager replaces an earlier alarm for an equal PendingIntent.
	 */
	private void startDeactivateTimer(long elapsedRealtime) {
		mPreferenceScreenOffDelayTimeMills = elapsedRealtime;
		try {
			Context context = getApplicationContext();
			Intent intent = new Intent(
					context,
					SwitcherService.class);
			intent.putExtra("DeactivateTimer", 1);
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			am.set(AlarmManager.ELAPSED_REALTIME, elapsedRealtime, pendingIntent);
		} catch (Exception e) {
			// no catch
		}
	}
	
	private void startForegroundCompat(int id, Notification notification) {
	    try {
	        if (mMethodServiceStartForeground != null) {
	        	mMethodServiceStartForeground.invoke(this, new Object[] { 
	        		Integer.valueOf(id), notification });
	        } else if (mMethodServiceSetForeground != null) {
	        	mMethodServiceSetForeground.invoke(this,new Object[] { Boolean.TRUE });
	            if (nm != null) {
		        	nm.notify(id, notification);
	            }
	        }
	    } catch (Exception e) {
	    	// no catch
	    }
	}
	
	/**
	 * Replaces any running Timer with a new daemon one that posts MESSAGE_ID_TIMER_ELAPSED
	 * immediately and then every 1000 ms. The TimerTask runs on the Timer thread and only sends a
	 * message, so the work itself stays on the handler.
	 */
	private void startTimer() {
		if (mTimer != null) {
			stopTimer();
		}
		try {
			mTimer = new Timer(true);
			mTimer.scheduleAtFixedRate(new TimerTask() {	
				@Override
				public void run() {
					mSwitcherServiceHandler.sendEmptyMessage(MESSAGE_ID_TIMER_ELAPSED);
				}
			}, 0, 1000);
		} catch (Exception e) {
			// no catch
		}
	}

	/**
	 * Only clears the target. An alarm already set still fires, and the elapsed branch ignores it
	 * because the target is 0.
	 */
	private void stopDeactivateTimer() {
		mPreferenceScreenOffDelayTimeMills = 0;
	}
	
	/**
	 * Mirror of startForegroundCompat. stopForeground(true) also removes the notification; the
	 * fallback cancels the notification before clearing the foreground flag.
	 */
	private void stopForegroundCompat(int id) {
	    try {
	    	if (mMethodServiceStopForeground != null) {
	    		mMethodServiceStopForeground.invoke(this, new Object[] { Boolean.TRUE });
	        } else if (mMethodServiceSetForeground != null) {
		        if (nm != null) {
		            nm.cancel(id);
		        }
	        	mMethodServiceSetForeground.invoke(this, new Object[] { Boolean.FALSE });
	        }
	    } catch (Exception e) {
		    // no catch
	    }
	}

	/**
	 * cancel stops future ticks, and purge drops the cancelled task. A TIMER_ELAPSED message
	 * already queued may still arrive and is handled only if the switcher is active.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			try {
				mTimer.cancel();
				mTimer.purge();
			} catch (Exception e) {
				// no catch
			}
			mTimer = null;
		}
	}
	
	/**
	 * Asks the switcher activity to redraw both its state view and its Wi-Fi list. Does nothing
	 * when none is registered.
	 */
	private void updateActivityScreen() {
		try {
			if (mSwitcherActivityMessenger != null) {
				mSwitcherActivityMessenger.send(Message.obtain(null, SwitcherActivity.MESSAGE_ID_UPDATE_SCREEN_CURRENT_STATE));
				mSwitcherActivityMessenger.send(Message.obtain(null, SwitcherActivity.MESSAGE_ID_UPDATE_SCREEN_WIFI_STATUS));
			}
		} catch (Exception e) {
			// no catch
		}
	}
	
	/**
	 * Pushes the stored auto-connect state to the main activity in arg1. Send failures are
	 * ignored.
	 */
	private void updateMainViewAutoConnectState() {
		
		if (mMainActivityMessenger != null) {
			try {
				mMainActivityMessenger.send(Message.obtain(null, WifiConfigurationActivity.MESSAGE_ID_UPDATE_VIEW_AUTO_CONNECT_STATE,
						mServiceAutoConnectState, 0));
			} catch (RemoteException e) {
				// no catch
			}
		}
	}
	
	/**
	 * The new state is stored first, so a main activity that registers later still receives it
	 * through GET_SERVICE_STATE.
	 */
	private void updateMainViewAutoConnectState(int state) {

		mServiceAutoConnectState = state;
		updateMainViewAutoConnectState();
	}
	
	/**
	 * Input and output of one login or logout task. The task changes it while running: arg1 to
	 * arg3 carry values scraped between stages, serviceType may switch from SERVICE_TYPE_WI2 to
	 * SERVICE_TYPE_WIFI_SQUARE, and resultCode holds the outcome. A resultCode of 0 means no
	 * outcome was reached.
	 */
	private class SwitcherAutoConnectItem {
		
		private SwitcherConfiguredNetwork cn;
		private boolean doLogin;
		private int serviceType;
		private String ssid;
		private String username;
		private String password;
		private String arg1;
		private String arg2;
		private String arg3;
		private int resultCode;
		
		public SwitcherAutoConnectItem(int serviceType, String ssid, String username, String password, SwitcherConfiguredNetwork cn) {
			doLogin = true;
			this.serviceType = serviceType;
			this.ssid = ssid;
			this.username = username;
			this.password = password;
			this.cn = cn;
			resultCode = 0;
		}
		
		/**
		 * Logout form: no credentials and no configured network. onPostExecute reads cn only for
		 * login items.
		 */
		public SwitcherAutoConnectItem(int serviceType, String ssid) {
			doLogin = false;
			this.serviceType = serviceType;
			this.ssid = ssid;
			resultCode = 0;
		}
	}
	
	/**
	 * AsyncTask that runs the HTTP exchange for one item in doInBackground and reports the result
	 * on the main thread in onPostExecute. Callers create a fresh instance for each execute.
	 */
	private class SwitcherAutoConnect extends AsyncTask<SwitcherAutoConnectItem, Integer, SwitcherAutoConnectItem> {
		
		// Service Types
		public static final int SERVICE_TYPE_DOCOMO = 0;
		/**
		 * Service types chosen by the handler. Each selects one branch of the login or logout
		 * stage machine.
		 */
		public static final int SERVICE_TYPE_WI2 = 1;
		public static final int SERVICE_TYPE_WIFI_SQUARE = 2;
		public static final int SERVICE_TYPE_BBMP = 3;		
		public static final int SERVICE_TYPE_UQ = 4;
		public static final int SERVICE_TYPE_7SPOT_7SPOT = 5;
		public static final int SERVICE_TYPE_7SPOT_7NS = 6;
		public static final int SERVICE_TYPE_LAWSON = 7;
		public static final int SERVICE_TYPE_FAMIMA = 8;
		public static final int SERVICE_TYPE_JCFW = 9;
		public static final int SERVICE_TYPE_STARBUCKS = 10;
		public static final int SERVICE_TYPE_NTTEAST = 11;
		public static final int SERVICE_TYPE_NTT = 12;
		
		// Results
		private static final int RESULT_SUCCESS = 1;
		/**
		 * RESULT_* codes are stored in resultCode, and onPostExecute maps them to AC_STATE_*
		 * values.
		 */
		private static final int RESULT_ERR_INVALID_ID_PASS = 2;
		private static final int RESULT_ERR_INVALID_WI2_ID = 3;
		private static final int RESULT_ERR_DOUBLE_LOGIN = 4;
		private static final int RESULT_ERR_DOUBLE_LOGIN_OR_INVALID_ID_PASS = 5;		// unable to determine which exactly
		private static final int RESULT_ERR_SSID_CHANGED = 6;
		private static final int RESULT_ERR_NOT_LOGGED_IN = 7;
		private static final int RESULT_ERR_UNKNOWN = 8;			// unable to determine error reason
		
		// Connection Attempts Control
		private static final int INTERVAL_MIN = 5 * 1000;
		/**
		 * New attempts start at least INTERVAL_MIN ms apart, with at most TRY_COUNT_MAX per task.
		 */
		private static final int TRY_COUNT_MAX = 5;
		
		/**
		 * Runs numbered stages per service in one loop. Each pass first checks that Wi-Fi is still
		 * connected to the same SSID, and a success code ends the loop on the pass after that
		 * check. A stage that advances stores values and continues. A pass that neither continues
		 * nor breaks, or that throws, falls to the bottom, where stage resets to 0, so the next
		 * pass is a new throttled attempt.
		 */
		@Override
		protected SwitcherAutoConnectItem doInBackground(SwitcherAutoConnectItem... params) {	
			
			ConnectivityManager cm;
			WifiManager wm;
			List<NameValuePair> postParams;
			String content;
			HttpResponse res;
			int tryCount;
			
			try {
				
				cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				wm = (WifiManager) getSystemService(WIFI_SERVICE);
				if (cm != null && wm != null) {
					// Redirects are not followed, so each Location header can be read. Many stages
					// probe an ordinary page: a Location header means the portal intercepted the
					// request and shows where to log in, while a plain 200 means traffic already
					// passes. The client's cookie store carries cookies between stages.
					DefaultHttpClient httpClient = new DefaultHttpClient();
					try {
						
						// Set timeout
						HttpParams httpParams = httpClient.getParams(); 
						// Connect and socket timeouts of 5 s each bound how long a stage can
						// block.
						httpParams.setIntParameter("http.connection.timeout", 5 * 1000);
						httpParams.setIntParameter("http.socket.timeout", 5 * 1000);
						httpParams.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
						httpParams.setBooleanParameter("http.protocol.handle-redirects", false);
						
						// Login process flag
						int stage = 0;
						
						// Variables
						String string;
						String locationUrl;
						Header headerLocation;
						String locationUrlDomain;
						Matcher matcherUri;
						Matcher matcherUriA;
						Matcher matcherUriB;
						Matcher matcherUriDomain;
						Matcher matcherUriAsp;
						Matcher matcherUriJsp;
						Matcher matcherUriBase;
						Matcher matcherUriPath;
						Matcher matcherAction;
						Matcher matcherStatus;
						Matcher matcherError;
						Matcher matcherAuth;
						Matcher matcherTaskId;
						Matcher matcherPostKey;
						
						// Static/Cache variables
						Pattern patternUriA = null;
						// Regexes are compiled on first use and reused for the rest of the task.
						// patternUriDomain and patternUri are compiled differently by different
						// flows, so each flow relies on them being null or its own.
						Pattern patternUriB = null;
						Pattern patternUri = null;
						Pattern patternUriDomain = null;
						Pattern patternRefreshDomain = null;
						Pattern patternUriAsp = null;
						Pattern patternUriJsp = null;
						Pattern patternUriBase = null;
						Pattern patternUriPath = null;
						Pattern patternAction = null;
						Pattern patternStatus = null;
						Pattern patternError = null;
						Pattern patternAuth = null;
						Pattern patternTaskId = null;
						Pattern patternPostKey = null;
						
						// Time tracking variables
						long timePrev = 0;
						// timePrev is the start time of the last attempt, used for throttling.
						// Starting at 0 means the first attempt never sleeps.
						Calendar calendar;
						long timeNow;
						
						tryCount = 0;
						for (;;) {
							
							// Check if SSID is the same
							WifiInfo wi = wm.getConnectionInfo();
							// A changed or missing SSID ends the task with
							// RESULT_ERR_SSID_CHANGED. A null WifiInfo leaves the loop with
							// whatever resultCode is already set.
							if (wi != null) {
								String SSID = wi.getSSID();
								if (SSID != null) {
									if (SSID.startsWith("\"") && SSID.endsWith("\"")) {
										SSID = SSID.substring(1, SSID.length()-1);
									}
									if (! SSID.equals(params[0].ssid)) {
										params[0].resultCode = RESULT_ERR_SSID_CHANGED;
										return params[0];
									}
								} else {
									params[0].resultCode = RESULT_ERR_SSID_CHANGED;
									return params[0];
								}
							} else {
								break;
							}
							
							// Check connectivity
							NetworkInfo ni = cm.getActiveNetworkInfo();
							// Losing the Wi-Fi connection is reported the same way.
							if (ni == null || ni.getType() != ConnectivityManager.TYPE_WIFI || ni.getState() != NetworkInfo.State.CONNECTED) {
								params[0].resultCode = RESULT_ERR_SSID_CHANGED;
								return params[0];
							}
							
							// Terminate on success
							if (params[0].resultCode == RESULT_SUCCESS) {
								// Success is confirmed only after the checks above. A success
								// followed by a network switch therefore reports SSID_CHANGED
								// instead.
								break;
							}
							
							// Timeout between the same connection attempts
							if (stage == 0) {
								// Before each new attempt the task gives up with
								// RESULT_ERR_UNKNOWN after TRY_COUNT_MAX attempts, and otherwise
								// sleeps so that attempts start INTERVAL_MIN apart. Example: an
								// attempt at T sets timePrev to T; a restart at T+2000 sleeps 3000
								// ms and sets timePrev to T+5000.
								if (tryCount >= TRY_COUNT_MAX) {
									params[0].resultCode = RESULT_ERR_UNKNOWN;
									break;
								}
								calendar = Calendar.getInstance();
								timeNow = calendar.getTimeInMillis();
								if (timePrev + INTERVAL_MIN > timeNow) {
									Thread.sleep(timePrev + INTERVAL_MIN - timeNow);
									timePrev += INTERVAL_MIN;
								} else {
									timePrev = timeNow;
								}
								tryCount++;
							}
							
							try {
								
								// doLogin picks the login stage machines; the logout ones follow
								// the final else.
								if (params[0].doLogin) {
									
									// Docomo SPOT
									if (params[0].serviceType == SERVICE_TYPE_DOCOMO) {
										// Stage 0 posts the credentials as Shift_JIS form data. A
										// page containing the success marker means logged in.
										// Error code E02V moves on to stage 1, E01V means a wrong
										// ID or password, and anything else retries.
										if (stage == 0) {
											HttpPost post = new HttpPost("https://wlan.m-zone.jp/wlan/portal.jsp");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("user", params[0].username));
											postParams.add(new BasicNameValuePair("password", params[0].password));
											postParams.add(new BasicNameValuePair("mode", "activate"));
											postParams.add(new BasicNameValuePair("lang", "ja"));
											post.setEntity(new UrlEncodedFormEntity(postParams, "Shift_JIS"));
											res = httpClient.execute(post);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("servicetop")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												} else {
													if (patternError == null) {
														patternError = Pattern.compile("Code：(E\\d+V)");
													}
													matcherError = patternError.matcher(content);
													if (matcherError.find()) {
														string = matcherError.group(1);
														if (string != null) {
															if (string.equals("E02V")) {
																// try next method
																stage++;
																continue;
															} else if (string.equals("E01V")) {
																params[0].resultCode = RESULT_ERR_INVALID_ID_PASS;
																break;
															}
														}
													}
												}
											}
										} else if (stage == 1) {
											// Stage 1 probes a page. A redirect back to the portal
											// login is reported as a double login, and a plain 200
											// as success.
											HttpGet get = new HttpGet("http://www.yahoo.co.jp/");
											res = httpClient.execute(get);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.startsWith("https://wlan.m-zone.jp/wlan/portal.jsp")) {
													// more then one concurrent login identifier is not allowed
													params[0].resultCode = RESULT_ERR_DOUBLE_LOGIN;
													break;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												params[0].resultCode = RESULT_SUCCESS;
												continue;
											}
										}
									}
									
									// Wi2
									
									else if (params[0].serviceType == SERVICE_TYPE_WI2) {
										// Stage 0 opens the login page, and a redirect to the top
										// page means already logged in. A 200 page with response
										// code 100 is checked against three portal messages: an
										// unactivated ID, a switch to the SERVICE_TYPE_WIFI_SQUARE
										// flow from stage 0, and a wrong password. Otherwise the
										// form's postKey is captured for stage 1.
										if (stage == 0) {
											HttpGet get = new HttpGet("https://service.wi2.ne.jp/wi2net/Login/2/");
											res = httpClient.execute(get);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.contains("/wi2net/Top/")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("<ResponseCode>100</ResponseCode>")) {
													if (content.contains("有効化が行われていない")) {
														params[0].resultCode = RESULT_ERR_INVALID_WI2_ID;
														break;
													} else if (content.contains("ご加入のプランではご利用")) {
														// try WI2 SQUARE instead
														params[0].serviceType = SERVICE_TYPE_WIFI_SQUARE;
														stage = 0;
														patternUriA = null;
														patternUriB = null;
														patternUri = null;
														// timePrev 0 lets the switched flow start without a
														// throttle sleep. tryCount is kept, so the switch
														// still counts against the limit.
														timePrev = 0;
														continue;
													} else if (content.contains("パスワードが間違っています")) {
														params[0].resultCode = RESULT_ERR_INVALID_ID_PASS;
														break;
													}
												}
												if (patternPostKey == null) {
													patternPostKey = Pattern.compile("name=\"postKey\" value=\"([^\"]+)\"");
												}
												matcherPostKey = patternPostKey.matcher(content);
												if (matcherPostKey.find()) {
													params[0].arg1 = matcherPostKey.group(1);
													if (params[0].arg1 != null) {
														stage++;
														continue;
													}
												}
											}
										} else {
											// Stage 1 posts the credentials with the captured
											// postKey. A redirect to the top or auto-login page is
											// success. A redirect back to the login page during
											// the first attempt restarts at stage 0 without a
											// wait, and a 200 page with response code 100 means a
											// wrong ID or password.
											HttpPost post = new HttpPost("https://service.wi2.ne.jp/wi2net/Login/1/?Wi2=1");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("id", params[0].username));
											postParams.add(new BasicNameValuePair("pass", params[0].password));
											postParams.add(new BasicNameValuePair("postKey", params[0].arg1));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											res = httpClient.execute(post);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.contains("/wi2net/Top/") || locationUrl.contains("/wi2net/AutoLogin/")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												} else if (tryCount <= 1 && locationUrl.contains("/wi2net/Login/2/")) {
													stage = 0;
													timePrev = 0;
													continue;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("<ResponseCode>100</ResponseCode>")) {
													params[0].resultCode = RESULT_ERR_INVALID_ID_PASS;
													break;
												}
											}
										}
									}
									
									// Wi2 SQUARE
									
									else if (params[0].serviceType == SERVICE_TYPE_WIFI_SQUARE) {
										// Stage 0 probes a page and keeps the auto-login redirect
										// in arg1, while a plain 200 is success. Stage 1 fetches
										// that URL. Stage 2 posts the credentials: a redirect to
										// the top page is success, and response code 100 means a
										// wrong ID or password.
										if (stage == 0) {
											HttpGet get = new HttpGet("http://www.yahoo.co.jp/");
											res = httpClient.execute(get);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.startsWith("https://service.wi2.ne.jp/wi2square/AutoLogin/?si=")) {
													params[0].arg1 = locationUrl;
													stage++;
													continue;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												params[0].resultCode = RESULT_SUCCESS;
												continue;
											}
										} else if (stage == 1) {
											HttpGet get = new HttpGet(params[0].arg1);
											res = httpClient.execute(get);
											if (res.getStatusLine().getStatusCode() == 200) {
												stage++;
												continue;
											}
										} else if (stage == 2) {
											HttpPost post = new HttpPost("https://service.wi2.ne.jp/wi2square/Login/1/?Wi2=1");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("id", params[0].username));
											postParams.add(new BasicNameValuePair("pass", params[0].password));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											res = httpClient.execute(post);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.contains("/wi2square/Top/")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("<ResponseCode>100</ResponseCode>")) {
													params[0].resultCode = RESULT_ERR_INVALID_ID_PASS;
													break;
												}
											}
										}
									}
									
									// BB MobilePoint
									
									else if (params[0].serviceType == SERVICE_TYPE_BBMP) {
										// Stage 0 probes with HEAD. Pattern A captures two query
										// values that stage 1 posts as usr_ip and nas_fqdn.
										// Pattern B matches another redirect, keeping the full URL
										// in arg1 and its host base in arg2 for stages 2 and 3. A
										// plain 200 is success.
										if (stage == 0) {
											HttpHead head = new HttpHead("http://www.yahoo.co.jp/");
											res = httpClient.execute(head);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (patternUriA == null) {
													patternUriA = Pattern.compile("^https://www\\.login\\.w\\-lan\\.jp/login\\.php\\?cc=([\\d\\.]+)&ii=([\\w\\.\\-]+)");
												}
												matcherUriA = patternUriA.matcher(locationUrl);
												if (matcherUriA.find()) {
													params[0].arg1 = matcherUriA.group(1);
													params[0].arg2 = matcherUriA.group(2);
													if (params[0].arg1 != null && params[0].arg2 != null) {
														stage++;
														continue;
													}
												}
												if (patternUriB == null) {
													patternUriB = Pattern.compile("^(https://www\\.login\\d*\\.w\\-lan\\.jp/)wrs\\?e=");
												}
												matcherUriB = patternUriB.matcher(locationUrl);
												if (matcherUriB.find()) {
													// Already logged in, SSL redirect exists
													params[0].arg1 = locationUrl;	// wrs
													params[0].arg2 = matcherUriB.group(1);	// base URI of the login host
													stage = 2;
													continue;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												// Already logged in, no SSL redirect exists
												params[0].resultCode = RESULT_SUCCESS;
												continue;
											}
										} else if (stage == 1) {
											// Stage 1 posts directly. A page mentioning the
											// welcome page is success, and "failed(1)" means a
											// wrong ID or password.
											HttpPost post = new HttpPost("https://www.login.w-lan.jp/Authentication.php");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("UserName", params[0].username));
											postParams.add(new BasicNameValuePair("Password", params[0].password));
											postParams.add(new BasicNameValuePair("usr_ip", params[0].arg1));
											postParams.add(new BasicNameValuePair("nas_fqdn", params[0].arg2));
											postParams.add(new BasicNameValuePair("button", "Login"));
											post.setEntity(new UrlEncodedFormEntity(postParams, "Shift_JIS"));
											res = httpClient.execute(post);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("https://www.login.w-lan.jp/welcome.php")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												} else if (content.contains("failed(1)")) {
													params[0].resultCode = RESULT_ERR_INVALID_ID_PASS;
													break;
												}
											}
										} else if (stage == 2) {
											// Stage 2 fetches the URL in arg1 and appends the form
											// action, captured without its leading slash, to the
											// base in arg2. Example: base B/ and action x give
											// B/x, which stage 3 posts to.
											HttpGet get = new HttpGet(params[0].arg1);
											res = httpClient.execute(get);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternAction == null) {
													patternAction = Pattern.compile("action=\"/([^\"]+)\"");
												}
												matcherAction = patternAction.matcher(content);
												if (matcherAction.find()) {
													params[0].arg2 = params[0].arg2 + matcherAction.group(1);
													stage++;
													continue;
												}
											}
										} else if (stage == 3) {
											// Stage 3 uses the same success and failure markers as
											// stage 1.
											HttpPost post = new HttpPost(params[0].arg2);
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("UserName", params[0].username));
											postParams.add(new BasicNameValuePair("Password", params[0].password));
											postParams.add(new BasicNameValuePair("button", "Login"));
											post.setEntity(new UrlEncodedFormEntity(postParams, "Shift_JIS"));
											res = httpClient.execute(post);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("/welcome.php")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												} else if (content.contains("failed(1)")) {
													params[0].resultCode = RESULT_ERR_INVALID_ID_PASS;
													break;
												}
											}
										}
									}
									
									// UQ WiFi
									
									else if (params[0].serviceType == SERVICE_TYPE_UQ) {
										// Stage 0 probes for the auto-login redirect. Stage 1
										// follows it to a relative login path, made absolute on
										// the portal host. Stage 2 reads the postKey, and stage 3
										// posts the credentials. When that reply points to the
										// second login step, its new postKey feeds stage 4, which
										// posts again. Response code 50 at the end is success, and
										// 100 means a wrong ID or password.
										if (stage == 0) {
											HttpGet get = new HttpGet("http://www.yahoo.co.jp/");
											res = httpClient.execute(get);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.startsWith("https://service.wi2.ne.jp/uqwifi/AutoLogin/")) {
													params[0].arg1 = locationUrl;
													stage++;
													continue;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												params[0].resultCode = RESULT_SUCCESS;
												continue;
											}
										} else if (stage == 1) {
											HttpGet get = new HttpGet(params[0].arg1);
											res = httpClient.execute(get);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.startsWith("/uqwifi/Login/")) {
													params[0].arg1 = "https://service.wi2.ne.jp" + locationUrl;
													stage++;
													continue;
												}
											}
										} else if (stage == 2) {
											HttpGet get = new HttpGet(params[0].arg1);
											res = httpClient.execute(get);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternPostKey == null) {
													patternPostKey = Pattern.compile("name=\"postKey\" value=\"([^\"]+)\"");
												}
												matcherPostKey = patternPostKey.matcher(content);
												if (matcherPostKey.find()) {
													params[0].arg2 = matcherPostKey.group(1);
													if (params[0].arg2 != null) {
														stage++;
														continue;
													}
												}
											}
										} else if (stage == 3) {
											HttpPost post = new HttpPost("https://service.wi2.ne.jp/uqwifi/Login/1/");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("id", params[0].username));
											postParams.add(new BasicNameValuePair("pass", params[0].password));
											postParams.add(new BasicNameValuePair("postKey", params[0].arg2));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											res = httpClient.execute(post);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("/uqwifi/RLogin/")) {
													// patternPostKey was compiled at stage 2 of this
													// task, which always precedes stage 3 because any
													// reset returns to stage 0.
													matcherPostKey = patternPostKey.matcher(content);
													if (matcherPostKey.find()) {
														params[0].arg2 = matcherPostKey.group(1);
														if (params[0].arg2 != null) {
															stage++;
															continue;
														}
													}
												}
											}
										} else if (stage == 4) {
											HttpPost post = new HttpPost("https://service.wi2.ne.jp/uqwifi/RLogin/1/");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("UserName", params[0].username));
											postParams.add(new BasicNameValuePair("Password", params[0].password));
											postParams.add(new BasicNameValuePair("postKey", params[0].arg2));
											postParams.add(new BasicNameValuePair("Check", ""));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											res = httpClient.execute(post);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("<ResponseCode>50</ResponseCode>")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												} else  if (content.contains("<ResponseCode>100</ResponseCode>")) {
													params[0].resultCode = RESULT_ERR_INVALID_ID_PASS;
													break;
												}
											}
										}
									}
									
									// 7SPOT SPOT/7ns
									
									else if (params[0].serviceType == SERVICE_TYPE_7SPOT_7SPOT || params[0].serviceType == SERVICE_TYPE_7SPOT_7NS) {
										// Stage 0 probes with HEAD and keeps the portal host from
										// the redirect in arg1; a 200 is success. Stage 1 loads
										// the login form until a uid cookie arrives, repeating
										// while only a session cookie comes. Stage 2 posts the
										// credentials under the field names of the chosen
										// credential type. Stage 3 reads a second identity and
										// password from JSON, and stage 4 posts them to the host
										// in arg1.
										if (stage == 0) {
											HttpHead head = new HttpHead("http://www.yahoo.co.jp/");
											res = httpClient.execute(head);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (patternUriDomain == null) {
													patternUriDomain = Pattern.compile("^(https?://[^/]+\\.7spot\\.jp)/");
												}
												matcherUriDomain = patternUriDomain.matcher(locationUrl);
												if (matcherUriDomain.find()) {
													locationUrlDomain = matcherUriDomain.group(1);
													if (locationUrlDomain != null) {
														stage++;
														params[0].arg1 = locationUrlDomain;
														continue;
													}
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												params[0].resultCode = RESULT_SUCCESS;
												continue;
											}
										} else if (stage == 1) {
											// Repeating this stage on a session-only cookie does
											// not add to tryCount, since the throttle runs only at
											// stage 0.
											HttpGet get = new HttpGet("https://webapp-ap.7spot.jp/authentications/login_form");
											res = httpClient.execute(get);
											boolean bWFSESSION = false;
											boolean bAuthEnabled = false;
											Header[] setcookie = res.getHeaders("Set-Cookie");
											for (int i = 0; i < setcookie.length; i++) {
												string = setcookie[i].getValue();
												if (string.contains("uid=")) {
													bAuthEnabled = true;
													break;
												}
												if (string.contains("WFSESSION=")) {
													bWFSESSION = true;
												}
											}
											if (bAuthEnabled) {
												stage++;
												continue;
											// session only, retry this stage
											} else if (bWFSESSION) {
												continue;
											}
										} else if (stage == 2) {
											String uriPost;
											String keyUsername;
											String keyPassword;
											// The service type decides the endpoint and form field
											// names. Credentials were picked the same way when the
											// item was built.
											if (params[0].serviceType == SERVICE_TYPE_7SPOT_7SPOT) {
												uriPost = "https://webapp-ap.7spot.jp/authentications/login";
												keyUsername = "data[Authentication][email]";
												keyPassword = "data[Authentication][password]";
											} else {
												uriPost = "https://webapp-ap.7spot.jp/authentications/login_7ns";
												keyUsername = "data[Authentication][login_identity_7ns]";
												keyPassword = "data[Authentication][password_7ns]";
											}
											HttpPost post = new HttpPost(uriPost);
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("_method", "POST"));
											postParams.add(new BasicNameValuePair(keyUsername, params[0].username));
											postParams.add(new BasicNameValuePair(keyPassword, params[0].password));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											res = httpClient.execute(post);
											// A redirect within the matching domain means the
											// login was accepted. A 200 page with the
											// wrong-password message fails the task.
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (patternUriDomain == null) {
													patternUriDomain = Pattern.compile("^(https?://[^/]+\\.7spot\\.jp)/");
												}
												matcherUriDomain = patternUriDomain.matcher(locationUrl);
												if (matcherUriDomain.find()) {
													stage++;
													continue;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("パスワードが違います")) {
													params[0].resultCode = RESULT_ERR_INVALID_ID_PASS;
													break;
												}
											}
										} else if (stage == 3) {
											// Appends the current wall-clock milliseconds as the p
											// parameter.
											HttpGet get = new HttpGet("http://webapp-ap.7spot.jp/internet/auth?p=" + new Date().getTime());
											res = httpClient.execute(get);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternAuth == null) {
													patternAuth = Pattern.compile("\"login_identity\":\"([^\"]+)\",\"password\":\"([^\"]+)\"");
												}
												matcherAuth = patternAuth.matcher(content);
												if (matcherAuth.find()) {
													String redirectUsername = matcherAuth.group(1);
													String redirectPassword = matcherAuth.group(2);
													if (redirectUsername != null && redirectPassword != null) {
														stage++;
														params[0].arg2 = redirectUsername;
														params[0].arg3 = redirectPassword;
														continue;
													}
												}
											}
											
										} else if (stage == 4) {
											// Posts the scraped identity and password to the
											// portal host found at stage 0. A redirect to the
											// connect path is success.
											HttpPost post = new HttpPost(params[0].arg1 + "/logon");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("user", params[0].arg2));
											postParams.add(new BasicNameValuePair("passwd", params[0].arg3));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											res = httpClient.execute(post);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.contains("/internet/connect")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											}
										}
									}
									
									// Lawson Free Wi-Fi
									
									else if (params[0].serviceType == SERVICE_TYPE_LAWSON) {
										// Stage 0 finds the portal host either in a redirect or,
										// on a 200 page, in a refresh URL. A 200 page without one
										// is success. Stage 1 registers the ID as JSON and stage 2
										// starts the connection. Each needs status "00000000" in
										// its reply, and any other 200 reply ends with
										// RESULT_ERR_UNKNOWN.
										if (stage == 0) {
											HttpGet get = new HttpGet("http://www.yahoo.co.jp/");
											res = httpClient.execute(get);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (patternUriDomain == null) {
													patternUriDomain = Pattern.compile("^(https?://[^/]+\\.free\\-wifi\\.lawson\\.jp)/");
												}
												matcherUriDomain = patternUriDomain.matcher(locationUrl);
												if (matcherUriDomain.find()) {
													locationUrlDomain = matcherUriDomain.group(1);
													if (locationUrlDomain != null) {
														stage++;
														params[0].arg1 = locationUrlDomain;
														continue;
													}
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternRefreshDomain == null) {
													patternRefreshDomain = Pattern.compile("URL=(https?://[^/]+\\.free\\-wifi\\.lawson\\.jp)/");
												}
												matcherUriDomain = patternRefreshDomain.matcher(content);
												if (matcherUriDomain.find()) {
													locationUrlDomain = matcherUriDomain.group(1);
													if (locationUrlDomain != null) {
														stage++;
														params[0].arg1 = locationUrlDomain;
														continue;
													}
												}
												params[0].resultCode = RESULT_SUCCESS;
												continue;
											}
										} else if (stage == 1) {
											HttpPost post = new HttpPost(params[0].arg1 + "/api/member/register");
											post.addHeader("Content-Type", "application/json");
											post.setEntity(new StringEntity("{\"mail\":\"" + params[0].username + "\"}", "UTF-8"));
											res = httpClient.execute(post);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternStatus == null) {
													patternStatus = Pattern.compile("\"status\":\"(\\d+)\"");
												}
												matcherStatus = patternStatus.matcher(content);
												if (matcherStatus.find()) {
													string = matcherStatus.group(1);
													if (string != null && string.equals("00000000")) {
														stage++;
														continue;
													}
												}
												params[0].resultCode = RESULT_ERR_UNKNOWN;
												break;
											}
										} else if (stage == 2) {
											HttpPost post = new HttpPost(params[0].arg1 + "/api/connect/start");
											post.addHeader("Content-Type", "application/json");
											post.setEntity(new StringEntity("{}", "UTF-8"));
											res = httpClient.execute(post);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternStatus == null) {
													patternStatus = Pattern.compile("\"status\":\"(\\d+)\"");
												}
												matcherStatus = patternStatus.matcher(content);
												if (matcherStatus.find()) {
													string = matcherStatus.group(1);
													if (string != null && string.equals("00000000")) {
														params[0].resultCode = RESULT_SUCCESS;
														continue;
													}
												}
												params[0].resultCode = RESULT_ERR_UNKNOWN;
												break;
											}
										}
									}
									
									// Famima Wi-Fi
									
									else if (params[0].serviceType == SERVICE_TYPE_FAMIMA) {
										// Same shape as the 7SPOT flow, with two differences:
										// stage 1 posts the terms-agreement form and must receive
										// a uid cookie, and there is only one credential form.
										if (stage == 0) {
											HttpHead head = new HttpHead("http://www.yahoo.co.jp/");
											res = httpClient.execute(head);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (patternUriDomain == null) {
													patternUriDomain = Pattern.compile("^(https?://[^/]+\\.family\\-wifi\\.jp)/");
												}
												matcherUriDomain = patternUriDomain.matcher(locationUrl);
												if (matcherUriDomain.find()) {
													locationUrlDomain = matcherUriDomain.group(1);
													if (locationUrlDomain != null) {
														stage++;
														params[0].arg1 = locationUrlDomain;
														continue;
													}
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												params[0].resultCode = RESULT_SUCCESS;
												continue;
											}
										} else if (stage == 1) {
											HttpPost post = new HttpPost("http://app.family-wifi.jp/tops/introduction");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("_method", "POST"));
											postParams.add(new BasicNameValuePair("data[Top][agrFlg]", "1"));
											postParams.add(new BasicNameValuePair("data[Top][skipFlg]", "0"));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											res = httpClient.execute(post);
											boolean bAuthEnabled = false;
											Header[] setcookie = res.getHeaders("Set-Cookie");
											for (int i = 0; i < setcookie.length; i++) {
												string = setcookie[i].getValue();
												if (string.contains("uid=")) {
													bAuthEnabled = true;
													break;
												}
											}
											if (bAuthEnabled) {
												stage++;
												continue;
											}
										} else if (stage == 2) {
											HttpPost post = new HttpPost("https://app.family-wifi.jp/authentications/login");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("_method", "POST"));
											postParams.add(new BasicNameValuePair("data[Authentication][email]", params[0].username));
											postParams.add(new BasicNameValuePair("data[Authentication][password]", params[0].password));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											res = httpClient.execute(post);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (patternUriDomain == null) {
													patternUriDomain = Pattern.compile("^(https?://[^/]+\\.family\\-wifi\\.jp)/");
												}
												matcherUriDomain = patternUriDomain.matcher(locationUrl);
												if (matcherUriDomain.find()) {
													stage++;
													continue;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("パスワードが違います")) {
													params[0].resultCode = RESULT_ERR_INVALID_ID_PASS;
													break;
												}
											}
										} else if (stage == 3) {
											// Stages 3 and 4 match the 7SPOT flow: scrape a second
											// identity and password, then post them to the host
											// kept in arg1.
											HttpGet get = new HttpGet("http://app.family-wifi.jp/internet/auth?p=" + new Date().getTime());
											res = httpClient.execute(get);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternAuth == null) {
													patternAuth = Pattern.compile("\"login_identity\":\"([^\"]+)\",\"password\":\"([^\"]+)\"");
												}
												matcherAuth = patternAuth.matcher(content);
												if (matcherAuth.find()) {
													String redirectUsername = matcherAuth.group(1);
													String redirectPassword = matcherAuth.group(2);
													if (redirectUsername != null && redirectPassword != null) {
														stage++;
														params[0].arg2 = redirectUsername;
														params[0].arg3 = redirectPassword;
														continue;
													}
												}
											}
											
										} else if (stage == 4) {
											HttpPost post = new HttpPost(params[0].arg1 + "/logon");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("user", params[0].arg2));
											postParams.add(new BasicNameValuePair("passwd", params[0].arg3));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											res = httpClient.execute(post);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.contains("/internet/connect")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											}
										}
									}
									
									// JC Free Wi-Fi (Tokyo Metro, Toei Subway/Bus, JR East)
									
									else if (params[0].serviceType == SERVICE_TYPE_JCFW) {
										// Stage 0 probes with HEAD. One redirect prefix jumps
										// straight to stage 3 with a registration URL chosen by
										// SSID, and other portal redirects go to stage 1. A plain
										// 200 is success.
										if (stage == 0) {
											HttpHead head = new HttpHead("http://www.yahoo.co.jp/");
											res = httpClient.execute(head);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.startsWith("http://div.wifi-cloud.jp/redir/")) {
													String redirectUrl;
													if (params[0].ssid.equals(SSID_JCFW_TOKYOMETRO_NONE)) {
														redirectUrl = "https://www.wifi-cloud.jp/auth_metro_en/";
													} else if (params[0].ssid.equals(SSID_JCFW_TOEISUBWAY_NONE)) {
														redirectUrl = "https://www.wifi-cloud.jp/auth_toei_subway_en/";
													} else if (params[0].ssid.equals(SSID_JCFW_TOEIBUS_NONE)) {
														redirectUrl = "https://www.wifi-cloud.jp/auth_toei_bus/";
													} else { // SSID_JCFW_JREAST_NONE
														redirectUrl = "https://www.wifi-cloud.jp/auth_jr_east_en/";
													}
													stage = 3;
													params[0].arg1 = redirectUrl;
													continue;
												} else {
													if (patternUriPath == null) {
														patternUriPath = Pattern.compile("^https?://[^/]+\\.wifi\\-cloud\\.jp(/.*)");
													}
													matcherUriPath = patternUriPath.matcher(locationUrl);
													if (matcherUriPath.find()) {
														stage++;
														params[0].arg1 = locationUrl;
														continue;
													}
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												params[0].resultCode = RESULT_SUCCESS;
												continue;
											}
										} else if (stage == 1) {
											// Stage 1 follows redirects by hand while staying in
											// the stage, and 200 pages supply auth links, a
											// timestamped index page or the terms page. A path
											// containing SecWarn_connect moves to stage 2 with its
											// directory, and the terms page moves to stage 3.
											HttpGet get = new HttpGet(params[0].arg1);
											res = httpClient.execute(get);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (patternUriPath == null) {
													patternUriPath = Pattern.compile("^https?://[^/]+\\.wifi\\-cloud\\.jp(/.*)");
												}
												matcherUriPath = patternUriPath.matcher(locationUrl);
												if (matcherUriPath.find()) {
													String locationUrlPath = matcherUriPath.group(1);
													if (locationUrlPath != null) {
														if (! locationUrlPath.contains("SecWarn_connect")) {
															params[0].arg1 = locationUrl;
															continue;
														} else {
															if (patternUriBase == null) {
																// Captures everything up to and including the last
																// slash. Example: x/y/page.php gives x/y/.
																patternUriBase = Pattern.compile("^(.+?)[^/]*$");
															}
															matcherUriBase = patternUriBase.matcher(locationUrl);
															if (matcherUriBase.find()) {
																String locationUrlBase = matcherUriBase.group(1);
																if (locationUrlBase != null) {
																	stage = 2;
																	params[0].arg1 = locationUrlBase;
																	continue;
																}
															}
														}
													}
												}
											
											} else if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternUri == null) {
													patternUri = Pattern.compile("<a href=\"(https?://[^/]+\\.wifi\\-cloud\\.jp/auth_[^\"]+)\">");
												}
												matcherUri = patternUri.matcher(content);
												if (matcherUri.find()) {
													String redirectUrl = matcherUri.group(1);
													if (redirectUrl != null) {
														params[0].arg1 = redirectUrl;
														continue;
													}
												}
												if (content.contains(".getTime()")){
													if (patternUriBase == null) {
														patternUriBase = Pattern.compile("^(.+?)[^/]*$");
													}
													matcherUriBase = patternUriBase.matcher(params[0].arg1);
													if (matcherUriBase.find()) {
														String locationUrlBase = matcherUriBase.group(1);
														if (locationUrlBase != null) {
															// tmst=currentTimeSeconds
															params[0].arg1 = locationUrlBase + "index.php?tmst=" + (Math.round(new Date().getTime() / 1000));
															continue;
														}
													}
												}
												if (content.contains("value='tos'")) {
													if (patternUriBase == null) {
														patternUriBase = Pattern.compile("^(.+?)[^/]*$");
													}
													matcherUriBase = patternUriBase.matcher(params[0].arg1);
													if (matcherUriBase.find()) {
														String locationUrlBase = matcherUriBase.group(1);
														if (locationUrlBase != null) {
															stage = 3;
															params[0].arg1 = locationUrlBase;
															continue;
														}
													}
												}
											}
										} else if (stage == 2) {
											// Stage 2 posts the connect form with the fixed cookie
											// header. A redirect containing "connected" is
											// success.
											HttpPost post = new HttpPost(params[0].arg1);
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("disp_code", ""));
											postParams.add(new BasicNameValuePair("send_type", "connect"));
											postParams.add(new BasicNameValuePair("term_type", "2"));
											postParams.add(new BasicNameValuePair("user_address", ""));
											postParams.add(new BasicNameValuePair("user_email", ""));
											postParams.add(new BasicNameValuePair("user_name", ""));
											postParams.add(new BasicNameValuePair("user_phone", ""));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											post.addHeader("Cookie", "disp_flg=1; comp_flg=0; auth_comp_flg=1");
											res = httpClient.execute(post);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.contains("connected")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											}
										} else if (stage == 3) {
											// Stage 3 posts the registration form, with the ID as
											// the e-mail and placeholder values for the other
											// fields. A redirect containing "connected" is
											// success.
											HttpPost post = new HttpPost(params[0].arg1);
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("disp_code", ""));
											postParams.add(new BasicNameValuePair("send_type", "registration"));
											postParams.add(new BasicNameValuePair("term_type", "2"));
											postParams.add(new BasicNameValuePair("user_address", "_"));
											postParams.add(new BasicNameValuePair("user_email", params[0].username));
											postParams.add(new BasicNameValuePair("user_name", "_"));
											postParams.add(new BasicNameValuePair("user_phone", "0"));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											post.addHeader("Cookie", "disp_flg=1");
											res = httpClient.execute(post);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.contains("connected")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											}
										}
									}
									
									// at STARBUCKS Wi2
									
									else if (params[0].serviceType == SERVICE_TYPE_STARBUCKS) {
										// Stage 0 opens the login page. A redirect to the welcome
										// page is success; otherwise the postKey is captured.
										// Stage 1 posts the credentials with it: the welcome
										// redirect is success, and a 200 page with the login-error
										// message fails.
										if (stage == 0) {
											HttpGet get = new HttpGet("https://service.wi2.ne.jp/wi2net/SbjLogin/2/");
											res = httpClient.execute(get);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.contains("/wi2net/SbjWelcome/")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternPostKey == null) {
													patternPostKey = Pattern.compile("name=\"postKey\" value=\"([^\"]+)\"");
												}
												matcherPostKey = patternPostKey.matcher(content);
												if (matcherPostKey.find()) {
													params[0].arg1 = matcherPostKey.group(1);
													if (params[0].arg1 != null) {
														stage++;
														continue;
													}
												}
											}
										} else {
											HttpPost post = new HttpPost("https://service.wi2.ne.jp/wi2net/SbjLogin/1/");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("username", params[0].username));
											postParams.add(new BasicNameValuePair("password", params[0].password));
											postParams.add(new BasicNameValuePair("Wi2", "1"));
											postParams.add(new BasicNameValuePair("postKey", params[0].arg1));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											res = httpClient.execute(post);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.contains("/wi2net/SbjWelcome/")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("ログインIDまたはパスワード")) {
													params[0].resultCode = RESULT_ERR_INVALID_ID_PASS;
													break;
												}
											}
										}
									}
									
									// FLETS SPOT
									
									else if (params[0].serviceType == SERVICE_TYPE_NTTEAST) {
										// Stage 0 posts the credentials as an XMLHttpRequest. A
										// task id in the reply leads to stage 1, and no task id
										// jumps to the check at stage 2. Stage 1 polls activation
										// for that task id: OK is success, REPEAT polls again
										// without a new attempt, and TIMEOUT or ERROR restarts at
										// stage 0. Stage 2 probes a page.
										if (stage == 0) {
											HttpPost post = new HttpPost("https://int.e-flets.jp/fspot/ajax_check_login/");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("data[Login][userId]", params[0].username));
											postParams.add(new BasicNameValuePair("data[Login][password]", params[0].password));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											post.setHeader("X-Requested-With", "XMLHttpRequest");
											res = httpClient.execute(post);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternTaskId == null) {
													patternTaskId = Pattern.compile("taskId\\-(\\d+)");
												}
												matcherTaskId = patternTaskId.matcher(content);
												if (matcherTaskId.find()) {
													// Successful login
													params[0].arg1 = matcherTaskId.group(1);
													if (params[0].arg1 != null) {
														stage++;
														continue;
													}
												} else {
													// No task id, check the connection state instead
													stage = 2;
													continue;
												}
											}
										} else if (stage == 1) {
											HttpPost post = new HttpPost("https://int.e-flets.jp/fspot/ajax_acl_login/");
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("data[Fspot][taskId]", params[0].arg1));
											post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
											post.setHeader("X-Requested-With", "XMLHttpRequest");
											res = httpClient.execute(post);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("OK")) {
													// Successful activation
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												} else if (content.contains("REPEAT")) {
													continue;
												} else if (content.contains("TIMEOUT") || content.contains("ERROR")) {
													// repeat from the beginning
													stage = 0;
													continue;
												}
											}
										} else {
											HttpHead head = new HttpHead("http://www.yahoo.co.jp/");
											res = httpClient.execute(head);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.startsWith("https://int.e-flets.jp/")) {
													// Still redirected to the portal: double login or invalid ID/password
													params[0].resultCode = RESULT_ERR_DOUBLE_LOGIN_OR_INVALID_ID_PASS;
													break;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												// Already connected
												params[0].resultCode = RESULT_SUCCESS;
												continue;
											}
										}
									}
									
									// NTT-SPOT
									
									else if (params[0].serviceType == SERVICE_TYPE_NTT) {
										// Stage 0 keeps the login redirect in arg1 and its host
										// base in arg2. Stage 1 follows further login redirects in
										// place and, on a 200 page, appends the form action to the
										// base. Stage 2 posts with forced=1. A Location containing
										// the failure text, or a page asking for ID and password,
										// fails; a page mentioning connected or welcome succeeds.
										if (stage == 0) {
											HttpHead head = new HttpHead("http://www.yahoo.co.jp/");
											res = httpClient.execute(head);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												if (patternUri == null) {
													patternUri = Pattern.compile("^(https://login\\d+\\.ntt\\-bp\\.net(?:\\:\\d+)?/)");
												}
												locationUrl = headerLocation.getValue();
												matcherUri = patternUri.matcher(locationUrl);
												if (matcherUri.find()) {
													params[0].arg1 = locationUrl;
													params[0].arg2 = matcherUri.group(1);
													stage++;
													continue;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												params[0].resultCode = RESULT_SUCCESS;
												continue;
											}
										} else if (stage == 1) {
											HttpGet get = new HttpGet(params[0].arg1);
											res = httpClient.execute(get);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												// patternUri was compiled at stage 0 of this flow,
												// which always precedes stage 1.
												matcherUri = patternUri.matcher(locationUrl);
												if (matcherUri.find()) {
													// no authorization
													params[0].arg1 = locationUrl;
													params[0].arg2 = matcherUri.group(1);
													continue;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternAction == null) {
													patternAction = Pattern.compile("action=\"/([^\"]+)\"");
												}
												matcherAction = patternAction.matcher(content);
												if (matcherAction.find()) {
													params[0].arg2 = params[0].arg2 + matcherAction.group(1);
													stage++;
													continue;
												}
											}
										} else if (stage == 2) {
											HttpPost post = new HttpPost(params[0].arg2);
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("forced", "1"));
											postParams.add(new BasicNameValuePair("user", params[0].username));
											postParams.add(new BasicNameValuePair("password", params[0].password));
											post.setEntity(new UrlEncodedFormEntity(postParams, "Shift_JIS"));
											res = httpClient.execute(post);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												if (headerLocation.getValue().contains("Authentication failed")) {
													params[0].resultCode = RESULT_ERR_INVALID_ID_PASS;
													break;
												}
											} else if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("connected") || content.contains("welcome")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												} else if (content.contains("ユーザIDとパスワードを入力してください")) {
													params[0].resultCode = RESULT_ERR_INVALID_ID_PASS;
													break;
												}
											}
										}
									}
								}
								
								// Logout
								
								else {
									// Docomo
									if (params[0].serviceType == SERVICE_TYPE_DOCOMO) {
										// Most logout flows use a single request whose reply must
										// contain response code 150. Anything else retries until
										// the attempt limit.
										if (stage == 0) {
											HttpGet get = new HttpGet("http://logout.m-zone.jp/");
											res = httpClient.execute(get);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("<ResponseCode>150</ResponseCode>")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											}
										}
										
										// Wi2

									} else if (params[0].serviceType == SERVICE_TYPE_WI2) {
										if (stage == 0) {
											HttpGet get = new HttpGet("https://service.wi2.ne.jp/wi2net/Logout/1/");
											res = httpClient.execute(get);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("<ResponseCode>150</ResponseCode>")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											}
										}
										
										// BB MobilePoint
										
									} else if (params[0].serviceType == SERVICE_TYPE_BBMP) {
										// Stage 0 requires traffic to pass (a 200 without a
										// redirect). A redirect means the portal intercepts, which
										// is reported as not logged in. Stage 1 fetches the logout
										// script and follows either the session.asp refresh to
										// stages 2 and 3, which post the logout form and expect a
										// goodbye redirect, or the session.jsp refresh to stage 4,
										// which expects response code 150.
										if (stage == 0) {
											HttpHead head = new HttpHead("http://www.yahoo.co.jp/");
											res = httpClient.execute(head);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation == null) {
												if (res.getStatusLine().getStatusCode() == 200) {
													stage++;
													continue;
												}
											} else {
												params[0].resultCode = RESULT_ERR_NOT_LOGGED_IN;
												break;
											}
										} else if (stage == 1) {
											HttpGet get = new HttpGet("http://tm.softbank.jp/cgi-bin/service/wlan-logout/logout.cgi");
											res = httpClient.execute(get);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternUriAsp == null) {
													patternUriAsp = Pattern.compile("URL=(https?://[\\w\\.\\-:]+/)session\\.asp");
												}
												matcherUriAsp = patternUriAsp.matcher(content);
												if (matcherUriAsp.find()) {
													params[0].arg1 = matcherUriAsp.group(1);
													stage++;
													continue;
												} else {
													if (patternUriJsp == null) {
														patternUriJsp = Pattern.compile("URL=(https?://[\\w\\.\\-:]+/)session\\.jsp\\?([^\"]+)\"");
													}
													matcherUriJsp = patternUriJsp.matcher(content);
													if (matcherUriJsp.find()) {
														params[0].arg1 = matcherUriJsp.group(1);
														params[0].arg2 = matcherUriJsp.group(2);
														stage = 4;
														continue;
													}
												}
											}
										} else if (stage == 2) {
											HttpGet get = new HttpGet(params[0].arg1 + "session.asp");
											res = httpClient.execute(get);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (patternAction == null) {
													patternAction = Pattern.compile("action=\"/([^\"]+)\"");
												}
												matcherAction = patternAction.matcher(content);
												if (matcherAction.find()) {
													params[0].arg1 = params[0].arg1 + matcherAction.group(1);
													stage++;
													continue;
												}
											}
										} else if (stage == 3) {
											HttpPost post = new HttpPost(params[0].arg1);
											
											postParams = new ArrayList<NameValuePair>();
											postParams.add(new BasicNameValuePair("logoutsession", "LOGOUT"));
											post.setEntity(new UrlEncodedFormEntity(postParams, "Shift_JIS"));
											res = httpClient.execute(post);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.contains("goodbye")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											}
										} else if (stage == 4) {
											HttpGet get = new HttpGet(params[0].arg1 + "wrslogout?" + params[0].arg2);
											res = httpClient.execute(get);
											content = EntityUtils.toString(res.getEntity());
											if (content != null && content.contains("<ResponseCode>150</ResponseCode>")) {
												params[0].resultCode = RESULT_SUCCESS;
												continue;
											}
										}
										
										// UQ WiFi
										
									} else if (params[0].serviceType == SERVICE_TYPE_UQ) {
										if (stage == 0) {
											HttpGet get = new HttpGet("https://service.wi2.ne.jp/uqwifi/RLogout/1/");
											res = httpClient.execute(get);
											if (res.getStatusLine().getStatusCode() == 200) {
												content = EntityUtils.toString(res.getEntity());
												if (content.contains("<ResponseCode>150</ResponseCode>")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											}
										}
										
										// NTT East FLETS SPOT
										
									} else if (params[0].serviceType == SERVICE_TYPE_NTTEAST) {
										// A redirect back onto the portal host counts as logged
										// out.
										if (stage == 0) {
											HttpGet get = new HttpGet("https://int.e-flets.jp/fspot/logout");
											res = httpClient.execute(get);
											headerLocation = res.getFirstHeader("Location");
											if (headerLocation != null) {
												locationUrl = headerLocation.getValue();
												if (locationUrl.startsWith("https://int.e-flets.jp/")) {
													params[0].resultCode = RESULT_SUCCESS;
													continue;
												}
											}
										}
									}
								}
								
							} catch (Exception e1) {
								// no catch
							}
							
							// Reached only when a stage neither continued nor broke, or when it
							// threw. The next pass starts a new throttled attempt from stage 0.
							stage = 0;
						}
					} finally {
						// Releases the client's connections whether the loop returned, broke or
						// threw.
						httpClient.getConnectionManager().shutdown();
					}
				}
			} catch (Exception e) {
				// no catch
			}
			// The item is returned even after an outer exception, with resultCode as last set,
			// possibly 0.
			return params[0];
		}
		
		/**
		 * Runs on the main thread. Login outcomes show a toast and set the matching AC_STATE_*,
		 * and success also vibrates per the network's connect settings while the switcher is
		 * active. Logout success sets LOGGED_OUT, and SSID_CHANGED or NOT_LOGGED_IN sets UNKNOWN.
		 * Codes not listed leave the shown state unchanged.
		 */
		@Override
		protected void onPostExecute(SwitcherAutoConnectItem item) {
			
			int autoConnectState;
			
			if (item != null) {
				autoConnectState = -1;
				if (item.doLogin) {
					if (item.resultCode == RESULT_SUCCESS) {
						if (mPreferenceNotifyPopup) {
							Toast.makeText(getApplicationContext(),
									String.format(getString(R.string.service_toast_ok_connected_fmt), item.ssid), Toast.LENGTH_LONG).show();
						}
						// item.cn is set only by the login constructor, and only login items reach
						// this branch.
						if (mServiceAutoSwitcherActive && item.cn.mPreferenceConnectVibrationAct
								&& item.cn.mPreferenceConnectVibrationType != null) {
							long[] vibrate = SwitcherIndividualPreference.getVibration(item.cn.mPreferenceConnectVibrationType);
							if (vibrate != null) {
								Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
								vibrator.vibrate(vibrate, -1);
							}
						}
						autoConnectState = AC_STATE_LOGGED_IN;
					} else if (item.resultCode == RESULT_ERR_INVALID_ID_PASS) {
						Toast.makeText(getApplicationContext(),
								String.format(getString(R.string.service_toast_err_invalid_id_pass_fmt), item.ssid), Toast.LENGTH_LONG).show();
						autoConnectState = AC_STATE_ERR_INVALID_ID_PASS;
					} else if (item.resultCode == RESULT_ERR_INVALID_WI2_ID) {
						Toast.makeText(getApplicationContext(),
								String.format(getString(R.string.service_toast_err_invalid_wi2_id_fmt), item.ssid), Toast.LENGTH_LONG).show();
						autoConnectState = AC_STATE_ERR_INVALID_WI2_ID;
					} else if (item.resultCode == RESULT_ERR_DOUBLE_LOGIN) {
						Toast.makeText(getApplicationContext(),
								String.format(getString(R.string.service_toast_err_double_login_fmt), item.ssid), Toast.LENGTH_LONG).show();
						autoConnectState = AC_STATE_ERR_DOUBLE_LOGIN;
					} else if (item.resultCode == RESULT_ERR_DOUBLE_LOGIN_OR_INVALID_ID_PASS) {
						Toast.makeText(getApplicationContext(),
								String.format(getString(R.string.service_toast_err_double_login_or_invalid_id_pass_fmt), item.ssid), Toast.LENGTH_LONG).show();
						autoConnectState = AC_STATE_ERR_DOUBLE_LOGIN_OR_INVALID_ID_PASS;
					} else if (item.resultCode == RESULT_ERR_UNKNOWN) {
						Toast.makeText(getApplicationContext(),
								String.format(getString(R.string.service_toast_err_unknown_fmt), item.ssid), Toast.LENGTH_LONG).show();
						autoConnectState = AC_STATE_ERR_UNKNOWN;
					}
				} else {
					// Logout outcomes use their own mapping. Login errors such as invalid
					// credentials have no meaning here.
					if (item.resultCode == RESULT_SUCCESS) {
						Toast.makeText(getApplicationContext(),
								String.format(getString(R.string.service_toast_ok_logged_out_fmt), item.ssid), Toast.LENGTH_LONG).show();
						autoConnectState = AC_STATE_LOGGED_OUT;
					} else if (item.resultCode == RESULT_ERR_SSID_CHANGED || item.resultCode == RESULT_ERR_NOT_LOGGED_IN) {
						// return to unknown state
						Toast.makeText(getApplicationContext(),
								getString(R.string.service_toast_err_not_logged_in), Toast.LENGTH_LONG).show();
						autoConnectState = AC_STATE_UNKNOWN;
					}
				}

				// -1 means the result code had no mapping, so the main view is not updated.
				if (autoConnectState != -1) {
					updateMainViewAutoConnectState(autoConnectState);
				}
			}
		}
	}
}
