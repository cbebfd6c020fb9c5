package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

/**
 * List plugin over bcm_dimension that carries out the confirmed message-box actions: deleting
 * shared members, pasting a cut member, repairing aggregation factors, opening the new custom
 * dimension form and running the sync.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    /**
     * Used as the close-callback id of the new dimension form.
     */
    protected static String dimenRefreshKey = "research";
    /**
     * Page-cache key holding the selected dimension id.
     */
    protected static String dimensionCacheKey = "select";
    /**
     * Page-cache key holding the member tree entity name used for queries and deletes.
     */
    protected static String memberformCacheKey = "memberformCache";

    public enum EnumTime {
        A,
        B,
        C,
        D,
        E;
    }

    private void deleteAdditionalMember(String dimNum, String memberName, Set<String> numbers) {
        long modelId = this.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        String entityName = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
        Set<Long> ids = new HashSet<>(16);
        Set<Long> memberIds = new HashSet<>(16);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "in", numbers);
        // Intercompany tree rows whose parent is ICOEntity are filtered out here, so they are
        // neither dropped from the cube nor deleted.
        if ("bcm_icmembertree".equals(entityName)) {
            qf.add("parent.number", "!=", "ICOEntity");
        }
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, "id, number, member.id, aggoprt, parent.number", qf.toArray());
        Set<String> exitsNumber = Sets.newHashSet();
        for (DynamicObject member : members) {
            ids.add(member.getLong("id"));
            memberIds.add(member.getLong("member.id"));
            exitsNumber.add(member.getString("number"));
        }
        // If none of the requested numbers exist, nothing is touched. Duplicate numbers collapse
        // in the sets, so each member is dropped once.
        if (exitsNumber.isEmpty()) {
            return;
        }

        // Only entities that use a broadcast cache record the ids about to be deleted.
        if (SyncCacheUtil.isBroadcastCache(entityName)) {
            long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            SyncCacheUtil.saveMemberCache(modelId, dimId, ids);
        }
        // Members are dropped from the OLAP cube first, then the tree rows are deleted by id, then
        // the linked member records through member.id.
        OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, exitsNumber);
        BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(entityName), ids.toArray());
        BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(memberName), memberIds.toArray());
    }

    // 删除任务状态
    private void deleteTaskStatus(Set<String> orgids) {
        // Deletes task status rows for the given entity ids within the model id taken from the
        // page cache.
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        QFilter qf4Model = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter qf4Org = new QFilter("entity", "in", LongUtil.toLongList(orgids));
        DeleteServiceHelper.delete("bcm_taskstatus", new QFilter[]{qf4Model, qf4Org});
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_dimension";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if ("delete_comfirm_share".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            String entityName = this.getPageCache().get(memberformCacheKey);
            String dimId = this.getPageCache().get(dimensionCacheKey);
            String modelId = this.getPageCache().get("KEY_MODEL_ID");
            String modelNum = MemberReader.findModelNumberById(modelId);
            String dimNum = this.getPageCache().get("dimensionNum");
            Set<String> deleteTreeMember = new HashSet<>(16);
            Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityName, dimId,
                    this.getPageCache().get("KEY_MODEL_ID"));
            Set<String> setchild = new HashSet<>(16);
            List<Long> nodeIds = SerializationUtils.fromJsonString(this.getPageCache().get("currentSelectMember"),
                    List.class);
            nodeIds.forEach(nodeId -> setchild.addAll(QueryTreenodeHelper.queryChildNodeCopy(nodeId.toString(),
                    treesMap, new HashSet<>())));
            Set<Long> setParent = new HashSet<>(16);
            // Every delete below runs in one transaction. Any Throwable marks it for rollback and
            // is rethrown as KDBizException carrying only the message, so the original exception
            // type and stack trace do not reach the caller.
            try (TXHandle tx = TX.required("bcm_delete_comfirm_share")) {
                try {
                    Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
                    List<String> opDescriptions = new ArrayList<>(10);
                    // Each selected node was expanded to its copies and children, and each of
                    // those is expanded again to all descendants. The set keeps overlapping
                    // subtrees from being deleted twice.
                    for (String s : setchild) {
                        deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(),
                                new HashSet<>()));
                        DynamicObject current = BusinessDataServiceHelper.loadSingle(s, entityName,
                                "id,number,name,parent.id,parent.number,aggoprt");
                        opDescriptions.add(String.format(ResManager.loadKDString("\u7f16\u7801\u201c%1$s\u201d(\u5171\u4eab)  \uff0c\u540d\u79f0\u201c%2$s\u201d\u3002",
                                "DimensionDisplayList_93", "fi-bcm-formplugin", new Object[0]),
                                current.getString("number"), current.getString("name")));
                        setParent.add(current.getLong("parent.id"));
                        String parentNumber = current.getString("parent.number");
                        String storageType = current.getString("parent.storagetype");
                        // Only the entity tree drops a derived cube member per removed share node,
                        // and only when the parent's storage type is not share.
                        if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(storageType)) {
                            OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum,
                                    OlapPresetHelper.getDeriveNum(current, parentNumber));
                        }
                        int aggOprt = current.getInt("aggoprt");
                        // Removed members are grouped by parent number so that all aggregation
                        // factors can be dropped in one batch call once the rows are gone.
                        multimap.put(parentNumber, Pair.onePair(current.getString("number"), aggOprt));
                    }
                    // An operation log is written only when at least one member was processed.
                    // Each description is wrapped in the success template.
                    if (opDescriptions.size() > 0) {
                        opDescriptions = opDescriptions.stream()
                                .map(desc -> String.format(ResManager.loadKDString("\u201c%1$s\u201d\u5220\u9664\u6210\u529f\u3002",
                                        "DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]), desc))
                                .collect(Collectors.toList());
                        OperationLogUtil.batchWriteOperationLog(this.getView(),
                                ResManager.loadKDString("\u5220\u9664", "DimensionDisplayList_95", "fi-bcm-formplugin",
                                        new Object[0]), opDescriptions, Long.valueOf(this.getModelId()));
                    }
                    // Account parts and the change log are handled for the full descendant set
                    // before those rows are deleted.
                    deleteAccountpart(deleteTreeMember.toArray());
                    addDimensionChangeLog(deleteTreeMember);
                    DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName)
                            .getDataEntityType(), deleteTreeMember.toArray());
                    // Leaf flags are recomputed after the deletes so that each parent reflects the
                    // children it has left.
                    for (Long pid : setParent) {
                        updateParentIsLeafByParent(this.getModelId(), pid, entityName);
                    }
                    OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            // This runs only after the transaction closes without an exception. The search cache
            // is cleared and the tree is rebuilt from scratch.
            deleteSearchCache();
            TreeView tree = this.getView().getControl("treeviewap");
            tree.deleteAllNodes();
            searchDimension(EnumTime.E, null);
            refreshMembers();
        } else if ("paste_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            long cutMemberId = LongUtil.toLong(this.getPageCache().get("cutmember"));
            long selectedPasteId = LongUtil.toLong(this.getPageCache().get("selectedpasteId"));
            long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
            long dimId = LongUtil.toLong(this.getPageCache().get(dimensionCacheKey));
            String entityName = this.getPageCache().get(memberformCacheKey);
            DynamicObject cutMember = BusinessDataServiceHelper.loadSingle(Long.valueOf(cutMemberId), entityName);
            DynamicObject pasteMember = BusinessDataServiceHelper.loadSingle(Long.valueOf(selectedPasteId), entityName);
            writePasteOpLog(cutMember, pasteMember);
            SaveDimMemberHelper.savePasteMemberOperateLog(cutMember, pasteMember);
            // The member is moved first, then share-node structures are resynced, because the move
            // changes the tree they mirror.
            pasteUpdate(entityName, modelId, cutMember, pasteMember);
            ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, modelId, dimId);
            refreshMembers();
            // The cut selection is cleared so that this paste uses it up.
            this.getPageCache().put("cutmember", null);
            this.getPageCache().put("allcutmember", null);
            deleteSearchCache();
            // Non-entity dimensions record the change time under scheme 0. For the entity tree,
            // RPT uses the DefaultScheme id and CM uses the scheme node cached as clicked;
            // Long.parseLong throws if that cache entry is absent.
            Long schemeId = 0L;
            if ("bcm_entitymembertree".equals(entityName)) {
                if (isRPT()) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
                            new QFilter("number", "=", "DefaultScheme").toArray());
                    schemeId = dynamicObject.getLong("id");
                } else if (isCM()) {
                    schemeId = Long.parseLong(this.getPageCache().get("csltreenodeclick"));
                }
            }
            DimMemberSortUtil.upadteDimChangeTime(modelId, schemeId, dimId, "changetime");
        } else if ("barsycnbymember".equals(callBackId)) {
            // The member sync repairs with isAll false; the leaf variant below passes true.
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                repairMemberAggFactor(false);
            }
        } else if ("barsycnbymemberleaf".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                repairMemberAggFactor(true);
            }
        } else if ("addnewdim_confirm_two".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            // The new dimension form opens only when the model passes isViable. Otherwise only a
            // tip is shown.
            if (DimensionUtil.isViable(this.getPageCache().get("KEY_MODEL_ID"))) {
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
                showParameter.setFormId("bcm_dimension");
                CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.setCaption(ResManager.loadKDString("\u81ea\u5b9a\u4e49\u7ef4\u5ea6-\u65b0\u589e",
                        "DimensionDisplayList_99", "fi-bcm-formplugin", new Object[0]));
                this.getView().showForm(showParameter);
            } else {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u540c\u4f53\u7cfb\u5185\u7684\u81ea\u5b9a\u4e49\u7ef4\u5ea6\u6570\u4e0d\u80fd\u5927\u4e8e6\u4e2a\u3002",
                                "DimensionDisplayList_101", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("introduceSynchro".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            introduceSynchro();
        }
    }

    protected void writePasteOpLog(DynamicObject cutMember, DynamicObject pasteMember) {
        // Formatting with "%s" yields the plain paste operation name.
        String opName = String.format("%s", OpItemEnum.PASTE.getName());
        String logs = String.format(ResManager.loadKDString("%1$s %2$s%3$s\u5230%4$s %5$s\u4e0b\u7ea7,%6$s%7$s\u3002",
                "DimensionDisplayList_189", "fi-bcm-formplugin", new Object[0]), cutMember.getString("number"),
                cutMember.getString("name"), OpItemEnum.PASTE.getName(), pasteMember.getString("number"),
                pasteMember.getString("name"), OpItemEnum.PASTE.getName(), ResultStatusEnum.SUCCESS.getName());
        writeLog(opName, logs);
    }

    /**
     * Intercompany takes its parents from the rows selected in billlistap, while other dimensions
     * use the selected tree member. sb collects the names, followed by the success text.
     */
    private void repairMemberAggFactor(boolean isAll) {
        DynamicObject dim = getDimension();
        if (dim == null) {
            return;
        }
        List<Long> parentIds = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            selectedRows.forEach(s -> {
                parentIds.add(Long.valueOf(Long.parseLong(s.getPrimaryKeyValue().toString())));
                sb.append(s.getName());
                sb.append(' ');
            });
        } else {
            DynamicObject member = getSelectMember();
            if (member != null) {
                parentIds.add(Long.valueOf(member.getLong("id")));
                sb.append(member.getString("name"));
            }
        }
        // 版本化的场景成员不参与同步
        if (DimTypesEnum.SCENARIO.getNumber().equals(dim.getString("number")) && parentIds.size() > 0) {
            filterVersionScene(parentIds);
        }
        try {
            this.getView()
                    .showLoading(new LocaleString(ResManager.loadKDString("\u540c\u6b65\u4e2d\u3002\u3002\u3002",
                            "DimensionDisplayList_102", "fi-bcm-formplugin", new Object[0])));
            // An empty parentIds list is passed to the repair as is.
            String modelNumber = ((DynamicObject) this.getModel().getValue("model")).getString("number");
            DynamicComputingServiceHelper.repairModelByParents(modelNumber, dim.getString("number"), isAll, parentIds);
            sb.append(ResManager.loadKDString("\u540c\u6b65\u6210\u529f\u3002", "DimensionDisplayList_103",
                    "fi-bcm-formplugin", new Object[0]));
            this.getView().showSuccessNotification(sb.toString());
            String log = ResManager.loadKDString("\u540c\u6b65\u52a8\u6001\u8ba1\u7b97\u6210\u529f\u3002",
                    "DimensionDisplayList_104", "fi-bcm-formplugin", new Object[0]);
            OperationLogUtil.writeOperationLog(getOperationSynchronousDynamicComputing(), log,
                    Long.valueOf(this.getModelId()), dim.getString("membermodel"));
        } finally {
            // Runs in finally so the loading mask is hidden even when the repair throws.
            this.getView().hideLoading();
        }
    }

    /**
     * Queries every scenario member of the model and removes the ids of versioned ones from
     * parentids in place.
     */
    private void filterVersionScene(List<Long> parentids) {
        QFilter qf = new QFilter("model", "=", Long.valueOf(this.getModelId()));
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_scenemembertree", "id, isversioned",
                qf.toArray());
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(results)) {
            List<Long> verIds = results.stream().filter(x -> x.getBoolean("isversioned"))
                    .map(x -> x.getLong("id")).collect(Collectors.toList());
            parentids.removeAll(verIds);
        }
    }
}
