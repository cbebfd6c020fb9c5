/*
 * Drives the paper-template list page: a catalog tree on the left chooses which templates the bill
 * list shows, filtered by the selected model and scenario and by the user's permission classes.
 * State shared between handlers lives in the page cache: the focused catalog node, the model id,
 * the serialized catalog tree, and JSON id lists of no-permission and read-only templates and
 * catalogs. A tree click stores the focus node and recomputes button state. A row click first
 * refills the permission lists through initPermCache and then checks them. Toolbar and tree
 * buttons open modal or tab forms, and their close callbacks route back through closedCallBack,
 * which mostly ends by reloading the list through refrushBillList.
 */
package kd.fi.bcm.formplugin.papertemplate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.innertrade.report.IntrTmplImportExportHelper;
import kd.fi.bcm.business.invest.helper.InvElimPaperHelper;
import kd.fi.bcm.business.invest.helper.InvTmplImportExportHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.papertemplate.CommonPaperTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.DownFileUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadToolModel;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.template.AbstractTemplateTreePlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.UserObject;

/**
 * 底稿模板列表
 */
public class PaperTemplateListPlugin extends AbstractTemplateTreePlugin implements IRefreshList {
    /**
     * Key of the toolbar whose item clicks addListeners routes to itemClick.
     */
    private static final String CTL_TOOLBARAP = "toolbarap";
    private static final String ITEM_ADD = "btn_addtemplate";
    private static final String ITEM_COPY = "btn_copy";
    private static final String ITEM_DEL = "btn_deltemplate";
    private static final String ITEM_ENABLE = "btn_enable";
    private static final String ITEM_DISABLE = "btn_disable";
    private static final String ITEM_VERSION = "btn_version";
    private static final String ITEM_ASSIGN = "btn_assign";
    private static final String ITEM_SHOWHISTORY = "btn_showhistory";
    private static final String ITEM_HIDEHISTORY = "btn_hidehistory";
    private static final String ITEM_REFRESH = "btn_refresh";
    private static final String ITEM_EXECUTEORDER = "btn_executeorder";
    private static final String ITEM_CLOSE = "close";
    /**
     * Page cache key set to "true" or removed by showBtnhistory; while it is present,
     * getTemplateIdsQFilter passes the queried templates through
     * PaperTemplateService.filterVersionTemplateTree before building the id filter.
     */
    private static final String IS_HIDEHISTORY = "isHideHistory";
    
    private static final String BTN_DELETE = "btn_delete";
    
    private static final String CTL_TEMPLATE_CATALOG = "templatecatalog";
    private static final String CTRL_TREE_CHECKBOX = "treecheckbox";
    private static final String CTL_BILLSTAP = "billlistap";

    /**
     * Page cache key holding the id of the catalog tree node clicked last; the template type used
     * by most actions here is derived from it.
     */
    protected static final String FOCUS_NODE_ID = "focusnodeid";
  
    private static final String CTL_MODEL = "model";
    private static final String CTL_SCENARIO = "scenario";
    
    /**
     * Page cache key for the JSON list of template ids in the no-permission class, written by
     * initPermCache and excluded from the list in getFilter.
     */
    private static final String KEY_NOPERMTMPL = "nopermtmpl";
    /**
     * Page cache key for the JSON list of read-only template ids, written by initPermCache and
     * read by hyperlinkButtonAuth, actionDelete and checkTmpAuth.
     */
    private static final String KEY_READONLYTMPL = "readonlytmpl";
    /**
     * Page cache key for "true"/"false": whether the user has root permission on the model;
     * getAdminUserBol reads it and treats a missing value as false.
     */
    private static final String KEY_ADMINUSERBOL = "adminUserBol";
    
    public static final String BTN_EXPORT = "btn_invstexport";
    public static final String BTN_INTRORDER = "btn_introrder";
    public static final String BTN_IMPORT = "btn_invstimport";
    public static final String IMPORTTEMPLATE = "importtemplate";
    public static final String BTN_FETCHORDER = "btn_fetchorder";
    public static final String BTN_MOVETEMPLATE="btn_movetemplate";
    public static final String ADJ_IMPORT_CALL_BACK = "ADJ_IMPORT_CALL_BACK";
    /**
     * Dimension keys handed to refreshBillByUserSelect when the page opens; only the scenario is
     * restored from the user's last selection.
     */
    private static Set<String> dimKeys = Sets.newHashSet(CTL_SCENARIO);//情景
    
    /**
     * Buttons disabled together with the tree buttons when the focused catalog, or one of its
     * ancestors, is read-only for the user.
     */
    protected static final String[] btnAuth = {ITEM_ADD,ITEM_DEL,ITEM_ENABLE,ITEM_DISABLE,ITEM_VERSION,ITEM_ASSIGN,ITEM_COPY,ITEM_EXECUTEORDER, BTN_MOVETEMPLATE};
    /**
     * Buttons disabled when a selected row is a read-only template; add and copy are left out, so
     * they stay usable in that case.
     */
    protected static final String[] btnAuth2 = {ITEM_DEL,ITEM_ENABLE,ITEM_DISABLE,ITEM_VERSION,ITEM_ASSIGN,ITEM_EXECUTEORDER, BTN_MOVETEMPLATE};
    protected static final String[] treebtnAuth = {"btn_addnew","btn_delete","btn_modify","btn_up","btn_down"};
    
    /**
     * Fields loaded for the template chosen in the version list before it is opened for editing in
     * closedCallBack.
     */
    private static final String selectFields="id,creator,createtime,model,versionnumber,seq,effectivedate,expiringdate,number,templatecatalog,permclass,scenario,status,name,spreadtype,invrelationtype,data,spreadjson,count,group,versiondescription,extdimid,process,effective";

    /**
     * Sort order set on the bill list in refrushBillList; setFilter also puts its own order on
     * each filter event.
     */
    private static String ORDERBY_STR = "number asc,sequence asc";
    /**
     * Page cache flag "true" set by buttonAuthStatus when the focused catalog is read-only;
     * hyperlinkButtonAuth reads it to open templates without edit rights.
     */
    private static final String iscategoryReadOnly="iscategoryReadOnly";
    /**
     * Page cache key for the JSON list of read-only template ids: setFilter fills it from the
     * permission map, and checkTmpAuth widens it with templates under read-only catalogs.
     */
    protected static final String readOnly="readOnly";
    /**
     * Page cache key for the JSON list of catalog ids the user may only read.
     */
    protected static final String categoryReadOnly="categoryReadOnly";
    /**
     * Page cache key for the serialized catalog tree: a list of maps, each with "id", "parentid"
     * and "name", where the top node has parent "0".
     */
    protected static final String tree_list="treelist";
    /**
     * Page cache flag "true" set on a hyperlink click when the clicked template is in the
     * read-only list; it is forwarded to the edit form as a custom parameter.
     */
    protected static final String read="read";
    /**
     * Catalog numbers of the three preset template categories; click refuses to delete or modify a
     * catalog whose number is in this set.
     */
    private static Set<String> fixhead = Sets.newHashSet(TemplateCatalogEnum.INNERTRADE.getNumber(), TemplateCatalogEnum.INVELIM.getNumber(), TemplateCatalogEnum.PRTADJUST.getNumber());
    /**
     * 情景缓存
     */
    public static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";
    /**
     * Business types in one of these three groups compare as equal in sortRowData, so status,
     * execute order and number decide their order among themselves.
     */
    private static Set<String> BUSINESSTYPEGROUP1 = Sets
        .newHashSet(BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName(), BusinessTypeEnum.OFFSETEICA.getName(),
            BusinessTypeEnum.OFFSETEIT.getName(), BusinessTypeEnum.OFFSETEOE.getName(),
            BusinessTypeEnum.OFFSETECF.getName(), BusinessTypeEnum.OFFSETEOther.getName());
    private static Set<String> BUSINESSTYPEGROUP2 = Sets.newHashSet(BusinessTypeEnum.ADJUSTSELFLEVEL.getName(),
        BusinessTypeEnum.OFFSETSELFLEVEL.getName());
    private static Set<String> BUSINESSTYPEGROUP3 = Sets.newHashSet(BusinessTypeEnum.RADJ.getName(),
            BusinessTypeEnum.EADJ.getName());
    /**
     导出通用调整模板时忽略的公共维度
     */
    private static final Set<String> IGNORE_DIM = Sets.newHashSet("Entity","Scenario","Year","Period");
    
    /**
     * 初始化情景参考类默认特征
     */
    @Override
    public void initialize() {
        super.initialize();
        // Scenario is the only single-member F7 configured; it is registered as a leaf-type
        // selector through the base class.
        Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>(16);
        map.put(CTL_SCENARIO, SingleF7TypeEnum.LEAF);
        super.initSingleMemberF7(map);
    }
 
    /**
     * 初始化预制数据
     */
    @Override
    protected void initTree() {
    	// Runs before super.initTree() so that the preset-catalog setup for the model cached under
    	// KEY_MODEL_ID is in place when the base class builds the tree.
    	PaperTemplateService.initPresetCatalog(getPageCache().get("KEY_MODEL_ID"));
        super.initTree();
    }

