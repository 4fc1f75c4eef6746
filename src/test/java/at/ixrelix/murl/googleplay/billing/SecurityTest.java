/*
 * Tests Security's public key check and purchase signature check with keys made in the test.
 * badKeysAreRejected expects IllegalArgumentException for three malformed keys. fail() throws
 * AssertionError, which the catch does not swallow, so any accepted key fails the test. The second
 * test signs a purchase JSON with SHA1withRSA and expects only the exact data, signature and
 * matching key to verify.
 */
package at.ixrelix.murl.googleplay.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void badKeysAreRejected() {
        for (String key : new String[] {"not base64 !", "AAAA", Base64.encodeToString(new byte[64], Base64.NO_WRAP)}) {
            try {
                Security.verifyPublicKey(key);
                fail("accepted " + key);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void onlyTheKeysOwnSignatureOfTheDataVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"coins_small\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Replacing '0' with '1' changes only purchaseState 0 to 1. The signed bytes then differ,
        // and verification must fail.
        assertFalse(Security.verifyPurchase(key, data.replace('0', '1'), signature));
        // A valid signature checked against a different key pair's public key.
        assertFalse(Security.verifyPurchase(Base64.encodeToString(other.getPublic().getEncoded(), Base64.NO_WRAP), data, signature));
        // Unparsable and empty signatures are expected to give false rather than throw.
        assertFalse(Security.verifyPurchase(key, data, "garbage!"));
        assertFalse(Security.verifyPurchase(key, data, ""));
    }
}
