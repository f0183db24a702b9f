/*
 * Owns the scanner list of one screen. startScanners fills it from the saved choices, setScanMode
 * switches every entry on or off, and stopScanners disconnects and empties it. Because
 * startScanners appends without clearing, call it only after construction or after stopScanners.
 * Every scanner and the keyboard-wedge decoder deliver to the same consumer. Key events must reach
 * onKeyEvent in the order they occur, since pendingInput and consumedKeyCode carry state from one
 * event to the next.
 */
package app.scanner;

import android.app.Activity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.consafelogistics.x2client.R;
import com.honeywell.aidc.AidcManager;

import app.log.FileLog;
import app.settings2.AutoDetectPreferences;
import app.settings2.HoneywellScannerSettings;
import app.settings2.ValtalorScannerSettings;
import app.settings2.WedgePreferences;
import app.settings2.ZebraPreferences;
import app.tree.ExtraInfoRegistry;
import app.tree.ItemList;
import e.client.view.ClientLayout;

import java.util.ArrayList;

/**
 * The scanner session of one screen. It starts and stops the scanners the settings choose
 * (Honeywell, Zebra DataWedge, the ValtaLor glove), enables or disables them by scan mode, and
 * decodes keyboard-wedge input. Every barcode goes to one {@link BarcodeConsumer}.
 */
public final class ScannerManager {
    
    /** The started scanners. */
    public ArrayList<ScannerControl> scanners;
    
    /** The keyboard-wedge characters read so far, starting with the prefix; "" between scans. */
    public String pendingInput;
    
    /**
     * Supplies the preferences, strings and receiver registration for every scanner, and is the
     * context they are started and disconnected with.
     */
    public Activity activity;
    
    /** The consumer that gets every barcode: the screen's ClientLayout, or the activity itself. */
    public BarcodeConsumer clientLayout;
    
    /** Where a ValtaLor scanner is registered for extra display info; null when not shown. */
    public ExtraInfoRegistry extraInfoRegistry;
    
    /** The session screen's layout, handed to a ValtaLor scanner; null outside the session. */
    public ClientLayout targetLayout;
    
    /**
     * wedgePreferences is read only by the constructor; valtalorSettings is read again on every
     * startScanners call.
     */
    public WedgePreferences wedgePreferences;
    public ValtalorScannerSettings valtalorSettings;
    
    /** Keyboard-wedge prefix and suffix around a barcode. An empty suffix means the Enter key. */
    public String prefix;
    public String suffix;
    
    /** 3 disables the scanners, any other mode enables them. */
    public int scanMode;
    
    /** The key whose press onKeyEvent consumed last, so its release is consumed too. */
    private int consumedKeyCode = KeyEvent.KEYCODE_UNKNOWN;
    
    /**
     * The caller sets the fields itself.
     */
    public ScannerManager() {
    }
    
    /**
     * A session whose barcodes go to the activity, which must be a {@link BarcodeConsumer}.
     */
    public ScannerManager(Activity activity) {
        // pendingInput starts empty, so the first character is matched against the start of the
        // prefix.
        this.scanners = new ArrayList<>();
        this.pendingInput = "";
        this.activity = activity;
        // The cast throws ClassCastException at construction when the activity is not a
        // BarcodeConsumer, not later at the first barcode.
        this.clientLayout = (BarcodeConsumer) activity;
        this.wedgePreferences = new WedgePreferences(activity);
        this.valtalorSettings = new ValtalorScannerSettings(activity);
        // Prefix and suffix fall back to the resource defaults when the preference is absent.
        this.prefix = wedgePreferences.settings.getProperty("preferences_wedge_prefix_value",
            activity.getString(R.string.preferences_wedge_prefix_defaultvalue));
        this.suffix = wedgePreferences.settings.getProperty("preferences_wedge_suffix_value",
            activity.getString(R.string.preferences_wedge_suffix_defaultvalue));
    }
    
