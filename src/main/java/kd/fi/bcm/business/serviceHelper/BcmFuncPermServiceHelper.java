package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;

/**
 * The function permissions that the user on a permission page (field "user") is granted directly, model by model, and the log of
 * what a save on that page granted or took away (against the snapshot the page keeps before the save).
 */
public class BcmFuncPermServiceHelper {
    private static final String BEFORESAVE_ORGSPERMITEMS = "beforeSaveUserOrgsPermItems";
    // the platform's direct grants of a user on a model (org; entryentity.entitytype/permitem), which the page's save changes
    private static final String USER_PERM = "perm_userperm";

    private final IFormView view;
    private Map<String,List<String>> afterSaveOrgPermItems;

    public BcmFuncPermServiceHelper(IFormView view) {
        this.view = view;
    }

    /** Model id -> the "form@permission item" the page's user holds on it, as stored now. */
    public Map<String,List<String>> getAfterSaveOrgPermItems() {
        afterSaveOrgPermItems = new HashMap<>(16);
        DynamicObject user = (DynamicObject) view.getModel().getValue(BcmFunPermissionHelper.USERFIELD);
        if (user == null) {
            return afterSaveOrgPermItems;
        }
        for (DynamicObject row : QueryServiceHelper.query(USER_PERM, "org,entryentity.entitytype,entryentity.permitem", new QFilter[] {
                new QFilter(BcmFunPermissionHelper.USERFIELD, "=", user.getLong("id")), new QFilter("dimtype", "=", "DIM_BCM_MODEL")})) {
            afterSaveOrgPermItems.computeIfAbsent(row.getString("org"), model -> new ArrayList<>(8))
                    .add(row.getString("entryentity.entitytype") + "@" + row.getString("entryentity.permitem"));
        }
        return afterSaveOrgPermItems;
    }

    /** Logs each permission item granted or taken away since the snapshot the page took before the save. */
    @SuppressWarnings("unchecked")
    public void writeFunPermLog() {
        DynamicObject user = (DynamicObject) view.getModel().getValue(BcmFunPermissionHelper.USERFIELD);
        if (user == null) {
            return;
        }
        String before = view.getPageCache().get(BEFORESAVE_ORGSPERMITEMS);
        Map<String, List<String>> beforeSave = before == null ? new HashMap<>(0) : SerializationUtils.fromJsonString(before, Map.class);
        Map<String, List<String>> afterSave = getAfterSaveOrgPermItems();
        String appId = view.getFormShowParameter().getAppId();
        String grant = ResManager.loadKDString("直接授权", "BcmFuncPermServiceHelper_0", "fi-bcm-business", new Object[0]);
        String revoke = ResManager.loadKDString("取消直接授权", "BcmFuncPermServiceHelper_1", "fi-bcm-business", new Object[0]);
        List<DynamicObject> logs = new ArrayList<>(16);
        addLogs(logs, afterSave, beforeSave, user, grant, appId);
        addLogs(logs, beforeSave, afterSave, user, revoke, appId);
        FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
        view.getPageCache().put(BEFORESAVE_ORGSPERMITEMS, SerializationUtils.toJsonString(afterSave));
    }

    /** A log row for each item of "items" that "others" lacks on the same model. */
    private static void addLogs(List<DynamicObject> logs, Map<String, List<String>> items, Map<String, List<String>> others,
                                DynamicObject user, String operate, String appId) {
        for (Map.Entry<String, List<String>> modelItems : items.entrySet()) {
            List<String> other = others.getOrDefault(modelItems.getKey(), new ArrayList<>(0));
            for (String item : modelItems.getValue()) {
                if (!other.contains(item)) {
                    String[] formAndItem = item.split("@", 2);
                    logs.add(FunctionPermLogHelper.newFunctionPermLog(Long.parseLong(modelItems.getKey()), user.getString("number"),
                            user.getString("name"), formAndItem[0], formAndItem.length > 1 ? formAndItem[1] : "", "", operate, appId));
                }
            }
        }
    }
}
