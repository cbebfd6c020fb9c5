/*
 * Drives the list page for check templates: a catalog tree of bcm_checktmplcatalog nodes, a bill
 * list of bcm_checktmpl rows, and model and scenario pickers that scope both. Shared state lives
 * in the page cache, and almost every handler reads it: the selected model id, the focused and
 * root catalog ids, the serialized catalog tree and the permission lists. afterCreateNewData or a
 * model change must fill that cache before tree clicks, toolbar items or list loads can act. A
 * list reload is set up in refreshBillList and narrowed further in setFilter through getFilter,
 * which combines catalog, scenario and permission conditions. Forms opened from here report back
 * through closedCallBack, which rebuilds the tree or reloads the list. Deletions go through a
 * confirm dialog, then checkTmpl, then the transactional deleteTmpl.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.Copy;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckTmplCatalogServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * <p>对账模板列表界面插件</p>
 */
public class CheckTmplListPlugin extends AbstractBaseListPlugin {
    /**
     * Key of the catalog tree control. Its node ids are catalog primary keys as strings, and the
     * focused one is mirrored in the page cache under "focusnodeid".
     */
    private static final String ctl_templatecatalog = "templatecatalog";
    private static final String ctl_billlistap = "billlistap";
    /**
     * Confirm-dialog callback ids dispatched in confirmCallBack. The first follows deleting the
     * selected templates, the second deleting a whole catalog.
     */
    private static final String callbackid_del_confirm = "callbackid_del_confirm";
    private static final String deletecatalog_comfirm = "deletecatalog_comfirm";
    /**
     * Button keys compared in click() against the lower-cased control key, so they must stay lower
     * case.
     */
    private static final String btn_addgroup = "btn_addgroup";
    private static final String btn_editgroup = "btn_editgroup";
    private static final String btn_delgroup = "btn_delgroup";
    private static final String btn_export = "btn_export";
    private static final String btn_import = "btn_import";
    private static final String btn_move = "btn_move";
    /**
     * Checkbox field. When it is true, getFilter also includes templates from every descendant of
     * the focused catalog, not only the focused catalog itself.
     */
    private static final String ctl_checkbox_tree = "treecheckbox";
    private static final String ctl_model = "model";
    private static final String ctl_scenario = "scenario";
    /**
     * Page cache keys written by initCheckTmplPerm: the administrator flag, the
     * template-id-to-permission-class map, and one JSON list of template ids for each of the
     * no-permission, read-only and read-write classes.
     */
    private static final String KEY_ADMINUSERBOL = "adminUserBol";
    private static final String KEY_ALLCHECKTMPLPERMMAP = "allCheckTmplPermMap";
    private static final String KEY_NOPERMCHECKTMPL = "nopermchecktmpl";
    private static final String KEY_READONLYCHECKTMPL = "readonlychecktmpl";
    private static final String KEY_READWRITEHECKTMPL = "readwritechecktmpl";

