// Stand-in for the tax base module's CheckReportEnum: the check reports of the financial statements
// by name and code (this stand-in's own list).
package kd.taxc.bdtaxr.common.taxdeclare.constant;

public enum CheckReportEnum {
    ZCFZB("zcfzb", "资产负债表"),
    LRB("lrb", "利润表"),
    XJLLB("xjllb", "现金流量表"),
    SYZQYBDB("syzqybdb", "所有者权益变动表");

    private final String code;

    private final String name;

    CheckReportEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The code of the report of that name, or null for an unknown name. */
    public static String codeOfName(String name) {
        for (CheckReportEnum report : values()) {
            if (report.name.equals(name)) {
                return report.code;
            }
        }
        return null;
    }
}
