/*
 * Implements IPersistent by reading and writing an in-memory DimensionCachedStore instead of the
 * database. Each call gets its store from CacheStoreManager.getOrCreateStore, using the model,
 * dimension and entity from ImportContextHolder. All calls for the same user and context therefore
 * share one store. The isForceRefresh flags are ignored. Saves, updates and deletes change only
 * the store's objects and indexes.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

public class CachedStoreImpl implements IPersistent {

    private CachedStoreImpl() {
    }

    /**
     * The single shared instance; the private constructor prevents any other.
     */
    final static CachedStoreImpl instance = new CachedStoreImpl();


    private DimensionCachedStore getWorkCacheStore() {
        return CacheStoreManager.getOrCreateStore(
                ImportContextHolder.getModelId(),
                ImportContextHolder.getDimensionId(),
                ImportContextHolder.getEntityName());
    }

    @Override
    public void preInitData() {
        // Only makes sure the store for the current context exists.
        getWorkCacheStore();
    }

    @Override
    public DynamicObject getById(long id, boolean isForceRefresh) {
        return getWorkCacheStore().getById(id);
    }

    @Override
    public boolean existShareMember(String memberNumber, String parentNumber) {
        // True when the store holds at least one member with this number under the given parent
        // number.
        return !getMemberByParent(memberNumber, parentNumber).isEmpty();
    }

    @Override
    public List<DynamicObject> listChildMembers(long parentId) {
        return getWorkCacheStore().listChildMembers(parentId);
    }

    @Override
    public List<DynamicObject> getMemberByParent(String memberNumber, String parentNumber) {
        return getWorkCacheStore().getByNumber(memberNumber, parentNumber, true);
    }

    @Override
    public Optional<DynamicObject> getMemberByParent(String memberNumber, long parentId) {
        // Finds the members with this number and keeps the first one whose parent id equals
        // parentId. A member without a parent yields null, which never equals the long argument.
        return getWorkCacheStore().listByNumber(memberNumber).stream()
                .filter(x -> Objects.equals(parentId, extractParentId.apply(x))).findFirst();
    }

    @Override
    public List<DynamicObject> listShareMembers(String memberNumber) {
        return getWorkCacheStore().listByNumber(memberNumber).stream()
                .filter(x -> ImportHelper.isShareType(x))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<DynamicObject> getNonShareMember(String memberNumber, boolean isForceRefresh) {

        return Optional.ofNullable(getWorkCacheStore().getNonShareMemberByNumber(memberNumber));
    }

    @Override
    public List<DynamicObject> batchGetNonShareMember(Collection<String> memberNumbers) {
        return getWorkCacheStore().listByNumbers(memberNumbers)
                .stream().filter(x -> !ImportHelper.isShareType(x))
                .collect(Collectors.toList());
    }

    @Override
    public List<DynamicObject> listMemberByFilter(Predicate<DynamicObject> customFilter) {
        return getWorkCacheStore().listAllMembers().stream().filter(customFilter).collect(Collectors.toList());
    }

    @Override
    public Collection<DynamicObject> listAllMembers(boolean isForceRefresh) {
        return getWorkCacheStore().listAllMembers();
    }

    @Override
    public Set<String> listAllNonShareMemberNumbers() {
        DimensionCachedStore store = getWorkCacheStore();
        return store.listAllNumbers();
    }

    /**
     * Reads the parent id whether the parent field holds a Long or a loaded object, and returns
     * null when the field is empty.
     */
    private volatile Function<DynamicObject, Long> extractParentId
            = x -> Objects.isNull(x.get("parent")) ? null :
            Long.valueOf(x.get("parent") instanceof Long ? x.getLong("parent") : x.getDynamicObject("parent").getLong("id"));

    @Override
    public int getParentMaxSequence(long parentId) {
        // Takes the largest dseq among the parent's children in the store, or -1 when the parent
        // has none.
        return getWorkCacheStore().listChildMembers(parentId).stream()
                .map(x -> x.getInt("dseq"))
                .max(new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return Integer.compare(o1, o2);
                    }
                }).orElse(-1);
    }

    @Override
    public List<DynamicObject> batchGetMembers(Collection<Long> memberIds) {
        if (CollectionUtils.isEmpty(memberIds)) {
            return Collections.EMPTY_LIST;
        }
        DimensionCachedStore store = getWorkCacheStore();
        // Returns one entry per requested id, in the order the ids are given.
        return memberIds.stream().map(x -> store.getById(x)).collect(Collectors.toList());
    }

    @Override
    public void batchSave(List<PersistEntry> persistEntries) {

        List<DynamicObject> dys = persistEntries.stream()
                .map(x -> x.getMemberTreeDy())
                .collect(Collectors.toList());

        // Each member gets its own new Date before the store re-indexes the list, so the times can
        // differ slightly.
        dys.stream().forEach(x -> x.set("modifytime", new Date()));

        getWorkCacheStore().rebuildIndex(dys);

    }

    @Override
    public void batchSaveOrUpdate(List<DynamicObject> dynamicObjects) {
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // A null or empty list leaves the store untouched.
            getWorkCacheStore().rebuildIndex(dynamicObjects);
        }
    }

    @Override
    public void updateParentIsLeafProp(Set<Long> parentIds) {
        if (CollectionUtils.isEmpty(parentIds)) {
            return;
        }

        // Sets isleaf to false on the cached parent objects in place; nothing is re-indexed.
        batchGetMembers(parentIds).forEach(x -> x.set("isleaf", Boolean.FALSE));
    }

    @Override
    public void batchUpdateMemberProp(Set<Long> memberIds, String propName, Object propValue) {
        if (CollectionUtils.isEmpty(memberIds)) {
            return;
        }

        // Ids with no cached object are skipped. The property is set directly on the cached
        // objects.
        memberIds.stream()
                .map(x -> getWorkCacheStore().getById(x))
                .filter(x -> Objects.nonNull(x))
                .forEach(x -> x.set(propName, propValue));
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // Deletes each id from the store one at a time.
        ids.stream().forEach(x -> getWorkCacheStore().deleteById(x));
    }


}
