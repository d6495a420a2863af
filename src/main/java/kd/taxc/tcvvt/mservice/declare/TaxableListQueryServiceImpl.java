/*
 * Builds the list of financial-report entries due for a set of organizations on one declaration
 * date. For each org and category, validate derives the reporting period from the org's declare
 * period setting and the month of the date. Entries that also pass the template and register-time
 * checks are added by buildTaxableListDto to one shared list. The list is then deduplicated by
 * org, period and template id, and fillSbbInfo copies the bill number and statuses from
 * tcvat_nsrxx records with the same key. Each entry is finally turned into a map that carries
 * fixed taxation-system and area-group values.
 */
package kd.taxc.tcvvt.mservice.declare;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxableListEnum;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.taxdeclare.taxrange.TaxableListQueryService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;
import kd.taxc.tcvvt.mservice.impl.handler.DeclareHandlerCheckFacility;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 生成应税清单
 *
 */
public class TaxableListQueryServiceImpl implements TaxableListQueryService {


    /**
     * Quarterly period type, assigned when the org's declare period code is "2".
     */
    private static final String AJSB = "ajsb";

    /**
     * Monthly period type, assigned when the org's declare period code is "1".
     */
    private static final String AYSB = "aysb";

    /**
     * Category that validate turns into the whole previous calendar year.
     */
    private static final String CWBB_ND = "cwbbnd";

    /**
     * Category that validate turns into the previous month or the previous quarter, depending on
     * the period type.
     */
    private static final String CWBB_FND = "cwbbfnd";
    /**
     * Table read for each org's tax office and register time.
     */
    private static final String TCTB_TAX_MAIN = "tctb_tax_main";
    private static final Log LOGGER = LogFactory.getLog(TaxableListQueryServiceImpl.class);

