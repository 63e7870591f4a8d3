package com.belterix.treeswitch.util;

/**
 * GATT services and characteristics of the tree switch, as full lower-case 128-bit UUID strings.
 */
public class GattAttributes {
    /** Control service that holds all the characteristics below. */
    public static final String SERVICE_UUID = "7a3e0001-5c1b-4e6d-9a2f-3b8c4d5e6f70";
    /** Text commands such as "$CP250499,,,,,,,,,#" and the "$SL..." status reply. */
    public static final String CHARACTER_UUID = "7a3e0002-5c1b-4e6d-9a2f-3b8c4d5e6f70";
    /** Two levels of 0..999, two bytes each (see ByteUtil.getByteArray). */
    public static final String CHARACTER_UUID_PWM_CONFIG = "7a3e0003-5c1b-4e6d-9a2f-3b8c4d5e6f70";
    /** Mode as text "0", "1" or "2". */
    public static final String CHARACTER_UUID_MODE_CONFIG = "7a3e0004-5c1b-4e6d-9a2f-3b8c4d5e6f70";
    /** Firmware version text. */
    public static final String CHARACTER_UUID_VERSION_CONFIG = "7a3e0005-5c1b-4e6d-9a2f-3b8c4d5e6f70";
    /** One 5-byte timer entry: id, hour, minute, day mask, action. */
    public static final String CHARACTER_UUID_CLOCKTIME_CONFIG = "7a3e0006-5c1b-4e6d-9a2f-3b8c4d5e6f70";
    /** The phone's current time. */
    public static final String CHARACTER_UUID_CURRENTTIME_CONFIG = "7a3e0007-5c1b-4e6d-9a2f-3b8c4d5e6f70";

    /** Firmware update service; its identify characteristic is f000ffc1-... (UpdateBLEActivity). */
    public static final String UPDATE_SERVICE_UUID = "f000ffc0-0451-4000-b000-000000000000";
    /** Firmware update block characteristic. */
    public static final String UPDATE_CHARACTER_UUID = "f000ffc2-0451-4000-b000-000000000000";
}
