/*
 * Looks up declarations in tcvat_nsrxx for one org, one declaration type and one exact period.
 */
package kd.taxc.tcvvt.common.util.table;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrService {

    /**
     * The declarations (tcvat_nsrxx) of the org, type and period (yyyy-MM-dd).
     */
    public static DynamicObjectCollection queryYbnsr(String orgId, String type, String startDate, String endDate, Map<String, Object> extendParams) {
        // Both dates must equal the stored skssqq and skssqz, so a declaration with a longer
        // period that contains this one is not returned. A non-numeric orgId makes Long.parseLong
        // throw.
        return QueryServiceHelper.query("tcvat_nsrxx", "id,billno,type,skssqq,skssqz", new QFilter[]{
                new QFilter("org", QCP.equals, Long.parseLong(orgId)), new QFilter("type", QCP.equals, type),
                new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(startDate)),
                new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(endDate))});
    }
}
