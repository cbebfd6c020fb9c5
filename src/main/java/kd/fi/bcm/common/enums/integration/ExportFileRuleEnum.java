/*
 * Twenty rule items, each a lower-case string code such as "orgname" or "systemtime" paired with a
 * display name; getNameByCode returns the name for a code.
 */
package kd.fi.bcm.common.enums.integration;

public enum ExportFileRuleEnum {
    ORG_NAME("orgname", "组织名称"),
    ORG_NUMBER("orgnumber", "组织编码"),
    ORG_CODE("orgcode", "组织代码"),
    REPORT_NAME("reportname", "报表名称"),
    REPORT_NUMBER("reportnumber", "报表编码"),
    REPORTDATATYPE("reportdatatype", "报表数据类型"),
    ENTERPRISECODE("enterprisecode", "企业代码"),
    REPORTTYPECODE("reporttypecode", "报表类型代码"),
    COMPANY_NAME("companyname", "公司名称"),
    SCHEMENAME("schemename", "方案名称"),
    TXT("txt", "文本"),
    YEAR_NUMBER("yearnumber", "年度编码"),
    YEAR_NAME("yearname", "年度名称"),
    PERIOD_NUMBER("periodnumber", "期间编码"),
    PERIOD_NAME("periodname", "期间名称"),
    CURRENCY_NUMBER("currencynumber", "币种编码"),
    CURRENCY_NAME("currencyname", "币种名称"),
    ORG_SIMPLENAME("orgsimplename", "组织简称"),
    TEMPCATALOG("tempcatalog", "模板分类"),
    SYSTEM_TIME("systemtime", "系统时间");

    /**
     * All twenty codes are distinct and lower-case, so a code identifies at most one constant.
     */
    public final String code;
    public final String name;

    ExportFileRuleEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The constant whose code is the given one, its name; null when none is. */
    public static String getNameByCode(String code) {
        for (ExportFileRuleEnum e : values()) {
            // Exact match only: "orgname" gives ORG_NAME's name, while "OrgName" or null gives
            // null.
            if (e.code.equals(code)) {
                return e.name;
            }
        }
        return null;
    }
}
