package kd.taxc.tcvvt.common.util;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Lookups of the main financial report: the org's report type, template and declaration.
 */
public class MainReportUtil {

    private static final String TCVAT_NSRXX = "tcvat_nsrxx";

    private static final AtomicLong SBB_IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    /**
     * The org's tax mains holding a financial-report (cwbb) category, with only those category rows.
     */
    private static List<DynamicObject> queryCwbbTaxMain(String orgId) {
        return TaxcMainDataServiceHelper.queryTaxcMainAndCategoryByOrgIdsAndTaxtype(
                Collections.singletonList(Long.parseLong(orgId)), "cwbb").getData();
    }

    /**
     * The declare period of the org's financial reports: "1" gives aysb (monthly), "2" ajsb
     * (quarterly); any other value is returned as it is.
     */
    public static String getReportTypeByOrgId(String orgId) {
        // Only the first tax main and its first category row are read. No tax main gives null.
        List<DynamicObject> taxMains = queryCwbbTaxMain(orgId);
        String declarePeriod = taxMains.isEmpty() ? null
                : taxMains.get(0).getDynamicObjectCollection("categoryentryentity").get(0).getString("declareperiod");
        if ("1".equals(declarePeriod)) {
            return "aysb";
        }
        return "2".equals(declarePeriod) ? "ajsb" : declarePeriod;
    }

    public static boolean isOpenTaxMainFinancial(String orgId) {
        return !queryCwbbTaxMain(orgId).isEmpty();
    }

    public static DynamicObject getTemplateType(String orgId, String startDate, String endDate) {
        return TcvvtTemplateUtils.getTemplateType(orgId, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
    }

    /**
     * The declaration of the org and period, or null.
     */
    public static DynamicObject queryNsrxx(String orgId, String startDate, String endDate) {
        return QueryServiceHelper.queryOne(TCVAT_NSRXX, "id,billno,datatype", new QFilter[]{
                new QFilter("org", QCP.equals, Long.parseLong(orgId)),
                new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(startDate)),
                new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(endDate))});
    }

    /**
     * The entity name plays no part. Ids count up by one within this JVM from the start time in
     * milliseconds times 1000. Example: a start at 1,000 ms gives 1,000,001 first, then 1,000,002.
     */
    public static Long generateSBBId(String entityName) {
        return SBB_IDS.incrementAndGet();
    }

    /**
     * Whether the declaration of the org and period holds imported data (data type "2").
     */
    public static boolean isImport(String orgId, String startDate, String endDate) {
        DynamicObject nsrxx = queryNsrxx(orgId, startDate, endDate);
        return nsrxx != null && "2".equals(nsrxx.getString("datatype"));
    }
}
