/*
 * Regex-based checks and clean-ups for user input: digit, phone and alphanumeric tests, phone
 * normalising, area-code formatting, and cutting display names to a byte budget. Each boolean
 * check returns false for null, while the three transforming methods need non-null input.
 */
package com.obsalin.watch2.Iflytek.Helper;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

    public static boolean isDigits(String text) {
        return text != null && text.matches("^[0-9]+$");
    }

    public static boolean isPhoneNumber(String number) {
        // Accepts one optional leading + followed by at least one digit, e.g. +8613800000000;
        // spaces or dashes make it fail.
        return number != null && number.matches("^(\\+)?[0-9]+$");
    }

	public static boolean isLettersAndDigits(String text) {
		return text != null && text.matches("^[a-z0-9A-Z]+$");
	}
	
	public static boolean isLettersAndDigitsMixed(String text) {
		// The two lookaheads reject text made only of digits or only of letters, so at least one
		// of each is needed: a1B passes, 123 and abc fail.
		return text != null && text.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]+$");
    }

    /**
     * Strips everything but digits and +, then keeps a single + only if the cleaned text began
     * with one: "+86 138-0000" becomes "+861380000" and "12+34" becomes "1234".
     */
    public static String normalizePhone(String phone) {
        String regEx = "[^0-9+]+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(phone);
        String num = m.replaceAll("").trim();
        String prefix = num.startsWith("+") ? "+" : "";
        num = prefix + num.replace("+", "");

        return num;
    }

    public static String formatAreaPhone(String phone) {
        // The outer check lets the area code be absent, while the inner pattern requires it; a
        // hyphen is inserted only when a code is captured. Example: 01012345678 becomes
        // 010-12345678, and 12345678 comes back unchanged.
        if (phone.matches("^(010|02\\d|0[3-9]\\d{2})?\\d{6,8}$")) {
            Pattern pattern = Pattern.compile("^(010|02\\d|0[3-9]\\d{2})\\d{6,8}$");
            Matcher matcher = pattern.matcher(phone);
            String areaCode = "";
            if (matcher.find()) {
                areaCode = matcher.group(1);
            }
            if (!TextUtils.isEmpty(areaCode)) {
                phone = areaCode + "-" + phone.substring(areaCode.length(), phone.length());
            }
        }

        return phone;
    }

    public static String sanitizeName(String name) {
        String regEx = "[^0-9a-zA-Z\u4e00-\u9fa5 ]+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(name);
        name = m.replaceAll("");
        // Text made only of spaces becomes empty here.
        if (TextUtils.isEmpty(name.trim())) {
            name = name.trim();
        }

        while (name.startsWith(" ")) {
            name = name.substring(1);
        }

        if (name.length() > 12) {
            name = name.substring(0, 12);
        }

        while (name.getBytes(Charset.forName("GBK")).length > 12) {
            name = name.substring(0, name.length() - 1);
        }

        return name;
    }
}
