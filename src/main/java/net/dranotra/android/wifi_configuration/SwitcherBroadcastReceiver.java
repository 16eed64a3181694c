/*
 * Handles only the boot-completed broadcast; every other action is ignored. It combines the boot
 * policy from the "common" file with the last service state in "internal" to decide what state to
 * record and whether to start SwitcherService. "restore" starts the service unless it was last
 * marked inactive. "deactivate" marks it inactive and never starts it. Any other policy marks it
 * active and starts it.
 */
package net.dranotra.android.wifi_configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * startService(SwitcherService)
 */
public class SwitcherBroadcastReceiver extends BroadcastReceiver {
	private static final String PREFERENCE_KEY_SERVICE_STATE = "service_state";
	private static final String PREFERENCE_VALUE_SERVICE_STATE_ACTIVE = "active";
	private static final String PREFERENCE_VALUE_SERVICE_STATE_INACTIVE = "inactive";
	/**
	 * Private file that holds the last recorded service state under PREFERENCE_KEY_SERVICE_STATE.
	 */
	private static final String PREFERENCE_NAME_INTERNAL = "internal";
	private static final String PREFERENCE_VALUE_BOOT_COMPLETED_ACTIVATE_SERVICE_RESTORE = "restore";
	private static final String PREFERENCE_VALUE_BOOT_COMPLETED_ACTIVATE_SERVICE_DEACTIVATE = "deactivate";

	public SwitcherBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences spInternal = context.getSharedPreferences(PREFERENCE_NAME_INTERNAL, Context.MODE_PRIVATE);
			// This is empty when no state was ever recorded; under "restore" that does not count
			// as inactive, so the service is started.
			String lastServiceState = spInternal.getString(PREFERENCE_KEY_SERVICE_STATE, "");

			SharedPreferences spCommon = context.getSharedPreferences("common", Context.MODE_PRIVATE);
			String action_value = SwitcherCommonPreference.getPreferenceValue_boot_completed_activate_service(spCommon);
			if (action_value.equals(PREFERENCE_VALUE_BOOT_COMPLETED_ACTIVATE_SERVICE_RESTORE)) {
				// do nothing if the service was inactive
				if (lastServiceState.equals(PREFERENCE_VALUE_SERVICE_STATE_INACTIVE)) {
					return;
				}
			} else if (action_value.equals(PREFERENCE_VALUE_BOOT_COMPLETED_ACTIVATE_SERVICE_DEACTIVATE)) {
				// mark the service inactive unless it already is
				if (!lastServiceState.equals(PREFERENCE_VALUE_SERVICE_STATE_INACTIVE)) {
					SharedPreferences.Editor editor = spInternal.edit();
					editor.putString(PREFERENCE_KEY_SERVICE_STATE, PREFERENCE_VALUE_SERVICE_STATE_INACTIVE);
					editor.commit(); // save now
				}
				// Returns without starting the service, whatever the previous state was.
				return;
			} else { // activate
				// Any policy other than "restore" or "deactivate" lands here, and the state is
				// only rewritten when it differs.
				if (!lastServiceState.equals(PREFERENCE_VALUE_SERVICE_STATE_ACTIVE)) {
					SharedPreferences.Editor editor = spInternal.edit();
					editor.putString(PREFERENCE_KEY_SERVICE_STATE, PREFERENCE_VALUE_SERVICE_STATE_ACTIVE);
					editor.commit(); // save now
				}
			}
			// Reached for "restore" with a last state other than inactive, and for every policy
			// other than "deactivate".
			Intent serviceIntent = new Intent(context, SwitcherService.class);
			context.startService(serviceIntent);
		}
	}
}
