/*
 * Shows a settings screen for an ID, a password and an ISP choice, all kept in the
 * shared-preferences file named by PREFERENCE_NAME, and offers static readers that return the
 * stored credentials. onCreate binds the screen to that file, loads the layout, then hooks every
 * field to one change listener and fills each summary from the stored value. The listener sends
 * each edit, with its pending value, to the matching setSummary method; the ISP setter also
 * enables or disables the ID and password fields. The static readers use the same
 * getPreferenceValue helper, defaults and ID pattern as the screen. An options-menu entry opens a
 * dialog that can open URL_MYPAGE in a browser.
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

public class AutoConnectFamima extends PreferenceActivity
{
	private static final String URL_MYPAGE = "https://app.family-wifi.jp/members/terms";

    private static final String DEFAULT_FAMIMA_ID = "";
    private static final String PATTERN_FAMIMA_ID = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~\\-]+\\@[\\w\\-\\.]+$";
    private static final String DEFAULT_FAMIMA_PASS = "";
    private static final String DEFAULT_ISP = "famima";
    private static final String VALUE_FAMIMA = "famima";
    
    private static final String KEY_FAMIMA_ID = "famima_id";
    private static final String KEY_FAMIMA_PASS = "famima_pass";
    private static final String KEY_ISP = "isp";
    
    /**
     * Used both as the menu item ID and as the dialog ID passed to showDialog, so
     * onOptionsItemSelected and onCreateDialog switch on the same value.
     */
    private static final int MENU_ID_BROWSE_MYPAGE = 0;

    protected static final String PREFERENCE_NAME = "ac_famima";

    /**
     * Set in onCreate from resources; shown in place of the ID when the ID is empty or fails
     * PATTERN_FAMIMA_ID.
     */
    private String SUMMARY_FAMIMA_ID;
    /**
     * Index 0 is shown when no password is stored and index 1 otherwise, so the resource array
     * needs at least two entries, and the password text itself never reaches the summary.
     */
    private String[] SUMMARY_FAMIMA_PASS;
    
    /**
     * The framework calls this before it stores the new value, so newValue is handed on instead of
     * being read back from the preferences; returning true lets the change be saved. Keys other
     * than the three checked leave every summary as it is.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			if(key.equals(KEY_ISP)){
				setSummary_isp(preference, newValue);
			}else if(key.equals(KEY_FAMIMA_ID)){
				setSummary_famima_id(preference, newValue);
			}else if(key.equals(KEY_FAMIMA_PASS)){
				setSummary_famima_pass(preference, newValue);
			}
			return true;
		}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Must come before addPreferencesFromResource so the fields read and write the
		// PREFERENCE_NAME file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
		
        addPreferencesFromResource(R.xml.ac_famima);
        
        Resources resources = getResources();
        setTitle(String.format(resources.getString(R.string.preference_auto_connect_title_fmt),
        							resources.getString(R.string.common_service_name_famima)));
        SUMMARY_FAMIMA_ID = resources.getString(R.string.preference_auto_connect_famima_id_summary);
        SUMMARY_FAMIMA_PASS = resources.getStringArray(R.array.preference_pass_summary);
        
        
        ListPreference prefISP = (ListPreference)findPreference(KEY_ISP);
        prefISP.setOnPreferenceChangeListener(preferenceChangeListener);
        // Passing null makes each setter read the stored value. The ISP setter also looks up the
        // ID and password fields by key, so both must exist in R.xml.ac_famima.
        setSummary_isp(prefISP, null);
        
        EditTextPreference prefFamimaID = (EditTextPreference)findPreference(KEY_FAMIMA_ID);
        prefFamimaID.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_famima_id(prefFamimaID, null);
        
        
        EditTextPreference prefFamimaPass = (EditTextPreference)findPreference(KEY_FAMIMA_PASS);
        prefFamimaPass.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_famima_pass(prefFamimaPass, null);

        // Hands the launching intent back with RESULT_OK, so the caller gets that result when this
        // screen finishes.
        setResult(RESULT_OK, getIntent());
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The base call returns null for ids this class does not handle. showDialog caches the
        // dialog it gets, so the builder below runs once per id while the activity lives.
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
        case MENU_ID_BROWSE_MYPAGE:
        	dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_manage)
				.setTitle(R.string.dialog_ac_title_mypage_famima)
				.setMessage(R.string.dialog_ac_text_mypage_famima)
				.setPositiveButton(
					R.string.dialog_ac_choice_browser,
					new DialogInterface.OnClickListener()
					{
						// Opens URL_MYPAGE with ACTION_VIEW and lets the system pick the app; the
						// cancel button has a null listener and only dismisses.
						public void onClick(DialogInterface dialog, int whichButton)
						{
			        		Uri uri = Uri.parse(URL_MYPAGE);
			    			Intent i = new Intent(Intent.ACTION_VIEW, uri);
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
    	menu.add(0, MENU_ID_BROWSE_MYPAGE, Menu.NONE, R.string.activity_ac_menu_mypage_famima)
    		.setIcon(android.R.drawable.ic_menu_search);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Stays false for any other item so the framework keeps handling it.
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
     * Prefers newValue when given, because during a change the store still holds the old value;
     * with null it reads key from sp and falls back to defValue when nothing is stored. Example:
     * key "isp", newValue null, nothing stored gives "famima".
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

    private static String getPreferenceValue_famima_id(SharedPreferences sp)
    {
    	return getPreferenceValue(KEY_FAMIMA_ID, sp, null, DEFAULT_FAMIMA_ID);
    }

    private static String getPreferenceValue_famima_pass(SharedPreferences sp)
    {
	    return getPreferenceValue(KEY_FAMIMA_PASS, sp, null, DEFAULT_FAMIMA_PASS);
    }

    protected static String getPreferenceValue_auth_id(SharedPreferences sp)
    {
    	String result = null;
		if(getPreferenceValue_isp(sp).equals(VALUE_FAMIMA))
		{
	    	String famima_id = getPreferenceValue_famima_id(sp);
	    	// An ID of only spaces passes the empty check but trims to "" and fails the pattern,
	    	// so it also yields null.
	    	if(!famima_id.equals("")&& isValueValid_famima_id(famima_id.trim()))
	    	{
	    		result = famima_id.trim();
	    	}
		}
		return result;
    }

    /**
     * Returns the stored password as it is, without trimming, when the ISP is VALUE_FAMIMA and the
     * password is not empty; otherwise null.
     */
    protected static String getPreferenceValue_auth_pass(SharedPreferences sp)
    {
    	String result = null;
		if(getPreferenceValue_isp(sp).equals(VALUE_FAMIMA))
		{
	    	String famima_pass = getPreferenceValue_famima_pass(sp);
	    	if(!famima_pass.equals(""))
	    	{
	    		result = famima_pass;
	    	}
		}
		return result;
    }

    /**
     * Maps a stored entry value to its display label by position, so the entries and entryvalues
     * arrays must line up one to one; an unknown value gives null and the summary shows nothing.
     */
    private static String getISPString(Resources resources, String value)
    {
		final String[] ISP_KEYS = resources.getStringArray(R.array.entries_preference_famima_isp);
		final String[] ISP_VALUES = resources.getStringArray(R.array.entryvalues_preference_famima_isp);
		String result = null;
		for(int i = 0; i < ISP_VALUES.length; i++)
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
     * matches() requires the whole string to fit the pattern, not just a part of it.
     */
    private static boolean isValueValid_famima_id(String famima_id)
    {
		Pattern p = Pattern.compile(PATTERN_FAMIMA_ID);
		Matcher m = p.matcher(famima_id);
    	return m.matches();
    }
    
    private void setSummary_isp(Preference preference, Object newValue)
    {
    	// The ISP list hands over its values as strings, so the cast of newValue holds.
    	final String value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_ISP);
	    preference.setSummary(getISPString(getResources(), value));

		// Only the VALUE_FAMIMA choice enables the ID and password fields; any other entry
		// disables both without clearing what they store.
		boolean bFamima = value.equals(VALUE_FAMIMA);
		{
			EditTextPreference prefFamimaID = (EditTextPreference)findPreference(KEY_FAMIMA_ID);
			EditTextPreference prefFamimaPass = (EditTextPreference)findPreference(KEY_FAMIMA_PASS);
			
			prefFamimaID.setEnabled(bFamima);
			prefFamimaPass.setEnabled(bFamima);
		}
    }
    
    private void setSummary_famima_id(Preference preference, Object newValue)
    {
    	String famima_id = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_FAMIMA_ID);
    	// Shows the trimmed ID when it is valid, else SUMMARY_FAMIMA_ID; only the summary is
    	// trimmed, and the stored value keeps any spaces the user typed.
    	preference.setSummary((famima_id.equals("") || !isValueValid_famima_id(famima_id.trim())) ? SUMMARY_FAMIMA_ID : famima_id.trim());
    }
    
    private void setSummary_famima_pass(Preference preference, Object newValue)
    {
    	final String value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_FAMIMA_PASS);
	    // DEFAULT_FAMIMA_PASS is empty, so an unset or cleared password picks index 0.
	    preference.setSummary(value.equals(DEFAULT_FAMIMA_PASS) ? SUMMARY_FAMIMA_PASS[0] : SUMMARY_FAMIMA_PASS[1]);
    }
}
