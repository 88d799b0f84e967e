/*
 * String helpers: URL decoding with an empty-string fallback, a non-empty check, and an MD5 hex
 * digest.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class StringUtils2 {
    static final String decodeUrl(String url) {
        String decoded = "";
        try {
            // Decodes %XX escapes as UTF-8 and turns '+' into a space; a malformed escape throws
            // IllegalArgumentException, which is not caught here.
            decoded = URLDecoder.decode(url, "utf-8");
            return decoded;
        } catch (UnsupportedEncodingException e) {
            return decoded;
        }
    }

    static final boolean isNotEmpty(CharSequence cs) {
        return cs != null && cs.length() > 0;
    }

    static final String md5(String str) {
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed according
            // to that charset.
            digest.update(str.getBytes());
            byte[] bytes = digest.digest();
            StringBuffer buffer = new StringBuffer(2 * bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 0xff;
                // Pads single-digit bytes, so 0x0a becomes "0a" and the digest is always 32
                // lowercase hex characters.
                if (v < 16) {
                    buffer.append("0");
                }
                buffer.append(Integer.toHexString(v));
            }
            hash = buffer.toString();
        } catch (NoSuchAlgorithmException ignore) {
        }
        return hash;
    }
}
