package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * Lookups and writes for members of one dimension during a batch import; most reads go through a
 * per-import cache.
 */
public interface IPersistent {

    /**
     * prepare persistent contexts
     */
    void preInitData();

    /**
     * get one
     */
    DynamicObject getById(long id, boolean isForceRefresh);

    /**
     * 检查共享成员是否已经存在
     */
    boolean existShareMember(String memberNumber, String parentNumber);

    /**
     * 获取父节点下的共享成员
     */
    List<DynamicObject> getMemberByParent(String memberNumber, String parentNumber);

    /**
     * list共享成员
     */
    List<DynamicObject> listShareMembers(String memberNumber);

    /**
     * 获取某个成员在某个严格的生父节点下
     */
    Optional<DynamicObject> getMemberByParent(String memberNumber, long parentId);

    /**
     * 获取当前成员的所有子成员
     */
    List<DynamicObject> listChildMembers(long parentId);

    /**
     * get obtain one member
     *
     * @param isForceRefresh 是否立即重新查询数据库
     */
    Optional<DynamicObject> getNonShareMember(String memberNumber, boolean isForceRefresh);

    /**
     * list all members
     */
    Collection<DynamicObject> listAllMembers(boolean isForceRefresh);

    /**
     * get members by numbers (exclude shared)
     */
    List<DynamicObject> batchGetNonShareMember(Collection<String> memberNumbers);

    /**
     * listMemberByFilter
     */
    @Deprecated
    List<DynamicObject> listMemberByFilter(Predicate<DynamicObject> customFilter);


    /**
     * Ids not found are skipped, not returned as null.
     */
    @Deprecated
    List<DynamicObject> batchGetMembers(Collection<Long> memberIds);

    /**
     * list all numbers
     */
    Set<String> listAllNonShareMemberNumbers();

    /**
     * 获取父节点下的最大序号
     */
    int getParentMaxSequence(long pId);

    /**
     * batch save members
     */
    void batchSave(List<PersistEntry> persistEntries);

    /**
     * batch save or update dataobjects
     */
    void batchSaveOrUpdate(List<DynamicObject> dys);


    /**
     * update some member IsLeaf = false
     */
    @Deprecated
    void updateParentIsLeafProp(Set<Long> parentIds);

    /**
     * update memebers prop.
     */
    void batchUpdateMemberProp(Set<Long> memberIds, String propName, Object propValue);

    /**
     * delete members by ids
     */
    void deleteByIds(List<Long> rollbackIds);
}
