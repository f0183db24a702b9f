package de.valtalor.sdk.scanner.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.layout.XmlUtils;

public final class PairingActivityHelper {
   public static final PairingActivityHelper INSTANCE;
   private static final String PAIRING_ACTIVITY_CLASS_NAME = "de.valtalor.coreui.activities.PairingActivity";
   private static final String PAIRING_ACTIVITY_PACKAGE_NAME = "de.valtalor.connect";

   private PairingActivityHelper() {
   }

   /**
    * Opens the pairing screen of the "de.valtalor.connect" app. Unlike the display orientation
    * helper, an ActivityNotFoundException from startActivity is not caught here and reaches the
    * caller.
    */
   public final void startPairingActivity(Context context) {
      XmlUtils.requireNonNullParam(context, "context");
      Intent intent = new Intent();
      intent.setComponent(new ComponentName(PAIRING_ACTIVITY_PACKAGE_NAME, PAIRING_ACTIVITY_CLASS_NAME));
      context.startActivity(intent);
   }

   static {
      INSTANCE = new PairingActivityHelper();
   }
}
