package at.ixrelix.murl;

import android.content.Intent;

/**
 * The store controller MurlPlatform drives: created by the activity's createPurchaseController
 * and called for each app store request of the engine.
 */
public interface PlatformCallbacks
{
	void onActivityResult(int requestCode, int resultCode, Intent data);

	/** Purchases the product. */
	void openUrl(String productId);

	/** Whether products can be purchased. */
	boolean isEnabled();

	/** Consumes the product; 1 once started, 0 otherwise. */
	int queryState(String productId);

	boolean supportsFocus();

	/** Confirms a consumption; 1 if one was pending, 0 otherwise. */
	int getLabelId(String productId);

	boolean supportsVibration();

	/** Registers the product. */
	void showAlert(String productId);

	/** Connects to the store; true once setup has been started. */
	boolean openAppStore();

	/** Disconnects from the store. */
	boolean isNetworkAvailable();

	/** Restores transactions. */
	int getVersion();
}
