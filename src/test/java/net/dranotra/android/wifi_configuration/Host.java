/*
 * Plays the platform's part in SwitcherService's lifecycle under Robolectric. service() builds one
 * real instance per Host and registers its binder, so that bindService calls in the app reach it.
 * startServices() drains the queued startService intents into that instance's onStartCommand. Call
 * service() before the code that binds, and startServices() after the code that starts the
 * service.
 */
package net.dranotra.android.wifi_configuration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric leaves out: Android creates SwitcherService for
 * startService/bindService and hands it each started intent; Robolectric does neither.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * startServices returns this field, which stays null when service() was never called and no
	 * intent was queued.
	 */
	SwitcherService service;
	/** The last test's service: its timer would go on ticking into the next test. */
	private static SwitcherService last;

	/** Creates the real service once and gives bindService its binder, as Android would. */
	SwitcherService service() {
		if (service == null) {
			// Destroying the previous service stops its timer before a new one is built. Any
			// RuntimeException is swallowed, because the old instance may already be gone.
			if (last != null) {
				try {
					last.onDestroy();
				} catch (RuntimeException e) {
					// its receiver went with its test, or its test destroyed it already
				}
			}
			Intent intent = new Intent(app, SwitcherService.class);
			service = Robolectric.buildService(SwitcherService.class, intent).create().get();
			// The binder is registered once, and every later bindService in this test receives
			// this same instance.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SwitcherService.class), service.onBind(intent));
			last = service;
		}
		return service;
	}

	/** Delivers the intents passed to startService so far to the service's onStartCommand. */
	SwitcherService startServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Every intent is delivered with flags 0 and startId 1, and the first one also creates
			// the service if needed.
			service().onStartCommand(intent, 0, 1);
		}
		return service;
	}
}
