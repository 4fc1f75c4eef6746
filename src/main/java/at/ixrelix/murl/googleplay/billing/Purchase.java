/*
 * Parses a purchase JSON once, at construction, into read-only fields. It keeps the raw string and
 * the signature alongside them, so BillingHelper can verify the exact signed text and pass the
 * receipt on.
 */
package at.ixrelix.murl.googleplay.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the purchase JSON (kept whole as the receipt) and the
 * store's signature over it.
 */
public class Purchase {
    private final String orderId;
    private final String sku;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    /**
     * Only malformed JSON throws. optString gives an empty string and optInt gives 0 for a missing
     * key, so a purchase without a token gets an empty token, which consumeAsync rejects with
     * ERROR_MISSING_TOKEN.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
        // Kept as received, because the signature covers these exact characters and rebuilding the
        // text from the parsed object could change them.
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getReceipt() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
