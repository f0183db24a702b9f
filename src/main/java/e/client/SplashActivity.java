/*
 * Shows the splash image and schedules a delayed message to splashHandler. The image is the
 * default one unless the generic-splash preference is set; that preference defaults to false.
 */
package e.client;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.consafelogistics.x2client.R;

import app.settings2.DeviceAppearanceSettings;
import app.ui.SplashHandler;

public class SplashActivity extends Activity {
	/**
	 * Created with the activity itself, so the handler holds it when the delayed message arrives.
	 */
	public final SplashHandler splashHandler = new SplashHandler(this);
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen_layout);
		
		// send handler for splash screen timer
		splashHandler.sendEmptyMessageDelayed(100, 2000);
		
		// load splash image
    	ImageView image = findViewById(R.id.imageViewSplash);
    	boolean useGenericSplashScreen = new DeviceAppearanceSettings(this).getBoolean("preferences_appearance_use_generic_splash_screen",false);
    	image.setImageResource((useGenericSplashScreen==false) ? R.drawable.splash_default : R.drawable.splash_generic);
    }
}
