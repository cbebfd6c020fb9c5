/*
 * Eleven dimension types, each identified by a PascalCase string number such as "DataElement" or
 * "RptItem" and carrying a display name; the enum has no lookup, so callers match by number
 * themselves.
 */
package kd.fi.bcm.common.enums.integration;

public enum EASCslDimTypesEnum {
    DATAELEMENT("DataElement", "数据元"),
    ENTITY("Entity", "组织"),
    PERIOD("Period", "期间"),
    YEAR("Year", "年度"),
    REPORTTYPE("ReportType", "报表类型"),
    REPORTPERIOD("ReportPeriod", "报表期间"),
    CURRENCY("Currency", "币种"),
    CUSTOMER("Customer", "客户"),
    SUPPLIER("Supplier", "供应商"),
    RPTORG("RptOrg", "报表组织"),
    RPTITEM("RptItem", "报表项目");

    public final String number;
    public final String name;

    EASCslDimTypesEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
