/*
 * Shows a settings screen stored in the "ac_7spot" preference file where the user picks one of two
 * ISP values and enters an ID and password for each, and provides static getters that read back
 * the credentials of the chosen ISP. onCreate binds every preference to one shared change listener
 * and calls its setSummary method once with a null value, so summaries start from stored values;
 * later edits pass the new value through the same methods. Choosing the ISP enables only that
 * ISP's ID and password fields. The protected auth getters return null unless the selected ISP
 * matches and the stored value is non-empty and, for IDs, valid.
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

/**
 * Extends the platform PreferenceActivity, so the framework persists edited values itself; this
 * class only keeps summaries, enabled state and validation in step with them.
 */
public class AutoConnect7spot extends PreferenceActivity {

    // Activity関連
    private static final int MENU_ID_BROWSE_MYPAGE = 0;

    // SharedPreferences情報
    protected static final String PREFERENCE_NAME = "ac_7spot";
    /**
     * findPreference looks preferences up by these strings, so they must equal the keys declared
     * in R.xml.ac_7spot.
     */
    private static final String KEY_ISP = "isp";
    private static final String KEY_7SPOT_ID = "7spot_id";
    private static final String KEY_7SPOT_PASS = "7spot_pass";
    private static final String KEY_7NS_ID = "7ns_id";
    private static final String KEY_7NS_PASS = "7ns_pass";

    /**
     * DEFAULT_ISP equals VALUE_7SPOT, so with no stored ISP the 7SPOT fields are treated as active
     * and the 7NS fields as disabled.
     */
    private static final String DEFAULT_ISP = "7spot";
    private static final String VALUE_7SPOT = "7spot";
    private static final String VALUE_7NS = "7ns";
    /**
     * Empty defaults double as the "not set" marker: the auth getters and summary setters test for
     * "" to decide a value is missing.
     */
    private static final String DEFAULT_7SPOT_ID = "";
    private static final String DEFAULT_7SPOT_PASS = "";
    private static final String DEFAULT_7NS_ID = "";
    private static final String DEFAULT_7NS_PASS = "";

