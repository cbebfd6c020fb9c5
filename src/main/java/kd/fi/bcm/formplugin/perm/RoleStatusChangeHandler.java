/*
 * Writes one function-permission log for each enabled or disabled role, looking up each role's
 * number and name and inserting the logs in a single batch. An empty id set, or no matching roles,
 * writes nothing. A failed insert is logged rather than thrown.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.common.enums.log.FunctionPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class RoleStatusChangeHandler {

    /**
     * Fixed model id passed for every role status log.
     */
    private static Long RoleModelId = 17299999999L;
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RoleOrgUserPlugin.class);

    public static void logHandler(Set<Object> roleIds,boolean isEnable,String appId) {
        if (CollectionUtils.isEmpty(roleIds)) {
            return;
        }
        //查询角色的编码和名称
        DynamicObjectCollection roles = QueryServiceHelper.query("perm_role", "number,name",
                new QFilter[]{new QFilter("id","in",roleIds)});
        if (CollectionUtils.isEmpty(roles)) {
            return;
        }
        List<DynamicObject> logs = Lists.newArrayListWithCapacity(roles.size());
        // One operation text, chosen from isEnable, applies to the whole batch.
        String operateName = isEnable ?
                FunctionPermLogMultiLangEnum.ROLE_ENABLE.getOperateName() : FunctionPermLogMultiLangEnum.ROLE_DISABLE.getOperateName();

        for (DynamicObject dy : roles) {
            DynamicObject log = FunctionPermLogHelper.newRolePermLog(RoleModelId, dy.getString("number"),
                    dy.getString("name"), operateName, appId);
            logs.add(log);
        }
        try {
            FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
        } catch (KDException e) {
            log.error(e);
        }
    }
}
