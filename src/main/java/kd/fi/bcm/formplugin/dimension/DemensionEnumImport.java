/*
 * Validates and imports enum values for one enum item of a dimension chosen on the parent page.
 * init reads the page's model and dimension ids, maps each enum item name of that pair to its id,
 * and records whether the dimension is an extended one. For each row, beforeImportData checks the
 * model, dimension, item name, datatype and value format, and on success caches the item's highest
 * current order number in ThreadCache. importData then, for the "new" import type only, skips
 * values already stored under that item name and saves the rest with the next order number.
 * ThreadCache and name2Ids carry state from init and the row check to the save.
 */
package kd.fi.bcm.formplugin.dimension;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @description 枚举维度导入插件
 */
public class DemensionEnumImport extends AbstractBaseFormPlugin implements IImportPlugin {
    /**
     * Stays 0 unless init finds an ImportConf, in which case it holds the model id the parent page
     * was opened with; every filter and the model comparison in invalidate use it.
     */
    private Long modelId = 0L;
    private Long dimensionId = 0L;
    private String enumitemId;
    /**
     * Entity into which addNew queries existing values and saves new rows; invalidate uses its own
     * local of the same name for dimension lookups.
     */
    private String entityName = "bcm_enum_import";
    /**
     * Set by init to the entity in which dimensionId was found, and written to each saved row's
     * dimtype.
     */
    private String dimType = "";
    private DynamicObject[] createData;
    /**
     * Per import instance; init fills it with the enumitem ids of this import's model and
     * dimension, used when saving.
     */
    private Map<String, Long> name2Ids = new HashMap<>(16);
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DemensionEnumImport.class);

    @Override
    public void init(Map<String, Object> importParams) {
        // Without an ImportConf entry nothing is initialised, so modelId and dimensionId stay 0
        // and name2Ids stays empty.
        ImportConfig importConfig = (ImportConfig) importParams.get("ImportConf");
        if (null != importConfig) {
            // 体系id
            this.modelId = Long.valueOf((String) importConfig.getView().getParentView().getFormShowParameter()
                    .getCustomParam("KEY_MODEL_ID"));
            // 维度id
            this.dimensionId = Long.valueOf((String) importConfig.getView().getParentView().getFormShowParameter()
                    .getCustomParam("dimensionID"));
            this.enumitemId = importConfig.getView().getParentView().getPageCache().getAll().get("enumitemID");
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("dimension", "=", dimensionId));
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_enumitem", "id,name", qFilter.toArray());
            // Collectors.toMap throws IllegalStateException if two enum items of this model and
            // dimension share a name.
            name2Ids = query.stream().collect(Collectors.toMap(x -> x.getString("name"), x -> x.getLong("id")));

            /**
             * dimtype用于区分普通维度还是扩展维度
             * 普通维度dimType=bcm_dimension,扩展维度dimType=bcm_dimension_ext
             */
            if (QueryServiceHelper.exists("bcm_dimension_ext", new QFilter[]{new QFilter("id", "=", dimensionId)})) {
                dimType = "bcm_dimension_ext";
            } else {
                dimType = "bcm_dimension";
            }
        }
    }

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        //请求必须带modelid和dimensionid
        return invalidate(data, importlogs);
    }

    private boolean invalidate(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        //判断导入的体系要与选择的体系一致。
        Object modelNumber = data.get("model_shownumber");
        if (modelNumber == null) {
            String msg = ResManager.loadKDString("体系不能为空！", "DemensionEnumImport_0", "fi-bcm-formplugin");
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        // The row names the model by its show number, which must resolve to the same id as the
        // model the page was opened with.
        QFilter qFilter = new QFilter("shownumber", "=", modelNumber);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", qFilter.toArray());
        if (model == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的体系编码。", "DemensionEnumImport_1", "fi-bcm-formplugin");
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        // The primitive from getLong is boxed to Long here, so equals against the Long modelId
        // compares values.
        Object id = model.getLong("id");
        if (!modelId.equals(id)) {
            String msg = ResManager.loadKDString("导入的体系编码和页面选择的体系编码不一致。", "DemensionEnumImport_2", "fi-bcm-formplugin");
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        QFilter modelIdFilter = new QFilter("model", "=", modelId);
        Object dimensionNumber = data.get("dimension_number");
        QFilter dimensionNumberFilter = new QFilter("number", "=", dimensionNumber);
        String entityName = "bcm_dimension";
        // A dimension number of exactly "Extends" is looked up among extended dimensions; every
        // other number in the ordinary dimension entity.
        if ("Extends".equals(dimensionNumber)) {
            entityName = "bcm_dimension_ext";
        }

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "id", new QFilter[]{modelIdFilter, dimensionNumberFilter});
        if (dynamicObjects == null || dynamicObjects.size() <= 0) {
            String msg = ResManager.loadKDString("导入的维度不存在。", "DemensionEnumImport_4", "fi-bcm-formplugin");
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        // Only the first match is compared with the page's dimension.
        DynamicObject dimensionNumberModel = dynamicObjects.get(0);
        long localDimensionId = dimensionNumberModel.getLong("id");
        if (!dimensionId.equals(localDimensionId)) {
            String msg = ResManager.loadKDString("导入的维度和页面选择的维度不一致。", "DemensionEnumImport_3", "fi-bcm-formplugin");
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        //判断当前环境是否存在导入的枚举项。
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter dimensionFilter = new QFilter("dimension", "=", dimensionId);
        Object name = data.get("name");
        // Loads every enum item of the page's model and dimension so the row's name can be matched
        // in memory.
        DynamicObjectCollection dy = QueryServiceHelper.query("bcm_enumitem", "id, name, datatype", new QFilter[]{modelFilter, dimensionFilter});
        List<DynamicObject> enumItem = null;
        if (dy != null && dy.size() > 0) {
            // name comes from the row and can be null, which matches nothing; only rows whose
            // name matches an existing enum item pass.
            enumItem = dy.stream().filter(x -> name != null && name.equals(x.getString("name"))).collect(Collectors.toList());
            if (enumItem == null || enumItem.size() == 0) {
                String msg = ResManager.loadKDString("当前环境没有对应的枚举项，请新增后再导入。", "DemensionEnumImport_5", "fi-bcm-formplugin");
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            }
        } else {
            String msg = ResManager.loadKDString("当前环境没有对应的枚举项，请新增后再导入。", "DemensionEnumImport_5", "fi-bcm-formplugin");
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        //记录顺序
        String key = modelId + "_" + dimensionId + "_" + name;
        cacheDseqOfEnumItem(key, enumItem);

        //判断导入的数据类型是否和页面数据类型一致。
        String datatype = enumItem.get(0).getString("datatype");
        Object type = data.get("datatype");
        // type comes from the row and is compared as an object, so a non-string or null datatype
        // fails.
        if (type == null || !type.equals(datatype)) {
            String msg = ResManager.loadKDString("导入的数据类型和页面数据类型不一致。", "DemensionEnumImport_6", "fi-bcm-formplugin");
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        Object enumvalue = data.get("enumvalue");
        // Datatypes "1" and "5" need a number and "4" a date; any other datatype accepts the value
        // unchecked.
        switch (datatype) {
            case "1":
            case "5":
                try {
                    // 自定义（数值）  数值类
                    Double.parseDouble(enumvalue.toString());
                } catch (Exception e) {
                    String msg = ResManager.loadKDString("枚举值输入格式不正确。", "DemensionEnumImport_7", "fi-bcm-formplugin");
                    importlogs.add(new ImportLogger.ImportLog(msg));
                    logger.error(e);
                    return false;
                }
                break;
            case "4":
                // 日期类
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String em = enumvalue.toString();
                    // SimpleDateFormat is lenient and ignores trailing text, so it only rejects
                    // values that don't begin like yyyy-MM-dd; the checks below tighten it.
                    sdf.parse(em);
                    int indexOne = em.indexOf("-");
                    int indexTwo = em.indexOf("-", indexOne + 1);
                    // Requires exactly four year digits and two-digit month and day, so a value
                    // with a one-digit month fails even though it parsed; isValid then rejects
                    // impossible days such as day 31 of a 30-day month.
                    if (!(em.substring(0, indexOne).length() == 4
                            && em.substring(indexOne + 1, indexTwo).length() == 2
                            && em.substring(indexTwo + 1).length() == 2
                            && isValid(em, "yyyy-MM-dd"))) {
                        String msg = ResManager.loadKDString("枚举值输入格式不正确。", "DemensionEnumImport_7", "fi-bcm-formplugin");
                        importlogs.add(new ImportLogger.ImportLog(msg));
                        return false;
                    }
                } catch (ParseException e) {
                    String msg = ResManager.loadKDString("枚举值输入格式不正确。", "DemensionEnumImport_7", "fi-bcm-formplugin");
                    importlogs.add(new ImportLogger.ImportLog(msg));
                    logger.error(e);
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 将枚举项当前最大的dseq放入缓存
     *
     * @param key
     * @param enumItem 当前枚举项
     */
    private void cacheDseqOfEnumItem(String key, List<DynamicObject> enumItem) {
        // The counter is seeded only once per key in the thread cache; later rows of the same item
        // reuse it, so the increments made by buildNewDyn are not replaced by a fresh query.
        Object dseq = ThreadCache.get(key);
        if (null == dseq) {
            // 查枚举值中最大的dseq
            QFilter qf = new QFilter("enumitemid", "=", enumItem.get(0).getLong("id"));
            // Sorted by dseq descending, so the first row holds the maximum; stored values with
            // dseq 1, 2 and 7 seed the counter with 7.
            DynamicObjectCollection evs = QueryServiceHelper.query("bcm_enumvalue", "dseq", qf.toArray(), "dseq desc");
            if (null != evs && evs.size() != 0) {
                int maxDseq = evs.get(0).getInt("dseq");
                ThreadCache.put(key, maxDseq);
            } else {
                // An item without values starts at 0, so its first imported value gets dseq 1.
                ThreadCache.put(key, 0);
            }
        }
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {

        // Only the "new" import type saves anything; any other type returns an empty list without
        // touching data.
        String action = (String) option.get("importtype");

        List<Object> list = null;
        switch (action) {
            case "new":
                list = addNew(data, importlogs);
                break;

            default:
                list = new ArrayList<>(10);
                break;
        }

        return list;
    }


    private List<Object> addNew(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>(10);

        QFilter[] qFilters = getqFilters(data);
        // Fetches the values already stored under this model, dimension and item name, so the
        // duplicate test on the next line runs in memory.
        DynamicObjectCollection dy = QueryServiceHelper.query(entityName, "id,datatype,enumvalue", qFilters);
        // For datatype "1" and "5" values are compared as BigDecimal, so "1" equals "1.00"; a non-numeric
        // stored or imported value throws here, outside the transaction.
        List<DynamicObject> dys = dy.stream().filter(x -> dataEquals(x.getString("enumvalue"), (String) data.get("enumvalue"),"1".equals(data.get("datatype")) || "5".equals(data.get("datatype")))).collect(Collectors.toList());
        // On any failure inside the transaction the error goes into importlogs and the transaction
        // is marked for rollback instead of rethrowing, so the method still returns the empty
        // success list.
        try (TXHandle tx = TX.required()) {
            try {
                // No stored value equals the imported one, so a new row is built and saved;
                // otherwise a duplicate message is logged and nothing is saved.
                if(dys == null || dys.size() == 0){
                    DynamicObject newDyn = buildNewDyn(data, false);
                    DynamicObject[] successIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                    // The saved row's id is the row's success result.
                    success.add(successIds[0].get("id"));
                }else{
                    String msg = ResManager.loadKDString("本条数据已存在，无法新增。", "DemensionEnumImport_8", "fi-bcm-formplugin");
                    importlogs.add(new ImportLogger.ImportLog(msg));
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                importlogs.add(new ImportLogger.ImportLog(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)));
                tx.markRollback();
            }
        }
        return success;
    }

    /**
     * With isCurrency true, values compare through BigDecimal.compareTo, which ignores scale, so
     * "2.5" and "2.50" match; otherwise they must be identical strings.
     */
    private boolean dataEquals(String a, String b, boolean isCurrency) {
        boolean ans;
        if (isCurrency) {
            BigDecimal data1 = new BigDecimal(a);
            BigDecimal data2 = new BigDecimal(b);
            ans = data1.compareTo(data2) == 0;
        } else {
            ans = a.equals(b);
        }
        return ans;
    }

    private DynamicObject buildNewDyn(Map<String, Object> data, boolean isModify) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        dyn.set("model", modelId);
        dyn.set("dimension", dimensionId);
        dyn.set("name", data.get("name"));
        dyn.set("datatype", data.get("datatype"));
        dyn.set("dimtype", dimType);
        // 设置enumitemid
        Long enumId = name2Ids.get(data.get("name"));
        dyn.set("enumitemid", enumId);

        // 设置枚举项顺序
        int dseq = (int) ThreadCache.get(modelId + "_" + dimensionId + "_" + data.get("name")) + 1;
        dyn.set("dseq", dseq);
        ThreadCache.put(modelId + "_" + dimensionId + "_" + data.get("name"), dseq);

        String datatype = (String) data.get("datatype");
        // Values of non-numeric datatypes are stored as given.
        if (!"1".equals(datatype) && !"5".equals(datatype)) {
            dyn.set("enumvalue", data.get("enumvalue"));
        } else {
            // 自定义（数值）  数值类
            try {
                // 类型转换
                Object enumvalue = data.get("enumvalue");
                Double aDouble = Double.parseDouble(enumvalue.toString());
                // Numeric values are stored with exactly two decimals: 3.5 becomes 3.50 and 1.239
                // becomes 1.24 under DecimalFormat's default half-even rounding.
                DecimalFormat df = new DecimalFormat("0.00");
                String format = df.format(aDouble);
                dyn.set("enumvalue", format);
            } catch (Exception e) {
                // A value that can't be parsed is stored unchanged.
                dyn.set("enumvalue", data.get("enumvalue"));
                logger.error(e);
            }
        }

        return dyn;
    }

    /**
     * Filters by page model, page dimension and the row's item name, so duplicates are only sought
     * within one enum item.
     */
    private QFilter[] getqFilters(Map<String, Object> data) {
        QFilter modelIdFilter = new QFilter("model", "=", modelId);
        QFilter dimensionFilter = new QFilter("dimension", "=", dimensionId);
        QFilter nameFilter = new QFilter("name", "=", data.get("name"));
        return new QFilter[]{modelIdFilter, dimensionFilter, nameFilter};
    }

    /**
     * In STRICT mode the year-of-era letter y cannot resolve a date without an era, so y is
     * swapped for the proleptic-year letter u; any parse failure, such as a day past the month's
     * end, returns false.
     */
    public static boolean isValid(String dateStr, String format) {
        DateTimeFormatter ldt = DateTimeFormatter.ofPattern(format.replace("y","u")).withResolverStyle(ResolverStyle.STRICT);
        try {
            LocalDate parse = LocalDate.parse(dateStr, ldt);
            return parse != null;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }
}
