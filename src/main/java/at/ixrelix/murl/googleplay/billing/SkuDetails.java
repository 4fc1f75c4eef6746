package at.ixrelix.murl.googleplay.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from its details JSON.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
        priceAmountMicros = o.optString("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getSku() {
        return sku;
    }

    /** The formatted price, e.g. "€0.99". */
    public String getPrice() {
        return price;
    }

    /** The price in millionths of the currency unit, e.g. "990000"; empty when not given. */
    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