    /**
     * Stores the mode and applies it to the started scanners: 3 disables them, any other mode
     * (1, or 0 at first) enables them.
     */
    public void setScanMode(int mode) {
        // The mode is stored first so that startScanners can reapply it to scanners started later.
        // With no scanners yet, storing it is all that happens.
        this.scanMode = mode;
        for (ScannerControl scanner : scanners) {
            scanner.setScannerEnabled(mode != 3);
        }
    }
    
    /**
     * Starts the scanners the settings choose. With autodetect on, both the Honeywell and the
     * Zebra scanner are started, and the one the device does not have stays silent. The keyboard
     * wedge needs no scanner object; see {@link #onKeyEvent(KeyEvent)}.
     */
    public void startScanners() {
        AutoDetectPreferences scannerChoice = new AutoDetectPreferences(activity);
        // With no stored autodetect choice, autodetect counts as on, so both the Honeywell and
        // Zebra scanners start and their separate use flags are not consulted.
        boolean autodetect = scannerChoice.getBoolean("preferences_autodetect_as_scanner", true);
        
        if (autodetect || scannerChoice.getBoolean("preferences_honeywell_use_value", false)) {
            HoneywellScanner honeywellScanner = new HoneywellScanner();
            honeywellScanner.consumer = clientLayout;
            honeywellScanner.context = activity;
            // consumer, context and profileName are set before AidcManager.create hands the object
            // over, so they are ready when its callback arrives.
            honeywellScanner.profileName = new HoneywellScannerSettings(activity).settings.getProperty(
                "preferences_honeywell_profiles", activity.getString(R.string.preferences_honeywell_profile_name_defaultvalue));
            scanners.add(honeywellScanner);
            // The readers are claimed when the manager arrives in onCreated.
            AidcManager.create(activity, honeywellScanner);
        }
        
        if (autodetect || scannerChoice.getBoolean("preferences_zebra_use_value", false)) {
            // connect registers the broadcast receiver at once, using the stored intent action or
            // the resource default.
            ZebraScanner zebraScanner = new ZebraScanner(clientLayout);
            zebraScanner.connect(activity, new ZebraPreferences(activity).settings.getProperty(
                "preferences_zebra_intent_value", activity.getString(R.string.preferences_zebra_intent_defaultvalue)));
            scanners.add(zebraScanner);
        }
        
        if (valtalorSettings.getBoolean("preferences_valtalor_scanner_enabled", false)) {
            // targetLayout and extraInfoRegistry are read here, so the caller must set them before
            // startScanners for the glove to reach the session screen and the extra-info list.
            ValtaLorScanner valtaLorScanner = new ValtaLorScanner(activity, clientLayout, targetLayout);
            scanners.add(valtaLorScanner);
            // The registry is cast to ItemList, so any other implementation throws
            // ClassCastException here.
            if (extraInfoRegistry != null) {
                ((ItemList) extraInfoRegistry).items.add(valtaLorScanner);
            }
        }
        // The new scanners start in the current mode.
        setScanMode(scanMode);
    }
    
    /**
     * Disconnects and drops every started scanner.
     */
    public void stopScanners() {
        // Each scanner is disconnected with the same activity it was started with. Removing a
        // scanner that was never added to the registry does nothing.
        for (ScannerControl scanner : scanners) {
            scanner.disconnect(activity);
            if (extraInfoRegistry != null) {
                ((ItemList) extraInfoRegistry).items.remove(scanner);
            }
        }
        // The list is cleared after the loop, not inside it, because removing from it while
        // iterating would throw ConcurrentModificationException. After this, startScanners can be
        // called again.
        scanners.clear();
    }
    
