/*
 * Connects the engine's store callbacks to an in-app billing helper and reports each result back
 * to native code through MurlJniBridge. connect disposes any earlier helper and starts setup. On
 * success it queries the inventory for the registered SKUs. queryState tells the inventory
 * listener how to report: 0 sends product details, prices and ownership and then
 * AppStoreConnected, while 1 confirms a purchase that has just finished. Before consuming,
 * consumeProduct saves a consume-pending record in platform settings, and confirmConsumedProduct
 * resets it. The purchase, consume and inventory listeners call endAsyncOperation, and
 * purchaseProduct and consumeProduct refuse to start while the helper reports an operation in
 * progress.
 */
package at.ixrelix.murl.googleplay;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import at.ixrelix.murl.AppStoreStatus;
import at.ixrelix.murl.MurlGLView;
import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.MurlLog;
import at.ixrelix.murl.MurlPlatform;
import at.ixrelix.murl.Md5Hasher;
import at.ixrelix.murl.PlatformCallbacks;
import at.ixrelix.murl.googleplay.billing.BillingHelper;
import at.ixrelix.murl.googleplay.billing.BillingResult;
import at.ixrelix.murl.googleplay.billing.Inventory;
import at.ixrelix.murl.googleplay.billing.Purchase;
import at.ixrelix.murl.googleplay.billing.Security;
import at.ixrelix.murl.googleplay.billing.SkuDetails;

import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

public class GooglePlayStore implements PlatformCallbacks {

    private final MurlGLView view;
    private final MurlPlatform platform;

    /**
     * Selects the inventory listener's branch: 0 after setup (full product report), 1 after a
     * verified purchase (purchase confirmation). Any other value reports nothing. It is set just
     * before each queryInventory call.
     */
    private int queryState;
    /**
     * Null while not connected. connect sets it; disconnect and a failed setup clear it. Every
     * public operation checks it first.
     */
    BillingHelper billingHelper;
    /**
     * Last successfully queried inventory. It is null before the first successful query and after
     * disconnect. A failed query leaves the previous value in place.
     */
    private Inventory inventory;
    /**
     * Carries the verified purchase from the purchase listener to the follow-up inventory query,
     * which reports it and then clears it.
     */
    private Purchase pendingPurchase;
    /**
     * SKU of the most recently started purchase or consume. Callbacks use it when they receive no
     * Purchase.
     */
    private String currentSku;
    /**
     * Developer payload sent with the last launched purchase flow. The purchase listener compares
     * the returned purchase's payload against it.
     */
    private String purchasePayload;

    private final String androidId;
    /**
     * Registration order is the order in which the setup report sends SKUs to native code. The
     * contains check keeps entries unique.
     */
    private final List<String> registeredSkus;
    /**
     * Passed to each new BillingHelper in connect.
     */
    private String publicKey;

