package com.obsalin.watch2.Iflytek.Helper;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Objects;

/**
 * Query parameters and origins of the web pages the H5 screens load.
 */
public class UrlUtil {

    /**
     * Adds key=value (the value encoded) as the first query parameter: after the first '?', or
     * before the '#' fragment, or at the end.
     */
    public static String appendParam(String url, String key, String value) {
        value = Uri.encode(value);
        if (url.contains("?")) {
            int index = url.indexOf('?') + 1;
            if (!TextUtils.isEmpty(Uri.parse(url).getQuery())) {
                return url.substring(0, index) + key + "=" + value + "&" + url.substring(index);
            } else {
                return url.substring(0, index) + key + "=" + value + url.substring(index);
            }
        } else if (url.contains("#")) {
            return url.replace("#", "?" + key + "=" + value + "#");
        } else {
            return url.concat("?" + key + "=" + value);
        }
    }

    /**
     * 判断url是否与trustedUrl同源 (scheme, host and port); a null url is not.
     */
    public static boolean isSameOrigin(String url, String trustedUrl) {
        if (url == null) {
            return false;
        }
        Uri current = Uri.parse(url);
        Uri trusted = Uri.parse(trustedUrl);
        return Objects.equals(current.getScheme(), trusted.getScheme())
                && Objects.equals(current.getHost(), trusted.getHost())
                && current.getPort() == trusted.getPort();
    }
}
