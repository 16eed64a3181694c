/*
 * Shows the device's Wi-Fi status and the state reported by SwitcherService, and lets the user
 * toggle Wi-Fi, log in or out, pick a switcher scene and open related screens. Wi-Fi broadcasts,
 * service replies, view clicks and dialog choices are all turned into Messages on one Handler, so
 * most view updates and actions run through handleMessage on the main thread in arrival order.
 * onCreate must run first: it builds the Handler and lists, looks up optional WifiInfo members by
 * reflection, starts and binds the service and registers the receiver, and onDestroy undoes the
 * binding and registration. updateView_wifi redraws the Wi-Fi rows from WifiManager plus the
 * cached auto-connect text and color, blanking every row it could not fill.
 */
package net.dranotra.android.wifi_configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Acts as the click listener for the eleven rows registered in onCreate; a click is only forwarded
 * to the handler, never handled inline.
 */
public class WifiConfigurationActivity extends Activity implements View.OnClickListener {
	///////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String PREFERENCE_NAME_INTERNAL		= "internal";
	/**
	 * Keys in the internal preferences file: the default key is also the prefix shared by every
	 * scene key, the current key stores the selected scene's key, and the last key is skipped when
	 * the scene list is built.
	 */
	private static final String PREFERENCE_KEY_CN_DEFAULT	= "cn";			//初期値
	private static final String PREFERENCE_KEY_CN_CURRENT	= "cncur";		//現在値
	private static final String PREFERENCE_KEY_CN_LAST		= "cnlast";		//最終値

	///////////////////////////////////////////////////////////////////////////////////////////////////
	//non public
	//URL
	private static final String URL_APP_ONLINE_HELP	= "http://help.example/";
	private static final String URL_APP_PLAY_HTTP	= "http://play.google.com/store/apps/details?id=net.dranotra.android.wifi_configuration";
	private static final String URL_APP_PLAY_MARKET	= "market://details?id=net.dranotra.android.wifi_configuration";

	//ハンドラID
	private static final int MESSAGE_ID_UPDATE_VIEW_WIFI					= 101;
	/**
	 * Codes for handleMessage; arg1 carries the view id for the click code and the chosen list
	 * index for the scene-with-key code.
	 */
	protected static final int MESSAGE_ID_UPDATE_VIEW_AUTO_CONNECT_STATE	= 102;
	private static final int MESSAGE_ID_UPDATE_VIEW_AUTO_SWITCHER_SCENE		= 103;
	private static final int MESSAGE_ID_ON_CLICK_ITEM						= 104;
	private static final int MESSAGE_ID_START_ACTIVITY_SW					= 105;
	private static final int MESSAGE_ID_START_ACTIVITY_SW_WITH_KEY			= 106;
	private static final int MESSAGE_ID_START_ACTIVITY_OPEN_URL_ONLINE_HELP	= 107;
	private static final int MESSAGE_ID_START_ACTIVITY_OPEN_URL_PLAY_MARKET	= 108;
	private static final int MESSAGE_ID_SEND_RELOAD_COMMON_PREFERENCES		= 109;

	//ＤＩＡＬＯＧID
	private static final int DIALOG_ID_SW_SCENE = 0;
	private static final int DIALOG_ID_HELP		= 1;

	//アクティビティREQUEST_CODE
	private static final int REQUEST_CODE_PREFERENCE_COMMON = 0;
	
	//信号強度の状態値
	private static final int STATUS_COLOR_LEVEL1 = Color.rgb(0xcc, 0x33, 0x33);
	/**
	 * LEVEL1 to LEVEL3 run from weakest to strongest signal, as picked in updateView_wifi.
	 */
	private static final int STATUS_COLOR_LEVEL2 = Color.rgb(0xff, 0x99, 0x33);
	private static final int STATUS_COLOR_LEVEL3 = Color.GREEN;

	/**
	 * Text resource and color for the auto-connect row, set from the service's state in
	 * handleMessage and drawn by updateView_wifi only while Wi-Fi is enabled.
	 */
	private int mAutoConnectStateTextId;
	private int mAutoConnectStateTextColor;
	
	//信号強度の状態表示値
	private String STATUS_VALUE_LEVEL1_FMT;
	/**
	 * Read from resources in onCreate; each is formatted with the RSSI as its argument.
	 */
	private String STATUS_VALUE_LEVEL2_FMT;
	private String STATUS_VALUE_LEVEL3_FMT;

