/*
 * Drives a two-pane screen for maintaining data-integration schemes: choosing a model fills a
 * catalog tree from bcm_schemecatalog rows of type "2" and limits the bill list to that model's
 * schemes. Handlers share state through the page cache: KEY_MODEL_ID (chosen model), focusnodeid
 * (selected catalog), headnodeid (root catalog) and treelist (the catalog hierarchy as JSON). Tree
 * clicks and the child-node checkbox refresh the list, and setFilter/getFilter turn the focused
 * catalog into the list filter. Toolbar items open related forms, change a scheme's status or
 * start a delete. A delete goes through a confirm form and closedCallBack before doDelete removes
 * the scheme and its dependent rows.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * desc: 方案维护
 *
 */
public class DISchemeListPlugin extends DIAbstractListPlugin implements HyperLinkClickListener {

    /**
     * Keys of form controls and buttons; the switch statements compare against them, so they must
     * match the keys on the form. click() lowercases the key with Locale.ENGLISH first, so the
     * keys matched there must be lowercase.
     */
    private static final String ctl_model="model";
    private static final String ctl_schemecatalog="templatecatalog";
    private static final String ctl_billlistap="billlistap";
    private static final String btn_addgroup="btn_addgroup";
    private static final String btn_editgroup="btn_editgroup";
    private static final String btn_delgroup="btn_delgroup";
    private static final String deletescheme_confirm="deletescheme_confirm";
    private static final String deletecatalog_confirm="deletecatalog_confirm";

    private static final String BTN_ADD = "btn_add";

    private static final String btn_importmode = "btn_importmode";
    private static final String btn_assign = "btn_assign";

    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISENABLE = "btn_disenable";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_DELETE = "btn_delete";

    /**
     * Catalog type used by this screen: initTree reads only catalogs of this type, a created root
     * gets it, and it is passed to the catalog edit form as "type".
     */
    public static final String DI_CATALOG_TYPE = "2";

    /**
     * Checkbox that widens the list to descendant catalogs; a change refreshes the list, and
     * getFilter reads its value.
     */
    private static final String ctl_checkbox_tree="treecheckbox";

