/*
 * Formats phone number input as the user types by rewriting the text as digits grouped in threes
 * with spaces. It also offers static helpers to format, validate and strip numbers. The shared
 * INSTANCE holds a single re-entry flag across every field it is attached to.
 */
package com.dallador.zlepseme_cesko.util.listener;

import android.text.Editable;
import android.text.TextWatcher;

public class TextWatcherPhoneNumber implements TextWatcher {

    public static final TextWatcherPhoneNumber INSTANCE = new TextWatcherPhoneNumber();

    /**
     * Set while afterTextChanged rewrites the Editable, so the change events caused by that
     * rewrite return at once instead of recursing.
     */
    private boolean mChangeSelf = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {

        if(mChangeSelf)
            return;

        if(s != null) {
            mChangeSelf = true;
            String phoneNumberString = s.toString();

            s.clear();
            // Strips every non-digit, including a leading plus, before formatting.
            s.append(formatPhoneNumber(phoneNumberString.replaceAll("[^\\d]", "")));
            mChangeSelf = false;
        }
    }

    public static CharSequence formatPhoneNumber(String phoneNumberString) {
        if(phoneNumberString == null || phoneNumberString.isEmpty())
            return phoneNumberString;

        StringBuilder builder = new StringBuilder();
        // Digits starting with 7 followed by 0-6, 8 or 9 are cut to 9 digits; anything else keeps
        // up to 12.
        final int maxLenght = (phoneNumberString.matches("^7[0-689]\\d*$")) ? 9 : 12;

        int idx = Math.min(phoneNumberString.length(), maxLenght);
        builder.append(phoneNumberString.charAt(0));
        // A space goes before indexes 3, 6 and 9: "7311234567" is cut to "731 123 456", and
        // "420123456789" becomes "420 123 456 789".
        for (int i = 1 ; i < idx ; ++i) {
            if(i % 3 == 0)
                builder.append(' ');
            builder.append(phoneNumberString.charAt(i));
        }

        return builder;
    }

    public static boolean validatePhoneNumber(String phoneNumberString) {
        String PATTERN = "^\\(*\\+*[1-9]{0,3}\\)*-*[1-9]{0,3}[-. /]*\\(*[2-9]\\d{2}\\)*[-. /]*\\d{3}[-. /]*\\d{4} *e*x*t*\\.* *\\d{0,4}$";
        return (phoneNumberString != null && phoneNumberString.matches(PATTERN));
    }

    public static String getPhoneNumber(String formattedPhoneNumberString) {
        // Keeps digits, plus and star, so "+420 123" becomes "+420123".
        return formattedPhoneNumberString.replaceAll("[^0-9+*]", "");
    }
}
