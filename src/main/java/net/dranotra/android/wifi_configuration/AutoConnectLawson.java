/*
 * Shows a settings screen for one ID and an ISP choice, stored in the shared-preferences file
 * named by PREFERENCE_NAME, plus a static reader that returns the stored ID. onCreate binds the
 * screen to that file, loads R.xml.ac_lawson, hooks both fields to one change listener and fills
 * their summaries from stored values. The listener passes each pending value to the matching
 * setSummary method, and the ISP setter turns the ID field on or off. The reader applies the same
 * helper, default and ID pattern as the screen. An options-menu item opens a dialog that can open
 * URL_MYPAGE in a browser.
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

public class AutoConnectLawson extends PreferenceActivity
{
	private static final String URL_MYPAGE = "https://app.family-wifi.jp/members/terms";

    private static final String DEFAULT_LAWSON_ID = "";
    private static final String PATTERN_LAWSON_ID = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~\\-]+\\@[\\w\\-\\.]+$";
    private static final String DEFAULT_ISP = "lawson";
    private static final String VALUE_LAWSON = "lawson";
    
    private static final String KEY_LAWSON_ID = "lawson_id";
    private static final String KEY_ISP = "isp";
    
    /**
     * Same value serves as the menu item ID and as the dialog ID given to showDialog.
     */
    private static final int MENU_ID_BROWSE_MYPAGE = 0;

    protected static final String PREFERENCE_NAME = "ac_lawson";

    /**
     * Read from resources in onCreate; shown when the ID is empty or fails PATTERN_LAWSON_ID.
     */
    private String SUMMARY_LAWSON_ID;
    
    /**
     * Runs before the value is saved, so newValue must be passed along; returning true lets the
     * framework store it, and other keys are ignored.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final String key = preference.getKey();
			if(key.equals(KEY_ISP)){
				setSummary_isp(preference, newValue);
			}else if(key.equals(KEY_LAWSON_ID)){
				setSummary_lawson_id(preference, newValue);
			}
			return true;
		}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Must run before addPreferencesFromResource so the fields bind to the PREFERENCE_NAME
		// file.
		getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
		
        addPreferencesFromResource(R.xml.ac_lawson);
        
        Resources resources = getResources();
        setTitle(String.format(resources.getString(R.string.preference_auto_connect_title_fmt),
        							resources.getString(R.string.common_service_name_lawson)));
        SUMMARY_LAWSON_ID = resources.getString(R.string.preference_auto_connect_lawson_id_summary);
        
        ListPreference prefISP = (ListPreference)findPreference(KEY_ISP);
        prefISP.setOnPreferenceChangeListener(preferenceChangeListener);
        // The null argument makes the setter read the stored value; it also looks up the ID field
        // by key, which must exist in the layout.
        setSummary_isp(prefISP, null);
        
        EditTextPreference prefLawsonID = (EditTextPreference)findPreference(KEY_LAWSON_ID);
        prefLawsonID.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_lawson_id(prefLawsonID, null);
        
        // Sends the launching intent back with RESULT_OK when the screen finishes.
        setResult(RESULT_OK, getIntent());
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The base call returns null for ids not handled here; the dialog is cached by showDialog,
        // so it is built once per id while the activity lives.
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
        case MENU_ID_BROWSE_MYPAGE:
        	dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_manage)
				.setTitle(R.string.dialog_ac_title_mypage_lawson)
				.setMessage(R.string.dialog_ac_text_mypage_lawson)
				.setPositiveButton(
					R.string.dialog_ac_choice_browser,
					new DialogInterface.OnClickListener()
					{
						// Opens URL_MYPAGE through ACTION_VIEW in whatever app the system picks;
						// cancel just dismisses.
						public void onClick(DialogInterface dialog, int whichButton)
						{
			        		final Uri uri = Uri.parse(URL_MYPAGE);
			    			final Intent i = new Intent(Intent.ACTION_VIEW, uri);
			    			startActivity(i);
						}
					})
				.setNegativeButton(R.string.dialog_ac_choice_cancel, null)
				.create();
        	break;
        	
        default:
        	break;
        }
    	return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, MENU_ID_BROWSE_MYPAGE, Menu.NONE, R.string.activity_ac_menu_mypage_lawson)
    		.setIcon(android.R.drawable.ic_menu_search);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Remains false for unknown items so the framework goes on handling them.
    	boolean bresult = false;
        switch (item.getItemId()) {
        case MENU_ID_BROWSE_MYPAGE:
        	showDialog(MENU_ID_BROWSE_MYPAGE);
        	bresult =  true;
            break;
        }
        return bresult;
    }

    @Override 
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    }

    /**
     * Uses newValue when given, because the old value is still stored during a change; otherwise
     * reads key from sp, falling back to defValue. Example: nothing stored for "isp" and newValue
     * null gives "lawson".
     */
    private static String getPreferenceValue(String key, SharedPreferences sp, String newValue, String defValue)
    {
		String stringValue = null;
		if(newValue == null)
		{
			stringValue = sp.getString(key, defValue);
		}
		else
		{
			stringValue = newValue;
		}
		return stringValue;
    }

    private static String getPreferenceValue_isp(SharedPreferences sp)
    {
		return getPreferenceValue(KEY_ISP, sp, null, DEFAULT_ISP);
    }

    private static String getPreferenceValue_lawson_id(SharedPreferences sp)
    {
    	return getPreferenceValue(KEY_LAWSON_ID, sp, null, DEFAULT_LAWSON_ID);
    }

    protected static String getPreferenceValue_auth_id(SharedPreferences sp)
    {
    	String result = null;
		if(getPreferenceValue_isp(sp).equals(VALUE_LAWSON))
		{
	    	String lawson_id = getPreferenceValue_lawson_id(sp);
	    	// An ID of spaces only is not "" yet trims to "" and fails the pattern, so the result
	    	// stays null.
	    	if(!lawson_id.equals("")&& isValueValid_lawson_id(lawson_id.trim()))
	    	{
	    		result = lawson_id.trim();
	    	}
		}
		return result;
    }

    /**
     * Finds value by position in the entryvalues array and returns the label at that index; both
     * arrays must match in order, and no match gives null.
     */
    private static String getISPString(Resources resources, String value)
    {
		final String[] ISP_KEYS = resources.getStringArray(R.array.entries_preference_lawson_isp);
		final String[] ISP_VALUES = resources.getStringArray(R.array.entryvalues_preference_lawson_isp);
		String result = null;
		for(int i = 0; i < ISP_VALUES.length; ++i)
		{
			if(ISP_VALUES[i].equals(value))
			{
				result = ISP_KEYS[i];
				break;
			}
		}
    	return result;
    }
    
    /**
     * matches() needs the entire string to fit the pattern.
     */
    private static boolean isValueValid_lawson_id(String lawson_id)
    {
		Pattern p = Pattern.compile(PATTERN_LAWSON_ID);
		Matcher m = p.matcher(lawson_id);
    	return m.matches();
    }
    
    private void setSummary_isp(Preference preference, Object newValue)
    {
    	final String value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_ISP);
	    preference.setSummary(getISPString(getResources(), value));

		// Only the VALUE_LAWSON entry enables the ID field; any other choice disables it without
		// clearing the stored ID.
		final boolean bLawson = value.equals(VALUE_LAWSON);
		{
			EditTextPreference prefLawsonID = (EditTextPreference)findPreference(KEY_LAWSON_ID);
			prefLawsonID.setEnabled(bLawson);
		}
    }
    
    private void setSummary_lawson_id(Preference preference, Object newValue)
    {
    	final String lawson_id = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_LAWSON_ID);
    	// Displays the trimmed ID when valid, otherwise SUMMARY_LAWSON_ID; the trimming affects
    	// the summary only, not the saved value.
    	preference.setSummary((lawson_id.equals("") || !isValueValid_lawson_id(lawson_id.trim())) ? SUMMARY_LAWSON_ID : lawson_id.trim());
    }
}