    /**
     * Keyboard-wedge decoder. The characters of a scan arrive as key presses: the prefix, the
     * barcode, then the suffix (the Enter key when the suffix is empty). They are collected in
     * pendingInput, and at the suffix the barcode between the two goes to the consumer.
     *
     * @return true when the key belongs to a scan and must not reach the views.
     */
    public boolean onKeyEvent(KeyEvent event) {
        // The platform delivers a character string in a single event as ACTION_MULTIPLE with
        // KEYCODE_UNKNOWN. Each character goes through onCharacter, and the result for the last
        // one is returned.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
            // A whole string of characters in one event
            String characters = event.getCharacters();
            boolean consumed = false;
            for (int i = 0; i < characters.length(); i++) {
                consumed = onCharacter(characters.charAt(i));
            }
            return consumed;
        }
        
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // The release of a key whose press was part of a scan is kept from the views too.
            if (keyCode == consumedKeyCode) {
                consumedKeyCode = KeyEvent.KEYCODE_UNKNOWN;
                return true;
            }
            // A modifier release during a scan is swallowed so that, for example, the Shift used
            // for an uppercase barcode letter never reaches the views. All other releases pass.
            return KeyEvent.isModifierKey(keyCode) && !pendingInput.isEmpty();
        }
        // Only ACTION_DOWN carries a character to decode; every other action passes through
        // unconsumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        
        int unicodeChar = event.getUnicodeChar();
        // getUnicodeChar is 0 for keys without a character. The COMBINING_ACCENT bit marks a dead
        // key, whose accent only combines with the next key. Neither can be part of a barcode.
        if (unicodeChar == 0 || (unicodeChar & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            // Shift and other modifiers belong to a scan in progress; other keys go on to the views.
            return KeyEvent.isModifierKey(keyCode) && !pendingInput.isEmpty();
        }
        boolean consumed = onCharacter((char) unicodeChar);
        // Remembering the key code lets the matching ACTION_UP be consumed above. An unconsumed
        // press clears it, so a later release of the same key passes through.
        consumedKeyCode = consumed ? keyCode : KeyEvent.KEYCODE_UNKNOWN;
        return consumed;
    }
    
    /**
     * Adds one character to the scan in progress. A character that does not continue the prefix
     * ends it, and is left to the views.
     */
    private boolean onCharacter(char c) {
        // Example with prefix "#" and an empty suffix: '#' gives "#", which still matches the
        // prefix. '1' and '2' give "#12". Enter (the \n character) gives "#12\n", which ends with
        // the end marker, so the barcode "12" is delivered and pendingInput returns to "".
        String input = pendingInput + c;
        
        // With an empty prefix this branch is never taken, because input has at least one
        // character. Every character is then treated as part of a scan.
        if (input.length() <= prefix.length()) {
            // Still reading the prefix
            if (prefix.startsWith(input)) {
                pendingInput = input;
                return true;
            }
            // A mismatch drops the prefix characters already consumed; they are never passed to
            // the views. c itself is not tried as the start of a new prefix.
            pendingInput = "";
            return false;
        }
        
        pendingInput = input;
        String end = suffix.isEmpty() ? "\n" : suffix;
        // The length check keeps the substring indexes valid when prefix and end marker overlap in
        // input. Input that is exactly prefix plus end marker yields an empty barcode.
        if (input.length() >= prefix.length() + end.length() && input.endsWith(end)) {
            String barcode = input.substring(prefix.length(), input.length() - end.length());
            pendingInput = "";
            FileLog.verboseBarcode("onKeyEvent: keyboard wedge barcode read");
            clientLayout.onBarcodeRead(barcode);
        }
        return true;
    }
    
    /**
     * Splits a login barcode "login;password" at the first ';'. A barcode without ';' is the login
     * alone, with an empty password.
     */
    public static LoginBarcode parseLoginBarcode(String barcode) {
        // Only the first ';' splits, so "u;p;q" gives login "u" and password "p;q", and ";" gives
        // two empty strings. A null barcode throws NullPointerException.
        int separator = barcode.indexOf(';');
        if (separator < 0) {
            return new LoginBarcode(barcode, "");
        }
        return new LoginBarcode(barcode.substring(0, separator), barcode.substring(separator + 1));
    }
}