    /**
     * Each org is checked against each category separately, so one org can yield both an annual
     * entry and a monthly or quarterly entry. A category that fails validation or a later check is
     * skipped without any message being kept.
     */
    @Override
    public List<Map<String, Object>> queryDeclareTaxableList(List<Long> orgList, List<String> declareCategories, Date declareDate) {
        //个企
        ArrayList<TaxableListDto> taxableListDtos = new ArrayList<>(orgList.size());
        //生成日期所在月份
        Date month = DateUtils.getFirstDateOfMonth(declareDate);
        // An empty org list returns before any query runs.
        if (EmptyCheckUtils.isEmpty(orgList)) {
            return new ArrayList<>(0);
        }
        QFilter orgIdFilter = new QFilter("orgid", QCP.in, orgList);
        // One query loads the tax office of every org. If an org has several rows, the merge
        // function keeps the first one read.
        DynamicObjectCollection collection = QueryServiceHelper.query(TCTB_TAX_MAIN,
                "orgid,taxoffice.id", new QFilter[]{orgIdFilter});
        //获取orgId与主管税务机关的一一映射关系
        Map<Long, Long> taxofficeMap = collection.stream().collect(Collectors.toMap(a -> a.getLong("orgid"), b -> b.getLong("taxoffice.id"), (m, n) -> m));

        //查询所有的主体信息的财务报表
        TaxResult<List<DynamicObject>> cwbb = TaxcMainDataServiceHelper.queryTaxcMainAndCategoryByOrgIdsAndTaxtype(orgList, "cwbb");
        // Only the declareperiod of the first category entry of each org is used, and an org that
        // appears more than once keeps its first record.
        List<DynamicObject> cwbbcategory = cwbb.getData();
        //获取orgId与申报期间的一一映射关系
        Map<Long, String> financetaxperiodMap = cwbbcategory.stream().collect(Collectors.toMap(a -> a.getLong("taxorg.id"), b -> b.getDynamicObjectCollection("categoryentryentity").get(0).getString("declareperiod"), (m, n) -> m));

        for (Long org : orgList) {
            //企业id
            String orgId = String.valueOf(org);
            // 查询主体中财务报表的申报期间
            // The numeric code is mapped to a period type: "1" means monthly and "2" means
            // quarterly. Any other value, including null, stays as it is and matches neither
            // branch in validate.
            String reportType = financetaxperiodMap.get(org);
            if ("1".equalsIgnoreCase(reportType)) {
                reportType = AYSB;
            } else if ("2".equalsIgnoreCase(reportType)) {
                reportType = AJSB;
            }
            for (String category : declareCategories) {
                //考虑到多个申报的情况，每个税种初始化申报日期
                Date startDate = null;
                Date endDate = null;
                // Both dates are still null here. validate computes the period and returns it in
                // the response data; for example, a monthly org declaring in March gets February 1
                // to the last day of February.
                EngineResponse engineResponse = validate(orgId, startDate, endDate, reportType, category, month);
                if (engineResponse.getSuccess()) {
                    Map<String, Object> data = (Map<String, Object>) engineResponse.getData();
                    startDate = (Date) data.get("skssqq");
                    endDate = (Date) data.get("skssqz");

                    DynamicObject templateType = null;
                    // A KDException from the template lookup skips only this org and category; it
                    // is logged and the loop continues.
                    try {
                        templateType = TcvvtTemplateUtils.getTemplateType(orgId, startDate, endDate);
                    } catch (KDException e) {
                        LOGGER.error("nsrxx unaudited or incomplete ", e);
                        continue;
                    }
                    // A period that ends before the org's register time is skipped, while a null
                    // register time lets the entry through.
                    QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
                    DynamicObject taxMain = QueryServiceHelper.queryOne(TCTB_TAX_MAIN,"registertime", new QFilter[]{orgFilter});
                    Date fregistertime = taxMain.getDate("registertime");
                    if (null != fregistertime){
                        if (fregistertime.after(endDate)){
                            //组织开业时间晚于结束时间
                            continue;
                        }
                    }

                    //获得税种ID（固定值）
                    TaxableListEnum taxableListEnum = null;
                    // Only the two known categories map to an enum; any other category leaves it
                    // null and is skipped below.
                    if (CWBB_ND.equalsIgnoreCase(category)) {
                        //生成的是年度清单
                        taxableListEnum = TaxableListEnum.CWBB_ND;
                    } else if (CWBB_FND.equalsIgnoreCase(category)) {
                        //生成不是年度清单的
                        taxableListEnum = TaxableListEnum.CWBB_FND;
                    }
                    //FR0003模板的年度报表及未识别的税种不生成清单
                    if (!ObjectUtils.isEmpty(templateType)&&!ObjectUtils.isEmpty(templateType.getString("type.number"))&&templateType.getString("type.number").equalsIgnoreCase("FR0003")&&CWBB_ND.equalsIgnoreCase(category)||ObjectUtils.isEmpty(taxableListEnum)) {
                        // Reached for annual entries whose template type number is FR0003, and for
                        // any category without an enum. Because && binds tighter than ||, the
                        // FR0003 test applies only to annual entries, while a null enum skips the
                        // entry whatever the template is.
                        continue;
                    }
                    // Reached only after validation, the template lookup and the register-time
                    // check have all passed.
                    buildTaxableListDto(taxableListDtos, month, taxofficeMap, org, startDate, endDate, templateType, taxableListEnum);
                }

            }
        }

        //根据组织、所属期间、模板确定唯一的个企，如果有重复的主体，去重
        ArrayList<TaxableListDto> results = taxableListDtos.stream().collect(
                Collectors.collectingAndThen(Collectors.toCollection(()
                        -> new TreeSet<>(Comparator.comparing(a -> a.getOrg() + DateUtils.format(a.getSkssqq()) + DateUtils.format(a.getSkssqz()) + a.getTemplateid()))), ArrayList::new));

        // results keeps one entry for each key made of org, formatted start date, formatted end
        // date and template id. The TreeSet keeps the first entry seen for a key and sorts by that
        // string. The distinct orgs and template ids narrow the tcvat_nsrxx query.
        List<Long> doOrgs = results.stream().map(TaxableListDto::getOrg).distinct().collect(Collectors.toList());
        List<String> templateIdList = results.stream().map(TaxableListDto::getTemplateid).distinct().collect(Collectors.toList());
        //填充申报信息
        fillSbbInfo(doOrgs, results,templateIdList);
        //转化成map返回
        List<Map<String, Object>> collect = results.stream().map(a -> a.transformToMap()).collect(Collectors.toList());
        // Every returned map receives the same taxation-system id and default area group.
        for (Map<String, Object> map : collect) {
            map.put("taxationsys", TaxationsysMappingEnum.CHN.getId());
            //区域
            map.put("taxareagroup", RuleFetchConstant.DEFALUT_TAXAREAGROUP);
        }
        return collect;
    }

