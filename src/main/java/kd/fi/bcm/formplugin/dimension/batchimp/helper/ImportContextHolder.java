/*
 * Keeps the state of a dimension import in static maps keyed by the RequestContext request id.
 * That state is the DimensionImportContext, the dry-run flag with a start time, a BatchDbCache,
 * the rows waiting to be saved with the parent numbers they reference, and a cache of
 * defined-property ids. New and override member ids are kept per thread instead. setImportContext
 * and setIsDryRunImport must run first, because the getters fail a Preconditions check otherwise.
 * removeCurrent and clearBatchCache remove different entries, and entries stay in the static maps
 * until each has been called for the same request id.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.BatchDbCache;

/**
 * description: 上下文环境
 */
public class ImportContextHolder {

    /**
     * beginTime is stamped when the object is built, so it marks the moment setIsDryRunImport was
     * called.
     */
    private static class ImportInfo {
        /**
         * 是否为校验导入维度模板数据
         */
        private Boolean isDryRunPattern;

        /**
         * 导入开始时间
         */
        private Date beginTime;

        public ImportInfo(Boolean isDryRunPattern) {
            this.isDryRunPattern = isDryRunPattern;
            this.beginTime = new Date();
        }

        public Boolean getDryRunPattern() {
            return isDryRunPattern;
        }

        public void setDryRunPattern(final Boolean dryRunPattern) {
            isDryRunPattern = dryRunPattern;
        }

        public Date getBeginTime() {
            return beginTime;
        }

        public void setBeginTime(final Date beginTime) {
            this.beginTime = beginTime;
        }
    }

    /**
     * Each synchronized map makes its single get, put and remove calls thread-safe. Separate
     * requests never share entries because each uses its own request id.
     */
    private static final Map<String, DimensionImportContext> CONTEXT_HOLDER = Collections.synchronizedMap(new HashMap<>(16));
    private static final Map<String, ImportInfo> IS_DRY_RUN_IMPORT_HOLDER = Collections.synchronizedMap(new HashMap<>(16));
    /**
     * 批量导入缓存数据 （非线程安全）
     */
    private static final Map<String, BatchDbCache> BATCH_DB_CACHE_HOLDER = Collections.synchronizedMap(new HashMap<>(16));

    /**
     * 全量导入品种场景,缓存所有可导入的数据
     * key: requestId
     */
    private static final Map<String, List<ImportBillData>> WAITING_PERSIST_BILLS = Collections.synchronizedMap(new HashMap<>(16));
    /**
     * Holds the set of parent numbers named by the waiting rows of each request. It is filled by
     * initAllWaitingImportData and read by checkNumberIsDepended.
     */
    private static final Map<String, Set<String>> WAITING_PERSIST_PARENT_DEPENDS = Collections.synchronizedMap(new HashMap<>(16));
    /**
     * These two sets are per thread, not per request, and are cleared by clearBatchCache.
     */
    private static final ThreadLocal<Set<Long>> NEW_MEMBER_IDS = new ThreadLocal<>();
    /**
     * ThreadLocal.remove only affects the calling thread, so these ids are only released when
     * clearBatchCache runs on the thread that added them.
     */
    private static final ThreadLocal<Set<Long>> OVERRIDE_MEMBER_IDS = new ThreadLocal<>();
    /**
     * key1 requestId
     * key2 propertyNumber - value
     * value Pair
     */
    private static final Map<String, Map<Pair<String, String>, Pair<Integer, Long>>> DEFINED_PROPS_CACHE = new HashMap<>(2);

    /**
     * A second call for the same request replaces the earlier context.
     */
    public static void setImportContext(DimensionImportContext context) {
        CONTEXT_HOLDER.put(RequestContext.getOrCreate().getRequestId(), context);
    }

    /**
     * Throws IllegalStateException with the given message when the request id is empty or no
     * context was set for it.
     */
    public static DimensionImportContext getImportContext() {
        String requestId = RequestContext.getOrCreate().getRequestId();
        Preconditions.checkState(StringUtils.isNotEmpty(requestId) && null != CONTEXT_HOLDER.get(requestId),
                "no import context setting. ");
        return CONTEXT_HOLDER.get(requestId);
    }

