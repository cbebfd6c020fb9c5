package kd.fi.bcm.formplugin.excel.dto;

/**
 * Ordinal order matters if values are stored by position; add new constants at the end.
 */
public enum OrgBizChangeEffEnum {
    //生效时间设置下一日期
    NextDay,
    //生效时间设置下一个月
    NextMonth,
    //生效时间设置下一季度
    NextQuarter,
    //生效时间设置下一年
    NextYear,
    //生效时间设当前月
    CurrentMonth;
}
