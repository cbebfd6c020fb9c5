/*
 * Runs the spreadsheet report page of the adjustment entry screen. The org and template choices
 * come from an embedded tree page, and each chosen template opens as a report tab. Values typed
 * into cells are kept per tab and cell position in a page-cached store. They become entry rows for
 * the entry page ("bcm_adjustoffset_entry") on request, or when the organization changes and the
 * user agrees. Pages talk through CommandParam messages; with a split-screen page id, messages for
 * other receivers go out over the web socket processor. After loads and style changes, cached
 * cells are recolored and enabled linkage mappings are matched against each cell's members to set
 * corner marks and the "linkIds" that the linkage context menus read.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.adjust.model.AdjustPostmanByTemplate;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadDataCacheManager;
import kd.fi.bcm.formplugin.adjust.model.AdjustTabDataInfo;
import kd.fi.bcm.formplugin.adjust.model.ITreePage;
import kd.fi.bcm.formplugin.adjust.websocket.AdjustWebSocketCommandProcessor;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.websocket.IAdjustSpiltScrean;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 调整分录模块报表模板页面插件
 */
public class RptAdjustOffsetTemplatePlugin extends AbstractMultiReportPlugin implements ITreePage,IAdjustSpiltScrean {

    /**
     * Custom event name for closing a tab; customEvent passes it to the base class only while more
     * than one tab is open.
     */
    private static final String CMDNAMEKEY="closeTab";
    /**
     * Close-callback action id of the linkage template list dialog; closedCallBack treats its
     * non-null return data as a template node id to open.
     */
    private static final String querylinktmpl = "querylinktmpl";
    /**
     * Corner mark text indexed by a linkage entry's linkagetype. Index 0 gives empty text, which
     * is used when a mark is hidden. A type outside 0 to 3 would throw
     * ArrayIndexOutOfBoundsException in setFloatLinkTag.
     */
    private static final String[] tag = { "","A","T","S" };
    /**
     * Built-in spreadsheet context menu item names that addLinkageMenu hides when its flag is
     * false.
     */
    private static final String[] needHide=new String[]{"copy", "cut", "pasteOptions", "clearContents", "filter", "sort", "pasteAll", "pasteFormula", "pasteValues", "pasteFormatting", "pasteValuesFormatting", "pasteFormulaFormatting", "insertComment"};
    /**
     * Built lazily by getCtx from the form's custom parameters and reused for the page's lifetime,
     * so later parameter changes do not reach it.
     */
    private AdjustOperationContext ctx ;
    /**
     * Created lazily over the page cache by getSpreadDataCacheManager; holds the typed values of
     * every tab, keyed by tab key and cell position.
     */
    private AdjustSpreadDataCacheManager manager;
    /**
     * Created lazily by getAdjustSheetHandler; queues client-side cell commands until
     * doAfterSpreadEventHandle flushes them.
     */
    private AdjustSpreadActionHandlerProxy adjustSpreadActionHandlerProxy;

