/*
 * Drives the data-permission change log list, so that the model chosen on the form decides which
 * log rows the bill list shows. The current model id is kept in the page cache under the key
 * "modelid". It is written on new data and on model change, and read by search, refresh, export
 * and the list's setFilter callback. refreshBillList replaces the list's filter parameter with
 * model and application-number conditions, sorted newest modification first. A filter-container
 * search instead builds one combined condition from the cached model and the entered filters. The
 * model picker is limited to the models ModelUtil allows, and in the rpt app to those whose report
 * type is not "1".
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
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DataPermLogListPlugin extends AbstractBaseListPlugin implements SetFilterListener {
    private static final String BILLLISTAP = "billlistap";
    private static final String TOOLBARAP = "toolbarap";
    private static final String FILTERCONTAINER = "filtercontainerap";
    /**
     * 刷新按钮
     */
    private static final String BTN_REFRESH = "btn_refresh";

    /**
     * 导出按钮
     */
    private static final String BTN_EXPORT = "btn_export";
    private static final String MODEL = "model";
    /**
     * Serves both as the page cache key for the current model id and as the log field name that
     * search conditions compare against.
     */
    private static final String MODELId = "modelid";
    private static final String REPORT_TYPE = "ReportType" ;

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = getControl(FILTERCONTAINER);
        filterContainer.getContext();
        filterContainer.setBillFormId("bcm_datapermlog");
        filterContainer.setTitle(new LocaleString(ResManager.loadKDString("数据权限变动日志", "DataPermLogListPlugin_0", "fi-bcm-formplugin", new Object[0])));

        // Each search click in the filter container is routed to doRefreshBillList, which rebuilds
        // the list condition from the cached model.
        filterContainer.addSearchClickListener(this::doRefreshBillList);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);// 给工具栏添加事件监听

        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        // Registering as SetFilterListener lets setFilter below add its model and app conditions
        // to the list's queries.
        billList.addSetFilterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The stored selection is read for RPT in the "rpt" business app and for CM otherwise, as
        // in the model change handler.
        UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()), "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", "rpt".equals(getBizAppId()) ? ApplicationTypeEnum.RPT : ApplicationTypeEnum.CM);
        String modelId = user.getModel();
        // Models the user is limited to; a stored model id outside this set is not used.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        // Example: a stored model "123" that is in the set is cached, set on the model field and
        // shown. An empty id, or one missing from the set, leaves the cache empty and binds the
        // list to id -1.
        if (!StringUtil.isEmptyString(modelId) && modelIds.contains(Long.parseLong(modelId))) {
            getPageCache().put(MODELId, modelId);
            getModel().setValue(MODEL, modelId);
            refreshBillList(Long.parseLong(modelId));
        } else {
            refreshBillList(-1L);
        }
    }

    /**
     * Builds one condition as modelid = cached model AND each fast-filter condition AND each
     * common-filter condition. For example, model 5 with one fast filter gives modelid=5 AND that
     * filter. When no model is cached, the search does nothing and the list keeps its current
     * rows.
     */
    private void doRefreshBillList(SearchClickEvent evt) {
        FilterParameter filterParameter = evt.getFilterParameter();
        List<QFilter> fastQFilters = evt.getFastQFilters();
        List<QFilter> commonFilters = filterParameter.getQFilters();
        String modelId = getPageCache().get(MODELId);
        if (modelId != null) {
            QFilter qFilter = new QFilter(MODELId, "=", LongUtil.toLong(modelId));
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
            BillList billList = getView().getControl(BILLLISTAP);
            billList.clearSelection();
            // Earlier conditions are cleared so only this search applies; setFilter re-adds the
            // model and appnumber filters on load.
            billList.getFilterParameter().getQFilters().clear();
            billList.getFilterParameter().getQFilters().add(qFilter);
            billList.refresh();
        }

    }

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
            // The shared model-change handling runs first; the model id is then read back from the
            // stored user selection, not from the event's new value.
            propertyChangedModelUse(new ArrayList<>());// 模型变更通用方法
            UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()), "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", appEnum);
            String modelId = user.getModel();
            // With no model stored, the cache entry is dropped. Search and refresh then do
            // nothing, and export reports that no model is chosen.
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
        switch (evt.getItemKey()) {
            case BTN_REFRESH:
                String modelId = getPageCache().get(MODELId);
                // Without a cached model the refresh button has no effect.
                if (modelId != null) {
                    this.refreshBillList(Long.parseLong(modelId));
                }

                break;
            case BTN_EXPORT:
                String modelId1 = getPageCache().get(MODELId);
                if (modelId1 == null) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The export condition takes its model from getModelId(), not from the page cache;
                // the cache is only checked to require that a model is chosen.
                QFBuilder filter = new QFBuilder("modelid", "=", getModelId());
                BillList list = (BillList) this.getControl(BILLLISTAP);
                // Selected rows narrow the export to their primary keys, so two selected rows add
                // id in (k1, k2). With no selection only the model condition applies.
                if (list.getSelectedRows().size() != 0) {
                    ListSelectedRowCollection rows = list.getSelectedRows();
                    List<Object> ids = Lists.newArrayListWithCapacity(rows.size());
                    for (ListSelectedRow row : rows) {
                        ids.add(row.getPrimaryKeyValue());
                    }
                    filter.add("id", "in", ids);
                }
                this.exportData("bcm_datapermlog", filter.toArray(), ResManager.loadKDString("数据权限日志", "DataPermLogListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                // Records the export in the operation log once exportData has returned.
                this.writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORTALL.getName() + ResultStatusEnum.SUCCESS.getName());
                break;
            default:
                break;
        }
    }

    /**
     * Adds model and application-number conditions to each list query and sorts newest
     * modification first, matching the conditions refreshBillList sets.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String modelId = getPageCache().get(MODELId);
        QFilter modelFilter = new QFilter("modelid", "=", LongUtil.toLong(modelId));
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        QFilter appFilter = new QFilter("appnumber", "=", application.appnum);
        e.getQFilters().add(modelFilter);
        e.getQFilters().add(appFilter);
        e.setOrderBy("modifytime desc");
    }

    /**
     * Replaces the list's whole filter parameter with modelid = modelId and appnumber = current
     * app, sorted newest first, which discards earlier search conditions. Selection is cleared
     * before refreshData so rows selected under the old model are not carried into the reload.
     */
    private void refreshBillList(Long modelId) {

        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.getQFilters().add(new QFilter(MODELId, "=", modelId));
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        QFilter appFilter = new QFilter("appnumber", "=", application.appnum);
        filterParameter.getQFilters().add(appFilter);
        filterParameter.setOrderBy("modifytime desc");
        billList.setFilterParameter(filterParameter);
        billList.refresh();
        billList.clearSelection();
        billList.refreshData();
    }

    /**
     * Limits the model picker to the models ModelUtil allows for this view. In the rpt app, models
     * whose ReportType is "1" are also excluded.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = ModelUtil.getModelFilters(getView());
        String bizAppId = getBizAppId();
        if ("rpt".equals(bizAppId)) {
            QFilter qf = new QFilter(REPORT_TYPE, "!=", "1");
            qFilterList.add(qf);
        }
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }
}
