package com.bririlin.bibicargo.utils;

public class Utils {

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }
}
