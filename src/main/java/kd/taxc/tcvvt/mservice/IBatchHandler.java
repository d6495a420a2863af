/*
 * Callback contract for BatchEngineAbstract.superGenerate, which calls initData first and calls
 * runTask only after initData reports success.
 */
package kd.taxc.tcvvt.mservice;

import java.util.Date;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcvvt.mservice.pojo.DataResultVo;

public interface IBatchHandler {
    // 生成所需公共数据
    DataResultVo initData(String orgId, Date skssqq, Date skssqz);

    // 开始处理
    void runTask(EngineModel engineModel);
}
