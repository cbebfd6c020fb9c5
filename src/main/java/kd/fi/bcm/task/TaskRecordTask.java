/*
 * Scheduled task that passes its job parameters to the task schedule helper to run the task record
 * job.
 */
package kd.fi.bcm.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskScheduleHelper;

import org.apache.commons.collections.MapUtils;

public class TaskRecordTask extends AbstractTask {
    private final static Log logger = LogFactory.getLog(TaskRecordTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // An empty or null parameter map is only logged, and the helper is still called with it.
        if (MapUtils.isEmpty(map)) {
            logger.error("job params is null");
        }

        TaskScheduleHelper.taskRecordJobRun(map);
    }
}
