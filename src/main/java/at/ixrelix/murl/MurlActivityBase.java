/*
 * Abstract Activity base that creates a MurlPlatform in onCreate and forwards lifecycle callbacks,
 * activity results, back presses, dialog creation and configuration changes to it. It gives
 * default stub answers (null, "none", StubPlatform) for the MurlActivity hooks. The window is
 * titleless and fullscreen. Each time focus is gained, system UI flags are chosen from the
 * platform configuration and applied by reflection on the UI thread. The forwards other than
 * onActivityResult assume onCreate has already set platform.
 */
package at.ixrelix.murl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public abstract class MurlActivityBase extends Activity implements MurlActivity {
	/**
	 * Null until onCreate runs; assigned once per activity instance.
	 */
	protected MurlPlatform platform;

	@Override
	public PlatformCallbacks createPurchaseController (MurlGLView view) {
		return new StubPlatform(platform, view);
	}

	/**
	 * View calls must run on the UI thread, so off-main-looper callers are posted through
	 * runOnUiThread instead of applying the flags directly.
	 */
	void setSystemUiFlags (final int flags) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			applySystemUiVisibility(flags);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run () {
					applySystemUiVisibility(flags);
				}
			});
		}
	}

	/**
	 * The method is looked up by reflection and any Throwable is swallowed, so where
	 * setSystemUiVisibility is unavailable the call does nothing.
	 */
	void applySystemUiVisibility (int flags) {
		View v = getWindow().getDecorView();
		try {
			Method method = v.getClass().getMethod("setSystemUiVisibility", int.class);
			method.invoke(v, flags);
		} catch (Throwable t) {
		}
	}

	@Override
	public View getStartupView() {
		return null;
	}

	@Override
	public String getAppStoreName () {
		return "none";
	}

	@Override
	public String[] getAddonClassNames() {
		return null;
	}

	@Override
	public String[] getLibraries() {
		return null;
	}

	@Override
	public String[] getJniClassNames() {
		return null;
	}

	@Override
	public void applyImmersiveMode () {
		// On KitKat and up with sticky immersive enabled, the status and navigation bars are
		// hidden and the layout acts as if they were gone. Otherwise, on ICE_CREAM_SANDWICH and
		// up, the bars are dimmed or shown plainly. Below that, no flags are set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && platform.getConfiguration().mHideNavigationBarImmersiveStickyEnabled) {
			setSystemUiFlags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (platform.getConfiguration().mLowProfileNavigationBarEnabled) {
					setSystemUiFlags(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				} else {
					setSystemUiFlags(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		}
	}

	public MurlPlatform getPlatform () {
		return platform;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (platform != null) {
			platform.dispatchActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the default finish-on-back happens only if the platform does it.
		platform.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		platform.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before any content is set, hence its place before
		// platform creation.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Both activity references are set before platform.onCreate so the platform can use them
		// during its own setup.
		platform = new MurlPlatform();
		platform.setMurlActivity(this);
		platform.setActivity(this);

		platform.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return platform.createDialog(id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		platform.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		platform.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		platform.onRestart();
	}

	@Override
	protected void onResume() {
		// The fullscreen flag is reapplied on every resume, before the platform is told.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onResume();
		platform.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		platform.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		platform.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		platform.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Runs on every focus gain, for example after a dialog closes, so the chosen system UI
			// flags are restored.
			applyImmersiveMode();
		}
	}
}
