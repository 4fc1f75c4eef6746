/*
 * Contract an activity implements to supply views, a purchase controller, a store name, library
 * and class-name lists, and immersive-mode handling.
 */
package at.ixrelix.murl;

import android.view.View;

public interface MurlActivity {

	void onPlatformSetup();

	View getGLView();

	View getStartupView();

	PlatformCallbacks createPurchaseController(MurlGLView view);

	String getAppStoreName();

	String[] getAddonClassNames();

	String[] getLibraries();

	String[] getJniClassNames();

	void applyImmersiveMode();
}
