/*
 * Codes for the data unit of an import, looked up by integer or text index, with DEFUALT as the
 * fallback.
 */
package kd.fi.bcm.common.enums;

public enum ImportDataUnitEnum {
    DEFUALT(0, "DEFUALT"),
    UNIT(1, "UNIT");

    public final int index;
    public final String value;

    ImportDataUnitEnum(int index, String value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }

    /** The data unit of the index; an unknown index gives the default unit. */
    public static ImportDataUnitEnum getValueByIndex(int index) {
        for (ImportDataUnitEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return DEFUALT;
    }

    public static ImportDataUnitEnum getValueByIndex(String index) {
        // Null or blank text gives DEFUALT without parsing. " 1 " is trimmed to 1 and gives UNIT,
        // but non-numeric text such as "a" throws NumberFormatException.
        return index == null || index.trim().isEmpty() ? DEFUALT : getValueByIndex(Integer.parseInt(index.trim()));
    }
}
