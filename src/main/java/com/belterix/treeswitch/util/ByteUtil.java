package com.belterix.treeswitch.util;

/**
 * Byte and hex helpers for the PWM and timer characteristics. Hex text is upper case with no
 * separators, e.g. {0x03, 0xE7} gives "03E7".
 */
public class ByteUtil {

    private static final String HEX = "0123456789ABCDEF";

    /**
     * Two levels (0..999) as four bytes, each level big-endian in two bytes. Example: 999, 499
     * gives 03 E7 01 F3.
     */
    public static byte[] getByteArray(int upLevel, int downLevel) {
        byte[] data = new byte[4];
        data[0] = (byte) ((upLevel >> 8) & 0xff);
        data[1] = (byte) (upLevel & 0xff);
        data[2] = (byte) ((downLevel >> 8) & 0xff);
        data[3] = (byte) (downLevel & 0xff);
        return data;
    }

    /**
     * Reverses getByteArray on its hex text: "03E701F3" gives {999, 499}. Returns null unless the
     * text is eight hex digits.
     */
    public static int[] getIntValue(String hex) {
        if (hex == null || hex.length() != 8) {
            return null;
        }
        int[] result = new int[2];
        for (int i = 0; i < 2; i++) {
            int value = 0;
            for (int j = 0; j < 4; j++) {
                int digit = indexOf(hex.substring(i * 4 + j, i * 4 + j + 1));
                if (digit < 0) {
                    return null;
                }
                value = value * 16 + digit;
            }
            result[i] = value;
        }
        return result;
    }

    /**
     * Upper-case hex of every byte, two digits each, no separators. Null or empty gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(HEX.charAt((b >> 4) & 0x0f));
            builder.append(HEX.charAt(b & 0x0f));
        }
        return builder.toString();
    }

    /**
     * Value of one hex digit, either case: "a" and "A" give 10. Anything else gives -1.
     */
    public static int indexOf(String hexChar) {
        return HEX.indexOf(hexChar.toUpperCase());
    }

    /**
     * Two hex digits as eight binary digits, highest bit first: "7E" gives "01111110".
     */
    public static String hexString2binaryString(String hexString) {
        String binary = Integer.toBinaryString(Integer.parseInt(hexString, 16));
        while (binary.length() < 8) {
            binary = "0" + binary;
        }
        return binary;
    }

    /**
     * Text command for a grade 2 device, which has one level (0..999) for both channels. Example:
     * 25 gives "$CP025025,,,,,,,,,#".
     */
    public static String get_device_grade_type_2_value(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 999) {
            value = 999;
        }
        String level = String.format("%03d", value);
        return "$CP" + level + level + ",,,,,,,,,#";
    }
}
