/*
 * Data types of a metric: number has index "1" and text has "3"; no constant uses "2".
 */
package kd.fi.bcm.common.enums;

public enum MetricDatatypeEnum {
    NUMBER("1", "数值"),
    TEXT("3", "文本");

    public final String index;
    public final String name;

    MetricDatatypeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
