/*
 * Builds the URL for importing system settings from the ImportInputData string array and shows it
 * in urlInput. The first element picks mode 1 or 2, the second fills the host field, and the third
 * becomes the system id or the profile key; updateImportUrl then formats the URL for that mode.
 * Text watchers are attached to the host and profile key fields, and a barcode scan overwrites the
 * URL field. The scanner session starts in onStart, is kept over onStop only while
 * isValtalorEnabled is on, and ends in onDestroy.
 */
package e.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.consafelogistics.x2client.R;

import app.nav.BaseMenuActivity;
import app.nav.MenuEntry;

import app.scanner.BarcodeConsumer;
import app.scanner.ScannerManager;
import app.scanner.ValtaLorScanner;
import app.settings2.SystemSettingsManager;

import app.ui.ActionClickListener;
import app.ui.RefreshTextWatcher;
import app.ui.ViewHelpers;

/**
 * Builds an import URL from the host and profile key or system id inputs. A scanned barcode
 * replaces the URL field directly; the screen runs its own scanner session for it.
 */
public class ImportSettingsActivity extends BaseMenuActivity implements BarcodeConsumer
{
  public static final int defaultResult = Activity.RESULT_CANCELED;

  /**
   * 3 matches no case in updateImportUrl; onCreate sets 1 or 2, or throws, before the first
   * update.
   */
  public int mode = 3;
  /**
   * Set only in mode 2; idpUrl is the one shown, and the other three are only stored.
   */
  public String idpUrl, xmlUrl, profileIdpUrl, hostIdpUrl;
  public TextView hostLabel, profileKeyLabel;
  public EditText hostInput, profileKeyInput, urlInput;
  public Button importButton;
  public String systemId;

  // scanner
  public SystemSettingsManager scannerDevice;
  /**
   * Null while no session runs; onStart builds one only then, so a session kept over onStop is
   * reused.
   */
  public ScannerManager scannerSession;

  @Override
  public void onBarcodeRead(String barcode)
  {
    urlInput.setText(barcode);
  }

  @Override
  public boolean onEntrySelected(MenuEntry entry)
  {
    return false;
  }

  public void updateImportUrl()
  {
    String importUrl;

    switch (mode)
    {
      case 1:
        String host1 = ViewHelpers.readText(hostInput);
        // Host srv with system id 42 gives the path /systemsettings/42.xml on srv over https.
        importUrl = String.format("https://%s/systemsettings/%s.xml", host1, systemId);
        urlInput.setText(importUrl);
        break;
      case 2:
        String host2 = ViewHelpers.readText(hostInput);
        String profileKey = ViewHelpers.readText(profileKeyInput);
        // An empty field shows as its label text in brackets, so label L becomes [L] and the URL
        // marks what is missing.
        if (host2.isEmpty())
          host2 = String.format("[%s]", hostLabel.getText());
        if (profileKey.isEmpty())
          profileKey = String.format("[%s]", profileKeyLabel.getText());
        // Here the profile key forms part of the host name: host srv and key k give host srv.k.
        idpUrl = String.format("https://%s.%s/ProfileSettings/idp.json", host2, profileKey);
        urlInput.setText(idpUrl);
        profileIdpUrl = String.format("https://%s/ProfileSettings/%s/idp.json", host2, profileKey);
        hostIdpUrl = String.format("https://%s/ProfileSettings/idp.json", host2);
        xmlUrl = String.format("https://%s/systemsettings/%s.xml", host2, profileKey);
        break;
    }
  }

  @Override
  public void onBackPressed()
  {
    setResult(defaultResult);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setTitle(R.string.import_system_caption);
    setContentView(R.layout.import_settings);
    this.scannerDevice = new SystemSettingsManager(this, 3);

    this.hostLabel = findViewById(R.id.tvHost);
    this.hostInput = findViewById(R.id.etHost);
    this.profileKeyLabel = findViewById(R.id.tvProfileKey);
    this.profileKeyInput = findViewById(R.id.etProfileKey);
    this.urlInput = findViewById(R.id.etImportUrl);
    this.importButton = findViewById(R.id.importButton);

    hostInput.addTextChangedListener(new RefreshTextWatcher(this, 0));

    profileKeyInput.addTextChangedListener(new RefreshTextWatcher(this, 1));


    importButton.setOnClickListener(new ActionClickListener(this, 1));

    // The extra must exist and hold three elements, or this throws before any mode is set.
    String importInputData[] = this.getIntent().getStringArrayExtra("ImportInputData");
    if (importInputData[0].equals("Extend"))
    {
      this.mode = 1;
      hostInput.setText(importInputData[1]);
      systemId = importInputData[2];
    }
    else if (importInputData[0].equals("Astro"))
    {
      this.mode = 2;
      hostInput.setText(importInputData[1]);
      profileKeyInput.setText(importInputData[2]);
    }
    else
    {
      throw new IllegalArgumentException("The system identifier " + importInputData[0] + " is not recognized!");
    }
    // Runs once after the fields are filled, so the URL shows without any user input.
    updateImportUrl();
  }

  /**
   * Wedge keys go to the scanner session, like on the other screens that take barcodes.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    if (scannerDevice.isScannerEnabled() && scannerSession != null && scannerSession.wedgePreferences.getBoolean("preferences_Wedge_scanner_value", false) && scannerSession.onKeyEvent(event))
    {
      // A key the session consumed returns false without reaching super, so views never see it.
      return false;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Scans go to onBarcodeRead while the screen is shown; a kept ValtaLor session is reused.
    if (scannerSession == null)
    {
      scannerSession = new ScannerManager(this);
      scannerSession.startScanners();
    }
  }

  @Override
  public void onStop()
  {
    // A ValtaLor scanner is kept across stop, as on the login screens.
    if (!scannerDevice.isValtalorEnabled())
    {
      releaseScanner();
    }
    super.onStop();
  }

  public void releaseScanner()
  {
    if (scannerSession != null)
    {
      scannerSession.stopScanners();
      // Clears the static button action on ValtaLorScanner when the session ends.
      ValtaLorScanner.externalButtonAction = "";
      scannerSession = null;
    }
  }

  @Override
  public void onDestroy()
  {
    // Also ends a session that onStop kept.
    releaseScanner();
    super.onDestroy();
  }
}
