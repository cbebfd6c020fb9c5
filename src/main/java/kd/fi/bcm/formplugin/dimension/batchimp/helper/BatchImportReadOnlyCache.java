/*
 * Keeps per-request, lazily filled Guava caches of lookup data used while batch importing
 * dimension members, so repeated lookups in one request hit memory instead of the database. Each
 * getter passes a cache name, often suffixed with a model, dimension or parent value, plus a
 * supplier that queries the data. getOrLoadCache finds or builds that named cache inside the map
 * for the current RequestContext request id. clear drops all caches of the current request and
 * retireSpecificCache drops one. checkCurrencyAndCreateCurrencyMember also writes data: inside a
 * transaction it creates a missing currency member, its tree node, its OLAP member and a matching
 * process member.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.export.strategy.helper.DimShortNumAndFieldMap;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

/**
 * 仅仅用于服务于ReadOnly对象数据的缓存
 */
public class BatchImportReadOnlyCache {

    /**
     * 按请求id隔离维护的缓存
     */
    private static Map<String, Map<String, Cache>> REQUEST_CACHES = Collections.synchronizedMap(new HashMap<>(10));


    /**
     * Removes the current request's cache map while holding the REQUEST_CACHES lock, so no other
     * thread can register a cache into it halfway through. Without this call the request's map
     * stays in the static REQUEST_CACHES: Guava expiry only ages out entries inside each cache,
     * never the map itself.
     */
    public static void clear() {
        RequestContext rq = RequestContext.get();
        synchronized (REQUEST_CACHES) {
            Map<String, Cache> cache = REQUEST_CACHES.get(rq.getRequestId());
            if (Objects.nonNull(cache)) {
                REQUEST_CACHES.remove(rq.getRequestId());
                // Guava's cleanUp only runs pending maintenance such as expiry; the clear on the
                // next line is what empties the map.
                cache.values().forEach(x -> x.cleanUp());
                cache.clear();
            }
        }
    }

    /**
     * Uses double-checked creation at two levels. The request map is created under the
     * REQUEST_CACHES lock, and the named cache under that request map's own lock. As a result, the
     * supplier runs at most once per name per request while that name stays registered. Entries
     * expire 30 minutes after their last access. After that, getIfPresent returns null and the
     * cache is not refilled, because the name is still registered. Later entries come only from
     * callers' own put calls.
     */
    private static <K, V> Cache<K, V> getOrLoadCache(String cacheName, Supplier<Map<K, V>> dataMapSupplier) {
        String requestId = RequestContext.get().getRequestId();
        Map<String, Cache> cacheMap = REQUEST_CACHES.get(requestId);
        if (Objects.isNull(cacheMap)) {
            synchronized (REQUEST_CACHES) {
                if (!REQUEST_CACHES.containsKey(requestId)) {
                    REQUEST_CACHES.put(requestId, Collections.synchronizedMap(new HashMap<>(3)));
                }
            }
            // Reads the map again after the lock, because another thread may have created it
            // between the first check and the lock.
            cacheMap = REQUEST_CACHES.get(requestId);
        }

        Cache cache = cacheMap.get(cacheName);
        if (Objects.isNull(cache)) {
            synchronized (cacheMap) {
                if (!cacheMap.containsKey(cacheName)){
                    Cache<K, V> tempCache = CacheBuilder.newBuilder()
                            .recordStats()
                            .expireAfterAccess(30, TimeUnit.MINUTES)
                            .build();
                    // The supplier runs while the request map is locked. If it throws, no cache is
                    // registered under the name, so the next call retries the query.
                    tempCache.putAll(dataMapSupplier.get());
                    cacheMap.put(cacheName, tempCache);
                }
            }
            // Reads again rather than using tempCache, because when another thread won the race,
            // only its cache is registered.
            cache = cacheMap.get(cacheName);
        }
        return cache;
    }

    /**
     * Removes only the name's registration, with no effect if the request has no map; the next
     * getOrLoadCache with the same name runs its supplier again and rebuilds from the database.
     */
    private static void retireSpecificCache(String cacheName){
        String requestId = RequestContext.get().getRequestId();
        Map<String, Cache> cacheMap = REQUEST_CACHES.get(requestId);
        if (Objects.nonNull(cacheMap)){
            cacheMap.remove(cacheName);
        }
    }

