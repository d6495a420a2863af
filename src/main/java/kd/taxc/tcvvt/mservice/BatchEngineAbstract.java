/*
 * Runs a batch calculation in a fixed order: the handler's initData builds the shared data, the
 * subclass turns that data into a custom map and then into an EngineModel, and the handler's
 * runTask consumes the model. Every outcome is returned as an EngineResponse serialized to a JSON
 * string.
 */
package kd.taxc.tcvvt.mservice;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcvvt.mservice.pojo.DataResultVo;

public abstract class BatchEngineAbstract {

    /**
     * 生成批量计算规则所需要的公共数据
     */
    public String superGenerate(IBatchHandler iBatchHandler, String orgId, String declareCategory, Date skssqq, Date skssqz){
        DataResultVo initData = iBatchHandler.initData(orgId, skssqq, skssqz);
        // A failed initialization stops here, before either subclass hook or runTask is called,
        // and its message and data are returned as a failed response.
        if(!initData.getSuccess()){
            return SerializationUtils.toJsonString(EngineResponse.fail(initData.getMessage(), initData.getData()));
        }
        Map<String, Object> custom = createCustomMap(orgId, declareCategory, (Map)initData.getData());
        EngineModel engineModel = createEngineModel(orgId, declareCategory, custom);
        iBatchHandler.runTask(engineModel);
        return SerializationUtils.toJsonString(EngineResponse.success("ok",initData.getData()));
    }

    protected abstract Map<String, Object> createCustomMap(String orgId, String declareCategory, Map<String, Object> initData);

    protected abstract EngineModel createEngineModel(String orgId, String declareCategory, Map<String, Object> custom);
}
