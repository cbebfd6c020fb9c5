/*
 * Lets a user assign one model's integration schemes to organisation members, and withdraw those
 * assignments. The checked scheme-tree ids and the model id live in the page cache. The selected
 * rows of the organisation entry grid form the second selection, and both selections feed the list
 * filter and the assign action. Assigning builds one record per scheme and organisation pair,
 * drops pairs already stored, and saves the rest in a transaction with operation log entries.
 * Withdrawing deletes the selected list rows after a confirm dialog, and most handlers end by
 * refreshing the list so its filter is rebuilt.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.util.ReportListUtil;

/**
 * 集成方案分配插件
 */
public class ISSchemeAssignPlugin extends AbstractFormPlugin implements IOperationLog, TreeNodeCheckListener {
    /**
     * Control keys for the scheme catalogue tree, the organisation entry grid and the list of
     * stored assignments. The grid key is also used as the entry entity name when rows are read.
     */
    public static final String ctl_temcatalogtree = "temcatalogtree";
    public static final String ctl_selectorg = "dentity";
    public static final String ctl_billlistap = "billlistap";

    /**
     * The three localized words below supply the operation name and result that writeOperationLog
     * puts into each assignment log entry.
     */
    private String getOperationSend() {
        return ResManager.loadKDString("分配", "ISSchemeAssignPlugin_0", "fi-bcm-formplugin");
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "ISSchemeAssignPlugin_1", "fi-bcm-formplugin");
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "ISSchemeAssignPlugin_2", "fi-bcm-formplugin");
    }

    @Override
    public void initialize() {
        super.initialize();
        addListeners();
    }

    /**
     * A grid row click refreshes the list because the organisation part of the list filter is read
     * from the grid's selected rows.
     */
    private void addListeners() {
        this.addClickListeners(new String[]{"btn_selectorg", "btn_deleteorg", "btn_unassign", "btn_details"});
        this.addItemClickListeners(new String[]{"toolbarap"});
        TreeView tree = getControl(ctl_temcatalogtree);
        tree.addTreeNodeCheckListener(this);
        EntryGrid orgeg = getControl(ctl_selectorg);
        orgeg.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                refreshBillList();
            }
        });
        BillList billList = getView().getControl(ctl_billlistap);
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent evt) {
                // Runs each time the list loads and parses the cached model id, so
                // afterCreateNewData must have stored it. Schemes on the user's no-permission list
                // are always excluded. With nothing selected, a condition that is always false
                // leaves the list empty. Organisations alone show that model's assignments with
                // catalogue type "1" for those organisations. Schemes alone show their
                // assignments, and both together are joined with AND.
                List<QFilter> filters = evt.getQFilters();
                QFilter filter1 = getSchemeQueryFilter("scheme");
                QFilter filter2 = getOrgQueryFilter(ctl_selectorg, "oid", "entity");
                Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
                List<Long> noPermIds = DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelId);
                filters.add(new QFilter("scheme.id", "not in", noPermIds));
                if (filter1 == null && filter2 == null) {
                    filters.add(new QFilter("1", "!=", 1));
                } else if (filter1 == null) {
                    filters.add(new QFilter("scheme.model", "=", modelId));
                    filters.add(new QFilter("scheme.templatecatalog.type", "=", "1"));
                    filters.add(filter2);
                } else if (filter2 == null) {
                    filters.add(filter1);
                } else {
                    filters.add(filter1.and(filter2));
                }
            }
        });

        //创建列表列时调整
        billList.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
                List<IListColumn> listCol = args.getListColumns();
                String viewid = (String) getModel().getValue("viewcombo");
                // Only when the view combo is "20" do the first three columns rotate: A,B,C
                // becomes B,A,C after the first swap and B,C,A after the second. Any other value
                // keeps the default order.
                if (!viewid.equals("10") && viewid.equals("20")) {
                    //调整前三列的顺序
                    Collections.swap(listCol, 0, 1);
                    Collections.swap(listCol, 1, 2);
                }
            }
        });

    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // Takes the ids of every checked node, catalogue nodes included, and caches them as JSON
        // under "templeteids". getSchemeResultList strips the catalogue ids later.
        List<Map<String, Object>> select = ((TreeView) event.getSource()).getTreeState().getSelectedNodes();
        List<String> selectId = new ArrayList<>();
        select.forEach(m -> selectId.add(m.get("id").toString()));
        getPageCache().put("templeteids", SerializationUtils.toJsonString(selectId));
        refreshBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_distribute": //分配
                actionAssign();
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased with the English locale, so matching does not depend on the
        // server's default locale.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_selectorg": //选择组织
                actionSelectOrg();
                break;
            case "btn_deleteorg": //删除组织
                actionDeleteOrg();
                break;
            case "btn_unassign": //反分配
                actionUnAssign();
                break;
            case "btn_details": //查看详情
                actionViewDetail();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "viewcombo":
                // Reloads the list under the newly chosen view.
                refreshBillList();
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Model id and catalogue type arrive as custom parameters from the opening form and are
        // copied into the page cache. Later queries and filters read them from there, parsing the
        // model id with Long.parseLong. Without a model id the tree is never built.
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String catalogType = (String) this.getView().getFormShowParameter().getCustomParam("templatecatalog.type");

        getPageCache().put("KEY_MODEL_ID", modelid);
        getPageCache().put("catalogType", catalogType);
        if (!StringUtils.isEmpty(modelid)) {
            //设置方案目录数数据到视图上
            setSchemeData2View(modelid);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The existing organisation rows are passed to selectOrgMember so that members already
        // listed are not added twice.
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity(ctl_selectorg);
        switch (actionId) {
            case "ccb_selectmember": //选择成员关闭的回调
                // Null return data means the picker closed without a selection, so the grid and
                // list stay as they are.
                if (e.getReturnData() != null) {
                    DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
                    selectOrgMember(olddoc, newdoc);
                    refreshBillList();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "delete_confirm": //反分配方案
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    BillList billList = getControl(ctl_billlistap);
                    ListSelectedRowCollection rows = billList.getSelectedRows();
                    Object[] ids = rows.getPrimaryKeyValues();
                    QFilter qfilter = new QFilter("id", "in", ids);
                    // Scheme numbers are collected before the delete because the records no longer
                    // exist afterwards; they end up in the log text.
                    String schemeNumbers = getSchemeNumbers(qfilter);
                    // Delete and log entry share one transaction. Any exception marks a rollback
                    // and is rethrown as KDBizException, so the refresh and success notice below
                    // run only after a completed delete.
                    try (TXHandle tx = TX.required()) {
                        try {
                            BusinessDataWriter.delete("bcm_isschemeassignentity", new QFilter[]{qfilter});
                            writeLog(ResManager.loadKDString("删除", "RptAdjustdListPlugin_53", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%s反分配成功。", "ISSchemeAssignPlugin_15", "fi-bcm-formplugin"), schemeNumbers));
                        } catch (Exception exc) {
                            tx.markRollback();
                            throw new KDBizException(exc.toString());
                        }
                    }
                    refreshBillList();
                    getView().showSuccessNotification(ResManager.loadKDString("反分配成功。", "ISSchemeAssignPlugin_3", "fi-bcm-formplugin"));
                }
                break;
        }
    }

    private String getSchemeNumbers(QFilter qfilter) {
        StringBuilder sb = new StringBuilder();
        // Each loaded assignment's scheme number is appended with a trailing semicolon, so two
        // records give something like "S1;S2;", in the map's iteration order.
        Map<Object, DynamicObject> schemesMap = BusinessDataServiceHelper.loadFromCache("bcm_isschemeassignentity", new QFilter[]{qfilter});
        for (DynamicObject dynamicobject : schemesMap.values()) {
            sb.append(dynamicobject.getDynamicObject("scheme").getString("number")).append(";");
        }
        return sb.toString();
    }

    /**
     * 设置方案目录数数据到视图上
     *
     * @param modelid
     */
    private void setSchemeData2View(String modelid) {
        // Catalogue rows become branch nodes and scheme rows become leaves; the whole tree is
        // expanded before it is added to the control.
        DynamicObjectCollection temlist = getSchemeColls(modelid);
        TreeNode rootview = ReportListUtil.getTemplateTree(mergeSchemeCatalogList(modelid), temlist, new ArrayList<>(), "0", new TreeNode());
        TreeView tree = (TreeView) this.getControl("temcatalogtree");
        BCMTreeUtils.spreadAllNode(rootview);
        // The optional "rows" parameter carries scheme ids from the caller. Matching scheme nodes
        // are checked, and their ids are cached as "templeteids" so the list filter sees this
        // preselection without any check event.
        List<Long> rows = (List<Long>) this.getView().getFormShowParameter().getCustomParam("rows");
        List<String> orgIds = new ArrayList<>(); //需要排除的组织视点或者没有成员的视点
        List<TreeNode> selNodes = new ArrayList<>();
        for (DynamicObject dd : temlist) {
            if (rows != null && rows.contains(dd.getLong("id"))) {
                TreeNode node = rootview.getTreeNode(dd.getString("id"), 10);
                selNodes.add(node);
            }
        }
        tree.addNode(rootview);
        if (selNodes.size() > 0) {
            tree.checkNodes(selNodes);
            //保存选择的数据到缓存
            getPageCache().put("templeteids", SerializationUtils.toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
        }
        // Caches orgIds under "orgids", which removeOrgMenberScheme reads to drop schemes before
        // assigning.
        getPageCache().put("orgids", SerializationUtils.toJsonString(orgIds));
    }

    private DynamicObjectCollection getSchemeColls(String modelid) {
        // Schemes are limited to this model, the cached catalogue type and ids not on the user's
        // no-permission list. The query result is copied into a new collection.
        QFilter modelFilter = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelid));
        QFilter typeFilter = new QFilter("templatecatalog.type", "=", getPageCache().get("catalogType"));
        Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        List<Long> noPermIds = DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelId);
        QFilter notInFilter = new QFilter("id", "not in", noPermIds);

        QFilter[] filters = new QFilter[]{modelFilter, typeFilter, notInFilter};
        String selectFields = "id, name, number,templatecatalog,versionnumber";
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObjectCollection schemeEntityNew = QueryServiceHelper.query("bcm_isscheme", selectFields, filters);
        result.addAll(schemeEntityNew);


        return result;
    }

    private List<Map<String, String>> mergeSchemeCatalogList(String modelid) {
        DynamicObjectCollection doc = getSchemecatalogList();
        // Turns catalogue rows into id, name and parentid maps, the shape getTemplateTree takes
        // for branch nodes.
        List<Map<String, String>> clist = new ArrayList<>();
        for (DynamicObject dd : doc) {
            Map<String, String> map = new HashMap<>();
            map.put("id", dd.getString("id"));
            map.put("name", dd.getString("name"));
            map.put("parentid", dd.getString("parent"));
            clist.add(map);
        }
        return clist;
    }

    private DynamicObjectCollection getSchemecatalogList() {
        // Catalogues of the cached model and type, ordered by longnumber. They are used both to
        // build the tree and to tell catalogue ids apart from scheme ids.
        QFilter modelFilter = new QFilter("model", "=", Long.parseLong(getPageCache().get("KEY_MODEL_ID")));
        QFilter typeFilter = new QFilter("type", "=", getPageCache().get("catalogType"));

        QFilter[] filters = new QFilter[]{modelFilter, typeFilter};
        String selectFields = "id,parent,name";
        String orderBys = "longnumber";
        return QueryServiceHelper.query("bcm_schemecatalog", selectFields, filters, orderBys);
    }

    private void refreshBillList() {
        BillList billlist = getControl(ctl_billlistap);
        // Refreshing runs the setFilter listener again with the current selections. Clearing the
        // selection keeps old row ids from reaching the unassign or detail actions.
        billlist.refresh();
        billlist.clearSelection();
    }

    //方案过滤条件
    private QFilter getSchemeQueryFilter(String columnname) {
        // Returns null when no scheme is checked, which the list filter treats as having no scheme
        // condition.
        List<String> rows = getSchemeResultList();
        QFilter filter = null;
        if (rows.size() > 0) {
            filter = new QFilter(columnname, "in", LongUtil.toLongList(rows));
        }
        return filter;
    }

    //获取方案最终选择结果
    private List<String> getSchemeResultList() {
        // A missing cache entry yields an empty list. Removing every catalogue id of this model
        // and type leaves only scheme ids; for example, checked [c1, s5, s6] with catalogue c1
        // gives [s5, s6].
        String cache = getPageCache().get("templeteids");
        List<String> tids = StringUtils.isNotEmpty(cache) ? (List<String>) SerializationUtils.fromJsonString(cache, List.class) : new ArrayList<>();
        //排除方案分类节点
        DynamicObjectCollection doc = getSchemecatalogList();
        List<String> clist = new LinkedList<>();
        for (DynamicObject dd : doc) {
            clist.add(dd.getString("id"));
        }
        tids.removeAll(clist);
        return tids;
    }

    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The model id here comes from the form's custom parameter rather than the page cache, so
        // that parameter must be a parseable long string.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        // The description is "number name," followed by the operation name and result; for
        // example, number S01 and name Plan give "S01 Plan," and then those two words.
        this.writeLog(opName, objNumber + " " + objName + "," + opName + result);
    }

    public void writeOperationLog(String opName, String result) {
        this.writeLog(opName, opName + result);
    }

    //组织维条件
    private QFilter getOrgQueryFilter(String entityid, String idname, String columnname) {
        // Rows with a blank pid are plain members matched on columnname. Rows with a pid are
        // property values matched on propertyvalue. When both kinds exist the two conditions are
        // joined with OR; with no selected rows the method returns null.
        List<DynamicObject> orglist = getOrgSelectedAndResultList(entityid);
        //没有属性的按组织匹配，有属性的按属性值匹配

        List<Long> mrows = new LinkedList<>();
        List<Long> lrows = new LinkedList<>();
        for (DynamicObject org : orglist) {
            if (StringUtils.isEmpty(org.getString("pid").trim())) {
                mrows.add(org.getLong(idname));
            } else {
                lrows.add(org.getLong(idname));
            }
        }
        QFilter filter = null;
        if (mrows.size() > 0) {
            filter = new QFilter(columnname, "in", mrows.toArray());
        }
        if (lrows.size() > 0) {
            QFilter filter2 = new QFilter("propertyvalue", "in", lrows.toArray());
            filter = filter == null ? filter2 : filter.or(filter2);
        }
        return filter;
    }

    private List<DynamicObject> getOrgSelectedAndResultList(String entityid) {
        EntryGrid eg = (EntryGrid) this.getControl(entityid);
        // Only the grid's selected rows count, and any index without a row entity is skipped.
        int[] rows = eg.getEntryState().getSelectedRows();
        List<DynamicObject> list = new ArrayList<>();
        for (int row : rows) {
            DynamicObject dd = this.getModel().getEntryRowEntity(entityid, row);
            if (dd != null) {
                list.add(dd);
            }
        }
        return list;
    }

    //分配事件
    private void actionAssign() {
        // The order matters. Both selections must be non-empty, then any read-only scheme aborts
        // the whole assignment, then excluded schemes are removed from the list in place. If
        // nothing remains after that, the method returns without a message.
        List<String> schemelist = getSchemeResultList();
        List<DynamicObject> orglist = getOrgSelectedAndResultList(ctl_selectorg);
        //保存分配记录
        if (schemelist.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的方案。", "ISSchemeAssignPlugin_5", "fi-bcm-formplugin"));
            return;
        }
        if (orglist.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "ISSchemeAssignPlugin_6", "fi-bcm-formplugin"));
            return;
        }
        String error = checkPerm(schemelist);
        if (!Objects.equals(error, "")) {
            this.getView().showTipNotification(error);
            return;
        }
        String msg = removeOrgMenberScheme(schemelist);
        if (schemelist.size() < 1) {
            return;
        }
        String modelid = getPageCache().get("KEY_MODEL_ID");

        saveDistributeRecord(mergeResult(orglist, schemelist, modelid), msg);
    }

    private String checkPerm(List<String> schemelist) {
        Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        List<Long> readPermIds = DIIntegrationUtil.getCurrentUserReadPermScheme(modelId);
        // Ids are compared as strings because the cached scheme ids are strings. The method
        // returns "" when no selected scheme is read-only; otherwise it returns a message naming
        // their numbers, separated by spaces.
        List<String> readPermStringIds = readPermIds.stream().map(Object::toString).collect(Collectors.toList());
        List<String> readPermSchemeIds = schemelist.stream().filter(readPermStringIds::contains).collect(Collectors.toList());
        if (readPermSchemeIds.size() > 0) {
            List<Long> ids = readPermSchemeIds.stream().map(Long::parseLong).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", ids);
            Set<String> schemeName = QueryServiceHelper.query("bcm_isscheme", "number", filter.toArray()).stream()
                    .map((scheme) -> scheme.getString("number"))
                    .collect(Collectors.toSet());
            String msg = String.join(" ", schemeName);
            return String.format(ResManager.loadKDString("当前用户所选的方案%s只能查看，没有修改权限。",
                    "ISSchemeAssignPlugin_16", "fi-bcm-formplugin"), msg);

        }
        return "";
    }

    private void actionSelectOrg() {
        // Opens the member picker modally for dimension "1". Its returned rows come back to
        // closedCallBack under "ccb_selectmember".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "ISSchemeAssignPlugin_7", "fi-bcm-formplugin"));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "ccb_selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);

    }

    //删除组织维行
    private void actionDeleteOrg() {
        EntryGrid eg = (EntryGrid) this.getControl(ctl_selectorg);
        int[] row = eg.getEntryState().getSelectedRows();
        if (row.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ISSchemeAssignPlugin_8", "fi-bcm-formplugin"));
            return;
        }
        // Deletes the selected rows by index from the same entry the grid shows, then refreshes
        // because the organisation filter depends on those rows.
        this.getModel().deleteEntryRows("dentity", row);
        this.refreshBillList();

    }

    private void actionUnAssign() {
        BillList billlist = this.getControl(ctl_billlistap);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。", "ISSchemeAssignPlugin_9", "fi-bcm-formplugin"));
            return;
        }
        // Nothing is deleted here; a Yes answer is handled by confirmCallBack under
        // "delete_confirm".
        this.getView().showConfirm(ResManager.loadKDString("确认是否反分配？", "ISSchemeAssignPlugin_10", "fi-bcm-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_confirm", this));
    }

    private void actionViewDetail() {
        BillList billlist = this.getControl(ctl_billlistap);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_isschemeassigndetail");
        param.setCaption(ResManager.loadKDString("方案分配详情", "ISSchemeAssignPlugin_11", "fi-bcm-formplugin"));

        Object[] ids = null;
        // With no rows selected, the detail form gets the ids of every row currently in the list;
        // otherwise it gets only the selected ids. The ids are passed as a JSON string.
        if (billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
            ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
        } else {
            ids = billlist.getSelectedRows().getPrimaryKeyValues();
        }
        param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        param.setCustomParam("modelid", getPageCache().get("KEY_MODEL_ID"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);

    }

    /***
     * 创建新行
     *
     * @param olddoc
     * @param newdoc
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = getModel();
        boolean isexist = false;
        Set<Integer> list = new HashSet<>(16);
        EntryGrid eg = (EntryGrid) this.getControl(ctl_selectorg);
        int[] rows = eg.getSelectRows();
        // A returned member is skipped when an existing row has the same oid, compared against
        // mid1, and the same range, compared against filltypevalue1.
        for (DynamicObject newone : newdoc) {
            isexist = false;
            for (DynamicObject oldone : olddoc) {
                if (newone.get("mid1").equals(oldone.get("oid")) && newone.get("filltypevalue1").equals(oldone.get("rangevalue"))) {
                    isexist = true;
                    break;
                }
            }
            if (!isexist) {
                int index = model.createNewEntryRow("dentity");
                // New rows take their values from fixed field positions 3 to 6 of the returned
                // row, with applytype set to "1".
                model.setValue("entity", newone.get(3), index);
                model.setValue("rangevalue", newone.get(5), index);
                model.setValue("applytype", "1", index);
                model.setValue("oid", newone.get(4), index);
                model.setValue("pid", newone.get(6), index);
                list.add(index);
            }
        }
        // The previously selected rows are merged with the new row indexes, so the earlier
        // selection stays and the new rows are added to it.
        for (int t : rows) {
            list.add(t);
        }
        // With nothing to select the method returns, since rows[0] below needs at least one entry.
        if (list.size() == 0) {
            return;
        }
        // The HashSet has already removed duplicate indexes. Its iteration order decides which row
        // becomes rows[0] and gets the focus.
        rows = new int[list.size()];
        int index = 0;
        for (Integer row : list) {
            rows[index++] = row;
        }
        eg.selectRows(rows, rows[0]);
    }

    private String removeOrgMenberScheme(List<String> tlist) {
        // Removes the cached excluded ids from the given list in place. If anything was removed it
        // returns a note naming the model's entity dimension; otherwise it returns "".
        String oo = getPageCache().get("orgids");
        if (!StringUtils.isEmpty(oo)) {
            List<String> temids = (List<String>) SerializationUtils.fromJsonString(oo, List.class);
            if (tlist.removeAll(temids)) {
                return String.format(ResManager.loadKDString("已跳过组织维度名称（%s）在视点维的报表方案。",
                        "ISSchemeAssignPlugin_12", "fi-bcm-formplugin"), this.getEntityName().getString("name"));
            }
        }
        return "";
    }

    private DynamicObject getEntityName() {
        // Finds the model's dimension whose number is the entity dimension type, so its name can
        // go into the skip note.
        QFilter filter1 = new QFilter("model", "=", getPageCache().get("KEY_MODEL_ID"));
        QFilter filter2 = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
        QFilter[] filters = {filter1, filter2};
        return QueryServiceHelper.queryOne("bcm_dimension", "name", filters);
    }

    private List<DynamicObject> mergeResult(List<DynamicObject> orglist, List<String> schemelist, String modelid) {
        // Builds the cross product, so two schemes and three organisation rows give six records. A
        // row with a blank pid sets entity; otherwise it sets property and propertyvalue. textname
        // copies the row's entity value.
        List<DynamicObject> dlist = new ArrayList<>();
        for (String scheme : schemelist) {
            for (DynamicObject org : orglist) {
                DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeassignentity");
                if (StringUtils.isEmpty(org.getString("pid").trim())) {
                    distribute.set("entity", org.get("oid"));
                } else {
                    distribute.set("property", org.get("pid"));
                    distribute.set("propertyvalue", org.get("oid"));
                }
                distribute.set("range", org.get("rangevalue"));
                distribute.set("scheme", scheme);
                distribute.set("model", modelid);
                distribute.set("applytype", org.getString("applytype"));
                distribute.set("textname", org.get("entity"));
                dlist.add(distribute);
            }
        }
        return dlist;
    }

    /**
     * 保存分配结果
     */
    private void saveDistributeRecord(List<DynamicObject> dlist, String msg) {
        Long modelid = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        //检查是否存在
        QFilter filter = new QFilter("model", "=", modelid);
        QFilter[] filters = {filter};
        String selectFields = "id,entity,scheme,range,propertyvalue ";
        // Loads all stored assignments of the model. For each stored record, the first new record
        // with the same scheme, range and key column is removed, with a tip; the key column is
        // entity when set, else propertyvalue. Because of the break, one stored record removes at
        // most one new record.
        DynamicObjectCollection oldoc = QueryServiceHelper.query("bcm_isschemeassignentity", selectFields, filters);
        //过滤插入记录
        int index = 0;
        for (DynamicObject tem : oldoc) {
            index = 0;
            for (DynamicObject dd : dlist) {
                Object entityid = dd.get("entity");
                String cloname = !ObjectUtils.isEmpty(entityid) ? "entity" : "propertyvalue";
                if (tem.getLong("scheme") == dd.getLong("scheme")
                        && tem.get("range").equals(dd.get("range")) && tem.getLong(cloname) == dd.getLong(cloname)) {
                    this.getView().showTipNotification(ResManager.loadKDString("同一个方案不建议分配到同一个组织的多个范围上。",
                            "ISSchemeAssignPlugin_17", "fi-bcm-formplugin"));
                    dlist.remove(index);
                    break;
                }
                index++;
            }
        }
        // If every new record matched a stored one, nothing is saved and the list is not
        // refreshed.
        if (dlist.size() < 1) {
            return;
        }

        // Scheme names for the log are read again from the cache with the same exclusion applied,
        // so log entries match the assigned schemes.
        List<String> schemelist = getSchemeResultList();
        removeOrgMenberScheme(schemelist);
        QFilter qcf = new QFilter("id", "in", LongUtil.toLongList(schemelist));
        DynamicObjectCollection data = QueryServiceHelper.query("bcm_isscheme", "name,number", new QFilter[]{qcf});
        // Save and logging share one transaction. Only when save returns ids are success entries
        // logged, one per scheme, and the notice shown with any skip message. On an exception,
        // failure entries are logged, a rollback is marked and the error is rethrown as
        // KDBizException.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject[] newdoc = dlist.toArray(new DynamicObject[dlist.size()]);
                Object[] oo = SaveServiceHelper.save(newdoc);
                if (oo.length > 0) {
                    for (int i = 0; i < data.size(); i++) {
                        this.writeOperationLog(getOperationSend(), data.get(i).getString("number"), data.get(i).getString("name"), getOperationStstusSuccess());
                    }
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("分配成功。%s",
                            "ISSchemeAssignPlugin_14", "fi-bcm-formplugin"), msg));
                }
            } catch (Exception e) {
                for (int i = 0; i < data.size(); i++) {
                    this.writeOperationLog(getOperationSend(), data.get(i).getString("number"), data.get(i).getString("name"), getOperationStstusFail());
                }
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
        this.refreshBillList();
    }
}
