/*
 * Shows a tabbed screen in which each tab is a tab setting stored as a "cn…" key in the "internal"
 * preferences, listing the configured Wi-Fi networks (sorted by that tab's priority, then SSID)
 * followed by the scan results (strongest first). Screen work is funnelled through one Handler:
 * broadcasts, a 5-second timer, tab switches, dialogs and replies from SwitcherService post
 * message IDs that handleMessage dispatches on the main thread. The service is started and then
 * bound. Once connected, the activity asks for the service's state with its own Messenger as
 * replyTo, and some actions ask the service to reload networks or common settings. Context menus
 * on list rows open per-network settings or enable or disable a network; on tab widgets they
 * create a shortcut, rename a tab or remove it through dialogs that read the shared mDialogTab*
 * fields.
 */
package net.dranotra.android.wifi_configuration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * メイン画面。 Wifiネットワークの一覧と個別設定をタブ設定ごとに表示する。
 */
public class SwitcherActivity extends TabActivity {
	// ここから下は定数
	// どのメニューを押下されたか識別するためのID
	private static final int MENU_ID_MAIN_ACTIVITY = 0;
	/**
	 * Menu item IDs are passed to menu.add in onCreateOptionsMenu and switched on in
	 * onOptionsItemSelected and onPrepareOptionsMenu, so each value must stay distinct.
	 */
	private static final int MENU_ID_SERVICE = 1;
	private static final int MENU_ID_PREFERENCE_COMMON = 2;
	private static final int MENU_ID_WIFI_SETTING = 3;
	private static final int MENU_ID_START_SCAN = 4;
	private static final int MENU_ID_HELP = 5;

	// どのダイアログが実行されたか識別するためのID
	private static final int DIALOG_ID_HELP = 0;
	/**
	 * Dialog IDs go to showDialog and removeDialog and are dispatched in onCreateDialog. Callers
	 * run removeDialog first so the dialog is rebuilt with the current mDialogTab* values instead
	 * of a cached instance.
	 */
	private static final int DIALOG_ID_TAB_CHANGE_TITLE = 1;
	private static final int DIALOG_ID_TAB_ADD_SETTINGS = 2;
	private static final int DIALOG_ID_TAB_REMOVE_SETTINGS = 3;

	// 各種リクエストコード
	private static final int REQUEST_CODE_PREFERENCE_COMMON = 0;
	/**
	 * Request codes let onActivityResult tell which settings screen returned: common settings make
	 * the service reload common preferences, and individual settings refresh the list and make the
	 * service reload configured networks.
	 */
	private static final int REQUEST_CODE_PREFERENCE_INDIVIDUAL = 1;

	// ここから下はプリファレンス用の定数
	private static final String PREFERENCE_NAME_INTERNAL = "internal";

	// [プリファレンスキー] タブ設定のキーの接頭辞
	private static final String PREFERENCE_KEY_CN_DEFAULT = "cn";
	// [プリファレンスキー] 現在のタブ設定のキー
	private static final String PREFERENCE_KEY_CN_CURRENT = "cncur";
	// [プリファレンスキー] 最後に追加したタブ設定のキーのID
	private static final String PREFERENCE_KEY_CN_LAST = "cnlast";
	// [プリファレンスキー] タブ設定のキーのIDフォーマット(%1$08x)
	private static final String PREFERENCE_KEY_CN_FMT = "cn%1$08x";
	// [プリファレンスキー] タブ設定追加ボタンのキー
	private static final String PREFERENCE_KEY_ADD = "add";

	// [プリファレンスフォーマット] 個別設定のプリファレンス名
	// (%1$s=タブ設定のキー名, %2$s=WifiネットワークのSSID)
	private static final String PREFERENCE_KEY_FMT = "%1$s_%2$s";

	// ここから下はsendMessage()用の定数
	// [メッセージID] 画面の現在の接続状態を更新する
	protected static final int MESSAGE_ID_UPDATE_SCREEN_CURRENT_STATE = 0xC9;
	// [メッセージID] Wifiネットワークの一覧を更新する
	protected static final int MESSAGE_ID_UPDATE_SCREEN_WIFI_STATUS = 0xCA;
	// [メッセージID] タブ画面を変更する
	private static final int MESSAGE_ID_TAB_VIEW_CHANGED = 0xCB;
	// [メッセージID] タブの表示を更新する(起動時・タブ設定の変更時に送信)
	private static final int MESSAGE_ID_UPDATE_TABS = 0xCC;

	// ここから下はURL系の定数
	// [URL] オンラインヘルプ
	private static final String URL_ONLINE_HELP = "http://help.app.example/";
	// [URL] Androidマーケットの本アプリ詳細画面
	private static final String URL_PLAY_MARKET = "market://details?id=APP_ID_PLACEHOLDER";
	// [URL] Google Playの本アプリ詳細画面(マーケット起動失敗時に使用)
	private static final String URL_PLAY_HTTP = "http://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER";

	// ここからフィールド
	private Messenger mSwitcherServiceMessenger;
	/**
	 * Wraps mSwitcherActivityHandler. It is sent as replyTo so that the service's replies arrive
	 * in handleMessage.
	 */
	private Messenger mSwitcherActivityMessenger;
	/**
	 * Last state reported by the service. It holds SERVICE_STATE_SW_UNKNOWN until the first reply
	 * and drives both the "-"/ON/OFF text and the label of the service menu item.
	 */
	private int mServiceState;
	/**
	 * These three references point at the views of the tab currently shown, copied from its
	 * SwitcherTabContentFactory on MESSAGE_ID_TAB_VIEW_CHANGED; while they are null, a list
	 * refresh returns without doing anything.
	 */
	private ListView mListView1;
	private TextView mTextView1;
	private TextView mTextViewEmpty;
	private SwitcherListAdapter mListView1Adapter;
	private Handler mSwitcherActivityHandler;
	/**
	 * Key of the selected tab setting. It prefixes per-network preference names: key "cn" and SSID
	 * "Home" give "cn_Home".
	 */
	private String mTabCurrentKey;
	/**
	 * Handoff values from the menu and long-click handlers to onCreateDialog;
	 * SwitcherTabDialogListener copies them when it is constructed.
	 */
	private String mDialogTabKey;
	private String mDialogTabTitle;
	private int mDialogTabKeyLast;
	/**
	 * Indexed by WifiConfiguration status; index 0 is also used for the network that is currently
	 * connected.
	 */
	private String[] mWifiStatusString;
	/**
	 * Indexed from 0 to 7 by getDescription2, so the array resource needs at least eight entries.
	 */
	private String[] mDescriptionFormat1;
	private String mDescriptionFormat2;
	private Timer mTimer;
	/**
	 * Network ID from the last connection-state update; it stays INVALID_NETWORK_ID until that
	 * update runs, so no row is highlighted before then.
	 */
	private int mWifiConnectedNetworkId;
	/**
	 * RSSI at or below this value means there is no signal reading. It is read by reflection from
	 * WifiInfo.INVALID_RSSI, or is -127 when that field is not available.
	 */
	private int mFieldWifiInfoInvalidRssi;
	/**
	 * True only when a shortcut switched the current tab key and startService returned a
	 * component; the first state reply then asks the service to reload configured networks.
	 */
	private boolean mReloadConfiguredNetworksOnBind;
	private WifiManager wm;
	/**
	 * WifiConfiguration.setAutoJoinStatus looked up by reflection; null when the platform lacks
	 * it, in which case enableNetwork skips the auto-join reset.
	 */
	private Method mMethodWcSetAutoJoinStatus;

	// ここからinnerクラス
	/**
	 * WifiネットワークのScanResult用のcomparator。ScanResult.levelで降順にソートする。
	 */
	private class ScanResultComparator implements Comparator<ScanResult> {
		@Override
		public int compare(ScanResult sr1, ScanResult sr2) {
			int level1 = sr1.level;
			int level2 = sr2.level;
			// Sorts by descending level, so the stronger signal comes first: levels -40 and -70
			// compare as -1, which places -40 ahead.
			return level1 > level2 ? -1 : level1 < level2 ? 1 : 0;
		}
	}

