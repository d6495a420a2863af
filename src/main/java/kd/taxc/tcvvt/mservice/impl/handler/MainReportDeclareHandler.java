/*
 * Generates and saves the declaration report for one organization and tax period, then writes the
 * matching home-page business record. initData settles the period, defaulting to last month or
 * last season from the org's report type. It then takes a distributed lock on org and period and
 * runs validateCreateCondition (license, tax subject, tax-type card, template, overlap). Custom
 * formulas run only when no report exists yet, and any unmatched "{P" formula is padded with 0.00.
 * The assembled request goes to the template's query/save handler before saveBusiness saves the
 * tcvvt_message record, and the lock is released in finally.
 */
package kd.taxc.tcvvt.mservice.impl.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareHandler;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareServiceFactory;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvvt.business.finance.TcvvtDeclareDataBusinessImpl;
import kd.taxc.tcvvt.business.finance.TcvvtLicenseCheckBusinessImpl;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.datasource.TcvvtEngineUtils;
import kd.taxc.tcvvt.common.util.engine.EngineModel;
import kd.taxc.tcvvt.mservice.IBatchHandler;
import kd.taxc.tcvvt.mservice.impl.OrgHelperService;
import kd.taxc.tcvvt.mservice.pojo.DataResultVo;

import org.apache.commons.lang3.ObjectUtils;

//主表初始化
public class MainReportDeclareHandler implements IBatchHandler {

	private static Log logger = LogFactory.getLog(MainReportDeclareHandler.class);

	private static final String EDIT_STATUS = "edit";

	private static final String NUMBER = "number";

	/**
	 * Key of the tax-type card that must exist on the org's tax subject before a report can be
	 * created.
	 */
	private static final String TAX_TYPE = "qysds";

	private static final String REPORTTYPE = "reporttype";

	/**
	 * Report type codes: "ajsb" is seasonal and "aysb" is monthly, as returned by
	 * MainReportUtil.getReportTypeByOrgId and by getReportType below.
	 */
	private static final String AJSB = "ajsb";

	private static final String AYSB = "aysb";

	private static final String SKSSQQ = "skssqq";

	private static final String SKSSQZ = "skssqz";

	public static final String YYYY_MM_DD_HH_MM_SS_SSS = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * One static instance is shared by every call of this handler.
	 */
	private static OrgHelperService orgHelperService = new OrgHelperService();

	public static final String TCVVT_MESSAGE = "tcvvt_message";

	private static final String ENTRYENTITY = "entryentity";

	/**
	 * Order matters: getReportType(Date, Date) tests these in turn and stops at the first match.
	 */
	private static final String[] TAX_LIMITS = new String[] { "month", "season", "year" };

