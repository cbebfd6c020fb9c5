/*
 * Lets a user choose a model (体系) and a scenario, browse that model's report templates in a tree,
 * open one in a spreadsheet tab, pick a cell and return that cell's location to the form that
 * opened this one. A change to model or scenario reaches propertyChanged, which closes the open
 * tabs and rebuilds the tree through refreshTree, buildLeftTree and setScenarioFilte. A tree
 * click, a search hit or search navigation calls treeNodeClick, then changeTemplate, then
 * increaseReportTab, which registers and activates a tab; tabSelected then loads the report. Each
 * cell selection writes the position both to the position field and, as a Base64 serialized map,
 * to the page cache; btn_confirm hands that map back to the parent. All shared state lives in the
 * page cache: model and scenario ids, the serialized tree, search hits and the focused hit, the
 * blank spread, the selected tab key, and the flags "show", "first" and "tabselect".
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByTemplateStyleView;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * 报表单元格跳转凭证
 */
public class ReportToVoucherPlugin extends AbstractMultiReportPlugin implements TabSelectListener, TreeNodeClickListener {

    /**
     * Page cache key for the serialized template tree. initTree writes it; searchMember and the
     * search navigation buttons in click read it back.
     */
    private static final String CACHE_TREETEMPLATE = "cache_treetemplate";
    /**
     * Page cache key for the JSON list of node ids matched by the last search. refreshTree removes
     * it so that hits from an older tree are not navigated.
     */
    private static final String ROWRLIST = "rlist";
    /**
     * Page cache key for the index, stored as a string, of the focused search hit in that list.
     * searchMember resets it to "0".
     */
    private static final String RFOCUS = "rfocus";
    /**
     * Client command name that closeTab0 executes with a tab key to close that tab on the client.
     */
    private static final String CMDNAMEKEY = "closeTab";

    /**
     * Built in initialize over this form's page cache. It persists the tab manager and releases
     * the cached data of closed tabs, so it must exist before increaseReportTab or closeTab0 runs.
     */
    private ReportCacheService cacheService;

    /**
     * Dimension keys that initialize gives a leaf-only single-select F7; scenario is the only one.
     */
    private static final List<String> dimKeys = Collections.singletonList("scenario");


    /**
     * Serves both as the name of the template-type field and as the page cache key where
     * propertyChanged stores that field's value for buildLeftTree.
     */
    private static final String SHOWTMPTYPE_CACHE = "showtmptype";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    private static final String MODEL_ID = "modelid";
    private static final String SCENARIO = "scenario";
    private static final String TREEVIEW_ENTITY = "treeview_entity";
    private static final String POSITION = "position";
    private static final String TAB_SELECT = "tabselect";
    private static final String SEARCH_BEFORE = "searchbefore";
    private static final String SEARCH_NEXT = "searchnext";
    private static final String RPTEXP = "rptexp";
    private static final String TEMPLATE_ID = "templateid";
    private static final String POSITION_JSON = "positionjson";
    private static final String SPREAD = "spread";


