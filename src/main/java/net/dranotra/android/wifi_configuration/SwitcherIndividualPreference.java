/*
 * Shows a settings screen for the network named by the SSID extra, backed by the SharedPreferences
 * file the caller names in the intent, and gives static readers that return each setting or its
 * default. onCreate binds that file, loads the layout and titles the screen with the SSID. Then,
 * for each field it manages, it attaches one shared listener and fills the field's state from the
 * stored value. The listener updates summaries from the incoming value; for the two vibration
 * lists, it also plays the chosen pattern. The hidden-SSID checkbox has no summary; instead, it
 * enables the connect_act checkbox only while unchecked.
 */
package net.dranotra.android.wifi_configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * connect_act, connect_vibration_act and disconnect_vibration_act get no listener here; they are
 * only read through the static getters.
 */
public class SwitcherIndividualPreference extends PreferenceActivity {
	private static final String KEY_PRIORITY = "priority";
	private static final String KEY_HIDDEN_SSID = "hidden_ssid";
	private static final String KEY_CONNECT_ACT = "connect_act";
	private static final String KEY_CONNECT_LEVEL = "connect_level";
	private static final String KEY_CONNECT_DELAY = "connect_delay";
	private static final String KEY_DISCONNECT_ACT = "disconnect_act";
	private static final String KEY_DISCONNECT_LEVEL = "disconnect_level";
	private static final String KEY_DISCONNECT_DELAY = "disconnect_delay";
	private static final String KEY_CONNECT_VIBRATION_ACT = "connect_vibration_act";
	private static final String KEY_CONNECT_VIBRATION_TYPE = "connect_vibration_type";
	private static final String KEY_DISCONNECT_VIBRATION_ACT = "disconnect_vibration_act";
	private static final String KEY_DISCONNECT_VIBRATION_TYPE = "disconnect_vibration_type";

	/**
	 * PreferenceName selects the backing file and SSID only feeds the title, so callers must put
	 * both extras on the intent.
	 */
	protected static final String INTENT_KEY_SSID = "SSID";
	protected static final String INTENT_KEY_PREFERENCE_NAME = "PreferenceName";

	/**
	 * Fallbacks used when an entry is missing or, for numbers, when the stored text does not parse
	 * as an integer.
	 */
	private static final int    DEFAULT_PRIORITY = 100;
	private static final boolean DEFAULT_HIDDEN_SSID = false;
	private static final boolean DEFAULT_CONNECT_ACT = false;
	private static final int     DEFAULT_CONNECT_LEVEL = -75;
	private static final int     DEFAULT_CONNECT_DELAY = 3;
	private static final boolean DEFAULT_DISCONNECT_ACT = false;
	private static final int     DEFAULT_DISCONNECT_LEVEL = -87;
	private static final int     DEFAULT_DISCONNECT_DELAY = 0;
	private static final boolean DEFAULT_CONNECT_VIBRATION_ACT = false;
	/**
	 * Both defaults are codes that getVibration recognises, so the default always maps to a
	 * pattern.
	 */
	private static final String  DEFAULT_CONNECT_VIBRATION_TYPE = "11";
	private static final boolean DEFAULT_DISCONNECT_VIBRATION_ACT = false;
	private static final String  DEFAULT_DISCONNECT_VIBRATION_TYPE = "21";

	/**
	 * Each pattern is in Vibrator.vibrate form: a start delay in ms, then alternating on and off
	 * times. SHORT_n gives n pulses of 100 ms and LONG_n gives n pulses of 400 ms, with 100 ms
	 * gaps between pulses.
	 */
	private static final long[] VIBRATION_SHORT_1 = {0, 100};
	private static final long[] VIBRATION_SHORT_2 = {0, 100, 100, 100};
	private static final long[] VIBRATION_SHORT_3 = {0, 100, 100, 100, 100, 100};
	private static final long[] VIBRATION_LONG_1 = {0, 400};
	private static final long[] VIBRATION_LONG_2 = {0, 400, 100, 400};
	private static final long[] VIBRATION_LONG_3 = {0, 400, 100, 400, 100, 400};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Intent intent = getIntent();

