/*
 * Holds shadow classes that tests list in @Config(shadows = ...) to replace Robolectric's default
 * ones. Their bodies are empty, so no methods beyond those of the base shadow are intercepted, and
 * the framework's TabHost, TabSpec, TabActivity and ActivityGroup code runs. NoSdkSandbox
 * intercepts one static method so that activity starts never reach a class the host lacks.
 */
package net.dranotra.android.wifi_configuration;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration: Robolectric's default shadows fake TabHost and TabActivity (no indicators,
 * no content). These empty shadows, given with @Config(shadows = ...), let the framework's own
 * TabHost code run, as on a device.
 */
final class RealTabs {
	/**
	 * Never instantiated; the class only groups the shadows.
	 */
	private RealTabs() {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/** SDK 35's activity start asks this class, which the JVM host lacks; no intent is a sandbox one. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so every intent takes the ordinary activity-start path.
			return false;
		}
	}
}
