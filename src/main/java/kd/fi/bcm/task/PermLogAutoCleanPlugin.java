/*
 * Scheduled task that trims the function permission log table to its newest records. It counts the
 * rows, and when the count passes the kept limit it selects the surplus ids by oldest modify time.
 * It deletes them through the entity delete service in batches. A KDException raised while
 * counting or deleting is logged and does not fail the task.
 */
package kd.fi.bcm.task;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.BCMConstant;

public class PermLogAutoCleanPlugin extends AbstractTask {
	private static Log log = LogFactory.getLog(PermLogAutoCleanPlugin.class);
	private static final String BCM_FUNCTIONPERMLOG = "bcm_functionpermlog";
	/**
	 * Number of rows left after cleaning; nothing is deleted until the table holds more than this.
	 */
	private static final Long LEAVE_FUNCTIONPERMLOG_COUNT= 50000l;

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		cleanFunctionPermLog();
	}

	private void cleanFunctionPermLog(){
		try {
			String sql = "select count(fid) as count from t_bcm_functionpermlog";
			Long count = DB.query(BCMConstant.DBROUTE, sql, new ResultSetHandler<Long>(){
				@Override
				public  Long handle(ResultSet rs) throws Exception {
					Long count=0l;
					if(rs.next()) {
						count = rs.getLong("count");
					}
					return count;
				}
			});

			// With 50,300 rows, 300 surplus rows are passed on; at exactly 50,000 nothing happens.
			if (count > LEAVE_FUNCTIONPERMLOG_COUNT) {
				excuteDel(count);
			}
		} catch (KDException e) {
			log.error(e);
		}
	}

	public void excuteDel(Long count) {
		Long deleteCount = count - LEAVE_FUNCTIONPERMLOG_COUNT;
		// Ordering by fmodifytime ascending picks the oldest rows, so the newest 50,000 remain.
		String sql1 = "select top " + deleteCount
				+ " fid from t_bcm_functionpermlog order by fmodifytime asc";
		Set<Long> fids = DB.query(BCMConstant.DBROUTE, sql1, new ResultSetHandler<Set<Long>>() {
			@Override
			public Set<Long> handle(ResultSet rs) throws Exception {
				Set<Long> set=new HashSet<>(16);
				while(rs.next()) {
					set.add(rs.getLong("fid"));
				}
				return set;
			}
		});
		batchDeleteDataPermLog(fids);
	}


	public static void batchDeleteDataPermLog( Set<Long> fids) {
		if (fids.size() > 0) {
			// Ids are deleted in groups of at most 2000 per "in" filter.
			int batchSize = 2000;
			// A set under 2000 is deleted in one call; 4,500 ids instead go out as 2000, 2000 and
			// then 500.
			if (fids.size() < batchSize) {
				DeleteServiceHelper.delete(BCM_FUNCTIONPERMLOG,
						new QFilter[] { new QFilter("id", "in", fids) });
			} else {
				List<Long> batch = new ArrayList<>(batchSize);
				Iterator<Long>  idsTter=  fids.iterator();
				while (idsTter.hasNext()) {
					Long id=idsTter.next();
					batch.add(id);
					if (batch.size() >= batchSize) {
						DeleteServiceHelper.delete(BCM_FUNCTIONPERMLOG,
								new QFilter[] { new QFilter("id", "in", batch) });
						batch.clear();
					}
				}
				// Deletes the last partial batch, which is left when the id count is not a
				// multiple of 2000.
				if (!batch.isEmpty()) {
					DeleteServiceHelper.delete(BCM_FUNCTIONPERMLOG,
							new QFilter[] { new QFilter("id", "in", batch) });
					batch.clear();
				}
			}
		}
	}

}
