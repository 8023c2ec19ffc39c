package com.obsalin.watch2.Iflytek.Helper.Security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex text, used for cache file names and for matching the watch's
 * encrypted Wi-Fi list.
 */
public class DigestUtil {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private DigestUtil() {
    }

    /**
     * MD5 of the UTF-8 bytes of content as 32 lower-case hex characters; "" for example gives
     * "d41d8cd98f00b204e9800998ecf8427e". A null content, or a platform without MD5, gives "",
     * and callers then fall back to the undigested text.
     */
    public static String digest(String content) {
        if (content == null) {
            return "";
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] hash = messageDigest.digest(content.getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                hex[i * 2] = HEX_DIGITS[(hash[i] >> 4) & 0x0f];
                hex[i * 2 + 1] = HEX_DIGITS[hash[i] & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
