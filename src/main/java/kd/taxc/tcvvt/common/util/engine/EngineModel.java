package kd.taxc.tcvvt.common.util.engine;

/**
 * The fetch engine's model of this module: an org and a period (dates as text).
 */
public class EngineModel extends kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel {

    public EngineModel(String orgId, String startDate, String endDate) {
        super(orgId, startDate, endDate);
    }
}
