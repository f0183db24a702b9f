/*
 * Tests that scanned login barcodes fill the two login screens. login writes a single system file
 * with the given login mode, taps it in the system list and starts whichever login screen the list
 * launched. The Honeywell scanner is connected before each login screen starts and is disconnected
 * in tearDown. The wedge test types keys directly and relies on a configured prefix and suffix to
 * tell a scan from typing.
 */
package e.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.consafelogistics.x2client.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.login.LoginInfo;
import app.scanner.Scanners;
import app.settings2.SettingsStore;

/** Login barcodes on the two login screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginBarcodeTest {

	@After
	public void tearDown() {
		Scanners.disconnectHoneywell();
	}

	/** Picks the only system of the list, as the user does, and starts the login screen it opens. */
	static <T extends android.app.Activity> T login(Class<T> screen, String loginMode) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The file must exist before the list is built, so that it is row 0.
		File dir = new File(SettingsStore.getCustomDir(context), "system_settings");
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "Depot.awc"))) {
			// Lines are separated by CRLF; LoginMode decides which login screen the list opens,
			// which the caller's screen class must match.
			w.write("[CONNECTION]\r\nSystemName=Depot\r\nServerName=localhost\r\nPortNumber=4500\r\nLoginMode=" + loginMode + "\r\n");
		}
		ChooseSystemsActivity list = Robolectric.buildActivity(ChooseSystemsActivity.class).setup().get();
		ListView systems = list.findViewById(R.id.systems);
		View row = systems.getAdapter().getView(0, null, systems);
		// Clicks the adapter's first row as a tap would, which starts the login screen.
		systems.performItemClick(row, 0, 0);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, next).setup().get();
		Scanners.idle();
		return activity;
	}

	@Test
	public void scannedLoginAndPasswordLogOn() throws Exception {
		Scanners.connectHoneywell();
		LoginUserPasswordActivity screen = login(LoginUserPasswordActivity.class, "UserPassword");

		// The scan is split at ";" into login and password, and the login starts at once.
		Scanners.scanHoneywell("jdoe;s3cret");

		assertEquals("jdoe", ((EditText) screen.findViewById(R.id.editTextTextLogin)).getText().toString());
		assertEquals("s3cret", ((EditText) screen.findViewById(R.id.editTextTextPassword)).getText().toString());
		Intent session = shadowOf(screen).getNextStartedActivity();
		assertEquals(EClientActivity.class.getName(), session.getComponent().getClassName());
		LoginInfo info = (LoginInfo) session.getSerializableExtra("LoginInfo");
		assertEquals("jdoe", info.userName);
		assertEquals("s3cret", info.password);
		// The scanner session is cleared once the login has started.
		assertNull(screen.scannerSession);
	}

	@Test
	public void scannedLoginFillsOpenIdLogin() throws Exception {
		Scanners.connectHoneywell();
		LoginOpenIdActivity screen = login(LoginOpenIdActivity.class, "OpenId");

		// A scan shaped like an e-mail address fills the login field.
		Scanners.scanHoneywell("jdoe@example.com");

		assertEquals("jdoe@example.com", ((EditText) screen.findViewById(R.id.editTextTextLogin)).getText().toString());
		// A valid e-mail address starts the login with it.
		assertEquals("jdoe@example.com", screen.loginHint);
	}

	@Test
	public void wedgeScanBetweenPrefixAndSuffixFillsUserName() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Keys between the prefix "]" and the suffix "\n" count as one scan.
		Scanners.wedge(context, "]", "\n");
		LoginUserPasswordActivity screen = login(LoginUserPasswordActivity.class, "UserPassword");
		EditText user = screen.findViewById(R.id.editTextTextLogin);

		// Without the prefix, keys are plain typing into the focused field.
		Scanners.type(screen, "x");
		assertEquals("x", user.getText().toString());
		Scanners.type(screen, "]jdoe\n");

		// The scanned value replaces the typed "x" rather than being added to it, and the password
		// stays empty.
		assertEquals("jdoe", user.getText().toString());
		assertEquals("", ((EditText) screen.findViewById(R.id.editTextTextPassword)).getText().toString());
	}
}
