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
	void purchaseProduct(String productId);

	/** Whether products can be purchased. */
	boolean canPurchaseProducts();

	/** Consumes the product; 1 once started, 0 otherwise. */
	int consumeProduct(String productId);

	boolean init();

	/** Confirms a consumption; 1 if one was pending, 0 otherwise. */
	int confirmConsumedProduct(String productId);

	boolean deInit();

	/** Registers the product. */
	void registerProduct(String productId);

	/** Connects to the store; true once setup has been started. */
	boolean connect();

	/** Disconnects from the store. */
	boolean disconnect();

	/** Restores transactions. */
	int restoreTransactions();
}
