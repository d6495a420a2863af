// Stand-in for the tax base module's YbnsrService: finds a declaration (tcvat_nsrxx) in the entity
// store.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrService {

    /** The declaration of the org, type and period, or null. */
    public static DynamicObject queryYbnsr(String orgId, String type, String skssqq, String skssqz, Map<String, Object> extendParams) {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno,org,type,templateid,skssqq,skssqz", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("type", "=", type),
                new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)),
                new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz))});
    }
}
