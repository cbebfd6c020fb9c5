/*
 * Four derived-rule field types, each with a code, a display name and a comma-separated list of
 * database column type names; searchEnumByDB classifies a column type by that list.
 */
package kd.fi.bcm.common.enums.integration.di;

import java.util.Arrays;
import java.util.Locale;

public enum DiDeriveRuleFieldTypeEnum {
    TEXT("1", "文本", "varchar,nvarchar,char,nchar,text"),
    NUMBERIC("2", "数值", "decimal,numeric,number,float,double"),
    INT("3", "整数", "int,integer,bigint,smallint"),
    DATE("4", "日期", "date,datetime,timestamp");

    public final String code;
    public final String name;
    public final String dbTypes;

    DiDeriveRuleFieldTypeEnum(String code, String name, String dbTypes) {
        this.code = code;
        this.name = name;
        this.dbTypes = dbTypes;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDbTypes() {
        return dbTypes;
    }

    /** The constant whose code is the given one; null when none is. */
    public static DiDeriveRuleFieldTypeEnum getEnumByCode(String code) {
        for (DiDeriveRuleFieldTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** The field type of a database column type. */
    public static DiDeriveRuleFieldTypeEnum searchEnumByDB(String dbType) {
        if (dbType == null) {
            return null;
        }
        // Lower-cases the type, then drops everything from the first parenthesis on, so
        // "VARCHAR(255)" becomes "varchar" and "NUMBER(10,2)" becomes "number"; lengths and scales
        // do not affect matching.
        String t = dbType.toLowerCase(Locale.ENGLISH).replaceAll("\\(.*", "").trim();
        for (DiDeriveRuleFieldTypeEnum e : values()) {
            // The split entries are not trimmed, so list entries must carry no spaces; types
            // missing from every list, such as "varchar2" or "blob", give null.
            if (Arrays.asList(e.dbTypes.split(",")).contains(t)) {
                return e;
            }
        }
        return null;
    }
}