    @Override
    public void registerListener(EventObject e){
        // The base listeners are registered first; this page then adds a click listener on the
        // report tab control and replaces formula updates with its own cache handling.
        super.registerListener(e);
        Tab reporttab = this.getControl("reporttab");
        reporttab.addItemClickListener(this);
        /*
            调整的修改公式更新时，也是清除多维域的值和公式
         */
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, cancelEvent -> {
            // Cancelling stops the default formula update. The cell is then treated like an
            // emptied cell: its cached value is dropped and its formula cleared through
            // putValueInCache.
            cancelEvent.setCancel(true);
            Cell  cell = (  Cell)cancelEvent.getSource();
            putValueInCache(cell, null);
        });
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT,actionEvent -> {
        });
    }

    @Override
    public void rptAdjustOffsetTemplateUpdateNullValue(Cell selectCell){

        // After the base handling, the cell's entry is also dropped from the per-tab cache, so the
        // cleared cell is no longer sent as an entry row.
        super.rptAdjustOffsetTemplateUpdateNullValue(selectCell);
        putValueInCache(selectCell, null);
    }

    @Override
    public void rptAdjustOffsetTemplateUpdateValue(Cell selectCell){
        // After the base handling, the cell's current value is cached so getUpdateListFromCache
        // can later turn it into an entry row for the entry page.
        super.rptAdjustOffsetTemplateUpdateValue(selectCell);
        putValueInCache(selectCell, selectCell.getValue());
    }

    private void putValueInCache(Cell selectCell, Object value) {
        // Cells flagged "floatmember" are skipped entirely, so values typed there never enter the
        // cache and never reach the entry page.
        if (selectCell.getUserObject("floatmember", Boolean.FALSE)) {
            return;
        }
        // The value is stored under the current tab key with the cell's row and column. When the
        // cache manager returns null for that position, the background is reset to white; the
        // formula is then cleared so the typed value is not replaced by a formula result.
        BigDecimal cacheValue = getSpreadDataCacheManager().putValueInCache(getCurrentReportTabInfo().getTabKey(),selectCell.getRow(),selectCell.getCol(),value);
        if(cacheValue==null){
            getAdjustSheetHandler().setCellColorStyle(selectCell.getRow(),1,selectCell.getCol(),1,"#ffffff", 2);
        }
        getAdjustSheetHandler().setFormula(selectCell.getRow(),selectCell.getCol(), null);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //穿透点击放大时只显示模板，不关联组织
        if (Boolean.TRUE.equals(getFormCustomParam("viewType"))){
            getView().setVisible(Boolean.FALSE,"reporttab","flexpanelap1");
        }
        // A mock creation returns here, after the view-type visibility change but before base
        // initialization, the tree page and the page relation are set up.
        if (isMockCreateNewData()) {
            return;
        }
        super.afterCreateNewData(e);
        // The tree page is opened only after the base class has initialized the page, and the
        // relation to the main view's page id ("mainview_pageId") is recorded last.
        showAdjustTemplateTreeView();
        setPageRelation(this.getView().getPageId(), (String) getFormCustomParam("mainview_pageId"));
    }

    private void showAdjustTemplateTreeView(){
        // The tree form "bcm_adjusttree_bottom" is shown inside the container "splitpanelap2" of
        // this view rather than as a separate window.
        FormShowParameter fs = new FormShowParameter();
        fs.getOpenStyle().setShowType(ShowType.InContainer);
        fs.getOpenStyle().setTargetKey("splitpanelap2");
        fs.setFormId("bcm_adjusttree_bottom");
        // The child page id comes from getPageIdAndCache with this page's cache and the tree form
        // id. All of this form's custom parameters are copied, plus the model id and the view
        // type.
        fs.setPageId(getPageIdAndCache(getPageCache(),"bcm_adjusttree_bottom"));
        fs.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        fs.setCustomParam("KEY_MODEL_ID",this.getModelId());
        fs.setCustomParam("viewType",getFormCustomParam("viewType"));
        this.getView().showForm(fs);
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Only two operations are handled: "getEntry" sends the collected values, and
        // "closeSpiltScreanPage" closes the window only in split-screen mode. Any other operation
        // is ignored here.
        if("getEntry".equals(com.getOperation()))
            sendToMainPage();
        else if("closeSpiltScreanPage".equals(com.getOperation()) && isSpiltScreanModel()){
            // The parent view is closed when one exists, so the whole split-screen container goes;
            // otherwise only this view is closed.
            if(getView().getParentView()!=null)
                getView().getParentView().close();
            else
                getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change re-applies the adjustment styling, the light blue marks of cached
        // values and the linkage corner marks.
        refreshAdjustSpreadstyle();
    }
    @Override
    public void orgTreeNodeClick(TreeNodeEvent e) {
        ITreePage.super.orgTreeNodeClick(e);
        // The new org id is stored before any branch runs, so the confirm callback and the
        // changeOrg message both carry the newly chosen org.
        this.setSelectOrgId(e.getNodeId().toString());
        // If a tab holds typed values, a Yes/No box asks whether to generate entries, and
        // confirmCallBack finishes the org change. Otherwise the entry page is told of the change
        // at once and the report is reloaded for the new org.
        if(this.needUpdateListToMainPage()){
            this.getView().showConfirm(
                    ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？","RptAdjustOffsetTemplatePlugin_1","fi-bcm-formplugin",new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("addEntry_comfirm", this));
        }else {
            CommandParam newCom = new CommandParam(
                    this.getSender(),
                    "bcm_adjustoffset_entry",
                    "changeOrg",
                    this.getSelectOrgId()
            );
            sendMsg(this.getView(), newCom);
            loadReport();
        }
    }
    public boolean needUpdateListToMainPage(){
        // Returns true as soon as one tab has a non-empty value store. A tab without a store
        // counts as empty, so a page with no typed values returns false.
        return getReportTabInfoManager().  getTabs().stream().anyMatch(tab -> {
            AdjustTabDataInfo tabInfo = getSpreadDataCacheManager().queryInfoByTabKey(tab.getTabKey());
            return tabInfo!=null && !tabInfo.isEmpty();
        });
    }

    @Override
    public void templateTreeNodeClick(TreeNodeEvent e) {
        ITreePage.super.templateTreeNodeClick(e);
        this.setSelectTmpId((String) e.getNodeId());
        // A node id without a template model, such as a folder node, stops here without opening a
        // tab.
        TemplateModel tmpModel = ModelDataProvider.getTemplateModel(LongUtil.toLong(this.getSelectTmpId()));
        if(tmpModel==null)return;
        // The tab is created or reused for the template, and then the zoom from the "zoomChange"
        // custom parameter (1 when absent) is pushed to the client spreadsheet.
        increaseTemplateTab(this.getSelectTmpId());
        Map<String, Object> params = new HashMap<>(16);
        params.put("zoom", this.getZoom());
        SpreadClientInvoker.invokeZoomSetChange(this.getClientViewProxy(), getSpreadKey(), params);
        // The receiver is null, so disPatchMsg never forwards this message over the web socket and
        // leaves it to the default ITreePage dispatch.
        CommandParam newCom = new CommandParam(this.getSender(),
                null,
                "addSelectedTap",
                this.getReportTabInfoManager()
        );
        sendMsg(this.getView(), newCom);
    }

    @Override
    protected Consumer<EntryFieldAp> getEntryFieldApConsumer(
            FlexPanelAp morefieldsetpanelap,
            TreeMap<Integer, EntryFieldAp> defaultDisplayField,
            Map<String, Integer> displaySequenceMap) {
        // Wraps the base consumer. After the default layout of each field, the year, period,
        // scenario and currency member fields get "audit" as their visibility setting.
        Consumer<EntryFieldAp> defaultConsumer = super.getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, displaySequenceMap);
        return field -> {
            defaultConsumer.accept(field);
            if ("bcm_fymembertree".equals(field.getKey()) ||
                    "bcm_periodmembertree".equals(field.getKey()) ||
                    "bcm_scenemembertree".equals(field.getKey()) ||
                    "bcm_currencymembertree".equals(field.getKey())
            )
                field.setVisible("audit");
        };
    }

    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        super.reportTabSelected(evt);
        // After the base switch, the entry page receives the whole tab manager, and the tree page
        // is asked to check the node of the newly selected tab's template.
        CommandParam newCom = new CommandParam(
                this.getSender(),
                "bcm_adjustoffset_entry",
                "addSelectedTap",
                this.getReportTabInfoManager());
        sendMsg(this.getView(), newCom);
        this.templateTreeNodeCheck(LongUtil.toLong(getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId()));
    }

    @Override
    public void templateTreeNodeCheck(Long templateId) {
        // The default tree check runs locally first; the same template id is then sent to the
        // embedded tree page with the reflect flag set on the command.
        ITreePage.super.templateTreeNodeCheck(templateId);
        CommandParam newCom = new CommandParam(this.getSender(),
                "bcm_adjusttree_bottom",
                "templateTreeNodeCheck",
                templateId
        );
        newCom.setReFlect(true);
        sendMsg(this.getView(), newCom);
    }

    @Override
    public void disPatchMsg(IFormView curview, CommandParam com) {
        // The split-screen page id decides between local dispatch and web-socket forwarding for
        // each outgoing command.
        String spiltScreanPageId = getSpiltScreanPageId();
        String receiver = com.getReceiver();
        // 调整分录到分屏模板页面的消息处理；基础数据的消息只发给本页面
        if ( spiltScreanPageId!=null && !StringUtils.isEmpty(receiver) && !"bcm_adjusttree_bottom".equals(receiver) && !getSender().equals(receiver) )
            AdjustWebSocketCommandProcessor.sendCommandParam(
                    GuidePageUtils.isFromGuide(this.getView()) ? "GUIDE" : "CONSOLE",
                    receiver,
                    spiltScreanPageId,
                    "",
                    com);
        else
            ITreePage.super.disPatchMsg(curview,com);
    }

    @Override
    public String getSender() {
        // The form id serves as sender and is compared with receivers in disPatchMsg, so messages
        // a page sends to itself stay local.
        return this.getView().getFormShowParameter().getFormId();
    }

    /**
     * 点击模板树节点，创建页签
     *
     * @param selectTmpId
     */
    private void increaseTemplateTab(String selectTmpId) {
        // The id is stored again because getCurrentPostman reads the template id from the page
        // cache, not from this argument.
        this.setSelectTmpId(selectTmpId);
        AbstractReportPostman postman = getCurrentPostman();
        increaseReportTab(postman);
    }

    /**
     * 收集选中的公共维度环境
     *
     * @param postman
     */
    @Override
    public void  increaseReportTab(AbstractReportPostman postman){
        // The common dimension environment is taken from the postman before the base class builds
        // the tab from it.
        this.collectCommonDimensionInfo(postman);
        super.increaseReportTab(postman);
    }

    /**
     * 调整分录页面的报表模板初始化
     */
    @Override
    protected void dealReportTabInfo(AbstractReportPostman postman,ReportTabInfo tabInfo) {
        super.dealReportTabInfo(postman,tabInfo);
        // The tab title is the template model's name, and the source type "adjust" marks the tab
        // as belonging to this adjustment page.
        TemplateModel tmpModel = ModelDataProvider.getTemplateModel(tabInfo.getTemplateId());
        tabInfo.setTabName(tmpModel.getName());
        tabInfo.setSourcetype("adjust");
    }

    /**
     * 加载报表
     */
    @Override
    protected void loadReport() {
        ReportTabInfo tabModel = getCurrentReportTabInfo();
        // With no current tab there is nothing to load, so no entity filter is written.
        if (tabModel == null){
            return;
        }
        // The selected org is resolved as an entity member of the context model. Its id, number,
        // name and leaf flag are written both as the tab's filter and as its common parameter
        // under "bcm_entitymembertree", and the tab manager is cached before the base load runs.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(this.getCtx().getModelId()), LongUtil.toLong(this.getSelectOrgId()));
        Map<String, Object> orgMap = MapInitHelper.ofMap("id", orgNode.getId(), "number", orgNode.getNumber(), "name", orgNode.getName(), "isleaf", orgNode.isLeaf());
        tabModel.putFilter("bcm_entitymembertree",orgMap);
        tabModel.putCommonParam("bcm_entitymembertree",orgMap);
        this.cacherReportTabManager();
        super.loadReport();
    }
    /**
     * 更新单元格左上角标记
     *
     */
    private void updateFloatCellCornerMark() {
        // Template ids from TemplateUtil.getTemplateIds for the current template; only linkage
        // entries pointing at one of them are considered.
        List<Long> tempIdList = TemplateUtil.getTemplateIds(getTemplateModel().getId());
        // Only linkage mappings with status "1" and an entry on one of those templates are loaded,
        // limited to the fields named by getLinkSelectFieldStr. With none found, the method
        // returns without touching any corner mark and without flushing client commands.
        DynamicObject[] linkages = BusinessDataServiceHelper.load("bcm_linkagemapping", getLinkSelectFieldStr(),
                new QFilter("entryentity.template","in", tempIdList).and("status", "=", "1").toArray());
        if (linkages.length == 0)
            return;
        // Each page, viewpoint and filter dimension is mapped to the node of its first member. A
        // dimension present in more than one domain keeps the value from the domain processed last
        // (filter after viewpoint after page).
        Map<Dimension, IDNumberTreeNode> pageViewMembers = new HashMap<>(16);
        getSpreadModel().getFilter().getPageDomain().getDimensions().forEach(p-> pageViewMembers.put(getCtx().getSctx().getDimensionByNumber(p.getNumber()),BcmThreadCache.findMemberByNum(ctx.getModelNum(),
                p.getNumber(),p.getMembers().get(0).getNumber())));
        getSpreadModel().getFilter().getViewPointDomain().getDimensions().forEach(p-> pageViewMembers.put(getCtx().getSctx().getDimensionByNumber(p.getNumber()),BcmThreadCache.findMemberByNum(ctx.getModelNum(),
                p.getNumber(),p.getMembers().get(0).getNumber())));
        getSpreadModel().getFilter().getFilterDomain().getDimensions().forEach(p-> pageViewMembers.put(getCtx().getSctx().getDimensionByNumber(p.getNumber()),BcmThreadCache.findMemberByNum(ctx.getModelNum(),
                p.getNumber(),p.getMembers().get(0).getNumber())));

        // Starts from every dimension of the model's scheme. System dimensions outside
        // toCheckDimSet are dropped and also removed from pageViewMembers, so they are compared
        // nowhere. Dimensions fixed by page, viewpoint or filter are dropped too. The rest vary by
        // cell and are checked cell by cell below.
        List<Dimension> toCheckDimList = new ArrayList<>(getSchemeContext(getModelId(),0L).getDimensions());
        toCheckDimList.removeIf(dim ->{
            if (!LinkageMappingService.toCheckDimSet.contains(dim.getNumber()) && dim.isIssys()){
                pageViewMembers.remove(dim);
                return true;
            }
            return pageViewMembers.containsKey(dim);
        });
        // All fiscal year ids of the model, passed to isApply together with the context year and
        // period to test each linkage's effective ranges.
        List<Long> yearIdsList = new ArrayList<>(MemberReader.getAllNodeFromCache("bcm_fymembertree", getCtx().getModelNum()).keySet());
        // Keyed by linkage entry row id: id2LinktypeMap gives the row's linkagetype for the mark
        // text, and entry2linkMap gives the id of the linkage that owns the row.
        Map<Long,Integer> id2LinktypeMap = new HashMap<>();
        Map<Long,Long> entry2linkMap = new HashMap<>();
        // Ids of linkages that apply to the context scenario, and of those that apply to the org
        // from getOrgIdByBusinessType; a linkage must be in both lists.
        List<Long> applySceneLinkIds = LinkageMappingServiceHelper.queryIds(getCtx().getModelId(),
                this.ctx.getScenarioId());
        List<Long> applyEntityLinkIds = LinkageMappingServiceHelper.queryIdsByOrgId(getCtx().getModelId(),
                getOrgIdByBusinessType(),Arrays.asList(linkages));
        // Maps a ChangeType member number to pairs of (entry row id, member node per cell-level
        // dimension), so one change type can hold many entry rows.
        HashMultimap<String, Pair<Long,Map<String,IDNumberTreeNode>>> linkConfigGyCt = HashMultimap.create();
        //按变动类型保存对应关系：对应实体行id-维度对应配置
        Arrays.stream(linkages).filter(i -> ConvertDifferenceHandle.isApply(this.getCtx().getFyId(), this.getCtx().getPeriodId(),
                        i.getDynamicObjectCollection("effective"), yearIdsList))
                //前面的判断是年份和期间的过滤
                //过滤出特定业务类型和组织关联的联动设置
                .filter(
                        i -> applySceneLinkIds.contains(i.getLong("id"))
                ).filter(
                        i -> applyEntityLinkIds.contains(i.getLong("id"))
                ).forEach(
                        linkage -> {
                    // Entry rows on other templates are skipped. A row is kept only when its
                    // member for every page, viewpoint and filter dimension passes checkIsMatch
                    // against the report's member.
                    for (DynamicObject linkEntry : linkage.getDynamicObjectCollection("entryentity")) {
                        if (!tempIdList.contains(linkEntry.getLong("template.id"))) {
                            continue;
                        }
                        //判断对应的部分配置是否可以和报表的维度匹配
                        if ( pageViewMembers.entrySet().stream().allMatch(
                                e -> {
                                    IDNumberTreeNode linkNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), e.getKey().getNumber(),
                                            DynUtils.getBaseId(linkEntry, LinkageMappingService.findRealFieldKey(e.getKey())));
                                    return LinkageMappingServiceHelper.checkIsMatch(linkNode, e.getValue(), false);
                                }
                        )) {
                            // For a kept row, the ChangeType member picks the multimap bucket, and
                            // the row's members of the cell-level dimensions are stored for the
                            // per-cell comparison.
                            Long ctId = DynUtils.getBaseId(linkEntry, LinkageMappingService.findRealFieldKey(getCtx().getSctx().getDimensionByNumber("ChangeType")));
                            IDNumberTreeNode ctNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "ChangeType", ctId);
                            Map<String,IDNumberTreeNode> configDetailMap =  new HashMap<>();
                            toCheckDimList.forEach(e-> configDetailMap.put(e.getNumber(),BcmThreadCache.findNodeById(getCtx().getModelNum(), e.getNumber(),
                                    DynUtils.getBaseId(linkEntry, LinkageMappingService.findRealFieldKey(e)))));
                            linkConfigGyCt.put(ctNode.getNumber(),Pair.onePair(linkEntry.getLong("id"),configDetailMap));
                            id2LinktypeMap.put(linkEntry.getLong("id"), linkEntry.getInt("linkagetype"));
                            entry2linkMap.put(linkEntry.getLong("id"), linkage.getLong("id"));
                        }
                    }
                }
        );

        getEffectiveSheet().iteratorCells(cell -> {
        });
        // A ConcurrentHashMap because rows are processed by a parallel stream and write into it at
        // the same time; keys are spreadsheet positions built from column and row.
        Map<String,List<Long>> cornerMarkMap=new ConcurrentHashMap<>();
        //子线程中需要恢复请求上下文
        RequestContext rc = ThreadPoolService.createRequestContext();
        //多线程前先将比较的交易维度成员提前缓存，避免海量数据体量时频繁查询。
        Map<String, Map<String, IDNumberTreeNode>> allDimNodeCacheMap = toCheckDimList.stream().collect(
                Collectors.toMap(Dimension::getNumber,
                        p -> MemberReader.getAllNodeByNumberFromCache(p.getEntity(), ctx.getModelNum()).get(p.getNumber())
                )
        );
        // Rows run on the common fork-join pool; each task first restores the captured request
        // context so member lookups inside the task run with the page's context.
        getEffectiveSheet().getTable().parallelStream().forEach(rowList -> {
            RequestContextCreator.restoreForThreadPool(rc);
            rowList.forEach(cell -> {
                // Empty cells and cells without dimension members produce no result, so an
                // existing mark on them is left as it is.
                if(cell==null || cell.getUserObject() == null || CollectionUtils.isEmpty(cell.getMemberFromUserObject())){
                    return;
                }
                // Builds dimension number to member node for the cell, but only for cell-level
                // dimensions, since only those have a node map in allDimNodeCacheMap. Lookups go
                // through BcmThreadCache under "allDimNodeCacheMap", dimension and member number.
                Map<String,IDNumberTreeNode> cellDimMemNodeMap = new HashMap<>( cell.getMemberFromUserObject().size() );
                for (IDimMember dimMember : cell.getMemberFromUserObject()) {
                    IDimension iDimension = dimMember.getDimension();
                    Map<String, IDNumberTreeNode> dimNodeCacheMap = allDimNodeCacheMap.get(iDimension.getNumber());
                    if( dimNodeCacheMap!= null ){
                        cellDimMemNodeMap.put( iDimension.getNumber() ,
                                BcmThreadCache.get("allDimNodeCacheMap"  , iDimension.getNumber() , dimMember.getNumber() ,
                                        () -> dimNodeCacheMap.get(dimMember.getNumber())
                                )
                        );
                    }
                }
                // For a cell with a ChangeType member, only that change type's bucket is searched.
                // HashMultimap.get returns an empty set for an unknown number, so such a cell
                // matches nothing.
                IDNumberTreeNode changetype = cellDimMemNodeMap.get("ChangeType");
                //如果交易维度为空，就不过滤
                Stream<Pair<Long,Map<String,IDNumberTreeNode>>> linkConfigStream ;
                if( changetype == null ){
                    linkConfigStream = linkConfigGyCt.entries().stream().map(Map.Entry::getValue);
                }else{
                    linkConfigStream = linkConfigGyCt.get(changetype.getNumber()).stream();
                }
                // A config matches when checkIsMatch accepts its node and the cell's node for
                // every cell-level dimension; the ids of the matching entry rows are collected.
                List<Long> configList = linkConfigStream.filter(linkConfig -> toCheckDimList.stream()
                                .allMatch(dim -> {
                                    IDNumberTreeNode linkNode = linkConfig.p2.get(dim.getNumber());
                                    IDNumberTreeNode cellNode = cellDimMemNodeMap.get(dim.getNumber());
                                    return LinkageMappingServiceHelper.checkIsMatch(linkNode, cellNode, false);
                                }))
                        .map(p->p.p1).collect(Collectors.toList());
                // A result is recorded when something matched, or when the cell already has
                // "linkIds". The second case yields an empty list, which clears the old marking
                // below.
                if (cell.getUserObject().containsKey("linkIds") || !configList.isEmpty()) {
                    cornerMarkMap.put(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), configList);
                }
            });
        });
        // Results are applied one by one on the request thread after the parallel phase ends.
        if(!cornerMarkMap.isEmpty()){
            cornerMarkMap.forEach((key, value) -> {
                Point pos = ExcelUtils.pos2Point(key);
                Cell cell = getEffectiveSheet().getCell(pos.y, pos.x);
                // An empty list removes "linkIds" and hides the mark, with tag index 0 giving
                // empty text.
                if(CollectionUtil.isEmpty(value)){
                    cell.getUserObject().remove("linkIds");
                    setFloatLinkTag(cell, 0, false);
                }else{
                    // "linkIds" holds distinct owning linkage ids, not entry row ids; a row
                    // missing from entry2linkMap yields "0". Example: rows 11 and 12 of linkage 5
                    // plus row 13 of linkage 7 give "5,7". The mark text uses the linkagetype of
                    // the list's first row, in the order the multimap bucket yielded them.
                    cell.setUserObject("linkIds", value.stream().map(p->entry2linkMap.getOrDefault(p, 0L).toString()).distinct().collect(Collectors.joining(",")));
                    setFloatLinkTag(cell, id2LinktypeMap.get(value.get(0)), true);
                }
            });
        }
        // Sends the queued corner mark and user object commands to the client in one batch.
        doAfterSpreadEventHandle();
    }

    private long getOrgIdByBusinessType() {
        // When the custom parameter "isRADJ" is true, the org comes from the page-cached
        // selection; otherwise from the "selectedNodeId" custom parameter. A missing or
        // non-numeric value goes through LongUtil.toLong.
        if (getFormCustomParam("isRADJ", false))
            return  LongUtil.toLong(getSelectOrgId());
        else
            return LongUtil.toLong(getFormCustomParam("selectedNodeId"));
    }

    private String getLinkSelectFieldStr() {
        // A set, so repeated names collapse; the joined field order is not fixed.
        Set<String> linkSelectField = new HashSet<>(16);
        linkSelectField.add("id");
        linkSelectField.add("effective.applytype");
        linkSelectField.add("effective.yearscope");
        linkSelectField.add("effective.effectiveyear");
        linkSelectField.add("effective.effectiveperiod");
        linkSelectField.add("effective.effectiveyear.id");
        linkSelectField.add("effective.effectiveperiod.id");
        // Entry fields are selected for the same dimensions that updateFloatCellCornerMark keeps:
        // those in toCheckDimSet or not system dimensions.
        getCtx().getSctx().getDimensions().forEach(dim -> {
            if (LinkageMappingService.toCheckDimSet.contains(dim.getNumber()) || !dim.isIssys()) {
                linkSelectField.add("entryentity."+LinkageMappingService.findRealFieldKey(dim));
            }
        });
        linkSelectField.add("entryentity.template");
        linkSelectField.add("entryentity.linkagetype");
        linkSelectField.add("applyentity.entityisexcept");
        linkSelectField.add("applyentity.entitymeb");
        linkSelectField.add("applyentity.property");
        linkSelectField.add("applyentity.propertyvalue");
        linkSelectField.add("applyentity.entityrange");
        return String.join(",", linkSelectField);
    }
    /**
     * 更新服务端的数据，通知客户端更新
     * @param event
     */
    @Override
    public void doAfterNotify(NotifyEvent event) {
        // After the base notification, only multi-cell value or formula updates persist the cache,
        // repaint cached cells light blue and flush queued commands.
        super.doAfterNotify(event);
        if(EventConstant.ActionName.UPDATE_MULVALUE==event.getActionName() || EventConstant.ActionName.UPDATE_MULFORMULA==event.getActionName()){
            this.cacheSpreadDataCacheManager();   // 公式或者值的变化
            updateCellValue2CoclorCache();
            doAfterSpreadEventHandle();
        }
    }
    /**
     * 将缓存中的值写入客户端，并标记单元格背景色
     */
    private void updateCellValue2CoclorCache(){
        // Positions are converted to points with x as column and y as row. Each cached value is
        // written back and its cell painted light blue, which marks every typed cell of the
        // current tab. Unlike queryInfoByTabKey, getInfoByTabKey is used here, and its result is
        // used without a null check.
        AdjustTabDataInfo currentTabInfo = this.getSpreadDataCacheManager().getInfoByTabKey(this.getCurrentReportTabInfo().getTabKey());
        currentTabInfo.forEach((pos, val)->{
            Point p = ExcelUtils.pos2Point( pos);
            getAdjustSheetHandler().setCellValue(p.y,p.x,val, true);
            getAdjustSheetHandler().setCellColorStyle(p.y, 1, p.x, 1, "#ADD8E6", 2);
        });
        doAfterSpreadEventHandle();
    }

    /**
     * 获取当前选中模板请求
     *
     * @return
     */
    private AdjustPostmanByTemplate getCurrentPostman() {
        // The currency member numbered "DC" is looked up by number in the context model and used
        // as the postman's currency.
        IDNumberTreeNode curNode = MemberReader.findCurrencyMemberByNum(this.getCtx().getModelNum(), "DC");
        //组装模板树选中的请求参数
        AdjustPostmanByTemplate postman =  new AdjustPostmanByTemplate(LongUtil.toLong(this.getSelectTmpId()),
                Long.valueOf(this.getCtx().getScenarioId()),
                Long.valueOf(this.getCtx().getFyId()),
                Long.valueOf(this.getCtx().getPeriodId()),
                curNode.getId(),
                this.getModelId()
        );
        postman.addEntityAndRptPair(LongUtil.toLong(this.getSelectOrgId()), 0L);
        return postman;
    }

    @Override
    protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
        // The invoker argument is not used; a new invoker for the "report" spreadsheet sets the
        // options. Menu items are unhidden and then locked, cells are locked, the clipboard option
        // is set to 1, and two menu items are added: clear formula and dimension info.
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), "report", MapInitHelper.ofMap("isHide", false));
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), "report");
        SpreadClientInvoker.invokeLockLockCells(this.getClientViewProxy(), "report");
        SpreadEasyInvoker adjInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        adjInvoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
        adjInvoker.addContextMenuItem("clearCellFormula",ResManager.loadKDString("清除公式","RptAdjustOffsetTemplatePlugin_2","fi-bcm-formplugin",new Object[0]), new String[]{"viewport"});
        adjInvoker.addContextMenuItem("fetchCellInfo",ResManager.loadKDString("维度信息","RptAdjustOffsetTemplatePlugin_3","fi-bcm-formplugin",new Object[0]), new String[]{"viewport"});
        //设置查询联动信息的按钮，如果缓存中联动信息为空，也将按钮设置不可见
        this.addLinkageMenu(getPageCache().get("linkageEntryIdsMaybe")!=null);
        // The linkage menu is added before hideContextMenuItem runs, so hiding is applied after
        // all items exist.
        this.hideContextMenuItem();
    }

    /**
     * 控制左上角的显示标志
     */
    private void setFloatLinkTag(Cell cell,int tagType,boolean visible) {
        // Marks one cell with blue background and white text; the text comes from the tag array at
        // the given index.
        getAdjustSheetHandler().setCornerMark(cell.getRow(),cell.getCol(), 1, 1, visible, tag[tagType], "#5582f3",
                "white", new int[] { 0 });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the linkage template list dialog is handled. A null return, the dialog closed
        // without a choice, does nothing. Otherwise the returned value is used as a template node
        // id, as if clicked in the tree.
        switch (actionId){
            case querylinktmpl:
                if(evt.getReturnData() == null){
                    return;
                }
                this.templateTreeNodeClick(new TreeNodeEvent(evt,null, evt.getReturnData()));
                break;
            default:
                break;
        }
    }
    private Long getCommonParam(String param){
        // A missing parameter or the text "0" gives 0L; anything else is parsed as a long, for
        // example "1024" gives 1024L. Non-numeric text throws NumberFormatException.
        if ( getView().getFormShowParameter().getCustomParam(param) == null || "0".equals(getView().getFormShowParameter().getCustomParam(param).toString()))
            return 0L;
        return Long.parseLong(getView().getFormShowParameter().getCustomParam(param).toString());
    }
    @Override
    public void customEvent(CustomEventArgs e) {
        // Only the tab-close event (case-insensitive) reaches the base class; other custom events
        // are not passed on.
        if (CMDNAMEKEY.equalsIgnoreCase(e.getEventName())) {
            // 不能关闭最后一个页签.
            if (getReportTabInfoManager().getTabCount() == 1) {
                getView().showTipNotification(ResManager.loadKDString("最后一个页签无法关闭。","RptAdjustOffsetTemplatePlugin_4","fi-bcm-formplugin",new Object[0]));
                return;
            }
            super.customEvent(e);
        }
    }

    /**
     * 关闭指定tab的工况下，发消息给辅助页面
     *
     * @param key
     */
    @Override
    protected void closeTab(String key) {
        // The base class closes the tab first. A null or empty key then stops here. Otherwise the
        // entry page gets the updated tab manager, and the closed tab's values are dropped and the
        // cache persisted.
        super.closeTab(key);
        if (null == key || key.isEmpty())
            return;
        CommandParam newCom = new CommandParam(this.getSender(),
                "bcm_adjustoffset_entry",
                "addSelectedTap",
                this.getReportTabInfoManager());
        sendMsg(this.getView(), newCom);
        this.getSpreadDataCacheManager().clearInfoByTabKey(key);
        this.cacheSpreadDataCacheManager();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes sends the typed values, which also clears the cache. No clears them and reloads the
        // report for the new org. In both cases the entry page is told of the org change
        // afterwards.
        if("addEntry_comfirm".equals(callBackId)){
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes)
                this.sendToMainPage();
            else{
                // 如果选择不发生，则清空填写的数据
                this.clearSpreadDataCacheManager();
                this.loadReport();
            }
            CommandParam newCom = new CommandParam(
                    this.getSender(),
                    "bcm_adjustoffset_entry",
                    "changeOrg",
                    this.getSelectOrgId()
            );
            sendMsg(this.getView(), newCom);
        }
    }

    private void sendToMainPage() {
        // Values of every tab are gathered. When there are some, they go to the entry page and all
        // tab stores are cleared. When there are none, a tip is shown on the parent view and
        // nothing is sent.
        List<Map<String, Object>> entryList = getUpdateListFromCache();
        if (!entryList.isEmpty()) {
            CommandParam newCom = new CommandParam(
                this.getSender(),
                "bcm_adjustoffset_entry",
                "returnEntry",
                entryList);
            sendMsg(this.getView(), newCom);
            this.clearSpreadDataCacheManager();
        } else {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("没有填写任何值。","RptAdjustOffsetTemplatePlugin_5","fi-bcm-formplugin",new Object[0]));
        }
    }

    @SDKMark
    protected void clearSpreadDataCacheManager(){
        // Only the selected tab's cells are reset on the client (white background, no value).
        // Every tab's store is cleared and its tab model released from cacheService, and the cache
        // is then persisted once.
        this.getReportTabInfoManager().getTabs().forEach(tab->{
            if (tab.isSelected()){
                AdjustTabDataInfo tabDataInfo =  this.getSpreadDataCacheManager().queryInfoByTabKey(tab.getTabKey());
                if(tabDataInfo != null) {
                    tabDataInfo.forEach((pos,val)->{
                        Point point = ExcelUtils.pos2Point(pos);
                        getAdjustSheetHandler().setCellColorStyle(point.y, 1, point.x, 1, "#ffffff", 2);
                        getAdjustSheetHandler().setCellValue(point.y,point.x,null);
                    });
                }
            }
            this.getSpreadDataCacheManager().clearInfoByTabKey(tab.getTabKey());
            cacheService.release(tab.getTabKey());
        });
        this.cacheSpreadDataCacheManager();
    }
    private void cacheSpreadDataCacheManager() {
        // The manager's state is written to its cache first, and only then does pushCache run, so
        // the pushed page cache includes the latest values.
        this.getSpreadDataCacheManager().updateCache();
        pushCache();
    }

    /**
     * 获取需要发送到的主从调整分录列表数据
     * @return
     */
    @SDKMark
    protected List<Map<String, Object>> getUpdateListFromCache() {
        // One entry row per cached cell across all tabs. The tab's page, viewpoint and filter
        // members are the base, the cell's "KEY_DIM_FLAG" members overwrite them, and "summoney"
        // holds the value. Example: page Entity=E1 and cell members Account=A1 and Currency=$Cur
        // give {Entity:E1, Account:A1, Currency from the filter, summoney:value}.
        List<Map<String, Object>> updateEntryList = new ArrayList<>(16);
        for (ReportTabInfo reportTabInfo : this.getReportTabInfoManager().getTabs()){
            AdjustTabDataInfo tabDataInfo =  this.getSpreadDataCacheManager().queryInfoByTabKey(reportTabInfo.getTabKey());
            if (tabDataInfo == null || tabDataInfo.isEmpty())
                continue;
            // Each tab's own spread model is used, so members come from that tab's filters rather
            // than the one currently shown.
            SpreadManager sm = getSpreadModel(reportTabInfo.getTabKey());
            HashMap<String,Object> filterViewMap = initFilterViewMap(sm);
            tabDataInfo.forEach((pos, value) -> {
                Point point = ExcelUtils.pos2Point(pos);
                Cell cell = sm.getBook().getSheet(0).getCell(point.y, point.x);
                // Cells without dimension members, such as text cells, produce no entry row.
                if (cell.getUserObject("KEY_DIM_FLAG") == null)
                {
                    return;
                }
                // HashMap.clone gives each row its own shallow copy of the base map, so one cell's
                // members do not leak into the next row.
                Map<String,Object> entryData = (Map<String,Object>) filterViewMap.clone();
                ((List<DimMember>)cell.getUserObject("KEY_DIM_FLAG"))
                        .forEach((Consumer<DimMember>) dim -> {
                            if (!"$Cur".equalsIgnoreCase(dim.getNumber()))
                                entryData.put(dim.getDimension().getNumber(),dim.getNumber());
                        });
                entryData.put("summoney",value);
                updateEntryList.add(entryData);
            });
        }
        return updateEntryList;
    }
    @SDKMark
    protected HashMap<String, Object> initFilterViewMap(SpreadManager sm) {
        HashMap<String,Object> filterViewMap=new HashMap<>(10);
        // Viewpoint, page and filter domains are read in that order, taking only each dimension's
        // first member; a later domain overwrites the same dimension number.
        sm.getFilter().getViewPointDomain().getDimIterator().forEachRemaining(dim -> filterViewMap.put(dim.getNumber(),dim.getMembers().get(0).getNumber()));
        sm.getFilter().getPageDomain().getDimIterator().forEachRemaining(dim -> filterViewMap.put(dim.getNumber(),dim.getMembers().get(0).getNumber()));
        sm.getFilter().getFilterDomain().getDimIterator().forEachRemaining(dim -> filterViewMap.put(dim.getNumber(),dim.getMembers().get(0).getNumber()));
        return filterViewMap;
    }

    @Override
    public boolean isAdjust() {
        // Always true here, marking this report page as running in adjustment mode for inherited
        // logic.
        return true;
    }

    @Override
    protected void afterLoadReport() {
        // Checks are skipped in the zoomed view type. Otherwise the template must have a version
        // in effect for the "yearId" and "perioId" parameters, and the selected org's base tree
        // node must be among the template's distributed orgs. Failing either shows an empty report
        // and a tip and skips styling.
        super.afterLoadReport();
        ReportTabInfo tabModel = getCurrentReportTabInfo();
        if(tabModel != null){
            Long tmpId = LongUtil.toLong(tabModel.getTemplateId());
            if (!Boolean.TRUE.equals(getFormCustomParam("viewType"))){
                Map<Long,Long> source2Right = TemplateUtil.getRightTplIdByVersioned( this.getModelId(), this.getCommonParam("yearId"),
                        this.getCommonParam("perioId"), Collections.singleton(tmpId));
                if(source2Right.isEmpty() || source2Right.get(tmpId) == null){
                    loadEmptyReport();
                    this.getView().showTipNotification(ResManager.loadKDString("当前模板在已选财年期间不存在生效的版本，请检查模板版本化信息。","RptAdjustOffsetTemplatePlugin_6","fi-bcm-formplugin",new Object[0]));
                    return;
                }
                IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(getCtx().getModelNum(),"Entity",LongUtil.toLong(getSelectOrgId()));
                Map<Long, Set<Long>> distributeMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(this.getModelId(),Collections.singleton(tmpId));
                if(!distributeMap.getOrDefault(tmpId,Collections.emptySet()).contains((orgNode).getBaseTreeNode().getId())){
                    loadEmptyReport();
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织未分配报表模板，无法展示。","RptAdjustOffsetTemplatePlugin_7","fi-bcm-formplugin",new Object[0]));
                    return;
                }
            }
            // Styling, cached value colors and corner marks are applied only after a load that
            // passed the checks.
            refreshAdjustSpreadstyle();
        }
    }

    private void loadEmptyReport(){
        // The spreadsheet is replaced by a blank one-sheet workbook, the sheet and the whole
        // toolbar are locked, and both field panels are swapped for empty panels so no dimension
        // fields remain.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", getInitSpreadJson());
        SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), this.getSpreadKey(), Collections.singletonList(getEffectiveSheet().getSheetName()));
        SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), "report", true);
        FlexPanelAp emptyFlex = new FlexPanelAp();
        emptyFlex.setKey("fieldsetpanelap");
        this.getView().updateControlMetadata("fieldsetpanelap",emptyFlex.createControl());
        emptyFlex.setKey("morefieldsetpanel");
        this.getView().updateControlMetadata("morefieldsetpanel",emptyFlex.createControl());
    }
    /**
     * 状态控制 单元格样式,单元格左上角标
     */
    private void refreshAdjustSpreadstyle() {
        // Float F7 cells and special mark points are drawn only for dynamic reports. Status
        // styling follows, then cached values are repainted, then corner marks are recomputed and
        // flushed.
        if(DynamicUtils.isDynamicReport(getSpreadModel())){
            setFloatF7Cell();
            MarkSpecialCell.drawMarkPoint(getPageCache(), this.getView(),
                    this.getSpreadModel(), "report");
        }
        new ReportStyleHandle(this).statusAdjustControl();
        updateCellValue2CoclorCache();   // 更新有值单元的背景色
        updateFloatCellCornerMark();     // 更新单元格左上角标
    }

    public void clearAllSpreadFormula() {
        // For each cell with a formula, the client value is cleared when it is a JSONObject, and
        // the formula is removed. Queued commands are flushed once after the loop.
        this.getEffectiveSheet().iteratorCells(cell -> {
            if (cell.hasFormula()){
                Object value = this.getAdjustSheetHandler().getCellValue(cell.getRow(), cell.getCol(), Object.class);
                if (value instanceof JSONObject){
                    getAdjustSheetHandler().setCellValue(cell.getRow(),cell.getCol(),null);
                }
                this.getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
            }
        });
        doAfterSpreadEventHandle();
    }

    private String getInitSpreadJson(){
        // A blank workbook JSON: one sheet named "null" with 150 rows, 20 columns and an empty
        // data table.
        return "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"null\":{\"name\":\"null\",\"rowCount\":\"150\",\"columnCount\":\"20\",\"data\": {\"dataTable\": {}}}}}";
    }

    private void addLinkageMenu(boolean ishide){
        // Both linkage menu items are always added with the "invokeAction" callback. The flag is
        // passed as "isHide" for the context menu; only when it is false are the built-in items in
        // needHide hidden one by one as well.
        Map<String, Object> tmplParameter = new HashMap<>(16);
        tmplParameter.put("callback", "invokeAction");
        Map<String, Object> tmplItems = new HashMap<>(16);
        tmplItems.put("name", "queryLinkageEntryTemplate");
        tmplItems.put("text", ResManager.loadKDString("联动模板清单","RptAdjustOffsetTemplatePlugin_9","fi-bcm-formplugin",new Object[0]));
        tmplItems.put("workArea",new String[] { "viewport" });
        tmplParameter.put("items", new Map[] { tmplItems });
        SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "addContextMenuItems", "report",tmplParameter);

        Map<String, Object> parameter = new HashMap<>(16);
        parameter.put("callback", "invokeAction");
        Map<String, Object> items = new HashMap<>(16);
        items.put("name", "queryLinkageEntry");
        items.put("text", ResManager.loadKDString("查看联动信息","RptAdjustOffsetTemplatePlugin_10","fi-bcm-formplugin",new Object[0]));
        items.put("workArea",new String[] { "viewport" });
        parameter.put("items", new Map[] { items });
        SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "addContextMenuItems", "report",parameter);

        Map<String, Boolean>  param = new HashMap<>(16);
        param.put("isHide", ishide);
        SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "hideContextMenuItems","report",param);
        if (!ishide) {
            Map<String, Object>[] paramsHide = new Map[needHide.length];
            for (int i=0;i< needHide.length;i++) {
                Map<String, Object> pa = new HashMap<>(16);
                pa.put("name", needHide[i]);
                pa.put("isHide", true);
                paramsHide[i]= pa;
            }
            SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "hideContextMenuItems","report",paramsHide);
        }
    }
    public void queryLinkageEntryTemplate() {
        // Uses the top-left cell of the selection. Without "linkIds" on it, or when no related
        // template survives getEffectiveTmpl, only a tip is shown.
        Cell selectedCell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        if (selectedCell.getUserObject("linkIds")!=null) {
            String linkIds = (String)selectedCell.getUserObject("linkIds");
            Map<Long, String>  tmplIds2name = getEffectiveTmpl( getTemplateId(), linkIds, this.getTreeModel(this.getView(),"cache_treetemplate"));
            // The modal list receives a map of template id to role label; a choice made there
            // comes back through closedCallBack under querylinktmpl.
            if (tmplIds2name.size() > 0) {
                ListShowParameter param = new ListShowParameter();
                param.setFormId("bcm_linkagerpttmplquery");
                param.setBillFormId("bcm_linkagerpttmplquery");
                param.setCustomParam("tmplIds2name", tmplIds2name);
                param.setCloseCallBack(new CloseCallBack(this, querylinktmpl ));
                param.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(param);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("此单元格不存在符合条件的联动模板","RptAdjustOffsetTemplatePlugin_11","fi-bcm-formplugin",new Object[0]));
            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("此单元格不存在符合条件的联动模板","RptAdjustOffsetTemplatePlugin_11","fi-bcm-formplugin",new Object[0]));
        }
    }
    public void queryLinkageEntry() {
        // Opens a modal, single-select list of the linkage ids stored on the top-left selected
        // cell, with the model id passed along.
        Cell selectedCell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        if (selectedCell.getUserObject("linkIds")!=null) {
            String linkIds = (String)selectedCell.getUserObject("linkIds");
            ListShowParameter listparam = new ListShowParameter();
            listparam.setFormId("bcm_showlinkageentry");
            listparam.setBillFormId("bcm_linkagemapping_layout");
            listparam.setCustomParam("modelid", this.getModelId());
            listparam.setCustomParam("linkageIds",linkIds);
            listparam.getOpenStyle().setShowType(ShowType.Modal);
            listparam.setMultiSelect(false);
            this.getView().showForm(listparam);
        }
        else {
            this.getView().showTipNotification(ResManager.loadKDString("此单元格无主附联动信息","RptAdjustOffsetTemplatePlugin_12","fi-bcm-formplugin",new Object[0]));
        }
    }

    /**
     * The currentTmplId argument is not read here.
     */
    private Map<Long, String> getEffectiveTmpl(Long currentTmplId, String linkIds, TreeModel<?> treeModel) {
        Map<Long, String> id2name = new HashMap<>(16);
        // The comma-separated "linkIds" text is parsed to longs; a non-numeric part, including the
        // "0" stored for unknown rows, is still parsed, and a non-numeric one throws
        // NumberFormatException.
        String[] linkageIds = linkIds.split(",");
        List<Long> linkageIsList = new ArrayList<>(linkageIds.length);
        for (String s : linkageIds) {
            linkageIsList.add(Long.valueOf(s));
        }

        if (linkageIsList.size() > 0) {
            QFilter qf = new QFilter("id", "in", linkageIsList);
            DynamicObjectCollection linkMappingCol = QueryServiceHelper.query("bcm_linkagemapping",
                    "entryentity.template.id,entryentity.template.number, entryentity.template.name, entryentity.linkagetype",
                    new QFilter[]{qf});

            Map<Long, Set<Integer>> id2type = new HashMap<>(16);
            // Rows whose template number has no node in the template tree are skipped. For the
            // rest, the set of linkagetype values is gathered per template id, and the template's
            // name is stored first.
            for (DynamicObject dyn : linkMappingCol) {
                Long id = dyn.getLong("entryentity.template.id");
                String number = dyn.getString("entryentity.template.number");
                if (treeModel.searchByNodeAttribute( tree -> ((TemplateTreeNode) tree).getNumber().equals(number)) == null)
                    continue;
                Set<Integer> types;
                if (id2type.get(id) == null) {
                    types = new HashSet<>(16);
                    types.add(dyn.getInt("entryentity.linkagetype"));
                } else {
                    types = id2type.get(id);
                    types.add(dyn.getInt("entryentity.linkagetype"));
                }

                id2type.put(id, types);
                id2name.put(id, dyn.getString("entryentity.template.name"));
            }
            // The stored name is replaced by a role label: type 1, or both 2 and 3, gives "source,
            // target"; only 2 gives "target"; anything else gives "source". Example: {2,3} gives
            // "source, target", and {3} gives "source".
            for (Map.Entry<Long, String> entry : id2name.entrySet()) {
                Long id = entry.getKey();
                String showname = entry.getValue();
                Set<Integer> types = id2type.get(id);
                if (types.contains(1) || (types.contains(2) && types.contains(3))) {
                    showname = ResManager.loadKDString("源、目标","RptAdjustOffsetTemplatePlugin_13","fi-bcm-formplugin",new Object[0]);
                } else if (types.contains(2)) {
                    showname = ResManager.loadKDString("目标","RptAdjustOffsetTemplatePlugin_14","fi-bcm-formplugin",new Object[0]);
                } else {
                    showname = ResManager.loadKDString("源","RptAdjustOffsetTemplatePlugin_15","fi-bcm-formplugin",new Object[0]);
                }
                id2name.put(id, showname);
            }
        }
        return id2name;
    }
    @Override
    protected Set<Long> getPeriodMemberIds() {
        // The scenario field is set to an object carrying only the "scenarioId" parameter as its
        // id before the base class computes period members from the model.
        DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
        scene.set("id",getView().getFormShowParameter().getCustomParam("scenarioId"));
        this.getModel().getDataEntity().set("bcm_scenemembertree",scene);
        return super.getPeriodMemberIds();
    }

    @Override
    protected void afterInitPage() {
        super.afterInitPage();
        // Year, period, scenario and entity fields are disabled only when the model has that
        // property, so a layout without one of them is left untouched.
        Predicate<String> testControl = t ->  this.getModel().getProperty(t) != null;
        if(testControl.test("bcm_fymembertree"))
            this.getView().setEnable(Boolean.FALSE,"bcm_fymembertree");
        if(testControl.test("bcm_periodmembertree"))
            this.getView().setEnable(Boolean.FALSE,"bcm_periodmembertree");
        if(testControl.test("bcm_scenemembertree"))
            this.getView().setEnable(Boolean.FALSE,"bcm_scenemembertree");
        if(testControl.test("bcm_entitymembertree"))
            this.getView().setEnable(Boolean.FALSE,"bcm_entitymembertree");
    }

    public SpreadManager getSpreadModel(String tabKey ) {
        // Looks up the spread model of any tab by key through cacheService, not only the tab in
        // view; getUpdateListFromCache relies on this for every tab.
        return this.cacheService.getReportTabModel(this.getReportTabInfoManager().searchTab(tabKey)).getSpreadModel();
    }

    /**
     * Overridden with an empty body, so this page registers no spread shortcut keys.
     */
    @Override
    protected void registSpreadShortcutKey(){

    }
    @Override
    public void setSelectTmpId(String selectTmpId) {
        // Kept in the page cache under "templateselectedNodeId" so the value survives between
        // requests of this page.
        this.getPageCache().put("templateselectedNodeId", selectTmpId);
    }

    @Override
    public String getSelectTmpId() {
        return this.getPageCache().get("templateselectedNodeId");
    }
    @Override
    public String getSelectOrgId() {
        // The org id is kept in the page cache under "selectOrgId" and read as text; callers
        // convert it with LongUtil.toLong.
        return this.getPageCache().get("selectOrgId");
    }
    @Override
    public void setSelectOrgId(String selectOrgId) {
        this.getPageCache().put("selectOrgId", selectOrgId);
    }
    public BigDecimal getZoom() {
        // The "zoomChange" parameter is read as a string; missing or empty gives 1, and "1.5"
        // gives 1.5. Non-numeric text throws NumberFormatException.
        String zoom = (String)this.getView().getFormShowParameter().getCustomParam("zoomChange");
        return StringUtils.isNotEmpty(zoom) ? new BigDecimal(zoom) : BigDecimal.ONE;
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // Zoom changes on this page are only forwarded to the entry page as a "zoomChange"
        // command.
        CommandParam com = new CommandParam(this.getSender(),
                "bcm_adjustoffset_entry",
                "zoomChange",
                zoomChange
        );
        sendMsg(getView(), com);
    }

    @Override
    public boolean isOpenZoomChange() {
        return true;
    }

    public AdjustOperationContext getCtx() {
        // Built once from the model, "scenarioId", "yearId" and "perioId" parameters; each is 0
        // when missing or "0".
        if (ctx == null)
            ctx = new AdjustOperationContext(this.getModelId(),this.getCommonParam("scenarioId"),this.getCommonParam("yearId"),this.getCommonParam("perioId"));
        return ctx;
    }

    @Override
    public long getModelId() {
        // The model id comes from the "model" custom parameter, so it is 0 when that parameter is
        // absent or "0".
        return this.getCommonParam("model");
    }

    /**
     * 指令处理之后事件
     *
     * @param com
     */
    @Override
    public void afterDealMsg(CommandParam com) {
        doAfterSpreadEventHandle();  //向客户端发送反馈指令
    }

    @Override
    public void afterItemClick(ItemClickEvent evt) {
        // After the base toolbar handling, queued client commands are flushed.
        super.afterItemClick(evt);
        doAfterSpreadEventHandle();
    }

    /**
     * 表格事件处理之后事件
     *
     * @param actionName
     */
    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName){
        super.afterSpreadEventHandle(actionName);
        // For multi-cell value or formula updates, queued commands are flushed first and then the
        // cache is persisted.
        if(EventConstant.ActionName.UPDATE_MULVALUE==actionName || EventConstant.ActionName.UPDATE_MULFORMULA==actionName){
            doAfterSpreadEventHandle();
            cacheSpreadDataCacheManager();
        }

    }

    /**
     * 客户端反馈方法
     */
    protected void doAfterSpreadEventHandle(){
        // All handler proxy commands queued by this page's methods reach the client only through
        // this call.
        getAdjustSheetHandler().invokeCommands(false);
    }

    public AdjustSpreadActionHandlerProxy getAdjustSheetHandler() {
        // The proxy is created once, but on each call its spread manager is rebound to the current
        // tab's model, so queued commands address the tab in view.
        if(adjustSpreadActionHandlerProxy == null){
            adjustSpreadActionHandlerProxy = new AdjustSpreadActionHandlerProxy(this.getView(),getSpreadKey());
        }
        if(getCurrentReportTabInfo() != null){
            adjustSpreadActionHandlerProxy.setSpreadManager(getSpreadModel());
        }
        return adjustSpreadActionHandlerProxy;
    }

    public AdjustSpreadDataCacheManager getSpreadDataCacheManager(){
        // Created once per plugin instance on top of the page cache; the stored values live in
        // that cache.
        if(manager== null){
            manager = new AdjustSpreadDataCacheManager(getPageCache());
        }
        return manager;
    }
    @Override
    protected boolean willExecuteBizRule() {
        // Returns false so the base class does not run business rules on this page.
        return false;
    }

    @Override
    protected int getReportUnitInfo() {
        return 0;
    }

    @Override
    protected void controlFloatStyle(List<String> numbers, RangeModel rangeModel) {
        // The given member numbers and range are ignored; the whole adjustment styling is
        // re-applied instead.
        refreshAdjustSpreadstyle();
    }
    @Override
    protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
        // 调整分录页面不根据小数位对报表小数做处理
    }
    @Override
    protected void mergeInvokeUpdateValueCommands(Map<String, Object> e) {
        // Single value updates are queued on the handler proxy by row (R), column (C) and value
        // (V), so they reach the client with the next flush.
        getAdjustSheetHandler().setCellValue((Integer) e.get( SpreadProperties.UpdataValueMethod.R.k()),
                (Integer) e.get( SpreadProperties.UpdataValueMethod.C.k()),
                e.get( SpreadProperties.UpdataValueMethod.V.k()));
    }

    @Override
    protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> item) {
        // Each map in the list is queued the same way by row, column and value, and all are sent
        // together by the next flush.
        item.forEach(e->{
            getAdjustSheetHandler().setCellValue((Integer) e.get( SpreadProperties.UpdataValueMethod.R.k()),
                    (Integer) e.get( SpreadProperties.UpdataValueMethod.C.k()),
                    e.get( SpreadProperties.UpdataValueMethod.V.k()));
        });
    }

    @Override
    protected void refreshReport() {
        // Formulas are cleared first in both branches. When config "CM045" has the given child
        // parameter set, the base refresh runs and nothing else.
        this.clearAllSpreadFormula();
        boolean showReportData = ConfigServiceHelper.getBoolChildParam(this.getModelId(), "CM045",
                ChildConfigEnum.BOTTOMREFRESH.getBusinesstypevalue());
        if(showReportData){
            super.refreshReport();
            return;
        }
        // Otherwise every multidimensional data cell is blanked. When noEntity is true it stops
        // there; else client values, org values, the copied sheet and member groups are refreshed,
        // and the page is marked unmodified.
        this.getEffectiveSheet().iteratorCells(cell -> {
            if (cell.isMdDataDomain())
                getAdjustSheetHandler().setCellValue(cell.getRow(),cell.getCol(),null);
        });
        if(noEntity())
            return;
        refreshClientRptValue(); //刷新报表
        transOrgEcValue();
        ReportFormulaUtil.copyExcel(getSpreadModel(), getView().getService(IClientViewProxy.class), "report");
        ReportFormulaUtil.getMemberGroupCell(getSpreadModel());
        setModified( false );
    }

    @Override
    protected String getReportDataSelectSchemeType() {
        return "3";
    }

    @Override
    public void pageRelease(EventObject e) {
        // After base release, a split-screen page tells the entry page that it closed, passing the
        // main page id.
        super.pageRelease(e);
        if(isSpiltScreanModel()){
            //关闭时通知源页面
            CommandParam com = new CommandParam(this.getSender(),
                    "bcm_adjustoffset_entry",
                    "closedSpiltScreanModel",
                    this.getMainPageId()
            );
            sendMsg(getView(),com);
        }
    }
    @Override
    public boolean isSpiltScreanModel() {
        // Split-screen mode is on exactly when a non-empty split-screen page id exists; dealMsg,
        // disPatchMsg and pageRelease all depend on it.
        return StringUtils.isNotEmpty(getSpiltScreanPageId());
    }
}
