// Stand-in for the tax base module's EngineModel: what the fetch engine computes for, an org and a
// period (dates as text), with the declaration type and custom parameters.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.HashMap;
import java.util.Map;

public class EngineModel {

    private final String orgId;

    private final String startDate;

    private final String endDate;

    private String declareType;

    private final Map<String, Object> custom = new HashMap<>();

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
    }

    public Map<String, Object> getCustom() {
        return custom;
    }
}
