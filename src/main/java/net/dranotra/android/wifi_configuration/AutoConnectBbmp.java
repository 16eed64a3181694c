/*
 * Shows a settings screen stored in "ac_bbmp" where the user picks VALUE_BBMP or VALUE_WI2 as ISP
 * and, for the first, enters an ID and password, and provides static getters returning the
 * credentials to use. With VALUE_BBMP the getters read this screen's own fields; with VALUE_WI2
 * they read ID and password through AutoConnectWi2 from a second SharedPreferences the caller
 * passes in, appending "@wi2" to an ID that lacks such a suffix. onCreate wires one listener to
 * the three preferences and seeds each summary from stored values; selecting the ISP enables the
 * BBMP fields only for VALUE_BBMP.
 */
package net.dranotra.android.wifi_configuration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoConnectBbmp extends PreferenceActivity {

    // Activity関連
    private static final int MENU_ID_BROWSE_MYPAGE = 0;

    // SharedPreferences情報
    protected static final String PREFERENCE_NAME = "ac_bbmp";
    private static final String KEY_ISP = "isp";
    private static final String KEY_BBMP_ID = "bbmp_id";
    private static final String KEY_BBMP_PASS = "bbmp_pass";

    /**
     * DEFAULT_ISP equals VALUE_BBMP, so with no stored ISP the BBMP fields are enabled and the
     * getters use them.
     */
    private static final String DEFAULT_ISP = "bbmp";
    private static final String VALUE_BBMP = "bbmp";    // 接続先となるISPのID
    private static final String VALUE_WI2 = "wi2";

    private static final String DEFAULT_BBMP_ID = "";
    private static final String DEFAULT_BBMP_PASS = "";
    private static final String PATTERN_BBMP_ID = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~\\-@]+$";
    private static final String DEFAULT_WI2_ID = "";
    private static final String DEFAULT_WI2_PASS = "";
    private static final String PATTERN_WI2_ID = ".+\\@\\w+$";
    /**
     * Applied with String.format when PATTERN_WI2_ID does not match, so "taro" becomes "taro@wi2".
     */
    private static final String FORMAT_WI2_ID = "%1$s@wi2";

    /**
     * Filled in onCreate; the pass array is read by index, [0] for an empty password and [1]
     * otherwise, so it needs at least two entries.
     */
    private String SUMMARY_BBMP_ID;
    private String[] SUMMARY_BBMP_PASS;

    // マイページ関連
    private static final String URL_MYPAGE = "http://tm.softbank.jp/wlan/process.html";


    public AutoConnectBbmp() {
        // 何もしない
    }

    /**
     * The preferences name is set before the xml is inflated so the fields bind to "ac_bbmp", and
     * findPreference is only called after inflation.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // PreferenceManagerの初期設定
        getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);

        // preferences xmlからlayoutを設定する
        addPreferencesFromResource(R.xml.ac_bbmp);
        // resource
        Resources res = getResources();

        // Title設定
        String title = String.format(
                res.getString(R.string.preference_auto_connect_title_fmt),
                res.getString(R.string.common_service_name_bbmp));
        setTitle(title);

        // Summary初期設定
        SUMMARY_BBMP_ID = res.getString(R.string.preference_auto_connect_simple_id_summary);
        SUMMARY_BBMP_PASS = res.getStringArray(R.array.preference_pass_summary);

        // 各Preferenceを設定
        ListPreference prefISP = (ListPreference) findPreference(KEY_ISP);
        prefISP.setOnPreferenceChangeListener(preferenceChangeListener);
        // Passing null makes each setter read the stored value; setSummary_isp also sets the
        // enabled state of the BBMP fields, which already exist at this point.
        setSummary_isp(prefISP, null);

        EditTextPreference prefBbmpID = (EditTextPreference) findPreference(KEY_BBMP_ID);
        prefBbmpID.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_bbmp_id(prefBbmpID, null);
        EditTextPreference prefBbmpPass = (EditTextPreference) findPreference(KEY_BBMP_PASS);
        prefBbmpPass.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_bbmp_pass(prefBbmpPass, null);

        // 呼び出し元に結果を返す
        Intent intent = getIntent();
        // Reports RESULT_OK with the starting intent as soon as the activity is created, whatever
        // the user does next.
        setResult(RESULT_OK, intent);
    }

    /**
     * For MENU_ID_BROWSE_MYPAGE builds a dialog whose positive button opens URL_MYPAGE with
     * ACTION_VIEW; other ids keep the superclass result.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);

        switch (id) {

             // マイページ表示
            case MENU_ID_BROWSE_MYPAGE:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_menu_manage)
                        .setTitle(R.string.dialog_ac_title_mypage_bbmp)
                        .setMessage(R.string.dialog_ac_text_mypage_bbmp)
                        .setPositiveButton(R.string.dialog_ac_choice_browser,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Uri uri = Uri.parse(URL_MYPAGE);
                                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(i);
                                    }
                                })
                        .setNegativeButton(R.string.dialog_ac_choice_cancel, null)
                        .create();
                break;

         }
        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id equals the dialog id, so the selection handler passes it straight to
        // showDialog.
        menu.add(0, MENU_ID_BROWSE_MYPAGE, 0, R.string.activity_ac_menu_mypage_bbmp).setIcon(android.R.drawable.ic_menu_search);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch(item.getItemId()) {
            // マイページ表示
            case MENU_ID_BROWSE_MYPAGE:
                showDialog(MENU_ID_BROWSE_MYPAGE);
                result = true;
                break;
        }

        return result;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /*
     * すべてのPreferenceの値を取得
     */
    private static String getPreferenceValue(String key, SharedPreferences sp, String newValue, String defValue) {
        // A non-null newValue wins because a change listener runs before the value is saved;
        // otherwise the stored string or defValue is returned.
        String retVal = newValue;
        if (retVal == null)
            retVal = sp.getString(key, defValue);
        return retVal;
    }

    private static String getPreferenceValue_isp(SharedPreferences sp) {
        return getPreferenceValue(KEY_ISP, sp, null, DEFAULT_ISP);
    }

    private static String getPreferenceValue_bbmp_id(SharedPreferences sp) {
        return getPreferenceValue(KEY_BBMP_ID, sp, null, DEFAULT_BBMP_ID);
    }

    private static String getPreferenceValue_bbmp_pass(SharedPreferences sp) {
        return getPreferenceValue(KEY_BBMP_PASS, sp, null, DEFAULT_BBMP_PASS);
    }

    //////////////////////////////////////////////////////////////////////////
    protected static String getPreferenceValue_auth_id(SharedPreferences sp_bbmp, SharedPreferences sp_wi2) {
        // The ISP choice always comes from sp_bbmp; sp_wi2 is read only for VALUE_WI2, and that ID
        // is trimmed and suffixed but not checked against PATTERN_BBMP_ID, while a BBMP ID must
        // pass it after trimming; any other ISP gives null.
        String retVal = null;
        String isp = getPreferenceValue_isp(sp_bbmp);
        if (isp.equals(VALUE_BBMP)) {
            String bbmp_id = getPreferenceValue_bbmp_id(sp_bbmp);
            if ((!bbmp_id.equals(DEFAULT_BBMP_ID)) && isValueValid_bbmp_id(bbmp_id.trim()))
                retVal = bbmp_id.trim();
        }
        else if (isp.equals(VALUE_WI2)) {
            String wi2_id = AutoConnectWi2.getPreferenceValue_wi2_id(sp_wi2);
            if (!wi2_id.equals(DEFAULT_WI2_ID)) {
                wi2_id = wi2_id.trim();
                Pattern pattern = Pattern.compile(PATTERN_WI2_ID);
                retVal = pattern.matcher(wi2_id).matches() ? wi2_id : String.format(FORMAT_WI2_ID, wi2_id);
            }
        }
        return retVal;
    }

    protected static String getPreferenceValue_auth_pass(SharedPreferences sp_bbmp, SharedPreferences sp_wi2) {
        // Passwords are returned untrimmed; an empty one, from either source, or an unknown ISP
        // gives null.
        String retVal = null;
        String isp = getPreferenceValue_isp(sp_bbmp);
        if (isp.equals(VALUE_BBMP)) {
            retVal = getPreferenceValue_bbmp_pass(sp_bbmp);
            if (retVal.equals(DEFAULT_BBMP_PASS))
                retVal = null;
        }
        else if (isp.equals(VALUE_WI2)) {
            String wi2_pass = AutoConnectWi2.getPreferenceValue_wi2_pass(sp_wi2);
            if (!wi2_pass.equals(DEFAULT_WI2_PASS))
                retVal = wi2_pass;
        }
        return retVal;
    }
    //////////////////////////////////////////////////////////////////////////

    /*
     * ISPの値から表示名を取得
     */
    private static String getISPString(Resources res, String value) {
        // リソース
        final String[] KEYS = res.getStringArray(R.array.entries_preference_bbmp_isp);
        // Parallel arrays: a match at VALUES[i] returns KEYS[i], and an unmatched value yields a
        // null summary.
        final String[] VALUES = res.getStringArray(R.array.entryvalues_preference_bbmp_isp);

        String retVal = null;
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].equals(value)) {
                retVal = KEYS[i];
                break;
            }
        }
        return retVal;
    }

    /*
     * 各値をチェック
     */
    private static boolean isValueValid_bbmp_id(String bbmp_id) {
        Pattern pattern = Pattern.compile(PATTERN_BBMP_ID);
        Matcher matcher = pattern.matcher(bbmp_id);
        return matcher.matches();
    }

    /*
     * 値の変更をリッスンするlistener
     */
    private android.preference.Preference.OnPreferenceChangeListener preferenceChangeListener
        = new android.preference.Preference.OnPreferenceChangeListener() {

        // 値が変更された場合の処理
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // One listener serves all three preferences; returning true stores even an invalid
            // value, and only the summary reflects the check.
            String key = preference.getKey();
            if (key.equals(KEY_ISP)) {
                setSummary_isp(preference, newValue);
            }
            else if (key.equals(KEY_BBMP_ID)) {
                setSummary_bbmp_id(preference, newValue);
            }
            else if (key.equals(KEY_BBMP_PASS)) {
                setSummary_bbmp_pass(preference, newValue);
            }
            return true;
        }
    };

    /*
     * 各PreferenceのSummaryを設定
     */

    private void setSummary_isp(Preference preference, Object newValue) {
        String value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_ISP);
        preference.setSummary(getISPString(getResources(), value));

        // Only VALUE_BBMP enables the fields; with VALUE_WI2 both are disabled because the getters
        // then read sp_wi2 instead.
        boolean bBbmp = value.equals(VALUE_BBMP) ;

        EditTextPreference prefBbmpID = (EditTextPreference) findPreference(KEY_BBMP_ID);
        EditTextPreference prefBbmpPass = (EditTextPreference) findPreference(KEY_BBMP_PASS);

        prefBbmpID.setEnabled(bBbmp);
        prefBbmpPass.setEnabled(bBbmp);
    }

    private void setSummary_bbmp_id(Preference preference, Object newValue) {
        String bbmp_id = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_BBMP_ID);
        // Shows the trimmed ID when valid, otherwise the hint SUMMARY_BBMP_ID.
        preference.setSummary((!bbmp_id.equals(DEFAULT_BBMP_ID) && isValueValid_bbmp_id(bbmp_id.trim())) ? bbmp_id.trim() : SUMMARY_BBMP_ID);
    }

    private void setSummary_bbmp_pass(Preference preference, Object newValue) {
        String bbmp_pass = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_BBMP_PASS);
        // The password is never displayed; emptiness alone picks index 0 or 1.
        preference.setSummary(bbmp_pass.equals(DEFAULT_BBMP_PASS) ? SUMMARY_BBMP_PASS[0] : SUMMARY_BBMP_PASS[1]);
    }

}
