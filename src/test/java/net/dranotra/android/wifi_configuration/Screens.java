/*
 * Helpers for PreferenceActivity tests. tap finds a preference's row in the activity's list
 * adapter, clicks it and drains the main looper, so any dialog or screen it opens is ready.
 * summary reads a preference's summary and allows null.
 */
package net.dranotra.android.wifi_configuration;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

/** What a user does on the screens under test: taps a row of a settings list. */
final class Screens {
	private Screens() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the settings row of the preference with this key, as a finger on the list would. */
	static void tap(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// The adapter may hold items that are not Preferences, and the first row with the key
			// wins.
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// getView builds the row's view, and performItemClick sends the click to the
				// list's item listener as a touch would.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		// No matching row on this list, for example a preference on another screen, fails the
		// test.
		throw new AssertionError("no row " + key);
	}

	static String summary(PreferenceActivity activity, String key) {
		CharSequence s = activity.findPreference(key).getSummary();
		// A null summary is returned as null instead of throwing.
		return s == null ? null : s.toString();
	}
}
