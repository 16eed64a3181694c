/*
 * Settings screen for the "wi2" profile, saved in the "ac_wi2" preference file: provider choice,
 * id and password. Summaries and the enabled state are filled from stored values in onCreate and
 * refreshed from new values through the shared change listener. The static getters resolve
 * credentials for callers. getPreferenceValue_auth_id trims and validates the id and strips a
 * trailing "@wi2", so the bare account name is returned. getPreferenceValue_auth_pass returns the
 * password when one is set. AutoConnectUq also reads this file's wi2_id and wi2_pass getters when
 * its provider is "wi2".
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

public class AutoConnectWi2 extends PreferenceActivity {

	/**
	 * Name of the SharedPreferences file this screen binds to; being protected, other classes in
	 * the package can open it to pass to the static getters.
	 */
	protected final static String PREFERENCE_NAME = "ac_wi2";

	private static final String URL_MYPAGE = "https://service.wi2.ne.jp/wi2net/Login/2/";

	/**
	 * Hint shown for the id entry while the id is empty or fails PATTERN_WI2_ID; it is loaded in
	 * onCreate before setSummary_wi2_id runs.
	 */
	private String SUMMARY_WI2_ID;
	/**
	 * Index 0 is used while the password is empty and index 1 once it is set, so the password
	 * never appears in the summary.
	 */
	private String[] SUMMARY_WI2_PASS;

	// Menu
	private static final int MENU_ID_BROWSE_MYPAGE = 0;

	private static final String KEY_ISP = "isp";
	private static final String VALUE_WI2 = "wi2";

	private static final String KEY_WI2_ID = "wi2_id";
	private static final String KEY_WI2_PASS = "wi2_pass";

	/**
	 * Uses the same character set as the uq id. '@' is allowed, so "alice@wi2" passes validation
	 * before it is split.
	 */
	private static final String PATTERN_WI2_ID = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~\\-@]+$";
	private static final String PATTERN_WI2_ID_SPLIT = "^(.+)(\\@\\w+)$";

	/**
	 * With nothing stored, "wi2" counts as chosen, so the id and password entries start enabled.
	 */
	private static final String DEFAULT_ISP = VALUE_WI2;
	private static final String DEFAULT_WI2_ID = "";
	private static final String DEFAULT_WI2_PASS = "";

	/**
	 * create activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must precede addPreferencesFromResource, or the inflated entries would use the
		// default preference file instead of "ac_wi2".
		getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
		addPreferencesFromResource(R.xml.ac_wi2);

		Resources resources = getResources();

		// Title
		setTitle(String.format(resources.getString(R.string.preference_auto_connect_title_fmt), resources.getString(R.string.common_service_name_wi2)));

		// Wi2
		SUMMARY_WI2_ID = resources.getString(R.string.preference_auto_connect_wi2_id_summary);
		// Both summary fields must be ready before the setSummary_* calls below.
		SUMMARY_WI2_PASS = resources.getStringArray(R.array.preference_pass_summary);

		ListPreference prefISP;
		EditTextPreference prefWi2ID;
		EditTextPreference prefWi2Pass;

		prefISP = (ListPreference) this.findPreference(KEY_ISP);
		prefISP.setOnPreferenceChangeListener(preferenceChangeListener);
		// null makes each setSummary_* read the stored value; this call also sets the initial
		// enabled state of the id and password entries.
		this.setSummary_isp(prefISP, null);

		prefWi2ID = (EditTextPreference) this.findPreference(KEY_WI2_ID);
		prefWi2ID.setOnPreferenceChangeListener(preferenceChangeListener);
		this.setSummary_wi2_id(prefWi2ID, null);

		prefWi2Pass = (EditTextPreference) this.findPreference(KEY_WI2_PASS);
		prefWi2Pass.setOnPreferenceChangeListener(preferenceChangeListener);
		this.setSummary_wi2_pass(prefWi2Pass, null);

		// The result is set up front, so the caller gets RESULT_OK with its own launching intent
		// however the screen is closed.
		this.setResult(RESULT_OK, this.getIntent()); // call onActivityResult()
	}

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any other id keeps the base class's result.
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
			case MENU_ID_BROWSE_MYPAGE: {
				// Dialog id and menu item id share the value 0. The positive button opens the
				// account page via ACTION_VIEW; the negative button only dismisses.
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_manage).setTitle(R.string.dialog_ac_title_mypage_wi2).setMessage(R.string.dialog_ac_text_mypage_wi2)
						.setPositiveButton(R.string.dialog_ac_choice_browser, new DialogInterface.OnClickListener() {
							/* ok */
							public void onClick(DialogInterface dialog, int whichButton) {
								Uri uri = Uri.parse(URL_MYPAGE);
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
							}
						}).setNegativeButton(R.string.dialog_ac_choice_cancel, null).create();
			}
				break;
		}
		return dialog;
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ID_BROWSE_MYPAGE, 0, R.string.activity_ac_menu_mypage_wi2).setIcon(android.R.drawable.ic_menu_search);
		return true;
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case MENU_ID_BROWSE_MYPAGE:
				// showDialog creates the dialog through onCreateDialog on first use and reuses it
				// afterward.
				showDialog(MENU_ID_BROWSE_MYPAGE);
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Prefers the passed value, which during onPreferenceChange is not yet saved. Otherwise it
	 * reads the stored string, or defValue when the key is absent.
	 */
	private static String getPreferenceValue(String key, SharedPreferences sp, String newValue, String defValue) {
		return (newValue == null) ? sp.getString(key, defValue) : newValue;
	}

	private static String getPreferenceValue_isp(SharedPreferences sp) {
		return getPreferenceValue(KEY_ISP, sp, null, DEFAULT_ISP);
	}

	/**
	 * Protected because AutoConnectUq and AutoConnectBbmp read the id and password from this file
	 * when their isp is set to wi2.
	 */
	protected static String getPreferenceValue_wi2_id(SharedPreferences sp) {
		return getPreferenceValue(KEY_WI2_ID, sp, null, DEFAULT_WI2_ID);
	}

	protected static String getPreferenceValue_wi2_pass(SharedPreferences sp) {
		return getPreferenceValue(KEY_WI2_PASS, sp, null, DEFAULT_WI2_PASS);
	}

	protected static String getPreferenceValue_auth_id(SharedPreferences sp) {
		String preferenceValue_auth_id = null;
		String isp = getPreferenceValue_isp(sp);
		if (isp.equals(VALUE_WI2)) {
			String wi2_id = getPreferenceValue_wi2_id(sp);
			String wi2_id_trim = wi2_id.trim();

			// The emptiness check is on the untrimmed id. An id of only spaces gets past it, but
			// its trimmed form "" fails validation, so the result stays null.
			if (!wi2_id.equals("")) {
				if (isValueValid_wi2_id(wi2_id_trim)) {
					final Matcher matcherWi2Id = Pattern.compile(PATTERN_WI2_ID_SPLIT).matcher(wi2_id_trim);
					// The comparison is exact and case-sensitive, so only "@wi2" is removed;
					// "alice@WI2" is returned whole.
					preferenceValue_auth_id = (matcherWi2Id.matches() && (matcherWi2Id.group(2).equals("@wi2"))) ? matcherWi2Id.group(1) : wi2_id_trim;
				}
			}
		}
		return preferenceValue_auth_id;
	}

	/**
	 * The password is returned untrimmed and unchecked; only an empty string or a provider other
	 * than "wi2" gives null.
	 */
	protected static String getPreferenceValue_auth_pass(SharedPreferences sp) {
		String preferenceValue_auth_pass = null;
		String isp = getPreferenceValue_isp(sp);
		if (isp.equals(VALUE_WI2)) {
			String wi2_pass = getPreferenceValue_wi2_pass(sp);
			if (!wi2_pass.equals("")) {
				preferenceValue_auth_pass = wi2_pass;
			}
		}
		return preferenceValue_auth_pass;
	}

	/**
	 * Looks up the label at the same index as the matching entry value, so the two arrays must be
	 * parallel. Returns null when the value is not listed.
	 */
	private static String getISPString(Resources resources, String value) {
		String ispName = null;

		final String[] ISP_KEYS = resources.getStringArray(R.array.entries_preference_wi2_isp);
		final String[] ISP_VALUES = resources.getStringArray(R.array.entryvalues_preference_wi2_isp);

		for (int i = 0; i < ISP_VALUES.length; i++) {
			if (ISP_VALUES[i].equals(value)) {
				ispName = ISP_KEYS[i];
				break;
			}
		}

		return ispName;
	}

	private static boolean isValueValid_wi2_id(String wi2_id) {
		return Pattern.compile(PATTERN_WI2_ID).matcher(wi2_id).matches();
	}

	/**
	 * set preference isp
	 * @param preference the preference
	 * @param newValue the new value, or null to use the stored one
	 */
	private void setSummary_isp(Preference preference, Object newValue) {
		// The cast holds because the isp entry is a ListPreference with string values.
		String value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_ISP);
		preference.setSummary(getISPString(getResources(), value));

		// The id and password entries are editable only while "wi2" is the chosen provider.
		boolean bWi2 = (value.equals(VALUE_WI2));

		EditTextPreference prefWi2ID = (EditTextPreference) findPreference(KEY_WI2_ID);
		EditTextPreference prefWi2Pass = (EditTextPreference) findPreference(KEY_WI2_PASS);

		prefWi2ID.setEnabled(bWi2);
		prefWi2Pass.setEnabled(bWi2);
	}

	/**
	 * set preference wi2 id
	 * @param preference the preference
	 * @param newValue the new value, or null to use the stored one
	 */
	private void setSummary_wi2_id(Preference preference, Object newValue) {
		String wi2_id = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_WI2_ID);
		// Shows the trimmed id once it validates; an empty id, or one with a space or other
		// rejected character, shows the hint.
		preference.setSummary((wi2_id.equals("") || !isValueValid_wi2_id(wi2_id.trim())) ? SUMMARY_WI2_ID : wi2_id.trim());
	}

	/**
	 * set preference wi2 password
	 * @param preference the preference
	 * @param newValue the new value, or null to use the stored one
	 */
	private void setSummary_wi2_pass(Preference preference, Object newValue) {
		String wi2_pass = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_WI2_PASS);
		// Only emptiness decides the summary, so a password of spaces counts as set.
		preference.setSummary((wi2_pass.equals("")) ? SUMMARY_WI2_PASS[0] : SUMMARY_WI2_PASS[1]);
	}

	/**
	 * preference change listener
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		/**
		 * Called when a Preference has been changed by the user. This is called before the state of the Preference is about to be updated and before the state is persisted.
		 * @param preference The changed Preference.
		 * @param newValue The new value of the Preference.
		 * @return True to update the state of the Preference with the new value.
		 */
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Routes by key with the new value, since the stored value is still the old one when
			// this runs.
			String key = preference.getKey(); // get key
			if (key.equals(KEY_ISP)) {
				setSummary_isp(preference, newValue);
			} else if (key.equals(KEY_WI2_ID)) {
				setSummary_wi2_id(preference, newValue);
			} else if (key.equals(KEY_WI2_PASS)) {
				setSummary_wi2_pass(preference, newValue);
			}

			// Nothing is rejected, so an invalid id is still saved; only the summary and
			// getPreferenceValue_auth_id treat it as unset.
			return true; // accept the new value
		}
	};
}
