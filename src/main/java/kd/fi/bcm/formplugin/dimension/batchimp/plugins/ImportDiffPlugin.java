/*
 * Shows, as a tree grid, how the dimension members stored in the database differ from the members
 * produced by a cached import. When the form opens, it copies the dry-run parameters into the app
 * cache and draws the tree. Drawing works in three steps. First, showTree reads the cached import
 * result from the app cache, using a key built from user id, dimension id and time. Second, it
 * builds a diff tree in which each node is marked newstore, newshare, deleted, override or none.
 * Third, it fills the tree entry through a show model chosen by member entity. Toolbar buttons
 * open the import log or reopen the import form with dry run off, each looking first in the parent
 * page cache and then in the app cache. Tree nodes carry shared state in extend properties
 * "_nodepath", "diffstatus" and "issumchange", which later steps read.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.plugins;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.upgrade.DimensionCircleNode;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.ArrayUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.CachedImportResult;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistentHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.plugins.fieldsetting.AbstractDiffShowModel;
import kd.fi.bcm.formplugin.dimension.batchimp.plugins.fieldsetting.AccountDiffShowModel;
import kd.fi.bcm.formplugin.dimension.batchimp.plugins.fieldsetting.AuditTrialDiffShowModel;
import kd.fi.bcm.formplugin.dimension.batchimp.plugins.fieldsetting.ChangeTypeDiffShowModel;
import kd.fi.bcm.formplugin.dimension.batchimp.plugins.fieldsetting.ExtendsDiffShowModel;
import kd.fi.bcm.formplugin.dimension.batchimp.plugins.fieldsetting.ICODiffShowModel;
import kd.fi.bcm.formplugin.dimension.batchimp.plugins.fieldsetting.OrgDiffShowModel;
import kd.fi.bcm.formplugin.dimension.batchimp.plugins.fieldsetting.UserDefinedDiffShowModel;

public class ImportDiffPlugin extends AbstractFormPlugin {


    private static final Log LOG = LogFactory.getLog(ImportDiffPlugin.class);
    protected static final String KEY_TREE = "treeentryentity";
    private static final String KEY_BTN_VIEW_RESULT = "btnresult";
    private static final String KEY_BTN_CONFIRM = "btnconfirm";
    private static final String KEY_FULL_HIRARCH = "btnshowfull";
    protected Map<String, Boolean> fieldHasChangedMap = new HashMap<>(16);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar so its clicks reach beforeItemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String controlKey = e.getProperty().getName();
        // Changing either the full-hierarchy switch or the status filter rebuilds the whole tree
        // from the cached result, so the two settings always apply together.
        if (KEY_FULL_HIRARCH.equals(controlKey) || "importStatus".equalsIgnoreCase(controlKey)) {
            showTree((boolean) this.getModel().getValue(KEY_FULL_HIRARCH), (String) this.getModel().getValue("importStatus"));
        }
    }

    /**
     * A node counts as changed only when its "issumchange" extend holds the boxed Integer 1, as
     * written by buildMemberDiffTree; any other value or type counts as unchanged.
     */
    private volatile Predicate<DimensionTree<String, DimensionNode>> isTreeNodeChanged = x -> Objects.equals(1, x.getData().getPropExtend("issumchange"));

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String eventKey = evt.getItemKey();
        if (KEY_BTN_VIEW_RESULT.equalsIgnoreCase(eventKey)) {
            // The import log id is taken from the parent page cache first. If it is missing, it is
            // read from the app cache under "dim_import_ret1_log" plus user id, dimension id and
            // time, where time comes from the custom param or else from "view_import_time".
            String pkId = this.getView().getParentView().getPageCache().get("IMPORT_PROGRESS_ID");
            if (Objects.isNull(pkId)) {
                String time = (String) this.getView().getFormShowParameter().getCustomParam("time");
                if (time == null) {
                    time = (String) AppCacheServiceHelper.get("view_import_time");
                }
                String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
                String logLookKey = "dim_import_ret1_log" + RequestContext.get().getUserId() + dimensionId + time;
                Object pk = AppCacheServiceHelper.get(logLookKey);
                if (pk != null) {
                    pkId = String.valueOf(pk);
                }
            }

            // Neither source has an id, so the cached result is treated as expired and the click
            // is cancelled.
            if (Objects.isNull(pkId)) {
                this.getView().showErrorNotification(ImportMsgUtils.cacheResultExpired().getMessage());
                evt.setCancel(true);
                return;
            }

            // Opens the stored import log record read-only in a new main tab.
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("bos_importlog");
            parameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
            parameter.setParentPageId(this.getView().getFormShowParameter().getPageId());
            parameter.setPkId(pkId);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        } else if (KEY_BTN_CONFIRM.equals(eventKey)) {
            // The dry-run form parameters are a Base64-serialized FormShowParameter. If the parent
            // page cache lacks them, they are read back from the app cache key that
            // afterCreateNewData writes, so both key strings must stay identical.
            String dryRunParams = this.getView().getParentView().getPageCache().get("dryRun_import_parms");
            if (Objects.isNull(dryRunParams)) {
                String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
                String time = (String) this.getView().getFormShowParameter().getCustomParam("time");
                if (time == null) {
                    time = (String) AppCacheServiceHelper.get("view_import_time");
                }
                Object dryRunParamObject = AppCacheServiceHelper.get("dryRun_import_parms" + RequestContext.get().getUserId() + dimensionId + time + "dryRumParams");
                if (dryRunParamObject != null) {
                    dryRunParams = (String) dryRunParamObject;
                }
            }

            if (Objects.isNull(dryRunParams)) {
                this.getView().showErrorNotification(ImportMsgUtils.cacheResultExpired().getMessage());
                evt.setCancel(true);
                return;
            }

            // Reuses the dry-run parameters but retargets them to the importing form as a modal,
            // clears IsDryRunPattern and makes this page the parent.
            FormShowParameter dryRunFormParams = (FormShowParameter) SerializationUtils.deSerializeFromBase64(dryRunParams);
            dryRunFormParams.setFormId("bcm_batch_bos_importing");
            dryRunFormParams.getOpenStyle().setShowType(ShowType.Modal);
            dryRunFormParams.getCustomParams().put("IsDryRunPattern", false);
            dryRunFormParams.setParentFormId(this.getView().getFormShowParameter().getFormId());
            dryRunFormParams.setParentPageId(this.getView().getFormShowParameter().getPageId());
            this.getView().showForm(dryRunFormParams);
        } else if ("baritemrefresh".equals(eventKey)) {
            // Refresh redraws the tree with the current full-hierarchy and status settings.
            this.showTree((boolean) this.getModel().getValue(KEY_FULL_HIRARCH), (String) this.getModel().getValue("importStatus"));
        }

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The time param defaults to the shared "view_import_time" cache entry, the same fallback
        // every method uses, so all keys built here line up.
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        String time = (String) this.getView().getFormShowParameter().getCustomParam("time");
        if (time == null) {
            time = (String) AppCacheServiceHelper.get("view_import_time");
        }

        // Copies the dry-run parameters from the parent page cache into the app cache so the
        // confirm button can still find them through the app cache fallback.
        String dryRunParams = this.getView().getParentView().getPageCache().get("dryRun_import_parms");
        if (StringUtils.isNotEmpty(dryRunParams)) {
            AppCacheServiceHelper.put("dryRun_import_parms" + RequestContext.get().getUserId() + dimensionId + time + "dryRumParams", dryRunParams);
        }


        // If the cached import result is missing, only an error is shown; the status is not set
        // and the tree stays empty.
        String cachedImportResultStr = (String) AppCacheServiceHelper.get("dim_import_ret1" + RequestContext.get().getUserId() + dimensionId + time + "content");
        LOG.info("cache key：{}", "dim_import_ret1" + RequestContext.get().getUserId() + dimensionId + time + "content");
        if (Objects.isNull(cachedImportResultStr)) {
            this.getView().showErrorNotification(ImportMsgUtils.cacheResultExpired().getMessage());
            return;
        }

        // Every new page starts with the "all" status, so no node is pruned by status on the first
        // draw.
        this.getModel().setValue("importStatus", "all");
        this.showTree((boolean) this.getModel().getValue(KEY_FULL_HIRARCH), "all");
    }

    private void showTree(boolean isShowFull, String importStatus) {
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        String time = (String) this.getView().getFormShowParameter().getCustomParam("time");
        if (Objects.isNull(time)) {
            time = (String) AppCacheServiceHelper.get("view_import_time");
        }
        // The result is read again on every redraw rather than kept on the page, so an expired
        // cache entry stops each later redraw with the same error.
        String cachedImportResultStr = (String) AppCacheServiceHelper.get("dim_import_ret1" + RequestContext.get().getUserId() + dimensionId + time + "content");
        if (StringUtils.isEmpty(cachedImportResultStr)) {
            this.getView().showErrorNotification(ImportMsgUtils.cacheResultExpired().getMessage());
            return;
        }

        CachedImportResult cachedImportResult = CachedImportResult.deserialize(cachedImportResultStr);

        // The title label shows the name of the model whose id is stored in the cached result,
        // queried from bcm_model.
        Label title = getControl("labelmodel");
        title.setText(QueryServiceHelper.queryOne("bcm_model", "name",
                new QFilter("id", "=", cachedImportResult.getModelId()).toArray()).getString("name"));

        if (!"bcm_structofextend".equals(this.getView().getFormShowParameter().getCustomParam("entityName"))) {

            // For every entity except the extended structure, any circular parent chain among the
            // imported members aborts the preview before any tree is built.
            List<DimensionCircleNode> circleNodes = DimensionNode.checkDimTreeCircleWithPath(cachedImportResult.getAllMembers().toArray(new DynamicObject[]{}));
            if (!circleNodes.isEmpty()) {
                this.getView().showErrorNotification(ImportMsgUtils.failedPreviewImportMsg());
                return;
            }
        }

        this.getModel().setValue("model", cachedImportResult.getModelId());
        // Current database members, keyed by id, serve as the before-import side of the
        // comparison.
        Map<Long, DynamicObject> originMemMap = this.queryDBData(cachedImportResult.getMemberEntityId(), cachedImportResult.getModelId(), cachedImportResult.getDimensionId());


        // The override test is true only for a non-null member whose modifytime is set and later
        // than the import begin time, meaning the record was written after the import started.
        DimensionTree<String, DimensionNode> diffTree = this.buildMemberDiffTree(originMemMap.values(), cachedImportResult.getAllMembers(), cachedImportResult.getMemberEntityId(), isShowFull,
                x -> Objects.nonNull(x) && Objects.nonNull(x.getDate("modifytime")) && x.getDate("modifytime").compareTo(cachedImportResult.getImportBeginTime()) > 0, importStatus);
        AbstractDiffShowModel diffShowModel = this.getShowDiffModel(cachedImportResult.getMemberEntityId(), cachedImportResult.getModelId(), Long.parseLong(dimensionId), time);
        // An entity with no show model returns here, before updateView, so the grid is not
        // refreshed.
        if (diffShowModel == null) {
            return;
        }


        // diffTree is null when the database has no members for this model and dimension; the
        // entry is then left as it was, but the view is still refreshed.
        if (diffTree != null) {
            if (!importStatus.equalsIgnoreCase("all")) {
                this.recursiveFilterNode(diffTree, importStatus);
            }

            buildTreeBillComponent(cachedImportResult.getMemberEntityId(), diffTree, null, diffShowModel);

        }

        // Pushes the rebuilt entry to the client and expands the tree so every kept node is
        // visible.
        this.getView().updateView(KEY_TREE);
        ((TreeEntryGrid) this.getControl(KEY_TREE)).setCollapse(false);
    }

    private AbstractDiffShowModel getShowDiffModel(String memberEntityId, long modelId, long dimensionId, String time) {
        // Picks the field-display model by member entity; any other entity yields null and
        // showTree draws nothing.
        switch (memberEntityId) {
            case "bcm_entitymembertree":
                return new OrgDiffShowModel(modelId, dimensionId, memberEntityId, time);
            case "bcm_accountmembertree":
                return new AccountDiffShowModel(modelId, dimensionId, memberEntityId, time);
            case "bcm_audittrialmembertree":
                return new AuditTrialDiffShowModel(modelId, dimensionId, memberEntityId, time);
            case "bcm_changetypemembertree":
                return new ChangeTypeDiffShowModel(modelId, dimensionId, memberEntityId, time);
            case "bcm_userdefinedmembertree":
                return new UserDefinedDiffShowModel(modelId, dimensionId, memberEntityId, time);
            case "bcm_icmembertree":
                return new ICODiffShowModel(modelId, dimensionId, memberEntityId, time);
            case "bcm_structofextend":
                return new ExtendsDiffShowModel(modelId, dimensionId, memberEntityId, time);
            default:
                return null;
        }
    }


    private DimensionTree<String, DimensionNode> buildMemberDiffTree(Collection<DynamicObject> originMembers, Collection<DynamicObject> afterImportedMembers, String memberEntityId, boolean isShowFull,
                                                                     Predicate<DynamicObject> checkMemberOverride, String importStatus) {
        // With no stored members there is nothing to compare against, so the caller gets null and
        // renders no tree.
        if (CollectionUtils.isEmpty(originMembers)) {
            return null;
        }
        //构建树列表，导入前
        DimensionTree<String, DimensionNode> originMemberTree = DimensionNode.createDimTreeWithShareRef(originMembers.toArray(new DynamicObject[]{}));
        // Paths are set in pre-order because setNodePath reads the parent's path. For example,
        // root R gets "$R" and its child A gets "$R.A".
        originMemberTree.dfsPreOrder(setNodePath);
        //构建树列表，导入后
        DimensionTree<String, DimensionNode> updatedMemberTree = DimensionNode.createDimTreeWithShareRef(afterImportedMembers.toArray(new DynamicObject[]{}));
        updatedMemberTree.dfsPreOrder(setNodePath);

        // Maps each path to its node in the original tree; a repeated path keeps the node visited
        // last.
        Map<String, DimensionTree<String, DimensionNode>> pathOriginNodeIndex = new HashMap<>(originMembers.size());
        originMemberTree.dfsPreOrder(x -> {
            DimensionTree<String, DimensionNode> tree = pathOriginNodeIndex.put(getNodePath.apply(x), x);
        });

        Map<Long, DimensionTree<String, DimensionNode>> idOriginNodeIndex = new HashMap<>(originMembers.size());
        originMemberTree.dfsPreOrder(x -> {
            DimensionTree<String, DimensionNode> tree = idOriginNodeIndex.put(x.getData().getId(), x);
        });
        //基于新树，标识新增/更新节点
        updatedMemberTree.dfsPostTravel(treeNode -> {
            long curNodeId = treeNode.getData().getId();
            String curNodePath = getNodePath.apply(treeNode);
            boolean isShareType = ImportHelper.isShareType(treeNode.getData().getStorageType());

            setDiffStatusFlag(treeNode, DiffStatus.none);
            if (idOriginNodeIndex.containsKey(curNodeId)) { //根据ID，导入前后数据都存在
                // The id and path lookups must return the same original node for the member to
                // count as unmoved. For example, id 5 at "$R.A.X" before and at "$R.B.X" after
                // finds no node at the new path, so it is marked newstore or newshare.
                if (Objects.equals(idOriginNodeIndex.get(curNodeId), pathOriginNodeIndex.get(curNodePath))) {
                    if (checkMemberOverride.test(isShareType ? treeNode.getData().getShareDyn() : treeNode.getData().getDyn())) {
                        setDiffStatusFlag(treeNode, DiffStatus.override);
                    }
                } else if (isShareType) {
                    treeNode.dfsPreOrder(y -> setDiffStatusFlag(y, DiffStatus.newshare));
                } else {
                    setDiffStatusFlag(treeNode, DiffStatus.newstore);
                }
            } else {//if not existed in orignial tree
                if (DimNodeType.SHARE_V != treeNode.getData().getNodeType() ) {
                    if (isShareType) {
                        treeNode.dfsPreOrder(y -> setDiffStatusFlag(y, DiffStatus.newshare));
                    } else {
                        setDiffStatusFlag(treeNode, DiffStatus.newstore);
                    }
                }
            }
        });

        // Path index of the imported tree, built after statuses are set and before deleted nodes
        // are grafted in, so it holds only imported nodes.
        Map<String, DimensionTree<String, DimensionNode>> pathUpdatedNodeIndex = new HashMap<>(updatedMemberTree.count());
        updatedMemberTree.dfsPreOrder(x -> {
            DimensionTree<String, DimensionNode> tree = pathUpdatedNodeIndex.put(getNodePath.apply(x), x);
        });
        /**
         * 标识没有在新树里但却在旧树里节点，说明是被删除的老数据，插入到新树里并设置属性为删除
          */
        originMemberTree.dfsPreOrder(treeNode -> {
            String curNodePath = getNodePath.apply(treeNode);
            // The root and every original node whose path still exists after import are not
            // deletions. Descendants of an already grafted node carry the deleted flag, so they
            // are skipped and move only with their ancestor.
            if (Objects.isNull(treeNode.getParent()) || pathUpdatedNodeIndex.containsKey(curNodePath)) {
                return;
            } else if (DiffStatus.deleted.code.equals(getDiffStatusFlag(treeNode))) {
                return;
            }
            //将当前节点标识为删除，所有子节点也都标识为删除
            treeNode.dfsPreOrder(x -> {
                setDiffStatusFlag(x, DiffStatus.deleted);
                // Grafted nodes get fresh global ids so they cannot clash with imported ids. In
                // pre-order each child then takes its parent's new id, while the top node keeps
                // its original parent's id.
                x.getData().setId(GlobalIdUtil.genGlobalLongId());
                x.getData().setParent(x.getParent().getData().getId());
            });

            String parentNodePath = getNodePath.apply(treeNode.getParent());
            // The parent path must exist in the imported tree: a missing parent would already have
            // been grafted as deleted, and this node skipped with it. Otherwise an
            // IllegalStateException is thrown.
            Preconditions.checkState(pathUpdatedNodeIndex.containsKey(parentNodePath), "logic error: the parent path does not exist on updated tree. ");
            DimensionTree<String, DimensionNode> updatedParentNode = pathUpdatedNodeIndex.get(parentNodePath);

            // A parent with a null or empty child list gets a new list before the deleted subtree
            // is appended.
            if (CollectionUtils.isEmpty(updatedParentNode.getChildren())) {
                updatedParentNode.setChildren(new ArrayList<>(8));
            }
            updatedParentNode.getChildren().add(treeNode);
            treeNode.setParent(updatedParentNode);
        });

        /**
         * 标记所有的父节点，如果其下任意一个子节点发生变更（无论是新增、更新、删除），都要标记这个父节点
         * 主要参数是是否显示全量结构(isShowFull)
         */
        updatedMemberTree.dfsPostTravel(treeNode -> {
            treeNode.getData().setPropExtend("issumchange", DiffStatus.none.code.equals(treeNode.getData().getPropExtend("diffstatus")) ? 0 : 1);

            if (isTreeNodeChanged.negate().test(treeNode) && !CollectionUtils.isEmpty(treeNode.getChildren()) && treeNode.getChildren().stream().anyMatch(isTreeNodeChanged)) {
                treeNode.getData().setPropExtend("issumchange", 1);
            }

            //非全量模式下只保留有变更的子节点
            if (!isShowFull && !CollectionUtils.isEmpty(treeNode.getChildren())) {
                treeNode.getChildren().removeIf(x -> isTreeNodeChanged.negate().test(x));
            }
        });
        return updatedMemberTree;
    }

    /**
     * Post-order pruning by status. Children are filtered first, then any child marked for removal
     * by a null parent is dropped. A non-root node left with no children is marked for removal
     * when its diffstatus differs from the filter, so a branch survives when any descendant
     * matches. For example, with filter "deleted", a branch holding only newstore leaves
     * disappears entirely.
     */
    private  void recursiveFilterNode(DimensionTree<String, DimensionNode> node,String filterStatus) {
        if(node.getChildren().size()>0) {
            for (DimensionTree child : node.getChildren()) {
                recursiveFilterNode(child, filterStatus);
            }
            node.getChildren().removeIf(x->Objects.isNull(x.getParent()));
        }

        if(node.getChildren().size()==0&&node.getParent()!=null&&!filterStatus.equals(node.getData().getPropExtend("diffstatus"))) {
                node.setParent(null);
        }

    }
    /**
     * Builds the "_nodepath" key that matches nodes across the two trees by member numbers from
     * the root. It reads the parent's path, so it is valid only in a pre-order walk.
     */
    private volatile Consumer<DimensionTree<String, DimensionNode>> setNodePath = x -> {
        if (Objects.isNull(x.getParent())) {
            x.getData().setPropExtend("_nodepath", "$" + x.getData().getNumber());
        } else {
            x.getData().setPropExtend("_nodepath", String.join(".", (String) x.getParent().getData().getPropExtend("_nodepath"), x.getData().getNumber()));
        }
    };
    /**
     * Returns null for a node whose path was never set.
     */
    private volatile Function<DimensionTree<String, DimensionNode>, String> getNodePath = x -> (String) x.getData().getPropExtend("_nodepath");

    private static final String sameFieldString = "number, name,longnumber,storagetype,dpropertyid1, "
            + "dpropertyid2,dpropertyid3,dpropertyid4,dpropertyid5,dpropertyid6,dpropertyid7,dpropertyid8,dpropertyid9,dpropertyid10";
    private static final String EntitySelectField = sameFieldString + ",diffstatus, ctrlorg, currency,isinnerorg, aggoprt,isouterorg,isindependentorg,isclearorg,description, "
            + "parent,orgcode, bizchangerds,namechangerds,currencychangerds,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate,namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate";
    private static final String AccountSelectField = "number, name,longnumber,storagetype,dpropertyid1, "
            + "dpropertyid2,dpropertyid3,dpropertyid4,dpropertyid5,dpropertyid6,dpropertyid7,dpropertyid8,dpropertyid9,dpropertyid10,diffstatus";
    private static final String AuditTrailSelectField = "number, name,longnumber,storagetype,dpropertyid1, "
            + "dpropertyid2,dpropertyid3,dpropertyid4,dpropertyid5,dpropertyid6,dpropertyid7,dpropertyid8,dpropertyid9,dpropertyid10,diffstatus";
    private static final String ChangeTypeSelectField = "number, name,longnumber,storagetype,dpropertyid1, "
            + "dpropertyid2,dpropertyid3,dpropertyid4,dpropertyid5,dpropertyid6,dpropertyid7,dpropertyid8,dpropertyid9,dpropertyid10,diffstatus";
    private static final String UserDefinedSelectField = "number, name,longnumber,storagetype,dpropertyid1, "
            + "dpropertyid2,dpropertyid3,dpropertyid4,dpropertyid5,dpropertyid6,dpropertyid7,dpropertyid8,dpropertyid9,dpropertyid10,diffstatus";


    /**
     * Stores the plain code string; recursiveFilterNode compares it directly with the importStatus
     * value.
     */
    private static final void setDiffStatusFlag(DimensionTree<String, DimensionNode> treeNode, DiffStatus diffStatus) {
        treeNode.getData().setPropExtend("diffstatus", diffStatus.code);
    }

    private static final String getDiffStatusFlag(DimensionTree<String, DimensionNode> treeNode) {
        return (String) treeNode.getData().getPropExtend("diffstatus");
    }


    /**
     * Clears the tree entry and creates tree.count() empty rows inside beginInit/endInit.
     * dfsWithIdx then fills row idx from the node visited at idx, starting at 0, so the row count
     * must match the number of nodes visited. The show model merges database values, Excel values
     * and user-defined property names into each row.
     */
    private void buildTreeBillComponent(String memberEntityId, DimensionTree<String, DimensionNode> tree, Consumer<DimensionTree<String, DimensionNode>> treeNodeConsumer, AbstractDiffShowModel diffShowModel) {
        IDataModel model = this.getModel();
        model.deleteEntryData(KEY_TREE);
        model.getDataEntity(true);
        model.beginInit();
        model.batchCreateNewEntryRow(KEY_TREE, tree.count());
        model.endInit();
        Map<String, JSONObject> dysFromDB = diffShowModel.getFieldFormDB();
        Map<String, Map> dysFromExcel = diffShowModel.getFieldFormImportExcel();
        Map<String, String> valueAndProperty = diffShowModel.getDimensionUserDefinedPropertiesNameByValue();
        tree.dfsWithIdx((t, idx) -> {
            DimensionNode node = t.getData();

            DynamicObject rowObj = model.getEntryRowEntity(KEY_TREE, idx);
            diffShowModel.copyDynValueForImport(node, rowObj, dysFromDB, dysFromExcel, valueAndProperty);
        }, 0);

    }


    /**
     * Loads every member of the given model and dimension with the fields used for the NEW import
     * operation and indexes them by id; a repeated id keeps the last row.
     */
    private Map<Long, DynamicObject> queryDBData(String entityName, long modelId, long dimensionId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", modelId);
        qfBuilder.add("dimension.id", "=", dimensionId);
        DynamicObject[] existingData = BusinessDataServiceHelper.load(
                entityName, PersistentHelper.selectFields(entityName, ImportOperateType.NEW), qfBuilder.toArray());
        if (ArrayUtils.isEmpty(existingData)) {
            // An empty result returns the shared immutable empty map, which callers only read.
            return Collections.EMPTY_MAP;
        }
        Map<Long, DynamicObject> result = new HashMap<>(existingData.length);
        for (DynamicObject dy : existingData) {
            result.put(dy.getLong("id"), dy);
        }
        return result;
    }

    /**
     * Diff marks stored on each node; code is the string written to "diffstatus" and matched by
     * the status filter.
     */
    private enum DiffStatus {
        newstore("newstore"), newshare("newshare"), deleted("deleted"), none("none"), override("override");
        private String code;

        private DiffStatus(String code) {
            this.code = code;
        }
    }
}
