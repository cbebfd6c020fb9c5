/*
 * Catalogue of the seventeen system dimensions, each with a number, a short number, a lower-case
 * sign, a member tree entity name held twice (memberTreemodel and memberTreefrom), a display order
 * desq and a table name. Each static finder scans values() in declaration order and returns the
 * first match or null, so nothing is cached. In every constant memberTreemodel and memberTreefrom
 * are equal, so lookups by either field give the same answers.
 */
package kd.fi.bcm.common.enums.dimension;

/** The system dimensions: number, short number, sign (lower-case key), member entity, the property that holds a member, display order. */
public enum SysDimensionEnum {
    Entity("Entity", "E", "entity", "bcm_entitymembertree", "bcm_entitymembertree", 1, "t_bcm_entitymembertree"),
    Account("Account", "A", "account", "bcm_accountmembertree", "bcm_accountmembertree", 2, "t_bcm_accountmembertree"),
    Period("Period", "P", "period", "bcm_periodmembertree", "bcm_periodmembertree", 3, "t_bcm_periodmembertree"),
    Year("Year", "Y", "year", "bcm_fymembertree", "bcm_fymembertree", 4, "t_bcm_fymembertree"),
    Scenario("Scenario", "S", "scenario", "bcm_scenemembertree", "bcm_scenemembertree", 5, "t_bcm_scenemembertree"),
    Currency("Currency", "C", "currency", "bcm_currencymembertree", "bcm_currencymembertree", 6, "t_bcm_currencymembertree"),
    Process("Process", "BP", "process", "bcm_processmembertree", "bcm_processmembertree", 7, "t_bcm_processmembertree"),
    AuditTrail("AuditTrail", "AT", "audittrail", "bcm_audittrialmembertree", "bcm_audittrialmembertree", 8, "t_bcm_audittrialmembertree"),
    InternalCompany("InternalCompany", "IC", "internalcompany", "bcm_icmembertree", "bcm_icmembertree", 9, "t_bcm_icmembertree"),
    MyCompany("MyCompany", "MC", "mycompany", "bcm_mycompanymembertree", "bcm_mycompanymembertree", 10, "t_bcm_mycompanymembertree"),
    ChangeType("ChangeType", "CT", "changetype", "bcm_changetypemembertree", "bcm_changetypemembertree", 11, "t_bcm_changetypemembertree"),
    DataSort("DataSort", "DS", "datasort", "bcm_datasortmembertree", "bcm_datasortmembertree", 12, "t_bcm_datasortmembertree"),
    MultiGAAP("MultiGAAP", "MG", "multigaap", "bcm_rulemembertree", "bcm_rulemembertree", 13, "t_bcm_rulemembertree"),
    /**
     * DataType, Project, MultiBook and BusinessPartner share one member tree entity and table, so
     * lookups by tree name cannot tell them apart and return DataType, the first of them.
     */
    DataType("DataType", "DT", "datatype", "bcm_userdefinedmembertree", "bcm_userdefinedmembertree", 14, "t_bcm_userdefinedmembertree"),
    Project("Project", "PJ", "project", "bcm_userdefinedmembertree", "bcm_userdefinedmembertree", 15, "t_bcm_userdefinedmembertree"),
    MultiBook("MultiBook", "MB", "multibook", "bcm_userdefinedmembertree", "bcm_userdefinedmembertree", 16, "t_bcm_userdefinedmembertree"),
    BusinessPartner("BusinessPartner", "BPT", "businesspartner", "bcm_userdefinedmembertree", "bcm_userdefinedmembertree", 17, "t_bcm_userdefinedmembertree");

    public final String number;
    /**
     * One to three capital letters; BP is Process while BPT is BusinessPartner, so short numbers
     * must be matched whole, not by prefix.
     */
    public final String shortnumber;
    /**
     * Equal to number lower-cased in every constant, e.g. "InternalCompany" gives
     * "internalcompany".
     */
    public final String sign;
    public final String memberTreemodel;
    public final String memberTreefrom;
    /**
     * Runs 1 for Entity through 17 for BusinessPartner, the same as declaration order, so values()
     * order and desq order agree.
     */
    public final int desq;
    public final String memberTreetable;

    SysDimensionEnum(String number, String shortnumber, String sign, String memberTreemodel, String memberTreefrom, int desq, String memberTreetable) {
        this.number = number;
        this.shortnumber = shortnumber;
        this.sign = sign;
        this.memberTreemodel = memberTreemodel;
        this.memberTreefrom = memberTreefrom;
        this.desq = desq;
        this.memberTreetable = memberTreetable;
    }

    public String getNumber() {
        return number;
    }

    public String getShortnumber() {
        return shortnumber;
    }

    public String getSign() {
        return sign;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreefrom() {
        return memberTreefrom;
    }

    public int getDesq() {
        return desq;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    /** The constant whose number is the given one; null when none is. */
    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum e : values()) {
            // Exact, case-sensitive match: "entity" finds nothing here, and null gives null; the
            // case-insensitive finder below handles other casings.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose number is the given one; null when none is. */
    public static SysDimensionEnum getEnumByLowerCaseNumber(String number) {
        for (SysDimensionEnum e : values()) {
            // Any letter case matches, so "ENTITY", "entity" and "Entity" all give Entity; null
            // yields null.
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose number is the given one, its memberTreemodel; null when none is. */
    public static String getMemberTreemodelByNumber(String number) {
        for (SysDimensionEnum e : values()) {
            if (e.number.equals(number)) {
                return e.memberTreemodel;
            }
        }
        return null;
    }

    /** The constant whose memberTreefrom is the given one, its number; null when none is. */
    public static String getDimNumberByMemberTreefrom(String memberTreefrom) {
        for (SysDimensionEnum e : values()) {
            // For "bcm_userdefinedmembertree" this returns "DataType", never Project, MultiBook or
            // BusinessPartner, because the first match wins.
            if (e.memberTreefrom.equals(memberTreefrom)) {
                return e.number;
            }
        }
        return null;
    }

    /** The constant whose memberTreemodel is the given one; null when none is. */
    public static SysDimensionEnum getEnumByMemberTreemodel(String memberTreemodel) {
        for (SysDimensionEnum e : values()) {
            // The shared user-defined tree resolves to DataType here too.
            if (e.memberTreemodel.equals(memberTreemodel)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose memberTreefrom is the given one; null when none is. */
    public static SysDimensionEnum getEnumByTreeNumber(String memberTreefrom) {
        for (SysDimensionEnum e : values()) {
            // Same search as getDimNumberByMemberTreefrom but returns the constant itself, with
            // the same first-match rule.
            if (e.memberTreefrom.equals(memberTreefrom)) {
                return e;
            }
        }
        return null;
    }
}
