package kd.fi.bcm.task.common;

import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * Contract for one dispatch type's scheduled work; implementations are created through the
 * supplier registered in IntelligentScheduleConfigHelper.
 */
public interface ISchedulePlanOperator {

    /**
     * do real work
     * <p>
     * The left boolean indicates whether the operation was successful And the right set is the list message
     *
     * @param param input properties of operation
     * @return the result of operation
     */
    Pair<Boolean, Set<String>> doOperation(PlanParam param);

    /**
     * wait task done
     *
     * @param taskId business id of task
     * @return task result
     */
    Pair<Boolean, String> waitComplete(Long taskId);


}
