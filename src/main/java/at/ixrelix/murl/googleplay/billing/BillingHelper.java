/*
 * Wraps the billing service in a callback API that must be used in order: startSetup binds the
 * service and reports whether in-app products are supported, and only then may the other
 * operations run. queryInventoryAsync, launchPurchaseFlow and consumeAsync each claim one shared
 * async slot through flagStartAsync and free it through flagEndAsync before their listener is
 * posted. Queries and consumes call a copied service reference from a new thread. The buy flow
 * hands off to the store's activity and ends when that activity's result is passed to
 * handleActivityResult. dispose unbinds the service and silences any listener call still queued.
 */
package at.ixrelix.murl.googleplay.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import at.ixrelix.murl.MurlLog;

/**
 * Talks to Google Play's in-app billing service (version 3, "inapp" products), bound by intent.
 * One operation runs at a time (isAsyncInProgress); service calls of queries and consumes run on a
 * background thread, and every listener is told on the main thread.
 */
public class BillingHelper {
    /**
     * These are the service's own codes. Only these three are named, because the helper tests for
     * OK, maps a cancelled flow to USER_CANCELED, and reports a failed bind as
     * BILLING_UNAVAILABLE.
     */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    // The helper's own errors
    public static final int ERROR_REMOTE_EXCEPTION = -1001;
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_VERIFICATION_FAILED = -1003;
    public static final int ERROR_SEND_INTENT_FAILED = -1004;
    public static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int ERROR_MISSING_TOKEN = -1007;

