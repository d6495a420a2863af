// Stand-in for the tax base module's TaxcMainDataServiceHelper: reads tax mains (tctb_tax_main) from
// the entity store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {

    /** The tax mains of the orgs that hold a category of the tax type, each with only those category rows. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainAndCategoryByOrgIdsAndTaxtype(List<Long> orgIds, String taxType) {
        List<DynamicObject> result = new ArrayList<>();
        DynamicObjectCollection ids = QueryServiceHelper.query("tctb_tax_main", "id", new QFilter[]{
                new QFilter("orgid", "in", orgIds), new QFilter("categoryentryentity.taxtype", "=", taxType)});
        for (DynamicObject id : ids) {
            DynamicObject main = BusinessDataServiceHelper.loadSingle(id.getLong("id"), "tctb_tax_main");
            DynamicObject copy = new DynamicObject();
            for (String field : new String[]{"id", "orgid", "taxorg"}) {
                copy.set(field, main.get(field));
            }
            main.getDynamicObjectCollection("categoryentryentity").stream()
                    .filter(category -> taxType.equals(category.getString("taxtype")))
                    .forEach(copy.getDynamicObjectCollection("categoryentryentity")::add);
            result.add(copy);
        }
        return new TaxResult<>(result);
    }
}
