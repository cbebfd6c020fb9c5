/*
 * Routes every dimension-member read and write of a batch import to one of two stores: the cached
 * in-memory store when the import context is a dry run, otherwise the database store. The choice
 * is made again on each call, so later calls follow the flag's current value. Most methods only
 * delegate. A few add logic: picking the one editable share member for a number and parent,
 * stamping the modify time and recording overridden ids before a save, and recomputing isleaf for
 * all members from the member tree inside one transaction. Callers use the shared singleton
 * instance.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 持久化代理
 */
public class PersistProxy implements IPersistent {
    private static final Log LOG = LogFactory.getLog(PersistProxy.class);
    /**
     * Field that batchSaveOrUpdate overwrites with the current time on every object it saves.
     */
    public static final String KEY_MODIFYTIME= "modifytime";

    private PersistProxy() {}

    /**
     * The only instance, because the constructor is private; the class holds no state of its own,
     * and all routing reads ImportContextHolder.
     */
    public static final PersistProxy instance = new PersistProxy();

    private IPersistent route() {
        // Evaluated on every call rather than stored, so dry-run reads and writes go to
        // CachedStoreImpl and real imports go to DBStoreImpl.
        return ImportContextHolder.isDryRun() ? CachedStoreImpl.instance : DBStoreImpl.instance;
    }

    @Override
    public void preInitData() {
        route().preInitData();
    }


    @Override
    public DynamicObject getById(long id, boolean isForceRefresh) {
        return route().getById(id, isForceRefresh);
    }

    /**
     * @return 是否存在指定成员编码以指定父节点作为关联上级的共享成员
     */
    @Deprecated
    @Override
    public boolean existShareMember(String memberNumber, String parentNumber) {
        return route().existShareMember(memberNumber, parentNumber);
    }

    /**
     * @return 以指定父节点作为关联上级的指定编码的共享的成员列表
     */
    @Override
    public List<DynamicObject> getMemberByParent(String memberNumber, String parentNumber) {
        return route().getMemberByParent(memberNumber, parentNumber);
    }

    @Override
    public List<DynamicObject> listShareMembers(String memberNumber) {
        return route().listShareMembers(memberNumber);
    }

    public Optional<DynamicObject> getEditableShareMember(String memberNumber, String parentNumber, String longNumber) {
        // 1.过滤指定的所有共享成员数据
        List<DynamicObject> shareMembers = route().getMemberByParent(memberNumber, parentNumber);
        // 从所有共享数据中找到一个长编码满足条件的共享数据
        shareMembers = shareMembers.stream().filter(member -> {
            // A null or empty longNumber skips this check, so members with any long number pass.
            // Otherwise the member's long number must match exactly.
            if(StringUtils.isNotEmpty(longNumber) && !member.getString("longnumber").equals(longNumber)) {
                return false;
            }
            // 2.获取其上级
            Long parentId = ImportHelper.getBaseDataIdCompatible(member, "parent.id");
            // Members with no parent id, or whose parent cannot be loaded, are dropped instead of
            // failing the lookup.
            if(Objects.isNull(parentId)){
                return false;
            }
            // Goes through the proxy, not a fixed store, so a dry run resolves the parent from the
            // cache as well.
            DynamicObject parent =  PersistProxy.instance.getById(parentId, false);
            if(Objects.isNull(parent)){
                return false;
            }
            // 3.找到关联上级是非共享节点的节点,符合页面编辑的
            // 像"综合"作为父节点的数据虽然展示出来, 但是他是一个非编辑会员状态,禁止编辑,因此这里判定只有关联“非共享”节点才可编辑
            return !ImportHelper.isShareType(parent) && !StorageTypeEnum.UNSHARE.index.equals(parent.getString("storagetype"));
        }).collect(Collectors.toList());
        // 3.这里导入时不支持一个操作行对应多个不同DB中的共享记录, 可能返回脏数据
        if(shareMembers.size() > 1){
            // More than one match counts as dirty data, and the error carries the member number
            // and the match count. For example, two qualifying rows for one number and parent
            // throw, and zero rows give Optional.empty().
            throw new KDBizException(DimensionImportContext.ERROR_DIRTY_DATA, memberNumber, shareMembers.size());
        }
        // 4.找到唯一一个满足条件的节点
        return shareMembers.stream().findFirst();
    }

    /**
     * 根据成员编码、上级Id获取子成员
     */
    @Override
    public Optional<DynamicObject> getMemberByParent(String memberNumber, long parentId) {
        return route().getMemberByParent(memberNumber, parentId);
    }


