/*
 * Adapts one of three item kinds for an Android list, chosen by mode: the constructor converts the
 * incoming raw list into display items, and getView builds or rebinds a row view for each one.
 * Mode 1 wraps SystemInfo, mode 2 wraps DeviceConfig, and any other mode wraps FunctionKeyEntry,
 * with the same string attached to every item as its right-hand label. getCount, getItem and
 * getItemId only read the converted list, and the row position doubles as the id.
 */
package app.settings2;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public final class SystemListAdapter extends BaseAdapter {
	/**
	 * A raw list filled once by the constructor; getView casts its elements to the type of the
	 * active mode's branch.
	 */
	public ArrayList items = new ArrayList();
	public final Context context;
	/**
	 * Fixed at construction, it picks both the conversion in the constructor and the view branch
	 * in getView, so changing one side without the other breaks the casts.
	 */
	public final int mode;

	/**
	 * Elements of systems must match the mode (DeviceConfig for 2, SystemInfo for 1,
	 * FunctionKeyEntry otherwise), or the cast in the loop throws ClassCastException.
	 */
	public SystemListAdapter(Context context, ArrayList systems, String nonProfiledServerName, int mode) {
		this.mode = mode;
		switch(mode) {
		case 2:
			this.items = new ArrayList();
			
			this.items = new ArrayList();
			// context is final, so each branch must assign it exactly once before returning.
			this.context = context;

			for (Iterator it = systems.iterator(); it.hasNext();) {

				DeviceConfig d = (DeviceConfig) it.next();

				// Create named device config
				NamedDeviceConfig nd = new NamedDeviceConfig();
				nd.name = d.name;
				nd.connectionType = d.connectionType;
				nd.host = d.host;
				nd.serverName = d.serverName;
				nd.port = d.port;
				nd.ssl = d.ssl;
				nd.sslAcceptAnyCertificate = d.sslAcceptAnyCertificate;
				nd.payload = d.payload;
				nd.index = d.index;
				nd.profile = d.profile;
				nd.loginMode = d.loginMode;
				// Copies the listed config fields one by one and sets displayName to the shared
				// server name.
				nd.displayName = nonProfiledServerName;

				items.add(nd);
			}
			return;
			
		case 1:
			this.items = new ArrayList();
			this.context = context;

			for (Iterator it = systems.iterator(); it.hasNext();) {
				SystemInfo s = (SystemInfo) it.next();

				// Only id and name carry over; the shared server name goes into description, which
				// is later shown as the label.
				NamedSystemInfo ns = new NamedSystemInfo(s.id, s.name);
				ns.description = nonProfiledServerName;

				items.add(ns);
			}
			return;
		default:
			this.items = new ArrayList();

			this.items = new ArrayList();
			this.context = context;

			for (Iterator it = systems.iterator(); it.hasNext();) {
				FunctionKeyEntry fke = (FunctionKeyEntry) it.next();
				String action = fke.name;
				// Values are rejoined with semicolons; for example, an entry built from "F1,F2"
				// gives the key "F1;F2".
				String key = TextUtils.join(";", fke.values);

				FunctionKey fk = new FunctionKey(action, key);
				fk.subtitle = nonProfiledServerName;

				items.add(fk);
			}
		}
	}	

	@Override
	public int getCount() {
		// The count is zero when the constructor got an empty list, which leaves the list view
		// empty.
		switch (mode) {
		case 1:
			return items.size();
		case 0:
			return items.size();
		default:
			return items.size();
		}
	}

	@Override
	public Object getItem(int position) {
		switch (mode) {
		case 1:
			return items.get(position);
		case 0:
			return items.get(position);
		default:
			return items.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		switch (mode) {
		case 1:
			// Ids are the row positions, from 0 to getCount() - 1.
			return position;
		case 0:
			return position;
		default:
			return position;
		}
	}

	// Each row: title and detail stacked on the left, the server label on the right.
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		// Mode 1 rows use SystemItemView, mode 0 rows use FunctionKeyView, and every other mode,
		// including 2, uses DeviceConfigView.
		switch (mode) {
		case 1: {
			SystemItemView v;
			// A recycled row already has its text views from first creation, so only the item is
			// rebound; the right-hand label is not reset, which stays correct because the
			// constructor gave every item the same server name.
			if (view != null) {
				v = (SystemItemView) view;
				v.setSystem((NamedSystemInfo) items.get(position));
			} else {
				NamedSystemInfo ns = (NamedSystemInfo) items.get(position);
				v = new SystemItemView(this.context);
				// Ten density-independent pixels are converted to pixels and truncated; for
				// example, density 1.5 gives 15.
				int padding = (int) (v.getResources().getDisplayMetrics().density * 10.0F);
				TextView label = new TextView(this.context);
				RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
				label.setLayoutParams(labelParams);
				label.setTextColor(Color.DKGRAY);
				label.setPadding(0, 0, padding, 0);
				label.setText(ns.description);
				TextView title = new TextView(this.context);
				v.typeView = title;
				// These paddings are raw pixels, unlike the density-scaled padding above.
				title.setPadding(0, 15, 0, 2);
				// setTextSize(float) takes scaled pixels, so sizes 22 and 17 follow the user's
				// font scale.
				title.setTextSize(22.0F);
				TextView detail = new TextView(this.context);
				v.nameView = detail;
				detail.setTextSize(17.0F);
				LinearLayout texts = new LinearLayout(this.context);
				RelativeLayout.LayoutParams textsParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				textsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				texts.setPadding(padding, 0, 0, 0);
				texts.setLayoutParams(textsParams);
				texts.setOrientation(LinearLayout.VERTICAL);
				texts.addView(title);
				texts.addView(detail);
				v.addView(texts);
				v.addView(label);
				// Binding runs only after the title and detail views are stored on v and attached.
				v.setSystem(ns);
			}
			return v;
		}
		case 0: {
			FunctionKeyView v;
			if (view != null) {
				v = (FunctionKeyView) view;
				v.setFunctionKey((FunctionKey) items.get(position));
			} else {
				FunctionKey fk = (FunctionKey) items.get(position);
				v = new FunctionKeyView(this.context);
				int padding = (int) (v.getResources().getDisplayMetrics().density * 10.0F);
				TextView label = new TextView(this.context);
				RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
				label.setLayoutParams(labelParams);
				label.setTextColor(Color.DKGRAY);
				label.setPadding(0, 0, padding, 0);
				label.setText(fk.subtitle);
				// These values are rounded rather than truncated; for example, density 1.5 gives 9
				// px on top and 2 px below.
				int topPadding = Math.round(v.getResources().getDisplayMetrics().density * 6.0F);
				int bottomPadding = Math.round(v.getResources().getDisplayMetrics().density * 1.0F);
				TextView title = new TextView(this.context);
				v.titleView = title;
				title.setPadding(0, topPadding, 0, bottomPadding);
				title.setTextSize(22.0F);
				TextView detail = new TextView(this.context);
				v.subtitleView = detail;
				detail.setTextSize(17.0F);
				LinearLayout texts = new LinearLayout(this.context);
				RelativeLayout.LayoutParams textsParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				textsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				texts.setPadding(padding, 0, 0, 0);
				texts.setLayoutParams(textsParams);
				texts.setOrientation(LinearLayout.VERTICAL);
				texts.addView(title);
				texts.addView(detail);
				v.addView(texts);
				v.addView(label);
				v.setFunctionKey(fk);
			}
			return v;
		}
		// Reached for mode 2, whose items are NamedDeviceConfig.
		default: {
			DeviceConfigView v;
			if (view != null) {
				v = (DeviceConfigView) view;
				v.setSystem((NamedDeviceConfig) items.get(position));
			} else {
				NamedDeviceConfig nd = (NamedDeviceConfig) items.get(position);
				v = new DeviceConfigView(this.context);
				int padding = (int) (v.getResources().getDisplayMetrics().density * 10.0F);
				TextView label = new TextView(this.context);
				RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
				label.setLayoutParams(labelParams);
				label.setTextColor(Color.DKGRAY);
				label.setPadding(0, 0, padding, 0);
				label.setText(nd.displayName);
				TextView title = new TextView(this.context);
				v.nameView = title;
				title.setPadding(0, 15, 0, 2);
				title.setTextSize(22.0F);
				TextView detail = new TextView(this.context);
				v.addressView = detail;
				detail.setTextSize(17.0F);
				LinearLayout texts = new LinearLayout(this.context);
				RelativeLayout.LayoutParams textsParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				textsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				texts.setPadding(padding, 0, 0, 0);
				texts.setLayoutParams(textsParams);
				texts.setOrientation(LinearLayout.VERTICAL);
				texts.addView(title);
				texts.addView(detail);
				v.addView(texts);
				v.addView(label);
				v.setSystem(nd);
			}
			return v;
		}
		}
	}
}
