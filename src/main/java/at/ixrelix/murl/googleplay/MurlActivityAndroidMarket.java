/*
 * Google Play activity base: it supplies GooglePlayStore, built from the inherited platform and
 * the given view, as the purchase controller, and reports the store name "google".
 */
package at.ixrelix.murl.googleplay;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.PlatformCallbacks;

public abstract class MurlActivityAndroidMarket extends MurlActivityBase {
    public MurlActivityAndroidMarket() {
    }

    @Override
    public PlatformCallbacks createPurchaseController(MurlGLView view) {
        return new GooglePlayStore(platform, view);
    }

    @Override
    public String getAppStoreName() {
        return "google";
    }

}
