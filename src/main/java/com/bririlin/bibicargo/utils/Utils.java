/*
 * Holds a string check: it is true unless the text is null or empty.
 */
package com.bririlin.bibicargo.utils;

import android.text.TextUtils;

public class Utils {

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }
}
