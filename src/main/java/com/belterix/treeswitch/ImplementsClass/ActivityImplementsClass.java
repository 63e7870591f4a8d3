package com.belterix.treeswitch.ImplementsClass;

/**
 * Permission checks that the base screens implement.
 */
public interface ActivityImplementsClass {

    /**
     * True when the permission has not been granted.
     */
    boolean lacksPermission(String permission);

    /**
     * True when every result of a permission request is granted.
     */
    boolean permission_granted(int[] grantResults);
}
