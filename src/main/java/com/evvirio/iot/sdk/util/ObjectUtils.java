/*
 * Static null checks, int comparisons and a string equality check for a source string that may be
 * null.
 */
package com.evvirio.iot.sdk.util;

public class ObjectUtils {

    public static boolean isNull(Object src) {
        return null == src;
    }

    public static boolean isNotNull(Object src) {
        return !isNull(src);
    }

    public static boolean equalsNullSafe(String src, String dst) {
        if (src == dst) {
            return true;
        } else {
            // A null src is treated as "", so null equals "", but an "" src with a null dst gives
            // false.
            src = (src == null ? "" : src);
            return src.equals(dst);
        }
    }

    public static boolean isZero(int src) {
        return src == 0;
    }

    public static boolean isEqual(int src, int dst) {
        return src == dst;
    }

    public static boolean isNotEqual(int src, int dst) {
        return !isEqual(src, dst);
    }

}
