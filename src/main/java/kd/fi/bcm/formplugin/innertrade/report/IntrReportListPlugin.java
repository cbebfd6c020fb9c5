/*
 * Drives the inner-trade working-paper list page. It reads the user's model, consolidation scheme,
 * scenario, year, period and currency, and builds two left-hand trees, one of organizations and
 * one of template catalogs. It then fills the entryentity grid with one row per organization and
 * template pair, showing the working paper's status. Tree models, the selected nodes as TabInfo
 * JSON, permission maps and search results all live in the page cache, so calls must run in order:
 * cacheAllPermMap, then buildTreeCache and initTree for both tabs, then refreshEntryEntityList,
 * which reads the cached trees and TabInfo. Toolbar buttons change paper status, reset papers,
 * generate adjustments, copy from another period or open multi-export, each acting on the selected
 * grid rows.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.YearPeriodFilter;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportPostmanByTemplate;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 内部报表单，列表插件
 */
public class IntrReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
        IRefreshList {
    /**
     * TABINFO_KEY, CACHE_KEY, TREE_KEY, ROWCACHE_KEY and FOCUS_KEY are not page cache keys
     * themselves. They are the keys of the small map returned by getTabMap, whose values are the
     * real cache keys and control ids for one tab.
     */
    private static final String TABINFO_KEY = "tabinfo_key";

    private static final String CACHE_KEY = "cache_key";

    private static final String TREE_KEY = "tree_key";

    private static final String ROWCACHE_KEY = "rowcache_key";

    private static final String FOCUS_KEY = "focus_key";

    private static final String ENTITYSEARCHAP = "entitysearchap";

    private static final String TEMPLATESEARCHAP = "templatesearchap";

    /**
     * Control key of the organization tree. It is also stored in the page cache under
     * treeview_id_cache, so that treeNodeClick and refreshTree know which tree is active.
     */
    private static final String treeview_entity = "treeview_entity";

    private static final String treeview_template = "treeview_template";

    // 组织缓存
    private static final String cache_treeorg = "cache_treeentity";

    // 模板缓存
    private static final String cache_treetemplate = "cache_treetemplate";

    // tab页签
    private static final String tabap = "tabap";

    // 组织页签
    private static final String tabpageap_entity = "tabpageap_entity";

    // 模板页签
    private static final String tabpageap_template = "tabpageap_template";

    // 下级范围 - 全部下级
    private static final String allsubordinate = "alllevel";

    // 下级范围 - 直接下级
    private static final String directLevel = "directlevel";

    private static final String billlistap = "billlistap";

    // 记录选中组织的顺序
    private static final String selectorgs = "selectorgs";

    //存放多组织显示方式数据
    private static final String showorgtype_cache = "showorgtype";

    /**
     * Used both as the model field name and as the page cache key for the template tree display
     * type, which buildTreeCache passes to TreeBuilder.getTemplateTree.
     */
    private static final String showtmptype_cache = "showtmptype";

    /**
     * Page cache key for the JSON TabInfo of the selected organization node. getOrgRange reads its
     * id as the centre of the organization range.
     */
    private static final String TABINFO_ORG = "orgTabInfo";

    /**
     * Page cache key for the JSON TabInfo of the selected template tree node. getAllTemplateByOrg
     * uses its id as the catalog or template whose templates are listed.
     */
    private static final String TABINFO_TEMP = "tempTabInfo";

    // 操作字段
    private static final String btn_complete = "baritemap_ok";

    private static final String btn_cancel = "baritemap_cancel";

    private static final String btn_commit = "baritemap_submit";

    private static final String btn_sendback = "baritemap_return";

    private static final String btn_genadjust = "btn_genadjust";

    private static final String btn_refresh = "baritemap_refresh";

    private static final String btn_periodcopy = "btn_periodcopy";

    private static final String btn_multiexport = "btn_multiexport";

    /**
     * The model field. A change to it resets every dimension and the permission caches, then
     * rebuilds both trees and the grid in propertyChanged.
     */
    private static final String model = "model";

    private static final String currency = "currency";

    // 维度字段
    private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period", currency);

    /**
     * modelf7id through currencyf7id are keys of the map built by getF7id, which holds the ids of
     * the currently chosen dimension members.
     */
    private static final String modelf7id = "modelf7id";

    private static final String scenariof7id = "scenariof7id";

    private static final String yearf7id = "yearf7id";

    private static final String periodf7id = "periodf7id";

    private static final String currencyf7id = "currencyf7id";

    /**
     * Page cache key holding the current model id, and also the custom parameter name used when
     * opening child forms. checkDimOfUserSelected treats an empty value as "no model chosen", and
     * afterCreateNewData stores null here when no model is available.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";

    private static final String NAME = "name";

    private static final String NUMBER = "number";

    private static final String ID = "id";

    /**
     * Field key of the consolidation scheme F7. beforeF7Select narrows its list, and a change to
     * it triggers a full tree and grid reload.
     */
    private static final String ctl_cslscheme = "cslscheme";

    private static final String entryentity = "entryentity";

    // 组织搜索结果
    protected static final String ROWLLIST = "llist";
    // 组织搜索焦点
    protected static final String LFOCUS = "lfocus";
    // 模板搜索结果
    protected static final String ROWRLIST = "rlist";
    // 模板搜索焦点
    protected static final String RFOCUS = "rfocus";

    // 当前树控件标识缓存
    private static final String treeview_id_cache = "treeEntity";

    /**
     * Prefix of the page id built by getMenuPageId. The same organization, template type and
     * dimensions therefore map to the same tab id, and hyperLinkClick can reactivate an open tab
     * instead of opening a second one.
     */
    public static final String PREFIX_TEMPLETE = "Innertrade_Template_";

    //目录权限
    public static final String CATALOG_PERM_MAP = "catalogPermMap";

    //模板权限
    public static final String TMPL_PERM_MAP = "tmplPermMap";

    /**
     * Page cache key of a serialized multimap from organization id to template id, marking the
     * pairs the user may only read. filterByPerm rebuilds it on every grid refresh, and
     * checkReadOnly consults it before each status change, reset or adjustment.
     */
    public static final String READ_ONLY_TMPL_MAP = "readOnlyTmplMap";

    /**
     * Whole-table reset button. Pressing it opens a confirmation, and the reset itself runs in
     * confirmCallBack under the RESET_TABLE callback id.
     */
    public static final String btn_reset = "btn_reset";

    private static final String RESET_TABLE = "reset_table";

    /**
     * Buttons that change paper data or status. itemClick runs checkOrgPeriodOpen for them before
     * dispatching, so a closed data period or an empty selection throws and the action never
     * starts.
     */
    private static final Set<String> PERIOD_CHECK_BTNS = Sets.newHashSet(
            btn_complete, btn_cancel, btn_commit, btn_sendback, btn_genadjust, btn_reset
    );

    // 无权的目录和模板id集合
    public static final String CATALOG_NOPERM_IDSET = "catalog_noperm_idset";
    /**
     * Page cache key for the template ids the user has no permission on, stored as a serialized
     * Set. The catalog counterpart is stored as a List, so buildTreeCache casts each one
     * differently.
     */
    public static final String TMPL_NOPERM_IDSET = "tmpl_noperm_idset";

    /**
     * Statuses from which resetTable may reset a paper. Papers in any other status are reported as
     * failed instead of being reset.
     */
    Set<IntrReportStatusEnum> RESET_STATUS = Sets.newHashSet(IntrReportStatusEnum.UNWEAVE, IntrReportStatusEnum.EDITING,
            IntrReportStatusEnum.REJECTED);
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(IntrReportListPlugin.class);

    /**
     * Per-instance memo of the organization permission map. getCachePermMap fills it lazily from
     * the page cache's "permMap" JSON, so it is parsed at most once per plugin instance.
     */
    private Map<String, Integer> permMap;

    /**
     * Marks every dimension in dimKeys as a leaf-only single-member F7 before the form builds its
     * controls.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);

    }

    /**
     * Wires every interactive control: the tab strip, both trees, the four search navigation
     * buttons, both search boxes, the grid's hyperlinks and pager, and the consolidation scheme
     * F7.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册tab按钮事件。
        Tab tab = this.getControl(tabap);
        tab.addItemClickListener(this);
        tab.addTabSelectListener(this);

        // 注册组织树节点事件。
        TreeView orgTreeView = this.getControl(treeview_entity);
        orgTreeView.addTreeNodeClickListener(this);

        // 注册模板树节点事件。
        TreeView templateTreeView = this.getControl(treeview_template);
        templateTreeView.addTreeNodeClickListener(this);
        // searchbefore and searchnext step through results on the organization tab, and the
        // buttons ending in 1 do the same on the template tab. click() maps each key to its tab.
        this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");

        // 搜索框事件
        // 组织
        this.addSearchEnterListener(ENTITYSEARCHAP);
        // 模板
        this.addSearchEnterListener(TEMPLATESEARCHAP);

        EntryGrid eg = this.getControl(entryentity);
        eg.addHyperClickListener(this::hyperLinkClick);

        // Any pager click rebuilds the whole grid from the current selection, not just the visible
        // page.
        eg.addPagerClickListener(pagerClickEvent -> this.refreshEntryEntityList());

        // 注册csl事件
        BasedataEdit csl = this.getControl(ctl_cslscheme);
        csl.addBeforeF7SelectListener(this);
    }

    /**
     * Binds one search box to its own result list key (ROWLLIST or ROWRLIST) and to the matching
     * tree. The other search box uses the other key, so the two tabs keep independent search
     * states.
     */
    private void addSearchEnterListener(String searchKey) {
        Search sl = this.getControl(searchKey);
        String temp = null;
        boolean isOrg = false;
        switch (searchKey) {
            case ENTITYSEARCHAP:
                temp = ROWLLIST;
                isOrg = true;
                break;
            case TEMPLATESEARCHAP:
                temp = ROWRLIST;
                break;
            default:
                break;
        }

        // Copied into effectively final locals so the anonymous listener below can capture them.
        String finalTemp = temp;
        boolean finalIsOrg = isOrg;
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // The raw text is kept as searchValue because click() refuses to step through
                // results until a non-empty search has been entered.
                getPageCache().put("searchValue", event.getText());
                if (event.getText() == null || "".equals(event.getText())) {
                    // Empty input clears this tab's stored results, so a later previous or next
                    // click reports that there is no data.
                    getPageCache().put(finalTemp, null);
                    IntrReportListPlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                    return;
                }
                // The text is lower-cased with the English locale and trimmed, which makes the
                // match in searchMember case-insensitive and independent of the server's default
                // locale.
                searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), finalIsOrg);
            }
        });
    }

    /**
     * Restricts the consolidation scheme F7 list. Other F7s are passed through with only the
     * parent class's handling.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        // 合并方案过滤掉默认汇率方案
        if (ctl_cslscheme.equals(f7Key)) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The scheme numbered DefaultRateScheme is excluded from the selectable consolidation
            // schemes.
            QFilter qf = new QFilter("number", "!=", "DefaultRateScheme");
            listShowParameter.getListFilterParameter().setFilter(qf);
        }
    }

    /**
     * 设置维度成员过滤器
     *
     * @param bdEdit 维度控件
     */
    @Override
    public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
        // Narrows two dimension pickers. The period F7 is limited to the periods attached to the
        // selected scenario, and the currency F7 excludes the numbers in IntrConstant.CURRENCYNUM
        // as well as every non-leaf member.
        super.setSingleF7Filter(bdEdit);
        if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
            Set<Long> range = getPeriodMemberByRange();
            QFilter qf = new QFilter("id", "in", range.toArray());
            bdEdit.setCustomFilter(qf);
        } else if (DimTypesEnum.CURRENCY.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())) {
            QFilter qf = new QFilter("number", "not in", IntrConstant.CURRENCYNUM).and(new QFilter("isleaf", "=", true));
            bdEdit.setCustomFilter(qf);
        }
    }

    /**
     * 获取情景下的期间范围
     *
     * @return 期间成员id集合
     */
    private Set<Long> getPeriodMemberByRange() {
        // Reads the scenario member's "sceneperiod" multi-basedata collection and collects the id
        // of each referenced period member. The method throws when no scenario is chosen, because
        // the period range depends on it.
        Set<Long> pk = new HashSet<>(12);
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("scenario");
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景!", "AbstractMultiReportPlugin_149", "fi-bcm-formplugin"));
        }
        Long id = dynamicObject.getLong("id");
        DynamicObjectCollection col = (DynamicObjectCollection) BusinessDataServiceHelper.loadSingle("bcm_scenemembertree",
                "id,sceneperiod", new QFBuilder("id", "=", id).toArray()).get("sceneperiod");
        if (col != null) {
            // Each collection entry wraps the period member under "fbasedataid". A scenario with
            // no periods yields an empty set, which leaves the period filter matching nothing.
            col.forEach((e) -> pk.add(e.getDynamicObject("fbasedataid").getLong("id")));
        }
        return pk;
    }

    /**
     * Steps the focus through the search results of the active tab. The index stored under
     * FOCUS_KEY is moved one step, that node is focused and clicked, and its ancestors are
     * expanded.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key) || "searchbefore1".equals(key) || "searchnext1".equals(key)) {

            // rowCount is the index of the focused result. It starts from the cached focus value,
            // and searchMember resets that value to 0 for every new search.
            int rowCount = 0;

            String currentTab = "";
            if ("searchbefore".equals(key) || "searchnext".equals(key)) {
                currentTab = tabpageap_entity;
            } else if ("searchbefore1".equals(key) || "searchnext1".equals(key)) {
                currentTab = tabpageap_template;
            }
            Map<String, String> tabMap = getTabMap(currentTab);
            if (tabMap == null || tabMap.isEmpty()) {
                return;
            }
            TreeView treeView = this.getControl(tabMap.get(TREE_KEY));
            TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get(CACHE_KEY));
            String rowcache = getPageCache().get(tabMap.get(ROWCACHE_KEY));
            String count = getPageCache().get(tabMap.get(FOCUS_KEY));
            if (count != null) {
                rowCount = Integer.parseInt(count);
            }
            if (rowcache == null) {
                this.getView().showTipNotification(MessageConstant.getNO_DATA());
                return;
            }
            if (getPageCache().get("searchValue") == null || "".equals(getPageCache().get("searchValue"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "ReportListPlugin_1",
                                "fi-bcm-formplugin"));
                return;
            }
            // Holds the node ids stored as JSON by searchMember. Each element is turned back into
            // a node id with String.valueOf below.
            List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);

            if ("searchbefore".equals(key) || "searchbefore1".equals(key)) {
                if (0 == rowCount) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前选中的是第一条内容。", "ReportListPlugin_2",
                                    "fi-bcm-formplugin"));
                    return;
                }
                rowCount--;
            } else {
                if ("searchnext".equals(key) || "searchnext1".equals(key)) {
                    // Example: with three results and a stored focus of "2", next shows the "last
                    // item" tip. With a focus of "1", next moves to index 2.
                    if (rowList.size() - 1 == rowCount) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("当前选中的是最后一条内容。", "ReportListPlugin_3",
                                        "fi-bcm-formplugin"));
                        return;
                    }
                    rowCount++;
                }
            }
            if (!ObjectUtils.isEmpty(rowList.get(rowCount))) {
                String focusnode = String.valueOf(rowList.get(rowCount));
                // 存储当前所在的行index
                getPageCache().put(tabMap.get(FOCUS_KEY), String.valueOf(rowCount));
                ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
                String parentId = parent == null ? null : parent.getId();
                treeView.focusNode(new TreeNode(parentId, focusnode, ""));
                // Firing treeNodeClick after focusNode makes the grid refresh exactly as if the
                // user had clicked the node.
                treeView.treeNodeClick(parentId, focusnode);
                // 逐级展开上级节点
                while (parentId != null) {
                    String temp = parentId;
                    treeView.expand(temp);
                    ITreeNode<Object> node = treeModel.searchByNodeId(temp).getParent();
                    if (node == null) {
                        break;
                    }
                    parentId = node.getId();
                }
            }
        }
    }

    /**
     * Returns the organization ids the grid should cover. An empty set stands for "every
     * organization" when the top member numbered Entity is selected. Scope "me" gives only the
     * selected organization, and "alllevel" gives it plus all its descendants from the cached
     * organization tree. Only these two scope values add ids.
     */
    private Set<Long> getOrgRange() {

        Set<Long> orgRange = new HashSet<>();
        String scope_cache = (String) this.getValue("combofield");
        IntrReportListPlugin.TabInfo orgTabInfo = getTabInfo(TABINFO_ORG);
        long selectOrgId = orgTabInfo.id;

        IDNumberTreeNode selectOrgTreeNode = MemberReader.findEntityMemberById(getModelId(), selectOrgId);

        if ("Entity".equals(selectOrgTreeNode.getNumber())) {
            // 选择顶层，代表全部组织
            return orgRange;
        } else {

            if (StringUtil.equals("me", scope_cache)) {
                orgRange.add(selectOrgId);
            } else {
                TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), cache_treeorg);
                OrgTreeNode root = (OrgTreeNode) tm.getRoot();
                // Searches up to 99 levels down from the cached root for the selected
                // organization's node.
                ITreeNode<Object> treeNode = root.getTreeNode(selectOrgId + "", 99);

                if ("alllevel".equals(scope_cache)) {
                    // 查询全部的子成员
                    if (null != treeNode) {
                        getAllChildren(treeNode, orgRange);
                    }
                }
            }
        }

        return orgRange;
    }

    /**
     * 遍历节点及其下级，将id放入集合
     */
    public void getAllChildren(ITreeNode<Object> root, Set<Long> set) {
        // Visits the node and everything below it up to 999 levels deep, adding each visited id
        // and the ids of its direct children. Because the result is a Set, ids reached twice are
        // stored once.
        root.iterate(999, v -> {
            set.add(ConvertUtil.convertStrToLong(v.getId()));
            if (!v.isLeaf()) {
                List<ITreeNode<Object>> children = v.getChildren();
                for (ITreeNode<Object> child : children) {
                    set.add(ConvertUtil.convertStrToLong(child.getId()));
                }
            }
        });
    }

    /**
     * 组织树及用户选择组织是否按合并视图处理，子类可覆盖。
     *
     * @return 默认 false
     */
    protected boolean isCsl() {
        // Passed to TreeBuilder.getOrgCslTree and GuidePageUtils.getUserSelectOrg, so a subclass
        // returning true switches both the tree and the remembered organization to the
        // consolidation view.
        return false;
    }

    /**
     * Tab页签切换事件。
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        // Remembers the active tab and which tree it holds. It shows the other tab's current
        // choice in a label, then rebuilds only the newly active tree through refreshTree.
        String currentTab = event.getTabKey();
        getPageCache().put("tabSelected", currentTab);
        if (tabpageap_entity.equals(currentTab)) {
            Label orgLabel = getView().getControl("templatelabel");
            String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9",
                    "fi-bcm-formplugin");
            // The label on the organization tab shows the template tab's selection. If nothing is
            // cached, getTabInfo's default name is shown.
            orgLabel.setText(tempMessage + getTabInfo(TABINFO_TEMP).name);
            getPageCache().put(treeview_id_cache, treeview_entity);
        } else if (tabpageap_template.equals(currentTab)) {
            Label orgLabel = getView().getControl("orglabel");
            orgLabel.setText(String.format(ResManager.loadKDString("组织：%s", "ReportListPlugin_113",
                    "fi-bcm-formplugin"), getTabInfo(TABINFO_ORG).name));
            getPageCache().put(treeview_id_cache, treeview_template);
        }
        // Passing null makes refreshTree read the model from the model field.
        refreshTree(null);

    }

    /**
     * Deserializes the TabInfo JSON stored under the given cache key. When nothing is cached it
     * returns a default TabInfo with id 0, the default catalog label and the root flag set.
     */
    public TabInfo getTabInfo(String tabKey) {
        String tabCache = getPageCache().get(tabKey);
        if (StringUtils.isNotEmpty(tabCache)) {
            return SerializationUtils.fromJsonString(tabCache, TabInfo.class);
        }
        return new TabInfo();
    }

    /**
     * First load of the page. It resolves the model and fills every dimension and the
     * consolidation scheme from the user's last choices. It then checks that the model has a DC
     * currency member, caches permissions, and, when all dimensions are set, builds both trees and
     * the grid.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Starts from an empty grid, so an early return below never leaves stale rows.
        this.getModel().deleteEntryData(entryentity);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), model);
        if (StringUtils.isEmpty(modelId)) {
            this.getPageCache().put(modelCacheKey, null);
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有体系可以使用。", "ReportListPlugin_4", "fi-bcm-formplugin"));
            return;
        }
        // 全部维度赋值
        refreshBillByUserSelect(new ArrayList<>(dimKeys), false);

        // 合并方案赋值
        initCslschemeValue(modelId, false);

        if (!dealCurrencyF7()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前体系没有默认币, 请升级体系。", "ReportListPlugin_5",
                            "fi-bcm-formplugin"));
            return;
        }
        modelId = getPageCache().get(modelCacheKey);

        // 权限初始化
        cacheAllPermMap();

        // The organization display type is copied into the page cache, where buildTreeCache reads
        // it when building the organization tree.
        String showOrgType = this.getModel().getValue(showorgtype_cache).toString();

        getPageCache().put(showorgtype_cache, showOrgType);

        String showtmptype = (String) this.getModel().getValue(showtmptype_cache);
        getPageCache().put(showtmptype_cache, showtmptype);

        getPageCache().put(treeview_id_cache, treeview_entity);

        // 判断 体系 场景 年 期间 币种是已设置值
        if (checkDimOfUserSelected(false)) {
            String currentTab = getPageCache().get("tabSelected");
            // On first load no tab has been recorded yet, so the tab strip's current tab and its
            // tree id are stored here.
            if (currentTab == null) {
                // 记录当前页签
                Tab tab = this.getControl(tabap);

                currentTab = tab.getCurrentTab();

                getPageCache().put("tabSelected", currentTab);
                getPageCache().put(treeview_id_cache, getTabMap(currentTab).get(TREE_KEY));
            }
            // 两棵树的数据
            refreshNoSelectedTabTreeCache(tabpageap_entity);
            refreshNoSelectedTabTreeCache(tabpageap_template);
            // entry 的数据
            refreshEntryEntityList();
        }
        checkGradeOrgScheme();
    }

    /**
     * Throws away every cached tree, TabInfo and organization selection history, and clears both
     * tree controls. When both the model and the dimensions are still set, it rebuilds both trees
     * and then the grid. When resetSelected is true, the scope combo is also set back to "me", the
     * organization display type is set back to 4, and the remembered selected nodes are forgotten.
     */
    private void refreshAllTreeAndBill(boolean resetSelected) {
        // 清空tab数据
        getPageCache().remove(selectorgs);

        getPageCache().remove(cache_treetemplate);
        getPageCache().remove(cache_treeorg);

        getPageCache().remove(TABINFO_TEMP);
        getPageCache().remove(TABINFO_ORG);
        if (resetSelected){
            getPageCache().remove(showorgtype_cache);
            // 记录组织树选中节点id
            getPageCache().remove("entityselectedNodeId");
            getPageCache().remove("templateselectedNodeId");
            // The two setValue calls are wrapped in beginInit and endInit. The updateView calls
            // below then push the new values to the client.
            getModel().beginInit();
            getModel().setValue("combofield", "me");
            getModel().setValue(showorgtype_cache, 4);
            getModel().endInit();
        }

        // 刷新界面字段
        this.getView().updateView("combofield");
        this.getView().updateView(showorgtype_cache);
        this.getView().updateView("flexpanelap24");
        // 组织树处理
        TreeView tree = this.getControl(treeview_entity);
        tree.deleteAllNodes();
        // 模板树
        TreeView templateTree = this.getControl(treeview_template);
        templateTree.deleteAllNodes();

        // 判断 体系 场景 年 期间 币种是已设置值
        if (checkDimOfUserSelected(false)) {
            // 模板树、组织树
            buildLeftTree(tabpageap_entity);
            buildLeftTree(tabpageap_template);
        }

        this.refreshEntryEntityList();
    }

    /**
     * 加载指定tab的树数据并缓存
     *
     * @param currentTab tab的id
     */
    private void refreshNoSelectedTabTreeCache(String currentTab) {
        // Builds one tab's tree, records its selected node in the tab's TabInfo and renders it
        // into the control, even when that tab is not the visible one.
        AbstractTreeNode<Object> root = buildTreeCache(currentTab);
        if (root != null) {
            cacheTabInfo(root, currentTab);
            this.initTree(root, currentTab);
        }
        return;
    }

    /**
     * Finds the node that should be selected through findCacheNode and writes its id and name into
     * a TabInfo stored under the tab's TABINFO key. The isSelcectRoot flag is left as read.
     * Nothing is written when the chosen node is the template tree's "root" node, because its id
     * is not numeric.
     */
    private void cacheTabInfo(AbstractTreeNode<Object> root, String cacheTab) {
        TreeNode treeNode = findCacheNode(root, cacheTab);
        String cacheTabinfo = getTabMap(cacheTab).get(TABINFO_KEY);
        IntrReportListPlugin.TabInfo tabInfo = getTabInfo(cacheTab);
        if (!treeNode.getId().equals("root")) {
            tabInfo.id = Long.parseLong(treeNode.getId());
            tabInfo.name = treeNode.getText();
            try {
                this.getPageCache().put(cacheTabinfo, SerializationUtils.toJsonString(tabInfo));
            } catch (KDException e) {
                this.log.error(e);
            }
        }
        return;
    }

    /**
     * Only queries the model for a currency member numbered DC. It returns false when none exists,
     * and both callers then stop with an upgrade message.
     */
    private boolean dealCurrencyF7() {
        boolean dealStatus = true;
        QFilter qf = QFilter.of("model =? and dimension.number=? and number=?", getModelId(),
                DimTypesEnum.CURRENCY.getNumber(), "DC");
        DynamicObject cur = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[]{qf});
        if (cur == null) {
            dealStatus = false;
        }
        return dealStatus;
    }

    /**
     * Dispatches toolbar buttons. Data-changing buttons first pass the selection and period-open
     * check, which throws and so aborts the switch when it fails.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // 状态更新等操作按钮需校验期间打开
        if (PERIOD_CHECK_BTNS.contains(itemKey)) {
            this.checkOrgPeriodOpen();
        }

        switch (itemKey) {
            case btn_complete:
                this.updateRptStatus(IntrReportStatusEnum.COMPLETE);
                break;
            case btn_cancel:
                this.updateRptStatus(IntrReportStatusEnum.EDITING);
                break;
            case btn_commit:
                this.updateRptStatus(IntrReportStatusEnum.REPORTED);
                break;
            case btn_sendback:
                this.updateRptStatus(IntrReportStatusEnum.REJECTED);
                break;
            case btn_genadjust:
                this.showAdjustProcessView();
                break;
            case btn_reset:
                this.showConfirm(
                        ResManager.loadKDString("确认是否清空底稿数据且将底稿编制状态重置为未编制？", "IntrReportListPlugin_23",
                                "fi-bcm-formplugin"), RESET_TABLE);
                break;
            case btn_refresh:
                this.refreshAllTreeAndBill(false);
                break;
            case btn_periodcopy:
                // Called here only for its checks. It throws when no row is selected or when a
                // merge-type template is selected, before the copy dialog opens. Its result is
                // discarded.
                this.getSelecteTmplOrgs();
                this.showPeriodCopyView();
                break;
            case btn_multiexport:
                this.showMultiBatchExportView();
                break;
            default:
                break;
        }

    }

    /**
     * Opens the multi-export form in a new main tab. Dimension ids are passed as custom
     * parameters, and a missing consolidation scheme, year, period or currency is passed as 0.
     * Only the scenario is mandatory.
     */
    public void showMultiBatchExportView() {
        DynamicObject cslSchemeDy = (DynamicObject) this.getModel().getValue(ctl_cslscheme);
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        DynamicObject cyDy = (DynamicObject) this.getModel().getValue(currency);


        if (sceneDy == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin"));
        }

        FormShowParameter fm = new FormShowParameter();
        fm.setParentFormId(getView().getFormShowParameter().getFormId());
        fm.setFormId("bcm_intrmutilexport");
        fm.setCustomParam(modelCacheKey, getModelId());
        fm.setCustomParam(ctl_cslscheme, cslSchemeDy == null ? 0L : cslSchemeDy.getLong("id"));
        fm.setCustomParam("scenario", sceneDy.getLong("id"));
        fm.setCustomParam("year", yearDy == null ? 0L : yearDy.getLong("id"));
        fm.setCustomParam("period", periodDy == null ? 0L : periodDy.getLong("id"));
        fm.setCustomParam(currency, cyDy == null ? 0L : cyDy.getLong("id"));

        final DynamicObjectCollection entryData = this.getModel().getEntryEntity(entryentity);

        Set<Long> selectTmps = new HashSet<>(16);
        Set<Long> selectOrgs = new HashSet<>(16);
        EntryGrid eg = this.getControl(entryentity);
        int[] selectRows = eg.getSelectRows();
        // Selected grid rows restrict the export to their templates and organizations. With no
        // selection, the template filter is omitted and the organization comes from the tree
        // instead.
        if (selectRows != null && selectRows.length > 0) {
            for (int i = 0; i < selectRows.length; i++) {
                // 根据选中条目过滤模板
                DynamicObject rowData = entryData.get(selectRows[i]);
                selectTmps.add(rowData.getLong("templateid"));
                selectOrgs.add(rowData.getLong("entityid"));
            }
        }
        if (!CollectionUtils.isEmpty(selectTmps)) {
            fm.setCustomParam("selecttemplate", selectTmps.toArray());
        }
        if (CollectionUtils.isEmpty(selectOrgs)) {
            // 根据左侧选中节点过滤组织
            String orgId = getPageCache().get("entityselectedNodeId");
            // The org tree's "root" pseudo-node has no numeric id, so exporting from it is
            // refused. An empty selection id simply sends no organization filter.
            if (orgId != null && orgId.equals("root")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前不可选择root根节点。", "ReportListPlugin_84",
                                "fi-bcm-formplugin"));
                return;
            } else {
                if (!StringUtils.isEmpty(orgId)) {
                    fm.setCustomParam("org", new Long[]{Long.valueOf(orgId)});
                }
            }
        } else {
            // 已勾选条目，组织过滤按勾选条目过滤
            fm.setCustomParam("org", selectOrgs.toArray());
        }

        fm.setStatus(OperationStatus.EDIT);
        fm.setParentPageId(this.getView().getPageId());
        fm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fm);
    }

    /**
     * Opens the copy dialog whose target is the current scenario, year and period. The dialog
     * returns the source period, and closedCallBack then calls copyIntrReport under the
     * "intrreportcopy" action id.
     */
    private void showPeriodCopyView() {
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject dyYear = (DynamicObject) this.getModel().getValue("year");
        DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue("period");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_intrreportcopy");
        String title = String.format(ResManager.loadKDString("从其他期间复制到%1$s%2$s", "IntrReportListPlugin_27", "fi-bcm-formplugin"), dyYear.getString("name"), dyPeriod.getString("name"));
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("model", getModelId());
        paramMap.put("scenario", scenario.getLong("id"));
        paramMap.put("year", dyYear.getLong("id"));
        paramMap.put("period", dyPeriod.getLong("id"));
        FormShowUtil.openDynamicPage(this.getView(), title, "bcm_intrreportcopy", paramMap,
                new CloseCallBack(this, "intrreportcopy"));
    }

    /**
     * Opens the adjustment process picker as a modal. On close, closedCallBack receives the chosen
     * process ids under "generate_adjust" and passes them to generateAdjust.
     */
    private void showAdjustProcessView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intradjustprocess");
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (getView().getParentView() != null) {
            param.setRootPageId(getView().getParentView().getPageId());
        }
        param.setCaption(ResManager.loadKDString("生成分录", "IntrReportListPlugin_16", "fi-bcm-formplugin"));
        param.setCustomParam(modelCacheKey, getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "generate_adjust");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // 期间复制界面和生成分录界面关闭后的回调事件
        String actionKey = evt.getActionId();
        Object returnData = evt.getReturnData();

        if ("intrreportcopy".equals(actionKey)) {
            this.copyIntrReport(returnData);
        }

        // The dialog may close without a selection. Only a non-null result, expected to be a list
        // of process ids, triggers generation.
        if ("generate_adjust".equals(actionKey) && returnData != null) {
            List<Long> processIds = (List<Long>) returnData;
            this.generateAdjust(processIds);
        }
    }

    /**
     * Copies working-paper data from the source period chosen in the dialog into the current
     * period. The returned map holds the source "yearId" and "periodId" as strings. It validates
     * first, then copies, shows a success tip and writes one log entry per template listing the
     * organizations that received data.
     */
    private void copyIntrReport(Object returnData) {
        if (returnData == null) {
            return;
        }
        Map<String, String> param = (Map<String, String>) returnData;
        Map<String, Long> f7IdMap = this.getF7id();
        if (f7IdMap == null) {
            throw new KDBizException(ResManager.loadKDString("请补全搜索条件。", "IntrReportListPlugin_18",
                    "fi-bcm-formplugin"));
        }
        // Validation happens before any data is written. A failure throws KDBizException, so
        // either every selected pair is copied or none is.
        Multimap<Pair<Long, Long>, IDNumberTreeNode> tmplOrgs = this.checkAndGetTmplOrgs(param);
        // The arguments run from the target scenario, year and period taken from the current F7s
        // to the source year and period taken from the dialog.
        IntrReportHelper.copyRptData(this.getModelId(), RequestContext.get().getCurrUserId(), f7IdMap.get(scenariof7id)
                , f7IdMap.get(yearf7id), f7IdMap.get(periodf7id), Long.valueOf(param.get("yearId")), Long.valueOf(param.get("periodId")),
                tmplOrgs);
        this.getView().showSuccessNotification(ResManager.loadKDString("选中的组织和模板对应的本币位底稿数据已经复制成功，请在底稿编制中进行数据查看。", "IntrReportListPlugin_34",
                "fi-bcm-formplugin"));

        String modelNumber = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode sourceYearNode = MemberReader.findFyMemberById(modelNumber, Long.valueOf(param.get("yearId")));
        IDNumberTreeNode sourcePeriodNode = MemberReader.findPeriodMemberById(modelNumber, Long.valueOf(param.get("periodId")));
        IDNumberTreeNode targetYearNode = MemberReader.findFyMemberById(modelNumber, f7IdMap.get(yearf7id));
        IDNumberTreeNode targetPeriodNode = MemberReader.findPeriodMemberById(modelNumber, f7IdMap.get(periodf7id));

        // Each key pairs the template version valid in the source period (p1) with the selected
        // template (p2). The log shows the number of the source-period version.
        for (Pair<Long, Long> tmplPair : tmplOrgs.keySet()) {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(tmplPair.p1, "bcm_papertemplate", "id, number");

            String orgNumbers = tmplOrgs.get(tmplPair).stream().map(IDNumberTreeNode::getNumber).collect(Collectors.joining(","));

            this.writeLog(ResManager.loadKDString("从其他期间复制", "IntrReportListPlugin_35", "fi-bcm-formplugin"),
                    String.format(ResManager.loadKDString("模板编码（%1$s），" +
                            "从%2$s%3$s复制数据到%4$s%5$s，" +
                            "组织编码（%6$s），复制成功。", "IntrReportListPlugin_36", "fi-bcm-formplugin"),
                            dyn.getString("number"), sourceYearNode.getName(), sourcePeriodNode.getName(),
                            targetYearNode.getName(), targetPeriodNode.getName(),
                            orgNumbers));
        }
    }

    /**
     * 待复制的组织可填报模板等校验，和填报状态校验
     */
    private Multimap<Pair<Long, Long>, IDNumberTreeNode> checkAndGetTmplOrgs(Map<String, String> param) {
        // Validates the selected rows for a period copy and returns them grouped by the pair
        // (source-period template version, selected template). The checks run in order: the data
        // period must be open, every template must have a version in the source period, and each
        // organization must be writable. Finally, no target paper may already be completed or
        // reported.
        Multimap<Pair<Long, Long>, IDNumberTreeNode> result = ArrayListMultimap.create();
        Map<String, Long> f7IdMap = this.getF7id();
        if (f7IdMap == null) {
            throw new KDBizException(ResManager.loadKDString("请补全搜索条件。", "IntrReportListPlugin_18",
                    "fi-bcm-formplugin"));
        }
        // 1.校验周期是否打开
        this.checkOrgPeriodOpen();

        // 2.校验组织可填报模板
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        // Keys are template ids and values are the entityrealid of each selected row.
        Multimap<Long, Long> tmplOrgs = getSelecteTmplOrgs();
        // This is a live view of tmplOrgs, so the removeAll below also drops those templates from
        // the multimap. An exception follows right away, so nothing uses it afterwards.
        Set<Long> tmplIds = tmplOrgs.keySet();
        Map<Long, Long> tplIdByVersioned = IntrTemplateHelper.getRightTplIdByVersioned(this.getModelId(),
                Long.valueOf(param.get("yearId")), Long.valueOf(param.get("periodId")), tmplIds);
        Set<Long> versionKeySets = tplIdByVersioned.keySet();
        // 来源期间找不到对应版本的模板时提示
        if (tmplIds.size() != versionKeySets.size()) {
            tmplIds.removeAll(versionKeySets);
            QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
            qfBuilder.and("id", "in", tmplIds);
            String versionNumbers = QueryServiceHelper.query("bcm_papertemplate", "id,number",
                            qfBuilder.toArray()).stream().map(item -> item.getString("number"))
                    .collect(Collectors.joining(","));
            throw new KDBizException(String.format(ResManager.loadKDString("底稿模板【%s】在数据来源的期间，找不到对应版本的模板，请检查数据。",
                    "IntrReportListPlugin_33", "fi-bcm-formplugin"), versionNumbers));
        }

        // 校验只读权限和填报状态
        Set<Long> distinctOrgs = new HashSet<>(16);
        for (Long tmplId : tmplIds) {
            Collection<Long> orgs = tmplOrgs.get(tmplId);
            for (Long orgId : orgs) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
                // The organization may be a shared member. Its base member's id is used both for
                // the read-only lookup and for finding the current paper.
                Long baseOrgId = orgNode.getBaseTreeNode().getId();
                if (distinctOrgs.add(orgId) && checkReadOnly(baseOrgId, tmplId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("组织【%s】您只有“只读”权限，不能进行此操作。",
                            "IntrReportListPlugin_30", "fi-bcm-formplugin"), orgNode.getNumber()));
                }

                // 3.校验填报状态,不可复制【完成编制】、【已上报】
                DynamicObject report = IntrReportHelper.getReportBaseInfo(this.getModelId(), tmplId, baseOrgId,
                        f7IdMap.get(scenariof7id), f7IdMap.get(yearf7id), f7IdMap.get(periodf7id),
                        MemberReader.findCurrencyMemberByNum(modelNumber, orgNode.getCurrency()).getId());
                if (report != null && IntrReportStatusEnum.COMPLETE.value.equals(report.getString("reportstatus"))) {
                    DynamicObject tmplInfo = IntrTemplateHelper.getTemplateInfo(this.getModelId(), tmplId);
                    throw new KDBizException(String.format(ResManager.loadKDString("组织【%1$s】，模板【%2$s】在当前的期间已完成编制，不能进行数据复制。",
                            "IntrReportListPlugin_31", "fi-bcm-formplugin"), orgNode.getNumber(),
                            tmplInfo.getString("number")));
                }
                if (report != null && IntrReportStatusEnum.REPORTED.value.equals(report.getString("reportstatus"))) {
                    DynamicObject tmplInfo = IntrTemplateHelper.getTemplateInfo(this.getModelId(), tmplId);
                    throw new KDBizException(String.format(ResManager.loadKDString("组织【%1$s】，模板【%2$s】在当前的期间已上报，不能进行数据复制。",
                            "IntrReportListPlugin_32", "fi-bcm-formplugin"), orgNode.getNumber(),
                            tmplInfo.getString("number")));
                }
                // Only pairs that passed every check reach the result.
                result.put(Pair.onePair(tplIdByVersioned.get(tmplId), tmplId), orgNode);
            }
        }
        return result;
    }


    /**
     * 获取选中行的实体id和模板id
     */
    private Multimap<Long, Long> getSelecteTmplOrgs() {
        // Returns template id to entityrealid for the selected rows. It throws when nothing is
        // selected, and also when any selected row uses a merge-type template, which cannot be
        // copied from another period.
        final DynamicObjectCollection entryData = this.getModel().getEntryEntity(entryentity);
        EntryGrid eg = this.getControl(entryentity);
        int[] selectRows = eg.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择需要操作的数据。", "IntrReportListPlugin_2", "fi-bcm-formplugin"));
        }
        Multimap<Long, Long> result = ArrayListMultimap.create();
        // Compared with the same resource string that refreshEntryEntityList writes into
        // "templateusage", so both sides resolve to the same text in any language.
        String usageStr = ResManager.loadKDString("合并", "IntrReportListPlugin_37", "fi-bcm-formplugin");
        for (int i : selectRows) {
            DynamicObject rowData = entryData.get(i);
            // 合并类型的模板不允许从其他期间复制
            if (usageStr.equals(rowData.getString("templateusage"))) {
                String message = String.format(ResManager.loadKDString("%s是合并类型的模板，不能使用”从其他期间复制“功能，请重新选择数据。", "IntrReportListPlugin_29", "fi-bcm-formplugin"), rowData.getString("templatenumber"));
                throw new KDBizException(message);
            } else {
                result.put(rowData.getLong("templateid"), rowData.getLong("entityrealid"));
            }
        }
        return result;
    }

    /**
     * Resets the selected papers after confirmation. Papers in a RESET_STATUS state are reset
     * unless the user only has read access. Papers in other states are listed as failures. The
     * per-paper results are shown, logged, and the grid is reloaded.
     */
    private void resetTable() {
        Map<Long, Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>>> orgreportStatus = this.getReportStatus();
        // 分别记录可重置状态的数据
        Set<FourTuple<Long, String, String, Long>> unweaveRpts = orgreportStatus.values().stream().flatMap(m -> m.get(IntrReportStatusEnum.UNWEAVE).stream()).collect(Collectors.toSet());
        Set<FourTuple<Long, String, String, Long>> editingRpts = orgreportStatus.values().stream().flatMap(m -> m.get(IntrReportStatusEnum.EDITING).stream()).collect(Collectors.toSet());
        Set<FourTuple<Long, String, String, Long>> rejectedRpts = orgreportStatus.values().stream().flatMap(m -> m.get(IntrReportStatusEnum.REJECTED).stream()).collect(Collectors.toSet());
        // When no selected paper is in a resettable state, nothing is touched and only a tip is
        // shown.
        if (CollectionUtils.isEmpty(unweaveRpts)
                && CollectionUtils.isEmpty(editingRpts)
                && CollectionUtils.isEmpty(rejectedRpts)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅未编制、编制中或已打回状态的底稿允许进行整表重置。", "IntrReportListPlugin_21",
                    "fi-bcm-formplugin"));
            return;
        }
        StringBuilder message = new StringBuilder(16);
        orgreportStatus.forEach((orgid, reportStatus) -> {
            IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(this.getModelId(), orgid);
            String orgInfo = numberTreeNode.getNumber() + " " + numberTreeNode.getName() + " ";
            for (Map.Entry<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>> kv : reportStatus.entrySet()) {
                if (RESET_STATUS.contains(kv.getKey())) {
                    for (FourTuple<Long, String, String, Long> data : kv.getValue()) {
                        if (!checkReadOnly(orgid, data.item1)) {
                            // UNWEAVE rows have no stored paper (their paper id is 0). They are
                            // still passed to resetTable with their template and organization.
                            IntrReportHelper.resetTable(this.getIntrParam(data.item1, orgid));
                            // 拼接成功信息
                            message.append(orgInfo).append(data.item2).append(" ").append(data.item3).append("：").append(ResManager.loadKDString("整表重置成功。", "IntrReportListPlugin_22", "fi-bcm-formplugin")).append("\n");
                        } else {
                            message.append(orgInfo).append(data.item2).append(" ").append(data.item3).append("：").append(ResManager.loadKDString("当前用户对该底稿为只读权限。", "IntrReportListPlugin_25", "fi-bcm-formplugin")).append("\n");
                        }
                    }
                } else {
                    for (FourTuple<Long, String, String, Long> data : kv.getValue()) {
                        message.append(orgInfo).append(data.item2).append(" ").append(data.item3).append("：").append(ResManager.loadKDString("整表重置失败。", "IntrReportListPlugin_24", "fi-bcm-formplugin")).append("\n");
                    }
                }
            }
        });
        this.getView().showMessage(ResManager.loadKDString("仅未编制、编制中或已打回状态的底稿允许进行整表重置，整表重置结果：", "IntrReportListPlugin_19", "fi-bcm-formplugin"), message.toString(), MessageTypes.Commit);
        this.writeLog(ResManager.loadKDString("整表重置", "IntrReportListPlugin_20", "fi-bcm-formplugin"),
                this.getLogDescriptionMsg(message.toString()));
        this.refreshEntryEntityList();
    }

    /**
     * Yes/No confirmation whose answer returns to confirmCallBack with the given callback id.
     */
    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(callBackId, this));
    }

    /**
     * Builds the parameter object IntrReportHelper.resetTable needs, from the current model,
     * scenario, year, period and currency fields and the entity member with the given id. The
     * model is passed with its "shownumber", and its "number" is set separately as the model
     * number.
     */
    private IntrMergeParam getIntrParam(Long templateId, Long orgid) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        IDNumberTreeNode entity = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", orgid);

        DynamicObject Scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        IntrMergeParam param = new IntrMergeParam(new Pair<>(model.getLong("id"), model.getString("shownumber")),
                templateId,
                new Tuple(entity.getId(), entity.getNumber(), entity.getLongNumber()),
                new Pair<>(Scenario.getLong("id"), Scenario.getString("number")),
                new Pair<>(year.getLong("id"), year.getString("number")),
                new Pair<>(period.getLong("id"), period.getString("number")),
                new Pair<>(currency.getLong("id"), currency.getString("number")));
        param.setModelNumber(model.getString("number"));
        return param;
    }


    /**
     * 检查关联实体的期间打开状态
     */
    private void checkOrgPeriodOpen() {
        // Requires at least one selected row and all of model, scenario, year and period. When the
        // model's boolean config parameter CM012 is false, no period check is made. Otherwise
        // every selected row's organization must have its data period open.
        final DynamicObjectCollection entryData = this.getModel().getEntryEntity(entryentity);
        EntryGrid eg = this.getControl(entryentity);
        int[] selectRows = eg.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择需要操作的数据。", "IntrReportListPlugin_2", "fi-bcm-formplugin"));
        }
        // 检查期间打开
        Map<String, Long> f7Map = getF7id();
        if (f7Map == null || f7Map.get(modelf7id) == null || f7Map.get(scenariof7id) == null || f7Map.get(yearf7id) == null || f7Map.get(periodf7id) == null) {
            throw new KDBizException(ResManager.loadKDString("请补全搜索条件。", "IntrReportListPlugin_18",
                    "fi-bcm-formplugin"));
        }
        boolean periodManage = ConfigServiceHelper.getBoolParam(f7Map.get(modelf7id), "CM012");
        if (!periodManage) {
            return;
        }
        Set<String> orgNumbers = new HashSet<>(16);
        for (int i : selectRows) {
            // 收集选中行的组织编码
            DynamicObject rowData = entryData.get(i);
            orgNumbers.add(rowData.getString("entitynumber"));
        }

        Set<String> statusOpen = PeriodSettingHelper.batchSelectPeriodStatusOpen(
                f7Map.get(modelf7id), orgNumbers, f7Map.get(scenariof7id), f7Map.get(yearf7id),
                f7Map.get(periodf7id), "datastatus");

        // Example: three organizations are selected but only two come back as open. The open ones
        // are removed from orgNumbers, and the remaining one is named in the error.
        if (statusOpen.size() != orgNumbers.size()) {
            orgNumbers.removeIf(statusOpen::contains);
            throw new KDBizException(String.format(ResManager.loadKDString("\"%s\"没有打开数据期间，操作失败。",
                    "IntrReportListPlugin_17", "fi-bcm-formplugin"), String.join(",", orgNumbers)));
        }
    }

    /**
     * Generates adjustment entries for the selected papers that are in REPORTED status, using the
     * chosen process ids. Each paper gets one result line, taken from the helper's "message" entry
     * or set to a read-only notice. The combined text is shown and logged.
     */
    private void generateAdjust(List<Long> processIds) {
        Map<Long, Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>>> orgReportStatus = this.getReportStatus();
        // Sums the REPORTED counts over all selected organizations. Zero means nothing qualifies,
        // and only a tip is shown.
        if (orgReportStatus.values().stream().mapToLong(m -> m.get(IntrReportStatusEnum.REPORTED).size()).sum() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("所选抵销底稿不是已上报状态，不可生成分录。", "IntrReportListPlugin_14",
                    "fi-bcm-formplugin"));
            return;
        }
        StringBuilder message = new StringBuilder(16);
        orgReportStatus.forEach((orgid, reportStatus) -> {
            IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(this.getModelId(), orgid);
            String orgInfo = numberTreeNode.getNumber() + " " + numberTreeNode.getName() + " ";
            Set<FourTuple<Long, String, String, Long>> reportedRpts = reportStatus.get(IntrReportStatusEnum.REPORTED);
            // This return leaves only the current organization's lambda call. Other organizations
            // are still processed.
            if (reportedRpts == null || reportedRpts.size() <= 0) {
                return;
            } else {
                for (FourTuple<Long, String, String, Long> data : reportedRpts) {
                    if (!checkReadOnly(orgid, data.item1)) {
                        String selectFields = "id,reportstatus,currency.id,completer,completetime,commitor," +
                                "committime,firstcommittime,committimes,sendbacker,sendbacktime," +
                                "sendbacktimes,creator,createtime,modifier,modifytime,model.id," +
                                "papertemplate.id,entity.id,scenario.id,year.id,period.id,currency.id";
                        // The stored paper, loaded by the id kept in the tuple's fourth item,
                        // supplies the exact model, template, scenario, year, period, currency and
                        // entity ids passed to the helper.
                        DynamicObject report = BusinessDataServiceHelper.loadSingle(data.item4, "bcm_intrreportentity", selectFields);
                        Map<String, String> result = AdjustRecordHelper.generateAdjustInfo(report.getLong("model.id"),
                                report.getLong("papertemplate.id"), report.getLong("scenario.id"), report.getLong("year.id"),
                                report.getLong("period.id"), report.getLong("currency.id"), report.getLong("entity.id"), processIds);
                        message.append(orgInfo).append(data.item2).append(" ").append(data.item3).append("：").append(result.get("message")).append("\n");
                    } else {
                        message.append(orgInfo).append(data.item2).append(" ").append(data.item3).append("：").append(ResManager.loadKDString("当前用户对该底稿为只读权限。", "IntrReportListPlugin_25", "fi-bcm-formplugin")).append("\n");
                    }
                }
            }
        });
        this.getView().showMessage(ResManager.loadKDString("仅已上报状态的抵销底稿可生成分录，生成分录结果：", "IntrReportListPlugin_15", "fi-bcm-formplugin"), message.toString(), MessageTypes.Commit);
        this.writeLog(ResManager.loadKDString("生成分录", "IntrReportListPlugin_16", "fi-bcm-formplugin"),
                this.getLogDescriptionMsg(message.toString()));
    }

    /**
     * Prefixes a log message with the current scenario, year and period numbers, separated by
     * spaces.
     */
    protected String getLogDescriptionMsg(String message) {
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        return String.format("%1$s %2$s %3$s %4$s", scenario.get("number"), year.get("number"), period.get("number"), message);
    }

    /**
     * 更新选中底稿的填报状态：只处理处于前置状态的底稿，并汇总成功与失败信息
     */
    private void updateRptStatus(IntrReportStatusEnum statusEnum) {
        // Moves selected papers to statusEnum when they are in the allowed previous state:
        // COMPLETE from EDITING or REJECTED, EDITING from COMPLETE, REPORTED from COMPLETE, and
        // REJECTED from REPORTED. The message map carries running counts and text across
        // organizations. showResult then displays and logs the summary, and the grid is reloaded.
        Map<String, Object> message = new HashMap<>(16);
        message.put("totalNum", 0);
        message.put("success", 0);
        message.put("info", new StringBuilder(16));
        Map<Long, Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>>> orgReportStatus = this.getReportStatus();

        orgReportStatus.forEach((orgid, reportStatus) -> {
            IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(this.getModelId(), orgid);
            // Papers in other statuses, including UNWEAVE rows, are never added here. collectMsage
            // later reports them as being in the wrong status.
            Set<FourTuple<Long, String, String, Long>> needDeal = new HashSet<>(14);
            if (IntrReportStatusEnum.COMPLETE == statusEnum) {
                needDeal.addAll(reportStatus.get(IntrReportStatusEnum.EDITING));
                needDeal.addAll(reportStatus.get(IntrReportStatusEnum.REJECTED));
            } else if (IntrReportStatusEnum.EDITING == statusEnum) {
                needDeal.addAll(reportStatus.get(IntrReportStatusEnum.COMPLETE));
            } else if (IntrReportStatusEnum.REPORTED == statusEnum) {
                needDeal.addAll(reportStatus.get(IntrReportStatusEnum.COMPLETE));
            } else if (IntrReportStatusEnum.REJECTED == statusEnum) {
                needDeal.addAll(reportStatus.get(IntrReportStatusEnum.REPORTED));
            }
            // Failures are keyed by template id. A read-only paper or a KDBizException from the
            // helper records its reason there, and the loop moves on to the next paper.
            Map<Long, String> errortmpl = new HashMap<>(16);
            for (FourTuple<Long, String, String, Long> data : needDeal) {
                try {
                    if (!checkReadOnly(orgid, data.item1)) {
                        IntrReportHelper.updateStatus(RequestContext.get().getCurrUserId(), data.item4, statusEnum.value);
                    } else {
                        errortmpl.put(data.item1, ResManager.loadKDString("当前用户对该底稿为只读权限。", "IntrReportListPlugin_25", "fi-bcm-formplugin"));
                    }
                } catch (KDBizException e) {
                    errortmpl.put(data.item1, e.getMessage());
                }
            }
            // 信息收集
            collectMsage(numberTreeNode, reportStatus, needDeal, errortmpl, statusEnum, message);
        });
        // 汇总提示信息
        this.showResult(message);
        this.refreshEntryEntityList();
    }

    /**
     * Adds one organization's results to the shared message map. Every selected paper counts
     * toward the total, and successes are the eligible papers minus the failed ones. Info lines
     * are added for successes, for papers in the wrong status and for failures. Example: four
     * selected papers, three eligible and one of those read-only, add 4 to the total, 2 to
     * successes and four lines of text.
     */
    private void collectMsage(IDNumberTreeNode numberTreeNode, Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String,
            Long>>> reportStatus, Set<FourTuple<Long, String, String, Long>> needDeal,
                              Map<Long, String> errortmpl, IntrReportStatusEnum statusEnum, Map<String, Object> message) {

        int lastTotal = Integer.parseInt(message.get("totalNum").toString());
        int lastSuccess = Integer.parseInt(message.get("success").toString());
        StringBuilder lastInfo = (StringBuilder) message.get("info");
        String orgInfo = numberTreeNode.getNumber() + " " + numberTreeNode.getName() + " ";

        String statusInfo = "";
        String operationName = "";
        switch (statusEnum) {
            case EDITING:
                statusInfo = ResManager.loadKDString("%1$s :操作失败，取消编制完成只能操作已编制完成状态的底稿。", "IntrReportListPlugin_3",
                        "fi-bcm-formplugin");
                operationName = ResManager.loadKDString("取消编制完成", "IntrReportListPlugin_10",
                        "fi-bcm-formplugin");
                break;
            case COMPLETE:
                statusInfo = ResManager.loadKDString("%1$s :操作失败，编制完成只能操作编制中或被打回状态的底稿。", "IntrReportListPlugin_4", "fi-bcm-formplugin");
                operationName = ResManager.loadKDString("编制完成", "IntrReportListPlugin_11",
                        "fi-bcm-formplugin");
                break;
            case REPORTED:
                statusInfo = ResManager.loadKDString("%1$s :操作失败，上报只能操作编制完成状态的底稿。", "IntrReportListPlugin_5", "fi-bcm-formplugin");
                operationName = ResManager.loadKDString("上报", "IntrReportListPlugin_12",
                        "fi-bcm-formplugin");
                break;
            case REJECTED:
                statusInfo = ResManager.loadKDString("%1$s :操作失败，打回只能操作已上报状态的底稿。", "IntrReportListPlugin_6", "fi-bcm-formplugin");
                operationName = ResManager.loadKDString("打回", "IntrReportListPlugin_13",
                        "fi-bcm-formplugin");
                break;
            default:
                break;
        }
        Set<FourTuple<Long, String, String, Long>> totalDatas = new HashSet<>(16);
        Set<FourTuple<Long, String, String, Long>> wrongStatus = new HashSet<>(16);
        // Any selected paper of this organization that was not eligible for the transition is in
        // the wrong status for it.
        reportStatus.values().forEach(set -> set.forEach(e -> {
            totalDatas.add(e);
            if (!needDeal.contains(e)) {
                wrongStatus.add(e);
            }
        }));
        // 总计
        lastTotal = totalDatas.size() + lastTotal;
        lastSuccess = needDeal.size() - errortmpl.size() + lastSuccess;
        // 成功与失败的底稿
        Set<FourTuple<Long, String, String, Long>> success = needDeal.stream().filter(e -> !errortmpl.containsKey(e.item1)).collect(Collectors.toSet());
        Set<FourTuple<Long, String, String, Long>> error = needDeal.stream().filter(e -> errortmpl.containsKey(e.item1)).collect(Collectors.toSet());
        for (FourTuple<Long, String, String, Long> data : success) {
            // A successful send-back gets its own line, stating that the adjustments the paper
            // generated were withdrawn and deleted as well.
            if (IntrReportStatusEnum.REJECTED == statusEnum) {
                lastInfo.append(String.format(ResManager.loadKDString("%1$s :操作成功，底稿所生成的分录已被同步打回并删除。", "IntrReportListPlugin_26", "fi-bcm-formplugin"), orgInfo + data.item2 + " " + data.item3)).append("\n");
            } else {
                lastInfo.append(String.format(ResManager.loadKDString("%1$s :操作成功。", "IntrReportListPlugin_8", "fi-bcm-formplugin"), orgInfo + data.item2 + " " + data.item3)).append("\n");
            }
        }
        for (FourTuple<Long, String, String, Long> data : wrongStatus) {
            lastInfo.append(String.format(statusInfo, orgInfo + data.item2 + " " + data.item3)).append("\n");
        }
        for (FourTuple<Long, String, String, Long> data : error) {
            lastInfo.append(String.format(ResManager.loadKDString("%1$s :操作失败，%2$s", "IntrReportListPlugin_9", "fi-bcm-formplugin"), orgInfo + data.item2 + " " + data.item3, errortmpl.get(data.item1))).append("\n");
        }
        message.put("totalNum", lastTotal);
        message.put("success", lastSuccess);
        message.put("info", lastInfo);

        // Written again for every organization with the same value. showResult uses it as the log
        // operation name.
        message.put("operationName", operationName);
    }

    /**
     * Shows the summary "total, succeeded, failed", where failed is total minus succeeded.
     * Example: 4 and 2 give 2 failed. The same text is then logged. Missing entries fall back to
     * zero or empty text.
     */
    private void showResult(Map<String, Object> message) {
        int lastTotal = Integer.parseInt(message.get("totalNum") == null ? "0" : message.get("totalNum").toString());
        int lastSuccess = Integer.parseInt(message.get("success") == null ? "0" : message.get("success").toString());
        StringBuilder lastInfo = message.get("info") == null ? new StringBuilder(16) : (StringBuilder) message.get("info");
        String operationName = message.get("operationName") == null ? "" : (String) message.get("operationName");
        String title = String.format(ResManager.loadKDString("共操作%1$d条数据，其中成功%2$d条，失败%3$d条", "IntrReportListPlugin_7",
                "fi-bcm-formplugin"), lastTotal, lastSuccess, lastTotal - lastSuccess);
        this.getView().showMessage(title, lastInfo.toString(), MessageTypes.Commit);
        String info = message.get("info") == null ? "" : message.get("info").toString();
        this.writeLog(operationName, this.getLogDescriptionMsg(info));
    }


    /**
     * 按组织分组获取选中行各模板的底稿状态
     *
     * @return key：orgId value: key: statusenum value：模板id|模板编码|模板名称|底稿id
     */
    private Map<Long, Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>>> getReportStatus() {
        // Groups the selected grid rows by entityid. For each organization, every template is
        // mapped to a tuple of (template id, template number, template name, paper id), and the
        // tuples are sorted into the five statuses. A paper id of 0 means no stored paper, which
        // is UNWEAVE. The other papers are loaded and sorted by their stored reportstatus.
        Map<Long, Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>>> result = new HashMap<>(16);
        ArrayListMultimap<Long, DynamicObject> orgGroupDatas = ArrayListMultimap.create();
        final DynamicObjectCollection entryData = this.getModel().getEntryEntity(entryentity);
        EntryGrid eg = this.getControl(entryentity);
        int[] selectRows = eg.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择需要操作的数据。", "IntrReportListPlugin_2", "fi-bcm-formplugin"));
        }
        for (int i : selectRows) {
            // 按组织分组选中行
            DynamicObject rowData = entryData.get(i);
            orgGroupDatas.put(rowData.getLong("entityid"), rowData);
        }
        for (Long orgId : orgGroupDatas.keySet()) {
            Map<Long, FourTuple<Long, String, String, Long>> selectTmps = new HashMap<>(16);
            // The map is keyed by template id, so if two selected rows of one organization share a
            // template, the later row replaces the earlier one.
            orgGroupDatas.get(orgId).forEach(row -> selectTmps.put(row.getLong("templateid"),
                    new FourTuple<>(row.getLong("templateid"), row.getString("templatenumber"),
                            row.getString("templatename"), row.getLong("tradedataid"))));
            Map<IntrReportStatusEnum, Set<FourTuple<Long, String, String, Long>>> groupResult = new HashMap<>(16);
            groupResult.put(IntrReportStatusEnum.UNWEAVE, selectTmps.values().stream().filter(e -> e.item4 == 0).collect(Collectors.toSet()));
            DynamicObject[] rpts = BusinessDataServiceHelper.load("bcm_intrreportentity", "id,papertemplate.id,entity,currency,reportstatus,completer,completetime,commitor,committime,firstcommittime,committimes,sendbacker,sendbacktime,sendbacktimes",
                    new QFilter[]{new QFilter("id", "in", selectTmps.values().stream().filter(e -> e.item4 != 0).map(e -> e.item4).collect(Collectors.toSet()))});
            // Papers are grouped by their stored status string. mergeDataByStatus matches these
            // strings against each enum's value.
            Map<String, List<DynamicObject>> reportstatusMap = Arrays.stream(rpts).collect(Collectors.groupingBy(e -> e.getString("reportstatus")));
            groupResult.put(IntrReportStatusEnum.EDITING, mergeDataByStatus(IntrReportStatusEnum.EDITING, reportstatusMap, selectTmps));
            groupResult.put(IntrReportStatusEnum.COMPLETE, mergeDataByStatus(IntrReportStatusEnum.COMPLETE, reportstatusMap, selectTmps));
            groupResult.put(IntrReportStatusEnum.REPORTED, mergeDataByStatus(IntrReportStatusEnum.REPORTED, reportstatusMap, selectTmps));
            groupResult.put(IntrReportStatusEnum.REJECTED, mergeDataByStatus(IntrReportStatusEnum.REJECTED, reportstatusMap, selectTmps));
            result.put(orgId, groupResult);
        }
        return result;
    }

    /**
     * Returns the selected tuples whose paper id is among the loaded papers with the given status.
     * It returns an empty set when no paper has that status.
     */
    private Set<FourTuple<Long, String, String, Long>> mergeDataByStatus(IntrReportStatusEnum statusEnum,
                                                                         Map<String, List<DynamicObject>> reportstatusMap,
                                                                         Map<Long, FourTuple<Long, String, String, Long>> selectTmps) {
        Set<FourTuple<Long, String, String, Long>> result = new HashSet<>(16);
        List<DynamicObject> list = reportstatusMap.get(statusEnum.value);
        if (list != null && list.size() > 0) {
            Set<Long> rptids = list.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            return selectTmps.values().stream().filter(e -> rptids.contains(e.item4)).collect(Collectors.toSet());
        }
        return result;
    }

    /**
     * 根据选定的体系刷新树
     */
    private void refreshTree(Long modelid) {

        // Rebuilds only the active tab's tree and then the grid. The model id comes from the model
        // field when none is passed. Without a model, the active tree is cleared instead.
        if (modelid == null) {
            DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
            if (modelDynamicObject != null) {
                modelid = modelDynamicObject.getLong("id");
            }
        }
        String currentTab = getPageCache().get("tabSelected");
        // On the first call no tab has been recorded yet, so the current tab and its tree id are
        // stored now. treeNodeClick depends on this to tell the two trees apart.
        if (currentTab == null) {
            Tab tab = this.getControl(tabap);
            currentTab = tab.getCurrentTab();
            getPageCache().put("tabSelected", currentTab);
            getPageCache().put(treeview_id_cache, getTabMap(currentTab).get(TREE_KEY));
        }
        if (modelid != null) {
            buildLeftTree(currentTab);
            refreshEntryEntityList();
        } else {
            // 未选择体系，清空树
            TreeView tree = this.getControl(getPageCache().get(treeview_id_cache));
            tree.deleteAllNodes();
        }
    }

    /**
     * Builds and caches the tree for the tab, then renders it. When buildTreeCache returns null
     * (missing dimensions or no data), the control keeps whatever it showed before.
     */
    private void buildLeftTree(String currentTab) {
        // 构建并初始化当前页签的树
        AbstractTreeNode<Object> root = buildTreeCache(currentTab);
        if (root != null) {
            initTree(root, currentTab);
        }
    }

    /**
     * Collects the template ids under a template tree node, read from the cached template tree. It
     * returns null when no node id is given or no tree is cached. A node id that resolves to no
     * node leaves the set empty.
     */
    private Set<Long> getTemplateIds(String selectedNodeId, boolean includeAllSubordinate, boolean includeDirectLevel) {
        Set<Long> templateIdSet = new HashSet<>();
        if (selectedNodeId == null || selectedNodeId.isEmpty()) {
            return null;
        }
        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), cache_treetemplate);
        if (treeModel == null) {
            return null;
        }
        TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
        getTemplateIdsByTreeNode(templateTreeNode, includeAllSubordinate, includeDirectLevel, templateIdSet);
        return templateIdSet;
    }

    /**
     * A template node contributes its own id. For a catalog, the templates directly below it are
     * always collected. If either flag is set, the templates one level further down are collected
     * too. Deeper levels are reached only through includeAllSubordinate. Example: catalog A holds
     * catalog B, B holds catalog C, and C holds template T. With (true, false), T is found through
     * the recursion on C. With (false, true), T is not found.
     */
    private void getTemplateIdsByTreeNode(TemplateTreeNode templateTreeNode, boolean includeAllSubordinate, boolean includeDirectLevel, Set<Long> templateIdSet) {
        if (templateTreeNode == null) {
            return;
        }
        if (templateTreeNode.isIstemplate()) {
            templateIdSet.add(Long.valueOf(templateTreeNode.getId()));
        } else {
            List<ITreeNode<Object>> treeNodeList = templateTreeNode.getChildren();
            for (ITreeNode<Object> node : treeNodeList) {
                if (((TemplateTreeNode) (Object) node).isIstemplate()) {
                    templateIdSet.add(Long.valueOf((node.getId())));
                } else {
                    if (includeAllSubordinate || includeDirectLevel) {
                        List<ITreeNode<Object>> childNodeList = node.getChildren();
                        for (ITreeNode childNode : childNodeList) {
                            if (((TemplateTreeNode) childNode).isIstemplate()) {
                                templateIdSet.add(Long.valueOf(childNode.getId()));
                            } else {
                                if (includeAllSubordinate) {
                                    getTemplateIdsByTreeNode((TemplateTreeNode) childNode, includeAllSubordinate, includeDirectLevel, templateIdSet);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds the root of one tab's tree and caches it. Returns null, with a tip, when a dimension
     * is missing or the user may see nothing.
     */
    private AbstractTreeNode<Object> buildTreeCache(String currentTab) {
        HashMap<String, Long> f7IdMap = this.getF7id();
        if (f7IdMap == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请补全搜索条件。", "IntrReportListPlugin_18",
                    "fi-bcm-formplugin"));
            return null;
        }

        // For the organization tab, only organization members not flagged as leaves are kept.
        // Members the user has no permission on are removed before TreeBuilder.getOrgCslTree
        // applies the cached display type.
        if (StringUtils.equals(currentTab, tabpageap_entity)) {
            String showType = getPageCache().get(showorgtype_cache);
            QFBuilder builder = new QFBuilder();
            builder.add("isleaf", "!=", true);
            DynamicObjectCollection doc = getCustomOrgDynamicObjectCollection(this.getModelId(), builder);
            OrgUtils.dealNoMergeOrgs(doc, this.getModel(), null);
            this.delOrgMenberPerm(doc, this.getModelId());

            this.cacheTree(doc);
            if (doc == null || doc.size() == 0) {
                TreeView tree = this.getControl(treeview_entity);
                tree.deleteAllNodes();
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin"));
                return null;
            }

            AbstractTreeNode<Object> root = (AbstractTreeNode) TreeBuilder.getOrgCslTree(doc, showType,
                    isCsl());
            if (root != null) {
                root = (AbstractTreeNode) (OrgTreeNode) TreeBuilder.setOpen(root);
                TreeBuilder.setOpen(root);
                TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
                // The organization tree is cached under cache_treeorg here. cacheRoot writes it
                // again under the same key, after recording the selection in TabInfo.
                treemodel.ache2page(getPageCache(), cache_treeorg);
                cacheRoot(currentTab, root);
                return root;
            }
        } else if (StringUtils.equals(currentTab, tabpageap_template)) {
            // For the template tab, the query takes the catalogs under the InnerTrade catalog,
            // minus those in the cached no-permission id list. The templates in those catalogs are
            // then read in number and sequence order, minus the no-permission template ids.
            String showType = getPageCache().get(showtmptype_cache);
            QFBuilder qFilters = new QFBuilder();

            qFilters.add(new QFilter("model.id", "=", getModelId()));

            qFilters.add(new QFilter("longnumber", "like", "root.InnerTrade%"));
            if (getPageCache().get(CATALOG_NOPERM_IDSET) != null) {
                List<Long> noPermCatlogPerm = (List<Long>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CATALOG_NOPERM_IDSET));
                qFilters.add(new QFilter("id", "not in", noPermCatlogPerm));
            }

            DynamicObjectCollection rootNodecollection = QueryServiceHelper.query("bcm_papertemplatecatalog",
                    "id,number,name,parent", qFilters.toArray());

            if (rootNodecollection == null || rootNodecollection.size() == 0) {
                TreeView tree = this.getControl(treeview_template);
                tree.deleteAllNodes();
                this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何模板分类或模板权限。",
                        "IntrReportListPlugin_38", "fi-bcm-formplugin"));
                return null;
            }

            QFBuilder filters = new QFBuilder();
            filters.add(new QFilter("model.id", "=", getModelId()));
            filters.add(new QFilter("templatecatalog.id", "in", rootNodecollection.stream().map(e -> e.getLong("id")).collect(Collectors.toSet())));
            if (getPageCache().get(TMPL_NOPERM_IDSET) != null) {
                Set<Long> noPermTmplPerm = (Set<Long>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(TMPL_NOPERM_IDSET));
                filters.add(new QFilter("id", "not in", noPermTmplPerm));
            }
            DynamicObjectCollection tempColl = QueryServiceHelper.query("bcm_papertemplate",
                    "id,number,name,usage,templatecatalog,versionnumber", filters.toArray(), "number asc,sequence asc");

            // 只保留当前年期间适用版本的模板
            Map<Long, Long> tplIdByVersioned = IntrTemplateHelper.getRightTplIdByVersioned(f7IdMap.get(modelf7id), f7IdMap.get(yearf7id), f7IdMap.get(periodf7id), tempColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
            // Keeps only rows whose id is among the map's values, so each template shows only its
            // version valid for the current year and period. Example: if the map's values are
            // {11}, a row with id 10 is dropped while 11 stays.
            tempColl.removeIf(e -> tplIdByVersioned.values().contains(e.getLong("id")) ? false : true);
            // 模板根节点
            AbstractTreeNode<Object> root = (AbstractTreeNode) new TemplateTreeNode("root", ResManager.loadKDString("全部",
                    "ReportListPlugin_83", "fi-bcm-formplugin"));
            // 目录根节点
            Optional<DynamicObject> rootDy = rootNodecollection.stream().filter(e -> "InnerTrade".equals(e.getString("number"))).findAny();
            // When the InnerTrade catalog is found, it replaces the fallback "root" node. Its
            // parent is set to "0" so that it becomes the top catalog, and the catalogs and
            // templates are hung under it. Invalid nodes are filtered out, the tree is copied into
            // a fresh root and the new root is opened.
            if (rootDy.isPresent()) {
                DynamicObject rootDyn = rootDy.get();
                rootDyn.set("parent", "0");
                root = (AbstractTreeNode) new TemplateTreeNode(rootDyn.getString("id"), rootDyn.getString("name"));
                //处理树
                root = (AbstractTreeNode) TreeBuilder.getTemplateTree(rootNodecollection, (TemplateTreeNode) (Object) root, tempColl, showType);
                // 过滤无效节点
                TreeBuilder.checkInvalidNode((TemplateTreeNode) (Object) root);
                TemplateTreeNode newRoot = new TemplateTreeNode(root.getId(), root.getName(), ((TemplateTreeNode) (Object) root).getNumber(), false);
                TreeBuilder.invaildTreeNode(true, newRoot, (TemplateTreeNode) (Object) root);
                root = (AbstractTreeNode) (TemplateTreeNode) TreeBuilder.setOpen((ITreeNode) newRoot);
            }
            cacheRoot(currentTab, root);
            return root;
        }
        return null;
    }

    /**
     * Records the tab's selected node in its TabInfo, then caches the opened tree under the tab's
     * cache key. Nothing happens for a null root.
     */
    private void cacheRoot(String currentTab, AbstractTreeNode<Object> root) {
        if (root != null) {

            cacheTabInfo(root, currentTab);

            //更新缓存
            root.SetIsOpened(true);
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            treemodel.ache2page(getPageCache(), getTabMap(currentTab).get(CACHE_KEY));
        }
    }

    private void removeLeafNode(DynamicObjectCollection doc) {
        Iterator<DynamicObject> permIt = doc.iterator();
        while (permIt.hasNext()) {
            DynamicObject dd = permIt.next();
            if (dd.getBoolean("isleaf")) {
                permIt.remove();
            }
        }
    }

    /**
     * Renders the tree into the tab's control. The organization tree hides its root node. When the
     * root has children, the node chosen by findCacheNode is focused and written to TabInfo and to
     * the selected-node cache key. The organization tree's remembered selections are expanded, and
     * the model is re-cached.
     */
    private void initTree(AbstractTreeNode<Object> root, String currentTab) {

        TreeView tree = this
                .getControl(Objects.equals(tabpageap_entity, currentTab) ? treeview_entity : treeview_template);

        if (tabpageap_entity.equals(currentTab)) {
            tree.setRootVisible(false);
        }
        if (root == null) {
            return;
        }
        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);

        treemodel.buildEntryTree(tree);
        // When the root has no children, nothing is selected, and the tab's TabInfo and
        // selected-node id keep their previous values.
        if (root.getChildren() == null || root.getChildren().size() == 0) {
            return;
        }
        TreeNode selectnode = findCacheNode(root, currentTab);
        tree.focusNode(selectnode);
        if (tabpageap_entity.equals(currentTab)) {
            getPageCache().put(TABINFO_ORG, SerializationUtils.toJsonString(
                    new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(),
                            "0".equals(selectnode.getParentid()))));
            getPageCache().put("entityselectedNodeId", selectnode.getId());
            expandAllSelected(treemodel, tree);
            treemodel.ache2page(getPageCache(), cache_treeorg);
        } else if (tabpageap_template.equals(currentTab)) {
            expandAllSelected(treemodel, tree);
            treemodel.ache2page(getPageCache(), cache_treetemplate);
            getPageCache().put(TABINFO_TEMP, SerializationUtils.toJsonString(
                    new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(),
                            "0".equals(selectnode.getParentid()))));
            getPageCache().put("templateselectedNodeId", selectnode.getId());
        }
    }

    /**
     * Chooses the node to select. On the organization tab, the user's saved organization is
     * overridden by the most recent entry of the selectorgs history, and the history is seeded
     * when it is empty. On the template tab, the previously clicked node is used. The node is then
     * found by breadth-first search. A null, root or missing choice falls back to the organization
     * root's first child, or to the root itself.
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root, String currentTab) {
        String selectnode = null; // 选中节点id
        if (tabpageap_entity.equals(currentTab)) {
            // 读取用户选择的组织，缓存中有已选组织时取最后一次选择的组织
            selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), getUserId(), this.getModelId(), this.isCsl(),
                    false);
            if (getPageCache().get(selectorgs) != null) {
                List<String> selects = (List<String>) ObjectSerialUtil
                        .deSerializedBytes(getPageCache().get(selectorgs));
                // The history list is kept in click order, so its last element is the latest
                // choice. Example: [A, B, C] selects C.
                selectnode = selects.get(selects.size() - 1);
            } else {
                List<String> selectnodes = new ArrayList<>();
                // When there is no saved user organization either, the first child of the root is
                // taken and recorded as the start of the history.
                if (selectnode == null && root.getChildren() != null && !root.getChildren().isEmpty()) {
                    AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
                    selectnode = firstTreeNode.getId();
                }
                selectnodes.add(selectnode);
                getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
            }
        } else if (tabpageap_template.equals(currentTab)) {
            selectnode = getPageCache().get("templateselectedNodeId");
        }

        // The returned root node gets the parent id "0". initTree turns that into isSelcectRoot =
        // true in TabInfo.
        if (selectnode == null || selectnode.equals(root.getId())) {
            if (root.getChildren() != null && root.getChildren().size() > 0 && tabpageap_entity.equals(currentTab)) {
                AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
                return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
            }
            return new TreeNode("0", root.getId(), root.getName());
        }
        // 队列
        Queue<ITreeNode<Object>> queue = new LinkedList<>();
        queue.add(root);
        // BFS
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = queue.poll();
            List<ITreeNode<Object>> children = node.getChildren();
            if (node.getId().equals(selectnode)) {
                // The leaf flag tells the tree control whether the focused node can be expanded.
                boolean isleaf = (children == null || children.isEmpty());
                TreeNode result = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
                result.setLeaf(isleaf);
                return result;
            }
            if (children.size() != 0) {
                for (ITreeNode<Object> child : children) {
                    queue.add(child);
                }
            }
        }
        // 默认第一个
        if (tabpageap_template.equals(currentTab)) {
            // A template selection that no longer exists in the rebuilt tree is reset to the root,
            // so later lookups stop using the missing id.
            getPageCache().put("templateselectedNodeId", root.getId());
        }
        if (tabpageap_entity.equals(currentTab)) {
            if (root.getChildren() != null && root.getChildren().size() > 0) {
                AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
                return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
            }
        }

        return new TreeNode("0", root.getId(), root.getName());
    }

    /**
     * 展开已选中组织所在的节点。
     *
     * @param treemodel 树的结构。
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        // Applies only to the organization tree. For each organization in the selection history,
        // the control expands the node's parent, or the node itself when its parent is the root.
        // History ids missing from the tree are skipped.
        if (!treeview_entity.equals(treeView.getKey())) {
            return;
        }
        if (getPageCache().get(selectorgs) != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(selectorgs));
            OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();

            for (String nodeid : selects) {
                OrgTreeNode node = (OrgTreeNode) (treemodel.searchByNodeId(nodeid));
                if (node == null || node.getId() == null || node.getId().equals(root.getId())) {
                    continue;
                }
                String parentid = node.getParent().getId();
                if (parentid.equals(root.getId())) {
                    treeView.expand(node.getId());
                } else {
                    treeView.expand(parentid);
                }
            }
        }
    }

    /**
     * 树节点点击事件，记录选中节点并刷新列表
     */
    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // On the organization tree, it checks permission and moves the clicked node to the end of
        // the selection history. It saves the choice as the user's organization, records the
        // selected id, and updates TabInfo and the grid. On the template tree, it only records the
        // selected id before the same TabInfo update and grid reload.
        String selectedNodeId = (String) (event.getNodeId());
        if (selectedNodeId.isEmpty()) {
            return;
        }

        String treeviewId = getPageCache().get(treeview_id_cache);
        if (Objects.equals(treeview_entity, treeviewId)) {

            // A node without permission also empties the grid, so rows of the previously selected
            // organization are not left on screen.
            if (!this.isOrgMemberHavePerm(selectedNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。",
                        "ReportListPlugin_6", "fi-bcm-formplugin"));
                //没有当前组织权限，清空当前组织数据
                this.getModel().deleteEntryData(entryentity);
                return;
            }
            TreeModel<AbstractTreeNode<Object>> orgtreemodel = TreeModel.toTreeModel(getPageCache(), cache_treeorg);

            // 记录选中组织的顺序
            List<String> selectnodes = new ArrayList<>();
            if (getPageCache().get(selectorgs) != null) {
                // 从缓存中读取已经存储的树节点。
                selectnodes = (List<String>) ObjectSerialUtil
                        .deSerializedBytes(getPageCache().get(selectorgs));
            }

            // 在原先记录的基础上添加选中的节点
            selectnodes.remove(selectedNodeId);
            selectnodes.add(selectedNodeId);
            getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));

            if (orgtreemodel == null) {
                this.getModel().deleteEntryData(entryentity);
                return;
            }

            // Persists the choice per user and model. GuidePageUtils.getUserSelectOrg reads it
            // back when the page is next opened.
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);

            getPageCache().put("entityselectedNodeId", selectedNodeId);
        } else if (Objects.equals(treeview_template, treeviewId)) {

            getPageCache().put("templateselectedNodeId", selectedNodeId);
        }
        // 缓存选中节点信息
        this.treeNodeClickCache(selectedNodeId, treeviewId);

        this.refreshEntryEntityList();
    }

    /**
     * Rewrites the clicked tree's TabInfo. The "root" node is stored with id 0. On the template
     * tree, isSelcectRoot means the clicked node is a catalog rather than a template. On the
     * organization tree, it means the node has no parent, and the stored name is the node's final
     * name.
     */
    private void treeNodeClickCache(String selectedNodeId, String treeviewId) {
        if (Objects.equals(treeview_template, treeviewId)) {
            Map<String, String> tabMap = getTabMap(tabpageap_template);
            TreeModel<AbstractTreeNode<Object>> tempTreeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get(CACHE_KEY));
            AbstractTreeNode<Object> tempNode = (AbstractTreeNode) tempTreeModel.searchByNodeId(selectedNodeId);
            boolean isSelectRoot = ((TemplateTreeNode) (Object) tempNode).isIstemplate();
            getPageCache().put(TABINFO_TEMP, SerializationUtils.toJsonString(
                    new TabInfo("root".equals(selectedNodeId) ? 0L : Long.parseLong(selectedNodeId), tempNode.getName(),
                            !isSelectRoot)));
        } else {
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), cache_treeorg);
            OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);
            if (orgNode != null) {
                boolean isSelectRoot = orgNode.getParent() == null;
                getPageCache().put(TABINFO_ORG, SerializationUtils.toJsonString(
                        new TabInfo("root".equals(selectedNodeId) ? 0L : Long.parseLong(selectedNodeId), orgNode.getFinalname(),
                                isSelectRoot)));
            }
        }
    }


    /**
     * 根据当前页签获取当前页签的加载树和缓存键等
     *
     * @param tabpageap 当前页签的标识
     * @return key：tree_key、tabinfo_key、cache_key、focus_key、rowcache_key
     */
    private Map<String, String> getTabMap(String tabpageap) {
        // Maps a tab id to its TabInfo key, tree control, tree cache key, search result key and
        // focus key. Any other tab id yields a map whose values are all null.
        Map<String, String> map = new HashMap<>(10);
        String tree = null, tabInfo = null, cache = null, rowcache = null, focus = null;
        switch (tabpageap) {
            case tabpageap_template:
                tabInfo = TABINFO_TEMP;
                tree = treeview_template;
                cache = cache_treetemplate;
                rowcache = ROWRLIST;
                focus = RFOCUS;
                break;
            case tabpageap_entity:
                tabInfo = TABINFO_ORG;
                tree = treeview_entity;
                cache = cache_treeorg;
                rowcache = ROWLLIST;
                focus = LFOCUS;
                break;
            default:
                break;
        }
        map.put(TREE_KEY, tree);
        map.put(TABINFO_KEY, tabInfo);
        map.put(CACHE_KEY, cache);
        map.put(FOCUS_KEY, focus);
        map.put(ROWCACHE_KEY, rowcache);
        return map;
    }

    /**
     * Selected node of one tree, stored as JSON in the page cache. The Jackson annotations make
     * the private fields take part in serialization.
     */
    static class TabInfo implements Serializable {

        // serial id
        private static final long serialVersionUID = 1L;

        // 节点id，根节点（root）为0。
        @JsonProperty
        private long id;

        // 节点名称
        @JsonProperty
        private String name;

        // 是否是根节点
        @JsonProperty
        private boolean isSelcectRoot = true;

        /**
         * Default state used when nothing is cached: id 0, the default catalog label as the name,
         * and isSelcectRoot true.
         */
        TabInfo() {
            this.name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin");
        }

        TabInfo(long id, String name, boolean isSelcectRoot) {
            this.id = id;
            this.name = name;
            this.isSelcectRoot = isSelcectRoot;
        }

        public static long getSerialVersionUID() {
            return 1L;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelcectRoot() {
            return isSelcectRoot;
        }

        public void setSelcectRoot(boolean selcectRoot) {
            this.isSelcectRoot = selcectRoot;
        }

    }

    /**
     * Reacts to field changes. A model change resets dimensions and permission caches, checks for
     * the DC currency and resets the scheme, then rebuilds everything. A dimension or scheme
     * change rebuilds trees and grid and resets the selection. A display-type change caches the
     * new type and rebuilds the active tree.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (model.equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            propertyChangedModelUse(new ArrayList<>(dimKeys));
            this.cacheAllPermMap();
            if (newValue != null) {
                // The new model id is also placed in the thread cache under "getModelId", for code
                // running later in the same request.
                ThreadCache.put("getModelId", newValue.getLong("id"));
                boolean dealCurrencyFStatus = this.dealCurrencyF7();
                if (!dealCurrencyFStatus) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前体系没有默认币, 请升级体系。", "ReportListPlugin_5",
                                    "fi-bcm-formplugin"));
                    return;
                }
                initCslschemeValue(newValue.getString("id"), true);
                refreshAllTreeAndBill(true);
            }
        } else if (dimKeys.contains(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            // When the dimension change is not confirmed, the method returns early and nothing is
            // rebuilt.
            if (!isSureReturn) {
                return;
            }
            refreshAllTreeAndBill(true);

            // 选择场景后清空期间
            if ("scenario".equals(propertyName)) {
                // Valid periods depend on the scenario (see getPeriodMemberByRange), so a new
                // scenario clears the period.
                this.getModel().setValue("period", null);
            }
        } else if (ctl_cslscheme.equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            this.saveUserChangedCslscheme(newValue);
            this.refreshAllTreeAndBill(true); // 刷新树和列表
            // The scheme branch returns early because refreshAllTreeAndBill has already reloaded
            // the grid. Every other branch falls through to the final refresh.
            return;
        } else if (showorgtype_cache.equals(propertyName)) {
            {
                String showType = (String) this.getModel().getValue(showorgtype_cache);
                getPageCache().put(showorgtype_cache, showType);
                this.refreshTree(null);
            }
        } else if (showtmptype_cache.equals(propertyName)) {
            {
                String showType = (String) this.getModel().getValue(showtmptype_cache);
                getPageCache().put(showtmptype_cache, showType);
                this.refreshTree(null);
            }
        }

        this.refreshEntryEntityList();
    }


    /**
     * 缓存所有权限
     */
    private void cacheAllPermMap() {
        // 缓存目录和模板的权限
        this.getPageCache().remove(CATALOG_PERM_MAP);
        // Rebuilds the catalog and template permission caches for the current user and model,
        // clearing the old keys first. The inverted maps are stored for every user. The
        // no-permission id sets are stored only for users without root permission on the model, so
        // those users never get their trees filtered.
        this.getPageCache().remove(TMPL_PERM_MAP);
        this.getPageCache().remove(CATALOG_NOPERM_IDSET);
        this.getPageCache().remove(TMPL_NOPERM_IDSET);
        Boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(
                RequestContext.get().getCurrUserId(), String.valueOf(getPageCache().get(modelCacheKey)));
        ArrayListMultimap<String, Long> catalogPerm = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplatecatalog", String.valueOf(getPageCache().get(modelCacheKey)),
                String.valueOf(RequestContext.get().getCurrUserId()));
        // Inverts "permission class to ids" into "id to permission class". When an id appears
        // under several classes, the numerically smaller class value is kept. Example: id 5 under
        // "2" and "1" keeps "1".
        Map<Long, String> catalogPermMap = catalogPerm.entries().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey,
                        (v1, v2) -> (Integer.parseInt(v1) < Integer.parseInt(v2)) ? v1 : v2));
        // 无权限的目录id
        List<Long> noPermCatlogPerm = new ArrayList<>(catalogPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));

        ArrayListMultimap<String, Long> tmplPerm = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplate", String.valueOf(getPageCache().get(modelCacheKey)),
                String.valueOf(RequestContext.get().getCurrUserId()));
        Map<Long, String> tmplPermMap = tmplPerm.entries().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey,
                        (v1, v2) -> (Integer.parseInt(v1) < Integer.parseInt(v2)) ? v1 : v2));
        // 无权限的模板id
        Set<Long> noPermTempPerm = new HashSet<>(tmplPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));

        this.getPageCache().put(CATALOG_PERM_MAP, ObjectSerialUtil.toByteSerialized(catalogPermMap));
        this.getPageCache().put(TMPL_PERM_MAP, ObjectSerialUtil.toByteSerialized(tmplPermMap));
        // 不是超级用户才有值
        if (!adminUserBol && CollectionUtils.isNotEmpty(noPermCatlogPerm)) {
            this.getPageCache().put(CATALOG_NOPERM_IDSET, ObjectSerialUtil.toByteSerialized(noPermCatlogPerm));
        }
        if (!adminUserBol && CollectionUtils.isNotEmpty(noPermTempPerm)) {
            this.getPageCache().put(TMPL_NOPERM_IDSET, ObjectSerialUtil.toByteSerialized(noPermTempPerm));
        }
    }

    /**
     * Handles confirmation results. A Yes to "btn_delete" shows an empty message and reloads
     * through refreshList. A Yes to RESET_TABLE runs resetTable. A No does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "btn_delete":
                switch (evt.getResult()) {
                    case Yes:
                        this.getView().showMessage("");
                        this.refreshList();
                        return;
                    default:
                        return;
                }
            case RESET_TABLE:
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    this.resetTable();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null unless model, scenario, year, period and currency are all chosen. It holds each
     * member's id under the *f7id keys and each member's dimension id keyed by that dimension's
     * entity name.
     */
    private HashMap<String, Long> getF7id() {
        DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currencyDynamicObject = (DynamicObject) this.getModel().getValue(currency);
        if (modelDynamicObject == null
                || scenarioDynamicObject == null
                || fyearDynamicObject == null
                || periodDynamicObject == null
                || currencyDynamicObject == null) {
            return null;
        }
        HashMap<String, Long> map = new HashMap<>(9);
        map.put(modelf7id, modelDynamicObject.getLong(ID));
        map.put(scenariof7id, scenarioDynamicObject.getLong(ID));
        map.put("bcm_scenemembertree", scenarioDynamicObject.getLong("dimension.id"));
        map.put(yearf7id, fyearDynamicObject.getLong(ID));
        map.put("bcm_fymembertree", fyearDynamicObject.getLong("dimension.id"));
        map.put(periodf7id, periodDynamicObject.getLong(ID));
        map.put("bcm_periodmembertree", periodDynamicObject.getLong("dimension.id"));
        map.put(currencyf7id, currencyDynamicObject.getLong(ID));
        map.put("bcm_currencymembertree", currencyDynamicObject.getLong("dimension.id"));
        return map;
    }

    /**
     * Filters papers by model, scenario, year and period. Currency is not part of it, because
     * getInnerTradeRpts applies the currency rule in memory.
     */
    private QFilter getFilter(HashMap<String, Long> F7idMap) {
        if (F7idMap != null) {
            QFilter qFiltermodelid = new QFilter("model", "=", F7idMap.get(modelf7id));
            QFilter qFilterscenarioid = new QFilter("scenario", "=", F7idMap.get(scenariof7id));
            QFilter qFilterfyearid = new QFilter("year", "=", F7idMap.get(yearf7id));
            QFilter qFilterperiodid = new QFilter("period", "=", F7idMap.get(periodf7id));
            return qFiltermodelid.and(qFilterscenarioid).and(qFilterfyearid).and(qFilterperiodid);
        } else {
            return null;
        }

    }

    /**
     * Rebuilds the grid. The steps are: organizations and their assigned templates, permission
     * filtering, the stored papers for those pairs, and then one row per pair. Rows with a paper
     * show its status and audit fields. Rows without one show UNWEAVE and the organization read
     * from the member cache.
     */
    private void refreshEntryEntityList() {
        // 清空实体字段
        this.getModel().deleteEntryData(entryentity);
        // 判断 体系 场景 年 期间 币种 组织是否选择
        if (!checkDimOfUserSelected(true)) {
            return;
        }
        HashMap<String, Long> f7IdMap = this.getF7id();
        if (f7IdMap == null || f7IdMap.isEmpty()) {
            return;
        }
        // 按组织获取分配的模板
        LinkedHashMultimap<Long, DynamicObject> orgTemp = getAllTemplateByOrg(f7IdMap);

        // 根据权限过滤(包括目录权限，模板权限，以及组织权限)
        filterByPerm(orgTemp);
        if (orgTemp.isEmpty()) {
            return;
        }
        Map<Long, Long> orgMap = getRealBaseOrgMap();

        ArrayListMultimap<Long, DynamicObject> innerTradeRpts = getInnerTradeRpts(f7IdMap,
                orgTemp.values().stream().map(e -> e.getLong(ID)).collect(Collectors.toSet()), orgTemp.keySet());

        this.getModel().beginInit();
        int row = 0;
        // All rows are created in one batch. The loop fills them in the multimap's insertion
        // order, which follows the organization order from dealOrgOrder.
        this.getModel().batchCreateNewEntryRow(entryentity, orgTemp.entries().size());
        for (Map.Entry<Long, DynamicObject> entry : orgTemp.entries()) {
            Long entityId = entry.getKey();
            DynamicObject tempObj = entry.getValue();
            DynamicObject rptObj = getIntrRptByOrg(entityId, tempObj.getLong(ID), innerTradeRpts);

            DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, row);
            rowObj.set("templateid", tempObj.getString(ID));
            rowObj.set("templatenumber", tempObj.get(NUMBER));
            rowObj.set("templatename", tempObj.get(NAME));
            String usageStr = ResManager.loadKDString("合并",
                    "IntrReportListPlugin_37", "fi-bcm-formplugin");
            // Usage "1" is shown as the input type and anything else as the merge type.
            // getSelecteTmplOrgs and hyperLinkClick rely on these displayed values.
            if ("1".equals(tempObj.getString("usage"))) {
                usageStr = ResManager.loadKDString("录入",
                        "IntrReportListPlugin_39", "fi-bcm-formplugin");
            }
            rowObj.set("templateusage", usageStr);
            rowObj.set("templatecatalog", tempObj.get("templatecatalog"));
            // Example: a version number of 1 displays as "V1.0" and 2.5 as "V2.5".
            rowObj.set("version", String.format("V%.1f", tempObj.getBigDecimal("versionnumber").floatValue()));
            if (rptObj != null) {
                rowObj.set("tradedataid", rptObj.get("id"));
                rowObj.set("entitynumber", rptObj.get("entity.number"));
                rowObj.set("entityname", rptObj.get("entity.name"));
                rowObj.set("entityid", rptObj.get("entity.id"));
                // The real organization id is looked up by the base member id. When getOrgRange is
                // empty, for the top Entity member, the map is empty and this field stays null.
                rowObj.set("entityrealid", orgMap.get(rptObj.getLong("entity.id")));
                rowObj.set("completestatus", rptObj.get("reportstatus"));
                rowObj.set("completer", rptObj.get("modifier"));
                rowObj.set("completetime", rptObj.get("modifytime"));
                rowObj.set("rejectcount", rptObj.get("sendbacktimes"));
                rowObj.set("rejecter", rptObj.get("sendbacker"));
                rowObj.set("rejecttime", rptObj.get("sendbacktime"));
                rowObj.set("commiter", rptObj.get("commitor"));
                rowObj.set("committime", rptObj.get("committime"));
                rowObj.set("firstcommittime", rptObj.get("firstcommittime"));
                rowObj.set("commitcount", rptObj.get("committimes"));
            } else {
                // 根据entityId设置组织信息
                rowObj.set("completestatus", IntrReportStatusEnum.UNWEAVE.value);
                IDNumberTreeNode entity = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", entityId);
                // The org columns are left empty when the member lookup returns null or the id -1.
                if (entity != null && entity.getId() != -1) {
                    rowObj.set("entitynumber", entity.getNumber());
                    rowObj.set("entityname", entity.getName());
                    rowObj.set("entityid", entity.getId());
                    rowObj.set("entityrealid", orgMap.get(entity.getId()));
                }
            }
            row++;
        }
        this.getModel().endInit();
        // 更新列表
        this.getView().updateView(entryentity);
        // The grid is display-only. All changes go through the toolbar buttons.
        this.getView().setEnable(false, entryentity);
    }

    /**
     * Maps each base member id in the organization range to the organization id used in the grid.
     * When several members share a base, a non-shared member replaces a shared one, but never the
     * other way round. Example: base 100 reached first through shared member 200 and then through
     * itself maps to 100.
     */
    private Map<Long, Long> getRealBaseOrgMap() {
        String modelNum = this.getCurModelNumber();
        Map<Long, Long> result = new HashMap<>(16);
        Set<Long> realOrgIds = this.getOrgRange();
        for (Long realOrgId : realOrgIds) {
            IDNumberTreeNode realNode = MemberReader.findEntityMemberById(modelNum, realOrgId);
            Long baseId = realNode.getBaseTreeNode().getId();
            if (result.get(baseId) != null) {
                if (!realNode.isShare()) {
                    result.put(baseId, realOrgId);
                }
            } else {
                result.put(baseId, realOrgId);
            }
        }
        return result;
    }

    /**
     * Returns the organization's paper for the given template, or null when there is none. If
     * several match, any one of them may be returned.
     */
    private DynamicObject getIntrRptByOrg(Long entityId, Long tempId,
                                          ArrayListMultimap<Long, DynamicObject> innerTradeRpts) {
        if (innerTradeRpts.get(entityId) == null) {
            return null;
        }
        Optional<DynamicObject> object = innerTradeRpts.get(entityId).stream().filter(e -> Objects.equals(e.getLong("papertemplate.id"), tempId)).findAny();
        return object.isPresent() ? object.get() : null;
    }


    /**
     * 按目录、模板和组织权限过滤：无权的移除，只读的记入缓存
     *
     * @param orgTempMap 组织与模板
     */
    private void filterByPerm(LinkedHashMultimap<Long, DynamicObject> orgTempMap) {
        // Removes the pairs the user may not see. A pair is removed when its catalog or template
        // has no permission or the organization has no permission at all. For organizations with
        // read-only permission, the (organization, template) pair is recorded in
        // READ_ONLY_TMPL_MAP. Users with root permission skip all of this, and the map is left
        // cleared.
        this.getPageCache().remove(READ_ONLY_TMPL_MAP);

        Boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(getPageCache().get(modelCacheKey)));
        if (adminUserBol) {
            return;
        }

        Map<Long, String> catalogPermMap = (Map<Long, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("catalogPermMap"));
        Map<Long, String> tmplPermMap = (Map<Long, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("tmplPermMap"));
        LinkedHashMultimap<Long, DynamicObject> noPermMap = LinkedHashMultimap.create();
        LinkedHashMultimap<Long, Long> readonlyMap = LinkedHashMultimap.create();
        // 组织判断
        PermissionService permService = PermissionServiceImpl.getInstance(this.getModelId());
        Long entityDimensionId = MemberReader.getDimensionIdByNum(this.getModelId(), PresetConstant.ENTITY_DIM);
        orgTempMap.forEach((orgid, dyn) -> {
            Long catalogId = dyn.getLong("templatecatalog");
            Long id = dyn.getLong("id");
            // 全无权
            if (compareValue(catalogPermMap.get(catalogId), PermClassEntityHelper.PermClassEnum.NOPERM)
                    || compareValue(tmplPermMap.get(id), PermClassEntityHelper.PermClassEnum.NOPERM)
                    || permService.isAllNoPerm(entityDimensionId, "bcm_entitymembertree", Sets.newHashSet(orgid))
            ) {
                noPermMap.put(orgid, dyn);
                return;
            }
            // 只读
            if (!noPermMap.containsKey(orgid) &&
                    permService.isAllReadPerm(entityDimensionId, "bcm_entitymembertree", Sets.newHashSet(orgid))) {
                readonlyMap.put(orgid, id);
            }

        });
        // 移除无权的结果
        noPermMap.forEach(orgTempMap::remove);
        this.getPageCache().put(READ_ONLY_TMPL_MAP, ObjectSerialUtil.toByteSerialized(readonlyMap));
    }

    /**
     * A blank permission value counts as "not this class", so catalogs or templates missing from
     * the permission maps are never treated as no-permission.
     */
    private boolean compareValue(String value, PermClassEntityHelper.PermClassEnum perm) {
        if (org.apache.commons.lang3.StringUtils.isBlank(value)) {
            return false;
        }
        return perm.getValue().equals(value);
    }

    /**
     * Loads the stored papers for the current model, scenario, year and period, limited to the
     * given organizations and templates, and groups them by entity id. Under EC or DC every
     * currency's paper is kept. Under any other currency, only papers in that currency are kept.
     */
    private ArrayListMultimap<Long, DynamicObject> getInnerTradeRpts(HashMap<String, Long> f7IdMap, Set<Long> tempids,
                                                                     Set<Long> orgIds) {
        ArrayListMultimap<Long, DynamicObject> result = ArrayListMultimap.create();
        QFilter filter = this.getFilter(f7IdMap);
        if (filter != null) {
            filter.and(new QFilter("entity.id", "in", orgIds));
            filter.and(new QFilter("papertemplate.id", "in", tempids));
            DynamicObject[] rpts = BusinessDataServiceHelper.load("bcm_intrreportentity", "id,papertemplate.id,entity,currency,reportstatus,modifier,modifytime,completer," +
                                    "completetime,commitor,committime," +
                                    "firstcommittime,committimes,sendbacker,sendbacktime,sendbacktimes",
                            new QFilter[]{filter});
            if (rpts != null && rpts.length > 0) {
                // 根据当前币种过滤底稿
                DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue(currency);
                boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString(NUMBER)) || CurrencyEnum.DC.number.equals(currencyF7model.getString(NUMBER));
                for (DynamicObject e : rpts) {
                    // EC、DC不按币种过滤，其他币种只取相同币种的底稿
                    if (isEcCurrency || Objects.equals(currencyF7model.getLong(ID),
                            e.getLong("currency.id"))) {
                        result.put(e.getLong("entity.id"), e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 根据选中的组织范围和模板分类，获取各组织可用的模板
     *
     * @param f7IdMap 维度id
     * @return key：组织id value：模板
     */
    private LinkedHashMultimap<Long, DynamicObject> getAllTemplateByOrg(HashMap<String, Long> f7IdMap) {
        // Collects the organization-to-template assignments. The range is turned into base
        // members, and the templates under the selected catalog are narrowed by version, scenario,
        // year-period and enabled-status filters. The assigned templates are queried for those
        // organizations, then extended with any group template that already has a filled paper.
        // Organizations are ordered by long number, and templates are loaded in sequence, number
        // and version order.
        Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(this.getOrgRange());
        // 当前选中模板分类下的全部模板
        Set<Long> templateIds = this.getTemplateIds(getTabInfo(TABINFO_TEMP).id + "", true, false);

        // 按版本、情景、年期间和启用状态过滤模板
        PaperTmplChainFilter tmplFilter = new PaperTmplChainFilter(this.getModelId(),
                PaperTemplateTypeEnum.INNERTRADE);
        tmplFilter.addFilter(new VersionFilter(f7IdMap.get(yearf7id), f7IdMap.get(periodf7id)))
                .addFilter(new SceneFilter(f7IdMap.get(scenariof7id)))
                .addFilter(new YearPeriodFilter(f7IdMap.get(yearf7id), f7IdMap.get(periodf7id)))
                .addFilter(new StatusFilter(true));
        Set<Long> filterIds = tmplFilter.doFilter(templateIds);
        // key: 组织id  value:模板id
        LinkedHashMultimap<Long, Long> orgTmpIds = IntrTemplateHelper.queryDispensedTmpls(f7IdMap.get(modelf7id), selectOrgIdSet, filterIds);
        Set<Long> groupTmpIds = IntrTemplateHelper.getGroupTmplIds(this.getModelId(), templateIds);
        // 补充已有填报记录的组织和模板
        DynamicObjectCollection fillReocrd = IntrReportHelper.getFillReocrd(this.getModelId(),
                f7IdMap.get(scenariof7id), Sets.newHashSet(f7IdMap.get(yearf7id)), Sets.newHashSet(f7IdMap.get(periodf7id)), selectOrgIdSet, groupTmpIds);
        // Adds pairs that already have a filled paper even if the current assignment no longer
        // includes them, so existing papers stay visible in the list.
        fillReocrd.forEach(e -> orgTmpIds.put(e.getLong("entity"), e.getLong("papertemplate")));
        // 按组织排序
        LinkedHashMultimap<Long, Long> listMultimap = dealOrgOrder(orgTmpIds);

        Set<Long> tmplIds = listMultimap.entries().stream().map(Map.Entry::getValue).collect(Collectors.toSet());

        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (tmplIds != null && !tmplIds.isEmpty()) {
            QFilter filter = new QFilter("model", "=", f7IdMap.get(modelf7id));
            filter.and(new QFilter("id", "in", tmplIds));
            DynamicObjectCollection temps = QueryServiceHelper.query("bcm_papertemplate",
                    "id,number,name,usage,templatecatalog,versionnumber", new QFilter[]{filter}, "sequence asc,number asc,versionnumber asc");

            if (temps != null && !temps.isEmpty()) {
                // A LinkedHashMap keeps the query's sort order. With duplicate ids, the first row
                // wins.
                result = temps.stream().collect(Collectors.toMap(e -> e.getLong(ID), k -> k, (u, v) -> u, LinkedHashMap::new));
            }
        }
        LinkedHashMultimap<Long, DynamicObject> orgTempMap = LinkedHashMultimap.create();
        for (Long orgId : listMultimap.keySet()) {
            Set<Long> tempIds = listMultimap.get(orgId);
            // Each organization receives its templates in the sorted order of result, not in
            // assignment order. Example: assigned {20, 21} with result ordered [21, 20] gives 21
            // then 20.
            result.forEach((k, v) -> {
                if (tempIds.contains(k)) {
                    orgTempMap.put(orgId, v);
                }
            });
        }
        return orgTempMap;
    }

    /**
     * Reorders the map by the organizations' long numbers. Organizations the ordering query does
     * not return are not carried into the reordered map. An empty map, or an empty query result,
     * returns the input unchanged.
     */
    private LinkedHashMultimap<Long, Long> dealOrgOrder(LinkedHashMultimap<Long, Long> map) {
        if (map.size() > 0) {
            // 按组织长编码排序
            List<Object> listKeys = QueryServiceHelper.queryPrimaryKeys("bcm_entitymembertree", new QFilter[]{new QFilter(ID, "in", map.keySet())}, "longnumber asc", -1);
            if (listKeys.size() > 0) {
                LinkedHashMultimap<Long, Long> newOrderMultimap = LinkedHashMultimap.create();
                listKeys.forEach(orgId -> {
                    Set<Long> tempids = map.get(ConvertUtil.convertObjToLong(orgId));
                    if (tempids != null) {
                        tempids.forEach(t -> newOrderMultimap.put(ConvertUtil.convertObjToLong(orgId), t));
                    }
                });
                return newOrderMultimap;
            }
        }
        return map;
    }

    /**
     * True when the model id is cached and the consolidation scheme, scenario, year, period and
     * currency are all set. When mustOrgSelect is true, an organization node must also have been
     * selected.
     */
    private boolean checkDimOfUserSelected(boolean mustOrgSelect) {
        // 体系
        String modelid = getPageCache().get(modelCacheKey);
        if (StringUtils.isEmpty(modelid)) {
            return false;
        }

        IDataModel dataModel = this.getModel();
        // 方案
        DynamicObject cslschemeDyn = (DynamicObject) dataModel.getValue(ctl_cslscheme);
        if (cslschemeDyn == null) {
            return false;
        }
        // 场景
        DynamicObject scenceDyn = (DynamicObject) dataModel.getValue("scenario");
        if (scenceDyn == null) {
            return false;
        }
        // 年
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        if (yearDyn == null) {
            return false;
        }
        // 期间
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        if (periodDyn == null) {
            return false;
        }
        // 币种
        DynamicObject currencyDyn = (DynamicObject) dataModel.getValue(currency);
        if (currencyDyn == null) {
            return false;
        }

        if (mustOrgSelect && StringUtils.isEmpty(getPageCache().get("entityselectedNodeId"))) {
            return false;
        }

        return true;
    }

    /**
     * Case-insensitively matches the search text against the names of all nodes below the cached
     * root. The matching ids are stored as this tab's result list with the focus at 0, and the
     * first match is focused, clicked and has its ancestors expanded.
     */
    private void searchMember(String text, boolean isentity) {
        List<String> list = new ArrayList<>(10);
        TreeView treeView;
        TreeModel<? extends AbstractTreeNode<Object>> treeModel;
        if (isentity) {
            treeView = this.getControl(treeview_entity);
            treeModel = TreeModel.toTreeModel(getPageCache(), cache_treeorg);
        } else {
            treeView = this.getControl(treeview_template);
            treeModel = TreeModel.toTreeModel(getPageCache(), cache_treetemplate);
        }
        if (treeModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_82",
                    "fi-bcm-formplugin"));
            return;
        }
        ITreeNode root = treeModel.getRoot();
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
                p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        for (AbstractTreeNode<Object> node : lists) {
            list.add(node.getId());
        }

        if (list.size() > 0) {
            if (isentity) {
                getPageCache().put(IntrReportListPlugin.ROWLLIST, SerializationUtils.toJsonString(list)); // 存储所有查询到的成员
                getPageCache().put(IntrReportListPlugin.LFOCUS, "0");
            } else {
                getPageCache().put(IntrReportListPlugin.ROWRLIST, SerializationUtils.toJsonString(list)); // 存储所有查询到的成员
                getPageCache().put(IntrReportListPlugin.RFOCUS, "0");
            }
            String focusnode = list.get(0);
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = parent == null ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            while (parentId != null) {
                String temp = parentId;
                treeView.expand(temp);
                ITreeNode<Object> node = treeModel.searchByNodeId(temp).getParent();
                if (node == null) {
                    break;
                }
                parentId = node.getId();
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_82",
                    "fi-bcm-formplugin"));
        }

    }

    /**
     * 单据状态刷新
     */
    public void refreshList() {
        // Reloads with resetSelected = true, so the scope, organization display type and
        // remembered selected nodes are reset as well.
        refreshAllTreeAndBill(true);
    }

    /**
     * Opens the working paper for a template number link. Usage "1" opens the entry form and any
     * other usage opens the merge form. The paper is marked read-only per checkReadOnly and
     * carries the row's organization and template. An already open tab with the same page id is
     * activated and told to add this report. Otherwise a new sub-tab is opened, under the parent
     * view when there is one.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if ("templatenumber".equals(e.getFieldName())) {
            DynamicObject rowData = this.getModel().getEntryRowEntity(entryentity, e.getRowIndex());

            String usage = IntrTemplateHelper.getTemplateInfo(this.getModelId(), rowData.getLong("templateid")).getString("usage");
            boolean isCslReport = "1".equals(usage);
            Map<String, Long> f7Map = this.getF7id();

            if (f7Map != null) {
                IntrReportPostmanByTemplate param = new IntrReportPostmanByTemplate(rowData.getLong("templateid"),
                        f7Map.get(scenariof7id), f7Map.get(yearf7id), f7Map.get(periodf7id),
                        f7Map.get(currencyf7id), f7Map.get(modelf7id), isCslReport);
                param.setReadonly(checkReadOnly(rowData.getLong("entityid"), rowData.getLong("templateid")));
                param.addPair(rowData.getLong("entityrealid"), rowData.getString("entitynumber"));

                param.addPair(rowData.getString("templatenumber"), rowData.getString("templatename"));

                // 页面已打开时直接激活
                IFormView mainPageView = this.getView().getMainView();
                IFormView parentView = this.getView().getParentView();
                String menuPageID = this.getMenuPageId(param);

                // For an open tab, every plugin implementing IIncreaseReportTab receives the new
                // postman, and sendFormAction pushes the change to the client.
                if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                    IFormView childFormView = mainPageView.getView(menuPageID);
                    childFormView.activate();
                    FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
                    final AbstractReportPostman pm = param;
                    pluginProxy.getPlugIns().forEach(item -> {
                        if (IIncreaseReportTab.class.isAssignableFrom(item.getClass())) {
                            IIncreaseReportTab.class.cast(item).increaseReportTab(pm);
                        }
                    });
                    this.getView().sendFormAction(childFormView);
                } else {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    if (isCslReport) {
                        formShowParameter.setFormId("bcm_intrcslreport");
                    } else {
                        formShowParameter.setFormId("bcm_innertradereport");
                    }

                    formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(param));
                    String caption = "";
                    if (isCslReport) {
                        caption = ResManager.loadKDString("内部抵销填报（录入）",
                                "IntrReportListPlugin_40", "fi-bcm-formplugin");
                    } else {
                        caption = ResManager.loadKDString("内部抵销填报（合并）",
                                "IntrReportListPlugin_41", "fi-bcm-formplugin");
                    }
                    formShowParameter.setCaption(caption + " : " + rowData.getString("entityname"));
                    formShowParameter.setPageId(menuPageID);
                    formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                    formShowParameter.getOpenStyle().setTargetKey("_submaintab_");

                    if (parentView == null || mainPageView == null) {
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
    }

    /**
     * True only when the cached read-only map contains exactly this (organization, template) pair.
     * An absent or blank cache means full access.
     */
    private boolean checkReadOnly(Long orgId, Long templateId) {
        String readOnlyStr = this.getPageCache().get(READ_ONLY_TMPL_MAP);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(readOnlyStr)) {
            LinkedHashMultimap<Long, Long> readOnlyMap = (LinkedHashMultimap<Long, Long>) ObjectSerialUtil.deSerializedBytes(readOnlyStr);
            if (readOnlyMap != null && readOnlyMap.size() > 0 && readOnlyMap.containsEntry(orgId, templateId)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    // 页面标识：组织、当前页面、填报类型及维度编码
    private String getMenuPageId(IntrReportPostmanByTemplate param) {
        // Page id built from the prefix, the first pair's entity key, this page's id, the csl flag
        // and the dimension key. Example: entity 1001 gives "Innertrade_Template_1001_" + pageId +
        // "false_" + the dimension key.
        return PREFIX_TEMPLETE + param.getEntityPK(param.getPairs().get(0)) + "_" + this.getView().getPageId()
                + param.isCslReport() + "_" + this.getF7NumKey(param);
    }

    // 更换币种等情景变更，需要打开不同的模板底稿
    private String getF7NumKey(IntrReportPostmanByTemplate pm) {
        // Joins the scenario, year, period and currency member numbers with '-'. Example: numbers
        // S, Y, P and C give "S-Y-P-C". A change to any of these dimensions therefore yields a
        // different page id.
        String modelNum = ((DynamicObject) this.getModel().getValue("model")).getString(NUMBER);
        List<String> otherDim = Lists.newArrayList(
                MemberReader.findScenaMemberById(modelNum, (Long) pm.getScenarioPK()).getNumber(),
                MemberReader.findFyMemberById(modelNum, (Long) pm.getYearPK()).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, (Long) pm.getPeriodPK()).getNumber(),
                MemberReader.findCurrencyMemberById(modelNum, (Long) pm.getCurrencyPK()).getNumber());
        return Joiner.on('-').join(otherDim);
    }

    /**
     * 判断当前用户是否有该组织成员的权限。
     *
     * @param memId 成员id
     * @return 有权限返回 true
     */
    private boolean isOrgMemberHavePerm(String memId) {
        // 是否是超级用户
        if (Boolean.parseBoolean(getPageCache().get("isroot"))) {
            return true;
        }

        // A root user (the "isroot" page cache flag) always passes. Otherwise only an explicit
        // NOPERM entry in the cached permission map denies access, and a member missing from the
        // map is allowed.
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap != null) {
            permNum = permMap.get(memId);
        }

        return permNum == null || PermEnum.NOPERM.getValue() != (permNum);

    }


    /**
     * Parses the "permMap" JSON at most once per plugin instance. It returns null, and caches
     * nothing, when that key is absent.
     */
    private Map<String, Integer> getCachePermMap() {
        if (this.permMap != null) {
            return this.permMap;
        }
        String permMap = this.getPageCache().get("permMap");

        if (permMap == null) {
            return null;
        }
        this.permMap = SerializationUtils.fromJsonString(permMap, Map.class);
        return this.permMap;
    }

}
