package com.obsalin.watch2.Iflytek.common.util;

import android.text.TextUtils;

/**
 * Compares dotted version strings such as "1.2.10" part by part, as numbers.
 */
public class VersionComparator {

    /**
     * True when the user has not yet accepted the current version: nothing accepted yet, or the
     * current version is newer than the accepted one.
     */
    public static boolean needsUpdate(String accepted, String current) {
        if (TextUtils.isEmpty(accepted)) {
            return true;
        }
        String[] acceptedParts = accepted.split("\\.");
        String[] currentParts = current.split("\\.");
        for (int i = 0; i < Math.max(acceptedParts.length, currentParts.length); i++) {
            int a = i < acceptedParts.length ? parse(acceptedParts[i]) : 0;
            int c = i < currentParts.length ? parse(currentParts[i]) : 0;
            if (c != a) {
                return c > a;
            }
        }
        return false;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
