/*
 * Same flow as the other auto-connect screen, for a service whose ID is e-mail shaped: the user
 * picks an ISP in the SharedPreferences file named by PREFERENCE_NAME, and the ID and password
 * entries are enabled only for this screen's own ISP value. onCreate binds one change listener to
 * the three preferences and fills each summary once from stored values by passing null; later
 * edits pass the pending value through the same setSummary_ methods. The static auth getters read
 * the same file and return null unless the ISP matches and the stored ID or password is usable. A
 * menu item shows a dialog that can open a fixed page in a browser.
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

public class AutoConnectStarbucks extends PreferenceActivity {
	private static final String KEY_ISP = "isp";
	private static final String KEY_STARBUCKS_ID = "starbucks_id";
	private static final String KEY_STARBUCKS_PASS = "starbucks_pass";
	private static final String VALUE_STARBUCKS = "starbucks";
	private static final String DEFAULT_ISP = VALUE_STARBUCKS;
	private static final String DEFAULT_STARBUCKS_ID = "";
	private static final String DEFAULT_STARBUCKS_PASS = "";

	/**
	 * Whole-string match of a local part of letters, digits and the listed punctuation, then "@",
	 * then word characters, hyphens or dots; no dot is required after "@".
	 */
	private static final String PATTERN_STARBUCKS_ID = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~\\-]+\\@[\\w\\-\\.]+$";
	protected static final String PREFERENCE_NAME = "ac_starbucks";
	private String SUMMARY_STARBUCKS_ID;
	/**
	 * Index 0 serves an unset password and index 1 a set one, so the array needs two or more
	 * entries.
	 */
	private String SUMMARY_STARBUCKS_PASS[];

	// Menu key
	private static final int MENU_ID_BROWSE_MYPAGE = 0;

	// dialog
	private static final String URL_MYPAGE = "http://starbucks.wi2.co.jp/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// preferenceファイル名を指定
		getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
		// 設定画面のリソースIDを指定
		addPreferencesFromResource(R.xml.ac_starbucks);

		// Preferences are inflated and the preference file name is set before this point, so every
		// findPreference call below, including those in setSummary_isp, resolves.
		Resources res = getResources();

		// set title
		setTitle(String.format(res
				.getString(R.string.preference_auto_connect_title_fmt), res
				.getString(R.string.common_service_name_starbucks)));

		// get summary strings
		SUMMARY_STARBUCKS_ID = res.getString(
				R.string.preference_auto_connect_starbucks_id_summary);
		SUMMARY_STARBUCKS_PASS = res
				.getStringArray(R.array.preference_pass_summary);

		// get preferences
		ListPreference prefISP = (ListPreference) findPreference(KEY_ISP);
		// The listener is attached before the first summary pass; that pass passes null so stored
		// values are read.
		prefISP.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_isp(prefISP, null);

		EditTextPreference prefStarbucksID = (EditTextPreference) findPreference(KEY_STARBUCKS_ID);
		prefStarbucksID.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_starbucks_id(prefStarbucksID, null);

		EditTextPreference prefStarbucksPass = (EditTextPreference) findPreference(KEY_STARBUCKS_PASS);
		prefStarbucksPass
				.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_starbucks_pass(prefStarbucksPass, null);

		// always return RESULT_OK
		setResult(RESULT_OK, getIntent());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The base result stands for unknown ids; the managed dialog is built once and then reused
		// by showDialog.
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
		case MENU_ID_BROWSE_MYPAGE:
			dialog = new AlertDialog.Builder(AutoConnectStarbucks.this).setIcon(
					android.R.drawable.ic_menu_manage).setTitle(
					R.string.dialog_ac_title_mypage_starbucks).setMessage(
					R.string.dialog_ac_text_mypage_starbucks).setPositiveButton(
					R.string.dialog_ac_choice_browser,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Any app that handles ACTION_VIEW for this URI may open it.
							Uri uriUrl = Uri.parse(URL_MYPAGE);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									uriUrl);
							AutoConnectStarbucks.this.startActivity(intent);
						}
					}).setNegativeButton(R.string.dialog_ac_choice_cancel,
					null).create();
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ID_BROWSE_MYPAGE, 0,
				R.string.activity_ac_menu_mypage_starbucks).setIcon(
				android.R.drawable.ic_menu_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for other items leaves them to the framework.
		boolean bResult = false;

		switch (item.getItemId()) {
		case MENU_ID_BROWSE_MYPAGE:
			showDialog(MENU_ID_BROWSE_MYPAGE);

			bResult = true;
			break;
		}

		return bResult;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * @param value
	 *            valueがnull以外の時は、それを返す
	 */
	private static String getPreferenceValue(String strPref,
			SharedPreferences sp, String value, String strDefault) {
		// A pending value from the listener takes priority; null falls back to the stored value or
		// strDefault.
		String strValue = value;
		if (strValue == null) {
			strValue = sp.getString(strPref, strDefault);
		}

		return strValue;
	}

	private static String getPreferenceValue_isp(SharedPreferences sp) {
		return getPreferenceValue(KEY_ISP, sp, null, DEFAULT_ISP);
	}

	private static String getPreferenceValue_starbucks_id(SharedPreferences sp) {
		return getPreferenceValue(KEY_STARBUCKS_ID, sp, null,
				DEFAULT_STARBUCKS_ID);
	}

	private static String getPreferenceValue_starbucks_pass(SharedPreferences sp) {
		return getPreferenceValue(KEY_STARBUCKS_PASS, sp, null,
				DEFAULT_STARBUCKS_PASS);
	}

	/**
	 * The trimmed ID is returned only if the ISP is this service, the stored ID is not the default
	 * and the trimmed text matches PATTERN_STARBUCKS_ID; any other case gives null.
	 */
	protected static String getPreferenceValue_auth_id(SharedPreferences sp) {
		String strAuthID = null;
		if (getPreferenceValue_isp(sp).equals(VALUE_STARBUCKS)) {
			String strStarbucksID = getPreferenceValue_starbucks_id(sp);
			if (!strStarbucksID.equals(DEFAULT_STARBUCKS_ID)
					&& isValueValid_starbucks_id(strStarbucksID.trim())) {
				strAuthID = strStarbucksID.trim();
			}
		}

		return strAuthID;
	}

	/**
	 * Unlike the ID, the password is returned without trimming, and only when it differs from its
	 * default.
	 */
	protected static String getPreferenceValue_auth_pass(SharedPreferences sp) {
		String strAuthPass = null;
		if (getPreferenceValue_isp(sp).equals(VALUE_STARBUCKS)) {
			String strStarbucksPass = getPreferenceValue_starbucks_pass(sp);
			if (!strStarbucksPass.equals(DEFAULT_STARBUCKS_PASS)) {
				strAuthPass = strStarbucksPass;
			}
		}

		return strAuthPass;
	}

	/**
	 * Matches by index between the entry-value and entry arrays; a value not found returns null,
	 * leaving the summary null.
	 */
	private static String getISPString(Resources res, String strISP_VALUE) {
		String strISP_VALUE_RET = null;

		String[] strISP_KEYS = res
				.getStringArray(R.array.entries_preference_starbucks_isp);
		String[] strISP_VALUES = res
				.getStringArray(R.array.entryvalues_preference_starbucks_isp);

		for (int i = 0; i < strISP_VALUES.length; i++) {
			if (strISP_VALUES[i].equals(strISP_VALUE)) {
				strISP_VALUE_RET = strISP_KEYS[i];
				break;
			}
		}

		return strISP_VALUE_RET;
	}

	private static boolean isValueValid_starbucks_id(String strStarbucksID) {
		// The pattern is compiled on every call; callers trim first because matches() needs the
		// whole input to fit.
		Pattern pattern = Pattern.compile(PATTERN_STARBUCKS_ID);
		Matcher matcher = pattern.matcher(strStarbucksID);

		return matcher.matches();
	}

	private void setSummary_isp(Preference pref, Object objNewValue) {
		String strISP_VALUE = getPreferenceValue(pref.getKey(), pref
				.getSharedPreferences(), (String) objNewValue, VALUE_STARBUCKS);
		pref.setSummary(getISPString(getResources(), strISP_VALUE));

		// starbucksを選択した時のみ有効にし、その他を選んだ場合は無効にする
		boolean bStarbucks = strISP_VALUE.equals(VALUE_STARBUCKS);
		EditTextPreference prefStarbucksID = (EditTextPreference) findPreference(KEY_STARBUCKS_ID);
		EditTextPreference prefStarbucksPass = (EditTextPreference) findPreference(KEY_STARBUCKS_PASS);
		prefStarbucksID.setEnabled(bStarbucks);
		prefStarbucksPass.setEnabled(bStarbucks);
	}

	private void setSummary_starbucks_id(Preference pref, Object objNewValue) {
		String strStarbucksID = getPreferenceValue(pref.getKey(), pref
				.getSharedPreferences(), (String) objNewValue,
				DEFAULT_STARBUCKS_ID);
		// An invalid ID is still saved, but the summary then shows the hint text instead of the
		// value.
		pref.setSummary(strStarbucksID.equals(DEFAULT_STARBUCKS_ID)
				|| !isValueValid_starbucks_id(strStarbucksID.trim()) ? SUMMARY_STARBUCKS_ID
				: strStarbucksID.trim());
	}

	private void setSummary_starbucks_pass(Preference pref, Object objNewValue) {
		String strStarbucksPass = getPreferenceValue(pref.getKey(), pref
				.getSharedPreferences(), (String) objNewValue,
				DEFAULT_STARBUCKS_PASS);
		// Only whether a password is set is shown, never the password itself.
		pref.setSummary(strStarbucksPass.equals(DEFAULT_STARBUCKS_PASS) ? SUMMARY_STARBUCKS_PASS[0]
				: SUMMARY_STARBUCKS_PASS[1]);
	}

	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		// Called before the change is saved; returning true accepts every new value.
		public boolean onPreferenceChange(Preference pref, Object objNewValue) {
			String strKey = pref.getKey();

			if (strKey.equals(KEY_ISP)) {
				setSummary_isp(pref, objNewValue);
			} else if (strKey.equals(KEY_STARBUCKS_ID)) {
				setSummary_starbucks_id(pref, objNewValue);
			} else if (strKey.equals(KEY_STARBUCKS_PASS)) {
				setSummary_starbucks_pass(pref, objNewValue);
			}

			return true;
		}
	};
}
