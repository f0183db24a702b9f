/*
 * Tests the INI system settings files end to end. The first test writes a file through
 * SystemSettingsAdapter and checks its location and CRLF line format. It reads the file back
 * through loadAllSettings, then updates it in place and reads it again with findSettings. The
 * second test writes hand-made files to check how the readers handle sections, trimming and '='
 * inside values. It also checks which defaults apply when keys are missing, and that an
 * out-of-range certificate flag is clamped and written back.
 */
package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.LoginMethod;
import app.model.Protocol;

/** The INI system files: written, read back, updated; the reader's rules. */
@RunWith(RobolectricTestRunner.class)
public class SystemFileTest {

	@Test
	public void extendSystemFileRoundTrip() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SystemSettingsAdapter adapter = new SystemSettingsAdapter(context, false);
		ProfileInfo profile = new ProfileInfo();
		profile.clientId = "terminal";
		profile.discoveryUri = "https://localhost/idp?a=b";
		profile.authorizationScope = "openid profile";
		// The read-back shows what the arguments mean: name, index, server name, port, ssl, the
		// any-certificate flag, login mode and profile. No host is passed here, so host reads back
		// as empty.
		String path = adapter.writeSystemFile("Depot", 2, "localhost", 4500, true, 1, LoginMethod.OpenId, profile);
		// New files go to the custom directory under system_settings, named after the system with
		// the .awc extension.
		assertEquals(new File(SettingsStore.getCustomDir(context), "system_settings/Depot.awc").getPath(), path);
		assertTrue(new String(Files.readAllBytes(new File(path).toPath())).contains("\r\nServerName=localhost\r\n"));

		ArrayList<DeviceConfig> all = adapter.loadAllSettings();
		assertEquals(1, all.size());
		DeviceConfig read = all.get(0);
		assertEquals("Depot", read.name);
		assertEquals(Protocol.TcpIp, read.connectionType);
		assertEquals("", read.host);
		assertEquals("localhost", read.serverName);
		assertEquals(4500, read.port);
		assertTrue(read.ssl);
		assertEquals(1, read.sslAcceptAnyCertificate);
		assertEquals(LoginMethod.OpenId, read.loginMode);
		assertEquals(profile, read.profile);
		assertEquals(2, read.index);
		assertTrue(read.payload instanceof AwcSystemFile);

		// The update switches the protocol and sets the host, which the first write left empty.
		// The path stays the same, so findSettings on it sees the new values.
		adapter.updateSettings(path, 2, "Depot", Protocol.Https, "https://localhost/x2", "remote", 4600, false, 0, LoginMethod.Both, profile);
		DeviceConfig updated = adapter.findSettings(path);
		assertEquals(Protocol.Https, updated.connectionType);
		assertEquals("https://localhost/x2", updated.host);
		assertEquals("remote", updated.serverName);
		assertEquals(4600, updated.port);
		assertEquals(LoginMethod.Both, updated.loginMode);
		assertEquals(profile, updated.profile);
	}

	@Test
	public void readerRules() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(SettingsStore.getCustomDir(context), "system_settings");
		dir.mkdirs();
		File file = new File(dir, "Yard.awc");
		try (FileWriter w = new FileWriter(file)) {
			// text before the first section is ignored, lines are trimmed, a value keeps its '='
			w.write("SystemName=ignored\r\n  [CONNECTION]  \r\nSystemName=Yard\r\n  HttpsUrl=https://localhost/?a=b  \r\n"
					+ "SSLAcceptAnyCertificate=2\r\nConnectionMode=Serial\r\n");
		}
		DeviceConfig read = new SystemSettingsAdapter(context, false).loadAllSettings().get(0);
		assertEquals("Yard", read.name);
		assertEquals("https://localhost/?a=b", read.host);
		// defaults of the base reader
		assertEquals(0, read.port);
		assertEquals(Protocol.TcpIp, read.connectionType);
		assertEquals(LoginMethod.UserPassword, read.loginMode);
		// 2 is read as 1 and the file rewritten
		assertEquals(1, read.sslAcceptAnyCertificate);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("SSLAcceptAnyCertificate=1\r\n"));

		// the Astro reader has its own defaults
		try (FileWriter w = new FileWriter(new File(dir, "Hall.astro"))) {
			w.write("[CONNECTION]\r\nSystemName=Hall\r\nSSLAcceptAnyCertificateAstro=5\r\n");
		}
		// AstroSettingsAdapter.findSettings reads one file by its path. Only SystemName and the
		// certificate flag are set, so port, blsaPort and loginMode show that reader's defaults,
		// and the flag value 5 reads back as 1.
		AstroSystemSettings hall = new AstroSettingsAdapter(context).findSettings(new File(dir, "Hall.astro").getPath());
		assertEquals(4502, hall.port);
		assertEquals(9831, hall.blsaPort);
		assertEquals(LoginMethod.Both, hall.loginMode);
		assertEquals(1, hall.sslAcceptAnyCertificateAstro);
	}
}
