/*
 * Fills the template type, template id and registered address on T_TCVVT_MESSAGE rows from the
 * FR0001–FR0004 declare records with the same org and period. doUpgrade loads those records and
 * maps each org to its FREGISTERADDRESS from T_TCTB_TAX_MAIN. It then picks a template per record:
 * the record's own, or a fixed FR0002 template when an FR0002 period has several message rows and
 * the address's top-level division matches. queryBdAdmindivision climbs T_BD_ADMINDIVISION to find
 * that division. All writes are collected and run as two batch updates at the end.
 */
package kd.taxc.tcvvt.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tcvvt.common.util.DBUtils;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 批量更新消息表中的模板类型及注册地址
 */
public class DeclareMainUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(DeclareMainUpgradeService.class);
    UpgradeResult result = new UpgradeResult();
    boolean success = true;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        result.setLog(doUpgrade());
        result.setSuccess(success);
        return result;
    }

    public static String doUpgrade() {
        long start = System.currentTimeMillis();
        List<Object[]> params = new ArrayList<>(512);
        List<Object[]> registParams = new ArrayList<>(512);
        // Both updates match on org and exact start and end dates and only touch columns still
        // holding a single space, so rows already filled stay unchanged on a rerun.
        String updateSql = "update T_TCVVT_MESSAGE set FNSRTYPE =? , FTEMPLATEID =? where FORGID =? and FSTARTDATE =? and FENDDATE =? and FNSRTYPE =' ' and FTEMPLATEID =' '";
        String regUpdateSql = "update T_TCVVT_MESSAGE set FREGISTERADDRESS = ? where FORGID =? and FSTARTDATE =? and FENDDATE =? and FREGISTERADDRESS=' '";
        String nxxQuerySql = "select FORGID,FTEMPLATEID,FNSRTYPE,FSKSSQQ,FSKSSQZ from T_TCTB_DECLARE_MAIN where FNSRTYPE in ('FR0001','FR0002','FR0003','FR0004')";
        String messageQuerySql = "select FID,FORGID,FSTARTDATE,FENDDATE,FTEMPLATEID,FNSRTYPE from T_TCVVT_MESSAGE where FORGID =? and FSTARTDATE =? and FENDDATE =?";
        // Left open; SqlBuilder appends the FORGID IN clause from the declare records' org ids.
        String mainQuerySql = "select FREGISTERADDRESS,FORGID from T_TCTB_TAX_MAIN WHERE ";
        DataSet data = null;
        try {
            List<Map<String, Object>> nxxList = DBUtils.query("taxc", nxxQuerySql);
            List<Object> orgidList = nxxList.stream().map(x -> x.get("FORGID")).collect(Collectors.toList());
            // With no FR declare records there is nothing to match, so the method returns before
            // the tax main query.
            if (CollectionUtils.isEmpty(orgidList)) {
                return ResManager.loadKDString("升级成功：未查询到对应数据。", "DeclareMainUpgradeService_2", "taxc-tcvvt-mservice");
            }
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(mainQuerySql);
            sqlBuilder.appendIn("FORGID", orgidList);
            data = DB.queryDataSet("DeclareMainUpgradeService",DBRoute.of("taxc"), sqlBuilder);
            // Maps org id to registered address; if an org has several tax main rows, the last one
            // read wins.
            Map<Long, String> map = new HashMap<>(nxxList.size());
            while (data.hasNext()) {
                Row row = data.next();
                Long id = row.getLong("FORGID");
                String address = row.getString("FREGISTERADDRESS");
                map.put(id, address);
            }
            for (Map<String, Object> nxx : nxxList) {
                String templateType = (String) nxx.get("FNSRTYPE");
                String templateId = (String) nxx.get("FTEMPLATEID");
                Long orgid = (Long) nxx.get("FORGID");
                Date skssqq = (Date) nxx.get("FSKSSQQ");
                Date skssqz = (Date) nxx.get("FSKSSQZ");
                // This is null when the org has no tax main row; a blank address is not written.
                String registeraddress = map.get(orgid);
                // Records other than FR0002 keep their own template; their address is queued only
                // when it is non-blank.
                if (!"FR0002".equals(templateType)) {
                    if (StringUtils.isNotBlank(registeraddress)) {
                        registParams.add(new Object[]{registeraddress, orgid, skssqq, skssqz});
                    }
                    //保持原模板
                    params.add(new Object[]{templateType, templateId, orgid, skssqq, skssqz});
                    continue;
                }
                // FR0002 时查询对应期间的消息记录
                List<Map<String, Object>> messageList = DBUtils.query("taxc", messageQuerySql, new Object[]{orgid, skssqq, skssqz});
                if (Objects.nonNull(messageList) && messageList.size() == 1) {
                    //保持原模板
                    if (StringUtils.isNotBlank(registeraddress)) {
                        registParams.add(new Object[]{registeraddress, orgid, skssqq, skssqz});
                    }
                    params.add(new Object[]{templateType, templateId, orgid, skssqq, skssqz});
                    continue;
                }
                // 存在多条消息记录时
                if (Objects.nonNull(messageList) && messageList.size() > 1) {
                    // 补写消息注册地址字段
                    if (StringUtils.isNotBlank(registeraddress)) {
                        registParams.add(new Object[]{registeraddress, orgid, skssqq, skssqz});
                        // 获取注册地址所在省级行政区划
                        Map<String, Object> admindivisionMap = queryBdAdmindivision(Long.parseLong(registeraddress));
                        // If no division is found, only the address is queued and the record adds
                        // no template update.
                        if (!CollectionUtils.isEmpty(admindivisionMap)) {
                            Long id = (Long) admindivisionMap.get("FID");
                            String fullname = (String) admindivisionMap.get("FFULLNAME");
                            String province = ResManager.loadKDString("山西省", "DeclareMainUpgradeService_0", "taxc-tcvvt-mservice");
                            // 指定省份使用固定模板，其余保持原模板
                            if (2694L == id || fullname.contains(province)) {
                                params.add(new Object[]{"FR0002", "1493333248951347200", orgid, skssqq, skssqz});
                            } else {
                                params.add(new Object[]{templateType, templateId, orgid, skssqq, skssqz});
                            }
                        }
                        // Skips the fallback below, so a record with an address never adds a
                        // second template entry.
                        continue;
                    }
                    // 保持不变，不写注册地址字段
                    params.add(new Object[]{templateType, templateId, orgid, skssqq, skssqz});
                }
            }
            logger.info("批量更新财务报表报告模板类型 开始执行");
            //批量更新
            if (ObjectUtils.isNotEmpty(params)) {
                // The two statements write different columns and filter on their own blanks, so
                // running templates before addresses does not change the outcome.
                DB.executeBatch(DBRoute.of("taxc"), updateSql, params);
            }
            //批量更新
            if (ObjectUtils.isNotEmpty(registParams)) {
                DB.executeBatch(DBRoute.of("taxc"), regUpdateSql, registParams);
            }
            logger.info("批量更新财务报表报告模板类型 总体耗时：" + (System.currentTimeMillis() - start));
            // The count is the number of queued template updates, not the number of rows the
            // database changed.
            return String.format(ResManager.loadKDString("升级成功：%s", "DeclareMainUpgradeService_1", "taxc-tcvvt-mservice"), params.size());
        } catch (Throwable t) {
            logger.info("批量更新财务报表报告模板类型 异常报错" + t.getMessage());
            throw t;
        } finally {
            // Null on the early return, since the DataSet is opened only after it; otherwise it is
            // closed whether the method returns or throws.
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * 通过id获取所属顶级行政区划信息
     */
    private static Map<String, Object> queryBdAdmindivision(Long registeraddress) {
        if (Objects.isNull(registeraddress)) {
            return new HashMap<>(8);
        }
        // 查询注册地址行政区划信息
        String sysQuery = "select FID ,FPARENTID,FLEVEL,FFULLNAME from T_BD_ADMINDIVISION where FID=?";
        List<Map<String, Object>> sysList = DBUtils.query("sys", sysQuery, new Object[]{registeraddress});
        if (EmptyCheckUtils.isEmpty(sysList)) {
            return new HashMap<>(8);
        }
        Long parentId = (Long) sysList.get(0).get("FPARENTID");
        // 找不到父类 直接返回
        if (parentId == null) {
            return new HashMap<>(8);
        }
        // 递归找到此ID的父类不为零 返回第一个父类为零的
        if (parentId != 0L) {
            Map<String, Object> map = queryBdAdmindivision(parentId);
            if (EmptyCheckUtils.isNotEmpty(map) && (Long) map.get("FPARENTID") == 0L) {
                return map;
            }
        }
        return sysList.get(0);
    }

}