	/**
	 * The Messenger wraps the same Handler, so replies from the service land in the same queue as
	 * local messages.
	 */
	private Handler mMainActivityHandler;
	private Messenger mMainActivityMessenger;

	private TextView mTextViewWifiOnOffValue;
	private TextView mTextViewWifiStateValue;
	private TextView mTextViewWifiSsidValue;
	private TextView mTextViewWifiFreqValue;
	private TextView mTextViewWifiSignalStrengthValue;
	private TextView mTextViewWifiLinkSpeedValue;
	private TextView mTextViewWifiIpAddressValue;

	private TextView mTextViewAutoConnectStateValue;

	private TextView mTextViewAutoSwitcherOnOffValue;	//[main_view_sw_onoff_value]
	private TextView mTextViewAutoSwitcherSceneValue;	//[main_view_sw_scene_value]
	
	private WifiManager wm;

	/**
	 * Null until onServiceConnected and again after a disconnect; sendMessageToSwitcherService
	 * drops requests while it is null.
	 */
	private Messenger mSwitcherServiceMessenger;
	/**
	 * Parallel lists rebuilt on each scene refresh: entry i of the keys is a preference key, entry
	 * i of the values is the title shown in the dialog, and the selected index points at the
	 * current scene.
	 */
	private ArrayList<CharSequence> mSwitcherSceneListKeys;
	private ArrayList<CharSequence> mSwitcherSceneListValues;
	private int	mSwitcherSceneListSelectedIndex;
	
	/**
	 * Optional WifiInfo members resolved in onCreate; a null method means the frequency row is
	 * hidden and never filled, and the RSSI bound takes a fixed fallback when lookup fails.
	 */
	private Method mMethodWifiInfoGetFrequency;
	private Field mFieldWifiInfoFrequencyUnits;
	private int mFieldWifiInfoInvalidRssi;

