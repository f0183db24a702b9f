/*
 * Tests the start as a launcher would do it. A system file is written first, and the launcher
 * intent starts the splash activity. After two seconds of main-looper time, the splash starts the
 * system list and finishes, and the list must show the written system. writeSystem writes a
 * minimal settings file, and containsText searches a view tree for text.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings2.SettingsStore;

/** The start as Android does it: launcher intent, splash, then the system list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The file name and SystemName are separate values, and the list shows SystemName. The port is
	 * fixed at 4500 because this test only lists the system.
	 */
	public static void writeSystem(File dir, String file, String name) throws IOException {
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, file))) {
			w.write("[CONNECTION]\r\nSystemName=" + name + "\r\nServerName=localhost\r\nPortNumber=4500\r\nLoginMode=UserPassword\r\n");
		}
	}

	@Test
	public void launcherShowsSplashThenSystemList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof X2App);
		writeSystem(new File(SettingsStore.getCustomDir(context), "system_settings"), "Depot.awc", "Depot");

		// This is the intent the package manager gives a launcher, and the splash is built with it
		// so it starts the way a real launch would.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		ImageView image = splash.findViewById(R.id.imageViewSplash);
		assertEquals(R.drawable.splash_default, shadowOf(image.getDrawable()).getCreatedFromResId());

		// Advances the looper's clock by 2000 ms so the splash's delayed start of the system list
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ChooseSystemsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ChooseSystemsActivity list = Robolectric.buildActivity(ChooseSystemsActivity.class, next).setup().get();
		ListView systems = list.findViewById(R.id.systems);
		assertEquals(1, systems.getAdapter().getCount());
		// Builds the row straight from the adapter and searches its whole tree, so the name is
		// found wherever the row layout nests it.
		View row = systems.getAdapter().getView(0, null, systems);
		assertTrue(row.toString(), containsText(row, "Depot"));
		// With one system loaded, the empty-list message is hidden.
		assertEquals(View.GONE, list.findViewById(R.id.textNoSystems).getVisibility());
	}

	/**
	 * Recursive depth-first search that returns true at the first TextView containing the text.
	 */
	static boolean containsText(View view, String text) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString().contains(text);
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (containsText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
