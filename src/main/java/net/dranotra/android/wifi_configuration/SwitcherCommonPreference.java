/*
 * Shows the shared settings screen, backed by the SharedPreferences file "common", and gives
 * static readers that return each setting or its default. onCreate binds the screen to that file
 * and loads the layout. It then attaches one change listener to the three numeric fields and the
 * boot list, and fills their summaries from the stored values. When the user edits one of them,
 * the listener redraws its summary from the incoming value. Numbers are stored as text and parsed
 * on read, falling back to the default when the text is empty or not an integer.
 */
package net.dranotra.android.wifi_configuration;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SwitcherCommonPreference extends PreferenceActivity {
	/**
	 * findPreference locates the widgets by these keys, and the static readers use the same keys,
	 * so the screen and the readers see the same entries.
	 */
	private static final String KEY_NOTIFY_STATUS = "notify_status";
	private static final String KEY_NOTIFY_POPUP = "notify_popup";
	private static final String KEY_SEARCH_INTERVAL_CONNECTED = "search_interval_connected";
	private static final String KEY_SEARCH_INTERVAL_NOTCONNECTED = "search_interval_notconnected";
	private static final String KEY_SCREEN_OFF_DEACTIVATE_SERVICE = "screen_off_deactivate_service";
	private static final String KEY_SCREEN_OFF_DEACTIVATE_WIFI = "screen_off_deactivate_wifi";
	private static final String KEY_SCREEN_OFF_DEACTIVATE_MOBILE = "screen_off_deactivate_mobile";
	private static final String KEY_SCREEN_OFF_DELAY = "screen_off_delay";
	private static final String KEY_SCREEN_OFF_AC_POWER_PLUGGED = "screen_off_ac_power_plugged";
	private static final String KEY_SCREEN_OFF_USB_PLUGGED = "screen_off_usb_plugged";
	private static final String KEY_BOOT_COMPLETED_ACTIVATE_SERVICE = "boot_completed_activate_service";

	/**
	 * Name of the SharedPreferences file this screen writes; the static readers only see these
	 * settings when given a SharedPreferences opened under this name.
	 */
	protected static final String PREFERENCE_NAME = "common";

	protected static final boolean DEFAULT_NOTIFY_STATUS = true;
	protected static final boolean DEFAULT_NOTIFY_POPUP = true;
	/**
	 * Integer defaults are fallbacks for the parse in the int getPreferenceValue; the values
	 * themselves are stored as text.
	 */
	protected static final int DEFAULT_SEARCH_INTERVAL_CONNECTED = 10;
	protected static final int DEFAULT_SEARCH_INTERVAL_NOTCONNECTED = 3;
	protected static final boolean DEFAULT_SCREEN_OFF_DEACTIVATE_SERVICE = true;
	protected static final boolean DEFAULT_SCREEN_OFF_DEACTIVATE_WIFI = false;
	protected static final boolean DEFAULT_SCREEN_OFF_DEACTIVATE_MOBILE = false;
	protected static final int DEFAULT_SCREEN_OFF_DELAY = 30;
	protected static final boolean DEFAULT_SCREEN_OFF_AC_POWER_PLUGGED = true;
	protected static final boolean DEFAULT_SCREEN_OFF_USB_PLUGGED = true;
	/**
	 * Must equal one of the boot list's entry values, or getBootCompletedActivateServiceString
	 * finds no label and the summary is set to null.
	 */
	protected static final String DEFAULT_BOOT_COMPLETED_ACTIVATE_SERVICE = "restore";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource, so the loaded preferences read and write
        // "common" rather than the default file.
        getPreferenceManager().setSharedPreferencesName(PREFERENCE_NAME);
        addPreferencesFromResource(R.xml.common);

        EditTextPreference prefSearchIntervalConnected = (EditTextPreference)findPreference(KEY_SEARCH_INTERVAL_CONNECTED);
        prefSearchIntervalConnected.setOnPreferenceChangeListener(preferenceChangeListener);
        // A null newValue makes the summary come from the stored value, or the default, instead of
        // a pending edit.
        setSummary_search_interval_connected(prefSearchIntervalConnected, null);

        EditTextPreference prefSearchIntervalNotconnected = (EditTextPreference)findPreference(KEY_SEARCH_INTERVAL_NOTCONNECTED);
        prefSearchIntervalNotconnected.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_search_interval_notconnected(prefSearchIntervalNotconnected, null);

        EditTextPreference prefScreenOffDelay = (EditTextPreference)findPreference(KEY_SCREEN_OFF_DELAY);
        prefScreenOffDelay.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_screen_off_delay(prefScreenOffDelay, null);

        ListPreference prefBootCompletedActivateService = (ListPreference)findPreference(KEY_BOOT_COMPLETED_ACTIVATE_SERVICE);
        prefBootCompletedActivateService.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_boot_completed_activate_service(prefBootCompletedActivateService, null);

		// Set up front, so the caller gets RESULT_OK and its own intent back however the user
		// leaves the screen.
		setResult(Activity.RESULT_OK, getIntent());
    }

	/**
	 * Shared by all four fields with summaries. It runs before the new value is stored, so it
	 * formats newValue directly instead of rereading the preference.
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final String key = preference.getKey();

            // Only keys with a summary are routed here; any other key falls through with no side
            // effect.
            if (key.equals(KEY_SEARCH_INTERVAL_CONNECTED))
				setSummary_search_interval_connected(preference, newValue);
            else if (key.equals(KEY_SEARCH_INTERVAL_NOTCONNECTED))
				setSummary_search_interval_notconnected(preference, newValue);
            else if (key.equals(KEY_SCREEN_OFF_DELAY))
				setSummary_screen_off_delay(preference, newValue);
            else if (key.equals(KEY_BOOT_COMPLETED_ACTIVATE_SERVICE))
				setSummary_boot_completed_activate_service(preference, newValue);

            // Returning true lets the preference keep and store newValue; false would reject the
            // edit.
            return true;
        }
    };

	public static boolean getPreferenceValue_notify_status(SharedPreferences sp) {
		return getPreferenceValue(KEY_NOTIFY_STATUS, sp, null, DEFAULT_NOTIFY_STATUS);
	}

	public static boolean getPreferenceValue_notify_popup(SharedPreferences sp) {
		return getPreferenceValue(KEY_NOTIFY_POPUP, sp, null, DEFAULT_NOTIFY_POPUP);
	}


	/**
	 * The value is parsed from stored text, e.g. nothing stored or "abc" gives 10, and "15" gives
	 * 15.
	 */
	public static int getPreferenceValue_search_interval_connected(SharedPreferences sp) {
		return getPreferenceValue(KEY_SEARCH_INTERVAL_CONNECTED, sp, null, DEFAULT_SEARCH_INTERVAL_CONNECTED);
	}


	public static int getPreferenceValue_search_interval_notconnected(SharedPreferences sp) {
		return getPreferenceValue(KEY_SEARCH_INTERVAL_NOTCONNECTED, sp, null, DEFAULT_SEARCH_INTERVAL_NOTCONNECTED);
	}


	public static boolean getPreferenceValue_screen_off_deactivate_service(SharedPreferences sp) {
		return getPreferenceValue(KEY_SCREEN_OFF_DEACTIVATE_SERVICE, sp, null, DEFAULT_SCREEN_OFF_DEACTIVATE_SERVICE);
	}

	public static boolean getPreferenceValue_screen_off_deactivate_wifi(SharedPreferences sp) {
		return getPreferenceValue(KEY_SCREEN_OFF_DEACTIVATE_WIFI, sp, null, DEFAULT_SCREEN_OFF_DEACTIVATE_WIFI);
	}

	public static boolean getPreferenceValue_screen_off_deactivate_mobile(SharedPreferences sp) {
		return getPreferenceValue(KEY_SCREEN_OFF_DEACTIVATE_MOBILE, sp, null, DEFAULT_SCREEN_OFF_DEACTIVATE_MOBILE);
	}

	public static int getPreferenceValue_screen_off_delay(SharedPreferences sp) {
		return getPreferenceValue(KEY_SCREEN_OFF_DELAY, sp, null, DEFAULT_SCREEN_OFF_DELAY);
	}

	public static boolean getPreferenceValue_screen_off_ac_power_plugged(SharedPreferences sp) {
		return getPreferenceValue(KEY_SCREEN_OFF_AC_POWER_PLUGGED, sp, null, DEFAULT_SCREEN_OFF_AC_POWER_PLUGGED);
	}

	public static boolean getPreferenceValue_screen_off_usb_plugged(SharedPreferences sp) {
		return getPreferenceValue(KEY_SCREEN_OFF_USB_PLUGGED, sp, null, DEFAULT_SCREEN_OFF_USB_PLUGGED);
	}

	public static String getPreferenceValue_boot_completed_activate_service(SharedPreferences sp) {
		return getPreferenceValue(KEY_BOOT_COMPLETED_ACTIVATE_SERVICE, sp, null, DEFAULT_BOOT_COMPLETED_ACTIVATE_SERVICE);
	}


	/**
	 * When newValue is null, the stored boolean is read (defValue if absent); otherwise newValue
	 * wins. Callers pass a bare null, which fits both Boolean and String, so the overload is
	 * chosen by defValue's type.
	 */
	private static boolean getPreferenceValue(String key, SharedPreferences sp, Boolean newValue, boolean defValue) {
		boolean value = defValue;
		if (newValue == null) {
			value = sp.getBoolean(key, defValue);
		}
		else {
			value = newValue;
		}
		return value;
	}

	/**
	 * With nothing stored, "" is read and parseInt throws, leaving value at defValue. Example:
	 * "15" gives 15, while "" or "1.5" gives defValue. There is no range check, so "-5" gives -5.
	 */
	private static int getPreferenceValue(String key, SharedPreferences sp, String newValue, int defValue) {
		int value = defValue;
		String value_str = null;
		if (newValue == null)
			value_str = sp.getString(key, "");
		else
			value_str = newValue;
		try {
			value = Integer.parseInt(value_str);
		} catch (NumberFormatException e) {
		}
		return value;
	}

	/**
	 * Returns newValue if given, else the stored string, else defValue; no check that the string
	 * is one of the list's entry values.
	 */
	private static String getPreferenceValue(String key, SharedPreferences sp, String newValue, String defValue) {
		String value = null;
		if (newValue == null)
			value = sp.getString(key, defValue);
		else
			value = newValue;
		return value;
	}

	/**
	 * The two resource arrays are parallel: the label at index i belongs to the value at index i.
	 * The loop returns the first match, or null when the value is absent.
	 */
	public static String getBootCompletedActivateServiceString(Resources resources, String value) {
		final String[] KEYS   = resources.getStringArray(R.array.entries_preference_common_boot_completed_activate_service);
		final String[] VALUES = resources.getStringArray(R.array.entryvalues_preference_common_boot_completed_activate_service);
		for (int index = 0; index < VALUES.length; index++) {
			if (VALUES[index].equals(value)) {
				return KEYS[index];
			}
		}
		return null;
	}

    /**
     * The String cast holds because EditTextPreference passes its new text as a String.
     */
    private void setSummary_search_interval_connected(Preference preference, Object newValue) {
		int value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_SEARCH_INTERVAL_CONNECTED);
		preference.setSummary(String.format(getString(R.string.preference_common_search_interval_summary_fmt), value));
    }

    private void setSummary_search_interval_notconnected(Preference preference, Object newValue) {
		int value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_SEARCH_INTERVAL_NOTCONNECTED);
		preference.setSummary(String.format(getString(R.string.preference_common_search_interval_summary_fmt), value));
    }

    private void setSummary_screen_off_delay(Preference preference, Object newValue) {
		int value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_SCREEN_OFF_DELAY);
		preference.setSummary(String.format(getString(R.string.preference_common_screen_off_delay_summary_fmt), value));
    }

    /**
     * ListPreference also passes its new entry value as a String, which is then mapped to its
     * display label.
     */
    private void setSummary_boot_completed_activate_service(Preference preference, Object newValue) {
		String value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_BOOT_COMPLETED_ACTIVATE_SERVICE);
		preference.setSummary(getBootCompletedActivateServiceString(getResources(), value));
    }
}
