/*
 * Opens each of the ten settings screens under Robolectric and checks what a new user sees: the
 * title, the ISP and ID summaries, and masked, unset password fields. The later tests feed values
 * through each preference's own change listener, as its dialog would, and then read back the login
 * that the screens' static getters build from the same SharedPreferences files. SCREENS drives the
 * first test. The other tests each pick one screen and trace trimming, suffix handling and ISP
 * switching. Values must go through enter(), because only the listener decides whether a value is
 * stored and what the summary shows.
 */
package net.dranotra.android.wifi_configuration;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.InputType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ten AutoConnect* settings screens and the login their static getters give SwitcherService. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectScreensTest {
	/**
	 * The screens write their preference files through this application, so getSharedPreferences
	 * on it reads exactly what enter() stored.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Screen, service name, ISP entries, the ID field of its default ISP and that field's hint. */
	private static final Object[][] SCREENS = {
		{AutoConnectDocomo.class, R.string.common_service_name_docomo, R.array.entries_preference_docomo_isp, "spmode_id", R.string.preference_auto_connect_docomo_spmode_id_summary},
		{AutoConnectWi2.class, R.string.common_service_name_wi2, R.array.entries_preference_wi2_isp, "wi2_id", R.string.preference_auto_connect_wi2_id_summary},
		{AutoConnectBbmp.class, R.string.common_service_name_bbmp, R.array.entries_preference_bbmp_isp, "bbmp_id", R.string.preference_auto_connect_simple_id_summary},
		{AutoConnectUq.class, R.string.common_service_name_uq, R.array.entries_preference_uq_isp, "uq_id", R.string.preference_auto_connect_simple_id_summary},
		{AutoConnect7spot.class, R.string.common_service_name_7spot, R.array.entries_preference_7spot_isp, "7spot_id", R.string.preference_auto_connect_7spot_7spot_id_summary},
		{AutoConnectLawson.class, R.string.common_service_name_lawson, R.array.entries_preference_lawson_isp, "lawson_id", R.string.preference_auto_connect_lawson_id_summary},
		{AutoConnectFamima.class, R.string.common_service_name_famima, R.array.entries_preference_famima_isp, "famima_id", R.string.preference_auto_connect_famima_id_summary},
		{AutoConnectJCFW.class, R.string.common_service_name_jcfw, R.array.entries_preference_jcfw_isp, "jcfw_id", R.string.preference_auto_connect_jcfw_id_summary},
		{AutoConnectStarbucks.class, R.string.common_service_name_starbucks, R.array.entries_preference_starbucks_isp, "starbucks_id", R.string.preference_auto_connect_starbucks_id_summary},
		{AutoConnectNttEast.class, R.string.common_service_name_ntteast, R.array.entries_preference_ntteast_isp, "ntteast_id", R.string.preference_auto_connect_ntteast_id_summary},
	};

	/**
	 * SCREENS keeps the classes as Object, so the cast cannot be checked. setupActivity runs the
	 * lifecycle up to resume, which inflates the preferences before any findPreference call.
	 */
	@SuppressWarnings("unchecked")
	private static PreferenceActivity open(Object screen) {
		return Robolectric.setupActivity((Class<? extends PreferenceActivity>) screen);
	}

	/** What the preference's dialog does when the user enters a value and presses OK. */
	private static void enter(PreferenceActivity screen, String key, String value) {
		// An unknown key makes findPreference return null. A preference without a change listener
		// makes the next line throw NullPointerException.
		Preference preference = screen.findPreference(key);
		// As with the framework dialog, a value is stored only when the listener returns true. A
		// rejected value leaves the earlier one in place for the getters.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			// Only list and text preferences are handled; any other type fails the cast in the
			// else branch.
			if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(value);
			} else {
				((EditTextPreference) preference).setText(value);
			}
		}
	}

	/**
	 * Throws NullPointerException when the summary is null, where Screens.summary returns null
	 * instead.
	 */
	private static String summary(PreferenceActivity screen, String key) {
		return screen.findPreference(key).getSummary().toString();
	}

	@Test
	public void eachScreenOpensWithItsSummaries() {
		// Index 0 is the text for an unset password and index 1 the text for a set one, as the
		// checks further down use them.
		String[] passSummary = app.getResources().getStringArray(R.array.preference_pass_summary);
		for (Object[] row : SCREENS) {
			PreferenceActivity screen = open(row[0]);
			// The service name is both the argument of the title format and the message of each
			// check, so a failure names the screen.
			String name = app.getString((Integer) row[1]);
			assertEquals(app.getString(R.string.preference_auto_connect_title_fmt, name), screen.getTitle().toString());
			// A newly opened screen summarises its ISP list with the first entry and its default
			// ID field with that field's hint.
			assertEquals(name, app.getResources().getStringArray((Integer) row[2])[0], summary(screen, "isp"));
			assertEquals(name, app.getString((Integer) row[4]), summary(screen, (String) row[3]));
			// The walk starts at the root so that passwords inside nested categories are checked
			// too.
			assertPasswordsHiddenAndNotSet(screen.getPreferenceScreen(), passSummary[0]);
		}
	}

	/**
	 * Every preference that is not a group needs a key, or getKey().endsWith throws. Any key
	 * ending in "_pass" must belong to an EditTextPreference.
	 */
	private static void assertPasswordsHiddenAndNotSet(PreferenceGroup group, String notSet) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				assertPasswordsHiddenAndNotSet((PreferenceGroup) preference, notSet);
			} else if (preference.getKey().endsWith("_pass")) {
				int inputType = ((EditTextPreference) preference).getEditText().getInputType();
				// The mask drops the class and flag bits, so TYPE_CLASS_TEXT |
				// TYPE_TEXT_VARIATION_PASSWORD compares as TYPE_TEXT_VARIATION_PASSWORD alone.
				assertEquals(preference.getKey(), InputType.TYPE_TEXT_VARIATION_PASSWORD, inputType & InputType.TYPE_MASK_VARIATION);
				assertEquals(notSet, preference.getSummary().toString());
			}
		}
	}

	@Test
	public void anIdShowsAndLogsInOnlyWhenValidAndAPasswordShowsOnlyThatItIsSet() {
		PreferenceActivity screen = open(AutoConnectDocomo.class);
		// Robolectric gives each test a new application, so this file starts empty.
		SharedPreferences sp = app.getSharedPreferences(AutoConnectDocomo.PREFERENCE_NAME, MODE_PRIVATE);
		enter(screen, "spmode_pass", "secret");
		// The summary only says that a password is set and never shows it, while the getter still
		// returns the stored text.
		assertEquals(app.getResources().getStringArray(R.array.preference_pass_summary)[1], summary(screen, "spmode_pass"));
		assertEquals("secret", AutoConnectDocomo.getPreferenceValue_auth_pass(sp));

		// No name part before the suffix: the hint, and no login.
		enter(screen, "spmode_id", "-spmode@docomo");
		assertEquals(app.getString(R.string.preference_auto_connect_docomo_spmode_id_summary), summary(screen, "spmode_id"));
		assertNull(AutoConnectDocomo.getPreferenceValue_auth_id(sp));

		// Surrounding spaces are trimmed both in the summary and in the login.
		enter(screen, "spmode_id", " taro-spmode@docomo ");
		assertEquals("taro-spmode@docomo", summary(screen, "spmode_id"));
		assertEquals("taro-spmode@docomo", AutoConnectDocomo.getPreferenceValue_auth_id(sp));
	}

	@Test
	public void anIdWithoutItsSuffixLogsInWithIt() {
		PreferenceActivity docomo = open(AutoConnectDocomo.class);
		SharedPreferences sp = app.getSharedPreferences(AutoConnectDocomo.PREFERENCE_NAME, MODE_PRIVATE);
		// Switching the ISP changes which ID key the getter reads. Here an ID given without the
		// suffix comes back with "-mopera@docomo" appended, and one that already has it is left
		// unchanged.
		enter(docomo, "isp", "moperau");
		enter(docomo, "moperau_id", "taro");
		assertEquals("taro-mopera@docomo", AutoConnectDocomo.getPreferenceValue_auth_id(sp));
		enter(docomo, "moperau_id", "taro-mopera@docomo");
		assertEquals("taro-mopera@docomo", AutoConnectDocomo.getPreferenceValue_auth_id(sp));
		// The second ISP reads its own ID key but appends the same suffix.
		enter(docomo, "isp", "bizmopera");
		enter(docomo, "bizmopera_id", "hanako");
		assertEquals("hanako-mopera@docomo", AutoConnectDocomo.getPreferenceValue_auth_id(sp));

		// BBMP and UQ over Wi2 log in with the Wi2 ID, suffixed with @wi2.
		SharedPreferences spWi2 = app.getSharedPreferences(AutoConnectWi2.PREFERENCE_NAME, MODE_PRIVATE);
		// Each open() builds a new activity that writes its own preference file. The getters on
		// the next lines take the screen's own file, which holds the ISP choice, and the Wi2 file,
		// which holds the only stored ID "abc".
		enter(open(AutoConnectWi2.class), "wi2_id", "abc");
		enter(open(AutoConnectBbmp.class), "isp", "wi2");
		enter(open(AutoConnectUq.class), "isp", "wi2");
		assertEquals("abc@wi2", AutoConnectBbmp.getPreferenceValue_auth_id(app.getSharedPreferences(AutoConnectBbmp.PREFERENCE_NAME, MODE_PRIVATE), spWi2));
		assertEquals("abc@wi2", AutoConnectUq.getPreferenceValue_auth_id(app.getSharedPreferences(AutoConnectUq.PREFERENCE_NAME, MODE_PRIVATE), spWi2));
	}

	@Test
	public void aWi2IdLogsInWithoutItsWi2Suffix() {
		PreferenceActivity screen = open(AutoConnectWi2.class);
		SharedPreferences sp = app.getSharedPreferences(AutoConnectWi2.PREFERENCE_NAME, MODE_PRIVATE);
		// Each pair is input and expected login. After trimming, only an exact "@wi2" ending is
		// dropped, and an ID at any other domain stays whole.
		String[][] cases = {{"abc@wi2", "abc"}, {" abc@wi2 ", "abc"}, {"abc@other", "abc@other"}};
		for (String[] c : cases) {
			enter(screen, "wi2_id", c[0]);
			// The input doubles as the assertion message.
			assertEquals(c[0], c[1], AutoConnectWi2.getPreferenceValue_auth_id(sp));
		}
	}

	@Test
	public void onlyTheSelectedIspsFieldsAreEnabledAndGiveTheLogin() {
		// With the default ISP only its own ID and password fields are enabled, and only they feed
		// the getters.
		PreferenceActivity screen = open(AutoConnect7spot.class);
		SharedPreferences sp = app.getSharedPreferences(AutoConnect7spot.PREFERENCE_NAME, MODE_PRIVATE);
		enter(screen, "7spot_id", "taro@example.jp");
		enter(screen, "7spot_pass", "pw");
		assertTrue(screen.findPreference("7spot_id").isEnabled());
		assertFalse(screen.findPreference("7ns_id").isEnabled());
		assertEquals("taro@example.jp", AutoConnect7spot.getPreferenceValue_auth_id_7spot(sp));

		// Choosing the second entry moves the ISP summary to entries[1], disables the first ISP's
		// fields and enables the second's.
		enter(screen, "isp", "7ns");
		assertEquals(app.getResources().getStringArray(R.array.entries_preference_7spot_isp)[1], summary(screen, "isp"));
		for (String key : new String[] {"7spot_id", "7spot_pass"}) {
			assertFalse(key, screen.findPreference(key).isEnabled());
		}
		for (String key : new String[] {"7ns_id", "7ns_pass"}) {
			assertTrue(key, screen.findPreference(key).isEnabled());
		}
		// The getters for the first ISP return null once another ISP is chosen, even though its
		// values are still stored.
		assertNull(AutoConnect7spot.getPreferenceValue_auth_id_7spot(sp));
		assertNull(AutoConnect7spot.getPreferenceValue_auth_pass_7spot(sp));
	}
}
