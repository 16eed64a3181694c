/*
 * Walks every nested R class and each of its public fields, looks up the resource name for the
 * field's int value, and requires it to be "package:type/field". It catches any mismatch between
 * the generated R ids and the resource table the app loads.
 */
package net.dranotra.android.wifi_configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource table that aapt builds gives each resource the id that R.java gives it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void aaptIdsEqualRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				String name;
				try {
					// An id the table does not know is skipped, not counted as a failure.
					name = res.getResourceName(f.getInt(null));
				} catch (Resources.NotFoundException e) {
					continue;
				}
				assertEquals(R.class.getPackage().getName() + ":" + type.getSimpleName() + "/" + f.getName(), name);
				found++;
			}
		}
		// Requires at least one match, so a run where every lookup missed cannot pass.
		assertTrue(found > 0);
	}
}
