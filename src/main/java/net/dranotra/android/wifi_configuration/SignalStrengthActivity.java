/*
 * Shows, for a fixed list of hotspot SSIDs, the strongest signal currently received, coloured by
 * level, under a header giving the Wi-Fi supplicant state and the connected SSID. System Wi-Fi and
 * connectivity broadcasts, onResume, row clicks and dialog buttons are all turned into messages on
 * one Handler, which holds the activity only weakly and hands each message back to handleMessage.
 * A full refresh rebuilds the header and then every signal row, while RSSI and scan-result
 * broadcasts refresh the rows alone. Each row value is the connected access point's RSSI merged
 * with the latest scan results, taking the maximum per SSID. Clicking a row asks for a new scan,
 * and the help row opens a dialog that links to the help page or the app's store page.
 */
package net.dranotra.android.wifi_configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

/**
 * アクティビティ
 * Wi-Fi 受信信号強度画面
 */
public class SignalStrengthActivity extends Activity implements View.OnClickListener
{
    /**
     * ダイアログID
     */
    /** ヘルプ */
    private static final int DIALOG_ID_HELP = 0;

    /**
     * メッセージID
     */
    /** 画面更新 */
    private static final int MESSAGE_ID_UPDATE_SCREEN = 1;
    /** 受信信号更新 */
    private static final int MESSAGE_ID_UPDATE_SCREEN_SIG = 2;
    /** クリック */
    private static final int MESSAGE_ID_ON_CLICK_ITEM = 3;
    /** アクティビティ開始（オンラインヘルプ） */
    private static final int MESSAGE_ID_START_ACTIVITY_OPEN_URL_ONLINE_HELP = 4;
    /** アクティビティ開始（APPページオープン） */
    private static final int MESSAGE_ID_START_ACTIVITY_OPEN_URL_PLAY_MARKET = 5;

    /** Wi-Fi扱いの表示色（無効） */
    private static final int STATUS_COLOR_DISABLED = Color.GRAY;
    /** Wi-Fi扱いの表示色（受信信号なし） */
    private static final int STATUS_COLOR_NO_SIGNAL = Color.GRAY;
    /** Wi-Fi扱いの表示色（受信信号強度レベル1） */
    private static final int STATUS_COLOR_LEVEL1 = Color.rgb(204, 51, 51);
    /** Wi-Fi扱いの表示色（受信信号強度レベル2） */
    private static final int STATUS_COLOR_LEVEL2 = Color.rgb(255, 153, 51);
    /** Wi-Fi扱いの表示色（受信信号強度レベル3） */
    private static final int STATUS_COLOR_LEVEL3 = Color.GREEN;

    /** Wi-Fi扱いの表示文字列（無効） */
    private String STATUS_VALUE_DISABLED;
    /** Wi-Fi扱いの表示文字列（受信信号なし） */
    private String STATUS_VALUE_NO_SIGNAL;
    /** Wi-Fi扱いの表示文字フォーマット列（受信信号強度レベル1） */
    private String STATUS_VALUE_LEVEL1_FMT;
    /** Wi-Fi扱いの表示文字フォーマット列（受信信号強度レベル2） */
    private String STATUS_VALUE_LEVEL2_FMT;
    /** Wi-Fi扱いの表示文字フォーマット列（受信信号強度レベル3） */
    private String STATUS_VALUE_LEVEL3_FMT;

    /** アプリページのURL（http:/oline ヘルプ用） */
    private static final String URL_APP_ONLINE_HELP = "http://help.example/";
    /** アプリページのURL（http:/ 用） */
    private static final String URL_APP_PLAY_HTTP = "http://play.google.com/store/apps/details?id=net.dranotra.android.wifi_configuration";
    /** アプリページのURL（market:/ 用） */
    private static final String URL_APP_PLAY_MARKET = "market://details?id=net.dranotra.android.wifi_configuration";

    //----------------------------------------------------------
    // 以下商品別
    //----------------------------------------------------------
    private static final String SSID_DOCOMO_WPA2_PSK	= "0000docomo";
    /**
     * This SSID constant and the ones around it are compared with String.equals, so a match must
     * be exact and case-sensitive. Each one feeds exactly one row's level variable and one row's
     * TextView, so adding an SSID means adding a constant, a level variable, a branch in both
     * matching chains, a TextView field, a click id and an updateScreen_signalStrengthItem call.
     */
    private static final String SSID_DOCOMO_WPA2_EAP	= "0001docomo";
    private static final String SSID_DOCOMO_WEP			= "docomo";
    private static final String SSID_WI2_N_WPA2_PSK		= "Wi2_club";
    private static final String SSID_WI2_N_NONE			= "Wi2";
    private static final String SSID_WI2_P_WPA2_PSK		= "Wi2premium_club";
    private static final String SSID_WI2_P_NONE			= "Wi2premium";
    private static final String SSID_WIFI_SQUARE_NONE	= "wifi_square";
    private static final String SSID_BBMP_WPA2_PSK		= "mobilepoint2";
    private static final String SSID_BBMP_WEP			= "mobilepoint";
    private static final String SSID_UQ_WEP				= "UQ_Wi-Fi";
    private static final String SSID_7SPOT_NONE			= "7SPOT";
    private static final String SSID_LAWSON_NONE		= "LAWSON_Free_Wi-Fi";
    private static final String SSID_FAMIMA_NONE		= "Famima_Wi-Fi";
    private static final String SSID_JCFW_TOKYOMETRO_NONE = "Metro_Free_Wi-Fi";
    private static final String SSID_JCFW_TOEISUBWAY_NONE = "Toei_Subway_Free_Wi-Fi";
    private static final String SSID_JCFW_TOEIBUS_NONE	= "Toei_Bus_Free_Wi-Fi";
    private static final String SSID_JCFW_JREAST_NONE	= "JR-EAST_FREE_Wi-Fi";
    private static final String SSID_STARBUCKS_NONE		= "at_STARBUCKS_Wi2";
    private static final String SSID_NTTEAST_WPA2_PSK = "0000FLETS-SPOT";
    private static final String SSID_NTT_WEP = "NTT-SPOT";


