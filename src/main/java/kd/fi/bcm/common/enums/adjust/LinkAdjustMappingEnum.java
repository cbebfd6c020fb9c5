/*
 * Names two business types for linked adjustment mapping (check records and intercompany trade
 * extension data) by key and Chinese display name.
 */
package kd.fi.bcm.common.enums.adjust;

public enum LinkAdjustMappingEnum {
    CHECK_RECORD("checkrecord", "对账记录"),
    INTER_TRADE_EXTDATA("intertradeextdata", "内部交易拓展数据");

    public final String bizType;
    public final String name;

    LinkAdjustMappingEnum(String bizType, String name) {
        this.bizType = bizType;
        this.name = name;
    }

    public String getBizType() {
        return bizType;
    }

    public String getName() {
        return name;
    }
}
