/*
 * Drives the permission flow of a non-release build from the splash screen onward: which runtime
 * permissions are asked for, how a denial leads either to a new request or to a system settings
 * screen, and where the app goes once everything is granted. Each test gets its
 * PermissionsActivity through fromSplash. It then calls onRequestPermissionsResult by hand between
 * a pause and a resume, while the Robolectric shadows hold the real grant state. The
 * unknown-sources flag on the shadow package manager survives between tests, so every test that
 * depends on it sets it first.
 */
package e.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.consafelogistics.x2client.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.settings2.DeviceAutoUpdateSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
	/**
	 * The three media read permissions are asked for together with all-files access, and the tests
	 * grant them as a group.
	 */
	static final String[] MEDIA = { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.READ_MEDIA_VIDEO };

	Application app;

	/**
	 * Registers NAME as an installed package that targets API 34, so lookups of the package name
	 * the OtherPackage screens report find it.
	 */
	@Before
	public void installOtherPackage() {
		app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = OtherPackage.NAME;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = OtherPackage.NAME;
		info.applicationInfo.targetSdkVersion = 34;
		shadowOf(app.getPackageManager()).installPackage(info);
		// Environment.isExternalStorageManager() asks about the first external storage volume
		ShadowEnvironment.addExternalDir("emulated");
	}

	/** The splash of a non-release build opens the permissions screen; its intent starts it. */
	ActivityController<OtherPackage.Permissions> fromSplash() {
		// The launch intent of the application's own package starts the splash, built here as
		// OtherPackage.Splash.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(OtherPackage.Splash.class, launch).setup().get();
		// Moves the main looper clock forward two seconds, so work the splash posts with a delay
		// of up to that long runs before the started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The splash must hand over to PermissionsActivity and finish itself. The returned
		// controller rebuilds that screen as OtherPackage.Permissions from the same intent, so it
		// keeps the non-release package name.
		assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		return Robolectric.buildActivity(OtherPackage.Permissions.class, next).setup();
	}

	@Test
	public void asksThenSendsToSettingsAfterFinalDenialThenMovesOn() {
		// Allowing installs from unknown sources keeps the unknown-sources prompt from appearing
		// once all permissions pass.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		ActivityController<OtherPackage.Permissions> controller = fromSplash();
		PermissionsActivity screen = controller.get();
		// Before any answer, the request panel is shown and the settings panel is hidden.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.requestPermissionLayout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.openSettingsLayout).getVisibility());

		screen.findViewById(R.id.buttonPermission).performClick();
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		// The request holds the three media permissions plus MANAGE_EXTERNAL_STORAGE, in that
		// order, and the result arrays below follow the same order.
		assertArrayEquals(new String[] { MEDIA[0], MEDIA[1], MEDIA[2], Manifest.permission.MANAGE_EXTERNAL_STORAGE }, asked);

		// media granted; all-files access is refused for good (no rationale)
		shadowOf(app).grantPermissions(MEDIA);
		controller.pause();
		// A result of 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so here media is
		// granted and all-files access is refused. The pause and resume around the callback stand
		// for the system dialog covering the screen, and the checks read the state after the
		// resume.
		screen.onRequestPermissionsResult(1, asked, new int[] { 0, 0, 0, -1 });
		controller.resume();
		// With no rationale, the refusal counts as final: a toast points to settings and the two
		// panels swap.
		assertEquals(screen.getString(R.string.permission_Go_To_Settings_And_Enable), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.openSettingsLayout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.requestPermissionLayout).getVisibility());

		screen.findViewById(R.id.buttonSetting).performClick();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		// When all-files access is the one missing, the settings button opens the all-files access
		// screen for NAME rather than the app details screen.
		assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
		assertEquals(Uri.parse("package:" + OtherPackage.NAME), settings.getData());

		// granted in the settings screen; back here the system list opens
		shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		// Coming back from settings is another pause and resume. With every permission now
		// granted, the screen moves on to ChooseSystemsActivity.
		controller.pause().resume();
		assertEquals(ChooseSystemsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void grantingEverythingInTheDialogOpensTheSystemListOnce() {
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		ActivityController<OtherPackage.Permissions> controller = fromSplash();
		PermissionsActivity screen = controller.get();
		shadowOf(app).grantPermissions(MEDIA);
		shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		controller.pause();
		// The shadow grants come before the callback, so the answer and the recheck on resume
		// agree.
		screen.onRequestPermissionsResult(1, screen.requiredPermissions, new int[] { 0, 0, 0, 0 });
		controller.resume();
		assertEquals(ChooseSystemsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Both the callback and the resume see full grants, yet only one ChooseSystemsActivity
		// start may be queued.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void whichWayOnceTheChecksAreDone() {
		// the release id and its _test variant skip the permissions screen
		assertTrue(X2App.IsX2Package(named("com.consafelogistics.x2client_test")));
		// named changes nothing but the package name, so these checks cover the name rule alone:
		// the _test variant counts as the release id, while a .beta suffix does not.
		assertFalse(X2App.IsX2Package(named("com.consafelogistics.x2client.beta")));

		// all granted, auto-update on, installs from unknown sources not allowed: ask for that first
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); // a static Robolectric keeps between tests
		shadowOf(app).grantPermissions(MEDIA);
		shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		// With every permission already granted, the screen starts nothing and shows the
		// unknown-sources dialog instead.
		PermissionsActivity screen = fromSplash().get();
		assertNull(shadowOf(screen).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.update_allow_unknown_sources_message), shadowOf(dialog).getMessage().toString());
		// Cancelling that dialog finishes the screen; idle runs the cancel handling queued on the
		// main looper.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		// auto-update off: straight on
		new DeviceAutoUpdateSettings(screen).setBoolean("preferences_autoupdate_enabled", false, true);
		// With auto-update stored as off just above, a fresh pass from the splash skips the
		// unknown-sources question and starts the system list directly.
		screen = fromSplash().get();
		assertEquals(ChooseSystemsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMediaDenialIsAskedAgainOrSentToTheAppSettings() {
		ActivityController<OtherPackage.Permissions> controller = fromSplash();
		PermissionsActivity screen = controller.get();
		// A rationale for the first media permission means the user can still be asked. A full
		// denial then only shows permission_Denied and keeps the request panel.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(MEDIA[0], true);
		controller.pause();
		screen.onRequestPermissionsResult(1, screen.requiredPermissions, new int[] { -1, -1, -1, -1 });
		controller.resume();
		assertEquals(screen.getString(R.string.permission_Denied), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.openSettingsLayout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.requestPermissionLayout).getVisibility());

		// denied for good: the settings panel opens this app's details screen
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(MEDIA[0], false);
		// The same all-denied answer, now without a rationale, brings up the settings panel.
		// Because media permissions are among those refused, its button opens the app details
		// screen rather than the all-files one.
		controller.pause();
		screen.onRequestPermissionsResult(1, screen.requiredPermissions, new int[] { -1, -1, -1, -1 });
		controller.resume();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.openSettingsLayout).getVisibility());
		screen.findViewById(R.id.buttonSetting).performClick();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertEquals(Uri.parse("package:" + OtherPackage.NAME), settings.getData());
	}

	/**
	 * Returns a context identical to the application except for the package name it reports, so
	 * package-name rules can be checked without installing anything.
	 */
	static Context named(final String packageName) {
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				return packageName;
			}
		};
	}
}
