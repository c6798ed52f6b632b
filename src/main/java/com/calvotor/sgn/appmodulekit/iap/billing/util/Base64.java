package com.calvotor.sgn.appmodulekit.iap.billing.util;

public class Base64 {

    /**
     * Standard Base64 text of the bytes, with padding and no line breaks.
     */
    public static String encode(byte[] input) {
        return java.util.Base64.getEncoder().encodeToString(input);
    }
}
