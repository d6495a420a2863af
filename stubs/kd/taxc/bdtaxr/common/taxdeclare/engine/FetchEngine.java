// Stand-in for the tax base module's fetch engine. The real one computes each formula from the
// books; this one reads the amounts already fetched for the model's org and period from the entity
// bdtaxr_fetch_amount (orgid, skssqq, skssqz, formulakey, fetchamount).
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class FetchEngine {

    public static DynamicObjectCollection execute(EngineModel model) {
        return QueryServiceHelper.query("bdtaxr_fetch_amount", "formulakey,fetchamount", new QFilter[]{
                new QFilter("orgid", "=", model.getOrgId()),
                new QFilter("skssqq", "=", DateUtils.stringToDate(model.getStartDate())),
                new QFilter("skssqz", "=", DateUtils.stringToDate(model.getEndDate()))});
    }
}
