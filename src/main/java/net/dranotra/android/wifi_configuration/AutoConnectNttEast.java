/*
 * Lets the user pick an ISP and, only when that ISP is this screen's own service value, enter a
 * login ID and password, all kept in the SharedPreferences file named by PREFERENCE_NAME. onCreate
 * gives the three preferences one shared change listener, then calls each setSummary_ method with
 * a null new value so summaries come from stored data; later edits send the pending value through
 * the same methods. The static getPreferenceValue_auth_id and getPreferenceValue_auth_pass read
 * that file and return null unless the saved settings form a usable credential. A menu item opens
 * a dialog that can launch a browser on a fixed page.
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

public class AutoConnectNttEast extends PreferenceActivity {
	private static final String KEY_ISP = "isp";
	private static final String KEY_NTTEAST_ID = "ntteast_id";
	private static final String KEY_NTTEAST_PASS = "ntteast_pass";
	private static final String VALUE_NTTEAST = "ntteast";
	private static final String DEFAULT_ISP = VALUE_NTTEAST;
	private static final String DEFAULT_NTTEAST_ID = "@e-flets.jp";
	private static final String DEFAULT_NTTEAST_PASS = "";

	/**
	 * Needs one or more word characters or hyphens, then "@", then one of two fixed suffixes that
	 * differ only in their first letter; the default ID has nothing before "@", so it never
	 * matches.
	 */
	private static final String PATTERN_NTTEAST_ID = "^[\\w\\-]+\\@[ew]\\-flets\\.jp$";
	protected static final String PREFERENCE_NAME = "ac_ntteast";
	private String SUMMARY_NTTEAST_ID;
	/**
	 * Filled in onCreate; index 0 is shown for an unset password and index 1 for a set one, so the
	 * array needs at least two entries.
	 */
	private String SUMMARY_NTTEAST_PASS[];

	// Menu key
	private static final int MENU_ID_BROWSE_MYPAGE = 0;

	// dialog
	private static final String URL_MYPAGE = "https://flets.com/s/spot/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// preferenceファイル名を指定
		getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
		// 設定画面のリソースIDを指定
		addPreferencesFromResource(R.xml.ac_ntteast);

		// The XML is already inflated here, so findPreference, including the calls inside
		// setSummary_isp, finds all three entries.
		Resources res = getResources();

		// set title
		setTitle(String.format(res
				.getString(R.string.preference_auto_connect_title_fmt), res
				.getString(R.string.common_service_name_ntteast)));

		// get summary strings
		SUMMARY_NTTEAST_ID = res.getString(
				R.string.preference_auto_connect_ntteast_id_summary);
		SUMMARY_NTTEAST_PASS = res
				.getStringArray(R.array.preference_pass_summary);

		// get preferences
		ListPreference prefISP = (ListPreference) findPreference(KEY_ISP);
		prefISP.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_isp(prefISP, null);

		EditTextPreference prefNttEastID = (EditTextPreference) findPreference(KEY_NTTEAST_ID);
		prefNttEastID.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_ntteast_id(prefNttEastID, null);

		EditTextPreference prefNttEastPass = (EditTextPreference) findPreference(KEY_NTTEAST_PASS);
		prefNttEastPass.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_ntteast_pass(prefNttEastPass, null);

		// always return RESULT_OK
		setResult(RESULT_OK, getIntent());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only MENU_ID_BROWSE_MYPAGE is built here; showDialog creates a managed dialog once and
		// reuses it on later calls.
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
		case MENU_ID_BROWSE_MYPAGE:
			dialog = new AlertDialog.Builder(AutoConnectNttEast.this).setIcon(
					android.R.drawable.ic_menu_manage).setTitle(
					R.string.dialog_ac_title_mypage_ntteast).setMessage(
					R.string.dialog_ac_text_mypage_ntteast).setPositiveButton(
					R.string.dialog_ac_choice_browser,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Uri uriUrl = Uri.parse(URL_MYPAGE);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									uriUrl);
							AutoConnectNttEast.this.startActivity(intent);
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
				R.string.activity_ac_menu_mypage_ntteast).setIcon(
				android.R.drawable.ic_menu_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu item id doubles as the dialog id; unhandled items return false.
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
		// A non-null value is a pending edit from the listener and wins; otherwise the stored
		// value is read, or strDefault if the key is absent.
		String strValue = value;
		if (strValue == null) {
			strValue = sp.getString(strPref, strDefault);
		}

		return strValue;
	}

	private static String getPreferenceValue_isp(SharedPreferences sp) {
		return getPreferenceValue(KEY_ISP, sp, null, DEFAULT_ISP);
	}

	private static String getPreferenceValue_ntteast_id(SharedPreferences sp) {
		return getPreferenceValue(KEY_NTTEAST_ID, sp, null, DEFAULT_NTTEAST_ID);
	}

	private static String getPreferenceValue_ntteast_pass(SharedPreferences sp) {
		return getPreferenceValue(KEY_NTTEAST_PASS, sp, null,
				DEFAULT_NTTEAST_PASS);
	}

	/**
	 * Returns the trimmed ID only when the ISP is this service, the stored ID differs from the
	 * default and the trimmed ID matches the pattern; otherwise null. A valid ID saved with
	 * surrounding spaces is returned without them.
	 */
	protected static String getPreferenceValue_auth_id(SharedPreferences sp) {
		String strAuthID = null;
		if (getPreferenceValue_isp(sp).equals(VALUE_NTTEAST)) {
			String strNttEastID = getPreferenceValue_ntteast_id(sp);
			if (!strNttEastID.equals(DEFAULT_NTTEAST_ID)
					&& isValueValid_ntteast_id(strNttEastID.trim())) {
				strAuthID = strNttEastID.trim();
			}
		}

		return strAuthID;
	}

	/**
	 * Returns the password untrimmed when the ISP is this service and it differs from its default;
	 * otherwise null.
	 */
	protected static String getPreferenceValue_auth_pass(SharedPreferences sp) {
		String strAuthPass = null;
		if (getPreferenceValue_isp(sp).equals(VALUE_NTTEAST)) {
			String strNttEastPass = getPreferenceValue_ntteast_pass(sp);
			if (!strNttEastPass.equals(DEFAULT_NTTEAST_PASS)) {
				strAuthPass = strNttEastPass;
			}
		}

		return strAuthPass;
	}

	/**
	 * Looks up the label by position, so both arrays must be parallel; an unknown value yields
	 * null.
	 */
	private static String getISPString(Resources res, String strISP_VALUE) {
		String strISP_VALUE_RET = null;

		String[] strISP_KEYS = res
				.getStringArray(R.array.entries_preference_ntteast_isp);
		String[] strISP_VALUES = res
				.getStringArray(R.array.entryvalues_preference_ntteast_isp);

		for (int i = 0; i < strISP_VALUES.length; i++) {
			if (strISP_VALUES[i].equals(strISP_VALUE)) {
				strISP_VALUE_RET = strISP_KEYS[i];
				break;
			}
		}

		return strISP_VALUE_RET;
	}

	private static boolean isValueValid_ntteast_id(String strNttEastID) {
		Pattern pattern = Pattern.compile(PATTERN_NTTEAST_ID);
		Matcher matcher = pattern.matcher(strNttEastID);

		return matcher.matches();
	}

	private void setSummary_isp(Preference pref, Object objNewValue) {
		String strISP_VALUE = getPreferenceValue(pref.getKey(), pref
				.getSharedPreferences(), (String) objNewValue, VALUE_NTTEAST);
		pref.setSummary(getISPString(getResources(), strISP_VALUE));

		// ntteastを選択した時のみ有効にし、その他を選んだ場合は無効にする
		boolean bNttEast = strISP_VALUE.equals(VALUE_NTTEAST);
		EditTextPreference prefNttEastID = (EditTextPreference) findPreference(KEY_NTTEAST_ID);
		EditTextPreference prefNttEastPass = (EditTextPreference) findPreference(KEY_NTTEAST_PASS);
		prefNttEastID.setEnabled(bNttEast);
		prefNttEastPass.setEnabled(bNttEast);
	}

	private void setSummary_ntteast_id(Preference pref, Object objNewValue) {
		String strNttEastID = getPreferenceValue(pref.getKey(), pref
				.getSharedPreferences(), (String) objNewValue,
				DEFAULT_NTTEAST_ID);
		// The hint text replaces a default or invalid ID, but the raw value is still saved because
		// the listener returns true.
		pref.setSummary(strNttEastID.equals(DEFAULT_NTTEAST_ID)
				|| !isValueValid_ntteast_id(strNttEastID.trim()) ? SUMMARY_NTTEAST_ID
				: strNttEastID.trim());
	}

	private void setSummary_ntteast_pass(Preference pref, Object objNewValue) {
		String strNttEastPass = getPreferenceValue(pref.getKey(), pref
				.getSharedPreferences(), (String) objNewValue,
				DEFAULT_NTTEAST_PASS);
		pref.setSummary(strNttEastPass.equals(DEFAULT_NTTEAST_PASS) ? SUMMARY_NTTEAST_PASS[0]
				: SUMMARY_NTTEAST_PASS[1]);
	}

	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		// Runs before the value is saved, which is why objNewValue is passed on instead of
		// rereading the store.
		public boolean onPreferenceChange(Preference pref, Object objNewValue) {
			String strKey = pref.getKey();

			if (strKey.equals(KEY_ISP)) {
				setSummary_isp(pref, objNewValue);
			} else if (strKey.equals(KEY_NTTEAST_ID)) {
				setSummary_ntteast_id(pref, objNewValue);
			} else if (strKey.equals(KEY_NTTEAST_PASS)) {
				setSummary_ntteast_pass(pref, objNewValue);
			}

			return true;
		}
	};
}