        // Must precede addPreferencesFromResource, so the fields read and write the file the
        // caller chose rather than the default one.
        getPreferenceManager().setSharedPreferencesName(intent.getStringExtra(INTENT_KEY_PREFERENCE_NAME));
        addPreferencesFromResource(R.xml.individual);

		setTitle(String.format(getString(R.string.preference_individual_title_fmt), intent.getStringExtra(INTENT_KEY_SSID)));

        EditTextPreference prefPriority = (EditTextPreference)findPreference(KEY_PRIORITY);
        prefPriority.setOnPreferenceChangeListener(preferenceChangeListener);
        // A null newValue makes each setup call use the stored value, or the default, instead of a
        // pending edit.
        setSummary_priority(prefPriority, null);

        CheckBoxPreference prefHiddenSSID = (CheckBoxPreference)findPreference(KEY_HIDDEN_SSID);
        prefHiddenSSID.setOnPreferenceChangeListener(preferenceChangeListener);
        // Run at start, so connect_act is already disabled when hidden_ssid is stored as true.
        setSummary_hidden_ssid(prefHiddenSSID, null);

        EditTextPreference prefConnectLevel = (EditTextPreference)findPreference(KEY_CONNECT_LEVEL);
        prefConnectLevel.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_connect_level(prefConnectLevel, null);

        EditTextPreference prefConnectDelay = (EditTextPreference)findPreference(KEY_CONNECT_DELAY);
        prefConnectDelay.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_connect_delay(prefConnectDelay, null);

        EditTextPreference prefDisconnectLevel = (EditTextPreference)findPreference(KEY_DISCONNECT_LEVEL);
        prefDisconnectLevel.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_disconnect_level(prefDisconnectLevel, null);

        EditTextPreference prefDisconnectDelay = (EditTextPreference)findPreference(KEY_DISCONNECT_DELAY);
        prefDisconnectDelay.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_disconnect_delay(prefDisconnectDelay, null);

        ListPreference prefConnectVibrationType = (ListPreference)findPreference(KEY_CONNECT_VIBRATION_TYPE);
        prefConnectVibrationType.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_connect_vibration_type(prefConnectVibrationType, null);

        ListPreference prefDisconnectVibrationType = (ListPreference)findPreference(KEY_DISCONNECT_VIBRATION_TYPE);
        prefDisconnectVibrationType.setOnPreferenceChangeListener(preferenceChangeListener);
        setSummary_disconnect_vibration_type(prefDisconnectVibrationType, null);

