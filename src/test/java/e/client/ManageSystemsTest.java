/*
 * Tests the system overview screen over one Extend (.awc) and one Astro (.astro) system file. A
 * long-press Edit opens the editor for the file's kind and passes its path as "sysfilepath", and
 * Delete removes both the file and the row. The reset-defaults menu removes the stored systems and
 * writes the default Astro system.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.consafelogistics.x2client.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.settings2.SettingsStore;

/** Manage systems: the stored systems, Edit by kind, Delete, reset to defaults. */
@RunWith(RobolectricTestRunner.class)
public class ManageSystemsTest {

	@Test
	public void editDeleteAndResetTheStoredSystems() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File custom = new File(SettingsStore.getCustomDir(context), "system_settings");
		// The file extension decides the kind and so the editor opened.
		StartTest.writeSystem(custom, "Depot.awc", "Depot");
		StartTest.writeSystem(custom, "Yard.astro", "Yard");

		ActivityController<EditSystemOverviewActivity> controller = Robolectric.buildActivity(EditSystemOverviewActivity.class).setup();
		EditSystemOverviewActivity overview = controller.get();
		ListView list = overview.findViewById(R.id.systems);
		assertEquals(2, list.getAdapter().getCount());

		Ui.longPressRow(list, "Yard", "Edit");
		Intent astro = shadowOf(overview).getNextStartedActivity();
		// An Astro system opens EditAstroSystemActivity with a plain start, not for a result.
		assertEquals(EditAstroSystemActivity.class.getName(), astro.getComponent().getClassName());
		assertEquals(new File(custom, "Yard.astro").getPath(), astro.getStringExtra("sysfilepath"));

		Ui.longPressRow(list, "Depot", "Edit");
		// An Extend system's editor is started for a result instead.
		IntentForResult extend = shadowOf(overview).getNextStartedActivityForResult();
		assertEquals(EditSystemActivity.class.getName(), extend.intent.getComponent().getClassName());
		assertEquals(new File(custom, "Depot.awc").getPath(), extend.intent.getStringExtra("sysfilepath"));

		// back from an editor: the list is reloaded and its rows unchecked
		controller.pause().resume();
		Ui.longPressRow(list, "Depot", "Delete");
		// Delete removes the file from storage, not only the row.
		assertFalse(new File(custom, "Depot.awc").exists());
		assertEquals(1, list.getAdapter().getCount());

		Ui.clickMenu(overview, context.getString(R.string.reset_defaults));
		assertFalse(new File(custom, "Yard.astro").exists());
		// After the reset only the default Astro.astro remains, so the list holds one row.
		assertTrue(new File(custom, "Astro.astro").exists());
		Ui.row(list, "Astro");
		assertEquals(1, list.getAdapter().getCount());
	}
}