    /**
     * 设置是否为校验导入
     *
     * @param isDryRunPattern
     */
    public static void setIsDryRunImport(boolean isDryRunPattern) {
        // Calling this again for the same request also resets the begin time.
        IS_DRY_RUN_IMPORT_HOLDER.put(RequestContext.getOrCreate().getRequestId(), new ImportInfo(isDryRunPattern));
    }

    public static boolean isDryRun() {
        String requestId = RequestContext.getOrCreate().getRequestId();
        Preconditions.checkState(StringUtils.isNotEmpty(requestId) && null != IS_DRY_RUN_IMPORT_HOLDER.get(requestId),
                "no import pattern setting. ");
        return IS_DRY_RUN_IMPORT_HOLDER.get(requestId).getDryRunPattern();
    }

    /**
     * 获取批量操作的缓存实例数据,缓存数据为 key： requestId， value： 实际批量控制的缓存实例
     *
     * @return
     */
    public static synchronized BatchDbCache getOrCreateBatchDbCacheInstance() {
        // The method is synchronized, so the null check and the put happen together and all
        // callers on one request get the same instance.
        String requestId = RequestContext.getOrCreate().getRequestId();
        if (Objects.isNull(BATCH_DB_CACHE_HOLDER.get(requestId))) {
            BATCH_DB_CACHE_HOLDER.put(requestId, new BatchDbCache());
        }
        return BATCH_DB_CACHE_HOLDER.get(requestId);
    }

    /**
     * 清除批量操作缓存数据的持有,一定切记释放资源,否则会发生内存泄漏
     */
    public static synchronized void clearBatchCache() {
        String requestId = RequestContext.getOrCreate().getRequestId();
        BatchDbCache dbCacheInstance = BATCH_DB_CACHE_HOLDER.get(requestId);
        if (Objects.nonNull(dbCacheInstance)) {
            dbCacheInstance.clearCurrentBatchDBCache();
            // The key is removed. The next getOrCreate call sees null and creates a new cache.
            BATCH_DB_CACHE_HOLDER.remove(requestId);
        }
        // Only the current thread's id sets are dropped. Later getters on this thread return the
        // empty set until new ids are added.
        NEW_MEMBER_IDS.remove();
        OVERRIDE_MEMBER_IDS.remove();

        // clear cached waiting import bills
        List<ImportBillData> bills = WAITING_PERSIST_BILLS.get(requestId);
        if (Objects.nonNull(bills)) {
            // This list is the copy made in initAllWaitingImportData, so the caller's original
            // list is untouched. Anyone still holding the list from getAllWaitingImportData will
            // see it empty.
            bills.clear();
            WAITING_PERSIST_BILLS.remove(requestId);
        }

        Set<String> parentNumbers = WAITING_PERSIST_PARENT_DEPENDS.get(requestId);
        if (Objects.nonNull(parentNumbers)) {
            parentNumbers.clear();
            WAITING_PERSIST_PARENT_DEPENDS.remove(requestId);
        }

        // clear cached defined property ids
        DEFINED_PROPS_CACHE.remove(requestId);
    }

    /**
     * 获取维度导入开始时间
     *
     * @return
     */
    public static Date getImportBeginTime() {
        // Has the same precondition as isDryRun, so it fails unless setIsDryRunImport ran for this
        // request.
        String requestId = RequestContext.getOrCreate().getRequestId();
        Preconditions.checkState(StringUtils.isNotEmpty(requestId) && null != IS_DRY_RUN_IMPORT_HOLDER.get(requestId),
                "no import pattern setting. ");
        return IS_DRY_RUN_IMPORT_HOLDER.get(requestId).getBeginTime();
    }

    /**
     * 清除当前上下文
     */
    public static void removeCurrent() {
        // The context and the dry-run info entry in IS_DRY_RUN_IMPORT_HOLDER are removed here.
        String requestId = RequestContext.getOrCreate().getRequestId();
        // The batch cache, waiting rows and property cache stay in place until clearBatchCache is
        // called.
        CONTEXT_HOLDER.remove(requestId);
        IS_DRY_RUN_IMPORT_HOLDER.remove(requestId);
    }

