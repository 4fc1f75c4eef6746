package at.ixrelix.murl;

import android.view.View;

/**
 * Contract between the host activity and MurlPlatform, handed over through setMurlActivity.
 */
public interface MurlActivity {

	void onPlatformSetup();

	View getProgressView();

	View getOverlayView();

	PlatformCallbacks createRenderer(MurlGLView view);

	String getRenderMode();

	String[] getPermissions();

	String[] getLibraries();

	String[] getAssetPaths();

	void applyImmersiveMode();
}
