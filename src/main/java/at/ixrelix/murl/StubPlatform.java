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
	public void openUrl(String productId)
	{
		MurlLog.logDebug("Murl [Store]", "StubPlatform::PurchaseProduct() failed - error: No app store available.");
		MurlJniBridge.AppStoreProductPurchaseError(view.getNativePlatform(), productId, "No app store available.");
	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}

	@Override
	public int queryState(String productId)
	{
		return 0;
	}

	@Override
	public boolean supportsFocus()
	{
		return true;
	}

	@Override
	public int getLabelId(String productId)
	{
		return 0;
	}

	@Override
	public boolean supportsVibration()
	{
		return isNetworkAvailable();
	}

	@Override
	public void showAlert(String productId)
	{
	}

	@Override
	public boolean openAppStore()
	{
		return false;
	}

	@Override
	public boolean isNetworkAvailable()
	{
		return true;
	}

	@Override
	public int getVersion()
	{
		return 1;
	}
}
