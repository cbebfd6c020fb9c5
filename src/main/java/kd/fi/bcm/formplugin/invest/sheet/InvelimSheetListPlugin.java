/*
 * Drives a list page for equity-elimination working papers, where an organization tree, filter
 * fields (model, consolidation scheme, scenario, year, period) and a bill list work together. Tree
 * selection is tracked in the page cache under a selected-node key and an ordered selection
 * history, and getBillFilter reads both to restrict the list. Toolbar actions generate papers or
 * entries through background task jobs, delete papers after a confirmation, copy papers from
 * another period, or open papers in report tabs. Callbacks from the task jobs and dialogs are
 * routed through closedCallBack and confirmCallBack, and each path ends by rebuilding the tree
 * and/or refreshing the list.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.taskjob.InvElimSpreadGenerateJobHandler;
import kd.fi.bcm.business.invest.taskjob.InvPaperGenerateJobHandler;
import kd.fi.bcm.business.invest.taskjob.InvTaskJobService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetConstant;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.invest.util.TreeNodeSearchUtil;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 权益抵销底稿列表插件
 */
public class InvelimSheetListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /**
     * Scenario, year and period: the dimension fields that are forced to leaf-only member
     * selection and that trigger dimension handling in propertyChanged. As a HashSet, its
     * iteration order is unspecified, so lists built from it have no fixed order.
     */
    private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period");
    private static final String ROWLLIST = "llist";
    /**
     * Control key of the organization tree; the tree click, search, filter and focus logic all
     * read this same control.
     */
    private static final String TREEVIEW_ENTITY = "treeview_entity";
    /**
     * Page-cache key under which initTree stores the serialized tree model; generatePaper, the
     * generatePaperBack callback and TreeNodeSearchUtil read it back, so they only work after a
     * tree has been built.
     */
    private static final String CACHE_TREEORG =  "cache_treeentity";
    /**
     * Page-cache key for the serialized list of selected node ids, kept in click order; its last
     * entry is the most recent selection.
     */
    private static final String SELECTORGS = "selectorgs";

    /**
     * Page-cache key for the currently selected organization id; getSelectedEntity returns the
     * not-found node while it is absent.
     */
    private static final String ENTITYSELECTED_NODE_ID = "entityselectedNodeId";
    private static final String STR_MODEL = "model";
    private static final String STR_SCENE = "scenario";
    private static final String STR_YEAR = "year";
    private static final String STR_PERIOD = "period";
    private static final String CTL_CSLSCHEME = "cslscheme";
    private static final String MODEL_F7ID = "modelf7id";
    private static final String SCENE_F7ID = "scenariof7id";
    private static final String YEAR_F7ID = "yearf7id";
    private static final String PERIOD_F7ID = "periodf7id";
    public static final String BILLLISTAP = "billlistap";
    private static final String SHOWORGTYPE_CACHE = "showorgtype";

    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_GENERATE = "btn_generate";
    private static final String BTN_GENERATEPAPER = "btn_generatepaper";
    private static final String BTN_EXIT = "btn_exit";
    private static final String DELETE_CONFIRM = "delete_confirm";
    private static final String BTN_COPY_FROM = "btn_copyfrom";
    private static final String PREFIX_ENT = "Prefix_Ent_";
    private static final String NUMBER = "number";
    private static final String SEARCH_BEFORE = "searchbefore";
    private static final String SEARCH_NEXT = "searchnext";

    public static final String COPYFROM = "copyfrom";
    public static final String GENERATE_PAPER  = "generatePaper";
    /**
     * Marker id for "no node selected"; treeNodeClick stores it for an empty node id, and
     * findCacheNode and initCopyFromPage skip it.
     */
    public static final String NON_SELECT_NODE = "-1";


    /**
     * Shared watch logger for this plugin class, created through the module's log factory.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(InvelimSheetListPlugin.class);

    /**
     * 保存树节点权限信息
     * key为组织树节点ID,value为当前节点的权限值
     */
    private Map<String, Integer> permMap;


    /**
     * 初始化控件
     */
    @SuppressWarnings("unchecked")
    @Override
    public void initialize() {
        // The F7 type map is filled for each key in dimKeys with LEAF, so the scenario, year and
        // period selectors only offer detail members.
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);// 指定过滤成员的类型，设置为明细才能过滤
        initSingleMemberF7(map);
    }

    /**
     * Declares the filter fields as single-member F7 selectors to the base list plugin.
     */
    @Override
    public boolean isSingleF7() {
        return true;
    }

    /**
     * Wires the tree click, the previous/next search buttons, the search box and the F7 hooks for
     * period and consolidation scheme to this plugin; without these registrations treeNodeClick,
     * click and beforeF7Select would never be called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView orgTreeView = this.getControl(TREEVIEW_ENTITY);
        orgTreeView.addTreeNodeClickListener(this);
        addClickListeners(SEARCH_BEFORE, SEARCH_NEXT);

        // On Enter, non-empty text is lower-cased in the English locale and trimmed before the
        // tree search; empty text clears the cached search-hit list under ROWLLIST so the next
        // search starts afresh, and shows a prompt.
        Search sl = this.getControl("entitysearchap");
        sl.addEnterListener(event -> {
            if (event.getText() != null && !"".equals(event.getText())) {
                new TreeNodeSearchUtil(getView(), TREEVIEW_ENTITY, CACHE_TREEORG).searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            } else {
                getPageCache().put(ROWLLIST, null);
                getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });


        BasedataEditSingleMemberF7 period = (BasedataEditSingleMemberF7) this.getControl(STR_PERIOD);
        period.addBeforeF7SelectListener(this);
        BasedataEdit csl = (BasedataEdit) this.getControl(CTL_CSLSCHEME);
        csl.addBeforeF7SelectListener(this);
    }

    /**
     * 重写该方法进行期间赋默认值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Three start-up paths: a page whose id starts with "copyFrom" is set up as the
        // copy-source picker; a serialized "condition" parameter presets every field and the
        // entity; otherwise the user's last selection is restored. All three end with
        // refreshBillList.
        super.afterCreateNewData(e);
        if(getView().getPageId().startsWith("copyFrom")){
            initCopyFromPage();
            refreshTree(LongUtil.toLong((getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))));
        }else{
            Object conStr = getFormCustomParam("condition");
            if (Objects.nonNull(conStr) && !StringUtil.isEmptyString(conStr.toString())) {
                @SuppressWarnings("unchecked")
                Map<String, Long> param = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(conStr.toString());
                // Field values are set between beginInit and endInit so propertyChanged does not
                // fire once per field; updateView then pushes the values to the client in one
                // step.
                getModel().beginInit();
                getModel().setValue(STR_MODEL, param.get(STR_MODEL));
                getModel().setValue(CTL_CSLSCHEME, param.get(CTL_CSLSCHEME));
                getModel().setValue(STR_SCENE, param.get(STR_SCENE));
                getModel().setValue(STR_YEAR, param.get(STR_YEAR));
                getModel().setValue(STR_PERIOD, param.get(STR_PERIOD));
                getModel().endInit();
                getView().updateView();

                // The passed entity becomes the only entry of the selection history, so
                // findCacheNode focuses it when refreshTree builds the tree.
                List<String> selectnodes = new ArrayList<>(10);
                selectnodes.add(param.get("entity").toString());
                getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));

                refreshTree(param.get(STR_MODEL));
            } else {
                //用户当前选择的组织及维度 从 pageCache中获取
                refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
                // A model id already restored to the page cache decides the branch; with a
                // "selectedOrgid" parameter from the menu, the scheme is derived from that
                // organization and the tree is built from the model field, otherwise from the
                // cached model id.
                String modelId = getPageCache().get("KEY_MODEL_ID");
                if (!StringUtils.isEmpty(modelId)) {
                    initCslschemeValue(modelId, false);
                    //菜单点击带过来的参数
                    String selectOrgid = (String) getFormCustomParam("selectedOrgid");
                    if (!StringUtil.isEmptyString(selectOrgid)) {
                        setCslschemeValue(selectOrgid);
                        refreshTree(null);
                    } else {
                        refreshTree(Long.valueOf(modelId));
                    }
                } else {
                    setCslschemeValue(null);
                    refreshTree(null);
                }
            }
        }
        refreshBillList();
    }

    /**
     * 期间选择前传递复制来源标记
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // When the period selector opens on a page launched with the copyfrom parameter, the flag
        // is handed to the period F7 as custom data; any other F7 or page is left unchanged.
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (STR_PERIOD.equals(key)) {
            Boolean copyForm = (Boolean) getView().getFormShowParameter().getCustomParam(COPYFROM);
            if(Objects.nonNull(copyForm)){
                Map<String,Object> customData = new HashMap<>(16);
                customData.put(COPYFROM,true);
                BasedataEditSingleMemberF7 period = (BasedataEditSingleMemberF7) this.getControl(STR_PERIOD);
                period.setCustomData(customData);
            }
        }
    }

    /**
     * 按钮点击
     */
    @Override
    public void click(EventObject evt) {
        // Each click builds a fresh TreeNodeSearchUtil over the cached tree, so previous/next
        // navigation depends only on page-cache state from the last search.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (SEARCH_BEFORE.equals(key)) {
            new TreeNodeSearchUtil(getView(), TREEVIEW_ENTITY, CACHE_TREEORG).searchBefore();
        }
        if (SEARCH_NEXT.equals(key)) {
            new TreeNodeSearchUtil(getView(), TREEVIEW_ENTITY, CACHE_TREEORG).searchNext();
        }
    }

    /**
     * 设置体系默认值
     */
    private void setCslschemeValue(Object selectOrgid) {
        // With an organization id, the scheme comes from that organization, the id is cached as
        // selectedNodeId and saved as the user's entity choice. Without one, the model's scheme
        // whose number equals the default enum number is queried. The field is only written when a
        // non-zero id was found, so an unresolved scheme leaves the current value in place.
        long cslSchemeId = 0L;
        if (selectOrgid != null) {
            cslSchemeId = OrgServiceHelper.getCslSchemeId(LongUtil.toLong(selectOrgid));
            getPageCache().put("selectedNodeId", selectOrgid.toString());
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectOrgid);
        } else {
            if (getModel().getValue(STR_MODEL) != null) {
                DynamicObject object = (DynamicObject) getModel().getValue(STR_MODEL);
                // 取默认体系
                QFilter qFilter = new QFilter(STR_MODEL, "=", object.getLong("id")).and(NUMBER, "=", CslSchemeEnum.Default.getNumber());

                DynamicObject cslSchemaDyn = QueryServiceHelper.queryOne("bcm_cslscheme",
                    "id", qFilter.toArray());
                if (cslSchemaDyn != null) {
                    cslSchemeId = cslSchemaDyn.getLong("id");
                }
            }
        }
        if (cslSchemeId != 0L) {
            getModel().setValue(CTL_CSLSCHEME, cslSchemeId);
        }
    }


    /**
     * 列表超链接跳转到底稿页面
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink navigation is always cancelled; a clicked row opens the paper
        // through openMultTabReportProcessPage and a LOOKUP success entry is written to the
        // operation log.
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();

        if (currentRow == null) {
            args.setCancel(true);
            return;
        }
        openMultTabReportProcessPage();
        args.setCancel(true);
        writeOperationLog(OpItemEnum.LOOKUP.getName(), currentRow.getNumber(), currentRow.getName(), ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * A double-click opens every selected paper the same way as the hyperlink and cancels the
     * default row action.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        this.openMultTabReportProcessPage();
        evt.setCancel(true);
    }

    /**
     * Re-reads the selected rows from the database; when none of them exists any more, a tip asks
     * the user to regenerate. The remaining rows are grouped by organization and each group is
     * opened as one report page.
     */
    @SuppressWarnings("unchecked")
    private void openMultTabReportProcessPage() {
        DynamicObjectCollection finList = getSelectTemplates();
        if (finList.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("该底稿已删除，请重新生成底稿后重试。", "InvelimSheetListPlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        StringBuilder notificationMessage = new StringBuilder();
        if (notificationMessage.length() > 0) {
            refreshBillList();
            notificationMessage.deleteCharAt(notificationMessage.lastIndexOf("、"));
            getView().showTipNotification(String.format(ResManager.loadKDString("编码为%s的抵销底稿模板已经被禁用，不能打开页面，如需打开请将该模板状态改为启用。",
                    "InvelimSheetListPlugin_2", "fi-bcm-formplugin", new Object[0]), notificationMessage));
        }
        // 按组织分组
        TreeMultimap<Long, DynamicObject> sortMap = sortTemplates(finList);

        if (sortMap != null) {
            sortMap.keySet().forEach(e -> handleOpenFinTemplate(sortMap.get(e)));
        }
    }

    /**
     * Builds one report postman per organization group; its scenario, year, period and model come
     * from the first row, which works because every row in a group shares an organization and was
     * listed under the same filter.
     */
    @SuppressWarnings({"unchecked", "unused"})
    private void handleOpenFinTemplate(Collection<DynamicObject> templates) {

        AbstractReportPostman postman = null;
        for (DynamicObject dyn : templates) {
            // The postman is created lazily from the first row, so an empty collection leaves it
            // null and nothing is opened.
            if (postman == null) {
                postman = new ReportPostmanByEntity(dyn.get("entity"), dyn.get(STR_SCENE), dyn.get(STR_YEAR), dyn.get(STR_PERIOD),
                        1368916255217576969L, dyn.get(STR_MODEL));
            }
            // The pair key follows the postman's sort mode: template id when it sorts by entity,
            // entity id otherwise, always paired with the paper row id.
            if (postman.isSortByEntity()) {
                postman.addPair(dyn.get("template"), dyn.get("id"));
            } else {
                postman.addPair(dyn.get("entity"), dyn.get("id"));
            }
            postman.addReportListId(dyn.getLong("id"));
        }
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        if (postman != null) {
            String menuPageID = getMenuPageId(postman);
            // If a tab with the same page id is already open in the main view, it is activated and
            // each plugin implementing IIncreaseReportTab adds the new papers to it, instead of
            // opening a second tab.
            if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);

                AbstractReportPostman pm = postman;
                pluginProxy.getPlugIns().forEach(e -> {
                    if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                        IIncreaseReportTab plugin = IIncreaseReportTab.class.cast(e);
                        plugin.increaseReportTab(pm);
                    }

                });
                this.getView().sendFormAction(childFormView);
            } else {
                // Otherwise a new tab is opened with the postman serialized into the custom
                // parameters, together with the list's year, period and scenario ids and numbers
                // and the first row's entity number and name.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setPageId(menuPageID);
                formShowParameter.setFormId("bcm_invlimsheet");
                String moduleName = ResManager.loadKDString("权益抵销底稿", "InvelimSheetListPlugin_3",
                        "fi-bcm-formplugin", new Object[0]);
                String caption = getOpenFormCaption(postman);
                formShowParameter.setCaption(moduleName + " : " + caption);
                formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
                formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
                formShowParameter.setCustomParam("yearId", ((DynamicObject) this.getModel().getValue(STR_YEAR)).getLong("id"));
                formShowParameter.setCustomParam("periodId", ((DynamicObject) this.getModel().getValue(STR_PERIOD)).getLong("id"));
                formShowParameter.setCustomParam("yearNum", ((DynamicObject) this.getModel().getValue(STR_YEAR)).get(NUMBER));
                formShowParameter.setCustomParam("periodNum", ((DynamicObject) this.getModel().getValue(STR_PERIOD)).get(NUMBER));
                formShowParameter.setCustomParam("scenarioId", ((DynamicObject) this.getModel().getValue(STR_SCENE)).getLong("id"));

                DynamicObject[] templateArray = templates.toArray(new DynamicObject[0]);
                formShowParameter.setCustomParam("entityNumber", templateArray[0].getString("entity.number"));
                formShowParameter.setCustomParam("entityName", templateArray[0].getString("entity.name"));
                formShowParameter.setCustomParam("pageId", this.getView().getPageId());

                formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                // Without a parent view the page is shown from this view; otherwise it is shown in
                // the parent view with the parent's page and form ids, and the action is sent to
                // that parent.
                if (parentView == null) {
                    this.getView().showForm(formShowParameter);
                } else {
                    // 主功能页
                    formShowParameter.setParentPageId(parentView.getPageId());
                    formShowParameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(formShowParameter);
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }

    /**
     * 获取打开抵销底稿的标题
     */
    private String getOpenFormCaption(AbstractReportPostman pm) {
        // Looks up the name of the sort-view record (the entity type is taken from the postman's
        // tab sort) for the tab caption.
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number",
                new QFilter[]{new QFilter("id", "=", pm.getSortViewPK())});

        // When that record no longer exists, the names of the affected paper rows are joined with
        // commas into a KDBizException message, so the tab is not opened.
        return Optional.ofNullable(entity)
                .map(e -> e.getString("name"))
                .orElseThrow(() -> {
                    List<Long> reportListIds = pm.getReportListId();
                    BillList billList = this.getView().getControl(InvelimSheetListPlugin.BILLLISTAP);
                    List<String> sheetName = QueryServiceHelper.query(billList.getBillFormId(), "name",
                            new QFBuilder("id", "in", reportListIds).toArray()).stream()
                            .map(dy -> dy.getString("name")).collect(Collectors.toList());
                    String msg = ResManager.loadKDString(
                            "%1$s对应合并节点已被删除。", "InvelimSheetListPlugin_32", "fi-bcm-formplugin",
                            new Object[]{});
                    return new KDBizException(String.format(msg, String.join(",", sheetName)));
                });
    }

    /**
     * 明细表pagid
     */
    private String getMenuPageId(AbstractReportPostman pm) {
        // Tab page id is the prefix, the entity or template key, this list's page id and the
        // dimension suffix; for example "Prefix_Ent_" + "88" + listPageId + "A-B-C-D", so the same
        // papers under another scenario, year, period or currency get their own tab.
        return getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + this.getView().getPageId() + isolationByPageFilterInfo(pm);// 增加对币节点隔离
    }

    /**
     * Resolves the scenario, year, period and currency member numbers for the postman's ids under
     * the current model and joins them with '-'.
     */
    private String isolationByPageFilterInfo(AbstractReportPostman pm) {
        String modelNum = ((DynamicObject) this.getModel().getValue(STR_MODEL)).getString(NUMBER);
        List<String> otherDim = Lists.newArrayList(MemberReader.findScenaMemberById(modelNum, (Long) pm.getScenarioPK()).getNumber(),
                MemberReader.findFyMemberById(modelNum, (Long) pm.getYearPK()).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, (Long) pm.getPeriodPK()).getNumber(),
                MemberReader.findCurrencyMemberById(modelNum, (Long) pm.getCurrencyPK()).getNumber());
        return Joiner.on('-').join(otherDim);
    }

    private String getMenuPagePrefix() {
        return PREFIX_ENT ;
    }

    /**
     * 按组织分组，组内按模板排序
     */
    private TreeMultimap<Long, DynamicObject> sortTemplates(List<DynamicObject> templates) {
        // Returns null for an empty list or when every row has template id 0, showing a tip in the
        // second case; callers must check for null.
        if (templates.isEmpty()) {
            return null;
        }
        Comparator<DynamicObject> cp = Comparator.comparing((DynamicObject d) -> d.getString("template"))
                .thenComparingLong(d -> d.getLong("id"));
        // TreeMultimap keeps only one value per comparator key, so the row id keeps rows of the
        // same org and template apart.
        TreeMultimap<Long, DynamicObject> multiMap = TreeMultimap.create(Ordering.natural(), cp);
        templates.forEach(e -> {
            // Rows with template id 0 are dropped; the rest are grouped by entity id, and within
            // each entity ordered by template and then row id.
            if (e.getLong("template") != 0) {
                multiMap.put(e.getLong("entity"), e);
            }
        });
        if (multiMap.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("该底稿模板已删除，请重新生成底稿后重试。",
                    "InvelimSheetListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        return multiMap;
    }

    /**
     * 按钮点击事件
     * @param evt 点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Runs the organization permission check first; refresh, generate-paper and exit skip it,
        // every other button stops here if the selected node has no permission.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (!checkSelectNode(itemKey)) return;

        BillList billList = getView().getControl(BILLLISTAP);
        ListSelectedRowCollection coll = billList.getSelectedRows();
        // The selected keys are collected in selection order and cached under PKS before
        // dispatching, because generateEntry and the delete confirmation read them back from the
        // cache rather than from the list.
        Object[] pks = new Object[coll.size()];
        for (int i = 0; i < coll.size(); i++) {
            ListSelectedRow row = coll.get(i);
            pks[i] = row.getPrimaryKeyValue();
        }

        getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(pks));
        if (BTN_REFRESH.equals(itemKey)) {
            refreshTree(null);
            refreshBillList();
        } else if (BTN_GENERATE.equals(itemKey)) {
            if (pks.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择底稿记录。",
                        "InvelimSheetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            } else {
                generate();
            }

        } else if (BTN_GENERATEPAPER.equals(itemKey)) {
            // Paper generation needs a leaf period; a non-leaf period shows an error, while an
            // empty period is let through to the settings dialog.
            DynamicObject periodDyn = (DynamicObject) getModel().getValue(STR_PERIOD);
            if (Objects.nonNull(periodDyn) && !periodDyn.getBoolean("isleaf")) {
                getView().showErrorNotification(ResManager.loadKDString("请选择明细期间。",
                        "InvelimSheetListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Map<String,Object> paramMap = new HashMap<>();
            paramMap.put("model",getModelId());
            String title = ResManager.loadKDString("生成权益抵销底稿","InvelimSheetListPlugin_8","fi-bcm-formplugin", new Object[0]);
            FormShowUtil.openDynamicPage(getView(),title,"bcm_generatesheetset",paramMap,
                    new CloseCallBack(this, GENERATE_PAPER));
        } else if (BTN_DELETE.equals(itemKey)) {
            // Delete needs at least one selected row and an open data period for the selected
            // organization before the confirmation is shown; the deletion itself runs in
            // confirmCallBack.
            if (pks.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择底稿记录。",
                        "InvelimSheetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            } else if (checkPeriodCanNotSave()) {
                getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                        "InvelimSheetListPlugin_9", "fi-bcm-formplugin", new Object[0]));
            } else {
                getView().showConfirm(ResManager.loadKDString("底稿含对应分录及共享至其他底稿的拓展维数据，是否确认删除？",
                        "InvelimSheetListPlugin_10", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_CONFIRM, this));
            }
        } else if (BTN_COPY_FROM.equals(itemKey)) {
            showCopyFrom();
        }
    }

    // 校验节点是否可选
    private boolean checkSelectNode(String itemKey) {
        // Returns true when the node is the not-found node, so the later actions report the
        // missing selection themselves.
        if(Sets.newHashSet(BTN_REFRESH, BTN_GENERATEPAPER, BTN_EXIT).contains(itemKey) ){
            return true;
        }
        IDNumberTreeNode orgNode = getSelectedEntity();
        Long selectNode = orgNode.getId();
        if (orgNode != IDNumberTreeNode.NotFoundTreeNode &&
                !isOrgMemberHavePerm(String.valueOf(selectNode))) {
            getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的组织成员权限。",
                    "InvelimSheetListPlugin_36", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }



    /**
     *  生成权益抵销底稿
     * @param calcRange 范围
     * @param isInvestWay 投资方式
     * @param templateSet 模板set
     */
    private void generatePaper(int calcRange, boolean isInvestWay, Set<String> templateSet) {
        // Collects the selected organization (plus its descendants for the
        // current-and-subordinates range) with the scenario, year and period, and queues an
        // InvPaperGenerateJobHandler task whose result comes back in the generatePaperBack
        // callback.
        IDNumberTreeNode selectedOrgNode = getSelectedEntity();

        if (selectedOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织。",
                    "InvelimSheetListPlugin_11", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        long modelId = getModelId();

        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue(STR_SCENE);
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue(STR_YEAR);
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue(STR_PERIOD);
        checkParam(sceneDy, yearDy, periodDy, selectedOrgNode);
        long sceneId = sceneDy.getLong("id");
        long yearId = yearDy.getLong("id");
        long periodId = periodDy.getLong("id");

        // When the model's boolean parameter CM012 is on, generation is refused unless the period
        // status check on "datastatus" passes for this organization; with CM012 off the check is
        // skipped.
        if(ConfigServiceHelper.getBoolParam(getModelId(),"CM012") &&
                !PeriodSettingHelper.checkPeriodStatus(modelId, selectedOrgNode.getNumber(), sceneId, yearId, periodId, "datastatus")) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                    "InvelimSheetListPlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;

        }
        try {
            Long selectedNodeId = selectedOrgNode.getId();
            TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), CACHE_TREEORG);
            List<Long> orgNodes = new ArrayList<>(16);
            orgNodes.add(LongUtil.toLong(selectedNodeId));

            // For the current-and-subordinates range, every descendant with a non-empty id in the
            // cached tree is added after the selected node.
            if (calcRange == InvSheetConstant.GenerateRangEnum.CURRENT_ORG_AND_SUB.getCode()) {
                orgNodes.addAll(treeModel.seekAllChildren(String.valueOf(selectedNodeId), p -> StringUtils.isNotEmpty(p.getId()))
                        .stream()
                        .map(t -> LongUtil.toLong(t.getId()))
                        .collect(Collectors.toSet()));
            }
            FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, ""),
                    SimpleItem.newOne(sceneId, ""),
                    SimpleItem.newOne(yearId, ""),
                    SimpleItem.newOne(periodId, ""));

            // distinct keeps the first occurrence, so the selected node stays first even if it
            // also appears among the descendants.
            fixedItem.setOrgList(orgNodes.stream().distinct().map(id -> SimpleItem.newOne(id, "")).collect(Collectors.toList()));

            // 调用定时任务生成底稿
            InvTaskJobService jobService = new InvTaskJobService(this, InvPaperGenerateJobHandler.class,
                    ResManager.loadKDString("生成底稿", "InvelimSheetListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            HashMap<String, Object> params = Maps.newHashMap();
            params.put("paperGenerateParam", ObjectSerialUtil.toByteSerialized(fixedItem));
            params.put("isGenerateEmptySheet", ObjectSerialUtil.toByteSerialized(isInvestWay));
            params.put("templates", ObjectSerialUtil.toByteSerialized(templateSet));
            // Errors while building or queuing the task are logged and shown as an error
            // notification instead of propagating.
            jobService.createTask(params, "generatePaperBack");
        } catch (Exception e) {
            log.error(e);
            getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Sets up the page when it is opened as the copy source: hides the toolbar, locks the model
     * field and fills the fields from the launch parameters, then moves year and period back one
     * period.
     */
    private void initCopyFromPage() {
        getView().setVisible(false, "toolbarap");
        getView().setEnable(Boolean.FALSE, "model");
        FormShowParameter parameter = getView().getFormShowParameter();
        getModel().setValue(STR_MODEL,parameter.getCustomParam("KEY_MODEL_ID"));
        getModel().setValue(STR_YEAR,parameter.getCustomParam("bcm_fymembertree"));
        getModel().setValue(STR_SCENE,parameter.getCustomParam("bcm_scenemember"));
        getModel().setValue(STR_PERIOD,parameter.getCustomParam("bcm_periodmembertree"));
        getModel().setValue(CTL_CSLSCHEME,parameter.getCustomParam(CTL_CSLSCHEME));
        
        // The previous period is computed including a year change; index 0 holds the year number
        // and index 1 the period number, and a null year leaves the launch period unchanged.
        String[] lastPeriod = PeriodUtils.getLastPeriodIncludeYear(
                ((DynamicObject) this.getModel().getValue(STR_MODEL)).getString(NUMBER),
                ((DynamicObject) this.getModel().getValue(STR_YEAR)).getString(NUMBER),
                ((DynamicObject) this.getModel().getValue(STR_PERIOD)).getString(NUMBER),
                true);
        if (!(lastPeriod[0]==null)) {
            // When the launch period number is M_M13, the previous period is forced to M_M12
            // instead of the computed one.
            if("M_M13".equals(((DynamicObject) this.getModel().getValue(STR_PERIOD)).getString(NUMBER))){
                lastPeriod[1]="M_M12";
            }
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            IDNumberTreeNode fyMember = MemberReader.findFyMemberByNum(modelNumber, lastPeriod[0]);
            IDNumberTreeNode periodMember = MemberReader.findPeriodMemberByNum(modelNumber, lastPeriod[1]);
            this.getModel().setValue(STR_YEAR, fyMember.getId());
            this.getModel().setValue(STR_PERIOD, periodMember.getId());
        }


        String selectNode;
        // A passed entity other than the "-1" marker becomes the selected node and the only
        // selection-history entry, so the tree focuses it.
        if ((selectNode = (String) getFormCustomParam("bcm_entitymembertree")) != null && !NON_SELECT_NODE.equals(selectNode)) {
            getPageCache().put(ENTITYSELECTED_NODE_ID, selectNode);
            List<String> selectNodes = new ArrayList<>(10);
            selectNodes.add(selectNode);
            getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectNodes));
        }
    }


    /**
     * Opens the copy-from dialog modally with the current model, year, scenario, period, scheme
     * and selected entity; its result arrives in closedCallBack under the bcm_invlimsheetcopyfrom
     * action id.
     */
    private void showCopyFrom() {
        FormShowParameter parameter = new FormShowParameter();
        IDataModel dataModel = this.getModel();
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue(STR_YEAR);
        DynamicObject modelDyn = (DynamicObject) dataModel.getValue(STR_MODEL);
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue(STR_PERIOD);
        DynamicObject cslSchemeDyn = (DynamicObject) dataModel.getValue(CTL_CSLSCHEME);
        DynamicObject scenarioDyn = (DynamicObject) dataModel.getValue(STR_SCENE);
        // Scenario is checked here as well, because its id is read below.
        if (Objects.nonNull(yearDyn) && Objects.nonNull(modelDyn) && Objects.nonNull(periodDyn) && Objects.nonNull(cslSchemeDyn)
                && Objects.nonNull(scenarioDyn)) {
            // Copying is only offered for a leaf period; an error is shown and no dialog opens
            // otherwise.
            if (!periodDyn.getBoolean("isleaf")) {
                getView().showErrorNotification(ResManager.loadKDString("请选择明细期间。",
                        "InvelimSheetListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getString("id"));
            parameter.setCustomParam("bcm_fymembertree", yearDyn.getLong("id"));
            parameter.setCustomParam("bcm_scenemember", scenarioDyn.getLong("id"));
            parameter.setCustomParam("bcm_periodmembertree", periodDyn.getLong("id"));
            // The copyfrom flag lets the dialog's period F7 receive the copy-source marker in
            // beforeF7Select.
            parameter.setCustomParam(COPYFROM,true);
            parameter.setCustomParam("bcm_entitymembertree", getPageCache().get(ENTITYSELECTED_NODE_ID));
            parameter.setCustomParam(CTL_CSLSCHEME,cslSchemeDyn.getPkValue());
            parameter.setCloseCallBack(new CloseCallBack(this, "bcm_invlimsheetcopyfrom"));
            parameter.setFormId("bcm_invlimsheetcopyfrom");
            String titlePrefix = ResManager.loadKDString("复制其他期间底稿到",
                    "InvelimSheetListPlugin_14", "fi-bcm-formplugin", new Object[0]);
            parameter.setCaption(String.format("%s %s%s",titlePrefix,yearDyn.getString("name"),periodDyn.getString("name")));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(parameter);
        } else {
            getView().showErrorNotification(ResManager.loadKDString("请选择体系，视图，财年，期间。",
                    "InvelimSheetListPlugin_13", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 对话框 回调事件处理
     * @param closedCallBackEvent 关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Routes dialog and task results by action id: copy-from result, generate-paper settings,
        // paper task result and entry task result.
        super.closedCallBack(closedCallBackEvent);
        // Tree and list are rebuilt before the return data is read, so they refresh even when the
        // dialog closes without a result.
        if("bcm_invlimsheetcopyfrom".equals(closedCallBackEvent.getActionId())){
            refreshTree(null);
            refreshBillList();
            Object returnDataObj = closedCallBackEvent.getReturnData();
            if (Objects.isNull(returnDataObj)) {
                return;
            }
            @SuppressWarnings("unchecked")
            Pair<String, String> returnData = (Pair<String, String>) returnDataObj;
            String success = returnData.p1;
            // The result pair carries success text in p1 and failure text in p2; each is shown
            // only when non-empty.
            if (!success.isEmpty()) {
                getView().showSuccessNotification(success);
            }
            String fail = returnData.p2;
            if (!fail.isEmpty()) {
                getView().showTipNotification(fail);
            }
        }else if(GENERATE_PAPER.equals(closedCallBackEvent.getActionId())){
            @SuppressWarnings("unchecked")
            Map<?,?> returnDataObj = (Map<?, ?>) closedCallBackEvent.getReturnData();
            if (Objects.isNull(returnDataObj)) {
                return;
            }

            // The settings dialog returns the organization range as a numeric string and the
            // generation type; generatePaper compares the parsed range against the range enum
            // codes.
            String orgRange = (String) returnDataObj.get("orgrangeradio");
            String generateType = (String) returnDataObj.get("generateradio");
            List<?> templateList = (List<?>) returnDataObj.get("invsheettemplate");
            Set<String> templateSet = new HashSet<>(16);

            // In invest-way mode the template set stays empty and the flag is sent to the job as
            // isGenerateEmptySheet; otherwise the set holds the numbers of the chosen templates.
            boolean isInvestWay = InvSheetConstant.GenerateTypeEnum.INVEST_WAY.getCode().equals(generateType);
            if(!isInvestWay){
                templateSet = templateList.stream()
                        .map(DynamicObject.class::cast)
                        .map(tpl -> tpl.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
            }
            generatePaper(Integer.parseInt(orgRange), isInvestWay, templateSet);
        }else if ("generatePaperBack".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The task info JSON carries data.success as a boolean and data.message as an
                // object keyed by organization id.
                String taskInfoJson  = (String) ((Map<?, ?>) returnData).get("taskinfo");
                JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                JSONObject data = taskInfo.getJSONObject("data");
                boolean success = data.getBoolean("success");
                JSONObject msgJson = data.getJSONObject("message");
                String title = ResManager.loadKDString("存在部分组织执行失败，请查看具体详情。",
                        "InvelimSheetListPlugin_15", "fi-bcm-formplugin", new Object[0]);
                if (success) {
                    title = ResManager.loadKDString("全部执行成功。",
                            "InvelimSheetListPlugin_16", "fi-bcm-formplugin", new Object[0]);
                }
                TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), CACHE_TREEORG);
                ITreeNode<?> root = treeModel.getRoot();
                String id = root.getId();
                // Walks all descendants of the cached tree root whose id appears in the messages
                // and formats one "number:message" line per organization, joined with newlines.
                String msg = treeModel.seekAllChildren(id, node -> msgJson.containsKey(node.getId()))
                        .stream()
                        .map(OrgTreeNode.class::cast)
                        .map(node -> node.getNumber() + ":" + msgJson.get(node.getId()))
                        .collect(Collectors.joining("\n"));
                // A full success with exactly one message is shown as a success notification;
                // every other outcome opens a message box titled with the success or
                // partial-failure text.
                if(success && msgJson.size()==1){
                    getView().showSuccessNotification(msg);
                }else{
                    getView().showMessage(title, msg, MessageTypes.Default);
                }
                writeLog(ResManager.loadKDString("生成底稿",
                        "InvelimSheetListPlugin_12", "fi-bcm-formplugin", new Object[0]), msg);
            }
            getView().invokeOperation("refresh");
        } else if ("generateSpreadBack".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                String taskInfoJson  = (String) ((Map<?, ?>) returnData).get("taskinfo");
                JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                JSONObject data = taskInfo.getJSONObject("data");
                JSONArray success = data.getJSONArray("success");
                // Here data.success is an array, dealCount is the number of entries generated and
                // data.message is an array of error lines.
                int dealCount = data.getInteger("dealCount");
                JSONArray msgJson = data.getJSONArray("message");
                String genarate =String.format(ResManager.loadKDString("生成%s个抵销分录", "InvelimSheetListPlugin_33", "fi-bcm-formplugin", new Object[]{}),dealCount);
                // No successes with at least one message shows an all-failed box and returns
                // without the list refresh below.
                if (success.isEmpty() && !msgJson.isEmpty()) {
                    getView().showMessage(ResManager.loadKDString("全部执行失败",
                                    "InvelimSheetListPlugin_18", "fi-bcm-formplugin", new Object[0]),
                            String.join("\n", msgJson.toArray(new String[0])), MessageTypes.Default);
                    return;
                }
                // A negative count is shown as 0; for example dealCount -1 gives "0" in the detail
                // text while the title still uses the raw value.
                int p1Max = Math.max(dealCount, 0);
                String msg = String.format(ResManager.loadKDString("生成%s个抵销分录，请进入调整抵销分录界面查看。", "InvelimSheetListPlugin_34", "fi-bcm-formplugin", new Object[]{}), p1Max);
                StringJoiner stringJoiner = new StringJoiner("\n").add(msg);
                msgJson.forEach(errorMsg ->
                        stringJoiner.add((String) errorMsg));
                // The message box shows the count text followed by the joined error lines.
                getView().showMessage(genarate, stringJoiner.toString(), MessageTypes.Default);
                writeOperationLog(genarate, ResultStatusEnum.SUCCESS.getName());
            }
            // The list refresh runs for both task callbacks even when no return data arrived,
            // except after the all-failed return above.
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 判断非期间是否关闭或者未开启不能更改
     */
    public boolean checkPeriodCanNotSave() {
        // Returns true only when parameter CM012 is on and the period status check fails for the
        // selected organization; year, period and scenario must be set or the casts and reads
        // throw.
        long modelId = getModelId();
        String orgNumber = getSelectedEntity().getNumber();
        long yearId = (Long) ((DynamicObject)this.getModel().getValue(STR_YEAR)).get("id");
        long periodId = (Long) ((DynamicObject)this.getModel().getValue(STR_PERIOD)).get("id");
        long scenarioId = (Long) ((DynamicObject)this.getModel().getValue(STR_SCENE)).get("id");
        return ConfigServiceHelper.getBoolParam(getModelId(),"CM012") && !PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, scenarioId, yearId, periodId, "datastatus");
    }


    /**
     * 回调事件处理
     * @param mbce 消息回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // Deletion only proceeds after a Yes on the delete confirmation; any other answer or
        // callback id does nothing.
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if (DELETE_CONFIRM.equals(callBackId)) {
            if (!MessageBoxResult.Yes.equals(mbce.getResult())) {
                return;
            }
            long yearId = ((DynamicObject)this.getModel().getValue(STR_YEAR)).getLong("id");
            long periodId = ((DynamicObject)this.getModel().getValue(STR_PERIOD)).getLong("id");
            long scenarioId = ((DynamicObject)this.getModel().getValue(STR_SCENE)).getLong("id");
            IDNumberTreeNode selectedOrgNode = getSelectedEntity();
            Long orgId = selectedOrgNode.getId();
            BillList billList = getView().getControl(BILLLISTAP);
            // The keys cached at button click are used, not the current selection, so the deleted
            // set matches what the user confirmed.
            Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
            InvElimPaperGenerateService invElimPaperGenerateService = new InvElimPaperGenerateService(getModelId(), scenarioId, yearId, periodId, orgId);
            invElimPaperGenerateService.deletePaperNormal(array2Collection(pks));
            getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%1$s个抵销底稿，%2$s个抵销分录。",
                    "InvelimSheetListPlugin_35", "fi-bcm-formplugin", new Object[0]), invElimPaperGenerateService.delSheetCount(), invElimPaperGenerateService.delEntryCount()));
            // Logs one DELETE entry per row still selected in the list, then rebuilds the tree and
            // list, which also clears the selection and cached keys.
            for (int i = 0; i < billList.getSelectedRows().size(); i++) {
                ListSelectedRow listSelectedRow = billList.getSelectedRows().get(i);
                writeOperationLog(OpItemEnum.DELETE.getName(), listSelectedRow.getNumber(), listSelectedRow.getName(), ResultStatusEnum.SUCCESS.getName());
            }
            refreshTree(null);
            refreshBillList();
        }
    }

    /**
     * Converts cached keys to a set of longs; null yields an empty set and duplicate keys
     * collapse, for example [5, "5", 7] gives {5, 7}.
     */
    private Collection<Long> array2Collection(Object[] pks) {
        if (pks == null) {
            return Collections.emptySet();
        }
        Set<Long> result = new HashSet<>(pks.length);
        for (Object pk : pks) {
            result.add(LongUtil.toLong(pk));
        }
        return result;
    }

    /**
     * Each row click re-caches the full set of selected keys, so PKS always mirrors the latest
     * selection.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        Object[] pks = evt.getListSelectedRowCollection().getPrimaryKeyValues();
        getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(pks));
    }

    /**
     *  生成分录 点击事件
     */
    void generate() {
        // Runs the checks in order: an organization is selected, the fields are filled and not the
        // root, the period is open when CM012 is on, the organization is not quote-locked, and its
        // merge flow is not submitted; only then is entry generation queued.
        long modelId = getModelId();
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue(STR_SCENE);
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue(STR_YEAR);
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue(STR_PERIOD);

        IDNumberTreeNode selectedOrgNode = getSelectedEntity();
        if (selectedOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
            getView().showTipNotification(ResManager.loadKDString("请选择具体组织",
                    "InvelimSheetListPlugin_21", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        checkParam(sceneDy, yearDy, periodDy, selectedOrgNode);
        Long sceneId = sceneDy.getLong("id");
        Long yearId = yearDy.getLong("id");
        Long periodId = periodDy.getLong("id");
        Long orgId = selectedOrgNode.getId();

        if(ConfigServiceHelper.getBoolParam(getModelId(),"CM012") &&
                !PeriodSettingHelper.checkPeriodStatus(modelId, selectedOrgNode.getNumber(), sceneId, yearId, periodId, "datastatus")) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                    "InvelimSheetListPlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // A quote-locked organization is refused with the versioning-closed tip.
        if (MergeControlHelper.isQuoteLocked(modelId, sceneId, yearId, periodId, orgId)) {  //版本化关闭
            getView().showTipNotification(ResManager.loadKDString("当前组织未开启版本化。",
                    "InvelimSheetListPlugin_22", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // A merge status whose flow reports submitted stops generation.
        McStatus mcStatus = MergeStatusHelper.getMcStatus(modelId, sceneId, yearId, periodId, orgId);
        if (mcStatus.getFlow().isSubmit()) {
            getView().showTipNotification(ResManager.loadKDString("当前组织默认币报表状态为“已提交”或者“已归档”，无法进行操作。",
                    "InvelimSheetListPlugin_23", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        generateEntry(modelId, sceneId, yearId, periodId, orgId);
    }

    /**
     * 校验 生成分录时的入参
     * @param sceneDy 情景动态对象
     * @param yearDy 财年动态对象
     * @param periodDy 期间动态对象
     * @param orgNode 组织节点
     */
    void checkParam(DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy, IDNumberTreeNode orgNode){
        // Throws KDBizException for a missing scenario, year or period, checked in that order, so
        // only the first missing field is reported.
        if (sceneDy == null) {
            throw new KDBizException(ResManager.loadKDString("情景不可为空",
                    "InvelimSheetListPlugin_24", "fi-bcm-formplugin", new Object[0]));
        }
        if (yearDy == null) {
            throw new KDBizException(ResManager.loadKDString("财年不可为空",
                    "InvelimSheetListPlugin_25", "fi-bcm-formplugin", new Object[0]));
        }
        if (periodDy == null) {
            throw new KDBizException(ResManager.loadKDString("期间不可为空",
                    "InvelimSheetListPlugin_26", "fi-bcm-formplugin", new Object[0]));
        }
        // The tree node numbered "Entity" is refused, so a specific organization must be chosen.
        if ("Entity".equals(orgNode.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("请选择具体组织",
                    "InvelimSheetListPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Loads id, template id and data of each paper whose key was cached under PKS and queues an
     * InvElimSpreadGenerateJobHandler task with them and the dimension ids; its result comes back
     * in the generateSpreadBack callback.
     */
    @SuppressWarnings("unchecked")
    private void generateEntry(Long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
        BillList billList = getView().getControl(BILLLISTAP);
        // PKS must have been cached by itemClick before this runs; the row list is pre-sized to
        // the key count.
        Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
        List<DynamicObject> sheetList = new ArrayList<>(pks.length);
        sheetList.addAll(QueryServiceHelper.query(billList.getEntityType().getName(), "id,template.id,data", new QFBuilder("id", "in", pks).toArray()));

        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, ""),
                SimpleItem.newOne(sceneId, ""),
                SimpleItem.newOne(yearId, ""),
                SimpleItem.newOne(periodId, ""));

        fixedItem.setOrg(SimpleItem.newOne(orgId,""));

        // 调用定时任务生成分录
        InvTaskJobService jobService = new InvTaskJobService(this, InvElimSpreadGenerateJobHandler.class,
                ResManager.loadKDString("生成分录", "InvelimSheetListPlugin_27", "fi-bcm-formplugin", new Object[0]));
        HashMap<String, Object> params = Maps.newHashMap();
        params.put("spreadGenerateParam", ObjectSerialUtil.toByteSerialized(fixedItem));
        params.put("sheetList", ObjectSerialUtil.toByteSerialized(sheetList));
        jobService.createTask(params, "generateSpreadBack");
    }

    /**
     * 获取当前选中组织节点
     * @return 选中的组织节点对象
     */
    private IDNumberTreeNode getSelectedEntity() {
        // Uses model id 0 when no model is chosen, then delegates to the static lookup.
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue(STR_MODEL);
        long modelId = modelDy == null ? 0L : modelDy.getLong("id");
        return getSelectedEntity(getView(), modelId);
    }

    /**
     * 获取当前选中组织节点
     * @param view 对应的form视图
     * @param modelId 方案id
     * @return 选中的组织节点对象
     */
    public static IDNumberTreeNode getSelectedEntity(IFormView view, long modelId) {
        // Returns the not-found node whenever no selected id is cached; otherwise the tree's
        // focused node wins over the cached id, and the id is resolved to an entity member of the
        // model.
        TreeView tree = view.getControl(TREEVIEW_ENTITY);
        Map<String, Object> node = tree.getTreeState().getFocusNode();

        if (view.getPageCache().get(ENTITYSELECTED_NODE_ID) != null) {
            Object orgId = node != null ? node.get("id") : view.getPageCache().get(ENTITYSELECTED_NODE_ID);
            return MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), ConvertUtil.convertObjToLong(orgId));
        }
        return IDNumberTreeNode.NotFoundTreeNode;
    }

    /**
     * Records the clicked node as the latest selection, saves non-empty ids as the user's entity
     * choice and refreshes the list for the new organization.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String selectedNodeId = (String) treeNodeEvent.getNodeId();
        // An empty node id is stored as "-1" and is not saved as the user's choice.
        if (selectedNodeId.isEmpty()) {
            selectedNodeId = "-1";
        } else {
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
        }
        List<String> selectNodes = Objects.nonNull(getPageCache().get(SELECTORGS)) ? (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS)) : new ArrayList<>();
        // Removing before adding moves a repeated id to the end; for example ["101","205"] clicked
        // on "101" becomes ["205","101"].
        selectNodes.remove(selectedNodeId);
        selectNodes.add(selectedNodeId);
        getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectNodes));

        getPageCache().put(ENTITYSELECTED_NODE_ID, selectedNodeId);

        // 刷新列表
        refreshBillList();
    }

    /**
     * When the page cache flags the root, every node is allowed; otherwise the node's cached
     * permission value is compared with the no-permission value.
     */
    private boolean isOrgMemberHavePerm(String memId){
        //如果是根节点
        if(Boolean.parseBoolean(getPageCache().get("isroot"))) {
            return true;
        }
        Map<String, Integer> cachePermMap = getCachePermMap();
        return cachePermMap.get(memId) != PermEnum.NOPERM.getValue();
    }


    /**
     * Lazily parses the permission map from the page cache's "permMap" JSON into the permMap
     * field, keyed by tree node id with the permission value, and reuses it for the rest of this
     * plugin instance.
     */
    private Map<String, Integer> getCachePermMap() {
        if (permMap != null) {
            return permMap;
        }
        permMap = SerializationUtils.fromJsonString(getPageCache().get("permMap"), Map.class);
        return permMap;
    }

    /**
     * 刷新列表数据
     */
    private void refreshBillList() {
        // Clearing the selection and the cached keys first keeps later delete or generate actions
        // from acting on rows that the new filter hides.
        BillList billList = getView().getControl(BILLLISTAP);
        //先清空已选
        billList.clearSelection();
        //同时清空pks
        getPageCache().remove("PKS");

        // The same filter is also added in setFilter, so list loads triggered by the platform and
        // explicit refreshes apply identical conditions.
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(getBillFilter());
        billList.setFilterParameter(filterParameter);

        billList.refresh();
    }

    /**
     * 过滤列表数据
     * @param e 过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Appends the organization and dimension filter to whatever filters the base class set.
        super.setFilter(e);
        QFilter filter = getBillFilter();
        e.getQFilters().add(filter);
    }

    /**
     * Builds the list condition from the selected organization and the filter fields; empty fields
     * compare against id 0, which restricts the list to rows stored with 0.
     */
    private QFilter getBillFilter() {
        IDNumberTreeNode orgNode = getSelectedEntity();
        Long selectNode = orgNode.getId();
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode
                || !isOrgMemberHavePerm(String.valueOf(selectNode))) {
            // With no selection or no permission, a condition that is never true is returned so
            // the list shows no rows.
            return new QFilter("1", "!=", 1);
        }

        DynamicObject modelDy = (DynamicObject) this.getModel().getValue(STR_MODEL);
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue(STR_SCENE);
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue(STR_YEAR);
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue(STR_PERIOD);


        long modelId = modelDy == null ? 0L : modelDy.getLong("id");
        QFilter filter = new QFilter(STR_MODEL, "=", modelId);
        filter.and(STR_SCENE, "=", sceneDy == null ? 0L : sceneDy.getLong("id"));
        filter.and(STR_YEAR, "=", yearDy == null ? 0L : yearDy.getLong("id"));

        // A non-leaf period matches every descendant by long number prefix; for example "Q1"
        // becomes like "Q1!%", matching "Q1!M1" but not "Q1" itself.
        if (periodDy != null && !periodDy.getBoolean("isleaf")) {
            filter.and("period.longnumber", "like", periodDy.getString("longnumber") + '!' + "%");
        } else {
            filter.and(STR_PERIOD, "=", periodDy == null ? 0L : periodDy.getLong("id"));
        }

        // For a node whose storage type is not STORAGE, papers are looked up under its copy-from
        // id; stored nodes use their own id.
        filter.and("entity", "=", StorageTypeEnum.STORAGE != orgNode.getStorageType()
                ? orgNode.getCopyfromId() : selectNode);
        return filter;
    }

    /**
     * Falls back to the model field when no id is given; without any model the tree is cleared.
     * Otherwise the organization rows are loaded and built under a synthetic "root" node using the
     * cached show type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void refreshTree(Long modelId) {
        if (modelId == null) {
            DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(STR_MODEL);
            if (modelDyn != null) {
                modelId = modelDyn.getLong("id");
            }
        }

        if (modelId != null) {
            DynamicObjectCollection rootNodeList = getTreeListORM(modelId);
            if (rootNodeList != null && !rootNodeList.isEmpty()) {
                String showType = getPageCache().get(SHOWORGTYPE_CACHE);
                // The synthetic root has id "root" and is hidden later by initTree, so its direct
                // children appear as top-level nodes.
                AbstractTreeNode<Object> root = (AbstractTreeNode) new OrgTreeNode("root", ResManager.loadKDString("全部", "InvelimSheetListPlugin_30",
                        "fi-bcm-formplugin", new Object[0]));
                root = (AbstractTreeNode) TreeBuilder.getOrgTree(rootNodeList, (OrgTreeNode) (Object) root, showType);
                root = (AbstractTreeNode) TreeBuilder.setOpen(root);
                root.SetIsOpened(true);

                // When the model's parameter CM030 is on, OrgUtils.dealNoMergeOrgs adjusts the
                // built tree using the loaded rows and the data model.
                if(ConfigServiceHelper.getBoolParam(modelId, "CM030")){
                    OrgUtils.dealNoMergeOrgs(rootNodeList, getModel(),(OrgTreeNode) (Object) root);
                }

                initTree(root);
            } else {
                // No rows (or missing filter fields) clears the tree and shows a tip.
                TreeView tree = this.getControl(TREEVIEW_ENTITY);
                tree.deleteAllNodes();
                getView().showTipNotification(ResManager.loadKDString("根节点或者没有有权限的组织。", "InvelimSheetListPlugin_29",
                        "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            TreeView tree = this.getControl(TREEVIEW_ENTITY);
            tree.deleteAllNodes();
        }

    }



    /**
     * 处理属性改变事件
     * @param e 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each change decides through dimensionMap whether to refresh the list; every change
        // except the show-org-type field ends in refreshBillList unless a dimension handler
        // returns early.
        super.propertyChanged(e);
        HashMap<String,Long> dimensionMap = new HashMap<>();
        List<String> otherDim = Lists.newArrayList(STR_MODEL, STR_SCENE, STR_YEAR, STR_PERIOD);
        String propertyName = e.getProperty().getName();
        // A new model clears the cached selections, resets the consolidation scheme to the model's
        // default and rebuilds the tree for that model.
        if (STR_MODEL.equals(propertyName)) {
            DynamicObject newValue = ( DynamicObject ) e.getChangeSet()[0].getNewValue();
            propertyChangedModelUse(new ArrayList<>(dimKeys));
            getPageCache().remove(SELECTORGS);
            getPageCache().remove(ENTITYSELECTED_NODE_ID);
            if (newValue != null) {
                initCslschemeValue(newValue.getString("id"), false);
                getView().updateView(CTL_CSLSCHEME);
                TreeView tree = this.getControl(TREEVIEW_ENTITY);
                tree.deleteAllNodes();
                refreshTree(newValue.getLong("id"));
            }else{
                dimensionMap = null;
            }
        } else if (dimKeys.contains(propertyName)) {
            DynamicObject newValue = ( DynamicObject ) e.getChangeSet()[0].getNewValue();
            // When the base handler reports false, processing stops here without refreshing
            // anything.
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            if(Boolean.TRUE.equals(!isSureReturn)){
                return;
            }
            if(newValue==null){
                dimensionMap = null;
            }else{
                otherDim.remove(propertyName);
                dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
            }
            // Year and period changes rebuild the tree only when model, year and period are all
            // set, because the organization rows depend on them.
            if ((STR_YEAR.equals(propertyName) || STR_PERIOD.equals(propertyName))
                    && this.getModel().getValue(STR_MODEL) != null && this.getModel().getValue(STR_YEAR) != null && this.getModel().getValue(STR_PERIOD) != null) {
                refreshTree(null);
            }
        } else if (CTL_CSLSCHEME.equals(propertyName)) {
            DynamicObject newValue = ( DynamicObject ) e.getChangeSet()[0].getNewValue();
            if(newValue!=null){
                // A non-null new scheme is stored in the user's saved selection; in any case the
                // entity selection is cleared locally and in the saved user choice before the tree
                // is rebuilt.
                savetUserSelectWhenOtherChange(CTL_CSLSCHEME, new UserSelectModel());
            }
            getPageCache().remove(SELECTORGS);
            getPageCache().remove(ENTITYSELECTED_NODE_ID);
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), null);
            refreshTree(null);
            // getF7id returns an empty map when a field is missing, which still leads to the plain
            // list refresh below.
            dimensionMap = getF7id();
        }
        // dimensionMap is null when a field was cleared; only the show-org-type branch stores the
        // new type in the page cache and rebuilds the tree instead of the list.
        if(dimensionMap!=null&&dimensionMap.size()!=0){
            refreshBillList();
        }else if(SHOWORGTYPE_CACHE.equals(propertyName)) {
            String showType = (String)this.getModel().getValue(SHOWORGTYPE_CACHE);
            getPageCache().put(SHOWORGTYPE_CACHE,showType);
            refreshTree(null);
        }else{
            refreshBillList();
        }
    }


    /**
     * 字段格式转换 实体列 获取当前选中的组织名称
     * @param e 打包事件
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // For the entity name column, each row's displayed value is replaced by the text of the
        // focused tree node; other columns, or no focused node, keep their packaged value.
        super.packageData(e);
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ( (ColumnDesc) e.getSource() ).getKey();
            Map<String, Object> orgNode = ((TreeView) this.getControl(TREEVIEW_ENTITY)).getTreeState().getFocusNode();
            // This shows the tree's label for every row, which the list filter has already
            // narrowed to the selected organization.
            if ("entity.name".equals(key) && orgNode != null) {
                e.setFormatValue(orgNode.get("text"));
            }
        }
    }

    /**
     * 维度成员改变需要拼维度成员参数
     */
    private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue, List<String> otherDim) {
        // Builds keys like "periodf7id" with the member id and "bcm_periodmembertree" with the
        // dimension id; the year uses "bcm_fymembertree".
        long dimId = newValue.getLong("dimension.id");
        HashMap<String, Long> dimensionMap = new HashMap<>();
        dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));
        if (STR_YEAR.equals(dataChangeDim)) {
            dimensionMap.put("bcm_fymembertree", dimId);
        } else {
            dimensionMap.put("bcm_" + dataChangeDim + "membertree", dimId);
        }

        // The model gets only an f7id key; if any other listed field is empty, an empty map is
        // returned at once, which the caller treats like no dimension data.
        for (String key : otherDim) {
            DynamicObject dynamicObject = ( DynamicObject ) this.getModel().getValue(key);
            if (null == dynamicObject){
                return new HashMap<>();
            }
            dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));
            if (STR_YEAR.equals(key)) {
                dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
            } else if (!STR_MODEL.equals(key)) {
                dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            }
        }
        return dimensionMap;
    }

    /**
     * 获取组织结构树对应数据库中的数据，以动态对象的集合形式存储
     * @param modelId 模型id
     * @return {@link DynamicObjectCollection} 动态对象集合
     */
    private DynamicObjectCollection getTreeListORM(Long modelId) {
        // Organization rows are only loaded when model, scenario, year and period are all set; the
        // query passes an isleaf != true condition to the custom organization loader.
        DynamicObjectCollection dynColl = null;
        if (f7Complete()) {
            QFBuilder builder = new QFBuilder();
            builder.add("isleaf", "!=", true);
            dynColl = getCustomOrgDynamicObjectCollection(modelId, builder);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请完整选择F7过滤条件。",
                    "InvelimSheetListPlugin_31", "fi-bcm-formplugin", new Object[0]));
        }


        // The loaded rows go through delOrgMenberPerm with the model id; the remaining ids are
        // cached under "delOrgMenberPerm" only when some remain, while a null result removes that
        // key.
        if (Objects.nonNull(dynColl)) {
            //删除无组织树权限的数据
            delOrgMenberPerm(dynColl, modelId);
            if(!dynColl.isEmpty()) {
                List<String> idList = new ArrayList<>(10);
                for (DynamicObject doc : dynColl) {
                    idList.add(doc.getString("id"));
                }
                getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(idList));
            }
        } else {
            getPageCache().remove("delOrgMenberPerm");
        }
        return dynColl;
    }

    /**
     * 判断 模型，情景，财年，期间对应控件是否齐全（对应数据是否补齐）
     * @return true 全齐 false 没全部齐
     */
    private boolean f7Complete() {
        // True only when model, scenario, year and period all hold a value; the scheme is not
        // checked here.
        return Objects.nonNull(getModel().getValue(STR_MODEL)) && Objects.nonNull(getModel().getValue(STR_SCENE)) && Objects.nonNull(getModel().getValue(STR_YEAR)) && Objects.nonNull(getModel().getValue(STR_PERIOD));
    }

    /**
     * 初始化 控制组织树
     * @param root 根级树节点
     */
    private void initTree(AbstractTreeNode<Object> root) {
        // Builds the client tree from the root with the root hidden; a root without children stops
        // before focusing, so the selected id and tree model are not cached in that case.
        TreeView tree = this.getControl(TREEVIEW_ENTITY);
        tree.setRootVisible(false);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            treemodel.buildEntryTree(tree);
            if (CollectionUtils.isEmpty(root.getChildren())) {
                return;
            }

            // Focuses the resolved node and caches its id as the current selection, which
            // getSelectedEntity and the list filter then use.
            TreeNode selectnode = findCacheNode(root);
            tree.focusNode(selectnode);
            getPageCache().put(ENTITYSELECTED_NODE_ID, selectnode.getId());

            expandAllSelected(treemodel, tree);

            // The tree model is cached only after focusing and expanding, and the search, paper
            // generation and task callbacks read it back.
            treemodel.ache2page(getPageCache(), CACHE_TREEORG);
        }
    }

    /**
     * 定位节点
     * @param root 组织树
     * @return 组织树节点对象
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        // Starts from the user's saved organization; a cached selection history overrides it with
        // its latest entry other than "-1", and without history the saved organization seeds it.
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue(STR_MODEL);
        long modelId = modelDy == null ? 0L : modelDy.getLong("id");
        String selectNode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), modelId, false,false);

        String orgCache = getPageCache().get(SELECTORGS);
        if (Objects.nonNull(orgCache)) {
            @SuppressWarnings("unchecked")
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(orgCache);
            selects.remove(NON_SELECT_NODE);
            selectNode = selects.get(selects.size() - 1);
        } else {
            List<String> selectnodes = new ArrayList<>();
            selectnodes.add(selectNode);
            getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
        }

        // 如果不存在，就获取树形结构的第一个节点
        if (Objects.nonNull(selectNode) && !selectNode.equals(root.getId())) {
            // Breadth-first search for the chosen id; a match returns it under its real parent,
            // and no match or no chosen id falls back to the first child of the root under parent
            // "0".
            Queue<ITreeNode<Object>> queue = new LinkedList<>();
            queue.add(root);
            while (!queue.isEmpty()) {
                ITreeNode<Object> node = queue.poll();
                if (node.getId().equals(selectNode)) {
                    return new TreeNode(node.getParent().getId(), node.getId(), node.getName());
                } else {
                    List<ITreeNode<Object>> children = node.getChildren();
                    if (!children.isEmpty()) {
                        queue.addAll(children);
                    }
                }
            }

            return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
        } else {
            return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
        }
    }

    /**
     * 展开选中的节点
     * @param treemodel 组织树模型
     * @param treeView 组织树
     */
    @SuppressWarnings("unchecked")
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        // For each id in the selection history, climbs from the node's parent up to the root and
        // expands each ancestor on the way, so every past selection stays visible; unknown ids and
        // the root are skipped.
        if (getPageCache().get(SELECTORGS) != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
            OrgTreeNode node;
            OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
            for (String nodeId : selects) {
                node = (OrgTreeNode) treemodel.searchByNodeId(nodeId);
                if (node == null || node.getId().equals(root.getId())) {
                    continue;
                }
                String parentId =  node.getParent().getId();
                while (!parentId.equals(root.getId())) {
                    treeView.expand(parentId);
                    node = (OrgTreeNode) node.getParent();
                    parentId = node.getParent().getId();
                }
            }
        }
    }

    /**
     * 获取F7控件的值，封装成map，key为控件的标识名+F7id关键字，value为对应成员的id值
     * @return HashMap<String,Long>
     */
    private HashMap<String, Long> getF7id() {
        // Collects member and dimension ids of model, scenario, year and period into keys like
        // "periodf7id" and "bcm_periodmembertree", or returns an empty map if any of the four is
        // missing.
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(STR_MODEL);
        DynamicObject scenarioDyn = (DynamicObject) this.getModel().getValue(STR_SCENE);
        DynamicObject fyDyn = (DynamicObject) this.getModel().getValue(STR_YEAR);
        DynamicObject periodDyn = (DynamicObject) this.getModel().getValue(STR_PERIOD);
        HashMap<String, Long> map = new HashMap<>(16);

        if (modelDyn == null || scenarioDyn == null || fyDyn == null || periodDyn == null) {
            return map;
        }
        map.put(MODEL_F7ID, modelDyn.getLong("id"));
        map.put(SCENE_F7ID, scenarioDyn.getLong("id"));
        map.put("bcm_scenemembertree", scenarioDyn.getLong("dimension.id"));
        map.put(YEAR_F7ID, fyDyn.getLong("id"));
        map.put("bcm_fymembertree", fyDyn.getLong("dimension.id"));
        map.put(PERIOD_F7ID, periodDyn.getLong("id"));
        map.put("bcm_periodmembertree", periodDyn.getLong("dimension.id"));
        return map;
    }

    /**
     * Queries the selected rows from bcm_invlimsheetentity with the dimension, template and entity
     * fields needed to group and open them; rows deleted since listing are simply absent.
     */
    private DynamicObjectCollection getSelectTemplates() {
        BillList billList = getView().getControl(BILLLISTAP);
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        QFilter qf = new QFilter("id", "in", pks);
        String selectField = "id,template,model,scenario,year,period,entity,entity.id,entity.number,entity.name";
        return QueryServiceHelper.query("bcm_invlimsheetentity", selectField, qf.toArray());
    }

}
