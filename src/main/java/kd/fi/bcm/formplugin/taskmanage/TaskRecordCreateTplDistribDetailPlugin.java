/*
 * Form plugin listing which templates or cycle tables of the current activity tab are excepted for
 * which organizations. It offers two layouts chosen by the view combo: grouped by template in the
 * unsuffixed grid, or grouped by organization in the grid suffixed "1". Tab info and the task
 * template model come from the grandparent view's page cache. The tab's cycle flag picks the
 * template grids with entry_ fields or the cycle grids with entry_cycle_ fields. Exception records
 * can be narrowed by the "ids" parameter, and each record is expanded into the organizations of
 * its range through the task template's dimension. Both grids are filled at once, so changing the
 * combo only swaps which one is visible.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class TaskRecordCreateTplDistribDetailPlugin extends AbstractBaseFormPlugin implements TaskRecordCreateBase {

    private static final String ENTRYENTITY = "entryentity";
    private static final String ENTRY_1 = "1";
    private static final String ENTRYENTITY_CYCLE = "entryentity_cycle";
    private static final String ENTRYENTITY_PRE = "entry_";
    private static final String ENTRYENTITY_CYCLE_PRE = "entry_cycle_";
    protected static final String VIEW_COMBO = "viewcombo";
    private static final String IS_CYCLETABLE = "isCycletable";
    /**
     * Combo value selecting the unsuffixed grid; any other value, null included, selects the grid
     * suffixed "1".
     */
    private static final String VIEW_COMBO_TEMP = "10";
    /**
     * Null until first read or set, and mirrored in the page cache under IS_CYCLETABLE.
     */
    private Boolean isCycletable;


    /**
     * All four grids are hidden first, and refreshEntryGrid then shows one grid of the current
     * mode. modifyComboByCycle and setColumnDimName come after it because they depend on the cycle
     * flag it stores.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化时不可见
        getView().setVisible(false, ENTRYENTITY, ENTRYENTITY + ENTRY_1, ENTRYENTITY_CYCLE, ENTRYENTITY_CYCLE + ENTRY_1);
        refreshEntryGrid();
        modifyComboByCycle(isCycletable());
        setColumnDimName();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case VIEW_COMBO:
                String suffix = getSuffix();
                getView().setVisible(StringUtils.isEmpty(suffix), getEntryKey());
                getView().setVisible(!StringUtils.isEmpty(suffix), getEntryKey() + ENTRY_1);
                break;
            default:
                break;
        }
    }

    private boolean isCycletable() {
        if (null == isCycletable) {
            String seria = getPageCache().get(IS_CYCLETABLE);
            isCycletable = StringUtils.isNotEmpty(seria) ? Boolean.parseBoolean(seria) : false;
        }
        return isCycletable;
    }

    private void setCycletable(boolean isCycletable) {
        this.isCycletable = isCycletable;
        getPageCache().put(IS_CYCLETABLE, String.valueOf(isCycletable));
    }


    private String getEntryKey() {
        return !isCycletable() ? ENTRYENTITY : ENTRYENTITY_CYCLE;
    }

    /**
     * Maps the combo value to a field-key suffix: "10" gives "", and anything else gives "1".
     */
    private String getSuffix() {
        String value = (String) getValue(VIEW_COMBO);
        return VIEW_COMBO_TEMP.equals(value) ? "" : ENTRY_1;
    }

    private String getPrefix() {
        return !isCycletable() ? ENTRYENTITY_PRE : ENTRYENTITY_CYCLE_PRE;
    }

    /**
     * Goes up two views to reach the page cache that holds the tab manager.
     */
    private IPageCache getParentPageCache() {
        return this.getView().getParentView().getParentView().getPageCache();
    }

    /**
     * The "ids" parameter is a JSON list of "templateId_entityId" strings. With ["5_7"], only the
     * record for template 5 and entity 7 is kept, and an empty list keeps every record. The pruned
     * list belongs to a freshly deserialized tab, so the cache is untouched.
     */
    private void refreshEntryGrid() {
        TaskActivityTabInfo info = getTaskActivityTabInfo(getParentPageCache());
        setCycletable(info.isCycleTable());
        List<TaskRecordTplModel> curlist = info.getExceptiontpl();

        List<String> ids = (List<String>) SerializationUtils.fromJsonString((String) getFormCustomParam("ids"), List.class);
        if (CollectionUtils.isNotEmpty(ids)) {
            curlist.removeIf(e -> !ids.contains(e.getTemplate() + "_" + e.getEntity()));
        }
        refreshEntryGrid(curlist);
    }


    /**
     * Clears and re-fills both grids of the current mode; if the task template yields no dimension
     * they stay empty. The first loop adds one base-grid row per distinct template and
     * organization pair, in template order, while collecting organizations per template. The
     * second loop adds one suffixed-grid row per organization for each template whose range covers
     * it, in hash-set order. For example, template 1 with range {A,B} and template 2 with range
     * {B} give base rows (1,A), (1,B), (2,B) and suffixed rows A:1, B:1, B:2.
     */
    private void refreshEntryGrid(List<TaskRecordTplModel> list) {
        getModel().deleteEntryData(getEntryKey());
        getModel().deleteEntryData(getEntryKey() + ENTRY_1);
        String suffix = getSuffix();
        getView().setVisible(StringUtils.isEmpty(suffix), getEntryKey());
        getView().setVisible(!StringUtils.isEmpty(suffix), getEntryKey() + ENTRY_1);
        TaskTemplateModel tplModel = getTaskTemplateModelFromCache(getParentPageCache());
        Dimension dimension = TaskRecordServiceHelper.getDimensionByTaskTemplate(tplModel);
        if (null == dimension) {
            return;
        }
        Map<Long, DynamicObject> templateMap = getTemplateMap(list);
        Long modelId = getModelId();
        // Sorting mutates the caller's list, and it keeps each template's rows together in the
        // base grid.
        list.sort(Comparator.comparingLong(e -> e.getTemplate()));
        Set<Long> allOrgIds = new HashSet<>(16);
        Map<Long, Set<Long>> templateToOrgIds = new HashMap<>(16);
        Set<String> templateAndOrgSet = new HashSet<>(16);
        for (TaskRecordTplModel item : list) {
            Set<Long> orgIds = TaskRecordServiceHelper.getRangeOrgIdsByDisDim(modelId, dimension, item);
            for (Long orgId : orgIds) {
                String uniqueKey = item.getTemplate() + "_" + orgId;
                // Two records for the same template can have overlapping ranges, so each template
                // and organization pair is added only once.
                if (templateAndOrgSet.add(uniqueKey)) {
                    setEntryData(getEntryKey(), "", modelId, orgId, templateMap.get(item.getTemplate()));
                }
            }
            allOrgIds.addAll(orgIds);
            templateToOrgIds.computeIfAbsent(item.getTemplate(), e -> new HashSet<>(16)).addAll(orgIds);
        }
        for (Long orgId : allOrgIds) {
            for (Map.Entry<Long, Set<Long>> e : templateToOrgIds.entrySet()) {
                if (e.getValue().contains(orgId)) {
                    setEntryData(getEntryKey() + ENTRY_1, ENTRY_1, modelId, orgId, templateMap.get(e.getKey()));
                }
            }
        }
    }


    /**
     * Routes to the template or cycle-table row writer according to the cycle flag.
     */
    private void setEntryData(String entryKey, String suffix, Long modelId, Long orgId, DynamicObject dyn) {
        if (!isCycletable()) {
            setEntryForTemplate(entryKey, suffix, modelId, orgId, dyn);
        } else {
            setEntryForCycle(entryKey, suffix, modelId, orgId, dyn);
        }
    }

    /**
     * Field keys are prefix, name and suffix joined, so entry_number1 is written in the suffixed
     * grid. Each row gets the template number, template name, the organization's name from
     * MemberReader and the template catalog name.
     */
    private void setEntryForTemplate(String entryKey, String suffix, Long modelId, Long orgId, DynamicObject templateDyn) {
        String orgName = MemberReader.findEntityMemberById(modelId, orgId).getName();
        int i = getModel().createNewEntryRow(entryKey);
        getModel().setValue(ENTRYENTITY_PRE + "number" + suffix, templateDyn.getString("number"), i);
        getModel().setValue(ENTRYENTITY_PRE + "name" + suffix, templateDyn.getString("name"), i);
        getModel().setValue(ENTRYENTITY_PRE + "textname" + suffix, orgName, i);
        getModel().setValue(ENTRYENTITY_PRE + "tempcatalog" + suffix, templateDyn.getString("templatecatalog.name"), i);
    }

    /**
     * Same as setEntryForTemplate but with entry_cycle_ keys, and belongtask in place of the
     * catalog name.
     */
    private void setEntryForCycle(String entryKey, String suffix, Long modelId, Long orgId, DynamicObject cycleDyn) {
        String orgName = MemberReader.findEntityMemberById(modelId, orgId).getName();
        int i = getModel().createNewEntryRow(entryKey);
        getModel().setValue(ENTRYENTITY_CYCLE_PRE + "number" + suffix, cycleDyn.getString("number"), i);
        getModel().setValue(ENTRYENTITY_CYCLE_PRE + "name" + suffix, cycleDyn.getString("name"), i);
        getModel().setValue(ENTRYENTITY_CYCLE_PRE + "textname" + suffix, orgName, i);
        getModel().setValue(ENTRYENTITY_CYCLE_PRE + "belongtask" + suffix, cycleDyn.getString("belongtask"), i);
    }

    /**
     * Loads the templates, or the model's cycle tables, for the distinct template ids and keys
     * them by id. Collectors.toMap throws IllegalStateException if two loaded rows share an id.
     */
    private Map<Long, DynamicObject> getTemplateMap(List<TaskRecordTplModel> list) {
        Set<Long> ids = list.stream().map(e -> e.getTemplate()).collect(Collectors.toSet());
        DynamicObjectCollection dyns;
        if (!isCycletable()) {
            dyns = TaskReportHelper.queryTemplate(ids);
        } else {
            dyns = TaskReportHelper.getCycleTableList(getModelId(), ids.stream().collect(Collectors.toList()), false);
        }
        return dyns.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
    }

    /**
     * 设置动态的列名称
     */
    private void setColumnDimName() {
        // Both grids' organization columns are renamed after the model's entity dimension. The
        // prefix depends on the cycle flag, so this must run after refreshEntryGrid has stored it.
        TaskCommonHelper.setColumnDimName(getView(), getModelId(), getPrefix() + "textname", "entity");
        TaskCommonHelper.setColumnDimName(getView(), getModelId(), getPrefix() + "textname" + ENTRY_1, "entity");
    }


}
