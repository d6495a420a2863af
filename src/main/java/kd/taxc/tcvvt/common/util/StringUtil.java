/*
 * Thin wrappers over commons-lang StringUtils: isEmpty treats null and "" as empty, while
 * isNotBlank also rejects text that is only whitespace.
 */
package kd.taxc.tcvvt.common.util;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }
}
