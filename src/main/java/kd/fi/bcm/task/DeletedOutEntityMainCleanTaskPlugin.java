/*
 * Scheduled task that deletes rows of a named table that still refer to user groups no longer
 * present in bos_usergroup. The table name comes from the mainTableName task parameter; when it is
 * null or blank, an error is logged and nothing else runs. It loads every existing user group id,
 * then selects rows of user-group type whose users.id lies outside that set and batch-deletes them
 * by id.
 */
package kd.fi.bcm.task;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.BcmDMLServiceHelper;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 定时任务：清理已不存在的用户组遗留在主表中的数据
 */
public class DeletedOutEntityMainCleanTaskPlugin extends AbstractTask {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(Boolean.TRUE, DeletedOutEntityMainCleanTaskPlugin.class);
    protected static final String MAIN_TABLE_NAME = "mainTableName";
    protected static final String ID = "id";
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String outTableName = "bos_usergroup";
        String outTableField = ID;

        Object mainTableName = map.get(MAIN_TABLE_NAME);
        String mainTableField = ID;
        String mainTableOutField = "users." + ID;
        // Only rows whose usertype is the user-group type are candidates; the not-in condition on
        // users.id is added once the existing ids are known.
        QFBuilder mainTableQFB = new QFBuilder("usertype","=", UserTypeEnum.USERGROUP.getName());
        if (Objects.isNull(mainTableName)){
            logTableMissErr();
            return;
        }else {
            String mainTableNameStr = mainTableName.toString();
            if (StringUtils.isBlank(mainTableNameStr)){
                logTableMissErr();
                return;
            }

            // Reads every user group id with no filter, giving the set of groups that still exist.
            Set<Long> uGSIds = QueryServiceHelper.query(outTableName, outTableField, new QFilter[0])
                    .stream()
                    .map(t -> t.getLong(outTableField))
                    .collect(Collectors.toSet());

            // When no user groups exist at all, nothing is deleted: the not-in query is skipped
            // rather than treating every user-group row as orphaned.
            if (CollectionUtils.isNotEmpty(uGSIds)){
                mainTableQFB.and(mainTableOutField, "not in", uGSIds);
                List<Object> dAIds = QueryServiceHelper.query(mainTableNameStr, mainTableField, mainTableQFB.toArray())
                        .stream()
                        .map(t -> t.getLong(mainTableField))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(dAIds)){
                    // Deletion goes through one batch call keyed on the main table's id field.
                    BcmDMLServiceHelper.batchDelete(mainTableNameStr,dAIds,mainTableField);
                }
            }
        }
    }

    private static void logTableMissErr() {
        log.error("Primary key table parameter is missing, clearing failed!");
    }
}
