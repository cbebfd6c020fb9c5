/*
 * List plugin showing the report templates or cycle tables of the current activity tab, with one
 * of its two bill lists visible depending on the tab's cycle-table flag. When data is created it
 * reads the tab from the parent view's page cache and stores the flag in its own cache. It then
 * removes the templates whose exception records cover the current organization. Both lists are
 * filtered by the remaining ids, and the hidden list gets a filter that matches nothing. The model
 * id falls back to the parent's cache, and the organization comes from the bcm_taskcreate_dis
 * record named by the pkId parameter.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class TaskRecordCreateTplCheckPlugin extends AbstractBaseListPlugin implements TaskRecordCreateBase {
    private static final String BILLLISTAP_TPL = "billlistaptpl";
    private static final String BILLLISTAP_CYCLE = "billlistapcycle";
    private static final String IS_CYCLETABLE = "isCycletable";
    /**
     * Null until first read or set. Its value is mirrored in the page cache under IS_CYCLETABLE,
     * from which isCycletable reloads it.
     */
    private Boolean isCycletable;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Must run before the refreshes and setVisible calls, because it stores the cycle flag
        // they read.
        List<Long> ids = getTemplateIdsByActivityId();
        refreshBillListTpl(ids);
        refreshBillListCycle(ids);
        getView().setVisible(!isCycletable(), BILLLISTAP_TPL);
        getView().setVisible(isCycletable(), BILLLISTAP_CYCLE);
    }

    /**
     * When the inherited id is not valid, KEY_MODEL_ID from the parent page cache is parsed, and 0
     * is used if it is absent. A non-numeric value makes Long.parseLong throw.
     */
    @Override
    public long getModelId() {
     long modelId =   super.getModelId();
        if (!LongUtil.isvalidLong(modelId)) {
            String seria = getParentPageCache().get("KEY_MODEL_ID");
            modelId = StringUtils.isNotEmpty(seria) ? Long.parseLong(seria) : 0L;
        }
        return modelId;
    }

    /**
     * Reads the page cache once and defaults to false when nothing is stored.
     */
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


    private IPageCache getParentPageCache() {
        return this.getView().getParentView().getPageCache();
    }

    /**
     * Has a side effect: it records the tab's cycle flag before returning the filtered template
     * ids.
     */
    private List<Long> getTemplateIdsByActivityId() {
        TaskActivityTabInfo info = getTaskActivityTabInfo(getParentPageCache());
        setCycletable(info.isCycleTable());
        return filterExceptiontpl(info);
    }


    /**
     * The selection is cleared first so that rows picked under an earlier filter do not carry
     * over. In template mode the list keeps only the given ids that also pass the common-template
     * permission filter for the model. In cycle mode the condition "1" = 0 matches no rows,
     * leaving the list empty.
     */
    private void refreshBillListTpl(List<Long> templateIds) {
        BillList billList = this.getControl(BILLLISTAP_TPL);
        billList.clearSelection();
        FilterParameter fp = new FilterParameter();
        if (!isCycletable()) {
            fp.getQFilters().add(new QFilter("id", "in", templateIds));
            fp.getQFilters().add(TemplatePermCrossUtil.getCommonTemplateQfilter(false, getModelId(), false));
        } else {
            fp.getQFilters().add(new QFilter("1", "=", 0));
        }
        billList.setQueryFilterParameter(fp);
        billList.refresh();
    }

    /**
     * Mirror of refreshBillListTpl: rows are shown only in cycle mode, filtered by id alone with
     * no permission filter.
     */
    private void refreshBillListCycle(List<Long> templateIds) {
        BillList billList = this.getControl(BILLLISTAP_CYCLE);
        billList.clearSelection();
        FilterParameter fp = new FilterParameter();
        if (isCycletable()) {
            fp.getQFilters().add(new QFilter("id", "in", templateIds));
        } else {
            fp.getQFilters().add(new QFilter("1", "=", 0));
        }
        billList.setQueryFilterParameter(fp);
        billList.refresh();
    }

    /**
     * Loads the bcm_taskcreate_dis record whose id is the pkId form parameter and returns its
     * member field. The result is 0 when pkId is not a valid long.
     */
    private Long getOrgId() {
        String pkId = (String) getFormCustomParam("pkId");
        if (!LongUtil.isvalidLong(pkId)) {
            return 0L;
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkId), "bcm_taskcreate_dis");
        return dyn.getLong("member");
    }

    /**
     * Shrinks the tab's own id list in place and returns it. If the task template yields no
     * dimension, the list is returned untouched. For example, with ids [1,2,3] and an exception
     * record for template 2 whose range holds current org 10, the result is [1,3]. Records for
     * templates not in the list are skipped.
     */
    private List<Long> filterExceptiontpl(TaskActivityTabInfo info) {
        Long curOrgId = getOrgId();
        Long modelId = getModelId();
        List<Long> reportTplId = info.getReportTplId();
        List<TaskRecordTplModel> list = info.getExceptiontpl();
        TaskTemplateModel tplModel = getTaskTemplateModelFromCache(getParentPageCache());
        Dimension dimension = TaskRecordServiceHelper.getDimensionByTaskTemplate(tplModel);
        if (null == dimension) {
            return info.getReportTplId();
        }
        for (TaskRecordTplModel item : list) {
            if (!reportTplId.contains(item.getTemplate())) {
                continue;
            }
            Set<Long> orgIds = TaskRecordServiceHelper.getRangeOrgIdsByDisDim(modelId, dimension, item);
            if (orgIds.contains(curOrgId)) {
                // Removes every copy of the template id, so duplicates in the list go too.
                reportTplId.removeIf(e -> Objects.equals(e, item.getTemplate()));
            }
        }
        return reportTplId;
    }



}
