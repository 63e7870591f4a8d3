// Stand-in for com.huntersun.rf.hsblue24lib.HsString (vendor 2.4G radio library, no package served).
package com.huntersun.rf.hsblue24lib;

/**
 * Hex text to bytes and back.
 */
public class HsString {

    /**
     * Two lower-case hex digits per byte, joined by sep; "" for null.
     */
    public static String getHexString(byte[] data, String sep) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Reads "5A 01 03", "5a0103" or "AA:BB" as bytes: everything but hex digits is skipped and the
     * digits are taken in pairs.
     */
    public static byte[] ParseHexString(String hex) {
        String digits = hex.replaceAll("[^0-9A-Fa-f]", "");
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
