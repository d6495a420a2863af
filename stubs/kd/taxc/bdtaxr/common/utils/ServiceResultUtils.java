// Stand-in for the tax base module's ServiceResultUtils: wraps a value in a service result.
package kd.taxc.bdtaxr.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceResultUtils {

    public static Map<String, Object> returnResultHandler(Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }
}
