/*
 * Drives a list of function-permission change logs. Every query is scoped to the model kept in the
 * page cache under "modelid", together with the fixed RoleModelId, and to the current application
 * number. The model is taken from the user's saved selection when the page is created, but only if
 * the user may access it, and again whenever the model field changes. Each time, refreshBillList
 * rebuilds the list's filter from that model. Filter-panel searches, the setFilter hook and the
 * refresh button read the same cache entry and do nothing when it is empty, while export builds
 * its own filter from getModelId().
 */
package kd.fi.bcm.formplugin.logmanage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
* function: 功能权限日志 界面插件
* 
*/

public class FunctionPermLogListPlugin extends AbstractBaseListPlugin implements SetFilterListener {
    private static final String BILLLISTAP = "billlistap";
    private static final String TOOLBARAP = "toolbarap";
    private static final String FILTERCONTAINER = "filtercontainerap";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_EXPORT = "btn_export";
    private static final String MODEL = "model";
    private static final String MODELId = "modelid";
    private static final String APPNUMBER = "appnumber";
    /**
     * Fixed model id that is queried alongside the selected model in every model filter, except
     * when refreshBillList is given -1.
     */
    private static Long RoleModelId = 17299999999L;

    /**
     * Binds the filter container to the bcm_functionpermlog entity so its filter fields come from
     * that entity, and routes its search clicks to doRefreshBillList.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 添加过滤条件界面
        FilterContainer filterContainer = this.getControl(FILTERCONTAINER);
        filterContainer.getContext();
        filterContainer.setBillFormId("bcm_functionpermlog");
        filterContainer.setTitle(new LocaleString(ResManager.loadKDString("\u529f\u80fd\u6743\u9650\u53d8\u52a8\u65e5\u5fd7", "FunctionPermLogListPlugin_0", "fi-bcm-formplugin")));
        filterContainer.addSearchClickListener(this::doRefreshBillList);
    }

    /**
     * Registers toolbar clicks so itemClick receives refresh and export, and registers this plugin
     * as the list's SetFilterListener so setFilter can add model and application filters to the
     * list's own queries.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        billList.addSetFilterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Reads the user's saved selection for RPT when the business app id is "rpt", and for CM
        // otherwise.
        UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(this.getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                "rpt".equals(getBizAppId()) ? ApplicationTypeEnum.RPT : ApplicationTypeEnum.CM);
        String modelId = user.getModel();
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();

        // The saved model is used only if it is in the set of models the user is limited to;
        // otherwise nothing is cached and the list is filtered to model id -1, so a saved model
        // 100 outside the set gives modelid in (-1).
        if (modelId != null && modelIds.contains(Long.parseLong(modelId))) {
            getPageCache().put(MODELId, modelId);
            this.getModel().setValue(MODEL, user.getModel());
            refreshBillList(Long.parseLong(modelId));
        } else {
            refreshBillList(-1L);
        }
    }

    /**
     * 刷新列表方法
     *
     * @param evt
     */
    private void doRefreshBillList(SearchClickEvent evt) {
        FilterParameter filterParameter = evt.getFilterParameter();
        List<QFilter> fastQFilters = evt.getFastQFilters();
        List<QFilter> commonFilters = filterParameter.getQFilters();

        String modelId = getPageCache().get(MODELId);
        if (modelId != null) {
            BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
            ArrayList<Long> modelIds = Lists.newArrayListWithExpectedSize(2);
            modelIds.add(RoleModelId);
            modelIds.add(Long.parseLong(modelId));
            QFilter qFilter = new QFilter(MODELId, "in", modelIds);
            if (fastQFilters != null && fastQFilters.size() > 0) {
                for (QFilter fastFilter : fastQFilters) {
                    qFilter.and(fastFilter);
                }
            }
            if (commonFilters != null && commonFilters.size() > 0) {
                for (QFilter commonFilter : commonFilters) {
                    qFilter.and(commonFilter);
                }
            }
            // Drops rows selected under the previous filter, because export restricts its output
            // to the ids of the selected rows.
            billList.clearSelection();
            // Clears the filters of earlier searches from the list's filter parameter before
            // adding this one, so searches do not stack.
            billList.getFilterParameter().getQFilters().clear();
            billList.getFilterParameter().getQFilters().add(qFilter);
            billList.refresh();
        }
    }

