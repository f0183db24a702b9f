package app.base3;

import app.model.ClientHelper;

/**
 * Style wrapper class: font, sizes, color, view-specific properties.
 *
 * @see BaseView
 */
public final class ViewStyle {
   /** Caption text or field label. May be empty. */
   public String text;
   /** Function key code associated with this element, default is empty
    * string. */
   public String functionKey;
   /** View name. */
   public String name;

   /** Background color. */
   public int backgroundColor;
   /** Foreground (text) color. */
   public int foregroundColor;
   /** Value of the &quot;cp&quot; attribute, default false. */
   public boolean checkable;
   /** Whether the element is enabled, default true. */
   public boolean enabled;
   /** Font specification object. */
   public FontInfo font;
   /** Min size. */
   public int minSize;
   /** Max size. */
   public int maxSize;
   /** Owning host. */
   public ClientHelper owner;
}
