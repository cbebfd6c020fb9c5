/*
 * Reads and writes dimension members for a batch import, answering most lookups from the batch
 * cache held by ImportContextHolder and going to the database only when a caller forces a refresh
 * or writes. Lookup methods combine the cache's id, number and parent indexes, then filter by
 * storage type to tell share members from non-share ones. Writes go through BusinessDataWriter, in
 * chunks of at most 999 objects, and deletions are applied to both the database and the cache.
 * preInitData should run first so that the cache is built before any lookup.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * Database persist implements
 */
public class DBStoreImpl implements IPersistent {

    protected final static Log LOG = LogFactory.getLog(DBStoreImpl.class);

    /**
     * The constructor is private, so callers in the package use the single shared instance below.
     */
    private DBStoreImpl() {
    }

    final static DBStoreImpl instance = new DBStoreImpl();

    @Override
    public void preInitData() {
        // initialize the db cache
        ImportContextHolder.getOrCreateBatchDbCacheInstance();
    }

    /**
     * With isForceRefresh the member is reloaded from the database by id. Otherwise it comes from
     * the cache, and null is returned when the cache has no such id.
     */
    @Override
    public DynamicObject getById(long id, boolean isForceRefresh) {
        if (isForceRefresh) {
            return BusinessDataServiceHelper.loadSingle(PersistentHelper.getEntityName(),
                    PersistentHelper.selectFields(), new QFilter("id", "=", id).toArray());
        }
        Optional<DynamicObject> value = ImportContextHolder.getOrCreateBatchDbCacheInstance().getByIdFromCache(id);
        return value.isPresent() ? value.get() : null;
    }

    @Deprecated
    @Override
    public boolean existShareMember(String memberNumber, String parentNumber) {

        // A non-empty result means at least one share member with this number exists under the
        // named parent.
        List<DynamicObject> matchedDys = getMemberByParent(memberNumber, parentNumber);
        return !matchedDys.isEmpty();
    }

    @Override
    public List<DynamicObject> getMemberByParent(String memberNumber, String parentNumber) {
        // The number matches are copied into a new list so that retainAll can narrow it without
        // changing the list the cache returned.
        List<DynamicObject> matchedDys = new ArrayList<>(16);
        matchedDys.addAll(ImportContextHolder.getOrCreateBatchDbCacheInstance().getByNumberFromCache(memberNumber));

        // This keeps only the objects that also appear in the cache's lookup by parent number. It
        // gives the members that have this number and sit under that parent.
        matchedDys.retainAll(ImportContextHolder.getOrCreateBatchDbCacheInstance().getByParentNumberFromCache(parentNumber));

        // Of the intersection, only members whose storagetype equals the SHARE index are returned.
        return matchedDys.stream()
                .filter(x -> StorageTypeEnum.SHARE.index.equals(x.getString("storagetype")))
                .collect(Collectors.toList());
    }

    @Override
    public List<DynamicObject> listShareMembers(String memberNumber) {
        List<DynamicObject> matchedDys = ImportContextHolder.getOrCreateBatchDbCacheInstance().getByNumberFromCache(memberNumber);

        // Unlike getMemberByParent, share type is decided here by ImportHelper.isShareType rather
        // than by comparing storagetype.
        return matchedDys.stream().filter(x -> ImportHelper.isShareType(x)).collect(Collectors.toList());
    }

    @Override
    public Optional<DynamicObject> getMemberByParent(String memberNumber, long parentId) {
        List<DynamicObject> matchedDys = new ArrayList<>(16);
        matchedDys.addAll(ImportContextHolder.getOrCreateBatchDbCacheInstance().getByNumberFromCache(memberNumber));
        // It intersects by parent id instead of parent number, and storage type is not filtered. A
        // number should match at most one member under a given parent.
        matchedDys.retainAll(ImportContextHolder.getOrCreateBatchDbCacheInstance().getByParentIdFromCache(parentId));

        // Two or more hits mean the cached data is inconsistent, and the call fails instead of
        // picking one.
        checkMemberUnique(matchedDys);
        return matchedDys.stream().findFirst();
    }

    @Override
    public List<DynamicObject> listChildMembers(long parentId) {
        return ImportContextHolder.getOrCreateBatchDbCacheInstance().getByParentIdFromCache(parentId);
    }

