/*
 * Scheduled task that deletes rows of the task-creation table whose creation time is more than one
 * day old.
 */
package kd.fi.bcm.task;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.BCMConstant;

public class TaskCreateDisCleanTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// The cutoff is 24 hours before now in the system default time zone; a run at 10:00
		// removes rows created before 10:00 the day before.
		LocalDateTime localDateTime = LocalDateTime.now().minusDays(1);
		Date date=Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());

		//删除一天前创建的记录
		DB.execute(BCMConstant.DBROUTE,"DELETE FROM t_bcm_taskcreate_dis WHERE fcreatetime < ?",new Object[]{date});
	}
}
