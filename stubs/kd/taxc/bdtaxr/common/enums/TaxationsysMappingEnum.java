// Stand-in for the tax base module's TaxationsysMappingEnum: the taxation systems (only China here;
// the id is this stand-in's own).
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {
    CHN(1L);

    private final Long id;

    TaxationsysMappingEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
