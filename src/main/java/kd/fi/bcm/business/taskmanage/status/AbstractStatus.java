package kd.fi.bcm.business.taskmanage.status;

/** Chooses how a user task step's status is shown and changed. */
public abstract class AbstractStatus {

    /** The status handler for the context's activity and step. */
    public static OperateStatus getInstance(StatusContext ctx) {
        return new OperateStatus(ctx);
    }
}
