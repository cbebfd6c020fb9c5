/*
 * Drives a list page that shows, for the org picked in a tree, which report templates are
 * distributed to it and whether a bcm_orgrpttemplate record exists for that template and org.
 * Selecting a node, or changing the model, scheme or include-subordinates flag, deletes this
 * page's temporary bcm_mytemplatelist rows, rebuilds them from distribution data and refreshes the
 * list. The list filter restricts it to rows tagged with this page id. Page-cache keys carry the
 * model, tree list, selected node and permission map between events, so the tree must be built
 * before rows are prepared. Toolbar actions open templates for editing, reset selected org copies,
 * or upgrade them after a confirmation.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.enums.template.OrgRptTemplateUpdateEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.ArrayUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.TemplateConstant;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;

/**
 * Implements TreeNodeClickListener so treeNodeClick receives org tree clicks; list, F7, search and
 * confirmation events arrive through the overridden base-plugin methods below.
 */
public class MyTemplatePlugin  extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /**
     * Control key of the org tree. The same string is also a page-cache key: initTree stores the
     * root node JSON under it and deletePageCache removes it.
     */
    private static final String TREEVIEW_ORG = "treeview_org";
    private static final String BILLLISTAP = "billlistap";
    /**
     * Page-cache key holding the current model id as a string; the same literal is passed as a
     * custom parameter to the template editing form.
     */
    public static final String modelCacheKey = "KEY_MODEL_ID";
    private static final String MODEL = "model";//数据模型

    private static final String ALLSUBORDINATE = "allsubordinate";//包含所有下属

    private static final String CTL_SHOWORGTYPE = "showorgtype";//显示模式

    /**
     * Cached copy of the show-mode value, read by refreshTree so the tree can be rebuilt from
     * events that do not read the control.
     */
    private static final String CACHE_SHOWORGTYPE = "cache_showorgtype";//显示模式

    /**
     * Last selected org node id. setFilter and the ALLSUBORDINATE handler fall back to it when the
     * tree reports no focus node.
     */
    private static final String CACHE_SELECTNODE = "cache_selectnode";

    /**
     * Holds a Java-serialized Set of node ids clicked or auto-selected on this page, which
     * expandAllSelected reopens after the tree is rebuilt.
     */
    private static final String SELECTORGS = "selectorgs";//树选中记录

    private static final String BTN_SHOWHISTORY = "btn_showhistory";

    private static final String BTN_HIDEHISTORY = "btn_hidehistory";

    private static final String BTN_UPDATE = "btn_update";

    /**
     * Field of bcm_mytemplatelist that tags each temporary row with the page that built it.
     */
    private static final String PAGE_ID = "pageid";

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String BTN_RESET = "btn_reset";

    private static final String NUMBER = "number";
    private static final String SEARCH_BEFORE = "searchbefore";
    private static final String SEARCH_NEXT = "searchnext";
    private static final String VERSION_NUMBER = "versionnumber";
    /**
     * Checkbox fields that narrow the list by upgrade state in getMyTemplateIdsQFilter and enable
     * or disable each other in propertyChanged.
     */
    private static final String NEEDUPDATE = "needupdate";
    private static final String FINISH = "finish";

    /**
     * Localized labels written to the operation log for reset, view, success, failure and upgrade.
     */
    private static String getOperationReduction() {
        return ResManager.loadKDString("还原", "MyTemplatePlugin_0", FI_BCM_FORMPLUGIN);
    }

    private static String getOperationView() {
        return ResManager.loadKDString("查看", "MyTemplatePlugin_1", FI_BCM_FORMPLUGIN);
    }

    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "MyTemplatePlugin_2", FI_BCM_FORMPLUGIN);
    }

    private static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "MyTemplatePlugin_3", FI_BCM_FORMPLUGIN);
    }

    private static String getUpdate() {
        return ResManager.loadKDString("模板升级", "MyTemplatePlugin_11", FI_BCM_FORMPLUGIN);
    }


    @Override
    public void initialize() {
        super.initialize();
    }


    /**
     * Limits the list to this page's temporary rows. With no focused or cached node, or when the
     * node has no permission, an always-false 1 != 1 filter shows nothing; otherwise
     * getMyTemplateIdsQFilter narrows the page-id filter to concrete row ids.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        TreeView orgTreeView = this.getControl(TREEVIEW_ORG);
        String selOrgId = orgTreeView.getTreeState().getFocusNodeId();
        QFilter filters = null;
        // The tree may report no focus right after a rebuild, so the node cached by treeNodeClick
        // or initTree is used instead.
        selOrgId = selOrgId == null ? this.getPageCache().get(CACHE_SELECTNODE) : selOrgId;
        if (StringUtils.isEmpty(selOrgId)) {
            filters = new QFilter("1", "!=", 1);
        } else {
            // Passing null makes isOrgMemberHavePerm read the permission map from the page cache.
            if (isOrgMemberHavePerm(selOrgId, null)) {
                filters = new QFilter(PAGE_ID, "=", this.getView().getPageId());
                filters = getMyTemplateIdsQFilter(filters);
            } else {
                filters = new QFilter("1", "!=", 1);
            }
        }
        e.getQFilters().add(filters);
    }

    /**
     * Initial load. A model id of "0" or an empty id counts as no model, leaving the tree and list
     * unbuilt. refreshTree must run before prepareData because it caches the tree list that
     * getOrgCollection reads and, through initTree, sets the selected node. showBtnhistory(true,
     * false) starts the page with history hidden and writes no log.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取模型号
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        String showType = (String) this.getModel().getValue(CTL_SHOWORGTYPE);
        this.getPageCache().put(CACHE_SHOWORGTYPE, showType);
        // The upgrade button starts hidden; showUpdate reveals it when needupdate is checked.
        this.getView().setVisible(false, BTN_UPDATE);
        if (StringUtils.isNotEmpty(modelId) && !modelId.equals("0")) {
            this.getModel().setValue(MODEL, modelId);
            this.getPageCache().put(modelCacheKey, modelId);
            initCslschemeValue(modelId, false);       //利率方案初始化
            //更新树，传入树待显示的模式
            this.refreshTree(modelId);
            // 加载时默认不显示历史版本，前端显示【显示历史版本】按钮
            showBtnhistory(true, false);
            if (this.getPageCache().get(CACHE_SELECTNODE) != null) {
                this.prepareData(this.getPageCache().get(CACHE_SELECTNODE));
            }
            //刷新列表
            this.refreshBillList();
        }
        // Both checks run whether or not a model was found.
        checkGradeOrgScheme();
        checkItemAuthForHide("baritemap_alteracct", BTN_RESET);

        // The upgrade-state checkboxes appear only when the model's isSupportNewMytemplate
        // parameter is on.
        this.getView().setVisible(ConfigServiceHelper.getBoolParam(getCurModelNumber(), "isSupportNewMytemplate"),NEEDUPDATE, FINISH);
    }
    /**
     * 支持新版我的模板且勾选了需要升级时显示升级按钮
     * @param cube
     */
    private void showUpdate(String cube) {
        // The upgrade button needs both the configuration flag and the needupdate checkbox.
        boolean needUpdate = (boolean) this.getModel().getValue("needupdate");
        boolean supportNewMytemplate = ConfigServiceHelper.getBoolParam(cube, "isSupportNewMytemplate");
        this.getView().setVisible(supportNewMytemplate && needUpdate, BTN_UPDATE);
    }


    /**
     * Wires the org tree, list row clicks, the cslscheme F7 filter, the search box and the
     * previous/next search buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //监听树节点点击事件
        TreeView orgTreeView = this.getControl(TREEVIEW_ORG);
        orgTreeView.addTreeNodeClickListener(this);
        //监听报表单据双击事件
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.addListRowDoubleClickListener(this);
        billList.addListRowClickListener(this);
        IFormView view = this.getView();
        addBeforeF7SelectListener("cslscheme");
        IPageCache pageCache = getPageCache();
        TreeView treeView = this.getControl(TREEVIEW_ORG);
        Search sl = this.getControl("entitysearchap");
        // Empty search text clears the cached result list and shows a tip. Otherwise the text is
        // trimmed and lower-cased with the English locale before SearchUtil searches the org tree.
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    getPageCache().put("resultlist", null);
                    MyTemplatePlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(),
                            false, view, pageCache, treeView, TREEVIEW_ORG);
                }
            }
        });
        // Needed so click receives the previous and next buttons, which it routes to
        // SearchUtil.getLeftOrRight.
        addClickListeners(SEARCH_BEFORE, SEARCH_NEXT);
    }

    /**
     * Only a control named cslscheme gets the F7 listener, and its picker excludes the scheme
     * numbered DefaultRateScheme; other names, or a missing control, are ignored.
     */
    protected void addBeforeF7SelectListener(String... idenitiys) {
        for (String idenitiy : idenitiys) {
            BasedataEdit edit = this.getControl(idenitiy);
            if (edit != null && "cslscheme".equalsIgnoreCase(idenitiy)) {
                edit.addBeforeF7SelectListener(this);
                edit.setQFilter(new QFilter(NUMBER, "!=", "DefaultRateScheme"));
            }
        }
    }

    /**
     * Saves the clicked node as the page's and the user's selection and remembers it for later
     * expansion, then rebuilds this page's rows for it. The old rows must be deleted first: the
     * list filters only by page id, so rows built for the previous org would otherwise stay
     * visible.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String orgId = evt.getNodeId().toString();
        if (StringUtils.isNotEmpty(orgId)) {
            this.getPageCache().put(CACHE_SELECTNODE, orgId);

            //改变身份时，记录用户的选择
            UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), orgId);
            //记录当前打开的树
            Set<String> selectnodes = new HashSet<String>();
            // The set lives in the cache as serialized bytes, so each click reads it back, adds
            // the node and writes it again.
            if (this.getPageCache().get(SELECTORGS) != null) {
                selectnodes = (Set<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS));
            }
            selectnodes.add(orgId);
            this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));

            deleteTemplateByPageid();

            //初始化视图并刷新列表
            prepareData(orgId);

            //刷新列表
            refreshBillList();
        }
    }

    /**
     * Dispatches toolbar items. Reset and upgrade only check the selection and ask for
     * confirmation; the work happens in confirmCallBack under the matching callback id.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("baritemap_alteracct".equals(key)) {
            this.openForm();
        } else if ("baritemap_refresh".equals(key)) {
            // Rebuilds the tree first so the tree list and node caches are fresh, then replays a
            // click on the focused node through a synthetic event to rebuild the rows; with no
            // focus only the list is refreshed.
            this.refreshTree(this.getPageCache().get(modelCacheKey));
            TreeView orgTreeView = this.getControl(TREEVIEW_ORG);

            String selOrgId = orgTreeView.getTreeState().getFocusNodeId();
            //删除数据
            deleteTemplateByPageid();

            //初始化视图并刷新列表
            if (selOrgId != null && StringUtils.isNotEmpty(selOrgId)) {
                TreeNodeEvent tevt = new TreeNodeEvent(evt, null, selOrgId);
                this.treeNodeClick(tevt);
            } else {
                this.refreshBillList();
            }

        } else if (BTN_RESET.equals(key)) {
            BillList billList = this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Reset needs at least one selected row; the error is thrown before any confirmation
            // is shown.
            if (selectedRows.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。",
                        "MyTemplatePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            this.getView().showConfirm(ResManager.loadKDString("将清除选中组织的报表模板的个性化内容，覆盖为对应模板的最新内容，确定执行？", "MyTemplatePlugin_5", FI_BCM_FORMPLUGIN, new Object[0])
                    , MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_RESET, this));
        } else if (!BTN_HIDEHISTORY.equals(key) && !BTN_SHOWHISTORY.equals(key)) {
            if (BTN_UPDATE.equals(key)) {
                BillList billList = this.getControl(BILLLISTAP);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。",
                            "MyTemplatePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                }
                // Upgrades accept 1 to 10 selected rows; for example 11 selected rows raise an
                // error before any confirmation.
                if (selectedRows.size() > 10) {
                    throw new KDBizException(ResManager.loadKDString("请选10条以内执行的数据。",
                            "MyTemplatePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
                }
                this.getView().showConfirm(ResManager.loadKDString("将升级选中的个性化模板，确定执行？", "MyTemplatePlugin_15", FI_BCM_FORMPLUGIN, new Object[0])
                        , MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_UPDATE, this));
            }
        } else {
            // Clicking the hide button passes true, which shows the show button, hides the hide
            // button and caches isHideHistory; the show button does the reverse. The list is then
            // refreshed so the version filter takes effect.
            boolean isShowHistory = StringUtil.equals(BTN_HIDEHISTORY, key);
            showBtnhistory(isShowHistory, true);
            refreshBillList();
        }

    }

    /**
     * Handles the answers to the upgrade and reset confirmations; other callback ids go straight
     * to the base implementation. Each case acts only on a Yes result.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case BTN_UPDATE: {
                if (MessageBoxResult.Yes == e.getResult()) {
                    String modelNum = MemberReader.findModelNumberById(getModelId());
                    BillList billList = this.getControl(BILLLISTAP);
                    Object[] selectRows = billList.getSelectedRows().getPrimaryKeyValues();
                    Map<Object, DynamicObject> mytemplates = BusinessDataServiceHelper.loadFromCache(selectRows, "bcm_mytemplatelist");
                    if (mytemplates.size() == 0) {
                        return;
                    }
                    // Starting from the always-false 1 != 1 and OR-ing one template-and-org pair
                    // per selected row gives a filter that matches exactly those pairs.
                    QFBuilder qfBuilder = new QFBuilder("1", "!=", 1);
                    mytemplates.values().forEach(mytemplate -> {
                        Long orgId = LongUtil.toLong(mytemplate.get("entity.id"));
                        // List rows may carry shared member ids, so each org is mapped to its base
                        // member, cached per thread under the model number, matching the base-org
                        // key getMyTemplateDyos uses for org report templates.
                        qfBuilder.or(new QFilter("template", "=", LongUtil.toLong(mytemplate.get("template.id"))).and("org", "=", BcmThreadCache.get(modelNum, DimTypesEnum.ENTITY.getNumber(), orgId, () -> MemberReader.change2BaseMember(modelNum, orgId))));
                    });
                    // Only records whose isupdate holds the code returned for false take part.
                    qfBuilder.add(new QFilter("isupdate", "=", OrgRptTemplateUpdateEnum.getCode(false)));
                    // Every field of bcm_orgrpttemplate is loaded so the clone made below carries
                    // the full record.
                    Set<String> files = EntityMetadataCache.getDataEntityType("bcm_orgrpttemplate").getAllFields().keySet();
                    long modelId = getModelId();
                    DynamicObject[] mytemplate = BusinessDataServiceHelper.load("bcm_orgrpttemplate", String.join(",", files), qfBuilder.toArray());
                    // Records with no data are dropped, and the rest are grouped by template so
                    // each template's spreadsheets are parsed once for all its org copies.
                    Map<Long, List<DynamicObject>> template2mytemplate = Arrays.stream(mytemplate)
                            .filter(t->StringUtils.isNotEmpty(t.getString("data")))
                            .collect(Collectors.groupingBy(t -> t.getLong("template.id")));
                    CloneUtils cloneUtils = new CloneUtils(true, true);
                    for (Map.Entry<Long,List<DynamicObject>> entry : template2mytemplate.entrySet()) {
                        DynamicObject template = BusinessDataServiceHelper.loadSingle(entry.getKey(), "bcm_templateentity"
                                , "id,number,versionnumber,name,data,rptdata,issavebydim");
                        if (template == null) {
                            continue;
                        }
                        String templateNum = template.getString("number");
                        String templateName = template.getString("name");
                        BigDecimal versionNumber = (BigDecimal) template.get("versionnumber");
                        // Version label used only in the log; for example a versionnumber of 2
                        // gives V2.0.
                        String version = String.format("V%.1f", versionNumber.floatValue());
                        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(template.getString("data"));
                        SpreadManager rptSpreadManager = JsonSerializerUtil.toSpreadManager(template.getString("rptdata"));
                        // The template's design and report spreadsheets are both passed through
                        // repairCellIdForSm before they are compared with each org copy.
                        NewMyTemplateUtil.repairCellIdForSm(spreadManager);
                        NewMyTemplateUtil.repairCellIdForSm(rptSpreadManager);
                        for (DynamicObject mytem : entry.getValue()) {
                            // The clone becomes a fresh copy with empty data and spreadjson and
                            // the NO_UPDATE code, while the existing record keeps its data and is
                            // re-marked NEED_UPDATE; both are written in the same transaction
                            // below.
                            DynamicObject newMytemplate = (DynamicObject) cloneUtils.clone(mytem.getDataEntityType(), mytem);
                            newMytemplate.set("data", "");
                            newMytemplate.set("spreadjson", "");
                            newMytemplate.set("isupdate", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
                            mytem.set("isupdate", OrgRptTemplateUpdateEnum.NEED_UPDATE.getCode());
                            String orgNumber = mytem.getString("org.number");
                            String orgName = mytem.getString("org.name");

                            SpreadManager mytemSpredManager = JsonSerializerUtil.toSpreadManager(mytem.getString("data"));
                            // For templates not saved by dimension, when the first sheet of the
                            // org copy is not in sync-lock status, the locked-cell status is
                            // restored from the copy's compressed spreadjson before formulas and
                            // locks are extracted.
                            if (!template.getBoolean("issavebydim") && !AutoFloatUtil.isSyncLockStatus(mytemSpredManager.getBook().getSheet(0))) {
                                String spreadjson = mytem.getString("spreadjson");
                                if (org.apache.commons.lang3.StringUtils.isNotEmpty(spreadjson)) {
                                    JSONObject object = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(spreadjson));
                                    TemplateUtil.setTemplateLockedCellStatus(DataAndJsonTranslator.getDataTable(object, ""), mytemSpredManager);
                                }
                            }

                            // The result map carries the updated template record plus this org's
                            // cell formulas and locks; the delete filter scopes the old formulas
                            // and locks to this model, template and org number.
                            Map<String, Object> resultMap = NewMyTemplateUtil.getCellFormulasAndLocks(mytemSpredManager, orgNumber, modelId, template, spreadManager, rptSpreadManager);
                            QFilter delFilter = new QFilter("model", "=", modelId);
                            delFilter.and("template", "=", entry.getKey());
                            delFilter.and("orgnumber", "=", orgNumber);
                            DynamicObject originTem = (DynamicObject) resultMap.get("template");
                            DynamicObject[] myCellFormulas = (DynamicObject[]) resultMap.get("myCellFormulas");
                            DynamicObject[] myCellLocks = (DynamicObject[]) resultMap.get("myCellLocks");
                            // One transaction block per org copy. Formulas and locks are replaced
                            // only when the new arrays are non-empty, so an empty result leaves
                            // existing ones in place. On any exception the block is marked for
                            // rollback, a failure log is written and the thrown KDBizException
                            // stops the remaining copies.
                            try (TXHandle tx = TX.required()) {
                                try {
                                    BusinessDataWriter.update(originTem.getDataEntityType(), new DynamicObject[]{originTem});
                                    BusinessDataWriter.update(mytem.getDataEntityType(), new DynamicObject[]{mytem});
                                    BusinessDataWriter.save(newMytemplate.getDataEntityType(), new DynamicObject[]{newMytemplate});
                                    if (!ArrayUtils.isEmpty(myCellFormulas)) {
                                        BusinessDataWriter.delete("bcm_cellformula", delFilter.toArray());
                                        BusinessDataWriter.save(myCellFormulas[0].getDataEntityType(), myCellFormulas);
                                    }
                                    if (!ArrayUtils.isEmpty(myCellLocks)) {
                                        BusinessDataWriter.delete("bcm_mytemplate_celllock", delFilter.toArray());
                                        BusinessDataWriter.save(myCellLocks[0].getDataEntityType(), myCellLocks);
                                    }
                                    writeLog(getUpdate(), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,模板升级成功", "MyTemplatePlugin_12", FI_BCM_FORMPLUGIN, new Object[0]), orgName, orgNumber, templateNum, templateName, version));
                                } catch (Exception ex) {
                                    tx.markRollback();
                                    writeLog(getUpdate(), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,模板升级失败", "MyTemplatePlugin_13", FI_BCM_FORMPLUGIN, new Object[0]), orgName, orgNumber, templateNum, templateName, version));
                                    throw new KDBizException(ThrowableHelper.printError(ex));
                                }
                            }
                        }
                    }
                    // Cached template models are removed for every grouped template id before the
                    // list is refreshed.
                    if (template2mytemplate.size() > 0) {
                        TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, template2mytemplate.keySet().toArray());
                    }
                    refreshBillList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "MyTemplatePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
                }
                // break lets the base confirmCallBack run after an upgrade, unlike reset, which
                // returns.
                break;
            }
            // Reset runs inside a single transaction block, removing the org integration entities,
            // org report templates, cell formulas and cell locks that belong to each selected
            // template and org.
            case BTN_RESET: {
                if (MessageBoxResult.Yes == e.getResult()) {
                    String modelNum = MemberReader.findModelNumberById(getModelId());
                    try (TXHandle tx = TX.required()) {
                        try {
                            BillList billList = this.getControl(BILLLISTAP);
                            Object[] selectRows = billList.getSelectedRows().getPrimaryKeyValues();
                            Map<Object, DynamicObject> mytemplates = BusinessDataServiceHelper.loadFromCache(selectRows, "bcm_mytemplatelist");
                            // An empty load returns from inside the transaction block without
                            // deleting anything.
                            if (mytemplates.size() == 0) {
                                return;
                            }
                            QFBuilder qfBuilder = new QFBuilder("1", "!=", 1);
                            Set<Long> templateIds = new HashSet<>();
                            // The cell filter also starts always-false and gains one
                            // template-and-org-number pair per selected row, filled in the same
                            // pass as the template ids.
                            QFilter cellFilter = new QFilter("1", "!=", 1);
                            mytemplates.values().forEach(mytemplate -> {
                                Long orgId = LongUtil.toLong(mytemplate.get("entity.id"));
                                qfBuilder.or(new QFilter("template", "=",
                                        LongUtil.toLong(mytemplate.get("template.id")))
                                        .and("org", "=",
                                                BcmThreadCache.get(modelNum, DimTypesEnum.ENTITY.getNumber(), orgId, () -> MemberReader.change2BaseMember(modelNum, orgId))));
                                templateIds.add(mytemplate.getLong("template.id"));
                                cellFilter.or(new QFilter("template", "=", mytemplate.getLong("template.id"))
                                        .and("orgnumber", "=", mytemplate.getString("entity.number")));
                            });

                            // These deletes use base-member pairs, while the cell filter uses each
                            // list row's own entity number.
                            DeleteServiceHelper.delete("bcm_intergration_entity", qfBuilder.toArray());
                            DeleteServiceHelper.delete("bcm_orgrpttemplate", qfBuilder.toArray());

                            // Cell formulas and locks are deleted for each selected row's template
                            // and org number.
                            QFilter delFilter = new QFilter("model", "=", getModelId());
                            delFilter.and(cellFilter);
                            delFilter.and("template", "in", templateIds);
                            DeleteServiceHelper.delete("bcm_cellformula", new QFilter[]{delFilter});
                            DeleteServiceHelper.delete("bcm_mytemplate_celllock", new QFilter[]{delFilter});
                            refreshBillList();
                            this.getView().showSuccessNotification(ResManager.loadKDString("还原成功。", "MyTemplatePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
                            // Success is logged per selected row, after the list refresh.
                            mytemplates.values().forEach(mytemplate -> {
                                writeOperationLog(getOperationReduction(), mytemplate.getString(NUMBER),
                                        mytemplate.getString("name"), getOperationStstusSuccess());
                            });
                        } catch (Throwable throwable) {
                            // On any failure the selection is loaded again to log a failure per
                            // row, then the transaction is marked for rollback and the error
                            // rethrown.
                            BillList billList = this.getControl(BILLLISTAP);
                            Object[] selectRows = billList.getSelectedRows().getPrimaryKeyValues();
                            Map<Object, DynamicObject> mytemplates = BusinessDataServiceHelper.loadFromCache(selectRows, "bcm_mytemplatelist");
                            mytemplates.values().forEach(mytemplate -> {
                                writeOperationLog(getOperationReduction(), mytemplate.getString(NUMBER),
                                        mytemplate.getString("name"), getOperationStstusFail());
                            });
                            tx.markRollback();
                            throw throwable;
                        }
                    }
                }
                // Returning here skips the base confirmCallBack for reset.
                return;
            }
            default:
                break;
        }
        super.confirmCallBack(e);
    }

    /**
     * Routes the previous and next search buttons to SearchUtil, which works from the page cache
     * filled by the search box.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (SEARCH_BEFORE.equals(key) || SEARCH_NEXT.equals(key)) {
            String[] btns = new String[]{SEARCH_BEFORE, SEARCH_NEXT};
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, this.getControl(TREEVIEW_ORG),
                    btns, TREEVIEW_ORG);
        }
    }

    /**
     * Builds and saves the temporary rows for the node, plus its subordinates when the checkbox is
     * on. Nothing happens when no tree list is cached (getOrgCollection then returns null) or no
     * model is cached.
     */
    private void prepareData(String orgId) {
        String modelId = this.getPageCache().get(modelCacheKey);
        boolean ishaveChild = (boolean) this.getModel().getValue(ALLSUBORDINATE);
        Set<String> orgSet = getOrgCollection(orgId, ishaveChild);
        if (orgSet == null || StringUtils.isEmpty(modelId)) {
            return;
        }
        this.insertTemplate(modelId, orgSet);
    }

    /**
     * Collects the node and, when requested, every descendant from the model's member tree that
     * also appears in the cached tree list, then drops ids marked NOPERM. Example: node 10 with
     * children 11 and 12 where only 11 is in the tree list gives {10, 11} before the permission
     * check.
     */
    private Set<String> getOrgCollection(String orgId, boolean ishaveChild) {
        Set<String> orglist = new HashSet<String>();
        String tree = this.getPageCache().get(TemplateConstant.TREELIST);
        if (tree == null) {
            return null;
        }
        List<Map> treelist = SerializationUtils.fromJsonString(tree, List.class);
        Set<String> set = new HashSet<>();
        set.add(orgId);
        if (ishaveChild) {
            Set<String> all = new HashSet(16);
            for (Map<String, String> m : treelist) {
                all.add(m.get("id"));
            }
            for (IDNumberTreeNode child : MemberReader.findEntityMemberById(getCurModelNumber(), Long.parseLong(orgId)).getAllChildren()) {
                if (all.contains(child.getId().toString()))
                    set.add(child.getId().toString());
            }
        }

        // A missing permission map becomes an empty one, so isOrgMemberHavePerm finds no NOPERM
        // entry and keeps every id unless the root flag already allowed them.
        Map<String, Integer> permMap = new HashMap<>(16);
        if (Objects.nonNull(getPageCache().get("permMap")))
            permMap = SerializationUtils.fromJsonString(getPageCache().get("permMap"), Map.class);
        for (String oid : set) {
            if (isOrgMemberHavePerm(oid, permMap))
                orglist.add(oid);
        }
        return orglist;
    }


    /**
     * Removes every bcm_mytemplatelist row tagged with the current page id, including rows built
     * for previously selected orgs.
     */
    private void deleteTemplateByPageid() {
        String pageid = this.getView().getPageId();
        QFilter qf = new QFilter(PAGE_ID, "=", pageid);
        DeleteServiceHelper.delete("bcm_mytemplatelist",
                new QFilter[]{qf});
    }

    /**
     * 分批保存组织对应的模板记录
     *
     * @param modelId
     * @param orgId
     */
    private void insertTemplate(String modelId, Set<String> orgId) {
        // Saves the generated rows in batches of at most 1000; for example 2500 rows are saved as
        // 1000, 1000 and a final 500. An empty result saves nothing.
        Collection<DynamicObject> dyobList = getMyTemplatesForOrgs(modelId, orgId);

        if (!CollectionUtils.isEmpty(dyobList)) {
            if (dyobList.size() <= 1000) {
                SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_mytemplatelist"),
                        dyobList.toArray());
            } else {
                Set<DynamicObject> temp = Sets.newHashSetWithExpectedSize(1000);
                for (DynamicObject dyob : dyobList) {
                    temp.add(dyob);
                    if (temp.size() == 1000) {
                        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_mytemplatelist"),
                                temp.toArray());
                        temp.clear();
                    }
                }
                if (!CollectionUtils.isEmpty(temp))
                    SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_mytemplatelist"),
                            temp.toArray());
            }
        }
    }

    /**
     * 更新树，传入树待显示的模式
     *
     * @param modelId
     */
    public void refreshTree(String modelId) {

        // Rebuilds the tree for the model with the cached show mode; when no tree can be built the
        // control is only emptied, and the cached selected node keeps its earlier value.
        String showType = this.getPageCache().get(CACHE_SHOWORGTYPE);
        //更新树
        TreeNode treeNode = this.getTreeNodeByModelId(modelId, showType);
        if (treeNode != null)
            this.initTree(treeNode);
        else
            clearTree();
    }


    /**
     * 整理组织编码与ID的映射，返回基类组织ID
     *
     * @param currentOrgs 组织的ID集合
     * @param modelId     模型ID
     */

    private Set<Long> doPrepareDataForOrg(Set<Long> currentOrgs, String modelId, Map<String, Set<Long>> numberToIdsMap, Map<String, Long> noShareOrgMap, Map<Object, DynamicObject> orgMap, Table<String, String, IDataEntityProperty> form2key2DTProps) {
        // Fills two maps shared by the later steps: numberToIdsMap lists every loaded member id
        // under its number, and noShareOrgMap maps each base member's number to its id. The
        // returned set holds each base id once; ids not found in the model are skipped. Example:
        // ids 11 and 21 both numbered E01, with base node E01 id 11, give E01→{11,21} and the base
        // set {11}.
        orgMap.forEach((k, o) -> {
            String orgNum = o.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_entitymembertree", NUMBER, o));
            long orgId = o.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_entitymembertree", "id", o));
            if (Objects.isNull(numberToIdsMap.get(orgNum)))
                numberToIdsMap.put(orgNum, Sets.newHashSet(orgId));
            else
                numberToIdsMap.get(orgNum).add(orgId);
        });

        Set<Long> orgIdSet = new HashSet<>(currentOrgs.size()); //获取基类组织ID
        String modelNum = MemberReader.findModelNumberById(modelId);
        currentOrgs.forEach(e -> {
            IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelNum, e);
            if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                IDNumberTreeNode baseTreeNode = treeNode.getBaseTreeNode();  //获取基类节点
                String orgNum = baseTreeNode.getNumber();
                long orgId = baseTreeNode.getId();
                // The first id seen for a base number is kept, so a base shared by several
                // selected members is queried once.
                if (Objects.isNull(noShareOrgMap.get(orgNum))) {
                    noShareOrgMap.put(orgNum, orgId);
                    orgIdSet.add(orgId);
                }
            }
        });
        return orgIdSet;

    }
    /**
     * Looks up template distributions for the base ids, then for each loaded member finds its base
     * id through its number and records the distributed template ids under that number. Returns
     * the union of all template ids, empty when nothing is distributed; the property table is
     * cleared before returning.
     */
    private Set<Long> getTemplatesByOrgs(String modelId, Map<Object, DynamicObject> orgMap, Set<Long> orgIdSet, Map<String, Set<Long>> templateIdMap , Map<String, Long> noShareOrgMap, Table<String, String, IDataEntityProperty> form2key2DTProps){
        Map<Long, Set<Long>> templateIdsMap = TemplateDistributionOrgUtil.getOrgDisTemplateMap(modelId, orgIdSet);
        Set<Long> allTemplateId = new HashSet<>(16);
        if (templateIdsMap.isEmpty()) {
            return allTemplateId;
        }
        for (Map.Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
            DynamicObject o = entry.getValue();
            String orgNumber = o.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_entitymembertree", NUMBER, o));
            Long orgBaseId = noShareOrgMap.get(orgNumber);
            if (Objects.nonNull(orgBaseId)){
                Set<Long> templateIds = templateIdsMap.get(orgBaseId);
                if (templateIds != null && !templateIds.isEmpty()) {
                    allTemplateId.addAll(templateIds);
                    if (templateIdMap.containsKey(orgNumber)) {
                        templateIdMap.get(orgNumber).addAll(templateIds);
                    } else {
                        templateIdMap.put(orgNumber, Sets.newHashSet(templateIds));
                    }
                }
            }
        }
        form2key2DTProps.clear();
        return allTemplateId;
    }

    /**
     * Loads the template records, returning null when none are found, and indexes all of this
     * model's NO_UPDATE org report templates under the key templateId-orgId, such as 500-11, which
     * getMyTemplateDyos rebuilds from a template id and a base org id.
     */
    private Map<Object, DynamicObject> doPrepareData(Set<Long> allTemplateId, Map<String, DynamicObject> orgTemplateMap, Table<String, String, IDataEntityProperty> form2key2DTProps) {
        Map<Object, DynamicObject> templateObjs = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                "id,number,name,templatecatalog,versionnumber,effectivedate,expiringdate,usage,status",
                new QFilter("id", "in", allTemplateId).toArray());
        if (templateObjs.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("model", "=", getModelId()).and("isupdate", "=", OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
        DynamicObjectCollection objects = QueryServiceHelper.query("bcm_orgrpttemplate",
                "template,org,creator,createtime,modifier,modifytime", filter.toArray());
        for (DynamicObject orgTemplate : objects) {
            orgTemplateMap.put(orgTemplate.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "template", orgTemplate)) + "-"
                    + orgTemplate.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "org", orgTemplate)), orgTemplate);
        }
        return templateObjs;

    }

    /**
     * Creates one unsaved bcm_mytemplatelist row for each member id under an org number and each
     * template distributed to that number, copying display fields from the template record.
     * Template ids with no loaded record are skipped. Example: number E01 with members 11 and 21
     * and templates 500 and 501 yields four rows.
     */
    private Set<DynamicObject> getMyTemplateDyos(Map<String, Set<Long>> templateIdMap, Map<String, Long> noShareOrgMap , Map<String, Set<Long>> numberToIdsMap, Map<Object, DynamicObject> templateObjs , Map<String, DynamicObject> orgTemplateMap ,Table<String, String, IDataEntityProperty> form2key2DTProps){
        Set<DynamicObject> dynamicObjectSet = new HashSet<>(16);
        templateIdMap.forEach((orgNumber, tempIds) -> {

            Long orgbaseid = noShareOrgMap.get(orgNumber);
            numberToIdsMap.get(orgNumber).forEach(k -> {
                for (Long templateId : tempIds) {
                    DynamicObject myTemplateObj = BusinessDataServiceHelper.newDynamicObject("bcm_mytemplatelist");
                    myTemplateObj.set("entity", k);
                    myTemplateObj.set("template", templateId);
                    myTemplateObj.set(PAGE_ID, this.getView().getPageId());
                    DynamicObject templateObj = templateObjs.get(templateId);
                    if (templateObj == null) {
                        continue;
                    }
                    String number = templateObj.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", NUMBER, templateObj));
                    myTemplateObj.set(NUMBER, number);
                    myTemplateObj.set("name", templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "name", templateObj)));
                    myTemplateObj.set("templatecatalog", templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "templatecatalog", templateObj)));
                    myTemplateObj.set(VERSION_NUMBER, templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", VERSION_NUMBER, templateObj)));
                    myTemplateObj.set("effectivedate", templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "effectivedate", templateObj)));
                    myTemplateObj.set("expiringdate", templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "expiringdate", templateObj)));
                    myTemplateObj.set("recordcreatetime", new Date());
                    myTemplateObj.set("usage", templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "usage", templateObj)));
                    myTemplateObj.set("status", templateObj.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "status", templateObj)));
                    // isorgrpt starts at 0 and becomes 1 when a matching org report template
                    // exists; its creator and create time then fall back to the modifier and
                    // modify time when empty.
                    myTemplateObj.set("isorgrpt", 0);
                    // All members sharing a number look up the same base-org record, so they show
                    // the same org template state.
                    String key = templateId + "-" + orgbaseid;
                    DynamicObject orgTemplate = orgTemplateMap.get(key);
                    if (orgTemplate != null) {
                        Object creator = orgTemplate.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "creator", orgTemplate));
                        Object modifier = orgTemplate.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "modifier", orgTemplate));
                        Object createtime = orgTemplate.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "createtime", orgTemplate));
                        Object modifytime = orgTemplate.get(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "modifytime", orgTemplate));
                        myTemplateObj.set("creator", creator != null ? creator : modifier);
                        myTemplateObj.set("createtime", createtime != null ? createtime : modifytime);
                        myTemplateObj.set("modifier", modifier);
                        myTemplateObj.set("modifytime", modifytime);
                        myTemplateObj.set("isorgrpt", 1);
                    }
                    dynamicObjectSet.add(myTemplateObj);
                }
            });

        });
        form2key2DTProps.clear();
        return dynamicObjectSet;
    }

    /**
     * 生成多个组织对应的我的模板记录
     *
     * @param modelId 模型ID
     * @param orgIds  组织ID集合
     */
    private Collection<DynamicObject> getMyTemplatesForOrgs(String modelId, Set<String> orgIds) {
        // Runs the row-building pipeline: load members, map them to base members, find distributed
        // templates, load template and org-template records, then build rows. Each step that finds
        // nothing makes this return an empty set. One property table is handed to every step for
        // its getDTProperty lookups.
        Map<String, Set<Long>> templateIdMap = new HashMap<>(16);
        Set<Long> currentOrgs = orgIds.stream().map(o -> LongUtil.toLong(o)).collect(Collectors.toSet());
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();

        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
                "id,number", new QFilter[]{new QFilter("id", "in", currentOrgs)});
        if (orgMap.isEmpty()) {
           return new HashSet<>(16);
        }
        Map<String, Set<Long>> numberToIdsMap = new HashMap<>(currentOrgs.size()); //用于存放基类No形成多个共享ID的映射
        Map<String, Long> noShareOrgMap = new HashMap<>(currentOrgs.size());//用于存放基类No用于得出模板
        Set<Long> orgIdSet = doPrepareDataForOrg(currentOrgs, modelId, numberToIdsMap, noShareOrgMap, orgMap, form2key2DTProps);
        Set<Long> allTemplateId = getTemplatesByOrgs(modelId, orgMap, orgIdSet, templateIdMap, noShareOrgMap, form2key2DTProps);
        if (allTemplateId.isEmpty()) {
            return new HashSet<>(16);
        }
        Map<String, DynamicObject> orgTemplateMap = Maps.newHashMapWithExpectedSize(16);
        Map<Object, DynamicObject> templateObjs = doPrepareData(allTemplateId, orgTemplateMap, form2key2DTProps);
        if (Objects.isNull(templateObjs)) {
           return new HashSet<>(16);
        }
        return getMyTemplateDyos(templateIdMap, noShareOrgMap,numberToIdsMap, templateObjs,orgTemplateMap, form2key2DTProps);

    }

    /**
     * 刷新billlist
     */
    private void refreshBillList() {
        // Clears the selection before refreshing, and sorts rows by template sequence, then
        // number.
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.clearSelection();
        billList.setOrderBy("template.sequence asc,number asc"); //设置明细列表排序字段
        billList.refresh();
    }

    /**
     * Turns the page filter into an explicit id list. Rows passing the template permission filter
     * are read; with history hidden only the newest version per template number and org remains.
     * When needupdate or finish is checked, only rows whose org report template has non-empty data
     * in the matching isupdate state survive. No rows yields 1 = 0, which matches nothing.
     */
    protected QFilter getMyTemplateIdsQFilter(QFilter qFilter1) {
        TemplatePermCrossUtil.dealTemplatePermClassFilter(getModelId(), qFilter1, true);
        DynamicObjectCollection values = QueryServiceHelper.query(
                "bcm_mytemplatelist", "id,entity,entity.number,number, versionnumber,template", qFilter1.toArray());
        if (org.apache.commons.collections.CollectionUtils.isEmpty(values)) {
            return new QFilter("1", "=", 0);
        }
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        Set<Long> ids = new HashSet<>(values.size());
        // 如果【隐藏历史版本】=true ,表格中不显示报表模板的历史版本，只显示报表模板所有子项最新版本视图
        if (getPageCache().get("isHideHistory") != null) {
            filterVersionMyTemplateTree(values);
        }
        Set<Long> templateIds = new HashSet<>(values.size());
        Set<String> orgIds = new HashSet<>(values.size());
        Map<String, Long> templateAndEntity2MyTemplate = new HashMap<>(values.size());
        for (DynamicObject mytemplate : values) {
            long templateId = mytemplate.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "template", mytemplate));
            String orgNum = mytemplate.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "entity.number", mytemplate));
            long id = mytemplate.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "id", mytemplate));
            // Key format templateId|orgNumber, for example 500|E01, matched below against the
            // template and org.number of the org report templates.
            templateAndEntity2MyTemplate.put(String.join("|", String.valueOf(templateId), orgNum), id);
            templateIds.add(templateId);
            orgIds.add(orgNum);
            ids.add(id);
        }

        if (org.apache.commons.collections.CollectionUtils.isEmpty(ids)) {
            return new QFilter("1", "=", 0);
        }
        boolean needUpdate = (boolean) this.getModel().getValue(NEEDUPDATE);
        boolean isFinish = (boolean) this.getModel().getValue(FINISH);
        if (needUpdate || isFinish) {
            QFilter qFilter = new QFilter(MODEL, "=", getModelId());
            // needupdate alone, or both boxes, queries the code for false; finish alone queries
            // the code for true.
            qFilter.and("isupdate", "=", OrgRptTemplateUpdateEnum.getCode(!needUpdate));
            qFilter.and("template", "in", templateIds);
            qFilter.and("org.number", "in", orgIds);
            DynamicObjectCollection myTemplates = QueryServiceHelper.query("bcm_orgrpttemplate",
                    "data,template,org.number", qFilter.toArray());
            Set<Long> myTemplateIds = new HashSet<>(16);
            for (DynamicObject t : myTemplates) {
                if (StringUtils.isNotEmpty(t.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "data", t)))) {
                    String key = String.join("|", String.valueOf(t.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "template", t))), t.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_orgrpttemplate", "org.number", t)));
                    Long myTemplateId = templateAndEntity2MyTemplate.get(key);
                    if (Objects.nonNull(myTemplateId)) {
                        myTemplateIds.add(myTemplateId);
                    }
                }
            }
            // The matched rows replace the full id set.
            ids = myTemplateIds;
        }
        form2key2DTProps.clear();
        return new QFilter("id", "in", ids);
    }

    /**
     * Removes from the given collection every row that is not the highest versionnumber within its
     * number-and-entity group. Example: rows for T01 on entity 11 with versions 1.0 and 2.0 keep
     * only the 2.0 row; a group of one keeps its row. List.sort is stable, so among equal top
     * versions the earlier row is kept.
     */
    public static void filterVersionMyTemplateTree(Collection<DynamicObject> templateColls) {
        final Set<Long> passes = new HashSet<Long>();
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        Map<String, List<DynamicObject>> templateGroups = templateColls.stream()
                .collect(Collectors.groupingBy(e -> e.getString(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", NUMBER, e)) +
                                "_" + e.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "entity", e))));
        templateGroups.forEach((number, tmpList) -> {
            if (tmpList.size() == 1) {
                passes.add(tmpList.get(0).getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "id", tmpList.get(0))));
            } else {
                tmpList.sort(new Comparator<DynamicObject>() {

                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return -1 * o1.getBigDecimal(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", VERSION_NUMBER, o1))
                                .compareTo(o2.getBigDecimal(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", VERSION_NUMBER, o2)));
                    }
                });
                passes.add(tmpList.get(0).getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "id", tmpList.get(0))));
            }
        });
        templateColls.removeIf(t -> {
            if (passes.contains(t.getLong(kd.fi.bcm.business.util.TemplateUtil.getDTProperty(form2key2DTProps, "bcm_mytemplatelist", "id", t)))) {
                return false;
            } else {
                return true;
            }
        });
        form2key2DTProps.clear();
    }

    /**
     * 树的初始化
     */
    private void initTree(TreeNode root) {
        // Shows the tree with the root expanded but hidden, and focuses the user's remembered
        // entity. If that entity is missing or is the root, the first child, or the root when it
        // has no children, is chosen and saved as the new remembered entity.
        TreeView tree = this.clearTree();
        if (tree == null)
            return;
        root.setIsOpened(true);
        tree.addNode(root);
        tree.setRootVisible(false);

        //初始化时定位到记录中的节点
        String selectId = (String) UserSelectServiceHelper.getEntity(Long.valueOf(this.getUserId()), Long.valueOf(this.getModelId()));
        TreeNode selectNode = this.getSelectNode(root, selectId);
        if (selectNode == null || selectNode.getId().equals(root.getId())) {
            selectNode = (root.getChildren() != null && !root.getChildren().isEmpty()) ? root.getChildren().get(0) : root;
            UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), selectNode.getId());
        }
        // When only the root is available nothing is cached or focused, and the cached selected
        // node keeps whatever value it had before.
        if (root.getId().equals(selectNode.getId())) {
            return;
        } else {
            this.getPageCache().put(CACHE_SELECTNODE, selectNode.getId());
            //记录当前打开的树
            Set<String> selectnodes = new HashSet<String>();
            if (this.getPageCache().get(SELECTORGS) != null) {
                selectnodes = (Set<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS));
            }
            selectnodes.add(selectNode.getId());
            this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));

            tree.focusNode(selectNode);
            expandAllSelected(root, tree);
            // Stored under the same key as the tree control, which deletePageCache removes.
            this.getPageCache().put("treeview_org", SerializationUtils.toJsonString(root));
        }
    }

    /**
     * For every remembered node still present in the new tree, walks up its parent chain and
     * expands each ancestor below the root so the node becomes visible.
     */
    private void expandAllSelected(TreeNode root, TreeView tree) {
        // 打开上次的树
        if (this.getPageCache().get(SELECTORGS) != null) {
            Set<String> orgs = (Set<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS));
            for (String selectid : orgs) {
                TreeNode selectNode = this.getSelectNode(root, selectid);
                if (selectNode != null) {
                    String parentid = selectNode.getParentid();
                    while (parentid != null && !parentid.equals(root.getId()) && !StringUtil.isEmptyString(parentid)) {
                        tree.expand(parentid);
                        if (selectNode != null && (parentid = selectNode.getParentid()) != null) {
                            selectNode = getSelectNode(root, parentid);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取要定位的节点
     *
     * @param root
     * @param selectId
     * @return
     */
    private TreeNode getSelectNode(TreeNode root, String selectId) {
        // Depth-first search returning the first node with the id; null for an empty id or when no
        // node matches.
        if (!StringUtils.isEmpty(selectId)) {
            if (selectId.equals(root.getId())) {
                return root;
            } else {
                List<TreeNode> children = root.getChildren();
                if (children != null && !children.isEmpty()) {
                    for (TreeNode child : children) {
                        TreeNode selectNode = getSelectNode(child, selectId);
                        if (selectNode != null)
                            return selectNode;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 生成Treenode
     *
     * @param modelId
     * @return
     */
    private TreeNode getTreeNodeByModelId(String modelId, String showType) {
        // Caches the tree list as JSON under TREELIST before building the tree, and
        // getOrgCollection later reads that cache. An empty model id returns null and caches
        // nothing.
        if (StringUtils.isNotEmpty(modelId)) {
            List<Map<String, String>> rootNodeList =
                    this.getTreeList(modelId);
            //组织列表存入pageCache

            this.getPageCache().put(TemplateConstant.TREELIST, SerializationUtils.toJsonString(rootNodeList));
            if (rootNodeList != null)
                return ReportListUtil.getTree(rootNodeList, showType, false);
        }
        return null;
    }

    /**
     * 初始化树之前清空所有的控件
     * @param
     * @return
     */
    private TreeView clearTree() {
        // Returns the control even after emptying it, so initTree can add nodes to it; null only
        // when the control is absent.
        TreeView tree = this.getControl(TREEVIEW_ORG);
        if (tree != null) {
            tree.deleteAllNodes();
        }
        return tree;
    }

    /**
     * 获取切割好的组织，已去除没有权限的组织
     *
     * @param modelid
     * @return
     */
    private List<Map<String, String>> getTreeList(String modelid) {
        //读取组织
        DynamicObjectCollection doc = this.getOrgDynamicObjectCollection(modelid);
        //去掉没有权限的组织
        this.delOrgMenberPerm(doc, modelid);

        // The org collection from the base plugin goes through delOrgMenberPerm before
        // ReportListUtil converts it into node maps.
        List<Map<String, String>> zNodes = ReportListUtil.getTreeList(doc);

        return zNodes;
    }

    /**
     * Opens the template of each selected row for that row's org, loading the full template record
     * by id. With no selection only a tip is shown.
     */
    private void openForm() {
        BillList list = this.getControl(BILLLISTAP);
        ListSelectedRowCollection rows = list.getSelectedRows();
        Object[] pks = rows.getPrimaryKeyValues();
        if (pks.length > 0) {
            for (Object obt : pks) {
                DynamicObject dyna = list.getModel().loadReferenceData(list.getEntityType(), obt);
                long templateid = dyna.getLong("template.id");
                long orgid = dyna.getLong("entity.id");
                String orgname = dyna.getString("entity.name");
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(templateid, "bcm_templateentity");
                handleOpenProcess(dy, orgid, orgname);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择报表模板记录。", "MyTemplatePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Opens the selected rows itself and cancels the default hyperlink handling, then writes a
     * view entry to the operation log for each selected row.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        openForm();
        args.setCancel(true);
        BillList list = this.getControl(BILLLISTAP);
        ListSelectedRowCollection rows = list.getSelectedRows();
        Object[] pks = rows.getPrimaryKeyValues();
        if (pks.length > 0) {
            for (Object obt : pks) {
                DynamicObject dy = list.getModel().loadReferenceData(list.getEntityType(), obt);
                writeOperationLog(getOperationView(), dy.getString(NUMBER), dy.getString("name"), getOperationStstusSuccess());
            }
        }
    }

    /**
     * A double-click opens the selection and cancels the default row opening.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        this.openForm();
        evt.setCancel(true);
    }

    /**
     * Only templates flagged isfintemplate open; others show a tip.
     */
    private void handleOpenProcess(DynamicObject dyna, long orgid, String orgname) {
        TemplateModel template = constructTemplateModel(dyna);
        boolean isnofi = dyna.getBoolean("isfintemplate");
        if (!isnofi) {
            this.getView().showTipNotification(ResManager.loadKDString("非财务模板不允许编辑。", "MyTemplatePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
        } else {
            openTemplateProcessPage(template, orgid, orgname);
        }
    }

    /**
     * 构建一个TemplateModel
     *
     * @param dyna
     * @return
     */
    private TemplateModel constructTemplateModel(DynamicObject dyna) {
        // The model built here is serialized into the editing form's parameters by
        // openTemplateProcessPage.
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    /**
     * 打开编辑过程
     *
     * @param template 编辑的模板
     */
    private void openTemplateProcessPage(TemplateModel template, long orgid, String orgname) {
        // The child page id joins the list page id, template id and org id; for example page P,
        // template 500 and org 11 give P50011, so opening the same pair again activates the
        // existing tab.
        IFormView mainPageView = this.getView().getMainView();
        String pageId = this.getView().getPageId() + template.getId() + orgid;
        IFormView parentView = this.getView().getParentView();

        // 判断当前模板是否已经打开，如果打开则切换过去
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            // Templates for which isOldTemplate is true only get a tip and are not opened.
            boolean isNewPage = !template.isOldTemplate();
            if (!isNewPage) {
                // 老替换模板弹出提示
                SaveTemplateUtil.showOldTemplateTips(getModelId(), this.getView());
                return;
            } else {
                // The editing form receives the model, list page id, org, serialized template,
                // rank and flags as custom parameters, opens in a new main tab, and calls back
                // processClosedCallBack when closed.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_mytemplatemulview");
                formShowParameter.setPageId(pageId);
                formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get(modelCacheKey));
                formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
                formShowParameter.setCustomParam("orgid", orgid);
                formShowParameter.setCaption(orgname + "-" + template.getName());
                formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                formShowParameter.setCustomParam("List_entry", Boolean.TRUE);
                //增加一个rank类型
                formShowParameter.setCustomParam("rank", this.getPageCache().get("rank"));
                formShowParameter.setCustomParam("isOnlyAcct", "true");

                CloseCallBack closeCallBack = new CloseCallBack(this, "processClosedCallBack");
                formShowParameter.setCloseCallBack(closeCallBack);
                // Without a main view the form opens from this view; otherwise it opens through
                // the parent view, followed by sendFormAction on that view.
                if (mainPageView == null) {
                    this.getView().showForm(formShowParameter);
                } else {
                    formShowParameter.setParentPageId(parentView.getPageId());
                    formShowParameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(formShowParameter);
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }


    /**
     * Reacts to field edits. Model and scheme changes clear page state and rebuild the tree, rows
     * and list; the two upgrade checkboxes disable each other; the subordinate flag rebuilds rows;
     * show mode only rebuilds the tree.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case MODEL: {
                // Each model change clears the include-subordinates flag first.
                this.getModel().setValue(ALLSUBORDINATE, false);
                //切换模型后，从用户选择记录中读取数据进行对应操作

                String modelId = UserSelectUtil.getF7SelectId(getView(), MODEL);
               // An empty F7 choice restores the cached model; choosing the current model again
               // returns early, which also skips the visibility update at the end.
               if (modelId == null) {
                    this.getModel().setValue(MODEL, this.getPageCache().get(modelCacheKey));
                } else {
                    if (modelId.equals(this.getPageCache().get(modelCacheKey)))
                        return;
                    UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                    //更新树
                    this.getPageCache().put(modelCacheKey, modelId);
                    // Show mode resets to "4" in both the field and its cache, and deletePageCache
                    // removes the old model's rows, selection and tree caches before the new tree
                    // is built.
                    this.getModel().setValue(CTL_SHOWORGTYPE, "4");
                    this.getPageCache().put(CACHE_SHOWORGTYPE, "4");
                    this.deletePageCache();
                    initCslschemeValue(modelId, true);
                    this.refreshTree(modelId);
                    if (this.getPageCache().get(CACHE_SELECTNODE) != null) {
                        prepareData(this.getPageCache().get(CACHE_SELECTNODE));
                    }
                    this.refreshBillList();
                }
                this.getView().setVisible(ConfigServiceHelper.getBoolParam(getCurModelNumber(), "isSupportNewMytemplate"),NEEDUPDATE, FINISH);
                break;
            }
            case "cslscheme": {
                //利率方案发生改变时树信息更新
                ChangeData changeData = e.getChangeSet()[0];
                this.saveUserChangedCslscheme((DynamicObject) changeData.getNewValue());
                String modelId = UserSelectUtil.getF7SelectId(getView(), MODEL);
                this.deletePageCache();
                //更新树，传入树待显示的模式
                this.refreshTree(modelId);
                if (this.getPageCache().get(CACHE_SELECTNODE) != null) {
                    prepareData(this.getPageCache().get(CACHE_SELECTNODE));
                }
                this.refreshBillList();
                break;
            }
            case NEEDUPDATE: {
                boolean needUpdate = (boolean) this.getModel().getValue(NEEDUPDATE);
                boolean isFinish = (boolean) this.getModel().getValue(FINISH);
                // Unless both boxes are checked, finish is enabled exactly when needupdate is
                // unchecked; checking needupdate disables finish and unchecking it re-enables
                // finish.
                if (!needUpdate || !isFinish) {
                    this.getView().setEnable(!needUpdate, FINISH);
                }
                Object value = this.getModel().getValue(MODEL);
                if (value != null) {
                    // The upgrade button's visibility follows needupdate, using the selected
                    // model's own number.
                    showUpdate(MemberReader.findModelNumberById(((DynamicObject) value).getLong("id")));
                }
                refreshBillList();
                break;
            }
            case FINISH: {
                boolean needUpdate = (boolean) this.getModel().getValue(NEEDUPDATE);
                boolean isFinish = (boolean) this.getModel().getValue(FINISH);
                // 未同时勾选需要升级和已完成时，勾选已完成则需要升级不可用
                if (!needUpdate || !isFinish) {
                    this.getView().setEnable(!isFinish, NEEDUPDATE);
                }
                // Refreshing re-runs setFilter, which reads both checkboxes.
                refreshBillList();
                break;
            }
            case ALLSUBORDINATE: {
                TreeView treeview = this.getControl(TREEVIEW_ORG);
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "MyTemplatePlugin_9", FI_BCM_FORMPLUGIN, new Object[0])));
                // The old rows for this page go first, since prepareData only adds rows.
                deleteTemplateByPageid();
                // A null focus falls back to the cached node; with neither, no rows are built.
                String selOrgId = treeview.getTreeState().getFocusNodeId();
                selOrgId = selOrgId == null ? this.getPageCache().get(CACHE_SELECTNODE) : selOrgId;
                if (StringUtils.isNotEmpty(selOrgId)) {
                    this.prepareData(selOrgId);
                }
                this.refreshBillList();
                this.getView().hideLoading();
                break;
            }
            case CTL_SHOWORGTYPE: {
                String showType = (String) this.getModel().getValue(CTL_SHOWORGTYPE);
                this.getPageCache().put(CACHE_SHOWORGTYPE, showType);
                // Only the tree is rebuilt; rows and the list stay as they are.
                this.refreshTree(this.getPageCache().get(modelCacheKey));
                break;
            }
            default:
                break;
        }

    }

    /**
     * 清除页面缓存及临时模板记录
     */
    private void deletePageCache() {
        // Clears the temporary rows and every cache key tied to the tree selection and search, so
        // the next initTree starts from the user's remembered entity with no earlier nodes to
        // expand.
        deleteTemplateByPageid();
        this.getPageCache().remove(CACHE_SELECTNODE);
        this.getPageCache().remove(SELECTORGS);
        this.getPageCache().remove(TREEVIEW_ORG);
        this.getPageCache().remove("resultlist");
        this.getPageCache().remove("focus");
    }


    /**
     * 关闭页面时删除临时模板记录
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Temporary rows are deleted on close so they do not outlive the page.
        super.beforeClosed(e);
        deleteTemplateByPageid();
    }

    /**
     * 判断成员是否有权限
     *
     * @param memId   成员
     * @param permMap Key-成员，Val-权限
     * @return
     */
    private boolean isOrgMemberHavePerm(String memId, Map<String, Integer> permMap) {
        // An isroot flag of true in the page cache allows every member. Otherwise an empty id is
        // denied, and an id is denied only when its map value equals NOPERM; ids missing from the
        // map are allowed. A null map is read from the page cache.
        if (Boolean.parseBoolean(this.getPageCache().get("isroot")))
            //ROOT节点权限，则返回true;
            return true;
        if (StringUtils.isEmpty(memId))
            return false;
        if (Objects.isNull(permMap)) {
            permMap = SerializationUtils.fromJsonString(this.getPageCache().get("permMap"), Map.class);
        }
        if (permMap.get(memId) != null && permMap.get(memId) == PermEnum.NOPERM.getValue()) {
            return false;
        }
        return true;
    }

    /**
     * 显示历史版本
     *
     * @param isShowHistory 是否显示历史版本
     */
    private void showBtnhistory(Boolean isShowHistory, boolean isClick) {
        // The parameter picks the visible button: true shows the show-history button and caches
        // isHideHistory, which makes getMyTemplateIdsQFilter keep only the newest versions. Only
        // clicks are logged, with the hide item for true and the show item for false.
        this.getView().setVisible(isShowHistory, BTN_SHOWHISTORY);
        this.getView().setVisible(!isShowHistory, BTN_HIDEHISTORY);
        if (isShowHistory) {
            // 按钮隐藏了 说明需要隐藏历史版本，存入缓存
            this.getPageCache().put("isHideHistory", "true");
        } else {
            this.getPageCache().remove("isHideHistory");
        }
        //除了初始化，是点击触发hide showhistory都记录日志
        if (isClick) {
            String opName = isShowHistory ? OpItemEnum.HIDEHISTORY.getName() : OpItemEnum.SHOWHISTORY.getName();
            this.writeLog(opName, opName + ResultStatusEnum.SUCCESS.getName());
        }
    }
}