    /**
     * 根据上级Id查询子节点数据
     */
    @Override
    public List<DynamicObject> listChildMembers(long parentId) {
        return route().listChildMembers(parentId);
    }

    @Override
    public Optional<DynamicObject> getNonShareMember(String memberNumber, boolean isForceRefresh) {
        return route().getNonShareMember(memberNumber, isForceRefresh);
    }

    /**
     * @param isForceRefresh true 强制刷新 | false 不刷新
     * @return 当前维度的所有成员数据
     */
    @Override
    public Collection<DynamicObject> listAllMembers(boolean isForceRefresh) {
        return route().listAllMembers(isForceRefresh);
    }

    @Override
    public List<DynamicObject> batchGetNonShareMember(Collection<String> memberNumbers) {
        return route().batchGetNonShareMember(memberNumbers);
    }

    @Override
    public List<DynamicObject> listMemberByFilter(Predicate<DynamicObject> customFilter) {
        return route().listMemberByFilter(customFilter);
    }

    /**
     * 当前维度的所有非共享成员编码
     */
    @Override
    public Set<String> listAllNonShareMemberNumbers() {
        return route().listAllNonShareMemberNumbers();
    }

    @Override
    public int getParentMaxSequence(long parentId) {
        return route().getParentMaxSequence(parentId);
    }

    @Override
    public List<DynamicObject> batchGetMembers(Collection<Long> memberIds) {
        return route().batchGetMembers(memberIds);
    }

    @Override
    public void batchSave(List<PersistEntry> persistEntries) {
        route().batchSave(persistEntries);
    }

    @Override
    public void batchSaveOrUpdate(List<DynamicObject> dynamicObjects) {
        //强制设置修改时间为当前时间
        dynamicObjects.stream().forEach(obj -> obj.set(KEY_MODIFYTIME, new Date()));
        // Runs after the time stamp and before the save. Each object must already hold an id,
        // because getLong("id") is recorded as overridden even before the store persists it.
        ImportContextHolder.addBatchOverrideMemberIds(dynamicObjects.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList()));

        route().batchSaveOrUpdate(dynamicObjects);
    }

    @Override
    public void updateParentIsLeafProp(Set<Long> parentIds) {
        route().updateParentIsLeafProp(parentIds);
    }

    @Override
    public void batchUpdateMemberProp(Set<Long> memberIds, String propName, Object propValue) {
        route().batchUpdateMemberProp(memberIds, propName, propValue);
    }

    /**
     * 同步设置数据库成员isleaf属性
     */
    public void syncMemberNodeIsLeaf() {
        long bTick =  System.currentTimeMillis();
        // The isleaf updates run in one required transaction. Closing the handle without
        // markRollback lets both updates take effect together.
        try(TXHandle tx = TX.required()) {
            try {
                // Forces a refresh so the tree is built from current data, not from a stale cached
                // list.
                Collection<DynamicObject> allMembers = route().listAllMembers(true);
                if(allMembers.isEmpty()){
                    // With no members, the method returns here, which also skips the timing log at
                    // the end.
                    return;
                }
                // Each node with no children in this tree is treated as a leaf, and every other
                // node is treated as a non-leaf. Share references are included when the tree is
                // built.
                DimensionTree<String, DimensionNode> originMemberTree = DimensionNode.createDimTreeWithShareRef(allMembers.toArray(new DynamicObject[0]));
                // Capacities are sizing hints only. For example, 90 members give 30 for non-leaves
                // and 60 for leaves.
                Set<Long> nonLeafids = new HashSet<>(allMembers.size() / 3);
                Set<Long> leafids = new HashSet<>(allMembers.size() / 3 * 2);
                // 遍历树节点
                originMemberTree.dfsPreOrder(treeNode -> {
                    if(CollectionUtils.isEmpty(treeNode.getChildren())){
                        leafids.add(treeNode.getData().getId());
                    } else{
                        nonLeafids.add(treeNode.getData().getId());
                    }
                });
                //非子节点设置isleaf为false
                route().batchUpdateMemberProp(nonLeafids, "isleaf", Boolean.FALSE);
                route().batchUpdateMemberProp(leafids, "isleaf", Boolean.TRUE);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // Logs the elapsed milliseconds between the start tick and the end of the transaction.
        LOG.info("dimension_import:: sync member is leaf cost time: " + (System.currentTimeMillis() - bTick));
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        route().deleteByIds(ids);
    }

}
