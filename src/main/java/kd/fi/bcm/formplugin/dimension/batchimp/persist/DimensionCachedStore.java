/*
 * Keeps every member of one dimension and model in memory under three indexes: by id, by number
 * (where a number can hold several members, for share copies) and by parent id with child id. The
 * data comes either from a database load or from a Base64 string. rebuildIndex is the single path
 * that fills the indexes, and it keeps them consistent when a member is indexed again. serialize
 * packs the id-indexed members with the import context into a CachedImportResult, and close
 * empties all three indexes.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.ArrayUtils;

/**
 * In-memory member cache for one import context
 * 基于内存缓存存储，单次上下文的读写
 */
class DimensionCachedStore implements AutoCloseable {

    // id --> member
    private Map<Long, DynamicObject> idIndex = new TreeMap<>();

    // number --> member : 共享维度有一个number多个member的场景
    private Multimap<String, DynamicObject> numberIndex = LinkedListMultimap.create();

    // pId --> member
    private Map<Long, Map<Long, DynamicObject>> parentIdIndex = new HashMap<>(8);

    /**
     * All members of the current dimension and model are loaded. If none are found, the indexes
     * stay empty.
     */
    public DimensionCachedStore() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("dimension.id", "=", PersistentHelper.getDimensionId());
        qfBuilder.add("model.id", "=", PersistentHelper.getModelId());
        DynamicObject[] existingData = BusinessDataServiceHelper.load(PersistentHelper.getEntityName(), PersistentHelper.selectFields(), qfBuilder.toArray());
        if (ArrayUtils.isNotEmpty(existingData)) {
            rebuildIndex(Arrays.asList(existingData));
        }
    }

    /**
     * The string must decode to a collection of members, which are then indexed as if freshly
     * loaded.
     */
    public DimensionCachedStore(String serializeStr) {
        Collection<DynamicObject> members = (Collection<DynamicObject>) SerializationUtils.deSerializeFromBase64(
                serializeStr);
        rebuildIndex(members);
    }

    /**
     * Each member needs an id above 0 and a non-empty number, or an IllegalArgumentException stops
     * the run. Members indexed before the failing one stay indexed.
     */
    public final void rebuildIndex(Collection<DynamicObject> members) {
        members.stream().forEach(x -> {

            Long id = x.getLong("id");
            boolean expression = Objects.nonNull(id) && id > 0;
            if (!expression) {
                throw new IllegalArgumentException("member id is null or id is 0");
            }
            String number = ImportHelper.getNumber(x);
            if (StringUtils.isEmpty(number)) {
                throw new IllegalArgumentException("member number is null or empty");
            }
            // A previous entry under this id marks the member as re-indexed, which is used below
            // to clear its old parent link.
            boolean reindexed = idIndex.put(id, x) != null;
            // 共享维度清理遗留成员, 内容更新
            Collection<DynamicObject> serials = numberIndex.get(number);

            // The Guava get view writes through, so removing here replaces any older copy of the
            // same id under this number rather than adding a duplicate.
            serials.removeIf(y -> Objects.equals(id, y.getLong("id")));
            numberIndex.put(number, x);

            // 父id
            long parentId = ImportHelper.getBaseDataIdCompatible(x, "parent");
            // The child map for a parent is created on first use, as a synchronized map.
            if (Objects.isNull(parentIdIndex.get(parentId))) {
                parentIdIndex.put(parentId, Collections.synchronizedMap(new HashMap<>(4)));
            }
            // 避免重复添加
            if (reindexed) {
                // The parent may have changed, so the id is removed from every parent's child map
                // first. For example, member 5 moved from parent 1 to parent 2 leaves bucket 1 and
                // ends up only in bucket 2.
                parentIdIndex.values().forEach(m -> m.remove(id));
            }
            parentIdIndex.get(parentId).put(id, x);
        });
    }

    /**
     * 序列化为当前上下文要导入的成员
     */
    public String serialize() {
        return new CachedImportResult(PersistentHelper.getModelId(), PersistentHelper.getDimensionId(),
                PersistentHelper.getEntityName(), ImportContextHolder.getImportBeginTime(),
                idIndex.values()).serialize();
    }

    public DynamicObject getById(long id) {
        return idIndex.get(id);
    }

    public DynamicObjectCollection getByNumber(String number) {
        // The matches are copied into a new collection, so changes by the caller do not reach the
        // index.
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(numberIndex.get(number));
        return result;
    }

    public List<DynamicObject> getByNumber(String number, String parentNumber, Boolean isShare) {
        Collection<DynamicObject> serials = numberIndex.get(number);
        if (CollectionUtils.isEmpty(serials)) {
            return Collections.EMPTY_LIST;
        }
        // The parent is read as an embedded object when present, or otherwise looked up by id in
        // this cache. A null isShare matches nothing.
        return serials.stream().filter(x -> {
            DynamicObject parent = null;
            if (x.get("parent") instanceof DynamicObject) {
                parent = x.getDynamicObject("parent");
            } else {
                parent = getById(x.getLong("parent"));
            }
            return StringUtil.equals(parentNumber, ImportHelper.getNumber(parent)) && Objects.nonNull(isShare) && isShare.equals(ImportHelper.isShareType(x));
        }).collect(Collectors.toList());
    }

    public DynamicObject getNonShareMemberByNumber(String number) {
        Collection<DynamicObject> serials = numberIndex.get(number);
        if (CollectionUtils.isEmpty(serials)) {
            return null;
        }
        // It returns the first non-share member in insertion order, or null.
        return serials.stream().filter(x -> !ImportHelper.isShareType(x)).findFirst().orElseGet(() -> {
            return null;
        });
    }

    public Collection<DynamicObject> listByNumber(String number) {
        if (Objects.isNull(numberIndex.get(number))) {
            return Collections.EMPTY_LIST;
        }
        // This returns the live multimap view, not a copy.
        return numberIndex.get(number);
    }

    public Collection<DynamicObject> listByNumbers(Collection<String> numbers) {
        if (CollectionUtils.isEmpty(numbers)) {
            return Collections.EMPTY_LIST;
        }
        List<DynamicObject> result = new ArrayList<>(16);
        // Results are concatenated in input order, and a repeated number repeats its members.
        numbers.stream().forEach(x -> {
            result.addAll(numberIndex.get(x));
        });
        return result;
    }

    public void deleteById(long id) {
        DynamicObject existing = idIndex.get(id);
        // An unknown id is ignored.
        if (Objects.nonNull(existing)) {
            idIndex.remove(id);
            // The member is also removed from its parent's child map.
            numberIndex.get(ImportHelper.getNumber(existing)).removeIf(x -> id == (x.getLong("id")));
            parentIdIndex.values().forEach(m -> m.remove(id));
        }
    }

    public Collection<DynamicObject> listAllMembers() {
        // This is a live view in ascending id order, since idIndex is a TreeMap.
        return idIndex.values();
    }

    public List<DynamicObject> listChildMembers(long parentId) {
        Map<Long, DynamicObject> child = parentIdIndex.get(parentId);
        if (Objects.isNull(child)) {
            return Collections.EMPTY_LIST;
        }
        // The children are returned as a copy, so callers may change it freely.
        return new ArrayList<>(child.values());
    }

    public Set<String> listAllNumbers() {
        // These keys are a live view and include the numbers of share members as well.
        return numberIndex.keySet();
    }

    @Override
    public void close() {
        // Clearing all three indexes together keeps them consistent with one another.
        idIndex.clear();
        numberIndex.clear();
        parentIdIndex.clear();
    }
}
