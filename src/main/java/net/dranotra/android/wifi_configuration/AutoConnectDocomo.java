/*
 * Settings screen where the user picks one ISP from a list and enters an ID and password for it,
 * all stored in the shared preferences file named by PREFERENCE_NAME. At creation every preference
 * gets the same change listener and a summary built from its stored value. On each edit the
 * listener rebuilds that summary from the pending value, and a change of ISP also enables only
 * that ISP's two fields. The static getPreferenceValue_auth_id and getPreferenceValue_auth_pass
 * read the same file and return the selected ISP's credentials, or null when they are unset or
 * invalid. An options menu leads to dialogs that open account pages in a browser.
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

public class AutoConnectDocomo extends PreferenceActivity
{
	/**
	 * Name of the shared preferences file used by this screen; it is protected so the static
	 * credential getters can be given the same file from outside.
	 */
	protected static final String PREFERENCE_NAME = "docomo";

	/**
	 * Keys of the preferences inflated from R.xml.ac_docomo; findPreference and the listener's
	 * dispatch both rely on them matching the XML.
	 */
	private static final String KEY_ISP = "isp",
								KEY_SPMODE_ID = "spmode_id",
								KEY_SPMODE_PASS = "spmode_pass",
								KEY_PLAN300_ID = "plan300_id",
								KEY_PLAN300_PASS = "plan300_pass",
								KEY_MOPERAU_ID = "moperau_id",
								KEY_MOPERAU_PASS = "moperau_pass",
								KEY_BIZMOPERA_ID = "bizmopera_id",
								KEY_BIZMOPERA_PASS = "bizmopera_pass";

	private static final String DEFAULT_ISP = "spmode";
	/**
	 * Values the ISP list preference can store; each one selects which credential pair is enabled,
	 * read and formatted.
	 */
	private static final String VALUE_SPMODE = "spmode",
								VALUE_PLAN300 = "plan300",
								VALUE_MOPERAU = "moperau",
								VALUE_BIZMOPERA = "bizmopera";

	/**
	 * The spmode ID starts out as this bare suffix, and a stored value still equal to it counts as
	 * unset; it also fails PATTERN_SPMODE_ID, which needs at least one character before the
	 * suffix.
	 */
	private static final String DEFAULT_SPMODE_ID = "-spmode@docomo";
	private static final String DEFAULT_SPMODE_PASS = "";

	private static final String DEFAULT_PLAN300_ID = "";
	private static final String DEFAULT_PLAN300_PASS = "";

	private static final String DEFAULT_MOPERAU_ID = "";
	private static final String DEFAULT_MOPERAU_PASS = "";

	private static final String DEFAULT_BIZMOPERA_ID = "";
	private static final String DEFAULT_BIZMOPERA_PASS = "";

	/**
	 * PATTERN_MOPERAU_ID_FULL tells a complete moperau ID, which already ends with the suffix,
	 * apart from a bare user part that still needs FORMAT_MOPERAU_ID applied.
	 */
	private static final String PATTERN_SPMODE_ID = "^[\\w\\-]+\\-spmode\\@docomo$",
								PATTERN_PLAN300_ID = "^[\\w\\-\\@\\.]+$",
								PATTERN_MOPERAU_ID = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~\\-@]+$",
								PATTERN_MOPERAU_ID_FULL = ".+\\-mopera\\@docomo$";

	/**
	 * Both formats append the same suffix to the trimmed user part held in argument 1.
	 */
	private static final String FORMAT_MOPERAU_ID = "%1$s-mopera@docomo",
								FORMAT_BIZMOPERA_ID = "%1$s-mopera@docomo";

	/**
	 * Opened with ACTION_VIEW by the positive buttons of the two account-page dialogs.
	 */
	private static final String URL_MYPAGE_PLAN300 = "https://www.mydocomo.com/dcm/dfw/web/portal/pub2/MYDPS-TR0001.do?xcid=MYD_esite_from_CRP_SER_data_docomo_wifi_about_bill_plan_300_usage_userid&link_url=https%3A%2F%2Fwww.mydocomo.com%2Fdcm%2Fdfw%2Fapplication%2FVIEW_ESITE%2Fest%2Fsc%2Fmain.jsp%3Fnid%3DESG148001PJP";
	private static final String URL_MYPAGE_SPMODE = "https://spmode.ne.jp/setting/pwlanStateAuthClean.do;sv11=TpvnPqdKq9RcLp7g7h1dTgVTpM2CtvLdJh1vQ16Vyzwqf2yWNGd7!609918629?CXMETHOD_GET=1328192941384&r=3473385195159579999";

	/**
	 * Placeholder summaries shown while an ID is unset or invalid; they are loaded from resources
	 * in onCreate, so they are instance fields.
	 */
	private String SUMMARY_SPMODE_ID,
				   SUMMARY_PLAN300_ID,
				   SUMMARY_MOPERAU_ID,
				   SUMMARY_BIZMOPERA_ID;

	/**
	 * Each holds the same two-entry resource array: index 0 is shown when the password is unset,
	 * index 1 when it is set.
	 */
	private String[] SUMMARY_SPMODE_PASS,
					 SUMMARY_PLAN300_PASS,
					 SUMMARY_MOPERAU_PASS,
					 SUMMARY_BIZMOPERA_PASS;

	private static final int MENU_ID_BROWSE_MYPAGE = 0;
	/**
	 * Dialog ids passed to showDialog; the activity creates each dialog once through
	 * onCreateDialog and reuses it afterwards.
	 */
	private static final int DIALOG_ID_BROWSE_MYPAGE = 0,
							 DIALOG_ID_BROWSE_MYPAGE_SPMODE = 1,
							 DIALOG_ID_BROWSE_MYPAGE_PLAN300 = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This must run before addPreferencesFromResource so the inflated preferences read and
        // write this named file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
        addPreferencesFromResource(R.xml.ac_docomo);

        Resources resources = getResources();

		// The title is a format string filled with the service name.
		setTitle(String.format(resources.getString(R.string.preference_auto_connect_title_fmt), resources.getString(R.string.common_service_name_docomo)));

		SUMMARY_SPMODE_ID = resources.getString(R.string.preference_auto_connect_docomo_spmode_id_summary);
		SUMMARY_SPMODE_PASS = resources.getStringArray(R.array.preference_pass_summary);

		SUMMARY_PLAN300_ID = resources.getString(R.string.preference_auto_connect_docomo_plan300_id_summary);
		SUMMARY_PLAN300_PASS = resources.getStringArray(R.array.preference_pass_summary);

		SUMMARY_MOPERAU_ID = resources.getString(R.string.preference_auto_connect_docomo_moperau_id_summary);
		SUMMARY_MOPERAU_PASS = resources.getStringArray(R.array.preference_pass_summary);

		SUMMARY_BIZMOPERA_ID = resources.getString(R.string.preference_auto_connect_docomo_bizmopera_id_summary);
		SUMMARY_BIZMOPERA_PASS = resources.getStringArray(R.array.preference_pass_summary);

		// Each preference gets the shared listener, then a summary computed from its stored value
		// (null means no pending value).
		ListPreference prefISP = (ListPreference) findPreference(KEY_ISP);
		prefISP.setOnPreferenceChangeListener(preferenceChangeListener);
		// The ISP summary call also sets which credential fields start enabled, so this must run
		// after the preferences are inflated.
		setSummary_isp(prefISP, null);

		EditTextPreference prefSpmodeID = (EditTextPreference) findPreference(KEY_SPMODE_ID);
		prefSpmodeID.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_spmode_id(prefSpmodeID, null);

		EditTextPreference prefSpmodePass = (EditTextPreference) findPreference(KEY_SPMODE_PASS);
		prefSpmodePass.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_spmode_pass(prefSpmodePass, null);

		EditTextPreference prefPlan300ID = (EditTextPreference) findPreference(KEY_PLAN300_ID);
		prefPlan300ID.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_plan300_id(prefPlan300ID, null);

		EditTextPreference prefPlan300Pass = (EditTextPreference) findPreference(KEY_PLAN300_PASS);
		prefPlan300Pass.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_plan300_pass(prefPlan300Pass, null);

		EditTextPreference prefMoperaUID = (EditTextPreference) findPreference(KEY_MOPERAU_ID);
		prefMoperaUID.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_moperau_id(prefMoperaUID, null);

		EditTextPreference prefMoperaUPass = (EditTextPreference) findPreference(KEY_MOPERAU_PASS);
		prefMoperaUPass.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_moperau_pass(prefMoperaUPass, null);

		EditTextPreference prefBizMoperaID = (EditTextPreference) findPreference(KEY_BIZMOPERA_ID);
		prefBizMoperaID.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_bizmopera_id(prefBizMoperaID, null);

		EditTextPreference prefBizMoperaPass = (EditTextPreference) findPreference(KEY_BIZMOPERA_PASS);
		prefBizMoperaPass.setOnPreferenceChangeListener(preferenceChangeListener);
		setSummary_bizmopera_pass(prefBizMoperaPass, null);

		// The launching intent is returned to the caller with RESULT_OK, however the user leaves
		// the screen.
		setResult(RESULT_OK, getIntent());
	}

	/**
	 * Builds the three managed dialogs by id; unknown ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_ID_BROWSE_MYPAGE:
				dialog = new AlertDialog.Builder(AutoConnectDocomo.this)
					.setIcon(android.R.drawable.ic_menu_preferences)
					.setTitle(R.string.dialog_ac_title_mypage_docomo)
					.setItems(R.array.dialog_ac_item_mypage_docomo, new DialogInterface.OnClickListener()
						{
							// List item 0 opens the spmode page dialog, and any other item opens
							// the plan300 one.
							public void onClick(DialogInterface dialog, int which)
							{
								if (which == 0)
									showDialog(DIALOG_ID_BROWSE_MYPAGE_SPMODE);
								else
									showDialog(DIALOG_ID_BROWSE_MYPAGE_PLAN300);
							}
						})
					.setNegativeButton(R.string.dialog_ac_choice_cancel,
						null)
					.create();
				break;

			case DIALOG_ID_BROWSE_MYPAGE_PLAN300:
				dialog = new AlertDialog.Builder(AutoConnectDocomo.this)
					.setIcon(android.R.drawable.ic_menu_manage)
					.setTitle(R.string.dialog_ac_title_mypage_docomo_plan300)
					.setMessage(R.string.dialog_ac_text_mypage_docomo_plan300)
					.setPositiveButton(R.string.dialog_ac_choice_browser, new DialogInterface.OnClickListener()
						{
							// Opens URL_MYPAGE_PLAN300 in whatever app handles ACTION_VIEW for it.
							public void onClick(DialogInterface dialog, int whichButton)
							{
								Uri uri = Uri.parse(URL_MYPAGE_PLAN300);
							    Intent i = new Intent(Intent.ACTION_VIEW, uri);
							    startActivity(i);
							}
						})
					.setNegativeButton(R.string.dialog_ac_choice_cancel,
						null)
					.create();
				break;

			case DIALOG_ID_BROWSE_MYPAGE_SPMODE:
				dialog = new AlertDialog.Builder(AutoConnectDocomo.this)
					.setIcon(android.R.drawable.ic_menu_manage)
					.setTitle(R.string.dialog_ac_title_mypage_docomo_spmode)
					.setMessage(R.string.dialog_ac_text_mypage_docomo_spmode)
					.setPositiveButton(R.string.dialog_ac_choice_browser, new DialogInterface.OnClickListener()
						{
							// Opens URL_MYPAGE_SPMODE in whatever app handles ACTION_VIEW for it.
							public void onClick(DialogInterface dialog, int whichButton)
							{
								Uri uri = Uri.parse(URL_MYPAGE_SPMODE);
							    Intent i = new Intent(Intent.ACTION_VIEW, uri);
							    startActivity(i);
							}
						})
					.setNegativeButton(R.string.dialog_ac_choice_cancel,
						null)
					.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The only menu item; its id is matched in onOptionsItemSelected.
		menu.add(0, MENU_ID_BROWSE_MYPAGE, 0, R.string.activity_ac_menu_mypage_docomo).setIcon(android.R.drawable.ic_menu_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case MENU_ID_BROWSE_MYPAGE:
				showDialog(DIALOG_ID_BROWSE_MYPAGE);
				handled = true;
				break;
		}

		// Returns false for other items so the framework keeps handling them.
		return handled;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}

	// Returns the pending new value if given, otherwise the stored one.
	private static String getPreferenceValue(String key, SharedPreferences sp, String newValue, String defValue)
	{
		String stringValue;
		if (newValue == null)
			stringValue = sp.getString(key, defValue);
		else
			stringValue = newValue;

		return stringValue;
	}

	/**
	 * Each of these wrappers reads its stored value, falling back to the matching DEFAULT_
	 * constant when the key is absent.
	 */
	private static String getPreferenceValue_isp(SharedPreferences sp)
	{
		return getPreferenceValue(KEY_ISP, sp, null, DEFAULT_ISP);
	}

	private static String getPreferenceValue_spmode_id(SharedPreferences sp)
	{
		return getPreferenceValue(KEY_SPMODE_ID, sp, null, DEFAULT_SPMODE_ID);
	}

	private static String getPreferenceValue_spmode_pass(SharedPreferences sp)
	{
		return getPreferenceValue(KEY_SPMODE_PASS, sp, null, DEFAULT_SPMODE_PASS);
	}

	private static String getPreferenceValue_plan300_id(SharedPreferences sp)
	{
		return getPreferenceValue(KEY_PLAN300_ID, sp, null, DEFAULT_PLAN300_ID);
	}

	private static String getPreferenceValue_plan300_pass(SharedPreferences sp)
	{
		return getPreferenceValue(KEY_PLAN300_PASS, sp, null, DEFAULT_PLAN300_PASS);
	}

	private static String getPreferenceValue_moperau_id(SharedPreferences sp)
	{
		return getPreferenceValue(KEY_MOPERAU_ID, sp, null, DEFAULT_MOPERAU_ID);
	}

	private static String getPreferenceValue_moperau_pass(SharedPreferences sp)
	{
		return getPreferenceValue(KEY_MOPERAU_PASS, sp, null, DEFAULT_MOPERAU_PASS);
	}

	private static String getPreferenceValue_bizmopera_id(SharedPreferences sp)
	{
		return getPreferenceValue(KEY_BIZMOPERA_ID, sp, null, DEFAULT_BIZMOPERA_ID);
	}

	private static String getPreferenceValue_bizmopera_pass(SharedPreferences sp)
	{
		return getPreferenceValue(KEY_BIZMOPERA_PASS, sp, null, DEFAULT_BIZMOPERA_PASS);
	}

	/**
	 * Returns the login ID of the selected ISP, trimmed, or null when the ISP matches none of the
	 * four values or the ID is unset or fails its pattern.
	 */
	protected static String getPreferenceValue_auth_id(SharedPreferences sp)
	{
		String id = null;

		String isp = getPreferenceValue_isp(sp);
		if (isp.equals(VALUE_SPMODE))
		{
			String spmode_id = getPreferenceValue_spmode_id(sp);
			// The untrimmed value is compared with the default, but the trimmed one is validated
			// and returned.
			if ((!spmode_id.equals(DEFAULT_SPMODE_ID)) && isValueValid_spmode_id(spmode_id.trim()))
				id = spmode_id.trim();
		}
		else
		if (isp.equals(VALUE_PLAN300))
		{
			String plan300_id = getPreferenceValue_plan300_id(sp);
			if ((!plan300_id.equals(DEFAULT_PLAN300_ID)) && isValueValid_plan300_id(plan300_id.trim()))
				id = plan300_id.trim();
		}
		else
		if (isp.equals(VALUE_MOPERAU))
		{
			String moperau_id = getPreferenceValue_moperau_id(sp);
			String moperau_id_trim = moperau_id.trim();
			if ((!moperau_id.equals(DEFAULT_MOPERAU_ID)) && isValueValid_moperau_id(moperau_id_trim))
			{
				// For example, a bare user part "abc" passes PATTERN_MOPERAU_ID and gets the
				// suffix appended by FORMAT_MOPERAU_ID, while an ID already ending in the suffix
				// is returned as it is.
				if (Pattern.compile(PATTERN_MOPERAU_ID_FULL).matcher(moperau_id_trim).matches())
					id = moperau_id_trim;
				else
					id = String.format(FORMAT_MOPERAU_ID, moperau_id_trim);
			}
		}
		else
		if (isp.equals(VALUE_BIZMOPERA))
		{
			String bizmopera_id = getPreferenceValue_bizmopera_id(sp);
			// Any non-default value is trimmed and wrapped in FORMAT_BIZMOPERA_ID with no pattern
			// check; for example " abc " becomes "abc" followed by the suffix.
			if (!bizmopera_id.equals(DEFAULT_BIZMOPERA_ID))
				id = String.format(FORMAT_BIZMOPERA_ID, bizmopera_id.trim());
		}

		return id;
	}

	/**
	 * Returns the password of the selected ISP as stored, untrimmed, or null when it equals its
	 * default or the ISP is unrecognized.
	 */
	protected static String getPreferenceValue_auth_pass(SharedPreferences sp)
	{
		String pass = null;

		String isp = getPreferenceValue_isp(sp);
		if (isp.equals(VALUE_SPMODE))
		{
			pass = getPreferenceValue_spmode_pass(sp);
			if (pass.equals(DEFAULT_SPMODE_PASS))
				pass = null;
		}
		else
		if (isp.equals(VALUE_PLAN300))
		{
			String plan300_pass = getPreferenceValue_plan300_pass(sp);
			if (!plan300_pass.equals(DEFAULT_PLAN300_PASS))
				pass = plan300_pass;
		}
		else
		if (isp.equals(VALUE_MOPERAU))
		{
			String moperau_pass = getPreferenceValue_moperau_pass(sp);
			if (!moperau_pass.equals(DEFAULT_MOPERAU_PASS))
				pass = moperau_pass;
		}
		else
		if (isp.equals(VALUE_BIZMOPERA))
		{
			String bizmopera_pass = getPreferenceValue_bizmopera_pass(sp);
			if (!bizmopera_pass.equals(DEFAULT_BIZMOPERA_PASS))
				pass = bizmopera_pass;
		}

		return pass;
	}

	/**
	 * The entries and entry-values arrays are parallel: the label at the index of the matching
	 * value is returned, or null when no value matches, which leaves the summary empty.
	 */
	private static String getISPString(Resources resources, String value)
	{
		String[] ISP_KEYS = resources.getStringArray(R.array.entries_preference_docomo_isp),
				 ISP_VALUES = resources.getStringArray(R.array.entryvalues_preference_docomo_isp);

		for (int i = 0; i < ISP_VALUES.length; i++)
		{
			if (ISP_VALUES[i].equals(value))
				return ISP_KEYS[i];
		}

		return null;
	}

	private static boolean isValueValid_spmode_id(String spmode_id)
	{
		// The whole trimmed string must match, so "x-spmode" plus the suffix passes, but a bare
		// suffix or text after it fails.
		return Pattern.compile(PATTERN_SPMODE_ID).matcher(spmode_id).matches();
	}

	private static boolean isValueValid_plan300_id(String plan300_id)
	{
		return Pattern.compile(PATTERN_PLAN300_ID).matcher(plan300_id).matches();
	}

	private static boolean isValueValid_moperau_id(String moperau_id)
	{
		return Pattern.compile(PATTERN_MOPERAU_ID).matcher(moperau_id).matches();
	}

	/**
	 * Shows the ISP label and enables only the ID and password of the selected ISP; if the value
	 * matches none of the four constants, all eight fields are disabled.
	 */
	private void setSummary_isp(Preference preference, Object newValue)
	{
		// The cast holds because a ListPreference stores String values.
		String value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_ISP);
		preference.setSummary(getISPString(getResources(), value));

		boolean bSpmode = value.equals(VALUE_SPMODE),
				bPlan300 = value.equals(VALUE_PLAN300),
				bMoperaU = value.equals(VALUE_MOPERAU),
				bBizMopera = value.equals(VALUE_BIZMOPERA);

		EditTextPreference prefSpmodeID = (EditTextPreference) findPreference(KEY_SPMODE_ID);
		EditTextPreference prefSpmodePass = (EditTextPreference) findPreference(KEY_SPMODE_PASS);
		EditTextPreference prefPlan300ID = (EditTextPreference) findPreference(KEY_PLAN300_ID);
		EditTextPreference prefPlan300Pass = (EditTextPreference) findPreference(KEY_PLAN300_PASS);
		EditTextPreference prefMoperaUID = (EditTextPreference) findPreference(KEY_MOPERAU_ID);
		EditTextPreference prefMoperaUPass = (EditTextPreference) findPreference(KEY_MOPERAU_PASS);
		EditTextPreference prefBizMoperaID = (EditTextPreference) findPreference(KEY_BIZMOPERA_ID);
		EditTextPreference prefBizMoperaPass = (EditTextPreference) findPreference(KEY_BIZMOPERA_PASS);

		// Only the credentials of the selected ISP are editable
		prefSpmodeID.setEnabled(bSpmode);
		prefSpmodePass.setEnabled(bSpmode);

		prefPlan300ID.setEnabled(bPlan300);
		prefPlan300Pass.setEnabled(bPlan300);

		prefMoperaUID.setEnabled(bMoperaU);
		prefMoperaUPass.setEnabled(bMoperaU);

		prefBizMoperaID.setEnabled(bBizMopera);
		prefBizMoperaPass.setEnabled(bBizMopera);
	}

	private void setSummary_spmode_id(Preference preference, Object newValue)
	{
		String spmode_id = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_SPMODE_ID);
		// Shows the trimmed ID only when it is non-default and valid; otherwise the placeholder
		// summary is shown, so a mistyped ID shows up as unset.
		preference.setSummary(((!spmode_id.equals(DEFAULT_SPMODE_ID)) && isValueValid_spmode_id(spmode_id.trim())) ? spmode_id.trim() : SUMMARY_SPMODE_ID);
	}

	private void setSummary_spmode_pass(Preference preference, Object newValue)
	{
		// A password is never shown: the summary only tells whether it equals the default (entry
		// 0) or not (entry 1).
		preference.setSummary((getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue,
			DEFAULT_SPMODE_PASS).equals(DEFAULT_SPMODE_PASS)) ? SUMMARY_SPMODE_PASS[0] : SUMMARY_SPMODE_PASS[1]);
	}

	private void setSummary_plan300_id(Preference preference, Object newValue)
	{
		String plan300_id = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_PLAN300_ID);
		// Same rule as the spmode ID, using PATTERN_PLAN300_ID, which accepts word characters,
		// hyphens, at signs and dots.
		preference.setSummary(((!plan300_id.equals(DEFAULT_PLAN300_ID)) && isValueValid_plan300_id(plan300_id.trim())) ? plan300_id.trim() : SUMMARY_PLAN300_ID);
	}

	private void setSummary_plan300_pass(Preference preference, Object newValue)
	{
		preference.setSummary((getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue,
			DEFAULT_PLAN300_PASS).equals(DEFAULT_PLAN300_PASS)) ? SUMMARY_PLAN300_PASS[0] : SUMMARY_PLAN300_PASS[1]);
	}

	private void setSummary_moperau_id(Preference preference, Object newValue)
	{
		String moperau_id = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_MOPERAU_ID);
		// Shows the ID as typed, trimmed, without the suffix that getPreferenceValue_auth_id may
		// append.
		preference.setSummary(((!moperau_id.equals(DEFAULT_MOPERAU_ID)) && isValueValid_moperau_id(moperau_id.trim())) ? moperau_id.trim() : SUMMARY_MOPERAU_ID);
	}

	private void setSummary_moperau_pass(Preference preference, Object newValue)
	{
		preference.setSummary((getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue,
			DEFAULT_MOPERAU_PASS).equals(DEFAULT_MOPERAU_PASS)) ? SUMMARY_MOPERAU_PASS[0] : SUMMARY_MOPERAU_PASS[1]);
	}

	private void setSummary_bizmopera_id(Preference preference, Object newValue)
	{
		String bizmopera_id = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue, DEFAULT_BIZMOPERA_ID);
		// Any non-default value is shown trimmed; no pattern is applied, which matches what
		// getPreferenceValue_auth_id accepts for this ISP.
		preference.setSummary((!bizmopera_id.equals(DEFAULT_BIZMOPERA_ID)) ? bizmopera_id.trim() : SUMMARY_BIZMOPERA_ID);
	}

	private void setSummary_bizmopera_pass(Preference preference, Object newValue)
	{
		preference.setSummary((getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String) newValue,
			DEFAULT_BIZMOPERA_PASS).equals(DEFAULT_BIZMOPERA_PASS)) ? SUMMARY_BIZMOPERA_PASS[0] : SUMMARY_BIZMOPERA_PASS[1]);
	}

	/**
	 * Shared by every preference on the screen; dispatches on the key to the matching summary
	 * method, passing the value that is about to be saved.
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener()
	{
		// Runs before the new value is persisted, so each summary method must use newValue rather
		// than reading the file.
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			String key = preference.getKey();

			if (key.equals(KEY_ISP))
				setSummary_isp(preference, newValue);
			else
			if (key.equals(KEY_SPMODE_ID))
				setSummary_spmode_id(preference, newValue);
			else
			if (key.equals(KEY_SPMODE_PASS))
				setSummary_spmode_pass(preference, newValue);
			else
			if (key.equals(KEY_PLAN300_ID))
				setSummary_plan300_id(preference, newValue);
			else
			if (key.equals(KEY_PLAN300_PASS))
				setSummary_plan300_pass(preference, newValue);
			else
			if (key.equals(KEY_MOPERAU_ID))
				setSummary_moperau_id(preference, newValue);
			else
			if (key.equals(KEY_MOPERAU_PASS))
				setSummary_moperau_pass(preference, newValue);
			else
			if (key.equals(KEY_BIZMOPERA_ID))
				setSummary_bizmopera_id(preference, newValue);
			else
			if (key.equals(KEY_BIZMOPERA_PASS))
				setSummary_bizmopera_pass(preference, newValue);

			// Returning true lets the framework store the new value even if it fails validation;
			// an invalid ID is only reflected in its summary.
			return true;
		}
	};
}
