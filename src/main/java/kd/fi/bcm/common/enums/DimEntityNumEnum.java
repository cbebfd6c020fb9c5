package kd.fi.bcm.common.enums;

/** The system dimensions with the entity that holds their members. */
public enum DimEntityNumEnum {
    ENTITY("Entity", "bcm_entitymembertree", "组织"),
    ACCOUNT("Account", "bcm_accountmembertree", "科目"),
    PERIOD("Period", "bcm_periodmembertree", "期间"),
    YEAR("Year", "bcm_fymembertree", "财年"),
    SCENARIO("Scenario", "bcm_scenemembertree", "情景"),
    CURRENCY("Currency", "bcm_currencymembertree", "币种"),
    PROCESS("Process", "bcm_processmembertree", "过程"),
    AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree", "审计线索"),
    INTERCOMPANY("InternalCompany", "bcm_icmembertree", "往来组织"),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree", "本方组织"),
    CHANGETYPE("ChangeType", "bcm_changetypemembertree", "变动类型"),
    DATASORT("DataSort", "bcm_datasortmembertree", "数据分类"),
    MULTIGAAP("MultiGAAP", "bcm_rulemembertree", "多准则"),
    DATETYPE("DataType", "bcm_userdefinedmembertree", "数据类型"),
    METRIC("Metric", "bcm_userdefinedmembertree", "度量"),
    EXTENDS("Extends", "bcm_structofextend", "拓展维");

    public final String number;
    public final String entityNum;
    public final String name;

    DimEntityNumEnum(String number, String entityNum, String name) {
        this.number = number;
        this.entityNum = entityNum;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getName() {
        return name;
    }

    /** The member entity of the dimension; a dimension that is not a system one keeps its members in the user-defined tree. */
    public static String getEntieyNumByNumber(String number) {
        for (DimEntityNumEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e.entityNum;
            }
        }
        return "bcm_userdefinedmembertree";
    }

    /** The dimension number of the member entity; null for the user-defined tree, which several dimensions share. */
    public static String getNumberByEntieyNum(String entityNum) {
        for (DimEntityNumEnum e : values()) {
            if (e.entityNum.equals(entityNum) && !"bcm_userdefinedmembertree".equals(entityNum)) {
                return e.number;
            }
        }
        return null;
    }

    public static String getNameByNumber(String number) {
        for (DimEntityNumEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e.name;
            }
        }
        return null;
    }

    /** The dimension number written with its own case, found from any case of it; the given text when none matches. */
    public static String getNumberByLowercaseNumber(String number) {
        for (DimEntityNumEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e.number;
            }
        }
        return number;
    }
}
