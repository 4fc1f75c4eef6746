// Stand-in for the Google Play Store's in-app billing service (version 3), on the Robolectric host:
// registered for the billing bind intent, it lists the products of catalogue.json beside it and
// answers unpaid: billing supported, no purchases owned, a buy flow the user cancels, consume
// refused for what is not owned. Nothing here grants a purchase; only a test may, by a subclass.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";

    private static PlayStoreStandIn registered;

    /** Product id to its details JSON, as the catalogue lists them. */
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    /** Product id to its purchase JSON and signature. */
    protected final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public PlayStoreStandIn() {
        try (InputStream in = PlayStoreStandIn.class.getResourceAsStream("catalogue.json")) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            in.transferTo(text);
            JSONArray products = new JSONArray(text.toString(StandardCharsets.UTF_8.name()));
            for (int i = 0; i < products.length(); ++i) {
                JSONObject product = products.getJSONObject(i);
                catalogue.put(product.getString("productId"), product.toString());
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Play Store stand-in: can't read catalogue.json", e);
        }
    }

    public static void register(Application app) {
        register(app, new PlayStoreStandIn());
    }

    /** Makes service the one bindService connects the billing bind intent to. */
    public static void register(Application app, PlayStoreStandIn service) {
        registered = service;
        Intent bind = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(STORE_PACKAGE, PlayStoreStandIn.class.getName()), service);
    }

    /**
     * The buy screen: answers the buy intent that activity started last, handing the answer to
     * the activity's onActivityResult with the flow's request code.
     */
    public static void answerBuyFlow(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent buyIntent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Intent data = new Intent();
        int resultCode = registered.buy(buyIntent, data);
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
    }

    /** What the user does on the buy screen: cancels. Fills data and returns the result code. */
    protected int buy(Intent buyIntent, Intent data) {
        data.putExtra("RESPONSE_CODE", 1);
        return Activity.RESULT_CANCELED;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", 5);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!catalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4);
        } else if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
        } else {
            Intent buy = new Intent(BUY_ACTION).setPackage(STORE_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("packageName", packageName).putExtra("productId", sku)
                    .putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buy,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(owned.keySet());
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            try {
                if (new JSONObject(purchase.getValue()[0]).optString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(purchase.getKey());
                    return 0;
                }
            } catch (JSONException e) {
                return 6;
            }
        }
        return 8;
    }
}
