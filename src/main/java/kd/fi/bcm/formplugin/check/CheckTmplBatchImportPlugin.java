/*
 * Imports reconciliation check templates (bcm_checktmpl) in batches. Each row is validated and
 * turned into a template object, either new or loaded for update depending on the import mode, and
 * all rows that pass are saved together in one transaction while every row gets its own success
 * flag and message. save relies on beforeSave having run for the batch, because beforeSave resets
 * the per-batch lookup maps and the in-file duplicate name and number sets that the row methods
 * read and fill. For each row, validateBillData resolves the model (its first lookup loads that
 * model's dimensions, template catalogs, defined property values and adjust catalogs into the
 * cache), then buildDynInfo fills the header and calls setEffective, setScenarios and
 * setEntryentity in that order, stopping at the first failure. Member lookups and member-range
 * expansions are cached for the life of the plugin instance, not per batch.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.util.AdjustCatalogUtil;

/**
 * 对账模板批量导入
 */
public class CheckTmplBatchImportPlugin extends BatchImportPlugin {

    private static final Log logger = LogFactory.getLog(CheckTmplBatchImportPlugin.class);

    /**
     * Per-entry fields handled by setEntryentity, in this order. The order matters: diffitem comes
     * before entrygroup, so the entrygroup rule can read diffitem after it has been checked
     * non-null. It also comes before detailscope, whose validation reads diffitem.
     */
    private static final String[] staticFields = new String[]{"datasort", "multigaap", "changetype", "mycompany", "elim_changetype",
            "diffitem", "detailscope", "elimdetailscope", "entrygroup", "entrymyop"};

