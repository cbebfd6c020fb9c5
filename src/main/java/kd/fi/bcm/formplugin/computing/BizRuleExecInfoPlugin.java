/*
 * Lists business rule execution records for one model and lets the user filter, refresh and delete
 * them, or open an error-detail form for a record. The model id is read from the "modelid" show
 * parameter and kept in the page cache, and it scopes the list query, the filter-column and F7
 * choices, and the operation log. setFilter turns the "last executed" and "last success" status
 * choices into an id filter that keeps only the newest record per rule. Deletion takes two steps:
 * the toolbar delete asks for confirmation, and confirmCallBack deletes the records and logs the
 * result.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 业务规则执行记录
 */
public class BizRuleExecInfoPlugin extends AbstractListPlugin {
    private static final String filtercontainerap = "filtercontainerap";
    private static final String billlistap = "billlistap";
    private static final String bar_refresh = "bar_refresh";
    private static final String bar_delete = "bar_delete";
    /**
     * Page-cache key under which getModelId stores the model id once it has been read from the
     * show parameter.
     */
    private static final String modelid_cachekey = "MODELID";

    private String getOperationDelete() {
        return ResManager.loadKDString("删除", "BizRuleExecInfoPlugin_3", "fi-bcm-formplugin");
    }

    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "BizRuleExecInfoPlugin_4", "fi-bcm-formplugin");
    }

    private String getOperationStatusFail() {
        return ResManager.loadKDString("失败", "BizRuleExecInfoPlugin_5", "fi-bcm-formplugin");
    }

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer fc = this.getControl(filtercontainerap);
        // Binds the filter container to the execution-record entity, the same entity that the
        // delete and the id queries use.
        fc.setBillFormId("bcm_brexecuteinfoentity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer fc = this.getControl(filtercontainerap);
        // Running a search clears the selection and reloads the list, the same as the refresh
        // button.
        fc.addSearchClickListener(evt -> refreshBillList());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case bar_refresh:
                this.refreshBillList();
                break;
            case bar_delete:
                this.deleteExecuteInfo();
                break;
            default:
                break;
        }
    }

    private void refreshBillList() {
        BillList billList = this.getControl(billlistap);
        // Clears the selection before reloading, so rows picked in an earlier result are not
        // carried into a later delete.
        billList.clearSelection();
        billList.refresh();
    }

    private void deleteExecuteInfo() {
        BillList billList = this.getControl(billlistap);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing selected, only a tip is shown. Otherwise the confirm dialog carries the
        // "action_delete" callback id that confirmCallBack checks for.
        if (selectedRows.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的记录。",
                    "BizRuleExecInfoPlugin_0", "fi-bcm-formplugin"));
        }else {
            this.getView().showConfirm(ResManager.loadKDString("确认要删除业务规则执行记录？",
                    "BizRuleExecInfoPlugin_1", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("action_delete", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("action_delete".equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Yes)) {
            BillList billList = this.getControl(billlistap);
            // Reads the selection again at confirm time. The row primary keys are cast to Long, so
            // they must be long ids.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Long> ids = new ArrayList<>();
            for (ListSelectedRow row : selectedRows) {
                ids.add((Long) row.getPrimaryKeyValue());
            }
            QFilter filter = new QFilter("id", "in", ids);
            // Loads the rule id, number and name of each record before the delete runs, because
            // the log entries need them after the rows are gone.
            Map<Object, DynamicObject> delDyMap = BusinessDataServiceHelper.loadFromCache("bcm_brexecuteinfoentity", "id,bizrule.id,bizrule.number,bizrule.name", new QFilter[]{filter});
            int deleteSize = BusinessDataWriter.delete("bcm_brexecuteinfoentity", new QFilter[]{filter});
            // Any positive count counts as success. If two records are selected and only one is
            // deleted, both are still logged as successful.
            if (deleteSize > 0){
                writeDelOpLog(delDyMap, getOperationStatusSuccess());
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "BizRuleExecInfoPlugin_6", "fi-bcm-formplugin"));
            }else {
                writeDelOpLog(delDyMap, getOperationStatusFail());
                this.getView().showErrorNotification(ResManager.loadKDString("删除失败。",
                        "BizRuleExecInfoPlugin_7", "fi-bcm-formplugin"));
            }
            this.refreshBillList();
        }
    }

    private void writeDelOpLog(Map<Object, DynamicObject> delDyMap, String status){
        // Writes one log entry per loaded record, all with the same status.
        for(Map.Entry<Object, DynamicObject> delDy : delDyMap.entrySet()){
            DynamicObject dy = delDy.getValue();
            String number = dy.getString("bizrule.number");
            ILocaleString name = dy.getLocaleString("bizrule.name");
            String localName = "";
            if (name != null){
                localName = name.getLocaleValue();
            }
            // Builds the rule number, a space, the localised rule name (empty when null), a comma,
            // then the delete label followed by the status label.
            String log = String.format("%s %s,%s%s",number, localName, getOperationDelete(), status);
            OperationLogUtil.writeOperationLog(this.getView(), getOperationDelete(), log, getModelId());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        long modelId = getModelId();
        // The model filter is always added, so the list never shows records from another model.
        QFilter filterModel = new QFilter("model", QCP.equals, modelId);
        List<QFilter> filterList = e.getQFilters();
        filterList.add(filterModel);
        Iterator<QFilter> iterator = filterList.iterator();
        QFilter qFilter = null;
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            String property = filter.getProperty();
            // A status filter set to "last executed" or "last success" is removed and replaced by
            // an id filter. Any other status value stays as an ordinary filter.
            if ("execstatus".equals(property)){
                Object execStatusValue = filter.getValue();
                if (BRExecStatusEnum.LASTEXECUTED.getIndex().equals(execStatusValue)){
                    iterator.remove();
                    qFilter = getLastExecutedIdFilter();
                }else if (BRExecStatusEnum.LASTSUCCESS.getIndex().equals(execStatusValue)){
                    iterator.remove();
                    qFilter = getLastSuccessIdFilter();
                }
            }
        }
        filterList.add(qFilter);
        // Users without root permission on the model see only the executions they ran themselves.
        if(!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))){
            filterList.add(new QFilter("executor", QCP.equals, Long.parseLong(RequestContext.get().getUserId())));
        }

        // Newest runs come first. Records that start at the same time are ordered by the rule's
        // execution sequence.
        e.setOrderBy("starttime desc, bizrule.executeseq asc");
    }

    private QFilter getLastSuccessIdFilter() {
        QFilter modelFilter =new QFilter("model", QCP.equals, getModelId());
        // Only successful runs are queried, so each rule resolves to its latest successful record.
        QFilter statusFilter =new QFilter("execstatus", QCP.equals, BRExecStatusEnum.SUCCESS.getIndex());
        return getIdFilter(new QFilter[] {modelFilter,statusFilter});
    }

    private QFilter getIdFilter(QFilter[] filterArray){
        // Results are sorted newest first, so the first row seen for each rule is its most recent
        // run.
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_brexecuteinfoentity", "id, bizrule", filterArray, "starttime desc");
        Set<Long> bizruleSet = new TreeSet<>();
        List<Long> idList = new ArrayList<>();
        if (collection != null) {
            for(DynamicObject dynamicObject : collection){
                // Set.add returns true only the first time a rule appears. For example, rows (id
                // 5, rule A, 10:00), (id 3, rule A, 9:00) and (id 4, rule B, 8:00) give the ids
                // [5, 4].
                if (bizruleSet.add(dynamicObject.getLong("bizrule"))){
                    idList.add(dynamicObject.getLong("id"));
                }
            }
        }
        // If no rows match, the "in" filter gets an empty list.
        return new QFilter("id", QCP.in, idList);
    }

    private QFilter getLastExecutedIdFilter() {
        // Every status is queried here, so each rule resolves to its latest run of any outcome.
        QFilter qFilter =new QFilter("model", QCP.equals, getModelId());
        return getIdFilter(new QFilter[] {qFilter});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling so that only the modal below opens.
        args.setCancel(true);
        Object id = BillListHyperLinkClickUtil.getObjectPkIdFromEvt(args);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_bizruleerrorinfo");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the clicked record's id and field name so the error form knows what to show.
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("field", args.getFieldName());
        this.getView().showForm(parameter);
    }


    private long getModelId() {
        // The page cache is checked first, so the show parameter is read only once per page.
        String modelId = this.getPageCache().get(modelid_cachekey);
        if(StringUtils.isEmpty(modelId)){
            modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelid");
            if(StringUtils.isNotEmpty(modelId)){
                this.getPageCache().put(modelid_cachekey, modelId);
            }else{
                // Without a model id the page cannot scope its data, so loading stops with a
                // business error.
                throw new KDBizException(ResManager.loadKDString("没有体系参数，页面访问出错。", "BizRuleExecInfoPlugin_2", "fi-bcm-formplugin"));
            }
        }
        // A cached value that is not numeric makes Long.parseLong throw a NumberFormatException.
        return Long.parseLong(modelId);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancels the list's default double-click handling, so double-clicking a row does nothing.
        evt.setCancel(true);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Limits the values offered by filter columns to the current model.
        args.setCustomQFilters(getFilters());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // F7 selection in the filter container is limited in the same way as the filter columns.
        args.setCustomQFilters(getFilters());
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 区分页面间跳转
        String ruleId = (String) this.getView().getFormShowParameter().getCustomParam("bizruleid");
        // When opened from another page with a rule id, the "bizrule.number" common filter
        // defaults to that id, so the list starts narrowed to that rule.
        if (StringUtils.isNotEmpty(ruleId)){
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                if ("bizrule.number".equals(filterColumn.getFieldName())) {
                    ((CommonFilterColumn)filterColumn).setConstantDefaultValue(ruleId);
                }
            }
        }
    }

    private List<QFilter> getFilters() {
        List<QFilter> result = new ArrayList<>();
        QFilter modelFilter =new QFilter("model", "=", getModelId());
        // Excludes entries whose delete status is set, in addition to the model restriction.
        QFilter deleteFilter =new QFilter("deletestatus", "=", false);
        result.add(modelFilter);
        result.add(deleteFilter);
        return result;
    }
}
