/*
 * Validates a financial-report declaration request before it runs. checkOrgAndDate applies its
 * checks in a fixed order: missing inputs, taxpayer status, the tax-main record and its settings,
 * the report template, then the period against the current time, the template's validity, the
 * registration time and overlapping periods. The first failing check returns DataResultVo.fail
 * with a localized message, and null is returned only when all checks pass. The other two methods
 * are thin delegations used by checkOrgAndDate.
 */
package kd.taxc.tcvvt.mservice.impl.handler;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;
import kd.taxc.tcvvt.common.util.table.YbnsrService;
import kd.taxc.tcvvt.mservice.pojo.DataResultVo;

public class DeclareHandlerCheckFacility {
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    public static DataResultVo checkOrgAndDate(DynamicObject template, String orgId, String reporttype, Date startDate, Date endDate) throws KDBizException {
        if (StringUtil.isEmpty(orgId)) {
            return DataResultVo.fail(ResManager.loadKDString("税务组织不存在","DeclareHandlerCheckFacility_0", "taxc-tcvvt-mservice",new Object[0]));
        }

        if (startDate == null) {
            return DataResultVo.fail(ResManager.loadKDString("所属期起不存在","DeclareHandlerCheckFacility_1", "taxc-tcvvt-mservice",new Object[0]));
        }
        if (endDate == null) {
            return DataResultVo.fail(ResManager.loadKDString("所属期止不存在","DeclareHandlerCheckFacility_2", "taxc-tcvvt-mservice",new Object[0]));
        }
        // From here on orgId must be numeric: this call and the filter below parse it with
        // Long.parseLong, which throws NumberFormatException otherwise.
        if (!checkIsTaxpayer(orgId)) {
            return DataResultVo.fail(ResManager.loadKDString("该组织非可用纳税主体，请检查纳税人信息的正确性。","DeclareHandlerCheckFacility_25","taxc-tcvvt-mservice",new Object[0]));
        }
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        // Only the three fields read below are queried; a null result means the organization has
        // no tax-main record and ends in the failure at the final else branch.
        DynamicObject dTctb = QueryServiceHelper.queryOne("tctb_tax_main", "accountingstandards,newrule,registertime", new QFilter[]{orgFilter});
        if (dTctb != null) {

            String newrule = dTctb.getString("newrule");
            long accountingstandards = dTctb.getLong("accountingstandards");
            // Only for this one accounting-standard id is a value of newrule required; an empty
            // value or the literal "empty" counts as not maintained.
            if (accountingstandards == 1072508277482326016L) { // 指定的会计准则
                if (StringUtil.isEmpty(newrule) || "empty".equalsIgnoreCase(newrule)) { // 没有维护
                    return DataResultVo.fail(ResManager.loadKDString("请前往基础设置-税务组织管理-纳税主体信息选择维护“执行新准则”的相关信息，再进行填报。", "DeclareHandlerCheckFacility_5", "taxc-tcvvt-mservice", new Object[0]));
                }
            }
            boolean isOpenTaxMainFinancial = MainReportUtil.isOpenTaxMainFinancial(orgId);
            if (!isOpenTaxMainFinancial) {
                return DataResultVo.fail(ResManager.loadKDString("组织财务报表报送未启用，请到纳税主体信息维护。",
                        "DeclareHandlerCheckFacility_30",
                        "taxc-tcvvt-mservice",
                        new Object[0]));
            }

            // 未传入申报表模板时按组织和所属期查询
            if (Objects.isNull(template)) {
                // A template passed in by the caller is used as is; only a null one triggers the
                // lookup by organization and period.
                template = getTemplateType(orgId, startDate, endDate);
                if (null == template) {
                    //没找到主表模板 查自定义主体信息有没有
                    String startdateStr = DateUtils.format(startDate, "yyyy-MM-dd");
                    String enddateStr = DateUtils.format(endDate, "yyyy-MM-dd");
                    // Dates are formatted as yyyy-MM-dd strings for this query. When it returns
                    // more than one row the method fails here; otherwise template is still null
                    // and the check below returns the same message.
                    DynamicObjectCollection collection = YbnsrService.queryYbnsr(orgId, TcvvtTemplateUtils.TEMPLATE_TYPE, startdateStr, enddateStr, Collections.emptyMap());
                    //数量大于1 则返回主表模板不存在
                    if(collection.size() > 1){
                    	return DataResultVo.fail(ResManager.loadKDString("当前所属税期申报表模板尚未维护或该准则适用的财务报表功能尚未上线，敬请期待。",
                                "DeclareHandlerCheckFacility_7",
                                "taxc-tcvvt-mservice",
                                new Object[0]));
                    }
                }
            }
            // 未查询到申报表模板
            if (Objects.isNull(template)) {
                return DataResultVo.fail(ResManager.loadKDString("当前所属税期申报表模板尚未维护或该准则适用的财务报表功能尚未上线，敬请期待。",
                        "DeclareHandlerCheckFacility_7",
                        "taxc-tcvvt-mservice",
                        new Object[0]));
            } else {
                // 所属期起不得晚于所属期止
                if (startDate.compareTo(endDate) > 0) {
                    return DataResultVo.fail(ResManager.loadKDString("税款所属期填写错误。",
                            "DeclareHandlerCheckFacility_26",
                            "taxc-tcvvt-mservice",
                            new Object[0]));
                }
                Date now = new Date();
                // The period counts as ended only when now is after startDate and not before
                // endDate; for example, with endDate the last day of the current month and now
                // earlier than that, the request is rejected as lying in the future.
                boolean periodEnded = now.compareTo(startDate) > 0 && now.compareTo(endDate) >= 0;
                if (periodEnded) {
                    //所属税期需在模板有效期范围内
                    Date tempStartDate = template.getDate("startdate");
                    Date tempEndDate = template.getDate("enddate");
                    // Fails when the period and the template's validity do not overlap: the
                    // template starts after endDate, or it has an end date earlier than startDate;
                    // a null template end date means open-ended.
                    if (tempStartDate.compareTo(endDate) > 0 || !(tempEndDate == null || tempEndDate.compareTo(startDate) >= 0)) {
                        return DataResultVo.fail(ResManager.loadKDString("所属税期不在模板有效期范围内。",
                                "DeclareHandlerCheckFacility_27",
                                "taxc-tcvvt-mservice",
                                new Object[0]));
                    }
                    //所属税期不能早于企业登记时间
                    Date fregistertime = dTctb.getDate("registertime");
                    // Only a registration time later than the whole period fails; a registration
                    // inside the period is accepted.
                    if (fregistertime != null && (fregistertime.after(endDate))) {
                        return DataResultVo.fail(ResManager.loadKDString("所属税期不得早于企业登记时间。",
                                "DeclareHandlerCheckFacility_28",
                                "taxc-tcvvt-mservice",
                                new Object[0]));
                    }

                    QFilter orgIdFilter = new QFilter("org", "=", Long.parseLong(orgId));
                    boolean exists = false;
                    // Overlap checks consider only tcvat_nsrxx rows of these five report types for
                    // the same organization.
                    QFilter typeFilter = new QFilter("type", "in", Lists.newArrayList("FR0001", "FR0002", "FR0003", "FR0004", "FR0011"));
                    // For aysb, a season-limit row whose period contains startDate counts as
                    // overlap; for ajsb, a month-limit row lying wholly within startDate..endDate
                    // does; any other reporttype skips this check and leaves exists false.
                    if ("aysb".equalsIgnoreCase(reporttype)) {
                        QFilter taxLimitFilter = new QFilter("taxlimit", "=", "season");
                        QFilter skssqqzFilter = new QFilter(SKSSQQ, "<=", startDate).and(new QFilter(SKSSQZ, ">=", startDate));
                        exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgIdFilter, typeFilter, taxLimitFilter, skssqqzFilter});
                    } else if ("ajsb".equalsIgnoreCase(reporttype)) {
                        QFilter taxLimitFilter = new QFilter("taxlimit", "=", "month");
                        QFilter skssqqzFilter = new QFilter(SKSSQQ, ">=", startDate).and(new QFilter(SKSSQZ, "<=", endDate));
                        exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgIdFilter, typeFilter, taxLimitFilter, skssqqzFilter});
                    }
                    if (exists) {
                        return DataResultVo.fail(ResManager.loadKDString("按月或季申报时，所属税期不能存在交集，请修改","DeclareHandlerCheckFacility_13", "taxc-tcvvt-mservice",new Object[0]));
                    }
                    // Rejects ansb only when the template's type number is FR0003; other types
                    // pass with ansb.
                    if ("ansb".equalsIgnoreCase(reporttype) && "FR0003".equalsIgnoreCase(template.getString("type.number"))) {
                        return DataResultVo.fail(ResManager.loadKDString("暂不支持小企业会计制度按年申报方式","DeclareHandlerCheckFacility_14", "taxc-tcvvt-mservice",new Object[0]));
                    }

                } else {
                    return DataResultVo.fail(ResManager.loadKDString("所属税期不得晚于当前时间","DeclareHandlerCheckFacility_9", "taxc-tcvvt-mservice",new Object[0]));
                }
            }
        } else {
            return DataResultVo.fail(ResManager.loadKDString("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。","DeclareHandlerCheckFacility_6", "taxc-tcvvt-mservice",new Object[0]));
        }
        return null;
    }

    public static boolean checkIsTaxpayer(String orgId) {
        return TcvvtTaxOrgCommonBusiness.isTaxcOrgExistByOrgIdAndIsTaxpayer(Long.parseLong(orgId));
    }

    public static DynamicObject getTemplateType(String orgid, Date sksqq, Date sksqz) {
        return TcvvtTemplateUtils.getTemplateType(orgid, sksqq, sksqz);
    }
}
