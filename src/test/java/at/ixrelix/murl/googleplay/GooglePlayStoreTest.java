/*
 * Drives store jobs through MurlJniBridge, with the game launched by GameHost, and checks the
 * AppStore calls that NativeEngine records. Plain tests use PlayStoreStandIn. Paid tests first
 * write a test-made public key into the app's manifest metadata, then register PaidStore, whose
 * buy screen signs each purchase with a chosen private key. Results arrive asynchronously, so
 * await idles render frames and the main looper until the expected call appears. connect clears
 * the recorded calls before registering products and connecting, so storeCalls and
 * NativeEngine.last see only what follows.
 */
package at.ixrelix.murl.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Base64;

import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.host.GameHost;
import at.ixrelix.murl.host.NativeEngine;

import com.android.vending.billing.PlayStoreStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The store jobs through MurlJniBridge, as the engine calls them, against the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreTest {
    /**
     * Details of coins_small as they open every AppStoreProductUpdate call for it.
     */
    private static final String SMALL_DETAILS = "coins_small, Small coin pack, 100 coins, 0.99, €0.99, EUR";
    private Activity activity;
    /**
     * Native handle of the launched game, passed to every MurlJniBridge call.
     */
    private long h;

    /** The stand-in set to paid by the test alone: the buy screen grants the purchase, signed with the test's key. */
    static class PaidStore extends PlayStoreStandIn {
        /**
         * Signs every purchase the buy screen grants. Whether it pairs with the app's public key
         * decides whether the purchase verifies.
         */
        final PrivateKey key;

        PaidStore(PrivateKey key) {
            this.key = key;
        }

        @Override
        protected int buy(Intent buyIntent, Intent data) {
            try {
                // Builds purchase JSON whose order id and token come from the SKU, so coins_small
                // gets token-coins_small. The developer payload is copied from the buy intent.
                String sku = buyIntent.getStringExtra("productId");
                String json = new JSONObject().put("orderId", "order-" + sku).put("productId", sku)
                        .put("purchaseState", 0).put("purchaseToken", "token-" + sku)
                        .put("developerPayload", buyIntent.getStringExtra("developerPayload")).toString();
                // Signs the UTF-8 bytes of exactly this JSON string, so verification needs the
                // same string back unchanged.
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(key);
                signer.update(json.getBytes(StandardCharsets.UTF_8));
                String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                // Recorded in owned. The tests below rely on this: a second purchase is refused as
                // already owned, and the next connect reports the product purchased.
                owned.put(sku, new String[] {json, signature});
                data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
                return Activity.RESULT_OK;
            } catch (Exception e) {
                // Checked exceptions from JSON building or signing are rethrown unchecked, since
                // the overridden buy declares none.
                throw new RuntimeException(e);
            }
        }
    }

    private void launch() {
        // Cleared after launch so that startup calls don't mix with store calls.
        activity = GameHost.launch().get();
        h = GameHost.handle();
        NativeEngine.clear();
    }

    /** Launches with the app's public key taken from a key pair of the test's own, and the paid stand-in signing with appKeys' or storeKeys' private key. */
    private void launchPaid(KeyPair appKeys, KeyPair storeKeys) {
        Application app = RuntimeEnvironment.getApplication();
        // Edits Robolectric's mutable package info directly, creating the metadata bundle when it
        // is absent, before launch() runs.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("murl.iab.base64EncodedPublicKey", Base64.encodeToString(appKeys.getPublic().getEncoded(), Base64.NO_WRAP));
        launch();
        // Registered after launch(). When storeKeys equals appKeys, purchases verify. With a
        // different pair, they don't.
        PlayStoreStandIn.register(app, new PaidStore(storeKeys.getPrivate()));
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** Idles (render frames and main looper) until the engine got a call starting with prefix. */
    private static void await(String prefix) {
        // Allows at most 500 rounds of GameHost.idle(20). The assertion then fails with every
        // recorded call in its message.
        for (int i = 0; i < 500 && !NativeEngine.has(prefix); i++) {
            GameHost.idle(20);
        }
        assertTrue("engine got " + prefix + " in " + NativeEngine.calls(), NativeEngine.has(prefix));
    }

    private static List<String> storeCalls() {
        List<String> store = new ArrayList<String>();
        for (String call : NativeEngine.calls()) {
            if (call.startsWith("AppStore")) {
                store.add(call);
            }
        }
        return store;
    }

    private void connect(String... skus) {
        // Cleared first so each connect's results are read on their own.
        NativeEngine.clear();
        for (String sku : skus) {
            MurlJniBridge.RegisterAppStoreProduct(h, sku);
        }
        // ConnectToAppStore returns 1 right away. The outcome arrives later as AppStoreConnected
        // or AppStoreError.
        assertEquals(1, MurlJniBridge.ConnectToAppStore(h));
        await("AppStoreConnected(");
    }

    @Test
    public void connectReportsEachRegisteredProductThenConnected() {
        launch();
        // not_listed is expected to be reported invalid. coins_small gets its details with status
        // 0 and null receipt fields, and AppStoreConnected comes last.
        connect("coins_small", "not_listed");
        assertEquals(Arrays.asList("AppStoreProductUpdate(" + SMALL_DETAILS + ", 0, null, null)",
                "AppStoreProductInvalid(not_listed)", "AppStoreConnected()"), storeCalls());
    }

    @Test
    public void connectWithoutBillingServiceEndsInError() {
        launch();
        // With the bind action unbindable, the connect fails, and the only store call is the
        // error.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PlayStoreStandIn.BIND_ACTION);
        MurlJniBridge.RegisterAppStoreProduct(h, "coins_small");
        assertEquals(1, MurlJniBridge.ConnectToAppStore(h));
        await("AppStoreError(");
        assertEquals(1, storeCalls().size());
        assertTrue(storeCalls().get(0).startsWith("AppStoreError(Could not connect to App-Store"));
    }

    @Test
    public void purchaseOnStandInComesBackCancelled() {
        launch();
        // A purchase before any connect fails at once, naming a missing billing service.
        MurlJniBridge.PurchaseAppStoreProduct(h, "coins_small");
        assertTrue(NativeEngine.last("AppStoreProductPurchaseError").startsWith("AppStoreProductPurchaseError(coins_small, No billing service"));

        connect("coins_small", "coins_large");
        MurlJniBridge.PurchaseAppStoreProduct(h, "coins_small");
        // The second purchase starts while coins_small's buy flow is still open, so it is refused.
        MurlJniBridge.PurchaseAppStoreProduct(h, "coins_large");
        assertTrue(NativeEngine.last("AppStoreProductPurchaseError").startsWith("AppStoreProductPurchaseError(coins_large, Can't start async operation"));

        PlayStoreStandIn.answerBuyFlow(activity);
        await("AppStoreProductUpdateStatus(");
        assertEquals("AppStoreProductUpdateStatus(coins_small, 3)", NativeEngine.last("AppStoreProductUpdateStatus"));
        assertNull(NativeEngine.last("AppStoreProductUpdateStatusReceipt"));
    }

    @Test
    public void consumeAndConfirmWithoutPurchaseReturnZero() {
        launch();
        // Returns 0 both before connecting and after connecting when nothing was bought.
        assertEquals(0, MurlJniBridge.ConsumeAppStoreProduct(h, "coins_small"));
        connect("coins_small");
        assertEquals(0, MurlJniBridge.ConsumeAppStoreProduct(h, "coins_small"));
        assertEquals(0, MurlJniBridge.ConfirmConsumedAppStoreProduct(h, "coins_small"));
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndConfirmed() throws Exception {
        KeyPair keys = keys();
        // The same key pair serves app and store, so the purchase signature verifies.
        launchPaid(keys, keys);
        connect("coins_small");
        MurlJniBridge.PurchaseAppStoreProduct(h, "coins_small");
        PlayStoreStandIn.answerBuyFlow(activity);
        await("AppStoreProductUpdateStatusReceipt(");
        String purchased = NativeEngine.last("AppStoreProductUpdateStatusReceipt");
        // Status 2 with the purchase JSON as receipt. The token shows it is the purchase PaidStore
        // signed.
        assertTrue(purchased, purchased.startsWith("AppStoreProductUpdateStatusReceipt(coins_small, 2, {"));
        assertTrue(purchased, purchased.contains("\"purchaseToken\":\"token-coins_small\""));

        // Owned: buying again is refused, the next connect reports it purchased.
        MurlJniBridge.PurchaseAppStoreProduct(h, "coins_small");
        assertTrue(NativeEngine.last("AppStoreProductPurchaseError").contains("already owned"));
        connect("coins_small");
        assertTrue(NativeEngine.last("AppStoreProductUpdate").startsWith("AppStoreProductUpdate(" + SMALL_DETAILS + ", 2, {"));

        // Consume returns 1 and later reports status 5. A second consume straight after returns 0.
        assertEquals(1, MurlJniBridge.ConsumeAppStoreProduct(h, "coins_small"));
        await("AppStoreProductUpdateStatus(");
        assertEquals("AppStoreProductUpdateStatus(coins_small, 5)", NativeEngine.last("AppStoreProductUpdateStatus"));
        assertEquals(0, MurlJniBridge.ConsumeAppStoreProduct(h, "coins_small"));

        // Consumed but not confirmed: the next connect reports it consumed, with its receipt.
        connect("coins_small");
        String pending = NativeEngine.last("AppStoreProductUpdate");
        assertTrue(pending, pending.startsWith("AppStoreProductUpdate(" + SMALL_DETAILS + ", 5, {"));
        assertTrue(pending, pending.contains("token-coins_small"));

        assertEquals(1, MurlJniBridge.ConfirmConsumedAppStoreProduct(h, "coins_small"));
        // After the confirm, the preference named by the SKU plus "consumePending" reads NO. The
        // next connect then reports the product as never bought.
        assertEquals("NO", MurlJniBridge.GetPreferenceValue(h, "coins_smallconsumePending"));
        connect("coins_small");
        assertEquals("AppStoreProductUpdate(" + SMALL_DETAILS + ", 0, null, null)", NativeEngine.last("AppStoreProductUpdate"));
    }

    @Test
    public void paidPurchaseWithBadSignatureIsNotPurchased() throws Exception {
        // Two separate key pairs, so the store's signature can't verify against the app's key.
        launchPaid(keys(), keys());
        connect("coins_small");
        MurlJniBridge.PurchaseAppStoreProduct(h, "coins_small");
        PlayStoreStandIn.answerBuyFlow(activity);
        await("AppStoreProductUpdateStatus(");
        assertEquals("AppStoreProductUpdateStatus(coins_small, 3)", NativeEngine.last("AppStoreProductUpdateStatus"));
        // Nor is the unverified purchase taken as owned.
        connect("coins_small");
        // No receipt was ever sent, and connect still reports status 0 with null receipt fields.
        assertFalse(NativeEngine.has("AppStoreProductUpdateStatusReceipt"));
        assertEquals("AppStoreProductUpdate(" + SMALL_DETAILS + ", 0, null, null)", NativeEngine.last("AppStoreProductUpdate"));
    }

    @Test
    public void canPurchaseRestoreAndDisconnect() {
        launch();
        connect("coins_small");
        // Each of these is expected to return 1 once connected.
        assertEquals(1, MurlJniBridge.CanPurchaseAppStoreProducts(h));
        assertEquals(1, MurlJniBridge.RestoreAppStoreTransactions(h));
        assertEquals(1, MurlJniBridge.DisconnectFromAppStore(h));
        // Disconnect unbinds exactly one service connection. Purchases made after it ask for a new
        // connect.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        MurlJniBridge.PurchaseAppStoreProduct(h, "coins_small");
        assertTrue(NativeEngine.last("AppStoreProductPurchaseError").contains("Connect to app store first"));
    }
}