    /**
     * 从缓存中获取某模型权限分类
     *
     * @param number:权限分类编码
     * @param modelId:模型id
     */
    public static DynamicObject getPermClass(String number, long modelId) {
        // Loads every permission class of the model once per request, keyed by number; an unknown
        // number gives null. Collectors.toMap throws IllegalStateException if two classes share a
        // number.
        return BatchImportReadOnlyCache.getOrLoadCache("permisionCalssCache" + modelId, () -> {
            DynamicObject[] perms = BusinessDataServiceHelper.load("bcm_permissionclass",
                    "id,number",
                    new QFilter("model.id", QCP.equals, modelId).toArray());
            return Arrays.stream(perms).collect(Collectors.toMap(x -> x.getString("number"), x -> x));
        }).getIfPresent(number);
    }

    /**
     * 从缓存中获取某维度的枚举项
     *
     * @param enumName:枚举编码
     * @param dimId:维度id
     */
    public static DynamicObject getEnumItem(String enumName, long dimId) {
        // Loads all enum items of the dimension once, keyed by name, so each later lookup is a map
        // read; an unknown name gives null.
        return BatchImportReadOnlyCache.getOrLoadCache("enumItemCache" + dimId, () -> {
            DynamicObject[] perms = BusinessDataServiceHelper.load("bcm_enumitem",
                    "id,name,datatype",
                    new QFilter("dimension", QCP.equals, dimId).toArray());
            return Arrays.stream(perms).collect(Collectors.toMap(x -> x.getString("name"), x -> x));
        }).getIfPresent(enumName);
    }

    /**
     * 从缓存中获取维度的自定义属性值
     * @param initProperty:自定义属性值名称
     */
    public static DynamicObject getInitProperty(String initProperty, long dimId) {
        // Values are keyed by their number; a number not loaded gives null.
        return BatchImportReadOnlyCache.getOrLoadCache("InitPropertyCache", () -> {
            DynamicObject[] perms = BusinessDataServiceHelper.load("bcm_definedpropertyvalue",
                    "id,number",
                    new QFilter("dimension", QCP.equals, dimId).toArray());

            return Arrays.stream(perms).collect(Collectors.toMap(x -> x.getString("number"), x -> x));
        }).getIfPresent(initProperty);
    }

    /**
     * 查询维度扩展属性元数据信息
     */
    public static List<DynamicObject> getDatatype(long dimId,String parentNum){
        // The cache name includes dimId and parentNum, so each dimension and parent gets its own
        // cache holding a single entry.
        return BatchImportReadOnlyCache.getOrLoadCache("memTreeCache" + dimId + "_" + parentNum, () -> {
            // Both conditions together select the extension-structure rows whose parent is
            // parentNum within dimId; the whole result is stored as one list under parentNum.
            QFilter qf = new QFilter("dimension", "=", dimId);
            qf.and(new QFilter("parent.number", "=", parentNum));
            DynamicObjectCollection results = QueryServiceHelper.query("bcm_structofextend",
                    "id,number,datatype,fieldmapped,enumitem.id,enumitem.datatype",
                    qf.toArray());
            Map<String, List<DynamicObject>> map = new HashMap<>(1);
            map.put(parentNum,results);
            return map;
        }).getIfPresent(parentNum);
    }

    public static DynamicObject getParGroupType(long dimId, String parentNum){
        // Holds one entry per parentNum. If queryOne finds nothing, no entry is stored and null
        // is returned.
        return  BatchImportReadOnlyCache.getOrLoadCache("parGroupType" + parentNum, () -> {
            // Matches the structure node itself by number, not its children, and reads only its id
            // and group type.
            QFilter qf = new QFilter("dimension", "=", dimId);
            qf.and(new QFilter("number", "=", parentNum));
            DynamicObject results = QueryServiceHelper.queryOne("bcm_structofextend",
                    "id,grouptype",
                    qf.toArray());
            Map<String, DynamicObject> map = new HashMap<>(1);
            if (Objects.nonNull(results)) {
                map.put(parentNum,results);
            }
            return map;
        }).getIfPresent(parentNum);
    }

