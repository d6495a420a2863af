package kd.taxc.tcvvt.common.util.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.FetchEngine;
import kd.taxc.tcvvt.common.util.engine.EngineModel;

public class TcvvtEngineUtils {

    /**
     * Hands each model to the fetch engine and returns all the rows it fetched (formulakey,
     * fetchamount).
     */
    public static List<DynamicObject> execute(RequestContext requestContext, List<EngineModel> engineModels) {
        List<DynamicObject> rows = new ArrayList<>();
        for (EngineModel engineModel : engineModels) {
            rows.addAll(FetchEngine.execute(engineModel));
        }
        return rows;
    }
}
