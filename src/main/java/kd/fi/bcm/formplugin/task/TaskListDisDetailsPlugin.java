/*
 * Shows which users a task catalog is distributed to. afterCreateNewData binds the catalog, limits
 * the tasklist picker to the passed model and calls createEntryData. createEntryData expands the
 * catalog's bcm_userdistribute entries into individual users and fills one entry row per user with
 * name, phone and email, ordered by name. Users come either directly or through user groups; group
 * members are expanded via UserDistributeServiceHelper, and a user reached more than once is kept
 * once, keyed by user id.
 */
package kd.fi.bcm.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class TaskListDisDetailsPlugin extends AbstractBaseFormPlugin{
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String BOS_USER = "bos_user";

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // catalogid must arrive as a Long and KEY_MODEL_ID as a String, or these casts throw.
        long catalogid=(long)this.getView().getFormShowParameter().getCustomParam("catalogid");
        String modelid=(String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getModel().setValue("tasklist",catalogid);
        BasedataEdit taskList=(BasedataEdit)this.getControl("tasklist");
        taskList.setQFilter(new QFilter("model", "=", modelid));
        createEntryData(catalogid);
    }

    /**
     * Rebuilds the grid from scratch, and the map holds one record per user id. Example: direct
     * users {1,2} and a group holding {2,3} give map {2,3} and leave {1} to query, so the map ends
     * as {1,2,3} and three rows are created.
     */
    private void createEntryData(long catalogid) {
        QFilter filter=new QFilter("taskcatalog",QCP.equals,catalogid);
        DynamicObject entry=BusinessDataServiceHelper.loadSingle("bcm_userdistribute",
                "userdisentry,userdisentry.etype,userdisentry.eusers",
                new QFilter[]{filter});
        // The grid is cleared before the early return, so a catalog with no distribution shows an
        // empty list instead of stale rows.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if(Objects.isNull(entry)||entry.getDynamicObjectCollection("userdisentry").size() < 1) return;
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> userIds = new HashSet<>();
        DynamicObjectCollection dcs = entry.getDynamicObjectCollection("userdisentry");
        for (DynamicObject cc:dcs) {
            // Entries of any other etype are skipped.
            switch (cc.getString("etype")) {
                case BOS_USER:
                    userIds.add(cc.getDynamicObject("eusers").getLong("id"));
                    break;
                case "bos_usergroup":
                    DynamicObject eusers = cc.getDynamicObject("eusers");
                    // A group entry without a group object is skipped.
                    if (Objects.isNull(eusers))
                        break;
                    Object groupId = eusers.getPkValue();
                    DynamicObjectCollection users = UserDistributeServiceHelper.queryAllUsersByGroupId(groupId);
                    users.forEach(p ->map.put(p.getLong("user"),p));
                    break;
            }
        }
        Set<Long> keys = map.keySet();
        // Direct users already covered by a group record are dropped, so only the rest need a
        // bos_user query, and the group record wins for them.
        userIds.removeAll(keys);
        if(userIds.size() > 0) {
            filter = new QFilter("id", "in", userIds.toArray());
            QueryServiceHelper.query(BOS_USER, "id,name,phone,email", new QFilter[]{filter}).forEach(p ->map.put(p.getLong("id"),p));
        }
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, map.size());
        int i=0;
        List<Long> orderIds = new ArrayList<>();
        // This second query over all collected ids, sorted by name, only supplies the display
        // order; the field values still come from the map records.
        filter = new QFilter("id", "in", map.keySet().toArray());
        QueryServiceHelper.query(BOS_USER,"id,name",new QFilter[]{filter}, "name")
            .forEach(p->orderIds.add(p.getLong("id")));
        for (Long ss :orderIds) {
            // Row index i advances only on the last setValue, so all three fields of a user land
            // in the same row.
            this.getModel().setValue("user", map.get(ss).getString("name"),i);//获取每个人的名字
            this.getModel().setValue("phone",map.get(ss).getString("phone"),i);
            this.getModel().setValue("email",map.get(ss).getString("email"),i++);
        }
    }


}