    public static List<DynamicObject> getEnumDatatype(long dimId){
        // Stores every enum item of the dimension, id and datatype only, as one list under the
        // fixed key "datatype", which the lookup below reads back.
        return  BatchImportReadOnlyCache.getOrLoadCache("enumDatatypeCache" + dimId, () -> {
            QFilter qf = new QFilter("dimension", "=", dimId);
            DynamicObjectCollection results = QueryServiceHelper.query("bcm_enumitem",
                    "id,datatype",
                    qf.toArray());
            Map<String, List<DynamicObject>> map = new HashMap<>(1);
            map.put("datatype",results);
            return map;
        }).getIfPresent("datatype");
    }

    public static DimShortNumAndFieldMap getDimShortNumAndFieldMap(String modelId){
        // Builds the DimShortNumAndFieldMap once per model per request. A modelId that is not
        // numeric makes Long.parseLong throw inside the supplier, so no cache is registered.
        return  BatchImportReadOnlyCache.getOrLoadCache("dimShortNumAndFieldMapCache" + modelId, () -> {
            Map<String, DimShortNumAndFieldMap> ans = new HashMap<>();
            ans.put(modelId, new DimShortNumAndFieldMap(Long.parseLong(modelId)));
            return ans;
        }).getIfPresent(modelId);
    }





    public static DynamicObject getPermissionClassEntity(String entityName, Object modelId, long entityId) {

        // Caches one model's permission-class rows for one entity name, keyed by the row's
        // entityid. The merge function keeps the first row when two rows share an entityid,
        // instead of letting toMap throw.
        return BatchImportReadOnlyCache.getOrLoadCache("permissionClassEntityCache" + modelId + "_" + entityName, () -> {
            DynamicObject[] entityPermClass = BusinessDataServiceHelper.load("bcm_permclass_entity", "entityname,permclass,model,entityid",
                    new QFBuilder("model", "=", modelId).and("entityname", "=", entityName).toArray());
            return Arrays.stream(entityPermClass).collect(Collectors.toMap(x -> x.get("entityid"), x -> x, (v1, v2) -> v1));
        }).getIfPresent(entityId);
    }

    /**
     * Returns empty when the name is not found among the enum items loaded for the given model and
     * dimension.
     */
    public static Optional<Long> mapEnumToId(long modelId, long dimensionId, String name) {
        // A null from getIfPresent becomes Optional.empty, so callers never see null for a missing
        // name.
        return Optional.ofNullable(BatchImportReadOnlyCache.getOrLoadCache("dimensionEnumCache" + modelId + "_" + dimensionId, () -> {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", QCP.equals, modelId);
            qfBuilder.add("dimension.id", QCP.equals, dimensionId);
            DynamicObjectCollection enumItems = QueryServiceHelper.query("bcm_enumitem",
                    "id,name",
                    qfBuilder.toArray());
            Map<String, Long> enumValueMap = new HashMap<>(8);
            // HashMap.put means that when two items share a name, the later row's id replaces the
            // earlier one.
            enumItems.stream().forEach(x -> {
                Long l = enumValueMap.put(x.getString("name"), x.getLong("id"));
            });
            return enumValueMap;
        }).getIfPresent(name));
    }

    /**
     * 获取当前节点的下一个成员节点应该的顺序
     */
    public synchronized static Integer getNexMemberMaxSeq(Long parentId) {
        // Synchronized on the class, so seeding and incrementing a parent's counter cannot
        // interleave across threads. On first use the counter is seeded with the parent's current
        // maximum sequence, and every call returns the next value. For example, with a maximum of
        // 5 the calls return 6, then 7, then 8.
        Cache<Long, AtomicInteger> cache = BatchImportReadOnlyCache.getOrLoadCache("currencyMemberCache", () -> new HashMap<>(100));
        if (Objects.isNull(cache.getIfPresent(parentId))) {
            cache.put(parentId, new AtomicInteger(PersistProxy.instance.getParentMaxSequence(parentId)));
        }
        return cache.getIfPresent(parentId).incrementAndGet();
    }


