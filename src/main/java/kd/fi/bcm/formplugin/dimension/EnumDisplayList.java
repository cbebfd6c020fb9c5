/*
 * Shows a model's enum items as a flat list under one root node in a left tree, and the enum
 * values of the selected item on the right, either as a read-only tree entry grid or as a bill
 * list. The selected item id, the right-side display mode and the tree label style are kept in the
 * page cache, and every refresh reads them back from there. refreshRightEntity is the one place
 * that decides whether initRightTree or refreshBillList fills the right side. Adding and editing
 * open modal forms, and closing any of them rebuilds the tree through closedCallBack. Deletes run
 * only after a Yes in a confirm dialog. Move up/down swaps dseq with the nearest sibling, reset
 * renumbers siblings by number, and import and export hand off to a separate import form and an
 * export strategy.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.export.strategy.EnumNewExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.EnumUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

import org.apache.commons.lang.StringUtils;

/**
 * class description：枚举显示控件
 *
 */
public class EnumDisplayList extends AbstractBaseListPlugin implements HyperLinkClickListener {
    private static final String TREE_VIEW_AP = "treeviewap";
    private static final String ENTRY_ENTITY = "treeentryentity";
    /**
     * Page cache key for the selected enum item id, stored as a string. It is also passed under
     * the same key as a custom parameter to the import form.
     */
    private static final String ITEM_ID = "enumitemId";
    /**
     * Page cache key for the tree label style. The value "2" shows "number name" and any other
     * value shows the name only.
     */
    private static final String SHOW_TYPE = "showtype";
    private static final String BILL_LIST = "billlistap";
    /**
     * Page cache key for the right-side mode, "tree" or "list". An empty value is treated as
     * "tree" by refreshRightEntity.
     */
    private static final String TABLE_TYPE = "tabletype";

