// Stand-in for the tax base module's DeclareServiceHelper: numbers declarations as the platform's
// coding rules do, a prefix per list entity, the year and month of the period end (today when there
// is none) and a running number kept in this process.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareServiceHelper {

    private static final Map<String, String> PREFIXES = Map.of(
            "tcvvt_tras_declare_list", "LBTA",
            "tcvvt_month_declare_list", "NTEG",
            "tcvvt_main_declare_list", "CWBB");

    private static final Map<String, AtomicInteger> SEQUENCES = new ConcurrentHashMap<>();

    public static String generateSBBNo(String entityName) {
        return generateSBBNo(entityName, null, null);
    }

    public static String generateSBBNo(String entityName, DynamicObject obj, String orgId) {
        Date periodEnd = obj == null || obj.getDate("skssqz") == null ? new Date() : obj.getDate("skssqz");
        String key = PREFIXES.getOrDefault(entityName, "SBB") + DateUtils.format(periodEnd, "yyyyMM");
        return key + String.format("%05d", SEQUENCES.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet());
    }
}
