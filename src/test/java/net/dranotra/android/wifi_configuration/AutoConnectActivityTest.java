/*
 * Robolectric tests drive AutoConnectActivity by clicking its views and then idling the main
 * looper, so the Handler messages the activity posts actually run. After that they check dialog
 * titles and messages, toasts, the value shown beside each row, started activities and stored
 * preferences. ROWS and SETTINGS restate the activity's tables on their own, so a changed key,
 * text or screen there fails here instead of passing silently.
 */
package net.dranotra.android.wifi_configuration;

import static android.content.Context.MODE_PRIVATE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The auto-login set-up screen: the flags SwitcherService reads, the settings rows, help. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A field initializer, so JUnit builds a fresh activity for every test method; setup drives it
	 * through create, start and resume.
	 */
	private final ActivityController<AutoConnectActivity> controller = Robolectric.buildActivity(AutoConnectActivity.class).setup();
	private final AutoConnectActivity activity = controller.get();

	/** Row, the key SwitcherService reads (PREFERENCE_KEY_AC_*), apply and remove texts, the SSID the jcfw texts take. */
	private static final Object[][] ROWS = {
		{R.id.ac_view_docomo_wpa2_psk, "auto_connect_docomo_wpa2", R.string.dialog_ac_text_docomo_wpa2_psk_web_apply, R.string.dialog_ac_text_docomo_wpa2_psk_web_remove, null},
		{R.id.ac_view_docomo_wep, "auto_connect_docomo_wep", R.string.dialog_ac_text_docomo_wep_web_apply, R.string.dialog_ac_text_docomo_wep_web_remove, null},
		{R.id.ac_view_wi2_n_wpa2_psk, "auto_connect_wi2_n_wpa2", R.string.dialog_ac_text_wi2_n_wpa2_psk_web_apply, R.string.dialog_ac_text_wi2_n_wpa2_psk_web_remove, null},
		{R.id.ac_view_wi2_n_none, "auto_connect_wi2_n_none", R.string.dialog_ac_text_wi2_n_none_web_apply, R.string.dialog_ac_text_wi2_n_none_web_remove, null},
		{R.id.ac_view_wi2_p_wpa2_psk, "auto_connect_wi2_p_wpa2", R.string.dialog_ac_text_wi2_p_wpa2_psk_web_apply, R.string.dialog_ac_text_wi2_p_wpa2_psk_web_remove, null},
		{R.id.ac_view_wi2_p_none, "auto_connect_wi2_p_none", R.string.dialog_ac_text_wi2_p_none_web_apply, R.string.dialog_ac_text_wi2_p_none_web_remove, null},
		{R.id.ac_view_wi2_ws_none, "auto_connect_wi2_ws_none", R.string.dialog_ac_text_wi2_ws_none_web_apply, R.string.dialog_ac_text_wi2_ws_none_web_remove, null},
		{R.id.ac_view_bbmp_wpa2_psk, "auto_connect_bbmp_wpa2", R.string.dialog_ac_text_bbmp_wpa2_psk_web_apply, R.string.dialog_ac_text_bbmp_wpa2_psk_web_remove, null},
		{R.id.ac_view_bbmp_wep, "auto_connect_bbmp_wep", R.string.dialog_ac_text_bbmp_wep_web_apply, R.string.dialog_ac_text_bbmp_wep_web_remove, null},
		{R.id.ac_view_uq_wep, "auto_connect_uq_wep", R.string.dialog_ac_text_uq_wep_web_apply, R.string.dialog_ac_text_uq_wep_web_remove, null},
		{R.id.ac_view_7spot_none, "auto_connect_7spot_none", R.string.dialog_ac_text_7spot_none_web_apply_auto, R.string.dialog_ac_text_7spot_none_web_remove_auto, null},
		{R.id.ac_view_lawson_none, "auto_connect_lawson_none", R.string.dialog_ac_text_lawson_none_web_apply_auto, R.string.dialog_ac_text_lawson_none_web_remove_auto, null},
		{R.id.ac_view_famima_none, "auto_connect_famima_none", R.string.dialog_ac_text_famima_none_web_apply_auto, R.string.dialog_ac_text_famima_none_web_remove_auto, null},
		{R.id.ac_view_jcfw_tokyometro_none, "auto_connect_jcfw_tokyometro_none", R.string.dialog_ac_text_jcfw_none_web_apply_fmt, R.string.dialog_ac_text_jcfw_none_web_remove_fmt, "Metro_Free_Wi-Fi"},
		{R.id.ac_view_jcfw_toeisubway_none, "auto_connect_jcfw_toeisubway_none", R.string.dialog_ac_text_jcfw_none_web_apply_fmt, R.string.dialog_ac_text_jcfw_none_web_remove_fmt, "Toei_Subway_Free_Wi-Fi"},
		{R.id.ac_view_jcfw_toeibus_none, "auto_connect_jcfw_toeibus_none", R.string.dialog_ac_text_jcfw_none_web_apply_fmt, R.string.dialog_ac_text_jcfw_none_web_remove_fmt, "Toei_Bus_Free_Wi-Fi"},
		{R.id.ac_view_jcfw_jreast_none, "auto_connect_jcfw_jreast_none", R.string.dialog_ac_text_jcfw_none_web_apply_fmt, R.string.dialog_ac_text_jcfw_none_web_remove_fmt, "JR-EAST_FREE_Wi-Fi"},
		{R.id.ac_view_starbucks_none, "auto_connect_starbucks_none", R.string.dialog_ac_text_starbucks_none_web_apply, R.string.dialog_ac_text_starbucks_none_web_remove, null},
		{R.id.ac_view_ntteast_wpa2_psk, "auto_connect_ntteast_wpa2", R.string.dialog_ac_text_ntteast_wpa2_psk_web_apply, R.string.dialog_ac_text_ntteast_wpa2_psk_web_remove, null},
		{R.id.ac_view_ntteast_wep, "auto_connect_ntteast_wep", R.string.dialog_ac_text_ntteast_wep_web_apply, R.string.dialog_ac_text_ntteast_wep_web_remove, null},
	};

	/**
	 * Order matches the expected filled array in the settings-value test, index for index.
	 */
	private static final Object[][] SETTINGS = {
		{R.id.ac_view_docomo_settings, AutoConnectDocomo.class},
		{R.id.ac_view_wi2_settings, AutoConnectWi2.class},
		{R.id.ac_view_bbmp_settings, AutoConnectBbmp.class},
		{R.id.ac_view_uq_settings, AutoConnectUq.class},
		{R.id.ac_view_7spot_settings, AutoConnect7spot.class},
		{R.id.ac_view_lawson_settings, AutoConnectLawson.class},
		{R.id.ac_view_famima_settings, AutoConnectFamima.class},
		{R.id.ac_view_jcfw_settings, AutoConnectJCFW.class},
		{R.id.ac_view_starbucks_settings, AutoConnectStarbucks.class},
		{R.id.ac_view_ntteast_settings, AutoConnectNttEast.class},
	};

	/**
	 * performClick only makes onClick post a message, so the looper must be idled for onClickItem
	 * to run before any assertion.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** The value shown next to a row's label. */
	private String value(int rowId) {
		// Assumes the status TextView is the second child of the row's ViewGroup in the layout.
		return ((TextView) ((ViewGroup) activity.findViewById(rowId)).getChildAt(1)).getText().toString();
	}

	/** Clicks the row, checks its dialog's title and message, presses the given button. */
	private void answer(Object[] row, int titleId, int textId, int button) {
		click((Integer) row[0]);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(titleId), shadowOf(dialog).getTitle().toString());
		// Mirrors showApplyDialog: a null SSID means plain text, otherwise the text is a format
		// that takes the SSID.
		String text = row[4] == null ? app.getString(textId) : app.getString(textId, row[4]);
		assertEquals(text, shadowOf(dialog).getMessage().toString());
		// getButton works here because the dialog has already been shown; idling afterwards runs
		// anything the button posted.
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void applyingAndRemovingARowSetsAndClearsTheFlagTheServiceReads() {
		// The same file name the activity writes to, so these reads see its commits.
		SharedPreferences internal = app.getSharedPreferences("internal", MODE_PRIVATE);
		for (Object[] row : ROWS) {
			assertEquals(app.getString(R.string.activity_ac_value_dot), value((Integer) row[0]));
			// Cancelling first proves the negative button writes nothing: the key is still absent,
			// not merely false.
			answer(row, R.string.dialog_ac_title_apply, (Integer) row[2], DialogInterface.BUTTON_NEGATIVE);
			assertFalse(internal.contains((String) row[1]));
			answer(row, R.string.dialog_ac_title_apply, (Integer) row[2], DialogInterface.BUTTON_POSITIVE);
			// The key is passed as the failure message so a failing row names itself.
			assertTrue((String) row[1], internal.getBoolean((String) row[1], false));
			assertEquals(app.getString(R.string.activity_ac_value_on_web), value((Integer) row[0]));
			assertEquals(app.getString(R.string.activity_toast_setupAutoConnect_add), ShadowToast.getTextOfLatestToast());
		}
		// Exactly one key per row proves no row writes a second or shared key.
		assertEquals(ROWS.length, internal.getAll().size());
		for (Object[] row : ROWS) {
			// Each flag is now on, so the dialog must show the remove title and remove text.
			answer(row, R.string.dialog_ac_title_remove, (Integer) row[3], DialogInterface.BUTTON_POSITIVE);
			// Default true means an absent key would fail here, so removing must store an explicit
			// false.
			assertFalse((String) row[1], internal.getBoolean((String) row[1], true));
			assertEquals(app.getString(R.string.activity_ac_value_dot), value((Integer) row[0]));
			assertEquals(app.getString(R.string.activity_toast_setupAutoConnect_remove), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aSettingsRowStartsItsScreen() {
		for (Object[] row : SETTINGS) {
			click((Integer) row[0]);
			assertEquals(((Class<?>) row[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aSettingsValueTurnsFilledOnceAValidLoginIsStoredAndTheScreenResumes() {
		for (Object[] row : SETTINGS) {
			// Before anything is stored every settings row shows not filled.
			assertEquals(app.getString(R.string.activity_ac_value_not_filled), value((Integer) row[0]));
		}
		// Each store commits plain strings; the getters in each service's class decide whether a
		// stored value counts as a login.
		store(AutoConnectDocomo.PREFERENCE_NAME, "spmode_id", "taro-spmode@docomo", "spmode_pass", "pw");
		// BBMP logs in with the Wi2 account, which also fills Wi2; UQ keeps its own (empty) one.
		store(AutoConnectBbmp.PREFERENCE_NAME, "isp", "wi2");
		store(AutoConnectWi2.PREFERENCE_NAME, "wi2_id", "abc", "wi2_pass", "pw");
		// 7SPOT with its second account; LAWSON and JCFW need an ID only, FamilyMart a password too.
		store(AutoConnect7spot.PREFERENCE_NAME, "isp", "7ns", "7ns_id", "taro", "7ns_pass", "pw");
		store(AutoConnectLawson.PREFERENCE_NAME, "lawson_id", "taro@example.jp");
		store(AutoConnectJCFW.PREFERENCE_NAME, "jcfw_id", "taro");
		store(AutoConnectFamima.PREFERENCE_NAME, "famima_id", "taro@example.jp");
		store(AutoConnectNttEast.PREFERENCE_NAME, "ntteast_id", "@e-flets.jp", "ntteast_pass", "pw");
		// Pausing and resuming makes onResume post a redraw, which runs only when the looper is
		// idled on the next line.
		controller.pause().resume();
		shadowOf(getMainLooper()).idle();

		// Traced through isLoginFilled: AutoConnectDocomo, AutoConnectWi2 and AutoConnectBbmp are
		// filled; AutoConnectUq has nothing of its own; AutoConnect7spot passes on its second
		// pair; AutoConnectLawson has an ID; AutoConnectFamima lacks a password;
		// AutoConnectStarbucks has nothing. AutoConnectJCFW and AutoConnectNttEast stay not filled
		// although values were stored, so their getters return null for these values.
		boolean[] filled = {true, true, true, false, true, true, false, false, false, false};
		for (int i = 0; i < SETTINGS.length; i++) {
			String expected = app.getString(filled[i] ? R.string.activity_ac_value_filled : R.string.activity_ac_value_not_filled);
			assertEquals(((Class<?>) SETTINGS[i][1]).getSimpleName(), expected, value((Integer) SETTINGS[i][0]));
		}
	}

	private void store(String file, String... keyValues) {
		SharedPreferences.Editor editor = app.getSharedPreferences(file, MODE_PRIVATE).edit();
		// Arguments are read as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			editor.putString(keyValues[i], keyValues[i + 1]);
		}
		// commit is synchronous, so the values are in place before the activity resumes and reads
		// them.
		editor.commit();
	}

	@Test
	public void helpOpensTheHelpDialog() {
		click(R.id.ac_view_help);
		// Only the title is checked; the help buttons and their links are not exercised.
		assertEquals(app.getString(R.string.dialog_common_title_help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
