/*
 * Shows a settings screen for one ID and an ISP choice, kept in the shared-preferences file named
 * by PREFERENCE_NAME, and offers a static reader that returns the stored ID. onCreate binds the
 * screen to that file, loads the layout, hooks both fields to one change listener and fills their
 * summaries from stored values. Each edit goes through the listener to the matching setSummary
 * method; changing the ISP also enables or disables the ID field. The reader shares
 * getPreferenceValue, the default and the ID pattern with the screen. An options-menu entry opens
 * a dialog that can open URL_MYPAGE in a browser.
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

public class AutoConnectJCFW extends PreferenceActivity
{
	private static final String URL_MYPAGE = "http://www.ntt-bp.net/jcfw/ja.html";

    private static final String DEFAULT_JCFW_ID = "";
    private static final String PATTERN_JCFW_ID = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~\\-]+\\@[\\w\\-\\.]+$";
    private static final String DEFAULT_ISP = "jcfw";
    private static final String VALUE_JCFW = "jcfw";
    
    private static final String KEY_JCFW_ID = "jcfw_id";
    private static final String KEY_ISP = "isp";
    
    /**
     * Doubles as the menu item ID and the dialog ID given to showDialog.
     */
    private static final int MENU_ID_BROWSE_MYPAGE = 0;

    protected static final String PREFERENCE_NAME = "ac_jcfw";

    /**
     * Set in onCreate; shown instead of the ID when the ID is empty or fails PATTERN_JCFW_ID.
     */
    private String SUMMARY_JCFW_ID;
    
    /**
     * Called before the new value is stored, so newValue is passed on rather than read back;
     * returning true lets the framework save it.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final String key = preference.getKey();
			if(key.equals(KEY_ISP)){
				setSummary_isp(preference, newValue);
			}else if(key.equals(KEY_JCFW_ID)){
				setSummary_jcfw_id(preference, newValue);
			}
			return true;
		}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Has to precede addPreferencesFromResource so the fields use the PREFERENCE_NAME file.
		getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
		
        addPreferencesFromResource(R.xml.ac_jcfw);
        
        Resources resources = getResources();
        setTitle(String.format(resources.getString(R.string.preference_auto_connect_title_fmt),
        							resources.getString(R.string.common_service_name_jcfw)));
        SUMMARY_JCFW_ID = resources.getString(R.string.preference_auto_connect_jcfw_id_summary);
        
        
        ListPreference prefISP = (ListPreference)findPreference(KEY_ISP);
        prefISP.setOnPreferenceChangeListener(preferenceChangeListener);
        // With null the setter reads the stored value; it also finds the ID field by key, so that
        // field must be in R.xml.ac_jcfw.
        setSummary_isp(prefISP, null);
        
        EditTextPreference prefJCFWID = (EditTextPreference)findPreference(KEY_JCFW_ID);
        prefJCFWID.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_jcfw_id(prefJCFWID, null);
        
        // Returns the launching intent with RESULT_OK to the caller when this screen finishes.
        setResult(RESULT_OK, getIntent());
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The base call gives null for unhandled ids; showDialog keeps the built dialog, so this
        // runs once per id while the activity lives.
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
        case MENU_ID_BROWSE_MYPAGE:
        	dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_manage)
				.setTitle(R.string.dialog_ac_title_mypage_jcfw)
				.setMessage(R.string.dialog_ac_text_mypage_jcfw)
				.setPositiveButton(
					R.string.dialog_ac_choice_browser,
					new DialogInterface.OnClickListener()
					{
						// Starts a viewer for URL_MYPAGE chosen by the system; cancel has no
						// listener and only closes the dialog.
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
    	menu.add(0, MENU_ID_BROWSE_MYPAGE, Menu.NONE, R.string.activity_ac_menu_mypage_jcfw)
    		.setIcon(android.R.drawable.ic_menu_search);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Left false for other items so the framework keeps handling them.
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
     * Uses newValue when present, since the store still holds the old value mid-change; otherwise
     * reads key from sp with defValue as fallback. Example: nothing stored for "isp" and newValue
     * null gives "jcfw".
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

    private static String getPreferenceValue_jcfw_id(SharedPreferences sp)
    {
    	return getPreferenceValue(KEY_JCFW_ID, sp, null, DEFAULT_JCFW_ID);
    }

    protected static String getPreferenceValue_auth_id(SharedPreferences sp)
    {
    	String result = null;
		if(getPreferenceValue_isp(sp).equals(VALUE_JCFW))
		{
	    	String jcfw_id = getPreferenceValue_jcfw_id(sp);
	    	// A spaces-only ID is not "" but trims to "" and fails the pattern, so it returns
	    	// null.
	    	if(!jcfw_id.equals("")&& isValueValid_jcfw_id(jcfw_id.trim()))
	    	{
	    		result = jcfw_id.trim();
	    	}
		}
		return result;
    }

    /**
     * Finds the label at the same position as value in the entryvalues array, so both arrays must
     * line up; no match gives null and an empty summary.
     */
    private static String getISPString(Resources resources, String value)
    {
		final String[] ISP_KEYS = resources.getStringArray(R.array.entries_preference_jcfw_isp);
		final String[] ISP_VALUES = resources.getStringArray(R.array.entryvalues_preference_jcfw_isp);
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
    
    private static boolean isValueValid_jcfw_id(String jcfw_id)
    {
		Pattern p = Pattern.compile(PATTERN_JCFW_ID);
		Matcher m = p.matcher(jcfw_id);
    	return m.matches();
    }
    
    private void setSummary_isp(Preference preference, Object newValue)
    {
    	final String value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_ISP);
	    preference.setSummary(getISPString(getResources(), value));

		// Only the VALUE_JCFW entry enables the ID field; other entries disable it but keep its
		// stored text.
		final boolean bJCFW = value.equals(VALUE_JCFW);
		{
			EditTextPreference prefJCFWID = (EditTextPreference)findPreference(KEY_JCFW_ID);
			prefJCFWID.setEnabled(bJCFW);
		}
    }
    
    private void setSummary_jcfw_id(Preference preference, Object newValue)
    {
    	final String jcfw_id = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_JCFW_ID);
    	// Shows the ID trimmed when valid, otherwise SUMMARY_JCFW_ID; the saved value itself is
    	// not trimmed.
    	preference.setSummary((jcfw_id.equals("") || !isValueValid_jcfw_id(jcfw_id.trim())) ? SUMMARY_JCFW_ID : jcfw_id.trim());
    }
}
