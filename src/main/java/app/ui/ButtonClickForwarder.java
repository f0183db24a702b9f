/*
 * Forwards a click to one of four spinners on an EditAstroSystemActivity, chosen by the index
 * given at construction, by calling that spinner's performClick.
 */
package app.ui;

import android.view.View;

import e.client.EditAstroSystemActivity;

public final class ButtonClickForwarder implements View.OnClickListener {
   public final int buttonIndex;
   public final EditAstroSystemActivity editActivity;

   public ButtonClickForwarder(EditAstroSystemActivity editActivity, int buttonIndex) {
      this.buttonIndex = buttonIndex;
      this.editActivity = editActivity;
   }

   @Override
   public final void onClick(View view) {

      // Indexes 0, 1 and 2 select the connection mode, SSL accept-any and login mode spinners; any
      // other value selects the Astro SSL accept-any spinner.
      switch (buttonIndex) {
         case 0: {
            editActivity.connectionModeSpinner.performClick();
            break;
         }
         case 1: {
            editActivity.sslAcceptAnySpinner.performClick();
            break;
         }
         case 2: {
            editActivity.loginModeSpinner.performClick();
            break;
         }
         default: {
            editActivity.astroSslAcceptAnySpinner.performClick();
            break;
         }
      }

   }
}
