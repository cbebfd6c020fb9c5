/*
 * Default methods shared by the task-record creation plugins for keeping state in an IPageCache.
 * The tab manager and the task template model are stored serialized under fixed keys, and the
 * current activity id is stored as a plain string. getTaskActivityTabInfo joins these: it reads
 * the current activity id, loads the manager and finds the tab keyed by that id, falling back to
 * an empty tab whenever a step finds nothing. modifyComboByCycle relabels the first option of the
 * viewcombo control to match the cycle-table mode.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BCMBaseFunction;

public interface TaskRecordCreateBase extends BCMBaseFunction {
    static final String CACHE_TASK_TPL_MODEL = "CACHE_TASK_TPL_MODEL";
    static final String CACHE_TASK_ACTIVITY_MANAGER = "taskActivityTabManager";
    static final String CUR_ACTIVITY_ID = "CUR_ACTIVITY_ID";

    /**
     * A missing or empty entry yields a new empty manager, so callers never get null. Each call
     * deserializes a fresh copy, so edits are lost unless passed to cacheTaskActivityTabManager.
     */
    default TaskActivityTabManager getTaskActivityTabManagerFromCache(IPageCache pageCache) {
        String serial = pageCache.get(CACHE_TASK_ACTIVITY_MANAGER);
        if (!StringUtils.isEmpty(serial)) {
            return (TaskActivityTabManager) ObjectSerialUtil.deSerializedBytes(serial);
        } else {
            return new TaskActivityTabManager();
        }
    }

    /**
     * A null manager is ignored and the cached value stays as it was.
     */
    default void cacheTaskActivityTabManager(IPageCache pageCache, TaskActivityTabManager taskActivityTabManager) {
        if(taskActivityTabManager != null){
            pageCache.put(CACHE_TASK_ACTIVITY_MANAGER, toByteSerialized(taskActivityTabManager));
        }
    }

    /**
     * Tab keys are activity id strings: with CUR_ACTIVITY_ID "123" the tab keyed "123" is
     * returned. The tab comes from a freshly deserialized manager, so changing it does not change
     * the cache.
     */
    default TaskActivityTabInfo getTaskActivityTabInfo(IPageCache pageCache){
        String activityIdStr = getCurrentActivityId(pageCache);
        if (StringUtils.isEmpty(activityIdStr)) {
            return new TaskActivityTabInfo();
        }
        TaskActivityTabManager manager = getTaskActivityTabManagerFromCache(pageCache);
        TaskActivityTabInfo info = manager.searchTab(activityIdStr);
        if (null == info) {
            info = new TaskActivityTabInfo();
        }
        return info;
    }

    default void setCurrentActivityId(IPageCache pageCache, String activityId){
        pageCache.put(CUR_ACTIVITY_ID, activityId);
    }

    default String getCurrentActivityId(IPageCache pageCache){
        return pageCache.get(CUR_ACTIVITY_ID);
    }

    /**
     * Without a cached model a new empty TaskTemplateModel is returned.
     */
    public default TaskTemplateModel getTaskTemplateModelFromCache(IPageCache pageCache) {
        String modelSerial = pageCache.get(CACHE_TASK_TPL_MODEL);
        if( !StringUtils.isEmpty(modelSerial)) {
            return (TaskTemplateModel) ObjectSerialUtil.deSerializedBytes(modelSerial);
        }else {
            return new TaskTemplateModel();
        }
    }

    /**
     * The first option reads "by template" in template mode and "by cycle table" otherwise.
     */
    public default void modifyComboByCycle(boolean isCycletable) {
        ComboEdit viewCombo = (ComboEdit) getPlugin().getControl("viewcombo");
        String itemName = "";
        if (!isCycletable) {
            itemName = ResManager.loadKDString("按模板展示", "TaskRecordCreateBase_1", "fi-bcm-formplugin");
        }else{
            itemName =ResManager.loadKDString("按套表展示", "TaskRecordCreateBase_2", "fi-bcm-formplugin");
        }
        // The combo items are rebuilt as new ComboItem copies, only the first caption is changed,
        // and the copied list is set on the control. An empty item list throws
        // IndexOutOfBoundsException at the get(0) call.
        List<ComboItem> items = (List) ((ComboProp) viewCombo.getProperty()).getComboItems().stream()
                .map(item -> new ComboItem(item.getName(), item.getValue(), item.getImageKey()))
                .collect(Collectors.toList());
        items.get(0).setCaption(new LocaleString(itemName));
        viewCombo.setComboItems(items);
    }
}
