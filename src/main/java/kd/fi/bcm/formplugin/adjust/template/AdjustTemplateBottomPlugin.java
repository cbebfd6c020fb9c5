/*
 * Shows adjustment templates as spreadsheet report tabs in a bottom pane: it embeds a template
 * tree page, and each tree click (or a template picked in the query-link dialog) loads the
 * template and opens it as a report tab. After a tab loads, the sheet is locked except for F7
 * cells in floating areas. Manual edits are recorded in the page cache per tab and replayed with a
 * highlight whenever that tab reloads. Detail cells are turned into maps of dimension number to
 * member number; a cell selection sends one such map to another page through a CommandParam. The
 * page-cache keys for the selected tab, the cell edits and the update entries tie these steps
 * together.
 */
package kd.fi.bcm.formplugin.adjust.template;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByTemplateStyleView;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 * Acts as both main page and sub page for page messaging. It listens to node clicks from the
 * embedded template tree and to tab selection on the report tab control.
 */
public class AdjustTemplateBottomPlugin extends AbstractMultiReportPlugin implements MainPage, SubPage, TreeNodeClickListener, TabSelectListener {

    /**
     * Control key of the template tree. The listener registered in afterCreateNewData uses it, and
     * treeNodeClick compares against it so that it only handles that tree.
     */
    private static final String treeview_template = "treeview_template";
    private final static String selectorgs = "selectorgs";
    private static final String REPORT_TAB = "reporttab";
    /**
     * Page-cache key holding the key of the active report tab. It prefixes entry keys and selects
     * the per-tab map in the cell edit cache.
     */
    private static final String tabkey_selected = "tabkey_selected";
    /**
     * Name of the custom event that asks to close a tab, and of the client command that removes
     * the tab afterwards.
     */
    private static final String CMDNAMEKEY = "closeTab";
    /**
     * Created in initialize; stores the tab manager and the per-tab models in the page cache.
     */
    private ReportCacheService cacheService;
    /**
     * Loaded lazily by getCurrentTabModel; cacheCurrentTabModel does nothing while it is still
     * null.
     */
    private ReportTabModel currTabModel;
    /**
     * Action id handled in closedCallBack: the dialog's return data is treated as a template id.
     */
    private static final String querylinktmpl = "querylinktmpl";

