/*
 * Defines numeric codes for setting data types and a bit-flag scheme for setting modifiers, with
 * static tests that each read one flag out of a combined modifier value, plus a mapper from type
 * code to readable name.
 */
package com.dalvolio.oner.lifa.plugin;

/**
 * constants and helpers for shared settings.
 */
public class SharedSettings {


    // data types
    public static final int TYPE_INT = 0;
    public static final int TYPE_LONG = 1;
    public static final int TYPE_FLOAT = 2;
    public static final int TYPE_STRING = 3;
    public static final int TYPE_BOOL = 4;

    // modifier constants
    public static final int MOD_INVISIBLE = 0;
    public static final int MOD_VISIBLE = 1;
    /**
     * Equals 1024, and MOD_REMOTE_CONFIG below equals 2048, so each sits on its own bit and flags
     * combine with |; for example 1025 is both visible and user changeable.
     */
    public static final int MOD_USER_CHANGABLE = 4*256*1;
    public static final int MOD_REMOTE_CONFIG = 4*256*2;
    public static final int MOD_REMOTE_OVERRIDE_USER = 4096;

    /**
     * With every bit set, -1 makes all four is* tests return true.
     */
    public static int MOD_FILTER_ALL = -1;

    public static boolean isVisible(int colModifier){
        // Tests the lowest bit; -1 % 2 is -1, so negative values count as visible too.
        return (colModifier %2) != 0;
    }

    public static boolean isUserChangeable(int colModifier) {
        return (colModifier & MOD_USER_CHANGABLE) > 0;
    }

    public static boolean isRemoteConfig(int colModifier) {
        return (colModifier & MOD_REMOTE_CONFIG) > 0;
    }

    public static boolean isRemoteOverrideUser(int colModifier) {
        return (colModifier & MOD_REMOTE_OVERRIDE_USER) > 0;
    }

    public static String getTypeString(int Type){
        // Returned for any code outside 0 to 4.
        String strResult = "unsupported data type value";

        switch(Type){
            case TYPE_INT:
                strResult = "Integer";
                break;
            case TYPE_LONG:
                strResult = "Long (Int64)";
                break;
            case TYPE_FLOAT:
                strResult = "Float";
                break;
            case TYPE_STRING:
                strResult = "String";
                break;
            case TYPE_BOOL:
                strResult = "Boolean";
        }

        return strResult;
    }

}