	/**
	 * タブ画面に表示するListの項目情報。Wifiネットワークの情報および各種設定内容を個別に保持する。
	 */
	private class SwitcherListItem {
		// [設定内容] Wifiネットワークの接続先名
		private String mSSID;
		// [性能情報] 電波の識別名(スキャン結果の場合のみ有効)
		private String mBSSID;
		// [設定内容] ネットワークID
		private int mNetworkId;
		// [設定内容] 接続状態
		private int mStatus;

		// [設定内容] 通信の優先順位
		private int mPreferencePriority;
		// [設定内容] ネットワーク隠蔽の有無
		private boolean mPreferenceHiddenSSID;
		// [設定内容] 接続時アクション実行の有無
		private boolean mPreferenceConnectAct;
		// [設定内容] 接続時アクション実行をする場合の基準となる電波強度
		private int mPreferenceConnectLevel;
		// [設定内容] 接続時アクション実行をする場合の持続時間(秒)
		private int mPreferenceConnectDelay;
		// [設定内容] 切断時アクション実行の有無
		private boolean mPreferenceDisconnectAct;
		// [設定内容] 切断時アクション実行をする場合の基準となる電波強度
		private int mPreferenceDisconnectLevel;
		// [設定内容] 切断時アクション実行をする場合の持続時間(秒)
		private int mPreferenceDisconnectDelay;
		// [設定内容] 接続時バイブレーション実行の有無
		private boolean mPreferenceConnectVibrationAct;
		// [設定内容] 接続時バイブレーションの種類
		private String mPreferenceConnectVibrationType;
		// [設定内容] 切断時バイブレーション実行の有無
		private boolean mPreferenceDisconnectVibrationAct;
		// [設定内容] 切断時バイブレーションの種類
		private String mPreferenceDisconnectVibrationType;

		// [性能情報] 電波の周波数(スキャン結果の場合のみ有効)
		private int mFrequency;
		// [性能情報] 電波強度(スキャン結果の場合のみ有効)
		private int mLevel;

		/**
		 * コンストラクタ(設定済みのWifiネットワーク)
		 * 
		 * @param ssid
		 *            Wifiネットワークの接続先名
		 * @param networkID
		 *            ネットワークID
		 * @param status
		 *            接続状態
		 */
		public SwitcherListItem(String ssid, int networkID, int status) {
			// A configured network keeps no BSSID. A null mBSSID is what getDescription1,
			// getDescription2, getView and the context menu use to tell configured items from scan
			// results.
			mSSID = ssid;
			mBSSID = null;
			mNetworkId = networkID;
			mStatus = status;

			Resources resources = getResources();
			// The preference file is chosen with mTabCurrentKey as it is at construction time, so
			// the item shows the settings of whichever tab is current when the list is rebuilt.
			// Slashes become underscores because a SharedPreferences name cannot contain a path
			// separator.
			SharedPreferences sp = getSharedPreferences(String.format(
					PREFERENCE_KEY_FMT, mTabCurrentKey,
					ssid.replaceAll("/", "_")), Context.MODE_PRIVATE);

			mPreferencePriority = SwitcherIndividualPreference
					.getPreferenceValue_priority(sp);
			mPreferenceHiddenSSID = SwitcherIndividualPreference
					.getPreferenceValue_hidden_ssid(sp);
			mPreferenceConnectAct = SwitcherIndividualPreference
					.getPreferenceValue_connect_act(sp);
			mPreferenceConnectLevel = SwitcherIndividualPreference
					.getPreferenceValue_connect_level(sp);
			mPreferenceConnectDelay = SwitcherIndividualPreference
					.getPreferenceValue_connect_delay(sp);
			mPreferenceDisconnectAct = SwitcherIndividualPreference
					.getPreferenceValue_disconnect_act(sp);
			mPreferenceDisconnectLevel = SwitcherIndividualPreference
					.getPreferenceValue_disconnect_level(sp);
			mPreferenceDisconnectDelay = SwitcherIndividualPreference
					.getPreferenceValue_disconnect_delay(sp);
			mPreferenceConnectVibrationAct = SwitcherIndividualPreference
					.getPreferenceValue_connect_vibration_act(sp);
			mPreferenceConnectVibrationType = SwitcherIndividualPreference
					.getVibrationString(resources,
							SwitcherIndividualPreference
									.getPreferenceValue_connect_vibration_type(sp));
			mPreferenceDisconnectVibrationAct = SwitcherIndividualPreference
					.getPreferenceValue_disconnect_vibration_act(sp);
			mPreferenceDisconnectVibrationType = SwitcherIndividualPreference
					.getVibrationString(
							resources,
							SwitcherIndividualPreference
									.getPreferenceValue_disconnect_vibration_type(sp));
		}

		/**
		 * コンストラクタ(スキャン結果)
		 * 
		 * @param ssid
		 *            Wifiネットワークの接続先名
		 * @param bssid
		 *            電波の識別名
		 * @param frequency
		 *            電波の周波数
		 * @param level
		 *            電波強度
		 */
		public SwitcherListItem(String ssid, String bssid, int frequency,
				int level) {
			// Scan items leave every preference field at its Java default (0, false or null). Only
			// the SSID, BSSID, frequency and level are ever read for them.
			mSSID = ssid;
			mBSSID = bssid;
			mFrequency = frequency;
			mLevel = level;
		}

		/**
		 * Scan results show their BSSID in parentheses. Configured networks show a status string:
		 * index 0 when the item is the connected network, otherwise the index of its
		 * WifiConfiguration status.
		 */
		private String getDescription1() {
			String s;
			if (mBSSID != null) {
				StringBuffer text = new StringBuffer();
				text.append("(");
				text.append(mBSSID);
				text.append(")");
				s = text.toString();
			} else {
				s = mWifiStatusString[mNetworkId == mWifiConnectedNetworkId ? 0
						: mStatus];
			}
			return s;
		}

		/**
		 * Scan results format frequency and level into mDescriptionFormat2. Configured networks
		 * build one text from priority, hidden flag, connect and disconnect rules, and an optional
		 * vibration line.
		 */
		private String getDescription2() {
			String s;
			if (mBSSID != null) {
				s = String.format(mDescriptionFormat2, mFrequency, mLevel);
			} else {
				StringBuffer text = new StringBuffer();
				text.append(String.format(mDescriptionFormat1[0],
						mPreferencePriority));
				if (mPreferenceHiddenSSID) {
					text.append(mDescriptionFormat1[1]);
				}

				// A hidden SSID falls into the "no connect action" text (entry 3) even when the
				// connect action is switched on, so the connect level and delay are shown only for
				// networks that are not hidden.
				if (!mPreferenceHiddenSSID && mPreferenceConnectAct) {
					text.append(String.format(mDescriptionFormat1[2],
							mPreferenceConnectLevel, mPreferenceConnectDelay));
				} else {
					text.append(mDescriptionFormat1[3]);
				}
				if (mPreferenceDisconnectAct) {
					text.append(String.format(mDescriptionFormat1[4],
							mPreferenceDisconnectLevel,
							mPreferenceDisconnectDelay));
				} else {
					text.append(mDescriptionFormat1[5]);
				}

				// Records whether the vibration line was started, so the disconnect vibration is
				// joined with ", " on the same line; with only the disconnect vibration set, a new
				// line is opened instead.
				boolean connectVibration = false;
				if (mPreferenceConnectVibrationAct
						&& mPreferenceConnectVibrationType != null) {
					connectVibration = true;
					text.append("\n");
					text.append(String.format(mDescriptionFormat1[6],
							mPreferenceConnectVibrationType));
				}
				if (mPreferenceDisconnectVibrationAct
						&& mPreferenceDisconnectVibrationType != null) {
					if (connectVibration) {
						text.append(", ");
					} else {
						text.append("\n");
					}
					text.append(String.format(mDescriptionFormat1[7],
							mPreferenceDisconnectVibrationType));
				}

				s = text.toString();
			}
			return s;
		}

	};

