// Stand-in for the tax base module's TaxableListEnum: the taxable-list kinds of the financial
// reports, yearly and not yearly (the ids here are this stand-in's own).
package kd.taxc.bdtaxr.common.enums;

public enum TaxableListEnum {
    CWBB_ND(10L, "cwbbnd", "cwbb"),
    CWBB_FND(10L, "cwbbfnd", "cwbb");

    private final Long baseTaxId;

    private final String sbbCategory;

    private final String dgCategory;

    TaxableListEnum(Long baseTaxId, String sbbCategory, String dgCategory) {
        this.baseTaxId = baseTaxId;
        this.sbbCategory = sbbCategory;
        this.dgCategory = dgCategory;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }

    public String getSbbCategory() {
        return sbbCategory;
    }

    public String getDgCategory() {
        return dgCategory;
    }
}