    private static final String[] tag = { "", "A", "T", "S" };
    private static final String[] needHide = { "copy", "cut", "pasteOptions", "clearContents", "filter", "sort", "pasteAll", "pasteFormula", "pasteValues",
            "pasteFormatting", "pasteValuesFormatting", "pasteFormulaFormatting", "insertComment" };
    /**
     * Page-cache key for a serialized map of tab key to a map of "row;col" to the value entered in
     * that cell.
     */
    private static final String cellTabCache = "cellTabCache";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A mock creation only builds data, so none of the page setup below runs.
        if (isMockCreateNewData()) {
            return;
        }
        lockToolbar();
        // The tab control stays visible unless the parameter is exactly Boolean.FALSE; a missing
        // parameter keeps it visible.
        Object isReportTabVisible = getFormCustomParam("isReportTabVisible");
        getView().setVisible(!Boolean.FALSE.equals(isReportTabVisible), REPORT_TAB);

        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        // 在容器中插入树页面表单
        FormShowParameter fs = new FormShowParameter();
        fs.getOpenStyle().setShowType(ShowType.InContainer);
        // treeview容器中插入树页面
        fs.getOpenStyle().setTargetKey("splitpanelap");
        fs.setFormId("bcm_templatetree");
        // The tree page id is cached, so later events for the same form reuse one page id.
        fs.setPageId(getPageIdAndCache(getPageCache(), "bcm_templatetree"));
        // The tree page receives all of this page's custom parameters, and the model id and
        // template filter are then set on top of them.
        fs.setCustomParams(getView().getFormShowParameter().getCustomParams());
        //添加树形参数
        fs.setCustomParam("KEY_MODEL_ID", getModelId());
        // Only templates saved by dimension are listed, and three template types are excluded.
        QFilter qf = new QFilter("issavebydim", QCP.equals, "1");
        qf.and("templatetype", QCP.not_in, new String[] { Integer.toString(TemplateTypeEnum.MSN.getType()),
                Integer.toString(TemplateTypeEnum.OTHERWP.getType()), Integer.toString(TemplateTypeEnum.DYNAMICREPORT.getType()) });
        if ("bcm_linkagemappingconfig".equals(getFormCustomParam("frompage"))) {
            qf.and("templatecatalog.catalogtype", QCP.not_in, TemplateCatalogTypeEnum.getNoTemplateCalcog()).or("templatecatalog.number", QCP.equals, "root");
            // 无根权限时排除无权限的模板
            if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))){
                ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
                if (!CollectionUtil.isEmpty(map.get("1"))){
                    qf.and("id", QCP.not_in, new ArrayList<>(map.get("1")));
                }
            }
        }else{
            // Outside the linkage mapping configuration, only templates whose usage and status are
            // both "1" are offered.
            qf.and("usage", QCP.equals, "1");
            qf.and("status", QCP.equals, "1");
        }
        // The filter travels to the tree page as a serialized byte string in its custom
        // parameters.
        fs.setCustomParam("customTemFilter", ObjectSerialUtil.toByteSerialized(qf));
        // 添加treeview的监听事件
        addListener(getPageCache(), fs.getPageId(), treeview_template, "treeNodeClick");
        getView().showForm(fs);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The selected organisation is stored both as the selected entity node and as a
        // one-element serialized list under selectorgs.
        String selectOrgId = (String) formShowParameter.getCustomParam("selectOrgId");
        getPageCache().put("entityselectedNodeId", selectOrgId);
        List<String> selectnodes = new ArrayList<>(10);
        selectnodes.add(selectOrgId);
        getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
        setDataToPostMan();
    }

    // 实现sendMsg方法
    @Override
    public void sendMsg(IFormView curview, CommandParam com) {
        if (com.isAsMainPage()) {
            MainPage.super.sendMsg(curview, com);
        } else {
            SubPage.super.sendMsg(curview, com);
        }
    }

    /**
     * Builds the supplier from the model number only; the other three arguments are empty strings.
     */
    @Override
    protected PeriodRelaMembSupplier getPeriodRelaMembSupplier() {
        return new PeriodRelaMembSupplier(getModelNumber(), "", "", "");
    }

    @Override
    public void initialize() {
        // The four dimension ids are copied from the show parameters into the page cache.
        // changeTemplate, lockControl and hideControl read them from there later.
        super.initialize();
        cacheService = new ReportCacheService(getPageCache());
        getPageCache().put("selectOrgId", (String) getView().getFormShowParameter().getCustomParam("selectOrgId"));
        getPageCache().put("yearId", (String) getView().getFormShowParameter().getCustomParam("yearId"));
        getPageCache().put("perioId", (String) getView().getFormShowParameter().getCustomParam("perioId"));
        getPageCache().put("scenarioId", (String) getView().getFormShowParameter().getCustomParam("scenarioId"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same report tab control reports both item clicks and tab switches to this plugin.
        Tab reportTab = getControl(REPORT_TAB);
        reportTab.addItemClickListener(this);
        reportTab.addTabSelectListener(this);
        // Only acts when the form was opened with isOpenSelectCellAction set to TRUE, the event
        // carries spread post data, and a report tab is current.
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, args -> {
            Object isOpenSelectCellAction = getFormCustomParam("isOpenSelectCellAction");
            if (Boolean.TRUE.equals(isOpenSelectCellAction)) {
                if (!(args.getSource() instanceof SpreadPostDataInfo)){return;}
                if (getCurrentReportTabInfo() == null){return;}
                SpreadPostDataInfo data = (SpreadPostDataInfo) args.getSource();
                // 获取当前选中单元格
                Integer row = data.getSelRows().get(0);
                Integer col = data.getSelCols().get(0);
                doubleClickLockedCell(row, col);
            }
        });
    }



    /**
     * Records an edited value. For a detail cell, the update-entry cache also gets the cell's
     * dimension map. A detail cell that holds a formula returns at once, so it is neither
     * highlighted nor cached.
     */
    @Override
    public void rptAdjustOffsetTemplateUpdateValue(Cell selectCell) {
        // 处理明细的cell
        if (selectCell.isMdDataDomain()) {
            if (selectCell.hasFormula()) {
                return;
            }
            Map<String, Map<String, Object>> entryList = getUpdateListFromCache();

            Sheet sheet = getEffectiveSheet();
            String spreadTabKey = getPageCache().get(tabkey_selected);
            Cell cell = sheet.getCell(selectCell.getRow(), selectCell.getCol());
            Map<String, Object> entry = buildSingleEntryData(cell);
            // 覆盖或者取消
            String key = spreadTabKey + "_" + selectCell.getRow() + "!" + selectCell.getCol();
            // An empty entry (a cell without dimension members) leaves the list unchanged. A null
            // value removes the cell's earlier entry, and any other value replaces it.
            if (entry.size() > 0) {
                if (entry.get("summoney") == null) {
                    entryList.remove(key);
                } else {
                    entryList.put(key, entry);
                }
            }
            if (entryList != null) {
                getPageCache().put("updateEntryList", ObjectSerialUtil.toByteSerialized(entryList));
            }
        }
        // Every edited cell that does not hold a formula is highlighted and stored in the per-tab
        // edit cache, so reloadCellValue can restore it after the tab reloads.
        setUpdateColumnBackColor(selectCell.getRow(), selectCell.getCol(), 1, 1);
        updateCellCache(selectCell.getRow(), selectCell.getCol(), selectCell.getValue());
        cacheSpreadModel();
    }

    @Override
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        super.setSpreadF7Item(arg);
        setUpdateColumnBackColor(arg.getR(), arg.getC(), 1, 1);
        updateCellCache(arg.getR(), arg.getC(), arg.getName());
        cacheSpreadModel();
    }

    /**
     * The empty body replaces the base behaviour, so no enum style is applied to F7 cells here.
     */
    @Override
    protected void setEnumStyle(F7ItemFillBackArgs arg, PositionInfo ps) {

    }

    @Override
    protected Pair<Long, String> getCurrentOrgInfo() {
        IDNumberTreeNode ec = MemberReader.findCurrencyMemberByNum(getModelNumber(), "EC");
        return Pair.onePair(ec.getId(), ec.getNumber());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        final String actionId = evt.getActionId();
        switch (actionId) {
        // Writes several rows picked in the cell F7 dialog down one column, starting at the
        // selector's start cell. For example, three rows picked from row 4, column 2 fill rows 4,
        // 5 and 6, and all three are highlighted in one call.
        case "cellF7":
            if (evt.getReturnData() == null) {
                return;
            }
            ListSelectedRowCollection allSelectRows = (ListSelectedRowCollection) evt.getReturnData();
            int startRowNumber = getSelectorStartRow();
            int startColNumber = getSelectorStartCol();
            setUpdateColumnBackColor(startRowNumber, startColNumber, allSelectRows.size(), 1);
            for (ListSelectedRow lr : allSelectRows) {
                String displayText = "";
                // The display pattern is looked up again for each row, because the row number
                // moves down on every pass.
                PositionInfo pi = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), startRowNumber, startColNumber);
                PositionInfo.FloatMemDisplayPattern fd = pi.getFloatMemDisplayPattern();
                // The NAME pattern shows the name, NUMBER shows the number, and any other pattern
                // shows "name|number".
                if (fd.name().equals("NAME")) {
                    displayText = lr.getName();
                } else if (fd.name().equals("NUMBER")) {
                    displayText = lr.getNumber();
                } else {
                    displayText = lr.getName() + "|" + lr.getNumber();
                }
                updateCellCache(startRowNumber, startColNumber, displayText);
                startRowNumber++;
            }
            cacheSpreadModel();
            break;
        case querylinktmpl:
            // A dialog closed without a selection changes nothing.
            if (evt.getReturnData() == null) {
                return;
            }
            // The template picked in the query-link dialog is opened as if it had been clicked in
            // the tree. The event source is a tree view keyed as the template tree, because
            // treeNodeClick casts the source to TreeView.
            TreeView templateTree = new TreeView();
            templateTree.setKey(treeview_template);
            treeNodeClick(new TreeNodeEvent(templateTree, null, evt.getReturnData()));
            break;
        default:
            break;
        }

    }
    /**
     * Read-modify-write of the whole edit cache. For example, tab "t1", row 2, column 3 with value
     * 100 sets cellTabMap["t1"]["2;3"] = 100. A second edit of the same cell overwrites the first.
     */
    private void updateCellCache(int r, int c, Object v){
        IPageCache pageCache = getPageCache();
        String spreadTabKey = pageCache.get(tabkey_selected);
        String cacheCell = pageCache.get(cellTabCache);
        Map<String, Map<String, Object>> cellTabMap = new HashMap<>(16);
        if(StringUtils.isNotEmpty(cacheCell)){
            cellTabMap = (Map<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(cacheCell);
        }
        Map<String, Object> cellValues = cellTabMap.computeIfAbsent(spreadTabKey, k -> new HashMap<>(16));
        cellValues.put(r+";"+c, v);
        pageCache.put(cellTabCache,ObjectSerialUtil.toByteSerialized(cellTabMap));
    }

    /**
     * Builds an entity postman from the parent page's cached ids and collects the common dimension
     * info from it. Without a parent view it does nothing.
     */
    private void setDataToPostMan() {
        IFormView parent = getView().getParentView();
        if (parent != null) {
            IPageCache pageCache = parent.getService(IPageCache.class);
            ReportPostmanByEntity postman = new ReportPostmanByEntity(pageCache.get("selectOrgId"), pageCache.get("scenarioId"), pageCache.get("yearId"),
                    pageCache.get("perioId"), pageCache.get("currencyId"), pageCache.get("KEY_MODEL_ID"));
            collectCommonDimensionInfo(postman);
        }
    }

    /**
     * 树型控件单击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent nodeEvent) {

        String selectedNodeId = (String) nodeEvent.getNodeId();

        TreeView tv = (TreeView) nodeEvent.getSource();
        if (treeview_template.equals(tv.getKey())) {// 模板树事件
            getView().showLoading(
                    ResManager.getLocaleString("加载中，请稍候...", "AdjustTemplateBottomPlugin_4", "fi-bcm-formplugin"));
            // Remembers the clicked template id in the page cache before the tab is opened.
            getPageCache().put("templateselectedNodeId", selectedNodeId);
            changeTemplate(Long.valueOf(selectedNodeId));
            getView().hideLoading();
        }

    }

    /**
     * Loads the template and opens it as a report tab, using scenario, year and period from the
     * page cache and no currency.
     */
    private void changeTemplate(Long templateId) {

        IPageCache pageCache = getPageCache();
        DynamicObject dynamicObject = null;

        try {
            // If loading fails for any reason, the method returns quietly and no tab is opened.
            dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity");
        } catch (Exception e) {
            return;
        }
        // Flags in the page cache that a report has been opened.
        pageCache.put("viewDim", "haveOpenReport");
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dynamicObject);
        ReportPostmanByTemplateStyleView pm = new ReportPostmanByTemplateStyleView(template.getId(), pageCache.get("scenarioId"), pageCache.get("yearId"),
                pageCache.get("perioId"), null, getModelId());
        increaseReportTab(pm);

    }

    @Override
    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField) {
        Map<DimTypesEnum, Object> currentReportCommonParam = super.getCurrentReportCommonParam(filtField);
        Predicate<String> testControl = t -> {
            return this.getModel().getProperty(t) != null;
        };
        if (testControl.test("bcm_entitymembertree")) {
            DynamicObject orgEntity = (DynamicObject) getModel().getValue("bcm_entitymembertree");
            if (orgEntity != null) {
                currentReportCommonParam.put(DimTypesEnum.ENTITY, orgEntity.get(filtField));
            }
        }
        //币种
        currentReportCommonParam.put(DimTypesEnum.CURRENCY, getView().getFormShowParameter().getCustomParam("currencyId"));
        return currentReportCommonParam;
    }

    /**
     * 增量产生ReportTabInfo， 并创建TabPage。 如果新产生了tab，将当前显示的tab切换为第一个新产生的tab
     */
    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        Map<Object, DynamicObject> names = collectSortNameByIds(postman);
        List<String> newTabSelKey = new ArrayList<>(1);
        postman.getPairs().forEach(e -> {
            ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e), names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2,
                    postman.getTemplatePK(e), getLoadReportModelType());
            boolean hasAdd = getReportTabInfoManager().addReportTabInfo4List(tabInfo);
            // Only the first tab actually added in this call is kept; tabs already in the manager
            // are not added again.
            if (hasAdd && newTabSelKey.isEmpty()) {
                newTabSelKey.add(tabInfo.getTabKey());
            }
        });
        cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
        // The tab control is rebuilt only when new tabs appeared, so reopening an already open
        // template skips the rebuild.
        if (!newTabSelKey.isEmpty()) {
            contructReportTab();
            Tab reporttab = getControl(REPORT_TAB);
            reporttab.activeTab(newTabSelKey.get(0));
        }
        Tab reporttab = getControl(REPORT_TAB);
        // 激活本次请求的第一个tab
        reporttab.activeTab(postman.getTabKey(postman.getPairs().get(0)));
        // When this is the only tab, it is marked selected and the manager is cached again so the
        // flag is kept.
        if (getReportTabInfoManager().getTabCount() == 1) {
            getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
            cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
        }
    }

    /**
     * Fetches names for all distinct sort keys in one query against the postman's form entity. The
     * entity member form also selects isleaf. The result is keyed by the "id" value returned.
     */
    private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman postman) {
        Map<Object, DynamicObject> nameMap = new HashMap<>(16);
        Set<Object> ids = new HashSet<>(16);
        postman.getPairs().forEach(e -> ids.add(postman.querySortPrimaryPK(e)));
        if (!ids.isEmpty()) {
            String tmpl_selector = "id,name,number";
            String entity_selector = "id,name,number,isleaf";
            DynamicObjectCollection templates = QueryServiceHelper.query(postman.getFormEntityNumber(),
                    "bcm_entitymembertree".equals(postman.getFormEntityNumber()) ? entity_selector : tmpl_selector,
                    new QFilter[] { new QFilter("id", "in", ids) });
            for (DynamicObject d : templates) {
                nameMap.put(d.get("id"), d);
            }
        }
        return nameMap;
    }

    /**
     * 根据当前ReportTab 的状态信息重建报表页签
     */
    private void contructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey(REPORT_TAB);
        tabap.setName(new LocaleString(REPORT_TAB));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<>(10);
        Iterator<ReportTabInfo> it = getReportTabInfoManager().iterator();
        while (it.hasNext()) {
            ReportTabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        // The busy tip is only set for the zh_CN locale.
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "AdjustTemplateBottomPlugin_0", "fi-bcm-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata(REPORT_TAB, features);
        Map<String, Object> closeMap = new HashMap<>(16);
        closeMap.put("closable", true);
        // Each page is made closable one by one after the control metadata is replaced; closing a
        // page raises the custom event handled in customEvent.
        keys.forEach(key -> getView().updateControlMetadata(key, closeMap));
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The event arguments carry the key of the tab to close.
        if (CMDNAMEKEY.equalsIgnoreCase(e.getEventName())) {
            // The last remaining tab cannot be closed; the user gets a tip instead.
            if (getReportTabInfoManager().getTabCount() == 1) {
                getView().showTipNotification(ResManager.loadKDString("最后一个页签无法关闭。", "AdjustTemplateBottomPlugin_1", "fi-bcm-formplugin", new Object[0]));
            } else {
                closeTab(e.getEventArgs());
            }
        }
    }

    @Override
    protected void closeTab(String key) {
        if (key == null || key.isEmpty()) {
            return;
        }
        ReportTabManager reportTabManager = getReportTabInfoManager();
        reportTabManager.releaseByKey(key);
        cacheService.release(key);

        cacheService.cacheReportTabInfoManager(reportTabManager);
        // When the manager reports a different tab to fall back to, that tab becomes the selected
        // one in the cache and on screen before the client removes the closed page.
        String lastTabKey = reportTabManager.getLastTabKey(key);
        if (lastTabKey != null && !lastTabKey.equals(getPageCache().get(tabkey_selected))) {
            getPageCache().put(tabkey_selected, lastTabKey);
            Tab tab = getControl(REPORT_TAB);
            tab.activeTab(lastTabKey);
        }
        getView().executeClientCommand(CMDNAMEKEY, new Object[] { key });
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String currentTab = tabSelectEvent.getTabKey();
        Tab tab = (Tab) tabSelectEvent.getSource();
        if (REPORT_TAB.equalsIgnoreCase(tab.getKey())) {
            // The tab key is stored first, because the edit-cache helpers use it to find this
            // tab's entries.
            getPageCache().put(tabkey_selected, currentTab);
            switchTab(currentTab);
            super.loadReport();
            // Clears any linkage entry ids left from the previously shown tab.
            getPageCache().put("linkageEntryIdsMaybe", null);
            // Locking runs after the report is loaded, so it covers the freshly loaded sheet.
            lockSheet();

        } else {
            getPageCache().put("tabSelected", currentTab);
        }
    }

    @Override
    public void reportTabSelected(TabSelectEvent tabSelectEvent) {
    }
    /**
     * 恢复手工更改过的数值和颜色
     */
    private void reloadCellValue(){
        IPageCache pageCache = getPageCache();
        String spreadTabKey = pageCache.get(tabkey_selected);
        String cacheCell = pageCache.get(cellTabCache);
        Map<String, Map<String, Object>> cellTabMap = null;
        if(StringUtils.isNotEmpty(cacheCell)){
            cellTabMap = (Map<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(cacheCell);
            Map<String, Object> cellValues = cellTabMap.get(spreadTabKey);
            if(cellValues != null){
                List<Map<String, Object>> spreadCellValues = new ArrayList<>(cellValues.size());
                List<Map<String, Object>> spreadCellColors = new ArrayList<>(cellValues.size());
                for (Map.Entry<String, Object> entry : cellValues.entrySet()) {
                    // Keys have the form "row;col", as written by updateCellCache.
                    String[] key = entry.getKey().split(";");
                    spreadCellValues.add(AdjustModelUtil.packedUpdateCellMap(Integer.parseInt(key[0]), Integer.parseInt(key[1]), entry.getValue()));
                    spreadCellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(Integer.parseInt(key[0]), Integer.parseInt(key[1]), 1, 1, "#ADD8E6"));
                }
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),"report", spreadCellValues);
                SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(),"report", spreadCellColors);
            }
        }
    }

    @Override
    protected void cacheCurrentTabModel() {
        if (currTabModel == null) {
            return;
        }
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
            return;
        }
        if (getSpreadModel() == null) {
            return;
        }
        getCurrentTabModel().setSpreadModel(getSpreadModel());
        getCurrentTabModel().setTemplateModel(getTemplateModel());
        cacheService.cacheReportTabModel(getCurrentTabModel());
    }

    @Override
    protected ReportTabModel getCurrentTabModel() {
        if (currTabModel == null) {
            currTabModel = cacheService.getReportTabModel(getReportTabInfoManager().getCurrSelectReportTabInfo());
        }
        currTabModel.setPageCache(getPageCache());
        return currTabModel;
    }

    @Override
    public void dealMsg(CommandParam com) {

    }

    @Override
    public void insertRank(int start2insert, int num, String range, boolean isCol) {
        super.insertRank(start2insert, num, range, isCol);
        if (isCol) {
            new SpreadEasyInvoker(getClientViewProxy(), "report").lockCell(0, start2insert, getEffectiveSheet().getMaxRowCount(), num + 1);
        } else {
            new SpreadEasyInvoker(getClientViewProxy(), "report").lockCell(start2insert, 0, num + 1, getEffectiveSheet().getMaxColumnCount());
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
        // In batch mode the unlock calls are queued and sent together by startToInvoke.
        invoker.setBatch(true);
        unLockFloatF7Cell(invoker);
        invoker.startToInvoke();
    }

    /**
     * 给sheet加上锁定
     */
    private void lockSheet() {
        Sheet sheet = getEffectiveSheet();
        new SpreadEasyInvoker(getClientViewProxy(), "report").lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
        invoker.setBatch(true);
        unLockFloatF7Cell(invoker);
        invoker.startToInvoke();
    }

    /**
     * 对浮动模板下面的F7的单元格进行解锁
     */
    private void unLockFloatF7Cell(SpreadEasyInvoker invoker){
        for(PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()){
            if(positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()){
                continue;
            }
            for(BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                unlockF7CellByBaseInfo(basePointInfo, invoker);
            }
        }
    }

    /**
     * Unlocks, per inner line of a base point, the cell range that appendLineArea returns.
     */
    private void unlockF7CellByBaseInfo(BasePointInfo basePointInfo , SpreadEasyInvoker invoker){
        List<Integer> loca = new ArrayList<>(10);
        for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
            // An offset of -1 marks an inner line with no position, so nothing is unlocked for it.
            if (basePointInnerLineInfo.getOffset() == -1) {
                continue;
            }
            loca.add(basePointInnerLineInfo.getOffset());
            String areaRange = TemplateFloatUtil.appendLineArea(basePointInnerLineInfo, basePointInfo);
            String[] innerLineRangeArr = areaRange.split(":");
            String startPosition = innerLineRangeArr[0];
            String[] splitArr = areaRange.split(":");
            int startRowIndex = ExcelUtils.pos2Y(startPosition);
            int startColIndex = ExcelUtils.pos2X(startPosition);
            // Column and row counts are the differences between the range ends plus one. For
            // example, "B3:D3" gives 3 columns and 1 row.
            int cc = ExcelUtils.pos2X(splitArr[1]) - ExcelUtils.pos2X(startPosition) + 1;
            int rc = ExcelUtils.pos2Y(splitArr[1]) - ExcelUtils.pos2Y(startPosition) + 1;
            invoker.unlockCell(startRowIndex, startColIndex, rc, cc);
        }
    }

    /**
     * 缓存中的联查穿透Entry
     *
     */
    @SDKMark
    protected Map<String, Map<String, Object>> getUpdateListFromCache() {
        Map<String, Map<String, Object>> updateList = null;
        final String obj = getPageCache().get("updateEntryList");
        if (obj == null) {
            updateList = new HashMap<>(16);
        } else {
            updateList = (Map<String, Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(obj);
        }
        return updateList;
    }

    /**
     * 构造联查穿透取值lists中的一条数据Map
     */
    private Map<String, Object> buildSingleEntryData(Cell cell) {
        Map<String, Object> map = new HashMap<>(16);
        if (cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
            List<DimMember> members = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
            for (DimMember mem : members) {
                map.put(mem.getDimension().getNumber(), mem.getNumber());
            }
            String f7MapFields = getPageCache().get("f7MapFields");
            // Page F7 fields are split on ";". Only dimension fields are taken, and their values
            // overwrite the cell's member for the same dimension because they are written later.
            if (f7MapFields != null) {
                Set<String> dimEntityIds = Sets.newHashSet("bcm_accountmembertree", "bcm_changetypemembertree", "bcm_mycompanymembertree", "bcm_icmembertree");
                includeAudit(dimEntityIds);
                String[] fields = f7MapFields.split(";");
                for (String field : fields) {
                    //不能出现非维度
                    if (dimEntityIds.contains(field) || field.contains("bcm_userdefinedmembertree") || field.contains("bcm_rulemembertree")) {
                        DynamicObject fieldDim = (DynamicObject) getModel().getValue(field);
                        DynamicObject dimension = fieldDim.getDynamicObject("dimension");
                        map.put(dimension.getString("number"), fieldDim.getString("number"));
                    }
                }
            }
            map.put("summoney", cell.getValue());
        }
        return map;
    }
    /**
     * 设置单元格的背景色
     */
    private void setUpdateColumnBackColor(int rowNumber, int colNumber, int rc, int cc) {
        Map<String, Object> features = new HashMap<>(16);
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), rowNumber);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), colNumber);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#ADD8E6");
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "report", Lists.newArrayList(features));
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        Cell selectCell = getEffectiveSheet().getCell(row, col);
        if(selectCell.isMdDataDomain()) {
            Map<String, Map<String, Object>> entryList = new HashMap<>(16);
            Sheet sheet = getEffectiveSheet();
            String spreadTabKey = getPageCache().get(tabkey_selected);
            Cell cell = sheet.getCell(selectCell.getRow(), selectCell.getCol());
            Map<String, Object> entry = buildSingleEntryData(cell);
            String key = spreadTabKey + "_" + selectCell.getRow() + "!" + selectCell.getCol();
            if (entry.size() > 0){
                entryList.put(key, entry);
            }
            String frompage = (String) getFormCustomParam("frompage");
            CommandParam newCom = new CommandParam("bcm_adjusttemplate_tmp", frompage == null ? "bcm_adjustoffset_common" : frompage, "returnEntry", entryList);
            sendMsg(getView(), newCom);
        }
    }

    @Override
    public boolean isAdjust() {
        return true;
    }

    @Override
    protected void afterLoadReport() {
        if(DynamicUtils.isDynamicReport(getSpreadModel())){
            setFloatF7Cell();
            MarkSpecialCell.drawMarkPointForReport(getPageCache() ,getView(),getSpreadModel(),"report");
        }
        reloadCellValue();
    }

    @Override
    protected void afterInitPage() {
        super.afterInitPage();
        DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
        List<String> excludeProps = Lists.newArrayList(new String[] { "bcm_entitymembertree", "bcm_periodmembertree", "bcm_fymembertree", "bcm_processmembertree",
                "bcm_scenemembertree", "bcm_currencymembertree" });
        excludeProps.forEach(e -> {
            if (props.containsKey(e) && getTemplateModel().getViewPointDimensionEntries().stream().noneMatch(p -> p.getDimension().getMemberEntityNumber().equals(e))) {
                getModel().getDataEntity().set(e, null);
            }
        });
        cacheSpreadModel();
        // These run after the clearing, so year, period, scenario and entity are filled again from
        // the page cache. For example, the period field is cleared and then set to perioId.
        hideControl();
        lockControl();
    }
    /**
     * <p>不打开,只作为展示用的F7控件,设置为不可用,并设置固定值</p>
     */
    private void lockControl(){
        Predicate<String> testControl = t -> {return this.getModel().getProperty(t) != null;};
        if(testControl.test("bcm_fymembertree")){
            getView().setEnable(Boolean.FALSE, "bcm_fymembertree");
            getModel().setValue("bcm_fymembertree", getPageCache().get("yearId"));
        }
        if(testControl.test("bcm_periodmembertree")){
            getView().setEnable(Boolean.FALSE, "bcm_periodmembertree");
            getModel().setValue("bcm_periodmembertree", getPageCache().get("perioId"));
        }
        if(testControl.test("bcm_scenemembertree")){
            getView().setEnable(Boolean.FALSE, "bcm_scenemembertree");
            getModel().setValue("bcm_scenemembertree", getPageCache().get("scenarioId"));
        }
        if(testControl.test("bcm_audittrialmembertree")){
            getView().setEnable(Boolean.FALSE, "bcm_audittrialmembertree");
        }
    }
    /**
     * 不打开,不展示的F7控件进行隐藏处理
     */
    private void hideControl() {
        Predicate<String> testControl = t -> this.getModel().getProperty(t) != null;
        if (testControl.test("bcm_entitymembertree")) {
            getView().setVisible(false, "bcm_entitymembertree");
            getModel().setValue("bcm_entitymembertree", getPageCache().get("selectOrgId"));
        }
        if (testControl.test("bcm_currencymembertree")) {
            getView().setVisible(false, "bcm_currencymembertree");
        }
        if (testControl.test("bcm_processmembertree")) {
            getView().setVisible(false, "bcm_processmembertree");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (key.startsWith("bcm_") && !key.endsWith("_id")) {
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (member != null) {
                IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
                IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
                dim.addMember(m);
                getSpreadModel().getFilter().changePageDim(dim);
                cacheSpreadModel();
            }
        }
    }

    @Override
    protected boolean isReportStyleShow() {
        return false;
    }

    @Override
    protected DataTypeEnum getCellDataType(Cell cell) {
        return DataTypeEnum.TXT;
    }

    @Override
    protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
    }
    @Override
    protected void controlFloatStyle(List<String> numbers, RangeModel rangeModel) {
        Map<String, Map<String, Object>> cellsMap = new HashMap<>();
        getEffectiveSheet().iteratorRangeCells(rangeModel, cell -> {
            cellsMap.putAll(createLockMap(cell));
        });
        new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()).lockCell(new ArrayList<>(cellsMap.values()));
    }

    private Map<String, Map<String, Object>> createLockMap(Cell cell){
        // The key has the form "row:3col:4", so a cell seen twice gives a single lock entry.
        Map<String, Map<String, Object>> maps = new HashMap<>(16);
        String keyMap = "row:" + cell.getRow()+"col:"+cell.getCol();
        Map<String, Object> map = new HashMap<>(16);
        map.put(SpreadProperties.UnlockCellMethod.R.k(), cell.getRow());
        map.put(SpreadProperties.UnlockCellMethod.C.k(), cell.getCol());
        map.put(SpreadProperties.UnlockCellMethod.RC.k(), 1);
        map.put(SpreadProperties.UnlockCellMethod.CC.k(), 1);
        maps.put(keyMap, map);
        return maps;
    }

    @Override
    protected int getCurrencyScale() {
        return 2;
    }

    @Override
    protected void registSpreadShortcutKey() {
    }

    @Override
    protected int getReportUnitInfo() {
        return 0;
    }
    /**
     * 父页面为联动映射配置时,锁定并关闭工具栏
     */
    private void lockToolbar() {
        Optional.ofNullable(getView().getParentView())
                .filter(view -> "bcm_linkagemappingconfig".equals(view.getEntityId())).ifPresent(v -> {
                    SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), "report", true);
                    SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), "report");
                });
    }
    private void includeAudit(Set<String> dimEntityIds) {
        // Adds the audit trial field to the dimension fields only when isAudit is exactly
        // Boolean.TRUE.
        Object isAudit = getFormCustomParam("isAudit");
        if (Boolean.TRUE.equals(isAudit)) {
            dimEntityIds.add("bcm_audittrialmembertree");
        }
    }

}
