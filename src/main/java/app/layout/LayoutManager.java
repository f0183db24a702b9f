/*
 * Acts as the ClientHelper that every control of a session shares. Controls read scale and
 * separator settings from its fields and register function keys into itemMap. They queue image
 * requests in the resource manager's per-name batches and store the results in drawables.
 * dispatchEvent turns a control event into an EventPost and hands it to each ClientLayout
 * listening on the screen layout. All maps and helpers are public fields that must be set before
 * these methods run.
 */
package app.layout;

import android.graphics.drawable.Drawable;
import android.support.v4.media.FunctionKeyStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import app.client.handlers.ScreenLayout;
import app.model.ClientHelper;
import app.model.DataItem;
import app.model.DensityScale;
import app.model.ResultListener;
import app.util.TokenPair;
import e.client.view.ClientLayout;
import https.RequestParams;
import resource.transfer.ResourceBatch;
import resource.transfer.ResourceManager;

/**
 * Shared state of the controls of one terminal session: display metrics, separators, sounds,
 * cached drawables, the function keys of the current form and the login token. Controls send
 * their events through dispatchEvent, which posts them to the session.
 */
public final class LayoutManager implements ClientHelper {
    public TreeMap controls;
    public DensityScale densityScale;
    public ResourceManager resourceManager;
    public ScreenLayout screenLayout;
    public FunctionKeyStore sounds;
    // Decimal and grouping separators for number fields
    public char decimalSeparator;
    public char groupingSeparator;
    // Image quality setting, sent as the q parameter of remote images (0 = not sent)
    public int imageQuality;
    /**
     * Keys are resource names, with "_dissabled" appended by MenuButton for disabled copies.
     */
    public HashMap drawables;
    // OpenId token pair (id token, access token), or null for other logins
    public TokenPair token;
    public RequestParams connectionParams;
    // Function key -> KeyedEntry of the current form
    public HashMap itemMap;

    /**
     * Posts an event of the current screen to every ClientLayout listening to the screen layout.
     * The post carries the screen's node and the state maps of all its controls.
     */
    public void dispatchEvent(String name, String type, String value) {
        ScreenLayout layout = this.screenLayout;
        DataItem screen = layout.screen;
        // With no current screen the event still goes out, with a null node and no control states.
        EventPost post = new EventPost(name, type, value, screen != null ? screen.getXmlNode() : null);
        if (screen != null) {
            ScreenLayout.collectPropertyMaps(post, screen);
        }
        // The listener list is copied first, so a listener that adds or removes listeners during
        // onFormPost does not disturb the iteration.
        Iterator iterator = new ArrayList(layout.listeners).iterator();
        while (iterator.hasNext()) {
            ((ClientLayout) iterator.next()).onFormPost(post);
        }
    }

    /**
     * Registers the control bound to a function key. A later control with the same key replaces
     * the earlier one.
     */
    public void registerItems(String controlName, String label, String type, String functionKey) {
        KeyedEntry entry = new KeyedEntry();
        entry.controlKey = controlName;
        entry.controlLabel = label;
        entry.typeName = type;
        entry.functionName = functionKey;
        // Nothing here removes entries, so bindings of an earlier form stay until their key is
        // reused or itemMap is replaced.
        this.itemMap.put(functionKey, entry);
    }

    /**
     * Queues a resource for the screen being built. Requests for the same name share one batch,
     * which ScreenLayout.createScreen resolves before the screen is shown.
     */
    public void requestResource(ResultListener resultListener, String name) {
        TreeMap sessions = this.resourceManager.sessions;
        ResourceBatch batch = (ResourceBatch) sessions.get(name);
        if (batch == null) {
            batch = new ResourceBatch();
            // The listener list is created with the batch, so the add below always has a list.
            batch.listeners = new ArrayList();
            sessions.put(name, batch);
        }
        batch.listeners.add(resultListener);
    }

    /**
     * A null drawable is stored too, so a resource that failed is not requested again.
     */
    public void cacheDrawable(Drawable drawable, String name) {
        this.drawables.put(name, drawable);
    }

    /**
     * Parses a width: "" gives 0, "50%" half the screen width, and a number is scaled from dp to
     * pixels.
     */
    public int parseWidth(String value) {
        return parseSize(value, this.densityScale.screenWidth);
    }

    /**
     * Parses a height: "" gives 0, "100%" the screen height, and a number is scaled from dp to
     * pixels.
     */
    public int parseHeight(String value) {
        return parseSize(value, this.densityScale.screenHeight);
    }

    /**
     * Shared by parseWidth and parseHeight; fullSize is the screen dimension that percentages
     * refer to.
     */
    private int parseSize(String value, int fullSize) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            return 0;
        }
        try {
            if (text.endsWith("%")) {
                // Example: "50%" with a width of 1080 pixels gives round(1080 * 50 / 100) = 540;
                // fractional percents such as "12.5%" are accepted.
                return Math.round(fullSize * Float.parseFloat(text.substring(0, text.length() - 1).trim()) / 100.0F);
            }
            // Plain numbers must be integers; "10.5" or "abc" throws NumberFormatException and
            // gives 0, as does a bad percent.
            return this.densityScale.scale(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
