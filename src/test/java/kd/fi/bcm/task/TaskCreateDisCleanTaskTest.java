/*
 * Inserts four rows of t_bcm_taskcreate_dis with their creation times set back by chosen ages,
 * runs TaskCreateDisCleanTask once with the current request context and an empty parameter map,
 * then counts the rows left in the id range 7701 to 7799 and deletes them.
 */
package kd.fi.bcm.task;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.HashMap;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;

public class TaskCreateDisCleanTaskTest {

    /**
     * One hour in milliseconds (3,600,000), the unit of System.currentTimeMillis.
     */
    private static final long HOUR = 3600L * 1000;

    /**
     * fcreatetime is now minus ageMillis, so the row looks that old when the task runs.
     */
    private static void row(long id, long ageMillis) {
        DB.update(BCMConstant.DBROUTE, "insert into t_bcm_taskcreate_dis (fid, fcreatetime) values (?, ?)",
                new Object[]{id, new Timestamp(System.currentTimeMillis() - ageMillis)});
    }

    private static int count() {
        return DB.query(BCMConstant.DBROUTE, "select count(*) from t_bcm_taskcreate_dis where fid between ? and ?",
                new Object[]{7701L, 7799L}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    // ---- rows created more than a day ago are removed, newer ones stay

    @Test
    public void onlyRowsOlderThanADayAreDeleted() {
        // Ages of 49 and 25 hours are past the one-day cut and 23 hours and 1 hour are inside it,
        // so two rows should remain.
        row(7701L, 49 * HOUR);
        row(7702L, 25 * HOUR);
        row(7703L, 23 * HOUR);
        row(7704L, HOUR);
        new TaskCreateDisCleanTask().execute(RequestContext.get(), new HashMap<String, Object>());
        assertEquals(2, count());
        DB.update(BCMConstant.DBROUTE, "delete from t_bcm_taskcreate_dis where fid between ? and ?", new Object[]{7701L, 7799L});
    }
}
