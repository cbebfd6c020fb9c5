/*
 * Lets a user assign report schemes to organization members of one model and remove such
 * assignments. When the form's new data is created, the model id from the show parameters goes
 * into the page cache, and a catalog tree of the model's schemes is built from it. Checking tree
 * nodes, clicking organization rows or changing the view refreshes a bill list of existing
 * assignments, filtered by the current selections. The distribute item crosses the selected
 * schemes with the selected organizations, skips pairs already stored and saves the rest in one
 * transaction. Unassign deletes the selected list rows after a confirmation, and details opens a
 * modal form with the list's ids.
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
import java.util.Set;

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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;

/**
 * Most helpers read KEY_MODEL_ID from the page cache, so they rely on afterCreateNewData having
 * stored it first.
 */
@Deprecated
public class SchemeAssignPlugin extends AbstractFormPlugin {

    public static final String ctl_temcatalogtree = "temcatalogtree";//方案目录树形控件
    public static final String ctl_selectorg = "dentity";//选择组织单据体控件编码
    public static final String ctl_billlistap = "billlistap";//查询列表控件编码

    @Override
    public void initialize() {
        super.initialize();
        addListeners();
    }

    private void addListeners() {
        addClickListeners("btn_selectorg", "btn_deleteorg", "btn_unassign", "btn_details");

        addItemClickListeners("toolbarap");

        TreeView tree = this.getControl(ctl_temcatalogtree);
        // Checking or unchecking a node changes the scheme filter, so the list is reloaded.
        tree.addTreeNodeCheckListener(new kd.bos.form.control.events.TreeNodeCheckListener() {

            @Override
            public void treeNodeCheck(TreeNodeCheckEvent evt) {
                refreshBillList();
            }
        });

        EntryGrid orgeg = this.getControl(ctl_selectorg);
        // Selecting organization rows changes the organization filter, so the list is reloaded on
        // each row click.
        orgeg.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                refreshBillList();
            }

        });

        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        billList.addSetFilterListener(new kd.bos.form.events.SetFilterListener() {

            @Override
            public void setFilter(SetFilterEvent evt) {
                // A missing filter means nothing is selected on that side. With neither side
                // selected, the always-false 1 != 1 filter makes the list show no rows. With both
                // sides selected, they are combined with AND, so a row must match a checked scheme
                // and a selected organization.
                List<QFilter> filters = evt.getQFilters();
                QFilter filter1 = getSchemeQueryFilter("temcatalogtree", "scheme");
                QFilter filter2 = getOrgQueryFilter("dentity", "oid", "entity");

                if (filter1 == null && filter2 == null) {
                    filters.add(new QFilter("1", "!=", 1));
                } else if (filter1 == null) {
                    filters.add(filter2);
                } else if (filter2 == null) {
                    filters.add(filter1);
                } else {
                    filters.add(filter1.and(filter2));
                }
            }
        });

        billList.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
              List<IListColumn> listCol = args.getListColumns();
              String viewid = (String) getModel().getValue("viewcombo");
              // Only view "20" reorders the columns. For columns [A, B, C] the first swap gives
              // [B, A, C] and the second gives [B, C, A], so the first column moves to third
              // place.
              if (!viewid.equals("10") && viewid.equals("20")) {
                Collections.swap(listCol, 0, 1);
                Collections.swap(listCol, 1, 2);
              }
            }
        });

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {

        case "btn_distribute":
            actionAssign();
            break;
        default:
            break;
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
        case "btn_selectorg":
            actionSelectOrg();
            break;
        case "btn_deleteorg":
            actionDeleteOrg();
            break;
        case "btn_unassign":
            actionUnAssign();
            break;
        case "btn_details":
            actionViewDetail();
            break;
        default:
            break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {

        // A view change rebuilds the list, which runs the column listener again with the new view
        // value.
        case "viewcombo":
            refreshBillList();
            break;
        default:
            break;

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // The value is cached even when it is empty, and later queries read it from here. The tree
        // is built only when a model id is present.
        this.getPageCache().put("KEY_MODEL_ID", modelid);

        if (!StringUtils.isEmpty(modelid)) {
            setSchemeData2View(modelid);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity(ctl_selectorg);
        switch (actionId) {

        // The picker returns a collection of chosen members. A null return leaves the grid
        // unchanged.
        case "ccb_selectmember":
            if (e.getReturnData() != null) {
                DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
                selectOrgMember(olddoc, newdoc);
                this.refreshBillList();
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
        case "delete_confirm":
            // Runs only when the result equals Yes. The delete happens inside a required
            // transaction, and any failure marks it for rollback and is rethrown as a business
            // exception, so the list refresh and success message run only after a successful
            // delete.
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                BillList billList = (BillList) this.getControl(ctl_billlistap);
                ListSelectedRowCollection rows = billList.getSelectedRows();
                Object[] ids = rows.getPrimaryKeyValues();
                QFilter qfilter = new QFilter("id", QCP.in, ids);
                try (TXHandle tx = TX.required()) {
                    try {
                        BusinessDataWriter.delete("bcm_schemeassignentity",
                                new QFilter[] { qfilter });
                    } catch (Exception exc) {
                        tx.markRollback();
                        throw new KDBizException(exc.toString());
                    }
                }
                refreshBillList();
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("反分配成功。", "SchemeAssignPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
            break;
        default:
            break;
        }

    }

    private void setSchemeData2View(String modelid) {
        TreeNode rootview = null;
        // Schemes from both scheme entities are the leaves of the tree, and catalog rows are its
        // branches. Root id "0" is the parent id the top catalogs are matched against.
        DynamicObjectCollection temlist = getSchemeColls(modelid);// 加载模板数据
        rootview = ReportListUtil.getTemplateTree(mergeSchemeCatalogList(modelid), temlist, new ArrayList<>(), "0",
                new TreeNode());

        TreeView tree = this.getControl(SchemeAssignPlugin.ctl_temcatalogtree);
        BCMTreeUtils.spreadAllNode(rootview);
        // The caller may pass scheme ids in the custom parameter rows. Each loaded scheme whose id
        // is in that list has its node checked after the tree is added.
        List<Long> rows = (List<Long>) this.getView().getFormShowParameter().getCustomParam("rows");

        List<String> orgIds = new ArrayList<>();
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
        }

        // Stored as JSON under orgids. removeOrgMenberScheme reads it back and strips these ids
        // from the schemes chosen for assignment.
        this.getPageCache().put("orgids", SerializationUtils.toJsonString(orgIds));
    }

    /**
     * <p>根据传入的模型获取方案/报表数据</p>
     */
    private DynamicObjectCollection getSchemeColls(String modelid) {
        // Both queries share one model filter and field list, and their results are appended in
        // order: bcm_schemeentity rows first, then bcm_isscheme rows.
        QFilter filter = new QFilter("model", QCP.equals, ConvertUtil.convertObjToLong(modelid));
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id, name, number,templatecatalog";
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObjectCollection schemeEntityOld =
            QueryServiceHelper.query("bcm_schemeentity", selectFields, filters);
        DynamicObjectCollection schemeEntityNew =
            QueryServiceHelper.query("bcm_isscheme", selectFields, filters);
        result.addAll(schemeEntityOld);
        result.addAll(schemeEntityNew);
        return result;
    }

    private List<Map<String, String>> mergeSchemeCatalogList(String modelid) {
        // Catalog rows are read with the model id from the page cache. Each row becomes a map with
        // id, name and parentid, the key form the tree builder takes.
        DynamicObjectCollection doc = getSchemecatalogList();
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
        QFilter filter = new QFilter("model", QCP.equals, LongUtil
                .toLong(this.getPageCache().get("KEY_MODEL_ID")));
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,parent,name";
        // Ordering by longnumber returns parent catalogs ahead of their children.
        String orderBys = "longnumber";
        return QueryServiceHelper.query("bcm_schemecatalog", selectFields, filters,
                orderBys);
    }

    private void refreshBillList() {
        BillList billlist = this.getControl(SchemeAssignPlugin.ctl_billlistap);
        // Clearing the selection after the reload drops any rows the user had selected under the
        // previous filter.
        billlist.refresh();
        billlist.clearSelection();

    }

    private QFilter getSchemeQueryFilter(String entityid, String columnname) {
        List<String> rows = getSchemeResultList(entityid);
        QFilter filter = null;
        // An empty scheme list returns null rather than an empty IN filter, which the setFilter
        // listener reads as "no scheme side".
        if (rows.size() > 0) {
            filter = new QFilter(columnname, QCP.in, ConvertUtil.convertListToLong(rows));
        }

        return filter;
    }

    private List<String> getSchemeResultList(String entityid) {
        TreeView tree = this.getControl(entityid);
        // Checked node ids include catalog folders as well as schemes. Removing every catalog id
        // of the model leaves only scheme ids. For example, checking a folder 11 and its scheme 42
        // yields [42].
        List<String> tids = tree.getTreeState().getSelectedNodeId();
        DynamicObjectCollection doc = getSchemecatalogList();// 取出目录
        List<String> clist = new LinkedList<>();

        for (DynamicObject dd : doc) {
            clist.add(dd.getString("id"));
        }

        tids.removeAll(clist);
        return tids;
    }

    private QFilter getOrgQueryFilter(String entityid, String idname, String columnname) {
        List<DynamicObject> orglist = getOrgSelectedAndResultList(entityid);
        List<Long> mrows = new LinkedList<>();
        List<Long> lrows = new LinkedList<>();

        // A blank pid marks a plain member, matched on the entity column. A non-blank pid marks a
        // property value, matched on propertyvalue. For a row with oid 5 and blank pid plus a row
        // with oid 7 and pid 9, the result is entity in (5) OR propertyvalue in (7).
        for (DynamicObject org : orglist) {
            if (StringUtils.isEmpty(org.getString("pid").trim())) {
                mrows.add(org.getLong(idname));
            } else {
                lrows.add(org.getLong(idname));
            }
        }

        QFilter filter = null;
        if (mrows.size() > 0) {
            filter = new QFilter(columnname, QCP.in, mrows.toArray());
        }

        if (lrows.size() > 0) {
            QFilter filter2 = new QFilter("propertyvalue", QCP.in, lrows.toArray());
            filter = filter == null ? filter2 : filter.or(filter2);
        }

        return filter;
    }

    private List<DynamicObject> getOrgSelectedAndResultList(String entityid) {
        EntryGrid eg = this.getControl(entityid);
        // Only selected grid rows count, and a row index that yields no entity is skipped, so an
        // empty selection gives an empty list.
        int[] rows = eg.getEntryState().getSelectedRows(); // 取出选择
        List<DynamicObject> list = new ArrayList<>();
        for (int row : rows) {
            DynamicObject dd = this.getModel().getEntryRowEntity(entityid, row);
            if (dd != null) {
                list.add(dd);
            }

        }
        return list;
    }

    /**
     * <p>
     * 分配方案到组织维
     * </p>
     */
    private void actionAssign() {
        // Schemes are validated before organizations, so with neither selected only the scheme tip
        // is shown.
        List<String> schemelist = getSchemeResultList(ctl_temcatalogtree);
        List<DynamicObject> orglist = getOrgSelectedAndResultList(ctl_selectorg);
        if (schemelist.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的方案。", "SchemeAssignPlugin_12",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (orglist.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "SchemeAssignPlugin_13",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // removeOrgMenberScheme may remove ids from schemelist itself, so the size is checked
        // again. If every scheme was removed, nothing is saved and no message appears.
        String msg = this.removeOrgMenberScheme(schemelist);

        if (schemelist.size() < 1) {
            return;
        }
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        saveDistributeRecord(mergeResult(orglist, schemelist, modelid), msg);

    }

    private void actionSelectOrg() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the multi-member picker for dimension "1" as a modal. Its result comes back
        // through closedCallBack under ccb_selectmember.
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "SchemeAssignPlugin_14",
                "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "ccb_selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);

    }

    private void actionDeleteOrg() {
        EntryGrid eg = this.getControl(SchemeAssignPlugin.ctl_selectorg);
        int[] row = eg.getEntryState().getSelectedRows();
        if (row.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "SchemeAssignPlugin_15",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The organization filter depends on the remaining rows, so the list is reloaded after the
        // delete.
        this.getModel().deleteEntryRows(SchemeAssignPlugin.ctl_selectorg, row);
        this.refreshBillList();

    }

    private void actionUnAssign() {
        BillList billlist = (BillList) this.getControl(ctl_billlistap);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list.size() < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要反分配记录的数据行。", "SchemeAssignPlugin_16", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The actual delete is in confirmCallBack under delete_confirm, and it reads the list
        // selection again at that point.
        this.getView().showConfirm(
                ResManager.loadKDString("确认是否反分配？", "SchemeAssignPlugin_17", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_confirm", this));

    }

    private void actionViewDetail() {
        BillList billlist = (BillList) this.getControl(ctl_billlistap);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_schemeassigndetail");
        param.setCaption(ResManager.loadKDString("方案分配详情", "SchemeAssignPlugin_18", "fi-bcm-formplugin", new Object[0]));
        Object[] ids = null;
        // With no list rows selected, the ids of every row currently in the list are passed
        // instead.
        if (billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
            ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
        } else {
            ids = billlist.getSelectedRows().getPrimaryKeyValues();
        }
        // The ids travel as a JSON string, and the model id is passed along so the detail form can
        // scope its data.
        param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        param.setCustomParam("modelid", this.getPageCache().get("KEY_MODEL_ID"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);

    }

    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = this.getModel();
        boolean isexist = false;
        Set<Integer> list = new HashSet<>(16);
        EntryGrid eg = this.getControl(ctl_selectorg);
        // The rows already selected are captured before new rows are added, so the final selection
        // keeps them as well as the new ones.
        int[] rows = eg.getSelectRows();

        for (DynamicObject newone : newdoc) {
            isexist = false;
            for (DynamicObject oldone : olddoc) {
                // 去重
                if (newone.get("mid1").equals(oldone.get("oid"))
                        && newone.get("filltypevalue1").equals(oldone.get("rangevalue"))) {
                    isexist = true;
                    break;
                }

            }
            if (!isexist) {
                int index = model.createNewEntryRow(SchemeAssignPlugin.ctl_selectorg);
                // The returned rows are read by position: index 3 is the display name, 4 the
                // member id, 5 the range and 6 the property id. A blank property id later marks
                // the row as a plain member.
                model.setValue("entity", newone.get(3), index);
                model.setValue("rangevalue", newone.get(5), index);
                model.setValue("oid", newone.get(4), index);
                model.setValue("pid", newone.get(6), index);
                list.add(index);
            }
        }

        for (int t : rows) {
            list.add(t);
        }

        if (list.size() == 0) {
            return;
        }

        // The set gives each index once. The focus row passed to selectRows is whichever index the
        // set yields first.
        rows = new int[list.size()];
        int index = 0;
        for (Integer row : list) {
            rows[index++] = row;
        }
        eg.selectRows(rows, rows[0]);
    }

    private String removeOrgMenberScheme(List<String> tlist) {
        String oo = this.getPageCache().get("orgids");
        if (!StringUtils.isEmpty(oo)) {
            List<String> temids = (List<String>) SerializationUtils.fromJsonString(oo, List.class);

            // removeAll changes the caller's list in place. The skip message is returned only when
            // at least one id was actually removed; otherwise the result is "".
            if (tlist.removeAll(temids)) {

                return String.format(
                        ResManager.loadKDString("已跳过组织维度名称（%s）在视点维的报表方案。", "SchemeAssignPlugin_19",
                                "fi-bcm-formplugin", new Object[0]),
                        getEntityName().getString("name"));
            }
        }
        return "";
    }

    private DynamicObject getEntityName() {
        QFilter filter1 = new QFilter("model", QCP.equals, this.getPageCache().get("KEY_MODEL_ID"));
        // Looks up this model's dimension row whose number is the entity dimension type, and
        // returns only its name for the skip message.
        QFilter filter2 = new QFilter("number", QCP.equals, DimTypesEnum.ENTITY.getNumber());
        QFilter[] filters = new QFilter[]{filter1, filter2};
        return QueryServiceHelper.queryOne("bcm_dimension", "name", filters);

    }

    private List<DynamicObject> mergeResult(List<DynamicObject> orglist, List<String> schemelist, String modelid) {

        List<DynamicObject> dlist = new ArrayList<>();
        // Builds the cross product, so 2 schemes and 3 organizations give 6 records. A plain
        // member sets entity. A property-value row sets property and propertyvalue instead, with
        // entity left unset.
        for (String scheme : schemelist) {
            for (DynamicObject org : orglist) {
                DynamicObject distribute =
                        BusinessDataServiceHelper.newDynamicObject("bcm_schemeassignentity");
                if (StringUtils.isEmpty(org.getString("pid").trim())) {
                    distribute.set("entity", org.get("oid"));
                } else {
                    distribute.set("property", org.get("pid"));
                    distribute.set("propertyvalue", org.get("oid"));
                }
                distribute.set("range", org.get("rangevalue"));
                distribute.set("scheme", scheme);
                // The model is set from the cached string id, and textname keeps the
                // organization's display name for the list.
                distribute.set("model", modelid);
                distribute.set("textname", org.get("entity"));
                dlist.add(distribute);
            }
        }
        return dlist;
    }

    private void saveDistributeRecord(List<DynamicObject> dlist, String msg) {
        // 判断对象是否已经存在
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        QFilter filter = new QFilter("model", QCP.equals, ConvertUtil.convertStrToLong(modelid));
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,entity,scheme,range,propertyvalue ";
        // Every stored assignment of the model is loaded so the new records can be checked against
        // them.
        DynamicObjectCollection oldoc = QueryServiceHelper
                .query("bcm_schemeassignentity", selectFields, filters);
        int index = 0;

        for (DynamicObject tem : oldoc) {
            index = 0;
            for (DynamicObject dd : dlist) {
                Object entityid = dd.get("entity");
                // A record with entity set is compared on entity; otherwise it is compared on
                // propertyvalue. It must also have the same scheme and range.
                String cloname = !ObjectUtils.isEmpty(entityid) ? "entity" : "propertyvalue";
                if (tem.getLong("scheme") == dd.getLong("scheme") && tem.get("range").equals(dd.get("range"))
                        && tem.getLong(cloname) == dd.getLong(cloname)) {
                    // At most one new record is removed per stored record, and the break stops the
                    // loop right after the removal so the shifted indexes are never used.
                    dlist.remove(index);
                    break;
                }
                index++;
            }
        }

        // When every record already exists, the method returns before saving and shows no message.
        if (dlist.size() < 1) {
            return;
        }
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject[] newdoc = dlist.toArray(new DynamicObject[dlist.size()]);
                Object[] oo = SaveServiceHelper.save(newdoc);
                // Success is reported only when the save returns ids, and msg adds the skip note
                // from removeOrgMenberScheme, or nothing.
                if (oo.length > 0) {
                    this.getView().showSuccessNotification(String.format(ResManager
                            .loadKDString("分配成功。%s", "SchemeAssignPlugin_21", "fi-bcm-formplugin", new Object[0]), msg));
                }
            } catch (Exception e) {
                // A failed save marks the transaction for rollback and is rethrown, so the list
                // refresh below runs only after a successful save.
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
        refreshBillList();
    }
}
