/*
 * Checks the screens for creating and editing systems: the kind chooser, the Astro editor and the
 * Extend editor. Each editor saves when Back is pressed and then returns to the system overview.
 * The tests verify a save by reopening the file under the "sysfilepath" extra and reading every
 * field back. Spinner values are chosen the way a user does it, through the edit icon's popup
 * list, by the pick helper. Saving is refused for an empty name or for another system's name, and
 * the Extend editor deletes its file once the name and host are both cleared.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;

import com.consafelogistics.x2client.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import app.settings2.AstroSettingsAdapter;
import app.settings2.SettingsStore;

/** New system by kind, and the Astro and Extend editors. */
@RunWith(RobolectricTestRunner.class)
public class EditSystemsTest {

	@Test
	public void newSystemAsksForTheKindAndOpensItsEditor() {
		EditSystemOverviewActivity overview = Robolectric.buildActivity(EditSystemOverviewActivity.class).setup().get();
		Ui.clickMenu(overview, "New system");
		Intent choose = shadowOf(overview).getNextStartedActivity();
		assertEquals(ChooseSystemToCreateActivity.class.getName(), choose.getComponent().getClassName());

		ChooseSystemToCreateActivity chooser = Robolectric.buildActivity(ChooseSystemToCreateActivity.class, choose).setup().get();
		ListView kinds = chooser.findViewById(R.id.systems);
		Ui.tapRow(kinds, "Astro WMS");
		assertEquals(EditAstroSystemActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
		Ui.tapRow(kinds, "Extend server");
		assertEquals(EditSystemActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
	}

	static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the edit icon beside the spinner and picks the entry at this position in the list it opens. */
	static void pick(android.app.Activity a, int icon, int spinner, int position) {
		// The spinners are changed through the popup that the icon opens, not through
		// setSelection; the last assertion checks that the chosen item reached the spinner.
		a.findViewById(icon).performClick();
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		assertTrue(popup.isShowing());
		popup.performItemClick(position);
		Ui.idle();
		assertEquals(position, ((Spinner) a.findViewById(spinner)).getSelectedItemPosition());
	}

	@Test
	public void astroEditorSavesEveryFieldOnBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// An intent without "sysfilepath" opens the editor for a new system.
		EditAstroSystemActivity editor = Robolectric.buildActivity(EditAstroSystemActivity.class, new Intent(context, EditAstroSystemActivity.class)).setup().get();
		type(editor, R.id.etName, "Hall");
		pick(editor, R.id.image_view_edit_connection_mode_value, R.id.spinnerConnectionMode, 1);
		type(editor, R.id.etHttpsUrl, "https://localhost/x2");
		type(editor, R.id.etHost, "localhost");
		type(editor, R.id.etPort, "4600");
		((CheckBox) editor.findViewById(R.id.chkSSL)).setChecked(true);
		pick(editor, R.id.image_view_edit_sslAcceptAny_value, R.id.spinnerSSLAcceptAnyCertificate, 1);
		pick(editor, R.id.image_view_edit_login_mode_value, R.id.spinnerLoginMode, 1);
		type(editor, R.id.etProfileKey, "p1");
		type(editor, R.id.etAstroHost, "localhost");
		type(editor, R.id.etBlsaPort, "9900");
		type(editor, R.id.etAimInstance, "aim");
		((CheckBox) editor.findViewById(R.id.chkSSLAstro)).setChecked(true);
		pick(editor, R.id.image_view_edit_sslAcceptAny_valueAstro, R.id.spinnerSSLAcceptAnyCertificateAstro, 1);
		type(editor, R.id.etOpenIdClientId, "client");
		type(editor, R.id.etOpenIdDiscoveryUri, "https://localhost/idp");
		type(editor, R.id.etOpenIdRedirectUri, "app:/cb");
		type(editor, R.id.etOpenIdEndSessionRedirectUri, "app:/out");
		type(editor, R.id.etOpenIdAuthorizationScope, "openid");
		// Back saves the file and starts the overview.
		editor.onBackPressed();

		assertEquals(EditSystemOverviewActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

		// opened again from the file: every field as saved
		File file = new File(new File(SettingsStore.getCustomDir(context), "system_settings"), "Hall.astro");
		Intent edit = new Intent(context, EditAstroSystemActivity.class).putExtra("sysfilepath", file.getPath());
		EditAstroSystemActivity again = Robolectric.buildActivity(EditAstroSystemActivity.class, edit).setup().get();
		assertEquals("Hall", text(again, R.id.etName));
		// Position 1 of the connection-mode list is "Https", and position 1 of the login-mode list
		// is "OpenId".
		assertEquals("Https", ((Spinner) again.findViewById(R.id.spinnerConnectionMode)).getSelectedItem());
		assertEquals("https://localhost/x2", text(again, R.id.etHttpsUrl));
		assertEquals("localhost", text(again, R.id.etHost));
		assertEquals("4600", text(again, R.id.etPort));
		assertTrue(((CheckBox) again.findViewById(R.id.chkSSL)).isChecked());
		assertEquals(1, ((Spinner) again.findViewById(R.id.spinnerSSLAcceptAnyCertificate)).getSelectedItemPosition());
		assertEquals("OpenId", ((Spinner) again.findViewById(R.id.spinnerLoginMode)).getSelectedItem());
		assertEquals("p1", text(again, R.id.etProfileKey));
		assertEquals("localhost", text(again, R.id.etAstroHost));
		assertEquals("9900", text(again, R.id.etBlsaPort));
		assertEquals("aim", text(again, R.id.etAimInstance));
		assertTrue(((CheckBox) again.findViewById(R.id.chkSSLAstro)).isChecked());
		assertEquals(1, ((Spinner) again.findViewById(R.id.spinnerSSLAcceptAnyCertificateAstro)).getSelectedItemPosition());
		assertEquals("client", text(again, R.id.etOpenIdClientId));
		assertEquals("https://localhost/idp", text(again, R.id.etOpenIdDiscoveryUri));
		assertEquals("app:/cb", text(again, R.id.etOpenIdRedirectUri));
		assertEquals("app:/out", text(again, R.id.etOpenIdEndSessionRedirectUri));
		assertEquals("openid", text(again, R.id.etOpenIdAuthorizationScope));
	}

	@Test
	public void astroEditorRefusesAnEmptyOrTakenName() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File custom = new File(SettingsStore.getCustomDir(context), "system_settings");
		StartTest.writeSystem(custom, "Depot.awc", "Depot");
		EditAstroSystemActivity editor = Robolectric.buildActivity(EditAstroSystemActivity.class, new Intent(context, EditAstroSystemActivity.class)).setup().get();

		// An empty name is refused with a toast.
		editor.onBackPressed();
		assertEquals(context.getString(R.string.error_empty_system_name), Ui.lastToast());
		// "  DEPOT " clashes with Depot, so the name is compared after trimming and without regard
		// to case.
		type(editor, R.id.etName, "  DEPOT ");
		editor.onBackPressed();
		assertEquals(context.getString(R.string.error_not_unique_system_name), Ui.lastToast());
		// Refused saves start no screen and write no file; the directory still holds only
		// Depot.awc.
		assertEquals(null, shadowOf(editor).getNextStartedActivity());
		assertEquals(1, custom.list().length);

		// its own name is not a clash
		type(editor, R.id.etName, "Hall");
		editor.onBackPressed();
		// The reopened editor keeps the name Hall, and that does not count as a clash.
		Intent edit = new Intent(context, EditAstroSystemActivity.class).putExtra("sysfilepath", new File(custom, "Hall.astro").getPath());
		EditAstroSystemActivity again = Robolectric.buildActivity(EditAstroSystemActivity.class, edit).setup().get();
		type(again, R.id.etPort, "4700");
		again.onBackPressed();
		assertEquals(EditSystemOverviewActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// The saved port is read back through AstroSettingsAdapter from the same path.
		assertEquals(4700, new AstroSettingsAdapter(context).findSettings(new File(custom, "Hall.astro").getPath()).port);
	}

	@Test
	public void extendEditorSavesAndDeletesWhenNameAndHostAreEmptied() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(new File(SettingsStore.getCustomDir(context), "system_settings"), "Depot.awc");
		EditSystemActivity editor = Robolectric.buildActivity(EditSystemActivity.class, new Intent(context, EditSystemActivity.class)).setup().get();
		type(editor, R.id.etName, "Depot");
		type(editor, R.id.etHost, "localhost");
		type(editor, R.id.etPort, "4500");
		pick(editor, R.id.image_view_edit_sslAcceptAny_value, R.id.spinnerSSLAcceptAnyCertificate, 1);
		// Position 0 of the login-mode list is "UserPassword".
		pick(editor, R.id.image_view_edit_login_mode_value, R.id.spinnerLoginMode, 0);
		type(editor, R.id.etOpenIdClientId, "client");
		editor.onBackPressed();
		assertEquals(EditSystemOverviewActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

		Intent edit = new Intent(context, EditSystemActivity.class).putExtra("sysfilepath", file.getPath());
		EditSystemActivity again = Robolectric.buildActivity(EditSystemActivity.class, edit).setup().get();
		assertEquals("Depot", text(again, R.id.etName));
		assertEquals("localhost", text(again, R.id.etHost));
		assertEquals("4500", text(again, R.id.etPort));
		assertEquals(1, ((Spinner) again.findViewById(R.id.spinnerSSLAcceptAnyCertificate)).getSelectedItemPosition());
		assertEquals("UserPassword", ((Spinner) again.findViewById(R.id.spinnerLoginMode)).getSelectedItem());
		assertEquals("client", text(again, R.id.etOpenIdClientId));

		// Clearing both the name and the host makes Back delete the system's file instead of
		// saving it.
		type(again, R.id.etName, "");
		type(again, R.id.etHost, "");
		again.onBackPressed();
		assertFalse(file.exists());
	}

	static String text(android.app.Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}
}
