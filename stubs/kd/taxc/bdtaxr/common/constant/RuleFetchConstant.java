// Stand-in for the tax base module's RuleFetchConstant (the id is this stand-in's own).
package kd.taxc.bdtaxr.common.constant;

public class RuleFetchConstant {

    /** The default tax area group. */
    public static final Long DEFALUT_TAXAREAGROUP = 1L;
}