    @Override
    public Optional<DynamicObject> getNonShareMember(String memberNumber, boolean isForceRefresh) {
        // The database query matches the current dimension, model and number while excluding the
        // SHARE storage type. loadSingle gives null when nothing matches, which is wrapped as an
        // empty Optional.
        if (isForceRefresh) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("dimension.id", "=", PersistentHelper.getDimensionId());
            qfBuilder.add("model.id", "=", PersistentHelper.getModelId());
            qfBuilder.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
            qfBuilder.add("number", "=", memberNumber);
            return Optional.ofNullable(BusinessDataServiceHelper.loadSingle(PersistentHelper.getEntityName(), PersistentHelper.selectFields(), qfBuilder.toArray()));
        }
        List<DynamicObject> matchedDys = new ArrayList<>(16);
        matchedDys.addAll(ImportContextHolder.getOrCreateBatchDbCacheInstance().getByNumberFromCache(memberNumber));
        // On the cache path, share members are dropped before the uniqueness check, so a number
        // may have many share copies but only one non-share member.
        List<DynamicObject> nonShareMembers = matchedDys.stream().filter(x -> !StorageTypeEnum.SHARE.index.equals(x.getString("storagetype"))).collect(Collectors.toList());
        checkMemberUnique(nonShareMembers);
        return nonShareMembers.stream().findFirst();
    }

    /**
     * It fails only when there are two or more members. For example, two cached non-share members
     * numbered "A" raise ERROR_DIRTY_DATA with the arguments "A" and 2, while an empty or
     * single-element collection passes.
     */
    private void checkMemberUnique(Collection<DynamicObject> members) {
        if (!CollectionUtils.isEmpty(members) && members.size() > 1) {
            String memberNumber = members.iterator().next().getString("number");
            throw new KDBizException(DimensionImportContext.ERROR_DIRTY_DATA, memberNumber, members.size());
        }
    }

    @Override
    public List<DynamicObject> batchGetNonShareMember(Collection<String> memberNumbers) {
        // A null argument is treated as an empty request and yields an empty list.
        if (Objects.isNull(memberNumbers)) {
            memberNumbers = Collections.EMPTY_LIST;
        }
        List<DynamicObject> matchedDys = new ArrayList<>(memberNumbers.size());
        // A number that appears twice in the input adds its members twice, because the results are
        // not deduplicated.
        memberNumbers.stream().forEach(x -> {
            matchedDys.addAll(ImportContextHolder.getOrCreateBatchDbCacheInstance().getByNumberFromCache(x));
        });

        return matchedDys.stream().filter(x -> !StorageTypeEnum.SHARE.index.equals(x.getString("storagetype"))).collect(Collectors.toList());
    }

    @Override
    public Set<String> listAllNonShareMemberNumbers() {
        return ImportContextHolder.getOrCreateBatchDbCacheInstance().getAllNumbers();
    }

    @Override
    public Collection<DynamicObject> listAllMembers(boolean isForceRefresh) {
        // A forced refresh loads every member of the current dimension and model from the database
        // instead of from the cache.
        if (isForceRefresh) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("dimension.id", "=", PersistentHelper.getDimensionId());
            qfBuilder.add("model.id", "=", PersistentHelper.getModelId());
            return Arrays.asList(BusinessDataServiceHelper.load(PersistentHelper.getEntityName(), PersistentHelper.selectFields(), qfBuilder.toArray()));
        }

        return ImportContextHolder.getOrCreateBatchDbCacheInstance().getAllFromCache();
    }

    @Override
    public List<DynamicObject> listMemberByFilter(Predicate<DynamicObject> customFilter) {
        // Filtering always runs over the cached members, never a fresh database load.
        return listAllMembers(false).stream().filter(customFilter).collect(Collectors.toList());
    }


    @Override
    public int getParentMaxSequence(long parentId) {

        // The largest dseq among the cached children of parentId is returned, or -1 when there are
        // none.
        List<DynamicObject> child = ImportContextHolder.getOrCreateBatchDbCacheInstance().getByParentIdFromCache(parentId);

        // For the bcm_entitymembertree entity, children whose dseq is 10000 are left out. For
        // example, children with dseq 1, 3 and 10000 give 3 there, but 10000 for other entities.
        if ("bcm_entitymembertree".equals(ImportContextHolder.getEntityName())) {
            child = child.stream().filter(x -> !Objects.equals(10000, x.getInt("dseq"))).collect(Collectors.toList());
        }

        if (!child.isEmpty()) {
            return child.stream().map(x -> x.getInt("dseq")).max(new Comparator<Integer>() {
                @Override
                public int compare(Integer o1, Integer o2) {
                    return o1.compareTo(o2);
                }
            }).get();
        }
        return -1;

    }

    @Override
    public List<DynamicObject> batchGetMembers(Collection<Long> memberIds) {

        if (Objects.isNull(memberIds)) {
            memberIds = Collections.EMPTY_LIST;
        }

        return memberIds.stream().map(x -> ImportContextHolder.getOrCreateBatchDbCacheInstance().getByIdFromCache(x))
                .filter(x -> x.isPresent())
                .map(x -> x.get())
                .collect(Collectors.toList());
    }

    @Override
    public void batchSave(List<PersistEntry> persistEntries) {
        // The object type is taken from the first entry, so the list must not be empty.
        DynamicObjectType memberObjectType = persistEntries.get(0).getMemberDy().getDynamicObjectType();
        // Member objects are saved in one write, then the matching tree objects are saved through
        // the chunked writer.
        BusinessDataWriter.save(memberObjectType, persistEntries.stream()
                .map(x -> x.getMemberDy())
                .collect(Collectors.toList()).toArray(new DynamicObject[0]));
        // 更新树
        batchSaveWithUpdateCache(persistEntries.stream()
                .map(x -> x.getMemberTreeDy()).collect(Collectors.toList()).toArray(new DynamicObject[0]));
    }

    @Override
    public void batchSaveOrUpdate(List<DynamicObject> dynamicObjects) {
        // A null or empty list is skipped, so no write happens.
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            batchSaveWithUpdateCache(dynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void updateParentIsLeafProp(Set<Long> parentIds) {
        if (CollectionUtils.isEmpty(parentIds)) {
            return;
        }

        // 更新树上节点的状态
        DynamicObject[] parentDys = BusinessDataServiceHelper.load(ImportContextHolder.getEntityName(), "id,isleaf", new QFilter("id", "in", new ArrayList<>(parentIds)).toArray());
        for (DynamicObject dy : parentDys) {
            dy.set("isleaf", false);
        }
        batchSaveWithUpdateCache(parentDys);
    }

    @Override
    public void batchUpdateMemberProp(Set<Long> memberIds, String propName, Object propValue) {
        if (CollectionUtils.isEmpty(memberIds)) {
            return;
        }

        // Only id and the named property are loaded from the import entity. Every matching row
        // gets the same value.
        DynamicObject[] parentDys = BusinessDataServiceHelper.load(ImportContextHolder.getEntityName(), "id," + propName, new QFilter("id", "in", new ArrayList<>(memberIds)).toArray());
        for (DynamicObject dy : parentDys) {
            dy.set(propName, propValue);
        }
        batchSaveWithUpdateCache(parentDys);
    }

    @Override
    public void deleteByIds(List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        // The rows are deleted from the database first, then the same ids are dropped from the
        // batch cache so that later lookups no longer return them.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ImportContextHolder.getEntityName()), ids.toArray(new Long[0]));
        ImportContextHolder.getOrCreateBatchDbCacheInstance().deleteMember(ids);
    }

    /**
     * Chunked saving: fewer than 999 objects go out in one write. Otherwise full chunks of 999 are
     * written in turn and any remainder last, so 2000 objects give writes of 999, 999 and 2, and
     * exactly 999 give a single write. All objects must share the first one's type.
     */
    private void batchSaveWithUpdateCache(DynamicObject[] members) {
        if (Objects.nonNull(members) && members.length > 0) {
            DynamicObjectType objectType = members[0].getDynamicObjectType();
            int batchSize = 999;
            if (members.length < batchSize) {
                BusinessDataWriter.save(objectType, members);
            } else {
                List<DynamicObject> batch = new ArrayList<>(batchSize);
                for (int i = 0; i < members.length; i++) {
                    batch.add(members[i]);
                    if (batch.size() >= batchSize) {
                        BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                        batch.clear();
                    }
                }

                if (!batch.isEmpty()) {
                    BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                    batch.clear();
                }
            }

        }
    }

    /**
     * For example, entity E and operation save give "dimension_import:: entity: E, operate: save,
     * ".
     */
    private String genLogPrefix(String operationName) {
        return String.format("dimension_import:: entity: %s, operate: %s, ", ImportContextHolder.getEntityName(), operationName);
    }
}