    /*
     * 内部交易维度id缓存
     */
    public static Optional<Long> getIcDimensionIDByModel(long modelId) {
        // Stores Optional.empty for a model with no intercompany dimension, so that model is
        // queried only once; a null from getIfPresent means the model has not been looked up yet.
        // The second null check inside the lock stops two threads from both querying.
        Cache<Long, Optional<Long>> cache = BatchImportReadOnlyCache.getOrLoadCache("icDimensionIdCache", () -> new HashMap<>(1));
        if (Objects.isNull(cache.getIfPresent(modelId))) {
            synchronized (cache) {
                if (Objects.isNull(cache.getIfPresent(modelId))) {
                    QFilter filterINTNumber = new QFilter("number", QCP.equals, DimTypesEnum.INTERCOMPANY.getNumber());
                    QFilter filterINTModel = new QFilter("model", QCP.equals, modelId);
                    QFilter[] filters = new QFilter[]{filterINTNumber, filterINTModel};
                    DynamicObject icDimension = QueryServiceHelper.queryOne("bcm_dimension", "id,number", filters);
                    if (Objects.isNull(icDimension)){
                        cache.put(modelId, Optional.empty());
                    }else {
                        cache.put(modelId, Optional.of(icDimension.getLong("id")));
                    }
                }
            }
        }
        return cache.getIfPresent(modelId);
    }

    /**
     * 我司维度id缓存
     */
    public static Optional<Long> getMyOrgDimensionIDByModel(long modelId) {
        // Same pattern as the intercompany lookup, but for the MYCOMPANY dimension number; a
        // missing dimension is cached as Optional.empty.
        Cache<Long, Optional<Long>> cache = BatchImportReadOnlyCache.getOrLoadCache("myOrgDimensionIdCache", () -> new HashMap<>(1));
        if (Objects.isNull(cache.getIfPresent(modelId))) {
            synchronized (cache) {
                if (Objects.isNull(cache.getIfPresent(modelId))) {
                    QFilter filterINTNumber = new QFilter("number", QCP.equals, DimTypesEnum.MYCOMPANY.getNumber());
                    QFilter filterINTModel = new QFilter("model", QCP.equals, modelId);
                    QFilter[] filters = new QFilter[]{filterINTNumber, filterINTModel};
                    DynamicObject icDimension = QueryServiceHelper.queryOne("bcm_dimension", "id,number", filters);
                    if (Objects.isNull(icDimension)){
                        cache.put(modelId, Optional.empty());
                    }else {
                        cache.put(modelId, Optional.of(icDimension.getLong("id")));
                    }
                }
            }
        }
        return cache.getIfPresent(modelId);
    }

    /**
     * 内部交易维度成员缓存
     */
    public static Optional<DynamicObject> getIcMemberByNumber(long icDimensionID, String icNumber, long modelId) {
        // The key joins dimension id and member number, for example 123 and IC01 give "123_IC01".
        // Missing members are cached as Optional.empty so they are not queried again.
        String key = String.format("%s_%s", icDimensionID, icNumber);
        Cache<String, Optional<DynamicObject>> cache = BatchImportReadOnlyCache.getOrLoadCache("icmemberEntityCache", () -> new HashMap<>(1));
        if (Objects.isNull(cache.getIfPresent(key))) {
            synchronized (cache) {
                if (Objects.isNull(cache.getIfPresent(key))) {
                    QFilter filterDimension = new QFilter("dimension", QCP.equals, icDimensionID);
                    QFilter filterNumber = new QFilter("number", QCP.equals, icNumber);
                    QFilter filterModel = new QFilter("model", QCP.equals, modelId);
                    DynamicObject dyObj = QueryServiceHelper.queryOne("bcm_icmembertree", "id,parent.number",
                            new QFilter[]{filterNumber, filterModel, filterDimension});
                    if (Objects.isNull(dyObj)){
                        cache.put(key, Optional.empty());
                    }else {
                        cache.put(key, Optional.of(dyObj));
                    }
                }
            }
        }
        return cache.getIfPresent(key);
    }


    /**
     * Forces the next getIcMemberByNumber call to rebuild its cache and query the database again,
     * including for keys cached as empty.
     */
    public static void clearIcMemberCache() {
        BatchImportReadOnlyCache.retireSpecificCache("icmemberEntityCache");
    }

    /**
     * 获取某币种对象（根据编码）
     *
     * @param isoCode 币种编码
     */
    public static Optional<DynamicObject> getBdCurrencyByNumber(String isoCode) {
        // Loads all currencies with no filter, keyed by number; when two rows share a number the
        // later one wins. An unknown code gives Optional.empty.
        return Optional.ofNullable(BatchImportReadOnlyCache.getOrLoadCache("bdCurrencyCache", () -> {
            Map<String, DynamicObject> cacheMap = new HashMap<>(6);
            DynamicObject[] currencyList = BusinessDataServiceHelper.load("bd_currency",
                    "id,number,name",
                    null);
            if (Objects.nonNull(currencyList)) {
                Arrays.stream(currencyList).forEach(x -> {
                    DynamicObject object = cacheMap.put(x.getString("number"), x);
                });
            }
            return cacheMap;
        }).getIfPresent(isoCode));
    }