    /**
     * 添加界面事件监听
     */
    @Override
    protected void addListeners() {
        super.addListeners();
        // Same key as CTL_TEMPLATE_CATALOG; the tree-click listener below is attached to this
        // control.
        TreeView view = (TreeView) this.getControl("templatecatalog");
        addItemClickListeners(CTL_TOOLBARAP);
        BillList billList = (BillList) this.getView().getControl(CTL_BILLSTAP);
        // The list queries bcm_papertemplate; setFilter supplies its conditions and order each
        // time the list loads.
        billList.setBillFormId("bcm_papertemplate");
        billList.addSetFilterListener(this::setFilter);
        billList.addHyperClickListener(e -> {
			BillList list = (BillList) e.getSource();
			// The number and name for the log come from the focus row, which is also the template
			// loaded.
            DynamicObject template = BusinessDataReader.loadSingle(list.getFocusRowPkId(), list.getEntityType());
            String catalogId = template.getDynamicObject("templatecatalog").getString("id");
            // Only a click on the number column opens the template; other hyperlink columns only
            // load the row here.
            if ("number".equals(e.getFieldName())) {
                long templateId = template.getLong("id");
                String readOnly = getPageCache().get(PaperTemplateListPlugin.readOnly);
                // Any read flag left by an earlier click is cleared first, so a template is opened
                // read-only only if it is in the current read-only list.
                if (StringUtils.isNotEmpty(getPageCache().get(PaperTemplateListPlugin.read))) {
                    getPageCache().remove(PaperTemplateListPlugin.read);
                }
                // The readOnly key holds the JSON id list written by setFilter or checkTmpAuth;
                // while it is absent, no template is flagged read.
                if (null != readOnly) {
                    List<Long> onlyRead = SerializationUtils.fromJsonString(getPageCache().get(PaperTemplateListPlugin.readOnly), List.class);
                    if (onlyRead.contains(templateId)) {
                        getPageCache().put(PaperTemplateListPlugin.read, "true");
                    }
                }
                // Investment-elimination catalogs open the sheet-template editor with a model
                // built from the loaded template; every other catalog opens the generic edit form
                // by id, name and version.
                if (PaperTemplateService.isTemplateType(catalogId, TemplateCatalogEnum.INVELIM.getNumber())) {
                    openInvSheetTemplateEdit(TemplateModel.genTemplateModelBy(template));
                } else {
                    openPaperTemplateEdit((Long) list.getFocusRowPkId(), template.getString("name"), template.getBigDecimal("versionnumber"));
                }
                writeOperationLog(OpItemEnum.LOOKUP.getName(),template.getString("number"),template.getString("name"),ResultStatusEnum.SUCCESS.getName());
            } 
        });
        billList.addPagerClickListener(pagerClickEvent -> {
            // Paging is checked by validator, then handled by a full reload, which also clears the
            // selection and refreshes the permission cache.
            if (!this.validator()) {
                return;
            }
            this.refrushBillList();
        });
        billList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                // The permission lists are refilled first because checkTmpAuth reads the read-only
                // template list and read-only catalog list this writes.
                initPermCache();
                checkTmpAuth(evt);
            }
        });
        billList.addCreateListColumnsListener(e -> {
            // For adjust catalogs the version, date and usage columns are dropped and the
            // control-enum columns go in at index 3. Because each one is inserted at the same
            // index, they end up in reverse order: with columns X then Y from the enum, Y lands at
            // 3 and X at 4.
            if (PaperTemplateService.isTemplateType(getPageCache().get(PaperTemplateListPlugin.FOCUS_NODE_ID), TemplateCatalogEnum.PRTADJUST.getNumber())) {
                e.getListColumns().removeIf(a -> "versionnumber".equals(a.getListFieldKey()) || "effectiveperiods".equals(a.getListFieldKey())
                    || "effectivedate".equals(a.getListFieldKey()) || "expiringdate".equals(a.getListFieldKey()) || "usage".equals(a.getListFieldKey()));
                AdjustTemplateControlEnum.getListColumn().forEach(a -> e.getListColumns().add(3, a));
            }
            // For investment-elimination catalogs the usage column is dropped, an entry-count
            // column goes at the end, and execute order and process are inserted at positions 3
            // and 4.
            if (PaperTemplateService.isTemplateType(getPageCache().get(PaperTemplateListPlugin.FOCUS_NODE_ID), TemplateCatalogEnum.INVELIM.getNumber())) {
                e.getListColumns().removeIf(a -> "usage".equals(a.getListFieldKey()));
                DecimalListColumn listColumn = new DecimalListColumn();
                listColumn.setKey("count");
                listColumn.setCaption(new LocaleString(new MultiLangEnumBridge("分录数量", "PaperTemplateListPlugin_21", "fi-bcm-formplugin").loadKDString()));
                listColumn.setFieldName("count");
                listColumn.setListFieldKey("count");
                listColumn.setVisible(11);
                // Zero counts are displayed for the entry count, while execute order below sets
                // zeroShow to false.
                listColumn.setZeroShow(true);

                DecimalListColumn executeorderColumn = new DecimalListColumn();
                executeorderColumn.setKey("executeorder");
                executeorderColumn.setCaption(new LocaleString(AdjustTemplateControlEnum.EXECUTEORDER.getName()));
                executeorderColumn.setFieldName("executeorder");
                executeorderColumn.setListFieldKey("executeorder");
                executeorderColumn.setVisible(11);
                executeorderColumn.setZeroShow(false);

                DecimalListColumn processColumn = new DecimalListColumn();
                processColumn.setKey("process");
                processColumn.setCaption(new LocaleString(
                    ResManager.loadKDString("过程", "PaperTemplateListPlugin_39", "fi-bcm-formplugin")));
                processColumn.setFieldName("process");
                // The process column reads the process number through the reference field
                // process.number.
                processColumn.setListFieldKey("process.number");
                processColumn.setVisible(11);
                List<IListColumn> listColumns = e.getListColumns();
                listColumns.add(listColumns.size(), listColumn);
                listColumns.add(3, executeorderColumn);
                listColumns.add(4, processColumn);
            }
        });
        billList.addPackageDataListener(e ->{
            if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())){
                String key = ((ColumnDesc) e.getSource()).getKey();//得到列名
                // Execute order displays blank for null, 99999 or 0; other values use grouping and
                // at most two decimals, so 1234.5 is shown as "1,234.5".
                if ("executeorder".equals(key)) {
                    BigDecimal bigDecimal = e.getRowData().getBigDecimal(key);
                    if (bigDecimal == null || bigDecimal.compareTo(new BigDecimal("99999")) == 0 || bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                        e.setFormatValue("");
                        return;
                    }
                    DecimalFormat decimalFormat = new DecimalFormat("#,###.##");
                    e.setFormatValue(decimalFormat.format(bigDecimal));
                }
                if ("scenarioset".equals(key)){
                    // The scene column shows the name of the scene setting found for the row's
                    // template group, under the template type of the focused catalog.
                    PaperTemplateTypeEnum type = getPaperTemplateTypeEnum(getPageCache().get(FOCUS_NODE_ID));
                    Map<String, Object> tmplScene = PaperTemplateHelper.findTmplScene4Setting(getModelId(), type, e.getRowData().getLong("group"));
                    e.setFormatValue(tmplScene.get("name"));
                }
            }
        });
        //设置业务类型下拉项，并对列表数据排序
        billList.addCreateListDataProviderListener(e -> e.setListDataProvider(new ListDataProvider() {
            @Override
            public void setListFields(List<ListField> listFields) {
                for (ListField listField : listFields) {
                    // Only the business-type field is rebuilt: each pair from AdjustModelUtil
                    // becomes a combo item with p2 as the value and p1 as the caption.
                    if ("bussnesstype".equals(listField.getFieldName())) {
                        try {
                            ComboProp comboProp = (ComboProp) listField.getSrcFieldProp();
                            List<ValueMapItem> comboItems = new ArrayList<>(16);
                            List<Pair<LocaleString, String>> bussinessType = AdjustModelUtil.getBussinessType(PaperTemplateListPlugin.this.getModelId(), false);
                            for (Pair pair : bussinessType) {
                                comboItems.add(new ValueMapItem(null, (String) pair.p2, (LocaleString) pair.p1));
                            }
                            comboProp.setComboItems(comboItems);
                            listField.setSrcFieldProp(comboProp);
                        } catch (Exception exception) {
                            // Any failure while building the combo items is rethrown as a business
                            // exception carrying the original exception text.
                            throw new KDBizException(ThrowableHelper.toString(exception));
                        }
                    }
                }
                super.setListFields(listFields);
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // Sorting happens after the page is fetched, so only rows inside the requested
                // start/limit window are reordered.
                return sortRowData(rows);
            }

        }));
        view.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The focus id is cached before the other steps because later actions, filters and
                // column builders read it from the page cache rather than from the tree.
                getPageCache().put(PaperTemplateListPlugin.FOCUS_NODE_ID, evt.getNodeId().toString());
                buttonAuthStatus(LongUtil.toLong(evt.getNodeId().toString()));
                //根据模板类型切换按钮显示
                showDifferType(evt.getNodeId().toString());
            }
        });

    }

    /**
     * Compares two rows on one sort field: a row with an empty value sorts after a row with a value,
     * two empty values are equal, and two values are compared by the given order.
     */
    private static int compareEmptyLast(DynamicObject row1, DynamicObject row2, String field, Comparator<DynamicObject> byValue) {
        boolean empty1 = StringUtils.isEmpty(row1.getString(field));
        boolean empty2 = StringUtils.isEmpty(row2.getString(field));
        // Example: row1 has "" and row2 has "1": empty1 is true and empty2 is false,
        // Boolean.compare returns 1, so row1 sorts after row2; when both have values, the given
        // comparator decides.
        return empty1 || empty2 ? Boolean.compare(empty1, empty2) : byValue.compare(row1, row2);
    }

    /**
     *排序字段：子类编码、状态、执行顺序、模板编码
     * @param rows
     * @return
     */
    private DynamicObjectCollection sortRowData(DynamicObjectCollection rows) {
        // Elimination processes come from the model's merge control, grouped in lists; the
        // RAdj/ERAdj pair is appended last so its business types get the highest positions.
        List<List<String>> elimProcess = MergeControlHelper.getUnitElimProcesses(getModelId());
        elimProcess.add(Arrays.asList("RAdj", "ERAdj"));
        if (PaperTemplateService.isTemplateType(getPageCache().get(PaperTemplateListPlugin.FOCUS_NODE_ID), TemplateCatalogEnum.PRTADJUST.getNumber())) {
            List<String> businessTypeOrder = new ArrayList<>(16);
            // The processes are flattened in order and mapped to business types, so a type's
            // position in this list is its rank.
            elimProcess.forEach(l -> l.forEach(p -> businessTypeOrder.add(AdjustBusinessTypeUtil.getBusinessTypeByProcess(p))));
            // For each sort field, a row with an empty value sorts after a row with a value, and
            // two empty values compare equal on that field so the next field decides.
            rows.sort((o1, o2) -> {
                int v = 0;
                // Compares true/false for "is empty", so a row without a business type sorts after
                // one that has a type.
                if (StringUtils.isEmpty(o1.getString("bussnesstype")) || StringUtils.isEmpty(o2.getString("bussnesstype"))) {
                    v = Boolean.compare(StringUtils.isEmpty(o1.getString("bussnesstype")), StringUtils.isEmpty(o2.getString("bussnesstype")));
                } else if ((BUSINESSTYPEGROUP1.contains(o1.getString("bussnesstype")) && BUSINESSTYPEGROUP1.contains(
                    o2.getString("bussnesstype")))
                    || (BUSINESSTYPEGROUP2.contains(o1.getString("bussnesstype")) && BUSINESSTYPEGROUP2.contains(
                    o2.getString("bussnesstype")))
                    || (BUSINESSTYPEGROUP3.contains(o1.getString("bussnesstype")) && BUSINESSTYPEGROUP3.contains(
                    o2.getString("bussnesstype")))) {
                    v = 0;
                } else {
                    // The rank difference orders rows by business type. A type missing from the
                    // list gets indexOf -1 and sorts before all listed types: -1 against rank 2
                    // gives -3.
                    v = businessTypeOrder.indexOf(o1.getString("bussnesstype")) - businessTypeOrder.indexOf(o2.getString("bussnesstype"));
                }
                if (v == 0) {
                    // Status is compared in reverse string order, so "1" sorts before "0".
                    v = compareEmptyLast(o1, o2, "status", (r1, r2) -> r2.getString("status").compareTo(r1.getString("status")));//状态 启用-> 禁用。
                    if (v == 0) {
                        // Execute order ascending, with rows that have no value placed last.
                        v = compareEmptyLast(o1, o2, "executeorder", Comparator.comparing(row -> row.getBigDecimal("executeorder")));
                        if (v == 0) {
                            v = compareEmptyLast(o1, o2, "number", Comparator.comparing(row -> row.getString("number")));
                        }
                    }
                }
                return v;
            });
        } else if (PaperTemplateService.isTemplateType(getPageCache().get(PaperTemplateListPlugin.FOCUS_NODE_ID), TemplateCatalogEnum.INVELIM.getNumber())) {
            List<String> processOrder = new ArrayList<>(16);
            elimProcess.forEach(l -> l.forEach(p -> processOrder.add(p)));
            //按过程、执行顺序（未配置执行顺序的排在后面）、编码正序排列
            Comparator<Object> comparator =
                    Comparator.<Object, Integer>comparing(row -> processOrder.indexOf(((DynamicObject) row).get("process.number")))
                            .thenComparing((Object r1, Object r2) -> {
                                // An execute order of zero counts as not set and sorts after any
                                // set value: r1 at 0 and r2 at 5 returns 1, so r1 goes after r2;
                                // two zeros compare equal.
                                if (((DynamicObject) r1).getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                                    if (((DynamicObject) r2).getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                                        return 0;
                                    } else {
                                        return 1;
                                    }
                                } else {
                                    if (((DynamicObject) r2).getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                                        return -1;
                                    }
                                    return ((DynamicObject) r1).getBigDecimal("executeorder").compareTo(((DynamicObject) r2).getBigDecimal("executeorder"));
                                }
                            }).thenComparing(row -> ((DynamicObject) row).getBigDecimal("executeorder"), Comparator.nullsLast(BigDecimal::compareTo))
                            .thenComparing(row -> ((DynamicObject) row).getString("number"));
            rows.sort(comparator);
        }
        return rows;
    }

    /**
     * 校验权限，根据按钮点击进行页面权限校验
     */
    @Override
    public void checkPerm(String opkey) {
        // Tree "add" is checked under the template-add permission, tree "delete" under template
        // delete, and disable under the enable permission, so each pair shares one permission
        // item.
        switch (opkey) {
            case "btn_addnew":
                opkey = ITEM_ADD;
                break;
            case BTN_DELETE:
                opkey = ITEM_DEL;
                break;
            case ITEM_DISABLE:
                opkey = ITEM_ENABLE;
                break;
            default:
                break;
        }
        super.checkPerm(opkey);
    }

    @Override
    public String getModelSign() {
        return CTL_MODEL;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id is taken from the user's stored selection when the page is created.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), CTL_MODEL);
        refreshBillByUserSelect(new ArrayList<String>(dimKeys), true);
        // The scenario field is set from the value cached under the scenario key;
        // refreshBillByUserSelect runs first.
        getModel().setValue(CTL_SCENARIO, getPageCache().get(CTL_SCENARIO));
        // Catalog permissions are cached before the tree and list are built, because
        // buttonAuthStatus and findReadParentNode read them through PermClassCache.
        PermClassCache.cachePermission(getPageCache(), "bcm_papertemplatecatalog", modelId);
        // Without a model, neither the list nor the tree is loaded here.
        if (StringUtils.isNotEmpty(modelId)) {
            this.refrushBillList();
            this.refreshTree();
        }
        showDifferType(getPageCache().get(FOCUS_NODE_ID));
        //每次进入查看页面写入一条操作日志
        showBtnhistory(true);
        writeLog(OpItemEnum.LOOKUP.getName(),OpItemEnum.LOOKUP.getName() + "，" + ResultStatusEnum.SUCCESS.getName() );
    }
    
    private void buttonAuthStatus(Long focusId){
        // Root-permission users skip the read-only check below and get every button enabled.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
        if(!adminUserBol){
            // The flag is cleared first so a read-only state from the previously focused catalog
            // does not carry over to this one.
            getPageCache().remove(iscategoryReadOnly);
            List<Long> readOnlyCatalogIds = getTmplPermByType(categoryReadOnly);
            List<Map<String,String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(tree_list), List.class);
            Map<String, String> curTreeNode = getCurTreeNode(treeList, focusId.toString());
            // If the node or any ancestor is a read-only catalog, the focus id is added to the
            // cached read-only catalog list so later checks find it directly.
            if(findReadParentNode(treeList,curTreeNode)){
                readOnlyCatalogIds.add(focusId);
                getPageCache().put(categoryReadOnly, SerializationUtils.toJsonString(readOnlyCatalogIds));
            }
            // A read-only catalog disables the template buttons and tree buttons, and sets the
            // flag that hyperlinkButtonAuth uses to open templates without modify rights.
            if (readOnlyCatalogIds.contains(focusId)) {
                this.getView().setEnable(Boolean.FALSE, btnAuth);
                this.getView().setEnable(Boolean.FALSE, treebtnAuth);
                getPageCache().put(iscategoryReadOnly,"true");
                return;
            }
        }
        this.getView().setEnable(Boolean.TRUE, btnAuth);
        this.getView().setEnable(Boolean.TRUE, treebtnAuth);
    }
    
    private boolean hyperlinkButtonAuth(Long tempId) {
        // Returns true when the template should open without modify rights: the user lacks root
        // permission and either the focused catalog is flagged read-only or the template id is in
        // the cached read-only list.
        List<Long> readOnlytemplIds = getTmplPermByType(KEY_READONLYTMPL);
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
        if(!adminUserBol && (Objects.equals(getPageCache().get(iscategoryReadOnly), "true") || readOnlytemplIds.contains(tempId))){
            return true;
        }
        return false;
    }
    
    private void initPermCache(){
   
        // The root flag is cached for every user; the permission lists below are filled only for
        // users without it.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
        getPageCache().put(KEY_ADMINUSERBOL, Boolean.toString(adminUserBol));
        if(!adminUserBol){
            // The batch map groups template ids by permission class value; only the NOPERM and
            // READONLY groups are cached.
            ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper
                .getPermissionMapBatch("bcm_papertemplate",
                    String.valueOf(getModelId()), RequestContext.get().getUserId());
            Map<String,String> allTmplPermMap = new HashMap<String, String>();
            for(String key:tmplPermMap.keySet()){
                List<Long> ids = tmplPermMap.get(key);
                ids.forEach(id->allTmplPermMap.put(id.toString(), key));
            }
            // Each list is stored as JSON, with an empty list when its class has no entry, so
            // getTmplPermByType returns an empty list rather than failing.
            getPageCache().put(KEY_NOPERMTMPL, SerializationUtils.toJsonString(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()) == null ? new ArrayList<Long>() : tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));
            getPageCache().put(KEY_READONLYTMPL, SerializationUtils.toJsonString(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()) == null ? new ArrayList<Long>() : tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue())));

            // Read-only catalog ids are cached as well; buttonAuthStatus adds to this list when it
            // finds a read-only ancestor.
            List<Long> onlyReadCatalogPerms = PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.READ.getIndex());
            getPageCache().put(categoryReadOnly, SerializationUtils.toJsonString(onlyReadCatalogPerms));
        }
    }

    /**
     *根据模板类型控制工具栏按钮的显示
     * @param foucusId
     */
    private void showDifferType(String foucusId) {
        // The template type of the focused catalog decides which toolbar buttons are visible; an
        // unknown or empty focus id falls into the non-adjust branches.
        String templateType = PaperTemplateService.getTemplateType(foucusId);
        if (TemplateCatalogEnum.PRTADJUST.getTemplatetype().equals(templateType)) {
            getView().setVisible(false, ITEM_VERSION, ITEM_SHOWHISTORY, ITEM_HIDEHISTORY);
            getView().setVisible(true, ITEM_COPY, ITEM_EXECUTEORDER);
        } else {
            getView().setVisible(true, ITEM_VERSION);
            String isHidehistory = getPageCache().get(IS_HIDEHISTORY);
            // A missing history flag counts as true, showing the show-history button and hiding
            // the hide-history button.
            boolean isShowHistory = StringUtils.isNotEmpty(isHidehistory)
                ? Boolean.parseBoolean(isHidehistory)
                : true;
            getView().setVisible(isShowHistory, ITEM_SHOWHISTORY);
            getView().setVisible(!isShowHistory, ITEM_HIDEHISTORY);
            getView().setVisible(false, ITEM_COPY, ITEM_EXECUTEORDER);
        }
        // Report-list and ordering buttons appear only for inner-trade catalogs.
        if (TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType)) {
            //内部交易显示编制记录和排序按钮
            getView().setVisible(true,"btn_intrreportlist", BTN_INTRORDER);
        } else {
            getView().setVisible(false,"btn_intrreportlist", BTN_INTRORDER);
        }
        // Outside investment-elimination catalogs only the fetch-order button is hidden here;
        // execute-order visibility for those catalogs stays as set by the adjust branch above.
        if (TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType)) {
            getView().setVisible(true, ITEM_EXECUTEORDER);
        } else {
            getView().setVisible(false, BTN_FETCHORDER);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The base class handles the click first; nothing below runs unless validator passes.
        if (!this.validator()) {
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case ITEM_ADD:
                this.actionAddNew();
                break;
            case ITEM_DEL:
                this.actionDelete();
                break;
            case ITEM_ENABLE:
            case ITEM_DISABLE:
                BillList billList = (BillList) this.getControl(CTL_BILLSTAP);
                ListSelectedRowCollection dys = billList.getSelectedRows();
                // Enabling and disabling need at least one selected row; otherwise a business
                // exception carrying the message ends the request.
                if (dys == null || dys.size() == 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("请选择具体行。", "PaperTemplateListPlugin_25", "fi-bcm-formplugin"));
                }
                // Passes 1 for the enable button and 0 for disable.
                this.actionEnable(Objects.equals(ITEM_ENABLE, key) ? 1 : 0);
                break;
            case ITEM_VERSION:
                this.versionTemplate();
                break;
            case ITEM_ASSIGN:
                this.actionAssign();
                break;
            case ITEM_SHOWHISTORY:
                // After logging, this case falls into the hide-history case. A show-history click
                // gives isShowHistory false, so showBtnhistory removes the flag and the hide
                // button appears; a hide-history click sets the flag and logs HIDEHISTORY.
                writeLog(OpItemEnum.SHOWHISTORY.getName(),OpItemEnum.SHOWHISTORY.getName() + "," + ResultStatusEnum.SUCCESS.getName());
            case ITEM_HIDEHISTORY:
                boolean isShowHistory = Objects.equals(ITEM_HIDEHISTORY, key);
                showBtnhistory(isShowHistory);
                this.refrushBillList();
                if(isShowHistory) {
                    writeLog(OpItemEnum.HIDEHISTORY.getName(),OpItemEnum.HIDEHISTORY.getName()+","+ ResultStatusEnum.SUCCESS.getName() );
                }
                break;
            case ITEM_REFRESH:
                // Refresh reloads the list and also rebuilds the catalog tree, which refills the
                // permission cache again.
                this.actionRefresh();
                refreshTree();
                break;
            case BTN_MOVETEMPLATE: //移动模板
                movetemplate();
                break;
            case "btn_intrreportlist":
                showTmplReportView();
                break;
            case "btn_copy":
                // Copying is checked under the add-template permission before anything is copied.
                checkPerm(ITEM_ADD);
                copyTemplate();
                break;
            case "btn_introrder":
                showIntrTemplateOrderView();
                break;
            case BTN_EXPORT:
                exportPaperTemplate();
                break;
            case BTN_IMPORT:
                // 弹出模板导入界面
                this.showImportView();
                break;
            case "btn_fetchorder":
                // 打开取数顺序设置界面
                openFetchOrderSettingView();
                break;
            case "btn_executeorder":
                // 打开执行顺序设置界面
                openAdjustExecuteOrderSettingView();
                break;
            default:
                break;
        }
    }


    private void exportPaperTemplate() {
        // Export needs a selection; adjust catalogs export through the common-adjust import
        // entity, and every other catalog type goes to the inner-trade or investment export
        // helpers.
        BillList list = (BillList) getView().getControl(CTL_BILLSTAP);
        ListSelectedRowCollection rows = list.getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要导出的模板。", "PaperTemplateListPlugin_32", "fi-bcm-formplugin"));
            return;
        }
        String templateType = PaperTemplateService.getTemplateType(getPageCache().get(FOCUS_NODE_ID));
        if (TemplateCatalogEnum.PRTADJUST.getTemplatetype().equals(templateType)) {
            exportCommonAdjustTemplate(rows);
        } else {
            exportIntrOrInvTemplate(rows);
        }
    }

    /**
     * 导出通用调整模版
     *
     * @param rows
     */
    private void exportCommonAdjustTemplate(ListSelectedRowCollection rows) {
        // Builds one bcm_commadjust_tpl_import object per selected template, so the file has the
        // layout that showImportView reads back for adjust catalogs.
        Object[] ids = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        // Every property of the import entity is copied from the template by name, except the ones
        // removed below, which are filled by hand.
        List<String> fields = MetadataServiceHelper.getDataEntityType("bcm_commadjust_tpl_import").getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
        Collection<DynamicObject> dys = BusinessDataServiceHelper.loadFromCache(ids, "bcm_papertemplate").values();
        fields.removeAll(Arrays.asList("data", "commembentry", "desc", "tmplscenario", "cvtbeforecurrency", "spreadmembentry"));

        List<DynamicObject> list = new ArrayList<>(dys.size());
        List<String> debit2CreditList = Arrays.asList("debit", "credit");
        SchemeContext sc = new SchemeContext(getModelId());
        // Scene settings for all selected template groups are fetched in one query and grouped by
        // group id, so the loop below needs no further scene query per template.
        Map<Long, List<DynamicObject>> groupSceneMap = PaperTemplateHelper.findTmplScene(getModelId(), PaperTemplateTypeEnum.PRTADJUST, dys.stream().map(e -> e.getLong("group")).collect(Collectors.toSet())).stream().collect(Collectors.groupingBy(k -> k.getLong("groupid")));
        for (DynamicObject dy : dys) {
            DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_commadjust_tpl_import");
            for (String field : fields) {
                newDy.set(field, dy.get(field));
            }
            DynamicObjectCollection spreadmembentryDoc = dy.getDynamicObjectCollection("spreadmembentry");
            // Entity rows are removed from the template's spread-member entries before they are
            // copied, so Entity is never exported as a spread dimension.
            spreadmembentryDoc.removeIf(e -> "Entity".equalsIgnoreCase(e.getDynamicObject("spreaddimension").getString("number")));
            newDy.set("spreadmembentry", spreadmembentryDoc);
            newDy.set("desc", dy.get("description"));
            // The pre-conversion currency is stored by id in the template and exported by member
            // number; if the id is not found, the field stays unset.
            IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberById(getCurModelNumber(), dy.getLong("cvtbeforecurrency"));
            if (IDNumberTreeNode.NotFoundTreeNode != currencyNode) {
                newDy.set("cvtbeforecurrency", currencyNode.getNumber());
            }
            boolean ismultiplecurrency = dy.getBoolean("multiplecurrency");
            List<String> spreadmembentry = dy.getDynamicObjectCollection("spreadmembentry").stream().map(e -> e.getString("spreaddimension.number")).collect(Collectors.toList());
            spreadmembentry.remove("Entity");
            // The template's spread is deserialized and only sheet 0 is read, with the spread
            // dimensions (without Entity) naming the member columns.
            SpreadManager spread = (SpreadManager) ObjectSerialUtil.deSerializedBytesAdjust(dy.getString("data"));
            AdjustSpreadToolModel spreadModel = new AdjustSpreadToolModel(spread.getBook().getSheet(0), spreadmembentry);
            spreadModel.setTemplate(true);

            // Columns other than the spread dimensions, Entity, debit and credit are copied as
            // plain cell values into each data row.
            HashSet<String> sets = new HashSet<>(spreadModel.getIndexMap().keySet());
            sets.removeAll(spreadmembentry);
            sets.remove("Entity");
            sets.removeAll(debit2CreditList);
            // Each effective row of the sheet becomes one row of the data collection.
            for (Integer effectRow : spreadModel.getEffectRows()) {
                DynamicObjectCollection datas = newDy.getDynamicObjectCollection("data");
                DynamicObject data = datas.addNew();
                for (String dimNumber : spreadmembentry) {
                    UserObject userObject = spreadModel.getCell(effectRow, dimNumber).getUserObject();
                    String entitysign = (String) userObject.get("entitysign");
                    // A member cell carries the entity sign of its dimension; a new object of that
                    // entity holds the member's name and number under the field mapped for the
                    // dimension, and cells without a sign are skipped.
                    if (entitysign != null) {
                        DynamicObject dimDy = BusinessDataServiceHelper.newDynamicObject(entitysign);
                        dimDy.set("name", userObject.get("membname"));
                        dimDy.set("number", userObject.get("membnumber"));
                        data.set(sc.getDimensionByNumber(dimNumber).getFieldmapped(), dimDy);
                    }
                }
                for (String other : sets) {
                    data.set(other, spreadModel.getCell(effectRow, other).getValue());
                }
                for (String other : debit2CreditList) {
                    Cell cell = spreadModel.getCell(effectRow, other);
                    if (cell.hasFormula()) {
                        // A formula takes precedence over the cell value. With multiple currencies
                        // the amount goes to the cvtbefore field, so "debit" is written as
                        // "cvtbeforedebit".
                        data.set(ismultiplecurrency ? "cvtbefore" + other : other, cell.getFormula());
                    } else {
                        data.set(ismultiplecurrency ? "cvtbefore" + other : other, cell.getValue());
                    }
                }
            }
            DynamicObjectCollection commembentry = dy.getDynamicObjectCollection("commembentry");
            DynamicObjectCollection coms = newDy.getDynamicObjectCollection("commembentry");
            commembentry.forEach(e -> {
                // Entity, Scenario, Year and Period entries are skipped; the others keep their
                // dimension and get the member number and name looked up by member id.
                if (IGNORE_DIM.contains(e.getString("comdimension.number"))) {
                    return;
                }
                DynamicObject com = coms.addNew();
                com.set("comdimension", e.get("comdimension"));
                IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), e.getString("comdimension.memberform"), e.getLong("commembid"));
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    com.set("commembnumber", node.getNumber());
                    com.set("commembname", node.getName());
                }
            });
            DynamicObjectCollection tmplscenarios = newDy.getDynamicObjectCollection("tmplscenario");
            // Each scene of the template's group is copied with its scenario (reloaded from
            // bcm_scenemembertree), scope and exception flag; a group without scenes exports none.
            List<DynamicObject> sceneList = groupSceneMap.get(dy.getLong("group"));
            if (!CollectionUtils.isEmpty(sceneList)) {
                for (DynamicObject scene : sceneList) {
                    DynamicObject newScene = tmplscenarios.addNew();
                    newScene.set("scenario", BusinessDataServiceHelper.loadSingle(scene.getLong("scenario.id"), "bcm_scenemembertree"));
                    newScene.set("scope", scene.get("scope"));
                    newScene.set("isexcept", scene.get("isexcept"));
                }
            }
            list.add(newDy);
        }
        try {
            FormView formView = (FormView)this.getView();
            // The export is routed to the app id of this page's show parameter.
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            DynamicObject[] res = list.toArray(new DynamicObject[0]);
            // handleDys runs on the whole array before the export writes the file.
            handleDys(res);
            final String url = ExportUtil.export(res, routeAppId, "bcm_commadjust_tpl_import", format -> {

            });
            // A download is started only when the export returns a non-empty URL, after the URL is
            // authorized.
            if (StringUtils.isNotEmpty(url)) {
                authorizedDownLoadFileUrl(url);
                getView().getService(IClientViewProxy.class).addAction("download", url);
            }
        } catch (Exception e) {
            // Any export failure is logged with its cause and rethrown as a business exception
            // telling the user to check that the export template exists.
            watchlogger.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw new KDBizException(e, new ErrorCode(kd.bos.util.StringUtils.getEmpty(), ResManager.loadKDString("请检查导出模板是否存在。", "BCMBaseFunction_8", "fi-bcm-formplugin")));
        }
    }

    private void exportIntrOrInvTemplate(ListSelectedRowCollection rows) {
        // Ids, numbers and names of the selected rows are collected into sets, so duplicates
        // collapse and the logged numbers and names have no fixed order.
        Set<Long> tmplIds = new HashSet<>(16);
        Set<String> numbers = new HashSet<>(16);
        Set<String> names = new HashSet<>(16);

        for (ListSelectedRow row : rows) {
            tmplIds.add(LongUtil.toLong(row.getPrimaryKeyValue()));
            numbers.add(row.getNumber());
            names.add(row.getName());
        }

        try {
            String templateType = PaperTemplateService.getTemplateType(getPageCache().get(FOCUS_NODE_ID));
            String url = null;
            // Only inner-trade and investment-elimination catalogs have an export helper; for any
            // other type the URL stays null and nothing is downloaded or logged.
            if (TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType)) {
                url = IntrTmplImportExportHelper.exportTmpls(getModelId(), tmplIds);
            } else if (TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType)) {
                url = InvTmplImportExportHelper.exportTmpls(getModelId(), tmplIds);
            }

            if (org.apache.commons.lang.StringUtils.isNotBlank(url)) {
                DownFileUtil.authorizedDownLoadFileUrl4CM(url, "bcm_papertemplatelist");
                getClientViewProxy().addAction("download", url);
                writeOperationLog(ResManager.loadKDString("导出", "PaperTemplateListPlugin_33", "fi-bcm-formplugin"),
                        String.join(",", numbers), String.join(",", names),
                        ResManager.loadKDString("成功", "WorkPaperTemplateListPlugin_6", "fi-bcm-formplugin"));
            }
        } catch (IOException e) {
            // The exception is logged with its stack trace and the user is told the export failed.
            log.error(String.format("抵销底稿[%s]导出失败。", String.join(",", numbers)), e);
            getView().showErrorNotification(ResManager.loadKDString("导出", "PaperTemplateListPlugin_33", "fi-bcm-formplugin")
                    + ResManager.loadKDString("失败", "WorkPaperTemplateListPlugin_7", "fi-bcm-formplugin"));
            writeOperationLog(ResManager.loadKDString("导出", "PaperTemplateListPlugin_33", "fi-bcm-formplugin"),
                    String.join(",", numbers),
                    String.join(",", names),
                    ResManager.loadKDString("失败", "WorkPaperTemplateListPlugin_7", "fi-bcm-formplugin"));
        }
    }

    private void showImportView() {
        // A model id of 0 means no model is selected, and the import view is not opened.
        if (this.getModelId() == 0) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("请选择体系。", "PaperTemplateListPlugin_34", "fi-bcm-formplugin"));
            return;
        }
        String templateType = PaperTemplateService.getTemplateType(getPageCache().get(FOCUS_NODE_ID));
        // The template type comes from the focused catalog; with no catalog focused it is empty
        // and import is refused.
        if (StringUtils.isEmpty(templateType)) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("请选择具体的模板分类。", "PaperTemplateListPlugin_43", "fi-bcm-formplugin"));
            return;
        }
        if (TemplateCatalogEnum.PRTADJUST.getTemplatetype().equals(templateType)) {
            // Adjust catalogs use the generic import of bcm_commadjust_tpl_import with this plugin
            // class; the close callback clears the scene template cache and reloads the list.
            String plugin = "kd.fi.bcm.formplugin.adjust.importplugin.AdjComTplBatchImportPlugin";
            CloseCallBack closeCallBack = new CloseCallBack(this, ADJ_IMPORT_CALL_BACK);
            String listName = ResManager.loadKDString("通用分录模板", "PaperTemplateListPlugin_40", "fi-bcm-formplugin");
            ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
            AbsCommonImport.invokeOperation("bcm_commadjust_tpl_import", plugin, closeCallBack, getModelId(), typeEnum, getView(), listName);
        } else {
            // Other catalog types need a scenario, since its id is passed to the import form along
            // with the model, template type and catalog.
            if (this.getValueId(CTL_SCENARIO) == 0) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("请选择情景。", "PaperTemplateListPlugin_42", "fi-bcm-formplugin"));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_invtmplimport");
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            showParameter.setCustomParam("templateType", templateType);
            showParameter.setCustomParam("templatecatalog", getPageCache().get(FOCUS_NODE_ID));
            showParameter.setCustomParam("KEY_SCENARIO_ID", this.getValueId(CTL_SCENARIO));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTTEMPLATE));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    protected Map<String, Object> getCustomParam2Import() {
        Map<String, Object> map = new HashMap<>(16);
        map.put("catalog", "hahaha");
        return map;
    }

    /**
     * 打开取数顺序设置界面
     */
    private void openFetchOrderSettingView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_datafetchorder");
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The model id is passed as the string cached under KEY_MODEL_ID; closedCallBack has no
        // case for "dataFetchOrder", so closing this form leaves the list as it is.
        param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "dataFetchOrder");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * 打开执行顺序设置界面
     */
    private void openAdjustExecuteOrderSettingView() {
        BillList billList = (BillList)this.getView().getControl(CTL_BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        // Needs a selection; the ids of all selected rows are passed to the order form, and
        // closing it reloads the list.
        if (dys == null || dys.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择具体行。", "TemplateListPlugin_11", "fi-bcm-formplugin"));
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustpapertemporder");
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // getValueId passes 0 for an empty model or scenario.
        param.setCustomParam("KEY_MODEL_ID", getValueId(CTL_MODEL));
        param.setCustomParam("KEY_SCENARIO_ID", getValueId(CTL_SCENARIO));
        param.setCustomParam("ids", dys.getPrimaryKeyValues());
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeback_refresh");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * 显示内部交易模板排序设置界面
     */
    private void showIntrTemplateOrderView() {
        if (!checkParams(true)) {
            return;
        }
        
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intrtmpl_order");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // When this list is embedded in another view, the order form is rooted on that parent
        // page.
        if (this.getView().getParentView()!=null) {
            param.setRootPageId(this.getView().getParentView().getPageId());
        }
        param.setCustomParam("KEY_MODEL_ID", this.getValueId(CTL_MODEL));
        param.setCustomParam("KEY_SCENARIO_ID", this.getValueId(CTL_SCENARIO));
        param.setCaption(ResManager.loadKDString("内部交易抵销底稿模板排序（支持拖拽移动排序）", "CheckTmplListPlugin_41", "fi-bcm-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "intr_tmpl_order");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }
    
    private Long getValueId(String keyName) {
        // Returns the id of the referenced object in the field, or 0 when the field is empty.
        DynamicObject obj = (DynamicObject)this.getModel().getValue(keyName);
        Long res = 0L;
        if (obj != null) {
            res = obj.getLong("id");
        }
        return res;
    }
    
    private boolean checkParams(boolean showMsg) {
        // Only the model is required; when showMsg is true a missing model also shows a tip.
        Object model = this.getModel().getValue(CTL_MODEL);
        if (model == null) {
            if (showMsg) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin"));
            }

            return false;
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    private void copyTemplate() {
        BillList billList = (BillList) this.getView().getControl(CTL_BILLSTAP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要复制的模板。", "PaperTemplateListPlugin_29", "fi-bcm-formplugin"));
            return;
        }
        Object[] ids = rows.getPrimaryKeyValues();
        // Copies the selected templates into the focused catalog; each error in the result is
        // shown as its own tip.
        ResultBox resultBox = PaperTemplateService.copyTemplate(getPageCache().get(FOCUS_NODE_ID), ids);
        if (resultBox.isNotSuccess()) {
            resultBox.getErrorList().stream().forEach( e-> getView().showTipNotification(e.getMessage()));
        } else {
            if (resultBox.getData() != null) {
                // The success message counts the entries of the returned map; no message or
                // refresh happens when the call succeeds without data.
                getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功复制%s份模板。", "PaperTemplateListPlugin_30", "fi-bcm-formplugin"), ((Map<Object, Long>) resultBox.getData()).size()));
                this.actionRefresh();
            }
        }
    }

    /**
    * 显示模板编制记录
    */
    private void showTmplReportView() {
        BillList billList = (BillList) this.getControl(CTL_BILLSTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择要查询的模板。", "PaperTemplateListPlugin_26", "fi-bcm-formplugin"));
            return;
        }
        // Ids are passed as a set, so duplicates in the selection are removed.
        Set<Object> tmplIds = billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intrreportrecord");
        // The report form's parent page is the enclosing view's page when one exists, otherwise
        // this page.
        param.setParentPageId(this.getView().getParentView() != null
            ? this.getView().getParentView().getPageId() : this.getView().getPageId());

        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", this.getModelId());
        param.setCustomParam("tmplIds", tmplIds);
        param.setCaption(ResManager.loadKDString("内部交易模板编制记录", "PaperTemplateListPlugin_27", "fi-bcm-formplugin"));
        this.getView().showForm(param);
    }

    /**
     * 编辑模板，谨慎修改
     * 
     * @param template
     */
    public void actionEdit(CommonPaperTemplateModel template) {
    	 BillList list = (BillList) this.getControl(CTL_BILLSTAP);
        // Does nothing without a selection; the template edited is the focus row, loaded through
        // the list model.
        if (!list.getSelectedRows().isEmpty()) {
            DynamicObject dynamicObject = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
            String id = dynamicObject.get("id").toString();
            String name = dynamicObject.get("name").toString();
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", getBillEditForm(getPageCache().get(FOCUS_NODE_ID)));
            openParameter.put("pkId", id);
            final IFormView mainPageView = this.getView().getMainView();
            this.getView().getParentView();
            // The tab page id is this page id plus the template id, so page "P" and template 42
            // give "P42"; an open tab with that id is activated instead of opening a second one.
            String pageId = this.getView().getPageId() + id;
            if (mainPageView.getView(pageId) == null) {
                FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
                formShowParameter.setPageId(pageId);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                formShowParameter.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
                formShowParameter.setCustomParam("template_model",
                        ObjectSerialUtil.toByteSerialized(template));
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCaption(String.format(ResManager.loadKDString("抵消模板-%s", "PaperTemplateListPlugin_24", "fi-bcm-formplugin"), name));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_papertemplateedit"));
                this.getView().showForm(formShowParameter);
            } else {
                final IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
        }
    }

    public void versionTemplate() {
        BillList billList = (BillList) this.getView().getControl(PaperTemplateListPlugin.CTL_BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        // Needs exactly one selected row; none throws a business exception, and more than one
        // shows a tip.
        if (dys == null || dys.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择具体行。", "TemplateListPlugin_11", "fi-bcm-formplugin"));
        }
        if (dys.size() == 1) {
            Object[] primaryKeyValues = dys.getPrimaryKeyValues();
            // Versions are listed per template group, so the version list receives the group and
            // model of the selected template.
            DynamicObject tempSimple = QueryServiceHelper.queryOne("bcm_papertemplate", "number, name, group,model",
                    QFilter.of("id = ?", primaryKeyValues[0]).toArray());
            if (tempSimple != null) {
                FormShowParameter formShowParameter = new ListShowParameter();
                formShowParameter.setFormId("bcm_papertplversionlist");
                formShowParameter.setCustomParam("group", tempSimple.getLong("group"));
                formShowParameter.setCustomParam("model", tempSimple.getLong("model"));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                String strVersion = ResManager.loadKDString("版本化", "TemplateListPlugin_4", "fi-bcm-formplugin");
                formShowParameter.setCaption(String.format(strVersion + "-%s %s ",
                        tempSimple.getString("number"), tempSimple.getString("name")));
                // The version list returns the chosen template id through the ITEM_VERSION
                // callback, which opens that version for editing.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, ITEM_VERSION));
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("模板不存在，刷新后重试。", "TemplateListPlugin_27", "fi-bcm-formplugin"));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("只允许选择一个模板进行版本化操作。", "TemplateListPlugin_28", "fi-bcm-formplugin"));
        }
    }
    
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        // Tree buttons need a focused catalog; without one, the base handler is not called.
        if (StringUtils.isEmpty(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中模板分类树节点后再操作。", "AbstractTemplateTreePlugin_11", "fi-bcm-formplugin"));
            return;
        }
        DynamicObject catalog = QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id,number", new QFilter[] { new QFilter("id", QCP.equals, LongUtil.toLong(nodeId)) });
        switch (key) {
            case "btn_addnew":
                // The root catalog cannot get child catalogs from here; other keys go straight
                // through to the base handler.
                if ("root".equals(catalog.getString("number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不支持新增分类。", "PaperTemplateListPlugin_01", "fi-bcm-formplugin"));
                    return;
                }
                break;
            case "btn_delete":
                // Root and the preset categories in fixhead can be neither deleted nor modified.
                if (fixhead.contains(catalog.getString("number")) || "root".equals(catalog.getString("number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("固定分类不可删除。", "PaperTemplateListPlugin_02", "fi-bcm-formplugin"));
                    return;
                }
                break;
            case "btn_modify":
                if (fixhead.contains(catalog.getString("number")) || "root".equals(catalog.getString("number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("固定分类不可修改。", "PaperTemplateListPlugin_03", "fi-bcm-formplugin"));
                    return;
                }
                break;
            default:
                break;
        }
        super.click(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "btn_delete":
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    BillList billList = (BillList) this.getControl(CTL_BILLSTAP);
                    Set<Object> ids = new HashSet<>(16);
                    // After a tree-level delete confirmation, every row of the current list is
                    // checked against the database; if any of them no longer exists, the method
                    // returns without refreshing or notifying.
                    billList.getCurrentListAllRowCollection().forEach(e-> ids.add(e.getPrimaryKeyValue()));
                    Map<Object, String> collect = QueryServiceHelper.query("bcm_papertemplate","id,name",new QFilter("id","in",ids).toArray()).stream().collect(Collectors.toMap(k-> k.get("id"), v -> v.getString("name")));
                    if(ids.size() != collect.size()) {
                        return;
                    }
                    TreeView tree = (TreeView) this.getControl(CTL_TEMPLATE_CATALOG);
                    Map<String, Object> map = tree.getTreeState().getFocusNode();
                    String nodeId = (String) map.get("id");
                    refrushBillList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PaperTemplateListPlugin_04", "fi-bcm-formplugin"));
                }
                break;
            case "btn_deltemplate":
                // Confirmation raised by actionDelete under ITEM_DEL; on Yes the selected
                // templates are deleted with their related records.
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    BillList billList = (BillList) this.getControl(CTL_BILLSTAP);
                    Set<Object> ids = new HashSet<>(10);
                    billList.getSelectedRows().forEach(e-> ids.add(e.getPrimaryKeyValue()));
                    deleteTmpl(ids, null);
                    // Logging reads the selection again, so it must run before refrushBillList,
                    // which clears the selection.
                    for (int i = 0;i < billList.getSelectedRows().size();i++) {
                        ListSelectedRow listSelectedRow = billList.getSelectedRows().get(i);
                        writeOperationLog(OpItemEnum.DELETE.getName(),listSelectedRow.getNumber(), listSelectedRow.getName(),
                                ResultStatusEnum.SUCCESS.getName());
                    }
                    refrushBillList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PaperTemplateListPlugin_04", "fi-bcm-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除模板，nodeId不为空时同时删除该模板分类
     * @param ids
     * @param nodeId
     */
    private void deleteTmpl(Set<Object> ids, String nodeId) {
        // All deletes share one transaction; any throwable marks it for rollback and is rethrown
        // wrapped in a RuntimeException.
        try (TXHandle tx = TX.required()) {
            try {
                // Ids are converted through their string form, so a key that is not numeric fails
                // here and rolls the transaction back.
                Set<Long> collect = ids.stream().map(p -> Long.valueOf(p.toString())).collect(Collectors.toSet());
                // Scene settings and assignment records of the templates are deleted before the
                // templates themselves.
                PaperTemplateHelper.deleteTmplScene(getModelId(), collect);
                QFilter tmplate =  new QFilter("model", QCP.in, getModelId());
                tmplate.and("template", QCP.in, collect);
                BusinessDataWriter.delete("bcm_templateassignrecord", new QFilter[] { tmplate });
                QFilter filter1 = new QFilter("id", QCP.in, collect);
                BusinessDataWriter.delete("bcm_papertemplate", new QFilter[] { filter1 });
                // The catalog node is deleted only when a non-empty node id is given; the confirm
                // handler passes null.
                if(StringUtils.isNotEmpty(nodeId)){
                    QFilter nodeFilter = new QFilter("id", QCP.equals, LongUtil.toLong(nodeId));
                    BusinessDataWriter.delete(getTemplateCataLogEntryEntity(), new QFilter[] { nodeFilter });
                }
                // Investment sheet layouts and sheet entries tied to the template ids are removed
                // in the same transaction.
                BusinessDataWriter.delete("bcm_invsheetacclayout", new QFilter[]{new QFilter("template", QCP.in, collect)});
                BusinessDataWriter.delete("bcm_invsheetttplentrys", new QFilter[]{new QFilter("sheettemplate", QCP.in, collect)});
            } catch (Throwable e) {
                tx.markRollback();
                throw new RuntimeException(e);
            }
        }
    }
    
    private void openPaperTemplateEdit(Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the edit form for a new template from the parameters returned by the basic-info
        // form; the form id depends on the focused catalog type.
        formShowParameter.setFormId(getBillEditForm(getPageCache().get(FOCUS_NODE_ID)));
        formShowParameter.setCustomParams(params);
        // The effective-date value is re-sent as serialized bytes on top of the raw parameter
        // copied above.
        if (params.get("effectivedata") != null) {
            formShowParameter.setCustomParam("effectivedata",ObjectSerialUtil.toByteSerialized(params.get("effectivedata")));
        }
        formShowParameter.setCaption(String
                .format(ResManager.loadKDString("编辑模板-%1$s %2$s", "TemplateListPlugin_46", "fi-bcm-formplugin"),
                        getName(params.get("name")),
                        Objects.isNull(params.get("versionnumber")) ? "" : params.get("versionnumber")));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("List_entry", true);
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeback_refresh");
        formShowParameter.setCloseCallBack(closeCallBack);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // When embedded, the enclosing view's entity becomes the parent form.
            formShowParameter.setParentFormId(parentView.getEntityId());
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取显示文本，多语言值取当前语言的值
     *
     * @param value 控件值、字符串等
     * @return
     */
    public String getName(Object value) {
        // Multi-language values give their text for the current locale; null gives "" and other
        // objects their toString.
        if(value instanceof OrmLocaleValue){
            OrmLocaleValue localValue = (OrmLocaleValue) value;
            return localValue.getLocaleValue();
        }
        return value == null ? "" : value.toString();
    }

    private void openPaperTemplateEdit(Long templateId, String name, BigDecimal versionnumber) {
        final IFormView mainPageView = this.getView().getMainView();
        // Tab id is this page id plus the template id; a tab already open under that id is
        // activated rather than opened again.
        String pageId = this.getView().getPageId() + templateId;
        final IFormView parentView = this.getView().getParentView();
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            final IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(getBillEditForm(getPageCache().get(FOCUS_NODE_ID)));
            formShowParameter.setPageId(pageId);
            formShowParameter.setCustomParam("template_id", templateId);
            formShowParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            // Templates that should open without modify rights get the nopermModify flag.
            if(hyperlinkButtonAuth(templateId)){
                formShowParameter.setCustomParam("nopermModify", "true");
            }
            // The caption version is formatted with one decimal, so 1 becomes "V1.0" and 2.5
            // becomes "V2.5".
            String version = String.format("V%.1f", versionnumber.floatValue());
            formShowParameter.setCustomParam("listPageID", getView().getPageId());
            formShowParameter.setCaption(String
                    .format(ResManager.loadKDString("编辑模板-%1$s %2$s", "TemplateListPlugin_46", "fi-bcm-formplugin"),
                            name, version));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("List_entry", true);
            formShowParameter.setCustomParam("rank", getPageCache().get("rank"));
            // Passes the read flag set by the hyperlink handler; it is null when the template was
            // not found read-only.
            formShowParameter.setCustomParam(read,getPageCache().get(read));
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeback_refresh");
            formShowParameter.setCloseCallBack(closeCallBack);
            // Without an enclosing view the form is shown from this page; otherwise it is shown
            // through the parent, and the parent's pending actions are sent to the client.
            if (parentView == null) {
                formShowParameter.setParentPageId(this.getView().getPageId());
                this.getView().showForm(formShowParameter);
            } else {
                formShowParameter.setParentPageId(parentView.getPageId());
                formShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(formShowParameter);
                this.getView().sendFormAction(parentView);
            }
        }

    }
    /**
     * 模板列表-新增模板，谨慎修改
     */
    private void actionAddNew() {
        String catalogId = getPageCache().get(FOCUS_NODE_ID);
        if (StringUtils.isEmpty(catalogId)) {
            // With no focused catalog the id becomes "0" and is treated like the head node, so
            // nothing is added.
            catalogId = "0";
        }
        if (catalogId.equals(getPageCache().get("headnodeid")) || catalogId.equals("0")) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点下不能新增模板。", "PaperTemplateListPlugin_06", "fi-bcm-formplugin"));
            return;
        }
        // Stores the scenario cached under "scenario" as KEY_SCENARIO_ID before the form opens.
        getPageCache().put("KEY_SCENARIO_ID", getPageCache().get("scenario"));
        FormShowParameter formShowParameter = new FormShowParameter();
        String formId = "bcm_papertemplate";
        // Adjust catalogs use the adjust template form; every other catalog uses the generic
        // template form.
        if (PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID), TemplateCatalogEnum.PRTADJUST.getNumber())) {
            formId = "bcm_adjustpapertemplate";
        }
        // The catalog is checked in the database because the tree may show a node deleted by
        // another session.
        if (!QueryServiceHelper.exists(getTemplateCataLogEntryEntity(), new QFilter("id", QCP.equals, LongUtil.toLong(catalogId)).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("模板分类数据不存在或已被删除，请刷新列表。", "AdjustPaperTemplatePlugin_3", "fi-bcm-formplugin"));
            return;
        }
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(ResManager.loadKDString("基本信息", "InnerTradeTemplatePlugin_35", "fi-bcm-formplugin"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        Object scenario = getModel().getValue(CTL_SCENARIO);
        // With a scenario chosen, the new template gets its id and a default scene setting
        // serialized as bytes; without one, neither parameter is set.
        if(null != scenario) {
        	DynamicObject sceneDyn = (DynamicObject)scenario;
        	formShowParameter.setCustomParam("KEY_SCENARIO_ID", sceneDyn.getLong("id"));
            formShowParameter.setCustomParam("tmplscene", toByteSerialized(getDefaultTmplScene(sceneDyn)));
        }
        formShowParameter.setCustomParam("templatecatalog", LongUtil.toLong(catalogId));
        formShowParameter.setCustomParam("isNew", Boolean.TRUE);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Closing the basic-info form returns the entered data, which closedCallBack uses to open
        // the full editor.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_papertemplate"));
        this.getView().showForm(formShowParameter);
    }
    
    private Object getDefaultTmplScene(DynamicObject sceneDyn) {
    	// Builds the default scene setting: the scenario itself only, marked applicable, with a
    	// display name made from its number and name and one item holding id, scope and exception
    	// codes.
    	Map<String, Object> result = new HashMap<>(16);
    	//默认仅本身适用
    	String name = PaperTemplateSceneSettingHelper.formateDisplay(sceneDyn.getString("number"), sceneDyn.getString("name"), 
    			String.valueOf(PaperTemplateScenarioSettingConstant.MemRangeEnum.ONLY_SELF.getCode()),
    			String.valueOf(PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode()));
    	result.put("name", name);
    	Map<String, Object> item = new HashMap<>(16);
    	item.put("id", sceneDyn.getLong("id"));
    	item.put("scope", String.valueOf(PaperTemplateScenarioSettingConstant.MemRangeEnum.ONLY_SELF.getCode()));
    	item.put("isexcept", String.valueOf(PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode()));
    	result.put("items", Lists.newArrayList(item));
    	return result;
    }

    private void actionDelete() {
        BillList billList = (BillList) this.getControl(CTL_BILLSTAP);
        // Deletion runs a chain of checks and stops at the first that fails: read-only templates,
        // enabled templates, report records, generated papers, then an assignment warning before
        // the final confirmation.
        if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的模板。", "PaperTemplateListPlugin_07", "fi-bcm-formplugin"));
            return;
        }
        List<Object> ids = new ArrayList<>(10);
        billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
        
        List<Long> readOnlyIds = getTmplPermByType(KEY_READONLYTMPL);
        AtomicBoolean containReadOnly = new AtomicBoolean(false);
        if (!getAdminUserBol() && !CollectionUtils.isEmpty(readOnlyIds)) {
            ids.forEach(id -> {
                // Return only ends the current lambda call; any match sets the flag, and non-root
                // users with a read-only template in the selection cannot delete.
                if (readOnlyIds.contains(id)) {
                    containReadOnly.set(true);
                    return;
                }
            });
        }
    
        if (containReadOnly.get()) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的模板包含只读模板，不可删除。", "PaperTemplateListPlugin_08", "fi-bcm-formplugin"));
            return;
        }
       
        //校验是否包含启用状态的模板
        QFilter idfilter = new QFilter("id", QCP.in, ids);
        // A status of "1" marks an enabled template; one enabled template in the selection blocks
        // the delete.
        QFilter statusfilter = new QFilter("status", QCP.equals, "1");
        QFilter[] filters = { idfilter, statusfilter };
        boolean flag = QueryServiceHelper.exists("bcm_papertemplate", filters);
        if (flag) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的模板包含处于启用状态下的模板，不可删除。", "PaperTemplateListPlugin_09", "fi-bcm-formplugin"));
            return;
        }
        // 校验选中模板是否存在编制记录
        QFilter filter = new QFilter("papertemplate", "in", ids);
        // Report records are grouped by template number so each blocking template is named once in
        // the message.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_intrreportentity", "id,papertemplate.number", filter.toArray(), null);
        try {
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] { "papertemplate.number" });
            groupbyDataSet.count("total");
            DataSet newDataSet = groupbyDataSet.finish();
            Set<String> numberSet = new HashSet<>(16);
            if (newDataSet != null) {
                while (newDataSet.hasNext()) {
                    Row dataRow = newDataSet.next();
                    numberSet.add(dataRow.getString("papertemplate.number"));
                }
            }
            if (!numberSet.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s 模板存在编制记录，不可删除，请重新选择或先整表重置。", "PaperTemplateListPlugin_23", "fi-bcm-formplugin"), String.join(",", numberSet)));
                return;
            }
        } finally {
            // The data set is closed in finally so it is released on the early return too.
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // 校验出当前模板底稿 是否存在底稿生成
        if (InvElimPaperHelper.isPaperGenerate(ids)) {
            StringJoiner msg = new StringJoiner("\n");
            InvElimPaperHelper.getElimSheetLocate(ids, (scenario, year, period, org, number) -> msg.add(String.format(
                    ResManager.loadKDString("情景%1$s、财年%2$s、期间%3$s、合并节点%4$s、底稿%5$s", "InvSheetRankPlugin_10", "fi-bcm-formplugin"),
                    scenario, year, period, org, number)));
            this.getView().showConfirm(ResManager.loadKDString("存在底稿记录，不可删除。", "PaperTemplateListPlugin_31", "fi-bcm-formplugin"), msg.toString(),
                    MessageBoxOptions.OK, ConfirmTypes.Default, null);
            return;
        }

        // 校验已分配的模板
        long modelId = getModelId();
        DynamicObjectCollection assignsTmplColl = QueryServiceHelper.query("bcm_templateassignrecord", "template",
                new QFBuilder().add("model", QCP.equals, modelId).add("template", QCP.in, ids).toArray());
        List<Long> assignsTmpls = new ArrayList<>(10);

        // Assigned templates are named in the confirmation; either confirmation uses the ITEM_DEL
        // callback handled in confirmCallBack.
        if (!assignsTmplColl.isEmpty()) {
            assignsTmplColl.forEach(e -> {
                assignsTmpls.add(e.getLong("template"));
            });

            DynamicObjectCollection tmplNamesColl = QueryServiceHelper.query("bcm_papertemplate", "name",
                    new QFBuilder().add("model", QCP.equals, modelId).add("id", QCP.in, assignsTmpls).toArray());

            StringBuilder tmplnames = new StringBuilder();

            for (DynamicObject name : tmplNamesColl) {
                tmplnames.append(name.get("name").toString()).append(' ');
            }

            this.getView().showConfirm(
                    String.format(
                            ResManager.loadKDString("其中模板 %s已分配，确认是否删除？",
                                    "PaperTemplateListPlugin_10", "fi-bcm-formplugin"),
                            tmplnames.toString()),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ITEM_DEL, this));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "PaperTemplateListPlugin_11", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ITEM_DEL, this));
        }
    }

    /**
     * 模板分类管理树-分配按钮，谨慎修改<br>
     */
    private void actionAssign() {
        String catelogId = getPageCache().get(FOCUS_NODE_ID);

        if (StringUtils.isEmpty(catelogId)) {
            // With no focused catalog the id becomes "0", which is refused below along with the
            // head node.
            catelogId = "0";
        }

        FormShowParameter param = new FormShowParameter();
        String formId = "bcm_templateassign";
        // Adjust catalogs use the adjust assignment form; every other catalog uses the generic
        // one.
        if (PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID), TemplateCatalogEnum.PRTADJUST.getNumber())) {
            formId = "bcm_adjusttemplateassign";
        }
        param.setFormId(formId);   
        String pageId = (null == this.getView().getParentView()) ? this.getView().getPageId() : this.getView().getParentView().getPageId();
        param.setRootPageId(pageId);
        String[] businessRoot = this.getBusinessRootCatalog();
        // The page id joins the root page id, the business-root catalog id and the scenario id, so
        // each business root and scenario gets its own assignment tab.
        param.setPageId(pageId + businessRoot[0] + getScenarioId());
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam(FOCUS_NODE_ID, getPageCache().get(FOCUS_NODE_ID));
        // Users who are not model managers pass the catalog ids they have no permission on to the
        // assignment form.
        if (!isModelManager(getModelId())) {
            param.setCustomParam("noPermCatalogIds",
                    PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex()));
        }
        // For adjust catalogs the selected template ids are passed; for others, the group ids of
        // the selected templates.
        Object[] rows = getSelectTemplate();
        if (rows != null && rows.length > 0) {
            param.setCustomParam("rows", rows);
        }
        // The root check comes after the parameters are built, but the form is not shown for the
        // head node or "0".
        if (catelogId.equals(getPageCache().get("headnodeid")) || catelogId.equals("0")) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点下不能分配模板。", "PaperTemplateListPlugin_12", "fi-bcm-formplugin"));
            return;
        }
        param.setCaption(String.format(ResManager.loadKDString("分配-%s模板", "PaperTemplateListPlugin_13", "fi-bcm-formplugin"), businessRoot[1]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeback_refresh");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }
    
    /**
    * 获取业务根根节点
    * @return
    */
   private String[] getBusinessRootCatalog() {
        // Returns [id, name] of the ancestor of the focused node that sits directly under the top
        // node; both stay null when the focus is the top node itself.
        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(PaperTemplateListPlugin.tree_list), List.class);
        String[] b = new String[2];
        findBusinessRoot(focusNodeId, treeList, b);
        return b;
    }

    private void findBusinessRoot(String focusNodeId, List<Map<String, String>> treeList, String[] b) {
        for (Map<String, String> stringStringMap : treeList) {
            // Walks up one parent per call, overwriting b each time. For top R (parent "0") above
            // A above B, focusing B sets b to B, then to A, and stops at R, leaving A.
            if (stringStringMap.get("id").equals(focusNodeId)) {
                String parentId = stringStringMap.get("parentid");
                if (!"0".equals(parentId)) {
                    b[0] = focusNodeId;
                    b[1] = stringStringMap.get("name");
                    findBusinessRoot(parentId, treeList, b);
                }
                break;
            }
        }
    }

    private void checkTmpAuth(ListRowClickEvent evt) {
        // Model managers get every template button enabled, with no per-row check.
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        if (modelManager) {
            this.getView().setEnable(Boolean.TRUE, btnAuth);
            return;
        }
        List<Long> readOnlyTmpIds = getTmplPermByType(KEY_READONLYTMPL);

        ListSelectedRowCollection rows = evt.getListSelectedRowCollection();
       
        List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(tree_list), List.class);
        
        // Only the selected templates of the current model are queried, to find the catalog each
        // one belongs to.
        DynamicObjectCollection templates =
            QueryServiceHelper.query("bcm_papertemplate", "id,templatecatalog.id", new QFilter("model", QCP.equals, getModelId())
                .and(new QFilter("id", QCP.in, rows.getPrimaryKeyValues())).toArray());

        ArrayListMultimap<Long,Long> catalogToTemplate = ArrayListMultimap.create();
        for(DynamicObject dyn : templates) {
            catalogToTemplate.put(dyn.getLong("templatecatalog.id"), dyn.getLong("id"));
        }
        
        for(Map.Entry<Long, Collection<Long>> entry : catalogToTemplate.asMap().entrySet()) {
            Long key = entry.getKey();
            Map<String, String> curTreeNode = getCurTreeNode(treeList, key.toString());
            // Every catalog found read-only adds its templates.
            if (findReadParentNode(treeList, curTreeNode)) {
                readOnlyTmpIds.addAll(entry.getValue());
            }
        }
            
        // The widened list is cached so hyperlink clicks see the templates under read-only
        // catalogs as well.
        getPageCache().put(readOnly, SerializationUtils.toJsonString(readOnlyTmpIds));
        if (rows.stream().map(ListSelectedRow::getPrimaryKeyValue).anyMatch(readOnlyTmpIds::contains)) {
            // If any selected row is read-only, btnAuth2 is disabled and add and copy stay
            // enabled; otherwise button state is recomputed from the focused catalog.
            this.getView().setEnable(Boolean.FALSE, btnAuth2);
            return;
        }
        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        if (StringUtils.isNotEmpty(focusNodeId)) {
            buttonAuthStatus(LongUtil.toLong(focusNodeId));
        }
    }

    private void actionEnable(int i) {
        BillList billList = (BillList) this.getControl(CTL_BILLSTAP);
        ListSelectedRowCollection dys = billList.getSelectedRows();
        // i is 1 for enable and 0 for disable; status is stored as "1" or "0".
        String enable = (i == 0) ? "0" : "1";
        Map<Long, DynamicObject> templateStatus = PaperTemplateService.getTemplateStatus(dys.getPrimaryKeyValues());
        List<Long> primaryKeyValues = new ArrayList<>(dys.size());
        Map<Long, String> numberValues= new HashMap<Long, String>(dys.size());
        Map<Long, String> nameValues= new HashMap<Long, String>(dys.size());
        // Templates already in the target status are skipped; numbers and names are kept only for
        // the templates that will change.
        for (Map.Entry<Long, DynamicObject> entry : templateStatus.entrySet()) {
            if (enable.equals(entry.getValue().getString("status"))) {
                continue;
            } else {
                primaryKeyValues.add(entry.getKey());
                numberValues.put(entry.getKey(),entry.getValue().getString("number"));
                nameValues.put(entry.getKey(),entry.getValue().getString("name"));
            }
        }
        if (i == 1) {//如果模版状态是启用 调方法更改状态 :启用的时候才进行生效日期的校验，禁用的时候不校验
            // Nothing to change means every selected template already has that status, and a tip
            // is shown instead.
            if (primaryKeyValues.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("模板已启用。", "PaperTemplateListPlugin_19", "fi-bcm-formplugin"));
                return;
            }
            // Effective dates are checked on enable except for adjust catalogs.
            boolean isCheckEffectiveDate = !PaperTemplateService.isTemplateType(getPageCache().get(PaperTemplateListPlugin.FOCUS_NODE_ID), TemplateCatalogEnum.PRTADJUST.getNumber());

            // The service returns two id sets that failed to enable: p1 for a missing effective
            // date and p2 for a missing scene.
            Pair<Set<Long>, Set<Long>> checkRes = PaperTemplateService.updateTemplateStatus(enable, primaryKeyValues.toArray(), isCheckEffectiveDate);
            Set<Long> unEffectiveDate = checkRes.p1;
            Set<Long> unTmplScene = checkRes.p2;
            if (unEffectiveDate.isEmpty() && unTmplScene.isEmpty()) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("已启用。", "PaperTemplateListPlugin_14", "fi-bcm-formplugin"));
            } else {
                StringBuilder message = new StringBuilder();
                if (!unEffectiveDate.isEmpty()) {
                    message.append(ResManager.loadKDString("因生效日期为空而启用失败的模板如下：", "PaperTemplateListPlugin_35", "fi-bcm-formplugin"));
                    message.append("\r\n");
                    for (Long item : unEffectiveDate) {
                        // Each failure is listed as number_name, one per line, under its reason.
                        message.append(String.format("%s_%s", numberValues.get(item), nameValues.get(item)));
                        message.append("\r\n");
                    }
                }
                if (!unTmplScene.isEmpty()) {
                    message.append(ResManager.loadKDString("因没有设置适用情景而启用失败的模板如下：", "PaperTemplateListPlugin_36", "fi-bcm-formplugin"));
                    message.append("\r\n");
                    for (Long item : unTmplScene) {
                        message.append(String.format("%s_%s", numberValues.get(item), nameValues.get(item)));
                        message.append("\r\n");
                    }
                }
                this.getView().showMessage(ResManager.loadKDString("部分模板启用失败。", "PaperTemplateListPlugin_37", "fi-bcm-formplugin"), message.toString(),MessageTypes.Default);
            }
            // Only templates outside both failure sets are logged as enabled.
            String sucessNumberrs = primaryKeyValues.stream().filter(s -> !unEffectiveDate.contains(s) && !unTmplScene.contains(s)).map(numberValues::get).collect(Collectors.joining(","));
            String sucessNames = primaryKeyValues.stream().filter(s -> !unEffectiveDate.contains(s) && !unTmplScene.contains(s)).map(nameValues::get).collect(Collectors.joining(","));
            writeOperationLog(OpItemEnum.ENABLE.getName(), String.join(",",sucessNumberrs), String.join(",",sucessNames), ResultStatusEnum.SUCCESS.getName());
        } else if (i == 0) {
            if (primaryKeyValues.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("模板已禁用。", "PaperTemplateListPlugin_20", "fi-bcm-formplugin"));
                return;
            }
            // Disabling runs without the effective-date check, and every changed template is
            // logged.
            PaperTemplateService.updateTemplateStatus(enable, primaryKeyValues.toArray(), false);
            this.getView().showSuccessNotification(ResManager.loadKDString("已禁用。", "PaperTemplateListPlugin_15", "fi-bcm-formplugin"));
            writeOperationLog(OpItemEnum.DISABLE.getName(), String.join(",",numberValues.values()), String.join(",",nameValues.values()), ResultStatusEnum.SUCCESS.getName());
        }
        // 通用抵消模板启用或者禁用之后,需要清除对应的缓存
        if (PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID), TemplateCatalogEnum.PRTADJUST.getNumber())) {
            AdjustTemplateHelper.clearDistributeMapFromAllCache(getModelId(), DynUtils.getBaseId(getModel().getDataEntity(), CTL_SCENARIO));
        }
        refrushBillList();
    }


    private void actionRefresh() {
        refrushBillList();
    }

    protected Map<String, String> getCurTreeNode(List<Map<String, String>> treeList, String nodeId) {
        // Returns the tree map whose "id" equals nodeId, or null when no node matches.
        for (Map<String, String> next : treeList) {
            if (next.get("id").equals(nodeId)) {
                return next;
            }
        }
        return null;
    }

    protected boolean findReadParentNode(List<Map<String, String>> treeList, Map<String, String> node) {
        for (Map<String, String> next : treeList) {
            // The read-only catalog list is read from the permission cache on each pass of the
            // loop.
            List<Long> permissionMap = PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.READ.getIndex());
            // A node that is read-only itself returns true right away.
            if (permissionMap.contains(Long.parseLong(node.get("id")))) {
                return true;
            }
            // On reaching the node's parent, the parent is checked and, if it isn't read-only, the
            // search recurses from it. For C under B under A with only A read-only, C leads to B,
            // and B finds A in the list. A node whose parent isn't found returns false.
            if (node.get("parentid").equals(next.get("id"))) {
                if (permissionMap.contains(Long.parseLong(next.get("id")))) {
                    return true;
                } else {
                    return findReadParentNode(treeList, next);
                }
            }
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            // The basic-info form returns its data as serialized bytes; nothing happens when it is
            // closed without data.
            case "bcm_papertemplate":
                if (evt.getReturnData() != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> params = (Map<String, Object>) ObjectSerialUtil
                            .deSerializedBytes(evt.getReturnData().toString());
                    // Investment-elimination templates open in the sheet editor as version 1.0 of
                    // a new template, with the model and scenario added and the scene cache
                    // deserialized when present.
                    if (PaperTemplateService.isTemplateType(String.valueOf(params.get("templatecatalog")), TemplateCatalogEnum.INVELIM.getNumber())) {
                        TemplateModel template = new TemplateModel();
                        template.putAll(params);
                        template.setIsOldTemplate(false);
                        template.put("versionnumber", BigDecimal.valueOf(1.0));
                        template.put("model", getModelId());
                        template.put("scenario", getScenarioId());
                        Object sceneMap = template.get(TMPL_SCENE_CACHE);
                        if(sceneMap != null) {
                        	template.put(TMPL_SCENE_CACHE, deSerializedBytes(sceneMap.toString()));
                        }
                        
                        openInvSheetTemplateEdit(template);
                    } else {
                        // Other templates open the generic editor with the current model and
                        // scenario ids added to the returned parameters.
                        params.put("KEY_MODEL_ID", getModelId());
                        params.put("KEY_SCENARIO_ID", getScenarioId());
                        this.openPaperTemplateEdit(params);
                    }
                }
                break;
            case ITEM_VERSION:
                if (returnData != null) {
                    // The version list returns the id of the chosen template; it is loaded with
                    // selectFields and opened in the editor for its catalog type.
                    DynamicObject dyna = BusinessDataServiceHelper.loadSingle(returnData, "bcm_papertemplate",selectFields);
                    if (PaperTemplateService.isTemplateType(dyna.getDynamicObject("templatecatalog").getString("id"), TemplateCatalogEnum.INVELIM.getNumber())) {
                        openInvSheetTemplateEdit(TemplateModel.genTemplateModelBy(dyna));
                    } else {
                        this.openPaperTemplateEdit((Long) dyna.getLong("id"),dyna.getString("name"), dyna.getBigDecimal("versionnumber"));
                    }
                    writeOperationLog(OpItemEnum.VERSION.getName(), dyna.getString("number"), dyna.getString("name"),ResultStatusEnum.SUCCESS.getName());
                    this.getView().showSuccessNotification(OpItemEnum.VERSION.getName() + ResultStatusEnum.SUCCESS.getName());
                }
                break;
            case "bcm_papertemplateedit":
                this.refrushBillList();
                break;
            case "refresh":
                this.refrushBillList();
                break;
            case "bcm_templatemove": // 取消后返回null
                if (returnData != null) {
                    BillList billList = (BillList) this.getControl(CTL_BILLSTAP);
                    // The selection is read before refrushBillList, which clears it; the target
                    // catalog id comes back as returnData.
                    List<Object> collect = billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                    PaperTemplateService.moveTemplateForCatalog(getModelId(), LongUtil.toLong(returnData), collect);
                    this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "PaperTemplateListPlugin_28", "fi-bcm-formplugin"));
                }
                this.refrushBillList();
                break;
            case "closeback_refresh":
                this.refrushBillList();
                break;
            case "intr_tmpl_order":
                if (returnData != null) {
                    // The order form returns true when the order changed, and only then is a
                    // message shown and the list reloaded.
                    boolean isRefresh = (Boolean)returnData;
                    if (isRefresh) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "CheckTmplListPlugin_34", "fi-bcm-formplugin"));
                        this.actionRefresh();
                    }
                }
                break;
            case IMPORTTEMPLATE:
                this.refrushBillList();
                break;
            case ADJ_IMPORT_CALL_BACK:
                // After an adjust import, scene template caches for the model are cleared, with an
                // empty array as the second argument, before the list reloads.
                AdjustTemplateHelper.clearAllSceneTemplateCache(getModelId(), new String[]{});
                this.refrushBillList();
                break;
            default:
                break;
        }
    }

    protected QFilter getCatalogqFilter() {
        String nodeid = getPageCache().get(FOCUS_NODE_ID);
        // Returns null with no focused catalog, which makes setFilter match no rows.
        if (getPageCache().get(FOCUS_NODE_ID) != null) {
            boolean isallchild = Boolean.parseBoolean(getModel().getValue(CTRL_TREE_CHECKBOX).toString());
            QFilter qFilter = new QFilter("templatecatalog", "=", LongUtil.toLong(nodeid));
            // With the include-children box ticked, templates of every descendant catalog are
            // added with an OR condition.
            if (isallchild) {
                List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(PaperTemplateListPlugin.tree_list), List.class);
                List<String> list = new ArrayList<String>(16);
                this.queryAllChildNodeList(nodeid, treeList, list);
                if (!list.isEmpty()) {
                    qFilter.or("templatecatalog", "in", LongUtil.toLongList(list));
                }
            }
            // The catalog filter is turned into an id filter limited to enabled and disabled
            // templates.
            return getTemplateIdsQFilter(qFilter);
        }
        return null;
    }
    
    /**
     * 移动模板
     */
    protected void movetemplate() {
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择要移动的模板。", "AbstractTemplateListPlugin_0", "fi-bcm-formplugin"));
        // Does nothing when getSelectedTempDynaObjs returns null for an empty selection.
        if (tempObjs != null) {
            // 将选中的模板移动到选中的模板分类中
            String nodeid = getPageCache().get(FOCUS_NODE_ID);
            boolean isallchild = Boolean.parseBoolean(getModel().getValue(CTRL_TREE_CHECKBOX).toString());
            if (isallchild) {
                List<Map<String, String>> treeList = SerializationUtils.fromJsonString(getPageCache().get(PaperTemplateListPlugin.tree_list), List.class);
                // With children included, a tree holding a single node has no other catalog to
                // move into, so the user is asked to add one.
                if (treeList.size() == 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请新增模板分类。", "PaperTemplateListPlugin_17", "fi-bcm-formplugin"));
                    return;
                }
            }
            // The long-number prefix of the focused catalog names the branch the templates may
            // move within; its node is passed to the move form as the root.
            String catalogLongNumber = PaperTemplateService.getCatalogPrefixByLongnumber(PaperTemplateService.getTemplateLongnumber(nodeid));
            DynamicObject secondLevelNode = QueryServiceHelper.queryOne(getTemplateCataLogEntryEntity(), "id", new QFilter[] { new QFilter("model", QCP.equals, getModelId()).and("longnumber", QCP.equals,catalogLongNumber)});
            // Target catalogs are limited to the branch node and its descendants: prefix "01"
            // matches "01" and "01.02" but not "012".
            QFilter qfilter = getCatalogtypeQFilter().and(new QFilter("longnumber", QCP.like, catalogLongNumber + ".%").or("longnumber", QCP.equals, catalogLongNumber));// 仅限包含当前节点在内的下级节点
            String modelkey = getPageCache().get("KEY_MODEL_ID");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_templatemove");
            showParameter.setCustomParam("KEY_MODEL_ID", modelkey);
            showParameter.setCustomParam("template_customQfiter", toByteSerialized(qfilter));
            showParameter.setCustomParam("entryentity", getEntryEntity());
            showParameter.setCustomParam("cataLogEntryentity", getTemplateCataLogEntryEntity());
            showParameter.setCustomParam("nodeid", nodeid);
            if(secondLevelNode != null){
                showParameter.setCustomParam("rootNodeId", secondLevelNode.getString("id"));
            }
            showParameter.setCustomParam("pluginName", getPluginName());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatemove");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void refreshList() {
        this.refrushBillList();
    }
    
    @Override
    protected void refrushBillList() {
        BillList billList = (BillList) this.getControl(CTL_BILLSTAP);
        // The selection is cleared before the reload, so code that needs the selected rows must
        // read them first.
        billList.clearSelection();
        billList.setOrderBy(PaperTemplateListPlugin.ORDERBY_STR);
        billList.refresh();
        // The permission lists are refreshed on each reload, since they decide which rows are
        // hidden or read-only.
        this.initPermCache();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The read-only flags from the previous load are removed, so they reflect only this
        // query's permission map.
        getPageCache().remove(PaperTemplateListPlugin.readOnly);
        getPageCache().remove(PaperTemplateListPlugin.read);
        QFilter filter = getCatalogqFilter();

        String orderBy="number asc,versionnumber asc";
        String templateType = PaperTemplateService.getTemplateType(getPageCache().get(FOCUS_NODE_ID));
        // Inner-trade catalogs sort by sequence first; others by number and version.
        if (TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType)) {
            orderBy = "sequence asc,number asc,versionnumber asc";
        }
        e.setOrderBy(orderBy);
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        // A null catalog filter gives the condition id = -1, so the list shows nothing until a
        // catalog is focused.
        if(filter != null) {
            e.getQFilters().add(filter);
            if(!modelManager) {
                ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(
                    "bcm_papertemplate", String.valueOf(this.getModelId()),
                    String.valueOf(getUserId()));

                // Ids under permission key "1" are excluded from the query, and ids under key "2"
                // are cached as the read-only list for hyperlink clicks.
                List<Long> noPermIds = map.get("1");

                if(!CollectionUtils.isEmpty(noPermIds)) {
                    QFilter qFilter = new QFilter("id", QCP.not_in, noPermIds);
                    e.getQFilters().add(qFilter);
                }

                if(map.get("2") != null) {
                    getPageCache().put(PaperTemplateListPlugin.readOnly, SerializationUtils.toJsonString(map.get("2")));
                }
            }
            // getFilter adds the scene, model and no-permission conditions for the focused
            // catalog.
            e.getQFilters().add(getFilter());
        } else {
            e.getQFilters().add(new QFilter("id", QCP.equals, -1));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The base class handles the change first; nothing below runs unless validator passes.
        if (!this.validator()) {
            return;
        }
        String key = e.getProperty().getName();

        switch (key) {
            case CTRL_TREE_CHECKBOX:
                refrushBillList();
                break;
            case CTL_MODEL:
                String modelId = UserSelectUtil.getF7SelectId(this.getView(), CTL_MODEL);
                // Clearing the model restores the one cached under KEY_MODEL_ID; choosing the same
                // model again returns without reloading.
                if (modelId == null) {
                    getModel().setValue(CTL_MODEL, getPageCache().get("KEY_MODEL_ID"));
                } else if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                } else {
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    getPageCache().put("KEY_MODEL_ID", modelId);
                }
                // The stored scenario for the new model is restored, with "0" treated as no
                // scenario.
                String sceneId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), CTL_SCENARIO);
                if ("0".equals(sceneId)) {
                    sceneId = null;
                }
                // Catalog permissions are cached for the new model before the tree and list
                // rebuild, which read them.
                PermClassCache.cachePermission(getPageCache(), "bcm_papertemplatecatalog", modelId);
                getModel().setValue(CTL_SCENARIO, sceneId);
                refreshTree();
                refrushBillList();
                break;
            case CTL_SCENARIO:
                String modelID = getPageCache().get("KEY_MODEL_ID");
                String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), CTL_SCENARIO);
                // The scenario choice is saved per model before the list reloads under the new
                // scenario.
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelID, scenarioId);
                refrushBillList();
                break;
            default:
                break;
        }
    }

    /**
     * 重置树形结构
     */
    private void refreshTree() {
        TreeView tree = (TreeView) this.getControl(CTL_TEMPLATE_CATALOG);
        // All nodes are removed before initTree rebuilds the tree, and the permission lists are
        // refilled afterwards.
        tree.deleteAllNodes();
        this.initTree();
        this.initPermCache();
    }

    private Object getScenarioId() {
    	// Returns the id of the selected scenario, or null when none is selected.
    	Object scenarioId = null;
        Object scenario = getModel().getValue(CTL_SCENARIO);
        if(null != scenario) {
        	scenarioId = ((DynamicObject)scenario).get("id");
        }
		return scenarioId;
	}

    private QFilter getFilter() {
        String nodeid = getPageCache().get(PaperTemplateListPlugin.FOCUS_NODE_ID);
        String headnodeid = getPageCache().get("headnodeid");
        // With no focus or with the head node focused, the filter is 1 = 0 and matches nothing.
        if(nodeid != null && !Objects.equals(nodeid, headnodeid)) {
            QFilter qFilter = new QFilter("1","=", 1);
            QFilter qFilter_model = null;
            PaperTemplateTypeEnum type = getPaperTemplateTypeEnum(nodeid);
            long modelId = getModelId();
            Long secneId =getModel().getValue(CTL_SCENARIO) != null? LongUtil.toLong(((DynamicObject)getModel().getValue(CTL_SCENARIO)).getPkValue()) : null;
            // The chain filter finds the template ids of this model and template type that apply
            // to the selected scenario; a null scenario id is passed on as is.
            PaperTmplChainFilter filter = new PaperTmplChainFilter(modelId, type, true);
            filter.addFilter(new SceneFilter(secneId));
            QFilter qFilter_scene = new QFilter("id",QCP.in,filter.doFilter(null));
            // The model condition is added only when a model is selected.
            if (getModel().getValue(CTL_MODEL)!=null) {
                qFilter_model = new QFilter(CTL_MODEL,"=",((DynamicObject)getModel().getValue(CTL_MODEL)).getPkValue());
            }
            if (qFilter_scene!=null){
                qFilter = qFilter.and(qFilter_scene);}
            qFilter=(qFilter_model == null)?qFilter:qFilter.and(qFilter_model);
            // 过滤无查看权限的数据
            List<Long> noPermCheckTmpIds = getTmplPermByType(KEY_NOPERMTMPL);
            // Users without root permission also lose the templates cached in the no-permission
            // list.
            if (!getAdminUserBol() && !(CollectionUtils.isEmpty(noPermCheckTmpIds))) {
                qFilter=qFilter.and("id", QCP.not_in, noPermCheckTmpIds);
            }
            return qFilter;
        } else {
            return new QFilter("1","=", 0);
        }
    }

    private PaperTemplateTypeEnum getPaperTemplateTypeEnum(String nodeid) {
        // Maps the focused catalog's type to the template type enum; any other type gives null.
        PaperTemplateTypeEnum type = null;
        String templateType = PaperTemplateService.getTemplateType(nodeid);
        if(TemplateCatalogEnum.PRTADJUST.getTemplatetype().equals(templateType)){
            type = PaperTemplateTypeEnum.PRTADJUST;
        }else if(TemplateCatalogEnum.INNERTRADE.getTemplatetype().equals(templateType)){
            type = PaperTemplateTypeEnum.INNERTRADE;
        }else if(TemplateCatalogEnum.INVELIM.getTemplatetype().equals(templateType)){
            type = PaperTemplateTypeEnum.INVELIM;
        }
        return type;
    }

    private Boolean getAdminUserBol() {
        // Parses the cached flag; a missing value gives false, so code run before initPermCache
        // treats the user as non-root.
        return Boolean.parseBoolean(getPageCache().get(KEY_ADMINUSERBOL));
    }
    
    private List<Long> queryAllChildNode(String nodeid, List<Map<String, String>> treeList, List<Long> allnodelist) {
        // Depth-first: each node whose parent is nodeid is added, then its own children, so
        // grandchildren follow their parent in the list.
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(Long.valueOf(m.get("id")));
                queryAllChildNode(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }
    
    /**
     * 
     * @param key 类型映射key
     * @return
     */
    private List<Long> getTmplPermByType(String key) {
        // Returns an empty list when the key is absent; each element goes through LongUtil.toLong
        // so callers get Long ids whatever number type the JSON parser produced.
        List<Long> result = new ArrayList<>();
        String s = getPageCache().get(key);
        if (StringUtils.isNotEmpty(s)) {
            List<Object> o = SerializationUtils.fromJsonString(s, List.class);
            o.forEach(e -> result.add(LongUtil.toLong(e)));
        }
        return result;
    }

    @Override
    protected QFilter getTemplateIdsQFilter(QFilter qFilter) {
        // 增加查询已启用、禁用状态的模板数据
        qFilter.and("status", QCP.in, Lists.newArrayList("0","1"));
        // Adds a status condition for "0" and "1" to the given filter, then queries the matching
        // templates and returns their ids as an id filter.
        DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_papertemplate", "id, number, versionnumber", qFilter.toArray());
        // While the history flag is set, the template rows pass through filterVersionTemplateTree
        // before their ids are collected.
        if (getPageCache().get(IS_HIDEHISTORY) != null) {
            PaperTemplateService.filterVersionTemplateTree(tmpls);
            return new QFilter("id", QCP.in, tmpls.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
        } else {
            return new QFilter("id", QCP.in, tmpls.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
        }
    }

    /**
     * 显示版本按钮操作
     * @param isShowHistory
     */
    private void showBtnhistory(Boolean isShowHistory) {
        // true shows the show-history button and stores the flag; false shows the hide-history
        // button and removes the flag.
        getView().setVisible(isShowHistory, ITEM_SHOWHISTORY);
        getView().setVisible(!isShowHistory, ITEM_HIDEHISTORY);
        if (isShowHistory) {
            getPageCache().put(IS_HIDEHISTORY, "true");
        } else {
            getPageCache().remove(IS_HIDEHISTORY);
        }
    }

    /**
     * 构造模板编辑界面模板缓存
     * @param dyna
     * @return
     */
    private CommonPaperTemplateModel constructTemplateModel(DynamicObject dyna) {
        // Fills a new model from the template's dynamic object through loadDynaObj2Model.
        CommonPaperTemplateModel template = new CommonPaperTemplateModel();
        //将模板数据加载到模型
        template.loadDynaObj2Model(dyna);
        return template;
    }

    /**
     * 获取列表选中行
     * @return
     */
    private Object[] getSelectTemplate() {
        BillList billList = (BillList) this.getView().getControl(CTL_BILLSTAP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // Adjust catalogs return the template ids; others return group ids from one query; an
        // empty selection returns an empty array.
        if (!rows.isEmpty()) {
            if (PaperTemplateService.isTemplateType(getPageCache().get(FOCUS_NODE_ID), TemplateCatalogEnum.PRTADJUST.getNumber())) {
                return rows.getPrimaryKeyValues();
            }
            DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_papertemplate", "id, group", new QFilter[] {new QFilter("id", "in", rows.getPrimaryKeyValues())});
            return dyns.stream().map(s -> s.getLong("group")).toArray();
        }
        return new Object[]{};
    }

    @Override
    protected String getCatalogType() {
        // The catalog type code is returned as a string.
        return TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType() + "";
    }
    
    @Override
    protected QFilter getCatalogtypeQFilter() {
        return new QFilter("catalogtype", QCP.equals, TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType());
    }
    
    @Override
    protected String getTemplateCataLogEntryEntity() {
        return "bcm_papertemplatecatalog";
    }
    
    public String getBillEditForm(String focusId){
       // Adjust catalogs edit in the adjust form, investment-elimination catalogs in the
       // sheet-template editor, and all others in the generic edit form.
       if (PaperTemplateService.isTemplateType(focusId, TemplateCatalogEnum.PRTADJUST.getNumber())) {
           return "bcm_adjustpapertempedit";
       } else {
           if (PaperTemplateService.isTemplateType(focusId, TemplateCatalogEnum.INVELIM.getNumber())) {
               return "bcm_invsheettemplateedit";
           }
           return "bcm_papertemplateedit";
       }
    }

    @Override
    protected String getEntryEntity() {
        return "bcm_papertemplate";
    }

    private void openInvSheetTemplateEdit(TemplateModel template) {
        // The tab id is this page id plus the template id.
        String pageId = this.getView().getPageId() + template.getId();
        FormShowParameter formShowParameter = new FormShowParameter();
        // A template with a status opens in EDIT state; a read-only one is set to VIEW afterwards,
        // overriding it.
        if (StringUtils.isNotBlank((CharSequence) template.get("status"))) {
            formShowParameter.setStatus(OperationStatus.EDIT);
        }
        formShowParameter.setFormId("bcm_invsheettemplateedit");
        formShowParameter.setPageId(pageId);
        if (hyperlinkButtonAuth((Long) template.getId())) {
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        BigDecimal versionNumber = (BigDecimal) template.get("versionnumber");
        // One decimal in the caption version, so 1.0 shows as "V1.0".
        String version = String.format("V%.1f", versionNumber.floatValue());
        formShowParameter.setCaption(String
                .format(ResManager.loadKDString("编辑模板-%1$s %2$s", "PaperTemplateListPlugin_18", "fi-bcm-formplugin"),
                        template.get("name"), version));
        // The whole template model goes to the editor as serialized bytes.
        formShowParameter.setCustomParam("template_model",ObjectSerialUtil.toByteSerialized(template));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_invsheettemplateedit");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }
}
