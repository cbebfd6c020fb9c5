package kd.fi.bcm.business.bizstatus.access;

public class BizStatusAccessFactory {

    public enum StatusCodeEnum {
        NoPermControl, PeriodManageControl, AdjustPeriodControl, ValidCrossControl, MemberSelfControl, ValidCalAccControl,
        InnerLogicGenerate, PCControl, InputMemberControl, RedirectMemberAccess, OnlyReadTemplate, DataFlowControl,
        ReportStatusControl, RootEntity, BLFYControl, InitPeriodControl, PermissionControl, AdjustMemberSelfControl,
        LockInTemplateStyle, ExtBizControl, ValidEntityControl;

        /** The code a status check result carries: the position of the constant, from 1. */
        public Integer getCode() {
            return ordinal() + 1;
        }

        public static StatusCodeEnum getByCode(Integer code) {
            for (StatusCodeEnum e : values()) {
                if (e.getCode().equals(code)) {
                    return e;
                }
            }
            return null;
        }
    }
}
