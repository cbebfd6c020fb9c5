package kd.fi.bcm.common.enums;

/** The system dimensions of a model: number, short number (used in member paths such as "E.1001"), name. */
public enum DimTypesEnum {
    ENTITY("Entity", "E", "组织"),
    ACCOUNT("Account", "A", "科目"),
    PERIOD("Period", "P", "期间"),
    YEAR("Year", "Y", "财年"),
    SCENARIO("Scenario", "S", "情景"),
    CURRENCY("Currency", "C", "币种"),
    PROCESS("Process", "BP", "过程"),
    AUDITTRIAL("AuditTrail", "AT", "审计线索"),
    INTERCOMPANY("InternalCompany", "IC", "往来组织"),
    MYCOMPANY("MyCompany", "MC", "本方组织"),
    CHANGETYPE("ChangeType", "CT", "变动类型"),
    MULTIGAAP("MultiGAAP", "MG", "多准则"),
    DATASORT("DataSort", "DS", "数据分类"),
    DATATYPE("DataType", "DT", "数据类型"),
    VERSION("Version", "V", "版本"),
    METRIC("Metric", "M", "度量");

    public final String number;
    public final String shortNumber;
    public final String name;

    DimTypesEnum(String number, String shortNumber, String name) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getName() {
        return name;
    }

    /** The constant whose number is the given one in any case ("account", as the import plug-ins name the fields); null when none is. */
    public static DimTypesEnum getDimTypesEnumByNumber(String number) {
        for (DimTypesEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose number is the given one, its shortNumber; null when none is. */
    public static String getShortNumberByNumber(String number) {
        for (DimTypesEnum e : values()) {
            if (e.number.equals(number)) {
                return e.shortNumber;
            }
        }
        return null;
    }

    /** True when the number is one of the system dimensions. */
    public static boolean include(String number) {
        return getDimTypesEnumByNumber(number) != null;
    }

    /** The dimension number of a system dimension's short number; any other short number is returned as given. */
    public static String getDimNumber(String shortNumber, long modelId) {
        for (DimTypesEnum e : values()) {
            if (e.shortNumber.equals(shortNumber)) {
                return e.number;
            }
        }
        return shortNumber;
    }
}