	//サービスとの接続
	private ServiceConnection mSwitcherServiceConnection = new ServiceConnection() {
		// Runs once binding completes and asks the service for its state at once, so the switcher
		// rows are filled without any user action.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mSwitcherServiceMessenger = new Messenger(service);
			if (mSwitcherServiceMessenger != null) {
				try {
					// The request carries this activity's messenger as replyTo. Switcher state
					// notices that arrive on it are handled in handleMessage.
					Message msg = Message.obtain(null, SwitcherService.MESSAGE_ID_GET_SERVICE_STATE,
							SwitcherService.MESSENGER_ID_MAIN_ACTIVITY, 0);
					msg.replyTo = mMainActivityMessenger;
					mSwitcherServiceMessenger.send(msg);
				} catch (RemoteException e) {
				}
			}
		}
		// With the messenger cleared, later login, logout and toggle requests are silent no-ops
		// until a new connection.
		public void onServiceDisconnected(ComponentName className) {
			mSwitcherServiceMessenger = null;
		}
	};
	//ブロードキャスト受信
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action in the onCreate filter leads to the same full Wi-Fi redraw, posted to
			// the handler rather than drawn here.
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
			||	action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
			||	action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
			||	action.equals(WifiManager.RSSI_CHANGED_ACTION)
			||	action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				mMainActivityHandler.sendEmptyMessage(MESSAGE_ID_UPDATE_VIEW_WIFI);
			}
		}
	};
	//メッセージ受信
    private static class MainActivityHandler extends Handler {
        /**
         * Holding the activity weakly keeps a queued message from keeping it reachable; once it is
         * collected, messages are ignored.
         */
        private final WeakReference<WifiConfigurationActivity> mActivityReference;
        public MainActivityHandler(WifiConfigurationActivity activity) {
        	mActivityReference = new WeakReference<WifiConfigurationActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            WifiConfigurationActivity activity = mActivityReference.get();
            if (activity != null) {
            	activity.handleMessage(msg);
            }
        }
    }
    //メッセージ受信
	private void handleMessage(Message msg) {
		// Local codes and the service's reply codes share this switch, so the two sets of values
		// must not collide.
		switch (msg.what) {
		case SwitcherService.MESSAGE_ID_GET_SERVICE_STATE:
			{
				//スイッチャーサービスの状態通知
				int serviceStateAutoSwitcher = msg.arg1;
				// Only SERVICE_STATE_SW_ACTIVE counts as on. Any other value is shown as OFF.
				if (serviceStateAutoSwitcher == SwitcherService.SERVICE_STATE_SW_ACTIVE) {
					mTextViewAutoSwitcherOnOffValue.setText("ON");
					mTextViewAutoSwitcherOnOffValue.setTextColor(Color.GREEN);
					mTextViewAutoSwitcherSceneValue.setTextColor(Color.LTGRAY);
				} else {
					mTextViewAutoSwitcherOnOffValue.setText("OFF");
					mTextViewAutoSwitcherOnOffValue.setTextColor(Color.GRAY);
					mTextViewAutoSwitcherSceneValue.setTextColor(Color.GRAY);
				}
				// Also redraws the Wi-Fi block, which reapplies the cached auto-connect text and
				// color.
				updateView_wifi();
			}
			break;
		case MESSAGE_ID_UPDATE_VIEW_WIFI:
			updateView_wifi();
			break;
		case MESSAGE_ID_UPDATE_VIEW_AUTO_CONNECT_STATE:
			{
				// Maps the service's state in arg1 to a text and color: error states use the same
				// orange as STATUS_COLOR_LEVEL2, logged in is the only light gray, and any
				// unmatched value falls to the unknown text in dark gray; updateView_wifi does the
				// drawing.
				int autoConnectState = msg.arg1;
				if (autoConnectState == SwitcherService.AC_STATE_NOT_SUBJECT) {
					mAutoConnectStateTextId = R.string.activity_main_value_ac_state_not_subject;
					mAutoConnectStateTextColor = Color.GRAY;
				} else
				if (autoConnectState == SwitcherService.AC_STATE_LOGGING_IN) {
					mAutoConnectStateTextId = R.string.activity_main_value_ac_state_logging_in;
					mAutoConnectStateTextColor = Color.GRAY;
				} else
				if (autoConnectState == SwitcherService.AC_STATE_LOGGING_OUT) {
					mAutoConnectStateTextId = R.string.activity_main_value_ac_state_logging_out;
					mAutoConnectStateTextColor = Color.GRAY;
				} else
				if (autoConnectState == SwitcherService.AC_STATE_LOGGED_IN) {
					mAutoConnectStateTextId = R.string.activity_main_value_ac_state_logged_in;
					mAutoConnectStateTextColor = Color.LTGRAY;
				} else
				if (autoConnectState == SwitcherService.AC_STATE_LOGGED_OUT) {
					mAutoConnectStateTextId = R.string.activity_main_value_ac_state_logged_out;
					mAutoConnectStateTextColor = Color.GRAY;
				} else
				if (autoConnectState == SwitcherService.AC_STATE_MANUALLY) {
					mAutoConnectStateTextId = R.string.activity_main_value_ac_state_manually;
					mAutoConnectStateTextColor = Color.GRAY;
				} else
				if (autoConnectState == SwitcherService.AC_STATE_ERR_INVALID_ID_PASS) {
					//無効なIDまたはパスワードです。
					mAutoConnectStateTextId = R.string.activity_main_value_ac_state_err_invalid_id_pass;
					mAutoConnectStateTextColor = 0xffff9933;
				} else
				if (autoConnectState == SwitcherService.AC_STATE_ERR_INVALID_WI2_ID) {
					//無効なWi2 IDです。
					mAutoConnectStateTextId = R.string.activity_main_value_ac_state_err_invalid_wi2_id;
					mAutoConnectStateTextColor = 0xffff9933;
				} else
				if (autoConnectState == SwitcherService.AC_STATE_ERR_DOUBLE_LOGIN) {
					//2重ログインです。
					mAutoConnectStateTextId = R.string.activity_main_value_ac_state_err_double_login;
					mAutoConnectStateTextColor = 0xffff9933;
				} else
				if (autoConnectState == SwitcherService.AC_STATE_ERR_DOUBLE_LOGIN_OR_INVALID_ID_PASS) {
					//2重ログインか、または無効なIDまたはパスワードです。
					mAutoConnectStateTextId = R.string.activity_main_value_ac_state_err_double_login_or_invalid_id_pass;
					mAutoConnectStateTextColor = 0xffff9933;
				} else
				if (autoConnectState == SwitcherService.AC_STATE_ERR_UNKNOWN) {
					mAutoConnectStateTextId = R.string.activity_main_value_ac_state_err_unknown;
					mAutoConnectStateTextColor = 0xffff9933;
				} else {
					mAutoConnectStateTextId = R.string.activity_main_value_ac_state_unknown;
					mAutoConnectStateTextColor = Color.DKGRAY;
				}
				updateView_wifi();
			}
			break;
		case MESSAGE_ID_UPDATE_VIEW_AUTO_SWITCHER_SCENE:
			{
				// Rebuilds the scene lists from the internal preferences and shows the current
				// scene's title; with nothing stored, the list holds only the default entry with
				// its resource title.
				String defaultValue = getString(R.string.activity_sw_tab_title_default);
				CharSequence selectedKey = PREFERENCE_KEY_CN_DEFAULT;
				CharSequence selectedValue = defaultValue;
				mSwitcherSceneListKeys.clear();
				mSwitcherSceneListValues.clear();

				//設定の表示
				SharedPreferences spInternal = getSharedPreferences(PREFERENCE_NAME_INTERNAL, MODE_PRIVATE);
				Map<String, ?> map = spInternal.getAll();
				// The TreeSet sorts the keys, so the bare default key, a prefix of every other
				// accepted key, always comes first; adding it guarantees a default entry even when
				// it was never stored.
				TreeSet<String> keySet = new TreeSet<String>(map.keySet());
				keySet.add(PREFERENCE_KEY_CN_DEFAULT);
				for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext(); ) {
					String key = iterator.next();
					if (key.startsWith(PREFERENCE_KEY_CN_DEFAULT)
					&&	!key.equals(PREFERENCE_KEY_CN_LAST)) {						
						Object value = map.get(key);
						// Values that are not Strings are treated as missing.
						if (!(value instanceof String)) value = null;
						
						// The current key is not a scene itself; its value names the selected
						// scene. Example: entries cn1="Office" and cncur="cn1" give keys [cn,
						// cn1], titles [default title, Office] and selected index 1.
						if (key.equals(PREFERENCE_KEY_CN_CURRENT)) selectedKey = (String)value;
						else {
							mSwitcherSceneListKeys.add(key);
							// The default key with no stored title gets the resource title; every
							// other key uses its stored value.
							if (key.equals(PREFERENCE_KEY_CN_DEFAULT) && value == null) mSwitcherSceneListValues.add(defaultValue);
							else mSwitcherSceneListValues.add((String)value);
						}
					}
				}								
				// If the current key is absent or matches nothing, the first entry, the default,
				// stays selected.
				mSwitcherSceneListSelectedIndex = 0;
				for (int i = 0; i < mSwitcherSceneListKeys.size(); ++i) {
					if (mSwitcherSceneListKeys.get(i).equals(selectedKey)) {
						mSwitcherSceneListSelectedIndex = i;
						selectedValue = mSwitcherSceneListValues.get(i);
						break;
					}
				}
				mTextViewAutoSwitcherSceneValue.setText(selectedValue.toString());
			}
			break;
		case MESSAGE_ID_ON_CLICK_ITEM:
			onClickItem(msg.arg1);
			break;
		case MESSAGE_ID_START_ACTIVITY_SW:
			startActivity(new Intent(this, SwitcherActivity.class));
			break;
		case MESSAGE_ID_START_ACTIVITY_SW_WITH_KEY:
			{
				Intent intent = new Intent(this, SwitcherActivity.class);
				// arg1 is the index picked in the scene dialog; it fits the keys list because the
				// dialog items come from the parallel values list.
				intent.putExtra("key", mSwitcherSceneListKeys.get(msg.arg1));
				startActivity(intent);
			}
			break;
		case MESSAGE_ID_START_ACTIVITY_OPEN_URL_ONLINE_HELP:
			try {
				// Failures such as no app handling the URL are shown as a toast with the exception
				// text.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_APP_ONLINE_HELP)));
			} catch (Exception e) {
				//ex. android.content.ActivityNotFoundException
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
			break;
		case MESSAGE_ID_START_ACTIVITY_OPEN_URL_PLAY_MARKET:
			try {
				// The market URI needs an app that handles it; if starting it throws, the http
				// store page is tried instead, and a second failure is ignored.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_APP_PLAY_MARKET)));
			} catch (Exception e) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_APP_PLAY_HTTP)));
				} catch (Exception ee) {
				}
			}
			break;
		case MESSAGE_ID_SEND_RELOAD_COMMON_PREFERENCES:
			sendMessageToSwitcherService(SwitcherService.MESSAGE_ID_RELOAD_COMMON_PREFERENCES, null);
			break;
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	//各View項目クリック処理
	public void onClick(View view) {
		int id = view.getId();
		// Queuing the click keeps it in order with the Wi-Fi and service updates already in the
		// handler's queue.
		mMainActivityHandler.sendMessage(Message.obtain(null, MESSAGE_ID_ON_CLICK_ITEM, id, 0));
	}
	private void onClickItem(int id) {
		switch (id) {
		case R.id.main_view_wifi_onoff:
			//Wifi ON/OFF
			if (wm != null) wm.setWifiEnabled(!wm.isWifiEnabled());
			break;
		case R.id.main_view_wifi_settings:
			//Wifi 設定
			try {
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			} catch (Exception e) {
				//ex. android.content.ActivityNotFoundException
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.main_view_ac_settings:
			//認証関連 設定
			startActivity(new Intent(this, AutoConnectActivity.class));
			break;
		case R.id.main_view_ac_sig:
			//認証関連 信号
			startActivity(new Intent(this, SignalStrengthActivity.class));
			break;
		case R.id.main_view_ac_login:
			//認証関連 ログイン
			sendMessageToSwitcherService(SwitcherService.MESSAGE_ID_DO_LOGIN, null);
			break;
		case R.id.main_view_ac_logout:
			//認証関連 ログアウト
			sendMessageToSwitcherService(SwitcherService.MESSAGE_ID_DO_LOGOUT, null);
			break;
		case R.id.main_view_sw_onoff:
			//スイッチャー ON/OFF
			sendMessageToSwitcherService(SwitcherService.MESSAGE_ID_TOGGLE_SERVICE_STATE_AUTO_SWITCHER, mMainActivityMessenger);
			break;
		case R.id.main_view_sw_scene:
			//スイッチャー シーン
			removeDialog(DIALOG_ID_SW_SCENE);
			showDialog(DIALOG_ID_SW_SCENE);
			break;
		case R.id.main_view_sw_activity:
			mMainActivityHandler.sendEmptyMessage(MESSAGE_ID_START_ACTIVITY_SW);
			break;
		case R.id.main_view_sw_settings:
			//スイッチャー 設定
			startActivityForResult(new Intent(this, SwitcherCommonPreference.class), REQUEST_CODE_PREFERENCE_COMMON);
			break;
		case R.id.main_view_help:
			//ヘルプ
			showDialog(DIALOG_ID_HELP);
			break;
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	//Activity コールバック
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);
        
        //信号強度の状態表示値
        STATUS_VALUE_LEVEL1_FMT = getString(R.string.activity_sig_value_status_level1_fmt);
        STATUS_VALUE_LEVEL2_FMT = getString(R.string.activity_sig_value_status_level2_fmt);
        STATUS_VALUE_LEVEL3_FMT = getString(R.string.activity_sig_value_status_level3_fmt);
        
        wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // All three members must resolve; if any lookup throws, the catch resets all three, so the
        // frequency row is hidden and the RSSI bound uses the fixed fallback.
        try {
        	Class<?> cls = WifiInfo.class;
        	Method methodWifiInfoGetFrequency = cls.getDeclaredMethod("getFrequency");
        	Field fieldWifiInfoFrequencyUnits = cls.getField("FREQUENCY_UNITS");
        	int fieldWifiInfoInvalidRssi = (Integer)cls.getField("INVALID_RSSI").get(null);
        	mMethodWifiInfoGetFrequency = methodWifiInfoGetFrequency;
        	mFieldWifiInfoFrequencyUnits = fieldWifiInfoFrequencyUnits;
        	mFieldWifiInfoInvalidRssi = fieldWifiInfoInvalidRssi;
        } catch (Exception e) {
        	mMethodWifiInfoGetFrequency = null;
        	mFieldWifiInfoFrequencyUnits = null;
        	mFieldWifiInfoInvalidRssi = -127;
        }
		mTextViewWifiOnOffValue = (TextView)findViewById(R.id.main_view_wifi_onoff_value);
		mTextViewWifiStateValue = (TextView)findViewById(R.id.main_view_wifi_state_value);
		mTextViewWifiSsidValue = (TextView)findViewById(R.id.main_view_wifi_ssid_value);
		mTextViewWifiFreqValue = (TextView)findViewById(R.id.main_view_wifi_freq_value);
		mTextViewWifiSignalStrengthValue = (TextView)findViewById(R.id.main_view_wifi_signalstrength_value);
		mTextViewWifiLinkSpeedValue = (TextView)findViewById(R.id.main_view_wifi_linkspeed_value);
		mTextViewWifiIpAddressValue = (TextView)findViewById(R.id.main_view_wifi_ipaddress_value);
		
		mTextViewAutoConnectStateValue = (TextView)findViewById(R.id.main_view_ac_state_value);
		
		mTextViewAutoSwitcherOnOffValue = (TextView)findViewById(R.id.main_view_sw_onoff_value);
		mTextViewAutoSwitcherSceneValue = (TextView)findViewById(R.id.main_view_sw_scene_value);

        // The frequency line, title and value are all hidden, and updateView_wifi skips that view
        // for as long as the method is absent.
        if (mMethodWifiInfoGetFrequency == null) {
            findViewById(R.id.main_view_wifi_freq_line).setVisibility(View.GONE);
            findViewById(R.id.main_view_wifi_freq_title).setVisibility(View.GONE);
            findViewById(R.id.main_view_wifi_freq_value).setVisibility(View.GONE);
        }
        findViewById(R.id.main_view_wifi_onoff).setOnClickListener(this);
        findViewById(R.id.main_view_wifi_settings).setOnClickListener(this);
        findViewById(R.id.main_view_ac_settings).setOnClickListener(this);
        findViewById(R.id.main_view_ac_sig).setOnClickListener(this);
        findViewById(R.id.main_view_ac_login).setOnClickListener(this);
        findViewById(R.id.main_view_ac_logout).setOnClickListener(this);
        findViewById(R.id.main_view_sw_onoff).setOnClickListener(this);
        findViewById(R.id.main_view_sw_scene).setOnClickListener(this);
        findViewById(R.id.main_view_sw_activity).setOnClickListener(this);
        findViewById(R.id.main_view_sw_settings).setOnClickListener(this);
        findViewById(R.id.main_view_help).setOnClickListener(this);

        // Created before the service is bound and the receiver registered, because both post
        // messages that rely on the handler and lists.
        mMainActivityHandler = new MainActivityHandler(this);
        mMainActivityMessenger = new Messenger(mMainActivityHandler);
        mSwitcherServiceMessenger = null;
        mSwitcherSceneListKeys = new ArrayList<CharSequence>();
        mSwitcherSceneListValues = new ArrayList<CharSequence>();
        mSwitcherSceneListSelectedIndex = 0;
        
        mAutoConnectStateTextId = R.string.activity_main_value_ac_state_unknown;
        mAutoConnectStateTextColor = Color.DKGRAY;
        
		Intent intentSwitcherService = new Intent(this, SwitcherService.class);
		intentSwitcherService.putExtra("from", SwitcherService.MESSENGER_ID_MAIN_ACTIVITY);
		startService(intentSwitcherService);
		// Starting before binding keeps the service running after onDestroy unbinds; binding with
		// no flags does not create the service by itself.
		bindService(intentSwitcherService, mSwitcherServiceConnection, 0);

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		registerReceiver(mBroadcastReceiver, filter);
    }
    /**
     * showDialog calls this only when no dialog with that id is cached: the help dialog is built
     * once and reused, while the scene dialog is rebuilt because onClickItem removes it first.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
    	case DIALOG_ID_SW_SCENE:
    		{
    	    
    			// Items and initial selection are copied from the lists at build time; choosing an
    			// item posts its index and closes the dialog.
    			dialog = new AlertDialog.Builder(this)
    				.setIcon(android.R.drawable.ic_menu_manage)
    				.setTitle(R.string.dialog_main_title_sw_scene)
    				.setSingleChoiceItems(
    					mSwitcherSceneListValues.toArray(new CharSequence[mSwitcherSceneListValues.size()]),
    					mSwitcherSceneListSelectedIndex,
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							mMainActivityHandler.sendMessage(Message.obtain(null, MESSAGE_ID_START_ACTIVITY_SW_WITH_KEY, which, 0));
    							dialog.cancel();
    						}
    			    	}
    				)
    				.setNegativeButton(R.string.dialog_main_choice_cancel, null)
    				.create();
    		}
    		break;
    	case DIALOG_ID_HELP:
    		{
    			//URLとメールアドレスをリンク表示
    			TextView tv = new TextView(this);
    			// Web and email links in the help text become tappable.
    			tv.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
    			tv.setText(R.string.dialog_common_text_help);
    			tv.setTextColor(Color.WHITE);
    			tv.setTextSize(18);
    			ScrollView sv = new ScrollView(this);
    			sv.addView(tv);
    			sv.setPadding(32, 16, 0, 24);

    			dialog = new AlertDialog.Builder(this)
    				.setIcon(android.R.drawable.ic_menu_help)
    				.setTitle(R.string.dialog_common_title_help)
    				.setView(sv)
    				.setPositiveButton(R.string.dialog_common_choice_help, new DialogInterface.OnClickListener() {
						// Both action buttons post a message rather than starting the activity
						// here; the negative button just closes.
						public void onClick(DialogInterface dialog, int which) {
							mMainActivityHandler.sendEmptyMessage(MESSAGE_ID_START_ACTIVITY_OPEN_URL_ONLINE_HELP);
						}
					})
					.setNeutralButton(R.string.dialog_common_choice_update, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
				    		mMainActivityHandler.sendEmptyMessage(MESSAGE_ID_START_ACTIVITY_OPEN_URL_PLAY_MARKET);
						}
					})
    				.setNegativeButton(R.string.dialog_common_choice_close, null)
    				.create();
    		}
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
    	return dialog;
    }
	protected void onDestroy() {
		// Undoes the receiver registration and the binding made in onCreate.
		unregisterReceiver(mBroadcastReceiver);
        unbindService(mSwitcherServiceConnection);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code triggers the reload, so backing out of the preference screen also
		// reloads.
		if (requestCode == REQUEST_CODE_PREFERENCE_COMMON) {
			mMainActivityHandler.sendEmptyMessage(MESSAGE_ID_SEND_RELOAD_COMMON_PREFERENCES);
		}
	}	
	protected void onResume() {
		super.onResume();
    	// Both refreshes run on every resume, so scenes edited in other screens and Wi-Fi changes
    	// missed while paused show up.
    	mMainActivityHandler.sendEmptyMessage(MESSAGE_ID_UPDATE_VIEW_WIFI);
    	mMainActivityHandler.sendEmptyMessage(MESSAGE_ID_UPDATE_VIEW_AUTO_SWITCHER_SCENE);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	//各種関数
	private void sendMessageToSwitcherService(final int messageId, final Messenger messengerForReply) {
		// Silent no-op while unbound; a RemoteException is ignored.
		if (mSwitcherServiceMessenger != null) {
			try {
				Message msgToService = Message.obtain(null, messageId);
				msgToService.replyTo = messengerForReply;
				mSwitcherServiceMessenger.send(msgToService);
			} catch (RemoteException e) {
			}
		}
	}
	private void updateView_wifi() {
		// stage records how far the fill got so the cleanup at the end blanks exactly the rows not
		// written: 0 keeps nothing, 1 keeps the on/off and auto-connect rows, 2 also keeps the
		// supplicant state, and 3 keeps every row.
		int stage = 0; //0:Wifi OFF 1:Wifi ON 2:接続情報あり 3:SSIDあり
		if (wm != null && wm.isWifiEnabled()) {
			stage = 1;
			mTextViewWifiOnOffValue.setText("ON");
			mTextViewWifiOnOffValue.setTextColor(Color.GREEN);
			
			mTextViewAutoConnectStateValue.setText(mAutoConnectStateTextId);
			mTextViewAutoConnectStateValue.setTextColor(mAutoConnectStateTextColor);
			
			WifiInfo wi = wm.getConnectionInfo();
			
			if (wi != null) {
				stage = 2;
				mTextViewWifiStateValue.setText(wi.getSupplicantState().toString());
				mTextViewWifiStateValue.setTextColor(Color.LTGRAY);
				
				// An invalid network id means the device is not on a configured network. Stage then
				// stays at 2 and the SSID and the fields after it are cleared.
				if (wi.getNetworkId() != WifiConfiguration.INVALID_NETWORK_ID) {
					String ssid = wi.getSSID();
					// Stage reaches 3 only with a non-null SSID; otherwise the SSID row and those
					// below it are cleared.
					if (ssid != null) {
						//"が最初と最後につくので除去する
						if (ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length() - 1);
						// Example: "abc" with its quotes becomes abc; a name without both quotes
						// is shown as is.
						mTextViewWifiSsidValue.setText(ssid);
						mTextViewWifiSsidValue.setTextColor(Color.LTGRAY);
						
						if (mMethodWifiInfoGetFrequency != null) {
							try {
								// The reflected getFrequency result; -1 blanks the field, any
								// other value is shown with the reflected units string.
								int freq = (Integer)mMethodWifiInfoGetFrequency.invoke(wi);
								if (freq != -1) {
									String units = (String)mFieldWifiInfoFrequencyUnits.get(wi);
									mTextViewWifiFreqValue.setText(String.format("%1$d %2$s", freq, units));
									mTextViewWifiFreqValue.setTextColor(Color.LTGRAY);
								} else
									mTextViewWifiFreqValue.setText("");
							} catch (Exception e) {
								mTextViewWifiFreqValue.setText("");
							}
						}

						int rssi = wi.getRssi();
						// Only readings above the invalid bound are shown; the bound is the
						// reflected constant or the fallback.
						if (rssi > mFieldWifiInfoInvalidRssi) {
							// calculateSignalLevel maps the RSSI to 0..4; levels 2 to 4 share the
							// green LEVEL3 format, 1 uses LEVEL2 and 0 uses LEVEL1.
							int nLevel = WifiManager.calculateSignalLevel(rssi, 5);
							String sLevel;
							int color;
							if (nLevel >= 2) {
								sLevel = String.format(STATUS_VALUE_LEVEL3_FMT, rssi);
								color = STATUS_COLOR_LEVEL3;
							} else
							if (nLevel == 1) {
								sLevel = String.format(STATUS_VALUE_LEVEL2_FMT, rssi);
								color = STATUS_COLOR_LEVEL2;
							} else {
								sLevel = String.format(STATUS_VALUE_LEVEL1_FMT, rssi);
								color = STATUS_COLOR_LEVEL1;
							}
							mTextViewWifiSignalStrengthValue.setText(sLevel);
							mTextViewWifiSignalStrengthValue.setTextColor(color);
						} else
							mTextViewWifiSignalStrengthValue.setText("");

						int linkSpeed = wi.getLinkSpeed();
						// Zero or negative link speeds leave the field blank.
						if (linkSpeed > 0) {
							String units = WifiInfo.LINK_SPEED_UNITS;
							mTextViewWifiLinkSpeedValue.setText(String.format("%1$d %2$s", linkSpeed, units));
							mTextViewWifiLinkSpeedValue.setTextColor(Color.LTGRAY);
						} else
							mTextViewWifiLinkSpeedValue.setText("");

						int nIpAddress = wi.getIpAddress();
						// The int holds the first octet in its lowest byte, so 0x04030201 prints
						// as 1.2.3.4. Zero means no address yet: while the supplicant state is
						// COMPLETED that shows as an obtaining message, otherwise the field is
						// blank.
						if (nIpAddress != 0) {
							mTextViewWifiIpAddressValue.setText(String.format("%1$d.%2$d.%3$d.%4$d"
								,(nIpAddress >> 0) & 0xff
								,(nIpAddress >> 8) & 0xff
								,(nIpAddress >> 16) & 0xff
								,(nIpAddress >> 24) & 0xff
							));
							mTextViewWifiIpAddressValue.setTextColor(Color.LTGRAY);
						} else {
							SupplicantState ss = wi.getSupplicantState();
							if (ss.equals(SupplicantState.COMPLETED)) {
								mTextViewWifiIpAddressValue.setText(R.string.activity_main_value_wifi_ipaddr_obtaining);
								mTextViewWifiIpAddressValue.setTextColor(Color.GRAY);
							} else
								mTextViewWifiIpAddressValue.setText("");
						}
						stage = 3;
					}
				}
			}
		}
		
		// Example: Wi-Fi on with connection info but an invalid network id ends at stage 2, so the
		// on/off and state rows stay while SSID, frequency, signal, link speed and IP are blanked.
		if (stage < 3) {
			if (stage < 2) {
				if (stage < 1) {
					mTextViewWifiOnOffValue.setText("OFF");
					mTextViewWifiOnOffValue.setTextColor(Color.GRAY);
					
					mTextViewAutoConnectStateValue.setText("");
				}
				mTextViewWifiStateValue.setText("");
			}
			mTextViewWifiSsidValue.setText("");
			if (mMethodWifiInfoGetFrequency != null) mTextViewWifiFreqValue.setText("");
			mTextViewWifiSignalStrengthValue.setText("");
			mTextViewWifiLinkSpeedValue.setText("");
			mTextViewWifiIpAddressValue.setText("");
		}
	}
}