    /**
     * 获取当前模型
     *
     * @return
     */
    public static long getModelId() {
        // Requires a context with a non-null model.
        return getImportContext().getImportModel().getLong("id");
    }

    public static long getDimensionId() {
        // Returns 0 when the context has no dimension.
        return (long) Optional.ofNullable(getImportContext().getImportDimension()).map(dim -> dim.getLong("id")).orElse(0L);
    }

    public static ImportOperateType getImportType() {
        return getImportContext().getImportType();
    }

    public static String getEntityName() {
        return getImportContext().getEntityName();
    }

    public static void addBatchNewIds(Collection<Long> memberIds) {
        // The set is created lazily per thread. Ids gather across calls until clearBatchCache, and
        // repeated ids collapse into one.
        if (Objects.isNull(NEW_MEMBER_IDS.get())) {
            NEW_MEMBER_IDS.set(new HashSet<>(16));
        }
        NEW_MEMBER_IDS.get().addAll(memberIds);
    }

    public static Set<Long> getNewMemberIds() {
        if (Objects.isNull(NEW_MEMBER_IDS.get())) {
            // Returns the immutable empty set when nothing was added. Otherwise it returns the
            // live set, so ids added later show up in it.
            return Collections.EMPTY_SET;
        }
        return NEW_MEMBER_IDS.get();
    }

    /**
     * Works the same way as addBatchNewIds, but for the override set.
     */
    public static void addBatchOverrideMemberIds(Collection<Long> memberIds) {
        if (Objects.isNull(OVERRIDE_MEMBER_IDS.get())) {
            OVERRIDE_MEMBER_IDS.set(new HashSet<>(16));
        }
        OVERRIDE_MEMBER_IDS.get().addAll(memberIds);
    }

    public static Set<Long> getOverrideMemberIds() {
        if (Objects.isNull(OVERRIDE_MEMBER_IDS.get())) {
            return Collections.EMPTY_SET;
        }
        return OVERRIDE_MEMBER_IDS.get();
    }

    private static boolean needCached() {
        // imported data is cached regardless of import type
        return true;
    }

    /**
     * 本次导入全部的数据(只管可导入的数据)
     *
     * @param waitingImportBills
     */
    public static void initAllWaitingImportData(List<ImportBillData> waitingImportBills) {
        if (needCached()) {
            String requestId = RequestContext.getOrCreate().getRequestId();
            if (Objects.isNull(WAITING_PERSIST_BILLS.get(requestId))) {
                WAITING_PERSIST_BILLS.put(requestId, Collections.EMPTY_LIST);
                WAITING_PERSIST_PARENT_DEPENDS.put(requestId, Collections.EMPTY_SET);
            }
            // Copies the list, so later changes to the caller's list do not reach the cache. Each
            // call replaces the earlier rows and parent set for the request.
            WAITING_PERSIST_BILLS.put(requestId, new ArrayList<>(waitingImportBills));
            WAITING_PERSIST_PARENT_DEPENDS.put(requestId, new HashSet<>(16));
            waitingImportBills.stream().forEach(x -> {
                // Only non-empty parent numbers are kept. For example, rows with parents P1, P1
                // and "" leave the set {P1}.
                String parentNumber = (String) ImportHelper.getImportBillProp(x, "parent.number");
                if (StringUtils.isNotEmpty(parentNumber)) {
                    WAITING_PERSIST_PARENT_DEPENDS.get(requestId).add(parentNumber);
                }
            });
        }
    }

    /**
     * Returns the immutable empty list when nothing was initialised for this request.
     */
    public static List<ImportBillData> getAllWaitingImportData() {
        if (!needCached()) {
            throw new IllegalStateException("current import no need cache imported data");
        }
        String requestId = RequestContext.getOrCreate().getRequestId();
        if (Objects.isNull(WAITING_PERSIST_BILLS.get(requestId))) {
            return Collections.EMPTY_LIST;
        }
        return WAITING_PERSIST_BILLS.get(requestId);
    }

