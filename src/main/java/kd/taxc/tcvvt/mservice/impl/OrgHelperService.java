/*
 * Looks up tax-organization data through the platform query helpers: an organization's tax-main
 * record, one tax-category entry of a loaded organization, and whether an approved
 * organization-group row covers a period; the methods share no state.
 */
package kd.taxc.tcvvt.mservice.impl;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgHelperService {

    /**
     * Queries only the id first and then loads the full tctb_tax_main object; returns null when no
     * row has this orgid.
     */
    public DynamicObject findTaxMain(Long orgId) {
        return Optional.ofNullable(QueryServiceHelper.queryOne("tctb_tax_main", "id", new QFilter[]{new QFilter("orgid", "=", orgId)}))
                .map(dy -> BusinessDataServiceHelper.loadSingle(dy.getLong("id"), "tctb_tax_main"))
                .orElse(null);
    }


    /**
     * Returns the first categoryentryentity row whose taxtype equals taxType, or null; taxType
     * must be non-null because equals is called on it.
     */
    public DynamicObject findTaxInfos(DynamicObject org, String taxType) {
        return org.getDynamicObjectCollection("categoryentryentity").stream()
                .filter(dy -> taxType.equals(dy.getString("taxtype")))
                .findFirst()
                .orElse(null);
    }

    public Boolean checkOrgDeclaration(Long orgid,
                                                Date startDate,
                                                Date endDate,
                                                String declaration,
                                                String taxtype) {
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter orgFilter = new QFilter("orgrow.orgid", "=", orgid);
        QFilter taxTypeFilter = new QFilter("taxtype", "=", taxtype);
        QFilter declarationFilter = new QFilter("orgrow.declaration", "=", declaration);
        QFilter effectDateFilter = new QFilter("effectdate", "<=", startDate);
        // The row must stay valid through endDate: an empty invaliddate counts as open-ended, and
        // effectdate must not fall after startDate.
        QFilter invalidDateFilter = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", endDate));
        return QueryServiceHelper.exists("tctb_org_group_latest", new QFilter[]{statusFilter, orgFilter, taxTypeFilter, declarationFilter, effectDateFilter, invalidDateFilter});
    }
}
