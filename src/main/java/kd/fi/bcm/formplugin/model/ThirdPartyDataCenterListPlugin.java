/*
 * Runs the list of third-party data center records, showing only rows whose apptype matches the
 * current application (CM when isCM() is true, otherwise RPT), newest modification first. Toolbar
 * clicks pass a system permission check before any action. Add opens a blank modal form, and a row
 * hyperlink opens that record for editing; both refresh the list when the form closes. Delete
 * stores the selected ids in the page cache and asks for confirmation, then confirmCallBack reads
 * the ids back, deletes the records, logs them and refreshes the list.
 */
package kd.fi.bcm.formplugin.model;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.LogConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.ThirdPartyDataCenterUtil;

/**
 * 第三方数据中心list界面
 */
public class ThirdPartyDataCenterListPlugin  extends AbstractBaseListPlugin {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ThirdPartyDataCenterListPlugin.class);

    /**
     * Toolbar item keys that itemClick matches; any other key passes the permission check and then
     * does nothing.
     */
    private static final String BARITE_ADD = "bariteadd";

    private static final String BARITE_DEL = "baritedel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Appends to the inherited filters rather than replacing them, so base-class restrictions
     * still apply alongside the application-type filter.
     */
    @Override public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("apptype","=", isCM() ? ApplicationTypeEnum.CM.getOIndex() : ApplicationTypeEnum.RPT.getOIndex()));
        e.setOrderBy("modifytime desc");
    }

    /**
     * Left empty and without a super call, so double-clicking a row runs none of the inherited
     * handling; records are opened through the hyperlink instead.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The permission check runs before the item key is read, so a non-empty message from
        // checkSysPerm blocks every toolbar item, not only add and delete.
        String appId = AppMetadataCache.getAppInfo(isCM() ? ApplicationTypeEnum.CM.appnum : ApplicationTypeEnum.RPT.appnum).getId();
        String msg_del = ThirdPartyDataCenterUtil.checkSysPerm(appId, "47156aff000000ac");
        if(StringUtils.isNotEmpty(msg_del)){
            this.getView().showTipNotification(msg_del);
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case BARITE_ADD:
                addDataCenter();
                break;
            case BARITE_DEL:
                deleteDataCenter();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // These are the two action ids set by addDataCenter and billListHyperLinkClick, so closing
        // either form reloads the list to show new or edited rows.
        if ("add_data_center".equals(actionId) || "edit_data_center".equals(actionId)) {
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * 超链接事件处理
     *
     * @param args 触发超链接事件参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink behaviour leaves the modal edit form opened below as
        // the only form shown.
        args.setCancel(true);
        BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Long id = (Long) clickEvent.getCurrentRow().getPrimaryKeyValue();

        // queryOne returns null when the row no longer exists; the list is then refreshed and no
        // form is opened.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_tdp_datacenter",
                "ismodifypwd, teststatus", new QFilter[]{new QFilter("id", "=", id)});
        if (dy == null) {
            ((IListView) this.getView()).refresh();
            return;
        }

        Map<String, Object> openParameter = new HashMap<>();
        openParameter.put("formId", "bcm_tdp_datacenter");
        openParameter.put("pkId", String.valueOf(id));

        FormShowParameter param = FormShowParameter.createFormShowParameter(openParameter);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bcm_tdp_datacenter");
        // Both flags are read from the database at click time, so the edit form receives current
        // values rather than those cached in the list row.
        param.setCustomParam("ismodifypwd", dy.getBoolean("ismodifypwd"));
        param.setCustomParam("teststatus", dy.getString("teststatus"));
        param.setStatus(OperationStatus.EDIT);

        param.getOpenStyle().setTargetKey("_submaintab_");
        CloseCallBack closeCallBack = new CloseCallBack(this, "edit_data_center");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Acts only on the delete confirmation and only on Yes; No or closing the box leaves the
        // cached ids unused.
        if ("del_member_confirm".equals(callBackId) && MessageBoxResult.Yes == evt.getResult()) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            // The ids come from the page cache written by deleteDataCenter, because the
            // confirmation returns in a separate callback and the selection must survive in
            // between.
            Set<Long> delIds = SerializationUtils.fromJsonString(getPageCache().get("delIds"), Set.class);
            QFilter qf = new QFilter("id", "in", delIds);
            DeleteServiceHelper.delete("bcm_tdp_datacenter", qf.toArray());
            // The merge function keeps the first name when two selected rows share a number. For
            // example, rows (001, "A") and (001, "B") give a single log entry 001 → "A".
            Map<String, String> num2Names = selectedRows.stream().collect(Collectors.toMap(k -> k.getNumber(), v -> v.getName(), (v1, v2) -> v1));
            num2Names.forEach((k, v) -> writeOperationLog(LogConstant.getOperationStatusDel(), k, v, LogConstant.getOperationStatusSuccess()));
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "ThirdPartyDataCenterPlugin_12", "fi-bcm-formplugin", new Object[0]));
            // Clearing the selection stops deleted rows from staying selected after the refresh.
            BillList billList = (BillList) this.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }

    }

    /**
     * 新增第三方数据中心
     */
    private void addDataCenter(){
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bcm_tdp_datacenter");
        param.setStatus(OperationStatus.ADDNEW);
        CloseCallBack closeCallBack = new CloseCallBack(this, "add_data_center");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * 删除第三方数据中心
     */
    private void deleteDataCenter (){
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        // With no rows selected the user gets a tip, and neither the confirmation nor the cache
        // write happens.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行", "ThirdPartyDataCenterPlugin_11", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Collecting into a set removes duplicate ids before they are serialized to JSON for the
        // page cache.
        Set<Long> ids = selectedRows.stream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toSet());
        this.getPageCache().put("delIds", SerializationUtils.toJsonString(ids));
        this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "ThirdPartyDataCenterPlugin_15", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("del_member_confirm", this));
    }

    @Override
    public String getBizEntityNumber() {
        // When the model is the generic bos_list entity, the bill form id from the list show
        // parameters is returned instead, so callers get the real business entity number.
        String name = this.getModel().getDataEntityType().getName();
        if ("bos_list".equals(name)){
            return ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        }
        return name;
    }

}
