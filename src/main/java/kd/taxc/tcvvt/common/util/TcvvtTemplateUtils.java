package kd.taxc.tcvvt.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the financial-report template of an org for a period.
 */
public class TcvvtTemplateUtils {

    /**
     * Declaration type of a main report made on a self-defined template.
     */
    public static final String TEMPLATE_TYPE = "FR0011";

    /**
     * The template (bdtaxr_template_main) of the org's accounting standard that is valid over the
     * whole period, with id, number, type.id, type.number, startdate and enddate; null when there is
     * none. Fails when the org's tax main is missing or not audited.
     */
    public static DynamicObject getTemplateType(String orgId, Date startDate, Date endDate) {
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "status,accountingstandards",
                new QFilter[]{new QFilter("orgid", QCP.equals, Long.parseLong(orgId))});
        // Only status "C" counts as audited. Templates are chosen by this tax main's accounting
        // standard.
        if (taxMain == null || !"C".equals(taxMain.getString("status"))) {
            throw new KDException(ResManager.loadKDString("纳税主体信息不存在或未审核。", "TcvvtTemplateUtils_0", "taxc-tcvvt-mservice"));
        }
        QFilter standardFilter = new QFilter("accountingstandards", QCP.equals, taxMain.getLong("accountingstandards"));
        QFilter startFilter = new QFilter("startdate", "<=", startDate);
        // A template with no end date counts as open-ended, so it covers any period that starts on
        // or after its start date.
        QFilter endFilter = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", endDate));
        return QueryServiceHelper.queryOne("bdtaxr_template_main", "id,number,type.id,type.number,startdate,enddate",
                new QFilter[]{standardFilter, startFilter, endFilter});
    }
}
