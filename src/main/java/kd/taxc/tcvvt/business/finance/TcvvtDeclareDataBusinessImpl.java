/*
 * Static lookups around declarations kept in tcvat_nsrxx: an overlap test against declarations of
 * another period type, a declaration's org, period, type and template by id, the business record
 * for those values with its entry rows, a template's number, the check reports of a template
 * number, and a full load of one declaration for its attachments. No state is shared. The fields
 * line up so a caller can chain the reads: org.id, skssqq, skssqz, type and templateid from
 * queryDeclareObjBySbbid feed queryMessageObjByOrgAndDate, and the number from
 * queryTemplateNumberByTemplateId feeds queryCheckReportByTemplateNumber.
 */
package kd.taxc.tcvvt.business.finance;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.mservice.impl.handler.MainReportDeclareHandler;

/**
 * Reads of declarations (tcvat_nsrxx) and what hangs on them.
 */
public class TcvvtDeclareDataBusinessImpl {

    private static final String TCVAT_NSRXX = "tcvat_nsrxx";

    /**
     * True when a declaration of the org with another period type (taxlimit) overlaps the period.
     */
    public static boolean queryReportIntersection(String orgId, String reportType, Date startDate, Date endDate) {
        // Two ranges overlap when each starts no later than the other ends, so skssqq <= endDate
        // and skssqz >= startDate. For a February period, a declaration from January 1 to March 31
        // matches and one starting April 1 does not. A non-numeric orgId makes Long.parseLong
        // throw NumberFormatException.
        DynamicObjectCollection declarations = QueryServiceHelper.query(TCVAT_NSRXX, "taxlimit", new QFilter[]{
                new QFilter("org", QCP.equals, Long.parseLong(orgId)), new QFilter("skssqq", "<=", endDate),
                new QFilter("skssqz", ">=", startDate)});
        // Each found taxlimit is passed through getReportType and compared with reportType. A row
        // of the same type is not a clash, so an empty result or only same-type rows gives false.
        return declarations.stream().anyMatch(
                declaration -> !Objects.equals(reportType, MainReportDeclareHandler.getReportType(declaration.getString("taxlimit"))));
    }

    public static DynamicObject queryDeclareObjBySbbid(Long sbbid) {
        // Reads only the five fields the business-record lookup needs; when no declaration has the
        // id, the result is null.
        return QueryServiceHelper.queryOne(TCVAT_NSRXX, "org.id,skssqq,skssqz,type,templateid",
                new QFilter[]{new QFilter("id", QCP.equals, sbbid)});
    }

    /**
     * The business record (tcvvt_message) of the org, period, type and template, with its entries.
     */
    public static DynamicObject queryMessageObjByOrgAndDate(Long orgId, Date startDate, Date endDate, String type, String templateId) {
        // loadSingle returns a full data object with its entry rows, which makes
        // entryentity.selectid readable row by row. All five filters are exact, so a record stored
        // for another start or end date is not found. templateId is compared as text here.
        return BusinessDataServiceHelper.loadSingle("tcvvt_message", "id,entryentity.selectid", new QFilter[]{
                new QFilter("orgid", QCP.equals, orgId), new QFilter("startdate", QCP.equals, startDate),
                new QFilter("enddate", QCP.equals, endDate), new QFilter("type", QCP.equals, type),
                new QFilter("templateid", QCP.equals, templateId)});
    }

    public static DynamicObject queryTemplateNumberByTemplateId(String templateId) {
        return QueryServiceHelper.queryOne("bdtaxr_template_main", "number",
                new QFilter[]{new QFilter("id", QCP.equals, templateId)});
    }

    public static DynamicObjectCollection queryCheckReportByTemplateNumber(String templateNumber) {
        return QueryServiceHelper.query("tcvvt_check_report", "id,mainname",
                new QFilter[]{new QFilter("type", QCP.equals, templateNumber)}, "id");
    }

    /**
     * The declaration with its attachment collection.
     */
    public static DynamicObject queryAttachmentIdsBySbbid(Long sbbid) {
        // Loads the declaration by primary key with all its fields rather than a chosen list,
        // which is how the attachment collection comes along.
        return BusinessDataServiceHelper.loadSingle(sbbid, TCVAT_NSRXX);
    }
}
