/*
 * Turns a URL into a fixed-length key by hashing its UTF-8 bytes with MD5.
 */
package com.raltara.device;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class CacheKeyUtils {

    /**
     * A stable file name for a URL: the MD5 hex of it, or null when no key can be made.
     */
    public static String getKey(String url) {
        if (url == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes to two digits; 16 digest bytes make a
                // 32-character key.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
