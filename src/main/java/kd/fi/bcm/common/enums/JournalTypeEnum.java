/*
 * Codes for a journal type: normal (0), current period (1) or current year (2), each keyed by a
 * text key.
 */
package kd.fi.bcm.common.enums;

public enum JournalTypeEnum {
    NORMAL("0", "普通"),
    PERIOD("1", "本期"),
    YEAR("2", "本年");

    public final String key;
    public final String name;

    JournalTypeEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
