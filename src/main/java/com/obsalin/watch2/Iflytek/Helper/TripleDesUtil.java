/*
 * Encrypts a string with Triple DES in CBC mode with PKCS5 padding and returns the ciphertext as
 * single-line Base64 text. The private constructor leaves only the static methods usable.
 */
package com.obsalin.watch2.Iflytek.Helper;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDesUtil {

    private static final String logTag = "b";

    private TripleDesUtil() {
    }

    /**
     * Null content or key and any exception give the empty string, with the exception message
     * logged. DESedeKeySpec needs at least 24 key bytes after UTF-8 encoding and uses only the
     * first 24, so a shorter key ends in the catch.
     */
    public static String encrypt3des(String content, String key) {
        String result = "";
        try {
            if (content == null || key == null) {
                return result;
            }

            final byte[] data = content.getBytes("UTF-8");
            final byte[] keyBytes = key.getBytes("UTF-8");
            // The IV is a fixed 8-byte block, one DES block long, so decryption needs these same
            // bytes.
            final byte[] iv = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};

            DESedeKeySpec deseKeySpec = new DESedeKeySpec(keyBytes);
            SecretKey secretKey = SecretKeyFactory.getInstance("desede").generateSecret(deseKeySpec);
            IvParameterSpec ips = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ips);
            byte[] binaryData = cipher.doFinal(data);
            result = encodeBase64(binaryData);
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }

        return result;
    }

    public static String encodeBase64(byte[] data) {
        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
