/*
 * Keeps an in-memory copy of every member of the import's current dimension, indexed four ways: by
 * id, by number, by parent id and by parent number. The constructor loads it at once, so the
 * import context in ImportContextHolder must already hold the dimension, model and entity. Loading
 * reads all member ids, fetches the full objects in batches, adds the shield rule and, for the
 * account tree, the account scale, then indexes each object. Lookups load the cache first if it is
 * not loaded yet. Adds, updates and deletes keep the four indexes in step with one another.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;

public class BatchDbCache {
    protected static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(true, BatchDbCache.class);

    /**
     * Largest number of ids sent in one load query; for example 250000 ids are fetched in three
     * loads of 100000, 100000 and 50000.
     */
    protected final static int DB_BATCH_SIZE = 100000;

    /**
     * Loads the whole dimension here, so building an instance costs one id query plus one load per
     * DB_BATCH_SIZE ids.
     */
    public BatchDbCache() {
        initCache();
    }

    /**
     * 是否初始化过缓存
     */
    private boolean _isCacheInited = false;

    /**
     * 缓存的所有维度成员
     */
    private Map<Long, DynamicObject> idIndex = Collections.synchronizedMap(new HashMap<>(1024));

    /**
     * 按编号索引的缓存成员
     */
    private Map<String, Map<Long, DynamicObject>> numberIndex = Collections.synchronizedMap(new HashMap<>(1024));
    /**
     * 按上级ID索引的缓存成员
     */
    private Map<Long, Map<Long, DynamicObject>> parentIdIndex = Collections.synchronizedMap(new HashMap<>(1024));
    /**
     * 按上级编号索引的缓存成员
     */
    private Map<String, Map<Long, DynamicObject>> parentNumberIndex = Collections.synchronizedMap(new HashMap<>(1024));

    /**
     * Empties all four indexes but leaves the loaded flag set, so the getters do not reload from
     * the database afterwards.
     */
    public void clearCurrentBatchDBCache() {
        idIndex.clear();
        numberIndex.clear();
        parentIdIndex.clear();
        parentNumberIndex.clear();
    }

    /**
     * The method is synchronized and checks the flag first, so concurrent first callers load only
     * once. The flag is set only after every step succeeds, so a load that throws is run again on
     * the next call.
     */
    private synchronized void initCache() {
        if (_isCacheInited) {
            return;
        }
        long tick = System.currentTimeMillis();
        String dimNum = ImportContextHolder.getImportContext().getImportDimension().getString("number");
        String modelNum = ImportContextHolder.getImportContext().getImportModel().getString("number");
        // 查出当前维度下所有成员的ID
        List<Long> ids = MemberReader.getAllNodeByDimNum(dimNum, modelNum).stream().map(m -> m.getId()).collect(Collectors.toList());
        List<DynamicObject> entityList = new ArrayList<>(ids.size());
        LOG.info(String.format("dimension_import:: initCache query id cost time: %s, id size: %s",
                System.currentTimeMillis() - tick, ids.size()));
        //分批查询成员信息放入cache表，避免重复查询
        tick = System.currentTimeMillis();
        // Each pass moves the first DB_BATCH_SIZE ids into a set, removes them from the list and
        // loads them; removeAll also drops repeated ids, so each id is loaded once.
        while (!ids.isEmpty()) {
            Set<Long> tmpIds = new HashSet<>(BatchDbCache.DB_BATCH_SIZE);
            if (ids.size() > BatchDbCache.DB_BATCH_SIZE) {
                tmpIds.addAll(ids.subList(0, BatchDbCache.DB_BATCH_SIZE));
            } else {
                tmpIds.addAll(ids);
            }
            ids.removeAll(tmpIds);
            entityList.addAll(loadEntity(
                    ImportContextHolder.getEntityName(),
                    PersistentHelper.selectFields(ImportContextHolder.getEntityName(),
                            ImportContextHolder.getImportType()),
                    tmpIds));
        }
        LOG.info(String.format("dimension_import:: initCache load data cost time: %s, id size: %s",
                System.currentTimeMillis() - tick, ids.size()));
        tick = System.currentTimeMillis();
        // The shield rule map is keyed by member id, and only members that appear in it get a
        // shielddim value.
        Map<Long, String> shieldMap = getShieldRules();
        Map<String, String> scales = new HashMap<>(16);
        // Scales are read only for the account member tree entity; for other entities the map
        // stays empty and accountscale is never set.
        if ("bcm_accountmembertree".equals(ImportContextHolder.getEntityName())) {
            scales = getAccountScale();
        }
        for (DynamicObject member: entityList) {
            long id = member.getLong("id");
            if (shieldMap.containsKey(id)) {
                member.set("shielddim", shieldMap.get(id));
            }
            if (!scales.isEmpty()) {
                // A member whose number has no scale row gets accountscale set to null.
                member.set("accountscale", scales.get(member.getString("number")));
            }
            addOrUpdateMember(member);
        }
        LOG.info(String.format("dimension_import:: initCache addOrUpdateMember cost time: %s, id size: %s",
                System.currentTimeMillis() - tick, ids.size()));
        _isCacheInited = true;
    }


    /**
     * Reads the shield rule rows of the current model as member id to rule; if one member has
     * several rows, the first one read is kept.
     */
    private Map<Long, String> getShieldRules(){
        QFBuilder filter = new QFBuilder("rule.model","=",ImportContextHolder.getModelId());
        return QueryServiceHelper.query("bcm_aggshieldruledis","id, member, rule.rule",filter.toArray()).stream()
               .collect(Collectors.toMap(x->x.getLong("member"),x->x.getString("rule.rule"),(v1,v2)->v1));
    }

    /**
     * Maps account number to scale for the current model; when a number repeats, the first row
     * read is kept.
     */
    private Map<String, String> getAccountScale(){
        QFBuilder filter = new QFBuilder("model","=",ImportContextHolder.getModelId());
        return QueryServiceHelper.query("bcm_accountscale","accountnumber, scale",filter.toArray()).stream()
                .collect(Collectors.toMap(x->x.getString("accountnumber"), x->x.getString("scale"), (v1, v2)->v1));
    }

    /**
     * Loads the objects whose ids are in the set, reading only the given fields of the given
     * entity.
     */
    private List<DynamicObject> loadEntity(String entityName, String fields, Set<Long> ids) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                entityName, fields, new QFilter[]{new QFilter("id", "in", ids)});
        return Arrays.asList(dynamicObjects);
    }


    /**
     * 新增或者更新到缓存
     */
    private void addOrUpdateMember(DynamicObject memberDy) {
        // Rejects a null object or an id of zero or less. When the id is already cached, the
        // method first removes the id from the buckets of the old number and the old parent. A
        // renamed or moved member is therefore not listed under both its old and its new keys.
        if (Objects.isNull(memberDy)) {
            throw new IllegalArgumentException("param memberDy is null");
        }
        if (memberDy != null) {
            long memberId = memberDy.getLong("id");
            if (memberId <= 0) {
                throw new IllegalArgumentException("memberDy is invalid: id need exceed 0");
            }
            String memberNumber = memberDy.getString("number");
            Optional<DynamicObject> existingCacheMem = Optional.ofNullable(idIndex.get(memberId));
            idIndex.put(memberId, memberDy);

            if (Objects.isNull(numberIndex.get(memberNumber))) {
                numberIndex.put(memberNumber, Collections.synchronizedMap(new HashMap<>(1)));
            }
            if (existingCacheMem.isPresent()) {
                String existingNumber = existingCacheMem.get().getString("number");
                numberIndex.get(existingNumber).remove(memberId);
            }
            numberIndex.get(memberNumber).put(memberId, memberDy);

            // A parent id of zero or less means the member has no parent, so it is kept out of
            // both parent indexes.
            long parentId = ImportHelper.getBaseDataIdCompatible(memberDy, "parent");
            if (existingCacheMem.isPresent()) {
                long existingParentId = ImportHelper.getBaseDataIdCompatible(existingCacheMem.get(), "parent");
                if (existingParentId > 0) {
                    parentIdIndex.get(existingParentId).remove(memberId);
                    // The old parent's number is read from idIndex, so the old parent must itself
                    // be cached.
                    String existingParentNum = idIndex.get(existingParentId).getString("number");
                    parentNumberIndex.get(existingParentNum).remove(memberId);
                }
            }
            if (parentId > 0) {
                parentIdIndex.computeIfAbsent(parentId, k -> Collections.synchronizedMap(new HashMap<>(4)));

                parentIdIndex.get(parentId).put(memberId, memberDy);


                // The parent field holds either a loaded object or a Long id. For an id, the
                // parent number comes from idIndex, so that parent must be cached before its child
                // is added.
                Object parent = memberDy.get("parent");
                String parentNumber = null;
                if (parent instanceof DynamicObject) {
                    parentNumber = ((DynamicObject) parent).getString("number");
                } else {
                    parentNumber = idIndex.get((Long) parent).getString("number");
                }

                parentNumberIndex.computeIfAbsent(parentNumber, k -> Collections.synchronizedMap(new HashMap<>(4)));

                parentNumberIndex.get(parentNumber).put(memberId, memberDy);
            }
        }
    }

    /**
     * Removes each id from all four indexes; ids not in the cache are skipped. The parent number
     * is read from the member's parent object.
     */
    public synchronized void deleteMember(Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids))
            return;
        ids.stream().forEach(id -> {
            DynamicObject member = idIndex.remove(id);
            if (Objects.nonNull(member)) {
                String existingNumber = member.getString("number");
                numberIndex.get(existingNumber).remove(id);
                long parentId = ImportHelper.getBaseDataIdCompatible(member, "parent");
                if (parentId > 0) {
                    parentIdIndex.get(parentId).remove(id);
                    String existingParentNum = member.getDynamicObject("parent").getString("number");
                    parentNumberIndex.get(existingParentNum).remove(id);
                }
            }
        });
    }

    /**
     * 当数据保存过程中存在单据更新的情况， 需要保存完成后从数据库中重新查询完整对象
     */
    @Deprecated
    public synchronized void updateMemberById(Long[] ids) {
        // Reloads the given ids from the database with the import's field list. It then puts them
        // into the cache instance held by ImportContextHolder, which may not be this instance.
        if (Objects.isNull(ids) || ids.length == 0)
            return;
        String entityName = ImportContextHolder.getEntityName();
        DynamicObject[] entities = BusinessDataServiceHelper.load(entityName,
                PersistentHelper.selectFields(entityName, ImportContextHolder.getImportType()),
                new QFilter("id", "in", ids).toArray());
        ImportContextHolder.getOrCreateBatchDbCacheInstance().addOrUpdateBatchMember(entities);
    }

    /**
     * 用传入的成员对象更新缓存
     */
    public synchronized void updateMembers(List<DynamicObject> entities) {
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }
        // Like updateMemberById, this writes to the ImportContextHolder instance rather than to
        // this object directly.
        ImportContextHolder.getOrCreateBatchDbCacheInstance().addOrUpdateBatchMember(entities);
    }

    public void addOrUpdateBatchMember(List<DynamicObject> members) {
        // BatchProcessHelper splits the list into sub-lists and runs the lambda on each one. Each
        // member must have an id above zero and a non-empty number, or an IllegalArgumentException
        // stops the batch. The lambda returns an empty list because no result is collected.
        BatchProcessHelper.batchHandle(members, 2000, 500, (List<DynamicObject> subMemList) -> {
            subMemList.stream().forEach(x->{
                Long id = x.getLong("id");
                boolean isValidId = Objects.nonNull(id) && id>0;
                if (!isValidId) {
                    throw new IllegalArgumentException("member id is null or id is 0");
                }
                String number = ImportHelper.getNumber(x);
                if (StringUtils.isEmpty(number)) {
                    throw new IllegalArgumentException("member number is null or empty");
                }
                addOrUpdateMember(x);
            });
            return Collections.EMPTY_LIST;
        }, 100, BatchProcessHelper.Scene.CPU);

    }

    /**
     * Wraps the array as a list and uses the list overload.
     */
    public void addOrUpdateBatchMember(DynamicObject[] members) {
        addOrUpdateBatchMember(Arrays.asList(members));
    }

    /**
     * A null id becomes 0. Cached ids are always above zero, so a null id always gives an empty
     * result.
     */
    public Optional<DynamicObject> getByIdFromCache(Long memberId) {
        if (!isCacheInited())
            initCache();
        if (Objects.isNull(memberId))
            memberId = 0L;
        return Optional.ofNullable(idIndex.get(memberId));
    }

    /**
     * A null number is looked up as the empty string. The result is an unmodifiable copy, so later
     * cache changes do not affect it.
     */
    public List<DynamicObject> getByNumberFromCache(String memberNumber) {
        if (!isCacheInited())
            initCache();
        if (Objects.isNull(memberNumber))
            memberNumber = "";
        if (Objects.nonNull(numberIndex.get(memberNumber))) {
            return Collections.unmodifiableList(new ArrayList<>(numberIndex.get(memberNumber).values()));
        } else
            return Collections.EMPTY_LIST;
    }

    /**
     * A null parent id becomes 0. Only parent ids above zero are indexed, so this returns an empty
     * list.
     */
    public List<DynamicObject> getByParentIdFromCache(Long parentId) {
        if (!isCacheInited())
            initCache();
        if (Objects.isNull(parentId))
            parentId = 0L;
        if (Objects.nonNull(parentIdIndex.get(parentId))) {
            return Collections.unmodifiableList(new ArrayList<>(parentIdIndex.get(parentId).values()));
        } else
            return Collections.EMPTY_LIST;
    }

    /**
     * A null parent number is looked up as the empty string; the result is an unmodifiable
     * snapshot.
     */
    public List<DynamicObject> getByParentNumberFromCache(String parentNumber) {
        if (!isCacheInited())
            initCache();
        if (Objects.isNull(parentNumber))
            parentNumber = "";
        if (Objects.nonNull(parentNumberIndex.get(parentNumber))) {
            return Collections.unmodifiableList(new ArrayList<>(parentNumberIndex.get(parentNumber).values()));
        } else
            return Collections.EMPTY_LIST;
    }

    /**
     * Returns an unmodifiable snapshot of every cached member, in no fixed order.
     */
    public List<DynamicObject> getAllFromCache() {
        if (!isCacheInited())
            initCache();
        List<DynamicObject> objs = new ArrayList<>(16);
        objs.addAll(idIndex.values());
        return Collections.unmodifiableList(objs);
    }

    /**
     * Does not load the cache first. The result is the live key set of the number index, not a
     * copy. A number stays in it after its bucket has been emptied.
     */
    public Set<String> getAllNumbers() {
        return numberIndex.keySet();
    }

    private boolean isCacheInited() {
        return _isCacheInited;
    }

}
