/*
 * Edits one Astro system's settings. onCreate builds the form, and when the launching intent
 * carries "sysfilepath" it fills the form from the AstroSystemSettings that AstroSettingsAdapter
 * finds at that path. The import menu entry starts ImportSettingsActivity with request code 100.
 * onActivityResult then copies the returned OpenID values, given as JSON or XML, into the five
 * OpenID fields only. onBackPressed checks the name, reads every widget back into a new
 * AstroSystemSettings, updates the file at sysFilePath or saves a new one, and returns to
 * EditSystemOverviewActivity. sysFilePath and originalName carry state from onCreate to
 * onBackPressed.
 */
package e.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.StringHelpers;
import android.support.v4.media.session.SettingsLoader;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.consafelogistics.x2client.R;
import com.google.gson.Gson;

import app.drawable.FormUtils;
import app.layout.XmlUtils;
import app.log.FileLog;
import app.model.LoginMethod;
import app.model.Protocol;
import app.nav.BaseMenuActivity;
import app.nav.MenuEntry;
import app.settings.AstroOidSettings;
import app.settings.SettingsFormat;
import app.settings2.AstroSettingsAdapter;
import app.settings2.AstroSystemSettings;
import app.settings2.DeviceConfig;
import app.settings2.SystemSettingsAdapter;
import app.ui.ButtonClickForwarder;
import app.ui.ViewHelpers;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EditAstroSystemActivity extends BaseMenuActivity
{
    public EditText nameEdit;

    // General system properties
    
    public Spinner connectionModeSpinner;
    /**
     * Its text is stored in settings.host, while hostEdit below maps to settings.serverName; the
     * two must not be swapped.
     */
    public EditText httpsUrlEdit;
    public EditText hostEdit;
    public EditText portEdit;
    public CheckBox sslCheckBox;
    public Spinner sslAcceptAnySpinner;
    public Spinner loginModeSpinner;
    public EditText profileKeyEdit;
    
    // Extension properties
    
    public EditText astroHostEdit;
    /**
     * Parsed as an int in onBackPressed; text that does not parse keeps the default there.
     */
    public EditText blsaPortEdit;
    public EditText aimInstanceEdit;
    public CheckBox astroSslCheckBox;
    public Spinner astroSslAcceptAnySpinner;
    public EditText openIdClientIdEdit;
    public EditText openIdDiscoveryUriEdit;
    public EditText openIdRedirectUriEdit;
    public EditText openIdEndSessionRedirectUriEdit;
    public EditText openIdAuthorizationScopeEdit;
    
    /**
     * Both adapters are kept as fields so onCreate can turn a saved enum name into a spinner
     * position with getPosition.
     */
    public ArrayAdapter loginModeAdapter;
    public ArrayAdapter connectionModeAdapter;
    /**
     * An empty string marks a new system. It is never null after onCreate, and onBackPressed
     * replaces it with the path that saveAstroSettings returns.
     */
    public String sysFilePath;
    /**
     * Holds the name as loaded. onBackPressed runs the uniqueness check only when the name differs
     * from this, so an unchanged name does not clash with the system's own saved entry.
     */
    public String originalName = "";
    public AstroSettingsAdapter settingsStore;
    
    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.system_edit_astro_system);
        
        // Created first because both the prefill below and the save in onBackPressed go through
        // this adapter.
        settingsStore = new AstroSettingsAdapter(this);
        
        setContentView(R.layout.edit_astro_system);
        

        // actionType 1 is the value onEntrySelected matches to open the import screen.
        MenuEntry importEntry = new MenuEntry();
        importEntry.actionType = 1;
        importEntry.title = getString(R.string.import_settings);
        state.addEntry(importEntry);
        
        
        Intent intent = getIntent();
        // A missing extra becomes "", so later code can call isEmpty without a null check.
        sysFilePath = intent.getStringExtra("sysfilepath");
        if (sysFilePath == null)
            sysFilePath = "";
        
        nameEdit = findViewById(R.id.etName);

        connectionModeSpinner = findViewById(R.id.spinnerConnectionMode);
        // onCreate selects an item by settings.connectionType.toString(), and onBackPressed turns
        // the selected text back with Protocol.valueOf. Each entry in this array must therefore
        // equal a Protocol constant name.
        connectionModeAdapter = ArrayAdapter.createFromResource(this, R.array.connectionMode_entries, R.layout.spinner_item);
        connectionModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        connectionModeSpinner.setAdapter(connectionModeAdapter);
        
        ImageView connectionModePicker = findViewById(R.id.image_view_edit_connection_mode_value);
        // Each picker image is wired through ButtonClickForwarder with its own index: 0 here, then
        // 1, 2 and 3 for the other pickers.
        connectionModePicker.setOnClickListener(new ButtonClickForwarder(this, 0));
        
        httpsUrlEdit = findViewById(R.id.etHttpsUrl);
        hostEdit = findViewById(R.id.etHost);
        portEdit = findViewById(R.id.etPort);
        sslCheckBox = findViewById(R.id.chkSSL);
        
        sslAcceptAnySpinner = findViewById(R.id.spinnerSSLAcceptAnyCertificate);
        ArrayAdapter<CharSequence> acceptAnyAdapter = ArrayAdapter.createFromResource(this,
                R.array.sslAcceptAnyCertificate_entries, R.layout.spinner_item);
        acceptAnyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sslAcceptAnySpinner.setAdapter(acceptAnyAdapter);
        ImageView acceptAnyPicker = findViewById(R.id.image_view_edit_sslAcceptAny_value);
        acceptAnyPicker.setOnClickListener(new ButtonClickForwarder(this, 1));
        
        loginModeSpinner = findViewById(R.id.spinnerLoginMode);
        // As with the connection mode, the entries must match LoginMethod constant names, because
        // onBackPressed parses them with LoginMethod.valueOf.
        loginModeAdapter = ArrayAdapter.createFromResource(this, R.array.loginMode_entries, R.layout.spinner_item);
        loginModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loginModeSpinner.setAdapter(loginModeAdapter);
        ImageView loginModePicker = findViewById(R.id.image_view_edit_login_mode_value);
        loginModePicker.setOnClickListener(new ButtonClickForwarder(this, 2));
        
        profileKeyEdit = findViewById(R.id.etProfileKey);
        
        
        astroHostEdit = findViewById(R.id.etAstroHost);
        blsaPortEdit = findViewById(R.id.etBlsaPort);
        aimInstanceEdit = findViewById(R.id.etAimInstance);
        
        astroSslCheckBox = findViewById(R.id.chkSSLAstro);
        
        astroSslAcceptAnySpinner = findViewById(R.id.spinnerSSLAcceptAnyCertificateAstro);
        ArrayAdapter<CharSequence> astroAcceptAnyAdapter = ArrayAdapter.createFromResource(this,
                R.array.sslAcceptAnyCertificate_entriesAstro, R.layout.spinner_item);
        astroAcceptAnyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        astroSslAcceptAnySpinner.setAdapter(astroAcceptAnyAdapter);
        ImageView astroAcceptAnyPicker = findViewById(R.id.image_view_edit_sslAcceptAny_valueAstro);
        astroAcceptAnyPicker.setOnClickListener(new ButtonClickForwarder(this, 3));
        
        openIdClientIdEdit = findViewById(R.id.etOpenIdClientId);
        openIdDiscoveryUriEdit = findViewById(R.id.etOpenIdDiscoveryUri);
        openIdRedirectUriEdit = findViewById(R.id.etOpenIdRedirectUri);
        openIdEndSessionRedirectUriEdit = findViewById(R.id.etOpenIdEndSessionRedirectUri);
        openIdAuthorizationScopeEdit = findViewById(R.id.etOpenIdAuthorizationScope);

        // Only an existing file is loaded; a new system starts with the widget defaults from the
        // layout.
        if (sysFilePath != null && !sysFilePath.isEmpty())
        {
            AstroSystemSettings settings = settingsStore.findSettings(sysFilePath);

            nameEdit.setText(settings.name);

            connectionModeSpinner.setSelection(connectionModeAdapter.getPosition(settings.connectionType.toString()));
            httpsUrlEdit.setText(settings.host);
            hostEdit.setText(settings.serverName);
            // Ports are shown as decimal text and parsed back in onBackPressed.
            portEdit.setText(Integer.toString(settings.port));
            sslCheckBox.setChecked(settings.ssl);
            // sslAcceptAnyCertificate holds a position in sslAcceptAnyCertificate_entries, not a count.
            // onBackPressed stores the selected position back into it, so reordering that array
            // changes what saved files mean.
            sslAcceptAnySpinner.setSelection(settings.sslAcceptAnyCertificate);
            loginModeSpinner.setSelection(loginModeAdapter.getPosition(settings.loginMode.toString()));
            profileKeyEdit.setText(settings.profileKey);
            
            astroHostEdit.setText(settings.astroHost);
            blsaPortEdit.setText(Integer.toString(settings.blsaPort));
            aimInstanceEdit.setText(settings.aimInstance);
            astroSslCheckBox.setChecked(settings.sslAstro);
            // This is also a position. onBackPressed clamps it to at most 1 before saving.
            astroSslAcceptAnySpinner.setSelection(settings.sslAcceptAnyCertificateAstro);
            // The OpenID fields sit in the profile: client id in clientId, discovery
            // URI in discoveryUri, redirect URI in redirectUri, end-session URI in endSessionRedirectUri, scope in
            // authorizationScope. This block and onBackPressed must use the same pairing.
            openIdClientIdEdit.setText(settings.profile.clientId);
            openIdDiscoveryUriEdit.setText(settings.profile.discoveryUri);
            openIdRedirectUriEdit.setText(settings.profile.redirectUri);
            openIdEndSessionRedirectUriEdit.setText(settings.profile.endSessionRedirectUri);
            openIdAuthorizationScopeEdit.setText(settings.profile.authorizationScope);
        }
        
        // Read after the prefill, so it holds the saved name for an existing system and "" for a
        // new one.
        originalName = ViewHelpers.readText(nameEdit);
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public final boolean onEntrySelected(MenuEntry entry) {
        if (entry.actionType == 1) {
            Intent intent = new Intent(this, ImportSettingsActivity.class);
            // Passes a type tag, the Astro host and the profile key to the import screen. Request
            // code 100 ties the answer to onActivityResult.
            String[] inputData = { "Astro", ViewHelpers.readText(astroHostEdit), ViewHelpers.readText(profileKeyEdit) };
            intent.putExtra("ImportInputData", inputData);
            this.startActivityForResult(intent, 100);
            return true;
        }
        return false;
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only the import request (code 100) with RESULT_OK is applied; a cancelled import leaves
        // every field as it was.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // Both the data and its format must be present; otherwise nothing changes.
            if (data.hasExtra("ImportOutputData") && data.hasExtra("ImportOutputDataType")) {
                String json = data.getStringExtra("ImportOutputData");
                SettingsFormat format = (SettingsFormat)data.getSerializableExtra("ImportOutputDataType");
                if (format == SettingsFormat.Json) {
                    try {
                        Gson gson = new Gson();
                        // Gson maps the JSON onto AstroOidSettings, and its authority value goes
                        // into the discovery URI field.
                        AstroOidSettings osettings = gson.fromJson(json, AstroOidSettings.class);

                        openIdClientIdEdit.setText(osettings.clientId);
                        openIdDiscoveryUriEdit.setText(osettings.authority);
                        openIdRedirectUriEdit.setText(osettings.redirectUri);
                        openIdEndSessionRedirectUriEdit.setText(osettings.endSessionRedirectUri);
                        openIdAuthorizationScopeEdit.setText(osettings.authorizationScope);
                    } catch (Exception e) {
                        // On a parse failure the error is logged and the OpenID fields keep their
                        // previous text.
                        FileLog.errorWithException("ImportSystemSettings", "Error converting json string to AstroOidSettings object!", e);
                        e.printStackTrace();
                    }
                }
                else if (format == SettingsFormat.Xml){
                    // A null document means the XML could not be parsed, and nothing is applied.
                    Document doc = SettingsLoader.parseXml(json);
                    if (doc != null) {
                        // Looks for OidSettings under the first X2 element, as in
                        // <X2><OidSettings><Authority>…</Authority></OidSettings></X2>. Authority
                        // again fills the discovery URI field.
                        Element ele = XmlUtils.findFirstElement(doc, "X2");
                        ele = XmlUtils.findFirstChildElement(ele, "OidSettings");
                        String authority = XmlUtils.getElementText(ele, "Authority");
                        String clientId = XmlUtils.getElementText(ele, "ClientId");
                        String redirectUri = XmlUtils.getElementText(ele, "RedirectUri");
                        String endsessRedirectUri = XmlUtils.getElementText(ele, "EndSessionRedirectUri");
                        String authorizationScope = XmlUtils.getElementText(ele, "AuthorizationScope");
                        
                        openIdClientIdEdit.setText(clientId);
                        openIdDiscoveryUriEdit.setText(authority);
                        openIdRedirectUriEdit.setText(redirectUri);
                        openIdEndSessionRedirectUriEdit.setText(endsessRedirectUri);
                        openIdAuthorizationScopeEdit.setText(authorizationScope);
                    }
                }
            }
        }
    }
    
    @Override
    public final void onBackPressed()
    {
        String name = ViewHelpers.readText(nameEdit);

        // An empty name blocks leaving the screen: a toast is shown and the activity stays open
        // with the user's input intact.
        if (name.isEmpty())
        {
            Toast.makeText(this, getString(R.string.error_empty_system_name), Toast.LENGTH_LONG).show();
            return;
        }

        // The check compares case-insensitively against every system that SystemSettingsAdapter
        // loads, so typing "Main" is rejected when "main" already exists.
        if (!name.equals(originalName))
        {
            SystemSettingsAdapter store = new SystemSettingsAdapter(this, false);
            ArrayList<DeviceConfig> systems = store.loadAllSettings();

            for (int i = 0; i < systems.size(); ++i)
            {
                if (systems.get(i).name.equalsIgnoreCase(name))
                {
                    Toast.makeText(this, getString(R.string.error_not_unique_system_name),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        
        // Spinner text is turned back into enum constants by name, which pairs with the toString
        // lookups in onCreate.
        Protocol connectionMode = Protocol.valueOf(connectionModeSpinner.getSelectedItem().toString());
        String httpsUrl = ViewHelpers.readText(httpsUrlEdit);
        String hostString = ViewHelpers.readText(hostEdit);
        boolean sslEnabled = sslCheckBox.isChecked();
        // The position of the selection is saved, not its text.
        int sslAcceptAnyCertificate = sslAcceptAnySpinner.getSelectedItemPosition();
        LoginMethod loginMode = LoginMethod.valueOf(loginModeSpinner.getSelectedItem().toString());
        String profileKey = ViewHelpers.readText(profileKeyEdit);
        String astroHost = ViewHelpers.readText(astroHostEdit);
        String aimInstance = ViewHelpers.readText(aimInstanceEdit);
        boolean sslAstro = astroSslCheckBox.isChecked();
        int sslAcceptAnyCertificateAstro = astroSslAcceptAnySpinner.getSelectedItemPosition();
        String openIdClientId = ViewHelpers.readText(openIdClientIdEdit);
        String openIdDiscoveryUri = ViewHelpers.readText(openIdDiscoveryUriEdit);
        String openIdRedirectUri = ViewHelpers.readText(openIdRedirectUriEdit);
        String openIdEndSessionRedirectUri = ViewHelpers.readText(openIdEndSessionRedirectUriEdit);
        String openIdAuthorizationScope = ViewHelpers.readText(openIdAuthorizationScopeEdit);
        
        
        if (name.length() > 0 || hostString.length() > 0 || httpsUrl.length() > 0)
        {
            // Each default is kept when its field is empty or not a number.
            int port = 4502;
            int blsaPort = 9831;
            
            try
            {
                // For example, an empty port field makes parseInt throw, and port stays 4502.
                port = Integer.parseInt(portEdit.getText().toString());
            }
            catch (NumberFormatException exc) { }
            try
            {
                blsaPort = Integer.parseInt(blsaPortEdit.getText().toString());
            }
            catch (NumberFormatException exc) { }
            
            AstroSystemSettings settings = new AstroSystemSettings();
            
            settings.name = name;
            settings.connectionType = connectionMode;
            settings.port = port;
            settings.host = httpsUrl;
            settings.serverName = hostString;
            settings.ssl = sslEnabled;
            settings.sslAcceptAnyCertificate = sslAcceptAnyCertificate;
            settings.loginMode = loginMode;
            settings.astroHost = astroHost;
            settings.profileKey = profileKey;
            settings.blsaPort = blsaPort;
            settings.aimInstance = aimInstance;
            settings.sslAstro = sslAstro;
            // Values above 1 are clamped. A selected position of 2 is saved as 1, while 0 and 1
            // are kept as they are.
            settings.sslAcceptAnyCertificateAstro = (sslAcceptAnyCertificateAstro > 1) ? (1) : (sslAcceptAnyCertificateAstro);
            settings.profile.clientId = openIdClientId;
            settings.profile.discoveryUri = openIdDiscoveryUri;
            settings.profile.redirectUri = openIdRedirectUri;
            settings.profile.endSessionRedirectUri = openIdEndSessionRedirectUri;
            settings.profile.authorizationScope = openIdAuthorizationScope;
            // Every system saved from this screen gets index 1.
            settings.index = 1;
            
            // An existing file is updated in place. Otherwise saveAstroSettings creates a file,
            // and its returned path is kept in sysFilePath.
            if (!sysFilePath.isEmpty())
            { 
                settingsStore.updateAstroSettings(sysFilePath, settings);
            }
            else
            {
                sysFilePath = settingsStore.saveAstroSettings(settings);
            }
        }
        else
        {
            
            if (!sysFilePath.isEmpty())
            {
                settingsStore.store.deleteFile(sysFilePath);
            }
        }
        
        
        // super.onBackPressed is not called, so leaving the screen depends on this intent.
        // CLEAR_TOP with SINGLE_TOP brings back an existing EditSystemOverviewActivity in the task
        // and removes the activities above it, instead of stacking a new copy.
        Intent intent = new Intent(this, EditSystemOverviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
