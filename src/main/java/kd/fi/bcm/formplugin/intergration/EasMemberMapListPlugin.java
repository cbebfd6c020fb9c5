/*
 * Runs the list page of mapping records for the current model, and setFilter limits the rows to
 * that model. The toolbar handler rewrites stored member, parent and dimension names from current
 * dimension data, reloads the list, opens a modal setting form for the selected rows, or exports
 * the selected rows through an import template bound to the mapping entity. When the setting form
 * closes, closedCallBack reloads the list, and a successful delete writes an operation log.
 */
package kd.fi.bcm.formplugin.intergration;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class EasMemberMapListPlugin extends AbstractBaseListPlugin {
    private static final String EASMAPPINGEDIT = "easmappingedit";

    public EasMemberMapListPlugin() {
    }

    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added to the base class filters, so the list shows only mappings of the model that
        // getModelId returns.
        QFilter model = new QFilter("model", "=", this.getModelId());
        e.getQFilters().add(model);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Keys are tested with separate ifs; as the keys differ, a click runs at most one branch.
     */
    public void itemClick(ItemClickEvent evt) {
        String opkey = evt.getItemKey();
        DynamicObject[] objs;
        DimensionMsgCache dim;
        MemberMsgCache mems;
        if ("bar_update".equals(opkey)) {
            // Loads every mapping of the model, not just the selected rows.
            objs = BusinessDataServiceHelper.load("bcm_easmembermap", "memberid,membername,dimensionnumber,dimensionname,parentid,parentname", new QFilter[]{new QFilter("model", "=", this.getModelId())});
            dim = new DimensionMsgCache(this.getModelId());
            mems = new MemberMsgCache(this.getModelId());
            // Keys the member cache by id, because stored mappings are matched on memberid and
            // parentid here, not on numbers.
            mems.setIdAsKey(true);
            DynamicObject[] temp = objs;
            int count = objs.length;

            int i;
            DynamicObject obj;
            String dimnumber;
            long parentid;
            long memberid;
            // register every referenced member so names are loaded in one pass
            for(i = 0; i < count; ++i) {
                obj = temp[i];
                dimnumber = obj.getString("dimensionnumber");
                parentid = obj.getLong("parentid");
                memberid = obj.getLong("memberid");
                mems.setSelectfiled(dimnumber, "id,name");
                mems.setFilter(dimnumber, "id", parentid);
                mems.setFilter(dimnumber, "id", memberid);
            }

            temp = objs;
            count = objs.length;

            // Copies current names onto the loaded objects; only membername, parentname and
            // dimensionname change, ids stay.
            for(i = 0; i < count; ++i) {
                obj = temp[i];
                dimnumber = obj.getString("dimensionnumber");
                parentid = obj.getLong("parentid");
                memberid = obj.getLong("memberid");
                obj.set("membername", mems.getMsg(dimnumber, memberid, "name"));
                obj.set("parentname", mems.getMsg(dimnumber, parentid, "name"));
                obj.set("dimensionname", dim.getName(dimnumber));
            }

            // All mappings are saved in one call, then the grid is reloaded so it shows the new
            // names.
            SaveServiceHelper.save(objs);
            BillList bl = (BillList)this.getControl("billlistap");
            bl.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("数据更新完成。", "EasMemberMapListPlugin_0", "fi-bcm-formplugin", new Object[0]), 1500);
        }

        if ("bar_reflesh".equals(opkey)) {
            BillList bl = (BillList)this.getControl("billlistap");
            bl.refresh();
        }

        if ("bar_edit".equals(opkey)) {
            this.showEditMappingForm();
        }

        if ("btn_export".equals(opkey)) {
            this.barexport();
        }

    }

    private void barexport() {
        // getSelectMap returns null when no row is selected, which leads to the tip instead of an
        // export.
        if (this.getSelectMap() != null) {
            this.exportMapping(this.getSelectMap());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的成员映射。", "EasMemberMapListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Finds import templates bound to bcm_easmembermap whose type is IMPT or empty and uses the
     * first key found. The exporter gets the route app id, entity, model, selected ids and
     * template id; a non-empty URL is sent to the client as a download, and an IOException becomes
     * a KDBizException with a localized message.
     */
    private void exportMapping(Object[] selectMapIds) {
        long modelId = this.getModelId();
        QFilter shownumberf = new QFilter("bizobject.number", "=", "bcm_easmembermap");
        QFilter type = (new QFilter("templatetype", "=", "IMPT")).or(new QFilter("templatetype", "is null", (Object)null));
        QFilter[] filters = new QFilter[]{shownumberf, type};
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters, "", 2);

        try {
            FormView formView = (FormView)this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            EasMemberMapExportPlugin exportor = new EasMemberMapExportPlugin();
            String url = exportor.export(routeAppId, "bcm_easmembermap", modelId, selectMapIds, (Long)pkIds.get(0));
            if (StringUtils.isNotEmpty(url)) {
                this.getClientViewProxy().addAction("download", url);
            }

        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("IO异常。", "EasMemberMapListPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the primary keys of the selected list rows, or null when none are selected.
     */
    private Object[] getSelectMap() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        this.getModel().getDataEntity();
        if (rows.size() > 0) {
            return rows.getPrimaryKeyValues();
        } else {
            return null;
        }
    }

    /**
     * Needs at least one selected row. The page id is built from the main view's page id, and the
     * selected keys and model id are passed as custom parameters. The form is shown from the
     * parent view, with a close callback whose action id closedCallBack checks.
     */
    private void showEditMappingForm() {
        BillList bl = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection list = bl.getSelectedRows();
        if (list.size() > 0) {
            Object[] rows = list.getPrimaryKeyValues();
            IFormView mainPageView = this.getView().getMainView();
            String pageId = "easmapsetting" + mainPageView.getPageId();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_easmapsetting");
            parameter.setCustomParam("rows", rows);
            parameter.setPageId(pageId);
            parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCloseCallBack(new CloseCallBack(this, "easmappingedit"));
            IFormView appPageView = this.getView().getParentView();
            appPageView.showForm(parameter);
            // Pushes the pending show-form action to the client.
            this.getView().sendFormAction(appPageView);
        } else {
            this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("请选择数据行。", "EasMemberMapListPlugin_3", "fi-bcm-formplugin", new Object[0]), "EasMemberMapListPlugin_1"));
        }
    }

    /**
     * Reloads the list whenever the setting form closes, whether or not anything was saved there.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("easmappingedit".equals(actionId)) {
            BillList bl = (BillList)this.getControl("billlistap");
            bl.refresh();
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Without an operation result, success stays false and no log is written.
        Boolean success = Boolean.FALSE;
        OperationResult operationResult = e.getOperationResult();
        if (e.getOperationResult() != null) {
            success = Boolean.valueOf(operationResult.isSuccess());
        }

        // The operate key is compared without case; only a successful delete is logged.
        if ("delete".equalsIgnoreCase(e.getOperateKey()) && success.booleanValue()) {
            this.writeLogWithEntityNumber("bcm_easmembermap", ResManager.loadKDString("删除", "EasMemberMapListPlugin_4", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("体系", "EasMemberMapListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }

    }
}
