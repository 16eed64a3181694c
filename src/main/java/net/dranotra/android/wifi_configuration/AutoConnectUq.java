/*
 * Settings screen for the "uq" profile, saved in the "ac_uq" preference file: which provider to
 * log in with, plus this profile's own id and password. It keeps each entry's summary and enabled
 * state in step with either the stored value or the value just entered. onCreate binds the file,
 * loads the layout and the summary strings, attaches one shared change listener, and fills every
 * summary from stored values. Later edits go through that listener into the same setSummary_*
 * methods. The static getPreferenceValue_auth_id and getPreferenceValue_auth_pass resolve the
 * credentials to use: the provider choice is read here, and when it is "wi2" the credentials come
 * from AutoConnectWi2's getters.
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

import java.util.regex.Pattern;

public class AutoConnectUq extends PreferenceActivity {

	/**
	 * Name of the SharedPreferences file this screen binds to; being protected, other classes in
	 * the package can open the same file to pass to the static getters.
	 */
	protected static final String PREFERENCE_NAME = "ac_uq";

	private static final String URL_MYPAGE = "https://my.uqwimax.jp/member/PIM1/PIM1S010.jsp";

	/**
	 * Hint shown for the id entry while the id is empty or fails PATTERN_UQ_ID; it is loaded in
	 * onCreate before any setSummary_uq_id call.
	 */
	private String SUMMARY_UQ_ID;
	/**
	 * Password summaries: index 0 is used while the password is empty and index 1 once one is set,
	 * so the password itself is never displayed.
	 */
	private String[] SUMMARY_UQ_PASS;

	// Menu
	private static final int MENU_ID_BROWSE_MYPAGE = 0;

	private static final String KEY_ISP = "isp";
	private static final String VALUE_UQ = "uq";

	private static final String KEY_UQ_ID = "uq_id";

	private static final String KEY_UQ_PASS = "uq_pass";

	/**
	 * An id is valid only if it is non-empty and every character is a letter, a digit, one of
	 * these symbols, a hyphen or '@'. Whitespace is rejected, so ids are trimmed before matching.
	 */
	private static final String PATTERN_UQ_ID = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~\\-@]+$";

	/**
	 * With nothing stored, the screen acts as if "uq" were chosen, which leaves the id and
	 * password entries enabled.
	 */
	private static final String DEFAULT_ISP = VALUE_UQ;
	private static final String DEFAULT_UQ_ID = "";
	private static final String DEFAULT_UQ_PASS = "";

	// WI2
	private static final String FORMAT_WI2_ID = "%1$s@wi2";
	private static final String VALUE_WI2 = "wi2";
	private static final String PATTERN_WI2_ID = ".+\\@\\w+$";
	private static final String DEFAULT_WI2_ID = "";
	private static final String DEFAULT_WI2_PASS = "";

	/**
	 * create activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before addPreferencesFromResource, so that the entries inflated from
		// R.xml.ac_uq read and write "ac_uq" rather than the default preference file.
		getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
		addPreferencesFromResource(R.xml.ac_uq);

		Resources resources = getResources();

		// Title
		setTitle(String.format(resources.getString(R.string.preference_auto_connect_title_fmt), resources.getString(R.string.common_service_name_uq)));

		// UQ
		SUMMARY_UQ_ID = resources.getString(R.string.preference_auto_connect_simple_id_summary);
		// Both summary fields must be set here, before the setSummary_* calls below read them.
		SUMMARY_UQ_PASS = resources.getStringArray(R.array.preference_pass_summary);

		ListPreference prefISP;
		EditTextPreference prefUqID;
		EditTextPreference prefUqPass;

		prefISP = (ListPreference) this.findPreference(KEY_ISP);
		prefISP.setOnPreferenceChangeListener(preferenceChangeListener);
		// Passing null makes each setSummary_* read the stored value; this isp call also sets the
		// initial enabled state of the id and password entries.
		this.setSummary_isp(prefISP, null);

		prefUqID = (EditTextPreference) this.findPreference(KEY_UQ_ID);
		prefUqID.setOnPreferenceChangeListener(preferenceChangeListener);
		this.setSummary_uq_id(prefUqID, null);

		prefUqPass = (EditTextPreference) this.findPreference(KEY_UQ_PASS);
		prefUqPass.setOnPreferenceChangeListener(preferenceChangeListener);
		this.setSummary_uq_pass(prefUqPass, null);

		// The result is set up front, so the caller gets RESULT_OK with its own launching intent
		// however the screen is closed.
		this.setResult(RESULT_OK, this.getIntent()); // call onActivityResult()
	}

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than MENU_ID_BROWSE_MYPAGE falls through to this base result.
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
			case MENU_ID_BROWSE_MYPAGE: {
				// The dialog id equals the menu item id, both 0. The positive button opens the
				// account page in whatever app handles ACTION_VIEW for that URI; the negative
				// button only dismisses.
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_manage).setTitle(R.string.dialog_ac_title_mypage_uq).setMessage(R.string.dialog_ac_text_mypage_uq)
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
		menu.add(0, MENU_ID_BROWSE_MYPAGE, 0, R.string.activity_ac_menu_mypage_uq).setIcon(android.R.drawable.ic_menu_search);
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
				// showDialog builds the dialog through onCreateDialog on first use and reuses it
				// after that.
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
	 * Prefers the value passed in, because during onPreferenceChange that value is not yet saved.
	 * Otherwise it reads the stored string, falling back to defValue when the key is absent.
	 */
	private static String getPreferenceValue(String key, SharedPreferences sp, String newValue, String defValue) {
		return (newValue == null) ? sp.getString(key, defValue) : newValue;
	}

	private static String getPreferenceValue_isp(SharedPreferences sp) {
		return getPreferenceValue(KEY_ISP, sp, null, DEFAULT_ISP);
	}

	private static String getPreferenceValue_uq_id(SharedPreferences sp) {
		return getPreferenceValue(KEY_UQ_ID, sp, null, DEFAULT_UQ_ID);
	}

	private static String getPreferenceValue_uq_pass(SharedPreferences sp) {
		return getPreferenceValue(KEY_UQ_PASS, sp, null, DEFAULT_UQ_PASS);
	}

	/**
	 * Returns the login id for the chosen provider, or null when the provider is neither "uq" nor
	 * "wi2", or when the id is empty or invalid. With "uq", the stored id is trimmed and must
	 * match PATTERN_UQ_ID, so " abc " yields "abc". With "wi2", the id is read from spWi2: "alice"
	 * becomes "alice@wi2", while "bob@net" already ends in an @-suffix and is returned unchanged.
	 */
	protected static String getPreferenceValue_auth_id(SharedPreferences spUq, SharedPreferences spWi2) {
		String preferenceValue_auth_id = null;
		String isp = getPreferenceValue_isp(spUq);
		if (isp.equals(VALUE_UQ)) {
			String uq_id = getPreferenceValue_uq_id(spUq);
			if (!uq_id.equals("")) {
				if (isValueValid_uq_id(uq_id.trim())) {
					preferenceValue_auth_id = uq_id.trim();
				}
			}
		} else if (isp.equals(VALUE_WI2)) {
			String wi2_id = AutoConnectWi2.getPreferenceValue_wi2_id(spWi2);
			if (!wi2_id.equals("")) {
				String wi2_id_trim = wi2_id.trim();
				preferenceValue_auth_id = (Pattern.compile(PATTERN_WI2_ID).matcher(wi2_id_trim).matches()) ? wi2_id_trim : String.format(FORMAT_WI2_ID, wi2_id_trim);
			}
		}
		return preferenceValue_auth_id;
	}

	/**
	 * Uses the same provider switch as the id getter, but returns the password untrimmed and
	 * unchecked; only an empty string maps to null.
	 */
	protected static String getPreferenceValue_auth_pass(SharedPreferences spUq, SharedPreferences spWi2) {
		String preferenceValue_auth_pass = null;
		String isp = getPreferenceValue_isp(spUq);
		if (isp.equals(VALUE_UQ)) {
			String uq_pass = getPreferenceValue_uq_pass(spUq);
			if (!uq_pass.equals("")) {
				preferenceValue_auth_pass = uq_pass;
			}
		} else if (isp.equals(VALUE_WI2)) {
			String wi2_pass = AutoConnectWi2.getPreferenceValue_wi2_pass(spWi2);
			if (!wi2_pass.equals("")) {
				preferenceValue_auth_pass = wi2_pass;
			}
		}
		return preferenceValue_auth_pass;
	}

	/**
	 * Maps a stored entry value to its display label by matching the index across the two resource
	 * arrays, which must be parallel. Returns null when the value is not listed.
	 */
	private static String getISPString(Resources resources, String value) {
		String ispName = null;

		final String[] ISP_KEYS = resources.getStringArray(R.array.entries_preference_uq_isp);
		final String[] ISP_VALUES = resources.getStringArray(R.array.entryvalues_preference_uq_isp);

		for (int i = 0; i < ISP_VALUES.length; i++) {
			if (ISP_VALUES[i].equals(value)) {
				ispName = ISP_KEYS[i];
				break;
			}
		}

		return ispName;
	}

	private static boolean isValueValid_uq_id(String uq_id) {
		return Pattern.compile(PATTERN_UQ_ID).matcher(uq_id).matches();
	}

	/**
	 * set preference isp
	 * @param preference the preference
	 * @param newValue the new value, or null to use the stored one
	 */
	private void setSummary_isp(Preference preference, Object newValue) {
		// The cast holds because the isp entry is a ListPreference, whose values are strings.
		String value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_ISP);
		preference.setSummary(getISPString(getResources(), value));

		// The id and password entries are editable only while "uq" is chosen; under "wi2",
		// getPreferenceValue_auth_id and getPreferenceValue_auth_pass read AutoConnectWi2's values
		// instead.
		boolean bUq = (value.equals(VALUE_UQ));

		EditTextPreference prefUqID = (EditTextPreference) findPreference(KEY_UQ_ID);
		EditTextPreference prefUqPass = (EditTextPreference) findPreference(KEY_UQ_PASS);

		prefUqID.setEnabled(bUq);
		prefUqPass.setEnabled(bUq);
	}

	/**
	 * set preference id
	 * @param preference the preference
	 * @param newValue the new value, or null to use the stored one
	 */
	private void setSummary_uq_id(Preference preference, Object newValue) {
		String uq_id = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_UQ_ID);
		// Shows the trimmed id once it validates; an empty or invalid id shows the hint instead.
		// For example, "a b" fails because of the space.
		preference.setSummary((uq_id.equals("") || !isValueValid_uq_id(uq_id.trim())) ? SUMMARY_UQ_ID : uq_id.trim());
	}

	/**
	 * set preference password
	 * @param preference the preference
	 * @param newValue the new value, or null to use the stored one
	 */
	private void setSummary_uq_pass(Preference preference, Object newValue) {
		String uq_pass = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_UQ_PASS);
		// Only emptiness decides the summary, so a password of spaces counts as set.
		preference.setSummary((uq_pass.equals("")) ? SUMMARY_UQ_PASS[0] : SUMMARY_UQ_PASS[1]);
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
			// Routes by key to the matching setSummary_* with the new value, since the stored
			// value is still the old one at this point.
			String key = preference.getKey(); // get key
			if (key.equals(KEY_ISP)) {
				setSummary_isp(preference, newValue);
			} else if (key.equals(KEY_UQ_ID)) {
				setSummary_uq_id(preference, newValue);
			} else if (key.equals(KEY_UQ_PASS)) {
				setSummary_uq_pass(preference, newValue);
			}

			// Nothing is rejected here: an invalid id is still saved, and only its summary and
			// getPreferenceValue_auth_id treat it as unset.
			return true; // accept the new value
		}
	};
}
