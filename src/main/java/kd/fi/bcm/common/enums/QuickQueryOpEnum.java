/*
 * Lists the comparison modes of a quick query, by organization, period, year and their
 * combinations, each with a number and a multilingual name.
 */
package kd.fi.bcm.common.enums;

public enum QuickQueryOpEnum {
    ORG("org", new MultiLangEnumBridge("按组织对比", "QuickQueryOpEnum_0", "fi-bcm-common")),
    Period("period", new MultiLangEnumBridge("按期间对比", "QuickQueryOpEnum_1", "fi-bcm-common")),
    Year("year", new MultiLangEnumBridge("按年对比", "QuickQueryOpEnum_2", "fi-bcm-common")),
    ORG_PERIOD("org_period", new MultiLangEnumBridge("按组织和期间对比", "QuickQueryOpEnum_3", "fi-bcm-common")),
    ORG_YEAR("org_year", new MultiLangEnumBridge("按组织和年对比", "QuickQueryOpEnum_4", "fi-bcm-common")),
    YEAR_PERIOD("year_period", new MultiLangEnumBridge("按年和期间对比", "QuickQueryOpEnum_5", "fi-bcm-common")),
    ORG_YEAR_PERIOD("org_year_period", new MultiLangEnumBridge("按组织、年和期间对比", "QuickQueryOpEnum_6", "fi-bcm-common"));

    /**
     * Combination numbers join the single ones with underscores in the order org, year, period,
     * e.g. org_year_period.
     */
    public final String number;
    public final MultiLangEnumBridge opName;

    QuickQueryOpEnum(String number, MultiLangEnumBridge opName) {
        this.number = number;
        this.opName = opName;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getOpName() {
        return opName;
    }

    /** The constant whose number is the given one, its opName; null when none is. */
    public static MultiLangEnumBridge getOpName(String number) {
        for (QuickQueryOpEnum e : values()) {
            // This is an exact, case-sensitive match on number, so "ORG" finds nothing while "org"
            // gives ORG's opName; a null number also gives null.
            if (e.number.equals(number)) {
                return e.opName;
            }
        }
        return null;
    }
}
