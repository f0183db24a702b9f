package de.valtalor.sdk.scanner.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.valtalor.sdk.PgError;

import app.layout.XmlUtils;

public final class DisplayOrientationActivityHelper {
   public static final DisplayOrientationActivityHelper INSTANCE;
   private static final String DISPLAY_ORIENTATION_ACTIVITY_CLASS_NAME = "de.valtalor.coreui.activities.DisplayOrientationActivity";
   private static final String DISPLAY_ORIENTATION_ACTIVITY_PACKAGE_NAME = "de.valtalor.connect";

   private DisplayOrientationActivityHelper() {
   }

   /**
    * Opens the display orientation screen of the "de.valtalor.connect" app by explicit component.
    * Returns null when the activity was started, or a PgError with code 11 when it cannot be
    * found.
    */
   public final PgError startDisplayOrientationActivity(Context context) {
      XmlUtils.requireNonNullParam(context, "context");
      Intent intent = new Intent();
      intent.setComponent(new ComponentName(DISPLAY_ORIENTATION_ACTIVITY_PACKAGE_NAME, DISPLAY_ORIENTATION_ACTIVITY_CLASS_NAME));

      try {
         context.startActivity(intent);
         return null;
      } catch (ActivityNotFoundException e) {
         return new PgError(PgError.NO_OR_UNSUPPORTED_APP_VERSION);
      }
   }

   static {
      INSTANCE = new DisplayOrientationActivityHelper();
   }
}