    private static final String BTN_DIMMAP = "btn_dimmap";

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // These toolbar items are hidden on entry, although itemClick still dispatches them if
        // they are shown again.
        this.getView().setVisible(false, btn_importmode, btn_assign, "btn_base", BTN_DIMMAP, "btn_numbermap",
                "btn_rule", "btn_collect", "btn_codetail");
        createHand();
    }

    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        // While no model is cached, every property change except the model itself is ignored, so
        // the tree and list are never touched without a model.
        if(!validate() && !ctl_model.equals(e.getProperty().getName()))
        {
            return;
        }
        String key = e.getProperty().getName();
        switch(key){
            case ctl_model:
                propertyChangedModel(); break;
            case ctl_checkbox_tree:
                refreshBillList();break;
           default:break;
        }
    }


    public void createHand() {
        // 获取模型，取上一次选择的
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), ctl_model);
        // An empty id or "0" counts as no model; the list then gets an always-false "1!=1" filter,
        // so it shows no rows until a model is chosen.
        if (!StringUtils.isEmpty(modelId) && !modelId.equals("0")) {
            this.getView().getModel().setValue("model", modelId);
            modelChange(modelId);
        } else {
            // 没有模型看不到数据
            BillList billList = this.getView().getControl(ctl_billlistap);
            billList.getFilterParameter().getQFilters().add(QFilter.of("1!=1"));
        }
    }

    public void propertyChangedModel() {
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), ctl_model);
        // A null id means the F7 selection was cleared, so the previously cached model is written
        // back and nothing is refreshed.
        if (modelId == null) {//没选的话，取之前的，不改变
            this.getView().getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
        } else {//主动选的话，刷新页面、缓存
            // Choosing the model that is already cached does nothing, which avoids rebuilding the
            // tree and losing the focused catalog.
            if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                return;
            }
            // 记忆选择的模型
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            modelChange(modelId);
        }
    }


    /**
     * The model id must be cached before refreshTree, because initTree reads KEY_MODEL_ID from the
     * cache. Single selection is set because enableScheme and actionDelete act only on the first
     * selected row.
     */
    private void modelChange(String modelid){
        this.getPageCache().put("KEY_MODEL_ID",modelid);
        FilterParameter fp = new FilterParameter();
        // Long.parseLong throws on a non-numeric id; both callers pass ids that have already been
        // checked or selected.
        QFilter filter=new QFilter("model","=",Long.parseLong(modelid));
        fp.setFilter(filter);
        BillList billList=(BillList)this.getControl(ctl_billlistap);
        billList.setMulti(false);
        billList.setFilterParameter(fp);
        refreshTree();
        refreshBillList();
    }

    /**
     * Clearing the selection after the refresh drops rows that were picked under the previous
     * filter, so delete or enable cannot act on a row that is no longer shown.
     */
    public void refreshBillList(){
        BillList billList=(BillList)this.getControl(ctl_billlistap);
        billList.refresh();
        billList.clearSelection();
    }

    private void refreshTree(){
        TreeView tree =(TreeView)this.getControl(ctl_schemecatalog);
        tree.deleteAllNodes();
        initTree();
    }

    /**
     * Rebuilds the tree from the model's catalogs, which are queried in id order. Each row becomes
     * a map of id, number, name and parentid, and the row whose parent is 0 becomes the root. If
     * several rows have parent 0, the last one in id order wins because rootid is overwritten. If
     * rows exist but none has parent 0, rootid stays null, the root node gets an empty id and the
     * focus and head cache keys are not updated.
     */
    private void initTree(){
        TreeNode schemecatalog=new TreeNode();
        String algoKey=this.getClass().getName();
        String modelID=this.getPageCache().get("KEY_MODEL_ID");
        String entityName="bcm_schemecatalog";
        String selectFields="id,name,number,parent";
        QFilter fmodelid=new QFilter("model","=",ConvertUtil.convertStrToLong(modelID));
        QFilter typeQf = new QFilter("type", "=", DI_CATALOG_TYPE);
        QFilter[] filters={fmodelid,typeQf};
        String orderBys="id";
        Long rootid=null;
        DynamicObjectCollection dcs= QueryServiceHelper.query(algoKey,entityName,selectFields,filters,orderBys);
        List<Map<String,String>> treeList =new ArrayList(10);//用来存需要重复使用的树形数据
        if(dcs!=null&&dcs.size()>0){
            for(DynamicObject task:dcs){
                Map<String,String> memberMap = new HashMap(16);
                memberMap.put("id",task.get("id").toString());
                memberMap.put("number",(String)task.get("number"));
                memberMap.put("name",(String)task.get("name"));
                memberMap.put("parentid",task.get("parent").toString());
                treeList.add(memberMap);

                if("0".equals(task.get("parent").toString())) {
                    rootid = task.getLong("id");
                    this.getPageCache().put("focusnodeid",rootid.toString());
                    this.getPageCache().put("headnodeid",rootid.toString());
                }
            }
        }else{
            // A model with no catalogs of this type gets a root catalog created and saved here, so
            // the tree always has a node to add schemes under.
            rootid = GlobalIdUtil.genGlobalLongId();
            setDefaultRootNode(modelID, rootid);
            this.getPageCache().put("focusnodeid",rootid.toString());
            this.getPageCache().put("headnodeid",rootid.toString());
        }
        // The visible root node takes the stored root's id, so clicks on it filter by that
        // catalog; its text is a fixed label rather than the stored name.
        schemecatalog.setId(rootid!=null?rootid.toString():"");
        schemecatalog.setParentid("");
        schemecatalog.setText(ResManager.loadKDString("方案分类", "ISSchemeListPlugin_40", "fi-bcm-formplugin"));


        // The flat list is cached so that getFilter and closeAddCatalog can walk the hierarchy
        // without querying again.
        this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));

        BCMTreeUtils.setEntryNode(schemecatalog,treeList,rootid!=null?rootid.toString():"");
        BCMTreeUtils.spreadAllNode(schemecatalog);
        TreeView tree = (TreeView) this.getControl(ctl_schemecatalog);
        tree.addNode(schemecatalog);
        tree.focusNode(schemecatalog);
    }

    /**
     * Saves the root catalog row with parent 0, the value initTree uses to recognise a root, and
     * number and longnumber "root". The row is written directly through BusinessDataWriter with
     * the current user and time as creator and modifier.
     */
    private static void setDefaultRootNode(String modelid, Long rootid) {
        DynamicObject catalogTree = BusinessDataServiceHelper.newDynamicObject("bcm_schemecatalog");
        catalogTree.set("id", rootid);
        catalogTree.set("number", "root");
        catalogTree.set("model", ConvertUtil.convertStrToLong(modelid));
        catalogTree.set("name", ResManager.loadKDString("方案分类", "ISSchemeListPlugin_40", "fi-bcm-formplugin"));
        catalogTree.set("parent", 0);
        catalogTree.set("longnumber","root");
        catalogTree.set("status", "C");
        catalogTree.set("enable", 1);
        catalogTree.set("type", DI_CATALOG_TYPE);
        catalogTree.set("modifier", RequestContext.get().getCurrUserId());
        catalogTree.set("creator", RequestContext.get().getCurrUserId());
        catalogTree.set("modifytime", TimeServiceHelper.now());
        catalogTree.set("createtime", TimeServiceHelper.now());
        BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new DynamicObject[] {catalogTree});
    }

    @Override
    public void registerListener(EventObject e){
        // Wires catalog button clicks, toolbar item clicks, tree node clicks and bill list
        // hyperlinks to this plugin.
        super.registerListener(e);
        this.addClickListeners(btn_addgroup,btn_editgroup,btn_delgroup);
        this.addItemClickListeners("toolbarap1");
        TreeView treeView =(TreeView)this.getControl(ctl_schemecatalog);
        BillList billList = (BillList)this.getControl(ctl_billlistap);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener(){
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // focusnodeid must be updated before the refresh, because getFilter builds the
                // list filter from it.
                DISchemeListPlugin.this.getPageCache().put("focusnodeid",evt.getNodeId().toString());//一般来说，节点切换的时候，都需要清理一次已选中的
                billList.clearSelection(); // 切换过程需要清空选择的行
                DISchemeListPlugin.this.refreshBillList();
            }
        });
        //单据超链接点击事件
        billList.addHyperClickListener(this);
    }

    /**
     * Handles the catalog buttons. Every action works on the cached focused node, which initTree
     * sets to the root whenever it finds or creates one.
     */
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control c=(Control)evt.getSource();
        if(!validate()){
            return;
        }
        Long nodeId=Long.valueOf(this.getPageCache().get("focusnodeid"));
        switch(c.getKey().toLowerCase(Locale.ENGLISH)){
            case btn_addgroup:newTemplateCatalog(nodeId, true);break;
            case btn_delgroup:delTemplateCatalog(nodeId, getModelId());break;
            case btn_editgroup:newTemplateCatalog(nodeId, false);break;
            default:break;
        }

    }

    /**
     * Refuses to delete the root or any catalog whose subtree still holds a scheme. Otherwise it
     * only asks for confirmation; the delete itself runs in confirmCallBack under the id
     * deletecatalog_confirm.
     */
    public void delTemplateCatalog(Long nodeId, Long modelId){
        if(nodeId.toString().equals(this.getPageCache().get("headnodeid"))) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "ISSchemeListPlugin_26", "fi-bcm-formplugin"));
            return;
        }
        if(checkIsHasScheme(nodeId,modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分类下存在集成方案，不可删除。", "ISSchemeListPlugin_27", "fi-bcm-formplugin"));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("是否确认删除该方案分类？", "ISSchemeListPlugin_28", "fi-bcm-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecatalog_confirm", this));
    }

    /**
     * Checks the node and all of its descendant catalogs against both bcm_isscheme and
     * bcm_schemeentity; one matching row in either blocks the delete.
     */
    private boolean checkIsHasScheme(Long nodeId, Long modelId){
        List<Long> ids = getTempIds(nodeId, modelId);
        QFilter filter = new QFilter("templatecatalog","in",ids);
        DynamicObject dyn_ids = QueryServiceHelper.queryOne("bcm_isscheme","id",new QFilter[]{filter});
        DynamicObject dyn_ids_old = QueryServiceHelper.queryOne("bcm_schemeentity","id",new QFilter[]{filter});
        return null != dyn_ids || null != dyn_ids_old;
    }

    /**
     * Returns the node plus all of its descendants. It loads every catalog of the model, without
     * filtering by type, and keeps each one whose parent chain reaches nodeId. Example: catalogs 1
     * (parent 0), 2 (parent 1) and 3 (parent 2) with nodeId 2 give [2, 3]; catalog 1 climbs to
     * parent 0, which is not in the map, so it is left out.
     */
    private List<Long> getTempIds(Long nodeId, Long modelId){
        List<Long> ids = new ArrayList<>(10);
        if (modelId == null) {
            modelId = getModelId();
        }
        QFilter filter = new QFilter("model","=",modelId);
        DynamicObjectCollection schemecatalogs = QueryServiceHelper.query("bcm_schemecatalog","id,parent",new QFilter[]{filter});
        Map<Long,DynamicObject> idDys = schemecatalogs.stream().collect(Collectors.toMap(e->e.getLong("id"), e->e));
        schemecatalogs.forEach(e ->{
            if (isParent(e,nodeId,idDys)){
                ids.add(e.getLong("id"));
            }
        });
        return ids;
    }

    /**
     * Walks upward from e through the id map. A node counts as its own ancestor, and the walk
     * stops when a parent id has no catalog, as with a root's parent 0.
     */
    private boolean isParent(DynamicObject e, Long nodeId, Map<Long,DynamicObject> idDys){
        while(e != null) {
            if(e.getLong("id") == nodeId){
                return true;
            }
            e = idDys.get(e.getLong("parent"));
        }
        return false;
    }

    /**
     * To add, the focused node becomes the parent and id 0 is passed, so the form opens as new. To
     * edit, the root is refused and the node id is passed, so showForm opens the form in edit
     * status.
     */
    public void newTemplateCatalog(Long nodeId, boolean isAddNew){
        Map<String, Object> params = new HashMap(16);
        params.put("model", this.getPageCache().get("KEY_MODEL_ID"));
        params.put("type", DI_CATALOG_TYPE);
        CloseCallBack closeCallBack = new CloseCallBack(this, "di_schemecatalog_edit");
        if (isAddNew) {
            Long id = nodeId;
            params.put("parent", id);
            showForm("di_schemecatalog_edit", params, closeCallBack, ShowType.Modal, 0L);
        } else{
            if (nodeId.toString().equals(this.getPageCache().get("headnodeid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "ISSchemeListPlugin_29", "fi-bcm-formplugin"));
                return;
            }
            showForm("di_schemecatalog_edit", params, closeCallBack, ShowType.Modal, nodeId);
        }
    }

    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
                          ShowType showType, Long id) {
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("方案分类", "DISchemeListPlugin_4", "fi-bcm-formplugin"));
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // An id of 0 is the marker for a new record; any other id is sent as "id" and switches the
        // form to EDIT.
        if (id != 0L) {
            params.put("id", id);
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

    /**
     * A model counts as chosen only when KEY_MODEL_ID is cached and non-empty.
     */
    public boolean validate(){
        String modulid=this.getPageCache().get("KEY_MODEL_ID");
        return StringUtils.isNotEmpty(modulid);
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {
            case BTN_ADD:
                // A new scheme is placed under the currently focused catalog.
                Long catalogId = Long.valueOf(this.getPageCache().get("focusnodeid"));
                addNew(catalogId); break;
            case BTN_ENABLE:
                enableScheme("1"); break;
            case BTN_DISENABLE:
                enableScheme("0"); break;
            case BTN_REFRESH:
                refreshBillList(); break;
            case BTN_DELETE:
                actionDelete(); break;
            case btn_importmode:
                actionOpenForm("di_importmodelist"); break;
            case "btn_base":
                actionOpenForm("di_isbaseentlist"); break;
            case BTN_DIMMAP:
                actionOpenDimMapList(); break;
            case "btn_rule":
                actionOpenForm("di_derive_rule_list");break;
            case btn_assign:
                actionOpenForm("di_schemeassign");break;
            case "btn_numbermap":
                actionOpenForm("di_membermapping");break;
            case "btn_codetail":
                actionOpenReportForm("di_executdetailreport");break;
            case "btn_collect":
                actionOpenForm("di_executejob");break;
            default:break;
        }
    }

    /**
     * Opens the given form modally and passes the current model as "modelId"; actionOpenReportForm
     * does the same for report forms, while actionOpenDimMapList passes no model.
     */
    public void actionOpenForm(String formId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    public void actionOpenReportForm(String formId) {
        ReportShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    public void actionOpenDimMapList(){
        FormShowParameter formShowParameter = new FormShowParameter();
        //设置要打开的billform
        formShowParameter.setFormId("di_dimmaplist");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Only the first selected row is used. The existence of assignment rows for this model and
     * scheme only decides which warning the confirm form shows. Deletion starts only when that
     * form closes, in closedCallBack.
     */
    public void actionDelete(){
        BillList billList = (BillList)this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();

        if(rows==null||rows.size()<1)
        {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。","ISSchemeListPlugin_13","fi-bcm-formplugin"), 1500);
            return;
        }
        Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
        DynamicObjectCollection assignSchemeCol = QueryServiceHelper.query("bcm_isschemeassignentity", "scheme",
                new QFBuilder()
                .add("model", "=", this.getModelId())
                .add("scheme", "=", primaryKeyValue)
                .toArray());
        if (assignSchemeCol.size() != 0) {
            showDeleteConfirmForm(primaryKeyValue, ResManager.loadKDString("所选集成方案已分配，确认是否删除？",
                    "ISSchemeListPlugin_31", "fi-bcm-formplugin"));
        } else {
            showDeleteConfirmForm(primaryKeyValue, ResManager.loadKDString("确认是否删除？",
                    "ISSchemeListPlugin_32", "fi-bcm-formplugin"));
        }
    }

    private void showDeleteConfirmForm(Object schemeId, String msg) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("di_schemedeleteconfirm");
        parameter.setCustomParam("msg", msg);
        parameter.setCustomParam("schemeId", schemeId);
        parameter.setCloseCallBack(new CloseCallBack(this, "confirm_schemedelete"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Sets the first selected scheme's status to "1" (enable) or "0" (disable), then saves,
     * refreshes the list and reports success.
     */
    private void enableScheme(String status){
        BillList billList = (BillList)this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();

        if(rows==null||rows.size()<1)
        {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。","ISSchemeListPlugin_13","fi-bcm-formplugin"), 1500);
            return;
        }
        Long schemeId = (Long)rows.get(0).getPrimaryKeyValue();

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", schemeId);
        DynamicObject dos = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id, enable, status,note", qfBuilder.toArray());
        // The separate "enable" flag gates the action: while it is false, status cannot be changed
        // in either direction.
        if (!dos.getBoolean("enable")) {
            this.getView().showTipNotification(ResManager.loadKDString("方案维度映射为未确认，不能进行启用/禁用。", "ISSchemeListPlugin_59", "fi-bcm-formplugin"));
            return;
        }
        String msg = ResManager.loadKDString("禁用成功。","ISSchemeListPlugin_15","fi-bcm-formplugin");
        if("1".equals(status)){
            msg = ResManager.loadKDString("启用成功。","ISSchemeListPlugin_14","fi-bcm-formplugin");
        }
        // The scheme is loaded again in full before saving, so the save writes a complete object
        // rather than the few fields read above.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        scheme.set("status", status);
        SaveServiceHelper.save(new DynamicObject[] { scheme });
        this.refreshBillList();
        this.getView().showSuccessNotification(msg);

    }

    /**
     * Opens the scheme editor in a new main tab in add status, passing the model and target
     * catalog, with this page as parent.
     */
    private void addNew(Long catalogId){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_schemeedit");
        showParameter.setCustomParam("KEY_MODEL_ID",this.getPageCache().get("KEY_MODEL_ID"));
        showParameter.setCustomParam("templatecatalog",catalogId);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setStatus(OperationStatus.ADDNEW );
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("方案新增", "DISchemeListPlugin_1", "fi-bcm-formplugin"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "di_schemeedit"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling stops the list's default link handling; the scheme editor is opened from
        // hyperLinkClick instead.
        args.setCancel(true);
    }

    private void openEditDISchemeForm(Object schemeId) {
        FormShowParameter formView = new FormShowParameter();
        formView.setFormId("di_schemeedit");
        formView.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formView.setCaption(ResManager.loadKDString("方案修改", "DISchemeListPlugin_2", "fi-bcm-formplugin"));
        formView.setCustomParam("scheme", schemeId);
        formView.setStatus(OperationStatus.EDIT);
        this.getView().showForm(formView);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt){
        super.closedCallBack(evt);
        String actionId=evt.getActionId();
        switch(actionId){
            case "di_schemecatalog_edit":
                closeAddCatalog(evt);
                break;
            case "confirm_schemedelete":
                // A null return means the confirm form closed without a choice, so nothing is
                // deleted. Otherwise the boolean says whether the extension table should also be
                // dropped.
                if (evt.getReturnData() != null) {
                    // The flag is removed first so that a "true" left over from an earlier delete
                    // cannot make this one drop a table.
                    this.getPageCache().remove("deleteExtendsTable");
                    if ((boolean) evt.getReturnData()) {
                        this.getPageCache().put("deleteExtendsTable", "true");
                    }
                    deleteConfirm();
                }
                break;
            default:break;
        }
    }

    /**
     * The returned data is a list whose first id is the saved catalog. The tree is rebuilt first
     * so that the cached treelist contains that node before it is searched for and focused.
     */
    public void closeAddCatalog(ClosedCallBackEvent evt) {
        JSONArray ids = evt.getReturnData() == null ? null : new JSONArray((List)evt.getReturnData());
        if (ids != null && ids.size() > 0) {
            // 返回的 id 就是树节点 id
            refreshTree();
            String nodeid = ids.get(0).toString();
            List<Map<String,String>> treeList =(List<Map<String,String>>)SerializationUtils.fromJsonString(this.getPageCache().get("treelist"),List.class);
            for(Map<String,String> m:treeList) {
                if(nodeid.equals(m.get("id"))) {
                    TreeNode node = new TreeNode(m.get("parentid"),m.get("id"),m.get("name"));
                    ((TreeView)this.getControl(ctl_schemecatalog)).focusNode(node);
                    this.getPageCache().put("focusnodeid",nodeid);
                }
            }
            refreshBillList();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ISSchemeListPlugin_49", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId=mbce.getCallBackId();
        switch (callBackId){
            case deletecatalog_confirm:{
                if (MessageBoxResult.Yes.equals(mbce.getResult()))
                   deletecatalog(getModelId());
                break;
            }
            default:break;
        }
    }

    /**
     * Takes the id from the list's focused row. checkDeleteStatus throws for an enabled scheme, so
     * doDelete and the success message are then skipped.
     */
    private void deleteConfirm() {
        BillList billList = (BillList) this.getControl(ctl_billlistap);
        Long id = LongUtil.toLong(billList.getFocusRowPkId());

        this.checkDeleteStatus(id);
        doDelete(id);

        refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","ISSchemeListPlugin_35","fi-bcm-formplugin"));
    }

    private void checkDeleteStatus(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        filter.and("status", "=", "1");
        if (QueryServiceHelper.exists("bcm_isscheme", new QFilter[] { filter })) {
            throw new KDBizException(ResManager.loadKDString("当前集成方案已启用，不可执行该操作。",
                    "ISDimMappingV2Plugin_0", "fi-bcm-formplugin"));
        }
    }

    /**
     * Takes the node from the tree's own focus state and deletes it with all descendants from
     * getTempIds. The scheme check was already made in delTemplateCatalog before the confirm box
     * was shown.
     */
    public void deletecatalog(Long modelId){
        TreeView tree =(TreeView)this.getControl(ctl_schemecatalog);
        Map<String,Object> map=tree.getTreeState().getFocusNode();
        Long nodeId = LongUtil.toLong(map.get("id")) ;
        QFilter filter = new QFilter("id", "in", getTempIds(nodeId, modelId));
        BusinessDataWriter.delete("bcm_schemecatalog",new QFilter[]{filter});
        this.refreshTree();
        this.refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","ISSchemeListPlugin_35","fi-bcm-formplugin"));
    }

    /**
     * The order of steps matters. The log update, extension-table step and DS cleanup each read
     * the scheme row, so they run before it is deleted, and dim-map ids are collected before
     * bcm_isdimmap rows are deleted so their bcm_ismapjson rows can still be found. Any exception
     * marks the transaction for rollback and is rethrown as a KDBizException.
     */
    private void doDelete(Long id) {
        try (final TXHandle tx = TX.requiresNew()) {
            try {
                updateIntergrationLog(id);
                deleteWithExtendTable(id);
                deleteDsData(id);
                QFilter filter = new QFilter("id", "=", id);
                DeleteServiceHelper.delete("bcm_isscheme", new QFilter[] { filter });
                // From here filter means scheme = id and is reused for the assignment, dim-map and
                // base-entity deletes.
                filter = new QFilter("scheme", "=", id);
                DynamicObjectCollection maps = QueryServiceHelper.query("bcm_isdimmap", "id", new QFilter[] { filter });
                List<Long> mapids = new ArrayList<>(10);
                if (maps != null) {
                    for (DynamicObject map : maps) {
                        mapids.add(map.getLong("id"));
                    }
                }
                QFilter dimmapfilter = new QFilter("dimmapid", "in", mapids);
                DeleteServiceHelper.delete("bcm_ismapjson", new QFilter[] { dimmapfilter });
                DeleteServiceHelper.delete("bcm_isschemeassignentity", new QFilter[] { filter });
                DeleteServiceHelper.delete("bcm_isdimmap", new QFilter[] { filter });
                DeleteServiceHelper.delete("bcm_isbaseentlist", new QFilter[] { filter });
                QFilter schemefilter = new QFilter("schemeid", "=", id);
                DeleteServiceHelper.delete("bcm_issinglemap", new QFilter[] { schemefilter });
                DeleteServiceHelper.delete("bcm_isgroupmap", new QFilter[] { schemefilter });
                // 刪除权限数据
                PermClassEntityHelper.deleteEntities(Collections.singletonList(id), getModelId());
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }

    }

    /**
     * Collects the copy-trigger, copy and target-object ids referenced by the scheme's
     * di_tableroute rows; the sets remove duplicates. It deletes those records in their own new
     * transaction, then deletes the route rows.
     */
    private void deleteDsData(Long id) {
        // 删除 DS加工配置
        QFilter idQf = new QFilter("id", "=", id);
        DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_isscheme",
                "id,iscdatacopytrigger,iscdatacopy,targetobj,issrc", new QFilter[] { idQf });

        Set<Long> triggerSet = new HashSet<> (16);
        Set<Long> copySet = new HashSet<> (16);
        Set<Long> objSet = new HashSet<> (16);
        QFilter schemeQf = new QFilter("scheme", "in", getIdsBySchemes(schemes));
        DynamicObject[] tableRoute = BusinessDataServiceHelper.load("di_tableroute",
                "targetobj,iscdatacopy,iscdatacopytrigger", new QFilter[] { schemeQf });
        for (DynamicObject route : tableRoute) {
            DynamicObject iscdatacopytrigger = route.getDynamicObject("iscdatacopytrigger");
            if (iscdatacopytrigger != null) {
                triggerSet.add(iscdatacopytrigger.getLong("id"));
            }
            DynamicObject iscdatacopy = route.getDynamicObject("iscdatacopy");
            if (iscdatacopy != null) {
                copySet.add(iscdatacopy.getLong("id"));
            }
            DynamicObject targetobj = route.getDynamicObject("targetobj");
            if (targetobj != null) {
                objSet.add(targetobj.getLong("id"));
            }
        }
        try (final TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete("isc_data_copy_trigger", new QFilter[] { new QFilter("id", "in", triggerSet) });
            DeleteServiceHelper.delete("isc_data_copy", new QFilter[] { new QFilter("id", "in", copySet) });
            DeleteServiceHelper.delete("isc_metadata_schema", new QFilter[] { new QFilter("id", "in", objSet) });
        }
        DeleteServiceHelper.delete("di_tableroute", new QFilter[] { schemeQf });
    }

    private List<Long> getIdsBySchemes(DynamicObject[] schemes) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject dynamicObject : schemes) {
            ids.add(dynamicObject.getLong("id"));
        }
        return ids;
    }

    /**
     * Table routes are always cleared. The extension table is dropped only when closedCallBack set
     * the flag, and the flag is removed after use.
     */
    private void deleteWithExtendTable(Long id) {
        DIIntegrationUtil.clearTableRoute(id);
        if (this.getPageCache().get("deleteExtendsTable") != null) {
            String tableName = BusinessDataServiceHelper.loadSingle(id, "bcm_isscheme", "extendstable")
                    .getString("extendstable");
            DIIntegrationUtil.dropTable(tableName);
            this.getPageCache().remove("deleteExtendsTable");
        }
    }

    /**
     * Copies the scheme's number, name and version into the pre* fields of every collect log for
     * the scheme, so the logs still show which scheme ran after it is deleted. All fields are
     * loaded so the save writes complete log rows.
     */
    private void updateIntergrationLog(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id,number,name,versionnumber",
                new QFilter[] { filter });
        filter = new QFilter("scheme", "=", id);
        String fieldStr = String.join(",", EntityMetadataCache.getDataEntityType("di_isschemecollectlog")
                .getAllFields().keySet());
        DynamicObject[] load = BusinessDataServiceHelper.load("di_isschemecollectlog", fieldStr,
                new QFilter[] { filter });
        for (DynamicObject doj : load) {
            doj.set("preschemenumber", schemeDyn.getString("number"));
            doj.set("preschemename", schemeDyn.getString("name"));
            doj.set("preschemeversion", schemeDyn.getString("versionnumber"));
        }
        SaveServiceHelper.save(load);
    }

    public void setFilter(SetFilterEvent e){
        // Adds this page's catalog and permission condition to the list's query filters.
        e.getQFilters().add(this.getFilter());
    }

    public QFilter getFilter(){
        String nodeid= this.getPageCache().get("focusnodeid");
        // With no focused catalog the condition 1 = 0 matches nothing, so the list stays empty.
        if(nodeid==null)
            return new QFilter("1","=",0);
        boolean isallchild=Boolean.parseBoolean(this.getView().getModel().getValue("treecheckbox").toString());
        QFilter qFilter=new QFilter("templatecatalog","=",ConvertUtil.convertStrToLong(nodeid));
        // Example: with treelist 1→2→3, node 1 focused and the checkbox ticked, the list is [2, 3]
        // and the filter becomes templatecatalog = 1 or templatecatalog in (2, 3).
        if(isallchild){//查询所有子节点
            List<Map<String,String>> treeList =(List<Map<String,String>>)SerializationUtils.fromJsonString(this.getPageCache().get("treelist"),List.class);
            List<String> list = new ArrayList(10);
            queryAllChildNodeList(nodeid,treeList,list);
            if(list.size()>0){
                qFilter.or(new QFilter("templatecatalog","in",ConvertUtil.convertListToLong(list)));
            }
        }
        // 排除当前用户无权限的方案
        qFilter.and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
        return qFilter;
    }

    /**
     * Collects descendant ids depth-first into allnodelist: each child is added and then its own
     * subtree, before the next child. It returns the same list it was given.
     */
    private List<String> queryAllChildNodeList(String nodeid, List<Map<String,String>> treeList, List<String> allnodelist){
        for(Map<String,String> m:treeList){
            if(m.get("parentid").equals(nodeid)){
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"),treeList,allnodelist);
            }
        }
        return allnodelist;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        // Opens the editor for the focused row's scheme, passed as the "scheme" parameter in edit
        // status.
        BillList list = this.getControl(ctl_billlistap);
        openEditDISchemeForm(list.getFocusRowPkId());
    }
}