    /**
     * Derives an annual period from the current system date rather than from the declaration
     * month: run in any month of a given year, it covers January 1 to December 31 of the year
     * before. Exceptions from the template lookup are not caught here.
     */
    private void buildYearTaxableListDto(ArrayList<TaxableListDto> taxableListDtos,Date month,  Map<Long, Long> taxofficeMap, Long org,
                                         String orgId,  TaxableListEnum taxableListEnum) {
        //当前日期-1年作为默认查询生成日期
        Date startDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
        Date endDate = DateUtils.getDayFirst(DateUtils.getLastDateOfYear(startDate));
        DynamicObject templateType = TcvvtTemplateUtils.getTemplateType(orgId, startDate, endDate);
        buildTaxableListDto(taxableListDtos,month, taxofficeMap, org, startDate, endDate, templateType,taxableListEnum);
    }

    /**
     * Appends one entry with initial status values. The tax authority is null for an org without a
     * tctb_tax_main row. A null templateType leaves the template type and id unset, so string
     * concatenation puts the text null into the dedupe key.
     */
    private void buildTaxableListDto(ArrayList<TaxableListDto> taxableListDtos, Date month, Map<Long, Long> taxofficeMap, Long org, Date startDate, Date endDate,
                                     DynamicObject templateType, TaxableListEnum taxableListEnum) {
        TaxableListDto taxableListDto = new TaxableListDto();
        //个企
        taxableListDto.setOrg(org);
        taxableListDto.setSkssqq(startDate);
        taxableListDto.setSkssqz(endDate);
        //税种
        taxableListDto.setTaxcatetory(taxableListEnum.getBaseTaxId());
        taxableListDto.setSbbcategory(taxableListEnum.getSbbCategory());
        taxableListDto.setDgcategory(taxableListEnum.getDgCategory());
        //主管税务机关
        taxableListDto.setTaxauthority(taxofficeMap.get(org));
        if (Objects.nonNull(templateType)) {
            taxableListDto.setTemplatetype(templateType.getString("type.id"));
            taxableListDto.setTemplateid(templateType.getString("id"));
        }
        //所属期间
        taxableListDto.setMonth(month);
        //纳税状态
        taxableListDto.setPaystatus(TaxableListDto.PAYSTATUS_WJK);
        taxableListDto.setDeclarestatus(TaxableListDto.DECLARESTATUS_WBZ);
        // The draft status is set only here, whereas fillSbbInfo may later replace the pay and
        // declare status.
        taxableListDto.setDraftstatus(TaxableListDto.DRAFTSTATUS_WXBZ);
        taxableListDtos.add(taxableListDto);
    }

