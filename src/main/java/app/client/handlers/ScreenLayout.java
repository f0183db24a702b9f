package app.client.handlers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import e.client.view.ClientLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import https.ServerInfo;

import app.model.ClientHelper;
import app.model.Container;
import app.model.DataItem;
import app.model.Element2;
import app.model.TransferResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.log.FileLog;
import app.drawable.FormUtils;
import app.layout.EventPost;
import app.layout.LayoutException;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.ui.BackgroundWorker;
import resource.transfer.ResourceBatch;
import resource.transfer.ResourceManager;
import resource.transfer.ResourceWorker;

/**
 * Shows one screen built from an XML document at a time. Each new screen's view is added, switched
 * to, and the old one removed. Pending resources are fed back through the ResourceWorker and
 * Handler.Callback roles.
 */
public final class ScreenLayout extends ViewSwitcher implements ResourceWorker, Handler.Callback {

	public ArrayList listeners;
	public Activity activity;
	public int animationId;
	public boolean busy;
	public DataItem initialScreen;
	public LayoutManager helper;
	public Context context;
	public DataItem screen;
	public ResourceManager resourceManager;

	//
	// Lifecycle
	//

	public ScreenLayout(Context context) {

		super(context);
	}

	/**
	 * Builds a screen from the document root. busy stays true until displayScreen's finally block,
	 * and notifyScreenChanged does nothing while busy. The build throws LayoutException on
	 * failure.
	 */
	public final void createScreen(ServerInfo url, Document document) throws LayoutException {

		this.busy = true;

		LayoutManager factory = this.helper;
		DataItem screen;

		// setup the control tree
		try {

			// load the screen
			Node node = document.getDocumentElement();
			screen = (DataItem) FormUtils.createControl(url, factory, context, node);

			// create the view tree
			NodeList list = node.getChildNodes();
			for (int i = 0, len = list.getLength();i < len;i++) {

				// Only element children become views; text and comment nodes between them are
				// skipped.
				Node child = list.item(i);

				// get the node type
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					XmlUtils.buildViewTree(url, factory, screen, context, screen, child);
				}
			}

			FileLog.debug("Screen", "InitDone");

			// Expanded only after the whole child tree is built.
			screen.expand();

		} catch (LayoutException provided) {
			FileLog.errorWithException("ScreenFactory", provided.toString(), provided);
			throw provided;
		} catch (Exception exception) {
			FileLog.errorWithException("ScreenFactory", exception.toString(), exception);
			throw new LayoutException("Failed to create the screen!", exception);
		}

		// screen was read successfully
		this.initialScreen = screen;