    /**
     * Every service call that takes a product type uses ITEM_TYPE, so only one-time in-app
     * products are ever queried or bought.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    private static final String TAG = "Murl [Store]";

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnInventoryQueryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /**
     * Bound to the main looper, so tell() delivers each listener call on the main thread whichever
     * thread finished the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String publicKey;
    private final String packageName;
    private Context context;
    private ServiceConnection connection;
    /**
     * Volatile because the connection callbacks write it while other threads read it. The worker
     * threads take a local copy when they start, so a later disconnect or dispose that sets this
     * to null does not change the object they call.
     */
    private volatile IInAppBillingService service;
    /**
     * Read by the connection callback and by every posted listener call, so a dispose on one
     * thread is seen by the others.
     */
    private volatile boolean disposed;
    private boolean debugLogging;
    /**
     * Guarded by this object's lock through the synchronized methods. asyncOperation names the
     * current holder for logs and for the exception that flagStartAsync throws.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";

    /**
     * Set only once a buy intent has been launched. A non-null purchaseListener marks a pending
     * flow, and handleActivityResult clears it so the flow is answered once.
     */
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    /**
     * Keeps the application context, not the one passed in, so a long-lived service binding does
     * not hold on to an activity.
     */
    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.packageName = context.getPackageName();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app products; the listener hears
     * the outcome.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        // A non-null connection means setup has already started, so a second call throws. A failed
        // bind resets it to null, which lets setup be tried again.
        if (connection != null) {
            throw new IllegalStateException("BillingHelper is already set up.");
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // If dispose ran before the service came up, the connection is ignored and the
                // listener is not told.
                if (disposed) {
                    return;
                }
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult result;
                // A null interface is reported the same way as a failed bind, as billing
                // unavailable.
                if (service == null) {
                    result = new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE);
                        // Any nonzero code from the service is passed through as it is, so the
                        // listener sees the store's own reason.
                        result = new BillingResult(response, response == RESPONSE_OK ? "Setup successful." : "Billing v3 not supported.");
                    } catch (RemoteException e) {
                        result = new BillingResult(ERROR_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                tell(listener, result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // With service null, checkSetupDone throws for every new operation until
                // onServiceConnected runs again, and that run tells the setup listener a second
                // time.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pins the intent to the store's package, since Android does not allow binding a service
        // by an implicit intent.
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            // bindService returns false when nothing answers the intent and throws
            // SecurityException when binding is refused. Both become billing unavailable, and the
            // listener is told either way.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            connection = null;
            tell(listener, new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned purchases (each verified with the public key) and, when querySkuDetails is
     * set, the details of those and of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final OnInventoryQueryListener listener) {
        // Setup is checked before the slot is claimed, so a helper that is not set up throws
        // without leaving the slot held.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        final IInAppBillingService billing = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                BillingResult result;
                try {
                    // Details are fetched only after the purchases have been read, because
                    // querySkuDetails adds the owned product ids found here to moreSkus.
                    result = queryPurchases(billing, inventory);
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(billing, inventory, moreSkus);
                    }
                } catch (RemoteException e) {
                    result = new BillingResult(ERROR_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new BillingResult(ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // The slot is freed before the listener is posted, so the listener can start the
                // next operation, such as a consume, from its callback without an
                // IllegalStateException.
                flagEndAsync();
                final BillingResult finalResult = result;
                tell(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the listener still gets the inventory, holding whatever pages
                        // were read before the error.
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the store's buy flow for result with requestCode; the result comes back through
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnPurchaseFinishedListener listener, String developerPayload) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        BillingResult result;
        try {
            logDebug("Constructing buy intent for " + sku);
            // Unlike queries and consumes, this service call runs on the caller's thread.
            // developerPayload is handed to the store with the request.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE, developerPayload);
            int response = getResponseCode(buyIntentBundle);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // getResponseCode treats a missing code as OK, so the PendingIntent null check is what
            // catches an answer that has no intent.
            if (response == RESPONSE_OK && pendingIntent != null) {
                // The request code and listener are stored before launching, and the slot stays
                // held until handleActivityResult sees the matching request code.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new BillingResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            result = new BillingResult(ERROR_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new BillingResult(ERROR_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Only the failure paths reach this point. They free the slot and report a null purchase.
        flagEndAsync();
        tellPurchase(listener, result, null);
    }

    /**
     * Finishes the buy flow started with requestCode: checks the store's answer and the
     * purchase's signature. Returns false for a result that belongs to something else.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is rejected when no flow is pending or its code differs. For example, with a
        // flow pending under code 10, a result for code 11 returns false and leaves the flow
        // waiting.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // The listener is taken and cleared before any report, so a repeated result for the same
        // code returns false.
        purchaseListener = null;
        flagEndAsync();

        if (data == null) {
            tellPurchase(listener, new BillingResult(ERROR_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // Extras that are missing or lack a code count as OK.
        int response = getResponseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            logDebug("Purchase flow ended with result " + resultCode + ", response " + response);
            String message = resultCode == Activity.RESULT_CANCELED ? "User cancelled." : "Problem purchasing item.";
            // Worked cases: RESULT_CANCELED with a response of 0 becomes RESPONSE_USER_CANCELED
            // with "User cancelled.". RESULT_OK with a nonzero response keeps that code with
            // "Problem purchasing item.". Any other result code becomes
            // ERROR_UNKNOWN_PURCHASE_RESPONSE (-1006).
            if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
                response = ERROR_UNKNOWN_PURCHASE_RESPONSE;
            } else if (response == RESPONSE_OK) {
                response = RESPONSE_USER_CANCELED;
            }
            tellPurchase(listener, new BillingResult(response, message), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase;
        try {
            // Missing fields are raised as a JSONException so they share the parse-failure report
            // below.
            if (purchaseData == null || signature == null) {
                throw new JSONException("purchase data or signature missing");
            }
            // The purchase is parsed before verification so the verification error can name its
            // sku.
            purchase = new Purchase(purchaseData, signature);
        } catch (JSONException e) {
            tellPurchase(listener, new BillingResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // The signature is checked against the exact purchase string the store sent, not against
        // the parsed Purchase.
        if (!Security.verifyPurchase(publicKey, purchaseData, signature)) {
            tellPurchase(listener, new BillingResult(ERROR_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
            return true;
        }
        logDebug("Purchase signature successfully verified.");
        tellPurchase(listener, new BillingResult(RESPONSE_OK, "Success"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        // The same order as in queryInventoryAsync: setup is checked first, then the slot is
        // claimed.
        flagStartAsync("consume");
        final IInAppBillingService billing = service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                String token = purchase.getToken();
                // Purchase turns a missing purchaseToken into an empty string, so the length test
                // is what catches a purchase that has no token.
                if (token == null || token.length() == 0) {
                    result = new BillingResult(ERROR_MISSING_TOKEN, "Purchase of " + purchase.getSku() + " has no token.");
                } else {
                    try {
                        int response = billing.consumePurchase(API_VERSION, packageName, token);
                        result = new BillingResult(response, response == RESPONSE_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new BillingResult(ERROR_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                    }
                }
                // The slot is freed before posting, so the consume listener may start another
                // operation.
                flagEndAsync();
                final BillingResult finalResult = result;
                tell(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Synchronized so that a caller on any thread sees the flag as the worker threads last left
     * it.
     */
    public synchronized boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * Clears the slot in every case. The log line appears only if an operation was actually
     * running, so an extra call is harmless.
     */
    public synchronized void flagEndAsync() {
        if (asyncInProgress) {
            logDebug("Ending async operation: " + asyncOperation);
        }
        asyncInProgress = false;
        asyncOperation = "";
    }

    /**
     * Unbinds the service; the helper is of no further use, and results still on their way are
     * no longer told.
     */
    public void dispose() {
        logDebug("Disposing.");
        // disposed is set first, so queued listener calls and a late onServiceConnected find it
        // and do nothing.
        disposed = true;
        if (connection != null && context != null) {
            context.unbindService(connection);
        }
        // With connection and context cleared, a second dispose skips unbindService.
        connection = null;
        service = null;
        context = null;
        purchaseListener = null;
    }

    /**
     * The test and the claim happen together under the lock, so two threads cannot both take the
     * slot. A second operation throws rather than waiting.
     */
    private synchronized void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncInProgress = true;
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void checkSetupDone(String operation) {
        // service is null both before onServiceConnected and after a disconnect, so both cases
        // throw here.
        if (disposed || service == null) {
            throw new IllegalStateException("BillingHelper is not set up. Can't perform operation: " + operation);
        }
    }

    private BillingResult queryPurchases(IInAppBillingService billing, Inventory inventory) throws RemoteException, JSONException {
        // A null token asks for the first page. Each answer may carry a token for the next page,
        // and the loop stops when the token is null or empty. For example, a first answer with
        // token "x" leads to a second call with "x", and that call's empty token ends the loop.
        String continuationToken = null;
        do {
            Bundle owned = billing.getPurchases(API_VERSION, packageName, ITEM_TYPE, continuationToken);
            int response = getResponseCode(owned);
            if (response != RESPONSE_OK) {
                return new BillingResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read in parallel by index, so lists of unequal
            // length cannot be paired and the whole refresh fails.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                return new BillingResult(ERROR_BAD_RESPONSE, "Bad response refreshing inventory (querying owned items).");
            }
            for (int i = 0; i < dataList.size(); ++i) {
                // A purchase that fails to verify is skipped and logged without failing the
                // refresh. Purchases are stored by sku, so a later one for the same sku replaces
                // the earlier one.
                if (Security.verifyPurchase(publicKey, dataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                } else {
                    MurlLog.logWarning(TAG, "BillingHelper: owned purchase does not verify, skipped: " + dataList.get(i));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() > 0);
        return new BillingResult(RESPONSE_OK, "Inventory refresh successful.");
    }

    private BillingResult querySkuDetails(IInAppBillingService billing, Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned skus come first, then the moreSkus not yet listed. For example, owned [a] and
        // moreSkus [a, b] give [a, b].
        ArrayList<String> skus = new ArrayList<String>(inventory.getOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With no skus there is nothing to ask, so success is returned without calling the
        // service.
        if (skus.isEmpty()) {
            return new BillingResult(RESPONSE_OK, "Inventory refresh successful.");
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = billing.getSkuDetails(API_VERSION, packageName, ITEM_TYPE, query);
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            int response = getResponseCode(details);
            // A missing list is never read as success. The service's code is used when it is
            // nonzero, and otherwise ERROR_BAD_RESPONSE, so code 0 with no list gives -1002.
            return new BillingResult(response != RESPONSE_OK ? response : ERROR_BAD_RESPONSE, "Error refreshing inventory (querying prices of items).");
        }
        for (String json : detailsList) {
            // A JSONException here reaches the catch in queryInventoryAsync and becomes
            // ERROR_BAD_RESPONSE.
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new BillingResult(RESPONSE_OK, "Inventory refresh successful.");
    }

    /** The service's response code; a missing one means OK. */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return RESPONSE_OK;
        }
        // The code is read as a Number, so both Integer and Long values are accepted.
        return ((Number) code).intValue();
    }

    /**
     * Each overload wraps its listener call in a Runnable so that delivery goes through the one
     * main-thread path below.
     */
    private void tellPurchase(final OnPurchaseFinishedListener listener, final BillingResult result, final Purchase purchase) {
        tell(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, purchase);
            }
        });
    }

    private void tell(final OnSetupFinishedListener listener, final BillingResult result) {
        tell(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(result);
            }
        });
    }

    /** Runs a listener call on the main thread, unless the helper was disposed meanwhile. */
    private void tell(final Runnable call) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // disposed is checked when the call runs, not when it is posted, so a dispose
                // between the two still stops the call.
                if (!disposed) {
                    call.run();
                }
            }
        });
    }

    /**
     * Debug output is off unless enableDebugLogging(true) was called. Warnings and errors are
     * logged regardless.
     */
    private void logDebug(String msg) {
        if (debugLogging) {
            MurlLog.logDebug(TAG, "BillingHelper: " + msg);
        }
    }
}
