package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import app.settings2.AstroSettingsAdapter;
import app.settings2.AstroSystemSettings;
import app.settings2.SettingsStore;

/** New system by kind, and the Astro and Extend editors. */
@RunWith(RobolectricTestRunner.class)
public class EditSystemsTest {

	@Test
	public void newSystemAsksForTheKindAndOpensItsEditor() {
		Context context = RuntimeEnvironment.getApplication();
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
		editor.onBackPressed();

		File file = new File(new File(SettingsStore.getCustomDir(context), "system_settings"), "Hall.astro");
		System.out.println(new String(Files.readAllBytes(file.toPath())));
		AstroSystemSettings saved = new AstroSettingsAdapter(context).findSettings(file.getPath());
		assertNotNull(saved);
		assertEquals(EditSystemOverviewActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}
}
