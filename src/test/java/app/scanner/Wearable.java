/*
 * Test helpers for the wearable scanner path. bindCompanion creates SdkService through Robolectric
 * and registers its binder, so that a later bindService for SdkService.COMPONENT receives it.
 * enable writes the settings that route scanning to the wearable. waitFor polls a condition while
 * advancing the main looper, for results produced off the main thread.
 */
package app.scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.settings2.AutoDetectPreferences;
import app.settings2.ValtalorScannerSettings;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.DeviceType;
import de.valtalor.aidlconnect.v1.proto.ApiObjects.StatusRequest;
import de.valtalor.core.sdk.SdkService;

/** Test host for the wearable scanner: the companion service stand-in and the scanner settings. */
public final class Wearable {

	/**
	 * Starts the companion service stand-in and has Robolectric bind the SDK's service intent to
	 * it, with its scanner paired and connected or not.
	 */
	public static SdkService bindCompanion(boolean scannerPaired) {
		Intent intent = new Intent().setComponent(SdkService.COMPONENT);
		SdkService service = Robolectric.buildService(SdkService.class, intent).create().get();
		// Registration must happen before the code under test binds, since the shadow application
		// hands out this binder only for that component.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				SdkService.COMPONENT, service.onBind(intent));
		if (scannerPaired) {
			service.setStatus(StatusRequest.Status.CONNECTED, DeviceType.MARK2);
		}
		return service;
	}

	/** Turns the wearable scanner on in the settings and the device scanner autodetect off. */
	public static void enable(Context context, boolean showExtraInfo) {
		ValtalorScannerSettings settings = new ValtalorScannerSettings(context);
		settings.setBoolean("preferences_valtalor_scanner_enabled", true, true);
		settings.setBoolean("preferences_valtalor_show_extra_display_info_enabled", showExtraInfo, true);
		new AutoDetectPreferences(context).setBoolean("preferences_autodetect_as_scanner", false, true);
	}

	/** Runs the main looper until the condition holds; the SDK works on its own threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The budget is five seconds. Each pass idles the looper for 10 ms of virtual time and
		// sleeps 10 ms of real time, so both looper tasks and worker threads move forward.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// A final idle runs anything that was posted just as the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
