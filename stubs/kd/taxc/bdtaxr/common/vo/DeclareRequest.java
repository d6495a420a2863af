// Stand-in for the tax base module's DeclareRequest: a request to generate a declaration, read from
// JSON {"orgId","category","startDate","endDate"}.
package kd.taxc.bdtaxr.common.vo;

import java.util.Date;

public class DeclareRequest {

    private String orgId;

    private String category;

    private Date startDate;

    private Date endDate;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
