/*
 * Gathers, in a fixed order, the integer codes of twelve StatusCodeEnum entries from
 * BizStatusAccessFactory into one public static list. The list is filled once, in the static
 * initializer, when the class is first initialized, and afterwards it is read directly through the
 * field.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;

public class ExcelFlowControlTypes {
    public static final List<Integer> types;

    static {
        // A capacity of 10 is only the starting size. The ArrayList grows as needed to hold all
        // twelve codes added below.
        types = new ArrayList<>(10);
        types.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.BLFYControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode());
    }
}
