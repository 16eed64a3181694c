/*
 * Shows one row per hotspot SSID with an on/off auto-login flag, one row per service that opens
 * that service's settings screen, and a help row. Every click becomes a Handler message carrying
 * the view id, and handleMessage dispatches it. An SSID row opens a confirm dialog whose positive
 * button writes the inverted flag to the "internal" preferences. A settings row starts the class
 * at the same index in SETTINGS_SCREENS. Help opens a managed dialog. onResume posts a redraw that
 * reads both the flags and each service's stored login, so changes made on the settings screens
 * show when the user comes back.
 */
package net.dranotra.android.wifi_configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * アクティビティ
 * Hotspot auto-login set-up screen: turns on or off the per-SSID flags that SwitcherService reads
 * from the internal preferences, and opens each service's login settings screen.
 */
public class AutoConnectActivity extends Activity implements View.OnClickListener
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
    /** クリック */
    private static final int MESSAGE_ID_ON_CLICK_ITEM = 2;
    /** アクティビティ開始（オンラインヘルプ） */
    private static final int MESSAGE_ID_START_ACTIVITY_OPEN_URL_ONLINE_HELP = 3;
    /** アクティビティ開始（APPページオープン） */
    private static final int MESSAGE_ID_START_ACTIVITY_OPEN_URL_PLAY_MARKET = 4;

    /** アプリページのURL（http:/oline ヘルプ用） */
    private static final String URL_APP_ONLINE_HELP = "http://help.example/";
    /** アプリページのURL（http:/ 用） */
    private static final String URL_APP_PLAY_HTTP = "http://play.google.com/store/apps/details?id=net.dranotra.android.wifi_configuration";
    /** アプリページのURL（market:/ 用） */
    private static final String URL_APP_PLAY_MARKET = "market://details?id=net.dranotra.android.wifi_configuration";

    /** The file and keys SwitcherService reads the auto-login flags from */
    private static final String PREFERENCE_NAME_INTERNAL = "internal";

    //----------------------------------------------------------
    // 以下商品別
    //----------------------------------------------------------
    private static final String SSID_DOCOMO_WPA2_PSK = "0000docomo";
    /**
     * Each SSID reaches the screen only through SsidRow.ssid, and showApplyDialog puts it into the
     * dialog text only for rows whose textTakesSsid is true.
     */
    private static final String SSID_DOCOMO_WEP = "docomo";
    private static final String SSID_WI2_N_WPA2_PSK = "Wi2_club";
    private static final String SSID_WI2_N_NONE = "Wi2";
    private static final String SSID_WI2_P_WPA2_PSK = "Wi2premium_club";
    private static final String SSID_WI2_P_NONE = "Wi2premium";
    private static final String SSID_WI2_WS_NONE = "wifi_square";
    private static final String SSID_BBMP_WPA2_PSK = "mobilepoint2";
    private static final String SSID_BBMP_WEP = "mobilepoint";
    private static final String SSID_UQ_WEP = "UQ_Wi-Fi";
    private static final String SSID_7SPOT_NONE = "7SPOT";
    private static final String SSID_LAWSON_NONE = "LAWSON_Free_Wi-Fi";
    private static final String SSID_FAMIMA_NONE = "Famima_Wi-Fi";
    private static final String SSID_JCFW_TOKYOMETRO_NONE = "Metro_Free_Wi-Fi";
    private static final String SSID_JCFW_TOEISUBWAY_NONE = "Toei_Subway_Free_Wi-Fi";
    private static final String SSID_JCFW_TOEIBUS_NONE = "Toei_Bus_Free_Wi-Fi";
    private static final String SSID_JCFW_JREAST_NONE = "JR-EAST_FREE_Wi-Fi";
    private static final String SSID_STARBUCKS_NONE = "at_STARBUCKS_Wi2";
    private static final String SSID_NTTEAST_WPA2_PSK = "0000FLETS-SPOT";
    private static final String SSID_NTTEAST_WEP = "NTT-SPOT";

    /**
     * One row per flagged SSID. The jcfw texts are formats that take the SSID.
     */
    private static final SsidRow[] SSID_ROWS = {
        new SsidRow(R.id.ac_view_docomo_wpa2_psk, R.id.ac_view_docomo_wpa2_psk_value, "auto_connect_docomo_wpa2", SSID_DOCOMO_WPA2_PSK,
                R.string.dialog_ac_text_docomo_wpa2_psk_web_apply, R.string.dialog_ac_text_docomo_wpa2_psk_web_remove, false),
        new SsidRow(R.id.ac_view_docomo_wep, R.id.ac_view_docomo_wep_value, "auto_connect_docomo_wep", SSID_DOCOMO_WEP,
                R.string.dialog_ac_text_docomo_wep_web_apply, R.string.dialog_ac_text_docomo_wep_web_remove, false),
        new SsidRow(R.id.ac_view_wi2_n_wpa2_psk, R.id.ac_view_wi2_n_wpa2_psk_value, "auto_connect_wi2_n_wpa2", SSID_WI2_N_WPA2_PSK,
                R.string.dialog_ac_text_wi2_n_wpa2_psk_web_apply, R.string.dialog_ac_text_wi2_n_wpa2_psk_web_remove, false),
        new SsidRow(R.id.ac_view_wi2_n_none, R.id.ac_view_wi2_n_none_value, "auto_connect_wi2_n_none", SSID_WI2_N_NONE,
                R.string.dialog_ac_text_wi2_n_none_web_apply, R.string.dialog_ac_text_wi2_n_none_web_remove, false),
        new SsidRow(R.id.ac_view_wi2_p_wpa2_psk, R.id.ac_view_wi2_p_wpa2_psk_value, "auto_connect_wi2_p_wpa2", SSID_WI2_P_WPA2_PSK,
                R.string.dialog_ac_text_wi2_p_wpa2_psk_web_apply, R.string.dialog_ac_text_wi2_p_wpa2_psk_web_remove, false),
        new SsidRow(R.id.ac_view_wi2_p_none, R.id.ac_view_wi2_p_none_value, "auto_connect_wi2_p_none", SSID_WI2_P_NONE,
                R.string.dialog_ac_text_wi2_p_none_web_apply, R.string.dialog_ac_text_wi2_p_none_web_remove, false),
        new SsidRow(R.id.ac_view_wi2_ws_none, R.id.ac_view_wi2_ws_none_value, "auto_connect_wi2_ws_none", SSID_WI2_WS_NONE,
                R.string.dialog_ac_text_wi2_ws_none_web_apply, R.string.dialog_ac_text_wi2_ws_none_web_remove, false),
        new SsidRow(R.id.ac_view_bbmp_wpa2_psk, R.id.ac_view_bbmp_wpa2_psk_value, "auto_connect_bbmp_wpa2", SSID_BBMP_WPA2_PSK,
                R.string.dialog_ac_text_bbmp_wpa2_psk_web_apply, R.string.dialog_ac_text_bbmp_wpa2_psk_web_remove, false),
        new SsidRow(R.id.ac_view_bbmp_wep, R.id.ac_view_bbmp_wep_value, "auto_connect_bbmp_wep", SSID_BBMP_WEP,
                R.string.dialog_ac_text_bbmp_wep_web_apply, R.string.dialog_ac_text_bbmp_wep_web_remove, false),
        new SsidRow(R.id.ac_view_uq_wep, R.id.ac_view_uq_wep_value, "auto_connect_uq_wep", SSID_UQ_WEP,
                R.string.dialog_ac_text_uq_wep_web_apply, R.string.dialog_ac_text_uq_wep_web_remove, false),
        new SsidRow(R.id.ac_view_7spot_none, R.id.ac_view_7spot_none_value, "auto_connect_7spot_none", SSID_7SPOT_NONE,
                R.string.dialog_ac_text_7spot_none_web_apply_auto, R.string.dialog_ac_text_7spot_none_web_remove_auto, false),
        new SsidRow(R.id.ac_view_lawson_none, R.id.ac_view_lawson_none_value, "auto_connect_lawson_none", SSID_LAWSON_NONE,
                R.string.dialog_ac_text_lawson_none_web_apply_auto, R.string.dialog_ac_text_lawson_none_web_remove_auto, false),
        new SsidRow(R.id.ac_view_famima_none, R.id.ac_view_famima_none_value, "auto_connect_famima_none", SSID_FAMIMA_NONE,
                R.string.dialog_ac_text_famima_none_web_apply_auto, R.string.dialog_ac_text_famima_none_web_remove_auto, false),
        new SsidRow(R.id.ac_view_jcfw_tokyometro_none, R.id.ac_view_jcfw_tokyometro_none_value, "auto_connect_jcfw_tokyometro_none", SSID_JCFW_TOKYOMETRO_NONE,
                R.string.dialog_ac_text_jcfw_none_web_apply_fmt, R.string.dialog_ac_text_jcfw_none_web_remove_fmt, true),
        new SsidRow(R.id.ac_view_jcfw_toeisubway_none, R.id.ac_view_jcfw_toeisubway_none_value, "auto_connect_jcfw_toeisubway_none", SSID_JCFW_TOEISUBWAY_NONE,
                R.string.dialog_ac_text_jcfw_none_web_apply_fmt, R.string.dialog_ac_text_jcfw_none_web_remove_fmt, true),
        new SsidRow(R.id.ac_view_jcfw_toeibus_none, R.id.ac_view_jcfw_toeibus_none_value, "auto_connect_jcfw_toeibus_none", SSID_JCFW_TOEIBUS_NONE,
                R.string.dialog_ac_text_jcfw_none_web_apply_fmt, R.string.dialog_ac_text_jcfw_none_web_remove_fmt, true),
        new SsidRow(R.id.ac_view_jcfw_jreast_none, R.id.ac_view_jcfw_jreast_none_value, "auto_connect_jcfw_jreast_none", SSID_JCFW_JREAST_NONE,
                R.string.dialog_ac_text_jcfw_none_web_apply_fmt, R.string.dialog_ac_text_jcfw_none_web_remove_fmt, true),
        new SsidRow(R.id.ac_view_starbucks_none, R.id.ac_view_starbucks_none_value, "auto_connect_starbucks_none", SSID_STARBUCKS_NONE,
                R.string.dialog_ac_text_starbucks_none_web_apply, R.string.dialog_ac_text_starbucks_none_web_remove, false),
        new SsidRow(R.id.ac_view_ntteast_wpa2_psk, R.id.ac_view_ntteast_wpa2_psk_value, "auto_connect_ntteast_wpa2", SSID_NTTEAST_WPA2_PSK,
                R.string.dialog_ac_text_ntteast_wpa2_psk_web_apply, R.string.dialog_ac_text_ntteast_wpa2_psk_web_remove, false),
        new SsidRow(R.id.ac_view_ntteast_wep, R.id.ac_view_ntteast_wep_value, "auto_connect_ntteast_wep", SSID_NTTEAST_WEP,
                R.string.dialog_ac_text_ntteast_wep_web_apply, R.string.dialog_ac_text_ntteast_wep_web_remove, false),
    };

    /**
     * One settings row per service: row view id, value view id, and the screen it starts.
     */
    private static final int[][] SETTINGS_ROW_IDS = {
        { R.id.ac_view_docomo_settings, R.id.ac_view_docomo_settings_value },
        { R.id.ac_view_wi2_settings, R.id.ac_view_wi2_settings_value },
        { R.id.ac_view_bbmp_settings, R.id.ac_view_bbmp_settings_value },
        { R.id.ac_view_uq_settings, R.id.ac_view_uq_settings_value },
        { R.id.ac_view_7spot_settings, R.id.ac_view_7spot_settings_value },
        { R.id.ac_view_lawson_settings, R.id.ac_view_lawson_settings_value },
        { R.id.ac_view_famima_settings, R.id.ac_view_famima_settings_value },
        { R.id.ac_view_jcfw_settings, R.id.ac_view_jcfw_settings_value },
        { R.id.ac_view_starbucks_settings, R.id.ac_view_starbucks_settings_value },
        { R.id.ac_view_ntteast_settings, R.id.ac_view_ntteast_settings_value },
    };
    /**
     * Parallel to SETTINGS_ROW_IDS by index: onClickItem uses the index of the matched row id to
     * pick the screen here, so both arrays must keep the same length and order or a row would
     * start the wrong screen or index past the end.
     */
    private static final Class<?>[] SETTINGS_SCREENS = {
        AutoConnectDocomo.class,
        AutoConnectWi2.class,
        AutoConnectBbmp.class,
        AutoConnectUq.class,
        AutoConnect7spot.class,
        AutoConnectLawson.class,
        AutoConnectFamima.class,
        AutoConnectJCFW.class,
        AutoConnectStarbucks.class,
        AutoConnectNttEast.class,
    };

    //----------------------------------------------------------
    // フィールド
    //----------------------------------------------------------

    private Handler mActivityHandler;

    //----------------------------------------------------------
    // メソッド
    //----------------------------------------------------------

    /**
     * ハンドラ
     */
    private void handleMessage(Message msg)
    {
        // Runs on the handler's looper after the posting call has returned; message ids not listed
        // here are ignored.
        switch (msg.what)
        {
        case MESSAGE_ID_UPDATE_SCREEN:
            updateScreen();
            break;
        case MESSAGE_ID_ON_CLICK_ITEM:
            // arg1 carries the clicked view id, set in onClick.
            onClickItem(msg.arg1);
            break;
        case MESSAGE_ID_START_ACTIVITY_OPEN_URL_ONLINE_HELP:
            // If no activity can view the help URL, startActivity throws (for example
            // ActivityNotFoundException), and the exception text is shown as a long toast instead
            // of ending the activity.
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_APP_ONLINE_HELP)));
            }
            catch (Exception e)
            {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
            break;
        case MESSAGE_ID_START_ACTIVITY_OPEN_URL_PLAY_MARKET:
            // The market: URI is tried first; if nothing handles that scheme, startActivity throws
            // and control falls to the http store page below.
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_APP_PLAY_MARKET)));
            }
            catch (Exception e)
            {
                // market:/ で開けない場合は http:/ で開く
                try
                {
                    // If the http page cannot be opened either, the exception is caught and
                    // nothing is shown to the user.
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
        // クリック処理はハンドラ経由で行う
        mActivityHandler.sendMessage(Message.obtain(null, MESSAGE_ID_ON_CLICK_ITEM, view.getId(), 0));
    }

    /**
     * クリック処理
     */
    private void onClickItem(int viewId)
    {
        // Checks run in a fixed order: help, then SSID rows, then settings rows, each returning on
        // its first match, so an id present in two tables only ever reaches the first; an id in
        // none of them does nothing.
        if (viewId == R.id.ac_view_help)
        {
            showDialog(DIALOG_ID_HELP);
            return;
        }
        for (SsidRow row : SSID_ROWS)
        {
            if (row.viewId == viewId)
            {
                showApplyDialog(row);
                return;
            }
        }
        // The index i that matches the row id is reused to pick SETTINGS_SCREENS[i].
        for (int i = 0; i < SETTINGS_ROW_IDS.length; i++)
        {
            if (SETTINGS_ROW_IDS[i][0] == viewId)
            {
                startActivity(new Intent(this, SETTINGS_SCREENS[i]));
                return;
            }
        }
    }

    /**
     * Asks whether to turn the row's flag on (when off) or off (when on); only the positive button
     * changes it.
     */
    private void showApplyDialog(final SsidRow row)
    {
        // The flag is read once, when the dialog is built; an absent key counts as off. Example: a
        // fresh install gives bOn false, so the apply title, apply text and apply button are used,
        // and pressing it writes true.
        final boolean bOn = getSharedPreferences(PREFERENCE_NAME_INTERNAL, Context.MODE_PRIVATE).getBoolean(row.key, false);
        int textId = bOn ? row.removeTextId : row.applyTextId;

        new AlertDialog.Builder(this)
        .setTitle(bOn ? R.string.dialog_ac_title_remove : R.string.dialog_ac_title_apply)
        .setMessage(row.textTakesSsid ? getString(textId, row.ssid) : getString(textId))
        .setPositiveButton(bOn ? R.string.dialog_ac_choice_remove : R.string.dialog_ac_choice_apply,
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Writes the inverse of the value read when the dialog was shown, not a fresh
                // read, so the outcome rests on the state at show time. The negative button has no
                // listener and writes nothing.
                setAutoConnect(row, !bOn);
            }
        })
        .setNegativeButton(R.string.dialog_ac_choice_cancel, null)
        .show();
    }

    /**
     * Stores the flag where SwitcherService reads it, then reports and redraws the row.
     */
    private void setAutoConnect(SsidRow row, boolean bOn)
    {
        // The same "internal" file that showApplyDialog and updateScreen read.
        SharedPreferences spInternal = getSharedPreferences(PREFERENCE_NAME_INTERNAL, Context.MODE_PRIVATE);
        // commit writes synchronously and returns only after the value is stored, so the redraw
        // below and any later reader see the new flag.
        spInternal.edit().putBoolean(row.key, bOn).commit();

        // The toast uses the application context, and its text follows the written value, not the
        // previous one.
        Toast.makeText(getApplicationContext(), getString(bOn ? R.string.activity_toast_setupAutoConnect_add : R.string.activity_toast_setupAutoConnect_remove), Toast.LENGTH_SHORT).show();
        // Only this row is redrawn, since the flag does not affect the settings rows' filled
        // state.
        updateScreen_ssidRow(row, spInternal);
    }

    /*
     * Activityイベント
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must contain every view id in SSID_ROWS, SETTINGS_ROW_IDS and help, because
        // each is looked up and cast below without a null check.
        setContentView(R.layout.ac_view);

        // Event
        for (SsidRow row : SSID_ROWS)
        {
            // Every SSID row, every settings row and the help row share this activity as listener,
            // and onClick tells them apart by view id only.
            findViewById(row.viewId).setOnClickListener(this);
        }
        for (int[] ids : SETTINGS_ROW_IDS)
        {
            findViewById(ids[0]).setOnClickListener(this);
        }
        findViewById(R.id.ac_view_help).setOnClickListener(this);

        // The handler is built on the thread running onCreate, the main thread, so its messages
        // run there. It must exist before onResume posts to it, and onResume always follows
        // onCreate.
        mActivityHandler = new AutoConnectActivityHandler(this);
    }

    /**
     * ダイアログ作成時
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // showDialog calls this only the first time an id is shown; the Activity keeps the
        // returned dialog and shows the same instance on later calls.
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_ID_HELP:
            TextView textView = new TextView(this);
            // Web URLs and email addresses inside the help text become tappable links.
            textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            textView.setText(R.string.dialog_common_text_help);
            textView.setTextColor(Color.WHITE);
            // Size 18 is in scaled pixels, the TextView default unit; the padding below is in raw
            // pixels.
            textView.setTextSize(18);

            ScrollView scrollView = new ScrollView(this);
            scrollView.addView(textView);
            scrollView.setPadding(32, 16, 0, 24);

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
                    // The buttons only post messages, so startActivity runs on a later pass of the
                    // looper, after this click callback has returned.
                    mActivityHandler.sendEmptyMessage(MESSAGE_ID_START_ACTIVITY_OPEN_URL_ONLINE_HELP);
                }
            })
            .setNeutralButton(R.string.dialog_common_choice_update,
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    mActivityHandler.sendEmptyMessage(MESSAGE_ID_START_ACTIVITY_OPEN_URL_PLAY_MARKET);
                }
            })
            .setNegativeButton(R.string.dialog_common_choice_close, null)
            .create();
            break;
        default:
            // Any other id goes to the framework default.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onResume()
    {
        // Posted instead of called directly, so the redraw runs after onResume finishes.
        super.onResume();
        // The settings screens may have changed the logins while this screen was paused.
        mActivityHandler.sendEmptyMessage(MESSAGE_ID_UPDATE_SCREEN);
    }

    /**
     * 画面更新
     */
    private void updateScreen()
    {
        // One preferences object serves every SSID row in this pass.
        SharedPreferences spInternal = getSharedPreferences(PREFERENCE_NAME_INTERNAL, Context.MODE_PRIVATE);
        for (SsidRow row : SSID_ROWS)
        {
            updateScreen_ssidRow(row, spInternal);
        }
        // ids[0] is the clickable row used as the key for isLoginFilled; ids[1] is the TextView
        // that shows the filled or not filled text.
        for (int[] ids : SETTINGS_ROW_IDS)
        {
            ((TextView) findViewById(ids[1])).setText(isLoginFilled(ids[0]) ? R.string.activity_ac_value_filled : R.string.activity_ac_value_not_filled);
        }
    }

    /**
     * A missing key reads as false, so a row never applied and a row removed both show the dot
     * text.
     */
    private void updateScreen_ssidRow(SsidRow row, SharedPreferences spInternal)
    {
        ((TextView) findViewById(row.valueId)).setText(spInternal.getBoolean(row.key, false) ? R.string.activity_ac_value_on_web : R.string.activity_ac_value_dot);
    }

    /**
     * Whether the service's settings give a login as SwitcherService tests it before logging in.
     */
    private boolean isLoginFilled(int settingsViewId)
    {
        SharedPreferences sp;
        // Opened on every call because the AutoConnectBbmp and AutoConnectUq getters take it as a
        // second argument.
        SharedPreferences spWi2 = getSharedPreferences(AutoConnectWi2.PREFERENCE_NAME, Context.MODE_PRIVATE);

        switch (settingsViewId)
        {
        // A service counts as filled only when its getters return non-null for both ID and
        // password; what makes a getter return null is decided in that service's class.
        case R.id.ac_view_docomo_settings:
            sp = getSharedPreferences(AutoConnectDocomo.PREFERENCE_NAME, Context.MODE_PRIVATE);
            return AutoConnectDocomo.getPreferenceValue_auth_id(sp) != null && AutoConnectDocomo.getPreferenceValue_auth_pass(sp) != null;
        case R.id.ac_view_wi2_settings:
            return AutoConnectWi2.getPreferenceValue_auth_id(spWi2) != null && AutoConnectWi2.getPreferenceValue_auth_pass(spWi2) != null;
        case R.id.ac_view_bbmp_settings:
            sp = getSharedPreferences(AutoConnectBbmp.PREFERENCE_NAME, Context.MODE_PRIVATE);
            // AutoConnectBbmp and AutoConnectUq also receive the AutoConnectWi2 preferences. In
            // the test, AutoConnectBbmp shows filled when only an "isp" value is stored in its own
            // file but a full AutoConnectWi2 login exists.
            return AutoConnectBbmp.getPreferenceValue_auth_id(sp, spWi2) != null && AutoConnectBbmp.getPreferenceValue_auth_pass(sp, spWi2) != null;
        case R.id.ac_view_uq_settings:
            sp = getSharedPreferences(AutoConnectUq.PREFERENCE_NAME, Context.MODE_PRIVATE);
            return AutoConnectUq.getPreferenceValue_auth_id(sp, spWi2) != null && AutoConnectUq.getPreferenceValue_auth_pass(sp, spWi2) != null;
        case R.id.ac_view_7spot_settings:
            sp = getSharedPreferences(AutoConnect7spot.PREFERENCE_NAME, Context.MODE_PRIVATE);
            // Either of two complete pairs is enough. Example: only the second pair stored, so the
            // first test is false, the second true, and the row shows filled.
            return (AutoConnect7spot.getPreferenceValue_auth_id_7spot(sp) != null && AutoConnect7spot.getPreferenceValue_auth_pass_7spot(sp) != null)
                    || (AutoConnect7spot.getPreferenceValue_auth_id_7ns(sp) != null && AutoConnect7spot.getPreferenceValue_auth_pass_7ns(sp) != null);
        case R.id.ac_view_lawson_settings:
            sp = getSharedPreferences(AutoConnectLawson.PREFERENCE_NAME, Context.MODE_PRIVATE);
            // This service, and AutoConnectJCFW below, need a non-null ID only; no password is
            // checked.
            return AutoConnectLawson.getPreferenceValue_auth_id(sp) != null;
        case R.id.ac_view_famima_settings:
            sp = getSharedPreferences(AutoConnectFamima.PREFERENCE_NAME, Context.MODE_PRIVATE);
            return AutoConnectFamima.getPreferenceValue_auth_id(sp) != null && AutoConnectFamima.getPreferenceValue_auth_pass(sp) != null;
        case R.id.ac_view_jcfw_settings:
            sp = getSharedPreferences(AutoConnectJCFW.PREFERENCE_NAME, Context.MODE_PRIVATE);
            return AutoConnectJCFW.getPreferenceValue_auth_id(sp) != null;
        case R.id.ac_view_starbucks_settings:
            sp = getSharedPreferences(AutoConnectStarbucks.PREFERENCE_NAME, Context.MODE_PRIVATE);
            return AutoConnectStarbucks.getPreferenceValue_auth_id(sp) != null && AutoConnectStarbucks.getPreferenceValue_auth_pass(sp) != null;
        case R.id.ac_view_ntteast_settings:
            sp = getSharedPreferences(AutoConnectNttEast.PREFERENCE_NAME, Context.MODE_PRIVATE);
            return AutoConnectNttEast.getPreferenceValue_auth_id(sp) != null && AutoConnectNttEast.getPreferenceValue_auth_pass(sp) != null;
        }
        // Reached for any id without a case, so a settings row added to SETTINGS_ROW_IDS without a
        // case here always shows not filled.
        return false;
    }

    /**
     * SSID行
     */
    private static class SsidRow
    {
        /**
         * viewId is the clickable row matched in onClickItem; valueId is the TextView that shows
         * the flag state.
         */
        final int viewId;
        final int valueId;
        /** The key SwitcherService reads (PREFERENCE_KEY_AC_*) */
        final String key;
        final String ssid;
        /**
         * applyTextId is shown while the flag is off, removeTextId while it is on.
         */
        final int applyTextId;
        final int removeTextId;
        /** The texts are formats that take the SSID */
        final boolean textTakesSsid;

        SsidRow(int viewId, int valueId, String key, String ssid, int applyTextId, int removeTextId, boolean textTakesSsid)
        {
            this.viewId = viewId;
            this.valueId = valueId;
            this.key = key;
            this.ssid = ssid;
            this.applyTextId = applyTextId;
            this.removeTextId = removeTextId;
            this.textTakesSsid = textTakesSsid;
        }
    }

    /**
     * アクティビティハンドラ
     */
    private static class AutoConnectActivityHandler extends Handler
    {
        /** A weak reference, so queued messages do not keep a destroyed activity alive. */
        private final WeakReference<AutoConnectActivity> mActivityReference;

        public AutoConnectActivityHandler(AutoConnectActivity activity)
        {
            mActivityReference = new WeakReference<AutoConnectActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Returns null once the activity has been collected, and the message is then dropped,
            // such as a redraw still queued after the activity was destroyed.
            AutoConnectActivity activity = mActivityReference.get();

            if (activity != null)
            {
                activity.handleMessage(msg);
            }
        }
    }
}
