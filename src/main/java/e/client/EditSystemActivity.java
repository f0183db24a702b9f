/*
 * Edits a plain system entry: name, host, port, SSL options, login mode and the five OpenID
 * profile fields. When the intent carries "sysfilepath", onCreate fills the form from the
 * DeviceConfig that SystemSettingsAdapter finds there. The import menu entry starts
 * ImportSettingsActivity with request code 100, and onActivityResult copies OpenID values out of
 * the returned XML. onBackPressed builds a ProfileInfo and updates or writes the system file. When
 * name and host are both empty it deletes an existing file instead, and it then returns to
 * EditSystemOverviewActivity.
 */
package e.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.SettingsLoader;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.consafelogistics.x2client.R;

import app.layout.XmlUtils;
import app.model.LoginMethod;
import app.model.Protocol;
import app.nav.BaseMenuActivity;
import app.nav.MenuEntry;
import app.settings2.DeviceConfig;
import app.settings2.ProfileInfo;
import app.settings2.SystemSettingsAdapter;
import app.ui.ClickForwarder;
import app.ui.ViewHelpers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EditSystemActivity extends BaseMenuActivity
{
    public EditText nameEdit;
    public EditText hostEdit;
    public EditText portEdit;
    public CheckBox sslCheckBox;
    public Spinner sslAcceptAnySpinner;
    public Spinner loginModeSpinner;
    public EditText openIdClientIdEdit;
    public EditText openIdDiscoveryUriEdit;
    public EditText openIdRedirectUriEdit;
    public EditText openIdEndSessionRedirectUriEdit;
    public EditText openIdAuthorizationScopeEdit;
    /**
     * Kept as a field so onCreate can map a saved LoginMethod name to a spinner position.
     */
    public ArrayAdapter loginModeAdapter;
    /**
     * An empty string marks a new system. It is replaced by the path that writeSystemFile returns
     * after the first save.
     */
    public String sysFilePath;
    public SystemSettingsAdapter systemStore;
    
    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.system_edit_caption);
        
        systemStore = new SystemSettingsAdapter(this, false);
        
        setContentView(R.layout.edit_system);

        // actionType 1 is the value onEntrySelected matches to open the import screen.
        MenuEntry importEntry = new MenuEntry();
        importEntry.actionType = 1;
        importEntry.title = getString(R.string.import_settings);
        state.addEntry(importEntry);

        Intent intent = getIntent();
        sysFilePath = intent.getStringExtra("sysfilepath");
        // A missing extra becomes "", so later isEmpty calls need no null check.
        if (sysFilePath == null)
            sysFilePath = "";
        
        hostEdit = findViewById(R.id.etHost);
        nameEdit = findViewById(R.id.etName);

        portEdit = findViewById(R.id.etPort);
        sslCheckBox = findViewById(R.id.chkSSL);
        
        sslAcceptAnySpinner = findViewById(R.id.spinnerSSLAcceptAnyCertificate);
        ArrayAdapter<CharSequence> acceptAnyAdapter = ArrayAdapter.createFromResource(this,
                R.array.sslAcceptAnyCertificate_entries, R.layout.spinner_item);
        acceptAnyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sslAcceptAnySpinner.setAdapter(acceptAnyAdapter);
        ImageView acceptAnyPicker = findViewById(R.id.image_view_edit_sslAcceptAny_value);
        // The two picker images use ClickForwarder with indexes 0 and 1.
        acceptAnyPicker.setOnClickListener(new ClickForwarder(this, 0));
        
        loginModeSpinner = findViewById(R.id.spinnerLoginMode);
        // Entries must equal LoginMethod constant names, because onBackPressed parses the
        // selection with LoginMethod.valueOf.
        loginModeAdapter = ArrayAdapter.createFromResource(this, R.array.loginMode_entries, R.layout.spinner_item);
        loginModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loginModeSpinner.setAdapter(loginModeAdapter);
        ImageView loginModePicker = findViewById(R.id.image_view_edit_login_mode_value);
        loginModePicker.setOnClickListener(new ClickForwarder(this, 1));
        
        openIdClientIdEdit = findViewById(R.id.etOpenIdClientId);
        openIdDiscoveryUriEdit = findViewById(R.id.etOpenIdDiscoveryUri);
        openIdRedirectUriEdit = findViewById(R.id.etOpenIdRedirectUri);
        openIdEndSessionRedirectUriEdit = findViewById(R.id.etOpenIdEndSessionRedirectUri);
        openIdAuthorizationScopeEdit = findViewById(R.id.etOpenIdAuthorizationScope);
        
        // Only an existing file is loaded; a new system keeps the widget defaults from the layout.
        if (sysFilePath != null && !sysFilePath.isEmpty())
        {
            DeviceConfig settings = systemStore.findSettings(sysFilePath);

            nameEdit.setText(settings.name);
            hostEdit.setText(settings.serverName);
            // Shown as decimal text and parsed back in onBackPressed.
            portEdit.setText(Integer.toString(settings.port));
            sslCheckBox.setChecked(settings.ssl);
            // sslAcceptAnyCertificate holds a position in sslAcceptAnyCertificate_entries, and onBackPressed saves
            // the selected position back into it. Reordering that array changes what saved files
            // mean.
            sslAcceptAnySpinner.setSelection(settings.sslAcceptAnyCertificate);
            loginModeSpinner.setSelection(loginModeAdapter.getPosition(settings.loginMode.toString()));
            // The OpenID fields map onto profile clientId, discoveryUri, redirectUri, endSessionRedirectUri and authorizationScope. The
            // ProfileInfo built in onBackPressed must use the same pairing.
            openIdClientIdEdit.setText(settings.profile.clientId);
            openIdDiscoveryUriEdit.setText(settings.profile.discoveryUri);
            openIdRedirectUriEdit.setText(settings.profile.redirectUri);
            openIdEndSessionRedirectUriEdit.setText(settings.profile.endSessionRedirectUri);
            openIdAuthorizationScopeEdit.setText(settings.profile.authorizationScope);
        }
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
            // Passes a type tag, the host and the system name. Request code 100 routes the answer
            // to onActivityResult.
            String[] inputData = { "Extend", ViewHelpers.readText(hostEdit), ViewHelpers.readText(nameEdit) };
            intent.putExtra("ImportInputData", inputData);
            this.startActivityForResult(intent, 100);
            return true;
        }
        return false;
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled or unrelated results are ignored.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Document doc = null;
            // Without the extra, doc stays null and nothing changes. No format extra is checked
            // here, and the data is always parsed as XML.
            if (data.hasExtra("ImportOutputData")) {
                doc = SettingsLoader.parseXml(data.getStringExtra("ImportOutputData"));
            }
            if (doc != null) {
                // Takes the first OidSettings element anywhere in the document, whereas the Astro
                // editor looks under X2. Authority fills the discovery URI field.
                Element ele = XmlUtils.findFirstElement(doc, "OidSettings");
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
    
    @Override
    public final void onBackPressed()
    {       
        // Unlike the Astro editor, this method neither requires a name nor checks it for
        // uniqueness.
        String name = ViewHelpers.readText(nameEdit);
        String hostString = ViewHelpers.readText(hostEdit);
        boolean sslEnabled = sslCheckBox.isChecked();
        int sslAcceptAnyCertificate = sslAcceptAnySpinner.getSelectedItemPosition();
        LoginMethod loginMode = LoginMethod.valueOf(loginModeSpinner.getSelectedItem().toString());
        String openIdClientId = ViewHelpers.readText(openIdClientIdEdit);
        String openIdDiscoveryUri = ViewHelpers.readText(openIdDiscoveryUriEdit);
        String openIdRedirectUri = ViewHelpers.readText(openIdRedirectUriEdit);
        String openIdEndSessionRedirectUri = ViewHelpers.readText(openIdEndSessionRedirectUriEdit);
        String openIdAuthorizationScope = ViewHelpers.readText(openIdAuthorizationScopeEdit);
        
        // Either a name or a host is enough to keep the entry. Clearing both leads to the delete
        // branch below.
        if (name.length() > 0 || hostString.length() > 0)
        {
            int port = 4502;
            try
            {
                // Text that does not parse keeps 4502; for example "" or "45x" both save 4502.
                port = Integer.parseInt(portEdit.getText().toString());
            }
            catch (NumberFormatException exc) { }
            
            // The field pairing here must match the profile reads in onCreate.
            ProfileInfo profile = new ProfileInfo(0);
            profile.clientId = openIdClientId;
            profile.discoveryUri = openIdDiscoveryUri;
            profile.redirectUri = openIdRedirectUri;
            profile.endSessionRedirectUri = openIdEndSessionRedirectUri;
            profile.authorizationScope = openIdAuthorizationScope;
            
            if (!sysFilePath.isEmpty())
            { 
                // Updates are always saved with Protocol.TcpIp and an empty string in the position
                // before the host.
                systemStore.updateSettings(sysFilePath, 2,
                        name, Protocol.TcpIp, "", hostString, port, sslEnabled, sslAcceptAnyCertificate, loginMode, profile);
            }
            else
            {
                // The returned path replaces the empty sysFilePath.
                sysFilePath = systemStore.writeSystemFile(name, 2,
                        hostString, port, sslEnabled, sslAcceptAnyCertificate, loginMode, profile);
            }
        }
        else
        {
            
            // With nothing to save, a new system leaves no file behind, and an existing file is
            // deleted.
            if (!sysFilePath.isEmpty())
            {
                systemStore.store.deleteFile(sysFilePath);
            }
        }
        
        
        // super.onBackPressed is not called. CLEAR_TOP with SINGLE_TOP returns to an existing
        // EditSystemOverviewActivity and removes this screen from above it.
        Intent intent = new Intent(this, EditSystemOverviewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
