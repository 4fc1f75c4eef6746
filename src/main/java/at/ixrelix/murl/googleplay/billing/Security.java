package at.ixrelix.murl.googleplay.billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import at.ixrelix.murl.MurlLog;

/**
 * Checks purchases against the app's public key: the store signs each purchase JSON with
 * SHA1withRSA; the key is given base64 encoded in X.509 form.
 */
public class Security {
    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Decodes the key; throws IllegalArgumentException when it is not a base64 X.509 RSA key.
     */
    public static PublicKey verifyPublicKey(String encodedPublicKey) {
        try {
            byte[] decoded = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decoded));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("Invalid public key", e);
        }
    }

    /**
     * True only when signature is the store's valid signature of signedData under the key.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (isEmpty(base64PublicKey) || isEmpty(signedData) || isEmpty(signature)) {
            MurlLog.logError("Murl [Store]", "Security::verifyPurchase(): key, data or signature missing");
            return false;
        }
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(verifyPublicKey(base64PublicKey));
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            MurlLog.logError("Murl [Store]", "Security::verifyPurchase(): " + e);
        }
        MurlLog.logError("Murl [Store]", "Security::verifyPurchase(): signature does not match");
        return false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
