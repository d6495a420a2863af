/*
 * Reads data of the declaration record found by sbbid. getDeclareCheckReportStatusBySbbid builds a
 * map from check-report code to a flag: each report configured for the record's template number
 * starts false, and reports selected in the entries of the matching preset message are set true.
 * That map is wrapped by ServiceResultUtils. getAttachmentsBySbbid downloads each attachment of
 * the record through the attachment file service and returns the bytes keyed by file name.
 */
package kd.taxc.tcvvt.mservice.declare;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.taxc.bdtaxr.common.taxdeclare.constant.CheckReportEnum;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tcvvt.business.finance.TcvvtDeclareDataBusinessImpl;

import org.apache.commons.lang3.ObjectUtils;

public class TcvvtDeclareDataServiceImpl {
	
	/**
	 * When no preset message matches the record's org, period, type and template id, the wrapped
	 * map is empty.
	 */
	public Map<String, Object> getDeclareCheckReportStatusBySbbid(Long sbbid){
		Map<String, Object> map = new HashMap<>();
		Map<String, String> idToName = new HashMap<>();
		
		//获得orgid skssqq skssqz
		DynamicObject declareObj = TcvvtDeclareDataBusinessImpl.queryDeclareObjBySbbid(sbbid);
		Long orgid = declareObj.getLong("org.id");
		Date skssqq = declareObj.getDate("skssqq");
		Date skssqz = declareObj.getDate("skssqz");
		String nsrtype = declareObj.getString("type");
		String templateid = declareObj.getString("templateid");
		//查询报表预设信息
		DynamicObject messageObj = TcvvtDeclareDataBusinessImpl.queryMessageObjByOrgAndDate(orgid, skssqq, skssqz, nsrtype, templateid);
		//遍历所有的预设数据
			if(!ObjectUtils.isEmpty(messageObj)) {
				//循环设置报表状态
				DynamicObjectCollection entryentity = messageObj.getDynamicObjectCollection("entryentity");
				// The template id is resolved to a template number, and that number selects the
				// configured check reports.
				DynamicObject templateTypeDyo = TcvvtDeclareDataBusinessImpl.queryTemplateNumberByTemplateId(templateid);
				if(!ObjectUtils.isEmpty(templateTypeDyo)) {
					String templateType = templateTypeDyo.getString("number");
					
					if(!ObjectUtils.isEmpty(templateType)) {
						//查询所有报表
						DynamicObjectCollection checkReports = TcvvtDeclareDataBusinessImpl.queryCheckReportByTemplateNumber(templateType);
						if(!checkReports.isEmpty()) {
							for (DynamicObject checkReport : checkReports) {
								String mainname = checkReport.getString("mainname");
								if(!ObjectUtils.isEmpty(mainname)) {
									// Keys are enum codes, not report ids, so two reports with the
									// same mainname share one flag. idToName keeps the report id
									// so that entry selections can be traced back to a mainname.
									map.put(CheckReportEnum.codeOfName(mainname),false);
									String id = checkReport.getString("id");
									if(!ObjectUtils.isEmpty(id)) {
										idToName.put(id, mainname);
									}
								}
							}
						}
					}
				}
				// Each selectid is looked up as a report id in idToName, and only selections that
				// produce a non-empty code are set true. This works only if the reports above were
				// loaded.
				if(!entryentity.isEmpty()) {
					for (DynamicObject dyo : entryentity) {
						String selectId = dyo.getString("selectid");
							if(!ObjectUtils.isEmpty(selectId)) {
								String code = CheckReportEnum.codeOfName(idToName.get(selectId));
								if(!ObjectUtils.isEmpty(code)) {
									map.put(code,true);
								}
							}
					}
				}
			}
		return ServiceResultUtils.returnResultHandler(map);
	}
	
	/**
	 * Entries without base data are skipped, and an attachment whose name repeats an earlier one
	 * replaces it in the map.
	 */
	public static Map<String, Object> getAttachmentsBySbbid(Long sbbid){
		Map<String, Object> resultMap = new HashMap<>();
		//查询附件列表
		DynamicObject dynamicObject = TcvvtDeclareDataBusinessImpl.queryAttachmentIdsBySbbid(sbbid);
		MulBasedataDynamicObjectCollection attachments = (MulBasedataDynamicObjectCollection) dynamicObject.get("attachment");
		if(!ObjectUtils.isEmpty(attachments)) {
			for (DynamicObject attachment : attachments) {
				DynamicObject basedata = attachment.getDynamicObject("fbasedataid");
				if(!ObjectUtils.isEmpty(basedata)) {
					String name = basedata.getString("name");
					String url = basedata.getString("url");
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The whole file is buffered in memory before its bytes are stored.
					FileServiceFactory.getAttachmentFileService().download(url, out, null); 
					byte[] bytes = out.toByteArray();
					resultMap.put(name, bytes);
				}
			}
		}
		return resultMap;
	}
}
