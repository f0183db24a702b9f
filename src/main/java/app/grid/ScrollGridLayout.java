/*
 * Builds a grid container from an XML node and exposes it to the layout engine as a view group.
 * Without a scrolly attribute, children go into a plain FlowLayout. Otherwise they go into a
 * ScrollPanel whose ScrollView wraps a one-column AlignedLayout. The node's columns, margin,
 * padding, centring and alignment attributes then configure whichever container was chosen, and
 * pixel sizes are scaled by the host LayoutManager's density scale. Size queries make the
 * container lay itself out before its totals are read, and addChild forwards SizedView children to
 * it.
 */
package app.grid;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

import org.w3c.dom.Node;

import app.base3.SizedView;
import app.base3.ViewGroup2;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.model.Alignment;
import app.model.ClientHelper;
import app.model.Element2;
import app.model.VerticalAlignment;
import app.ui2.AlignedLayout;
import app.ui2.FlowLayout;
import app.ui2.ScrollPanel;

public final class ScrollGridLayout extends ViewGroup2 {
	public final FlowLayout container;
	public final String wrapOption;

	public ScrollGridLayout(final ClientHelper host, Context context, Node node) {
		super(host, context, node);
		// A missing or blank scrolly attribute selects the non-scrolling FlowLayout, and any other
		// value builds the scroll panel.
		if (XmlUtils.isBlank(XmlUtils.getAttrOrDefault(node, "scrolly", ""))) {
			container = new FlowLayout(context);
		} else {
			ScrollPanel scrollPanel = new ScrollPanel(context);
			// The scroll height starts at -1 and is replaced by the parsed scrolly value at the
			// end of the constructor.
			scrollPanel.scrollHeight = -1;
			scrollPanel.availableScreenHeight = 20000;
			scrollPanel.scrollView = new ScrollView(context);
			scrollPanel.scrollView.setScrollbarFadingEnabled(false);
			AlignedLayout alignedLayout = new AlignedLayout(context);
			alignedLayout.columns = 1;
			alignedLayout.cells = new ArrayList<>();
			scrollPanel.content = alignedLayout;
			// The views nest as panel, then ScrollView, then the aligned content, so the content
			// is what scrolls inside the panel.
			scrollPanel.addView(scrollPanel.scrollView);
			scrollPanel.scrollView.addView(scrollPanel.content);
			container = scrollPanel;
		}
		// When an attribute is absent the defaults are one column, margins of 1 and paddings of 2,
		// each before density scaling.
		container.setColumns(XmlUtils.getIntAttr(node, "columns", 1));
		container
			.setHmargin(((LayoutManager) host).densityScale
					.scaleExp(XmlUtils.getIntAttr(node, "hmargin", 1)));
		container
			.setVmargin(((LayoutManager) host).densityScale
					.scaleExp(XmlUtils.getIntAttr(node, "vmargin", 1)));
		container
			.setHpad(((LayoutManager) host).densityScale
					.scaleExp(XmlUtils.getIntAttr(node, "hpad", 2)));
		container
			.setVpad(((LayoutManager) host).densityScale
					.scaleExp(XmlUtils.getIntAttr(node, "vpad", 2)));
		// Centring is turned on only when center is exactly 1.
		container.setCenter(XmlUtils.getIntAttr(node, "center", 0) == 1);
		container
			.setHorizontalAlignment((Alignment) XmlUtils
					.getEnumAttr(
						node,
						"hAlign",
						Alignment.class,
						Alignment.None
					)
			);
		container
			.setVerticalAlignment((VerticalAlignment) XmlUtils
					.getEnumAttr(
						node,
						"vAlign",
						VerticalAlignment.class,
						VerticalAlignment.None
					)
			);
		// getMaxHeight reads this value later, and only "max", in any letter case, changes its
		// result.
		wrapOption = XmlUtils.getAttrOrDefault(node, "wopt", "");
		// This branch runs only when scrolly is non-blank, so the attribute value is parsed and
		// the "100%" default does not apply.
		if (container instanceof ScrollPanel) {
			((ScrollPanel) container)
					.setScrollHeight(
							((LayoutManager) host)
									.parseHeight(
										XmlUtils.getAttrOrDefault(
											node,
											"scrolly",
											"100%"
										)
									)
					);
		}
	}

	@Override
	public View getView() {
		return container;
	}

	@Override
	public int getMaxHeight() {
		// With wopt set to max, the height is a fixed 20000. Otherwise ensureLayout runs first so
		// the container totals read below are current.
		if (wrapOption.equalsIgnoreCase("max")) {
			return 20000;
		} else {
			container.ensureLayout();
			return container.totalWidth + container.contentWidth;
		}
	}

	@Override
	public int getMaxWidth() {
		return container.getLayoutHeight();
	}

	@Override
	public int getMinHeight() {
		container.ensureLayout();
		return container.totalWidth + container.contentHeight;
	}

	@Override
	public int getMinWidth() {
		return container.getLayoutWidth();
	}

	@Override
	public ArrayList getChildren() {
		// Returns the container's own controls list rather than a separate one.
		return container.controls;
	}

	@Override
	public boolean isExpanded() {
		return false;
	}

	@Override
	public void addChild(final Element2 child) {
		// Only SizedView children can be placed, and other elements are dropped without notice.
		if (child instanceof SizedView) {
			container.addControl((SizedView) child);
		}
	}
}