    /**
     * Localized operation labels passed to writeOperationLog. Each call loads the resource string
     * again, so the logged text follows the current user's language.
     */
    private static String getOperationDelete() {
        return ResManager.loadKDString("删除","CheckTmplListPlugin_0",  "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationView() {
        return ResManager.loadKDString("查看","CheckTmplListPlugin_1",  "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationCopy() {
        return ResManager.loadKDString("复制","CheckTmplListPlugin_2",  "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationExport() {
        return ResManager.loadKDString("导出","CheckTmplListPlugin_3",  "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Result labels logged with each operation; the failure label is used only by the catch block
     * of exportCheckTmpl.
     */
    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功","CheckTmplListPlugin_4",  "fi-bcm-formplugin", new Object[0]);
    }

    private static String getOperationStstusFail() {
        return ResManager.loadKDString("失败","CheckTmplListPlugin_5",  "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Runs before the form is built. It points the list's row editor at bcm_checktmpl and
     * registers the scenario field with the base class as a single-member picker of the LEAF type.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(ctl_billlistap);
        // 单据详情页面
        billList.setBillFormId("bcm_checktmpl");

        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        map.put(ctl_scenario, SingleF7TypeEnum.LEAF);
        super.initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the three catalog buttons to click(), where each is permission-checked before
        // acting on the focused node.
        this.addClickListeners(btn_addgroup,btn_editgroup,btn_delgroup);
        TreeView treeView = this.getControl(ctl_templatecatalog);

        BillList billList = this.getControl(ctl_billlistap);
		
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The node id must be cached before the reload, because the reload calls
                // setFilter, which reads "focusnodeid" to pick the catalog. Passing true lets
                // checkParams warn when no model is chosen.
                getPageCache().put("focusnodeid", evt.getNodeId().toString());
                refreshBillList(true);
            }
        });
    }

    /**
     * Supplies display text for two computed columns while the list packages each row; other
     * columns pass through unchanged.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            // checkconfig holds comma-separated dimension codes, for example "0,7", which
            // getCheckConfigName turns into readable names.
            if ("checkconfig".equals(key)) {
                String checkconfig = e.getRowData().getString("checkconfig");
                if (!StringUtils.isEmpty(checkconfig)) {
                    e.setFormatValue(this.getCheckConfigName(checkconfig));
                }
            } else if ("mulscenariotext".equals(key)) {
                // Runs one query per rendered row. It reads the template's scenario entries
                // (member id, number, name, scope and except flag), flattened to one row per
                // entry.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl", "id,scenarios.scenariomeb.id as scenariomeb.id,scenarios.scenariomeb.number as scenariomeb.number,scenarios.scenariomeb.name as scenariomeb.name,scenarios.scenarioscope as scenarioscope,scenarios.isexcept as isexcept", new QFilter[]{new QFilter("id", "=", e.getRowData().getPkValue())});
                // Rows that carry no scenario member come back with id 0 and are dropped, so they
                // add nothing to the joined text.
                dynamicObjects.removeIf(o -> o.getLong("scenariomeb.id") == 0);
                // p1 holds the combined scenario text shown in the cell; the per-item list in p2
                // is not used here.
                Pair<String, List<Map<String, Object>>> p = PaperTemplateSceneSettingHelper.getItemAndNameByDyn(dynamicObjects);
                e.setFormatValue(p.p1);
            } 
        }
    }

    /**
     * Intercepts the platform's own bill opening and shows the form itself, so it can pass the
     * model and scenario ids and control the page id.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        IFormView parentView = this.getView().getParentView();
        String pageId = this.getView().getPageId() + e.getParameter().getPkId();
        
        IDataModel model = this.getModel();
        DynamicObject modelDyn = (DynamicObject) model.getValue(ctl_model);
        DynamicObject sceneDyn = (DynamicObject) model.getValue(ctl_scenario);

        // Without a model the editor cannot be scoped, so opening is cancelled with an error
        // notification.
        if(modelDyn == null){
            this.getView().showErrorNotification(
                ResManager.loadKDString("请输入体系后再进行后续操作。", "CheckTmplListPlugin_6",
                    "fi-bcm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        BillShowParameter parameter = e.getParameter();
        // Only new bills receive the model and scenario ids; an empty scenario is sent as 0. The
        // pk id is also passed under "pageId".
        if(parameter.getStatus() == OperationStatus.ADDNEW){
            parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getPkValue());
            parameter.setCustomParam("KEY_SCENARIO_ID" , sceneDyn == null ? 0 : sceneDyn.getPkValue());
            parameter.setCustomParam("pageId", e.getParameter().getPkId());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCaption(ResManager.loadKDString("对账模板", "CheckTmplListPlugin_7",
            "fi-bcm-formplugin", new Object[0]));
        }
        // The page id is the list page id followed by the pk, the same scheme actionEdit uses, so
        // a given template always maps to the same tab id.
        parameter.setPageId(pageId);
        // When this list is embedded in a parent page, the form is shown from the parent and the
        // parent's pending actions are sent to the client. Otherwise this view does both.
        if (parentView == null) {
            this.getView().showForm(parameter);
            this.getView().sendFormAction(this.getView());
        } else {
            parentView.showForm(parameter);
            this.getView().sendFormAction(parentView);
        }
        // Cancels the default opening because the form was already shown above; without it the
        // bill would open a second time.
        e.setCancel(true);
    }

    /**
     * A row hyperlink opens the template through actionEdit and cancels the platform's own link
     * handling. actionEdit works on the list's focused row, while the view log entry uses the
     * clicked row taken from the event.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        this.actionEdit();
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent  = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        writeOperationLog(getOperationView(), currentRow.getNumber(), currentRow.getName(),getOperationStstusSuccess());
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // After a successful copy, logs the number and name of the first selected source template,
        // read back from the database. Other operations are ignored here.
        if(afterDoOperationEventArgs.getOperateKey().equals("copy")){
            ListSelectedRow listSelectedRow = ((Copy) afterDoOperationEventArgs.getSource()).getListSelectedData().get(0);
            Object id = listSelectedRow.getPrimaryKeyValue();
            QFilter qcf = new QFilter("id", "=", id);
            DynamicObject data = QueryServiceHelper.queryOne("bcm_checktmpl", "name,number", new QFilter[]{qcf});
            writeOperationLog(getOperationCopy(), data.getString("number"), data.getString("name"), getOperationStstusSuccess());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Before a copy, verifies that the first selected template still exists, so a row deleted
        // elsewhere since the list loaded is not copied. Other selected rows are not checked.
        if (args.getSource() instanceof Copy && !args.getListSelectedData().isEmpty()) {
            if (!QueryServiceHelper.exists("bcm_checktmpl", args.getListSelectedData().get(0).getPrimaryKeyValue())) {
                getView().showTipNotification(ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42",
                    "fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // validate() silently ignores every toolbar item until a model id is in the page cache.
        if (!this.validate()) {
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case "btn_addnew":
                this.actionAddNew();
                break;
            case "btn_assign":
                this.actionAssign();
                break;
            case "btn_delete":
                this.actionDelete();
                break;
            case "btn_refresh":
                this.actionRefresh();
                break;
            case btn_export:
                this.exportCheckTmpl();
                break;
            case btn_import :
                this.importCheckTmpl();
                break;
            case btn_move:
                this.movetemplate();
                break;
            case "btn_order":
                showTemplateOrderView();
                break;
            case "btn_layout":
                // Opens the layout settings form modally for the current model. Its close callback
                // id matches no case in closedCallBack, so closing it causes no reload.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_checktmpllayoutfrom");
                showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                final CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_checktmpllayoutfrom");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            case "btn_enable":
                // Enable and disable share one path that differs only in the flag written.
                updateCheckTmplEnable(true);
                break;
            case "btn_disable":
                updateCheckTmplEnable(false);
                break;
            default:
                break;
        }
    }

    private void showTemplateOrderView() {
        // Opens the modal ordering form for the current model and scenario. With no model,
        // checkParams shows a tip and nothing opens.
        if(!this.checkParams(true)){
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_checktmpl_order");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Roots the dialog at the parent page when this list is embedded, so the dialog belongs to
        // the outer page.
        if(this.getView().getParentView() != null ){
            param.setRootPageId(this.getView().getParentView().getPageId());
        }
        param.setCustomParam("KEY_MODEL_ID", getValueId(ctl_model));
        param.setCustomParam("KEY_SCENARIO_ID" , getValueId(ctl_scenario));
        param.setCaption(ResManager.loadKDString("对账模板排序（支持拖拽移动排序）", "CheckTmplListPlugin_33",
            "fi-bcm-formplugin", new Object[0]));
        // The order form returns a boolean; closedCallBack reloads the list and shows a success
        // tip only when it is true.
        final CloseCallBack closeCallBack = new CloseCallBack(this, "tmpl_order");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    private void importCheckTmpl(){
        // Starts the batch import through the base class with CheckTmplBatchImportPlugin. The
        // close callback id "CheckTmplImportPlugin" is answered in closedCallBack by reloading the
        // list.
        this.invokeOperation("bcm_checktmpl", "kd.fi.bcm.formplugin.check.CheckTmplBatchImportPlugin",
            ResManager.loadKDString("对账模板", "CheckTmplListPlugin_7",
                "fi-bcm-formplugin", new Object[0]), "CheckTmplImportPlugin");
        // Clears the bcm_checktmpl entity cache so later loads read the imported templates instead
        // of cached copies.
        SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
    }

    private void exportCheckTmpl() {
        // Exports the selected templates. It collects their ids, logs each one as exported, checks
        // that all still exist, then hands an id filter to exportData.
        BillList billList = this.getControl(ctl_billlistap);
        ListSelectedRowCollection ls = billList.getSelectedRows();
        try {
            if (ls.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择记录。", "CheckTmplListPlugin_8",
                    "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Set<Object> set = new HashSet<>(16);
            // Success entries are written while the ids are gathered. If anything later throws,
            // the catch block adds a failure entry for every selected row and rethrows the message
            // as a business exception.
            for (ListSelectedRow row : ls) {
                set.add(row.getPrimaryKeyValue());
                writeOperationLog(getOperationExport(), row.getNumber(), row.getName(), getOperationStstusSuccess());
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl", "id",
                new QFilter[] { new QFilter("id", "in", set) });
            // The set holds one id per selected row. If another user deleted one, the query
            // returns fewer rows (for example 3 selected and 2 found), and the export stops with a
            // refresh tip.
            if (dynamicObjects.size() != set.size()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            this.exportData("bcm_checktmpl", new QFilter("id", "in", set).toArray());
        } catch (Exception e) {
            for (ListSelectedRow row : ls) {
                writeOperationLog(getOperationExport(), row.getNumber(), row.getName(), getOperationStstusFail());
            }
            throw new KDBizException(e.getMessage());
        }
    }
    protected void exportData(String entityName, QFilter[] qFilters){
        // Builds the download for the given filters and returns without doing anything when there
        // are none. It finds the import template registered for the entity, runs
        // CheckTmplExportPlugin with the current model id and that template id, and pushes the
        // returned URL to the browser.
        if(qFilters.length==0){
            return;
        }
        String entityNameImp = entityName;
        long modelId = getModelId();
            // Matches templates of this entity whose type is IMPT or unset. At most two keys are
            // fetched, and only the first is used.
            QFilter[] filters = new QFilter[] {
                new QFilter("bizobject.number","=",entityNameImp),new QFilter("templatetype","=","IMPT").or(new QFilter("templatetype","is null",null))
            };
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters, "", 2);
            try{
                FormView formView = (FormView)this.getView();
                String routeAppId = formView.getFormShowParameter().getServiceAppId();
                CheckTmplExportPlugin exportor = new CheckTmplExportPlugin();
                // If no template matched, pkIds.get(0) throws, and the catch below reports that
                // the export template should be checked. Any failure inside export is reported the
                // same way, with the original exception kept as the cause.
                String url = exportor.export(routeAppId, entityNameImp, modelId, qFilters, (Long)pkIds.get(0), entityNameImp);
			    // An empty URL means nothing is downloaded and no message is shown.
			    if (StringUtils.isNotEmpty(url)) {
                    //使用前端API实现下载
                    this.getClientViewProxyService().addAction("download", url);
                }
            }catch(Exception e){
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在！", "CheckTmplListPlugin_9",
                "fi-bcm-formplugin", new Object[0])));
            } 
       }
    private IClientViewProxy getClientViewProxyService() {
		// Client proxy used to queue the download action that the browser carries out.
		return this.getView().getService(IClientViewProxy.class);
	}

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Catalog buttons need a cached model. The focused node defaults to "0" when none is
        // cached, and each button checks its own permission item through doCheckPermission before
        // acting.
        if (!this.validate()) {
            return;
        }
        String nodeId = this.getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(nodeId)) {
            nodeId = "0";
        }
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case btn_addgroup:
                super.doCheckPermission("bcm_checktmpllist", "47156aff000000ac");
                this.newTemplateCatalog(nodeId,true);
                break; 
            case btn_editgroup:
                super.doCheckPermission("bcm_checktmpllist", "4715a0df000000ac");
                this.newTemplateCatalog(nodeId,false);
                break;
            case btn_delgroup:
                super.doCheckPermission("bcm_checktmpllist", "4715e1f1000000ac");
                // Deletion is refused for the root and for the model's default catalogs, whose
                // numbers are the ElimTypeEnum numbers other than "root". Their ids are collected
                // as strings so they compare directly with the cached node id.
                String modelid = this.getPageCache().get("KEY_MODEL_ID");
                QFilter modelFilter = new QFilter("model", QCP.equals,LongUtil.toLong(modelid));
                ElimTypeEnum[] checkTypes = ElimTypeEnum.values();
                List<String> checkTypeNumbers = new ArrayList<>(10);
                for(ElimTypeEnum checkType : checkTypes){
                    if(!"root".equals(checkType.getNumber())){
                        checkTypeNumbers.add(checkType.getNumber());
                    }
                }
                QFilter numberFilter = new QFilter("number", QCP.in,checkTypeNumbers);
                DynamicObjectCollection  defaultCatalogObjs = QueryServiceHelper.query(
                    "bcm_checktmplcatalog", "id", new QFilter[]{modelFilter,numberFilter});

                Set<String> defaultCatalogIds = new HashSet<>(16);
                for(DynamicObject id : defaultCatalogObjs ){
                    defaultCatalogIds.add(String.valueOf(id.getLong("id")));
                }
                if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", 
                            "CheckTmplListPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if(defaultCatalogIds.contains(nodeId)){
                    this.getView().showTipNotification(ResManager.loadKDString("默认分类节点不能删除。", 
                            "CheckTmplListPlugin_11", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The actual deletion waits for confirmCallBack under deletecatalog_comfirm, which
                // also removes every template in the catalog.
                this.getView().showConfirm(ResManager.loadKDString("删除模板分类将会删除该分类下所有模板，是否继续删除？", "CheckTmplListPlugin_12", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(deletecatalog_comfirm, this));
                break;
            default:
                break;
        }
    }
   
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reacts to the tree checkbox, model and scenario fields; like the toolbar, this handler
        // does nothing before a model id is cached.
        if (!this.validate()) {
            return;
        }

        String key = e.getProperty().getName();
        switch (key) {
            case ctl_checkbox_tree:
                this.refreshBillList(true);
                break;
            case ctl_model:
                String modelId = UserSelectUtil.getF7SelectId(this.getView(), ctl_model);
                // A cleared model picker is set back to the cached model. Picking the same model
                // again returns early without reloading anything.
                if (modelId == null) {
                    modelId = this.getPageCache().get("KEY_MODEL_ID");
                    this.getModel().setValue(ctl_model, modelId);
                } else if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                } else {
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    // The new id is cached before initCheckTmplPerm runs, because getModelId,
                    // which that method uses, reads it from the page cache.
                    this.getPageCache().put("KEY_MODEL_ID", modelId);
                    initCheckTmplPerm();
                }
                // After a model switch, the scenario is replaced with the one remembered for that
                // model, or cleared. The tree is then rebuilt, which resets the focused catalog to
                // the root, and the list reloads without the no-model tip.
                this.getModel().setValue(ctl_scenario, getUserScene(modelId));
                this.refreshTree();
                this.refreshBillList(false);
                break;
            case ctl_scenario:
                // Saves the chosen scenario for the current model so the next visit restores it,
                // then reloads the list.
                String modelID = this.getPageCache().get("KEY_MODEL_ID");
                String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), ctl_scenario);
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelID, scenarioId);
                this.refreshBillList(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Initial load, in this order: resolve and cache the model, limit the scenario picker to
        // that model, restore the remembered scenario, load permissions, build the tree, load the
        // list. Each later step reads the cached model id.
        super.afterCreateNewData(e);
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // A missing or "0" model param falls back to the model that UserSelectUtil resolves for
        // this form. An explicit model is saved as the user's latest selection.
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), ctl_model);
        } else {
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }
        this.getModel().setValue(ctl_model, modelId);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        BasedataEdit scenarioF7 = this.getControl(ctl_scenario);
        scenarioF7.setQFilter(new QFilter("model", QCP.equals, modelId));
        this.getModel().setValue(ctl_scenario, this.getUserScene(modelId));
        initCheckTmplPerm();
        this.refreshTree();
        this.refreshBillList(false);
    }

    private Long getUserScene(String modelId){
        //查询用户上次选择的场景
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        DynamicObject dyn = UserSelectUtil.getUserSelectById(modelId,
                ctl_scenario, application);
        return (dyn == null || dyn.getLong(ctl_scenario) == 0) ? null : dyn.getLong(ctl_scenario);
    }

    /**
     * Overridden with an empty body and without calling the superclass, so no column changes are
     * made at this point.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Double-click opens the focused template through actionEdit and cancels the default bill
        // opening.
        super.listRowDoubleClick(evt);
        this.actionEdit();
        evt.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // Completes the two confirmed deletions; any result other than Yes leaves the data
        // untouched.
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case callbackid_del_confirm:
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    BillList billList = this.getControl(ctl_billlistap);
                    Set<Object> ids = new HashSet<>(10);
                    // Both ids and the id-to-name map come from the selected rows. checkTmpl then
                    // removes from ids every template that already has check records and shows
                    // their names.
                    billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
                    Map<Object, String> collect = billList.getSelectedRows()
                            .stream()
                            .collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue, ListSelectedRow::getName));
                    checkTmpl(collect, ids);
                    // If every selected template has records, ids is empty and nothing is deleted
                    // or logged. Otherwise only the remaining templates are deleted and logged;
                    // for example, 4 selected with 1 blocked yields 3 log entries.
                    if (!ids.isEmpty()) {
                        this.deleteTmpl(ids, null);
                        for(int i = 0; i < billList.getSelectedRows().size(); i++){
                            ListSelectedRow listSelectedRow = billList.getSelectedRows().get(i);
                            if (ids.contains(listSelectedRow.getPrimaryKeyValue())) {
                                writeOperationLog(getOperationDelete(),listSelectedRow.getNumber(), listSelectedRow.getName(), getOperationStstusSuccess());
                            }
                        }
                        this.refreshBillList(true);
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("删除成功。", "CheckTmplListPlugin_13", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                break;
            case deletecatalog_comfirm:
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    BillList billList = this.getControl(ctl_billlistap);
                    Set<Object> ids = new HashSet<>(16);
                    // The id set starts with every row the list currently holds, which with the
                    // child-catalog checkbox on can include templates from descendant catalogs. It
                    // then adds every template whose catalog is the focused node.
                    billList.getCurrentListAllRowCollection().forEach(e -> ids.add(e.getPrimaryKeyValue()));
                    String focusCatalogId = (String) ((TreeView) this.getControl(ctl_templatecatalog)).getTreeState().getFocusNode().get("id");
                    QueryServiceHelper.query("bcm_checktmpl", "id", new QFilter("templatecatalog", QCP.equals, LongUtil.toLong(focusCatalogId)).toArray())
                            .forEach(e -> ids.add(e.getLong("id")));
                    // The name map is built only from ids that still exist in the database, so its
                    // size counts the live templates before checkTmpl removes any.
                    Map<Object, String> collect = QueryServiceHelper.query("bcm_checktmpl", "id,name", new QFilter("id", QCP.in, ids).toArray()).stream()
                            .collect(Collectors.toMap(k -> k.get("id"), v -> v.getString("name")));
                    checkTmpl(collect, ids);
                    // When checkTmpl removes blocked templates, the sizes differ and the whole
                    // catalog deletion is abandoned; for example, 5 templates with 1 blocked gives
                    // 4 against 5. A listed template deleted elsewhere also causes a mismatch and
                    // stops here.
                    if (ids.size() != collect.size()) {
                        return;
                    }
                    TreeView tree = this.getControl(ctl_templatecatalog);
                    Map<String, Object> map = tree.getTreeState().getFocusNode();
                    String nodeId = (String) map.get("id");
                    // The catalog is read before deleteTmpl removes it, so its number and name are
                    // still available for the log entry.
                    DynamicObject catalog = QueryServiceHelper.queryOne("bcm_checktmplcatalog", "id, number, name",
                            new QFilter[]{new QFilter("id", QCP.equals, LongUtil.toLong(nodeId))});
                    // Passing the node id makes deleteTmpl remove the catalog row in the same
                    // transaction as its templates and assignments.
                    this.deleteTmpl(ids, nodeId);
                    this.refreshTree();
                    this.refreshBillList(true);
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("删除成功。", "CheckTmplListPlugin_13", "fi-bcm-formplugin", new Object[0]));
                    OperationLogUtil.writeOperationLog(OpItemEnum.DELETE.getName(), String.format(ResManager.loadKDString("%1$s %2$s，删除成功","CheckTmplListPlugin_43", "fi-bcm-formplugin", new Object[0]), catalog.getString("number"), catalog.getString("name")), this.getModelId(), "bcm_checktmplcatalog");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Handles results from forms opened by this list, keyed by the action id each
        // CloseCallBack was given.
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case "bcm_checktmpl":
                this.refreshBillList(true);
                break;
            case "bcm_checktmplcatalog":
                // The catalog form returns a list of ids. When there is at least one, the tree is
                // rebuilt and focus moves to the first id.
                final JSONArray ids = null == evt.getReturnData() ? null : new JSONArray((List) evt.getReturnData());
                if (ids != null && ids.size() > 0) {
                    this.refreshTree();
                    final String nodeid = ids.get(0).toString();
                    // initTree has just refocused the root and reset "focusnodeid". So the saved
                    // id is looked up in the refreshed cached tree list, and both the tree focus
                    // and the cache are moved to it before the list reloads. If the id is not
                    // found, focus stays on the root.
                    List<Map<String, String>> treeList = SerializationUtils.fromJsonString(
                            this.getPageCache().get("treelist"), List.class);
                    for (Map<String, String> m : treeList) {
                        if (nodeid.equals(m.get("id"))) {
                            TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
                            ((TreeView) this.getControl(ctl_templatecatalog)).focusNode(node);
                            this.getPageCache().put("focusnodeid", nodeid);
                        }
                    }
                    this.refreshBillList(true);
                }
                break;
            case "processClosedCallBack":
                this.refreshBillList(true);
                break;
            case "CheckTmplImportPlugin":
                this.refreshBillList(true);
                break;
            case "tmpl_order":
                if (returnData != null) {
                    // Unboxes the boolean the order form returns; a null result is skipped above.
                    boolean isRefresh = (boolean) returnData;
                    if (isRefresh) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。",
						"CheckTmplListPlugin_34", "fi-bcm-formplugin", new Object[0]));
                        this.actionRefresh();
                    }
                }
                break;
            case "bcm_checktmplmove":
                // The move form returns data only when something moved, and only then is success
                // shown; the list is reloaded either way.
                if(null != evt.getReturnData()){
                    this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。",
						"CheckTmplListPlugin_32", "fi-bcm-formplugin", new Object[0]));
                }
                this.refreshBillList(true);
                break;
            default:
                break;
        }
    }

    private void actionRefresh() {
        // A manual reload shows the no-model tip when no model is chosen.
        this.refreshBillList(true);
    }

    private void actionEdit() {
        // Opens the focused template for editing in its own main tab, or brings an existing tab
        // forward. A non-empty selection is required, but the focused row, not the selection,
        // decides which template opens.
        BillList list = (BillList) this.getControl(ctl_billlistap);
        if (!list.getSelectedRows().isEmpty()) {
            // The template is loaded and then checked again in the database. A row deleted after
            // the list loaded therefore gets a refresh tip instead of an empty editor.
            DynamicObject dynamicObject = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
            // 查询指定单据是否被删除
            if (dynamicObject == null || !QueryServiceHelper.exists("bcm_checktmpl", dynamicObject.getLong("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42",
                    "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String id = dynamicObject.get("id").toString();
            String name = dynamicObject.get("name").toString();
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "bcm_checktmpl");
            openParameter.put("pkId", id);
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            // 已打开的页签直接激活，否则新开页签
            String pageId = this.getView().getPageId() + id;
            if (mainPageView == null || mainPageView.getView(pageId) == null) {
                // Without a main view, this view becomes the target of sendFormAction.
                mainPageView = mainPageView == null ? this.getView() : mainPageView;
                FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
                formShowParameter.setPageId(pageId);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
                formShowParameter.setCustomParam("KEY_SCENARIO_ID", this.getValueId(ctl_scenario));
                // Passes this template's permission class from the cached map. initCheckTmplPerm
                // writes that map only for non-administrators, so the value is null when no map
                // was cached.
                formShowParameter.setCustomParam("checkTmplPerm", this.getAllCheckTmplPermMap().get(dynamicObject.getString("id")));
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCaption(String.format(ResManager.loadKDString("对账模板-%s", "CheckTmplListPlugin_14",
                        "fi-bcm-formplugin", new Object[0]),name));
                // Closing the editor comes back as "bcm_checktmpl" and reloads the list.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_checktmpl"));
                if (parentView == null) {
                    this.getView().showForm(formShowParameter);
                    this.getView().sendFormAction(mainPageView);
                } else {
                    parentView.showForm(formShowParameter);
                    this.getView().sendFormAction(parentView);
                }
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
        }
    }

    private void actionAddNew() {
        // Opens a blank template editor filed under the focused catalog. The root, or no focus at
        // all ("0"), is refused, because new templates must go into a child catalog.
        String catelogId = this.getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(catelogId)) {
            catelogId = "0";
        }
        if (catelogId.equals(this.getPageCache().get("headnodeid")) || catelogId.equals("0")) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点下不能新增模板。", "CheckTmplListPlugin_15",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        } 
       
        // The catalog is sent as JSON text carrying only its id; the name is left empty.
        JSONObject catalog = new JSONObject();
        catalog.put("id", catelogId);
        catalog.put("name", "");

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_checktmpl");
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("KEY_SCENARIO_ID" , this.getValueId(ctl_scenario));
        formShowParameter.setCustomParam("catalog", catalog.toJSONString());
        formShowParameter.setCustomParam("isNew", Boolean.TRUE);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("对账模板-新增", "CheckTmplListPlugin_17",
                "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_checktmpl"));
        this.getView().showForm(formShowParameter);
    }

    private void actionDelete() {

        // Validates a delete request and asks for confirmation; the deletion itself happens in
        // confirmCallBack.
        BillList billList = this.getControl(ctl_billlistap);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的对账模板。", "CheckTmplListPlugin_18",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }else {
            List<Object> ids = new ArrayList<>(10);
            billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl", "id" ,new QFilter[]{new QFilter("id", "in", ids)});
            // Stops with a refresh tip when any selected template no longer exists, by comparing
            // the selected count with the found count.
            if(dynamicObjects.size() != ids.size()){
                this.getView().showTipNotification(
                    ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<Long> readOnlyIds = getCheckTmplPermByType(KEY_READONLYCHECKTMPL);
            AtomicBoolean containReadOnly = new AtomicBoolean(false);
            // For non-administrators, one read-only template in the selection blocks the whole
            // delete. The check is skipped for administrators and for users with no read-only
            // templates.
            if (!getAdminUserBol() && !CollectionUtils.isEmpty(readOnlyIds)) {
                ids.forEach(id ->{
                    if(readOnlyIds.contains(id)){
                        containReadOnly.set(true);
                        return;
                    }
                });
            }
            if(containReadOnly.get()) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的模板包含只读模板，操作失败。", "CheckTmplListPlugin_19", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            long modelId = this.getModelId();
            // Templates of this model that are already assigned are named in the confirmation,
            // separated by spaces, because deleteTmpl also removes their assignment rows.
            DynamicObjectCollection assignsTmplColl = QueryServiceHelper.query("bcm_checktmplassignentry", "template", new QFBuilder()
                    .add("model", QCP.equals, modelId).add("template", "in", ids)
                    .toArray());
            List<Long> assignsTmpls = new ArrayList<>(10);
            if (assignsTmplColl.size() != 0) {
                assignsTmplColl.forEach(e -> assignsTmpls.add(e.getLong("template")));
                DynamicObjectCollection tmplNamesColl = QueryServiceHelper.query("bcm_checktmpl", "name",
                        new QFBuilder().add("model", QCP.equals, modelId).add("id", QCP.in, assignsTmpls).toArray());
                StringBuilder tmplnames = new StringBuilder();
                for (DynamicObject name : tmplNamesColl) {
                    tmplnames.append(name.get("name")).append(' ');
                }
                this.getView().showConfirm(String.format(ResManager.loadKDString("其中模板%s已分配，确认是否删除？", "CheckTmplListPlugin_20",
                        "fi-bcm-formplugin", new Object[0]),tmplnames.toString()), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(callbackid_del_confirm, this));
                return;
            }
            // With no assignments a plain confirmation is shown; both paths use the same callback
            // id.
            this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "CheckTmplListPlugin_22",
                    "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(callbackid_del_confirm, this));
        }
    }

    private void updateCheckTmplEnable(boolean isEnable) {
        // Sets the enabled flag of the selected templates with one SQL update, after the same
        // existence and read-only checks that deletion uses.
        BillList billList = this.getControl(ctl_billlistap);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先选择要操作的对账模板。", "CheckTmplListPlugin_35",
                    "fi-bcm-formplugin", new Object[0]));
        } else {
            // The check uses >= 1000, so at most 999 templates can be changed at once; their ids
            // are written into an IN list below.
            if(billList.getSelectedRows().size() >= 1000){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请选择1000个以内的对账模板再操作。", "CheckTmplListPlugin_37",
                        "fi-bcm-formplugin", new Object[0]));
                return ;
            }
            List<Object> ids = new ArrayList<>(10);
            Map<Object,ListSelectedRow> datas = new HashMap<>(16);
            billList.getSelectedRows().forEach(e -> {
                ids.add(e.getPrimaryKeyValue());
                datas.put(e.getPrimaryKeyValue(), e);
                }
            );
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl", "id" ,new QFilter[]{new QFilter("id", "in", ids)});
            if(dynamicObjects.size() != ids.size()){
                this.getView().showTipNotification(
                    ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<Long> readOnlyIds = getCheckTmplPermByType(KEY_READONLYCHECKTMPL);
            List<Object> selectReadOnlyIds = new ArrayList<>(10);
            if (!getAdminUserBol() && !CollectionUtils.isEmpty(readOnlyIds)) {
                selectReadOnlyIds = ids.stream().filter(readOnlyIds::contains).collect(Collectors.toList());
            }
            if(selectReadOnlyIds.size() > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的模板包含只读模板，操作失败。", "CheckTmplListPlugin_19", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Builds the IN list from the ids; for example, ids 11 and 12 give "... where fid in
            // (11,12)". The flag, the current user id and the current time are bound as the three
            // parameters.
            StringBuilder sqlBuilder = new StringBuilder("update t_bcm_checktmpl set fisenable = ? ," +
                "fmodifierid = ? ," +
                "fmodifytime = ? where fid in (");
            for(Object id : ids){
                sqlBuilder.append(id).append(',');
            }
            // Removes the trailing comma. The list cannot be empty here, because an empty
            // selection returned earlier.
            sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
            sqlBuilder.append(')');
            DB.update(DBRoute.of("bcm"),sqlBuilder.toString(), new Object[] {isEnable,Long.valueOf(RequestContext.get().getUserId()), TimeServiceHelper.now()});
            // The update bypasses the entity layer, so the bcm_checktmpl cache is cleared to make
            // later loads see the new flag and modifier.
            SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
            if(isEnable){
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
                        "CheckTmplListPlugin_36", "fi-bcm-formplugin", new Object[0]));
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。",
                        "CheckTmplListPlugin_38", "fi-bcm-formplugin", new Object[0]));
            }
            // Logs each selected row as enabled or disabled, with a success status.
            for(int i = 0; i < billList.getSelectedRows().size(); i++){
                ListSelectedRow listSelectedRow = billList.getSelectedRows().get(i);
                String opName = isEnable ?ResManager.loadKDString("启用",  "CheckTmplListPlugin_39", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("禁用",  "CheckTmplListPlugin_40", "fi-bcm-formplugin", new Object[0]);
                writeOperationLog(opName,listSelectedRow.getNumber(), listSelectedRow.getName(), getOperationStstusSuccess());
            }
            // Reloads without the no-model tip; refreshBillList also clears the selection.
            this.refreshBillList(false);
        }

    }


    private void refreshBillList(boolean showMsg) {
        // Rebuilds the list filter for the current model and scenario and reloads. Sorting is by
        // sequence, then id, and is set on both the filter parameter and the list.
        BillList billList = this.getControl(ctl_billlistap);
        FilterParameter fp = new FilterParameter();
        fp.setOrderBy("sequence asc,id asc");
        if (this.checkParams(showMsg) ) {
            // 模型筛选
            QFilter filter = new QFilter("model", QCP.equals, getValueId(ctl_model));
            // The scenario part comes from CheckUtil.getApplySceneTmpls, called with the model and
            // scenario ids. The catalog and permission parts are added later in setFilter.
            filter.and("id","in",CheckUtil.getApplySceneTmpls(getValueId(ctl_model),getValueId(ctl_scenario)));
            fp.setFilter(filter);
        } else {
            // Without a model, the 1 = 0 condition matches no row and the data is cleared, so the
            // list shows nothing instead of every template.
            fp.setFilter(new QFilter("1", "=", 0));
            billList.clearData();
        }
        billList.setFilterParameter(fp);
        billList.setOrderBy("sequence asc,id asc");
        // Clears the selection so that actions after a reload do not act on rows from the old
        // result.
        billList.clearSelection();
        billList.refresh();
    }

    private Long getValueId(String keyName) {
        // Returns the id of the base data held in a field, or 0 when the field is empty. That 0 is
        // what the forms opened from here receive for "no scenario".
        DynamicObject obj = (DynamicObject) this.getModel().getValue(keyName);
        Long res = 0L;
        if (obj != null) {
            res = obj.getLong("id");
        }
        return res;
    }

    private boolean checkParams(boolean showMsg) {
        //判断是否有体系
        Object model =  this.getModel().getValue(ctl_model);
        if(model == null){
            if(showMsg){
                this.getView().showTipNotification(ResManager.loadKDString("请输入“体系”。", 
                    "CheckMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
            }
           return false;
        }
        return true;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Called on every list load. It adds the catalog, scenario and permission filter from
        // getFilter to the platform's own filters.
        e.getQFilters().add(this.getFilter());
    }

    private QFilter getFilter() {
        // Combines the catalog condition with the scenario and permission conditions. With no
        // focused catalog it returns 1 = 0, so the list stays empty.
        String nodeid = this.getPageCache().get("focusnodeid");
        if(nodeid == null){
            return new QFilter("1", "=", 0);
        }
        
        boolean isallchild = Boolean
                .parseBoolean(this.getModel().getValue(ctl_checkbox_tree).toString());

        QFilter qFilter1 = new QFilter("templatecatalog", QCP.equals,
                ConvertUtil.convertObjToLong(nodeid));
        QFilter qFilter_scene = new QFilter("id", QCP.in,CheckUtil.getApplySceneTmpls(getValueId(ctl_model),getValueId(ctl_scenario)));
        QFilter qFilter2 = null;
        // With the checkbox on, descendant catalogs come from the cached tree list. For example,
        // focus 10 with child 11 and grandchild 12 gives templatecatalog = 10 OR templatecatalog
        // IN (11, 12); a leaf catalog adds nothing.
        if (isallchild) {
            List<Map<String, String>> treeList = SerializationUtils.fromJsonString(
                    this.getPageCache().get("treelist"), List.class);
            List<Long> list = new ArrayList<>(10);
            this.queryAllChildNodeList(nodeid, treeList, list);
            if(list.size() > 0){
                qFilter2 = new QFilter("templatecatalog", QCP.in, list);
            }
            
        }
        qFilter1 = qFilter2 == null ? qFilter1 : qFilter1.or(qFilter2);
        // The scenario condition is ANDed after the OR, so it applies to both catalog branches.
        qFilter1 = qFilter1.and(qFilter_scene);
        List<Long> noPermCheckTmpIds = getCheckTmplPermByType(KEY_NOPERMCHECKTMPL);
        // Non-administrators also lose templates whose permission class is no-permission; without
        // cached no-permission ids the condition is skipped.
        if(!getAdminUserBol() && !CollectionUtils.isEmpty(noPermCheckTmpIds)){
            qFilter1 = qFilter1.and("id",QCP.not_in,noPermCheckTmpIds);
        }
        return qFilter1;
    }

    private void actionAssign() {
        // Opens the assignment tab for the selected templates with the model, the scenario and the
        // user's no-permission template ids. Without a selection only a tip is shown.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_checktmplassign");
        // Roots the new tab at the parent page when embedded, otherwise at this page, and places
        // it in the "_submaintab_" target.
        String pageId = null == this.getView().getParentView() ? this.getView().getPageId() : this.getView().getParentView().getPageId();
        param.setRootPageId(pageId);
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", this.getValueId(ctl_model));
        param.setCustomParam("scene", this.getValueId(ctl_scenario));
        param.setCustomParam("noPermIds", this.getCheckTmplPermByType(KEY_NOPERMCHECKTMPL));
        
        Object[] rows = this.getSelectTemplate();
        if(rows == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择记录。",
                    "CheckTmplListPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (rows != null && rows.length > 0) {
            param.setCustomParam("rows", rows);
        }
        param.setCaption(ResManager.loadKDString("对账模板-分配",
        		"CheckTmplListPlugin_23", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(param);
    }

    /**
     * 获取选择的模板
     */
    private Object[] getSelectTemplate() {
        // Returns the selected primary keys, or null when nothing is selected so that actionAssign
        // can tell the user.
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if(rows.size() > 0){
            return rows.getPrimaryKeyValues();
        }
        return null;
    }

    @SuppressWarnings("unused")
    private void openCheckTemplatePage(TemplateModel template) {
        // Opens or activates the editor for the given template model through the parent view. Both
        // the main view and the parent view are dereferenced, so both must exist. Closing returns
        // "processClosedCallBack", which reloads the list.
        IFormView mainPageView = this.getView().getMainView();
        String pageId = this.getView().getPageId() + template.getId();
        IFormView parentView = this.getView().getParentView();
        if (mainPageView.getView(pageId) == null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_checktmpl");
            formShowParameter.setPageId(pageId);
            formShowParameter.setParentPageId(parentView.getPageId());
            formShowParameter.setParentFormId(parentView.getEntityId());
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
            formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
            formShowParameter.setCaption(String.format(ResManager.loadKDString("编辑模板-%s", "CheckTmplListPlugin_25",
                    "fi-bcm-formplugin", new Object[0]), template.getName()));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("List_entry", Boolean.TRUE);
            formShowParameter.setCustomParam("rank",this.getPageCache().get("rank"));
            CloseCallBack closeCallBack = new CloseCallBack(this, "processClosedCallBack");
            formShowParameter.setCloseCallBack(closeCallBack);
            parentView.showForm(formShowParameter);
            this.getView().sendFormAction(parentView);
        } else {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        }
    }

    private void refreshTree() {
        // Rebuilds the catalog tree from the database; initTree also resets the cached focus and
        // root ids to the root catalog.
        TreeView tree = this.getControl(ctl_templatecatalog);
        tree.deleteAllNodes();
        this.initTree();
    }

    private void initTree() {
        // Loads the model's catalogs ordered by id, caches them as a flat JSON list, and builds
        // the tree under a top node labelled with the template caption.
        TreeNode templatecatalog = new TreeNode();

        String algoKey = this.getClass().getName();
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        String entityName = "bcm_checktmplcatalog";
        String selectFields = "id,name,number,parent"; 
        QFilter fmodelid = new QFilter("model", QCP.equals, ConvertUtil.convertObjToLong(modelID));
        QFilter[] filters = new QFilter[] {fmodelid};
        String orderBys = "id";
        String headid = "";

        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields,
                filters, orderBys);

        // When a model has no catalogs, CheckTmplCatalogServiceHelper creates a default root and
        // the query is repeated, so the tree can be built from the new rows.
        if (dcs == null || dcs.size() <= 0) {
            CheckTmplCatalogServiceHelper.setDefaultRootNode(LongUtil.toLong(modelID),-1L);
            dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        }

        List<Map<String, String>> treeList = new ArrayList<>(10);
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                Map<String, String> memberMap = new HashMap<>(16);
                // Each row is kept as strings (id, number, name, parentid); getFilter and
                // closedCallBack read this same shape back from the cache.
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", (String) task.get("number"));
                memberMap.put("name", (String) task.get("name"));
                memberMap.put("parentid", task.get("parent").toString());
                treeList.add(memberMap);
                // The catalog whose parent is 0 becomes the root. The top node takes its id, and
                // both the focus and the root ids in the cache are set to it; if several rows have
                // parent 0, the last one wins.
                if ("0".equals(task.get("parent").toString())) {
                    headid = task.get("id").toString();
                    templatecatalog.setId(headid);
                    this.getPageCache().put("focusnodeid", headid);
                    this.getPageCache().put("headnodeid", headid);
                }
            }
        }
        templatecatalog.setParentid("");
        templatecatalog.setText(ResManager.loadKDString("对账模板", "CheckTmplListPlugin_7",
                "fi-bcm-formplugin", new Object[0]));
        this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        // BCMTreeUtils attaches the catalogs below the root id and expands all of them. The top
        // node is then added to the control and focused.
        BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(templatecatalog);

