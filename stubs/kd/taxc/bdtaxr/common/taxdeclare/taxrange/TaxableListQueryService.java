// Stand-in for the tax base module's TaxableListQueryService: the interface a tax module implements
// to list the declarations due.
package kd.taxc.bdtaxr.common.taxdeclare.taxrange;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface TaxableListQueryService {

    List<Map<String, Object>> queryDeclareTaxableList(List<Long> orgIds, List<String> declareCategories, Date declareDate);
}
