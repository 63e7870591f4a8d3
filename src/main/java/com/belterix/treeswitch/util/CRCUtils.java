package com.belterix.treeswitch.util;

/**
 * Check value for the HsBlue24 frames.
 */
public class CRCUtils {

    /**
     * CRC-16/MODBUS (initial 0xFFFF, reflected polynomial 0xA001) over the bytes of a hex string
     * such as "5A 01 01 07 A3 1F". It returns four upper-case hex digits, high byte first, so the
     * last two are the low byte that the frame carries. Text that is not hex bytes gives "".
     */
    public static String Make_CRC(String hexString) {
        String[] parts = hexString.trim().split("\\s+");
        int crc = 0xFFFF;
        try {
            for (String part : parts) {
                crc ^= Integer.parseInt(part, 16) & 0xff;
                for (int i = 0; i < 8; i++) {
                    if ((crc & 1) != 0) {
                        crc = (crc >> 1) ^ 0xA001;
                    } else {
                        crc = crc >> 1;
                    }
                }
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return String.format("%04X", crc);
    }
}