	/**
	 * 生成申报表
	 */
	@Override
	public DataResultVo initData(String orgId, Date startDate, Date endDate) {
		// Stays empty when the caller passes dates, so checkOrgAndDate then receives "" as the
		// report type.
		String reportType = "";
		if (Objects.isNull(startDate) && Objects.isNull(endDate)) {
			//未传日期时使用默认日期
			reportType = MainReportUtil.getReportTypeByOrgId(orgId);
			// Any other report type leaves both dates null, so the missing-period check below
			// returns early.
			if (AYSB.equals(reportType)) {
				//取上月的数据
				Date date = DateUtils.addMonth(new Date(), -1);
				startDate = DateUtils.getFirstDateOfMonth(date);
				endDate = DateUtils.getLastDateOfMonth(date);
			} else if (AJSB.equals(reportType)) {
				//取上季的数据
				Date seasondate = DateUtils.addMonth(new Date(), -3);
				// Going back three months always lands in the previous quarter; for example, a
				// call in May steps back to February and yields Jan 1 to Mar 31.
				startDate = DateUtils.getFirstDateOfSeason(seasondate);
				endDate = DateUtils.getLastDateOfSeason(seasondate);
			}
		}
		// 所属期无法确定时按所属期缺失返回
		if (Objects.isNull(startDate) || Objects.isNull(endDate)) {
			// No template is passed because there is no period to look one up for.
			return DeclareHandlerCheckFacility.checkOrgAndDate(null, orgId, reportType, startDate, endDate);
		}
		String sksqq = DateUtils.format(startDate, YYYY_MM_DD_HH_MM_SS_SSS);
		// The end date is truncated to the start of its day before formatting, while the start
		// date is formatted with whatever time it carries.
		String sksqz = DateUtils.format(DateUtils.trunc(endDate), YYYY_MM_DD_HH_MM_SS_SSS);
		// The lock key is the org and the period, so a call with explicit dates and a defaulted call
		// for the same period share it.
		String lockKey = String.format("financelock-%s-%s-%s", orgId, DateUtils.format(startDate),
									   DateUtils.format(endDate));
		// tryLock waits at most 1000 ms, so a second concurrent request for the same org and
		// period gets a fail result instead of blocking.
		DLock reentrant = DLock.createReentrant(lockKey, MainReportDeclareHandler.class.getName() + ".initData");
		reentrant.fastMode();
		boolean locked = reentrant.tryLock(1000L);
		if (!locked) {
			return DataResultVo.fail(ResManager.loadKDString("已有任务在执行生成此申报表", "MainReportDeclareHandler_4",
															 "taxc-tcvvt-mservice"));
		}
		try {
			// A null result means every check passed; on failure the period is attached so the
			// caller can see which period was rejected.
			DataResultVo dataResultVo = validateCreateCondition(orgId, sksqq, sksqz);
			if (Objects.nonNull(dataResultVo)) {
				Map<String, Object> map = new HashMap<>(8);
				map.put("skssqq", sksqq);
				map.put("skssqz", sksqz);
				dataResultVo.setData(map);
				return dataResultVo;
			}
			//模板
			DynamicObject template = MainReportUtil.getTemplateType(orgId, sksqq, sksqz);
			DataResultVo checkOrgAndDate = DeclareHandlerCheckFacility.checkOrgAndDate(template, orgId, reportType,
																					   startDate, endDate);
			if (Objects.nonNull(checkOrgAndDate)) {
				Map<String, Object> map = new HashMap<>(8);
				map.put("skssqq", sksqq);
				map.put("skssqz", sksqz);
				checkOrgAndDate.setData(map);
				return checkOrgAndDate;
			}
			List<DynamicObject> accountList = new ArrayList<>();
			//主表初始化补充自定义公式计算结果
			EngineModel engineModel = new EngineModel(orgId, sksqq, sksqz);
			// The template's type number selects which declaration type the formula engine
			// evaluates.
			engineModel.setDeclareType(template.getString("type.number"));
			List<EngineModel> engineModels = new ArrayList<>();
			engineModels.add(engineModel);
			// 查询组织对应起始日期的申报表是否存在
			DynamicObject queryNsrxx = MainReportUtil.queryNsrxx(orgId, sksqq, sksqz);
			// 从上下文中获取上下文对象
			RequestContext requestContext = RequestContext.getOrCreate();
			// Formulas run only for a new report. For an existing report accountList stays empty,
			// so every matching "{P" formula falls back to 0.00 below.
			if (queryNsrxx == null) {
				// 申报表不存在则计算自定义公式
				try (TXHandle txHandle = TX.requiresNew()) {
					try {
						accountList.addAll(TcvvtEngineUtils.execute(requestContext, engineModels));
					} catch (Throwable cause) {
						txHandle.markRollback();
						logger.error("cal cause exception：" + cause);
						// 自定义公式计算失败时不保存申报表
						return DataResultVo.fail(String.format(ResManager.loadKDString("自定义公式计算失败：%s",
								"MainReportDeclareHandler_5", "taxc-tcvvt-mservice"), cause.getMessage()));
					}
				}
			}
			HashMap<String, String> customCalMap = new HashMap<>();
			// If two accounts share a formulakey, the later one overwrites the earlier.
			accountList.forEach(account -> {
				customCalMap.put(account.getString("formulakey"), account.getString("fetchamount"));
			});
			// Selects this template's formulas whose text starts with "{P" and whose formulatype
			// is "1".
			QFilter taxTypeFilter = new QFilter("taxtype", QCP.equals, template.getString("number"));
			QFilter formulaFilter = new QFilter("formula", QCP.like, "{P%");
			QFilter formulaTypeFilter = new QFilter("formulatype", QCP.equals, "1");
			DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bdtaxr_formula_edit",
																					   "id,formulaname,formulakey",
																					   new QFilter[] { taxTypeFilter,
																									   formulaFilter,
																									   formulaTypeFilter });
			// Computed values are kept and only absent keys get "0.00", so the map has an entry
			// for each matching formula.
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				if (!customCalMap.containsKey(dynamicObject.getString("formulakey"))) {
					customCalMap.put(dynamicObject.getString("formulakey"), "0.00");
				}
			}
			// Passing queryNsrxx makes the request reuse an existing report's id instead of
			// generating a new one.
			DeclareRequestModel declareRequestModel = getDeclareRequestModel(orgId, EDIT_STATUS, queryNsrxx, sksqq,
																			 sksqz, template);
			declareRequestModel.setBusinessMap(customCalMap);
			// 计算并保存申报表
			createNsrxxCalcAndSave(declareRequestModel);
			// 保存业务表
			saveBusiness(orgId, sksqq, sksqz, template);
			Map<String, Object> result = new HashMap<>(16);
			result.put("orgid", orgId);
			result.put(SKSSQQ, sksqq);
			result.put(SKSSQZ, sksqz);
			return DataResultVo.success("create data success", result);
		} catch (KDBizException e) {
			// Only business exceptions become a fail result; other runtime exceptions propagate
			// after the finally block unlocks.
			return DataResultVo.fail(e.getMessage());
		} finally {
			// Reached only after the lock was acquired, because the failed-tryLock path returns
			// before this try.
			reentrant.unlock();
		}
	}

	/**
	 * 补充信息校验
	 */
	private DataResultVo validateCreateCondition(String orgId, String startDate, String endDate) {
		try {
			// License is checked for the "tcvvt" application, and its exception message is
			// returned as the failure text.
			TcvvtLicenseCheckBusinessImpl.orgLicenseCheck(orgId, "tcvvt");
		} catch (KDBizException e) {
			return DataResultVo.fail(e.getMessage());
		}
		// 查询组织对应的纳税主体
		DynamicObject taxMain = orgHelperService.findTaxMain(Long.parseLong(orgId));
		// orgId is parsed as a long here, so it must be numeric.
		if (taxMain == null) {
			// 税务组织不存在
			return DataResultVo.fail(ResManager.loadKDString("税务组织不存在。", "MainReportDeclareHandler_0",
															 "taxc-tcvvt-mservice"));
		}
		DynamicObject taxInfos = orgHelperService.findTaxInfos(taxMain, TAX_TYPE);
		if (taxInfos == null) {
			// 该组织下企业所得税的税种卡片不存在
			return DataResultVo.fail(ResManager.loadKDString("该组织纳税主体信息中，企业所得税税种卡片不存在。",
															 "MainReportDeclareHandler_1", "taxc-tcvvt-mservice"));
		}
		String skssqq;
		String skssqz;
		// Falls back to the previous calendar year when either string is null.
		if (startDate == null || endDate == null) {
			// 默认取上一年度作为纳税期间
			skssqq = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1)));
			skssqz = DateUtils.format(DateUtils.getLastDateOfYear(DateUtils.stringToDate(skssqq)));
		} else {
			skssqq = startDate;
			skssqz = endDate;
		}
		// A missing template stops creation before any report lookup.
		DynamicObject template = MainReportUtil.getTemplateType(orgId, skssqq, skssqz);
		if (Objects.isNull(template)) {
			return DataResultVo.fail(ResManager.loadKDString(
																					   "当前所属税期申报表模板尚未维护或该准则适用的财务报表功能尚未上线，敬请期待。",
																					   "MainReportDeclareHandler_2", "taxc-tcvvt-mservice"));
		}
		String templateType = template.getString("type.number");
		// 查询起始日期的申报表是否存在
		DynamicObject dyo = YbnsrService.queryYbnsr(orgId, templateType, skssqq, skssqz, null);
		Boolean exist = false;
		if (!ObjectUtils.isEmpty(dyo)) {
			exist = true;
		} else {
			//判断期限是否存在交集
			String reporttype = getReportType(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
			exist = TcvvtDeclareDataBusinessImpl.queryReportIntersection(orgId, reporttype,
																		 DateUtils.stringToDate(startDate),
																		 DateUtils.stringToDate(endDate));
		}
		if (exist) {
			// 申报表已存在或所属税期存在交集
			return DataResultVo.fail(ResManager.loadKDString("同一税务组织，按月或季申报时，所属税期不能存在交集。",
															 "MainReportDeclareHandler_3", "taxc-tcvvt-mservice"));
		}
		// Null signals that all checks passed.
		return null;
	}

	/**
	 * 封装申报数据
	 */
	private DeclareRequestModel getDeclareRequestModel(String orgId, String actionStatus,
													   DynamicObject dynamicObject, String startdate, String enddate,
													   DynamicObject template) {
		DeclareRequestModel requestModel = new DeclareRequestModel();
		// 如果已经存在申报表则随后的查询和保存操作都使用原始申报表数据,否则使用新生成的单据id
		requestModel.setId(
			dynamicObject != null ? Long.valueOf(dynamicObject.getLong("id")) : MainReportUtil.generateSBBId("tcvat_nsrxx"));
		// A fresh bill number is generated on every call, even when an existing report id is
		// reused.
		String billno = DeclareServiceHelper.generateSBBNo("tcvvt_main_declare_list");
		requestModel.setBillNo(billno);
		requestModel.setOrgId(Long.parseLong(orgId));
		requestModel.setTemplateType(template.getString("type.number"));
		requestModel.setTemplateId(template.getLong("id"));
		requestModel.setSkssqq(startdate);
		requestModel.setSkssqz(enddate);
		requestModel.setOperation(actionStatus);
		// Refresh is true only for an "edit" action on a new report; with an existing report it is
		// false.
		boolean refresh = OperationStatus.EDIT.name().equalsIgnoreCase(actionStatus) && dynamicObject == null;
		requestModel.setRefresh(refresh);
		if (dynamicObject != null && "2".equalsIgnoreCase(dynamicObject.getString("datatype"))) {
			// 导入入库数据,保存时不需要更新自定义算法单元格
			requestModel.setRefresh(false);
		}
		StringBuilder name = new StringBuilder();
		// The template row is looked up by number to read its content_tag JSON.
		DynamicObject templateObject = QueryServiceHelper.queryOne("bdtaxr_template_main",
																   "id,startdate,enddate,number,type,content_tag",
																   new QFilter[] { new QFilter(NUMBER, QCP.equals,
																							   template.getString(
																									   NUMBER)) });
		String jsonString = templateObject.getString("content_tag");
		// 获取模板内容json的Map形式,其中sheet--> { cell key--> cell }
		LinkedHashMap<String, LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);
		// The LinkedHashMap keeps the template's sheet order. Names are joined with a trailing
		// comma; for example, sheets A and B give "A,B,".
		for (Map.Entry<String, LinkedHashMap> entry : jsonMap.entrySet()) {
			String tableName = entry.getKey();
			name.append(tableName).append(",");
		}
		requestModel.setSheetName(name.toString());
		return requestModel;
	}

	/*
	 * 计算自定义并保存申报表
	 * */
	public Map<String, String> createNsrxxCalcAndSave(DeclareRequestModel declareModel) {
		// The handler is chosen by template id. query computes the cell data, and save receives
		// that same map in both data arguments; the computed map is returned.
		QueryOrSaveDeclareHandler handler = QueryOrSaveDeclareServiceFactory.create(declareModel.getTemplateId());
		DeclareResponseModel responseModel = handler.query(declareModel);
		handler.save(declareModel, responseModel.getData(), responseModel.getData(), responseModel.getMetaDataMap());
		return responseModel.getData();
	}

	/**
	 * 填报首页业务信息表保存
	 */
	private void saveBusiness(String orgId, String sksqq, String sksqz, DynamicObject template) {
		// Imported reports keep their existing business record untouched.
		if (MainReportUtil.isImport(orgId, sksqq, sksqz)) {
			return;
		}
		QFilter startFilter = new QFilter("startdate", QCP.equals, DateUtils.stringToDate(sksqq));
		QFilter endFilter = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(sksqz));
		// A blank orgId filters on 0 here.
		QFilter orgqFilter = new QFilter("orgid", QCP.equals,
										 Long.parseLong(StringUtil.isNotBlank(orgId) ? orgId : "0"));
		DynamicObject dynamicObjectNew = BusinessDataServiceHelper.loadSingle("tcvvt_message",
																			  "type,templateid,status,orgid,startdate,enddate,reporttype,accountingstandards,newrule,registeraddress,declaretype,entryentity.selectid",
																			  new QFilter[] { startFilter, endFilter,
																							  orgqFilter });
		// There is one record per org and exact start/end date, updated in place when found.
		if (dynamicObjectNew == null) {
			dynamicObjectNew = BusinessDataServiceHelper.newDynamicObject("tcvvt_message");
		}
		Date startdate = DateUtils.stringToDate(sksqq, "yyyy-MM-dd");
		Date enddate = DateUtils.stringToDate(sksqz, "yyyy-MM-dd");
		dynamicObjectNew.set("status", "2");// 申报数据保存
		// 为表单赋值
		dynamicObjectNew.set("orgid", Long.parseLong(orgId));
		dynamicObjectNew.set("startdate", startdate);
		dynamicObjectNew.set("enddate", enddate);
		// The report type is re-read from the org's settings, not derived from the period.
		String reportType = MainReportUtil.getReportTypeByOrgId(orgId);
		dynamicObjectNew.set(REPORTTYPE, reportType);
		dynamicObjectNew.set("type", ObjectUtils.isNotEmpty(template) ? template.getString(
				"type.number") : "");
		dynamicObjectNew.set("templateid", ObjectUtils.isNotEmpty(template) ? template.getString(
				"id") : "");
		//查询该组织的更新与新增准则，维护到首页业务信息里面
		QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgId));
		DynamicObject dTctb = QueryServiceHelper.queryOne("tctb_tax_main",
														  "accountingstandards,newrule,registeraddress",
														  new QFilter[] { orgFilter });
		// With no tax main row, these fields keep their loaded values, or stay unset on a new
		// record.
		if (dTctb != null) {
			dynamicObjectNew.set("accountingstandards", dTctb.get("accountingstandards"));
			dynamicObjectNew.set("newrule", dTctb.get("newrule"));
			dynamicObjectNew.set("registeraddress", dTctb.get("registeraddress"));
		}
		DynamicObjectCollection entryentityAdd = dynamicObjectNew.getDynamicObjectCollection(ENTRYENTITY);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvvt_check_report",
																		  "iconsurl,fitid,mainname,introname,id",
																		  new QFilter[] { new QFilter("type", QCP.equals,
																									  template.getString(
																											  "number")) },
																		  "id");
		List<Long> ids = dynamicObjects.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
		// Entries are replaced by the check-report ids in id order only when some exist; otherwise
		// the existing entries stay as they are.
		if (CollectionUtils.isNotEmpty(ids)) {
			entryentityAdd.removeIf(dynamicObject -> true);
			for (Long id : ids) {
				entryentityAdd.addNew().set("selectid", id);
			}
		}
		// Saved through the standard "save" operation; the operation result is not inspected.
		OperationServiceHelper.executeOperate("save", "tcvvt_message", new DynamicObject[] { dynamicObjectNew },
											  OperateOption.create());
	}

	@Override
	public void runTask(kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel engineModel) {

	}

	/**
	 * Classifies a period by its length for the overlap check; anything longer than 366 days, or
	 * matching no limit, gives null.
	 */
	private static String getReportType(Date startDate, Date endDate) {
		int dayDiff = kd.taxc.tcvvt.common.util.DateUtils.getDayDiff(startDate, endDate);
		if (dayDiff > 366) {
			return null;
		}
		// Month is tried first, then season, then year, so a period passing the month check is
		// never classed as seasonal.
		for (String taxLimit : TAX_LIMITS) {
			if (kd.taxc.tcvvt.common.util.DateUtils.validDateRange(taxLimit, startDate, endDate)) {
				return getReportType(taxLimit);
			}
		}
		return null;
	}

	/**
	 * Maps a tax limit to its report type code: "season" to "ajsb", "year" to "ansb", "month" to
	 * "aysb". Any other value gives null.
	 */
	public static String getReportType(String taxLimit) {
		if ("season".equals(taxLimit)) {
			return "ajsb";
		} else if ("year".equals(taxLimit)) {
			return "ansb";
		} else if ("month".equals(taxLimit)) {
			return "aysb";
		}
		return null;
	}
}
