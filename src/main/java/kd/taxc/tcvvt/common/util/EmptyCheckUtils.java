package kd.taxc.tcvvt.common.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Empty checks of strings, collections, maps and arrays; null counts as empty.
 */
public class EmptyCheckUtils {

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
