package app.base3;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import java.util.TreeMap;

import app.drawable.FormUtils;
import app.layout.LayoutManager;
import app.layout.XmlUtils;
import app.log.FileLog;
import app.model.ClientHelper;
import app.model.Element2;

import org.w3c.dom.Node;

/**
 * Base element built from a DOM node: reads name, colors, font, text and
 * size attributes into a {@link ViewStyle}.
 *
 * @see ViewStyle
 */
public abstract class BaseView implements Element2 {
   public final ClientHelper host;
   public final Context context;

   public final ViewStyle style;

   /** Initializes identity using <var>e</var> DOM element; may be null. */
   public BaseView(final ClientHelper host, final Context c, final Node e) {
      this.host = host;
      this.context = c;
      final ViewStyle s = new ViewStyle();
      // Integer.MAX_VALUE means "unset" here; applyStyle skips any color, size or style equal to
      // it. With a null node, other style fields stay at Java defaults.
      s.minSize = s.maxSize = Integer.MAX_VALUE;
      if (e != null) {
         s.owner = host;
         s.name = XmlUtils.getAttrOrDefault(e, "n", "");
         // Integer.MAX_VALUE is passed as the value applyStyle treats as unset.
         s.backgroundColor = FormUtils.parseColor(Integer.MAX_VALUE,
            XmlUtils.getAttrOrDefault(e, "bc", ""));
         s.foregroundColor = FormUtils.parseColor(Integer.MAX_VALUE,
            XmlUtils.getAttrOrDefault(e, "fc", ""));
         final String fontDesc = XmlUtils.getAttrOrDefault(e, "f", "");
         final FontInfo info;
         // A non-empty description gets its own FontInfo; otherwise all such elements share
         // FormUtils.defaultFont, so changing that instance affects them all.
         if (fontDesc != null && fontDesc.length() != 0) {
            /* layout font desc string is placed in field "f"
            data format: three ';'-separated tokens, the second is the size
            ("-1" keeps the default), the third is the style */
            info = new FontInfo();
            info.style = Typeface.NORMAL;
            // host must be a LayoutManager here, or this throws ClassCastException.
            info.size = ((LayoutManager) host).densityScale.defaultFontSize;
            try {
               final String tokens[] = fontDesc.split(";");
               // Any count other than three keeps the default size and NORMAL; e.g. "x;12;BOLD"
               // gives size 12, BOLD.
               if (tokens.length == 3) { // we got that much data
                  if (!tokens[1].equals("-1")) {
                     // A non-numeric size is caught below, leaving the default size and NORMAL
                     // style, since the size is parsed first.
                     info.size = Integer.parseInt(tokens[1]);
                  }
                  if (tokens[2].equalsIgnoreCase("REGULAR")) {
                     info.style = Typeface.NORMAL;
                  } else if (tokens[2].equalsIgnoreCase("BOLD")) {
                     info.style = Typeface.BOLD;
                  } else if (tokens[2].equalsIgnoreCase("ITALIC")) {
                     info.style = Typeface.ITALIC;
                  } else if (tokens[2].equalsIgnoreCase("UNDERLINE")) {
                     // -1 is not a Typeface style; applyStyle turns it into an UnderlineSpan.
                     // Unknown words keep NORMAL.
                     info.style = -1;
                  }
               }
            } catch (Exception ex) {
               FileLog.errorWithException(
                  "G2FontInfo",
                  "Failed to parse data: '" + fontDesc + "'", ex);
            }
         } else {
            // shared default font, created on first use
            if (FormUtils.defaultFont == null) {
               final FontInfo info2 = new FontInfo();
               info2.size = ((LayoutManager) host).densityScale.defaultFontSize;
               info2.style = Typeface.NORMAL;
               FormUtils.defaultFont = info2;
            }
            info = FormUtils.defaultFont;
         }
         s.font = info;
         s.text = XmlUtils.getAttrOrDefault(e, "txt", "");
         s.checkable = XmlUtils.getBooleanAttr(e, "cp", false);
         s.enabled = XmlUtils.getBooleanAttr(e, "e", true);
         s.functionKey =
            XmlUtils.getAttrOrDefault(e, "functionKey", "");
         final String psize = XmlUtils.getAttrOrDefault(e, "psize", "");
         if (psize != null && psize.length() != 0) {
            final String tokens[] = psize.split(";");
            // Needs exactly "min;max"; otherwise both stay Integer.MAX_VALUE. A non-numeric token
            // is not caught and escapes the constructor.
            if (tokens.length == 2) {
               final LayoutManager m = (LayoutManager) host;
               s.minSize = m.densityScale.scaleSize(Integer.parseInt(tokens[0]));
               s.maxSize = m.densityScale.scaleSize(Integer.parseInt(tokens[1]));
            }
         } else {
            s.minSize = s.maxSize = Integer.MAX_VALUE;
         }
      }
      this.style = s;
   }

   /** Creates a {@link TreeMap} attributes map with the focus flag set,
    * or returns null when {@link #isExpanded()} is false. */
   public TreeMap createFocusMap() {
      final TreeMap attributes;
      if (isExpanded()) {
         attributes = new TreeMap();
         if (!attributes.containsKey("focus")) {
            attributes.put("focus", "1");
         }
      } else {
         attributes = null;
      }
      return attributes;
   }

   /**
    * Applies background and foreground colors, font,
    * and caption text to the given view.
    */
   public final void applyStyle(final View field) {
      if (field instanceof TextView) {
         final TextView v = (TextView) field;
         final ViewStyle s = this.style;
         final SpannableString composedCaption =
            new SpannableString(s.text);
         final FontInfo fontInfo = s.font;
         if (fontInfo.style != Integer.MAX_VALUE) {
            // Set style:
            if (fontInfo.style == -1) {
               composedCaption.setSpan(new UnderlineSpan(), 0,
                  composedCaption.length(), 0);
            } else {
               v.setTypeface(Typeface.DEFAULT, fontInfo.style);
            }
         }
         if (fontInfo.size != Integer.MAX_VALUE) {
            // Set size
            v.setTextSize((float) fontInfo.size);
         }
         if (s.foregroundColor != Integer.MAX_VALUE) {
            // Set color
            v.setTextColor(s.foregroundColor);
         }
         // Set after the span is attached so the underline is part of the shown text.
         v.setText(composedCaption);
         if (s.backgroundColor != Integer.MAX_VALUE) {
            // Set background
            v.setBackgroundColor(s.backgroundColor);
         }
      }
      // Non-TextView views get only the background color.
      if (style.backgroundColor != Integer.MAX_VALUE) {
         // Set background
         field.setBackgroundColor(style.backgroundColor);
      }
   }

   /**
    * Returns the caption text, read from the &quot;txt&quot; attribute.
    */
   public String getLabel() {
      return style.text;
   }

   /** Doesn't do anything in this class and subclasses. */
   public void expand() { }

   /** Applies this method to all child elements. */
   public void update() { }

   /** {@inheritDoc} */
   public final String getName() { return style.name; }

   /** Moves focus to this element&#039;s <code>view</code>, if any. */
   public final void select() {
      final View field = getView();
      if (field != null) {
         field.clearFocus();
         field.requestFocus();
      }
   }

   /** {@inheritDoc} */
   public void collapse() { }

   /** {@inheritDoc} */
   public TreeMap getAttributes2() {
      return createFocusMap();
   }

   /** {@inheritDoc} */
   public boolean isVisible() { return style.checkable; }
}
