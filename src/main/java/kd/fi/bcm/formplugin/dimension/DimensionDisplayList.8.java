package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener
, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    /**
     * Page-cache key holding the current dimension id.
     */
    protected static String dimensionCacheKey = "select";

    /**
     * Page-cache key holding the member form entity id used for the change log.
     */
    protected static String memberformCacheKey = "memberformCache";

    /**
     * Tree entities whose redirect members are updated after a delete.
     */
    public static final List<String> memberModels = Arrays.asList("bcm_accountmembertree", "bcm_icmembertree",
            "bcm_userdefinedmembertree", "bcm_processmembertree", "bcm_audittrialmembertree",
            "bcm_mycompanymembertree", "bcm_rulemembertree");

    private static final String[] number = {"Entity", "Account", "Currency", "Scenario"};


    /**
     * 层级加载策略
     */
    public enum EnumTime {

        A,
        B,
        C,
        D,
        E

    }

    /**
     * Deletes the members whose ids are cached as a JSON list under "allMembers", together with
     * their descendants and dependent data. An empty or missing list returns before any
     * transaction starts.
     */
    private void deleteMemberImpl() {
        String allMemPageCache = getPageCache().get("allMembers");
        List<String> toDelMembers = SerializationUtils.fromJsonString(allMemPageCache, List.class);
        if (CollectionUtils.isEmpty(toDelMembers)) {
            return;
        }
        List<Long> ids = LongUtil.toLongList(toDelMembers);
        List<String> memberIds = new ArrayList<>(toDelMembers.size());
        Set<String> numbers = new HashSet<>(16);
        Set<String> rateAccountNum = new HashSet<>(16);
        Set<String> olapNumbers = new HashSet<>(16);
        long modelId = getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        long dimId = LongUtil.toLong(getPageCache().get(dimensionCacheKey));
        String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
        String entityName = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);


        // Everything here runs in one transaction. Any Throwable marks it for rollback and is
        // rethrown as a KDBizException carrying only the message, so the UI refresh after this
        // block runs only on success.
        try (TXHandle tx = TX.required()) {
            try {
                String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,parent.storagetype,aggoprt";
                DynamicObjectCollection docs = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{new QFilter("id", "in", ids)});
                // Keyed by id, so a row returned twice is processed once.
                Map<Long, DynamicObject> memberMap = new HashMap<>(docs.size());
                docs.forEach(d -> {
                    DynamicObject object = memberMap.put(d.getLong("id"), d);
                });
                List<String> opDescriptions = new ArrayList<>(16);
                memberMap.forEach((k, obj) -> {
                    String st = obj.getString("storagetype");
                    String parentNumber = obj.getString("parent.number");
                    // Shared members add nothing to memberIds, numbers, opDescriptions or
                    // olapNumbers. For an entity, only a shared member directly under a non-shared
                    // parent has its derived OLAP member dropped.
                    if (!StorageTypeEnum.SHARE.index.equals(st)) {
                        memberIds.add(obj.getString("member"));
                        String number = obj.getString("number");
                        String name = obj.getString("name");
                        numbers.add(number);
                        opDescriptions.add(number + "  " + name);
                        olapNumbers.add(number);
                        if ("bcm_entitymembertree".equals(entityName)) {
                            olapNumbers.add(OlapPresetHelper.getDeriveNum(obj, parentNumber));
                        }
                        // A non-empty remainder after removing "UserdefinedRate" adds a matching
                        // opening-balance rate account. For example, "UserdefinedRate01" gives
                        // "BOYUserdefinedRate01", which deleteAccountYA removes later. A bare
                        // "UserdefinedRate" adds nothing.
                        if ("bcm_accountmembertree".equals(entityName) && number.contains("UserdefinedRate") && number.replace("UserdefinedRate", "").length() > 0) {
                            rateAccountNum.add("BOYUserdefinedRate" + number.replace("UserdefinedRate", ""));
                        }
                    } else {
                        if ("bcm_entitymembertree".equals(entityName) && StorageTypeEnum.SHARE.index.equals(st)) {
                            if (!StorageTypeEnum.SHARE.index.equals(obj.getString("parent.storagetype"))) {
                                olapNumbers.add(OlapPresetHelper.getDeriveNum(obj, parentNumber));
                            }
                        }
                    }
                });
                deleteMembers(entityName, memberIds);
                // This tests the page-cache value "entity", not entityName. The filter uses every
                // selected id, shared ones included.
                if ("bcm_entitymembertree".equals(getPageCache().get("entity"))){
                    QFilter filter = new QFilter("entity", "in", LongUtil.toLongList(toDelMembers));
                    BusinessDataWriter.delete("bcm_distributionentity", new QFilter[]{filter});
                    BusinessDataWriter.delete("bcm_isschemeassignentity", new QFilter[]{filter});
                }

                // 取出所有的树节点的数据
                Set<String> lstreeparent = new HashSet<>(16);
                Set<String> memberTreeIds = new HashSet<>(16);
                // All tree nodes are read before any delete runs, so the descendant walk still
                // sees the nodes removed later in this method.
                List<Map<String, String>> allNodes = QueryTreenodeHelper.getallnode(entityName, String.valueOf(dimId), String.valueOf(modelId));
                QFilter filter = new QFilter("model", "=", modelId);
                // Every tree node in the model with a deleted number is matched, shared copies
                // included. User-defined dimensions share one entity, so the dimension filter
                // keeps other dimensions' members with the same number.
                filter.and("number", "in", numbers);
                if ("bcm_userdefinedmembertree".equals(entityName)) {
                    filter.and("dimension", "=", dimId);
                }
                DynamicObjectCollection docs2 = QueryServiceHelper.query(entityName,
                        "id,parent,number", filter.toArray());
                Multimap<String, DynamicObject> numberMap = HashMultimap.create();
                docs2.forEach(d -> numberMap.put(d.getString("number"), d));
                for (String number : numbers) { // 找到下面的子节点
                    Collection<DynamicObject> dcs = numberMap.get(number);
                    if (dcs == null || dcs.size() == 0) {
                        continue;
                    }
                    for (DynamicObject obj : dcs) {
                        String treeid = obj.getString("id");
                        String treeparent = obj.getString("parent");
                        // Parents of removed nodes are kept so their leaf flag can be recomputed
                        // once the children are gone.
                        lstreeparent.add(treeparent);
                        Set<String> setchild = QueryTreenodeHelper.queryAllChildNodeSet(treeid, allNodes, new HashSet<String>());
                        memberTreeIds.addAll(setchild);
                    }
                }
                // Account parts, rate accounts and the change log must be handled while the tree
                // rows still exist, so these calls come before the tree delete.
                deleteAccountpart(memberTreeIds.toArray());
                deleteAccountYA(rateAccountNum, modelNum, dimNum);
                addDimensionChangeLog(memberTreeIds);
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(),
                        memberTreeIds.toArray());

                // 实体成员同时需要删除共享树上的其他成员
                if ("bcm_entitymembertree".equals(entityName)) {
                    Set<String> dropOlapMember = new HashSet<>(16);
                    // On duplicate ids the later row is kept. Nodes missing from this query are
                    // skipped below.
                    Map<String, DynamicObject> allOrgMap = QueryServiceHelper.query(entityName, "parent,storagetype", new QFilter[]{new QFilter("model", "=", getModelId()),
                            new QFilter("id", "in", LongUtil.toLongList(memberTreeIds))}).stream().collect(Collectors.toMap(p -> p.getString("id"), p -> p, (v1, v2) -> v2));

                    // Only nodes the user selected directly qualify, not their descendants. A
                    // shared node whose parent is not shared has its derived member collected for
                    // a forced OLAP drop.
                    for (Map<String, String> map : allNodes) {
                        for (String sid : memberTreeIds) {
                            if (sid.equals(map.get("id")) && toDelMembers.contains(sid)) {
                                DynamicObject node = allOrgMap.get(sid);
                                if (null == node){
                                    continue;
                                }
                                String storageType = node.getString("storagetype");
                                if (storageType.equals(StorageTypeEnum.SHARE.getOIndex())) {
                                    DynamicObject parent = allOrgMap.get(node.get("parent.id"));
                                    if (!(parent == null) && ! parent.getString("storagetype").equals(StorageTypeEnum.SHARE.getOIndex())){
                                        dropOlapMember.add(OlapPresetHelper.getDeriveNum(map.get("longnumber")));
                                    }
                                }
                            }
                        }
                    }
                    OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, dropOlapMember);
                }
                // A log entry is written only when at least one non-shared member was selected.
                // Each entry is "number  name" inside the localized message.
                if (opDescriptions.size() > 0) {
                    List<String> op = opDescriptions.stream().map(desc -> String.format(
                                    ResManager.loadKDString("“%1$s”删除成功。", "DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]), desc))
                            .collect(Collectors.toList());
                    OperationLogUtil.batchWriteOperationLog(getView(),
                            ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]), op, getModelId());
                }
                for (String ss : lstreeparent) {
                    updateParentIsLeafByParent(modelId, Long.parseLong(ss), entityName);
                }
                deleteMemberPerm(memberTreeIds, dimId, modelId);
                QueryDimensionServiceHelper.delectDimensionDefaultValue(memberTreeIds, dimNum, modelId);// 删除默认值
                AnalysisPageServiceHelper.checkAnalysisHelperMember(memberTreeIds);// 删除分析页设置
                // docs holds the originally selected rows, shared ones included.
                if (memberModels.contains(entityName)){
                    updateRedirectMember(docs, entityName);
                }
                if (AccountMemberUtil.dimMapEntityIds.contains(entityName)){
                    AccountMemberUtil.updateDimMapMember(memberTreeIds, dimId, modelId);
                }
                // 删除关联自定义维度对应的字典值数据
                deleteCustomProValues(modelId, toDelMembers);
                // 删除内部交易成员
                if ("bcm_entitymembertree".equals(entityName)) {
                    deleteAdditionalMember(DimTypesEnum.INTERCOMPANY.getNumber(), "bcm_intercompanymember", numbers);
                    deleteTaskStatus(memberTreeIds);
                    if (DimensionServiceHelper.existsMyCompanyDim(modelId)) {
                        deleteAdditionalMember(DimTypesEnum.MYCOMPANY.getNumber(), "bcm_mycompanymember", numbers);
                    }
                } else if ("bcm_currencymembertree".equals(entityName)) {
                    // 删除过程维度辅助表
                    deleteAdditionalMember(DimTypesEnum.PROCESS.getNumber(), "bcm_processmember", numbers);
                }

                // OLAP members are dropped after the relational deletes in the same try block.
                if (olapNumbers.size() > 0) {
                    // 删除olap中的维度成员数据
                    OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, olapNumbers);
                }
                // Non-entity dimensions use scheme 0. Under RPT, a missing "DefaultScheme" gives a
                // null row here. Under CM, a missing tree-click cache value fails the parse.
                // Either exception rolls back the whole delete.
                Long schemeId = 0l;
                if ("bcm_entitymembertree".equals(entityName)) {
                    if (isRPT()) {
                        QFilter qf = new QFilter("number", "=", "DefaultScheme");
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
                        schemeId = dynamicObject.getLong("id");
                    } else if (isCM()) {
                        schemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
                    }
                }
                DimMemberSortUtil.upadteDimChangeTime(modelId, schemeId, dimId, "changetime");
            } catch (Throwable e2) {
                tx.markRollback();
                throw new KDBizException(e2.getMessage());
            }
        }
        // The tree is cleared and reloaded with strategy E so removed nodes disappear from the
        // view.
        deleteSearchCache();
        TreeView tree = (TreeView) getView().getControl("treeviewap");
        tree.deleteAllNodes();
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin", new Object[0]));
        searchDimension(EnumTime.E, null);
        refreshMembers();
    }

    private void deleteCustomProValues(Long modelID, Collection<String> toDelMembers) {
        QFilter qf = new QFilter("model", "=", modelID);
        qf.and("member", "in", LongUtil.toLongList(toDelMembers));
        DeleteServiceHelper.delete("bcm_dimcustompro_value", qf.toArray());
    }

    /**
     * Removes the rows of the member entity linked to the tree rows. An empty list returns early.
     */
    private void deleteMembers(String entityName, List<String> members) {
        if (CollectionUtils.isEmpty(members)) return;
        String member = DimensionUtil.getMemberName(entityName);
        BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(member), members.toArray());
    }

    /**
     * 修改成员动态化日志
     *
     * @param deleteTreeMember 所有删除的成员
     */
    protected void addDimensionChangeLog(Set<String> deleteTreeMember) {
        String menberentityid = getPageCache().get(memberformCacheKey);
        SaveDimMemberHelper.saveDeleteLog(menberentityid, deleteTreeMember, getUserId());
    }

    /**
     * 删除成员权限
     *
     * @param deleteTreeMember 所有删除的成员
     */
    protected void deleteMemberPerm(Set<String> deleteTreeMember, Long dimensionID, Long modelId) {
        // Limited to the given dimension and model, so permissions on same-id rows elsewhere stay.
        QFilter qff1 = new QFilter("member", "in", LongUtil.toLongList(deleteTreeMember))
                .and("dimension", "=", dimensionID).and("model", "=", modelId);
        QFilter[] filters1 = {qff1};
        DeleteServiceHelper.delete("bcm_memberperm", filters1);
    }

    /**
     * 删除精细化科目
     */
    private void deleteAccountYA(Set<String> accountNumber, String modelNum, String dimNum) {
        if (accountNumber.size() > 0) {
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_accountmembertree", "id, member, parent.number, aggoprt, number",
                    new QFilter("number", "in", accountNumber).and(QFilter.of("model.number = ?", modelNum)).toArray());
            Set<Long> ids = new HashSet<>(16);
            Set<Long> memberids = new HashSet<>(16);
            Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
            if (query.size() > 0) {
                query.forEach(v -> {
                    ids.add(v.getLong("id"));
                    memberids.add(v.getLong("member"));
                    // Factors are grouped under the parent number as pairs of (number, aggoprt). A
                    // parent with several rate children gets several pairs.
                    multimap.put(v.getString("parent.number"), Pair.onePair(v.getString("number"), v.getInt("aggoprt")));
                });
            }
            DeleteServiceHelper.delete("bcm_accountmembertree", new QFilter("id", "in", ids).toArray());
            DeleteServiceHelper.delete("bcm_accountmember", new QFilter("id", "in", memberids).toArray());
            OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
            OlapServiceHelper.batchDropDimensionMembers(modelNum, dimNum, accountNumber);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        if (ApplicationTypeEnum.RPT.toString().equals(application.toString())) {
            // 报表不需要设置过程维度按钮
            getView().setVisible(false, new String[]{"baritemegimp"});
        }
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // 判断页面是不是内部交易页面
        String showIC = (String) getView().getFormShowParameter().getCustomParam("showIC");
        boolean isShowIC = "true".equals(showIC);
        if (isShowIC) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        }
        // 未传入模型时取用户之前选择的模型
        if (!isShowIC && (StringUtils.isEmpty(modelId) || modelId.equals("0"))) {
            getPageCache().put("userselectsign", application.toString());
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        } else { // 保存新的空间
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        }
        // 报表需要判断所选的模型是否是报表的模型,如果不是再找到一个.
        if (ApplicationTypeEnum.RPT.toString().equals(application.toString()) && !isRptModel(modelId)) {
            modelId = getOneRptModel();
            if (modelId == null) {
                // 如果找不到，那么左侧不显示
                getView().setVisible(false, new String[]{"splitcontainerap1",
                        "splitcontainerap3"
                        , "flexpanelap7"});
                SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
                getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                return;
            }
        }
        // A null or "0" model hides the header and left side without any notification.
        if (modelId == null || modelId.equals("0")) {
            // 如果模型为空不展示头 左侧
            getView().setVisible(false, new String[]{"splitcontainerap1",
                    "splitcontainerap3"
                    , "flexpanelap7"});
            return;
        } else {
            // The enum type field is shown only for the CM application.
            if (ApplicationTypeEnum.CM.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(this.getView()).toString())) {
                this.getView().setVisible(true, new String[]{"enumtype"});
            }
            getPageCache().put("KEY_MODEL_ID", modelId);
            searchDimension(getTimer(), null);
            this.getModel().setValue("model", modelId);
            settingButtonIsVisibleByConfigParam();
            this.getView().setVisible(false, new String[]{"dimup", "dimdown"});

        }

    }

    private void settingButtonIsVisibleByConfigParam() {
        // The sync-member buttons stay visible only when isHwApp is true.
        if (ConfigServiceHelper.isHwApp()) {
            return;
        }
        getView().setVisible(false, new String[]{"syncmember", "baritemmember"});// 同步成员按钮不可见
    }

    /**
     * 判断所给的ModelId是否是报表类型或，公共模型类型
     */
    private boolean isRptModel(String modelid) {
        QFilter idqf = new QFilter("id", "=", LongUtil.toLong(modelid));
        QFilter typeqf = new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
        return QueryServiceHelper.exists("bcm_model", new QFilter[]{idqf, typeqf});
    }

    /**
     * 找到一个当前用户有权限的报表或公共模型
     *
     * @return 模型ID，找不到时为null
     */
    private String getOneRptModel() {
        // Candidate models are the union of models granted by function permission, models where
        // the user or any of the user's groups is an administrator, and permitted data-set
        // objects.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter permfilter = new QFilter(BcmFunPermissionHelper.USERFIELD, "=", userId);
        QFilter permfilter2 = new QFilter("entryentity.entitytype", "=", this.getView().getEntityId());
        // 取出有权限的模型
        Set<Long> set = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[]{permfilter, permfilter2});
        // 模型管理员也可以看到
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        QFilter adminfilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        Set<Long> adminmodelIds = new HashSet<>(10);
        QueryServiceHelper
                .query("bcm_modelperm", "model", new QFilter[]{adminfilter})
                .forEach(p -> adminmodelIds.add(p.getLong("model")));
        set.addAll(adminmodelIds);
        // 数据集权限
        HasPermDimObjResult perResult = PermissionServiceHelper.getHasPermDimObjs(userId,
                AppMetadataCache.getAppInfo(ModelUtil.queryApp(getView()).getAppnum()).getId(), this.getView().getEntityId(), "47150e89000000ac");
        // With full data-set permission, no data-set objects are added. The candidates then come
        // only from function and admin permission.
        if (!perResult.hasAllDimObjPerm()) {
            set.addAll(perResult.getHasPermDimObjs());
        }

        QFilter qfilter = new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
        QFilter haspermfilter = new QFilter("id", "in", set);
        // 找到一个满足条件的模型
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[]{qfilter, haspermfilter});
        if (model != null) {
            return model.getString("id");
        }
        return null;
    }


}
