/*
 * Checks how system files from the base and custom directories merge into one list. A custom file
 * replaces the base file of the same name. Files with an extension the adapter does not take are
 * left out. The test expects the merged list with Depot first and Yard at index 1.
 */
package app.settings2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import e.client.StartTest;

@RunWith(RobolectricTestRunner.class)
public class SystemListTest {

	@Test
	public void customFileHidesTheBaseFileOfTheSameNameAndOtherFilesAreNoSystems() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File base = new File(SettingsStore.getBaseDir(context), "system_settings");
		File custom = new File(SettingsStore.getCustomDir(context), "system_settings");
		StartTest.writeSystem(base, "Depot.awc", "Depot from base");
		StartTest.writeSystem(base, "Yard.astro", "Yard");
		StartTest.writeSystem(custom, "Depot.awc", "Depot edited");
		// a file of another type is not a system
		StartTest.writeSystem(custom, "readme.txt", "Notes");

		ArrayList<DeviceConfig> systems = new SystemSettingsAdapter(context, false).loadAllSettings();

		assertEquals(2, systems.size());
		assertEquals("Depot edited", systems.get(0).name);
		assertEquals("Yard", systems.get(1).name);
		assertEquals(1, systems.get(1).index);
	}
}
