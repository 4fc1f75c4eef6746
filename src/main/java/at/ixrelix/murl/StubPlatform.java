/*
 * Answers every store request at once, with no service behind it. Only purchaseProduct reaches the
 * engine, and it reports a failure. Setup and teardown report success, while connect reports that
 * no setup was started.
 */
package at.ixrelix.murl;

import android.content.Intent;

/**
 * Store controller for an activity without an app store: nothing can be purchased, connecting is
 * refused, and there is nothing to consume or confirm.
 */
public class StubPlatform implements PlatformCallbacks
{
	private final MurlPlatform platform;
	private final MurlGLView view;

	public StubPlatform(MurlPlatform platform, MurlGLView view)
	{
		this.platform = platform;
		this.view = view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void purchaseProduct(String productId)
	{
		MurlLog.logDebug("Murl [Store]", "StubPlatform::PurchaseProduct() failed - error: No app store available.");
		// The failure is sent to the engine through the native bridge, tagged with the requested
		// product id, because no store will answer later.
		MurlJniBridge.AppStoreProductPurchaseError(view.getNativePlatform(), productId, "No app store available.");
	}

	@Override
	public boolean canPurchaseProducts()
	{
		return false;
	}

	@Override
	public int consumeProduct(String productId)
	{
		return 0;
	}

	@Override
	public boolean init()
	{
		return true;
	}

	@Override
	public int confirmConsumedProduct(String productId)
	{
		return 0;
	}

	@Override
	public boolean deInit()
	{
		// Teardown reuses disconnect, which returns true here in every case.
		return disconnect();
	}

	@Override
	public void registerProduct(String productId)
	{
	}

	@Override
	public boolean connect()
	{
		return false;
	}

	@Override
	public boolean disconnect()
	{
		return true;
	}

	@Override
	public int restoreTransactions()
	{
		return 1;
	}
}