	/**
	 * タブ画面に表示するListDataのアダプタ。SwitcherListItemに対応するListViewの表示コンポーネント群を生成する機能を実装する。
	 */
	private class SwitcherListAdapter extends BaseAdapter {
		// [状態] 表示対象となるアイテム一覧
		private List<SwitcherListItem> list = new ArrayList<SwitcherListItem>();
		// [状態] 画面への描画に必要なService
		private LayoutInflater mInflater;
		// [状態] 描画対象となるアイテムのレイアウトを定義するIDリソース
		private int mResourceId;

		/**
		 * コンストラクタ
		 * 
		 * @param context
		 *            画面への描画に必要なContext
		 * @param resourceId
		 *            描画対象となるアイテムのレイアウトを定義するIDリソース
		 */
		public SwitcherListAdapter(Context context, int resourceId) {
			// The inflater and layout resource are kept so that getView can build each row from
			// R.layout.switcher_list_item.
			this.mInflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			this.mResourceId = resourceId;
		}

		/**
		 * Listへのアイテム追加
		 * 
		 * @param ssid
		 *            Wifiネットワークの接続先名
		 * @param networkID
		 *            ネットワークID
		 * @param status
		 *            接続状態
		 */
		private void add(String ssid, int networkID, int status) {
			// Each add notifies the ListView, so a refresh that adds many items triggers one
			// notification per item.
			list.add(new SwitcherListItem(ssid, networkID, status));
			this.notifyDataSetChanged();
		}

		/**
		 * Listへのアイテム追加
		 * 
		 * @param ssid
		 *            Wifiネットワークの接続先名
		 * @param bssid
		 *            電波の識別名
		 * @param frequency
		 *            電波の周波数
		 * @param level
		 *            電波強度
		 */
		private void add(String ssid, String bssid, int frequency, int level) {
			list.add(new SwitcherListItem(ssid, bssid, frequency, level));
			this.notifyDataSetChanged();
		}

		/**
		 * Listのアイテムに対してのソート処理。 ソート後の順番は、優先順位の昇順・SSIDの辞書順。
		 */
		private void sort() {
			// Sorting does not notify by itself. handleMessage sorts the configured items before
			// any scan result is added, so scan results stay after them in signal order and the
			// next add notifies.
			Collections.sort(list, new SwitcherListItemComparator());
		}

