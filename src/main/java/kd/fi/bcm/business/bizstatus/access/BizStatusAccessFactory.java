package kd.fi.bcm.business.bizstatus.access;

public class BizStatusAccessFactory {

    public enum StatusCodeEnum {
        NoPermControl, PeriodManageControl, AdjustPeriodControl, ValidCrossControl, MemberSelfControl, ValidCalAccControl, InnerLogicGenerate, PCControl, InputMemberControl, RedirectMemberAccess, OnlyReadTemplate, DataFlowControl, ReportStatusControl, RootEntity, BLFYControl, InitPeriodControl, PermissionControl, AdjustMemberSelfControl, LockInTemplateStyle, ExtBizControl, ValidEntityControl;

        private Integer code;

        public Integer getCode() {
            return code;
        }
    }
}