    /**
     * Registers scenario as a LEAF single-member F7 before creating the cache service. The cache
     * service is bound to this page's cache, so tab state survives between requests.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 维度单选类型设置
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        cacheService =  new ReportCacheService(this.getPageCache());
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        TreeView modelTreeView = this.getControl(TREEVIEW_ENTITY);
        modelTreeView.addTreeNodeClickListener(this);

        BasedataEdit basedataEdit = (BasedataEdit) getControl(SCENARIO);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit basedataEditModel = (BasedataEdit) getControl(MODEL);
        if (basedataEditModel != null) {
            basedataEditModel.addBeforeF7SelectListener(this);
        }
        // 添加标签页页签事件监听
        Tab reportTab = this.getControl("reporttab");
        reportTab.addItemClickListener(this);
        reportTab.addTabSelectListener(this);
        this.addClickListeners(SEARCH_BEFORE, SEARCH_NEXT, "btn_confirm", "btn_cancel");
        Search sl= this.getControl("templatesearchap");
        // Search text is trimmed and lowercased before searchMember runs. Empty text only shows a
        // tip and leaves the previous hits in the cache.
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {

                if (event.getText() != null && !"".equals(event.getText())) {
                    searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
                } else {
                    ReportToVoucherPlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });
        // Runs after every cell selection in the spreadsheet. It does nothing until some report
        // tab is selected, because it reads the effective sheet of that tab.
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, event -> {
            if(this.getReportTabInfoManager().getCurrSelectReportTabInfo()==null){
                return;
            }
            // "show" is set only when the form was opened with rptexp. On the first selection
            // after that, the selection moves to the first cell of initposition: for "B3:D3" the
            // part before ':' is "B3", where point.y is the row and point.x the column. The flag
            // is then removed so this happens only once.
            if(this.getPageCache().get("show")!= null){
                String initpos =  this.getPageCache().get("initposition");
                Point point = ExcelUtils.pos2Point(initpos.split(":")[0]);
                // The server selector and the client selection are set together, so the cell read
                // below matches what the user sees highlighted.
                setSelector(new SpreadSelector(point.y, point.x, point.y, point.x));
                Map<String, Integer> selectparams = new HashMap<>();
                selectparams.put("r", point.y);
                selectparams.put("c", point.x);
                selectparams.put("rc", 1);
                selectparams.put("cc", 1);
                SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "report", selectparams);
                this.getPageCache().remove("show");
            }
            // 用户单击时后台获取选中的行和列
            Cell cell = this.getEffectiveSheet().getCell(this.getSpreadSelector().getStartRow(),
                    this.getSpreadSelector().getStartCol());

            // 单元格选择结束后，在状态栏显示选中单元格的信息
            setReportStausBar(event);
            // Only the start cell of the selection is used, so a multi-cell selection is reduced
            // to its top-left cell.
            this.setSelectRptPosition(cell);
        });
    }

    /**
     * Turns the chosen cell into a position text, writes it to the position field as
     * "templateName!position" and caches it inside a Base64 serialized map for btn_confirm. A
     * scenario must be selected, because its id is read through a direct cast.
     */
    private void setSelectRptPosition(Cell cell) {
        Map<String, Object> returnData = new HashMap<>();
        String tmplName = getTemplateModel().getName();
        int row = cell.getRow();
        int col = cell.getCol();
        String position = ExcelUtils.xy2Pos(col, row);
        // 框内格式，判断选定位置是否在框格内
        if(TemplateTypeEnum.DYNA.getType() == this.getTemplateModel().getTemplateType()){
            int direct= 0;
            for (PositionInfo e : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
                List<BasePointInfo> basepoints = e.getBasePoints();
                if (basepoints.isEmpty()) {
                    continue;
                }
                // The direction comes from the first base point of the first non-empty position
                // info and is reused for every later area.
                if (direct == 0) {
                    direct = basepoints.get(0).getDirect();//方向
                }
                boolean hitposition = false;
                for (BasePointInfo basepoint : basepoints) {
                    RangeModel b = new RangeModel(basepoint.getDynaRange());
                    // When the direction is 2, the column is kept and the rows stretch to the
                    // range. For example, with Y_start 3 and Y_end 8 the result is xy2Pos(x,3) +
                    // ":" + xy2Pos(x,8).
                    if(direct ==2) {//取x坐标
                        if (b.getY_start() <= ExcelUtils.pos2Y(position) && ExcelUtils.pos2Y(position) <= b.getY_end()) {
                            position = ExcelUtils.xy2Pos(ExcelUtils.pos2X(position), b.getY_start())+":" + ExcelUtils.xy2Pos(ExcelUtils.pos2X(position),b.getY_end());
                            hitposition = true;
                        }
                    } else {
                        // For any other direction, the row is kept and the columns stretch from
                        // X_start to X_end of the range.
                        if (b.getX_start() <= ExcelUtils.pos2X(position) && ExcelUtils.pos2X(position) <= b.getX_end()) {
                            position =   ExcelUtils.xy2Pos(b.getX_start(), ExcelUtils.pos2Y(position))+":" + ExcelUtils.xy2Pos(b.getX_end(),ExcelUtils.pos2Y(position));
                            hitposition = true;
                        }
                    }
                    // The first range that contains the cell wins. Both loops stop there, so the
                    // already widened "a:b" text is not matched again.
                    if(hitposition) {
                        break;
                    }
                }
                if(hitposition){
                    break;
                }
            }
            // Both branches write the same format; for a non-dynamic template the position is a
            // single cell such as "B3".
            this.getModel().setValue(POSITION, tmplName + "!" + position);
        }else {
            this.getModel().setValue(POSITION, tmplName + "!" + position);
        }
        // These keys are the ones afterCreateNewData reads from rptexp, so the string returned on
        // confirm can reopen this form at the same template and cell.
        returnData.put(TEMPLATE_ID, Long.toString(this.getTemplateModel().getId()));
        returnData.put(MODEL_ID, String.valueOf(this.getModelId()));
        returnData.put(SCENARIO + "id", ((DynamicObject)this.getModel().getValue(SCENARIO)).getString("id"));
        returnData.put(POSITION, position);
        getPageCache().put(POSITION_JSON, SerializationUtils.serializeToBase64(returnData));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When a non-empty rptexp parameter is passed and this page has not handled it yet, the
        // code restores model, scenario, template and cell from it. The "first" flag stops this
        // from running again on the same page.
        if(this.getFormCustomParam(RPTEXP)!= null && !StringUtils.isEmpty((CharSequence) this.getFormCustomParam(RPTEXP)) && this.getPageCache().get("show") == null && this.getPageCache().get("first") == null){
            this.getPageCache().put("show", (String) this.getFormCustomParam(RPTEXP)); // 传递参数 从右键菜单打开
            this.getPageCache().put("first", "true");
            String json = (String) this.getFormCustomParam(RPTEXP);
            Map<String,Object> map = (Map<String,Object>)SerializationUtils.deSerializeFromBase64(json);
            this.getModel().setValue(MODEL, map.get(MODEL_ID));
            // The model id goes straight into the cache because getModelId prefers the cached
            // value over the field.
            getPageCache().put(MODEL_ID, (String)map.get(MODEL_ID)); // 存储modelid到缓存
            this.getModel().setValue(SCENARIO, map.get(SCENARIO+"id"));
            // This stores the id under "scenarioId", the key that changeTemplate passes to the
            // report postman.
            getPageCache().put(SCENARIO+"Id", (String)map.get(SCENARIO+"id"));
            refreshTree();
            TreeView treeView = (TreeView)this.getControl(TREEVIEW_ENTITY);
            // Focusing the node and sending a synthetic click opens the template tab. initposition
            // is saved afterwards for the CELL_SELECT handler to apply.
            treeView.focusNode(new TreeNode(null, (String)map.get(TEMPLATE_ID),""));
            this.treeNodeClick(new TreeNodeEvent("", null, map.get(TEMPLATE_ID)));
            this.getPageCache().put("initposition", (String)map.get(POSITION));
            // The incoming string also serves as the confirm result, so confirming without
            // clicking a cell returns the original position.
            this.getPageCache().put(POSITION_JSON, json);
        }else{
            // Otherwise the client is asked for the current empty spread JSON. The client answers
            // through invokeAction, which calls setBlankSpread.
            Map<String, String> params = new HashMap<>();
            params.put("callback", "invokeAction");  //返回结果 回调的 js方法名
            params.put("invokemethod", "setBlankSpread");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(),"report", params);
        }
    }


    /**
     * Once a model id is known, the scenario field is replaced by a leaf-only single-member F7 of
     * that model. With model id 0 the default control stays, and beforeF7Select blocks it.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String f7Key = e.getKey();
        long modelId = getModelId();
        if (f7Key.equals(SCENARIO) && modelId != 0) {
            String pagekey = e.getKey();
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(
                    getView(), getModel(), modelId, f7Key, pagekey, (ev) ->
                            getSingleMemberF7Handle(
                                    Lists.newArrayList(this.getDimKeysFromCache().keySet()))
                                    .beforeSingleMemberF7Select(ev), false, SingleF7TypeEnum.LEAF);
            e.setControl(f7);
        }
    }

    /**
     * Keeps only the first blank spread received; closeTab0 restores it after closing all tabs. It
     * is never set on the rptexp path, because that path does not request the spread.
     */
    public void  setBlankSpread(String spreadjson)
    {
        if (getPageCache().get(SPREAD) == null){
            getPageCache().put(SPREAD,spreadjson);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case MODEL:
                if (this.getModel().getValue(MODEL) != null) {
                    this.getPageCache().put(MODEL_ID,  ((DynamicObject)this.getModel().getValue(MODEL)).getString("id"));
                }
                // The handler returns early only when the old value was null and the "tabselect"
                // flag holds "tabselect", the value tabSelected sets just before writing model and
                // scenario back. In every other case the tabs close, the tree is rebuilt and the
                // flag is cleared to "".
                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                if (oldValue == null && (oldValue != null ||"tabselect".equals(getPageCache().get("tabselect")))) {
                    return;
                }
                // Clearing scenario and position here means a new model always starts without a
                // scenario, so refreshTree empties the tree until a scenario is picked.
                initF7();
                // A null key makes closeTab0 close every open tab and restore the blank spread.
                closeTab0(null);
                this.refreshTree();
                this.getModel().setValue(POSITION,null);
                this.getPageCache().remove("positionjson");
                this.getPageCache().put("tabselect", "");
                break;
            case SCENARIO:
                if (this.getModel().getValue(SCENARIO) != null) {
                    this.getPageCache().put("scenarioId",  ((DynamicObject)this.getModel().getValue(SCENARIO)).getString("id"));
                }
                DynamicObject scenariooldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                if (scenariooldValue == null && (scenariooldValue != null ||"tabselect".equals(getPageCache().get("tabselect")))) {
                    return;
                }

                closeTab0(null);
                this.refreshTree();
                this.getModel().setValue(POSITION,null);
                this.getPageCache().remove("positionjson");
                this.getPageCache().put("tabselect", "");

                break;
            case SHOWTMPTYPE_CACHE:
                // The new template type is cached before refreshTree so that buildLeftTree filters
                // with it; open tabs are left as they are.
                String showType = (String) e.getChangeSet()[0].getNewValue();
                this.getPageCache().put(SHOWTMPTYPE_CACHE, showType);
                refreshTree();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the report of the clicked tab, then writes back the model and scenario ids saved just
     * before loading. The "tabselect" flag set first lets propertyChanged tell these writes apart
     * from user edits. Both model and scenario must be set, because their ids are read through
     * direct casts.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String currentTab = event.getTabKey();
        this.getPageCache().put("tabkey_selected", currentTab);
        switchTab(currentTab);
        // tab切换时将appid置为cm
        this.getView().getFormShowParameter().setAppId("cm");
        getPageCache().put("thismodel", ((DynamicObject)this.getModel().getValue(MODEL)).getString("id"));
        getPageCache().put("thisscenario", ((DynamicObject)this.getModel().getValue(SCENARIO)).getString("id"));
        super.loadReport();
        // 加载报表后用pagecache值恢复体系和场景
        String modelid = getPageCache().get("thismodel");
        String scenarioid = getPageCache().get("thisscenario");
        this.getPageCache().put("tabselect", "tabselect");
        this.getModel().setValue(MODEL, modelid );
        this.getModel().setValue(SCENARIO, scenarioid );
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = ((BasedataEdit)event.getSource()).getKey();
        if (SCENARIO.equals(key)) {
            // Picking a scenario is blocked while getModelId returns 0, that is, when neither the
            // cache nor the field holds a model.
            if (this.getModelId() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系","ReportToVoucherPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
                event.setCancel(true);
                return;
            }
            BasedataEdit base = (BasedataEdit) event.getSource();
            List<QFilter> qFilters = base.getQFilters();
            if (qFilters == null) {
                qFilters = Lists.newArrayList();
                base.setQFilters(qFilters);
            }
            // Limits the choice to leaf members of the cached model id, with isleaf compared to
            // "1". The filter is added to the control's own filter list.
            qFilters.add(QFilter.of("model = ? and isleaf = ?", new Object[]{getPageCache().get(MODEL_ID), "1"}));
            // the single-member picker (onGetControl) opens a member tree of the model's leaves, not a list
            if (event.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setQFilters(qFilters);
            }
        }
        if (MODEL.equals(key)) {
            BasedataEdit base = (BasedataEdit) event.getSource();
            List<QFilter> qFilters = base.getQFilters();
            if (qFilters == null) {
                qFilters = Lists.newArrayList();
                base.setQFilters(qFilters);
            }
            // Offers only models whose ReportType is RPT, CM or PUB. The noNeedDefaultQFilter
            // custom parameter is set to true alongside.
            QFilter qf = new QFilter("ReportType", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.CM.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
            qFilters.add(qf);
            // Unlike the scenario branch, this one casts to ListShowParameter without checking the
            // type.
            ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = param.getListFilterParameter();
            listFilterParameter.setQFilters(qFilters);
            event.getFormShowParameter().setCustomParam("noNeedDefaultQFilter", Boolean.TRUE);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /**
     * Clears scenario and position and pushes both to the client; only a model change calls it.
     */
    private void initF7() {
        this.getModel().setValue(SCENARIO, null);
        this.getModel().setValue(POSITION, "");
        this.getView().updateView(SCENARIO);
        this.getView().updateView(POSITION);
    }

    /**
     * Drops the search state first. The tree is then built only when both model and scenario are
     * set, because setScenarioFilte needs the scenario; otherwise all nodes are removed.
     */
    private void refreshTree() {
        this.getPageCache().remove(ROWRLIST);
        this.getPageCache().remove(RFOCUS);
        if (this.getModel().getValue(MODEL) == null  || this.getModel().getValue(SCENARIO) == null ) {
            TreeView tree = this.getControl(TREEVIEW_ENTITY);
            tree.deleteAllNodes();
        } else {
            Long modelid = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
            buildLeftTree(modelid);
        }
    }


    /**
     * When the model has no template catalogs, the tree is emptied. Otherwise a "全部" root is built
     * over the catalogs with templates of the model where usage is 1, status is 1 and the type is
     * not MSN. The cached show type is passed on, and the callback prunes templates by scenario.
     */
    private void buildLeftTree(Long modelid) {
        // 获取报表视图主键ORM
        DynamicObjectCollection rootNodecollection = this.getTreeListORM(modelid);
        if (rootNodecollection == null || rootNodecollection.isEmpty()) {
            TreeView tree = this.getControl(TREEVIEW_ENTITY);
            tree.deleteAllNodes();
        } else {
            AbstractTreeNode<Object> root = new TemplateTreeNode("root", ResManager.loadKDString("全部", "ReportToVoucherPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
            String showType = this.getPageCache().get(SHOWTMPTYPE_CACHE);
            //组合条件查询模版树节点信息
            QFBuilder qfBuilder=new QFBuilder();
            qfBuilder.add("model","=",modelid);
            qfBuilder.add("usage","=","1");
            qfBuilder.add("templatetype","!=", String.valueOf(TemplateTypeEnum.MSN.getType()));
            qfBuilder.add("status","=", "1");

            // showType 用于根据显示模板类型过滤模板树
            root = TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) root, () -> qfBuilder.toArray(), showType,(templateColls)->{
                setScenarioFilte(templateColls);
            });
            root.SetIsOpened(true);
            this.initTree(root);
        }
    }

    /**
     * Removes from the given collection, in place, each template whose range in
     * bcm_scenemembertree does not include the selected scenario. For example, with ids {10, 11,
     * 12} and only 11 outside the range, the rows for 10 and 12 remain. An empty collection skips
     * the range lookup.
     */
    private void setScenarioFilte(DynamicObjectCollection templateColls) {
        // 不用权限组,增加场景权限
        Set<Long> havePermIds = new HashSet<>();
        templateColls.forEach(dyn -> havePermIds.add(dyn.getLong("id")));
        if(!havePermIds.isEmpty()) {
            Long scenarioId = Long.valueOf(((DynamicObject)this.getModel().getValue(SCENARIO)).getString("id"));
            List<TemplateModel> templateModels = TemplateRangeService.getTemplateModels(havePermIds, getModelId(), false, true);
            for (TemplateModel t : templateModels) {
                if (!TemplateRangeService.isInnerRange("bcm_scenemembertree", t, scenarioId)) {
                    havePermIds.remove(t.getId());
                }
            }
        }
        // The iterator's remove drops rows while walking, so the collection handed in by
        // TreeBuilder itself shrinks.
        Iterator<DynamicObject> it = templateColls.iterator();
        while (it.hasNext()) {
            if (!havePermIds.contains(it.next().getLong("id"))) {
                it.remove();
            }
        }
    }

    /**
     * 根据模型ID查找报表视图主键及其名称
     */
    private DynamicObjectCollection getTreeListORM(Long modelid) {
        // Catalogs are fetched for this model only and sorted by longnumber.
        QFilter filterModel = new QFilter("model","=",modelid);
        return ReportListUtil.getCollection("bcm_templatecatalog",new QFilter[] {filterModel}, "longnumber");
    }

    /**
     * Renders the tree into the control. The cache entry is written only when the root has
     * children; a null root leaves the control untouched.
     */
    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl(TREEVIEW_ENTITY);
        if (root != null) {

            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            treemodel.buildEntryTree(tree);
            if (root.getChildren() == null) {
                return;
            }
            // 存储模板树到缓存
            treemodel.ache2page(this.getPageCache(), CACHE_TREETEMPLATE);
        }
    }

    /**
     * Matches a case-insensitive substring against every node under the root of the cached tree.
     * It stores the hit ids with focus index 0, focuses and clicks the first hit, which opens its
     * template, and expands its ancestors. Nothing happens without a scenario or a cached tree.
     */
    private void searchMember(String text) {
        if(this.getModel().getValue(SCENARIO)==null){
            return;
        }
        List<String> list = new ArrayList<>(10);
        TreeView treeView = this.getControl(TREEVIEW_ENTITY);
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), CACHE_TREETEMPLATE);
        if (treeModel == null) {
            return;
        }
        ITreeNode root = treeModel.getRoot();
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(), p -> {
            return p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH));
        });
        for(AbstractTreeNode<Object> node : lists){
            list.add(node.getId());
        }

        if (!list.isEmpty()) {
            this.getPageCache().put(ROWRLIST, SerializationUtils.toJsonString(list));
            this.getPageCache().put(RFOCUS, "0");
            String focusnode = list.get(0);
            // A hit directly under no parent is focused with a null parent id.
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId,focusnode,""));
            treeView.treeNodeClick(parentId, focusnode);
            String temp = parentId;
            // Walks upward from the parent, expanding each ancestor. It stops at a node that has
            // no parent or is not found in the tree model.
            while(true){
                if(temp != null){
                    String obj = temp;
                    treeView.expand(obj);
                    if(treeModel.searchByNodeId(obj) == null || treeModel.searchByNodeId(obj).getParent() == null){
                        break;
                    }
                    temp = treeModel.searchByNodeId(obj).getParent().getId();
                }else{
                    break;
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。","ReportToVoucherPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IFormView view = this.getView();
        if (SEARCH_BEFORE.equals(key) || SEARCH_NEXT.equals(key)) {
            int rowCount = 0;
            TreeView treeView = this.getControl(TREEVIEW_ENTITY);
            TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache(), CACHE_TREETEMPLATE);
            String rowcache = this.getPageCache().get(ROWRLIST);
            String count = this.getPageCache().get(RFOCUS);
            // Without a cached index the position counts as 0.
            if (count != null) {
                rowCount = Integer.parseInt(count);
            }
            if (rowcache == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。","ReportToVoucherPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            // Reads back the JSON list written by searchMember; each element is turned into a
            // string with String.valueOf before lookup.
            List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
            // Previous at index 0, or next at the last index, only shows a tip. For example, with
            // 3 hits and index 2, next reports the last item and does not move.
            if(SEARCH_BEFORE.equals(key)) {
                if (0 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。","ReportToVoucherPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                rowCount--;
            } else if(SEARCH_NEXT.equals(key)){
                if(rowList.size()-1 == rowCount){//容量-1
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。","ReportToVoucherPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                rowCount++;
            }
            String focusnode = String.valueOf(rowList.get(rowCount));//小于容量
            // The new index is saved before focusing, so the next press continues from this hit.
            this.getPageCache().put(RFOCUS, String.valueOf(rowCount));
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId,focusnode,""));
            treeView.treeNodeClick(parentId, focusnode);
            String temp = parentId;
            while(true){
                if(temp != null){
                    String obj = temp;
                    treeView.expand(obj);
                    if(treeModel.searchByNodeId(obj) == null || treeModel.searchByNodeId(obj).getParent() == null){
                        break;
                    }
                    temp = treeModel.searchByNodeId(obj).getParent().getId();
                }else{
                    break;
                }
            }
        }
        else if(("btn_confirm").equals(key)) {
            // Returns the Base64 string built by setSelectRptPosition or passed in as rptexp.
            // Without either, only a message is shown and the form stays open.
            if(this.getPageCache().get(POSITION_JSON) != null) {
                //获取返回字符串，回传参数
                view.returnDataToParent(this.getPageCache().get(POSITION_JSON));
                view.close();
            } else {
                this.getView().showMessage(ResManager.loadKDString("请选择单元格位置", "ReportToVoucherPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
            }
        }

        else if("btn_cancel".equals(key)) {
            view.close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // The root node is ignored. Every other node id is parsed as a template id with
        // Long.valueOf, so a non-numeric id would throw NumberFormatException.
        String selectedNodeId = (String) event.getNodeId();
        if (!"root".equals(selectedNodeId)) {
            getPageCache().put("templateselectedNodeId", selectedNodeId);
            this.changeTemplate(Long.valueOf(selectedNodeId));
        }
    }



    /**
     * Loads the template entity; if loading throws, no tab opens. The postman receives scenarioId,
     * yearId, periodId and currencyId as they stand in the page cache; this class writes only
     * scenarioId.
     */
    private void changeTemplate(Long selectedNodeId) {
        DynamicObject dynamicObject = null;
        try {
            dynamicObject = BusinessDataServiceHelper.loadSingle(selectedNodeId, "bcm_templateentity");
        } catch (Exception e) {
            // 加载模板失败时不切换
            return;
        }
        IPageCache pageCache = getPageCache();
        // Marks in the cache that a report has been opened.
        pageCache.put("viewDim", "haveOpenReport");

        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dynamicObject);
        ReportPostmanByTemplateStyleView pm = new ReportPostmanByTemplateStyleView(Long.valueOf(template.getId()),
                pageCache.get("scenarioId"),pageCache.get("yearId")
                ,pageCache.get("periodId"),pageCache.get("currencyId"), this.getModelId());
        this.increaseReportTab(pm);
    }

    /**
     * Adds one tab per postman pair, named from collectSortNameByIds0, and records the key of the
     * first tab actually added. If any tab is new, the tab control is rebuilt and that tab
     * activated. The first pair's tab is then activated and selected in all cases, so opening an
     * already open template switches to its tab.
     */
    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        Map<Object, DynamicObject> names = collectSortNameByIds0(postman);
        List<String> newTabSelKey = new ArrayList<>(1);
        postman.getPairs().forEach(e -> {
            ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e), names.get(postman.querySortPrimaryPK(e)).getString("name")
                    , e.p2, postman.getTemplatePK(e), getLoadReportModelType());
            boolean hasAdd = getReportTabInfoManager().addReportTabInfo4List(tabInfo);
            if (hasAdd && newTabSelKey.isEmpty()) {
                newTabSelKey.add(tabInfo.getTabKey());
            }
        });
        cacheService.cacheReportTabInfoManager(this.getReportTabInfoManager());
        if (!newTabSelKey.isEmpty()) {
            this.recontructReportTab();
            Tab reporttab = this.getControl("reporttab");
            reporttab.activeTab(newTabSelKey.get(0));
        }
        Tab reporttab = this.getControl("reporttab");
        reporttab.activeTab(postman.getTabKey(postman.getPairs().get(0)));
        reporttab.selectTab(postman.getTabKey(postman.getPairs().get(0)));

        // A lone tab is marked selected and the manager cached again, so the tab state read later
        // sees it as current.
        if (this.getReportTabInfoManager().getTabCount() == 1){
            this.getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
            cacheService.cacheReportTabInfoManager(this.getReportTabInfoManager());
        }
    }

    /**
     * Rebuilds the whole tab control metadata from the tab manager, in its iteration order, with a
     * zh_CN busy tip. Afterwards each page is made closable in a separate update per key.
     */
    private void recontructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<>();

        Iterator<ReportTabInfo> it = this.getReportTabInfoManager().iterator();
        while(it.hasNext()){
            ReportTabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN",
                ResManager.loadKDString("数据加载中，请稍后...", "ReportToVoucherPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("reporttab", features);
        Map<String, Object> closeMap = new HashMap<>();
        closeMap.put("closable", true);
        keys.forEach(key -> {
            this.getView().updateControlMetadata(key, closeMap);
        });
    }

    /**
     * The event argument is used as the tab key; a null or empty argument closes every tab.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        this.closeTab0(e.getEventArgs());
    }

    /**
     * With no key, every tab is released from both the manager and the cache service, closed on
     * the client, and the blank spread is shown again when one was cached. With a key, only that
     * tab is released, and the neighbour returned by getLastTabKey becomes active.
     */
    private void closeTab0(String key) {
        ReportTabManager reportTabManager = this.getReportTabInfoManager();
        if (key == null || key.isEmpty()) {
            List<String> tabkeys = new ArrayList<>();
            reportTabManager.getTabs().forEach(tab-> {
                tabkeys.add(tab.getTabKey());
                cacheService.release(tab.getTabKey());
            });
            reportTabManager.releaseAll();
            cacheService.cacheReportTabInfoManager(reportTabManager);
            this.getPageCache().put("tabkey_selected", "");
            for(String s : tabkeys){
               this.getView().executeClientCommand(CMDNAMEKEY,new Object[]{s});
            }
            // 空白表格仅在非右键打开时缓存
            String blankSpread = this.getPageCache().get(SPREAD);
            if (blankSpread != null) {
                // The cached value has its first six characters dropped, then it is Base64
                // decoded, gunzipped and read as UTF-8 before being sent to the client.
                String spreadjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(blankSpread.substring(6))), java.nio.charset.StandardCharsets.UTF_8);
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadjson);
            }
        } else {
            reportTabManager.releaseByKey(key);
            cacheService.release(key);
            cacheService.cacheReportTabInfoManager(reportTabManager);
            String lastTabKey = reportTabManager.getLastTabKey(key);
            // The neighbour is activated only when it differs from the selected tab, which avoids
            // re-activating the current tab.
            if (lastTabKey != null && !lastTabKey.equals(this.getPageCache().get("tabkey_selected"))) {
                this.getPageCache().put("tabkey_selected", lastTabKey);
                Tab tab = this.getControl("reporttab");
                tab.activeTab(lastTabKey);
            }
            this.getView().executeClientCommand(CMDNAMEKEY,new Object[]{key});
        }
    }

    /**
     * Tab switches are handled by tabSelected, so this hook does nothing.
     */
    @Override
    public void reportTabSelected(TabSelectEvent tabSelectEvent) {

    }

    /**
     * Returning false tells the base plugin not to show the report style.
     */
    @Override
    protected boolean isReportStyleShow() {
        return false;
    }


    /**
     * Looks up the names of all pairs' sort keys in one query and keys the map by the returned id
     * value. When the form entity is bcm_entitymembertree, isleaf is selected as well.
     */
    private Map<Object, DynamicObject> collectSortNameByIds0(AbstractReportPostman postman) {
        Map<Object, DynamicObject> nameMap = new HashMap<>();
        Set<Object> ids = new HashSet<>();
        postman.getPairs().forEach(e -> ids.add(postman.querySortPrimaryPK(e)));
        if (!ids.isEmpty()) {
            String tmplSelector = "id,name,number";
            String entitySelector = "id,name,number,isleaf";
            DynamicObjectCollection templates = QueryServiceHelper.query(postman.getFormEntityNumber(),
                    "bcm_entitymembertree".equals(postman.getFormEntityNumber()) ? entitySelector: tmplSelector,
                    new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject d : templates) {
                nameMap.put(d.get("id"), d);
            }
        }
        return nameMap;
    }

    /**
     * Prefers the cached model id, then the model field, else 0. For example, a cached "123" gives
     * 123, and an empty page gives 0.
     */
    @Override
    public long getModelId() {
        if (getPageCache().get(MODEL_ID) == null){
            if (this.getModel().getValue(MODEL) != null) {
                return ((DynamicObject)this.getModel().getValue(MODEL)).getLong("id");
            }
            return 0;
        }
        return Long.parseLong(getPageCache().get(MODEL_ID));
    }

    /**
     * No entity member is supplied; this form selects only model and scenario.
     */
    @Override
    protected IDimMember initEntityMember(IDimension dim) {
        return null;
    }

    @Override
    protected void afterLoadReport() {

    }
}