        TreeView tree = this.getControl(ctl_templatecatalog);
        tree.addNode(templatecatalog);
        tree.focusNode(templatecatalog);
    }
    private void newTemplateCatalog(String nodeId, boolean isAddNew) {
        // Opens the catalog form modally, either to add a child under the focused node or to edit
        // the focused node. Both are refused for the root.
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", this.getPageCache().get("KEY_MODEL_ID"));
        final CloseCallBack closeCallBack = new CloseCallBack(this,
                "bcm_checktmplcatalog");
        if (nodeId == null || "".equals(nodeId)) {
            nodeId = "0";
        }
        if (isAddNew) {
            if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能新增模板类型。", 
                "CheckTmplListPlugin_26", "fi-bcm-formplugin", new Object[0]));
                return ;
            } else {
                // A new catalog takes the parent's process value, read from the parent row, along
                // with the parent id and the "add" type.
                long id = Long.parseLong(nodeId);
                params.put("parent", id);
                params.put("type", "add");
                DynamicObject dyn = QueryServiceHelper.queryOne("bcm_checktmplcatalog", "process",
                        new QFilter[]{new QFilter("id", QCP.equals, id)});
                params.put("process", dyn.getLong("process"));
                this.showForm("bcm_checktmplcatalog", params, closeCallBack, ShowType.Modal, 0L);
            }
        } else {
            if (nodeId.equals(this.getPageCache().get("headnodeid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", 
                "CheckTmplListPlugin_27", "fi-bcm-formplugin", new Object[0]));
            } else {
                long  id = Long.parseLong(nodeId);
                // Editing passes the node id as pk, which showForm turns into EDIT status.
                this.showForm("bcm_checktmplcatalog", params, closeCallBack, ShowType.Modal, id);
            }
        }
    }

    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType ,long id) {
        // Generic form launcher. An id of 0 opens a new record; any other id opens that record in
        // EDIT status. Params and callback are attached only when present.
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if(id != 0L){
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    private List<Long> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<Long> allnodelist) {
        // Depth-first walk of the flat tree list that appends every descendant id of nodeid to
        // allnodelist, each child followed by its own descendants. The same list is returned.
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(Long.valueOf(m.get("id")));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }
    
    @Override
    public long getModelId() {
        // Resolves the model id from the page cache first, then from the form's KEY_MODEL_ID
        // param, and returns 0 when both are empty.
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId)) {
            modelId = this.getFormCustomParam("KEY_MODEL_ID") == null ? ""
                    : this.getFormCustomParam("KEY_MODEL_ID").toString();
        }
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.parseLong(modelId);
    }

    private boolean validate() {
        // True once a model id has been cached. It gates the toolbar, the buttons and property
        // changes.
        String modulid = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modulid)) {
            return false;
        }
        return true;
    }

    private String getCheckConfigName(String checkconfig) {
        // Turns comma-separated codes into labels joined by full-width commas: 0 account, 7 audit
        // trail, 8 account order, 9 account group, and 1 to 6 the name of the user-defined
        // dimension mapped to "dim" plus the code. For example, "0,3,7" gives account, the
        // dimension-3 name, and audit trail.
        String[] config = checkconfig.split(",");

        DynamicObjectCollection userDefines = getUserDefineDims();
        Map<String, String> userdefined = new HashMap<>(16);
        for (DynamicObject dim : userDefines) {
            if (!dim.getBoolean("issysdimension")) {
                userdefined.put(dim.getString("fieldmapped"), dim.getString("name"));
            }
        }

        StringBuffer sb = new StringBuffer();
        for (String c : config) {
            // Empty pieces, from doubled or trailing commas, are skipped. A non-numeric piece
            // throws NumberFormatException, and codes outside 0 to 9 are ignored.
            if ("".equals(c)) {
                continue;
            }
            int cc = Integer.parseInt(String.valueOf(c));
            if (cc == 0) {
                sb.append(ResManager.loadKDString("科目", "CheckTmplListPlugin_28",
                        "fi-bcm-formplugin", new Object[0])).append('，');
            } else if (cc == 8) {
                sb.append(ResManager.loadKDString("科目顺序", "CheckTmplEditPlugin_74", "fi-bcm-formplugin", new Object[0])).append('，');
            } else if (cc == 9) {
                sb.append(ResManager.loadKDString("科目分组", "CheckTmplEditPlugin_75", "fi-bcm-formplugin", new Object[0])).append('，');
            } else if (cc > 0 && cc < 7) {
                // When no user-defined dimension is mapped to the code, the text "null" is
                // appended.
                sb.append(userdefined.get("dim" + c)).append('，');
            } else if (cc == 7) {
                sb.append(ResManager.loadKDString("审计线索", "CheckTmplListPlugin_29",
                        "fi-bcm-formplugin", new Object[0])).append('，');
            }
        }
        // Drops the last separator, so "0,7" yields two labels with one comma between them; no
        // usable codes gives an empty string.
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : sb.toString();
    }

    private DynamicObjectCollection getUserDefineDims() {
        // Returns the model's dimensions ordered by dseq. They are cached per model id in the page
        // cache as serialized bytes, so rendering each row does not query again.
        String uddStr = this.getPageCache().get("UserDefineDims_" + this.getModelId());
        if (StringUtils.isNotBlank(uddStr)) {
            return (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(uddStr);
        }
        String selectFields = "id,name,number,issysdimension,fieldmapped";
        QFilter[] qfilter = new QFilter[] { new QFilter("model", QCP.equals, this.getModelId()) };
        DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension",
                selectFields, qfilter, "dseq");
        this.getPageCache().put("UserDefineDims_" + this.getModelId(),
                ObjectSerialUtil.toByteSerialized(userDefines));
        return userDefines;
    }

    /**
     * 检查删除的模板是否生成对账记录，生成不允许删除
     * @param ids
     */
    private void checkTmpl(Map collect, Set<Object> ids) {
        // Removes from ids every template that already has records in bcm_checkrecord and shows
        // their names from collect in one tip. The caller's set is changed in place, and what
        // remains in it is what gets deleted.
        QFilter qFilter = new QFilter("checktmpl", QCP.in, ids.stream().map(p -> Long.valueOf(p.toString())).collect(Collectors.toSet()));
        DynamicObjectCollection checktmpl = QueryServiceHelper.query("bcm_checkrecord", "checktmpl", qFilter.toArray());
        // Grouping keeps one key per referenced template, however many records that template has.
        Set<Object> checktmpl1 = checktmpl.stream().collect(Collectors.groupingBy(dy -> dy.get("checktmpl"))).keySet();
        List<String> list = new ArrayList<>(10);
        checktmpl1.stream().filter(p -> ids.contains(p)).forEach(p -> list.add((String) collect.get(p)));
        ids.removeIf(e -> checktmpl1.contains(e));
        if (null == list || list.size() == 0) {
            return;
        }else {
            // At most five names are listed; with seven, the first five are shown followed by
            // "......".
            String notification = list.size() <= 5 ? Joiner.on(",").join(list) : Joiner.on(",").join(list.subList(0, 5)) + "......";
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s 模板已经生成对账记录，不允许删除。", "CheckTmplListPlugin_30",
                                    "fi-bcm-formplugin", new Object[0]),
                            notification));

        }
    }

    private void deleteTmpl(Set<Object> ids, String nodeId) {
        // Deletes assignments, then templates, then optionally the catalog, inside one
        // transaction. Any failure marks the transaction for rollback and rethrows, so the deletes
        // are undone together.
        try (TXHandle tx = TX.required()) {
            try {
                Set<Long> collect = ids.stream().map(p -> Long.valueOf(p.toString())).collect(Collectors.toSet());
                QFilter tmplate = new QFilter("model", QCP.in, this.getModelId());
                tmplate.and("template", QCP.in, collect);
                // Assignment rows of this model that reference the templates are removed first, so
                // no assignment is left pointing at a missing template.
                BusinessDataWriter.delete("bcm_checktmplassignentry", new QFilter[]{tmplate});//删除分配实体引用

                QFilter filter1 = new QFilter("id", QCP.in, collect);
                BusinessDataWriter.delete("bcm_checktmpl", new QFilter[]{filter1});//删除模板

                if (StringUtils.isNotEmpty(nodeId)) {
                    QFilter nodeFilter = new QFilter("id", QCP.equals, LongUtil.toLong(nodeId));
                    BusinessDataWriter.delete("bcm_checktmplcatalog", new QFilter[]{nodeFilter});//删除节点
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new RuntimeException(e);
            }
        }
        // The cache is cleared after the transaction closes, so later reads do not return deleted
        // templates from the cache.
        SaveServiceHelper.clearDataEntityCache("bcm_checktmpl");
    }

    /**
     * 初始化页面权限信息，在页面pageCache里存储下列信息：
     * 当前用户是否为管理员
     * 所有对账模板的权限类型
     * 当前单据无权限的模板列表
     * 当前单据只读的模板列表
     * 当前单据读写的模板列表
     */
    private void initCheckTmplPerm(){

        // Caches whether the user has root permission on the current model. For other users it
        // also fetches the template permission classes and caches the id-to-class map and the id
        // lists for each class. It must run after the model id is cached.
        Boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        this.getPageCache().put(KEY_ADMINUSERBOL, adminUserBol.toString());
        if(!adminUserBol){
            ArrayListMultimap<String, Long> checkTmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_checktmpl",String.valueOf(getModelId()), RequestContext.get().getUserId());
            Map<String, String> allCheckTmplPermMap = new HashMap<>();
            //先封装一个map，包含所有的对账模板的权限信息
            for (String key : checkTmplPermMap.keySet()){
                List<Long> ids = checkTmplPermMap.get(key);
                // Inverts the class-to-ids multimap into id-to-class; an id listed under more than
                // one class keeps the class iterated last.
                ids.forEach(id -> {allCheckTmplPermMap.put(id.toString(),key);});
            }
            this.getPageCache().put(KEY_ALLCHECKTMPLPERMMAP,SerializationUtils.toJsonString(allCheckTmplPermMap));

            // Each class list is stored as a JSON array, empty when the class has no templates.
            this.getPageCache().put(KEY_NOPERMCHECKTMPL,SerializationUtils.toJsonString(checkTmplPermMap
                    .get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()) == null ? new ArrayList<>() : checkTmplPermMap
                    .get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));

            this.getPageCache().put(KEY_READONLYCHECKTMPL,SerializationUtils.toJsonString(checkTmplPermMap
                    .get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()) == null ? new ArrayList<>() : checkTmplPermMap
                    .get(PermClassEntityHelper.PermClassEnum.READONLY.getValue())));

            this.getPageCache().put(KEY_READWRITEHECKTMPL,SerializationUtils.toJsonString(checkTmplPermMap
                    .get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue()) == null ? new ArrayList<>() : checkTmplPermMap
                    .get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue())));
        }
    }

    /**
     * 是否是管理员
     */
    private Boolean getAdminUserBol(){
        // False when the flag was never cached.
        return Boolean.parseBoolean(this.getPageCache().get(KEY_ADMINUSERBOL));
    }

    /**
     * 通过类型获取无权限/只读权限的checktmpl
     */
    private List<Long> getCheckTmplPermByType(String key){
        // Reads a cached id list back as longs. An absent entry yields an empty list, which
        // callers treat as no restriction.
        List<Long> result = new ArrayList<>();
        String s = this.getPageCache().get(key);
        if(StringUtils.isNotEmpty(s)){
            List<Object> o = SerializationUtils.fromJsonString(s, List.class);
            o.forEach(e -> result.add(LongUtil.toLong(e)));

        }
        return result;
    }
    /**
     * 获取缓存中存储的对账模板权限信息
     */
    private Map<String,String> getAllCheckTmplPermMap(){
        // Returns the cached id-to-class map, or an empty map when none is cached.
        String s = this.getPageCache().get(KEY_ALLCHECKTMPLPERMMAP);
        if(StringUtils.isNotEmpty(s)){
            return SerializationUtils.fromJsonString(s, Map.class);
        }
        return new HashMap<>();

    }

    /**
     * 模板移动
     */
    protected void movetemplate(){
        // Opens the modal move form with the selected template ids after checking that they all
        // still exist. Closing comes back as "bcm_checktmplmove".
        BillList billList = this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows.size() ==0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择对账模板。", "CheckTmplListPlugin_31",
                "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Long> collect = selectedRows.stream().map(p -> LongUtil.toLong(p.getPrimaryKeyValue()))
            .collect(Collectors.toList());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl", "id",
            new QFilter[] { new QFilter("id", "in", collect)});
        if (dynamicObjects.size() != collect.size()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_checktmplmove");
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        showParameter.setCustomParam("tmplIds", collect);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        final CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_checktmplmove");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
}
