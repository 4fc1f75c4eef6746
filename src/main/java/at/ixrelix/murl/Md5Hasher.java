/*
 * Computes the MD5 digest of a string's bytes and returns it as 32 uppercase hex digits, or as an
 * empty string if MD5 is unavailable.
 */
package at.ixrelix.murl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {

    public static String md5Hex(String message) {
        StringBuffer MD5Hash = new StringBuffer();
        try {
            // Create MD5 digest
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(message.getBytes(), 0, message.length());

            // Build MD5 hash:
            byte[] md5Digest = md5.digest();
            for(int i = 0; i < md5Digest.length; i++) {
                // Masking keeps each byte in 0-255, so byte -1 becomes "FF" and every byte gives
                // exactly two digits.
                MD5Hash.append(String.format("%02X", md5Digest[i] & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            MurlLog.logError("Murl", "MurlUtil::CreateMD5Hash Exception:" + e.getMessage());
        }

        return MD5Hash.toString();
    }

}