		// Set once, so the caller receives RESULT_OK and its own intent back however the screen is
		// left.
		setResult(Activity.RESULT_OK, intent);
    }

	/**
	 * Runs before the new value is stored, so each branch works from newValue rather than the
	 * preference's current value.
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final String key = preference.getKey();

            if (key.equals(KEY_PRIORITY))
				setSummary_priority(preference, newValue);
            else if (key.equals(KEY_HIDDEN_SSID))
				setSummary_hidden_ssid(preference, newValue);
            else if (key.equals(KEY_CONNECT_LEVEL))
				setSummary_connect_level(preference, newValue);
            else if (key.equals(KEY_CONNECT_DELAY))
				setSummary_connect_delay(preference, newValue);
            else if (key.equals(KEY_DISCONNECT_LEVEL))
				setSummary_disconnect_level(preference, newValue);
            else if (key.equals(KEY_DISCONNECT_DELAY))
				setSummary_disconnect_delay(preference, newValue);
            else if (key.equals(KEY_CONNECT_VIBRATION_TYPE)) {
				// The summary is updated first, then the pattern for the newly chosen code is
				// played.
				setSummary_connect_vibration_type(preference, newValue);
				// Play the chosen pattern as a preview
				long[] vibrationPattern = getVibration((String)newValue);
				// getVibration returns null for a code it does not know, and then nothing is
				// played.
				if (vibrationPattern != null) {
					Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
					// A repeat index of -1 plays the pattern once without looping.
					vibrator.vibrate(vibrationPattern, -1);
				}
            }
            else if (key.equals(KEY_DISCONNECT_VIBRATION_TYPE)) {
				setSummary_disconnect_vibration_type(preference, newValue);
				// Mirrors the connect branch, using the disconnect summary.
				long[] vibrationPattern = getVibration((String)newValue);
				if (vibrationPattern != null) {
					Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(vibrationPattern, -1);
				}
            }

            // Returning true accepts every edit; none of the branches validate the input.
            return true;
        }
    };

	/**
	 * Parsed from stored text, e.g. nothing stored or "x" gives 100, and "5" gives 5.
	 */
	public static int getPreferenceValue_priority(SharedPreferences sp) {
		return getPreferenceValue(KEY_PRIORITY, sp, null, DEFAULT_PRIORITY);
	}


	/**
	 * Read as a stored boolean, with DEFAULT_HIDDEN_SSID (false) when absent.
	 */
	public static boolean getPreferenceValue_hidden_ssid(SharedPreferences sp) {
		return getPreferenceValue(KEY_HIDDEN_SSID, sp, null, DEFAULT_HIDDEN_SSID);
	}


	public static boolean getPreferenceValue_connect_act(SharedPreferences sp) {
		return getPreferenceValue(KEY_CONNECT_ACT, sp, null, DEFAULT_CONNECT_ACT);
	}


	public static int getPreferenceValue_connect_level(SharedPreferences sp) {
		return getPreferenceValue(KEY_CONNECT_LEVEL, sp, null, DEFAULT_CONNECT_LEVEL);
	}


	public static int getPreferenceValue_connect_delay(SharedPreferences sp) {
		return getPreferenceValue(KEY_CONNECT_DELAY, sp, null, DEFAULT_CONNECT_DELAY);
	}


	public static boolean getPreferenceValue_disconnect_act(SharedPreferences sp) {
		return getPreferenceValue(KEY_DISCONNECT_ACT, sp, null, DEFAULT_DISCONNECT_ACT);
	}


	public static int getPreferenceValue_disconnect_level(SharedPreferences sp) {
		return getPreferenceValue(KEY_DISCONNECT_LEVEL, sp, null, DEFAULT_DISCONNECT_LEVEL);
	}


	public static int getPreferenceValue_disconnect_delay(SharedPreferences sp) {
		return getPreferenceValue(KEY_DISCONNECT_DELAY, sp, null, DEFAULT_DISCONNECT_DELAY);
	}


	public static boolean getPreferenceValue_connect_vibration_act(SharedPreferences sp) {
		return getPreferenceValue(KEY_CONNECT_VIBRATION_ACT, sp, null, DEFAULT_CONNECT_VIBRATION_ACT);
	}


	public static String getPreferenceValue_connect_vibration_type(SharedPreferences sp) {
		return getPreferenceValue(KEY_CONNECT_VIBRATION_TYPE, sp, null, DEFAULT_CONNECT_VIBRATION_TYPE);
	}

	public static boolean getPreferenceValue_disconnect_vibration_act(SharedPreferences sp) {
		return getPreferenceValue(KEY_DISCONNECT_VIBRATION_ACT, sp, null, DEFAULT_DISCONNECT_VIBRATION_ACT);
	}


	public static String getPreferenceValue_disconnect_vibration_type(SharedPreferences sp) {
		return getPreferenceValue(KEY_DISCONNECT_VIBRATION_TYPE, sp, null, DEFAULT_DISCONNECT_VIBRATION_TYPE);
	}


	/**
	 * When newValue is null, the stored boolean is read; otherwise newValue is returned unchanged.
	 * Because callers pass a bare null, defValue's type picks this overload.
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
	 * Reads text, defaulting to "", which makes parseInt throw and keeps defValue. Example: "-80"
	 * gives -80, while "" or "abc" gives defValue.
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
	 * Returns newValue if present, else the stored string, else defValue; the result is not
	 * checked against the list's codes.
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
	 * Maps a two-digit code to a pattern: "11" to "13" give short pulses and "21" to "23" give
	 * long ones, with the second digit as the pulse count. Any other code gives null, and
	 * vibrationType must be non-null because equals is called on it.
	 */
	public static long[] getVibration(String vibrationType) {
		if (vibrationType.equals("11"))
			return VIBRATION_SHORT_1;
		else if (vibrationType.equals("12"))
			return VIBRATION_SHORT_2;
		else if (vibrationType.equals("13"))
			return VIBRATION_SHORT_3;
		else if (vibrationType.equals("21"))
			return VIBRATION_LONG_1;
		else if (vibrationType.equals("22"))
			return VIBRATION_LONG_2;
		else if (vibrationType.equals("23"))
			return VIBRATION_LONG_3;
		return null;
	}

	/**
	 * Looks up the code in the entry-value array and returns the label at the same index in the
	 * parallel entries array, or null when the code is absent.
	 */
	public static String getVibrationString(Resources resources, String vibrationType) {
		final String[] KEYS   = resources.getStringArray(R.array.entries_vibration_type);
		final String[] VALUES = resources.getStringArray(R.array.entryvalues_vibration_type);
		for (int index = 0; index < VALUES.length; index++) {
			if (VALUES[index].equals(vibrationType)) {
				return KEYS[index];
			}
		}
		return null;
	}

    /**
     * The String cast holds because EditTextPreference passes its new text as a String.
     */
    private void setSummary_priority(Preference preference, Object newValue) {
		int value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_PRIORITY);
		preference.setSummary(String.format(getString(R.string.preference_individual_priority_summary_fmt), value));
    }

    /**
     * The Boolean cast holds because CheckBoxPreference passes its new state as a Boolean; nothing
     * sets a summary here.
     */
    private void setSummary_hidden_ssid(Preference preference, Object newValue) {
		boolean value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (Boolean)newValue, DEFAULT_HIDDEN_SSID);
		final CheckBoxPreference prefConnectAct = (CheckBoxPreference)findPreference(KEY_CONNECT_ACT);
		// A checked hidden_ssid disables connect_act, e.g. newValue true gives setEnabled(false).
		// The stored connect_act value is left as it is.
		prefConnectAct.setEnabled(!value);
    }

    /**
     * The same parse as the other numeric fields, falling back to DEFAULT_CONNECT_LEVEL.
     */
    private void setSummary_connect_level(Preference preference, Object newValue) {
		int value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_CONNECT_LEVEL);
		preference.setSummary(String.format(getString(R.string.preference_individual_connect_level_summary_fmt), value));
    }

    private void setSummary_connect_delay(Preference preference, Object newValue) {
		int value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_CONNECT_DELAY);
		preference.setSummary(String.format(getString(R.string.preference_individual_connect_delay_summary_fmt), value));
    }

    private void setSummary_disconnect_level(Preference preference, Object newValue) {
		int value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_DISCONNECT_LEVEL);
		preference.setSummary(String.format(getString(R.string.preference_individual_disconnect_level_summary_fmt), value));
    }

    private void setSummary_disconnect_delay(Preference preference, Object newValue) {
		int value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_DISCONNECT_DELAY);
		preference.setSummary(String.format(getString(R.string.preference_individual_disconnect_delay_summary_fmt), value));
    }

    /**
     * The stored or new code is shown through its label; an unknown code sets the summary to null.
     */
    private void setSummary_connect_vibration_type(Preference preference, Object newValue) {
		String value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_CONNECT_VIBRATION_TYPE);
		preference.setSummary(getVibrationString(getResources(), value));
    }

    private void setSummary_disconnect_vibration_type(Preference preference, Object newValue) {
		String value = getPreferenceValue(preference.getKey(), preference.getSharedPreferences(), (String)newValue, DEFAULT_DISCONNECT_VIBRATION_TYPE);
		preference.setSummary(getVibrationString(getResources(), value));
    }
}