    public GooglePlayStore(MurlPlatform platform, MurlGLView view) {
        this.view = view;
        this.platform = platform;

        // Used only as the prefix of the developer payload built in purchaseProduct.
        androidId = Settings.Secure.getString(platform.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        registeredSkus = new LinkedList<String>();

        {
            String configKey = null;
            try {
                configKey = platform.getActivity().getPackageManager().getApplicationInfo(platform.getActivity().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("murl.iab.base64EncodedPublicKey");
            }
            catch (Exception e) {
            }
            if ( configKey == null ) {
                MurlLog.logError("Murl", "MurlInAppV3PurchaseControllerAndroidMarket::Init No base64EncodedPublicKey given. Using dummy key.");
                configKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApePG/PcqhxribdqaeTNwq1/HLrbNpkxzkmIbi57r1x5Kv136Iw63Qhmwya+wt2o6GehjAuTE0GwOnxf0l+l4SE16u98vpF8UwmeYqoSlBnQTbI8yjS1kr2Fi3kDcWzRmlcO53MsXz7loE8qXdJHJoB1DolyfGP2XRiUIY1bGy0kq1k365Iv5ldw3wf0qHWPG8Jy8PA+TBqtNjwhOp+Gjhs2Axoe6QTf/jYX1Qffp8Rjms9GZuUfVhIHZC8QZlTjByuOjLoHMmnHjPIGjphYJrZE8OcxsiC2f+IqImnFU613gs75IfFMyrxeAqiUwkuFLOJd6su9lk4F6DNDNMw1P5wIDAQAB";
            }
            publicKey = configKey;
            // verifyPublicKey signals a rejected key with IllegalArgumentException. The catch then
            // swaps in the built-in key, so publicKey ends up as a key that passed or the built-in
            // one.
            try {
                Security.verifyPublicKey(configKey);
            } catch (IllegalArgumentException e) {
                // base64EncodedPublicKey not valid, using dummy key
                MurlLog.logError("Murl", "MurlInAppV3PurchaseControllerAndroidMarket::Init No valid base64EncodedPublicKey given. Using dummy key.");
                configKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApePG/PcqhxribdqaeTNwq1/HLrbNpkxzkmIbi57r1x5Kv136Iw63Qhmwya+wt2o6GehjAuTE0GwOnxf0l+l4SE16u98vpF8UwmeYqoSlBnQTbI8yjS1kr2Fi3kDcWzRmlcO53MsXz7loE8qXdJHJoB1DolyfGP2XRiUIY1bGy0kq1k365Iv5ldw3wf0qHWPG8Jy8PA+TBqtNjwhOp+Gjhs2Axoe6QTf/jYX1Qffp8Rjms9GZuUfVhIHZC8QZlTjByuOjLoHMmnHjPIGjphYJrZE8OcxsiC2f+IqImnFU613gs75IfFMyrxeAqiUwkuFLOJd6su9lk4F6DNDNMw1P5wIDAQAB";
            }
            publicKey = configKey;
        }
    }

    /**
     * Maps a purchase's state to the native purchase-state code: 0 becomes 2, 1 becomes 3, and any
     * other value becomes 0. For example, a purchase with state 1 is reported as 3.
     */
    private int toStatusCode(int purchaseState) {
        int retCode = 0;

        switch (purchaseState) {
            case 0:
                retCode = 2;
                break;
            case 1:
                retCode = 3;
                break;

            default:
        }
        return retCode;
    }

    /**
     * Static wrapper so every store message goes to the debug log.
     */
    public static void log(String tag, String msg) {
        MurlLog.logDebug(tag, msg);
    }

    /**
     * Starts the helper's inventory query on the main looper. When called from another thread, it
     * posts the call to the activity's UI thread. In that case billingHelper is read when the
     * Runnable runs, not when it is posted.
     */
    private void queryInventory(final boolean reload, final List<String> skus) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            billingHelper.queryInventoryAsync(reload, skus, inventoryQueryListener);
        } else {
            platform.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    billingHelper.queryInventoryAsync(reload, skus, inventoryQueryListener);
                }
            });
        }
    }
    /**
     * Same thread handling as queryInventory, for starting an asynchronous consume of the given
     * purchase.
     */
    private void consumePurchase(final Purchase purchase) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            billingHelper.consumeAsync(purchase, consumeFinishedListener);
        } else {
            platform.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    billingHelper.consumeAsync(purchase, consumeFinishedListener);
                }
            });
        }
    }

    /**
     * Checks run in order and the first failure wins: helper failure, missing purchase, payload
     * mismatch. Each is reported to native code as purchase cancelled. Only a purchase that passes
     * all three moves on to the inventory refresh.
     */
    BillingHelper.OnPurchaseFinishedListener purchaseFinishedListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // Clear the helper's in-progress flag first, so the isAsyncInProgress checks in
            // purchaseProduct and consumeProduct pass again.
            endAsyncOperation();

            // A failed purchase may arrive without a Purchase, so the SKU starts as the one
            // recorded in purchaseProduct.
            String cancelledSku = currentSku;
            if (purchase != null) {
                cancelledSku = purchase.getSku();
            }
            if (result.isFailure()) {
                log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::onIabPurchaseFinished(): ... failed - cancel: " + result);
                MurlJniBridge.AppStoreProductUpdateStatus(view.getNativePlatform(), cancelledSku, AppStoreStatus.PurchaseStatus.STATUS_PURCHASE_CANCELLED.getStatusCode());
            } else if (null == purchase) {
                log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::onIabPurchaseFinished(): ... failed - cancel: null purchase");
                MurlJniBridge.AppStoreProductUpdateStatus(view.getNativePlatform(), cancelledSku, AppStoreStatus.PurchaseStatus.STATUS_PURCHASE_CANCELLED.getStatusCode());
            } else if (!purchasePayload.equals(purchase.getDeveloperPayload())) {
                log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::onIabPurchaseFinished(): ... failed - cancel: Authenticity verification failed.");
                MurlJniBridge.AppStoreProductUpdateStatus(view.getNativePlatform(), cancelledSku, AppStoreStatus.PurchaseStatus.STATUS_PURCHASE_CANCELLED.getStatusCode());
            } else {
                log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::onIabPurchaseFinished(): ... finished, updating inventory");

                // queryState 1 routes the next inventory result to the purchase confirmation
                // branch. pendingPurchase must be set before the query starts, because that branch
                // reads it.
                queryState = 1;
                pendingPurchase = purchase;
                queryInventory(true, null);
            }
        }
    };

    BillingHelper.OnConsumeFinishedListener consumeFinishedListener = new BillingHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            endAsyncOperation();

            // Falls back to the SKU set in consumeProduct when no Purchase is passed back.
            String consumedSku = currentSku;
            if (purchase != null) {
                consumedSku = purchase.getSku();
            }
            if (result.isSuccess()) {
                // Dropping the SKU from the cached inventory lets purchaseProduct buy it again and
                // stops consumeProduct from consuming it twice. The persisted consume-pending flag
                // stays set until confirmConsumedProduct clears it.
                inventory.erase(consumedSku);
                log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::mConsumeFinishedListener(): success");
                MurlJniBridge.AppStoreProductUpdateStatus(view.getNativePlatform(), consumedSku, AppStoreStatus.PurchaseStatus.STATUS_CONSUMED.getStatusCode());
            } else {
                log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::mConsumeFinishedListener(): consume failed!");
                MurlJniBridge.AppStoreProductUpdateStatus(view.getNativePlatform(), consumedSku, AppStoreStatus.PurchaseStatus.STATUS_CONSUME_CANCELLED.getStatusCode());
            }
        }
    };

    /**
     * Caches the inventory only on success, then reports according to queryState. The failure
     * branch sends AppStoreError only for the setup query.
     */
    BillingHelper.OnInventoryQueryListener inventoryQueryListener = new BillingHelper.OnInventoryQueryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory queriedInventory) {
            endAsyncOperation();

            if (result.isFailure()) {
                log("Murl [Store]", "Failed to query inventory: " + result);
            }
            else {
                log("Murl [Store]", "Inventory query was successful.");
                inventory = queriedInventory;
            }

            switch ( queryState ) {
                case 0:
                    if (result.isFailure()) {
                        log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::onQueryInventoryFinished() failed - error: Could not update Inventory: " + result.getMessage());
                        MurlJniBridge.AppStoreError(view.getNativePlatform(), "Could not update Inventory: " + result.getMessage());
                    } else {
                        // For each registered SKU, one of two messages goes out:
                        // AppStoreProductInvalid when the store returned no details, otherwise
                        // AppStoreProductUpdate with price and ownership.
                        for (String sku : registeredSkus) {
                            SkuDetails skuDetails = inventory.getSkuDetails(sku);
                            if (skuDetails == null) {
                                MurlJniBridge.AppStoreProductInvalid(view.getNativePlatform(), sku);
                            } else {
                                String priceStr = skuDetails.getPrice();
                                String currencyCode = skuDetails.getPriceCurrencyCode();

                                final String amountMicros = skuDetails.getPriceAmountMicros();
                                String priceValue;
                                // Micro units are preferred. For example, "1990000" divided by
                                // 1000000 gives 1.99, sent as "1.99".
                                if (!amountMicros.isEmpty()) {
                                    priceValue = Double.toString(Double.parseDouble(amountMicros) / 1000000.);
                                } else {
                                    try {
                                        // The formatted price is parsed with the default locale's
                                        // currency format. If the text doesn't match, parse throws
                                        // and the regex fallback below runs.
                                        NumberFormat format = NumberFormat.getCurrencyInstance();
                                        priceValue = Double.toString(format.parse(priceStr).doubleValue());
                                    } catch (Exception e) {
                                        // Price text the system can't parse (e.g. "R$ 19,90"): keep digits and separators only
                                        priceValue = priceStr.replaceAll("[^\\d.,]+", "").replaceAll(",", ".");
                                    }
                                }
                                // State 0 with null receipt and signature is sent when the SKU is
                                // neither owned nor consume-pending.
                                int purchaseState = 0;
                                byte[] receipt = null;
                                byte[] signature = null;
                                Purchase purchase = inventory.getPurchase(sku);
                                // The store still lists a purchase for this SKU, so any saved
                                // consume-pending record for it is reset.
                                if (purchase != null) {
                                    purchaseState = toStatusCode(purchase.getPurchaseState());
                                    receipt = purchase.getReceipt().getBytes();
                                    signature = purchase.getSignature().getBytes();
                                    preserveRemoveConsumePending(sku); //Clean up
                                } else if (hasConsumePending(sku)) {
                                    purchaseState = 5;
                                    receipt = getConsumePendingReceipt(sku).getBytes();
                                    signature = getConsumePendingSignature(sku).getBytes();
                                }

                                MurlJniBridge.AppStoreProductUpdate(view.getNativePlatform(), sku, skuDetails.getTitle(), skuDetails.getDescription(),
                                        priceValue, priceStr, currencyCode, purchaseState, receipt, signature);
                            }
                        }
                        // Sent only after every registered SKU has been reported, and only on
                        // success. A failed setup query sends AppStoreError instead.
                        MurlJniBridge.AppStoreConnected(view.getNativePlatform());
                    }
                    break;
                // Runs whether or not the refresh succeeded. It reports from pendingPurchase, not
                // from the refreshed inventory.
                case 1:
                    // Any purchase state other than 0 is reported as cancelled. State 0 sends
                    // STATUS_PURCHASED with the receipt and signature.
                    if (pendingPurchase.getPurchaseState() != 0) {
                        log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::onQueryInventoryFinished() failed - cancel: Wrong Purchase State");
                        MurlJniBridge.AppStoreProductUpdateStatus(view.getNativePlatform(), pendingPurchase.getSku(), AppStoreStatus.PurchaseStatus.STATUS_PURCHASE_CANCELLED.getStatusCode());
                    } else {
                        // No consume here; consumption is started explicitly through consumeProduct
                        log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::onQueryInventoryFinished() success: Product Purchased");
                        MurlJniBridge.AppStoreProductUpdateStatusReceipt(view.getNativePlatform(), pendingPurchase.getSku(), AppStoreStatus.PurchaseStatus.STATUS_PURCHASED.getStatusCode(), pendingPurchase.getReceipt().getBytes(), pendingPurchase.getSignature().getBytes());
                    }
                    // Cleared so the held purchase cannot be reported again.
                    pendingPurchase = null;
                    break;

                default:
            }
        }
    };

    /**
     * Does nothing when no helper exists, such as after disconnect or a failed setup.
     */
    private void endAsyncOperation() {
        if ( null != billingHelper ) {
            billingHelper.flagEndAsync();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != billingHelper) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    //
    // Consume pending flags (persisted until the consumption is confirmed)
    //
    void preserveConsumePending(Purchase purchase) {
        // Three settings are written under the SKU's key: an MD5 of SKU plus unique device id, the
        // receipt and the signature. For example, SKU "coins" uses "coinsconsumePending",
        // "coinsconsumePendingReceipt" and "coinsconsumePendingSignature". hasConsumePending
        // recomputes the hash to check the record.
        String entryHash = Md5Hasher .md5Hex ( purchase.getSku() + platform.getConfiguration().mUniqueDeviceId);
        String key = consumePendingKey(purchase.getSku());
        platform.setSetting(key, entryHash);
        platform.setSetting(key+"Receipt", purchase.getReceipt());
        platform.setSetting(key+"Signature", purchase.getSignature());
        log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::PreserveSetConsumePending: " + entryHash + " & " + purchase.getOrderId());
    }

    @Override
    public void purchaseProduct(String productId) {
        if (null == billingHelper) {
            log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::PurchaseProduct() failed - error: No billing service available. Connect to app store first.");
            MurlJniBridge.AppStoreProductPurchaseError(view.getNativePlatform(), productId, "No billing service available. Connect to app store first.");
        } else {
            if (billingHelper.isAsyncInProgress()) {
                log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::PurchaseProduct() failed - error: Can't start async operation because another async operation. Please wait until operation has finished.");
                MurlJniBridge.AppStoreProductPurchaseError(view.getNativePlatform(), productId, "Can't start async operation because another async operation. Please wait until operation has finished.");
            } else {
                // With no cached inventory, the ownership check is skipped and the flow is
                // launched.
                if (null != inventory) {
                    if (inventory.hasPurchase(productId)) {
                        log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::PurchaseProduct() failed - error: Product already owned. Cosume product first.");
                        MurlJniBridge.AppStoreProductPurchaseError(view.getNativePlatform(), productId, "Product already owned. Cosume product first.");
                        return;
                    }
                }
                currentSku = productId;
                long currentTime = System.currentTimeMillis();
                // Payload is the Android ID followed by the current milliseconds. For example, id
                // "abc" at time 1234 gives "abc1234".
                purchasePayload = androidId + currentTime;

                log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::PurchaseProduct() ... " + purchasePayload);
                // Request code handed to the helper with the flow. The activity result comes back
                // through onActivityResult.
                int useRequestCode = 42;
                billingHelper.launchPurchaseFlow(platform.getActivity(), productId, useRequestCode,  purchaseFinishedListener, purchasePayload);
            }
        }
    }

    @Override
    public boolean canPurchaseProducts() {
        return true;
    }

    @Override
    public int consumeProduct(String productId) {
        log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::ConsumeProduct() ...");
        if (null == billingHelper || null == inventory) {
            log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::ConsumeProduct(): No Billing Service Available");
            return 0;
        } else {
            Purchase purchase = inventory.getPurchase(productId);
            if (purchase == null) {
                log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::ConsumeProduct(): No Purchase found");
                return 0;
            }

            if ( billingHelper.isAsyncInProgress() ) {
                log("Murl [Store]", "Can't start async operation because another async operation is in progress. Please wait until operation has finished.");
                return 0;
            }

            currentSku = purchase.getSku();
            preserveConsumePending(purchase);
            consumePurchase(purchase);
            log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::ConsumeProduct() done");
            return 1;
        }
    }

    @Override
    public boolean init() {
        return true;
    }

    @Override
    public int confirmConsumedProduct ( String productId)  {
        log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::ConfirmConsumedProduct() ...");
        return preserveRemoveConsumePending(productId);
    }

    @Override
    public boolean deInit() {
        if ( disconnect() ) {
            return true;
        }
        return false;
    }

    /**
     * Adds the SKU once; duplicates are ignored. SKUs should be registered before connect,
     * since the setup query and the report loop both read this list.
     */
    @Override
    public void registerProduct ( String productId ) {
        if ( !registeredSkus.contains(productId)) {
            registeredSkus.add(productId);
        }
        log("Murl [Store]", "Registered IAP-Products: " + registeredSkus);
    }

    /**
     * Returns true once setup has been started, not when it succeeded. The outcome arrives as
     * AppStoreConnected or AppStoreError. The disconnect call disposes any earlier helper
     * and inventory, so each call starts a fresh connection.
     */
    @Override
    public boolean connect() {
        if (disconnect()) {
            log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::Start() connect with Key: " + publicKey);
            billingHelper = new BillingHelper(platform.getActivity(), publicKey);

            // debug logging disabled
            billingHelper.enableDebugLogging(false);

            billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {

                    if (!result.isSuccess()) {
                        log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::Start() failed - error: " + result);
                        try {
                            billingHelper.dispose();
                        } catch (Exception e) {
                            MurlLog.logError("Murl [Store]","MurlInAppV3PurchaseControllerAndroidMarket::Stop() mHelper.dispose() caused an exception: " + e.getMessage());
                        }
                        billingHelper = null;
                        inventory = null;

                        MurlJniBridge.AppStoreError(view.getNativePlatform(), "Could not connect to App-Store: " + result.getMessage());
                    } else {
                        log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::Start() Setup successful. Querying inventory.");
                        queryState = 0;
                        queryInventory(true, registeredSkus);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Base settings key for a SKU. The receipt and signature keys append "Receipt" and "Signature"
     * to it.
     */
    String consumePendingKey(String productId) {
        return productId + "consumePending";
    }

    /**
     * Overwrites the three settings instead of deleting them. Because "NO" never matches the
     * stored hash, hasConsumePending returns false afterwards.
     */
    int preserveRemoveConsumePending(String productId) {
        String key = consumePendingKey(productId);
        if (platform.getSettingState(key) != 0) {
            platform.setSetting(key, "NO");
            platform.setSetting(key+"Receipt", "-");
            platform.setSetting(key + "Signature", "-");
            log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::PreserveRemoveConsumePending: NO & -");
            return 1;
        }
        return 0;
    }

    /**
     * True only when the setting exists and holds the MD5 of this SKU plus this device's unique
     * id. A reset record fails, and so does one written under another device id.
     */
    boolean hasConsumePending(String productId) {
        String key = consumePendingKey(productId);
        if (platform.getSettingState(key) != 0) {
            String entryHash = platform.getSettingValue(key);
            String checked = Md5Hasher.md5Hex ( productId + platform.getConfiguration().mUniqueDeviceId);
            return checked.equals(entryHash);
        }
        return false;
    }

    /**
     * Returns null when no receipt setting exists.
     */
    String getConsumePendingReceipt(String productId) {
        String key = consumePendingKey(productId) + "Receipt";
        if (platform.getSettingState(key) != 0) {
            String payload = platform.getSettingValue(key);
            log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::PreserveGetConsumePendingReceipt: " + payload);
            return payload;
        }
        return null;
    }
    /**
     * Returns null when no signature setting exists.
     */
    String getConsumePendingSignature(String productId) {
        String key = consumePendingKey(productId) + "Signature";
        if (platform.getSettingState(key) != 0) {
            String signature = platform.getSettingValue(key);
            log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::PreserveGetConsumePendingSignature: " + signature);
            return signature;
        }
        return null;
    }

    /**
     * Always returns true. As a side effect it disposes the current helper and clears the
     * inventory, so no billing calls work until connect sets up again.
     */
    @Override
    public boolean disconnect() {
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (Exception e) {
                log("Murl [Store]", "MurlInAppV3PurchaseControllerAndroidMarket::Stop() mHelper.dispose() caused an exception: " + e.getMessage());
            }
        }
        billingHelper = null;
        inventory = null;
        return true;
    }

    @Override
    public int restoreTransactions() {
        return 1;
    }
}