		/**
		 * Listのアイテム消去
		 */
		private void clear() {
			list.clear();
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public SwitcherListItem getItem(int position) {
			// A position out of range yields null instead of an exception, and getView then
			// returns convertView unchanged.
			SwitcherListItem item = null;
			try {
				item = list.get(position);
			} catch (IndexOutOfBoundsException e) {
				item = null;
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so no colour or
			// typeface from an earlier row can carry over.
			SwitcherListItem item = getItem(position);
			if (item != null) {
				// 一覧の描画
				convertView = mInflater.inflate(mResourceId, null);
				{
					TextView name = (TextView) convertView
							.findViewById(R.id.switcher_list_item_text1);
					name.setText(item.mSSID);

					// Only configured networks are styled: the connected one is yellow and bold,
					// other enabled ones are white and bold, and the rest keep the layout
					// defaults.
					if (item.mBSSID == null) {
						if (item.mNetworkId == mWifiConnectedNetworkId) {
							// 設定済&&接続時のみ、黄色で太字に変更
							name.setTextColor(Color.YELLOW);
							name.setTypeface(Typeface.DEFAULT_BOLD);
						} else if (item.mStatus == WifiConfiguration.Status.ENABLED) {
							// 設定済&&有効時のみ、白色で太字に変更
							name.setTextColor(Color.WHITE);
							name.setTypeface(Typeface.DEFAULT_BOLD);
						}
					}
                }
				{

					TextView description = (TextView) convertView
							.findViewById(R.id.switcher_list_item_text2);
					description.setText(item.getDescription1());
                }
				{

					TextView description = (TextView) convertView
							.findViewById(R.id.switcher_list_item_text3);
					description.setText(item.getDescription2());
                }
            }
			return convertView;
		}
	}

	/**
	 * SwitcherListItemに対するcomparator。優先順位の昇順、同順位の場合はSSIDの辞書順で比較する。
	 */
	private class SwitcherListItemComparator implements
			Comparator<SwitcherListItem> {
		@Override
		public int compare(SwitcherListItem item1, SwitcherListItem item2) {
			int item1Priority = item1.mPreferencePriority;
			int item2Priority = item2.mPreferencePriority;
			// Lower priority values sort first; on a tie the SSIDs are compared with
			// String.compareTo. Priorities 1 and 2 put 1 first; two items at 0 named "B" and "A"
			// put "A" first.
			return item1Priority > item2Priority ? 1 : item1Priority < item2Priority ? -1
					: item1.mSSID.compareTo(item2.mSSID);
		}
	}

	/**
	 * タブ画面の表示を生成処理するタブコンテンツファクトリ
	 */
	private class SwitcherTabContentFactory implements TabHost.TabContentFactory {
		/**
		 * These fields keep the views built for a normal tab, so that handleMessage can adopt them
		 * as the activity's current list when the tab is shown.
		 */
		private TextView mTextViewEmpty;
		private ListView mListView1;
		private SwitcherListAdapter mListView1Adapter;
		private Context mContext;
		private boolean mTabAdd;

		/**
		 * コンストラクタ
		 * 
		 * @param context
		 *            画面への描画に必要なContext
		 * @param tabAdd
		 *            タブ追加画面の場合はtrue, 通常のタブ画面の場合はfalse
		 */
		public SwitcherTabContentFactory(Context context, boolean tabAdd) {
			this.mContext = context;
			this.mTabAdd = tabAdd;
		}

		/**
		 * The add-tab variant shows only a text that opens the add dialog on long click. The
		 * normal variant builds a list, its own adapter and the context-menu registration.
		 */
		public View createTabContent(String tag) {
			View view;
			if (mTabAdd) {
				view = LayoutInflater.from(SwitcherActivity.this).inflate(
						R.layout.tab_content_add, null);
				TextView textViewAdd = (TextView) view
						.findViewById(R.id.textViewAdd);
				textViewAdd.setText(R.string.activity_sw_msg_tab_content_add);
				textViewAdd
						.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// The next tab ID is the stored last ID plus one, with a default
								// of 1. With nothing stored, keyNext is 2 and the key is
								// "cn00000002". The new last ID is saved only when the add dialog
								// is confirmed with a title that is not empty.
								SharedPreferences sp = getSharedPreferences(
										PREFERENCE_NAME_INTERNAL, Context.MODE_PRIVATE);
								int keyNext = sp
										.getInt(PREFERENCE_KEY_CN_LAST, 1) + 1;
								mDialogTabKey = String.format(
										PREFERENCE_KEY_CN_FMT, keyNext);
								mDialogTabKeyLast = keyNext;
								mDialogTabTitle = String.format(
										getString(R.string.activity_sw_tab_title_fmt),
										keyNext);

								// removeDialog forces onCreateDialog to build a new listener that
								// takes the key, ID and title just set.
								removeDialog(DIALOG_ID_TAB_ADD_SETTINGS);
								showDialog(DIALOG_ID_TAB_ADD_SETTINGS);

								return true;
							}
						});
			} else {
				view = LayoutInflater.from(SwitcherActivity.this).inflate(
						R.layout.tab_content, null);
				// Tagging the content view with its factory lets onTabChanged recover this tab's
				// views through getCurrentView().getTag().
				view.setTag(this);
				mTextViewEmpty = (TextView) view
						.findViewById(R.id.textViewEmpty);
				mListView1 = (ListView) view.findViewById(R.id.listView1);
				mListView1Adapter = new SwitcherListAdapter(mContext,
						R.layout.switcher_list_item);
				mListView1.setAdapter(mListView1Adapter);
				// Long presses on list rows reach onCreateContextMenu, which acts on them only
				// when this list is the current tab's list.
				registerForContextMenu(mListView1);
			}
			return view;
		}
	}

	/**
	 * タブ設定メニューから各種ダイアログを閉じる際の処理を実行するリスナ
	 */
	private class SwitcherTabDialogListener implements
			DialogInterface.OnClickListener, TextWatcher {
		/**
		 * These values are captured at construction, so each dialog acts on the tab that was
		 * chosen when the dialog was built, even if the mDialogTab* fields change later.
		 */
		private final int id;
		private final String key;
		private final int keyLast;
		private String title;

		public SwitcherTabDialogListener(int id) {
			this.id = id;
			this.key = mDialogTabKey;
			this.keyLast = mDialogTabKeyLast;
			this.title = mDialogTabTitle;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The dialog does not read the EditText on OK; this watcher keeps title in step with
			// every edit, and onClick saves that value.
			this.title = s.toString();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// implement nothing.
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// An empty or null title, or a null key, saves nothing. Add also stores keyLast so the
			// next add uses the following ID. Remove deletes only the title entry, and the tab
			// disappears because the rebuild lists only stored keys.
			if (id == DIALOG_ID_TAB_CHANGE_TITLE) {
				if (key != null && title != null && !title.equals("")) {
					SharedPreferences sp = getSharedPreferences(
							PREFERENCE_NAME_INTERNAL, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(key, title);
					editor.commit();
				}
			} else if (id == DIALOG_ID_TAB_ADD_SETTINGS) {
				if (key != null && title != null && !title.equals("")) {
					SharedPreferences sp = getSharedPreferences(
							PREFERENCE_NAME_INTERNAL, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(key, title);
					editor.putInt(PREFERENCE_KEY_CN_LAST, keyLast);
					editor.commit();
				}
			} else if (id == DIALOG_ID_TAB_REMOVE_SETTINGS) {
				if (key != null) {
					SharedPreferences sp = getSharedPreferences(
							PREFERENCE_NAME_INTERNAL, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.remove(key);
					editor.commit();
				}
			}
			// Posted in every case, including when nothing was saved, so the tabs are rebuilt from
			// the stored keys after each positive click.
			mSwitcherActivityHandler.sendEmptyMessage(MESSAGE_ID_UPDATE_TABS);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// implement nothing.
		}
	}

	// ここからバインドするServiceのメソッドと変数。Serviceとの接続に関する処理を全て実行する。
	private ServiceConnection mSwitcherServiceConnection = new ServiceConnection() {
		// arg1 tells the service that the request comes from this activity. The reply comes back
		// through replyTo as MESSAGE_ID_GET_SERVICE_STATE and is handled in handleMessage.
		public void onServiceConnected(ComponentName className,
				IBinder iBinder) {
			// 接続したServiceを、Messenger経由でアクセスできるように変数化
			mSwitcherServiceMessenger = new Messenger(iBinder);

			if (mSwitcherServiceMessenger != null) {
				try {
					// Serviceに対して、サービス状態をアクティビティ状態に同期し、描画更新を促す
					// Replyを受信させたいため、アクティビティへのMessengerを渡す
					Message msg = Message.obtain(null, SwitcherService.MESSAGE_ID_GET_SERVICE_STATE,
							SwitcherService.MESSENGER_ID_SWITCHER_ACTIVITY, 0);
					msg.replyTo = mSwitcherActivityMessenger;
					mSwitcherServiceMessenger.send(msg);
				} catch (RemoteException e) {
					// implement nothing.
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Every send checks this field for null, so after a disconnect, requests to the
			// service are skipped until it is bound again.
			mSwitcherServiceMessenger = null;
		}
	};

	// ここからBroadcastReceiverの定数とメソッド。SwitcherActivityが前面にある場合のインテントフィルタに反応して、画面更新するために呼び出される。
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Network list or scan changes refresh the list. Connection or Wi-Fi on/off changes
			// refresh both the status text and the list, because the highlighted row and the
			// disabled message depend on them. RSSI changes refresh only the status text.
			String action = intent.getAction();

			if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)
					|| action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				mSwitcherActivityHandler
						.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN_WIFI_STATUS);
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					|| action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				mSwitcherActivityHandler
						.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN_CURRENT_STATE);
				mSwitcherActivityHandler
						.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN_WIFI_STATUS);
			} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
				mSwitcherActivityHandler
						.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN_CURRENT_STATE);
			}
		}
	};

	/**
	 * 受信したMessageをSwitcherActivity#handleMessageに渡すHandler。Activityへの参照は弱参照で保持する。
	 */
	private static class SwitcherActivityHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected even while messages, such as those from
		 * the timer, are still queued.
		 */
		private final WeakReference<SwitcherActivity> mActivityReference;

		public SwitcherActivityHandler(SwitcherActivity activity) {
			mActivityReference = new WeakReference<SwitcherActivity>(activity);
		}

		public void handleMessage(Message msg) {
			SwitcherActivity activity = mActivityReference.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	private void handleMessage(Message msg) {
		int type = msg.what;
		// The service's reply to a request that carried replyTo. arg1 holds the service
		// state: unknown is shown as "-", active as ON, anything else as OFF.
		if (type == SwitcherService.MESSAGE_ID_GET_SERVICE_STATE) {
			// Serviceからのサービス状態の通知
			mServiceState = msg.arg1;
			mSwitcherActivityHandler
					.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN_CURRENT_STATE);
			mSwitcherActivityHandler
					.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN_WIFI_STATUS);

			// The reload request is sent only after a shortcut has changed the current tab key
			// before binding.
			if (mReloadConfiguredNetworksOnBind) {
				if (mSwitcherServiceMessenger != null) {
					try {
						// SwitcherServiceに対して、有効なネットワークの一覧を更新するよう促す
						mSwitcherServiceMessenger.send(Message.obtain(null,
								SwitcherService.MESSAGE_ID_RELOAD_CONFIGURED_NETWORKS, 1, 0));
					} catch (RemoteException e) {
						// implement nothing.
					}
				}
			}
		} else if (wm != null) {
			// Every message apart from the service reply needs the WifiManager, so all of them are
			// dropped when wm is null.
			if (type == MESSAGE_ID_UPDATE_SCREEN_CURRENT_STATE) {
				// アクティビティに表示されているWifiネットワーク接続の詳細情報を更新する
				String serviceState;
				if (mServiceState == SwitcherService.SERVICE_STATE_SW_UNKNOWN) {
					serviceState = "-";
				} else if (mServiceState == SwitcherService.SERVICE_STATE_SW_ACTIVE) {
					serviceState = "ON";
				} else {
					serviceState = "OFF";
				}

				WifiInfo wi = wm.getConnectionInfo();

				// SupplicantStateの文字列化
				String wifiState;
				// Updating the connected network ID here is what lets the next list refresh
				// highlight the connected row; the timer repeats this every five seconds.
				mWifiConnectedNetworkId = wi.getNetworkId();
				if (wm == null || !wm.isWifiEnabled()) {
					wifiState = "OFF";
				} else {
					wifiState = wi.getSupplicantState().toString();
				}

				StringBuffer text = new StringBuffer();

                // タブの実行状態の表示
				text.append(String.format(
						getString(R.string.activity_sw_desc3_fmt), serviceState,
						wifiState));
                // Wifiネットワークへの接続情報の表示
				String ssid = wi.getSSID();
				int level = wi.getRssi();
				// The signal line appears only when there is an SSID and the RSSI is above the
				// invalid threshold. With the fallback of -127, a reading of -127 is hidden and
				// -60 is shown.
				if (ssid != null && level > mFieldWifiInfoInvalidRssi) {
					// 電波強度とリンク速度の表示
                    text.append(String.format(
                            getString(R.string.activity_sw_desc4_fmt), level, wi.getLinkSpeed(), WifiInfo.LINK_SPEED_UNITS));
                }
				mTextView1.setText(text);
			} else if (type == MESSAGE_ID_UPDATE_SCREEN_WIFI_STATUS) {
				// 表示中のタブにおける「Wifiネットワークの一覧」を更新する

				if (mTextViewEmpty == null || mListView1 == null
						|| mListView1Adapter == null) {
					return;
				}

				// Wifiネットワークの一覧を更新
				mListView1Adapter.clear();
				if (wm != null && wm.isWifiEnabled()) {
					List<WifiConfiguration> listWifiConfiguration = wm
							.getConfiguredNetworks();
					if (listWifiConfiguration != null) {
						for (Iterator<WifiConfiguration> i = listWifiConfiguration
								.iterator(); i.hasNext();) {
							WifiConfiguration wc = i.next();
							String ssidQuoted = wc.SSID;
							if (ssidQuoted != null) {
								// 接続先名を取得(前後の引用符を除去)
								String ssid = ssidQuoted.substring(1,
										ssidQuoted.length() - 1);
								mListView1Adapter.add(ssid, wc.networkId,
										wc.status);
							}
						}
						mListView1Adapter.sort();
					}
					List<ScanResult> listScanResults = wm.getScanResults();
					if (listScanResults != null) {
						Collections.sort(listScanResults,
								new ScanResultComparator());
						for (Iterator<ScanResult> i = listScanResults
								.iterator(); i.hasNext();) {
							ScanResult sr = i.next();
							mListView1Adapter.add(sr.SSID, sr.BSSID,
									sr.frequency, sr.level);
						}
					}
					// When Wi-Fi is on but nothing is configured or found, a "searching" text
					// replaces the list.
					if (mListView1Adapter.isEmpty()) {
						mTextViewEmpty
								.setText(R.string.activity_sw_msg_searching);
						mListView1.setVisibility(View.GONE);
						mTextViewEmpty.setVisibility(View.VISIBLE);
					} else {
						mListView1.setVisibility(View.VISIBLE);
						mTextViewEmpty.setVisibility(View.GONE);
					}
				} else {
					mTextViewEmpty
							.setText(R.string.activity_sw_msg_wifi_disabled);
					mListView1.setVisibility(View.GONE);
					mTextViewEmpty.setVisibility(View.VISIBLE);
				}
			} else if (type == MESSAGE_ID_TAB_VIEW_CHANGED) {
				// The previous tab's list and text are emptied before the references move to the
				// new tab, so a tab that is switched back to starts blank until its refresh runs.
				if (mTextViewEmpty != null && mListView1Adapter != null) {
					mTextViewEmpty.setText(null);
					mListView1Adapter.clear();
				}

				SwitcherTabContentFactory tabContentFactory = (SwitcherTabContentFactory) msg.obj;
				mTextViewEmpty = tabContentFactory.mTextViewEmpty;
				mListView1 = tabContentFactory.mListView1;
				mListView1Adapter = tabContentFactory.mListView1Adapter;
			} else if (type == MESSAGE_ID_UPDATE_TABS) {
				// タブの表示状態を更新する
				TabHost tabHost = getTabHost();

				// The stored keys are read before the old tabs go: selecting tab 0 stores "cn" as
				// the current key.
				SharedPreferences sp = getSharedPreferences(
						PREFERENCE_NAME_INTERNAL, Context.MODE_PRIVATE);
				// getAll is read before the tabs are changed, so the "cncur" value it holds is the
				// selection from before the rebuild.
				Map<String, ?> map = sp.getAll();

				tabHost.setCurrentTab(0);
				tabHost.clearAllTabs();
				// The TreeSet orders the keys, and adding "cn" guarantees a default tab even if it
				// was never given a title. Because "cn" sorts before "cn00000002", the default tab
				// is added first. Among the keys with the "cn" prefix, "cnlast" is skipped and
				// "cncur" supplies mTabCurrentKey.
				TreeSet<String> keySet = new TreeSet<String>(map.keySet());
				keySet.add(PREFERENCE_KEY_CN_DEFAULT);
				for (Iterator<String> i = keySet.iterator(); i.hasNext();) {
					String key = i.next();
					if (key.startsWith(PREFERENCE_KEY_CN_DEFAULT)
							&& !key.equals(PREFERENCE_KEY_CN_LAST)) {
						Object obj = map.get(key);
						String title = obj instanceof String ? (String) obj
								: null;
						if (key.equals(PREFERENCE_KEY_CN_CURRENT)) {
							mTabCurrentKey = title;
							continue;
						}

						// A key without a stored string title, such as the default "cn" before it
						// is renamed, gets the default tab title.
						if (title == null) {
							title = getString(R.string.activity_sw_tab_title_default);
						}
						// タブ設定ごとのタブの追加
						View viewTabWidget = LayoutInflater.from(
								SwitcherActivity.this).inflate(
								R.layout.tab_widget, null);
						// The key in the tag identifies the tab in onCreateContextMenu; the add
						// tab's widget has no tag, so it gets no tab menu.
						viewTabWidget.setTag(key);
						registerForContextMenu(viewTabWidget);
						TextView viewTabWidgetText = (TextView) viewTabWidget
								.findViewById(R.id.viewTabWidgetText);
						viewTabWidgetText.setText(title);
						tabHost.addTab(tabHost.newTabSpec(key)
								.setIndicator(viewTabWidget)
								.setContent(
										new SwitcherTabContentFactory(SwitcherActivity.this, false)));
					}
				}
				// This runs before the add tab is appended, so the add tab is always last and is
				// never restored as the selection.
				// A removed scene's key names no tab, so the default tab, selected by the first
				// addTab, stays.
				tabHost.setCurrentTabByTag(mTabCurrentKey);
				// Reads back the tag that is actually selected, so mTabCurrentKey matches a real
				// tab.
				mTabCurrentKey = tabHost.getCurrentTabTag();

				// タブの設定の追加処理
				{
					View viewTabWidget = LayoutInflater.from(
							SwitcherActivity.this).inflate(
							R.layout.tab_widget, null);
					TextView viewTabWidgetText = (TextView) viewTabWidget
							.findViewById(R.id.viewTabWidgetText);
					viewTabWidgetText
							.setText(getString(R.string.activity_sw_tab_add_settings));
					// onTabChanged ignores the tag "add" and its content has no factory tag, so
					// selecting this tab neither stores it as current nor swaps the list
					// references.
					tabHost.addTab(tabHost.newTabSpec(PREFERENCE_KEY_ADD)
							.setIndicator(viewTabWidget)
							.setContent(
									new SwitcherTabContentFactory(SwitcherActivity.this, true)));
				}
			}
		}
	}

	/**
	 * 各種インテントからの返戻時に動作する処理
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Common settings apply to the service only, so only the reload message is needed and the
		// screen is left alone.
		if (requestCode == REQUEST_CODE_PREFERENCE_COMMON) {
			if (mSwitcherServiceMessenger != null) {
				try {
					// SwitcherServiceに対して、共通設定の再読込をするよう送信
					mSwitcherServiceMessenger.send(Message.obtain(null, SwitcherService.MESSAGE_ID_RELOAD_COMMON_PREFERENCES));
				} catch (RemoteException e) {
					// implement nothing.
				}
			}
		} else if (requestCode == REQUEST_CODE_PREFERENCE_INDIVIDUAL) {
			// Individual settings change the row descriptions and the sort order, so the list is
			// refreshed as well as reloaded in the service.
			mSwitcherActivityHandler
					.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN_WIFI_STATUS);
			if (mSwitcherServiceMessenger != null) {
				try {
					// SwitcherServiceに対して、有効なネットワークの一覧を更新するよう促す
					mSwitcherServiceMessenger.send(Message.obtain(null,
							SwitcherService.MESSAGE_ID_RELOAD_CONFIGURED_NETWORKS, 1, 0));
				} catch (RemoteException e) {
					// implement nothing.
				}
			}
		}
	}

	/**
	 * アクティビティ初期化処理を実行する。
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: fields and the Handler must exist before the tab listener, the
		// initial messages, the timer and the receiver can use them, and the service is bound
		// last.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switcher);

		wm = (WifiManager) getSystemService(WIFI_SERVICE);
        try {
            // Resolved once here; when the lookup fails the field stays null and enableNetwork
            // skips the auto-join reset.
            mMethodWcSetAutoJoinStatus = WifiConfiguration.class.getMethod("setAutoJoinStatus", int.class);
        } catch (Exception e) {
            // implement nothing.
            mMethodWcSetAutoJoinStatus = null;
        }
        try {
            mFieldWifiInfoInvalidRssi = (Integer) WifiInfo.class.getField("INVALID_RSSI").get(null);
        } catch (Exception e) {
            // implement nothing.
            mFieldWifiInfoInvalidRssi = -127;
        }

		// Serviceからの返信を受け取るHandlerとMessengerの準備
		mSwitcherActivityHandler = new SwitcherActivityHandler(this);
		// The Handler is created on the main thread, so every message it receives, including those
		// from the timer thread, is handled on the main thread.
		mSwitcherActivityMessenger = new Messenger(mSwitcherActivityHandler);

		mSwitcherServiceMessenger = null;
		mServiceState = SwitcherService.SERVICE_STATE_SW_UNKNOWN;

		{
			Resources resources = getResources();

			// These resources are loaded once, before any list item or status line is formatted.
			mWifiStatusString = resources
					.getStringArray(R.array.activity_sw_wifi_status);
			mDescriptionFormat1 = resources
					.getStringArray(R.array.activity_sw_desc1_fmt);
			mDescriptionFormat2 = resources
					.getString(R.string.activity_sw_desc2_fmt);

            // 画面のTextView・ListView・Adapterの準備
			mTextView1 = (TextView) findViewById(R.id.switcher_text1);
			// These stay null until the first tab reports its views through
			// MESSAGE_ID_TAB_VIEW_CHANGED.
			mTextViewEmpty = null;
			mListView1 = null;
			mListView1Adapter = null;
			mWifiConnectedNetworkId = WifiConfiguration.INVALID_NETWORK_ID;
			mTabCurrentKey = PREFERENCE_KEY_CN_DEFAULT;
			mDialogTabKey = "";
			mDialogTabKeyLast = 0;
			mDialogTabTitle = "";
		}

		// ショートカットからのアクセスの場合の処理
		boolean bKeyChanged = false;
		Intent intent = getIntent();
		{
			// A launcher shortcut passes the tab key as "key". Writing it as the current key
			// before the tabs are built makes the MESSAGE_ID_UPDATE_TABS rebuild select that tab,
			// and bKeyChanged asks for a service reload after binding.
			String key = intent.getStringExtra("key");
            if (key != null) {
                SharedPreferences sp = getSharedPreferences(
                        PREFERENCE_NAME_INTERNAL, Context.MODE_PRIVATE);
                String keyCurrent = sp.getString(PREFERENCE_KEY_CN_CURRENT,
                        PREFERENCE_KEY_CN_DEFAULT);
                if (!key.equals(keyCurrent)) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(PREFERENCE_KEY_CN_CURRENT, key);
                    editor.commit();
                    bKeyChanged = true;
                }
            }
		}

		// タブにおける各種設定
		{
			TabHost tabHost = getTabHost();

			// Selecting a real tab stores it as current and asks the service to reload networks
			// for the new tab settings. It then makes that tab's views current through the factory
			// stored in the view tag.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					TabHost tabHost = getTabHost();
					String key = tabHost.getCurrentTabTag();
					if (key != null && !key.equals(PREFERENCE_KEY_ADD)) {
						mTabCurrentKey = key;
						SharedPreferences sp = getSharedPreferences(
								PREFERENCE_NAME_INTERNAL, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString(PREFERENCE_KEY_CN_CURRENT, key);
						editor.commit();

						if (mSwitcherServiceMessenger != null) {
							try {
								// SwitcherServiceに対して、有効なネットワークの一覧を更新するよう促す
								mSwitcherServiceMessenger.send(Message.obtain(
										null, SwitcherService.MESSAGE_ID_RELOAD_CONFIGURED_NETWORKS, 1, 0));
							} catch (RemoteException e) {
								// implement nothing.
							}
						}
					}
                    // The add tab's view has no factory tag, so it leaves the current list
                    // references unchanged.
                    View v = tabHost.getCurrentView();
                    if (v != null) {
                        SwitcherTabContentFactory tabContentFactory = (SwitcherTabContentFactory) v
                                .getTag();
                        if (tabContentFactory != null) {
                            // Both messages go to the same Handler in order, so the references
                            // switch to the new tab before the refresh fills its list.
                            mSwitcherActivityHandler
                                    .sendMessage(Message
                                            .obtain(null,
                                                    MESSAGE_ID_TAB_VIEW_CHANGED,
                                                    tabContentFactory));
                            mSwitcherActivityHandler
                                    .sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN_WIFI_STATUS);
                        }
                    }
				}
			});

			// These run only after onCreate returns, once the Handler processes its queue, so the
			// first refresh follows the initial tab rebuild.
			mSwitcherActivityHandler.sendEmptyMessage(MESSAGE_ID_UPDATE_TABS);
			mSwitcherActivityHandler
					.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN_WIFI_STATUS);
		}

		// 一定間隔(間隔の単位は、ミリ秒)で更新イベントを送信するタイマーの生成
		mTimer = new Timer(true);
		// A daemon timer posts a status refresh immediately and then every 5000 ms. It runs off
		// the main thread, so it only sends messages to the Handler.
		mTimer.schedule(new TimerTask() {
			public void run() {
				mSwitcherActivityHandler
						.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN_CURRENT_STATE);
			}
		}, 0L, 5000L);

		// 変化を受信するようにインテントフィルタを設定
		{
			// The receiver is registered here and unregistered in onDestroy, so it works for the
			// whole life of the activity.
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			registerReceiver(mBroadcastReceiver, filter);
		}

		// バインド前にサービスを開始させておく
		{
			Intent intentSwitcherService = new Intent(this,
					SwitcherService.class);
			intentSwitcherService.putExtra("from", SwitcherService.MESSENGER_ID_SWITCHER_ACTIVITY);
			// bindService is called with flags 0, which does not create the service, so it is
			// started first so that the binding can connect.
			ComponentName cnService = startService(intentSwitcherService);
			// The reload after binding is needed only when the shortcut changed the key and the
			// service could be started.
			mReloadConfiguredNetworksOnBind = bKeyChanged && (cnService != null);

			// そのままServiceとの接続
			bindService(intentSwitcherService, mSwitcherServiceConnection, 0);
		}
	}

	/**
	 * コンテキストメニュー生成時に動作する処理
	 * 
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 *      android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, final View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the current tab's list gets network items, and only configured rows (no BSSID) get
		// any items; scan-result rows add nothing.
		if (v == mListView1) {
			SwitcherListItem item = (SwitcherListItem) ((ListView) v)
					.getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);

			String bssid = item.mBSSID;

			if (wm != null && bssid == null) {
				// 個別設定に対する項目の追加
				String ssid = item.mSSID;
				int networkID = item.mNetworkId;
				menu.setHeaderTitle(ssid);
				{
					MenuItem miPreference = menu
							.add(R.string.activity_sw_popup_preference);

					Intent intentPreference = new Intent(this,
							SwitcherIndividualPreference.class);
					// The name is built exactly as SwitcherListItem builds it, so the settings
					// screen edits the same file that the row shows.
					intentPreference.putExtra("PreferenceName", String.format(
							PREFERENCE_KEY_FMT, mTabCurrentKey,
							ssid.replaceAll("/", "_")));
					intentPreference.putExtra("SSID", ssid);
					miPreference.setIntent(intentPreference);
					miPreference
							.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									startActivityForResult(item.getIntent(),
											REQUEST_CODE_PREFERENCE_INDIVIDUAL);
									return true;
								}
							});
				}
				{
					// The menu offers disable for CURRENT or ENABLED networks and enable for any
					// other status; the loop stops at the first network whose ID matches.
					for (Iterator<WifiConfiguration> i = wm
							.getConfiguredNetworks().iterator(); i.hasNext();) {
						WifiConfiguration wc = i.next();
						if (wc.networkId == networkID) {
							Intent intentSetEnabled = new Intent();
							intentSetEnabled.putExtra("NetworkID", networkID);

							MenuItem miSetEnabled;
							switch (wc.status) {
							case WifiConfiguration.Status.CURRENT:
							case WifiConfiguration.Status.ENABLED:
								miSetEnabled = menu
										.add(R.string.activity_sw_popup_wifi_disable);
								intentSetEnabled
										.putExtra("SetEnabled", false);
								break;
							default:
								miSetEnabled = menu
										.add(R.string.activity_sw_popup_wifi_enable);
								intentSetEnabled.putExtra("SetEnabled", true);
								break;
							}
                            miSetEnabled.setIntent(intentSetEnabled);
                            miSetEnabled
                                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        public boolean onMenuItemClick(
                                                MenuItem item) {
                                            // The network ID and the action travel in the item's
                                            // intent rather than in captured variables. After
                                            // enabling or disabling, a scan and a list refresh
                                            // update the statuses on screen.
                                            Intent intent = item.getIntent();
                                            int networkId = intent.getIntExtra(
                                                    "NetworkID",
                                                    WifiConfiguration.INVALID_NETWORK_ID);
                                            if (intent.getBooleanExtra(
                                                    "SetEnabled", true)) {
                                                enableNetwork(networkId);
                                            } else {
                                                wm.disableNetwork(networkId);
                                                WifiInfo wi = wm
                                                        .getConnectionInfo();
                                                // Disabling the connected network leaves the device
                                                // without a link, so reconnect lets it join another
                                                // enabled network.
                                                if (wi != null
                                                        && wi.getNetworkId() == networkId) {
                                                    wm.reconnect();
                                                }
                                            }
                                            wm.startScan();
                                            mSwitcherActivityHandler
                                                    .sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN_WIFI_STATUS);
                                            return true;
                                        }
                                    });
                            break;
                        }
                    }
                }
            }
        } else {
            // タブ個別設定に対する項目の追加
            Object tag = v.getTag();
            // Only tab widgets set up by the rebuild carry a string tag; a view without a tag gets
            // no menu.
            if (tag != null) {
                String key = (String) tag;
                CharSequence title = ((TextView) v
                        .findViewById(R.id.viewTabWidgetText)).getText();

                menu.setHeaderTitle(title);

                // 各メニュー項目におけるアイテムにタブのキー値およびタブ設定名を設定
                Intent intent = new Intent();
                // One intent carries the tab key and title for all three menu items, and their
                // handlers copy them into the mDialogTab* fields.
                intent.putExtra("Key", key);
                intent.putExtra("Title", title);

                // 各メニュー項目の設定
                {
                    // ショートカットの作成
                    MenuItem miInstallShortcut = menu
                            .add(R.string.activity_sw_popup_install_shortcut);

                    miInstallShortcut.setIntent(intent);
                    miInstallShortcut
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    Intent intent = item.getIntent();
                                    // The shortcut relaunches this activity with the "key" extra,
                                    // which onCreate uses to make that tab current.
                                    mDialogTabKey = intent.getStringExtra("Key");
                                    mDialogTabTitle = intent
                                            .getStringExtra("Title");

                                    // The launcher is asked to install the shortcut through a
                                    // broadcast that carries the launch intent, the tab title as
                                    // name, and the lc_wifi icon.
                                    Intent intentShortcut = new Intent(
                                            getApplicationContext(),
                                            SwitcherActivity.class);
                                    intentShortcut.putExtra(
                                            "key",
                                            mDialogTabKey);
                            Intent intentInstaller = new Intent(
                                    "com.android.launcher.action.INSTALL_SHORTCUT");
                                    intentInstaller.putExtra(
                                            Intent.EXTRA_SHORTCUT_INTENT,
                                            intentShortcut);
                                    intentInstaller.putExtra(
                                            Intent.EXTRA_SHORTCUT_NAME,
                                            mDialogTabTitle);
                                    Parcelable iconResource = Intent.ShortcutIconResource
                                            .fromContext(
                                                    getApplicationContext(),
                                                    R.drawable.lc_wifi);
                                    intentInstaller
                                            .putExtra(
                                                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                                    iconResource);
                                    sendBroadcast(intentInstaller);

                                    return true;
                                }
                            });
                }
                {
                    MenuItem miChangeTitle = menu
                            .add(R.string.activity_sw_popup_tab_title);

                    miChangeTitle.setIntent(intent);
                    miChangeTitle
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    Intent intent = item.getIntent();
                                    // Setting the key and title before removeDialog and showDialog
                                    // makes the new rename dialog start from this tab's title.
                                    mDialogTabKey = intent.getStringExtra("Key");
                                    mDialogTabTitle = intent
                                            .getStringExtra("Title");

                                    removeDialog(DIALOG_ID_TAB_CHANGE_TITLE);
                                    showDialog(DIALOG_ID_TAB_CHANGE_TITLE);

                                    return true;
                                }
                            });
                }

                {
                    MenuItem miRemoveSettings = menu
                            .add(R.string.activity_sw_popup_tab_remove);

                    // 既定のタブ設定は削除不可
                    if (key.equals(PREFERENCE_KEY_CN_DEFAULT)) {
                        miRemoveSettings.setEnabled(false);
                    }
                    miRemoveSettings.setIntent(intent);
                    miRemoveSettings
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    Intent intent = item.getIntent();
                                    // The key and title are stored here so that the remove
                                    // dialog's message names this tab and its listener removes
                                    // this key.
                                    mDialogTabKey = intent.getStringExtra("Key");
                                    mDialogTabTitle = intent
                                            .getStringExtra("Title");

                                    removeDialog(DIALOG_ID_TAB_REMOVE_SETTINGS);
                                    showDialog(DIALOG_ID_TAB_REMOVE_SETTINGS);

                                    return true;
                                }
                            });
                }
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

	private void enableNetwork(int networkId) {
		// The second argument is false, so other networks are not disabled.
		wm.enableNetwork(networkId, false);

        try {
            // When the reflected setter exists, the matching configuration gets auto-join status 0
            // and is saved with updateNetwork. Any reflection or Wi-Fi error is ignored.
            if (mMethodWcSetAutoJoinStatus != null) {
                List<WifiConfiguration> confs = wm.getConfiguredNetworks();
                if (confs != null) {
                    for (Iterator<WifiConfiguration> i = confs.iterator(); i
                            .hasNext();) {
                        WifiConfiguration wc = i.next();
                        if (wc.networkId == networkId) {
                            mMethodWcSetAutoJoinStatus.invoke(wc, 0);
                            wm.updateNetwork(wc);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // implement nothing.
        }
	}

	/**
	 * ダイアログ生成時に動作する処理
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity keeps each dialog after it is created. The help dialog is never removed and
		// is built once; the tab dialogs are removed before each show.
		Dialog dialog;
		switch (id) {
		case DIALOG_ID_HELP:
			// ヘルプダイアログの設定
            TextView text = new TextView(this);
            // Web and e-mail links in the help text become clickable.
            text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            text.setText(R.string.dialog_common_text_help);
            text.setTextColor(Color.WHITE);
            text.setTextSize(18);
            ScrollView scroller = new ScrollView(this);
            scroller.addView(text);
            scroller.setPadding(32, 16, 0, 24);
			dialog = new AlertDialog.Builder(SwitcherActivity.this)
					.setIcon(android.R.drawable.ic_menu_help)
					.setTitle(R.string.dialog_common_title_help)
					.setView(scroller)
					.setPositiveButton(R.string.dialog_common_choice_help,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_ONLINE_HELP)));
								}
							})
					.setNeutralButton(R.string.dialog_common_choice_update,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// If opening the store link fails, for example because no app
									// handles that scheme, the web page of the store is opened
									// instead.
									try {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(URL_PLAY_MARKET)));
									} catch (Exception e) {
										// Androidマーケットの起動に失敗したため、Google
										// Playを起動
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(URL_PLAY_HTTP)));
									}
								}
							})
					.setNegativeButton(R.string.dialog_common_choice_close,
							null).create();
			break;
		case DIALOG_ID_TAB_CHANGE_TITLE:
			// One listener serves as the text watcher that tracks the edited title and as the OK
			// handler that saves it.
			SwitcherTabDialogListener tabDialogListener_ChangeTitle = new SwitcherTabDialogListener(
					DIALOG_ID_TAB_CHANGE_TITLE);

			EditText editText_ChangeTitle = new EditText(this);
			// The initial text is the current tab title for rename; for add it is the numbered
			// default title built in the long-click handler.
			editText_ChangeTitle.setText(mDialogTabTitle);
			editText_ChangeTitle.setSingleLine();

			editText_ChangeTitle.addTextChangedListener(tabDialogListener_ChangeTitle);

			dialog = new AlertDialog.Builder(SwitcherActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.dialog_sw_title_tab_title)
					.setMessage(R.string.dialog_sw_text_tab_title)
					.setView(editText_ChangeTitle)
					.setPositiveButton(R.string.dialog_sw_choice_ok,
							tabDialogListener_ChangeTitle)
					.setNegativeButton(R.string.dialog_sw_choice_cancel,
							null).create();
			break;
		case DIALOG_ID_TAB_ADD_SETTINGS:
			SwitcherTabDialogListener tabDialogListener_AddSettings = new SwitcherTabDialogListener(
					DIALOG_ID_TAB_ADD_SETTINGS);

			EditText editText_AddSettings = new EditText(this);
			editText_AddSettings.setText(mDialogTabTitle);
			editText_AddSettings.setSingleLine();

			editText_AddSettings.addTextChangedListener(tabDialogListener_AddSettings);

			dialog = new AlertDialog.Builder(SwitcherActivity.this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.dialog_sw_title_tab_add)
					.setMessage(R.string.dialog_sw_text_tab_add)
					.setView(editText_AddSettings)
					.setPositiveButton(R.string.dialog_sw_choice_add,
							tabDialogListener_AddSettings)
					.setNegativeButton(R.string.dialog_sw_choice_cancel,
							null).create();
			break;
		case DIALOG_ID_TAB_REMOVE_SETTINGS:
			// Removing needs no input, so the dialog only names the tab in its message and
			// confirms with a listener for DIALOG_ID_TAB_REMOVE_SETTINGS.
			dialog = new AlertDialog.Builder(SwitcherActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.dialog_sw_title_tab_remove)
					.setMessage(
							String.format(
									getString(R.string.dialog_sw_text_tab_remove_fmt),
									mDialogTabTitle))
					.setPositiveButton(
							R.string.dialog_sw_choice_remove,
							new SwitcherTabDialogListener(
									DIALOG_ID_TAB_REMOVE_SETTINGS))
					.setNegativeButton(R.string.dialog_sw_choice_cancel,
							null).create();
			break;
		default:
			// 定義済み以外のIDを受け取った場合は標準の実装を呼び出す
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * オプションメニュー生成時に動作する処理
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are created here once; onPrepareOptionsMenu adjusts the service item each time the
		// menu opens.
		menu.add(0, MENU_ID_MAIN_ACTIVITY, 0,
				R.string.activity_sw_menu_main_activity).setIcon(
				android.R.drawable.ic_menu_revert);

		menu.add(0, MENU_ID_SERVICE, 0, R.string.activity_sw_menu_service_off)
				.setIcon(android.R.drawable.ic_media_pause);

		menu.add(0, MENU_ID_PREFERENCE_COMMON, 0,
				R.string.activity_sw_menu_preference_common).setIcon(
				android.R.drawable.ic_menu_preferences);

		menu.add(0, MENU_ID_WIFI_SETTING, 0,
				R.string.activity_sw_menu_wifi_setting).setIcon(
				android.R.drawable.ic_menu_preferences);

		menu.add(0, MENU_ID_START_SCAN, 0, R.string.activity_sw_menu_start_scan)
				.setIcon(android.R.drawable.ic_menu_search);

		menu.add(0, MENU_ID_HELP, 0, R.string.activity_sw_menu_help).setIcon(
				android.R.drawable.ic_menu_help);

		return true;
	}

	/**
	 * オプションメニュー表示時に動作する処理
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// サービスの状態に応じて「サービス停止」ボタンを変化させる
		MenuItem miService = menu.findItem(MENU_ID_SERVICE);
		// Only an active state offers the stop action; unknown and inactive states both show the
		// start label and icon.
		if (mServiceState == SwitcherService.SERVICE_STATE_SW_ACTIVE) {
			miService.setIcon(android.R.drawable.ic_media_pause);
			miService.setTitle(R.string.activity_sw_menu_service_off);
		} else {
			miService.setIcon(android.R.drawable.ic_media_play);
			miService.setTitle(R.string.activity_sw_menu_service_on);
		}

		return true;
	}

	/**
	 * アクティビティ解放処理を実行する。
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The teardown mirrors onCreate: the receiver is unregistered, the service unbound and the
		// timer stopped so it posts no more refreshes.
		unregisterReceiver(mBroadcastReceiver);

		unbindService(mSwitcherServiceConnection);

		// タイマーの解放
		if (mTimer != null) {
			try {
				mTimer.cancel();
				mTimer.purge();
			} catch (Exception e) {
				// implement nothing.
			}

			mTimer = null;
		}

		super.onDestroy();
	}

	/**
	 * オプションメニュー選択時に動作する処理
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_HELP:
			// ヘルプ画面の表示
			showDialog(DIALOG_ID_HELP);
			return true;
		case MENU_ID_MAIN_ACTIVITY:
			// The main screen is started and this activity finishes, so going back does not return
			// here.
			startActivity(new Intent(this, WifiConfigurationActivity.class));

			finish();

			return true;
		case MENU_ID_SERVICE:
			// Serviceの状態変更
			if (mSwitcherServiceMessenger != null) {
				try {
					// replyTo lets the service answer the toggle through
					// mSwitcherActivityMessenger. Without a bound service, the item does nothing.
					Message msg = Message.obtain(null, SwitcherService.MESSAGE_ID_TOGGLE_SERVICE_STATE_AUTO_SWITCHER);
					msg.replyTo = mSwitcherActivityMessenger;
					mSwitcherServiceMessenger.send(msg);
				} catch (RemoteException e) {
					// implement nothing.
				}
			}
			return true;
		case MENU_ID_PREFERENCE_COMMON:
			startActivityForResult(new Intent(this,
					SwitcherCommonPreference.class),
					REQUEST_CODE_PREFERENCE_COMMON);
			return true;
		case MENU_ID_WIFI_SETTING:
			startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			return true;
		case MENU_ID_START_SCAN:
			// A scan is started only when Wi-Fi is on; the results arrive later through
			// SCAN_RESULTS_AVAILABLE_ACTION, which refreshes the list.
			if (wm != null && wm.isWifiEnabled()) {
				wm.startScan();
				Toast.makeText(getApplicationContext(),
						getString(R.string.activity_toast_start_scanning_ok),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.activity_toast_start_scanning_ng),
						Toast.LENGTH_SHORT).show();
			}
			return true;
		default:
			return false;
		}
	}
}
