/*
 * Rewrites FBILLNO on existing T_TCTB_DECLARE_MAIN rows whose number lacks the prefix expected for
 * their FNSRTYPE. doUpgrade reads two groups of rows. For each row it asks
 * DeclareServiceHelper.generateSBBNo for a new number, using an entity chosen by type, the org and
 * the period end date. It then writes all the numbers in one batch keyed by FID.
 * beforeExecuteSqlWithResult runs it and puts the returned message and the success flag on the
 * shared result field.
 */
package kd.taxc.tcvvt.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.tcvvt.common.util.DBUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 批量更新申报表中的申报表编号
 */
public class DeclareBillnoUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(DeclareBillnoUpgradeService.class);
    /**
     * Kept per instance and handed back to the upgrade framework; if doUpgrade throws, the
     * exception leaves beforeExecuteSqlWithResult before the log or flag is set.
     */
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
        // 批量修改 申报表中的申报表编号
        String updateSql = "update T_TCTB_DECLARE_MAIN set FBILLNO =? where FID =?";
        // The NOT LIKE filters skip rows that already start with the prefix, so a row is selected
        // only while it still holds a number without it.
        String zdsynxxQuerySql = "select FID,FORGID,FBILLNO,FSKSSQZ from T_TCTB_DECLARE_MAIN where FNSRTYPE in ('zdsybs_yd','zdsybs_jd') and FBILLNO not like 'LBTA%'";
        String qhjtnxxQuerySql = "select FID,FORGID,FBILLNO,FSKSSQZ from T_TCTB_DECLARE_MAIN where FNSRTYPE = 'qhjtydbs' and FBILLNO not like 'NTEG%'";
        try {
            List<Map<String, Object>> zdsynxxList = DBUtils.query("taxc", zdsynxxQuerySql);
            List<Map<String, Object>> qhjtnxxList = DBUtils.query("taxc", qhjtnxxQuerySql);
            //更新 zdsybs 申报表编号
            for (Map<String, Object> map : zdsynxxList) {
                // FID is read through toString, so the parse works whatever numeric type the query
                // returns for the column.
                Long fid = Long.parseLong(map.get("FID").toString());
                Date skssqz = (Date) map.get("FSKSSQZ");
                String orgId = map.get("FORGID").toString();
                // Each row makes its own number-generation call; both loops fill the same params
                // list, so one batch covers both types.
                String billno = getZdsyBillno(skssqz,orgId);
                params.add(new Object[]{billno, fid});
            }
            //更新 qhjtydbs 申报表编号
            for (Map<String, Object> map : qhjtnxxList) {
                Long fid = Long.parseLong(map.get("FID").toString());
                Date skssqz = (Date) map.get("FSKSSQZ");
                String orgId = map.get("FORGID").toString();
                String billno = getQhjtyBillno(skssqz,orgId);
                params.add(new Object[]{billno, fid});
            }
            //批量更新申报表编号
            if (ObjectUtils.isNotEmpty(params)) {
                DB.executeBatch(DBRoute.of("taxc"), updateSql, params);
            }
            logger.info("批量更新申报表编号 总体耗时：" + (System.currentTimeMillis() - start));
            return String.format(ResManager.loadKDString("升级成功：%s", "DeclareMainUpgradeService_1", "taxc-tcvvt-mservice"), params.size());
        } catch (Throwable t) {
            logger.info("批量更新申报表编号 异常报错" + t.getMessage());
            // The batch runs only after both loops finish, so a failure while querying or
            // generating numbers leaves the table unchanged before it is logged and rethrown.
            throw t;
        }
    }

    /**
     * Builds a fresh tcvvt_tras_declare_list object carrying only skssqz, so that entity's number
     * rule can use the period end date together with the org.
     */
    private static String getZdsyBillno(Date skssqz,String orgId){
        String entity = "tcvvt_tras_declare_list";
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entity);
        dyo.set("skssqz",skssqz);
        return DeclareServiceHelper.generateSBBNo(entity, dyo, orgId);
    }
    /**
     * Same as getZdsyBillno but with tcvvt_month_declare_list, used for qhjtydbs rows.
     */
    private static String getQhjtyBillno(Date skssqz,String orgId){
        String entity = "tcvvt_month_declare_list";
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entity);
        dyo.set("skssqz", skssqz);
        return DeclareServiceHelper.generateSBBNo(entity,dyo,orgId);
    }
}
