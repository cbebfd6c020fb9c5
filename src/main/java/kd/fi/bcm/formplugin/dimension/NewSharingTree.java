/*
 * Drives a form where a user picks existing dimension members in a left tree grid and places
 * shared copies of them under a member in a right tree, then saves those copies in one
 * transaction. Both trees load one level at a time. The right tree is mirrored in a serialized
 * TreeModel kept in the page cache, where pending shares are flagged for saving and remember the
 * id they copy from. Form parameters are copied to the page cache on creation and read back by the
 * handlers. Each search box keeps a match list and a cursor in the cache for stepping through
 * results.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.SearchHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

import org.apache.commons.lang3.StringUtils;

public class NewSharingTree extends AbstractFormPlugin implements TreeNodeQueryListener, RowClickEventListener, BCMBaseFunction {

    protected static final Log LOG = LogFactory.getLog(NewSharingTree.class);
    /**
     * Page cache key for the model id copied from the form parameter; handlers parse the cached
     * string back to a long.
     */
    private static String modelCacheKey = "defaultModel";
    /**
     * Page cache key under which cacheParam stores the dimension id.
     */
    private static String dimensionCacheKey = "select";
    /**
     * Page cache key for the member entity name that the queries, loads and saves in click use.
     */
    private static String memberCacheKey = "memberCache";
    /**
     * Key for a JSON set of row ids the left grid may show during a search; it grows as the search
     * cursor moves forward.
     */
    protected static String allshowrowid = "allshowrowid";
    /**
     * Key for a Base64-serialized set of parent ids of non-shared members, written by
     * searchLeftMember and read back by insertAndRefreshTreeEntry.
     */
    private static String storeParentCacheKey = "storeParent";
    /**
     * Key for a JSON map of member id to permission value; when it is absent, isAllHavePerm lets
     * every selection through.
     */
    private static final String permMapCacheId = "permMap";
    /**
     * Key for the JSON list of matched left member ids, in the order SearchHelper returned them.
     */
    private static final String LLIST = "lrowlist";
    /**
     * Key for the JSON list of matched right member ids, in match order.
     */
    private static final String RLIST = "rrowlist";
    /**
     * Key for the index into the left match list of the match currently shown.
     */
    protected static final String LFOCUS = "lfocus";
    /**
     * Key for the index into the right match list of the match currently shown.
     */
    private static final String RFOCUS = "rfocus";

    private static final String treeentryentity = "treeentryentity";
    /**
     * Key for the id of the right-tree node that new shares go under; set by node clicks, by the
     * tree reset and by node removal.
     */
    private static final String rightFocusNodeId = "rightFocusNodeId";
    private static final String cslschemetree = "cslschemetree";
    /**
     * Key for the scheme id the left grid was last built with, read back when a grid row is
     * expanded.
     */
    private static final String CACHEKEY_cslSchemeID = "cslschemeid";
    /**
     * Key for the serialized TreeModel that mirrors the right tree, pending share nodes included;
     * click does nothing when it is absent.
     */
    private static final String rightTree = "righttree";
    private static final String dimensionNumberCacheKey = "dimensionnumber";
    /**
     * Key for the scheme id the left tree is filtered by; both searches read it when building
     * their root and filters.
     */
    private static final String CSLTREENODECLICK = "csltreenodeclick";
    private static final String BIZEFFDATE = "bizeffdate";
    private static final String BIZMODIFIER = "bizmodifier";
    private static final String BIZMODIFYTIME = "bizmodifytime";
    /**
     * Numbers of the ten user-defined properties, appended to entity-member queries so each grid
     * row can show them joined by semicolons.
     */
    private static final String SELECTField_USERPROPERTY = "dpropertyid1.number, dpropertyid2.number, dpropertyid3.number, dpropertyid4.number, dpropertyid5.number, dpropertyid6.number, dpropertyid7.number, dpropertyid8.number, dpropertyid9.number, dpropertyid10.number";


    @Override
    public AbstractFormPlugin getPlugin() {
        // Exposes this form plugin through the BCMBaseFunction interface.
        return this;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar buttons and the four arrow buttons all go through click, which switches on the
        // control key.
        this.addClickListeners(new String[] { "bar_cancel", "bar_add", "btngo", "btnremove", "btnallremove", "vectorap","vectorap1","vectorap2","vectorap11"});
        Search sl = (Search) getControl("searchapleft");
        Search sr = (Search) getControl("searchapright");
        // Enter in a search box runs a lowercased, trimmed search. An empty text clears that
        // side's match list, so the arrow buttons then ask the user to search first.
        sl.addEnterListener((event) -> {
            if (StringUtils.isNotEmpty(event.getText())) {
                searchLeftMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            } else {
                this.getPageCache().put(LLIST, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
        sr.addEnterListener((event) -> {
            if (StringUtils.isNotEmpty(event.getText())) {
                searchRightMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            } else {
                this.getPageCache().put(RLIST, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
        treeEntry.addCellClickListener(this);
        TreeView rightTreeV = (TreeView) this.getView().getControl("treeright");
        rightTreeV.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                rightTreeNodeClick(evt);
            }
        });
        // Expanding a right-tree node loads its children from the database into both the view and
        // the cached TreeModel.
        rightTreeV.addTreeNodeQueryListener(new TreeNodeQueryListener() {
            @Override
            public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
                TreeView treeView = (TreeView) treeNodeEvent.getSource();
                String curNodeId = (String) treeNodeEvent.getNodeId();
                pullRightTreeNextLevel(treeView, curNodeId);
            }
        });

        // The scheme tree drives the left grid only for the Entity dimension in a CM application;
        // elsewhere no listener is added. dimNum is read straight from the form parameter, so the
        // form must be opened with dimensionnumber set.
        String dimNum = (String) this.getView().getFormShowParameter().getCustomParam("dimensionnumber");
        if(this.isCM() && dimNum.equals("Entity")) {
            TreeView schemeTree = (TreeView) getView().getControl(cslschemetree);
            schemeTree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    cslschemeTreeNodeClick(evt);
                }
            });
        }
    }


    /**
     * Records the clicked right-tree node as the target for new shares. When the form is opened
     * with the scheme named DefaultRateScheme and the model has a RateEntity member, any other
     * node is refused: focus snaps back to RateEntity and its id is recorded instead, so rate
     * shares can only go under it.
     */
    private void rightTreeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();

        //是RPT且有汇率组织
        if (getView().getFormShowParameter().getCustomParam("schemeName") != null &&
            "DefaultRateScheme".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("schemeName"))) {
            QFBuilder range = new QFBuilder("model", "=", this.getPageCache().get(NewSharingTree.modelCacheKey));
            range.and("number", "=", "RateEntity");
            DynamicObject single = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number", range.toArray());
            if (single != null && single.getLong("id") != Long.parseLong(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("汇率组织只能在RateEntity下新增共享。", "NewSharingTree_0", "fi-bcm-formplugin"));
                TreeView treeright = (TreeView) this.getControl("treeright");
                treeright.focusNode(new TreeNode("", single.getString("id"), ""));
                getPageCache().put(NewSharingTree.rightFocusNodeId, single.getString("id"));
            } else {
                getPageCache().put(NewSharingTree.rightFocusNodeId, nodeId);
            }
        } else {
            getPageCache().put(NewSharingTree.rightFocusNodeId, nodeId);
        }
    }

    /**
     * Rebuilds the left grid from its root for the clicked consolidation scheme and refreshes the
     * grid.
     */
    private void cslschemeTreeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        initLeftTree(nodeId);
        this.getView().updateView(treeentryentity);
    }

    /**
     * Initial load order matters: cacheParam runs first because the combo, both trees and the
     * later handlers read model, dimension and entity from the page cache. For the Entity
     * dimension in CM the left split panel holding the scheme tree is shown and the left grid
     * follows the chosen scheme; otherwise the panel is hidden and the grid is built without a
     * scheme. The right tree then starts from its root.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        cacheParam();
        safeCombox();
        SplitContainer container = this.getControl("splitcontainerap");
        String dimNum = (String) this.getView().getFormShowParameter().getCustomParam("dimensionnumber");
        if(this.isCM() && dimNum.equals("Entity")) {
            container.hidePanel(SplitDirection.left, false);
            String cslschemeId = (String) this.getView().getFormShowParameter().getCustomParam("cslscheme");
            String defaultScheme = initSchemeTree();
            getPageCache().put("defaultCsl", defaultScheme);
            // The scheme from the form parameter is kept apart because searchRightMember filters
            // the right tree by it, while the left grid follows the scheme tree.
            getPageCache().put("userSelectOfRightCsl", cslschemeId);
            initLeftTree(defaultScheme == null ? cslschemeId : defaultScheme);
        }else{
            container.hidePanel(SplitDirection.left, true);
            initLeftTree(null);
        }

        TreeView treeRight = (TreeView) this.getView().getControl("treeright");
        // A null node id makes pullRightTreeNextLevel rebuild the right tree and its cached model
        // from the root.
        pullRightTreeNextLevel(treeRight, null);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Handles every button. The shared preamble reads the cached ids and the right TreeModel and
     * stops when no model is cached. rightFocusNode is the target node in the cached model, and
     * focusNode is the same id looked up through MemberReader, used to tell whether the target is
     * a known member and whether it is a leaf.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        String dimensionId = this.getPageCache().get(NewSharingTree.dimensionCacheKey);
        String modelId = this.getPageCache().get(NewSharingTree.modelCacheKey);
        String entityName = this.getPageCache().get(NewSharingTree.memberCacheKey);
        String dimNum = this.getPageCache().get(NewSharingTree.dimensionNumberCacheKey);
        String schemeId =  (String) this.getView().getFormShowParameter().getCustomParam("cslscheme");
        TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), rightTree);
        if (treeModel == null) {
            return;
        }

        TreeView treeright = (TreeView) this.getControl("treeright");
        DimensionTreeNode root = (DimensionTreeNode) treeModel.getRoot();
        String rightFocusId = getPageCache().get(rightFocusNodeId);
        DimensionTreeNode rightFocusNode = (DimensionTreeNode) treeModel.searchByNodeId(rightFocusId);
        String modelNum = MemberReader.findModelNumberById(LongUtil.toLong(modelId));
        IDNumberTreeNode focusNode = MemberReader.findMemberById(modelNum, entityName, LongUtil.toLong(rightFocusId));
        DynamicObjectCollection leftNodeDys;
        switch (key) {
            // Saves every pending share. A breadth-first walk from the root visits each node of
            // the cached model once; each pending node becomes a clone of its source record placed
            // under its new parent. Entity shares whose parent is not stored as type 3 also yield
            // a derived OLAP member number.
            case "bar_add":
                Set<Long> parents = new HashSet<>(16);
                Set<String> derivenumlist = new HashSet<>(16);
                List<DynamicObject> listobj = new ArrayList<>(10);
                Queue<DimensionTreeNode> queue = new LinkedList();
                queue.add(root);

                Map<String, Integer> parentToChildrenSize = new HashMap<>(16);
                while (!queue.isEmpty()) {
                    DimensionTreeNode node = queue.poll();
                    // A node flagged as changed has its stored leaf flag cleared straight away
                    // through alterIsleaf, which saves on its own before the transaction below
                    // starts.
                    if (node.getIschanged()) {
                        alterIsleaf(node.getId(), entityName);
                        node.setIschanged(false);
                    }
                    if (node.isNeadsave()) {
                        node.setNeadsave(false);
                        DynamicObject sourceDy = BusinessDataServiceHelper.loadSingle(node.getCopyfrom(), entityName);
                        String parentId = node.getParent().getId();
                        DynamicObject shareParentDy = BusinessDataServiceHelper.loadSingle(parentId, entityName);
                        // The source name is run through LanguageUtil's translation lookup before
                        // the clone is made, so the copy carries the rebuilt name.
                        Map<Lang, String> trans = LanguageUtil.getTranslate(sourceDy.getString("name"), "", "fi-bcm-business");
                        sourceDy.set("name", LanguageUtil.getName(sourceDy.getString("name"), trans));
                        // Path and depth come from the new parent: a parent with longnumber A!B at
                        // level 3 plus source number C give longnumber A!B!C and level 4.
                        sourceDy.set("longnumber", shareParentDy.getString("longnumber") + '!' + sourceDy.getString("number"));
                        sourceDy.set("level", shareParentDy.getInt("level") + 1);

                        // Sequence numbers: the first pending child met under a parent takes the
                        // count of distinct child ids that parent has in the model, and each
                        // further pending sibling takes one more. With three saved and two pending
                        // children, the first pending one gets dseq 5 and the second 6.
                        Integer tempSeq = parentToChildrenSize.get(node.getParent().getId());
                        if (tempSeq == null) {
                            Set<String> noRepeatChildren = new HashSet<>(16);
                            for (ITreeNode<Object> objectITreeNode : node.getParent().getChildren()) {
                                noRepeatChildren.add(objectITreeNode.getId());
                            }
                            parentToChildrenSize.put(node.getParent().getId(), noRepeatChildren.size());
                        } else {
                            parentToChildrenSize.put(node.getParent().getId(), tempSeq + 1);
                        }
                        sourceDy.set("dseq", parentToChildrenSize.get(node.getParent().getId()));
                        // Storage type 3 is what every share written here is stored as; the left
                        // grid queries exclude it and checkStorageType refuses it as a target.
                        sourceDy.set("storagetype", 3);
                        sourceDy.set("issysmember", 4);
                        // Creator and modifier are both the current user, and both times use one
                        // server timestamp.
                        Date createTime = TimeServiceHelper.now();
                        sourceDy.set("modifytime", createTime);
                        sourceDy.set("createtime", createTime);
                        DynamicObject modifierDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
                        modifierDy.set("id", RequestContext.get().getUserId());
                        sourceDy.set("modifier", modifierDy);
                        sourceDy.set("creator", modifierDy);
                        sourceDy.set("share", node.getShare());

                        // Only the id is set on the parent reference; the parent id is also
                        // gathered for the model repair after saving.
                        DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(entityName);
                        parents.add(Long.parseLong(parentId));
                        parent.set("id", parentId);
                        sourceDy.set("parent", parent);
                        sourceDy.set("isleaf", node.getIsleaf());
                        // A deep clone gives a separate record, which then points back to the
                        // source through copyfrom and takes the id generated when the share was
                        // placed in the right tree, the same id the view shows.
                        DynamicObject newShareDy = (DynamicObject)OrmUtils.clone(sourceDy, sourceDy.getDataEntityType(), true, true);
                        DynamicObject copyfrom = new DynamicObject(newShareDy.getDynamicObjectType());
                        copyfrom.set("id", sourceDy.getLong("id"));
                        newShareDy.set("copyfrom", copyfrom);
                        newShareDy.set("id", node.getId());
                        if ("bcm_entitymembertree".equals(entityName)) {
                            // Shares made under the rate scheme are marked as exchange-rate
                            // members, which the left grid and left search filter out.
                            if (getView().getFormShowParameter().getCustomParam("schemeName") != null && "DefaultRateScheme".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("schemeName"))) {
                                newShareDy.set("isexchangerate", true);
                            }
                            DimensionTreeNode parentNode = (DimensionTreeNode)node.getParent();
                            // A derived OLAP member number is built only when the parent is not
                            // itself stored as type 3; these numbers are created in the cube
                            // inside the transaction.
                            if (!parentNode.getStoragetype().equals("3")) {
                                DynamicObject dynaparent = BusinessDataServiceHelper.loadSingle(parentNode.getId(), entityName);
                                String deriveNum = OlapPresetHelper.getDeriveNum(sourceDy, dynaparent.getString("number"));
                                derivenumlist.add(deriveNum);
                            }

                            // Entity shares are tied to the scheme passed as the cslscheme form
                            // parameter, not to the one clicked in the scheme tree.
                            DynamicObject cslscheme = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_cslscheme"));
                            cslscheme.set("id", schemeId);
                            newShareDy.set("cslscheme", cslscheme);
                        }
                        listobj.add(newShareDy);
                    }

                    node.getChildren().forEach((e) -> queue.add((DimensionTreeNode) e));
                }
                // derivenumlist only gains entries alongside listobj, so this is the case with no
                // pending share; nothing is written.
                if (derivenumlist.isEmpty() && listobj.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前没有未保存数据。", "NewSharingTree_10", "fi-bcm-formplugin"));
                    return;
                }
                if ("bcm_entitymembertree".equals(entityName)) {
                    // Entity shares get their business change records reset before saving; see
                    // setOrgVersionInfo.
                    setOrgVersionInfo(listobj);
                }
                // Everything in this block runs in a new transaction: parents' leaf flags, the
                // share records, custom property sync, the operation log, OLAP members and the
                // model repair. Any failure marks it for rollback and is rethrown as a business
                // exception, with a dedicated message when the cube rejects a child aggregation
                // operator under dynamic computing (only plus, minus or ignore are allowed).
                try (TXHandle th = TX.requiresNew()) {
                    try {
                        //批量修改父节点为非叶子节点，用于后期新增子节点
                        updateOriginParentIsLeafProperty(entityName,parentToChildrenSize.keySet());
                        // listobj is not empty here, so its first element supplies the entity type
                        // for the batch save.
                        BusinessDataWriter.save(listobj.get(0).getDataEntityType(), listobj.toArray());
                        // 分发属性同步
                        DimensionServiceHelper.syncCustomValuesOfMembers(Long.parseLong(modelId), Long.parseLong(dimensionId), entityName, listobj);
                        SaveDimMemberHelper.saveLog(listobj, DimMemberOperateTypeEnum.NEW_SHARE);
                        if (!derivenumlist.isEmpty()) {
                            OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimNum, derivenumlist.toArray(new String[0]));
                        }
                        DynamicComputingServiceHelper.repairModelByParents(modelNum, dimNum, false, parents);
                    } catch (Throwable throwable) {
                        th.markRollback();
                        if (StringUtils.contains(throwable.getMessage(), "AggFactorMetadataCommand300")) {
                            throw new KDBizException(ResManager.loadKDString("动态计算的下级成员的聚合算法只可为加（+）、减（-）或忽略（~）。", "NewSharingTree_11", "fi-bcm-formplugin"));
                        }
                        throw new KDBizException(throwable.getMessage());
                    }
                }

                // After the commit the share-node structure is resynced asynchronously and the
                // dimension's change time is updated, using scheme 0 for non-entity dimensions;
                // the form then closes.
                BatchProcessHelper.handleAsync(() -> ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, Long.parseLong(modelId), Long.parseLong(dimensionId)));
                Long cslscheme = 0L;
                if ("bcm_entitymembertree".equals(entityName)) {
                    cslscheme = Long.parseLong(schemeId);
                }
                DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelId), cslscheme, Long.parseLong(dimensionId), "changetime");
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "NewSharingTree_12", "fi-bcm-formplugin"));
                this.getView().close();
                return;
            // Places the selected left rows as pending shares under the right focus node. The
            // checks run in order and the first failure shows its tip and stops: a permitted
            // selection, a known target, a target that is neither a share nor inside a pending
            // branch, no controlling-organisation link, no cube data on a leaf target, storage
            // types, add-child rules and preset members.
            case "btngo":
                TreeView rightTreeV = (TreeView) this.getView().getControl("treeright");
                // Loads the target's children from the database into the tree first, so they
                // appear next to the new shares.
                rightTreeV.queryTreeNodeChildren(null, rightFocusId);
                List<DynamicObject> leftChoseNodes = this.getCurrentSelectIds();
                if (leftChoseNodes == null || leftChoseNodes.size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要共享的维度成员。", "NewSharingTree_1", "fi-bcm-formplugin"));
                    return;
                }

                // Any of these three means there is no usable saved target; the tip shown is the
                // one about root nodes.
                if (rightFocusId == null || rightFocusNode == null || focusNode == IDNumberTreeNode.NotFoundTreeNode) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法创建根节点的共享成员。", "NewSharingTree_2", "fi-bcm-formplugin"));
                    return;
                }

                // A target that is a share, or that sits under a node not yet saved, cannot
                // receive shares.
                if (StorageTypeEnum.SHARE.index.equals(rightFocusNode.getStoragetype()) || isNeedSave(rightFocusNode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("共享节点下级不允许新增共享。", "NewSharingTree_3", "fi-bcm-formplugin"));
                    return;
                }

                if (checkCtrlorg(rightFocusId)) {
                    return;
                }

                // Only a leaf target is checked for existing cube data.
                if (focusNode.isLeaf() && checkHasOlapData(dimNum, modelNum, rightFocusNode.getNumber())) {
                    return;
                }
                if (checkStorageType(rightFocusNode) || checkLeftStorageType(leftChoseNodes)) {
                    return;
                }
                if (!checkDefaultMember(rightFocusId, entityName, modelId, dimNum)) {
                    return;
                }
                if (this.checkPreset(dimNum, entityName, rightFocusNode)) {
                    return;
                }

                // Duplicates are checked twice: against the target's saved children read from the
                // database, and below against the children in the cached model, which also include
                // pending shares.
                DynamicObjectCollection child = listTreeLevelMembers(Long.parseLong(dimensionId), entityName, Long.parseLong(modelId), StringUtils.isEmpty(schemeId) ? null : Long.parseLong(schemeId), rightFocusId);
                Set<Long> selectLeftIds = new HashSet<>(16);
                // Every selected row must have the same pid as the first one; a single row from
                // another parent stops the whole batch.
                long sameParentId = leftChoseNodes.get(0).getLong("pid");
                for (DynamicObject leftChoseNode : leftChoseNodes) {
                    String leftNodeNum = leftChoseNode.getString("number");
                    if (sameParentId != (leftChoseNode.getLong("pid"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("批量共享仅支持同一父级下的成员进行操作。", "NewSharingTree_5", "fi-bcm-formplugin"));
                        return;
                    }

                    if (child.stream().map(x -> x.getString("number")).filter(x -> leftNodeNum.equals(x)).findAny().isPresent()) {
                        this.getView().showTipNotification(ResManager.loadKDString("在目标节点下已经存在相同编码的成员，不能共享。", "NewSharingTree_6", "fi-bcm-formplugin"));
                        return;
                    }

                    if (rightFocusNode.getChildren().stream().map(x -> ((DimensionTreeNode) x).getNumber()).filter(x -> leftNodeNum.equals(x)).findAny().isPresent()) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能重复共享。", "NewSharingTree_7", "fi-bcm-formplugin"));
                        return;
                    }

                    Long selectLeftId = leftChoseNode.getLong("id");
                    // check将此成员作为追溯的成员时是否存在相互共享或循环共享
                    Optional<String> conflictNumber = DimensionCircleCheckAlgorithm.check(Long.parseLong(modelId),
                            entityName,
                            selectLeftId,
                            Long.parseLong(rightFocusId));
                    // DimensionCircleCheckAlgorithm takes the source member and the target; any
                    // returned number means the share would create mutual or circular sharing.
                    if (conflictNumber.isPresent()) {
                        String message = ResManager.loadKDString("存在相互共享或循环共享,不可共享成为下级成员。", "NewSharingTree_8", "fi-bcm-formplugin");
                        getView().showTipNotification(message);
                        return;
                    }
                    selectLeftIds.add(selectLeftId);
                }
                // The chosen members are re-read from the database by id, ordered by dseq, so the
                // new nodes are built from full records rather than from grid values.
                leftNodeDys = ReportListUtil.getOrgCollectionForShare(entityName, null, new QFilter("id", "in", selectLeftIds).toArray(), "dseq");
                // Setting oper_key lets updateRightTreeModel store its generated-to-source id map
                // under temp_ids.
                this.getView().getPageCache().put("oper_key", key);
                // Passing true makes every new node take a fresh id, share storage and the pending
                // flag.
                updateRightTreeModel(rightFocusId, leftNodeDys, true, false);
                treeright.expand(rightFocusId);
                break;
            // Only nodes added in this session can be removed. deleteChild returns the new root
            // and collects the removed nodes, the model is cached again, and each removed node
            // leaves the view; a parent left with no children is redrawn without an expander.
            // Focus and the recorded target move to the removed node's parent.
            case "btnremove":
                if (rightFocusNode == null || !rightFocusNode.isNeadsave()) {
                    this.getView().showTipNotification(ResManager.loadKDString("不可删除非本次操作新增节点。", "NewSharingTree_9", "fi-bcm-formplugin"));
                    return;
                }
                String focusNodeParentId = rightFocusNode.getParent().getId();
                Set<DimensionTreeNode> nodes = new HashSet<>(16);
                root = DimensionTreeNode.deleteChild(rightFocusNode, root, nodes);
                cacheTree(root);
                for (DimensionTreeNode node : nodes) {
                    ITreeNode<Object> parent = (ITreeNode)node.getParent();
                    if (parent.getChildren().size() == 0) {
                        String parentId = parent.getParent() == null ? "0" : parent.getParent().getId();
                        TreeNode treeNode = new TreeNode(parentId, parent.getId(), parent.getName(), false);
                        treeright.updateNode(treeNode);
                    }
                    treeright.deleteNode(node.getId());
                }
                treeright.focusNode(new TreeNode("0", focusNodeParentId, ""));
                getPageCache().put(rightFocusNodeId, focusNodeParentId);
                break;
            // Rebuilding the right tree from its root also replaces the cached model, which
            // discards every pending share.
            case "btnallremove":
                TreeView treeRight = (TreeView) this.getView().getControl("treeright");
                pullRightTreeNextLevel(treeRight, null);
                break;

            // Previous and next over the left search matches. The cursor starts at 0 and moves one
            // step at a time, so every earlier match has already added its rows to allshowrowid;
            // going back reuses that set, while going forward adds the rows needed to reveal the
            // next match.
            case "vectorap":
            case "vectorap1":
                String rowcache = this.getPageCache().get(NewSharingTree.LLIST);
                if (rowcache == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "NewSharingTree_13", "fi-bcm-formplugin"));
                    return;
                }
                List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
                int rowCount = Integer.parseInt(this.getPageCache().get(NewSharingTree.LFOCUS));
                Set<String> beforeshowRow = SerializationUtils.fromJsonString(this.getPageCache().get(NewSharingTree.allshowrowid), Set.class);
                if ("vectorap".equals(key)) {
                    if (0 == rowCount) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "NewSharingTree_14", "fi-bcm-formplugin"));
                        return;
                    }
                    rowCount--;
                    this.getPageCache().put(NewSharingTree.LFOCUS, String.valueOf(rowCount));
                    Long focusID = rowList.get(rowCount);
                    insertAndRefreshTreeEntry(beforeshowRow, entityName, focusID, false);
                } else {
                    if (rowList.size() - 1 == rowCount) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "NewSharingTree_15", "fi-bcm-formplugin"));
                        return;
                    }
                    rowCount++;
                    this.getPageCache().put(NewSharingTree.LFOCUS, String.valueOf(rowCount));
                    Long focusID = rowList.get(rowCount);
                    beforeshowRow.addAll(this.getAllShowRowID(modelId, dimensionId, String.valueOf(focusID), entityName));
                    this.getPageCache().put(NewSharingTree.allshowrowid, SerializationUtils.toJsonString(beforeshowRow));
                    insertAndRefreshTreeEntry(beforeshowRow, entityName, focusID, false);
                }
                break;
            // Previous and next over the right search matches; choiseRightNode reveals the new
            // match, loading and expanding its ancestors as needed.
            case "vectorap2":
            case "vectorap11":
                String matchCache = this.getPageCache().get(NewSharingTree.RLIST);

                if (matchCache == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "NewSharingTree_13", "fi-bcm-formplugin"));

                    return;
                }

                List<Long> matchIds = SerializationUtils.fromJsonString(matchCache, List.class);
                int rRow = Integer.parseInt(this.getPageCache().get(RFOCUS));

                if ("vectorap2".equals(key)) {
                    if (0 == rRow) {

                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "NewSharingTree_14", "fi-bcm-formplugin"));

                        return;
                    }
                    rRow = rRow - 1;
                } else {
                    if (matchIds.size() - 1 == rRow) {

                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "NewSharingTree_15", "fi-bcm-formplugin"));

                        return;
                    }
                    rRow++;
                }
                this.getPageCache().put(RFOCUS, String.valueOf(rRow));
                Long focusId = matchIds.get(rRow);
                choiseRightNode(focusId);
                break;
            default:
                break;
        }
    }

    /**
     * For the audit-trail and change-type dimensions in DimEntityNumEnum, a target that is a
     * system member (issysmember 1) and a leaf cannot take shares. Returns true after the tip so
     * the caller stops; other dimensions always pass.
     */
    private boolean checkPreset(String dimensionNumber, String entityName, DimensionTreeNode rightFocusNode) {
        boolean bol = DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dimensionNumber) || DimEntityNumEnum.CHANGETYPE.getNumber().equals(dimensionNumber);
        if (bol) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "name,longnumber,issysmember,isleaf", new QFilter("id", "=", LongUtil.toLong(rightFocusNode.getId())).toArray());
            boolean isSysBol = dynamicObject.getInt("issysmember") == 1;
            boolean isLeaf = dynamicObject.getBoolean("isleaf");

            if (isSysBol && isLeaf) {
                getView().showTipNotification(ResManager.loadKDString("该成员不可新增下级或新增共享。", "NewSharingTree_17", "fi-bcm-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * 新增修改原节点isleaf=0,本来为0的不修改
     */
    protected void  updateOriginParentIsLeafProperty(String entityName, Set<String> keySet) {
        // Parent ids arrive as strings from the keys of the sequence map. Only parents still
        // flagged as leaves are loaded and changed, so parents that already have children are left
        // alone; with none to change no update is issued.
        Set<Long> ids = keySet.stream().map(Long::valueOf).collect(Collectors.toSet());
        QFilter idQf = new QFilter("id", "in", ids);
        idQf.and(new QFilter("isleaf","=",Boolean.TRUE));
        //是子级的不需要改，已经是0了
        DynamicObject[] needChangeDy = BusinessDataServiceHelper.load(entityName, "id, isleaf", new QFilter[]{idQf});
        if (needChangeDy != null && needChangeDy.length > 0) {
            for (DynamicObject dynamicObject : needChangeDy) {
                dynamicObject.set("isleaf", "0");
            }
            SaveServiceHelper.update(needChangeDy);
        }
    }

    /**
     * Returns true, after a tip, when the cube holds data for this member number in the dimension;
     * btngo calls it only for leaf targets.
     */
    private boolean checkHasOlapData(String dimNum, String modelNum, String number) {
        if (OlapServiceHelper.hasOlapData(modelNum, Lists.newArrayList(number), dimNum)) {
                this.getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增共享失败。", "NewSharingTree_18", "fi-bcm-formplugin"));
                return true;
            }
        return false;
    }

    /**
     *
     * @param newOrgList 保存的新组织list
     */
    private void setOrgVersionInfo(List<DynamicObject> newOrgList) {
        // Gives each new entity share one business change record. The change type starts as newly
        // added and becomes same-control newly added when the first two segments of the source
        // longnumber appear in the share's longnumber: for source Root!G1!X and share Root!G1!Y!X,
        // Root!G1 matches.
        Set<Long> copyfromIds = new HashSet<>(10);
        newOrgList.forEach(n -> copyfromIds.add(n.getLong("copyfrom.id")));

        Map<String, String> map = new HashMap<>(16);
        DynamicObjectCollection copyfromDocs = QueryServiceHelper.query("bcm_entitymembertree"
                , "id, longnumber", new QFilter[]{new QFilter("id","in",copyfromIds.toArray())});
        copyfromDocs.forEach(c -> map.put(c.getString("id"), c.getString("longnumber")));

        for (DynamicObject dyc : newOrgList) {
            String copyLongnumber = map.get(dyc.getString("copyfrom.id"));
            String changetype = OrgBizChangeTypeEnum.initNewlyAdded.getValue();
            if (copyLongnumber != null) {
                String[] split = copyLongnumber.split("!");
                if (dyc.getString("longnumber").contains(split[0].concat("!").concat(split[1]))) {
                    changetype = OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue();
                }
            }
            // When the cloned share carries change records, they are replaced by a single record
            // with seq 1 that copies the effective date, modifier and modify time of the last one;
            // with no records nothing is added.
            DynamicObjectCollection bizRecords = dyc.getDynamicObjectCollection("bizchangerds");
            //新增时创建第一条版本记录
            if (bizRecords != null && bizRecords.size() > 0) {
                DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                bizRecord.set("changetype", changetype);
                int lastOperateSize = bizRecords.size()-1;
                bizRecord.set(BIZEFFDATE,bizRecords.get(lastOperateSize).getDate(BIZEFFDATE));
                bizRecord.set(BIZMODIFIER,bizRecords.get(lastOperateSize).get(BIZMODIFIER));
                bizRecord.set(BIZMODIFYTIME,bizRecords.get(lastOperateSize).getDate(BIZMODIFYTIME));
                bizRecord.set("seq",Integer.valueOf(1));
                bizRecords.clear();
                bizRecords.add(bizRecord);
            }
        }
    }

    /**
     * Fills the read-only dimension combo with the passed dimension name first and then the
     * model's other dimensions by name, and selects the first so the combo shows the dimension
     * being shared.
     */
    private void safeCombox() {
        ComboEdit edit = (ComboEdit) this.getControl("selectdimension");
        List<ComboItem> items = new ArrayList<>(10);
        String selectName = (String) this.getView().getFormShowParameter().getCustomParam("dimensionname");
        items.add(new ComboItem(new LocaleString(selectName), selectName));
        DynamicObjectCollection dcs = QueryDimensionServiceHelper.getDimensionBaseInfos(this.getPageCache().get(NewSharingTree.modelCacheKey));
        for (DynamicObject dy : dcs) {
            DynamicObject entry = dy;
            String entryname = entry.get("name").toString();
            if (!selectName.equals(entryname)) {
                items.add(new ComboItem(new LocaleString(entryname), entryname));
            }
        }
        edit.setComboItems(items);
        if (items.size() > 0) {
            edit.selectedStore(items.get(0));
            this.getModel().getDataEntity().set("selectdimension", items.get(0).getValue());
        }
        this.getView().setEnable(false, new String[] { "selectdimension" });
    }

    /**
     * Searches the members behind the left grid for the scheme in CSLTREENODECLICK, leaving out
     * shares and, for entities, exchange-rate members. SearchHelper returns matches in a TreeMap
     * whose values become the ordered id list; the first match is shown with the siblings along
     * its ancestor path, and the cursor resets to 0.
     */
    protected void searchLeftMember(String text) {
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        String modelId = this.getPageCache().get(NewSharingTree.modelCacheKey);
        String dimId = this.getPageCache().get(NewSharingTree.dimensionCacheKey);
        String entityName = this.getPageCache().get(NewSharingTree.memberCacheKey);
        long schemeId = LongUtil.toLong(this.getPageCache().get(CSLTREENODECLICK));
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelId));
        filter.and(new QFilter("dimension", "=", LongUtil.toLong(dimId)));
        if ("bcm_entitymembertree".equals(entityName)) {
            filter.and(new QFilter("isexchangerate", "!=", "1"));
            if (this.isCM()) {
                filter.and("cslscheme", "=", schemeId);
            }
        }
        filter.and(new QFilter("storagetype", "!=", "3"));

        String selectMemberFields = this.getSelectMemberFields(entityName);
        // 这里需要将层级和序号升序，确保最终展示的效果和展开顺序保持一致
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectMemberFields, filter.toArray(), "level,dseq");
        // With no members at all the method returns without a tip and leaves the grid unchanged.
        if (members.size() == 0) {
            return;
        }
        // A root must exist for these filters, since get is called on the Optional directly.
        DynamicObject root = this.getRoot(entityName, LongUtil.toLong(modelId), LongUtil.toLong(dimId), schemeId).get();
        LOG.info(String.format("searchLeftMember text:%s,root number:%s,member number:%s,members size:%s", text, root.getString("number"), members.get(0).getString("number"), members.size()));

        TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, members, root.getLong("parent"));
        if (rowTreeMap.size() == 0) {
            LOG.info(String.format("searchLeftMember not found text:%s,root number:%s,members size:%s", text, root.getString("number"), members.size()));
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "NewSharingTree_16", "fi-bcm-formplugin"));
            // When nothing matches, the first grid row is selected.
            treeEntry.selectRows(0);
            return;
        }

        // Parents of non-shared members are cached for insertAndRefreshTreeEntry, which hands them
        // to SearchHelper when filling the grid.
        Set<Long> storeParent = new HashSet<>(16);
        members.forEach(m -> {
            if (!StorageTypeEnum.SHARE.getOIndex().equals(m.getString("storagetype"))) {
                storeParent.add(m.getLong("parent"));
            }
        });

        List<Long> rowList = new ArrayList<>(rowTreeMap.values());
        this.getPageCache().put(NewSharingTree.LLIST, SerializationUtils.toJsonString(rowList));
        long focusID = rowList.get(0);
        this.getPageCache().put(NewSharingTree.LFOCUS, "0");
        Set<String> allRowIds = this.getAllShowRowID(modelId, dimId, String.valueOf(focusID), entityName);
        this.getPageCache().put(NewSharingTree.allshowrowid, SerializationUtils.toJsonString(allRowIds));
        this.getPageCache().put(NewSharingTree.storeParentCacheKey, SerializationUtils.serializeToBase64(storeParent));
        insertAndRefreshTreeEntry(allRowIds, entityName, focusID, true);
    }

    /**
     * Collects the ids needed to show one member in context: the member itself plus every child of
     * each ancestor and of parent 0. The ancestor list always gains 0, so the loop always runs.
     * Entity queries use the same exchange-rate and scheme filters as the left grid.
     */
    protected Set<String> getAllShowRowID(String modelId, String dimension, String focusID, String entityName) {
        List<String> parentlist = SearchHelper.getOrgParentNodeList(modelId, dimension, focusID, entityName);
        parentlist.add("0");
        Set<String> allShowRowid = new HashSet<>(16);
        allShowRowid.add(String.valueOf(focusID));
        if (parentlist.size() > 0) {
            QFilter filter = new QFilter("dimension", "=", LongUtil.toLong(dimension));
            for (int i = parentlist.size() - 1; i >= 0; i--) {
                long parentId = LongUtil.toLong(parentlist.get(i));
                QFilter qFilter = new QFilter("parent", "=", parentId);
                if ("bcm_entitymembertree".equals(entityName)) {
                    qFilter.and(new QFilter("isexchangerate", "!=", "1"));
                    if (this.isCM()) {
                        qFilter.and("cslscheme", "=", LongUtil.toLong(getPageCache().get(CSLTREENODECLICK)));
                    }
                }
                DynamicObjectCollection theSameLevel = QueryServiceHelper.query(entityName, "id", new QFilter[]{filter, qFilter});
                if (theSameLevel != null && theSameLevel.size() > 0) {
                    for (DynamicObject dy : theSameLevel) {
                        allShowRowid.add(dy.getString("id"));
                    }
                }
            }
        }
        return allShowRowid;
    }

    /**
     * Replaces the grid content with the given rows, leaving out shares and ordering by level so
     * parents come before children. SearchHelper fills the rows and returns the focus row;
     * TreeEntryEntityUtil.focus gives the rows to expand so it is visible. col collapses row 0
     * first, which the first search does and the arrow buttons do not. If none of the ids load,
     * the grid stays as it was.
     */
    protected void insertAndRefreshTreeEntry(Set<String> allShowRowid, String entityname, long focusID, boolean col) {
        QFilter qf2 = new QFilter("model", "=", getModelId());
        qf2.and(new QFilter("id", "in", ConvertUtil.convertListToLong(allShowRowid).toArray()));
        qf2.and(new QFilter("storagetype", "!=", "3"));

        DynamicObjectCollection membercolls = QueryServiceHelper.query(entityname, this.getSelectMemberFields(entityname), qf2.toArray(), "level");
        if (membercolls.size() == 0) {
            return;
        }
        List<String> properties = getPropertiesAndLeaf(entityname);
        this.getModel().deleteEntryData(treeentryentity);
        String storeIds = this.getPageCache().get(NewSharingTree.storeParentCacheKey);
        // The parent set must already have been cached by searchLeftMember before this runs.
        Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(storeIds);
        int focusRow = SearchHelper.fillTreeEntryEntityUserSeq(this.getModel(), membercolls, properties, String.valueOf(focusID), membercolls.get(0).getLong("parent"), ids);

        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        this.getView().updateView(treeentryentity);
        int[] expandIds = TreeEntryEntityUtil.focus(this.getModel(), focusRow);
        if (col)
            treeEntry.collapse(0);
        treeEntry.expandOne(expandIds);
        treeEntry.selectRows(focusRow);
    }

    /**
     * Grid columns that SearchHelper fills: the four from getProperties plus isleaf.
     */
    private List<String> getPropertiesAndLeaf(String menberentityid) {
        List<String> list = this.getProperties(menberentityid);
        list.add("isleaf");
        return list;
    }

    /**
     * Searches the right tree's members: non-shares only, and for entities no exchange-rate
     * members and only the scheme chosen when the form opened. The root comes from getRoot using
     * the left tree's scheme, and its parent is where SearchHelper starts. With no match the root
     * is focused; otherwise the first match is revealed and the list and cursor are cached.
     */
    protected void searchRightMember(String text) {
        TreeView treeView = (TreeView) getControl("treeright");
        String entityName = this.getPageCache().get(NewSharingTree.memberCacheKey);
        Long modelId = Long.valueOf(this.getPageCache().get(NewSharingTree.modelCacheKey));
        Long dimId = Long.valueOf(this.getPageCache().get(NewSharingTree.dimensionCacheKey));
        long schemeId = LongUtil.toLong(this.getPageCache().get(CSLTREENODECLICK));

        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter dimFilter = new QFilter("dimension", "=", dimId);
        if ("bcm_entitymembertree".equals(entityName)) {
            dimFilter.and(new QFilter("isexchangerate", "!=", "1"));
            dimFilter.and("cslscheme", "=", ConvertUtil.convertStrToLong(this.getPageCache().get("userSelectOfRightCsl")));
        }
        QFilter storagetypeFilter = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        QFilter[] memberFilters = {modelFilter, dimFilter, storagetypeFilter};
        String selectMemberFields = this.getSelectMemberFields(entityName);
        // 这里需要将层级和序号升序，确保最终展示的效果和展开顺序保持一致
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectMemberFields, memberFilters, "level,dseq");

        DynamicObject root = this.getRoot(entityName, modelId, dimId, schemeId).get();
        LOG.info(String.format("searchReftMember text:%s,root number:%s,members size:%s", text, root.getString("number"), members.size()));

        if ("bcm_entitymembertree".equals(entityName)) {
            // 如果过滤出root不是2级节点，则要改成真正的2级节点
            if (root.getInt("level") != 2) {
                    // For entities, a root not at level 2 is replaced by the first level-2 member
                    // in the results, or kept if there is none.
                    root = members.stream()
                            .filter(m -> m.getInt("level") == 2)
                            .findFirst().orElse(root);
                LOG.info(String.format("searchReftMember after text:%s,root number:%s", text, root.getString("number")));
            }
        }

        TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, members, root.getLong("parent"));
        if (rowTreeMap.size() == 0) {
            // 查询不到数据时记录日志，便于排查原因
            LOG.info(String.format("searchLeftMember not found text:%s,root number:%s,members size:%s", text, root.getString("number"), members.size()));
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "NewSharingTree_16", "fi-bcm-formplugin"));

            treeView.focusNode(new TreeNode(null, root.getString("id"), ""));
            return;
        }
        List<Long> matchIds = new ArrayList<>(rowTreeMap.values());
        choiseRightNode(matchIds.get(0));
        this.getPageCache().put(NewSharingTree.RFOCUS, "0");
        this.getPageCache().put(NewSharingTree.RLIST, SerializationUtils.toJsonString(matchIds));
    }


    /**
     * Reveals a member in the lazily loaded right tree. It climbs parent links through
     * MemberReader until it reaches an id present in the cached model, recording the path, for at
     * most 101 steps. It then loads and expands from that ancestor down to the member's parent,
     * and focuses and clicks the member. For target T under unloaded P under loaded G the path is
     * [T, P, G], so G and then P are expanded.
     */
    protected void choiseRightNode(Long targetMemberId) {
        String entityName = this.getPageCache().get(NewSharingTree.memberCacheKey);
        long modelId = this.getModelId();
        TreeView rightTreeV = (TreeView) this.getControl("treeright");
        TreeModel<?> rightTreeModel = TreeModel.toTreeModel(getPageCache(), NewSharingTree.rightTree);
        List<Long> parentPath = new ArrayList<>(8);
        parentPath.add(targetMemberId);
        DimensionTreeNode treeNode = (DimensionTreeNode) rightTreeModel.searchByNodeId(targetMemberId.toString());
        // 防止死循环
        int curRecursive = 0;
        while (Objects.isNull(treeNode) && (curRecursive <= 100)) {
            Long curMemberId = parentPath.get(parentPath.size() - 1);
            Long parentId = MemberReader.findMemberById(modelId, entityName, curMemberId).getParent().getId();
            DynamicObject parentMember = QueryServiceHelper.queryOne(entityName, "id,parent", new QFilter("id", "=", parentId).toArray());
            treeNode = (DimensionTreeNode) rightTreeModel.searchByNodeId(parentMember.getString("id"));
            parentPath.add(parentId);
            curRecursive++;
        }
        // If no loaded ancestor was found within the step limit, a query error tip is shown and
        // nothing is focused.
        if (Objects.isNull(treeNode)) {
            this.getView().showTipNotification(ResManager.loadKDString("查询异常", "NewSharingTree_19", "fi-bcm-formplugin"));
            return;
        }
        if (parentPath.size() > 1) {
            for (int i = parentPath.size() - 1; i > 0; i--) {
                String expandNodeId = String.valueOf(parentPath.get(i));
                rightTreeV.queryTreeNodeChildren(null, expandNodeId);
                rightTreeV.expand(expandNodeId);
            }
        }
        rightTreeV.focusNode(new TreeNode(null, targetMemberId.toString(), ""));
        rightTreeV.treeNodeClick(null, targetMemberId.toString());
    }

    /**
     * 初始化合并方案树形表数据
     * @return 当前默认方案Id
     */
    private String initSchemeTree() {
        // Fills the scheme tree, then picks a scheme to focus: the model's default-numbered
        // scheme, or else the first scheme found with no model filter. For the Entity dimension in
        // CM, the only case in which afterCreateNewData calls this, its id is overwritten with the
        // cslscheme parameter. The chosen node is focused and clicked, and its id is returned.
        long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        TreeView treeView = (TreeView)getControl(cslschemetree);
        CslSchemeServiceHelper.addTreeNode2TreeView(modelId, true, treeView, true);
        QFilter filter = new QFilter("number", "=", CslSchemeEnum.Default.getNumber());
        filter.and("model", "=", modelId);
        DynamicObject defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id,parent", new QFilter[] {filter});
        if (defaultScheme == null) {
            defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id,parent", new QFilter[] {new QFilter("1", "=", 1)});
        }

        String dimenNum = (String) this.getView().getFormShowParameter().getCustomParam("dimensionnumber");
        String cslschemeId = (String) this.getView().getFormShowParameter().getCustomParam("cslscheme");

        if(this.isCM() && dimenNum.equals("Entity")) {
            defaultScheme.set("id", cslschemeId);
        }

        TreeNode node1 = new TreeNode(defaultScheme.getString("parent"), defaultScheme.getString("id"), "");
        treeView.focusNode(node1);
        treeView.treeNodeClick(node1.getParentid(), node1.getId());

        return defaultScheme.getString("id");
    }

    /**
     * Serializes the model into the page cache under rightTree; handlers read the model back from
     * there, so changes not written here are not seen by later events.
     */
    private void cacheTree(DimensionTreeNode root) {
        TreeModel<DimensionTreeNode> treemodel = new TreeModel(root);
        treemodel.ache2page(this.getPageCache(), NewSharingTree.rightTree);
    }

    /**
     * Asks DimemberBaseAction whether a child may be added under the target, passing the
     * baritemaddsub action and the target's system-member flag; a non-empty message refuses. The
     * AuditTrail dimension in a CM application is exempt, and a target id with no record skips the
     * check.
     */
    private boolean checkDefaultMember(String selectMemberId, String entityname, String modelid, String dimensionnumber) {
        QFilter qnumber = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
        QFilter[] qnumbers = {qnumber};
        DynamicObjectCollection dnumber = QueryServiceHelper.query(entityname, "number,issysmember", qnumbers);
        String message = "";
        if (dnumber != null && dnumber.size() != 0) {
            String fnumber = dnumber.get(0).getString("number");
            DimemberBaseAction daction = new DimemberBaseAction("", "", entityname, "", modelid);
            message = daction.checkAddEnable(fnumber, modelid, dimensionnumber, entityname, "baritemaddsub", dnumber.get(0).getString("issysmember"), false);
        }
        if ("AuditTrail".equals(dimensionnumber) && ApplicationTypeEnum.CM == ModelUtil.queryApp(getView()))
            message = "";
        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
            return false;
        }
        return true;
    }

    /**
     * Refuses the target when any entity member names it as its controlling organisation, showing
     * that organisation's number and name; returns true so the caller stops.
     */
    private boolean checkCtrlorg(String parentselectid) {
        QFilter filter = new QFilter("ctrlorg", "=", LongUtil.toLong(parentselectid));
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg.name, ctrlorg.number", new QFilter[] { filter });

        if (org != null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s %2$s”已被其他组织成员设置为控股组织，不可新增该组织成员的下级。", "NewSharingTree_20", "fi-bcm-formplugin"), org.getString("ctrlorg.number"), org.getString("ctrlorg.name")));
            return true;
        }
        return false;
    }

    /**
     * Refuses a target stored as type 3, which the tip calls a shared member, or as type 4, which
     * the tip calls not shareable.
     */
    private boolean checkStorageType(DimensionTreeNode rightNode) {
        String rightType = rightNode.getStoragetype();
        if (rightType.equals("3")) {
            this.getView().showTipNotification(ResManager.loadKDString("不可创建共享成员的下级成员。", "NewSharingTree_21", "fi-bcm-formplugin"));
            return true;
        }
        if (rightType.equals("4")) {
            this.getView().showTipNotification(ResManager.loadKDString("存储类型为不共享，不可新增共享成员。", "NewSharingTree_22", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * A single selected left row with storage type 4 stops the whole batch.
     */
    private boolean checkLeftStorageType(List<DynamicObject> leftNodes) {
        for (DynamicObject leftNode : leftNodes) {
            if ("4".equals(leftNode.getString("storagetype"))) {
                this.getView().showTipNotification(ResManager.loadKDString("存储类型“不共享”的成员不能被共享。", "NewSharingTree_27", "fi-bcm-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the grid's selected row indexes to entry rows. Returns null both when nothing is
     * selected and when a row lacks permission, so btngo then also shows its empty-selection tip
     * after the permission tip.
     */
    private List<DynamicObject> getCurrentSelectIds() {
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        int[] selectIndexs = treeEntry.getSelectRows();
        if (selectIndexs == null || selectIndexs.length == 0) {
            return null;
        }
        DynamicObjectCollection dyc = getModel().getEntryEntity(this.treeentryentity);
        List<DynamicObject> selectDys = new ArrayList<>(10);
        for(int index : selectIndexs) {
            selectDys.add(dyc.get(index));
        }
        if (!isAllHavePerm(selectDys)) {
            return null;
        }
        return selectDys;
    }

    /**
     * Checks each selected memberid against the cached permission map; one NOPERM value refuses
     * the whole selection. An empty list is refused, while a missing map or the rootuser flag
     * allows everything.
     */
    private boolean isAllHavePerm(List<DynamicObject> selectRowEntries) {
        if (selectRowEntries.size() < 1) {
            return false;
        }
        List<Object> memIds = new ArrayList<>(16);
        for (DynamicObject selectRowEntry : selectRowEntries) {
            memIds.add(selectRowEntry.get("memberid"));
        }
        String permMapCache = this.getPageCache().get(NewSharingTree.permMapCacheId);
        if (permMapCache == null || Boolean.parseBoolean(this.getPageCache().get("rootuser"))) {
            return true;
        }
        Map<Object, Integer> permMap = SerializationUtils.fromJsonString(permMapCache, Map.class);
        for (Object memId : memIds) {
            if (PermEnum.NOPERM.getValue() == permMap.get(memId)) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "NewSharingTree_24", "fi-bcm-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the form parameters into the page cache; the entity name stored here is the
     * memberentity parameter, whereas initLeftTree takes it from the dimension's membermodel.
     */
    private void cacheParam() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        String entityName = (String) this.getView().getFormShowParameter().getCustomParam("memberentity");
        String dimNum = (String) this.getView().getFormShowParameter().getCustomParam("dimensionnumber");
        this.getPageCache().put(NewSharingTree.dimensionNumberCacheKey, dimNum);
        this.getPageCache().put(NewSharingTree.modelCacheKey, modelId);
        this.getPageCache().put(NewSharingTree.dimensionCacheKey, dimensionId);
        this.getPageCache().put(NewSharingTree.memberCacheKey, entityName);
    }

    /**
     * Rebuilds the left grid for a scheme id, where null or empty means no scheme filter: the root
     * row comes from getRoot with pid 0, its direct children are inserted below it, and row 0 is
     * expanded. Deeper rows load on expansion through queryTreeNodeChildren, which reads the
     * scheme id cached here. With no root the grid is only cleared.
     */
    public void initLeftTree(String schemeId) {
        this.getPageCache().put(CSLTREENODECLICK, schemeId);
        Long dimensionId = Long.valueOf(this.getPageCache().get(NewSharingTree.dimensionCacheKey));
        Long modelId = Long.valueOf(this.getPageCache().get(NewSharingTree.modelCacheKey));
        Long cslSchemeId = StringUtils.isEmpty(schemeId) ? null : Long.valueOf(schemeId);
        DynamicObject dimension = MemberReader.getDimensionDynById(dimensionId);
        String entityName = dimension.getString("membermodel");
        this.getModel().deleteEntryData(treeentryentity);
        Optional<DynamicObject> root = getRoot(entityName, modelId, dimensionId, cslSchemeId);
        if (root.isPresent()) {
            IDataModel model = this.getModel();
            model.deleteEntryData(treeentryentity);
            model.getDataEntity(true);
            model.beginInit();
            model.batchCreateNewEntryRow(treeentryentity, 1);
            model.endInit();
            DynamicObject rootNodeV = model.getEntryRowEntity(treeentryentity, 0);
            rootNodeV.set("number", root.get().getString("number"));
            rootNodeV.set("name", root.get().getString("name"));
            rootNodeV.set("storagetype", root.get().getString("storagetype"));
            rootNodeV.set("id", root.get().getLong("id"));
            rootNodeV.set("pid", 0);
            rootNodeV.set("isgroupnode", !root.get().getBoolean("isleaf"));
            // 维度属性赋值
            if ("bcm_entitymembertree".equals(entityName)) {
                // Property numbers each get a trailing semicolon: with properties P1 and P3 set
                // the cell holds P1;P3;.
                StringBuilder sb = new StringBuilder();
                for (int j = 1; j <= 10; j++) {
                    String dp = root.get().getString("dpropertyid" + j + ".number");
                    if (StringUtils.isNotEmpty(dp)) {
                        sb.append(dp).append(";");
                    }
                }
                rootNodeV.set("userproperty", sb.toString());
            }
            updateLeftViewNextLevel(cslSchemeId, 0);
            this.getPageCache().put(NewSharingTree.CACHEKEY_cslSchemeID, schemeId);
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
            treeEntry.expandOne(0);
            this.getView().updateView(treeentryentity);
        }
    }

    /**
     * Loads the children of the row at appendEntryIndex, inserts them beneath it and collapses the
     * new rows that have local children, so their own children load only when expanded.
     */
    private void updateLeftViewNextLevel(Long cslSchemeId, int appendEntryIndex) {
        Long dimensionId = Long.valueOf(this.getPageCache().get(NewSharingTree.dimensionCacheKey));
        Long modelId = Long.valueOf(this.getPageCache().get(NewSharingTree.modelCacheKey));
        DynamicObject dimension = MemberReader.getDimensionDynById(dimensionId);
        String entityName = dimension.getString("membermodel");
        long parentId = getModel().getEntryRowEntity(treeentryentity, appendEntryIndex).getLong("id");
        DynamicObjectCollection child = listLeftTreeLevelMembers(modelId, dimensionId, cslSchemeId, entityName, parentId);
        List<Integer> groupIndexes = updateLeftTreeView(child, parentId, appendEntryIndex, entityName);
        if (!groupIndexes.isEmpty()) {
            int[] index = new int[groupIndexes.size()];
            for (int j = 0; j < groupIndexes.size(); j++) {
                index[j] = groupIndexes.get(j);
            }
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
            treeEntry.collapse(index);
        }
    }

    /**
     * Writes one grid row per child, capped at the model's maximum node count when that count is
     * positive: 350 children with a limit of 200 give 200 rows. A row counts as a group only if
     * the member cache shows at least one non-shared child, so a member with only shares gets no
     * expander. Returns the indexes of the new group rows for collapsing.
     */
    private List<Integer> updateLeftTreeView(DynamicObjectCollection childMembers, long parentId, int appendEntryIndex, String entityName) {
        IDataModel model = this.getModel();
        // With no children the parent row loses its expander and nothing is inserted.
        if (childMembers.isEmpty()) {
            // 没有下级时父节点不再是分组节点
            DynamicObject parentNodeV = model.getEntryRowEntity(treeentryentity, appendEntryIndex);
            parentNodeV.set("isgroupnode", false);
            return Collections.emptyList();
        }

        int realSize = childMembers.size();
        int maxCount = BCMTreeUtils.getMaxCount(getModelId());
        if ((maxCount > 0) && (childMembers.size() > maxCount)) {
            realSize = maxCount;
        }

        model.beginInit();
        int[] newEntries = model.batchInsertEntryRow(treeentryentity, appendEntryIndex, realSize);
        model.endInit();
        List<Integer> groupLineIndexes = new ArrayList<>(8);
        for (int i = 0; i < realSize; i++) {
            int entryIndex = newEntries[i];
            DynamicObject rootNodeV = model.getEntryRowEntity(treeentryentity, entryIndex);
            DynamicObject member = childMembers.get(i);
            rootNodeV.set("number", member.getString("number"));
            rootNodeV.set("name", member.getString("name"));
            rootNodeV.set("storagetype", member.getString("storagetype"));
            rootNodeV.set("id", member.getLong("id"));
            rootNodeV.set("pid", String.valueOf(parentId));
            // 维度属性赋值
            if ("bcm_entitymembertree".equals(entityName)) {
                StringBuilder sb = new StringBuilder();
                for (int j = 1; j <= 10; j++) {
                    String dp = member.getString("dpropertyid" + j + ".number");
                    if (StringUtils.isNotEmpty(dp)) {
                        sb.append(dp).append(";");
                    }
                }
                rootNodeV.set("userproperty", sb.toString());
            }
            // 通过是否有本地节点判断是否是分组节点
            boolean isGroup = false;
            IDNumberTreeNode memberById = MemberReader.findMemberById(getModelId(), entityName, member.getLong("id"));
            for (IDNumberTreeNode groupLineIndex : memberById.getChildren()) {
                if (!groupLineIndex.isShare()) {
                    isGroup = true;
                    break;
                }
            }
            rootNodeV.set("isgroupnode", isGroup);
            if (isGroup) {
                groupLineIndexes.add(entryIndex);
            }
        }
        return groupLineIndexes;
    }

    /**
     * Direct children of parentId for the left grid, leaving out shares and, for entities,
     * exchange-rate members, filtered by scheme in CM; a null parentId is rejected before any
     * query.
     */
    private DynamicObjectCollection listLeftTreeLevelMembers(long modelId, long dimensionId, Long schemeId, String entityName, Long parentId) {
        if (Objects.isNull(parentId)) {
            throw new IllegalArgumentException("this method requires the param parentId");
        }
        String selectFields = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,copyfrom,longnumber";
        QFilter filter = new QFilter("model.id", "=", modelId);
        filter.and(new QFilter("dimension.id", "=", dimensionId));
        filter.and(new QFilter("storagetype", "!=", "3"));
        if ("bcm_entitymembertree".equals(entityName)) {
            filter.and("isexchangerate", "!=", "1");
            if (this.isCM()) {
                filter.and("cslscheme", "=", schemeId);
            }
            selectFields = selectFields + "," + NewSharingTree.SELECTField_USERPROPERTY;
        }
        filter.and("parent", "=", parentId);
        // 这里需要将层级和序号升序，确保最终展示的效果和展开顺序保持一致
        return QueryServiceHelper.query(entityName, selectFields, filter.toArray(), "level,dseq");
    }

    private List<String> getProperties(String menberentityid) {
        List<String> properties = new ArrayList<>(10);
        properties.add("number");
        properties.add("name");
        properties.add("memberid");
        properties.add("storagetype");
        return properties;
    }

    /**
     * The extend-structure entity is queried without aggoprt, the others with it. memberid is an
     * alias of id, which fills the grid's memberid column used in the permission check.
     */
    private String getSelectMemberFields(String menberentityid) {
        String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        if (menberentityid.equals("bcm_changetypemembertree"))
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        if ("bcm_structofextend".equals(menberentityid))
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        return selectMemberFields;
    }

    /**
     * Lazy loading for the left grid: expanding a row inserts its children under it using the
     * scheme cached by initLeftTree, then expands, selects and focuses that row and refreshes it.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String cslSchemeId = this.getPageCache().get(NewSharingTree.CACHEKEY_cslSchemeID);
        updateLeftViewNextLevel(StringUtils.isEmpty(cslSchemeId) ? null : Long.valueOf(cslSchemeId), evt.getRowKey());
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        treeEntry.expandOne(evt.getRowKey());
        treeEntry.selectRows(evt.getRowKey());
        treeEntry.focusCell(evt.getRowKey(), "number");
        this.getView().updateView(treeentryentity, evt.getRowKey());
        treeEntry.selectRows(new int[] { evt.getRowKey() }, evt.getRowKey());
    }

    /**
     * Clears a member's stored leaf flag if it is set, saving at once; members that are already
     * non-leaf are not saved.
     */
    protected void alterIsleaf(String parentselectid, String entityname) {
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(parentselectid, entityname);
        boolean isleaf = dot.getBoolean("isleaf");
        if (isleaf) {
            dot.set("isleaf", "0");

            BusinessDataServiceHelper.save(dot.getDataEntityType(), new Object[] { dot });
        }
    }

    /**
     * The label is number, a space, the name and a storage label; share and new-branch nodes
     * always get the label for type 3, whatever the record holds.
     */
    private static String buildNodeName(DynamicObject dy, boolean isChildForShare, boolean isNew) {
        String storageTypeName = (isChildForShare || isNew) ? DimensionTreeNode.getStorage("3") : DimensionTreeNode.getStorage(dy.getString("storagetype"));
        return dy.getString("number") + " " + dy.getString("name") + storageTypeName;
    }

    /**
     * 查询右侧树下级
     */
    private void pullRightTreeNextLevel(TreeView treeView, String clickNodeId) {
        // Loads one level of the right tree under clickNodeId. A null or empty id first resets
        // everything: the view is cleared, the root is added opened, focus is set to it, and a
        // fresh cached model holds only the root. Children are then queried by parent id. When
        // none come back and the id was generated for a pending share, temp_ids maps it to its
        // source, whose children are loaded instead.
        FormShowParameter parameters = this.getView().getFormShowParameter();
        Long cslschemeId = StringUtils.isEmpty((String) parameters.getCustomParam("cslscheme")) ? null : Long.valueOf((String) parameters.getCustomParam("cslscheme"));
        Long dimensionId = Long.valueOf((String) parameters.getCustomParam("dimensionId"));
        Long modelId = Long.valueOf((String) parameters.getCustomParam("KEY_MODEL_ID"));
        String entitynumber = this.getPageCache().get(NewSharingTree.memberCacheKey);

        if (StringUtils.isEmpty(clickNodeId)) {
            treeView.deleteAllNodes();

            Optional<DynamicObject> root = getRoot(entitynumber, modelId, dimensionId, cslschemeId);

            // Without a root the tree stays empty and a tip says a root is needed to add shares.
            if (!root.isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("缺少根节点进行新增共享。", "NewSharingTree_26", "fi-bcm-formplugin"));
                return;
            }
            TreeNode rootNode = new TreeNode("", root.get().getString("id"), buildNodeName(root.get(), false, false), !root.get().getBoolean("isleaf"));
            rootNode.setIsOpened(true);
            treeView.deleteAllNodes();
            treeView.addNode(rootNode);
            clickNodeId = root.get().getString("id");
            getPageCache().put(rightFocusNodeId, clickNodeId);

            DimensionTreeNode rootTemp = new DimensionTreeNode("root", "all");
            DynamicObjectCollection rootCollectionWrap = new DynamicObjectCollection();
            rootCollectionWrap.add(0, root.get());
            // The root record is wrapped in a one-element collection under a placeholder node so
            // TreeBuilder can build the cached model from it.
            DimensionTreeNode _root = TreeBuilder.getDimensionTree(rootCollectionWrap, rootTemp, root.get().getString("parent"));
            cacheTree(_root);
        }
        String parentId = clickNodeId;
        DynamicObjectCollection child = listTreeLevelMembers(dimensionId, entitynumber, modelId, cslschemeId, parentId);
        if (child.isEmpty()) {
            // 共享批量新增id是乱的，第二次展示左侧树，需要特殊处理获取右侧树下级数据问题。
            String temp_ids = getView().getPageCache().get("temp_ids");
            if (!StringUtil.isEmpty(temp_ids)) {
                Map<String, String> idMaps = (Map<String, String>) SerializationUtils.deSerializeFromBase64(temp_ids);
                String id = idMaps.get(parentId);
                if (StringUtil.isNotEmpty(id)) {
                    // Passing 0 makes listTreeLevelMembers skip its scheme filter for this lookup.
                    child = listTreeLevelMembers(dimensionId, entitynumber, modelId, 0L, id);
                }
            }
        }

        TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), NewSharingTree.rightTree);
        DimensionTreeNode rightFocusNode = (DimensionTreeNode) treeModel.searchByNodeId(clickNodeId);
        // 是否需要保存
        boolean isNew = isNeedSave(rightFocusNode);
        // Children loaded under a pending node are drawn as new shares, since isNeedSave also
        // looks at the ancestors.
        updateRightTreeModel(parentId, child, false, isNew);
    }

    /**
     * True when the node or any ancestor in the model is pending, such as the children of a share
     * not yet saved; a null node gives false.
     */
    private boolean isNeedSave(DimensionTreeNode node) {
        if (node == null) {
            return false;
        }
        if (node.isNeadsave()) {
            return true;
        } else if (node.getParent() != null) {
            return isNeedSave((DimensionTreeNode) node.getParent());
        } else {
            return false;
        }
    }

    /**
     * 更新右侧共享树模型的ITreeNode继承结构和TreeView的父子关系
     * 执行顺序：先更新View，给树设置TreeNode模型，再往树模型里分别设置treeViewParentId节点的下级TreeNode；最后维护ITreeNode结构，树模型从父节点起全树遍历维护全节点的继承结构
     *
     * @param treeViewParentId treeView的treeNodeId,也是treeModel的ITreeNodeId
     * @param childMembers     需要新添加到treeView的下级成员们(leaf:boolean;name:string; id:number)
     * @param isChildForShare  当前模型是否是在维度树上创建子节点,还是在共享树上
     */
    private void updateRightTreeModel(String treeViewParentId, DynamicObjectCollection childMembers, boolean isChildForShare, boolean isNew) {
        // 新增共享的下级列表为空，不操作
        if (childMembers.isEmpty()) {
            return;
        }

        // Maps each child's record id to the id it gets in the tree: its own id, or for a new
        // share a fresh global id, which idMap also maps back to the source.
        Map<String, String> sourceIdShareIdMap = new HashMap<>(8);

        //存储左树选中的原节点id与右树共享生成的新id的对应关系（前端传到后台的时候需要缓存id数据，批量操作时select获取的树id和后面传过来的不对应）
        //如在测试选择A和B，在4级下面同时共享，再回显左侧树的时候如果直接回显，就拿不到上级id 刚生成的A、B的下级元素，只能拿到原有的A、B下级元素，所以需要把它缓存起来
        Map<String, String> idMap = new HashMap<>();

        String oper_key = getView().getPageCache().get("oper_key");

        // 把当前点击下级渲染节点，插入到右侧树面板中
        List<TreeNode> childNodes = childMembers.stream().map(x -> {
            String nodeId = x.getString("id");
            if (isChildForShare) {
                //用于区分是select传过来的id还是后面真实插入的节点id
                nodeId = String.valueOf(GlobalIdUtil.genGlobalLongId());
                idMap.put(nodeId,x.getString("id"));
            }

            sourceIdShareIdMap.put(x.getString("id"), nodeId);
            // Non-leaf children get an empty child list so the view shows an expander and loads
            // them when opened.
            boolean isParent = !x.getBoolean("isleaf");
            TreeNode oneNode = new TreeNode(treeViewParentId, nodeId, buildNodeName(x, isChildForShare, isNew), isParent);
            if (isParent) {
                oneNode.setChildren(new ArrayList<>(1));
            }
            oneNode.setIsOpened(false);

            // New shares and nodes inside a pending branch are drawn in blue.
            if (isChildForShare || isNew) {
                oneNode.setColor("blue");
            }

            return oneNode;
        }).collect(Collectors.toList());
        TreeView rightTreeView = (TreeView) getView().getControl("treeright");

        // maxcount阈值，如果设置为0或负数，则说明不设置阈值
        int maxCount = BCMTreeUtils.getMaxCount(this.getModelId());
        // Only the view list is capped at the model's maximum count, for example 200 of 350 nodes.
        if ((maxCount > 0) && (childNodes.size() > maxCount)) {
            childNodes = childNodes.subList(0, maxCount);
        }
        rightTreeView.addNodes(childNodes);

        // 维护右侧共享维度树的ITreeNode继承关系
        TreeModel<?> treeModel = (TreeModel<?>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(NewSharingTree.rightTree));
        DimensionTreeNode treeModelRoot = (DimensionTreeNode) treeModel.getRoot();
        // The parent is searched to depth 999; if it is not in the cached model, the view keeps
        // the new nodes but the model is left unchanged.
        DimensionTreeNode targetNode = (DimensionTreeNode) treeModelRoot.getTreeNode(String.valueOf(treeViewParentId), 999);
        if (targetNode == null) {
            return;
        }

        List<DimensionTreeNode> dimensionChild = childMembers.stream().map(x -> {
            DimensionTreeNode treeNode = TreeBuilder.buildDimensionTreeNode(x, null, false);
            // For a share the model node keeps its source id in copyfrom and takes the generated
            // id, share storage and the pending flag that bar_add looks for.
            if (isChildForShare) {
                treeNode.setCopyfrom(treeNode.getId());
                treeNode.setId(sourceIdShareIdMap.get(treeNode.getId()));
                treeNode.setStoragetype(StorageTypeEnum.SHARE.index);
                treeNode.setNeadsave(true);
            }
            return treeNode;
        }).collect(Collectors.toList());
        dimensionChild.stream().forEach(x -> {
            // A child whose number already exists under the parent is not added again, so loading
            // the same level twice does not duplicate model nodes.
            if (!targetNode.getChildren().stream().map(t -> ((DimensionTreeNode) t).getNumber()).filter(t -> x.getNumber().equals(t)).findAny().isPresent()) {
                targetNode.addChild(x);
            }
        });
        cacheTree(treeModelRoot);
        //存储左树选中的原节点id与右树共享生成的新id的对应关系
        if (StringUtil.isNotEmpty(oper_key) && !idMap.isEmpty()) {
            // Only after btngo has set oper_key is the map merged with the earlier entries in
            // temp_ids and stored, so pullRightTreeNextLevel can resolve generated ids across
            // several batches.
            String cachedIds = getView().getPageCache().get("temp_ids");
            if (!StringUtil.isEmpty(cachedIds)) {
                idMap.putAll((Map<String, String>) SerializationUtils.deSerializeFromBase64(cachedIds));
            }
            getView().getPageCache().put("temp_ids", SerializationUtils.serializeToBase64(idMap));
        }
    }

    /**
     * Finds the tree root. Entity members use level 1 without exchange-rate members in RPT, or the
     * given scheme at level 2 otherwise. The extend structure adds no extra filter and takes the
     * first member of the dimension, and the others take the member with parent 0. The first row
     * by level and dseq wins; no row gives an empty Optional.
     */
    private Optional<DynamicObject> getRoot(String entityName, Long modelId, Long dimId, Long schemeId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimId));
        String selectFields = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,copyfrom,longnumber";

        if ("bcm_entitymembertree".equals(entityName)) {
            if (this.isRPT()) {
                filter.and("level", "=", 1);
                filter.and("isexchangerate", "=", '0');
            } else {
                filter.and("cslscheme", "=", schemeId);
                filter.and("level", "=", 2);
            }
            selectFields = selectFields + "," + NewSharingTree.SELECTField_USERPROPERTY;
        } else if ("bcm_structofextend".equals(entityName)) {
            selectFields = "id,name,number,parent,isleaf,storagetype,member.id,level,dseq,copyfrom,longnumber";
        } else {
            filter.and("parent", "=", 0L);
        }
        // 这里需要将层级和序号升序，确保最终展示的效果和展开顺序保持一致
        DynamicObjectCollection root = QueryServiceHelper.query(entityName, selectFields, filter.toArray(), "level,dseq", 1);
        if (root.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(root.get(0));
    }

    /**
     * Direct children for the right tree and for btngo's duplicate check. For entities,
     * exchange-rate members are left out only in RPT, and a scheme filter applies in CM unless the
     * scheme id is 0. Rows come through ReportListUtil.getOrgCollectionForShare, ordered by level
     * and dseq; a null parentId is rejected.
     */
    private DynamicObjectCollection listTreeLevelMembers(long dimensionid, String entityName, long modelId, Long cslschemeId, String parentId) {
        if (Objects.isNull(parentId)) {
            throw new IllegalArgumentException("this method requires the param parentId");
        }
        QFilter filters = new QFilter("dimension", "=", dimensionid);
        filters.and(new QFilter("model", "=", modelId));
        if ("bcm_entitymembertree".equals(entityName)) {
            if (this.isRPT()) {
                filters.and(new QFilter("isexchangerate", "!=", "1"));
            }
            if (this.isCM() && cslschemeId != 0) {
                filters.and("cslscheme", "=", cslschemeId);
            }
        }
        filters.and("parent", "=", Long.valueOf(parentId));
        // 这里需要将层级和序号升序，确保最终展示的效果和展开顺序保持一致
        return ReportListUtil.getOrgCollectionForShare(entityName, null, filters.toArray(), "level,dseq");
    }


}
