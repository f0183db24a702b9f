/*
 * Tests the administrator's app restrictions, which ChooseSystemsActivity applies when it resumes.
 * The bundle holds OPT_ switches and, for each system n, keys prefixed "SYSn_", which are written
 * into stored system files and read back with AstroSettingsAdapter. The first test replaces the
 * stored systems and then updates one of them. The second removes the restrictions service and
 * expects the stored system to show unchanged.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.consafelogistics.x2client.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import app.model.LoginMethod;
import app.model.Protocol;
import app.settings2.AstroSettingsAdapter;
import app.settings2.AstroSystemSettings;
import app.settings2.DefaultSystem;
import app.settings2.DeviceConfig;
import app.settings2.SettingsStore;

/** The administrator's app restrictions, applied by the system list on resume. */
@RunWith(RobolectricTestRunner.class)
public class ManagedConfigurationTest {

	/**
	 * Only name, login mode, host and port differ between systems; the Astro and OpenID values are
	 * the same for each.
	 */
	private static void system(Bundle b, String prefix, String name, String loginMode, String host, int port) {
		b.putString(prefix + "ConnectionName", name);
		b.putString(prefix + "X2LoginMode", loginMode);
		b.putString(prefix + "X2ConnectionMode", "TcpIp");
		b.putString(prefix + "X2ServerHttpsUrl", "");
		b.putString(prefix + "X2ServerHost", host);
		b.putInt(prefix + "X2ServerPort", port);
		b.putBoolean(prefix + "X2SSL", false);
		// The X2 SSL mode is given as text here and the Astro one as "1"; the test expects both to
		// be stored as 1.
		b.putString(prefix + "X2SSLMode", "Accept any, show warning");
		b.putString(prefix + "AstroServerHost", host);
		b.putInt(prefix + "AstroServerPort", 9831);
		b.putString(prefix + "AstroProfileKey", "p1");
		b.putBoolean(prefix + "AstroSSL", true);
		b.putString(prefix + "AstroSSLMode", "1");
		b.putString(prefix + "OpenIdClientId", "terminal");
		b.putString(prefix + "OpenIdDiscoveryUri", "https://localhost/idp");
		b.putString(prefix + "OpenIdRedirectUri", "app:/cb");
		b.putString(prefix + "OpenIdEndSessionRedirectUri", "app:/out");
		b.putString(prefix + "OpenIdAuthScope", "openid");
	}

	/**
	 * Finds the named system among all loaded settings and loads it by its DefaultSystem path;
	 * returns null when no system has that name.
	 */
	private static AstroSystemSettings stored(Context context, String name) {
		AstroSettingsAdapter adapter = new AstroSettingsAdapter(context);
		for (DeviceConfig c : adapter.loadAllSettings()) {
			if (c.name.equals(name)) {
				return adapter.findSettings(((DefaultSystem) c.payload).path);
			}
		}
		return null;
	}

	@Test
	public void restrictionsReplaceAndThenUpdateTheSystems() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		StartTest.writeSystem(new File(SettingsStore.getCustomDir(context), "system_settings"), "Depot.awc", "Depot");
		RestrictionsManager restrictions = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
		Bundle config = new Bundle();
		config.putBoolean("OPT_EnableManagedSystems", true);
		// The count is a string; with "2", the SYS1_ and SYS2_ systems are read.
		config.putString("OPT_NumberOfSystems", "2");
		// This makes the restrictions remove the earlier Depot system.
		config.putBoolean("OPT_DeleteAllExistingSystems", true);
		system(config, "SYS1_", "Hall", "UserPassword", "localhost", 4500);
		// The test expects this login mode "1" to read back as OpenId.
		system(config, "SYS2_", "Yard", "1", "localhost", 4600);
		shadowOf(restrictions).setApplicationRestrictions(config);

		ActivityController<ChooseSystemsActivity> controller = Robolectric.buildActivity(ChooseSystemsActivity.class).setup();
		ChooseSystemsActivity list = controller.get();
		ListView systems = list.findViewById(R.id.systems);
		assertEquals(2, systems.getAdapter().getCount());
		Ui.row(systems, "Hall");
		Ui.row(systems, "Yard");
		assertNull(stored(context, "Depot"));
		AstroSystemSettings hall = stored(context, "Hall");
		assertEquals(LoginMethod.UserPassword, hall.loginMode);
		assertEquals(Protocol.TcpIp, hall.connectionType);
		assertEquals("localhost", hall.serverName);
		assertEquals(4500, hall.port);
		assertEquals(1, hall.sslAcceptAnyCertificate);
		assertEquals("p1", hall.profileKey);
		assertEquals(1, hall.sslAcceptAnyCertificateAstro);
		assertEquals("terminal", hall.profile.clientId);
		assertEquals("openid", hall.profile.authorizationScope);
		assertEquals(LoginMethod.OpenId, stored(context, "Yard").loginMode);
		// While systems are managed, a banner shows and Manage systems only toasts, starting no
		// activity.
		assertEquals(View.VISIBLE, list.findViewById(R.id.textManagedConfiguration).getVisibility());
		Ui.clickMenu(list, context.getString(R.string.manage_systems));
		assertEquals("Systems are managed by your administrator and cannot be changed", Ui.lastToast());
		assertNull(shadowOf(list).getNextStartedActivityForResult());

		// the administrator keeps the systems, changes the first one's port and manages one system
		config.putBoolean("OPT_DeleteAllExistingSystems", false);
		config.putString("OPT_NumberOfSystems", "1");
		config.putInt("SYS1_X2ServerPort", 4501);
		shadowOf(restrictions).setApplicationRestrictions(config);
		// Pausing and resuming reapplies the restrictions: only SYS1_ is updated to port 4501,
		// Yard keeps 4600 and both stay listed. The banner is hidden and Manage systems asks for
		// the settings login again.
		controller.pause().resume();
		assertEquals(2, systems.getAdapter().getCount());
		assertEquals(4501, stored(context, "Hall").port);
		assertEquals(4600, stored(context, "Yard").port);
		assertEquals(View.GONE, list.findViewById(R.id.textManagedConfiguration).getVisibility());
		Ui.clickMenu(list, context.getString(R.string.manage_systems));
		assertEquals(SettingsAccessLoginActivity.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void withoutTheRestrictionsServiceTheStoredSystemsShow() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		StartTest.writeSystem(new File(SettingsStore.getCustomDir(context), "system_settings"), "Depot.awc", "Depot");
		// The service is removed from the base context before setup, so onCreate and onResume run
		// without it.
		ActivityController<ChooseSystemsActivity> controller = Robolectric.buildActivity(ChooseSystemsActivity.class);
		((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).removeSystemService(Context.RESTRICTIONS_SERVICE);
		ChooseSystemsActivity list = controller.setup().get();

		Ui.row(list.findViewById(R.id.systems), "Depot");
		// Without the service, no banner shows and the stored Depot system is listed.
		assertEquals(View.GONE, list.findViewById(R.id.textManagedConfiguration).getVisibility());
	}
}