    private static final String PATTERN_7SPOT_ID = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~\\-]+\\@[\\w\\-\\.]+$";
    private static final String PATTERN_7NS_ID = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~\\-@]+$";

    /**
     * Fallback summary texts filled in onCreate; the pass arrays are read by index, [0] for an
     * empty password and [1] for a set one, so the resource array needs at least two entries.
     */
    private String SUMMARY_7SPOT_ID;
    private String[] SUMMARY_7SPOT_PASS;
    private String SUMMARY_7NS_ID;
    private String[] SUMMARY_7NS_PASS;

    // マイページ関連
    private static final String URL_MYPAGE = "http://webapp.7spot.jp/about.html";


    public AutoConnect7spot() {
        // 何もしない
    }

    /**
     * The shared preferences name is set before addPreferencesFromResource so the inflated
     * preferences read and write "ac_7spot", and the xml is added before any findPreference call
     * so the lookups find the preferences.
     */
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // PreferenceManagerの初期設定
        getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);

        // preferences xmlからlayoutを設定する
        addPreferencesFromResource(R.xml.ac_7spot);
        // resource
        Resources res = getResources();

        // Title設定
        String title = String.format(
                res.getString(R.string.preference_auto_connect_title_fmt),
                res.getString(R.string.common_service_name_7spot));
        setTitle(title);

        // Summary初期設定
        SUMMARY_7SPOT_ID = res.getString(R.string.preference_auto_connect_7spot_7spot_id_summary);
        // Both password summaries come from the same array resource, so they show identical texts.
        SUMMARY_7SPOT_PASS = res.getStringArray(R.array.preference_pass_summary);
        SUMMARY_7NS_ID = res.getString(R.string.preference_auto_connect_7spot_7ns_id_summary);
        SUMMARY_7NS_PASS = res.getStringArray(R.array.preference_pass_summary);

        // 各Preferenceを設定
        ListPreference prefISP = (ListPreference) findPreference(KEY_ISP);
        prefISP.setOnPreferenceChangeListener(preferenceChangeListener);
        // setSummary_isp runs before the other summaries and itself looks up the four credential
        // fields, which already exist after addPreferencesFromResource; passing null makes each
        // setter read the stored value instead of a new one.
        setSummary_isp(prefISP, null);

        EditTextPreference pref7spotID = (EditTextPreference) findPreference(KEY_7SPOT_ID);
        pref7spotID.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_7spot_id(pref7spotID, null);

        EditTextPreference pref7spotPass = (EditTextPreference) findPreference(KEY_7SPOT_PASS);
        pref7spotPass.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_7spot_pass(pref7spotPass, null);

        EditTextPreference pref7nsID = (EditTextPreference) findPreference(KEY_7NS_ID);
        pref7nsID.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_7ns_id(pref7nsID, null);

        EditTextPreference pref7nsPass = (EditTextPreference) findPreference(KEY_7NS_PASS);
        pref7nsPass.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_7ns_pass(pref7nsPass, null);

        // 呼び出し元に結果を返す
        Intent intent = getIntent();
        // Reports RESULT_OK with the starting intent as soon as the activity is created, so the
        // caller gets OK however the screen is left.
        setResult(RESULT_OK, intent);

    }

    /**
     * Managed dialog hook reached through showDialog; for MENU_ID_BROWSE_MYPAGE it builds a
     * confirmation whose positive button opens URL_MYPAGE with ACTION_VIEW, and any other id keeps
     * whatever the superclass returned.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);

        switch (id) {

             // マイページ表示
            case MENU_ID_BROWSE_MYPAGE:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_menu_manage)
                        .setTitle(R.string.dialog_ac_title_mypage_7spot)
                        .setMessage(R.string.dialog_ac_text_mypage_7spot)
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
        // The item id equals the dialog id, so onOptionsItemSelected can hand the same constant to
        // showDialog.
        menu.add(0, MENU_ID_BROWSE_MYPAGE, 0, R.string.activity_ac_menu_mypage_7spot).setIcon(android.R.drawable.ic_menu_search);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Unknown item ids leave result false so the platform handles them.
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
        // A non-null newValue wins because an OnPreferenceChangeListener runs before the new value
        // is saved, so the store still holds the old one; with null it falls back to the stored
        // string or defValue.
        String stringValue = newValue;
        if (newValue == null)
            stringValue = sp.getString(key, defValue);
        return stringValue;
    }

    private static String getPreferenceValue_isp(SharedPreferences sp) {
        return getPreferenceValue(KEY_ISP, sp, null, DEFAULT_ISP);
    }

    private static String getPreferenceValue_7spot_id(SharedPreferences sp) {
        return getPreferenceValue(KEY_7SPOT_ID, sp, null, DEFAULT_7SPOT_ID);
    }

    private static String getPreferenceValue_7spot_pass(SharedPreferences sp) {
        return getPreferenceValue(KEY_7SPOT_PASS, sp, null, DEFAULT_7SPOT_PASS);
    }

    private static String getPreferenceValue_7ns_id(SharedPreferences sp) {
        return getPreferenceValue(KEY_7NS_ID, sp, null, DEFAULT_7NS_ID);
    }

    private static String getPreferenceValue_7ns_pass(SharedPreferences sp) {
        return getPreferenceValue(KEY_7NS_PASS, sp, null, DEFAULT_7NS_PASS);
    }

    //////////////////////////////////////////////////////////////////////////
    protected static String getPreferenceValue_auth_id_7spot(SharedPreferences sp) {
        String retVal = null;
        String isp = getPreferenceValue_isp(sp);
        if (isp.equals(VALUE_7SPOT)) {
            String _7spot_id = getPreferenceValue_7spot_id(sp);
            if (!_7spot_id.equals("") && isValueValid_7spot_id(_7spot_id.trim()))
                retVal = _7spot_id.trim();
        }
        return retVal;
    }

    protected static String getPreferenceValue_auth_id_7ns(SharedPreferences sp) {
        // 7NS counterpart using PATTERN_7NS_ID, so an ID such as "abc" without @ is accepted here.
        String retVal = null;
        String isp = getPreferenceValue_isp(sp);
        if (isp.equals(VALUE_7NS)) {
            String _7ns_id = getPreferenceValue_7ns_id(sp);
            if (!_7ns_id.equals("") && isValueValid_7ns_id(_7ns_id.trim()))
                retVal = _7ns_id.trim();
        }
        return retVal;
    }

    protected static String getPreferenceValue_auth_pass_7spot(SharedPreferences sp) {
        // The password is returned untrimmed; an empty stored password or a different selected ISP
        // gives null.
        String retVal = null;
        String isp = getPreferenceValue_isp(sp);
        if (isp.equals(VALUE_7SPOT)) {
            retVal = getPreferenceValue_7spot_pass(sp);
            if (retVal.equals(""))
                retVal = null;
        }
        return retVal;
    }

    protected static String getPreferenceValue_auth_pass_7ns(SharedPreferences sp) {
        // Same rules as the 7SPOT password, gated on VALUE_7NS.
        String retVal = null;
        String isp = getPreferenceValue_isp(sp);
        if (isp.equals(VALUE_7NS)) {
            retVal = getPreferenceValue_7ns_pass(sp);
            if (retVal.equals(""))
                retVal = null;
        }
        return retVal;
    }
    //////////////////////////////////////////////////////////////////////////

    /*
     * ISPの値から表示名を取得
     */
    private static String getISPString(Resources res, String value) {
        // リソース
        final String[] KEYS = res.getStringArray(R.array.entries_preference_7spot_isp);
        // KEYS holds display texts and VALUES the stored values as parallel arrays, so a match at
        // VALUES[i] returns KEYS[i]; a value found nowhere yields null, which then becomes the
        // summary.
        final String[] VALUES = res.getStringArray(R.array.entryvalues_preference_7spot_isp);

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
    private static boolean isValueValid_7spot_id(String _7spot_id) {
        Pattern pattern = Pattern.compile(PATTERN_7SPOT_ID);
        Matcher matcher = pattern.matcher(_7spot_id);
        return matcher.matches();
    }

    private static boolean isValueValid_7ns_id(String _7ns_id) {
        Pattern pattern = Pattern.compile(PATTERN_7NS_ID);
        Matcher matcher = pattern.matcher(_7ns_id);
        return matcher.matches();
    }

    /*
     * 値の変更をリッスンするlistener
     */
    private android.preference.Preference.OnPreferenceChangeListener preferenceChangeListener
        = new android.preference.Preference.OnPreferenceChangeListener() {

        // 値が変更された場合の処理
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Dispatches on the key so one listener serves all five preferences; returning true
            // lets the framework store the value even when it fails validation, and only the
            // summary then shows the fallback text.
            String key = preference.getKey();
            if (key.equals(KEY_ISP)) {
                setSummary_isp(preference, newValue);
            }
            else if (key.equals(KEY_7SPOT_ID)) {
                setSummary_7spot_id(preference, newValue);
            }
            else if (key.equals(KEY_7SPOT_PASS)) {
                setSummary_7spot_pass(preference, newValue);
            }
            else if (key.equals(KEY_7NS_ID)) {
                setSummary_7ns_id(preference, newValue);
            }
            else if (key.equals(KEY_7NS_PASS)) {
                setSummary_7ns_pass(preference, newValue);
            }
            return true;
        }
    };

    /*
     * 各PreferenceのSummaryを設定
     */

    private void setSummary_isp(Preference preference, Object newValue) {
        // The cast holds because ListPreference and EditTextPreference both deliver their new
        // value as a String.
        String value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_ISP);
        preference.setSummary(getISPString(getResources(), value));

        // Both flags are false for a value other than the two known ones, which disables all four
        // credential fields.
        boolean b7spot = value.equals(VALUE_7SPOT) ;
        boolean b7ns = value.equals(VALUE_7NS) ;

        EditTextPreference pref7spotID = (EditTextPreference) findPreference(KEY_7SPOT_ID);
        EditTextPreference pref7spotPass = (EditTextPreference) findPreference(KEY_7SPOT_PASS);
        EditTextPreference pref7nsID = (EditTextPreference) findPreference(KEY_7NS_ID);
        EditTextPreference pref7nsPass = (EditTextPreference) findPreference(KEY_7NS_PASS);

        pref7spotID.setEnabled(b7spot);
        pref7spotPass.setEnabled(b7spot);
        pref7nsID.setEnabled(b7ns);
        pref7nsPass.setEnabled(b7ns);
    }

    private void setSummary_7spot_id(Preference preference, Object newValue) {
        String _7spot_id = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_7SPOT_ID);
        // The trimmed ID is shown only when valid, otherwise the hint SUMMARY_7SPOT_ID, so an
        // invalid entry is visible in the list.
        preference.setSummary(
                (!_7spot_id.equals("") && isValueValid_7spot_id(_7spot_id.trim())) ? _7spot_id.trim() : SUMMARY_7SPOT_ID);
    }

    private void setSummary_7spot_pass(Preference preference, Object newValue) {
        String _7spot_pass = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_7SPOT_PASS);
        // The password itself is never shown; only whether it is empty picks index 0 or 1.
        preference.setSummary(_7spot_pass.equals("") ? SUMMARY_7SPOT_PASS[0] : SUMMARY_7SPOT_PASS[1]);
    }

    private void setSummary_7ns_id(Preference preference, Object newValue) {
        String _7ns_id = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_7NS_ID);
        preference.setSummary((!_7ns_id.equals("") && isValueValid_7ns_id(_7ns_id.trim())) ? _7ns_id.trim() : SUMMARY_7NS_ID);
    }

    private void setSummary_7ns_pass(Preference preference, Object newValue) {
        String _7ns_pass = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_7NS_PASS);
        preference.setSummary(_7ns_pass.equals("") ? SUMMARY_7NS_PASS[0] : SUMMARY_7NS_PASS[1]);
    }
}
