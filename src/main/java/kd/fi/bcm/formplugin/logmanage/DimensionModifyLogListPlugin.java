/*
 * Drives the dimension-member change log list, scoped to the model in the user's stored CM
 * selection. The model id is cached in the page under modelKey. Search, refresh, export and the
 * setFilter callback read it back, and setFilter adds a model condition sorted newest creation
 * first. refreshBillList swaps in a fresh filter parameter for that model, while a
 * filter-container search sets a combined condition of the model and the entered filters. Export
 * reuses the list's current filter conditions, narrowed to the selected rows when any are
 * selected, and each time list columns are built the user's saved setting for the list is cleared.
 */
package kd.fi.bcm.formplugin.logmanage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class DimensionModifyLogListPlugin extends AbstractBaseListPlugin implements SetFilterListener {
    /**
     * 刷新
     */
    private static final String BTN_REFRESH ="btn_refresh";
    /**
     * 导出按钮
     */
    private static final String BTN_EXPORT = "btn_export";
    /**
     * 模型
     */
    private static final String MODEL = "model";

    private static final String MODEL_KEY = "modelKey";

    @Override
    public void initialize() {
        super.initialize();

        // Registering the SetFilterListener in initialize makes setFilter apply the cached model
        // to the list's queries.
        BillList billList = getView().getControl("billlistap");
        billList.addSetFilterListener(this);

        FilterContainer filterContainer = getControl("filtercontainerap");
        filterContainer.getContext();
        filterContainer.setBillFormId("bcm_dimensionmodifylog");
        filterContainer.setTitle(new LocaleString(ResManager.loadKDString("维度成员变动日志", "DimensionModifyLogListPlugin_0", "fi-bcm-formplugin", new Object[0])));

        // Search clicks are routed to doRefreshBillList, which combines the cached model with the
        // entered filters.
        filterContainer.addSearchClickListener(this::doRefreshBillList);
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);//注册监听器
        BillList billList = (BillList) getView().getControl("billlistap");
        addItemClickListeners("toolbarap");//给工具栏添加事件监听
        // Column creation is routed to beforeCreateListColumns, which clears the user's saved list
        // setting.
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
    }
    /**
     * 查询
     */
    private void doRefreshBillList(SearchClickEvent evt){
        //获得后台查询参数
        FilterParameter filterParameter = evt.getFilterParameter();
        //获得快速过滤过滤条件中输入的条件
        List<QFilter> fastQFilters = evt.getFastQFilters();
        //获得列表面板查询过滤条件中输入的条件
        List<QFilter> commonFilters = filterParameter.getQFilters();
        // A search is ignored when no model is cached. Otherwise the result is model = cached id
        // AND each fast filter AND each common filter; model 7 plus one date filter gives model=7
        // AND that date filter.
        String modelId = this.getPageCache().get(MODEL_KEY);
        if(modelId != null) {
            QFilter qFilter = new QFilter(MODEL, "=", LongUtil.toLong(modelId));
            if(fastQFilters != null && fastQFilters.size()>0) {
                for (QFilter fastFilter : fastQFilters) {
                    qFilter.and(fastFilter);
                }
            }
            if(commonFilters != null && commonFilters.size()>0) {
                for (QFilter commonFilter : commonFilters) {
                    qFilter.and(commonFilter);
                }
            }
            BillList billList = this.getView().getControl("billlistap");
            billList.clearSelection();
            //重新设置过滤条件
            billList.setFilter(qFilter);
            //刷新列表
            billList.refresh();
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Always reads the CM selection, unlike the data-permission log page, which switches to
        // RPT in the rpt app.
        UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()), "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",ApplicationTypeEnum.CM);
        String modelId=user.getModel();
        // The cache, the model field and the list all take the stored model id, so later searches,
        // refreshes and exports use it.
        this.getPageCache().put(MODEL_KEY, modelId);
        this.getModel().setValue(MODEL, user.getModel());
        this.refreshBillList(modelId);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String controlName = e.getProperty().getName();
        if(MODEL.equals(controlName)) {
            propertyChangedModelUse(new ArrayList<>());// 模型变更通用方法
            // After the shared model-change handling, the id is read back from the stored CM
            // selection, not from the event's new value, and it replaces the cached one.
            UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()), "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",ApplicationTypeEnum.CM);
            String modelId=user.getModel();
            this.getPageCache().put(MODEL_KEY, modelId);
            this.refreshBillList(modelId);
        }
    }
    @Override
    public void setFilter(SetFilterEvent e) {
        // Conditions from the base class are kept, and the model condition is appended with newest
        // creation first.
        super.setFilter(e);
        String modelId = this.getPageCache().get(MODEL_KEY);
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        e.getQFilters().add(modelFilter);
        e.setOrderBy("createtime desc");
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {

            case BTN_REFRESH:
                // Reloads the list for the cached model, rebuilding its filter parameter from
                // scratch.
                String modelId = this.getPageCache().get(MODEL_KEY);
                this.refreshBillList(modelId);
            break;
            case BTN_EXPORT:
                String modelId1 = this.getPageCache().get(MODEL_KEY);
                if (modelId1 == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                BillList list = (BillList) this.getControl("billlistap");
                // The export uses the conditions currently on the list's filter parameter. When
                // rows are selected, an id condition is added to a copy of them.
                List<QFilter> qFilters = new ArrayList<>(list.getFilterParameter().getQFilters());
                // Example: with rows r1 and r2 selected, the export condition is the list's
                // current conditions plus id in (r1, r2).
                if (list.getSelectedRows().size() != 0) {
                    ListSelectedRowCollection rows = list.getSelectedRows();
                    List<Object> ids = Lists.newArrayListWithCapacity(rows.size());
                    for (ListSelectedRow row : rows) {
                        ids.add(row.getPrimaryKeyValue());
                    }
                    QFilter id = new QFilter("id", "in" ,ids);
                    qFilters.add(id);
                }
                // exportData takes an array, so the list is copied into an array of exactly its
                // size.
                QFilter[] objects = new QFilter[qFilters.size()];
                qFilters.toArray(objects);
                this.exportData("bcm_dimensionmodifylog", objects, ResManager.loadKDString("维度成员变动日志", "DimensionModifyLogListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                this.writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORTALL.getName() + ResultStatusEnum.SUCCESS.getName());

        }

    }
    /**
     * Replaces the list's filter parameter with model = modelId, sorted newest creation first,
     * which drops earlier search conditions. Selection is cleared before refreshData so old
     * selections do not carry over.
     */
    private void refreshBillList(String modelId){

        BillList billList = (BillList) this.getView().getControl("billlistap");
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.getQFilters().add(new QFilter(MODEL, "=", LongUtil.toLong(modelId)));
        filterParameter.setOrderBy("createtime desc");
        billList.setFilterParameter(filterParameter);
        billList.refresh();
        billList.clearSelection();
        billList.refreshData();
    }

    /**
     * Clears the current user's stored setting under bcm_dimensionmodifylog_li each time the list
     * columns are about to be created.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), "bcm_dimensionmodifylog_li");
    }
}
