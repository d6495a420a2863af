// Stand-in for the tax base module's TaxableListDto: one row of a taxable list, kept in field order
// for transformToMap.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class TaxableListDto {

    /** Not paid. */
    public static final String PAYSTATUS_WJK = "wjk";

    /** Not declared. */
    public static final String DECLARESTATUS_WBZ = "wbz";

    /** No draft made. */
    public static final String DRAFTSTATUS_WXBZ = "wxbz";

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Long getOrg() {
        return (Long) values.get("org");
    }

    public void setOrg(Long org) {
        values.put("org", org);
    }

    public Date getSkssqq() {
        return (Date) values.get("skssqq");
    }

    public void setSkssqq(Date skssqq) {
        values.put("skssqq", skssqq);
    }

    public Date getSkssqz() {
        return (Date) values.get("skssqz");
    }

    public void setSkssqz(Date skssqz) {
        values.put("skssqz", skssqz);
    }

    public String getTemplateid() {
        return (String) values.get("templateid");
    }

    public void setTemplateid(String templateid) {
        values.put("templateid", templateid);
    }

    public void setTemplatetype(String templatetype) {
        values.put("templatetype", templatetype);
    }

    public void setTaxcatetory(Long taxcatetory) {
        values.put("taxcatetory", taxcatetory);
    }

    public void setSbbcategory(String sbbcategory) {
        values.put("sbbcategory", sbbcategory);
    }

    public void setDgcategory(String dgcategory) {
        values.put("dgcategory", dgcategory);
    }

    public void setTaxauthority(Long taxauthority) {
        values.put("taxauthority", taxauthority);
    }

    public void setMonth(Date month) {
        values.put("month", month);
    }

    public void setPaystatus(String paystatus) {
        values.put("paystatus", paystatus);
    }

    public void setDeclarestatus(String declarestatus) {
        values.put("declarestatus", declarestatus);
    }

    public void setDraftstatus(String draftstatus) {
        values.put("draftstatus", draftstatus);
    }

    public void setSbbno(String sbbno) {
        values.put("sbbno", sbbno);
    }

    public Map<String, Object> transformToMap() {
        return new LinkedHashMap<>(values);
    }
}
