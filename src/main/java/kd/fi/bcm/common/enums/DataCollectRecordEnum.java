/*
 * States of a data collection record, from waiting through queued, running and done to compiling
 * and interrupted. Each holds its digit both as a char and as text, for either kind of comparison.
 */
package kd.fi.bcm.common.enums;

public enum DataCollectRecordEnum {
    /**
     * index and value hold the same digit, for example '3' and "3" for EXECUTED.
     */
    READY('0', "0", "待执行"),
    TOEXCUTE('1', "1", "排队中"),
    EXCUTING('2', "2", "执行中"),
    EXECUTED('3', "3", "已执行"),
    WEAVING('4', "4", "编制中"),
    BREAK('5', "5", "已中断");

    public final char index;
    public final String value;
    public final String name;

    DataCollectRecordEnum(char index, String value, String name) {
        this.index = index;
        this.value = value;
        this.name = name;
    }

    public char getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
