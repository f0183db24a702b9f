/*
 * Helpers for Robolectric tests that act as the user does on settings screens. They open an
 * activity's options menu and tap an entry by its title, find, tap and long-press list rows by the
 * text they show, and read toasts. Every action ends by idling the main looper, so the work a tap
 * posts has run before the caller asserts. When an entry or row can't be found, an AssertionError
 * naming the missing text fails the test.
 */
package e.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests of the settings screens share: menus as the user opens them, list rows, toasts. */
final class Ui {
	private Ui() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the activity's options menu and taps the entry with this title. */
	static void clickMenu(Activity activity, String title) {
		// A fresh RoboMenu filled by the activity's own onCreateOptionsMenu, so the entries are
		// exactly those it builds; onPrepareOptionsMenu is never called here.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// contentEquals compares against the CharSequence title, which need not be a String.
			if (title.contentEquals(item.getTitle())) {
				// A disabled entry fails the test instead of being selected, as the user could not
				// tap it.
				if (!item.isEnabled()) {
					throw new AssertionError("menu entry disabled: " + title);
				}
				activity.onOptionsItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** The shown row of the list that contains this text. */
	static View row(ListView list, String text) {
		// Idles first so pending updates have run. Only rows that have child views are searched,
		// not those outside the shown part of the list.
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (containsText(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row with " + text);
	}

	static void tapRow(ListView list, String text) {
		View row = row(list, text);
		// performItemClick is given the adapter position and id of that row, so the list's click
		// listener gets what a real tap would give.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Long-presses the row and taps this entry of the context menu that opens. */
	static void longPressRow(ListView list, String text, String entry) {
		// The long press must open an AlertDialog. Its entries are matched by the exact toString()
		// of each adapter item.
		row(list, text).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entry.equals(entries.getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + entry);
	}

	/** Lets the main thread run until the condition holds (work of background threads posts to it). */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 30 s, idling the main looper each time. On timeout it
		// returns quietly, so the caller's next assertion is what fails.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
	}

	static boolean isToast(String text) {
		return ShadowToast.showedToast(text);
	}

	static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static boolean containsText(View view, String text) {
		if (view instanceof TextView) {
			// Text is matched as a substring, so the first shown row containing it is the one
			// returned.
			return ((TextView) view).getText().toString().contains(text);
		}
		// Searches child views depth-first, one group at a time.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (containsText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
