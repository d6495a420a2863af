package kd.taxc.tcvvt.business.taxorg;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TcvvtTaxOrgCommonBusiness {

    /**
     * True when the org has an audited (status "C") tax main that is a taxpayer.
     */
    public static boolean isTaxcOrgExistByOrgIdAndIsTaxpayer(Long orgId) {
        return QueryServiceHelper.exists("tctb_tax_main", new QFilter[]{new QFilter("orgid", QCP.equals, orgId),
                new QFilter("status", QCP.equals, "C"), new QFilter("istaxpayer", QCP.equals, Boolean.TRUE)});
    }
}