    //----------------------------------------------------------
    // フィールド
    //----------------------------------------------------------

    /** ヘッダテキストビュー */
    private TextView mTextViewHeader;
    /** docomo ValueテキストView WPA2-PSK */
    private TextView mTextViewDocomoWpa2pskValue;
    /** docomo ValueテキストView WPA2-EAP */
    private TextView mTextViewDocomoWpa2eapValue;
    /** docomo ValueテキストView WEP */
    private TextView mTextViewDocomoWepValue;
    /** Wi2 ValueテキストView WPA2-PSK */
    private TextView mTextViewWi2NWpa2pskValue;
    /** Wi2 ValueテキストView 暗号化なし */
    private TextView mTextViewWi2NNoneValue;
    /** primiumモード ValueテキストView WPA2-PSK */
    private TextView mTextViewWi2PWpa2pskValue;
    /** premiumモード ValueテキストView 暗号化なし */
    private TextView mTextViewWi2PNoneValue;
    /** Wi-Fiスクエア Valueテキストビュー 暗号化なし */
    private TextView mTextViewWi2WSNoneValue;
    /** BBモバイルポイント ValueテキストView WPA2-PSK */
    private TextView mTextViewBbmpWpa2pskValue;
    /** BBモバイルポイント ValueテキストView WEP */
    private TextView mTextViewBbmpWepValue;
    /** UQ Wi-Fi ValueテキストView WEP */
    private TextView mTextViewUqWepValue;
    /** 7SPOT Valueテキストビュー 暗号化なし */
    private TextView mTextView7spotNoneValue;
    /** LAWSON Free Wi-Fi Valueテキストビュー 暗号化なし */
    private TextView mTextViewLawsonNoneValue;
    /** FamilyMart Free Wi-Fi Valueテキストビュー 暗号化なし */
    private TextView mTextViewFamimaNoneValue;
    /** JCFW 命名「Metro_Free_Wi-Fi」 Valueテキストビュー 暗号化なし */
    private TextView mTextViewJCFWTokyoMetroNoneValue;
    /** JCFW 命名「Toei_Subway_Free_Wi-Fi」 Valueテキストビュー 暗号化なし */
    private TextView mTextViewJCFWToeiSubwayNoneValue;
    /** JCFW 命名「Toei_Bus_Free_Wi-Fi」 Valueテキストビュー 暗号化なし */
    private TextView mTextViewJCFWToeiBusNoneValue;
    /** JCFW 命名「JR-EAST_FREE_Wi-Fi」 Valueテキストビュー 暗号化なし */
    private TextView mTextViewJCFWJREastNoneValue;
    /** スタバ Valueテキストビュー 暗号化なし */
    private TextView mTextViewStarbucksNoneValue;
    /** NTT東日本 ValueテキストView WPA2-PSK */
    private TextView mTextViewNttEastWpa2pskValue;
    /** NTT東日本 ValueテキストView WEP */
    private TextView mTextViewNttEastWepValue;