    /**
     * 检查number是否被依赖
     *
     * @param memberNumber
     * @return
     */
    public static boolean checkNumberIsDepended(String memberNumber) {
        if (!needCached()) {
            throw new IllegalStateException("current import no need cache imported data");
        }
        String requestId = RequestContext.getOrCreate().getRequestId();
        // True when some waiting row names memberNumber as its parent. This needs
        // initAllWaitingImportData to have run for the current request.
        return WAITING_PERSIST_PARENT_DEPENDS.get(requestId).contains(memberNumber);
    }

    /**
     * 获取自定义属性id
     *
     * @param propertyNumber
     * @param value
     * @param modelId
     * @param dimensionId
     * @return
     */
    public static synchronized Optional<Pair<Integer, Long>> getDefinedProperty(String propertyNumber, String value, long modelId, long dimensionId) {
        // The cache is loaded once per request. A later call with a different modelId or
        // dimensionId still reads the first load until clearBatchCache removes it.
        String requestId = RequestContext.getOrCreate().getRequestId();
        if (Objects.isNull(DEFINED_PROPS_CACHE.get(requestId))) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", Long.valueOf(modelId));
            qfBuilder.add("dimension", "=", Long.valueOf(dimensionId));
            // Only value rows whose parentid is above zero are loaded in this first query.
            qfBuilder.add("parentid", ">", Integer.valueOf(0));
            DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue",
                    "id,number,propertyid.number pnumber,propertyid.propertyn propertyn",
                    qfBuilder.toArray());
            Map<Pair<String, String>, Pair<Integer, Long>> propPairIdMap = new HashMap<>(16);
            for (DynamicObject dc : dcs) {
                String propName = dc.getString("pnumber");
                String propValue = dc.getString("number");
                // The key is the pair of property number and value number. The stored pair is the
                // index left after removing "dpropertyid" from propertyn (so "dpropertyid3" gives
                // 3) together with the value id. Integer.valueOf throws NumberFormatException if
                // anything but digits remains.
                propPairIdMap.put(new Pair<>(propName, propValue),
                        new Pair<>(Integer.valueOf(dc.getString("propertyn").replace("dpropertyid", "")), dc.getLong("id")));
            }

            //没有属性值，只有自定义属性也放入缓存
            qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", Long.valueOf(modelId));
            qfBuilder.add("dimension", "=", Long.valueOf(dimensionId));
            DynamicObjectCollection propList = QueryServiceHelper.query("bcm_definedproperty",
                    "id,number,propertyn",
                    qfBuilder.toArray());
            for (DynamicObject dc : propList) {
                String propName = dc.getString("number");
                // Each property is also stored under an empty value with id 0, so a lookup with
                // value "" finds a property that has no values. This runs after the value rows, so
                // a value row keyed on "" is overwritten here.
                propPairIdMap.put( new Pair<>(propName, ""),
                        new Pair<>(Integer.valueOf(dc.getString("propertyn").replace("dpropertyid", "")), 0L));
            }
            DEFINED_PROPS_CACHE.put(requestId, propPairIdMap);
        }
        // An unknown pair of property and value gives an empty Optional.
        return Optional.ofNullable(DEFINED_PROPS_CACHE.get(requestId).get(new Pair<>(propertyNumber, value)));
    }


    private static String buildDefinedPropertyKey(String propertyNumber, String value) {
        return String.format("%s-%s", propertyNumber, value);
    }

    /**
     * 轻量级的成员基础信息
     */
    public static class LightImportBill {
        /**
         * excel row index
         */
        private int excelStartIndex;
        /**
         * 成员编码
         */
        private String number;
        /**
         * 管控组织
         */
        private String ctrlorg;

        public LightImportBill(int excelStartIndex, String number, String ctrlorg) {
            this.excelStartIndex = excelStartIndex;
            this.number = number;
            this.ctrlorg = ctrlorg;
        }

        public int getExcelStartIndex() {
            return excelStartIndex;
        }

        public String getNumber() {
            return number;
        }

        public String getCtrlorg() {
            return ctrlorg;
        }
    }
}