    /**
     * 校验申报日期和申报期间的正确性
     *
     * @param orgId      组织机构id
     * @param skssqq     申报开始日期
     * @param skssqz     申报结束日期
     * @param reportType 申报期间类型，aysb：按月，ajsb：按季
     * @param category   税种
     * @param month      所属期间
     * @return 信息
     */
    private EngineResponse validate(String orgId, Date skssqq, Date skssqz, String reportType, String category, Date month) {
        // The response starts as failed, with this map as its data. Each early return keeps
        // success false and sets a message, and the map is filled only on the success path.
        Map<String, Object> data = new HashMap<>(16);
        EngineResponse engineResponse = new EngineResponse(false, data, null, null);
        // 验证是否可用纳税主体校验
        boolean isTaxpayer = DeclareHandlerCheckFacility.checkIsTaxpayer(orgId);
        // Checked before any period is computed, so a non-taxpayer org fails for every category.
        if (!isTaxpayer) {
            engineResponse.setMessage(ResManager.loadKDString("\u8be5\u7ec4\u7ec7\u975e\u53ef\u7528\u7eb3\u7a0e\u4e3b\u4f53\uff0c\u8bf7\u68c0\u67e5\u7eb3\u7a0e\u4eba\u4fe1\u606f\u7684\u6b63\u786e\u6027\u3002", "TaxableListQueryServiceImpl_0", "taxc-tcvvt-mservice", new Object[0]));
            return engineResponse;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(month);
        // Calendar.MONTH is zero-based, so one is added; a March date gives 3.
        int monthOfYear = calendar.get(Calendar.MONTH) + 1;
        // 月期间：取上个月的月初月尾
        if (AYSB.equals(reportType) && CWBB_FND.equalsIgnoreCase(category)) {
            // The previous month runs from its first date to its last date; for example, a month
            // of April gives March 1 to March 31.
            Date date = DateUtils.addMonth(month, -1);
            skssqq = DateUtils.getFirstDateOfMonth(date);
            skssqz = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(date));
        }
        // 季期间：季初 季尾日期 ,如果申报日期是1、4、7、10月
        else if (AJSB.equals(reportType) && CWBB_FND.equalsIgnoreCase(category)) {
            // Quarterly lists exist only in the first month of a quarter. In April, going back
            // three months lands in January, which gives January 1 to the last day of March; any
            // other month fails.
            if (monthOfYear == 4 || monthOfYear == 7 || monthOfYear == 10 || monthOfYear == 1) {
                //取上一季度
                Date seasondate = DateUtils.addMonth(month, -3);

                skssqq = DateUtils.getFirstDateOfSeason(seasondate);
                skssqz = DateUtils.getDayFirst(DateUtils.getLastDateOfSeason(seasondate));
            } else {
                engineResponse.setMessage(ResManager.loadKDString("\u5f53\u524d\u7533\u62a5\u65e5\u671f\u65e0\u53ef\u751f\u6210\u7684\u5b63\u5ea6\u8d22\u52a1\u62a5\u8868\u3002", "TaxableListQueryServiceImpl_3", "taxc-tcvvt-mservice", new Object[0]));
                return engineResponse;
            }
        } else if (CWBB_ND.equalsIgnoreCase(category)) {
            // Annual lists are produced only for declaration months January to May, and the report
            // type is not checked for them. A month in March of one year gives January 1 to
            // December 31 of the year before.
            if (monthOfYear > 5) {
                engineResponse.setMessage(ResManager.loadKDString("\u5f53\u524d\u7533\u62a5\u65e5\u671f\u65e0\u53ef\u751f\u6210\u7684\u5e74\u5ea6\u8d22\u52a1\u62a5\u8868\u3002", "TaxableListQueryServiceImpl_4", "taxc-tcvvt-mservice", new Object[0]));
                return engineResponse;
            }
            //所属期间-1年作为默认查询生成日期
            skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(month, -1));
            skssqz = DateUtils.getDayFirst(DateUtils.getLastDateOfYear(skssqq));
        }
        //申报开始日期，申报截止日期不为空
        if (null != skssqq && null != skssqz) {
            // 组织财务申报是否开启校验
            boolean isOpenTaxMainFinancial = MainReportUtil.isOpenTaxMainFinancial(orgId);
            // The financial-report switch is checked only once a period exists.
            if (!isOpenTaxMainFinancial) {
                engineResponse.setMessage(ResManager.loadKDString("\u7ec4\u7ec7\u8d22\u52a1\u62a5\u8868\u62a5\u9001\u672a\u542f\u7528\uff0c\u8bf7\u5230\u7eb3\u7a0e\u4e3b\u4f53\u4fe1\u606f\u7ef4\u62a4\u3002", "TaxableListQueryServiceImpl_2", "taxc-tcvvt-mservice", new Object[0]));
                return engineResponse;
            }
            // The dates are stored under skssqq and skssqz, the keys that queryDeclareTaxableList
            // reads back.
            data.put("skssqq", skssqq);
            data.put("skssqz", skssqz);
            data.put("org", orgId);
        } else {
            // Reached when the category is non-annual and the report type is neither aysb nor
            // ajsb, or when the category is unrecognized; both dates are still null in that case.
            engineResponse.setMessage(ResManager.loadKDString("\u7533\u62a5\u5c5e\u671f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "TaxableListQueryServiceImpl_1", "taxc-tcvvt-mservice", new Object[0]));
            return engineResponse;
        }
        engineResponse.setSuccess(true);
        return engineResponse;
    }


    /**
     * 填充申报信息
     *
     * @param results 应税清单
     */
    private void fillSbbInfo(List<Long> doOrgs, ArrayList<TaxableListDto> results,List<String> templateIdList) {
        //开始日期与结束日期的映射
        Map<Date,Date> dateMap = new HashMap<>(512);
        // Dates are keyed by start date with putIfAbsent, so only the first end date seen for each
        // start date is queried.
        for (TaxableListDto result : results) {
            Date skssqq = result.getSkssqq();
            Date skssqz = result.getSkssqz();
            if (!ObjectUtils.isEmpty(skssqq)&&!ObjectUtils.isEmpty(skssqz)){
                dateMap.putIfAbsent(skssqq,skssqz);
            }
        }
        List<QFilter> dateFilters = new ArrayList<>(16);
        for (Map.Entry<Date, Date> entry : dateMap.entrySet()) {
            // Each start and end pair becomes one filter that requires both dates to match.
            QFilter filter = new QFilter("skssqq","=",entry.getKey()).and("skssqz","=",entry.getValue());
            dateFilters.add(filter);
        }
        QFilter dateFilter = null;
        // Every distinct period is queried: the periods are joined with or into one filter.
        for (QFilter filter : dateFilters) {
            dateFilter = dateFilter == null ? filter : dateFilter.or(filter);
        }
        DynamicObjectCollection sbbList = null;
        QFilter orgFilter = new QFilter("org", QCP.in, doOrgs);
        QFilter typeFilter = new QFilter("templateid", QCP.in, templateIdList);
        // When no entry has both dates, dateFilter stays null, no query runs and every entry falls
        // through to the initial statuses.
        if (!ObjectUtils.isEmpty(dateFilter)){
            sbbList = QueryServiceHelper.query("tcvat_nsrxx", "billno,paystatus,declarestatus,skssqq,skssqz,org,type,templateid", new QFilter[]{dateFilter, orgFilter,typeFilter});
        }

        Map<String, DynamicObject> sbbMap = new HashMap<>();
        if (sbbList!=null && !ObjectUtils.isEmpty(sbbList)){
            // Records are keyed by getUniqKey, and records that share a key keep the first one
            // read.
            sbbMap = sbbList.stream().collect(Collectors.toMap(a -> getUniqKey(a,true), b->b, (m, n) -> m));
        }
        for (TaxableListDto result : results) {
            // Built by concatenating in the same order as getUniqKey, with no separator.
            String key = result.getOrg().toString() + DateUtils.format(result.getSkssqq()) + DateUtils.format(result.getSkssqz())+result.getTemplateid();
            DynamicObject dynamicObject = sbbMap.get(key);
            //已有申报数据时取其申报状态、缴款状态，否则使用初始状态
            if(dynamicObject != null){
                result.setSbbno(dynamicObject.getString("billno"));
                result.setPaystatus(dynamicObject.getString("paystatus"));
                result.setDeclarestatus(dynamicObject.getString("declarestatus"));
                continue;
            }
            // An entry without a matching record is reset to the initial pay and declare status.
            result.setPaystatus(TaxableListDto.PAYSTATUS_WJK);
            result.setDeclarestatus(TaxableListDto.DECLARESTATUS_WBZ);
        }
    }


    /**
     * 获取唯一键
     *
     * @param a         数据
     * @param isDeclare 是否为申报数据
     * @return string
     */
    private String getUniqKey(DynamicObject a, boolean isDeclare) {
        // Concatenates org, formatted start date, formatted end date and template id with no
        // separator, in the same order as the key built in fillSbbInfo.
        return a.getString("org") + DateUtils.format(a.getDate("skssqq")) + DateUtils.format(a.getDate("skssqz")) + a.getString("templateid");
    }
}