    /**
     * Reacts only to the model field. The model id is then read back from the user's saved
     * selection after propertyChangedModelUse runs, not from the changed field value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeModel = e.getProperty().getName();
        if (MODEL.equals(changeModel)) {
            String bizAppId = getBizAppId();
            ApplicationTypeEnum appEnum = ApplicationTypeEnum.CM;
            if ("rpt".equals(bizAppId)) {
                appEnum = ApplicationTypeEnum.RPT;
            }
            propertyChangedModelUse(new ArrayList<>());
            UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(this.getUserId()),
                    "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                    appEnum);
            String modelId = user.getModel();
            // With no saved model, the cached model is removed so that search, refresh and export
            // stop acting on the old model, and the list is filtered to -1.
            if (StringUtil.isEmptyString(modelId)) {
                getPageCache().remove(MODELId);
                refreshBillList(-1L);
                return;
            }
            getPageCache().put(MODELId, modelId);
            refreshBillList(Long.parseLong(modelId));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Refresh reuses the cached model and does nothing when none is cached; export needs a
        // cached model and otherwise shows an error and stops.
        switch (evt.getItemKey()) {
            case BTN_REFRESH:
                // 刷新按钮
                String modelId = getPageCache().get(MODELId);
                if (modelId != null) {
                    refreshBillList(Long.parseLong(modelId));
                }
                break;
            case BTN_EXPORT:
                // 导出按钮
                String modelId1 = getPageCache().get(MODELId);
                if (modelId1 == null) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb\u3002", "AbstractBaseListPlugin_3", "fi-bcm-formplugin"));
                    return;
                }

                // The export filter takes the model from getModelId() and adds RoleModelId only
                // when that id is non-zero, so an id of 0 gives modelid in (0), and it always adds
                // appnumber equal to the business app id.
                ArrayList<Long> modelIds = new ArrayList<>();
                modelIds.add(getModelId());
                if (getModelId() != 0) {
                    modelIds.add(RoleModelId);
                }
                String bizAppId = getBizAppId();
                QFBuilder filter = new QFBuilder(MODELId, "in", modelIds);
                filter.add(APPNUMBER, "=", bizAppId);
                BillList list = this.getControl(BILLLISTAP);
                // When rows are selected, only their primary keys are exported; with no selection,
                // every row matching the model and application is exported.
                if (list.getSelectedRows().size() != 0) {
                    ListSelectedRowCollection rows = list.getSelectedRows();
                    List<Object> ids = Lists.newArrayListWithCapacity(rows.size());
                    for (ListSelectedRow row : rows) {
                        ids.add(row.getPrimaryKeyValue());
                    }
                    filter.add("id", "in", ids);
                }
                exportData("bcm_functionpermlog", filter.toArray(),
                    ResManager.loadKDString("\u4f53\u7cfb\u529f\u80fd\u6743\u9650\u65e5\u5fd7", "FunctionPermLogListPlugin_1", "fi-bcm-formplugin"));
                // The log entry is written after exportData returns and is always recorded as a
                // success.
                writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORTALL.getName() + ResultStatusEnum.SUCCESS.getName());
                break;
        }
    }

    /**
     * 创建列表页面查询前事件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String modelId = getPageCache().get(MODELId);
        if (modelId != null) {
            ArrayList<Long> modelIds = new ArrayList<>();
            modelIds.add(RoleModelId);
            modelIds.add(Long.parseLong(modelId));
            QFilter modelFilter = new QFilter(MODELId, "in", modelIds);
            ApplicationTypeEnum application = ModelUtil.queryApp(getView());
            QFilter appFilter = new QFilter(APPNUMBER, "=", application.appnum);
            e.getQFilters().add(modelFilter);
            e.getQFilters().add(appFilter);
            e.setOrderBy("modifytime desc");
        }
    }

    /**
     * Replaces the list's whole filter parameter instead of appending to it. For -1, used when no
     * model is chosen, only -1 goes into the model filter and RoleModelId is left out; 100 gives
     * modelid in (RoleModelId, 100).
     */
    private void refreshBillList(Long modelId) {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        FilterParameter filterParameter = new FilterParameter();
        ArrayList<Long> modelIds = new ArrayList<>();
        if (modelId != -1L)
            modelIds.add(RoleModelId);
        modelIds.add(modelId);
        QFilter modelFilter = new QFilter(MODELId, "in", modelIds);
        filterParameter.getQFilters().add(modelFilter);
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        QFilter appFilter = new QFilter(APPNUMBER, "=", application.appnum);
        filterParameter.getQFilters().add(modelFilter);
        filterParameter.getQFilters().add(appFilter);
        filterParameter.setOrderBy("modifytime desc");
        billList.setFilterParameter(filterParameter);
        billList.refresh();
        // Clears the selection after the refresh so rows picked under the old model cannot narrow
        // a later export.
        billList.clearSelection();
        billList.refreshData();
    }

    /**
     * Restricts the F7 lookup list to ModelUtil.getModelFilters; the event's field is not checked,
     * so this applies to every F7 field on the form.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = ModelUtil.getModelFilters(getView());
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }
}