    /**
     * 校验币种维度是否存在，如果不存，同步到币种维度成员中
     *
     * @param modelId
     * @param currencyNumber
     * @param currencyName
     */
    public static void checkCurrencyAndCreateCurrencyMember(long modelId, String currencyNumber, String currencyName) {
        // The cache maps each currency number already in the model's currency tree to an id. A
        // number that is already there skips all database writes.
        Cache<String, Long> cache = BatchImportReadOnlyCache.getOrLoadCache("currencyMemberCache" + modelId, () -> {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", QCP.equals, modelId);
            DynamicObjectCollection currencyNumbers = QueryServiceHelper.query("bcm_currencymembertree",
                    "number,id",
                    new QFilter("model.id", QCP.equals, modelId).toArray());
            return currencyNumbers.stream().collect(Collectors.toMap(x -> x.getString("number"), x -> x.getLong("id")));
        });
        // Double-checked under the cache lock, so two threads importing the same new currency do
        // not both create it.
        if (Objects.isNull(cache.getIfPresent(currencyNumber))) {
            synchronized (cache) {
                if (Objects.isNull(cache.getIfPresent(currencyNumber))) {
                    DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model",
                            "id,number", new QFilter("id",QCP.equals,modelId).toArray());
                    // Any failure during creation marks the transaction for rollback and is
                    // rethrown as KDBizException carrying only the original message.
                    try(TXHandle tx = TX.required()) {
                        try {
                            Optional<DynamicObject> newCurrency = BatchImportReadOnlyCache.createCurrencyMember(model, currencyNumber, currencyName);
                            // An empty result means the tree already held the number, so nothing
                            // is cached and the next call for that number repeats the existence
                            // check.
                            if (newCurrency.isPresent()) {
                                cache.put(currencyNumber, newCurrency.get().getLong("id"));
                            }
                        }catch (Throwable e1){
                            tx.markRollback();
                            throw new KDBizException(e1.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns empty when the model's currency tree already has the number. Otherwise it saves the
     * member, then a leaf tree node at level 2 under the Currency parent, then the OLAP member,
     * then the process member. For example, number USD gets the long number "Currency!USD".
     */
    private static Optional<DynamicObject> createCurrencyMember(DynamicObject model, String currencyNumber, String currency) {
        long modelId = model.getLong("id");
        DynamicObject currency1 = ORM.create().newDynamicObject("bcm_currencymember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(currency1);
        DimensionUtil.initModelAndDimension(currency1, "Currency", modelId);
        QFilter filter1 = new QFilter("number", QCP.equals, currencyNumber);
        QFilter filter2 = new QFilter("model", QCP.equals, modelId);
        QFilter[] filters = {filter1, filter2};

        if (!QueryServiceHelper.exists("bcm_currencymembertree", filters)) {
            currency1.set("number", currencyNumber);
            currency1.set("name", currency);
            Object[] currencys = {currency1};
            // The save result is kept because the saved member in currencys[0] is what gets linked
            // to the tree node later.
            currencys = BusinessDataWriter.save(currency1.getDynamicObjectType(), currencys);

            DynamicObject currencyTree = ORM.create().newDynamicObject("bcm_currencymembertree");
            DimensionServiceHelper.initDimensionDyObject(currencyTree);
            DimensionUtil.initModelAndDimension(currencyTree, "Currency", modelId);
            currencyTree.set("member", currency1);
            currencyTree.set("number", currency1.get("number"));
            currencyTree.set("name", currency1.get("name"));
            currencyTree.set("storagetype", "4");
            currencyTree.set("aggoprt", 5);
            currencyTree.set("isleaf", 1);
            currencyTree.set("level", 2);
            String parentTreeid = DimensionUtil.getParentid(currencyTree.getString("model.id"), "bcm_currencymembertree",
                    "Currency", BatchImportReadOnlyCache.class.getName());
            currencyTree.set("longnumber", "Currency!" + currencyTree.getString("number"));
            currencyTree.set("parent", parentTreeid);
            // Long.parseLong throws if getParentid returns a value that is not numeric; inside
            // checkCurrencyAndCreateCurrencyMember this leads to a rollback.
            currencyTree.set("dseq", DimensionUtil.getDSeq(Long.parseLong(parentTreeid), "bcm_currencymembertree"));
            currencyTree.set("member", currencys[0]);
            currencyTree.set("issysmember", 9);
            Object[] currencyTrees = {currencyTree};
            BusinessDataWriter.save(currencyTree.getDynamicObjectType(), currencyTrees);
            // The OLAP member is created only after both database rows are saved, using the tree
            // node's aggregation value, which was set to 5 above.
            OlapServiceHelper.createMember(model.getString("number"), "Currency", currencyNumber,
                    currencyTree.getInt("aggoprt"), DimensionServiceHelper.getMemberNumber("bcm_currencymembertree", currencyTree));
            createProcessMember(modelId, currencyTree, model.getString("number"));
            return Optional.of(currency1);
        }
        return Optional.empty();
    }

    /**
     * Mirrors a newly created currency as a process member under TCF at level 3, unless the
     * process tree already has that number. For example, USD gets the long number
     * "Process!TCF!USD".
     */
    private static void createProcessMember(long modelId, DynamicObject currencyTree, String modelName) {
        DynamicObject process = ORM.create().newDynamicObject("bcm_processmember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(process);
        DimensionUtil.initModelAndDimension(process, "TCF", modelId);
        QFilter filter1 = new QFilter("number", QCP.equals, currencyTree.get("number"));
        QFilter filter2 = new QFilter("model", QCP.equals, modelId);
        QFilter[] filters = {filter1, filter2};

        if (!QueryServiceHelper.exists("bcm_processmembertree", filters)) {
            process.set("number", currencyTree.get("number"));
            process.set("name", currencyTree.get("name"));
            Object[] processs = {process};
            processs = BusinessDataWriter.save(process.getDynamicObjectType(), processs);

            DynamicObject processTree = ORM.create().newDynamicObject("bcm_processmembertree");
            DimensionServiceHelper.initDimensionDyObject(processTree);
            DimensionUtil.initModelAndDimension(processTree, "Process", modelId);
            processTree.set("member", process);
            processTree.set("number", currencyTree.get("number"));
            processTree.set("name", currencyTree.get("name"));
            processTree.set("storagetype", "4");
            processTree.set("aggoprt", 5);
            processTree.set("isleaf", 1);
            processTree.set("level", 3);
            String parentTreeid = DimensionUtil.getParentid(String.valueOf(modelId), "bcm_processmembertree", "TCF", BatchImportReadOnlyCache.class.getName());
            processTree.set("longnumber", "Process!TCF!" + processTree.getString("number"));
            processTree.set("parent", parentTreeid);
            processTree.set("dseq", DimensionUtil.getDSeq(Long.parseLong(parentTreeid), "bcm_processmembertree"));
            processTree.set("member", processs[0]);
            processTree.set("issysmember", 9);
            // Gives the process tree node the same id as the currency tree node, so the two nodes
            // share one id.
            processTree.set("id", currencyTree.getLong("id"));
            currencyTree.set("issysmember", 9);
            Object[] processTrees = {processTree};
            BusinessDataWriter.save(processTree.getDynamicObjectType(), processTrees);
            // Registers the process member in OLAP under the model number passed in, after the
            // tree row is saved.
            OlapServiceHelper.createMember(modelName, "Process", currencyTree.getString("number"),
                    processTree.getInt("aggoprt"), DimensionServiceHelper.getMemberNumber("bcm_processmembertree", processTree));
        }
    }

    /**
     * Loads the model's consolidation schemes whose nodetype is "1", id and number only, as one
     * list under the fixed key "cslscheme".
     */
    public static List<DynamicObject> getAllCslSchemes(long modelId){
        return (BatchImportReadOnlyCache.getOrLoadCache("all_cslschemes_cache" + modelId, () -> {
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("nodetype", "=", "1");
            DynamicObjectCollection csls = QueryServiceHelper.query("bcm_cslscheme", "id, number", qFilter.toArray());
            Map<String, List<DynamicObject>> map = new HashMap<>(1);
            map.put("cslscheme", csls);
            return map;
        }).getIfPresent("cslscheme"));
    }
}
