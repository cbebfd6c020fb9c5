/*
 * Checks that DeletedOutEntityMainCleanTaskPlugin removes rows of the bcm_permtest_main table
 * whose usertype is bos_usergroup and whose user group no longer exists. The table name comes from
 * the mainTableName task parameter. The helpers save user groups and main rows and list the ids
 * that remain. An orphan is a user group object given an id but never saved, so no stored group
 * has that id.
 */
package kd.fi.bcm.task;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DeletedOutEntityMainCleanTaskPluginTest {

    private static final String MAIN = "bcm_permtest_main";

    private static DynamicObject userGroup() {
        DynamicObject g = BusinessDataServiceHelper.newDynamicObject("bos_usergroup");
        g.set("id", EntityStore.genLongId());
        // The number is derived from the generated id, so each saved group gets its own number.
        g.set("number", "G" + g.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{g});
        return g;
    }

    private static long mainRow(String userType, DynamicObject users) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject(MAIN);
        long id = EntityStore.genLongId();
        r.set("id", id);
        r.set("usertype", userType);
        r.set("users", users);
        SaveServiceHelper.save(new DynamicObject[]{r});
        return id;
    }

    private static Set<Long> mainIds() {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject r : QueryServiceHelper.query(MAIN, "id", new QFilter[0])) {
            ids.add(r.getLong("id"));
        }
        return ids;
    }

    // ---- rows of user groups that no longer exist are removed

    @Test
    public void rowsOfDeletedUserGroupsAreRemoved() {
        DynamicObject kept = userGroup();
        DynamicObject gone = BusinessDataServiceHelper.newDynamicObject("bos_usergroup");
        gone.set("id", EntityStore.genLongId());
        long live = mainRow("bos_usergroup", kept);
        long orphan = mainRow("bos_usergroup", gone);
        // This row points at the same unsaved group but has type bos_user. Because it survives,
        // only bos_usergroup rows are checked against user groups.
        long user = mainRow("bos_user", gone);

        Map<String, Object> params = new HashMap<>();
        params.put("mainTableName", MAIN);
        new DeletedOutEntityMainCleanTaskPlugin().execute(RequestContext.get(), params);

        Set<Long> left = mainIds();
        assertEquals(true, left.contains(live));
        assertEquals(false, left.contains(orphan));
        assertEquals(true, left.contains(user));
    }

    // ---- without the table parameter nothing is touched

    @Test
    public void missingTableParameterDeletesNothing() {
        DynamicObject gone = BusinessDataServiceHelper.newDynamicObject("bos_usergroup");
        gone.set("id", EntityStore.genLongId());
        // A saved group exists, so the orphan row stays only because the table name is missing.
        userGroup();
        long orphan = mainRow("bos_usergroup", gone);
        new DeletedOutEntityMainCleanTaskPlugin().execute(RequestContext.get(), new HashMap<String, Object>());
        Map<String, Object> blank = new HashMap<>();
        // A table name of only a space counts as missing, just like an absent key.
        blank.put("mainTableName", " ");
        new DeletedOutEntityMainCleanTaskPlugin().execute(RequestContext.get(), blank);
        assertEquals(true, mainIds().contains(orphan));
    }
}