    @Override
    public void initialize() {
        // Registers every listener the form needs: tree node clicks, grid and list hyperlinks,
        // button clicks, and the bill list filter.
        super.initialize();
        TreeView tree = getView().getControl(TREE_VIEW_AP);
        IPageCache pageCache = this.getPageCache();
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // The focus node carries the clicked node's id, which initLeftTree set to the enum
                // item id.
                TreeView.TreeState state = tree.getTreeState();
                if (state.getFocusNode() != null) {
                    String itemId = state.getFocusNode().get("id").toString();
                    // The id must be cached before the refresh, because refreshRightEntity reads
                    // the item id from the page cache and not from the event.
                    pageCache.put(ITEM_ID, itemId);
                    EnumDisplayList.this.refreshRightEntity();
                }
            }
        });
        TreeEntryGrid grid = getControl(ENTRY_ENTITY);
        grid.addHyperClickListener(this);

        // These five keys are the buttons handled in click.
        this.addClickListeners("btnedit", "btndel", "btnadd", "barlist", "bartree");

        BillList billlist = getControl(BILL_LIST);
        // The list always shows enum value records. The filter is built per request from the
        // cache, so switching items changes the rows on the next refresh.
        billlist.setBillFormId("bcm_enumvalue_new");
        billlist.addSetFilterListener(event -> {
            // Limits the list to the current model and the selected item, sorted by number.
            // Together with refreshBillList, this is what keeps list mode showing only the
            // selected item's values.
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and(new QFilter("enumitemid", "=", LongUtil.toLong(pageCache.get(ITEM_ID))));
            event.getQFilters().add(filter);
            event.setOrderBy("number");
        });
        billlist.addHyperClickListener(e -> {
            // The focus row key is cast to Long, so it must be the numeric primary key of an enum
            // value. The loaded record goes to the same edit form that grid hyperlinks use.
            Long id = (Long) billlist.getFocusRowPkId();
            DynamicObject enumValue = BusinessDataServiceHelper.loadSingle(id, "bcm_enumvalue_new");
            openEnumValue(enumValue);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // KEY_MODEL_ID must be supplied by the opener as a Long. Unboxing a missing value into the
        // primitive long throws NullPointerException.
        long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getModel().setValue("model", modelId);
        // The model field is locked, so this form always works on the model it was opened with.
        this.getView().setEnable(false, "model");

        initLeftTree();
        // The list starts hidden and the mode starts as "tree", matching the grid being the
        // default right-side view.
        getView().setVisible(false, BILL_LIST);
        getPageCache().put(TABLE_TYPE, "tree");
    }

    /**
     * initLeftEntity
     */
    private void initLeftTree() {
        TreeView tree = getView().getControl(TREE_VIEW_AP);
        // 清空旧数据
        tree.deleteAllNodes();
        QFilter filter = new QFilter("model", "=", getModelId());
        // Items come back ordered by dseq, and that order becomes the child order under the root.
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_enumitem_new",
                "id,number,name", filter.toArray(), "dseq");
        String showType = getPageCache().get(SHOW_TYPE);
        // With no items, no root node is added and the tree stays empty.
        if (!docs.isEmpty()) {
            TreeNode root = new TreeNode();
            // All items sit one level deep under a synthetic "root" node. Clicking the root itself
            // stores "root" as the item id.
            root.setId("root");
            for (DynamicObject obj : docs) {
                TreeNode node = new TreeNode();
                node.setId(obj.getString("id"));
                // Example: an item with number "E01" and name "Color" is shown as "E01 Color" when
                // showType is "2", and as "Color" otherwise.
                if ("2".equals(showType)) {
                    // 编码 名称
                    node.setText(obj.getString("number") + " " + obj.getString("name"));
                } else {
                    node.setText(obj.getString("name"));
                }
                node.setData(obj);
                root.addChild(node);
            }
            tree.addNode(root);
            tree.expand("root");
        }

        // 刷新右侧
        refreshRightEntity();
    }

    /**
     * initRightEntity
     */
    private void initRightTree(Long itemId) {
        // Returns without touching the grid when no item is selected, so any rows already shown
        // stay in place.
        if (itemId == null || itemId == 0) {
            return;
        }
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("enumitemid", "=", itemId));
        // The grid filler needs the parent number (aliased pnumber), isleaf and dseq to build the
        // tree rows, so all of them are queried. Rows are ordered by dseq.
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_enumvalue_new",
                "id,number,enumvalue,parent,parent.number as pnumber,name,datatype,enumitemid,dseq,isleaf",
                filter.toArray(), "dseq");

        // Old rows are cleared before the empty check, so an item with no values shows an empty
        // grid rather than the previous item's values.
        getModel().deleteEntryData(ENTRY_ENTITY);
        if (docs.size() == 0) {
            return;
        }
        if (docs != null && docs.size() > 0) {
            // Fills the entry from the query rows, and updateView pushes the new rows to the
            // client before the grid is expanded.
            TreeEntryEntityUtil.fillEnumValueEntity(getModel(), docs);
            getView().updateView();
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
            // setCollapse(false) shows the tree fully expanded.
            treeEntry.setCollapse(false);

            // The grid is disabled, so values cannot be edited inline. Changes go through the
            // hyperlink edit form instead.
            getView().setEnable(false, ENTRY_ENTITY);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The clicked row index maps directly to the entry row, whose "id" field is the enum value
        // key that openEnumValue reads.
        DynamicObject rowData = getModel().getEntryRowEntity(ENTRY_ENTITY, event.getRowIndex());
        openEnumValue(rowData);
    }

    /**
     * Opens the enum value form in edit mode for rowData's "id". The current item id and model id
     * are passed along. The "refreshEntry" close callback is handled by closedCallBack, which
     * rebuilds both panes.
     */
    private void openEnumValue(DynamicObject rowData) {
        String itemId = getPageCache().get(ITEM_ID);
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("pkId", rowData.getString("id"));
        openParameter.put("formId", "bcm_enumvalue_new");
        FormShowParameter showParameter = BaseShowParameter.createFormShowParameter(openParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, "refreshEntry");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParam("enumitemKey", itemId);
        showParameter.setCaption(ResManager.loadKDString("枚举值-编辑", "EnumList_12", "fi-bcm-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        getView().showForm(showParameter);
    }

    private void addEnumValue() {
        String itemId = getPageCache().get(ITEM_ID);
        // A value can only be added under a selected item, because the new form needs the item id,
        // name and datatype.
        if (StringUtils.isEmpty(itemId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条枚举项。", "EnumList_8", "fi-bcm-formplugin"));
            return;
        }

        // The item's name and datatype are sent to the add form as custom parameters.
        DynamicObject enumItem = QueryServiceHelper.queryOne("bcm_enumitem_new", "name,datatype",
                new QFilter("id", "=", LongUtil.toLong(itemId)).toArray());
        BaseShowParameter parameter = new BaseShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this, "refreshEntry");
        parameter.setCloseCallBack(closeCallBack);
        parameter.setFormId("bcm_enumvalue_new");
        parameter.setCustomParam("enumitemKey", itemId);
        parameter.setCustomParam("enumitemname", enumItem.getString("name"));
        parameter.setCustomParam("datatype", enumItem.getString("datatype"));
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCaption(ResManager.loadKDString("枚举值-新增", "EnumList_9", "fi-bcm-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Runs for every child form this list opens: item add/edit, value add/edit and import. The
     * callback action id is not checked, so each close rebuilds the left tree, and through it the
     * right side.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // 清空原来的树
        TreeView tree = getView().getControl(TREE_VIEW_AP);
        tree.deleteAllNodes();
        initLeftTree();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String opName = operate.getOperateKey();
        // Moving is done in moveUpAndDown before the platform operation runs. A false result means
        // there was no selection or no sibling in that direction, and the operation is cancelled.
        if (("moveentryup".equals(opName) || "moveentrydown".equals(opName)) && !moveUpAndDown(opName)) {
            args.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Toolbar item keys. Each case reads the selected item from the page cache.
        switch (key) {
            case "baritemsearch":
                this.refreshRightEntity();
                break;
            case "baritemadd":
                addEnumValue();
                break;
            case "baritemdel":
                // In list mode the ids come from the bill list selection, and in tree mode from
                // the grid selection.
                List<Long> selectRows = getSelectMembers();
                String msg = checkEnums(selectRows);
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    return;
                }

                // The ids are saved as JSON in the page cache because the confirm callback handles
                // "deleteenumvalue" separately and reads them back from there.
                this.getPageCache().put("deleteRows", SerializationUtils.toJsonString(selectRows));

                this.getView().showConfirm(ResManager.loadKDString("是否删除当前枚举值及其所有下级？", "EnumList_36", "fi-bcm-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteenumvalue"));
                break;
            case "resetseq":
                long itemId = LongUtil.toLong(getPageCache().get(ITEM_ID));
                // Renumbers every value of the cached item, not only the visible or selected ones.
                resetSeqByNumber(itemId);
                break;
            case "exportenum":
                exportEnumNew();
                break;
            case "importenum":
                importEnumNew();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first failure message, or an empty string when every selected value may be
     * deleted. An empty selection fails at once.
     */
    private String checkEnums(List<Long> selectRows) {
        if (selectRows.size() == 0) {
            return ResManager.loadKDString("请选择要删除的枚举值。", "EnumList_10", "fi-bcm-formplugin");
        }
        // Every selected value is checked for existence and for the system flag.
        for (Long selectRow : selectRows) {
            QFilter qf = new QFilter("id", "=", selectRow);
            DynamicObject ev = QueryServiceHelper.queryOne("bcm_enumvalue_new",
                    "id,dimension,issysenumvalue,enumitemid", qf.toArray());
            if (ev == null) {
                return ResManager.loadKDString("要删除的枚举值不存在。", "EnumList_20", "fi-bcm-formplugin");
            }
            QFilter qfei = new QFilter("id", "=", ev.getLong("enumitemid"));
            DynamicObject enumitem = QueryServiceHelper.queryOne("bcm_enumitem_new", "name",
                    qfei.toArray());
            // A system value may be deleted only when its owning item's name equals the localized
            // business type label. The comparison uses the item name in the current locale.
            String localeValue = ResManager.getLocaleString("业务类型", "ExtDimEditPlugin_8", "fi-bcm-formplugin").getLocaleValue();
            if (!enumitem.getString("name").equals(localeValue) && 1 == ev.getInt("issysenumvalue")) {
                return ResManager.loadKDString("拓展维预置枚举值不能删除。", "EnumItemEdit_7", "fi-bcm-formplugin");
            }
        }
        return "";
    }

    /**
     * import dimensionEnum
     */
    private void importEnumNew() {
        // The guards run in order: an item is selected, it still exists, and it has a number. Only
        // then is the import form opened.
        String enumItemId = getPageCache().get(ITEM_ID);
        if (StringUtils.isEmpty(enumItemId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择枚举项", "EnumList_33", "fi-bcm-formplugin"));
            return;
        }

        // Long.parseLong needs the cached id to be a plain decimal string. A non-numeric value
        // throws NumberFormatException.
        QFilter qf = new QFilter("id", "=", Long.parseLong(enumItemId));
        DynamicObject enumItemDy = QueryServiceHelper.queryOne("bcm_enumitem_new", "number", qf.toArray());
        if (enumItemDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("枚举项不存在，请联系管理员", "EnumList_34", "fi-bcm-formplugin"));
            return;
        }

        if (StringUtils.isEmpty(enumItemDy.getString("number"))) {
            this.getView().showTipNotification(ResManager.loadKDString("枚举项编码为空，请先维护枚举项编码", "EnumList_35", "fi-bcm-formplugin"));
            return;
        }
        invokeOperation();
    }

    /**
     * invoke operation import importStart
     */
    private void invokeOperation() {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the generic batch import start form, and the plugin descriptor below tells it
        // which import plugin to run for this model.
        showParameter.setFormId("bcm_batch_bos_importstart");
        Map<String, Object> parameter = new HashMap<>();

        List<Object> plugins = new ArrayList<>();
        // LinkedHashMap keeps "_Type_" as the first key of the descriptor.
        Map<String, Object> plugin = new LinkedHashMap<>();
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", "kd.fi.bcm.formplugin.dimension.batchimp.enums.DimensionEnumNewImport");
        plugin.put("Enabled", true);
        plugin.put("modelid", this.getModelId());
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        // setCustomParams comes first, and the single setCustomParam calls below then add further
        // keys.
        showParameter.setCustomParams(parameter);
        // 导入模板的formid
        showParameter.setCustomParam("BillFormId", "bcm_enum_new_import");
        showParameter.setCustomParam("ListName", ResManager.loadKDString("枚举-列表", "EnumList_32", "fi-bcm-formplugin"));
        showParameter.setCustomParam("ServiceAppId", this.getBizAppId());
        showParameter.setCustomParam("modelid", this.getModelId());
        // The selected item id is passed to the import under the same key name used in the page
        // cache.
        showParameter.setCustomParam(ITEM_ID, this.getPageCache().get(ITEM_ID));
        // The report type index is derived from the current business app id via
        // ApplicationTypeEnum.
        showParameter.setCustomParam("reporttype", ApplicationTypeEnum.getApplication(getBizAppId()).getOIndex());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The "import_close_new" callback is handled by closedCallBack, so the tree is rebuilt
        // after every import, whether or not anything was imported.
        showParameter.setCloseCallBack(new CloseCallBack(this, "import_close_new"));
        this.getView().showForm(showParameter);
    }

    private void exportEnumNew() {
        // A preset export template must exist. Only the first template id returned is used for the
        // export.
        List<Object> pkIds = EnumUtils.getPreTemplateOfEnum("bcm_enum_new_import_IMPT_S");
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先在“应用-引入引出”预制导出模板。", "EnumList_7", "fi-bcm-formplugin"));
            return;
        }

        String enumItemId = getPageCache().get(ITEM_ID);
        if (StringUtils.isEmpty(enumItemId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择枚举项", "EnumList_33", "fi-bcm-formplugin"));
            return;
        }

        // Exports the selected grid rows, or every grid row when nothing is selected.
        List<Long> ids = getAllSelectedRows();
        FormView view = (FormView) this.getView();
        String appId = view.getFormShowParameter().getServiceAppId();
        HashMap<String, Object> exportDataParms = new HashMap<>(16);
        exportDataParms.put("modelId", this.getModelId());
        exportDataParms.put("selectData", ids);

        ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
        exportExecuteStrategyContext.setExport(new EnumNewExportStrategy());
        try {
            // The strategy builds the file from the model id and selected ids, and returns a URL.
            // An empty URL means no download is triggered.
            String url = exportExecuteStrategyContext.export(appId, (Long) pkIds.get(0), "bcm_enum_new_import", "bcm_enum_new_import", exportDataParms);
            if (StringUtils.isNotEmpty(url)) {
                getClientViewProxy().addAction("download", url);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            this.writeLog(OpItemEnum.ENUM.getName() + '-' + OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.FAIL.getName());
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), e.getMessage());
        }
        this.writeLog(OpItemEnum.ENUM.getName() + '-' + OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.SUCCESS.getName());

    }

    /**
     * Example: selecting rows 0 and 2 returns the ids of those two rows. Selecting nothing returns
     * the ids of every row in the entry. Indexes without a row entity are skipped.
     */
    private List<Long> getAllSelectedRows() {
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        IDataModel model = this.getModel();
        if (selectRows.length > 0) {
            return Arrays.stream(selectRows).filter(index -> model.getEntryRowEntity("treeentryentity", index) != null).mapToLong(index -> model.getEntryRowEntity("treeentryentity", index).getLong("id")).boxed().collect(Collectors.toList());
        } else {
            return model.getEntryEntity("treeentryentity").stream().mapToLong(dy -> dy.getLong("id")).boxed().collect(Collectors.toList());
        }
    }

    /**
     * Unlike getAllSelectedRows, this returns an empty list when nothing is selected. It never
     * falls back to all rows, so delete and move act only on explicit selections.
     */
    private List<Long> getSelectMembers() {
        String type = getPageCache().get(TABLE_TYPE);
        if("list".equals(type)){
            BillList billList = getControl(BILL_LIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                return new ArrayList<>(10);
            }
            // Each selected list row's primary key is cast to Long, so the bill list must be keyed
            // by the numeric enum value id.
            return  selectedRows.stream().map(row-> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
        }
        IDataModel model = this.getModel();
        TreeEntryGrid control = this.getControl(ENTRY_ENTITY);
        int[] selectRows = control.getSelectRows();
        // A null or empty selection, or a grid whose entry data end index is 0, is treated as
        // nothing selected.
        if(selectRows == null || selectRows.length == 0 || control.getEntryData().getEndIndex() == 0){
            return new ArrayList<>(10);
        }
        return Arrays.stream(selectRows).filter(f-> model.getEntryRowEntity(ENTRY_ENTITY,f) != null).
                mapToLong(index -> model.getEntryRowEntity(ENTRY_ENTITY, index).getLong("id")).boxed().collect(Collectors.toList());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only Button sources are handled here. Toolbar items arrive through itemClick.
        if (evt.getSource() instanceof Button) {
            String key = ((Control) evt.getSource()).getKey();
            if ("btnadd".equals(key)) {
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("bcm_enumitem_new");
                // dimensionID is copied unchanged from this form's own parameters to the item
                // form. The "research" close callback lands in closedCallBack.
                showParameter.setCustomParam("dimensionID", this.getView().getFormShowParameter().getCustomParams().get("dimensionID"));
                showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(ResManager.loadKDString("枚举项-新增", "EnumList_0", "fi-bcm-formplugin"));
                CloseCallBack closeCallBack = new CloseCallBack(this, "research");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else if ("btndel".equals(key)) {
                // The guards run cheapest first: selected, exists, not system, has no values, not
                // referenced by members. Only after all pass is the user asked to confirm.
                long enumItemId = LongUtil.toLong(getPageCache().get(ITEM_ID));
                if (enumItemId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的枚举项。", "EnumList_1", "fi-bcm-formplugin"));
                    return;
                }
                QFilter filter = new QFilter("id", "=", enumItemId);
                DynamicObject obj = QueryServiceHelper.queryOne("bcm_enumitem_new", "id,issysenumitem",
                        filter.toArray());
                if (obj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("要删除的枚举项不存在。", "EnumList_18", "fi-bcm-formplugin"));
                    return;
                }
                if (1 == obj.getInt("issysenumitem")) {
                    this.getView().showTipNotification(ResManager.loadKDString("预置枚举项不能删除。", "EnumList_19", "fi-bcm-formplugin"));
                    return;
                }
                // An item that still has values cannot be deleted, so values must be removed
                // before their item.
                if (QueryServiceHelper.exists("bcm_enumvalue_new",
                        new QFilter("enumitemid", "=", enumItemId).toArray())) {
                    this.getView().showTipNotification(ResManager.loadKDString("枚举项中存在枚举值，删除失败。", "EnumList_2", "fi-bcm-formplugin"));
                    return;
                }
                String msg = checkDimMemberRefer(getModelId(), enumItemId);
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("是否删除枚举项？", "EnumList_3", "fi-bcm-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteenumitem"));
            } else if ("btnedit".equals(key)) {
                String enumItemId = getPageCache().get(ITEM_ID);
                // The string "0" is rejected as well as an empty id, because neither names a real
                // item.
                if (StringUtils.isEmpty(enumItemId) || "0".equals(enumItemId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要修改的枚举项。", "EnumList_4", "fi-bcm-formplugin"));
                    return;
                }
                Map<String, Object> openParameter = new HashMap<>(16);
                openParameter.put("pkId", enumItemId);
                openParameter.put("formId", "bcm_enumitem_new");
                FormShowParameter showParameter = BaseShowParameter.createFormShowParameter(openParameter);
                CloseCallBack closeCallBack = new CloseCallBack(this, "editresearch");
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                // The item id is passed as enumitemKeyID, in addition to pkId, for the edit form
                // to use.
                showParameter.setCustomParam("enumitemKeyID", enumItemId);
                showParameter.setCustomParam("dimensionID", this.getView().getFormShowParameter().getCustomParams().get("dimensionID"));
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCaption(ResManager.loadKDString("枚举-编辑", "EnumList_5", "fi-bcm-formplugin"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            } else if("barlist".equals(key)) {
                // Switching modes only updates the cache and re-renders the right side. The
                // selected item is kept.
                getPageCache().put(TABLE_TYPE,"list");
                refreshRightEntity();
            } else if("bartree".equals(key)) {
                getPageCache().put(TABLE_TYPE,"tree");
                refreshRightEntity();
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // A showtype change is cached first, because initLeftTree reads the label style from the
        // page cache and not from the model.
        if ("showtype".equals(propertyName)) {
            String showType = this.getModel().getValue("showtype").toString();
            this.getPageCache().put("showtype", showType);
            initLeftTree();
        } else if ("model".equals(propertyName) && e.getChangeSet()[0].getNewValue() != null) {
            initLeftTree();
            // 切换模型 刷新右侧
            refreshRightEntity();
        }
    }

    /**
     * check枚举项是否被引用
     */
    private String checkDimMemberRefer(Long modelId, Long enumItemId) {
        // The same model-and-item filter is reused for all five member tables. They are checked in
        // a fixed order, and the first table with any reference decides the message.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("enumitem", "=", enumItemId);
        DynamicObjectCollection accountDys = QueryServiceHelper.query("bcm_accountmembertree", "number",
                qFilter.toArray());
        if (accountDys.size() > 0) {
            // Example: account members "A1" and "A2" that use the item produce the message with
            // "A1,A2" inserted.
            String numbers = String.join(",",
                    accountDys.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
            return String.format(ResManager.loadKDString("该枚举已被科目成员“%s”引用，不能删除。", "EnumList_25", "fi-bcm-formplugin"), numbers);
        }

        DynamicObjectCollection sceneDys = QueryServiceHelper.query("bcm_scenemembertree", "number",
                qFilter.toArray());
        if (sceneDys.size() > 0) {
            String numbers = String.join(",",
                    sceneDys.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
            return String.format(ResManager.loadKDString("该枚举已被情景成员“%s”引用，不能删除。", "EnumList_26", "fi-bcm-formplugin"), numbers);
        }

        DynamicObjectCollection ctDys = QueryServiceHelper.query("bcm_changetypemembertree", "number",
                qFilter.toArray());
        if (ctDys.size() > 0) {
            String numbers = String.join(",",
                    ctDys.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
            return String.format(ResManager.loadKDString("该枚举已被变动类型成员“%s”引用，不能删除。", "EnumList_27", "fi-bcm-formplugin"), numbers);
        }

        DynamicObjectCollection udeDys = QueryServiceHelper.query("bcm_userdefinedmembertree", "number",
                qFilter.toArray());
        if (udeDys.size() > 0) {
            String numbers = String.join(",",
                    udeDys.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
            return String.format(ResManager.loadKDString("该枚举已被自定义维度成员“%s”引用，不能删除。", "EnumList_28", "fi-bcm-formplugin"), numbers);
        }

        DynamicObjectCollection extDys = QueryServiceHelper.query("bcm_structofextend", "number",
                qFilter.toArray());
        if (extDys.size() > 0) {
            String numbers = String.join(",",
                    extDys.stream().map(x -> x.getString("number")).collect(Collectors.toList()));
            return String.format(ResManager.loadKDString("该枚举已被拓展维成员“%s”引用，不能删除。", "EnumList_24", "fi-bcm-formplugin"), numbers);
        }

        // An empty string means no member in any of the five tables refers to the item.
        return "";
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes (including No or closing the box) leaves the data unchanged.
        if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        if ("deleteenumitem".equals(callBackId)) {
            long enumItemId = LongUtil.toLong(getPageCache().get(ITEM_ID));
            QFilter[] filters = new QFilter("id", "=", enumItemId).toArray();
            // The name is read before deleting, because the log entry below needs it and the
            // record is gone afterwards.
            DynamicObject enumItem = QueryServiceHelper.queryOne("bcm_enumitem_new", "name", filters);
            DeleteServiceHelper.delete("bcm_enumitem_new", filters);
            // The selection is cleared so later actions and refreshes no longer point at the
            // deleted item.
            getPageCache().remove(ITEM_ID);
            getView().showSuccessNotification(ResManager.loadKDString("枚举项删除成功。", "EnumList_15", "fi-bcm-formplugin"));
            this.writeLog(OpItemEnum.ENUM.getName() + '-' + OpItemEnum.DELETE.getName(), OpItemEnum.ENUMITEM.getName() + enumItem.getString("name") + OpItemEnum.DELETE.getName() + ResultStatusEnum.SUCCESS.getName());
            initLeftTree();
        } else if ("deleteenumvalue".equals(callBackId)) {
            QFilter filter = new QFilter("model", "=", getModelId());
            // These ids are the ones itemClick stored just before showing the confirm dialog.
            Long[] deleteRows = SerializationUtils.fromJsonString(getPageCache().get("deleteRows"), Long[].class);
            DynamicObjectCollection deleteDocs = QueryServiceHelper.query("bcm_enumvalue_new", "parent.id,isleaf,longnumber,enumitemid", new QFilter("id", "in", deleteRows).toArray());
            // Non-zero parent ids of the deleted values are collected up front, so those parents
            // can be turned back into leaves once their children are gone.
            Set<Long> parentIds = deleteDocs.stream().filter(f-> f.getLong("parent.id") != 0L).map(m -> m.getLong("parent.id")).collect(Collectors.toSet());
            Set<Long> childIds = new HashSet<>(16);
            deleteDocs.forEach(doc -> {
                String ln = doc.getString("longnumber");
                // Descendants are found by prefix on longnumber with "!" as the level separator,
                // within the same enum item.
                // Example: deleting "A!B" also collects "A!B!C" and "A!B!C!D", but not "A!BC".
                QFilter filter11 = new QFilter("longnumber", "like", ln + "!%");
                filter11.and(new QFilter("enumitemid", "=", doc.getLong("enumitemid")));
                // The model filter is added to the prefix and item filter, so only this model's
                // descendants are collected.
                QueryServiceHelper.query("bcm_enumvalue_new", "id", new QFilter[]{filter, filter11}).forEach(d -> childIds.add(d.getLong("id")));
            });
            IDataEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_enumvalue_new");
            // The selected values are deleted first, and then the descendants collected for them.
            DeleteServiceHelper.delete(entityType, deleteRows);
            DeleteServiceHelper.delete(entityType, childIds.toArray());

            List<DynamicObject> docs = new ArrayList<>(16);
            // Parents that were themselves deleted, directly or as descendants, are removed, so
            // only surviving parents are loaded and updated.
            parentIds.removeIf(p-> childIds.contains(p) || Arrays.stream(deleteRows).anyMatch(m-> m.equals(p)));
            parentIds.forEach((pid) -> {
                QFilter idFilter = new QFilter("parent", "=", pid);
                // Example: parent P has children C1 and C2. Deleting C1 leaves P unchanged, while
                // deleting both finds no remaining child and sets P's isleaf to 1.
                if(!QueryServiceHelper.exists("bcm_enumvalue_new", new QFilter[]{filter, idFilter})){
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pid, "bcm_enumvalue_new");
                    dynamicObject.set("isleaf", 1);
                    docs.add(dynamicObject);
                }
            });
            if(!docs.isEmpty()){
                // Only parents that became leaves are saved, in a single update call.
                SaveServiceHelper.update(docs.toArray(new DynamicObject[0]));
            }

            getView().showSuccessNotification(ResManager.loadKDString("枚举值删除成功。", "EnumList_16", "fi-bcm-formplugin"));
            refreshRightEntity();
        }
    }
    /**
     *
     * 上移、下移
     */
    private boolean moveUpAndDown(String opName) {
        // Only the first selected value is moved, whatever else is selected.
        List<Long> selectRows = getSelectMembers();
        if (selectRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条枚举值。", "EnumList_22", "fi-bcm-formplugin"));
            return false;
        }
        DynamicObject currentDy = BusinessDataServiceHelper.loadSingle(selectRows.get(0), "bcm_enumvalue_new");
        long enumItemId = LongUtil.toLong(getPageCache().get(ITEM_ID));

        int seq = currentDy.getInt("dseq");
        QFilter upFilter = new QFilter("dseq", "<", seq);
        QFilter downFilter = new QFilter("dseq", ">", seq);
        // Siblings are values of the same model, parent and cached item, excluding the value
        // itself. Ordering is compared only among them.
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("parent", "=", currentDy.getLong("parent.id")));
        filter.and(new QFilter("id", "!=", currentDy.getLong("id")));
        filter.and(new QFilter("enumitemid", "=", enumItemId));

        // Example for moving up: the current value has dseq 5 and the nearest sibling below 5 has
        // 3. After the swap the current value has 3 and the sibling has 5. Both records are saved
        // in one update.
        if ("moveentryup".equals(opName)) {
            DynamicObjectCollection docs = QueryServiceHelper.query("bcm_enumvalue_new", "id,dseq",
                    new QFilter[]{filter, upFilter}, "dseq desc", 1);
            if (docs == null || docs.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。",
                        "DimensionDisplayList_137", "fi-bcm-formplugin"));
                return false;
            }

            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle(docs.get(0).getLong("id"),
                    "bcm_enumvalue_new");
            int lastSeq = changeDy.getInt("dseq");
            currentDy.set("dseq", lastSeq == seq ? lastSeq - 1 : lastSeq);
            changeDy.set("dseq", seq);
            SaveServiceHelper.update(new DynamicObject[]{currentDy, changeDy});
        } else if ("moveentrydown".equals(opName)) {
            // Moving down mirrors moving up: the sibling with the smallest dseq above the current
            // one is taken, and the two dseq values are swapped.
            DynamicObjectCollection docs = QueryServiceHelper.query("bcm_enumvalue_new", "id,dseq",
                    new QFilter[]{filter, downFilter}, "dseq", 1);
            if (docs == null || docs.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。",
                        "DimensionDisplayList_139", "fi-bcm-formplugin"));
                return false;
            }

            DynamicObject changeDy = BusinessDataServiceHelper.loadSingle(docs.get(0).getLong("id"),
                    "bcm_enumvalue_new");
            int nextSeq = changeDy.getInt("dseq");
            currentDy.set("dseq", nextSeq == seq ? nextSeq + 1 : nextSeq);
            changeDy.set("dseq", seq);
            SaveServiceHelper.update(new DynamicObject[]{currentDy, changeDy});
        }
        // Returning true lets moveentryup or moveentrydown continue after the swap has been saved.
        return true;
    }

    /**
     * reset枚举值顺序
     */
    private void resetSeqByNumber(Long enumItemId) {
        // Loads every value of the item. Values are then grouped by parent and renumbered from 1
        // within each group, ordered by number.
        DynamicObject[] enumValues = BusinessDataServiceHelper.load("bcm_enumvalue_new",
                "id,number,parent.id,dseq",
                new QFilter("enumitemid", "=", enumItemId).toArray(), "number");
        Comparator<DynamicObject> comparator = Comparator.comparing(o1 -> o1.getString("number"));
        Map<Long, TreeSet<DynamicObject>> parentChild = new LinkedHashMap<>(16);
        TreeSet<DynamicObject> roots = new TreeSet<>(comparator);
        // Top-level values, whose parent id is 0, are grouped under the key -1.
        parentChild.put(-1L, roots);
        Arrays.stream(enumValues).forEach(m -> {
            long parent = m.getLong("parent.id");
            if (parent == 0) {
                roots.add(m);
            } else {
                TreeSet<DynamicObject> treeSet = parentChild.get(parent);
                if (treeSet != null) {
                    treeSet.add(m);
                } else {
                    // Each new parent gets its own number-ordered set the first time one of its
                    // children is seen.
                    parentChild.computeIfAbsent(parent, k -> new TreeSet<>(comparator)).add(m);
                }
            }
        });

        // Example: roots "02" and "01" get dseq 2 and 1. Children "011" and "010" of "01" get dseq
        // 2 and 1. Numbering restarts at 1 for every parent.
        parentChild.forEach((k, v) -> {
            AtomicInteger seq = new AtomicInteger(1);
            v.forEach(d -> d.set("dseq", seq.getAndIncrement()));
        });

        // All loaded values are saved, including any whose dseq did not change.
        SaveServiceHelper.save(enumValues);
        OperationLogUtil.writeOperationLog(OpItemEnum.ENUMITEM.getName(),
                ResManager.loadKDString("枚举值顺序重置成功。", "EnumList_29", "fi-bcm-formplugin"),
                getModelId(), "bcm_enumitem_new");
        getView().showSuccessNotification(ResManager.loadKDString("枚举值顺序重置成功。", "EnumList_29", "fi-bcm-formplugin"));
        refreshRightEntity();
    }

    private void refreshRightEntity() {
        // Nothing is shown or cleared on the right until an item is selected.
        long itemId = LongUtil.toLong(getPageCache().get(ITEM_ID));
        if (itemId == 0) {
            return;
        }
        String type = getPageCache().get(TABLE_TYPE);
        if(StringUtils.isEmpty(type) || "tree".equals(type)){
            initRightTree(itemId);
            getView().setVisible(true, ENTRY_ENTITY);
            getView().setVisible(false, BILL_LIST);
        }  else {
            // In list mode the grid rows are removed as well as hidden, so the hidden grid holds
            // no rows.
            getModel().deleteEntryData(ENTRY_ENTITY);
            getView().setVisible(false,ENTRY_ENTITY);
            getView().setVisible(true,BILL_LIST);
            refreshBillList(itemId);
        }
    }

    private void refreshBillList(Long itemId) {
        // Clears any previous selection and column filters, then applies the model-and-item filter
        // sorted by number before reloading the list.
        BillList billlist = getControl(BILL_LIST);
        QFilter qf = new QFilter("model", "=", getModelId());
        qf.and(new QFilter("enumitemid", "=", itemId));
        billlist.setClearSelection(true);
        billlist.getEntryState().setColumnQFilter(null);
        billlist.setOrderBy("number");
        billlist.setFilter(qf);
        billlist.refresh();
    }
}
