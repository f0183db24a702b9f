/*
 * Test helpers that reach app screens the way a user does, through the system list's options menu.
 * clickMenu finds a menu item by its title, taps it and returns the intent the activity started.
 * open builds on clickMenu: when the click opened the settings password screen instead of the
 * wanted screen, it types the password and hands the password screen's result back to the list.
 * The list then starts the real target, which open checks against the expected class and builds
 * with Robolectric.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import com.consafelogistics.x2client.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;


/** Opens screens the way a user does: from the system list's options menu, through the settings password. */
final class MenuScreens {

	private MenuScreens() {
	}

	static ChooseSystemsActivity systemList() {
		// setup() takes the activity through create, start and resume and makes it visible, so
		// tests get a list ready for menu clicks.
		return Robolectric.buildActivity(ChooseSystemsActivity.class).setup().get();
	}

	/** Taps the menu entry with this title and returns the intent the activity starts. */
	static Intent clickMenu(app.nav.BaseMenuActivity activity, String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		int index = 0;
		// Linear scan by exact title, where the first match wins. A title not in the menu runs
		// past the last item and getItem throws instead of an assertion failing.
		while (!menu.getItem(index).getTitle().equals(title)) {
			index++;
		}
		// The title is the failure message, so a disabled entry names itself.
		assertTrue(title, menu.getItem(index).isEnabled());
		shadowOf(activity).clickMenuItem(menu.getItem(index).getItemId());
		// Running the main looper's pending work lets anything the click posted finish before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Picks the entry from the system list's menu. While a settings password is set, the password
	 * screen comes first: the seeded password is typed and its result handed back to the list.
	 */
	static <T extends Activity> T open(ChooseSystemsActivity list, int titleRes, Class<T> screen) {
		Intent next = clickMenu(list, list.getString(titleRes));
		// With a settings password set, the list starts the password screen first. Otherwise the
		// intent already names the target and the block is skipped.
		if (next.getComponent().getClassName().equals(SettingsAccessLoginActivity.class.getName())) {
			SettingsAccessLoginActivity login = Robolectric.buildActivity(SettingsAccessLoginActivity.class, next).setup().get();
			((EditText) login.findViewById(R.id.editTextTextPasswordSettingsAccessLogin)).setText("PLACEHOLDER_PASSWORD");
			login.findViewById(R.id.buttonSettingsAccessLogin).performClick();
			// The screen must finish with RESULT_OK; any other result would leave the list with
			// nothing further to start.
			assertTrue(login.isFinishing());
			ShadowActivity shadow = shadowOf(login);
			assertEquals(Activity.RESULT_OK, shadow.getResultCode());
			// The password screen's result is delivered to the list as its activity result, as if
			// the password screen had returned. The list reacts by starting the requested screen,
			// which replaces next.
			shadowOf(list).receiveResult(next, shadow.getResultCode(), shadow.getResultIntent());
			next = shadowOf(list).getNextStartedActivity();
		}
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, next).setup().get();
		// Lets work posted during the new screen's setup run before the caller inspects it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
