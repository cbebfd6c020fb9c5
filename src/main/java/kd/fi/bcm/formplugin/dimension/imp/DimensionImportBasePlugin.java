/*
 * Drives a two-tree dialog that imports members into a dimension's member tree. The left tree
 * holds candidate source members, supplied by subclasses through getLeftRoot and
 * expandleftNextLevel. The right tree holds the existing member tree, queried from the entity
 * named by the membermodel page-cache entry. Between requests both trees live in the page cache as
 * JSON, together with a map of member numbers already on the right. Moving nodes across only edits
 * the cached trees, with new nodes flagged isNew "1". Confirm then walks the right tree under a
 * dimension lock and a transaction, saving member and tree records in batches of 1000. After each
 * batch it calls afterSave hooks. afterCreateNewData must first put modelID, dimensionID and
 * membermodel into the page cache, because tree loading, moving and saving all read them.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionLockHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;
import kd.fi.bcm.formplugin.util.SearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base form plugin for the import dialogs: left-to-right and back moves, search, expand and
 * collapse on the trees, then the batch save. Subclasses override the protected hooks: the tree
 * roots, the entity names, extra tree fields, afterSave and node colouring.
 */
public class DimensionImportBasePlugin extends AbstractBaseListPlugin implements ClickListener, TreeNodeQueryListener,
        TreeNodeClickListener {

    private static final WatchLogger LOG =
            BcmLogFactory.getWatchLogInstance(DimensionImportBasePlugin.class);
    /**
     * Page-cache key for the left tree as JSON, written by cacheLeftRoot; search navigation,
     * expand, collapse and every move read the tree back from it.
     */
    protected static final String leftTree = "lefttree";
    /**
     * Page-cache key for the right tree as JSON; every move and the final save deserialize it,
     * change the copy and write it back through cacheRightRoot.
     */
    protected static final String rightTree = "righttree";
    /**
     * Page-cache key for the JSON map whose keys are the member numbers already on the right tree
     * (values are always "0"); isNodeExists looks numbers up in it to reject duplicates.
     */
    protected static final String rightTreeNodeIds = "rightTreeNodeIds";
    /**
     * Page-cache key for the id of the right-tree node the user last clicked; the move and back
     * buttons act on this node and refuse to run while it is empty.
     */
    protected static final String rightCurrentNode = "rightCurrentNode";
    protected static final String treeLeft = "treeleft";
    protected static final String treeRight = "treeright";
    /**
     * Page-cache key for the Base64-serialized list of left-tree search hits, which the previous
     * and next buttons step through.
     */
    protected static final String LList = "llist";
    /**
     * Page-cache key for the index into the left-tree hit list that is currently highlighted.
     */
    protected static final String LFocus = "lfocus";
    /**
     * Depth argument passed to TreeNode.getTreeNode when locating nodes in the cached trees by id.
     */
    protected static final int MAXLEVEL = 20;
    /**
     * Text colour given to every node cloned onto the right tree by cloneNode, so moved nodes
     * stand out from members already saved.
     */
    protected static final String color = "#0530b6";
    protected static final String BILL_LIST_STAP = "billlistap";
    protected static final String LEFT_CLICK_NODE_ID = "leftClickNodeId";
    protected static final String PRE_SOURCE = "presource";
    /**
     * Member numbers the move checks reject. isNotAllowNumber compares against them
     * case-insensitively, so "ALL" or "None" fail as well.
     */
    protected static final Set<String> OLAP_NOT_ALLOW_NUMBER = Collections.unmodifiableSet(Sets.newHashSet("all", "other", "none", "null"));
    /**
     * Number of pending member objects, tree objects or afterSave entries that triggers a flush
     * during assembleRightNodeHelper.
     */
    protected static final int SIZE_BATCH = 1000;


    @Override
    public void initialize() {
        super.initialize();
        TreeView treeleft = this.getView().getControl(treeLeft);
        TreeView treeright = this.getView().getControl(treeRight);
        treeleft.addTreeNodeQueryListener(this);
        treeright.addTreeNodeQueryListener(this);
        treeright.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // Binds the toolbar, move, bulk-select and search-navigation buttons to click, and binds
        // the two search boxes to handlers that run the search through SearchUtil.
        super.registerListener(e);
        this.addClickListeners("baritemconfirm", "baritemcancel");
        this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");
        addItemClickListeners("toolbarap");
        this.addClickListeners("btngo", "btnallgo", "btnback", "btnallback");
        this.addClickListeners("allchoose", "allclear", "allexpand", "allshrink");
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        TreeView leftTreeView = this.getControl(treeLeft);
        TreeView rightTreeView = this.getControl(treeRight);
        Search sl = this.getControl("searchapleft");
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // An empty search clears the cached hits (LList for the left tree, "resultlist"
                // for the right), so the previous and next buttons fall back to asking the user to
                // search first.
                if (event.getText() == null || "".equals(event.getText())) {
                    pageCache.put(LList, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    // The text is lower-cased with the English locale and trimmed before matching.
                    // The true flag and the LList and LFocus keys store the left-tree hits where
                    // the searchbefore1 and searchnext1 handlers in click read them.
                    SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), true, view, pageCache, leftTreeView, leftTree,
                            LList, LFocus);
                }
            }
        });
        Search sr = this.getControl("searchapright");
        sr.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    pageCache.put("resultlist", null);
                    view.showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), false, view, pageCache, rightTreeView, rightTree);
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"defaultcurrency"});
        String membermodel = (String) this.getView().getFormShowParameter().getCustomParam("membermodel");
        this.getPageCache().put("membermodel", membermodel);
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("modelID", modelId);

        String dimensionID = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        this.getPageCache().put("dimensionID", dimensionID);
        // 初始化左右树
        initLeftTree();
        this.initRightTree();

        // The model's number is looked up by model id and cached as modelNum for later use.
        QFilter filterNumber = new QFilter("id", "=", LongUtil.toLong(modelId));
        QFilter[] filters = new QFilter[]{filterNumber};

        DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "number", filters);
        String modelNum = modelObj.getString("number");
        this.getPageCache().put("modelNum", modelNum);
    }

    protected void initLeftTree() {
        // Clears both the control and the cached copy first, so a reload never mixes old and new
        // left nodes.
        TreeView treeleft = this.getView().getControl(treeLeft);
        treeleft.deleteAllNodes();
        this.getPageCache().remove(leftTree);

        TreeNode rootleft = getLeftRoot();
        // When a subclass supplies no left root, nothing is cached; getCacheLeftRoot then returns
        // null, and the bulk buttons and allgo return without acting.
        if (rootleft == null) {
            return;
        }

        // Loads every level (isAll true) before caching, so the cached JSON holds the full subtree
        // that moves, getCanMoveNumbers lookups and allchoose work on.
        expandleftNextLevel(rootleft, true);

        treeleft.updateNode(rootleft);
        cacheLeftRoot(rootleft);
        treeleft.addNode(rootleft);
        // 展开一级
        treeleft.expand(rootleft.getId());
    }

    protected void initRightTree() {
        // Builds the right tree from one query of the member model and collects every loaded
        // number into rightNodeIds. That map becomes the duplicate-check cache used by all later
        // moves.
        TreeView treeright = this.getView().getControl(treeRight);
        TreeNode rootRight = getRightRoot();
        Map<String, String> rightNodeIds = new HashMap(4);
        expandRightNextLevel(rootRight, true, rightNodeIds);

        // In the consolidation app with the Entity dimension, the root is hidden. The ids and
        // numbers of all non-exchange-rate entity members in the model are added to the cache, so
        // those also count as already present.
        if (this.isCM() && StringUtils.equals(((DynamicObject) rootRight.getData()).getString("number"), "Entity")) {
            // 隐藏节点
            treeright.setRootVisible(false);
            QFilter fmodel = new QFilter("model", "=", this.getModelId());
            QFilter fefilter = new QFilter("isexchangerate", "=", "0");

            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                    new QFilter[]{fmodel, fefilter});
            for (DynamicObject dot : collection) {
                rightNodeIds.put(dot.getString("id"), "0");
                rightNodeIds.put(dot.getString("number"), "0");
            }
        }
        // The default-currency field hidden in afterCreateNewData is shown again only for the
        // Entity dimension.
        if (StringUtils.equals(((DynamicObject) rootRight.getData()).getString("number"), "Entity")) {
            getView().setVisible(true, "defaultcurrency");
        }
        cacheRightRoot(rootRight);
        cacheRightIds(rightNodeIds);
        treeright.addNode(rootRight);
        // 聚焦根，展开一级
        treeright.focusNode(rootRight);
        rootRight.setIsOpened(true);
        treeright.treeNodeClick(null, rootRight.getId());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Single move: copies the checked left nodes under the focused right node after a series
        // of checks. Any failed check shows a message and returns before the right tree or its
        // caches change.
        if ("btngo".equals(key)) {
            TreeView treeright = this.getView().getControl(treeRight);
            String rightFocusId = this.getPageCache().get(rightCurrentNode);
            if (StringUtils.isEmpty(rightFocusId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择右树节点。", "DimensionImportBasePlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The factory may return no action for this member model, in which case the
            // dimension-specific import check is skipped.
            DimemberBaseAction action = DimensionFactory.getMemberImpAction(rightFocusId, "",
                    this.getPageCache().get("membermodel"), "", String.valueOf(this.getModelId()));
            if (action != null) {
                String message = action.checkImpOperation(rightFocusId);
                if (!StringUtils.isEmpty(message)) {
                    this.getView().showTipNotification(message);
                    return;
                }
            }
            TreeNode rightRoot = this.getCacheRightRoot();
            TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 20);

            String memberModel = this.getPageCache().get("membermodel");
            // checkCanCreateLeaf shows its own message when refusing, so this branch just returns.
            boolean canCreate = checkCanCreateLeaf(rightFocusId, memberModel);
            if (canCreate == false) {
                return;
            }

            // 获取勾选的ID
            TreeView treeleft = this.getView().getControl(treeLeft);
            List<String> illegalSelectIds = Lists.newArrayList();
            // Splits the checked left nodes into legal ids (returned) and ids whose number fails
            // the format rules (added to illegalSelectIds).
            List<String> selectIds = getCanMoveNumbers(treeleft, illegalSelectIds);

            // 过滤掉根
            if (selectIds.size() > 0) {
                // A left node whose id is the literal "root" is never moved itself; its checked
                // descendants still are.
                selectIds.remove("root");
            }
            if (selectIds.size() == 0 && illegalSelectIds.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择左树节点。", "DimensionImportBasePlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // 过滤掉父节点也被勾选的节点
            List<String> actSelectIds = new ArrayList<>();
            TreeNode leftRoot = this.getCacheLeftRoot();
            Map<String, String> cache = this.getCacheRightIds();
            boolean hasSkip = false;
            for (String id : selectIds) {
                TreeNode selectNode = leftRoot.getTreeNode(id, MAXLEVEL);
                // 节点异常 直接跳过
                if (selectNode == null) {
                    continue;
                }
                if (!selectIds.contains(selectNode.getParentid())) {
                    actSelectIds.add(id);
                }
                // A checked node whose number is already in the right-tree cache is marked
                // illegal. That makes the branch at the hasSkip check abort the whole move with an
                // explanation.
                if (isNodeExists(cache, selectNode, rightFocusNode)) {
                    illegalSelectIds.add(id);
                    // 校验是否是控股组织
                    if (checkIsCtrlOrg(selectIds, selectNode)) {
                        return;
                    }
                    hasSkip = true;
                }
            }
            List<TreeNode> actNodes = new ArrayList<>(actSelectIds.size());
            for (String actId : actSelectIds) {
                TreeNode selectNode = leftRoot.getTreeNode(actId, MAXLEVEL);
                actNodes.add(selectNode);
            }
            // getRmvedNodes yields the nodes the root-placement rule is checked against. For an
            // entity import to the right root, checkCMLeftMove2RightRoot requires exactly one such
            // top node and an empty root.
            List<TreeNode> rmvedNodes = getRmvedNodes(actNodes, selectIds, illegalSelectIds);
            String message = checkCMLeftMove2RightRoot(memberModel, rmvedNodes, rightFocusNode);
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            // Nothing is moved when even one selection is illegal or already present. The dialog
            // lists the four rejection reasons and then, through bathFindLeftTreeNodes, the texts
            // of the offending nodes.
            if (hasSkip || illegalSelectIds.size() != 0) {
                // 不合法的选择
                // 拼接合法校验静态文本
                StringBuilder stringBuffer = new StringBuilder();
                stringBuffer.append(ResManager.loadKDString("1、右侧编码已存在（或因权限问题无法查看）；",
                        "DimensionImportBasePlugin_5", "fi-bcm-formplugin", new Object[0])).append("\n");
                stringBuffer.append(ResManager.loadKDString("2、左侧编码存在非法字符，如惊叹号等；",
                        "DimensionImportBasePlugin_6", "fi-bcm-formplugin", new Object[0])).append("\n");
                stringBuffer.append(ResManager.loadKDString("3、左侧编码以半角小数点、下划线、减号开头；",
                        "DimensionImportBasePlugin_7", "fi-bcm-formplugin", new Object[0])).append("\n");
                stringBuffer.append(ResManager.loadKDString("4、左侧编码中两个小数点之间不存在其他字符。",
                        "DimensionImportBasePlugin_8", "fi-bcm-formplugin", new Object[0])).append("\n");

                stringBuffer.append(bathFindLeftTreeNodes(illegalSelectIds));
                this.getView().showMessage(ResManager.loadKDString("以下情况的左侧内容将不会被选择到右侧：", "DimensionImportBasePlugin_9", "fi-bcm-formplugin", new Object[0]),
                        stringBuffer.toString(), MessageTypes.Default);
                return;
            }
            // 判断是否是明细组织
            if (isBackList(selectIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("明细组织仅法人组织可以引入，合并层级不控制是否法人。",
                        "DimensionImportBasePlugin_25", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // wholeOne merges the copies into the in-memory right tree and collects changed nodes
            // in needUpdates. Only then are the view refreshed and both caches rewritten, so the
            // next request sees the moved nodes.
            this.wholeOne(treeright, rightRoot, rightFocusNode, cache, actNodes, false);
            treeright.updateNodes(needUpdates);
            treeright.expand(rightFocusNode.getId());
            // 重新缓存根节点
            cacheRightRoot(rightRoot);
            cacheRightIds(cache);
            treeright.focusNode(rightFocusNode);

            //----设置选中颜色
            // 勾选的
            treeleft.uncheckNodes(actSelectIds);
            // 去掉非法选择
            treeleft.uncheckNodes(illegalSelectIds);
            setLeftTreeNoteColor(key, "blue", actNodes, false);

        } else if ("btnback".equals(key)) {
            TreeView treeright = this.getView().getControl(treeRight);
            String rightFocusId = this.getPageCache().get(rightCurrentNode);
            if (StringUtils.isEmpty(rightFocusId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择右树节点。", "DimensionImportBasePlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            TreeNode rightRoot = this.getCacheRightRoot();
            if (rightFocusId.equals(rightRoot.getId())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不可移除根节点。", "DimensionImportBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, MAXLEVEL);
            if (isShareNode(rightFocusNode)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不可直接移除共享节点。", "DimensionImportBasePlugin_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            boolean hasSkip = false;

            Map<String, String> cache = getCacheRightIds();
            // 判断是不是当前级的新增节点
            if (isNewNode(rightFocusNode)) {
                TreeNode parentNode = rightRoot.deleteChildNode(rightFocusId);
                // 清理缓存
                removeRightCache(cache, rightFocusNode);
                treeright.deleteNode(rightFocusId);
                // An emptied child list is set to null so the parent renders as a leaf instead of
                // an expandable node with no children.
                if (parentNode.getChildren() != null && parentNode.getChildren().size() == 0) {
                    parentNode.setChildren(null);
                }
                removeShareNodes(rightRoot, rightFocusNode, cache);
                treeright.focusNode(parentNode);
                treeright.treeNodeClick(null, parentNode.getId());
                treeright.updateNode(parentNode);
                treeright.expand(parentNode.getId());
            } else {
                // A saved node cannot be removed here. nodeBack strips only its new descendants
                // and keeps new share copies, and the tip that follows tells the user what was
                // kept.
                nodeBack(rightRoot, rightFocusNode, cache, false);
                // 默认展开
                rightFocusNode.setExpend(true);
                treeright.updateNode(rightFocusNode);
                treeright.expand(rightFocusId);
                treeright.focusNode(rightFocusNode);
                hasSkip = true;
            }
            // 重新缓存根节点
            cacheRightRoot(rightRoot);
            cacheRightIds(cache);

            //----设置选中颜色
            List<TreeNode> selNoteLs = new ArrayList<>();
            selNoteLs.add(rightFocusNode);
            setLeftTreeNoteColor(key, "", selNoteLs, false);
            if (hasSkip) {
                this.getView().showTipNotification(getBackSlipMsg());
                return;
            }
        } else if ("btnallgo".equals(key)) {
            // Moves the whole left tree under the focused right node. Only the entity model runs
            // checkCanCreateLeaf first; the dimension-specific action check applies to every
            // model.
            String rightFocusId = this.getPageCache().get(rightCurrentNode);
            String memberModel = this.getPageCache().get("membermodel");
            if (memberModel.equals("bcm_entitymembertree")) {
                boolean canCreate = checkCanCreateLeaf(rightFocusId, memberModel);
                if (canCreate == false) {
                    return;
                }
            }

            DimemberBaseAction action = DimensionFactory.getMemberImpAction(rightFocusId, "",
                    this.getPageCache().get("membermodel"), "", String.valueOf(this.getModelId()));
            if (action != null) {
                String message = action.checkImpOperation(rightFocusId);
                if (!StringUtils.isEmpty(message)) {
                    this.getView().showTipNotification(message);
                    return;
                }
            }
            allgo();
            // Left-tree colouring after a bulk move is skipped when the CM feature flag is on.
            if (!BlackListUtils.hasFeatureInCm("CMOther")) {
                setLeftTreeNoteColor(key, "blue", null, true);
            }
        } else if ("btnallback".equals(key)) {
            // Removes every unsaved node from the right tree, including share copies, then clears
            // the left colouring.
            allback();
            setLeftTreeNoteColor(key, "", null, true);
        }

        if ("allchoose".equals(key)) {
            // Checks every node of the cached left tree, root included, using the list built by
            // getChildren.
            TreeNode leftRoot = this.getCacheLeftRoot();

            if (leftRoot == null) {
                return;
            }
            TreeView treeleft = this.getView().getControl(treeLeft);
            treeleft.checkNodes(getChildren(leftRoot, new ArrayList<>()));
        } else if ("allclear".equals(key)) {
            TreeNode leftRoot = this.getCacheLeftRoot();
            if (leftRoot == null) {
                return;
            }
            TreeView treeleft = this.getView().getControl(treeLeft);

            allClear(leftRoot, treeleft);
        } else if ("allexpand".equals(key)) {
            spreadAll();
        } else if ("allshrink".equals(key)) {
            collapseAll();
        }
        if ("baritemconfirm".equals(key)) {
            // 批量保存维度成员
            batchSaveCommonDim();
        } else if ("baritemcancel".equals(key)) {
            this.getView().close();
        }

        // Steps through the left-tree search hits stored under LList, using LFocus as the index.
        // Example: with 3 hits and index 2, next reports that the last hit is selected and the
        // index stays at 2.
        if ("searchbefore1".equals(key) || "searchnext1".equals(key)) {
            String rowcache = this.getPageCache().get(LList);
            if (rowcache == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "DimensionImportBasePlugin_14", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<TreeNode> rowList = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(rowcache);
            int rowCount = Integer.parseInt(this.getPageCache().get(LFocus));
            if ("searchbefore1".equals(key)) {
                if (0 == rowCount) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DimensionImportBasePlugin_15", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            } else {
                if ((rowList.size() - 1) == rowCount) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DimensionImportBasePlugin_16", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
            }
            this.getPageCache().put(LFocus, String.valueOf(rowCount));
            TreeNode focusNode = rowList.get(rowCount);
            // The cached left root is needed only so SearchUtil.expand can open the ancestors of
            // the hit.
            TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(leftTree),
                    TreeNode.class);
            TreeView tree = this.getControl(treeLeft);

            // The previously highlighted hit, Base64-serialized under "oldnode", has its colour
            // reset before the new hit is coloured and stored in its place.
            String oldnode = this.getPageCache().get("oldnode");
            TreeNode old = oldnode == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
            if (old != null) {
                old.setColor("");
                tree.updateNode(old);
            }

            focusNode.setColor("blue");
            tree.updateNode(focusNode);
            tree.focusNode(focusNode);
            this.getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));
            SearchUtil.expand(focusNode.getParentid(), tree, root);
        }

        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            // The right-tree previous and next buttons are handled entirely by SearchUtil with the
            // right tree's cache key.
            String[] btns = new String[]{"searchbefore", "searchnext"};
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, (TreeView) this.getControl(treeRight),
                    btns, rightTree);
        }

    }

    /**
     * Hook returning the default currency picked in the dialog; the base returns null, which makes
     * batchSaveCommonDim skip creating currency and process members.
     */
    protected DynamicObject getDefaultCurrencyByF7() {
        return null;
    }

    private List<TreeNode> getRmvedNodes(List<TreeNode> actNodes, List<String> selectIds, List<String> illegalSelectIds) {
        // Returns the nodes that the root-placement rule is checked against. A legal checked node
        // is kept as is; for an illegal or unchecked node the search continues into its children.
        // Example: A is illegal with checked child B, so the result is [B].
        List<TreeNode> result = new ArrayList<>(actNodes.size());
        for (TreeNode node : actNodes) {
            String id = node.getId();
            if (illegalSelectIds.contains(id) || !selectIds.contains(id)) {
                // 如果包含且选上下级才删除
                if (node.getChildren() != null && node.getChildren().size() > 0) {
                    result.addAll(getRmvedNodes(node.getChildren(), selectIds, illegalSelectIds));
                }
            } else if (selectIds.contains(id)) {
                result.add(node);
            }
        }
        return result;
    }

    /***
     * 统计出不合法的节点
     */
    protected String bathFindLeftTreeNodes(List<String> illegalSelectIds) {
        // Builds the tail of the rejection message by joining the texts of the illegal nodes with
        // " | ". Ids not found in the cached left tree are skipped, and with no left tree the
        // result is an empty string.
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot != null) {
            StringBuilder stringBuffer = new StringBuilder(ResManager.loadKDString("不合格的节点有： ", "DimensionImportBasePlugin_17", "fi-bcm-formplugin", new Object[0]));
            illegalSelectIds.stream().forEach(illegalId -> {
                TreeNode treeNode = leftRoot.getTreeNode(illegalId, MAXLEVEL);
                if (treeNode != null) {
                    stringBuffer.append(treeNode.getText()).append(" | ");
                }
            });
            return stringBuffer.toString();
        }
        return "";
    }

    protected boolean checkIsCtrlOrg(List<String> selectIds, TreeNode selectNode) {
        // Applies only when the node would bring at least one checked child with it. It then
        // checks whether any entity member of this model names this node's number as its
        // controlling org; if so, it shows a tip and returns true so btngo aborts.
        if (selectNode.getChildren() != null && !selectNode.getChildren().isEmpty()
                && isChildrenInSelectedNodes(selectIds, selectNode.getChildren())) {
            QFilter filter1 = new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get("modelID")));
            Object number = ((Map<String, Object>) selectNode.getData()).get("number");
            QFilter filter2 = new QFilter("ctrlorg.number", "=", number);
            if (QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[] {filter1, filter2})) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”已被其他组织成员设置为控股组织，不可新增该组织成员的下级。",
                        "DimensionImportBasePlugin_18", "fi-bcm-formplugin", new Object[0]), selectNode.getText()));
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one direct child id appears among the selected ids; deeper descendants are
     * not examined.
     */
    private boolean isChildrenInSelectedNodes(List<String> selectIds, List<TreeNode> children) {
        for (TreeNode child : children) {
            if (selectIds.contains(child.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Right-tree nodes whose view must be redrawn after a move; wholeOne and wholeOne2 add to it
     * and callers pass it to updateNodes. Being a TreeNodeList, it keeps at most one entry per
     * node id.
     */
    public List<TreeNode> needUpdates = new TreeNodeList<>();

    /**
     * List whose add(Object) ignores a node whose id is already present. The check is a linear
     * scan, and only this add overload is guarded, so addAll or indexed add can still insert
     * duplicates.
     */
    public static class TreeNodeList<E> extends ArrayList {
        @Override
        public boolean add(Object o) {
            for (Object o2 : this) {
                if (Objects.equals(((TreeNode) o).getId(), ((TreeNode) o2).getId()))
                    return false;
            }
            return super.add((E) o);
        }
    }

    /***
     * 
     * @desc : 全部行
     * 
     */
    public void wholeOne(TreeView treeright, TreeNode rightRoot, TreeNode rightFocusNode, Map<String, String> cache,
            List<TreeNode> actNodes, boolean isAllgo) {
        // Clones each act node under the focused node through singleGo and totalMerge, which
        // handle duplicate numbers. Whatever was actually attached is then cloned again as share
        // copies under every share node of the same number elsewhere on the right tree, and those
        // views are refreshed and expanded.
        List<TreeNode> shareNodes = getShareNodes(rightFocusNode, rightRoot, false);
        // 直接更新自身
        needUpdates.add(rightFocusNode);
        // 递归判断选中内容有没有合计面板成员，更新所有（需要更新所有层级，上串下）
        for (TreeNode actNode : actNodes) {
            List<TreeNode> backNodes = singleGo(rightFocusNode, actNode, cache, isAllgo, rightRoot);
            shareNodes.forEach(shareNode -> {
                // 可能有合计面板成员包含各级，递归选择
                singleGo4Share(shareNode, backNodes, cache, false, rightRoot);
                treeright.updateNode(shareNode);
                treeright.expand(shareNode.getId());
            });
        }
    }

    public void wholeOne2(TreeView treeright, TreeNode rightRoot, TreeNode rightFocusNode, Map<String, String> cache,
            List<TreeNode> actNodes, boolean isAllgo) {
        needUpdates.add(rightFocusNode);

        for (TreeNode actNode : actNodes) {
            TreeNode copy = cloneNode(actNode, rightFocusNode, isAllgo);
            rightFocusNode.addChild(copy);
            addRightCache(cache, copy);

        }

    }

    public void removeShareNodes(TreeNode rightRoot, TreeNode rightFocusNode, Map<String, String> cache) {
        // Finds every share node with the same number as the removed node and share flag 1,
        // deletes it from the view and from the tree, and removes its numbers from the cache.
        TreeView treeright = this.getView().getControl(treeRight);
        // 可能有合计面板成员包含各级，递归去除
        List<TreeNode> shares = getShareNodes(rightFocusNode, rightRoot, false);
        if (shares.size() > 0) {
            shares.forEach(shareNode -> {
                treeright.deleteNode(shareNode.getId());
                TreeNode parentNode = rightRoot.deleteChildNode(shareNode.getId());
                if (parentNode.getChildren() != null && parentNode.getChildren().size() == 0) {
                    parentNode.setChildren(null);
                }
                treeright.updateNode(parentNode);
                removeRightCache(cache, shareNode);
            });
        }
    }

    private List<TreeNode> singleGo(TreeNode rightFocusNode, TreeNode selectNode, Map<String, String> cache,
            boolean isAllgo, TreeNode rightRootNode) {
        TreeNode copy = cloneNode(selectNode, rightFocusNode, isAllgo);
        return totalMerge(rightFocusNode, cache, copy, rightRootNode);
    }

    private void singleGo4Share(TreeNode rightFocusNode, List<TreeNode> backNodes, Map<String, String> cache,
            boolean isAllgo, TreeNode rightRootNode) {
        if (backNodes != null) {
            backNodes.forEach(selectNode -> {
                TreeNode copy = cloneNode(selectNode, rightFocusNode, true);
                formalAddChild(rightFocusNode, copy);
                copy.setParentid(rightFocusNode.getId());
            });
        }
    }

    private void rootGo(TreeNode rightFocusNode, TreeNode leftRoot, Map<String, String> cache,
            TreeNode rightRootNode) {
        if (!ResManager.loadKDString("科目根节点", "DimensionImportBasePlugin_19", "fi-bcm-formplugin", new Object[0]).equals(leftRoot.getText())) {
            List<TreeNode> actNodes = new ArrayList<>();
            actNodes.add(leftRoot);
            TreeView treeright = this.getView().getControl(treeRight);
            wholeOne(treeright, rightRootNode, rightFocusNode, cache, actNodes, true);
            treeright.updateNodes(needUpdates);
            treeright.expand(rightFocusNode.getId());
        } else {
            List<TreeNode> children = leftRoot.getChildren();
            if (children != null) {
                leftRoot.getChildren().forEach(selectNode -> singleGo(rightFocusNode, selectNode, cache, true, rightRootNode));
            }
        }
    }

    protected List<TreeNode> totalMerge(TreeNode rightFocusNode, Map<String, String> cache, TreeNode copy,
            TreeNode rightRootNode) {
        // 是否在缓存里出现,先按编码比对,有这个编码就不加了
        if (!isNodeExists(cache, copy, rightFocusNode)) {
            slipTreeNode(cache, copy, rightFocusNode);
            formalAddChild(rightFocusNode, copy);
            copy.setParentid(rightFocusNode.getId());
            addRightCache(cache, copy);
            List<TreeNode> copys = new ArrayList<>();
            copys.add(copy);
            return copys;
        } else {
            // Example: the copy has number 1001 with children 100101 and 100102, and 1001 already
            // sits directly under the focus, so the two children are merged into the existing
            // 1001.
            TreeNode matchNode = isMatch(rightFocusNode, copy);
            if (matchNode != null) {
                if (copy.getChildren() != null) {
                    TreeView treeright = this.getView().getControl(treeRight);
                    wholeOne(treeright, rightRootNode, matchNode, cache, copy.getChildren(), true);
                }
                return null;
            } else {
                slipTreeNode(cache, copy, rightFocusNode);
                if (copy.getChildren() != null) {

                    // The children's parent ids are repointed to the focus and their numbers
                    // cached; the returned list tells wholeOne what to replicate under share
                    // nodes.
                    rightFocusNode.addChildren(copy.getChildren());
                    copy.getChildren().forEach(node1 -> node1.setParentid(rightFocusNode.getId()));
                    copy.getChildren().forEach(node1 -> addRightCache(cache, node1));
                    return copy.getChildren();
                } else {
                    return null;
                }

            }

        }
    }

    private void formalAddChild(TreeNode rightFocusNode, TreeNode copy) {
        rightFocusNode.addChild(copy);
    }

    protected boolean isNodeExists(Map<String, String> cache, TreeNode copy, TreeNode rightFocusNode) {
        // The match is by member number alone, anywhere on the right tree; the focus node argument
        // is not used. Because the CM entity case also caches ids, a number equal to a cached id
        // also counts as existing.
        String number = (String) getNodeProperty("number", copy);
        return cache.containsKey(number) ? true : false;
    }

    private void addRightCache(Map<String, String> cache, TreeNode copy) {
        // Caches the node's number and, recursively, every descendant's number, so any of them
        // moved later is recognised as a duplicate.
        String number = (String) getNodeProperty("number", copy);
        cache.put(number, "0");
        if (copy.getChildren() != null) {
            copy.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    addRightCache(cache, t);
                }
            });
        }

    }

    public void removeRightCache(Map<String, String> cache, TreeNode copy) {
        // Mirror of addRightCache: removes the numbers of the node and all its descendants so they
        // can be moved in again.
        String number = (String) getNodeProperty("number", copy);
        cache.remove(number);
        if (copy.getChildren() != null) {
            copy.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    removeRightCache(cache, t);
                }
            });
        }

    }

    protected TreeNode isMatch(TreeNode rightFocusNode, TreeNode copy) {
        // Looks only at direct children of the focus and accepts a match on either id or display
        // text.
        if (rightFocusNode.getChildren() != null) {
            for (TreeNode focusChild : rightFocusNode.getChildren()) {
                if (focusChild.getId().equals(copy.getId()) || focusChild.getText().equals(copy.getText())) {
                    return focusChild;
                }
            }
        }
        return null;
    }

    protected void slipTreeNode(Map<String, String> cache, TreeNode copy, TreeNode rightFocusNode) {
        // Removes from the copy every descendant whose number already exists, lifting that
        // descendant's children into its place. They are appended at the end of the list, and
        // since the loop re-reads the size, they are examined too. Example: children [X (exists;
        // has Y, Z), W] become [W, Y, Z]. The i-- makes the loop revisit the index the removal
        // shifted into.
        if (copy.getChildren() != null) {
            for (int i = 0; copy.getChildren() != null && i < copy.getChildren().size(); i++) {
                TreeNode t = copy.getChildren().get(i);
                if (isNodeExists(cache, t, rightFocusNode)) {
                    copy.deleteChildNode(t.getId());
                    i--;
                    if (copy.getChildren() != null && copy.getChildren().size() == 0) {
                        copy.setChildren(null);
                    }
                    if (t.getChildren() != null) {
                        copy.addChildren(t.getChildren());
                        t.getChildren().forEach(node2 -> node2.setParentid(copy.getId()));
                    }
                } else {
                    slipTreeNode(cache, t, rightFocusNode);
                }
            }
        }

    }

    public void allClear(TreeNode leftRoot, TreeView treeleft) {
        // Gathers every descendant of the left root, but not the root itself, and unchecks them in
        // a single call.
        HashSet<TreeNode> nodes = new HashSet<>();
        doAllClear(leftRoot, treeleft, nodes);
        treeleft.uncheckNodes(nodes.stream().map(node -> node.getId()).collect(Collectors.toList()));
    }

    private void doAllClear(TreeNode leftRoot, TreeView treeleft, HashSet<TreeNode> nodes) {
        if (leftRoot.getChildren() != null) {
            nodes.addAll(leftRoot.getChildren());
            leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    doAllClear(t, treeleft, nodes);
                }
            });
        }
    }

    protected void allgo() {
        // Sets the "allgo" page-cache flag first, then applies the same focus and share-node
        // checks as btngo, but for the whole left tree.
        this.getPageCache().put("allgo", "1");
        TreeView treeright = this.getView().getControl(treeRight);
        String rightFocusId = this.getPageCache().get(rightCurrentNode);
        if (StringUtils.isEmpty(rightFocusId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择右树节点。", "DimensionImportBasePlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        TreeNode rightRoot = this.getCacheRightRoot();
        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, MAXLEVEL);

        if (isShareNode(rightFocusNode)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不可创建共享成员的下级成员。", "DimensionImportBasePlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        TreeNode leftRoot = this.getCacheLeftRoot();

        if (leftRoot == null) {
            return;
        }
        // 检查重复

        Map<String, String> cache = this.getCacheRightIds();

        // The root-placement rule is checked against the left root alone, so an entity import to
        // the right root succeeds only when the root is still empty.
        String message = checkCMLeftMove2RightRoot(this.getPageCache().get("membermodel"), new ArrayList<TreeNode>() {
            {
                add(leftRoot);
            }
        }, rightFocusNode);
        if (StringUtils.isNotEmpty(message)) {
            this.getView().showTipNotification(message);
            return;
        }

        List<String> ids = new ArrayList<>(16);
        // The blacklist check runs on every id in the left tree, root included.
        if (isBackList(getIds(leftRoot, ids))) {
            this.getView().showTipNotification(ResManager.loadKDString("明细组织仅法人组织可以引入，合并层级不控制是否法人。",
                    "DimensionImportBasePlugin_25", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // The duplicate check runs before the move, because afterwards every moved number is in
        // the cache and the check would always succeed.
        boolean hasSkip = hasSkip(leftRoot, cache, rightFocusNode);
        // With includeSelf true the focus node comes first in the list, followed by its share
        // copies. rootGo runs against each of them in turn with the same cache map.
        List<TreeNode> shareNodes = getShareNodes(rightFocusNode, rightRoot, true);
        // 递归判断选中内容有没有合计面板成员，更新所有
        shareNodes.forEach(shareNode -> {
            this.rootGo(shareNode, leftRoot, cache, rightRoot);
            treeright.updateNode(shareNode);
            treeright.expand(shareNode.getId());
        });
        rightFocusNode.setExpend(true);

        // 重新缓存根节点
        cacheRightRoot(rightRoot);
        cacheRightIds(cache);
        cache.clear();
        // 聚焦当前节点
        treeright.focusNode(rightFocusNode);
        if (hasSkip) {
            this.getView().showTipNotification(getSlipMsg());
            return;
        }
    }

    protected void allback() {
        // Removes all new nodes from the whole right tree, then refreshes, re-caches and refocuses
        // the root so later moves start from the root.
        TreeView treeright = this.getView().getControl(treeRight);
        TreeNode rightRoot = this.getCacheRightRoot();

        Map<String, String> cache = this.getCacheRightIds();
        this.nodeAllBack(rightRoot, cache);
        rightRoot.setExpend(true);
        treeright.updateNode(rightRoot);
        treeright.expand(rightRoot.getId());
        // 重新缓存根节点
        cacheRightRoot(rightRoot);
        cacheRightIds(cache);
        // 聚焦右树根
        treeright.focusNode(rightRoot);
        treeright.treeNodeClick(null, rightRoot.getId());
    }

    public void nodeBack(TreeNode rightRoot, TreeNode rightFocusNode, Map<String, String> cache, boolean force) {
        // 是否是新增的节点 且保留子节点
        List<TreeNode> children = rightFocusNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        // 保存需要删除的子节点集合，最后去除
        List<TreeNode> needRemove = new ArrayList<>(children.size() / 2);
        children.forEach(child -> {
            // 是否是新节点删除 ， 非全部回退
            if (isNewNode(child) && (force || !isShareNode(child))) {
                needRemove.add(child);
                removeRightCache(cache, child);
            } else {
                nodeBack(rightRoot, child, cache, force);
            }
        });
        children.removeAll(needRemove);
        if (rightFocusNode.getChildren() != null && rightFocusNode.getChildren().size() == 0) {
            rightFocusNode.setChildren(null);
        }
    }

    private void nodeAllBack(TreeNode rightFocusNode, Map<String, String> cache) {
        // Same walk as nodeBack for the root's direct children, but every new child is removed,
        // shares included, and saved children are walked with force true.
        List<TreeNode> children = rightFocusNode.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        // 保存需要删除的子节点集合，最后去除
        List<TreeNode> needRemove = new ArrayList<>(children.size() / 2);
        children.forEach(child -> {
            // 是否是新节点删除
            if (isNewNode(child)) {
                needRemove.add(child);
                removeRightCache(cache, child);
            } else {
                nodeBack(rightFocusNode, child, cache, true);
            }
        });
        children.removeAll(needRemove);
        if (rightFocusNode.getChildren() != null && rightFocusNode.getChildren().size() == 0) {
            rightFocusNode.setChildren(null);
        }
    }

    private boolean hasSkip(TreeNode leftRoot, Map<String, String> cache, TreeNode rightFocusNode) {
        // Depth-first search that stops at the first node in the left subtree whose number is
        // already on the right.
        if (isNodeExists(cache, leftRoot, rightFocusNode)) {
            return true;
        } else {
            List<TreeNode> children = leftRoot.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    if (hasSkip(child, cache, rightFocusNode)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected void collapseAll() {
        // Marks every left node that has children as closed in a freshly deserialized copy of the
        // cache. The view is rebuilt from that copy, but the stored left cache itself is not
        // rewritten.
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        TreeView treeleft = this.getView().getControl(treeLeft);
        if (leftRoot.getChildren() != null) {
            collapseChild(leftRoot, treeleft);
        }
        // 删除非根节点，重新挂
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    protected void collapseChild(TreeNode leftRoot, TreeView treeleft) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(false);
                    collapseChild(t, treeleft);
                }
            }
        });
    }

    protected void spreadAll() {
        // Opens the root and every left node with children in the deserialized copy, then rebuilds
        // the view from it; the stored left cache stays unchanged.
        TreeNode leftRoot = this.getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        TreeView treeleft = this.getView().getControl(treeLeft);
        if (leftRoot.getChildren() != null) {
            leftRoot.setIsOpened(true);
            spreadChild(leftRoot, treeleft);
        }
        // 删除非根节点，重新挂
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    protected void spreadChild(TreeNode leftRoot, TreeView treeleft) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(true);
                    spreadChild(t, treeleft);

                }
            }
        });
    }

    protected TreeNode getLeftRoot() {
        // Hook for subclasses that returns the left root; with the base null, initLeftTree leaves
        // the left tree empty.
        return null;
    }

    protected TreeNode getRightRoot() {
        // Hook for subclasses that returns the right root whose numeric id is the parent id that
        // assember starts from.
        return null;
    }

    protected void expandleftNextLevel(TreeNode parentNode, boolean isAll) {

    }

    protected void expandRightNextLevel(TreeNode parentNode, boolean isAll, Map<String, String> cache) {
        // Loads every member matching getRightFilter from the member model in one query, ordered
        // by parent then dseq. It builds TreeNodes, records each number in the cache, and links
        // the nodes into a tree below parentNode.
        String membermodel = this.getPageCache().get("membermodel");
        String modelId = this.getPageCache().get("modelID");
        QFilter[] filtersAll = this.getRightFilter(modelId);
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), membermodel,
                this.getRightSelector(), filtersAll, "parent,dseq");

        Map<Long, List<TreeNode>> result = new HashMap<>();
        long parentId = -1l;
        if (dcs != null && dcs.size() > 0) {
            List<TreeNode> children = null;
            // The loop starts at the second row, so the first row in parent,dseq order is never
            // turned into a child node or cached.
            for (int i = 1; i < dcs.size(); i++) {
                DynamicObject task = dcs.get(i);
                // Rows for one parent are contiguous because of the ordering, so a change of
                // parent id starts a new list. Example: parents 10, 10, 11 give {10: [a, b], 11:
                // [c]}. parentId starts at -1, so the first row always opens a list.
                if (task.getLong("parent") != parentId) {
                    children = new ArrayList<>();
                    parentId = task.getLong("parent");
                    result.put(parentId, children);
                }
                TreeNode orgRight = new TreeNode();
                String number = task.getString("number");
                setNodeText(task, orgRight);
                // Share members get the "（S）" suffix and a blue colour, matching how cloneNode
                // labels share copies.
                if (task.getString("storageType") != null && StorageTypeEnum.isShare(task.getString("storageType"))) {
                    orgRight.setText(getShareText(orgRight.getText()));
                    orgRight.setColor("#0000FF");
                }
                orgRight.setId(task.getString("id"));
                orgRight.setData(task);
                if (children != null) {
                    children.add(orgRight);
                }
                cache.put(number, "0");
            }
        }

        // 每级节点数量上限
        int maxCount = BCMTreeUtils.getMaxCount(LongUtil.toLong(modelId));
        assember(parentNode, result, maxCount);
    }

    private void assember(TreeNode parentNode, Map<Long, List<TreeNode>> result, int maxCount) {
        // Depth-first linking from the parent's numeric id. Once a parent has maxCount children,
        // its remaining children and their subtrees are not attached, although their numbers were
        // already cached. Example: cap 2 with [a, b, c] attaches a and b only.
        Long rootid = Long.valueOf(parentNode.getId());
        List<TreeNode> realChildren = result.get(rootid);
        if (realChildren != null && realChildren.size() > 0) {
            for (TreeNode child : realChildren) {
                if (parentNode.getChildren() != null && maxCount > 0 && parentNode.getChildren().size() >= maxCount) {
                    break;
                }
                parentNode.addChild(child);
                child.setParentid(parentNode.getId());
                assember(child, result, maxCount);
            }
        }
    }

    protected QFilter[] getRightFilter(String modelId) {
        // Default filter limits the right tree to the current model; subclasses override this to
        // narrow it.
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter[] filtersLevel_1 = {fmodel};
        return filtersLevel_1;
    }

    protected void setNodeText(DynamicObject task, TreeNode orgRight) {
        // Display text is the number, a space, then the name; only the part before the first space
        // is read back as the number when left nodes are validated.
        orgRight.setText(task.getString("number") + " " + task.getString("name"));
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
    }

    protected void cacheLeftRoot(TreeNode rootleft) {
        this.getPageCache().put(leftTree, SerializationUtils.toJsonString(rootleft));
    }

    protected TreeNode getCacheLeftRoot() {
        if (StringUtils.isNotEmpty(this.getPageCache().get(leftTree))) {
            return SerializationUtils.fromJsonString(this.getPageCache().get(leftTree),
                    TreeNode.class);
        }
        return null;
    }

    protected void cacheRightRoot(TreeNode rootRight) {
        // Sets each child's parentid to its actual parent in breadth-first order before
        // serializing. Clones carry their source's parent id, so this keeps parent links true to
        // the cached structure.
        Queue<TreeNode> queue = SearchUtil.getQueue(rootRight);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    child.setParentid(node.getId());
                }
            }
        }
        this.getPageCache().put(rightTree, SerializationUtils.toJsonString(rootRight));
    }

    protected TreeNode getCacheRightRoot() {
        // Each call returns a new deserialized tree; changes are lost unless written back with
        // cacheRightRoot.
        return SerializationUtils.fromJsonString(this.getPageCache().get(rightTree),
                TreeNode.class);
    }

    protected void cacheRightIds(Map<String, String> rightNodeIds) {
        this.getPageCache().put(rightTreeNodeIds, SerializationUtils.toJsonString(rightNodeIds));
    }

    protected Map<String, String> getCacheRightIds() {
        // Values are always "0"; only the key set matters to isNodeExists.
        Map rightIds = SerializationUtils.fromJsonString(this.getPageCache().get(rightTreeNodeIds), Map.class);
        return rightIds;
    }

    public void assembleRightNode(TreeNode rightNode, TreeNode parent, int seq, int index) {
        // Saves one subtree of the right tree. The helper walks it and batches the new records;
        // this method flushes what is left over, runs the remaining afterSave hooks, and marks
        // saved parents that gained children as non-leaf in the database. cacheMap lives for this
        // call only, so a number seen twice in the subtree shares one member record.
        Map<String, String> cacheMap = new HashMap<>(10);
        List<DynamicObject> memList = new ArrayList<>(10);
        List<DynamicObject> treeList = new ArrayList<>(10);
        Set<Long> oldParentIds = new HashSet<>(10);
        List<DimInfo> infos = new ArrayList<>(10);
        long modelID = Long.parseLong(this.getPageCache().get("modelID"));
        long dimensionID = Long.parseLong(this.getPageCache().get("dimensionID"));
        String memTypeName = getModelType();
        MainEntityType memType = EntityMetadataCache.getDataEntityType(memTypeName);
        String treeTypeName = getTreeModelType();
        MainEntityType treeType = EntityMetadataCache.getDataEntityType(treeTypeName);
        assembleRightNodeHelper(rightNode, parent, seq, index, modelID, dimensionID, cacheMap, oldParentIds,
                memType, memList, treeType, treeList, infos);
        // 保存剩余数据
        if (!memList.isEmpty()) {
            saveMemDyns(memType, memList);
        }
        if (!treeList.isEmpty()) {
            this.saveTreeDyns(treeType, treeList);
        }
        if (!infos.isEmpty()) {
            afterSaveOlap(infos);
        }
        // 重置父节点为非叶子的情况
        resetParentIsleaf(oldParentIds);
    }

    private void afterSaveOlap(List<DimInfo> infos) {
        afterSaveBatch(infos);
    }

    private void assembleRightNodeHelper(TreeNode rightNode, TreeNode parent, int seq, int newIndex, long modelId,
            long dimensionId, Map<String, String> cacheMap, Set<Long> parentIds, MainEntityType memType,
            List<DynamicObject> memList, MainEntityType treeType, List<DynamicObject> treeList, List<DimInfo> infos) {
        // newIndex grows by one for each new node on the path from the call root and is handed
        // unchanged to siblings. Example: maxSeq 5, new A with new child B gives A 6 and B 7, and
        // B's sibling C also gets 7.
        List<TreeNode> childs = rightNode.getChildren();
        // A node with no parent is the walk's root (batchSaveDim passes the tree root this way)
        // and is never saved itself.
        if (isNewNode(rightNode) && parent != null) {
            newIndex++;
            assembleMemObj(rightNode, parent, seq, newIndex, modelId, dimensionId, cacheMap, memType, memList, treeType,
                    treeList, infos);
            // 批量保存
            if (memList.size() >= SIZE_BATCH) {
                saveMemDyns(memType, memList);
                memList.clear();
            }
            if (treeList.size() >= SIZE_BATCH) {
                this.saveTreeDyns(treeType, treeList);
                treeList.clear();
            }

            if (infos.size() >= SIZE_BATCH) {
                afterSaveOlap(infos);
                infos.clear();
            }
        }

        if (childs != null && !childs.isEmpty()) {
            // Children receive dseq 0, 1, 2 in list order. A saved node that has children is
            // recorded so resetParentIsleaf can clear its leaf flag in the database afterwards.
            int dseq = 0;
            if (!isNewNode(rightNode)) {
                setNodeProperty("isleaf", false, rightNode);
                // 把需要更新isleaf的数据加入集合
                parentIds.add(Long.valueOf(rightNode.getId()));
            }
            for (TreeNode child : childs) {
                assembleRightNodeHelper(child, rightNode, dseq, newIndex, modelId, dimensionId, cacheMap, parentIds,
                        memType, memList, treeType, treeList, infos);
                dseq++;
            }
        }
    }

    /***
     * 
     * @desc : 批量保存树
     * 
     */
    protected void batchSaveCommonDim() {
        long dimensionId = LongUtil.toLong(this.getPageCache().get("dimensionID"));
        // Runs the save through DimensionLockHelper.executeWithDimensionLock on this dimension,
        // with arguments 60 and milliseconds and a busy message naming the current user. The
        // callback holds a transaction, the post-commit work and the dialog close.
        DimensionLockHelper.executeWithDimensionLock(dimensionId, 60, TimeUnit.MILLISECONDS, String
                .format(ResManager.loadKDString("%s正在执行数据导入", "BcmBatchImportPlugin_5", "fi-bcm-formplugin", new Object[0]), RequestContext.get().getUserName()),
                () -> {
                    DynamicObject defaultcurrency = getDefaultCurrencyByF7();
                    TreeNode rightRoot = SerializationUtils
                            .fromJsonString(this.getPageCache().get("righttree"), TreeNode.class);
                    int maxSeq = 0;
                    // maxSeq is the starting index passed into assembleRightNode for afterSave;
                    // without a cached value it is 0.
                    if (!StringUtils.isEmpty(this.getPageCache().get("maxSeq"))) {
                        maxSeq = Integer.parseInt(this.getPageCache().get("maxSeq"));
                    }

                    try (TXHandle tx = TX.required()) {
                        try {
                            // Only when a default currency was picked and the "isNew" page-cache
                            // entry is set does the save ensure that currency and process members
                            // exist in the model, creating any that are missing.
                            if (defaultcurrency != null && this.getPageCache().get("isNew") != null) {
                                QFilter qfnumber = new QFilter("number", "=", defaultcurrency.getString("number"));
                                QFilter[] filters = new QFilter[]{qfnumber,
                                        new QFilter("model", "=", this.getModelId())};
                                DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number",
                                        filters);
                                DynamicObject processC = QueryServiceHelper.queryOne("bcm_processmembertree", "id,number",
                                        filters);

                                DynamicObject model = null;
                                if (currency == null) {
                                    model = BusinessDataServiceHelper.loadSingle("bcm_model", "number",
                                            new QFilter[]{new QFilter("id", "=", this.getModelId())});
                                    if (model == null) {
                                        throw new KDBizException(ResManager.loadKDString("体系不存在",
                                                "DimensionImportBasePlugin_12", "fi-bcm-formplugin", new Object[0]));
                                    }
                                    DimensionServiceHelper.createCurrencyMember(this.getModelId(), model.getString("number"),
                                            defaultcurrency.getString("number"), defaultcurrency.getString("name"),
                                            this.getClass().getName());
                                }
                                if (processC == null) {
                                    if (model == null) {
                                        model = BusinessDataServiceHelper.loadSingle("bcm_model", "number",
                                                new QFilter[]{new QFilter("id", "=", this.getModelId())});
                                    }
                                    if (model == null) {
                                        throw new KDBizException(ResManager.loadKDString("体系不存在",
                                                "DimensionImportBasePlugin_12", "fi-bcm-formplugin", new Object[0]));
                                    }
                                    DimensionServiceHelper.createProcessMember(this.getModelId(), defaultcurrency,
                                            model.getString("number"), this.getClass().getName());
                                }
                            }

                            if (rightRoot.getChildren() != null) {
                                List<TreeNode> childs = rightRoot.getChildren();
                                // Each top-level child gets the dseq that follows its previous
                                // sibling's. For the first child of an entity tree, the start is
                                // the count of level-2 non-exchange-rate, non-share entity
                                // members. Example: 4 such members make the first child 4 and,
                                // once getTreeDyn stores that on the node, the next one 5.
                                for (int i = 0; i < childs.size(); i++) {
                                    int lastSeq;
                                    // 如果第一个节点非新数据，从接口中取总数作为seq,防止出现seq重复的问题
                                    if (i > 0) {
                                        lastSeq = (int) getNodeProperty("dseq", childs.get(i - 1)) + 1;
                                    } else {
                                        if (this.getTreeModelType().equals("bcm_entitymembertree")) {
                                            DynamicObjectCollection dot = QueryServiceHelper.query("bcm_entitymembertree",
                                                    "id", new QFBuilder("model", "=", this.getModelId())
                                                            .add("level", "=", 2).add("isexchangerate", "=", false)
                                                            .add("storagetype", "!=", StorageTypeEnum.SHARE.index)
                                                            .toArray());
                                            lastSeq = dot.size();
                                        } else {
                                            lastSeq = 0;
                                        }
                                    }
                                    assembleRightNode(childs.get(i), rightRoot, lastSeq, maxSeq);
                                }
                            }
                            this.afterOperator();
                        } catch (KDBizException e) {
                            // A business exception only marks rollback and propagates. Any other
                            // failure also shows a generic error notification before rollback.
                            tx.markRollback();
                            throw e;
                        } catch (Throwable e) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("引入时出现异常。", "DimensionImportBasePlugin_13", "fi-bcm-formplugin", new Object[0]));
                            tx.markRollback();
                            throw e;
                        } finally {
                            // The parent view receives the tree entity name as return data whether
                            // or not the save succeeded.
                            this.getView().getParentView().setReturnData(this.getTreeModelType());
                        }
                    }

                    // This hook runs after the transaction block has closed.
                    this.afterTxResyncShareNode();
                    // EB体系同步引入的成员
                    if (rightRoot.getChildren() != null && !rightRoot.getChildren().isEmpty()) {
                        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype",
                                new QFilter[]{new QFilter("id", "=", LongUtil.toLong(this.getPageCache().get("modelID")))});
                        if (model != null && ApplicationTypeEnum.EB.getOIndex().equals(model.getString("reporttype"))) {
                            String memberModel = this.getTreeModelType();
                            // 保存后,把new=1的子节点传下去,
                            rightRoot.getChildren().removeIf(child -> !"1".equals(((Map<String, Object>) child.getData()).get("isNew")));
                            Map<String, Object> paramsMap = new HashMap<>();
                            paramsMap.put("model", this.getModelId());
                            paramsMap.put("dimension", this.getPageCache().get("dimensionID"));
                            paramsMap.put("memberModel", memberModel);
                            DispatchServiceHelper.invokeBizService("epm", "eb", "SyncMember", "syncImportMember",
                                    new Object[]{rightRoot.getChildren(), paramsMap});
                        }
                    }

                    this.getView().close();
                    return null;
                });

    }

    protected void batchSaveDim() {
        // Variant that passes the whole right tree with a null parent, so the root itself is
        // skipped and its children get dseq by position starting at 0. Unexpected failures show
        // the printed throwable.
        long dimensionId = LongUtil.toLong(this.getPageCache().get("dimensionID"));
        DimensionLockHelper.executeWithDimensionLock(dimensionId, 60, TimeUnit.MILLISECONDS,
                String.format(ResManager.loadKDString("%s正在执行数据导入", "BcmBatchImportPlugin_5", "fi-bcm-formplugin", new Object[0]),
                        RequestContext.get().getUserName()),
                () -> {
                    TreeNode rightRoot = SerializationUtils
                            .fromJsonString(this.getPageCache().get("righttree"), TreeNode.class);
                    int maxSeq = 0;
                    if (!StringUtils.isEmpty(this.getPageCache().get("maxSeq"))) {
                        maxSeq = Integer.parseInt(this.getPageCache().get("maxSeq"));
                    }

                    try (TXHandle tx = TX.required()) {
                        try {
                            this.assembleRightNode(rightRoot, null, 0, maxSeq);
                            this.afterOperator();
                        } catch (KDBizException e) {
                            tx.markRollback();
                            throw e;
                        } catch (Throwable e) {
                            tx.markRollback();
                            this.getView().showErrorNotification(ThrowableHelper.printError(e));
                            throw e;
                        } finally {
                            this.getView().getParentView().setReturnData(this.getTreeModelType());
                        }
                    }
                    this.getView().close();
                    return null;
                });
    }

    private void saveTreeDyns(MainEntityType treeType, List<DynamicObject> treeList) {
        // Before saving, rejects the whole batch when any number already exists for this model and
        // dimension. The message lists at most the first 10 such numbers, and the exception rolls
        // back the enclosing transaction.
        long modelId = Long.parseLong(this.getPageCache().get("modelID"));
        long dimensionId = LongUtil.toLong(this.getPageCache().get("dimensionID"));
        String entityName = treeType.getExtendName();
        Set<String> numbers = treeList.stream().map(m -> m.getString("number")).collect(Collectors.toSet());
        List<String> existsNumbers = DimensionServiceHelper.existsNumber(entityName, modelId, dimensionId, numbers);
        if (!existsNumbers.isEmpty()) {
            if (existsNumbers.size() > 10) {
                existsNumbers = existsNumbers.subList(0, 10);
            }
            throw new KDBizException(String.format(ResManager.loadKDString("成员“%s”已存在，不可重复引入。",
                    "DimensionImportBasePlugin_26", "fi-bcm-formplugin", new Object[0]), String.join(",", existsNumbers)));
        }
        // Hook that lets subclasses fill extra fields on the tree records after the duplicate
        // check and before the save.
        setCreditAndOrgCode(treeType, treeList, modelId);
        SaveServiceHelper.save(treeList.toArray(new DynamicObject[0]));
    }

    protected void setCreditAndOrgCode(MainEntityType treeType, List<DynamicObject> treeList, long modelId) {
    }

    private void saveMemDyns(MainEntityType memType, List<DynamicObject> memList) {
        // Writes the new member records, one system-import modify-log entry per member, and a
        // single summary operation-log entry for the batch.
        long modelId = Long.parseLong(this.getPageCache().get("modelID"));
        long dimId = Long.parseLong(this.getPageCache().get("dimensionID"));
        BusinessDataWriter.save(memType, memList.toArray());

        long userId = getUserId();
        List<DynamicObject> logs = new ArrayList<>(16);
        for (DynamicObject memDyn : memList) {
            String number = memDyn.getString("number");
            String name = memDyn.getString("name");
            int clientType = 1;
            String clientAddress = "192.168.0.1";
            DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId, dimId, null, number, name,
                    DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(), DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(),
                    null, null, userId, clientType, clientAddress);
            logs.add(modifyLog);
        }
        SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);

        List<String> opDescriotions = new ArrayList<>(16);
        for (DynamicObject mem : memList) {
            opDescriotions.add(mem.getString("number") + "  " + mem.getString("name"));
        }
        if (opDescriotions.size() > 0) {
            OperationLogUtil.writeOperationLog(getView(),
                    ResManager.loadKDString("系统引入", "DimensionImportBasePlugin_20", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("系统引入成功", "DimensionImportBasePlugin_21", "fi-bcm-formplugin", new Object[0]),
                    this.getModelId());
        }
    }

    private void assembleMemObj(TreeNode rightNode, TreeNode parent, int seq, int newIndex, long modelId,
            long dimensionId, Map<String, String> cacheMap, MainEntityType memType, List<DynamicObject> memList,
            MainEntityType treeType, List<DynamicObject> treeList, List<DimInfo> infos) {
        DynamicObject memDyn = getMemDyn(rightNode, modelId, dimensionId, cacheMap, memType, memList);
        long memId = memDyn.getLong("id");
        DynamicObject treeDyn = getTreeDyn(rightNode, parent, seq, modelId, dimensionId, memId, treeType, treeList);
        String storageType = treeDyn.getString("storageType");
        // 共享成员不执行保存后处理
        if (!StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
            infos.add(new DimInfo(treeDyn, memDyn, newIndex, (String) getNodeProperty("number", parent)));
        }
    }

    static class DimInfo {
        /**
         * Carries one saved tree record and member record, with the running new-node index and the
         * parent's number, to afterSave.
         */
        private DynamicObject treeDyn;
        private DynamicObject memDyn;
        private int index;
        private String parentNumber;

        public DimInfo(DynamicObject treeDyn, DynamicObject memDyn, int index, String parentNumber) {
            this.treeDyn = treeDyn;
            this.memDyn = memDyn;
            this.index = index;
            this.parentNumber = parentNumber;
        }

        public DynamicObject getTreeDyn() {
            return treeDyn;
        }

        public DynamicObject getMemDyn() {
            return memDyn;
        }

        public int getIndex() {
            return index;
        }

        public String getParentNumber() {
            return parentNumber;
        }
    }

    private DynamicObject getTreeDyn(TreeNode rightNode, TreeNode parent, int seq, long modelID, long dimensionID,
            long memId, MainEntityType treeType, List<DynamicObject> treeList) {
        String treeTypeName = treeType.getExtendName();
        String storageType = getNodePropertyOfSto(rightNode);

        DynamicObject treeDyn = (DynamicObject) treeType.createInstance();
        DimensionServiceHelper.initDimensionDyObject(treeDyn);
        TextProp tpNameProp = (TextProp) treeType.getProperty("Name");
        int iNameLen = tpNameProp.getMaxLenth();
        TextProp tpNumberProp = (TextProp) treeType.getProperty("number");
        int iNumberLen = tpNumberProp.getMaxLenth();
        TextProp tpSimplenameProp = (TextProp) treeType.getProperty("simplename");
        int iSimplenameProp = tpSimplenameProp.getMaxLenth();

        int share = ((Integer) getNodeProperty("share", rightNode)).intValue();
        String number = (String) getNodeProperty("number", rightNode);
        treeDyn.set("id", Long.valueOf(rightNode.getId()));
        treeDyn.set("number", number);
        // Name and simple name are cut to half the property's maximum length. Example: a limit of
        // 200 keeps at most 100 characters.
        treeDyn.set("name",
                StringUtils.substring((String) getNodeProperty("name", rightNode), 0, (iNameLen / 2)));
        treeDyn.set("simplename", StringUtils
                .substring((String) getNodeProperty("simplename", rightNode), 0, (iSimplenameProp / 2)));
        treeDyn.set("share", Integer.valueOf(share));
        treeDyn.set("copyfrom", getNodeProperty("copyfrom", rightNode));
        treeDyn.set("storageType", storageType);
        treeDyn.set("issysmember", 2);
        // Only user-defined and IC trees copy the dialog's source field onto the record.
        if (treeTypeName.equals("bcm_userdefinedmembertree") || treeTypeName.equals("bcm_icmembertree")) {
            treeDyn.set("source", this.getModel().getValue("source"));
        }
        treeDyn.set("status", "C");
        //CM管报
        if ((this.isCM() || this.isRPT()) && treeTypeName.equals("bcm_entitymembertree")) {
            treeDyn.set("cslscheme", this.getView().getFormShowParameter().getCustomParam("schemeid"));
            treeDyn.set("shownumber", StringUtils.substring(number, 0, iNumberLen));
        }

        @SuppressWarnings("unchecked")
        Map<String, String> data = (Map<String, String>) rightNode.getData();
        // Example: a parent longnumber of "Entity!A" and a node number of "A1" give "Entity!A!A1",
        // with level equal to the parent's level plus 1.
        String longNumber =
                getNodeProperty("longnumber", parent) + String.valueOf('!') + getNodeProperty("number", rightNode);
        treeDyn.set("longnumber", longNumber);
        int level = ((Integer) getNodeProperty("level", parent)).intValue() + 1;
        treeDyn.set("level", level);
        treeDyn.set("parent", getNodeProperty("id", parent));
        treeDyn.set("model", Long.valueOf(modelID));
        treeDyn.set("dimension", Long.valueOf(dimensionID));
        treeDyn.set("dseq", seq);
        // A node with children is saved as a non-leaf and, on the entity tree, as not an
        // independent org.
        if (rightNode.getChildren() != null && rightNode.getChildren().size() > 0) {
            treeDyn.set("isleaf", Boolean.valueOf(false));
            // 有下级的组织不是独立组织
            if ("bcm_entitymembertree".equals(treeTypeName)) {
                treeDyn.set("isindependentorg", Boolean.valueOf(false));
            }
        } else {
            treeDyn.set("isleaf", Boolean.valueOf(true));
        }
        assembleOtherInfo(treeDyn, data);
        treeDyn.set("member", Long.valueOf(memId));
        treeList.add(treeDyn);
        // Writing dseq, longnumber, id and level back into the node data is what lets its children
        // and the next top-level sibling derive their values.
        this.setNodeProperty("dseq", seq, rightNode);
        setNodeProperty("longnumber", longNumber, rightNode);
        this.setNodeProperty("id", Long.valueOf(rightNode.getId()), rightNode);
        this.setNodeProperty("level", level, rightNode);
        return treeDyn;
    }

    private DynamicObject getMemDyn(TreeNode rightNode, long modelID, long dimensionID, Map<String, String> cacheMap,
            MainEntityType memType, List<DynamicObject> memList) {
        String number = (String) getNodeProperty("number", rightNode);

        DynamicObject memDyn = (DynamicObject) memType.createInstance();
        TextProp tpBaseNameProp = (TextProp) memType.getProperty("Name");
        int iBaseNameLen = tpBaseNameProp.getMaxLenth();
        TextProp tpBaseNumberProp = (TextProp) memType.getProperty("number");
        int iBaseNumberLen = tpBaseNumberProp.getMaxLenth();
        memDyn.set("model", modelID);
        memDyn.set("dimension", dimensionID);
        memDyn.set("number",
                StringUtils.substring((String) getNodeProperty("number", rightNode), 0, (iBaseNumberLen)));
        memDyn.set("name",
                StringUtils.substring((String) getNodeProperty("name", rightNode), 0, (iBaseNameLen / 2)));

        String memId = cacheMap.get(number);
        if (memId != null) {
            memDyn.set("id", Long.valueOf(memId));
        } else {
            long id = GlobalIdUtil.genGlobalLongId();
            memDyn.set("id", Long.valueOf(id));
            DimensionServiceHelper.initDimensionDyObjectWithOrg(memDyn);
            memList.add(memDyn);
            cacheMap.put(number, String.valueOf(id));
        }
        return memDyn;
    }

    protected String getOrgCode(String number) {
        // Loads the number-to-credit-code map of all orgs once per thread cache scope and answers
        // later calls from it; an unknown number gives null.
        Map<String, String> map = ThreadCache.get("DimensionImportBasePlugin.getOrgCode", () -> {
            Map<String, String> numberToCode = new HashMap<>();
            try (DataSet ds = QueryServiceHelper.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org",
                    "number,uniformsocialcreditcode", null, null)) {
                for (Row d : ds) {
                    numberToCode.put(d.getString("number"), d.getString("uniformsocialcreditcode"));
                }
            }
            return numberToCode;
        });

        return map.get(number);
    }

    /**
     * Hook for subclasses to copy dimension-specific values from the node data onto the tree
     * record before it is queued.
     */
    protected void assembleOtherInfo(DynamicObject treeMem, Map<String, String> data) {


    }

    /**
     * 可由子类重写，实现批量保存后不公用的部分；
     */
    protected void afterSave(DynamicObject basemem, DynamicObject treeMem, int newIndex, String parentNumber)
            throws KDBizException {

    }

    protected void afterSaveBatch(List<DimInfo> imps) {
        // Calls afterSave for each entry in the order the nodes were visited.
        for (DimInfo info : imps) {
            afterSave(info.getMemDyn(), info.getTreeDyn(), info.getIndex(), info.getParentNumber());
        }
    }

    /**
     * Hook that runs inside the transaction after all subtrees are assembled and saved; a
     * KDBizException here rolls back the whole import.
     */
    protected void afterOperator() throws KDBizException {

    }

    /***
     * 
     * @desc : 事务提交后执行
     * 
     */
    protected void afterTxResyncShareNode() throws KDBizException {

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        this.getPageCache().put(rightCurrentNode, nodeId);
    }

    /**
     * Hook for subclasses that returns the member entity name used for metadata and member
     * records.
     */
    protected String getModelType() {
        return "";
    }

    /**
     * Hook for subclasses that returns the tree entity name, used for tree records, the leaf
     * reset, the return data and the entity-specific branches.
     */
    protected String getTreeModelType() {
        return "";
    }

    protected TreeNode cloneNode(TreeNode source, TreeNode rightFocusNode, boolean isAllgo) {
        // Copies a node with a new global id and a shallow copy of its data map. The copy becomes
        // a share copy (suffix, share storage type, copyfrom set to the source id) when the target
        // is a share node, and gets share flag 1 when the target's share is 1. Children are cloned
        // only if checked on the left tree or when isAllgo is set, and the checked set is re-read
        // at every level of the recursion.
        TreeView treeleft = this.getView().getControl(treeLeft);
        Set<String> selectIds = new HashSet(treeleft.getTreeState().getSelectedNodeId());
        TreeNode copy = new TreeNode();
        copy.setId(String.valueOf(GlobalIdUtil.genGlobalLongId()));
        copy.setParentid(source.getParentid());
        Object data = source.getData();
        Map<String, Object> sourceData = (Map<String, Object>) data;
        Map<String, Object> copyData = new HashMap<>(sourceData);
        copy.setData(copyData);
        if (isShareNode(rightFocusNode)) {
            copy.setText(getShareText(source.getText()));
            setNodeProperty("storageType", StorageTypeEnum.SHARE.index, copy);
            setNodeProperty("copyfrom", source.getId(), copy);
        } else {
            copy.setText(source.getText());
            setNodeProperty("storageType", StorageTypeEnum.STORAGE.index, copy);
        }
        if (isTotalShareNode(rightFocusNode)) {
            this.setNodeProperty("share", 1, copy);
        } else {
            this.setNodeProperty("share", 0, copy);
        }
        copy.setColor(color);
        if (source.getChildren() != null) {
            source.getChildren().forEach(new Consumer<TreeNode>() {
                @Override
                public void accept(TreeNode t) {
                    if (selectIds.contains(t.getId()) || isAllgo) {
                        copy.addChild(cloneNode(t, rightFocusNode, isAllgo));
                    }
                }
            });
        }
        return copy;
    }

    protected String getSlipMsg() {
        return ResManager.loadKDString("已跳过编码不合法或已存在的成员。", "DimensionImportBasePlugin_22", "fi-bcm-formplugin", new Object[0]);
    }

    protected String getBackSlipMsg() {
        return ResManager.loadKDString("已经跳过已保存的成员和共享成员。如需清除已保存的成员，请在成员列表中删除；如需清除连带共享组织，请在共享的原节点进行清除。",
                "DimensionImportBasePlugin_23", "fi-bcm-formplugin", new Object[0]);
    }

    protected <T> T getNodeProperty(String key, TreeNode rightNode) {
        // Reads a value from node data that must be a Map, retrying with the upper-cased key when
        // the exact key is missing. Example: "storageType" falls back to "STORAGETYPE". The
        // unchecked cast fails at the caller if the stored type differs.
        Object data = rightNode.getData();
        Map<String, Object> nodeData = (Map<String, Object>) data;
        Object obj = nodeData.get(key);
        return obj != null ? (T) obj : (T) nodeData.get(key.toUpperCase(Locale.ENGLISH));
    }

    protected void setNodeProperty(String key, Object value, TreeNode rightNode) {
        Object data = rightNode.getData();
        Map<String, Object> nodeData = (Map<String, Object>) data;
        nodeData.put(key, value);
    }

    public List<TreeNode> getShareNodes(TreeNode rightNode, TreeNode rightRoot, boolean includeSelf) {
        // Searches the whole right tree for share nodes with the same number and share flag 1,
        // optionally listing the node itself first.
        List<TreeNode> result = new ArrayList<>();
        if (includeSelf) {
            result.add(rightNode);
        }
        List<TreeNode> children = rightRoot.getChildren();
        getShareOfExpand(rightNode, result, children);
        return result;
    }

    private boolean isTotalShareNode(TreeNode rightNode) {
        // The share property must be present as an Integer; only the value 1 counts.
        int share = ((Integer) getNodeProperty("share", rightNode)).intValue();
        if (share == 1) {
            return true;
        }
        return false;
    }

    public boolean isShareNode(TreeNode rightFocusNode) {
        // A node counts as shared only when its storage type equals the share index; a missing
        // value means not shared.
        String storagetype = (String) getNodeProperty("storageType", rightFocusNode);
        if (storagetype != null && StorageTypeEnum.SHARE.index.equals(storagetype)) {
            return true;
        }
        return false;
    }

    protected boolean isNewNode(TreeNode rightFocusNode) {
        // Only nodes whose isNew value is the string "1" are new; saved members loaded from the
        // database lack the flag.
        String isNew = (String) getNodeProperty("isNew", rightFocusNode);
        if ("1".equals(isNew)) {
            return true;
        }
        return false;
    }

    private void getShareOfExpand(TreeNode rightNode, List<TreeNode> result, List<TreeNode> children) {
        // Depth-first search that does not descend below a matching node.
        if (children != null && children.size() > 0) {
            children.forEach(node -> {
                if (getNodeProperty("number", node).equals(getNodeProperty("number", rightNode))
                        && isShareNode(node)
                        && isTotalShareNode(node)) {
                    result.add(node);
                } else {
                    getShareOfExpand(rightNode, result, node.getChildren());
                }
            });

        }
    }

    private String getShareText(String text) {
        return text + "（S）";
    }

    protected String getRightSelector() {
        // Fields loaded for right-tree nodes; getTreeDyn, isDimensionNone and the share checks
        // read them from node data.
        return "id,name,number,member,parent,parent.number,dseq,level,longnumber,storageType,share,isleaf,copyfrom";
    }

    private void resetParentIsleaf(Set<Long> pid) {
        // Loads only the listed parents still flagged as leaves and saves them as non-leaves.
        QFilter idFilter = new QFilter("id", "in", pid);
        QFilter filter = new QFilter("isleaf", "=", true);
        DynamicObject[] dync = BusinessDataServiceHelper.load(this.getTreeModelType(), "isleaf",
                new QFilter[]{idFilter, filter});
        for (DynamicObject dyn : dync) {
            dyn.set("isleaf", Boolean.FALSE);
        }
        // 重置父节点不为叶子
        SaveServiceHelper.save(dync);
    }

    /**
     * 子类可重写以设置左树节点颜色
     * 
     * @param selectNode 选中
     */
    protected void setLeftTreeNoteColor(String key, String strColor, List<TreeNode> selectNode, boolean isAll) {
    }

    /*****
     * 
     * @desc : 左树节点及其下级节点，包含自身
     * 
     */
    public List<TreeNode> getChildren(TreeNode treeNode, List<TreeNode> treeNodes) {
        // Adds the node, then recurses into each child, and also appends each child's own children
        // after the recursive call, so the returned list can contain the same node more than once.
        // A null list is returned unchanged.
        if (treeNodes != null) {
            treeNodes.add(treeNode);
            if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
                for (TreeNode node : treeNode.getChildren()) {
                    getChildren(node, treeNodes);
                    if (node != null && node.getChildren() != null) {
                        treeNodes.addAll(node.getChildren());
                    }
                }
            }
        }
        return treeNodes;
    }

    /***
     * 
     * @param treeLeft
     * @param illegalSelectIds 不合法的和已经存在的
     * @return 可以移动的
     */
    protected List<String> getCanMoveNumbers(TreeView treeLeft, List<String> illegalSelectIds) {
        // Accepts a checked node when the part of its text before the first space starts with a
        // letter or digit, continues with letters, digits, '-', '_' or '.', is not a reserved
        // number and passes orgNumberCheck. Example: "1001 Cash" passes; "_A Misc" or "ALL Total"
        // is rejected.
        List<String> result = new ArrayList<>();
        String regEx = "[A-Za-z0-9][-A-Za-z0-9_.]*";
        Pattern pattern = Pattern.compile(regEx);
        List<Map<String, Object>> selectNodes = treeLeft.getTreeState().getSelectedNodes();
        for (Map<String, Object> node : selectNodes) {
            String number = ((String) node.get("text")).split(" ")[0];
            Matcher matcher = pattern.matcher(number);
            if (matcher.matches() && !isNotAllowNumber(number) && (orgNumberCheck(number))) {
                result.add((String) node.get("id"));
            } else {
                illegalSelectIds.add((String) node.get("id"));
            }
        }
        return result;
    }

    private boolean orgNumberCheck(String number) {
        // Entity-tree numbers may not contain an underscore, for example "A_1"; other trees allow
        // it.
        String treeTypeName = getTreeModelType();
        return !("bcm_entitymembertree".equals(treeTypeName) && number.contains("_"));
    }

    private String checkCMLeftMove2RightRoot(String entityNum, List<TreeNode> actNodes, TreeNode rightFocusNode) {
        // 引入到组织根节点时，只允许有一个根成员
        if (!this.isRPT() && entityNum.equals("bcm_entitymembertree")) {
            if (kd.bos.util.StringUtils.isEmpty(rightFocusNode.getParentid())) {
                if (rightFocusNode.getChildren() != null && !rightFocusNode.getChildren().isEmpty()) {// 不能断层（数据库表根不唯一）
                    return ResManager.loadKDString(
                            "引入的组织只能有一个根成员，且成员间有明确的上下级关系，不允许断层。",
                            "DimensionImportBasePlugin_24", "fi-bcm-formplugin", new Object[0]);
                } else {
                    if (actNodes.size() > 1) {// 不能断层（数据库表根不唯一）
                        return ResManager.loadKDString(
                                "引入的组织只能有一个根成员，且成员间有明确的上下级关系，不允许断层。",
                                "DimensionImportBasePlugin_24", "fi-bcm-formplugin", new Object[0]);
                    }
                }
            }
        }
        return "";
    }

    private boolean isBackList(List<String> selectIds) {
        // 判断是否明细组织,返回false不作任何参考,只有cm有该特性标记才判断是否法人
        if (BlackListUtils.hasFeatureInCm("CMOther")) {
            List<Long> ids = selectIds.stream().map(s -> LongUtil.toLong(s)).collect(Collectors.toList());
            try (DataSet ds = QueryServiceHelper.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org_structure",
                    "org.id,org.number,org.name,org.orgpattern,org.fcomment,org.enable,parent.id,isleaf",
                    new QFilter[]{new QFilter("org.id", "in", ids)}, "level")) {
                boolean pattern = false;
                for (Iterator<Row> it = ds.iterator(); it.hasNext();) {
                    Row rootRow = it.next();
                    String orgpattern = rootRow.getString("org.orgpattern");
                    if (!"1".equals(orgpattern)) {
                        pattern = true;
                        break;
                    }
                }
                return pattern;
            }
        }
        return false;
    }

    private List<String> getIds(TreeNode node, List<String> ids) {
        // Collects the node's id and all descendant ids in pre-order.
        ids.add(node.getId());
        if (node.getChildren() != null) {
            for (TreeNode nodes : node.getChildren()) {
                getIds(nodes, ids);
            }
        }
        return ids;
    }

    //树节点获取所有子节点及自身id
    public Set<Long> getGroupIds(String clickNodeId) {
        // Returns the clicked left node's id plus all its descendant ids, looked up with depth 10.
        // Without a cached left tree it returns just the clicked id, and when the node is not
        // found it returns an empty set.
        TreeNode treeNode = getCacheLeftRoot();
        if (Objects.isNull(treeNode)) {
            return Collections.singleton(LongUtil.toLong(clickNodeId));
        }
        Set<Long> groupIds = new HashSet<>(10);
        TreeNode curNode = treeNode.getTreeNode(clickNodeId, 10);
        if (Objects.nonNull(curNode)) {
            getAllChildren(curNode, groupIds);
        }
        return groupIds;
    }

    private void getAllChildren(TreeNode node, Set<Long> nodeIds) {
        nodeIds.add(LongUtil.toLong(node.getId()));
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            children.forEach(child -> getAllChildren(child, nodeIds));
        }
    }

    protected BaseDataSource getSourceByIndex() {
        // An empty source selection is set to "2" on the model. The index is looked up among the
        // built-in sources first, then among getExtendSource, and gives null if neither knows it.
        String index = (String) this.getModel().getValue("source");
        if (StringUtils.isEmpty(index)) {
            index = "2";
            this.getModel().setValue("source", "2");
        }
        BaseDataSource source = DimensionImportHelper.getSourceByIndex(index);
        if (source != null) {
            return source;
        } else {
            String finalIndex = index;
            return getExtendSource().stream().filter(f -> f.getIndex().equals(finalIndex)).findFirst().orElse(null);
        }

    }

    protected long getOrgUnit() {
        // The id of the org picked on the form, or 0 when none is picked.
        return this.getModel().getValue("org") != null ? ((DynamicObject) this.getModel().getValue("org")).getLong("id") : 0;
    }

    protected String getCacheSource() {
        // The base-data entity shown in the bill list, defaulting to customers and caching that
        // default.
        if (this.getPageCache().get(PRE_SOURCE) != null) {
            return this.getPageCache().get(PRE_SOURCE);
        }
        this.getPageCache().put(PRE_SOURCE, "bd_customer");
        return "bd_customer";
    }
    
    protected BillList getBillList() {
        return this.getView().getControl(BILL_LIST_STAP);
    }

    protected void setBillListFormId() {
        // Points the bill list at the cached source entity. It also limits rows to audited,
        // enabled records with a non-empty number, unless the current filter already constrains
        // status or enable.
        BillList billList = getBillList();
        billList.setBillFormId(this.getCacheSource());
        billList.getContext().getEntryEntityDtos().clear();
        billList.setEntityId(this.getCacheSource());
        billList.setEntryEntity(this.getCacheSource());
        FilterParameter fp = billList.getFilterParameter();
        QFilter qFilter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"))
                .and(new QFilter("number", "!=", ""));
        if (!fp.getQFilters().stream()
                .anyMatch(q -> "status".equals(q.getProperty()) || "enable".equals(q.getProperty()))) {
            fp.setFilter(qFilter);
        }

    }

    protected boolean checkCanCreateLeaf(String rightFocusId, String memberModel) {
        // A focus id not found in the member model is an unsaved node, so children are always
        // allowed there. For saved members, children are refused for share nodes, for a
        // dimension's generated None member, and for a leaf that already has OLAP data.
        TreeNode rightRoot = this.getCacheRightRoot();
        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, MAXLEVEL);

        // 成员库有的数据才能创建
        if (!QueryServiceHelper.exists(memberModel, rightFocusId)) {
            return true;
        } else {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(rightFocusId, memberModel,
                    "number,model.number,dimension.number,isleaf");
            if (isShareNode(rightFocusNode)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不可创建共享成员的下级成员。", "DimensionImportBasePlugin_3", "fi-bcm-formplugin", new Object[0]));
                return false;
            } else if (isDimensionNone(rightFocusNode)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该节点不允许新增下级。", "UserDefinedImportPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return false;
            } else if (dy.getBoolean("isleaf")) {
                if (OlapServiceHelper.hasOlapData(dy.getString("model.number"),
                        Lists.newArrayList(dy.getString("number")), dy.getString("dimension.number"))) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("不可创建已经存在数据的明细成员的下级成员。", "DimensionImportBasePlugin_2",
                                    "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
            }

            return true;

        }
    }

    protected boolean isNotAllowNumber(String number) {
        // Example: "none" and "Other" are reserved whatever their case, and any number containing
        // a space is rejected too.
        return DimensionImportBasePlugin.OLAP_NOT_ALLOW_NUMBER.stream().anyMatch(n -> n.equalsIgnoreCase(number))
                || number.contains(" ");
    }

    protected List<String> getIllegalNumbers(ListSelectedRowCollection selectedObj) {
        // Same format and reserved-number rules as getCanMoveNumbers, without the entity
        // underscore rule, applied to bill-list rows; it returns numbers, not ids.
        if (selectedObj == null || selectedObj.isEmpty()) {
            return Collections.emptyList();
        }
        String regEx = "[A-Za-z0-9][-A-Za-z0-9_.]*";
        Pattern pattern = Pattern.compile(regEx);
        List<String> result = new ArrayList<>(16);
        for (ListSelectedRow row : selectedObj) {
            String number = row.getNumber();
            Matcher matcher = pattern.matcher(number);
            if (!matcher.matches() || isNotAllowNumber(number)) {
                result.add(number);
            }
        }

        return result;
    }

    /**
     * 校验是否为维度类型创建的None成员
     */
    protected boolean isDimensionNone(TreeNode rightFocusNode) {
        // A node with no level in its data is never the None member. Example: level 2, parent
        // number "UD1" and number "ud1none" is treated as the None member.
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (HashMap<String, Object>) rightFocusNode.getData();
        if (data.get("level") == null) {
            return false;
        }

        int level = (int) data.get("level");
        String parentNumber = (String) data.get("parent.number");
        String number = (String) data.get("number");

        if (level == 2 && number.equalsIgnoreCase(parentNumber + "None")) {
            return true;
        }

        return false;
    }

    protected void goRight(String key) {
        // Moves bill-list rows (selected ones for btngo, the whole current page for btnallgo)
        // under the focused right node, after the same creation check used for tree moves.
        TreeView treeView = this.getView().getControl(treeRight);

        String rightFocusId = this.getPageCache().get(rightCurrentNode);
        TreeNode rightRoot = this.getCacheRightRoot();
        TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 10);

        if (StringUtils.isEmpty(rightFocusId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "UserDefinedImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        String memberModel = this.getPageCache().get("membermodel");

        boolean canCreate = checkCanCreateLeaf(rightFocusId, memberModel);
        if (canCreate == false) {
            return;
        }

        BillList billList = getBillList();
        ListSelectedRowCollection selectedObjs = null;

        if ("btngo".equals(key)) {
            selectedObjs = billList.getSelectedRows(); // 选中行
        } else if ("btnallgo".equals(key)) {
            selectedObjs = billList.getCurrentListAllRowCollection();
        }

        if (selectedObjs == null || selectedObjs.size() == 0) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择左边单据列表记录。", "UserDefinedImportPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String, String> cache = getCacheRightIds();
        int oriSize = selectedObjs.size();
        List<String> illegalNumbers = this.getIllegalNumbers(selectedObjs);
        // Rows are dropped when their number is already on the right, breaks the format rules, or
        // lacks a number or name. For IC trees, numbers already in the cached IC members are
        // dropped as well.
        Set<ListSelectedRow> filterRows =
                selectedObjs.stream()
                        .filter(x -> !cache.containsKey(x.getNumber()) && !illegalNumbers.contains(x.getNumber())
                                && StringUtils.isNotEmpty(x.getNumber()) && StringUtils.isNotEmpty(x.getName()))
                        .collect(Collectors.toSet());
        if ("bcm_icmembertree".equals(memberModel)) {
            Set<String> existNumbers = getICOEntityNumber();
            filterRows = filterRows.stream().filter(x -> !existNumbers.contains(x.getNumber()))
                    .collect(Collectors.toSet());
        }
        Set<String> numbers = new HashSet<>(filterRows.size());
        // One row per number is kept, because the source list can hold several rows with the same
        // number.
        Set<ListSelectedRow> filterRow = filterRows.stream().filter(s -> numbers.add(s.getNumber()))
                .collect(Collectors.toSet()); // 数据中会有重复的数值,去重编码相同的数据
        List<TreeNode> actNodes = new ArrayList<>(16);
        for (ListSelectedRow selectedRow : filterRow) {
            TreeNode treeNode = assemTreeNode(selectedRow, rightFocusNode);
            actNodes.add(treeNode);
        }
        wholeOne2(treeView, rightRoot, rightFocusNode, cache, actNodes, false);
        // A copy of needUpdates is passed to updateNodes, so later additions to the field do not
        // alter the list handed to the view.
        treeView.updateNodes(new ArrayList<>(needUpdates));
        treeView.expand(rightFocusNode.getId());
        // 重新缓存根节点
        cacheRightRoot(rightRoot);

        cacheRightIds(cache);
        treeView.focusNode(rightFocusNode);
        billList.clearSelection();
        // Any dropped row triggers the skip tip. Example: 5 selected and 3 kept shows it.
        if (oriSize > filterRow.size()) {
            this.getView().showTipNotification(getSlipMsg());
        }
    }

    protected TreeNode assemTreeNode(ListSelectedRow selectedRow, TreeNode parentNode) {
        // Builds a transient node keyed by the row's primary key with isNew "1" and string data;
        // wholeOne2 then clones it, giving the right-tree node a new global id and its storage and
        // share flags.
        TreeNode treeNode = new TreeNode();
        treeNode.setId(String.valueOf(selectedRow.getPrimaryKeyValue()));
        treeNode.setText(selectedRow.getNumber() + " " + selectedRow.getName());
        treeNode.setParentid(parentNode.getId());

        Map<String, String> data = new HashMap<>();
        data.put("isNew", "1");
        data.put("name", selectedRow.getName());
        data.put("number", selectedRow.getNumber());
        data.put("id", String.valueOf(selectedRow.getPrimaryKeyValue()));
        treeNode.setData(data);
        return treeNode;
    }

    protected Set<String> getICOEntityNumber() {
        // Numbers of all IC members of this model, read from the member cache, not the database.
        Map<Long, IDNumberTreeNode> membersOfDB = MemberReader.getAllNodeFromCache("bcm_icmembertree", this.getModelId());
        return membersOfDB.values().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
    }

    @SDKMark
    public Set<BaseDataSource> getExtendSource() {
        return new HashSet<>(16);
    }

    public void setComboList() {
        // Fills the source combo with the default sources except orgs and account views. It adds
        // the built-in extension sources whose entity number matches an existing combo value,
        // ignoring case, and then any getExtendSource entry whose index is not taken yet. The
        // TreeSet keeps BaseDataSource's own ordering.
        List<ComboItem> comboItems = new ArrayList<>(16);
        ComboEdit fieldEditor = this.getView().getControl("source");
        ComboProp prop = (ComboProp) fieldEditor.getProperty();
        List<ValueMapItem> valueMapItems = prop.getComboItems();
        Set<BaseDataSource> sourceSet = new TreeSet<>();
        sourceSet.addAll(DimensionImportHelper.getDefaultSource().stream()
                .filter(f -> !f.getEntityNum().equals("bos_org") && !f.getEntityNum().equals("bd_accountview"))
                .collect(Collectors.toSet()));
        if (!valueMapItems.isEmpty()) {
            valueMapItems.forEach(v -> {
                BaseDataSource extSource1 = DimensionImportHelper.getExtSource().stream()
                        .filter(e -> e.getEntityNum().equalsIgnoreCase(v.getValue())).findFirst().orElse(null);
                if (extSource1 != null) {
                    sourceSet.add(extSource1);
                }
            });
        }
        Set<BaseDataSource> extSource = getExtendSource();
        if (CollectionUtils.isNotEmpty(extSource)) {
            extSource.forEach(e -> {
                if (!sourceSet.stream().anyMatch(s -> s.getIndex().equals(e.getIndex()))) {
                    sourceSet.add(e);
                }
            });
        }
        sourceSet.forEach(s -> comboItems.add(new ComboItem(new LocaleString(s.getName()), s.getIndex())));
        fieldEditor.setComboItems(comboItems);
    }
    
    /**
     * Overridable lookup of the storage type that getTreeDyn writes onto the tree record.
     */
    protected String getNodePropertyOfSto(TreeNode rightNode) {
        return getNodeProperty("storageType", rightNode);
    }

}
