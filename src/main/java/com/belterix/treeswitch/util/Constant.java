package com.belterix.treeswitch.util;

/**
 * App-wide constants. The three directory paths are filled in by App.initSD once the home
 * directory exists; until then they stay empty.
 */
public class Constant {
    /** Image loader disc cache directory, ends with "/". */
    public static String imageCache = "";
    /** Device and group photos, ends with "/". */
    public static String images = "";
    /** Firmware files picked for an update, ends with "/". */
    public static String binFilePath = "";

    public static final String databasename = "treeswitch.db";
    /** Raise this whenever MyDatabaseHelper.onUpgrade gets a new step. */
    public static final int databasenameversion = 6;

    /**
     * Names the tree switch advertises. [0] is also the name filter of a scan by name.
     */
    public static final String[] deviceNames = {"TreeSwitch", "TreeSwitch_S"};

    /** Timer ids run from 1 up to this value, so a device holds at most this many timers. */
    public static final int max_timetask_firmware_id = 10;

    /** Broadcast that asks the open screens to give way when the app goes to the background. */
    public static final String moveTaskToBack_action = "com.belterix.treeswitch.action.MOVE_TASK_TO_BACK";

    /** Radio address every HsBlue24 transmission goes to. */
    public static final byte[] hsble_rfAddr = {(byte) 0xA5, (byte) 0x5A, (byte) 0xC3, (byte) 0x3C, (byte) 0x96};

    public static final boolean isDebug = false;
    /** Master switch for the button sound; the user setting ALLOWSOUND is checked after it. */
    public static final boolean playSound = true;
}