		// check if resources need to be loaded first
		ResourceManager manager = this.resourceManager;
		// When resource sessions are pending, each is resolved before display: from a bundled
		// drawable when the app has one, otherwise from the server (fetchfile) on a worker. Display
		// is then not called here but left to whatever handles message 1 on the manager's handler.
		if (manager.sessions.size() > 0) {
			manager.worker = this;
			TreeMap sessions = manager.sessions;
			int size = sessions.size();
			Handler handler = manager.handler;
			if (size != 0) {
				Context managerContext = manager.context;
				Iterator names = sessions.keySet().iterator();
				while (names.hasNext()) {
					String name = (String) names.next();
					ResourceBatch batch = (ResourceBatch) sessions.get(name);
					TransferResult resource = new TransferResult();
					batch.resource = resource;
					resource.code = 130;
					batch.resource.message = name;
					boolean bundled = true;
					try {
						int imageId;
						String resourceId = ResourceManager.toResourceName(name);

						// getIdentifier returns 0 when no drawable of that name exists in the app
						// package; that batch stays in sessions for the server.
						if ((imageId = managerContext.getResources().getIdentifier(resourceId, "drawable", managerContext.getPackageName())) != 0) {
							batch.resource.data = FormUtils.readAllBytes(managerContext.getResources().openRawResource(imageId));
						} else {
							bundled = false;
						}
					} catch (Exception exception) {
						FileLog.errorWithException("ResourceManager", exception.getMessage(), exception);
						batch.resource.error = exception;
					} finally {
						// Dispatched in finally, so every resolved batch is answered once, carrying
						// either data or an error, and leaves sessions (the iterator's own remove
						// keeps the iteration valid).
						if (bundled) {
							batch.dispatch();
							names.remove();
						}
					}
				}
				if (sessions.isEmpty()) {
					handler.sendEmptyMessage(1);
				} else {
					// BackgroundWorker kind 1 fetches the rest, clears sessions and sends message 1.
					manager.progressDialog.setMax(sessions.size());
					manager.progressDialog.show();
					new BackgroundWorker(manager, 1).start();
				}
			} else {
				handler.sendEmptyMessage(1);
			}
		} else {
			// Without pending resources the screen is shown at once; -1 selects the default
			// in-animation.
			displayScreen(this.initialScreen, -1);
		}
	}

	/**
	 * The previous screen is updated before being replaced. The new view is added and shown before
	 * the old one is removed, so both are children during the switch.
	 */
	public final void displayScreen(DataItem screen, int animation) {

		FileLog.debug("ScreenLayout", "DisplayScreen");

		try {

			Element2 previous = this.screen;
			if (previous != null) {
				this.screen.update();
				this.screen = null;
			}

			// persist the current screen
			this.screen = screen;

			// only change the animation when it differs from the current one
			if (animation != this.animationId) {

				// check for custom animations
				// -1 is the default-animation marker (a fade-in); animationId caches the last choice
				// so the animation is only set again when it changes.
				if (animation == -1) {
					this.setInAnimation(context, android.R.anim.fade_in);
				} else {
					this.setInAnimation(context, animation);
				}

				// remember the current animation
				this.animationId = animation;
			}

			// update the view layout
			this.addView(this.screen.getView());
			this.showNext();
			if (previous != null) {
				this.removeView(previous.getView());
			}

			if (this.screen != null) {
				FileLog.debug("Screen", "AfterScreenLoaded");
				this.screen.collapse();
			}
		} catch (Exception exception) {
			FileLog.errorWithException("ScreenLayout", "Error", exception);
		} finally {

			// busy must be cleared first, or notifyScreenChanged would return without notifying
			// anyone.
			this.busy = false;
			DataItem item = this.screen;
			this.notifyScreenChanged(item);

			// The toast is shown only when the new screen carries image info with an image set.
			if ((item = this.screen).getImageInfo() != null && item.getImageInfo().icon != null) {
				this.showDoneToast();
			}

			FileLog.debug("ScreenLayout", "Done");
		}
	}

	/**
	 * Ignored while a screen is being built or shown. Every listener must be a ClientLayout.
	 */
	public final void notifyScreenChanged(DataItem screen) {

		if (this.busy) {
			return;
		}
		Iterator iterator = this.listeners.iterator();
		while (iterator.hasNext()) {
			((ClientLayout)iterator.next()).onScreenLoaded(screen);
		}
	}

	/**
	 * Centered toast whose only content is the screen's image; duration comes from the same image
	 * info.
	 */
	public final void showDoneToast() {
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(this.screen.getImageInfo().level);
		ImageView view = new ImageView(context);
		view.setImageDrawable(this.screen.getImageInfo().icon);
		toast.setView(view);
		toast.show();
	}

	@Override
	public final FrameLayout.LayoutParams generateDefaultLayoutParams() {
		// MATCH_PARENT in both dimensions, so every screen fills the switcher.
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}

	@Override
	public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return super.onCreateInputConnection(outAttrs);
	}

	public ClientHelper getHelper() {
		return this.helper;
	}

	public DataItem getScreen() {
		return this.screen;
	}

	/**
	 * Message 1 is ignored when there is no screen. Message 4 shows obj with animation 0. Message
	 * 3 notifies listeners even while busy. Every message counts as handled.
	 */
	@Override
	public final boolean handleMessage(Message message) {
		int what = message.what;
		if (this.screen != null && what == 1) {
			DataItem item = this.screen;
			String name = item.getName();
			// Sets the attribute named after the screen's own name to "auto".
			item.setAttribute(name, "auto");
		} else if (what == 4) {
			this.displayScreen((DataItem) message.obj, 0);
		} else if (what == 3) {
			Iterator iterator = this.listeners.iterator();
			while (iterator.hasNext()) {
				ClientLayout listener = (ClientLayout) iterator.next();
				DataItem screen = (DataItem) message.obj;
				listener.onScreenLoaded(screen);
			}
		}
		return true;
	}

	//
	// Static methods
	//

	public static void collectPropertyMaps(EventPost post, Element2 element) {

		// Depth-first walk that records each named element's attribute map under its name.
		// Elements with an empty name or no map are skipped, but their children are still visited.
		// A later element with the same name overwrites an earlier one.
		TreeMap attributes2 = element.getAttributes2();

		if (attributes2 != null && element.getName().length() > 0) {
			post.states.put(element.getName(), attributes2);
		}

		// recurse to other nodes
		if (element instanceof Container) {

			// get the container
			final Container container = (Container) element;

			// get the children
			final ArrayList children = container.getChildren();
			if (children != null) {

				Iterator iterator = children.iterator();
				while (iterator.hasNext()) {
					collectPropertyMaps(post, (Element2) iterator.next());
				}
			}
		}
	}
}
