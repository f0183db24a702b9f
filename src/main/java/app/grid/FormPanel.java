/*
 * Builds the root form view from an XML layout node and coordinates its children, focus target,
 * sound, scanner input, function keys and form posting. The constructor chooses a ControlHolder
 * dock when layout="fill" and a ScrollGridLayout otherwise, wraps it in a ProxyWidget inside a
 * MainViewLayout, and reads the focus, sound, scanner and splash attributes. It also starts a view
 * activity for each NavigateTo action in the document. removeChild records action items, the focus
 * target and function keys in the LayoutManager's itemMap, and setImageUrl later searches that map
 * to route key combinations. expand picks a back button from the recorded items and loads the
 * splash image, while readXml sends an XML document to each connected ClientLayout on a new
 * thread.
 */
package app.grid;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;

import com.consafelogistics.x2client.R;

import android.support.v4.media.StreamWriteTask;
import android.support.v4.media.FunctionKeyStore;
import app.base3.BaseView;
import app.base3.ViewGroup2;
import app.client.handlers.ReconnectListener;
import app.drawable.FormUtils;
import app.layout.KeyedEntry;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.log.FileLog;
import app.model.ActionItem;
import app.model.ClientHelper;
import app.model.Container;
import app.model.DataItem;
import app.model.Element2;
import app.model.ImageEntry;
import app.model.ResultListener;
import app.model.TransferResult;
import app.ui2.MainViewLayout;
import e.client.EClientActivity;
import e.client.view.ClientLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormPanel extends BaseView implements DataItem, ResultListener {
	/**
	 * Primary and fallback of this proxy are the same dock; child adds, collapse and update go
	 * through it, and getChildren and getAttributes2 read children back through primary.
	 */
	public final ProxyWidget mainView;
	public final MainViewLayout scrollView;
	/**
	 * ActionItem children collected by removeChild in arrival order; expand scans them for a back
	 * button.
	 */
	public final ArrayList items = new ArrayList<>();
	/**
	 * Becomes true once any child passed to removeChild reports visible and is never reset in this
	 * class; isVisible returns it.
	 */
	public boolean hasVisibleChild = false;
	/**
	 * First child passed to removeChild whose name equals focusName; collapse selects it and
	 * hasChildren reports whether it is expanded.
	 */
	public Element2 focusedItem;
	public final Node layoutNode;
	public final String focusName;
	public final String soundName;
	/**
	 * Derived from the scanner attribute: absent (-1) gives 3, 0 gives 2 and 1 gives 1, while any
	 * other value leaves it at 0. Only mode 1 lets setText dispatch scan data, and getLevel
	 * returns it.
	 */
	public int scannerMode;
	/**
	 * Set only when splImg is non-empty; title holds the image name and level holds splTime, which
	 * defaults to 1500.
	 */
	public ImageEntry splash;
	public ActionItem backButton = null;


	public FormPanel(ClientHelper host, Context ctx, Node source) {
		super(host, ctx, source);

		// The host must be a LayoutManager; its itemMap of function-key registrations is created
		// or emptied here, so entries from a previously built form are not kept.
		LayoutManager manager = (LayoutManager)host;
		if (manager.itemMap == null)
			manager.itemMap = new HashMap();
		else
			manager.itemMap.clear();

		layoutNode = source;

		scrollView = new MainViewLayout(ctx);

		ProxyWidget proxy = new ProxyWidget(host, ctx, source);
		ViewGroup2 dock;
		String layoutMode = XmlUtils.getAttrOrDefault(source, "layout", "");
		// layout="fill" in any case uses a ControlHolder with its own margins, both defaulting to
		// 4; any other value, including a missing attribute, uses a scrolling grid.
		if (layoutMode.equalsIgnoreCase("fill")){
			ControlHolder c = new ControlHolder(host, ctx, source);
			dock = c;
			c.children = new ArrayList();
			app.ui2.ControlHolder vp = new app.ui2.ControlHolder(ctx);
			c.control = vp;
			vp.setHmargin(XmlUtils.getIntAttr(source, "hmargin", 4));
			vp.setVmargin(XmlUtils.getIntAttr(source, "vmargin", 4));
		}
		else
			dock = new ScrollGridLayout(host, ctx, source);

		proxy.primary = dock;
		proxy.fallback = dock;

		mainView = proxy;
		scrollView.setMainview(mainView);

		focusName = XmlUtils.getAttrOrDefault(source, "focus", "");
		soundName = XmlUtils.getAttrOrDefault(source, "sound", "");
		int scanMode = XmlUtils.getIntAttr(source, "scanner", -1);
		// Modes 3 and 1 also push the same mode to wedgeScanner when the registry reports the
		// scanner enabled; mode 2 leaves the scanner untouched.
		if (scanMode == -1) {
			scannerMode = 3;
			if (((EClientActivity) ctx).systemRegistry.isScannerEnabled()) {
				((EClientActivity) ctx).wedgeScanner.setScanMode(3);
			}
		} else if (scanMode == 0)
			scannerMode = 2;
        else if (scanMode == 1)
        {
            scannerMode = 1;
			if (((EClientActivity) ctx).systemRegistry.isScannerEnabled()) {
				((EClientActivity) ctx).wedgeScanner.setScanMode(1);
			}
        }

		XmlUtils.getAttrOrDefault(source, "subs", "0").equals("1");

		String splashedName = XmlUtils.getAttrOrDefault(source, "splImg", "");
		int splashTimeoutMS = XmlUtils.getIntAttr(source, "splTime", 1500);
		if (splashedName != null && !splashedName.isEmpty())
		{
			splash = new ImageEntry();
			splash.title = splashedName;
			splash.level = splashTimeoutMS;
		}

		// Now find navigateToUrl actions
		Element actions = XmlUtils.findFirstElement(source.getOwnerDocument(), "actions");
		if (actions != null) {

			NodeList n = actions.getElementsByTagName("G2FORMACTION");
			if (n != null) {
				for(int i = 0; i< n.getLength(); i++) {
					Element e = (Element)n.item(i);
					if (e != null) {
						String type = e.getAttribute("type");
						if (type.equalsIgnoreCase("NavigateTo")) {
							String command = e.getAttribute("command");
							if (!command.startsWith("http://") && !command.startsWith("https://") && !command.startsWith("ftp://") && !command.startsWith("ftps://"))
								command = "http://" + command;
							Uri uri = Uri.parse(command);
							Intent in = new Intent(Intent.ACTION_VIEW, uri);
							ctx.startActivity(in);
						}
					}

				}
			}
		}
	}

	/**
	 * Depth-first search that returns the name of the first element whose isExpanded is true. It
	 * descends only into Containers that are not themselves expanded and returns null when nothing
	 * in the subtree is expanded; getAttributes2 reports the result as the focus attribute.
	 */
	public static String findFocusName(Element2 e)
	{
		if (e.isExpanded()) {
			return e.getName();
		} else if (e instanceof Container) {
			for (Element2 child : (ArrayList<Element2>) ((Container)e).getChildren()) {
				String name = findFocusName(child);
				if (name != null)
					return name;
			}
		}
		return null;
	}

	@Override
	public final void expand() {

		// Find the back or cancel button, if any.
		for(int i1 = 0; i1 < items.size(); i1++) {
			// Every entry is cast to ActionItem and then to BaseView to read its style name. A
			// btnback match and a btncancel, btnCloseDialog or btnLoginClose match both stop the
			// scan, so whichever comes first in items wins. The null check keeps an earlier choice
			// across repeated expand calls.
			ActionItem item = (ActionItem)items.get(i1);
			if (backButton == null) {
				if (((BaseView) item).style.name.equalsIgnoreCase("btnback")) {
					backButton = item;
					break;
				} else if (((BaseView) item).style.name.equalsIgnoreCase("btncancel") || ((BaseView) item).style.name.equalsIgnoreCase("btnCloseDialog") || ((BaseView) item).style.name
						.equalsIgnoreCase("btnLoginClose")) {
					backButton = item;
					break;
				}
			}
		}

		// If no back found and only one menuitem is found, use it as the back button.
		if (backButton == null && items.size() == 1)
			backButton = (ActionItem)items.get(0);

		// If the image is already in the host's drawable cache it is used at once; otherwise it is
		// requested with this form as the listener, and the result arrives in onSuccess or
		// onFailure.
		if (splash != null)
		{
			if (((LayoutManager) host).drawables.containsKey(splash.title))
				splash.icon = (Drawable) ((LayoutManager) host).drawables.get(splash.title);
			else
				((LayoutManager)host).requestResource(this, splash.title);
		}
	}

	@Override
	public final void collapse() {
		// Collapses the main view, reselects the focus target, and then plays the form's sound if
		// one is named.
		mainView.collapse();
		if (focusedItem != null)
			focusedItem.select();

		if (soundName != null && !soundName.trim().isEmpty())
		{
			FunctionKeyStore player = ((LayoutManager)host).sounds;
			String message;
			if (soundName.trim().isEmpty()) {
				message = "play(soundName) called with an empty sound string. No sound has been played.";
			} else {
				// Sound names are matched in lower case against the player's id map. A hit plays
				// the sound once at near-full volume with no loop and returns, and a miss falls
				// through to the warning.
				String key = soundName.toLowerCase();
				HashMap soundIds = (HashMap) player.b;
				if (soundIds.containsKey(key)) {
					int soundId = (Integer) soundIds.get(key);
					((SoundPool) player.a).play(soundId, 0.999F, 0.999F, 1, 0, 1.0F);
					return;
				}
				message = "The sound with name '" + key + "' could not be found!";
			}
			FileLog.warn("SoundPoolPlayer", message);
		}
	}

	@Override
	public final boolean isExpanded() {
		return false;
	}

	@Override
	public final boolean isVisible() {
		return hasVisibleChild;
	}

	@Override
	public View getView() {
		return scrollView;
	}

	/**
	 * ListElement children are kept out of the main view; all others go to the proxy.
	 */
	@Override
	public void addChild(Element2 one) {
		if (!(one instanceof ListElement))
			mainView.addChild(one);
	}

	/**
	 * Records the child rather than detaching it: collects ActionItems, takes the first child
	 * named focusName, tracks visibility and registers function keys with the LayoutManager.
	 */
	@Override
	public final void removeChild(Element2 one) {
		if (one instanceof ActionItem)
			items.add((ActionItem) one);

		if (focusedItem == null && one.getName().equals(focusName)) {
			focusedItem = one;
		}

		if (!hasVisibleChild) {
			if (one.isVisible())
				hasVisibleChild = true;
		}

		// For a GridElement each child is cast to ButtonWidget and registered as a "Button" under
		// its style name, with its style text as display text, or its style name when the text is
		// empty.
		if ((one instanceof GridElement)) {
			for (Object o : ((GridElement)one).children) {
				String fk = ((ButtonWidget) o).style.functionKey;
				if (fk != null && !fk.trim().isEmpty())
				{
					String bDisplayText = ((ButtonWidget) o).style.text;
					if (bDisplayText.isEmpty())
						bDisplayText = ((ButtonWidget) o).style.name;
					String buttonType = "Button";
					((LayoutManager)host).registerItems(((ButtonWidget) o).style.name, bDisplayText, buttonType, fk);
				}
			}
		}
		else if ((one instanceof BaseView)) {
			String fk = ((BaseView) one).style.functionKey;
			if (fk != null && !fk.trim().isEmpty()) {

				String bDisplayText = ((BaseView) one).getLabel();

				if (bDisplayText.isEmpty())
					bDisplayText = ((BaseView) one).style.name;
				// The type checks run in order, so a later match overrides an earlier one. A
				// DoubleClickButton gives "Menu" unless it is also a MenuButton, which gives
				// "Button", and other BaseViews register with an empty type.
				String buttonType = "";
				if ((one instanceof ButtonWidget))
					buttonType = "Button";
				if ((one instanceof DoubleClickButton))
					buttonType = "Menu";
				if ((one instanceof MenuButton))
					buttonType = "Button";
				((LayoutManager)host).registerItems(one .getName(), bDisplayText, buttonType, fk);
			}
		}
	}

	@Override
	public final ArrayList getItems() {
		return items;
	}

	@Override
	public final ArrayList getChildren() {
		return mainView.primary.getChildren();
	}

	/**
	 * Converts the downloaded data to a bitmap, caches it under the name carried in data.message
	 * and sets it as splash.icon.
	 */
	@Override
	public final void onSuccess(TransferResult data) {
		BitmapDrawable drawable = FormUtils.toDrawable(context.getResources(), data);
		((LayoutManager)host).cacheDrawable(drawable, data.message);
		splash.icon = drawable;
	}

	/**
	 * Records a null drawable under the requested name; splash.icon stays unset.
	 */
	@Override
	public final void onFailure(TransferResult result) {
		((LayoutManager)host).cacheDrawable(null, result.message);
	}

	@Override
	public final String getLabel() {
		return style.text;
	}

	@Override
	public final SessionList getStyle() {
		return null;
	}

	@Override
	public final Node getXmlNode() {
		return this.layoutNode;
	}

	/**
	 * Returns a one-entry map {focus=name} only when the expanded element found under the main
	 * view differs from the form's focus attribute. For example, focus="qty" with "loc" expanded
	 * yields {focus=loc}, while "qty" expanded or nothing expanded yields null.
	 */
	@Override
	public final TreeMap getAttributes2() {
		// Get focused control
		String focusElement = null;
		for (Object child : mainView.primary.getChildren())
		{
			focusElement = findFocusName((Element2) child);
			if (focusElement != null) {
				break;
			}
		}

		if (focusElement != null && !focusElement.equals(this.focusName)) {
			java.util.TreeMap<String, String> m = new java.util.TreeMap<>();
			m.put("focus", focusElement);
			return m;
		}
		return null;
	}

	/**
	 * Forwards the pair as an event with an empty third argument instead of storing it.
	 */
	@Override
	public final void setAttribute(String attName, String attValue) {

		((LayoutManager)host).dispatchEvent(attName, attValue, "");
	}

	@Override
	public final void update() {
		mainView.update();
	}



	@Override
	public final void setText(String text) {

		if (scannerMode == 1)	// only fire the scan event if we are only using the wedgescanner as input.
		{
			// Scanned text is dispatched as a "read" event under the form's style name; in any
			// other mode it is only logged.
			String name = style.name;
			((LayoutManager)host).dispatchEvent(name, "read", text);
		}
		else
		FileLog.warn("G2Form", "The scannerdata is being ignored.. this event should not be fired when we are ignoring data?");
	}



	/**
	 * Routes a key combination by upper-casing it and splitting it on "+". Its parts are compared,
	 * in any order, with each key registered in itemMap, so "f5+ctrl" matches a registered
	 * "Ctrl+F5".
	 */
	@Override
	public final void setImageUrl(String keyCombination) {

		final LayoutManager layoutManager = ((LayoutManager)host);

		String[] descriptorArr = keyCombination.toUpperCase().split("\\+");
		KeyedEntry found = null;

		Iterator iterator = layoutManager.itemMap.entrySet().iterator();

		// Look for a registered key combination with the same parts, in any order
		while(iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			String key = (String)entry.getKey();
			List keyParts = Arrays.asList(key.toUpperCase().split("\\+"));
			List inputParts = Arrays.asList(descriptorArr);
			// Equal part counts plus containsAll make the comparison independent of part order.
			if ((keyParts != null || inputParts != null) && (keyParts != null || inputParts == null) && (keyParts == null || inputParts != null) && keyParts.size() == inputParts.size() && keyParts.containsAll(inputParts)) {
				found = (KeyedEntry)entry.getValue();
				break;
			}
		}

		// The first match's controlKey becomes the event target; with no match or a blank
		// controlKey, the event goes to the form's own style name.
		String lookupResult = null;
		if (found != null)
			lookupResult = found.controlKey;
		if (lookupResult != null && !lookupResult.trim().isEmpty()) {
			layoutManager.dispatchEvent(lookupResult, "functionKey",	keyCombination);
		} else {
			layoutManager.dispatchEvent(this.style.name, "functionKey",	keyCombination);
		}

	}

	@Override
	public final ImageEntry getImageInfo() {
		return splash;
	}

	/**
	 * True only when a focus target exists and is expanded.
	 */
	@Override
	public final boolean hasChildren() {
		if (focusedItem != null)
			return focusedItem.isExpanded();
		else
			return false;
	}

	@Override
	public final int getLevel() {
		return scannerMode;
	}

	/**
	 * Posts the given XML document to every ClientLayout listener of the host's screen layout,
	 * locking each layout while it is handled. A disconnected layout is skipped, and one with
	 * canPost false only shows the wait message.
	 */
	@Override
	public final void readXml(Document xml, boolean spinner, boolean reconnect) {
		for (Object listener : (ArrayList<?>) ((LayoutManager) host).screenLayout.listeners) {
			ClientLayout layout = (ClientLayout) listener;
			synchronized (layout) {
				if (layout.disconnected) {
					continue;
				}
				FileLog.debug("ClientLayout", "InformationPost");
				if (layout.canPost) {
					// canPost is cleared before sending, so later calls for this layout show the
					// wait message until something sets it back. The write runs on a new thread
					// with a ReconnectListener callback.
					layout.canPost = false;
					layout.backPending = false;
					layout.formPostTime = Calendar.getInstance().getTime();
					try {
						FileLog.debug("ClientLayout", "Information post, sending to server:\n" + XmlUtils.format(XmlUtils.documentToString(xml)));
						ReconnectListener callback = new ReconnectListener(layout, spinner);
						new Thread(new StreamWriteTask(layout.connection, xml, callback, 1)).start();
						// Message 8 follows a normal post and message 9 a reconnect post. An
						// exception while starting the post begins a reconnect unless the layout
						// has meanwhile disconnected.
						if (!reconnect) {
							layout.postEmptyMessage(8);
						} else {
							layout.postEmptyMessage(9);
						}
					} catch (Exception e) {
						if (!layout.disconnected) {
							FileLog.debug("ClientLayout", "beginReconnect requested from onInformationPost");
							layout.beginReconnect(e);
						}
					}
				} else {
					layout.showMessageResource(R.string.WorkingPleaseWait);
					FileLog.debug("ClientLayout", "Ignoring event InformationPost, posting is currently disabled!");
				}
			}
		}
	}
}
