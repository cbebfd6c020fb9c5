package kd.fi.bcm.business.taskmanage.status;

import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Stand-in for the per-activity status handlers: it shows a step by its stored status and lets a
 * step be finished or cancelled without carrying out the business operation tied to the activity
 * (report submit, merge submit or archive); finish and cancel report success (data true).
 */
public class OperateStatus {

    private final StatusContext ctx;

    public OperateStatus(StatusContext ctx) {
        this.ctx = ctx;
    }

    /** The display name of the step's status (READY when it has none). */
    public String show() {
        TaskStatusEnum e = ctx == null || ctx.getActStatus() == null ? null : TaskStatusEnum.getEnumByCode(ctx.getActStatus());
        return (e == null ? TaskStatusEnum.READY : e).getName();
    }

    public ResultBox finish() {
        ResultBox box = ResultBox.of();
        box.setData(Boolean.TRUE);
        return box;
    }

    public ResultBox cancel() {
        ResultBox box = ResultBox.of();
        box.setData(Boolean.TRUE);
        return box;
    }
}