    /**
     * Used only by updateScreen_wifiState to check whether the active network is a connected Wi-Fi
     * network. A null value is tolerated: the SSID is then simply left out of the header.
     */
    private ConnectivityManager cm;
    /**
     * Every use is guarded by a null check, so without a manager every row shows the disabled
     * text, the header shows OFF and clicks produce the "scan NG" toast.
     */
    private WifiManager wm;
    /**
     * RSSI sentinel meaning "no reading". Every level variable starts at this value, and only
     * readings strictly above it count as a signal, both when collecting readings and when
     * choosing the display text.
     */
    private int mFieldWifiInfoInvalidRssi;
    /**
     * Created in onCreate before the receiver is registered and before onResume posts its first
     * message, so none of the senders can find it null.
     */
    private Handler mActivityHandler;
    /**
     * Turns Wi-Fi and connectivity broadcasts into handler messages instead of updating views
     * directly. It is registered in onCreate and unregistered in onDestroy, so it keeps posting
     * while the activity is paused or stopped.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Signal-only events need just the rows redrawn. New scan results land here too, which
            // is how a scan started from a row click finally reaches the screen.
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION) || action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                mActivityHandler.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN_SIG);
            }
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                // Connection or adapter state changes can change the header text as well as which
                // readings exist, so they ask for the full refresh.
                mActivityHandler.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN);
            }
        }
    };

    //----------------------------------------------------------
    // メソッド
    //----------------------------------------------------------

    /**
     * ハンドラ
     */
    private void handleMessage(Message msg)
    {
        // Runs on the looper the handler was created on in onCreate, the main thread, so view
        // updates and startActivity calls are allowed here.
        switch (msg.what)
        {
        // The header goes first, then the rows. The two steps are independent of each other, since
        // each one queries the WifiManager itself.
        case MESSAGE_ID_UPDATE_SCREEN:
            updateScreen_wifiState();
            updateScreen_signalStrength();
            break;
        case MESSAGE_ID_UPDATE_SCREEN_SIG:
            updateScreen_signalStrength();
            break;
        // arg1 carries the id of the clicked view, packed into the message by onClick.
        case MESSAGE_ID_ON_CLICK_ITEM:
            onClickItem(msg.arg1);
            break;
        // A failure to open the help page, for example when no app handles the VIEW intent, is
        // reported in a long toast showing the exception text.
        case MESSAGE_ID_START_ACTIVITY_OPEN_URL_ONLINE_HELP:
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_APP_ONLINE_HELP)));
            }
            catch (Exception e)
            {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
            break;
        // Tries the store's own URI scheme first. Only if that throws does it retry with the web
        // page, and if that fails too the error is ignored with no message.
        case MESSAGE_ID_START_ACTIVITY_OPEN_URL_PLAY_MARKET:
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_APP_PLAY_MARKET)));
            }
            catch (Exception e)
            {
                // market:/ で開けない場合は http:/ で開く
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_APP_PLAY_HTTP)));
                }
                catch (Exception e2)
                {
                    // 握り潰し
                }
            }
            break;
        }
    }

    /*
     *  OnClickListenerインターフェース
     */
    @Override
    public void onClick(View view)
    {
        // Only the id is kept, because the message has to outlive this call and the handler has no
        // use for the View itself.
        int id = view.getId();

        // クリック処理はハンドラ経由で行う
        mActivityHandler.sendMessage(Message.obtain(null, MESSAGE_ID_ON_CLICK_ITEM, id, 0));
    }

    /**
     * クリック処理
     */
    private void onClickItem(int viewId)
    {
        // Ids not listed here are ignored. Only the views registered in onCreate can call onClick,
        // and all of those ids appear below.
        switch (viewId)
        {
        // Every signal row behaves the same way: tapping one asks for a fresh scan of all access
        // points, not only the one on that row.
        case R.id.sig_view_wi2_ws_none:
        case R.id.sig_view_docomo_wpa2_psk:
        case R.id.sig_view_docomo_wpa2_eap:
        case R.id.sig_view_docomo_wep:
        case R.id.sig_view_wi2_n_wpa2_psk:
        case R.id.sig_view_wi2_n_none:
        case R.id.sig_view_wi2_p_wpa2_psk:
        case R.id.sig_view_wi2_p_none:
        case R.id.sig_view_bbmp_wpa2_psk:
        case R.id.sig_view_bbmp_wep:
        case R.id.sig_view_uq_wep:
        case R.id.sig_view_7spot_none:
        case R.id.sig_view_lawson_none:
        case R.id.sig_view_famima_none:
        case R.id.sig_view_jcfw_tokyometro_none:
        case R.id.sig_view_jcfw_toeisubway_none:
        case R.id.sig_view_jcfw_toeibus_none:
        case R.id.sig_view_jcfw_jreast_none:
        case R.id.sig_view_starbucks_none:
        case R.id.sig_view_ntteast_wpa2_psk:
        case R.id.sig_view_ntteast_wep:
            // startScan is only attempted when the adapter is on, and otherwise the user gets the
            // NG toast straight away.
            if ((wm == null) || (!wm.isWifiEnabled()))
            {
                // NG
                Toast.makeText(getApplicationContext(), getString(R.string.activity_toast_start_scanning_ng), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // OK
                wm.startScan();
                // The OK toast appears whatever startScan returned. The rows change only when a
                // SCAN_RESULTS_AVAILABLE broadcast arrives later and triggers
                // MESSAGE_ID_UPDATE_SCREEN_SIG.
                Toast.makeText(getApplicationContext(), getString(R.string.activity_toast_start_scanning_ok), Toast.LENGTH_SHORT).show();
            }
            break;
        // showDialog creates the dialog through onCreateDialog the first time it is called for
        // this id, and the activity reuses that same dialog on later calls.
        case R.id.sig_view_help:
            showDialog(DIALOG_ID_HELP);
            break;
        }
    }

    /*
     * Activityイベント
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Has to come before the findViewById calls below, because they resolve views from this
        // layout.
        setContentView(R.layout.sig_view);

        // 表示文字列
        STATUS_VALUE_DISABLED = getString(R.string.activity_sig_value_status_disabled);
        // The STATUS_VALUE_* names look like constants but are instance fields that can only be
        // filled once a Context exists. The three *_FMT strings are later passed to String.format
        // with the RSSI int as their only argument.
        STATUS_VALUE_NO_SIGNAL = getString(R.string.activity_sig_value_status_no_signal);
        STATUS_VALUE_LEVEL1_FMT = getString(R.string.activity_sig_value_status_level1_fmt);
        STATUS_VALUE_LEVEL2_FMT = getString(R.string.activity_sig_value_status_level2_fmt);
        STATUS_VALUE_LEVEL3_FMT = getString(R.string.activity_sig_value_status_level3_fmt);

        // wm cm
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either manager may come back null. The rest of the class checks for that rather than
        // assuming a service is present.
        wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // The INVALID_RSSI constant is read by reflection. Any failure, such as the field not
        // existing or not being an accessible static Integer, falls through to the fixed fallback
        // below.
        try
        {
            // getField finds only public fields, and field.get(null) works only because the field
            // is static.
            Field field = WifiInfo.class.getField("INVALID_RSSI");
            mFieldWifiInfoInvalidRssi = (Integer) field.get(null);
        }
        catch (Exception e)
        {
            // Fallback sentinel used when the platform constant cannot be read. Any reading at or
            // below it is treated as no signal.
            mFieldWifiInfoInvalidRssi = -127;
        }

        // mTextViewHeader
        mTextViewHeader = (TextView) findViewById(R.id.sig_view_header_text);

        // 以下商品別
        mTextViewDocomoWpa2pskValue = (TextView) findViewById(R.id.sig_view_docomo_wpa2_psk_value);
        // Each *_value TextView holds the status text for one SSID row. These are the views that
        // updateScreen_signalStrengthItem writes into.
        mTextViewDocomoWpa2eapValue = (TextView) findViewById(R.id.sig_view_docomo_wpa2_eap_value);
        mTextViewDocomoWepValue = (TextView) findViewById(R.id.sig_view_docomo_wep_value);
        mTextViewWi2NWpa2pskValue = (TextView) findViewById(R.id.sig_view_wi2_n_wpa2_psk_value);
        mTextViewWi2NNoneValue = (TextView) findViewById(R.id.sig_view_wi2_n_none_value);
        mTextViewWi2PWpa2pskValue = (TextView) findViewById(R.id.sig_view_wi2_p_wpa2_psk_value);
        mTextViewWi2PNoneValue = (TextView) findViewById(R.id.sig_view_wi2_p_none_value);
        mTextViewWi2WSNoneValue = (TextView) findViewById(R.id.sig_view_wi2_ws_none_value);
        mTextViewBbmpWpa2pskValue = (TextView) findViewById(R.id.sig_view_bbmp_wpa2_psk_value);
        mTextViewBbmpWepValue = (TextView) findViewById(R.id.sig_view_bbmp_wep_value);
        mTextViewUqWepValue = (TextView) findViewById(R.id.sig_view_uq_wep_value);
        mTextView7spotNoneValue = (TextView) findViewById(R.id.sig_view_7spot_none_value);
        mTextViewLawsonNoneValue = (TextView) findViewById(R.id.sig_view_lawson_none_value);
        mTextViewFamimaNoneValue = (TextView) findViewById(R.id.sig_view_famima_none_value);
        mTextViewJCFWTokyoMetroNoneValue = (TextView) findViewById(R.id.sig_view_jcfw_tokyometro_none_value);
        mTextViewJCFWToeiSubwayNoneValue = (TextView) findViewById(R.id.sig_view_jcfw_toeisubway_none_value);
        mTextViewJCFWToeiBusNoneValue = (TextView) findViewById(R.id.sig_view_jcfw_toeibus_none_value);
        mTextViewJCFWJREastNoneValue = (TextView) findViewById(R.id.sig_view_jcfw_jreast_none_value);
        mTextViewStarbucksNoneValue = (TextView) findViewById(R.id.sig_view_starbucks_none_value);
        mTextViewNttEastWpa2pskValue = (TextView) findViewById(R.id.sig_view_ntteast_wpa2_psk_value);
        mTextViewNttEastWepValue = (TextView) findViewById(R.id.sig_view_ntteast_wep_value);

        // Event
        findViewById(R.id.sig_view_docomo_wpa2_psk).setOnClickListener(this);
        // Click listeners go on the row containers, not the *_value TextViews, so the ids
        // registered here are exactly the ones onClickItem switches on.
        findViewById(R.id.sig_view_docomo_wpa2_eap).setOnClickListener(this);
        findViewById(R.id.sig_view_docomo_wep).setOnClickListener(this);
        findViewById(R.id.sig_view_wi2_n_wpa2_psk).setOnClickListener(this);
        findViewById(R.id.sig_view_wi2_n_none).setOnClickListener(this);
        findViewById(R.id.sig_view_wi2_p_wpa2_psk).setOnClickListener(this);
        findViewById(R.id.sig_view_wi2_p_none).setOnClickListener(this);
        findViewById(R.id.sig_view_wi2_ws_none).setOnClickListener(this);
        findViewById(R.id.sig_view_bbmp_wpa2_psk).setOnClickListener(this);
        findViewById(R.id.sig_view_bbmp_wep).setOnClickListener(this);
        findViewById(R.id.sig_view_uq_wep).setOnClickListener(this);
        findViewById(R.id.sig_view_7spot_none).setOnClickListener(this);
        findViewById(R.id.sig_view_lawson_none).setOnClickListener(this);
        findViewById(R.id.sig_view_famima_none).setOnClickListener(this);
        findViewById(R.id.sig_view_jcfw_tokyometro_none).setOnClickListener(this);
        findViewById(R.id.sig_view_jcfw_toeisubway_none).setOnClickListener(this);
        findViewById(R.id.sig_view_jcfw_toeibus_none).setOnClickListener(this);
        findViewById(R.id.sig_view_jcfw_jreast_none).setOnClickListener(this);
        findViewById(R.id.sig_view_starbucks_none).setOnClickListener(this);
        findViewById(R.id.sig_view_ntteast_wpa2_psk).setOnClickListener(this);
        findViewById(R.id.sig_view_ntteast_wep).setOnClickListener(this);
        // The help row is the only clickable view that does not start a scan.
        findViewById(R.id.sig_view_help).setOnClickListener(this);

        // The handler gets the activity through a WeakReference, so a message still queued once
        // the activity is gone is dropped instead of reaching it.
        mActivityHandler = new SignalStrengthActivityHandler(this);

        // The first four actions lead to a full refresh. RSSI_CHANGED and SCAN_RESULTS_AVAILABLE
        // lead to a rows-only refresh, as dispatched in mBroadcastReceiver.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        iFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        iFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        iFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // Paired with unregisterReceiver in onDestroy. Moving either call to another lifecycle
        // method means moving the other one to match.
        registerReceiver(mBroadcastReceiver, iFilter);
    }

    /**
     * ダイアログ作成時
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Stays null unless the id matches a case. The default branch defers to the superclass for
        // any other id.
        Dialog dialog = null;
        switch (id)
        {
        // The help text sits in a ScrollView so long text can scroll inside the dialog. The
        // auto-link mask turns web and email addresses in the text into tappable links.
        case DIALOG_ID_HELP:
            TextView textView = new TextView(this);
            textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            textView.setText(R.string.dialog_common_text_help);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(18);

            ScrollView scrollView = new ScrollView(this);
            scrollView.addView(textView);
            // Padding in raw pixels on the left, top, right and bottom. The right side is left at
            // zero.
            scrollView.setPadding(32, 16, 0, 24);

            // Three buttons: positive opens the help page, neutral opens the store page, and
            // negative just dismisses the dialog, which is why its listener is null.
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_menu_help)
            .setTitle(R.string.dialog_common_title_help)
            .setView(scrollView)
            .setPositiveButton(R.string.dialog_common_choice_help,
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Opening the URL goes through the handler, so the exception handling in
                    // handleMessage deals with a failed startActivity.
                    mActivityHandler.sendEmptyMessage(MESSAGE_ID_START_ACTIVITY_OPEN_URL_ONLINE_HELP);
                }
            })
            .setNeutralButton(R.string.dialog_common_choice_update,
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Handled by the MESSAGE_ID_START_ACTIVITY_OPEN_URL_PLAY_MARKET case, which
                    // falls back from the store URI scheme to the web URL.
                    mActivityHandler.sendEmptyMessage(MESSAGE_ID_START_ACTIVITY_OPEN_URL_PLAY_MARKET);
                }
            })
            .setNegativeButton(R.string.dialog_common_choice_close, null)
            .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters the receiver registered in onCreate. Leaving this out would keep the
        // receiver registered after the activity is destroyed.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each time the screen comes back to the foreground, the header and rows are rebuilt from
        // the current state instead of waiting for the next broadcast.
        mActivityHandler.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN);
    }

    /**
     * 受信信号設定
     */
    private void updateScreen_signalStrength()
    {
        // 無効値初期設定
        int levelDocomoWpa2psk = mFieldWifiInfoInvalidRssi;
        // This and every other level variable start as "no reading". Any of them that no reading
        // replaces is shown as the no-signal text.
        int levelDocomoWpa2eap = mFieldWifiInfoInvalidRssi;
        int levelDocomoWep = mFieldWifiInfoInvalidRssi;
        int levelWi2NWpa2psk = mFieldWifiInfoInvalidRssi;
        int levelWi2PWpa2psk = mFieldWifiInfoInvalidRssi;
        int levelWi2NNone = mFieldWifiInfoInvalidRssi;
        int levelWi2PNone = mFieldWifiInfoInvalidRssi;
        int levelWifiSquareNone = mFieldWifiInfoInvalidRssi;
        int levelBbmpWpa2psk = mFieldWifiInfoInvalidRssi;
        int levelBbmpWep = mFieldWifiInfoInvalidRssi;
        int levelUqWep = mFieldWifiInfoInvalidRssi;
        int level7spotNone = mFieldWifiInfoInvalidRssi;
        int levelLawsonNone = mFieldWifiInfoInvalidRssi;
        int levelFamimaNone = mFieldWifiInfoInvalidRssi;
        int levelJCFWTokyoMetroNone = mFieldWifiInfoInvalidRssi;
        int levelJCFWToeiSubwayNone = mFieldWifiInfoInvalidRssi;
        int levelJCFWToeiBusNone = mFieldWifiInfoInvalidRssi;
        int levelJCFWJREastNone = mFieldWifiInfoInvalidRssi;
        int levelStarbucksNone = mFieldWifiInfoInvalidRssi;
        int levelNttEastWpa2psk = mFieldWifiInfoInvalidRssi;
        int levelNttWep = mFieldWifiInfoInvalidRssi;

        // Decides between the disabled text and the level or no-signal text for every row. It
        // stays false when the manager is null or Wi-Fi is off.
        boolean bWifiEnabled = false;

        // With Wi-Fi off, neither the connection info nor the scan results are read, so all rows
        // show the disabled text.
        if (wm != null && wm.isWifiEnabled())
        {
            bWifiEnabled = true;

            // 接続中APチェック
            WifiInfo wi = wm.getConnectionInfo();

            // The connected access point is counted as well, so its reading is used even if the
            // latest scan results do not include it.
            if (wi != null)
            {
                String ssid = wi.getSSID();

                if (ssid != null)
                {
                    // SSIDが" "で囲まれている場合は" "を取り除く
                    if (ssid.startsWith("\"") && ssid.endsWith("\""))
                    {
                        // SSIDs returned with surrounding quotes, such as "\"abc\"" becoming
                        // "abc", have them removed here so they can match the unquoted constants
                        // and the scan-result SSIDs.
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }

                    // 受信信号強度取得
                    int level = wi.getRssi();
                    // Readings at or below the sentinel are skipped, so the row keeps its starting
                    // value and shows no signal.
                    if (level > mFieldWifiInfoInvalidRssi)
                    {
                        // At most one branch can match, because the constants are all different
                        // strings. The connected reading only seeds that one row's variable, and
                        // the scan loop below can still raise it.
                        if(ssid.equals(SSID_DOCOMO_WPA2_PSK)) {
                            levelDocomoWpa2psk = level;
                        }else if(ssid.equals(SSID_DOCOMO_WPA2_EAP)) {
                            levelDocomoWpa2eap = level;
                        }else if(ssid.equals(SSID_DOCOMO_WEP)) {
                            levelDocomoWep = level;
                        }else if(ssid.equals(SSID_WI2_N_WPA2_PSK)) {
                            levelWi2NWpa2psk = level;
                        }else if(ssid.equals(SSID_WI2_N_NONE)) {
                            levelWi2NNone = level;
                        }else if(ssid.equals(SSID_WI2_P_WPA2_PSK)) {
                            levelWi2PWpa2psk = level;
                        }else if(ssid.equals(SSID_WI2_P_NONE)) {
                            levelWi2PNone = level;
                        }else if(ssid.equals(SSID_WIFI_SQUARE_NONE)) {
                            levelWifiSquareNone = level;
                        }else if(ssid.equals(SSID_BBMP_WPA2_PSK)) {
                            levelBbmpWpa2psk = level;
                        }else if(ssid.equals(SSID_BBMP_WEP)) {
                            levelBbmpWep = level;
                        }else if(ssid.equals(SSID_UQ_WEP)) {
                            levelUqWep = level;
                        }else if(ssid.equals(SSID_7SPOT_NONE)) {
                            level7spotNone = level;
                        }else if(ssid.equals(SSID_LAWSON_NONE)) {
                            levelLawsonNone = level;
                        }else if(ssid.equals(SSID_FAMIMA_NONE)) {
                            levelFamimaNone = level;
                        }else if(ssid.equals(SSID_JCFW_TOKYOMETRO_NONE)) {
                            levelJCFWTokyoMetroNone = level;
                        }else if(ssid.equals(SSID_JCFW_TOEISUBWAY_NONE)) {
                            levelJCFWToeiSubwayNone = level;
                        }else if(ssid.equals(SSID_JCFW_TOEIBUS_NONE)) {
                            levelJCFWToeiBusNone = level;
                        }else if(ssid.equals(SSID_JCFW_JREAST_NONE)) {
                            levelJCFWJREastNone = level;
                        }else if(ssid.equals(SSID_STARBUCKS_NONE)) {
                            levelStarbucksNone = level;
                        }else if(ssid.equals(SSID_NTTEAST_WPA2_PSK)) {
                            levelNttEastWpa2psk = level;
                        }else if(ssid.equals(SSID_NTT_WEP)) {
                            levelNttWep = level;
                        }
                    }
                }
            }

            // 受信APチェック
            List<ScanResult> srList = wm.getScanResults();

            // The list may be null or empty, for example before any scan has finished. In that
            // case only the connected reading, if any, is shown.
            if (srList != null)
            {
                // Several entries can share one SSID, one per access point broadcasting it. The
                // loop keeps the largest level for each SSID.
                for (ScanResult sr : srList)
                {
                    // SSIDによる商品比較
                    String ssidSc = sr.SSID;
                    // Entries without an SSID are skipped so the equals calls below cannot throw.
                    if (ssidSc == null)
                    {
                        continue;
                    }

                    // 受信信号強度取得
                    int levelSc = sr.level;

                    // SSIDによる商品別受信強度比較
                    if(ssidSc.equals(SSID_DOCOMO_WPA2_PSK)) {
                        // Only a strictly greater value replaces the current one. For example,
                        // with a connected reading of -60 and scan entries of -75 and -55 for the
                        // same SSID, the row ends up at -55, and a scan level equal to the
                        // sentinel never counts as a signal.
                        if (levelSc > levelDocomoWpa2psk)
                        {
                            levelDocomoWpa2psk = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_DOCOMO_WPA2_EAP)){
                        if (levelSc > levelDocomoWpa2eap)
                        {
                            levelDocomoWpa2eap = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_DOCOMO_WEP)){
                        if (levelSc > levelDocomoWep)
                        {
                            levelDocomoWep = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_WI2_N_WPA2_PSK)){
                        if (levelSc > levelWi2NWpa2psk)
                        {
                            levelWi2NWpa2psk = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_WI2_N_NONE)){
                        if (levelSc > levelWi2NNone)
                        {
                            levelWi2NNone = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_WI2_P_WPA2_PSK)){
                        if (levelSc > levelWi2PWpa2psk)
                        {
                            levelWi2PWpa2psk = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_WI2_P_NONE)){
                        if (levelSc > levelWi2PNone)
                        {
                            levelWi2PNone = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_WIFI_SQUARE_NONE)){
                        if (levelSc > levelWifiSquareNone)
                        {
                            levelWifiSquareNone = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_BBMP_WPA2_PSK)){
                        if (levelSc > levelBbmpWpa2psk)
                        {
                            levelBbmpWpa2psk = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_BBMP_WEP)){
                        if (levelSc > levelBbmpWep)
                        {
                            levelBbmpWep = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_UQ_WEP)){
                        if (levelSc > levelUqWep)
                        {
                            levelUqWep = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_7SPOT_NONE)){
                        if (levelSc > level7spotNone)
                        {
                            level7spotNone = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_LAWSON_NONE)){
                        if (levelSc > levelLawsonNone)
                        {
                            levelLawsonNone = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_FAMIMA_NONE)){
                        if (levelSc > levelFamimaNone)
                        {
                            levelFamimaNone = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_JCFW_TOKYOMETRO_NONE)){
                        if (levelSc > levelJCFWTokyoMetroNone)
                        {
                            levelJCFWTokyoMetroNone = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_JCFW_TOEISUBWAY_NONE)){
                        if (levelSc > levelJCFWToeiSubwayNone)
                        {
                            levelJCFWToeiSubwayNone = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_JCFW_TOEIBUS_NONE)){
                        if (levelSc > levelJCFWToeiBusNone)
                        {
                            levelJCFWToeiBusNone = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_JCFW_JREAST_NONE)){
                        if (levelSc > levelJCFWJREastNone)
                        {
                            levelJCFWJREastNone = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_STARBUCKS_NONE)){
                        if (levelSc > levelStarbucksNone)
                        {
                            levelStarbucksNone = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_NTTEAST_WPA2_PSK)){
                        if (levelSc > levelNttEastWpa2psk)
                        {
                            levelNttEastWpa2psk = levelSc;
                        }

                    }else if(ssidSc.equals(SSID_NTT_WEP)){
                        if (levelSc > levelNttWep)
                        {
                            levelNttWep = levelSc;
                        }
                    }
                }
            }
        }

        // 受信信号強度セット
        updateScreen_signalStrengthItem(
                mTextViewDocomoWpa2pskValue,
                bWifiEnabled,
                levelDocomoWpa2psk
                );
        // Every row is rewritten on every refresh, so a row whose SSID has disappeared drops back
        // to the no-signal or disabled text instead of keeping an old value.
        updateScreen_signalStrengthItem(
                mTextViewDocomoWpa2eapValue,
                bWifiEnabled,
                levelDocomoWpa2eap
                );
        updateScreen_signalStrengthItem(
                mTextViewDocomoWepValue,
                bWifiEnabled,
                levelDocomoWep
                );
        updateScreen_signalStrengthItem(
                mTextViewWi2NWpa2pskValue,
                bWifiEnabled,
                levelWi2NWpa2psk
                );
        updateScreen_signalStrengthItem(
                mTextViewWi2NNoneValue,
                bWifiEnabled,
                levelWi2NNone
                );
        updateScreen_signalStrengthItem(
                mTextViewWi2PWpa2pskValue,
                bWifiEnabled,
                levelWi2PWpa2psk
                );
        updateScreen_signalStrengthItem(
                mTextViewWi2PNoneValue,
                bWifiEnabled,
                levelWi2PNone
                );
        updateScreen_signalStrengthItem(
                mTextViewWi2WSNoneValue,
                bWifiEnabled,
                levelWifiSquareNone
                );
        updateScreen_signalStrengthItem(
                mTextViewBbmpWpa2pskValue,
                bWifiEnabled,
                levelBbmpWpa2psk
                );
        updateScreen_signalStrengthItem(
                mTextViewBbmpWepValue,
                bWifiEnabled,
                levelBbmpWep
                );
        updateScreen_signalStrengthItem(
                mTextViewUqWepValue,
                bWifiEnabled,
                levelUqWep
                );
        updateScreen_signalStrengthItem(
                mTextView7spotNoneValue,
                bWifiEnabled,
                level7spotNone
                );
        updateScreen_signalStrengthItem(
                mTextViewLawsonNoneValue,
                bWifiEnabled,
                levelLawsonNone
                );
        updateScreen_signalStrengthItem(
                mTextViewFamimaNoneValue,
                bWifiEnabled,
                levelFamimaNone
                );
        updateScreen_signalStrengthItem(
                mTextViewJCFWTokyoMetroNoneValue,
                bWifiEnabled,
                levelJCFWTokyoMetroNone
                );
        updateScreen_signalStrengthItem(
                mTextViewJCFWToeiSubwayNoneValue,
                bWifiEnabled,
                levelJCFWToeiSubwayNone
                );
        updateScreen_signalStrengthItem(
                mTextViewJCFWToeiBusNoneValue,
                bWifiEnabled,
                levelJCFWToeiBusNone
                );
        updateScreen_signalStrengthItem(
                mTextViewJCFWJREastNoneValue,
                bWifiEnabled,
                levelJCFWJREastNone
                );
        updateScreen_signalStrengthItem(
                mTextViewStarbucksNoneValue,
                bWifiEnabled,
                levelStarbucksNone
                );
        updateScreen_signalStrengthItem(
                mTextViewNttEastWpa2pskValue,
                bWifiEnabled,
                levelNttEastWpa2psk
                );
        updateScreen_signalStrengthItem(
                mTextViewNttEastWepValue,
                bWifiEnabled,
                levelNttWep
                );
    }

    /**
     * Wi-Fi扱いSSID受信信号設定
     */
    private void updateScreen_signalStrengthItem(
            TextView textViewValue,
            boolean bEnabledWifi,
            int level
            )
    {
        String text;
        int color;

        if (bEnabledWifi)
        {
            if (level > mFieldWifiInfoInvalidRssi)
            {
                // Turns the raw RSSI into one of five buckets, numbered 0 to 4, which the branches
                // below reduce to three display levels.
                int calLevel = WifiManager.calculateSignalLevel(level, 5);

                // Buckets 2, 3 and 4 all share the green level-3 format. Bucket 1 gets level 2 and
                // bucket 0 gets level 1, so calLevel 3 for instance gives green text with the
                // level-3 format filled in with the raw RSSI.
                if (calLevel >= 2)
                {
                    text = String.format(STATUS_VALUE_LEVEL3_FMT, level);
                    color = STATUS_COLOR_LEVEL3;
                }
                else if (calLevel == 1)
                {
                    text = String.format(STATUS_VALUE_LEVEL2_FMT, level);
                    color = STATUS_COLOR_LEVEL2;
                }
                else
                {
                    text = String.format(STATUS_VALUE_LEVEL1_FMT, level);
                    color = STATUS_COLOR_LEVEL1;
                }
            }
            else
            {
                // Wi-Fi is on, but no reading above the sentinel was found for this SSID.
                text = STATUS_VALUE_NO_SIGNAL;
                color = STATUS_COLOR_NO_SIGNAL;
            }
        }
        else
        {
            // Wi-Fi is off or the manager is missing, whatever the level holds. The disabled and
            // no-signal cases share the same grey colour and differ only in their text.
            text = STATUS_VALUE_DISABLED;
            color = STATUS_COLOR_DISABLED;
        }

        // ステータス設定
        textViewValue.setText(text);
        textViewValue.setTextColor(color);
    }

    /**
     * Wi-Fi状態設定
     */
    private void updateScreen_wifiState()
    {
        // Stays "OFF" when the manager is missing or Wi-Fi is disabled. Otherwise it becomes the
        // supplicant state name, whatever the connection state.
        String state = "OFF";
        // Left null unless the active network is a connected Wi-Fi network. A null value leaves
        // the second header line out.
        String essid = null;

        if (wm != null && wm.isWifiEnabled()) {

            // The connection info gives the supplicant state shown in the header and, once
            // connectivity confirms a connection, the SSID.
            WifiInfo wi = wm.getConnectionInfo();

            if (wi != null) {

                // 状態取得
                state = wi.getSupplicantState().toString();

                // 接続中ネットワーク取得
                if (cm != null) {

                    // The SSID is only trusted once connectivity reports an active network of
                    // Wi-Fi type in the CONNECTED state. During association, for example, only the
                    // state is shown.
                    NetworkInfo ni = cm.getActiveNetworkInfo();

                    // Both the type check and the state check have to pass. An active mobile
                    // network, or Wi-Fi that is still connecting, leaves essid null.
                    if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI
                            && ni.getState() == NetworkInfo.State.CONNECTED) {

                        // 接続中
                        essid = wi.getSSID();

                        if (essid != null) {

                            // SSIDが" "で囲まれている場合は" "を取り除く
                            if (essid.startsWith("\"") && essid.endsWith("\"")) {
                                // Same quote stripping as in updateScreen_signalStrength, so the
                                // header shows the bare SSID.
                                essid = essid.substring(1, essid.length() - 1);
                            }
                        }
                    }
                }
            }
        }

        // 状態文字列セット
        StringBuffer sb = new StringBuffer();

        // 状態(1)
        sb.append(String.format(getString(R.string.activity_sig_desc1_fmt), state));

        // 状態(2)
        if (essid != null) {
            // The second format string is appended directly after the first. Any separator or line
            // break between them has to come from the string resources.
            sb.append(String.format(getString(R.string.activity_sig_desc2_fmt), essid));
        }

        // ディスクリプション設定
        mTextViewHeader.setText(sb);
    }

    /**
     * アクティビティハンドラ
     */
    private static class SignalStrengthActivityHandler extends Handler
    {
        /**
         * Holds the activity weakly so that queued messages do not keep a finished activity
         * reachable.
         */
        private final WeakReference<SignalStrengthActivity> mActivityReference;

        public SignalStrengthActivityHandler(SignalStrengthActivity activity)
        {
            // Created in onCreate on the main thread. The no-argument Handler constructor binds it
            // to that thread's looper.
            mActivityReference = new WeakReference<SignalStrengthActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Returns null once the activity has been garbage-collected, and the message is then
            // ignored.
            SignalStrengthActivity activity = mActivityReference.get();

            // Messages are passed to the activity's private handleMessage only while the activity
            // can still be reached.
            if (activity != null)
            {
                activity.handleMessage(msg);
            }
        }
    }
}