    /**
     * Field-mapping slots that mark a dimension as custom. They are used to find which custom
     * dimensions must appear in both scope arrays and to turn a custom dimension number in the
     * check configuration into its slot code.
     */
    private static final Set<String> fieldmappeds = new HashSet<>(Arrays.asList("dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));

    /**
     * Allowed diffmode values held as strings, so they can be compared directly with
     * data.getString("diffmode"). An Integer enum value of 4 becomes "4".
     */
    private static final Set<String> diffModes = Arrays.stream(DiffModeEnum.values()).map(e -> e.getValue() + "").collect(Collectors.toSet());
    /**
     * The only scope codes accepted for audit trail items in the scope arrays. Any other value
     * raises a KDBizException in the converters.
     */
    private static final Set<String> atScops = new HashSet<>(Arrays.asList("10", "90"));

    /**
     * 对账配置项与存储值的映射
     */

    private static final Map<String, String> checkconfigs = new ImmutableMap.Builder()
            .put("Account", "0")
            .put("dim1", "1")
            .put("dim2", "2")
            .put("dim3", "3")
            .put("dim4", "4")
            .put("dim5", "5")
            .put("dim6", "6")
            .put("AuditTrail", "7")
            .put("AccountOrder", "8")
            .put("AccountGroup", "9").build();

    /**
     * Default key fields for the import. Templates are matched by model plus number, and
     * getUniqueFilters queries by the same pair.
     */
    private static final String NUMBER = "model,number";

    /**
     * Rows per batch handed to beforeSave and save. Because isForceBatch returns true, a file of
     * 2500 rows is processed as batches of 1000, 1000 and 500.
     */
    public static final int BATCH_SIZE = 1000;

    /**
     * Keys into the cache map below. Each key points to a map that initCache replaces with an
     * empty HashMap at the start of every batch.
     */
    private static final String CACHE_TEMPLATECATALOG_MAP = "templatecatalog_map";
    private static final String CACHE_MODEL_MAP = "model_map";
    private static final String CACHE_DIM_MAP = "dim_map";
    private static final String CACHE_PROPERTYMEMBER_MAP = "propertymember_map";
    private static final String CACHE_ADJUSTCATALOG_MAP = "adjustcatalog_map";
    /**
     * Per-batch lookup store. It holds the model id by show-number, template and adjust catalog
     * ids keyed by modelId concatenated with the catalog number, dimension rows by modelId, and
     * defined property values by modelId, then dimension number, then number.
     */
    private Map<String, Object> cache = new HashMap(16);
    /**
     * Expanded member numbers for a member-range item, keyed by genKey(""). beforeSave does not
     * reset this map, so expansions carry over to later batches of the same plugin instance.
     */
    private Map<String, Set<String>> memberItemCache = new HashMap(16);
    /**
     * Tree-node lookups keyed by model number, dimension and member number joined with "#".
     * Not-found results are cached too. beforeSave does not reset this map.
     */
    private Map<String, IDNumberTreeNode> memberReaderCache = new HashMap(16);


    /**
     * Stores or replaces an entry in the per-batch cache. Callers that change a map they got from
     * getCache put that same map back.
     */
    public <T> void addCache(String key, T v) {
        cache.put(key, v);
    }

    /**
     * Unchecked cast to whatever type the caller expects. A wrong type argument only fails later,
     * with a ClassCastException at the point of use.
     */
    public <T> T getCache(String key) {
        return (T) cache.get(key);
    }

    /**
     * Drops all per-batch lookups. A model seen in the previous batch is therefore queried again
     * on its first row in the new batch, which reloads its catalogs and dimensions.
     */
    private void initCache() {
        addCache(CACHE_MODEL_MAP, new HashMap(16));
        addCache(CACHE_TEMPLATECATALOG_MAP, new HashMap(16));
        addCache(CACHE_DIM_MAP, new HashMap(16));
        addCache(CACHE_PROPERTYMEMBER_MAP, new HashMap(16));
        addCache(CACHE_ADJUSTCATALOG_MAP, new HashMap<>());
    }

    // 对比模板名称
    private Set<String> existNameSet = new HashSet<>(16);
    //对比模板code
    private Set<String> existNumberSet = new HashSet<>(16);


    @Override
    protected int getBatchImportSize() {
        return BATCH_SIZE;
    }

    /**
     * Forces the framework to call save in batches of getBatchImportSize rows, even for small
     * files.
     */
    @Override
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    public String getDefaultImportType() {
        return super.getDefaultImportType();
    }

    /**
     * Overrides the framework default so that records are matched on model and number.
     */
    public String getDefaultKeyFields() {
        //默认关键字段
        return NUMBER;
    }

    /**
     * Locks the key-field setting in the import UI, so users cannot switch the match keys away
     * from getDefaultKeyFields.
     */
    public List<String> getDefaultLockUIs() {
        //锁定关键字段设置
        List<String> lockUIs = new ArrayList<>(2);
        lockUIs.add("keyfields");
        return lockUIs;
    }


    /**
     * Runs before each batch's save. It clears the lookup caches and the duplicate sets, so
     * in-file duplicate detection only works within a single batch; earlier batches are seen only
     * through the database queries in validateBillData.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {

        super.beforeSave(billdatas, logger);
        initCache();
        existNameSet = new HashSet<>(16);
        existNumberSet = new HashSet<>(16);

    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Import mode chosen by the user (new, override, or override-or-new). It decides whether
        // validateBillData creates a template or loads an existing one.
        ImportOperateType importType = ImportHelper.getImportType(ctx);

        List<Map<String, Object>> datas = new ArrayList<>(16);
        // Overall success: it stays true only if every row's validation succeeded.
        Boolean b = true;
        List<DynamicObject> needSaveData = new ArrayList<>(16);

        // One BillResult is refilled for every row. The index counts from 0 in input order, so
        // result i describes rowdatas.get(i).
        BillResult item = new BillResult();
        int dataIndex = 0;
        // Rows are validated one at a time in file order. Earlier rows fill the caches and
        // duplicate sets that later rows are checked against.
        for (final ImportBillData rowdata : rowdatas) {
            Pair<Boolean, String> res = validateBillData(rowdata, importType, needSaveData);
            b = b && res.p1;
            item.setData(rowdata.getData());
            item.setIndex(dataIndex++);
            item.setSucess(res.p1);
            item.setMessage(res.p2);
            datas.add(item.toMap());
        }
        // Only rows that passed are saved. A batch where every row failed skips the transaction
        // but still returns per-row messages.
        if (needSaveData.size() > 0) {
            // All passing templates of the batch are saved in one transaction. If any save fails,
            // the whole batch is rolled back and the exception propagates, so no ApiResult is
            // returned.
            try (
                    TXHandle tx = TX.required()
            ) {
                try {
                    SaveServiceHelper.save(needSaveData.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }

        // 返回结果
        ApiResult result = new ApiResult();
        // Success here means every row passed. Rows that did pass are still saved even when this
        // is false.
        result.setSuccess(b);
        result.setData(datas);
        return result;
    }

    /**
     * Validates one row and prepares its template object. Basic header checks run first, then the
     * database uniqueness rules for the import mode, then buildDynInfo. Only a fully successful
     * object is appended to needSaveData; every failure comes back as Pair(false, message).
     */
    private Pair<Boolean, String> validateBillData(ImportBillData rowdata, ImportOperateType importType, List<DynamicObject> needSaveData) {
        JSONObject data = rowdata.getData();
        // The model must be given as an object. getModeId only matches it by its shownumber entry.
        JSONObject modelJson = (JSONObject) data.get("model");
        if (modelJson == null || modelJson.isEmpty()) {
            String msg = ResManager.loadKDString("体系不能为空。", "CheckTmplBatchImportPlugin_0", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        // Null means the model is unknown or no shownumber was given. A successful lookup also
        // loads the model's dimension, catalog and property-value caches that the later steps
        // read.
        Long modelId = getModeId(modelJson);
        if (modelId == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的体系编码。", "CheckTmplBatchImportPlugin_1", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        if (StringUtils.isEmpty(data.getString("number"))) {
            String msg = ResManager.loadKDString("模板编码不能为空。", "CheckTmplBatchImportPlugin_27", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        // Numbers are limited to 30 characters. For example, a 31-character code is rejected
        // before any database query.
        if (data.getString("number").length() > 30) {
            String msg = ResManager.loadKDString("字段“编码”输入长度超出限定范围[0,30]", "CheckTmplBatchImportPlugin_33", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        // Only letters and digits pass CheckHelper.isLetterDigit. A code such as "T-01" fails
        // here.
        if (!CheckHelper.isLetterDigit(data.getString("number"))) {
            String msg = ResManager.loadKDString("字段“编码”只能输入字母跟数字。", "CheckTmplBatchImportPlugin_60", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        Object name = data.get("name");
        String nameStr = "";
        // The name may arrive as a localized map or as plain text. Either form is trimmed before
        // the length and empty checks, so a name of only spaces is treated as empty.
        if (name == null) {
            String msg = ResManager.loadKDString("模板名称不能为空。", "CheckTmplBatchImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        } else if (name instanceof Map) {
            nameStr = LocaleString.fromMap((Map) name).toString().trim();
        } else {
            nameStr = name.toString().trim();
        }
        // The 50-character limit is checked on the trimmed text. For a map, that is the
        // LocaleString's string form.
        if (nameStr.length() > 50) {
            String msg = ResManager.loadKDString("字段“名称”输入长度超出限定范围[0,50]", "CheckTmplBatchImportPlugin_34", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        if (nameStr.length() == 0) {
            String msg = ResManager.loadKDString("模板名称不能为空。", "CheckTmplBatchImportPlugin_28", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }


        // Existing templates in the same model with this trimmed name, and with this number. Both
        // queries use getUniqueFilters, so they match the same way the row will be stored.
        DynamicObject sameNameTmpl = QueryServiceHelper.queryOne("bcm_checktmpl", "id",
                getUniqueFilters(data, modelId, "name"));
        DynamicObject sameNumTmpl = QueryServiceHelper.queryOne("bcm_checktmpl", "id",
                getUniqueFilters(data, modelId, "number"));

        // Starts as a fresh object. Update paths replace it with the stored template.
        DynamicObject newTmpl = BusinessDataServiceHelper.newDynamicObject("bcm_checktmpl");

        //单据状态校验
        if (ImportOperateType.NEW == importType) {
            // New mode rejects the row if either the number or the name already exists. When both
            // exist, the number message wins because it is checked first.
            if (sameNumTmpl != null) {
                String msg = ResManager.loadKDString("导入的模板编码已存在，新增数据失败。",
                        "CheckTmplBatchImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            }
            if (sameNameTmpl != null) {
                String msg = ResManager.loadKDString("导入的模板名称已存在，新增数据失败。",
                        "CheckTmplBatchImportPlugin_12", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            }
            newTmpl.set("createtime", TimeServiceHelper.now());
        } else if (ImportOperateType.OVERRIDE == importType) {
            // Override mode can only update. The number must already exist in this model.
            if (sameNumTmpl == null) {
                String msg = ResManager.loadKDString("导入的模板编码不存在，更新数据失败。",
                        "CheckTmplBatchImportPlugin_48", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            }
            // Keeping a template's own name is allowed. The row fails only when the name belongs
            // to a different template than the one matched by number.
            if (sameNameTmpl != null) {
                if (sameNameTmpl.getLong("id") != sameNumTmpl.getLong("id")) {
                    String msg = ResManager.loadKDString("导入的模板名称已存在，更新数据失败。",
                            "CheckTmplBatchImportPlugin_49", "fi-bcm-formplugin", new Object[0]);
                    return Pair.onePair(false, msg);
                }
            }

            // The stored template is loaded, so buildDynInfo overwrites its fields and its
            // createtime is kept.
            newTmpl = BusinessDataServiceHelper.loadSingle(sameNumTmpl.getLong("id"), "bcm_checktmpl");
        } else if (ImportOperateType.OVERRIDENEW == importType) {
            if (sameNumTmpl != null) {
                if (sameNameTmpl != null) {
                    if (sameNameTmpl.getLong("id") != sameNumTmpl.getLong("id")) {
                        String msg = ResManager.loadKDString("导入的模板名称已存在，更新数据失败。",
                                "CheckTmplBatchImportPlugin_49", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(false, msg);
                    }
                }
                // Existing number: update in place, with the same name rule as override mode.
                newTmpl = BusinessDataServiceHelper.loadSingle(sameNumTmpl.getLong("id"), "bcm_checktmpl");
            } else {
                // No template with this number exists, so the row becomes an insert. Any existing
                // template with the same name blocks it.
                if (sameNameTmpl != null) {
                    String msg = ResManager.loadKDString("导入的模板名称已存在，新增数据失败。",
                            "CheckTmplBatchImportPlugin_12", "fi-bcm-formplugin", new Object[0]);
                    return Pair.onePair(false, msg);
                }
                newTmpl.set("createtime", TimeServiceHelper.now());
            }
        }

        // Default result. It is replaced by buildDynInfo's result or by the error built from an
        // exception.
        Pair<Boolean, String> buildRes = Pair.onePair(true, "");
        try {
            buildRes = buildDynInfo(data, newTmpl, modelId);
        } catch (KDBizException e) {
            buildRes = Pair.onePair(false, e.getMessage());
        } catch (Exception e) {
            buildRes = Pair.onePair(false, String.format(ResManager.loadKDString("导入失败：%s",
                    "CheckTmplBatchImportPlugin_6", "fi-bcm-formplugin", new Object[0]), e));
            logger.error(e);
        }
        // Only fully built templates are queued. A failed row may leave a partly filled object,
        // but that object is discarded.
        if (buildRes.p1 == true)
            needSaveData.add(newTmpl);
        return buildRes;
    }

    /**
     * Copies a validated row into dyn. It checks in-file duplicates, catalogs, periods, enum-coded
     * header fields and the check configuration, then delegates to setEffective, setScenarios and
     * setEntryentity, stopping at the first failure. It assumes validateBillData has already
     * rejected a null name and an empty number.
     */
    private Pair<Boolean, String> buildDynInfo(JSONObject data, DynamicObject dyn, Long modelId) {
        dyn.set("model", modelId);
        Object name = data.get("name");
        String nameStr = "";
        // Same name normalisation as validateBillData and getUniqueFilters, so the duplicate set
        // and the database check compare the same text.
        if (name instanceof Map) {
            nameStr = LocaleString.fromMap((Map) name).toString().trim();
        } else {
            nameStr = name.toString().trim();
        }
        // Duplicates within the current batch. The first row with a given trimmed name or number
        // is accepted; a later row with the same value fails with the "duplicate in file" message.
        if (existNameSet.contains(nameStr)) {
            String msg = String.format(ResManager.loadKDString("导入文件里模板名称 %s 重复。",
                    "CheckTmplBatchImportPlugin_42", "fi-bcm-formplugin", new Object[0]), nameStr);
            return Pair.onePair(false, msg);
        }
        if (existNumberSet.contains(data.getString("number"))) {
            String msg = String.format(ResManager.loadKDString("导入文件里模板编码 %s 重复。",
                    "CheckTmplBatchImportPlugin_43", "fi-bcm-formplugin", new Object[0]), data.getString("number"));
            return Pair.onePair(false, msg);
        }
        dyn.set("name", nameStr);
        dyn.set("number", data.get("number"));
        // The row's name and number are recorded here, before the remaining checks below have run.
        existNameSet.add(nameStr);
        existNumberSet.add(data.getString("number"));

        // The template catalog is required and must exist among the catalogs cached for this
        // model.
        if (data.get("templatecatalog") == null) {
            String msg = ResManager.loadKDString("模板分类不能为空。", "CheckTmplBatchImportPlugin_7", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        // The lookup reads only the cache that cacheModeInfo filled for this model. There is no
        // database fallback, so a catalog added after the cache was loaded is not found in this
        // batch.
        Long templatecatalogId = getEntityIdByNum((JSONObject) data.get("templatecatalog"), modelId, CACHE_TEMPLATECATALOG_MAP);
        if (templatecatalogId == null) {
            String msg = ResManager.loadKDString("模板分类编码不存在。", "CheckTmplBatchImportPlugin_8", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        dyn.set("templatecatalog", templatecatalogId);

        // The adjust catalog is optional. It is resolved only when a non-empty number is given.
        JSONObject adjustcatalogJson = (JSONObject) data.get("adjustcatalog");
        if (adjustcatalogJson != null && adjustcatalogJson.containsKey("number") &&
                StringUtils.isNotEmpty(adjustcatalogJson.getString("number"))) {
            // The cache holds only catalogs that passed the permission filter in cacheModeInfo.
            // Because of this, the message covers both "no permission" and "does not exist".
            Long adjustCatalogId = getEntityIdByNum((JSONObject) data.get("adjustcatalog"), modelId, CACHE_ADJUSTCATALOG_MAP);
            if (adjustCatalogId == null) {
                String msg = ResManager.loadKDString("分录分类编码无权或不存在。", "CheckTmplBatchImportPlugin_63", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            }
            dyn.set("adjustcatalog", adjustCatalogId);
        }

        // Periods are optional. setPeriod skips unknown period numbers silently instead of failing
        // the row.
        if (data.get("period") != null) {
            this.setPeriod(dyn, (JSONObject) data.get("period"), modelId);
        }

        // The difference algorithm must be "0" or "1". Empty input and any other code fail with
        // different messages.
        if (StringUtils.isEmpty(data.getString("issingledc"))) {
            String msg = ResManager.loadKDString("差额算法不能为空。", "CheckTmplBatchImportPlugin_32", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }

        if (!"0".equals(data.getString("issingledc")) && !"1".equals(data.getString("issingledc"))) {
            String msg = ResManager.loadKDString("系统中不存在导入的差额算法。", "CheckTmplBatchImportPlugin_35", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }

        dyn.set("issingledc", data.get("issingledc"));

        if (StringUtils.isEmpty(data.getString("diffmode"))) {
            String msg = ResManager.loadKDString("差异处理方式不能为空。", "CheckTmplBatchImportPlugin_29", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }

        // The difference mode must be one of the enum values as a string. For example, "4" passes
        // only if 4 is a DiffModeEnum value.
        if (!diffModes.contains(data.getString("diffmode"))) {
            String msg = ResManager.loadKDString("系统中不存在导入的差异处理方式。", "CheckTmplBatchImportPlugin_36", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        dyn.set("diffmode", data.get("diffmode"));

        // The 30-character limit applies to the whole comma-separated text. For example,
        // "Account,AuditTrail" counts as 18 characters.
        if (data.get("checkconfignumber") != null) {
            if (data.get("checkconfignumber").toString().length() > 30) {
                String msg = ResManager.loadKDString("字段“对账配置”输入长度超出限定范围[0,30]", "CheckTmplBatchImportPlugin_41", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            }
            // diffmode was validated just above, so getInteger returns a value getCheckConfig can
            // test against the account-order diff types.
            this.getCheckConfig(dyn, data.get("checkconfignumber").toString().split(","), modelId, data.getInteger("diffmode"));
        }

        // The balance mode must be non-empty. Its value is stored as given, without range
        // checking.
        if (StringUtils.isEmpty(data.getString("balance"))) {
            String msg = ResManager.loadKDString("对账模式不能为空。", "CheckTmplBatchImportPlugin_30", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }

        dyn.set("balance", data.get("balance"));

        if (StringUtils.isEmpty(data.getString("islinkage"))) {
            String msg = ResManager.loadKDString("是否联动不能为空。", "CheckTmplBatchImportPlugin_31", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }

        // Linkage accepts only the codes "0", "1" and "2".
        if (!"0".equals(data.getString("islinkage")) && !"1".equals(data.getString("islinkage")) && !"2".equals(data.getString("islinkage"))) {
            String msg = ResManager.loadKDString("系统中不存在导入的联动方式。", "CheckTmplBatchImportPlugin_11", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        dyn.set("islinkage", data.get("islinkage"));

        // The journal type must be non-empty and is stored as given.
        if (StringUtils.isEmpty(data.getString("journaltype"))) {
            String msg = ResManager.loadKDString("分录类型不能为空。", "CheckTmplBatchImportPlugin_54", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        dyn.set("journaltype", data.get("journaltype"));

        // Only the zh_CN text of the description map is taken. A missing map or a missing zh_CN
        // entry becomes "", and the text must not exceed 255 characters.
        String description = null == data.get("description") ? "" : (String) ((Map) data.get("description")).get("zh_CN");
        if (description == null) {
            description = "";
        }
        if (description.length() > 255) {
            String msg = ResManager.loadKDString("字段“说明”输入长度超出限定范围[0,255]", "CheckTmplBatchImportPlugin_38", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        // Enabled must be exactly "1" or "0"; a missing value fails here as well.
        String isenable = data.getString("isenable");
        if (!"1".equals(isenable) && !"0".equals(isenable)) {
            String msg = ResManager.loadKDString("字段“是否启用”请填写“启用”或“禁用”。", "CheckTmplBatchImportPlugin_47", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        dyn.set("isenable", isenable);
        dyn.set("description", description);
        // Organisation, modifier and modify time are set from the current request on both insert
        // and update.
        dyn.set("createorg", RequestContext.get().getOrgId());
        dyn.set("modifier", RequestContext.get().getUserId());
        dyn.set("modifytime", TimeServiceHelper.now());

        // The three entry builders run in order. Each stops the row at its first failure, so later
        // collections stay unbuilt.
        Pair<Boolean, String> r = setEffective(data, dyn, modelId);
        if (r.p1) {
            Pair<Boolean, String> r2 = setScenarios(data, dyn, modelId);
            if (r2.p1) {
                return setEntryentity(data, dyn, modelId);
            } else {
                return r2;
            }
        } else {
            return r;
        }
    }

    /**
     * Rebuilds the scenario entries from the row's scenarios array. The array itself is required,
     * but an empty array passes and leaves no scenario rows.
     */
    private Pair<Boolean, String> setScenarios(JSONObject data, DynamicObject dyn, Long modelId) {
        DynamicObjectCollection scenarios = dyn.getDynamicObjectCollection("scenarios");
        // Cleared first, so an updated template keeps only the scenarios from the file.
        scenarios.clear();
        JSONArray scenariosJson = (JSONArray) data.get("scenarios");
        if (scenariosJson == null) {
            return Pair.onePair(false, ResManager.loadKDString("适用情景不能为空。", "CheckTmplBatchImportPlugin_61", "fi-bcm-formplugin", new Object[0]));
        }
        // Scenario sequence numbers start at 1.
        int seq = 1;
        for (Object entryJson : scenariosJson) {
            Object isexcept = ((JSONObject) entryJson).get("isexcept");
            Object scenariomeb = ((JSONObject) entryJson).get("scenariomeb");
            Object scope = ((JSONObject) entryJson).get("scenarioscope");
            // Each scenario item needs all three parts: the except flag, the scenario member and
            // the scope.
            if (ObjectUtils.isEmpty(isexcept) || ObjectUtils.isEmpty(scenariomeb) || ObjectUtils.isEmpty(scope)) {
                return Pair.onePair(false, ResManager.loadKDString("适用情景填写不完整。", "CheckTmplBatchImportPlugin_62", "fi-bcm-formplugin", new Object[0]));
            }
            String sceneNum = ((JSONObject) scenariomeb).getString("number");
            if (StringUtils.isEmpty(sceneNum)) {
                return Pair.onePair(false, ResManager.loadKDString("适用情景填写不完整。", "CheckTmplBatchImportPlugin_62", "fi-bcm-formplugin", new Object[0]));
            }
            // The scenario member is resolved by number in the model's Scenario dimension through
            // the per-instance tree-node cache.
            IDNumberTreeNode scene = this.getMemberByNumCache(modelId, "Scenario", sceneNum, false);
            if (scene == null) {
                String msg = ResManager.loadKDString("系统中不存在导入的情景编码。",
                        "CheckTmplBatchImportPlugin_3", "fi-bcm-formplugin", new Object[0]);
                return Pair.onePair(false, msg);
            }
            DynamicObject rowObj = scenarios.addNew();
            rowObj.set("seq", seq);
            rowObj.set("isexcept", isexcept);
            // Only the member id is set on a new bcm_scenemembertree object, which is enough to
            // reference the existing member.
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
            member.set("id", scene.getId());
            rowObj.set("scenariomeb", member);
            rowObj.set("scenarioscope", scope);
            seq++;
        }
        return Pair.onePair(true, "");
    }

    /**
     * Rebuilds the effective-range entries. A missing array passes with no rows. Each item needs
     * an apply type, a year scope, and at least one of a year or a period that resolves in the
     * model.
     */
    private Pair<Boolean, String> setEffective(JSONObject data, DynamicObject dyn, Long modelId) {
        DynamicObjectCollection effective = dyn.getDynamicObjectCollection("effective");
        // Cleared first, so an updated template keeps only the ranges from the file.
        effective.clear();
        JSONArray effectiveJson = (JSONArray) data.get("effective");
        if (effectiveJson != null) {
            // Unlike scenarios, effective-range sequence numbers start at 0.
            int seq = 0;
            for (Object entryJson : effectiveJson) {
                Object applytype = ((JSONObject) entryJson).get("applytype");
                Object yearscope = ((JSONObject) entryJson).get("yearscope");
                if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {
                    return Pair.onePair(false, ResManager.loadKDString("适用类型或财年范围不能为空。", "CheckTmplBatchImportPlugin_55", "fi-bcm-formplugin", new Object[0]));
                }
                IDNumberTreeNode year = null;
                IDNumberTreeNode period = null;

                JSONObject yearJson = (JSONObject) ((JSONObject) entryJson).get("effectiveyear");
                JSONObject periodJson = (JSONObject) ((JSONObject) entryJson).get("effectiveperiod");
                // A given year or period must resolve. An absent one is allowed as long as the
                // other is present.
                if (yearJson != null) {
                    year = this.getMemberByNumCache(modelId, "Year", yearJson.getString("number"), false);
                    if (year == null) {
                        return Pair.onePair(false, ResManager.loadKDString("财年编码不存在。",
                                "CheckTmplBatchImportPlugin_56", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                if (periodJson != null) {
                    period = this.getMemberByNumCache(modelId, "Period", periodJson.getString("number"), false);
                    if (period == null) {
                        return Pair.onePair(false, ResManager.loadKDString("期间编码不存在。",
                                "CheckTmplBatchImportPlugin_57", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                if (ObjectUtils.isEmpty(year) && ObjectUtils.isEmpty(period)) {
                    return Pair.onePair(false, ResManager.loadKDString("财年编码期间编码不能都为空。", "CheckTmplBatchImportPlugin_58", "fi-bcm-formplugin", new Object[0]));
                }
                DynamicObject rowObj = effective.addNew();
                rowObj.set("seq", seq);
                // A missing year or period is stored as a null reference.
                rowObj.set("effectiveyear", year == null ? null : year.getId());
                rowObj.set("applytype", applytype);
                rowObj.set("yearscope", yearscope);
                rowObj.set("effectiveperiod", period == null ? null : period.getId());
                seq++;
            }
        }
        return Pair.onePair(true, "");
    }

    /**
     * Rebuilds the template's entry rows from the entryentity array. It then checks the rules
     * across all rows: there must be at least one diff item and at least one non-diff row; diff
     * items are checked per group against their accounts and debit/credit direction; and the
     * own-side/other-side settings must be consistent.
     */
    private Pair<Boolean, String> setEntryentity(JSONObject data, DynamicObject dyn, Long modelId) {
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
        // Cleared first, so an updated template keeps only the rows from the file.
        entryentity.clear();

        // At least one entry row is required.
        if (!data.containsKey("entryentity") || ((JSONArray) data.get("entryentity")).isEmpty()) {
            String msg = ResManager.loadKDString("请填写完整单据体信息。",
                    "CheckTmplBatchImportPlugin_9", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }

        JSONArray entryentityJsonArr = (JSONArray) data.get("entryentity");
        int seq = 0;
        for (Object rowObject : entryentityJsonArr) {
            JSONObject rowJSONObject = (JSONObject) rowObject;
            // The row is added before its fields are checked. On a failure the partly built row
            // stays in dyn, but the template is not queued for saving.
            DynamicObject newEntryObj = entryentity.addNew();
            ++seq;
            newEntryObj.set("seq", seq);
            // Each row is processed field by field in staticFields order, and the first failing
            // field ends the whole template.
            for (String field : staticFields) {
                Object fieldValue = rowJSONObject.get(field);
                // Data sort is required only when the model has that dimension, and the given
                // number must be a member of it.
                if (field.equals("datasort") && isExistDimension(modelId, DimTypesEnum.DATASORT.getNumber())) {
                    if (fieldValue == null) {
                        String msg = String.format(ResManager.loadKDString("请填写单据体%s",
                                "CheckTmplBatchImportPlugin_10", "fi-bcm-formplugin", new Object[0]),
                                DimTypesEnum.DATASORT.getName());
                        return Pair.onePair(false, msg);
                    }

                    IDNumberTreeNode datasortObj = this.getMemberByNumCache(modelId, DimTypesEnum.DATASORT.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                    if (datasortObj == null) {
                        String msg = String.format(ResManager.loadKDString("填写的单据体%1$s维度编码%2$s成员不存在",
                                "CheckTmplBatchImportPlugin_44", "fi-bcm-formplugin", new Object[0]),
                                DimTypesEnum.DATASORT.getName(), ((JSONObject) fieldValue).getString("number"));
                        return Pair.onePair(false, msg);
                    }
                    newEntryObj.set(field, datasortObj.getId());

                } else if (field.equals("multigaap") && isExistDimension(modelId, DimTypesEnum.MULTIGAAP.getNumber())) {
                    if (fieldValue == null) {
                        String msg = String.format(ResManager.loadKDString("请填写单据体%s",
                                "CheckTmplBatchImportPlugin_10", "fi-bcm-formplugin", new Object[0]),
                                DimTypesEnum.MULTIGAAP.getName());
                        return Pair.onePair(false, msg);
                    }

                    IDNumberTreeNode multigaapObj = this.getMemberByNumCache(modelId, DimTypesEnum.MULTIGAAP.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                    if (multigaapObj == null) {
                        String msg = String.format(ResManager.loadKDString("填写的单据体%1$s维度编码%2$s成员不存在",
                                "CheckTmplBatchImportPlugin_44", "fi-bcm-formplugin", new Object[0]),
                                DimTypesEnum.MULTIGAAP.getName(), ((JSONObject) fieldValue).getString("number"));
                        return Pair.onePair(false, msg);
                    }

                    newEntryObj.set(field, multigaapObj.getId());

                } else if (field.equals("mycompany") && isExistDimension(modelId, DimTypesEnum.MYCOMPANY.getNumber())) {
                    // My-company is optional. An unknown number is skipped rather than rejected.
                    if (fieldValue != null) {
                        IDNumberTreeNode mycompangObj = this.getMemberByNumCache(modelId, DimTypesEnum.MYCOMPANY.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                        if (mycompangObj != null) {
                            newEntryObj.set(field, mycompangObj.getId());
                        }
                    }
                } else if (field.equals("changetype") || field.equals("elim_changetype")) {
                    // Both change-type fields are resolved in the change-type dimension. They are
                    // required only when the model has that dimension.
                    if (isExistDimension(modelId, DimTypesEnum.CHANGETYPE.getNumber())) {
                        if (fieldValue == null) {
                            String msg = String.format(ResManager.loadKDString("请填写单据体%s",
                                    "CheckTmplBatchImportPlugin_10", "fi-bcm-formplugin", new Object[0]),
                                    DimTypesEnum.CHANGETYPE.getName());
                            return Pair.onePair(false, msg);
                        }

                        IDNumberTreeNode changeTypeObj = this.getMemberByNumCache(modelId, DimTypesEnum.CHANGETYPE.getNumber(), ((JSONObject) fieldValue).getString("number"), false);
                        if (changeTypeObj == null) {
                            String msg = String.format(ResManager.loadKDString("填写的单据体%1$s维度编码%2$s成员不存在",
                                    "CheckTmplBatchImportPlugin_44", "fi-bcm-formplugin", new Object[0]),
                                    DimTypesEnum.CHANGETYPE.getName(), ((JSONObject) fieldValue).getString("number"));
                            return Pair.onePair(false, msg);
                        }
                        newEntryObj.set(field, changeTypeObj.getId());
                    }
                } else if (field.equals("diffitem")) {
                    if (fieldValue == null) {
                        String msg = ResManager.loadKDString("差额项不能为空。",
                                "CheckTmplBatchImportPlugin_45", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(false, msg);
                    }
                    // diffitem must be a Boolean. Any other type throws a ClassCastException,
                    // which validateBillData reports as a generic import failure.
                    newEntryObj.set(field, (Boolean) fieldValue);
                } else if (field.equals("entrygroup")) {
                    if (fieldValue == null) {
                        String msg = ResManager.loadKDString("分组不能为空。",
                                "CheckTmplBatchImportPlugin_50", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(false, msg);
                    }
                    // A non-diff row may not use group "0". That group is reserved for diff items
                    // that apply to all groups.
                    if (!(boolean) rowJSONObject.get("diffitem") && "0".equals(fieldValue)) {
                        String msg = ResManager.loadKDString("非差额项“分组”不能为“不区分”。",
                                "CheckTmplBatchImportPlugin_52", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(false, msg);
                    }
                    newEntryObj.set(field, fieldValue);
                } else if (field.equals("entrymyop")) {
                    if (fieldValue == null) {
                        String msg = ResManager.loadKDString("本方对方不能为空。",
                                "CheckTmplBatchImportPlugin_51", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(false, msg);
                    }
                    newEntryObj.set(field, fieldValue);
                } else if (field.equals("detailscope") || field.equals("elimdetailscope")) {
                    // Each scope field has its own missing-value message. The dimension map comes
                    // from the cache that cacheModeInfo filled for this model.
                    if (fieldValue == null) {
                        String msg = ResManager.loadKDString("请填写单据体对账多选范围",
                                "CheckTmplBatchImportPlugin_13", "fi-bcm-formplugin", new Object[0]);
                        String msg2 = ResManager.loadKDString("请填写单据体抵销多选范围",
                                "CheckTmplBatchImportPlugin_14", "fi-bcm-formplugin", new Object[0]);
                        return Pair.onePair(false, field.equals("detailscope") ? msg : msg2);
                    }
                    Map<String, DynamicObjectCollection> dimCache = this.getCache(CACHE_DIM_MAP);
                    DynamicObjectCollection dims = dimCache.get(modelId.toString());
                    // If dimension numbers repeat, the first row wins.
                    Map<String, DynamicObject> dimMap = dims.stream().collect(Collectors.toMap(e -> e.getString("number"), v -> v, (o1, o2) -> o1));
                    DynamicObjectCollection details = newEntryObj.getDynamicObjectCollection("detailscope");
                    DynamicObjectCollection elimdetails = newEntryObj.getDynamicObjectCollection("elimdetailscope");
                    // Checks both scope arrays of the row. It runs once for detailscope and again
                    // for elimdetailscope, repeating the same checks, before that field's items
                    // are written.
                    Pair<Boolean, String> r = validateDetailscope(modelId, rowJSONObject, dimMap);
                    if (r.p1) {
                        // Each scope item becomes a detail row. The empty prefix writes to the
                        // check-side fields and the "elim" prefix writes to the elimination-side
                        // fields.
                        for (Object item : (JSONArray) fieldValue) {
                            if (field.equals("detailscope")) {
                                this.createDetailScopeEntry(details, item, modelId, "", dimMap);
                            } else {
                                this.createDetailScopeEntry(elimdetails, item, modelId, "elim", dimMap);
                            }
                        }
                    } else {
                        return r;
                    }
                }
            }
        }

        // 校验
        List<DynamicObject> diffitems = entryentity.stream().filter(e -> e.getBoolean("diffitem")).collect(Collectors.toList());

        // A template needs at least one diff-item row.
        if (diffitems.isEmpty()) {
            String msg = ResManager.loadKDString("模板缺少“差额项”。", "CheckTmplBatchImportPlugin_15", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        // A template also needs at least one non-diff row.
        if (entryentity.stream().allMatch(e -> e.getBoolean("diffitem"))) {
            String msg = ResManager.loadKDString("模板缺少非“差额项”。", "CheckTmplBatchImportPlugin_16", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }

        // Groups that have non-diff rows. A null group is counted as "1".
        Set<String> entryGroup = new HashSet<>(16);

        // Diff-item accounts per group. Because HashMultimap keeps a set per key, two diff rows in
        // the same group with the same account count as one.
        Multimap<String, Long> diffEntryGroup = HashMultimap.create();
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            // Account ids are taken from the elimination-side scope only, through getAccount with
            // false.
            List<Long> elimAccountList = getAccount(dynamicObject, false);

            if (dynamicObject.getBoolean("diffitem")) {
                // Only the first elimination account of each diff row is used. validateDetailscope
                // has already limited a diff row to one account member.
                diffEntryGroup.put(dynamicObject.getString("entrygroup") == null ? "1" : dynamicObject.getString("entrygroup"), elimAccountList.get(0));
            } else {
                entryGroup.add(dynamicObject.getString("entrygroup") == null ? "1" : dynamicObject.getString("entrygroup"));
            }
        }

        // Every non-diff group needs its own diff items, unless group "0" provides them. For
        // example, groups {1,2} with diff groups {1} fail for 2, while diff groups {1,0} pass.
        for (String group : entryGroup) {
            Collection<Long> accounts = diffEntryGroup.get(group);
            // Guava returns an empty collection, not null, for a key that is absent, so the size
            // test is what decides here.
            if (accounts == null || accounts.size() <= 0) {
                if (!diffEntryGroup.containsKey("0")) {
                    String msg = String.format(ResManager.loadKDString("分组%s未配置差额项。", "CheckTmplEditPlugin_86",
                            "fi-bcm-formplugin", new Object[0]), group);
                    return Pair.onePair(false, msg);
                }
                continue;
            }
            // Group "0" is shown with its localized display name in messages.
            String groupName = "0".equals(group) ? ResManager.loadKDString("不区分", "CheckTmplEditPlugin_85",
                    "fi-bcm-formplugin", new Object[0]) : group;
            // A group may have at most two diff-item accounts.
            if (accounts.size() > 2) {
                String msg = String.format(ResManager.loadKDString("分组%s的“差额项”最多设置2项。", "CheckTmplEditPlugin_65",
                        "fi-bcm-formplugin", new Object[0]), groupName);
                return Pair.onePair(false, msg);
            }
            // 差额项勾选2项时，判断是否一借一贷
            if (accounts.size() == 2 && dyn.getInt("diffmode") != 4) {
                // With two accounts, one must be debit-direction and one not. Both debit gives
                // true versus false and fails; one of each gives true and true and passes. Diff
                // mode 4 skips this check.
                boolean containsBorrow = accounts.stream().anyMatch(p -> isDc(modelId, p));
                boolean containsLoan = accounts.stream().anyMatch(p -> !isDc(modelId, p));
                if (containsBorrow != containsLoan) {
                    String msg = String.format(ResManager.loadKDString("分组%s的“差额项”勾选2项时，必须是一借一贷。", "CheckTmplEditPlugin_63",
                            "fi-bcm-formplugin", new Object[0]), groupName);
                    return Pair.onePair(false, msg);
                }
            }
        }

        // Diff groups that have no non-diff rows. For example, entry groups {1,2} with diff groups
        // {1,2,0} leave {0}, and diff groups {1,3} leave {3}.
        Set<String> diffGroupKeys = new HashSet<>(diffEntryGroup.keySet());
        boolean containAllEntryGroup = diffGroupKeys.containsAll(entryGroup);
        diffGroupKeys.removeAll(entryGroup);
        // When every non-diff group already has its own diff items, a leftover "0" is redundant
        // and is rejected with its own message. Any other leftover group is an orphan.
        if (diffGroupKeys.size() > 0) {
            if (containAllEntryGroup) {
                if (diffGroupKeys.contains("0")) {
                    String msg = ResManager.loadKDString("所有分组都已配置差额项，无需配置不区分分组差额项。", "CheckTmplEditPlugin_87",
                            "fi-bcm-formplugin", new Object[0]);
                    return Pair.onePair(false, msg);
                }
                String msg = String.format(ResManager.loadKDString("差额项配置的分组%s不存在对应分组的非差额项行。",
                        "CheckTmplEditPlugin_89", "fi-bcm-formplugin", new Object[0]), String.join("、", diffGroupKeys));
                return Pair.onePair(false, msg);
            } else {
                // When some non-diff group relies on the shared group "0", "0" is allowed. Only
                // the remaining orphan groups are reported, joined with "、".
                diffGroupKeys.remove("0");
                if (diffGroupKeys.size() > 0) {
                    String msg = String.format(ResManager.loadKDString("差额项配置的分组%s不存在对应分组的非差额项行。",
                            "CheckTmplEditPlugin_89", "fi-bcm-formplugin", new Object[0]), String.join("、", diffGroupKeys));
                    return Pair.onePair(false, msg);
                }
            }
        }

        // Group "0" gets the same limit of at most two accounts and the same debit/credit pairing
        // rule as the other groups.
        if (diffEntryGroup.get("0") != null) {
            Collection<Long> accounts = diffEntryGroup.get("0");
            if (accounts.size() > 2) {
                String msg = String.format(ResManager.loadKDString("分组%s的“差额项”最多设置2项。", "CheckTmplEditPlugin_65",
                            "fi-bcm-formplugin", new Object[0]),
                        ResManager.loadKDString("不区分", "CheckTmplEditPlugin_85",
                                "fi-bcm-formplugin", new Object[0]));
                return Pair.onePair(false, msg);
            }
            // 差额项勾选2项时，判断是否一借一贷
            if (accounts.size() == 2 && dyn.getInt("diffmode") != 4) {
                // Same rule as for ordinary groups: with two accounts, exactly one of them must
                // have the debit direction, unless diff mode is 4.
                boolean containsBorrow = accounts.stream().anyMatch(p -> isDc(modelId, p));
                boolean containsLoan = accounts.stream().anyMatch(p -> !isDc(modelId, p));
                if (containsBorrow != containsLoan) {
                    String msg = String.format(ResManager.loadKDString("分组%s的“差额项”勾选2项时，必须是一借一贷。",
                                    "CheckTmplEditPlugin_63", "fi-bcm-formplugin", new Object[0]),
                            ResManager.loadKDString("不区分", "CheckTmplEditPlugin_85", "fi-bcm-formplugin",
                                    new Object[0]));
                    return Pair.onePair(false, msg);
                }
            }
        }

        // Non-diff rows must all use own-and-other side "0" or all use a specific side. Mixing the
        // two fails the template.
        List<DynamicObject> bothSideRows = entryentity.stream().filter(e -> !e.getBoolean("diffitem"))//不是差额项的
                .filter(e -> "0".equals(e.getString("entrymyop"))).collect(Collectors.toList());
        List<DynamicObject> oneSideRows = entryentity.stream().filter(e -> !e.getBoolean("diffitem"))//不是差额项的
                .filter(e -> !"0".equals(e.getString("entrymyop"))).collect(Collectors.toList());
        if (bothSideRows.size() > 0 && oneSideRows.size() > 0) {
            String msg = ResManager.loadKDString("模板设置了“本方”或“对方”时，不许非差额项行里再设置“本方&对方”。",
                    "CheckTmplBatchImportPlugin_53", "fi-bcm-formplugin", new Object[0]);
            return Pair.onePair(false, msg);
        }
        return Pair.onePair(true, "");
    }

    /**
     * Collects member ids from one side's scope rows whose sign equals that side's account-tree
     * sign. With false, that means elimdetailscope rows signed "elimaccounttree", read from
     * elimmemberid.
     */
    private List<Long> getAccount(DynamicObject obj, boolean accountBolean) {

        String account = accountBolean ? "" : "elim";
        List<Long> dpropertyid = new ArrayList(10);
        DynamicObjectCollection dn = obj.getDynamicObjectCollection(account + "detailscope");
        dn.stream()
                .filter(p -> (account + "accounttree").equals(p.getString(account + "sign")))
                .forEach(p -> dpropertyid.add(p.getLong(account + "memberid")));

        return dpropertyid;

    }


    /**
     * True when the account member's drcrdirect property equals the borrow-plus-loan-minus
     * direction. It is used to tell the two diff accounts of a group apart.
     */
    private static boolean isDc(Long modelId, Long accountId) {
        Object o = MemberReader.findMemberById(modelId, "bcm_accountmembertree", accountId)
                .getProperty("drcrdirect");
        return DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(o);
    }

    /**
     * Checks one entry row's check-side and elimination-side scopes dimension by dimension.
     * Account must resolve on both sides to offset-enabled members, with the elimination side also
     * limited to leaf members of real storage types. Audit trail (when the model has it) and
     * intercompany must be present on both sides with matching counts. Every custom dimension must
     * appear on both sides. A diff row may resolve to only one account member and one audit trail
     * member.
     */
    private Pair<Boolean, String> validateDetailscope(Long modelId, JSONObject rowJSONObject, Map<String, DynamicObject> dimMap) {
        Boolean isDiffitem = rowJSONObject.getBoolean("diffitem");
        JSONArray detailscope = rowJSONObject.getJSONArray("detailscope");
        JSONArray elimdetailscope = rowJSONObject.getJSONArray("elimdetailscope");
        //科目
        List<Object> accountDetailscope = detailscope.stream().filter(o -> DimTypesEnum.ACCOUNT.getNumber().equals(((Map) ((Map) o).get("dimension")).get("number"))).collect(Collectors.toList());
        // Items are selected by the dimension number inside each item's dimension map; the
        // elimination side reads the key "elimdimension".
        List<Object> accountElimDetailscope = elimdetailscope.stream().filter(o -> DimTypesEnum.ACCOUNT.getNumber().equals(((Map) ((Map) o).get("elimdimension")).get("number"))).collect(Collectors.toList());
        if (accountDetailscope.size() == 0) {
            String msg = String.format(ResManager.loadKDString("对账多选范围缺少%s维度。", "CheckTmplBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.ACCOUNT.getNumber());
            return Pair.onePair(false, msg);
        }

        if (accountElimDetailscope.size() == 0) {
            String msg = String.format(ResManager.loadKDString("抵销多选范围缺少%s维度。", "CheckTmplBatchImportPlugin_19", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.ACCOUNT.getNumber());
            return Pair.onePair(false, msg);
        }

        // Ranges are expanded into member nodes. A bad sign or scope throws a KDBizException,
        // which validateBillData turns into the row message.
        List<IDNumberTreeNode> accountMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.ACCOUNT.getNumber()), accountDetailscope, "");
        List<IDNumberTreeNode> accountElimMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.ACCOUNT.getNumber()), accountElimDetailscope, "elim");
        // Check-side accounts count only if offsetting is enabled on them.
        Set<IDNumberTreeNode> filteredAccountMem = accountMembers.stream()
                .filter(e -> (Boolean) e.getProperty("accountpart.isaccountoffset")).collect(Collectors.toSet());

        // Elimination-side accounts must also be leaves and have a storage type that the enum
        // lists as real.
        Set<IDNumberTreeNode> filteredAccountElimMem = accountElimMembers.stream()
                .filter(e -> StorageTypeEnum.getRealStorageEnumIndexs().contains(e.getStorageType().index))
                .filter(e -> e.isLeaf())
                .filter(e -> (Boolean) e.getProperty("accountpart.isaccountoffset")).collect(Collectors.toSet());

        if (filteredAccountMem.size() == 0) {
            String msg = String.format(ResManager.loadKDString("对账多选范围科目维度解析成员后为空，请检查填写的科目范围成员是否是打开了抵销属性的成员。",
                    "CheckTmplBatchImportPlugin_20", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.ACCOUNT.getNumber());
            return Pair.onePair(false, msg);
        }
        if (filteredAccountElimMem.size() == 0) {
            String msg = String.format(ResManager.loadKDString("抵销多选范围科目维度解析成员后为空，请检查填写的科目范围成员是否是打开了抵销属性的明细成员。",
                    "CheckTmplBatchImportPlugin_21", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.ACCOUNT.getNumber());
            return Pair.onePair(false, msg);
        }
        // The elimination side must resolve either to one account or to as many accounts as the
        // check side. For example, 3 and 3 pass, 3 and 1 pass, and 3 and 2 fail.
        if (filteredAccountElimMem.size() != 1 && filteredAccountMem.size() != filteredAccountElimMem.size()) {
            String msg = String.format(ResManager.loadKDString("抵销%1$s范围需和对账%2$s范围相同或者只能为一个%3$s%4$s成员",
                    "CheckTmplBatchImportPlugin_22", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.ACCOUNT.getName(), DimTypesEnum.ACCOUNT.getName(),
                    ResManager.loadKDString("明细", "CheckTmplBatchImportPlugin_23", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.ACCOUNT.getName());
            return Pair.onePair(false, msg);
        }
        // A diff-item row must resolve to exactly one account member on each side.
        if (isDiffitem && (filteredAccountMem.size() > 1 || filteredAccountElimMem.size() > 1)) {
            String msg = String.format(ResManager.loadKDString("差额项%s只能设置一个明细成员。",
                    "CheckTmplBatchImportPlugin_24", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.ACCOUNT.getName());
            return Pair.onePair(false, msg);
        }

        // These are local lists built from copies of the cached numbers, so clearing them does not
        // touch memberItemCache.
        accountMembers.clear();
        accountElimMembers.clear();
        filteredAccountMem.clear();
        filteredAccountElimMem.clear();

        // Audit trail is checked only when the model has that dimension.
        if (isExistDimension(modelId, DimTypesEnum.AUDITTRIAL.getNumber())) {
            //审计线索
            List<Object> auditTrailDetailscope = detailscope.stream().filter(o -> DimTypesEnum.AUDITTRIAL.getNumber().equals(((Map) ((Map) o).get("dimension")).get("number"))).collect(Collectors.toList());
            List<Object> auditTrailElimDetailscope = elimdetailscope.stream().filter(o -> DimTypesEnum.AUDITTRIAL.getNumber().equals(((Map) ((Map) o).get("elimdimension")).get("number"))).collect(Collectors.toList());

            if (auditTrailDetailscope.size() == 0) {
                String msg = String.format(ResManager.loadKDString("对账多选范围缺少%s维度。", "CheckTmplBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]),
                        DimTypesEnum.AUDITTRIAL.getNumber());
                return Pair.onePair(false, msg);
            }
            if (auditTrailElimDetailscope.size() == 0) {
                String msg = String.format(ResManager.loadKDString("抵销多选范围缺少%s维度。", "CheckTmplBatchImportPlugin_19", "fi-bcm-formplugin", new Object[0]),
                        DimTypesEnum.AUDITTRIAL.getNumber());
                return Pair.onePair(false, msg);
            }

            // The elimination side may list at most one audit trail item, and every member it
            // resolves to must be a leaf.
            if (auditTrailElimDetailscope.size() > 1) {
                String msg = String.format(ResManager.loadKDString("抵销审计线索只能为一个明细审计线索成员",
                        "CheckTmplBatchImportPlugin_59", "fi-bcm-formplugin", new Object[0]),
                        DimTypesEnum.AUDITTRIAL.getNumber());
                return Pair.onePair(false, msg);
            }

            List<IDNumberTreeNode> auditTrailMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.AUDITTRIAL.getNumber()), auditTrailDetailscope, "");
            List<IDNumberTreeNode> auditTrailElimMembers = convertToMember(modelId, dimMap.get(DimTypesEnum.AUDITTRIAL.getNumber()), auditTrailElimDetailscope, "elim");

            if (auditTrailElimMembers.stream().anyMatch(e -> !e.isLeaf())) {
                String msg = String.format(ResManager.loadKDString("抵销多选范围审计线索维度只能填写明细成员",
                        "CheckTmplBatchImportPlugin_25", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.AUDITTRIAL.getNumber());
                return Pair.onePair(false, msg);
            }
            // The count rule matches the account rule: the elimination side must resolve to one
            // member or to as many members as the check side.
            if (auditTrailMembers.size() != auditTrailElimMembers.size() && auditTrailElimMembers.size() != 1) {
                String msg = String.format(ResManager.loadKDString("抵销%1$s范围需和对账%2$s范围相同或者只能为一个%3$s%4$s成员",
                        "CheckTmplBatchImportPlugin_22", "fi-bcm-formplugin", new Object[0]),
                        DimTypesEnum.AUDITTRIAL.getName(), DimTypesEnum.AUDITTRIAL.getName(),
                        ResManager.loadKDString("明细", "CheckTmplBatchImportPlugin_23", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.AUDITTRIAL.getName());
                return Pair.onePair(false, msg);
            }
            if (isDiffitem && auditTrailElimMembers.size() > 1) {
                String msg = String.format(ResManager.loadKDString("差额项%s只能设置一个明细成员。",
                        "CheckTmplBatchImportPlugin_24", "fi-bcm-formplugin", new Object[0]), DimTypesEnum.AUDITTRIAL.getName());
                return Pair.onePair(false, msg);
            }

            auditTrailMembers.clear();
            auditTrailElimDetailscope.clear();
        }

        //往来
        List<Object> icDetailscope = detailscope.stream().filter(o -> DimTypesEnum.INTERCOMPANY.getNumber().equals(((Map) ((Map) o).get("dimension")).get("number"))).collect(Collectors.toList());
        // Intercompany is always required on both sides. It is compared by resolved member number
        // rather than by tree node.
        List<Object> icElimDetailscope = elimdetailscope.stream().filter(o -> DimTypesEnum.INTERCOMPANY.getNumber().equals(((Map) ((Map) o).get("elimdimension")).get("number"))).collect(Collectors.toList());

        if (icDetailscope.size() == 0) {
            String msg = String.format(ResManager.loadKDString("对账多选范围缺少%s维度。", "CheckTmplBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.INTERCOMPANY.getNumber());
            return Pair.onePair(false, msg);
        }
        if (icElimDetailscope.size() == 0) {
            String msg = String.format(ResManager.loadKDString("抵销多选范围缺少%s维度。", "CheckTmplBatchImportPlugin_19", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.INTERCOMPANY.getNumber());
            return Pair.onePair(false, msg);
        }


        Set<String> icMembers = convertToMemberForIC(modelId, dimMap.get(DimTypesEnum.INTERCOMPANY.getNumber()), icDetailscope, "");
        Set<String> icElimMembers = convertToMemberForIC(modelId, dimMap.get(DimTypesEnum.INTERCOMPANY.getNumber()), icElimDetailscope, "elim");

        // The elimination side must resolve to one intercompany number or to as many numbers as
        // the check side.
        if (icMembers.size() != icElimMembers.size() && icElimMembers.size() != 1) {
            String msg = String.format(ResManager.loadKDString("抵销%1$s范围需和对账%2$s范围相同或者只能为一个%3$s%4$s成员",
                    "CheckTmplBatchImportPlugin_22", "fi-bcm-formplugin", new Object[0]),
                    DimTypesEnum.INTERCOMPANY.getName(), DimTypesEnum.INTERCOMPANY.getName(),
                    DimTypesEnum.INTERCOMPANY.getName(), "");
            return Pair.onePair(false, msg);
        }

        icMembers.clear();
        icElimMembers.clear();

        // 自定义维度
        // 找出映射到dim1~dim6的维度
        Set<String> cusdimNumbers = dimMap.values().stream()
                .filter(dim -> fieldmappeds.contains(dim.getString("fieldmapped")))
                .map(dim -> dim.getString("number")).collect(Collectors.toSet());

        // Every dimension mapped to a slot dim1 to dim6 must have at least one item on each side.
        // Only presence is checked, not the resolved members.
        for (String cusDimNum : cusdimNumbers) {
            List<Object> custDimDetailscope = detailscope.stream().filter(o -> cusDimNum.equals(((Map) ((Map) o).get("dimension")).get("number"))).collect(Collectors.toList());
            List<Object> custDimElimDetailscope = elimdetailscope.stream().filter(o -> cusDimNum.equals(((Map) ((Map) o).get("elimdimension")).get("number"))).collect(Collectors.toList());

            if (custDimDetailscope.size() == 0) {
                String msg = String.format(ResManager.loadKDString("对账多选范围缺少%s维度。", "CheckTmplBatchImportPlugin_18", "fi-bcm-formplugin", new Object[0]),
                        cusDimNum);
                return Pair.onePair(false, msg);
            }
            if (custDimElimDetailscope.size() == 0) {
                String msg = String.format(ResManager.loadKDString("抵销多选范围缺少%s维度。", "CheckTmplBatchImportPlugin_19", "fi-bcm-formplugin", new Object[0]),
                        cusDimNum);
                return Pair.onePair(false, msg);
            }
        }
        return Pair.onePair(true, "");
    }

    /**
     * Expands a list of scope items for one dimension into member nodes. Each item's sign is split
     * on "@@" into a prefix and a member number. The number is looked up as a dimension member, or
     * failing that as a defined property value, and then expanded by scope through MembRangeItem.
     * Numbers that do not resolve back to tree members are dropped from the result.
     */
    private List<IDNumberTreeNode> convertToMember(Long modelId, DynamicObject dim, List<Object> detailItems, String elim) {
        List<IDNumberTreeNode> result = new ArrayList<>(16);
        // Numbers are held in a set, so overlapping ranges are counted once.
        Set<String> memberNums = new HashSet<>(16);
        String dimNumber = dim.getString("number");
        for (Object item : detailItems) {
            String dimNum = (String) ((Map) ((Map) item).get(elim + "dimension")).get("number");

            boolean isCust = false;
            String scope = (String) ((Map) item).get(elim + "scope");
            // Audit trail items must use scope 10 or 90.
            if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum) && !atScops.contains(scope)) {
                throw new KDBizException(ResManager.loadKDString("审计线索的成员范围只能选10或90。",
                        "CheckTmplBatchImportPlugin_46", "fi-bcm-formplugin", new Object[0]));
            }
            // For example, "elimaccounttree@@A100" splits into the prefix "elimaccounttree" and
            // the member number "A100". Without "@@" the item is rejected.
            String[] Signs = ((Map) item).get(elim + "sign").toString().split("@@");
            if (Signs.length < 2) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                        "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign", ((Map) item).get(elim + "sign")));
            }
            String signum = Signs[1];
            // On the elimination side, the sign prefix must start with "elim".
            if ("elim".equals(elim) && !Signs[0].startsWith(elim)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                        "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign", ((Map) item).get(elim + "sign")));
            }
            // The lookup uses the dimension passed in, not the number written in the item.
            IDNumberTreeNode member = this.getMemberByNumCache(modelId, dimNumber, signum, false);
            if (member == null) {
                // If the number is not a member, the part after the first ":" is tried as a
                // defined property value. For example, "P:V" is retried as "V", and the item is
                // marked as custom.
                signum = signum.contains(":") ? signum.split(":")[1] : signum;
                member = this.getMemberByNumCache(modelId, dimNumber, signum, true);
                isCust = true;
            }
            if (member == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                        "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign", ((Map) item).get(elim + "sign")));
            }
            Set<String> itemNumSet = new HashSet<>(16);
            // A non-numeric scope makes parseInt throw a NumberFormatException, which fails the
            // row with the generic import message.
            MembRangeItem membRangeItem = new MembRangeItem(dim.getString("membermodel"), member.getId(), signum, Integer.parseInt(scope), isCust, modelId);
            // On a cache hit the cached numbers are copied into a new set. On a miss the freshly
            // matched set itself is stored.
            if (memberItemCache.containsKey(membRangeItem.genKey(""))) {
                itemNumSet.addAll(memberItemCache.get(membRangeItem.genKey("")));
            } else {
                membRangeItem.matchItems(e -> itemNumSet.add(e.getNumber()));
                memberItemCache.put(membRangeItem.genKey(""), itemNumSet);
            }
            memberNums.addAll(itemNumSet);
        }

        // Numbers from property-value ranges may not be dimension members. Those are skipped here.
        for (String memNum : memberNums) {
            IDNumberTreeNode dy = this.getMemberByNumCache(modelId, dimNumber, memNum, false);
            if (dy != null) {
                result.add(dy);
            }
        }

        return result;

    }

    /**
     * Same parsing, validation and range expansion as convertToMember, but it returns only the set
     * of member numbers. Intercompany counts are compared on these numbers without resolving them
     * to tree nodes.
     */
    private Set<String> convertToMemberForIC(Long modelId, DynamicObject dim, List<Object> detailItems, String elim) {
        Set<String> memberNums = new HashSet<>(16);
        String dimNumber = dim.getString("number");
        for (Object item : detailItems) {

            String dimNum = (String) ((Map) ((Map) item).get(elim + "dimension")).get("number");

            boolean isCust = false;
            String scope = (String) ((Map) item).get(elim + "scope");
            if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum) && !atScops.contains(scope)) {
                throw new KDBizException(ResManager.loadKDString("审计线索的成员范围只能选10或90。",
                        "CheckTmplBatchImportPlugin_46", "fi-bcm-formplugin", new Object[0]));
            }
            String[] Signs = ((Map) item).get(elim + "sign").toString().split("@@");
            if (Signs.length < 2) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                        "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign", ((Map) item).get(elim + "sign")));
            }
            String signum = Signs[1];
            if ("elim".equals(elim) && !Signs[0].startsWith(elim)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                        "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign", ((Map) item).get(elim + "sign")));
            }
            IDNumberTreeNode member = this.getMemberByNumCache(modelId, dimNumber, signum, false);
            if (member == null) {
                signum = signum.contains(":") ? signum.split(":")[1] : signum;
                member = this.getMemberByNumCache(modelId, dimNumber, signum, true);
                isCust = true;
            }
            if (member == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                        "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign", ((Map) item).get(elim + "sign")));
            }

            Set<String> itemNumSet = new HashSet<>(16);
            MembRangeItem membRangeItem = new MembRangeItem(dim.getString("membermodel"), member.getId(), signum, Integer.parseInt(scope), isCust, modelId);
            if (memberItemCache.containsKey(membRangeItem.genKey(""))) {
                itemNumSet.addAll(memberItemCache.get(membRangeItem.genKey("")));
            } else {
                membRangeItem.matchItems(e -> itemNumSet.add(e.getNumber()));
                memberItemCache.put(membRangeItem.genKey(""), itemNumSet);
            }

            // With a single item, the result is that item's numbers alone. With several items, all
            // their numbers are merged.
            if (detailItems.size() == 1) {
                // 复制一份，避免调用方清空结果时连带清空缓存
                memberNums = new HashSet<>(itemNumSet);
            } else {
                memberNums.addAll(itemNumSet);
            }
        }
        return memberNums;
    }

    /**
     * Writes one scope item as a detail row: its scope, the sign prefix, the resolved member id
     * and a reference to its dimension. The item's dimension must exist in the model and its
     * member must resolve; otherwise a KDBizException is thrown.
     */
    private void createDetailScopeEntry(DynamicObjectCollection details, Object json, Long modelId, String elim, Map<String, DynamicObject> dimMap) {
        String dimNum = (String) ((Map) ((Map) json).get(elim + "dimension")).get("number");
        DynamicObject dimension = dimMap.get(dimNum);
        // The dimension comes from the item itself. If it is not one of the model's dimensions,
        // the row fails with the sign error below.
        if (dimension != null) {
            DynamicObject newEntryDetailObj = details.addNew();
            newEntryDetailObj.set(elim + "scope", ((Map) json).get(elim + "scope"));
            String[] Signs = ((Map) json).get(elim + "sign").toString().split("@@");
            if (Signs.length < 2) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                        "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign", ((Map) json).get(elim + "sign")));
            }
            // Only the prefix is stored as the sign; the member number after "@@" is stored as an
            // id.
            String sign = Signs[0];
            String signum = Signs[1];
            newEntryDetailObj.set(elim + "sign", sign);
            // Same fallback as the converters: a direct member first, then the part after ":" as a
            // defined property value.
            IDNumberTreeNode member = this.getMemberByNumCache(modelId, dimNum, signum, false);
            if (member == null) {
                signum = signum.contains(":") ? signum.split(":")[1] : signum;
                member = this.getMemberByNumCache(modelId, dimNum, signum, true);
            }
            if (member == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                        "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign", ((Map) json).get(elim + "sign")));
            }
            newEntryDetailObj.set(elim + "memberid", member.getId());
            // A new bcm_dimension object carrying only the id is enough to reference the existing
            // dimension.
            DynamicObject dimdy = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
            dimdy.set("id", dimension.getLong("id"));
            newEntryDetailObj.set(elim + "dimension", dimdy);
            return;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("%1$s 填写错误：%2$s",
                "CheckTmplBatchImportPlugin_26", "fi-bcm-formplugin", new Object[0]), elim + "sign", ((Map) json).get(elim + "sign")));
    }

    /**
     * Replaces the template's period list with the members named in a comma-separated number
     * string. For example, "P1,P2,PX" keeps P1 and P2 and silently drops PX if it does not
     * resolve.
     */
    private void setPeriod(DynamicObject dyn, JSONObject period, Long modelId) {
        DynamicObjectCollection periodCol = dyn.getDynamicObjectCollection("period");
        periodCol.clear();
        String[] numbers = period.get("number").toString().split(",");
        for (String num : numbers) {
            IDNumberTreeNode periodObj = this.getMemberByNumCache(modelId, "Period", num, false);
            if (periodObj != null) {
                DynamicObject perioddyn = periodCol.addNew();
                perioddyn.set("fbasedataid_id", periodObj.getId());
            }
        }
    }

    /**
     * Resolves a model id from its shownumber, using the per-batch cache first. A cache miss
     * queries bcm_model and, when found, loads that model's lookup data into the cache. Null is
     * returned when shownumber is absent or unknown.
     */
    private Long getModeId(JSONObject modelJson) {
        if (modelJson.containsKey("shownumber") && modelJson.get("shownumber") != null) {
            String modelNumber = (String) modelJson.get("shownumber");
            Map<String, Long> modeCache = this.getCache(CACHE_MODEL_MAP);
            Long aLong = modeCache.get(modelNumber);
            if (aLong != null) return aLong;
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id",
                    new QFilter("shownumber", "=", modelNumber).toArray());
            if (model != null) {
                modeCache.put(modelNumber, model.getLong("id"));
                addCache(CACHE_MODEL_MAP, modeCache);
                // The model's dimension, catalog and property-value maps are loaded only here, on
                // the first row of a batch that names this model. Later rows of the batch find the
                // model id in the cache and skip the reload.
                cacheModeInfo(model.getLong("id"));
                return model.getLong("id");
            }
        }
        return null;
    }

    /**
     * Finds a member by number. With isCus set, it searches the cached defined property values of
     * the given dimension and builds a minimal node that carries only id and number. Otherwise it
     * asks MemberReader, caching the answer per model, dimension and number. Either path returns
     * null when nothing is found.
     */
    private IDNumberTreeNode getMemberByNumCache(Long modelId, String dimNum, String memberNum, boolean isCus) {
        if (isCus) {
            Map<String, Map<String, Map<String, DynamicObject>>> memberCache = this.getCache(CACHE_PROPERTYMEMBER_MAP);
            Map<String, Map<String, DynamicObject>> mapMap = memberCache.get(modelId.toString());
            if (mapMap != null) {
                Map<String, DynamicObject> dynamicObjectMap = mapMap.get(dimNum);
                if (dynamicObjectMap != null) {
                    DynamicObject dy = dynamicObjectMap.get(memberNum);
                    if (dy != null) {
                        // The remaining constructor arguments are placeholders, so callers of this
                        // path use only getId and getNumber.
                        return new IDNumberTreeNode(dy.getLong("id"), dy.getString("number"), "", -1, -1, null, null, false, null, -1L, "");
                    } else return null;
                } else return null;
            } else return null;
        } else {
            String modelNum = MemberReader.findModelNumberById(modelId);
            // For example, model "M1", dimension "Period" and member "P1" give the key
            // "M1#Period#P1".
            String cacheKey = String.join("#", modelNum, dimNum, memberNum);
            IDNumberTreeNode node = memberReaderCache.get(cacheKey);
            if (null == node) {
                node = MemberReader.findMemberByNumber(modelNum, dimNum, memberNum);
                // Misses are cached as the not-found node, so a repeated unknown number does not
                // query again.
                memberReaderCache.put(cacheKey, node);
            }
            // The not-found sentinel is compared by identity and turned into null for callers.
            return IDNumberTreeNode.NotFoundTreeNode != node ? node : null;
        }
    }

    /**
     * Loads the model's lookup data into the per-batch caches. This covers the dimensions (with
     * number, field mapping and member model), the check template catalogs, the defined property
     * values grouped by dimension, and the adjust catalogs the current user is permitted to use.
     * Catalog keys are the model id concatenated with the catalog number; for example, model 12
     * and number "A" give "12A".
     */
    private void cacheModeInfo(long modelId) {
        //维度
        Map<String, DynamicObjectCollection> dimCache = this.getCache(CACHE_DIM_MAP);
        // fieldmapped feeds the custom-dimension checks, and membermodel feeds MembRangeItem in
        // the converters.
        DynamicObjectCollection dim = QueryServiceHelper.query("bcm_dimension", "id,number,fieldmapped,membermodel",
                new QFilter("model", "=", modelId).toArray());
        dimCache.put(modelId + "", dim);
        addCache(CACHE_DIM_MAP, dimCache);

        //模板分类
        Map<String, Long> templateCatalogCache = this.getCache(CACHE_TEMPLATECATALOG_MAP);
        QFBuilder filters = new QFBuilder("model", "=", modelId);
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_checktmplcatalog", "id,number", filters.toArray());
        for (DynamicObject catalog : collection) {
            templateCatalogCache.put(modelId + catalog.getString("number"), catalog.getLong("id"));
        }
        addCache(CACHE_TEMPLATECATALOG_MAP, templateCatalogCache);

        Map<String, Map<String, Map<String, DynamicObject>>> propertyMemberCache = this.getCache(CACHE_PROPERTYMEMBER_MAP);
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,dimension.number", qFilter.toArray());
        // Property values without a dimension number are dropped. If a number repeats within a
        // dimension, the first value is kept.
        Map<String, List<DynamicObject>> listMap = dynamicObjects.stream().filter(e -> e.getString("dimension.number") != null).collect(Collectors.groupingBy(e -> e.getString("dimension.number")));
        Map<String, Map<String, DynamicObject>> cachePropertyMem = new HashMap(16);
        listMap.forEach((key, list) -> cachePropertyMem.put(key, list.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e, (o, o2) -> o))));
        propertyMemberCache.put(modelId + "", cachePropertyMem);
        addCache(CACHE_PROPERTYMEMBER_MAP, propertyMemberCache);

        //分录分类
        Map<String, Long> adjustCatalogMapCache = this.getCache(CACHE_ADJUSTCATALOG_MAP);
        // Only permitted catalogs are cached, so a catalog the user may not use is reported the
        // same way as one that does not exist.
        DynamicObjectCollection adjustCatalogs = QueryServiceHelper.query(
                "bcm_templatecatalog", "id,number",
                new QFilter[]{AdjustCatalogUtil.getAdjustCatalogFilterWithPerm(modelId)}
        );
        adjustCatalogs.forEach(d -> adjustCatalogMapCache.put(modelId + d.getString("number"), d.getLong("id")));
        addCache(CACHE_ADJUSTCATALOG_MAP, adjustCatalogMapCache);
    }


    /**
     * Maps the configuration names to stored codes and saves them comma-joined. At most one
     * account-type code is kept: Account gives "0", and AccountOrder gives "8" only for
     * account-order diff modes. AuditTrail gives "7", and a custom dimension number gives its slot
     * code. For example, "Account,AuditTrail,X" with X mapped to dim2 gives "0,7,2". Unknown names
     * and empty parts are skipped.
     */
    private void getCheckConfig(DynamicObject dyn, String[] checkconfig, Long modelId, Integer diffMode) {
        Map<String, DynamicObjectCollection> dimCache = this.getCache(CACHE_DIM_MAP);
        DynamicObjectCollection dim = dimCache.get(modelId.toString());
        // If the model's dimensions are not cached, nothing is written and the stored check
        // configuration is left as it was.
        if (dim != null) {
            List<String> list = new ArrayList(16);
            boolean containsAccount = false;
            for (String e : checkconfig) {
                if (StringUtils.isNotEmpty(e)) {
                    // Once an account code has been taken, later account names go to the dimension
                    // lookup below, which matches them only if a custom dimension has that number.
                    if (!containsAccount && ("Account".equals(e) || "AccountOrder".equals(e) || "AccountGroup".equals(e))) {
                        // AccountOrder is accepted only when the diff mode is one of the
                        // account-order types. An AccountGroup token, or AccountOrder in another
                        // mode, adds nothing.
                        if (DiffModeEnum.accountOrderDiffTypes().contains(diffMode) && "AccountOrder".equals(e)) {
                            list.add(checkconfigs.get(e));
                            containsAccount = true;
                        } else if ("Account".equals(e)) {
                            list.add(checkconfigs.get(e));
                            containsAccount = true;
                        }
                    } else if ("AuditTrail".equals(e)) {
                        list.add(checkconfigs.get(e));
                    } else {
                        // A custom dimension is found by number among the dimensions mapped to
                        // dim1 to dim6. Its slot, for example dim3, is turned into the stored code
                        // "3".
                        List<String> collect = dim.stream().filter(n -> fieldmappeds.contains(n.getString("fieldmapped")))
                                .filter(n -> n.getString("number").equals(e)).map(n -> n.getString("fieldmapped"))
                                .collect(Collectors.toList());
                        list.addAll(collect.size() == 0 ? collect : Collections.singleton(checkconfigs.get(collect.get(0))));
                    }
                }
            }
            dyn.set("checkconfig", Joiner.on(",").join(list));
        }
    }

    /**
     * Returns a catalog id from a per-batch cache whose keys are the model id concatenated with
     * the catalog number. There is no database fallback, and null is returned when the number is
     * missing or not cached.
     */
    private Long getEntityIdByNum(JSONObject dataJson, Long modelId, String cacheKey) {
        if (dataJson.containsKey("number") && dataJson.get("number") != null) {
            String number = (String) dataJson.get("number");
            Map<String, Long> cacheMap = this.getCache(cacheKey);
            if (cacheMap.containsKey(modelId.toString() + number)) {
                return cacheMap.get(modelId.toString() + number);
            }
        }
        return null;
    }


    /**
     * Builds the filter for one of the two uniqueness queries: model plus number, or model plus
     * trimmed name. The number filter is built for both cases but used only for the number query.
     */
    private QFilter[] getUniqueFilters(JSONObject data, Long modelId, String type) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter numQf = new QFilter("number", "=", data.get("number"));

        if ("number".equals(type)) {
            return new QFilter[]{modelFilter, numQf};
        } else {
            Object name = data.get("name");
            String nameStr = "";
            if (name instanceof Map) {
                nameStr = LocaleString.fromMap((Map) name).toString().trim();
            } else {
                nameStr = name.toString().trim();
            }
            QFilter nameQf = new QFilter("name", "=", nameStr);
            return new QFilter[]{modelFilter, nameQf};
        }

    }


    /**
     * Checks whether the model has the dimension by looking up the model's number first.
     */
    private boolean isExistDimension(Long model, String dimNum) {
        return MemberReader.isExistDimension(MemberReader.findModelNumberById(model), dimNum);
    }
}
