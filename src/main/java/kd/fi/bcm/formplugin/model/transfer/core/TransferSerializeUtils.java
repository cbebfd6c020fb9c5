/*
 * Converts platform DynamicObject data to and from line-based files for moving model data, and
 * lists the exported properties in a separate metadata file. On export, the first line holds the
 * property names joined by "||", and each later line is one object written as a JSON array of
 * strings. Entry rows carry their parent's primary key in a trailing _entryparent column.
 * pullDataAndWrite fetches rows page by page by primary key and appends each page to the file,
 * while serialize builds the whole file in memory. On import, createDynamicFromFile reads the
 * header first and passes each following line to deserialize, which matches values to header names
 * by position and fills defaults for fields the header lacks.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.NumericConstant;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;

/**
 * 序列化操作工具类
 *
 */
public class TransferSerializeUtils {

    /**
     * Header name of the extra column for entry files; it is always added last, matching
     * serialize, which appends the parent primary key after all property values.
     */
    public static final String COLUMN_ENTRY_PARENT_ID = "_entryparent";

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(TransferSerializeUtils.class);

    /**
     * Charset for every file read and write here, except writeDataToFileWithGBK.
     */
    private static final String ENCODE = "UTF-8";
    private static final String GBK = "GBK";
    /**
     * Joins the header names only; data lines are JSON arrays, so a value may itself contain "||"
     * without breaking the row.
     */
    private static final String COLUMN_DELIMITER = "||";
    /**
     * Escaped form of COLUMN_DELIMITER for String.split, which takes a regex; splitting on a bare
     * "||" would split between every character.
     */
    private static final String COLUMN_DELIMITER_REGEX = "\\|\\|";
    private static final String FDATA = "data";
    private static final String FSPREAD_JSON = "spreadjson";

    private TransferSerializeUtils() {
    }

    /**
     * 批量序列化为csv文件
     */
    public static List<File> batchSerializeToFile(File outDirectory, Map<EntityName, List<DynamicObject>> entityNameDysMap) {
        // All three checks must pass; a null, missing or plain-file path is rejected before any
        // entity is written.
        boolean expression = Objects.nonNull(outDirectory) && outDirectory.isDirectory() && outDirectory.exists();
        if (!expression) {
            throw new IllegalArgumentException("param outDirectory is null or not exists");
        }
        // Each map entry becomes its own "<identifier>.csv" through singleSerializeToFile with
        // flag true, so bcm_reportentity files drop the data and spreadjson columns;
        // BatchProcessHelper.handle receives the entries with the argument 100 and returns the
        // files.
        return BatchProcessHelper.handle(new ArrayList<>(entityNameDysMap.entrySet()),
                entry -> singleSerializeToFile(outDirectory, entry.getKey(), entry.getValue(), true), 100);
    }

    /**
     * 当前实体单据或分录序列化为csv文件
     */
    public static File singleSerializeToFile(File outDirectory, EntityName entityName, List<DynamicObject> billOrEntries, boolean flag) {
        // The file name comes from EntityName.buildIdentifier, and EntityName.parseFrom reverses
        // it when the file is read back, so the two must stay consistent.
        String fileName = entityName.buildIdentifier();
        File targetFile = new File(outDirectory, String.format("%s.csv", fileName));
        // The header and every data row are built in memory first, then written in one call that
        // replaces any existing file.
        List<String> content = TransferSerializeUtils.serialize(billOrEntries, entityName, flag);
        try {
            FileUtils.writeLines(targetFile, ENCODE, content);
            return targetFile;
        } catch (IOException ex) {
            LOG.error("Failed to write file:" + ex.getMessage(), ex);
            // The IOException is logged and rethrown as a KDBizException, so callers see a
            // business error and not a checked exception.
            throw new KDBizException(ex, ErrorCodeUtils.getSystemErrorCode(ex.getMessage()));
        }
    }

    /**
     * Streaming variant: only the header goes into lines here, and pullDataAndWrite flushes it
     * together with the first page of rows. If no page yields rows, nothing is written and no file
     * is created.
     */
    public static void singleSerializeToFile(File outDirectory, EntityName entityName, Object[] pks, boolean flag, long modelId) {
        String fileName = entityName.buildIdentifier();
        File targetFile = new File(outDirectory, String.format("%s.csv", fileName));

        List<String> lines = new ArrayList<>(10);

        List<String> columnNames = buildFileHeader(entityName, flag);
        // Uses the literal "||", which equals COLUMN_DELIMITER.
        lines.add(String.join("||", columnNames));

        pullDataAndWrite(entityName, pks, lines, targetFile, modelId);
    }


    /**
     * 根据已生成的实体文件解析出所有Pk
     */
    public static Map<EntityName, Set<String>> batchExtractPkFromFile(List<File> entityFiles) {
        Map<EntityName, Set<String>> entityPkMap = new HashMap<>(entityFiles.size());
        for (File csvFile : entityFiles) {
            // Strips the extension, for example "name.csv" gives "name"; a file name without a dot
            // makes lastIndexOf return -1 and substring throw.
            String fileName = csvFile.getName().substring(0, csvFile.getName().lastIndexOf("."));
            LOG.info("batchExtractPkFromFile file name:" + fileName);
            EntityName entityName = EntityName.parseFrom(fileName);
            // Files for entities absent from the current metadata, and for main entities that
            // EntityGroup.isSalveEntity reports, get no entry in the result.
            if (EntityPropertyParseHelper.isExist(entityName) && !EntityGroup.isSalveEntity(entityName.getMainEntityName())){
                LineIterator iterator = null;
                try {
                    iterator = FileUtils.lineIterator(csvFile, ENCODE);
                    String headline = iterator.nextLine();
                    Set<String> pkSets = new HashSet<>(128);
                    String[] propNames = headline.split(COLUMN_DELIMITER_REGEX);
                    // The key column is found by the main entity's primary key name, even for
                    // entry files. If the header lacks that name, an IllegalStateException stops
                    // the scan.
                    String pkPropName = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName()).getPrimaryKey().getName();
                    // Example: header "id||number||name" with primary key "id" gives index 0, and
                    // each row ["101","A","x"] adds "101" to the set.
                    int pkIndex = Lists.newArrayList(propNames).indexOf(pkPropName);
                    if (pkIndex < 0) {
                        throw new IllegalStateException(ResManager.loadKDString("逻辑异常", "TransferSerializeUtils_1", "fi-bcm-formplugin", new Object[0]));
                    }
                    while (iterator.hasNext()) {
                        String dataLine = iterator.nextLine();
                        // Each data line is parsed as a JSON list of strings, the same form that
                        // serialize writes.
                        String[] propValues = JacksonUtils.fromJson(dataLine, new TypeReference<List<String>>() {
                        }).toArray(new String[0]);
                        pkSets.add(propValues[pkIndex]);
                    }
                    entityPkMap.put(entityName, pkSets);
                } catch (IOException e) {
                    throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(String.format(ResManager.loadKDString("“%s”读取数据文件失败。",
                            "TransferSerializeUtils_0", "fi-bcm-formplugin", new Object[0]), csvFile.getAbsolutePath())));
                } finally {
                    // Runs on success and on failure, so the file handle is released even when a
                    // row fails to parse.
                    LineIterator.closeQuietly(iterator);
                }
            }
        }
        return entityPkMap;
    }

    /**
     * 从csv文件解析为DynamicObject集合
     */
    public static Map<EntityName, List<DynamicObjWrap>> createDynamicFromFile(File entityFile, boolean force) {
        // The entity is identified only by the file name without its extension, as written by
        // singleSerializeToFile.
        String fileName = entityFile.getName().substring(0, entityFile.getName().lastIndexOf("."));
        EntityName entityName = EntityName.parseFrom(fileName);
        Map<EntityName, List<DynamicObjWrap>> maps = new HashMap<>(16);
        if (EntityPropertyParseHelper.isExist(entityName)) {
            // Files of entities reported by isSalveEntity are not parsed; they map to an empty
            // list so the caller still sees the entity name.
            if (EntityGroup.isSalveEntity(entityName.getMainEntityName())) {
                maps.put(entityName, Collections.emptyList());
                return maps;
            }
        } else {
            // When the entity is absent from metadata, force turns that into an error, and
            // otherwise an empty map is returned so the file is skipped.
            if (force) {
                throw new KDBizException(TransferMsgUtils.missingEntityNames(Collections.singletonList(entityName.getMainEntityName())));
            } else {
                return maps;
            }
        }
        LineIterator iterator = null;
        try {
            iterator = FileUtils.lineIterator(entityFile, ENCODE);
            List<DynamicObjWrap> objWraps = new ArrayList<>(128);
            String headline = iterator.nextLine();
            // An empty first line means the file has no header, and no row could be matched to
            // names.
            if (StringUtils.isEmpty(headline)) {
                throw new IllegalArgumentException("param headline is null");
            }
            // Counts data lines from 1, excluding the header; it only appears in the error that
            // deserialize raises for a column-count mismatch.
            int lineIndex = 1;
            // 先获取实体类型
            DynamicObjectType dynamicObjectType = (DynamicObjectType) EntityMetadataCache.getDataEntityType(entityName.getMainEntityName());
            // For entry files, the type is the entry type taken from the main entity's
            // getAllEntities, so rows are built as entry objects and not as bills.
            if (entityName.isBillEntry()) {
                dynamicObjectType = (DynamicObjectType) ((MainEntityType) dynamicObjectType).getAllEntities().get(entityName.getEntryName());
            }
            // 获取新增字段，后续如果是新增字段，需要设置默认值
            List<String> propNames = Arrays.asList(headline.split(COLUMN_DELIMITER_REGEX));
            // Names present in the current metadata but missing from this file's header;
            // deserialize sets their default values on every row.
            List<String> newFields = setDefaultOfNewField(entityName, propNames, dynamicObjectType);
            // 获取当前版本每行数据
            while (iterator.hasNext()) {
                String dataLine = iterator.nextLine();
                // lineIndex++ passes the current number and then advances it, so the first data
                // line is reported as 1.
                objWraps.add(deserialize(entityName, propNames, dataLine, lineIndex++, force, dynamicObjectType, newFields));
            }
            maps.put(entityName, objWraps);
            return maps;
        } catch (IOException e) {
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(String.format(ResManager.loadKDString("“%s”读取数据文件失败。",
                    "TransferSerializeUtils_0", "fi-bcm-formplugin", new Object[0]), entityFile.getAbsolutePath())));
        } finally {
            LineIterator.closeQuietly(iterator);
        }
    }

    /**
     * 取数据
     *
     * @param entityName    实体名称
     * @param pks           pks集合
     * @param lines         各行数据
     * @param targetFile    目标文件
     * @param modelId       模型编号
     */
    public static void pullDataAndWrite(EntityName entityName, Object[] pks, List<String> lines, File targetFile, long modelId) {
        LOG.info(String.format("model_transfer_pulldata entity: %s pk size: %s lines：%s", entityName, pks.length, lines.size()));
        String mainEntityName = entityName.getMainEntityName();
        String entryName = entityName.getEntryName();

        // bcm_templatetree entries use the smaller NumericConstant.FIFTY page size; every other
        // entity uses NumericConstant.TEN_THOUSAND primary keys per query.
        Integer pageSize = entryName.equals("bcm_templatetree") ? NumericConstant.FIFTY : NumericConstant.TEN_THOUSAND;
        boolean isBill = entityName.isBillEntry();

        // 分录以外实体
        if (!isBill) {
            String selectFields = EntityPropertyParseHelper.buildExportedPropsForSelect(mainEntityName);
            String selectFilterFields;
            // 报表实体不查询data、spreadjson大字段
            if (entityName.getMainEntityName().equals("bcm_reportentity")) {
                // For bcm_reportentity, replaceCols drops the data and spreadjson columns from the
                // select list, keeping those fields out of the query.
                selectFilterFields = replaceCols(selectFields);
            } else {
                selectFilterFields = selectFields;
            }

            String pkField = EntityMetadataCache.getDataEntityType(mainEntityName).getPrimaryKey().getName();
            // batchConsume passes the primary key list one page at a time; each page is queried,
            // serialized, appended to the file and cleared before the next.
            BatchProcessHelper.batchConsume(Arrays.asList(pks), pageSize, temp -> {
                QFilter qf = new QFilter(pkField, "in", temp);
                String[] fields = selectFilterFields.split(",");
                // 把多基础资料、多语言文本单独拿出来处理
                Set<String> mulFields = new HashSet<>(10);
                Set<String> langFields = new HashSet<>(10);
                List<DynamicObject> dys = new ArrayList<>(256);
                List<Long> dyIds = new ArrayList<>(256);
                // The select list is reused as the field list when copying each row into a new
                // empty DynamicObject of the main entity.
                DataSet rows = QueryServiceHelper.queryDataSet("bcm", mainEntityName, selectFilterFields, qf.toArray(), null);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(mainEntityName);
                    DynamicObjectType dyType = dy.getDynamicObjectType();
                    for (String field : fields) {
                        // Multi-basedata properties are not copied from the row; their names are
                        // collected so setMulBaseAndLangValues can fill them from their own table
                        // afterwards.
                        if (dyType.getProperty(field) instanceof MulBasedataProp) {
                            mulFields.add(field);
                        } else {
                            dy.set(field, row.get(field));
                        }
                    }
                    // A query may return several rows for one primary key; only the first row per
                    // key is kept, so each bill appears once in the file.
                    if (!dyIds.contains(dy.getLong(pkField))) {
                        dyIds.add(dy.getLong(pkField));
                        dys.add(dy);
                    }
                }
                rows.close();
                // An empty page writes nothing, including the pending header line.
                if (dys.size() > 0) {
//                    插值多基础资料、多语言的值
                    setMulBaseAndLangValues(mulFields, langFields, dys, mainEntityName);
//                    将当前页的数据写入文件，减少内存消耗
                    lines.addAll(dys.stream().map(e -> TransferSerializeUtils.serialize(e, isBill))
                            .collect(Collectors.toList()));
                    // writeDataToFile appends, so pages build up in order after any header flushed
                    // with the first page.
                    TransferSerializeUtils.writeDataToFile(targetFile, lines);
                    // Clearing lines after every write keeps only one page of text in memory and
                    // stops rows from being written twice.
                    lines.clear();
                    dys.clear();
                }
            });
        } else {
            // 分录
            DynamicObjectType entryType = (DynamicObjectType) EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);
            String entrySelectProps = EntityPropertyParseHelper.buildEntryExportedPropsForSelect(mainEntityName, entryName);
            String billPkField = EntityMetadataCache.getDataEntityType(mainEntityName).getPrimaryKey().getName();
            // 二级分录
            if (entryType instanceof SubEntryType) {
                IDataEntityType parentEntryType = entryType.getParent();
                // Loads all bills for every primary key at once, not paged, then flattens each
                // bill's parent entries into their sub-entries. The loaded objects keep their
                // parent links, so serialize can append the parent key.
                DynamicObject[] taskEntities = BusinessDataServiceHelper.load(mainEntityName, entrySelectProps, new QFilter(billPkField, "in", pks).toArray());
                List<DynamicObject> datas = Arrays.stream(taskEntities).flatMap(x -> {
                    DynamicObjectCollection parentEntrys = x.getDynamicObjectCollection(parentEntryType.getName());
                    return parentEntrys.stream().flatMap(y -> y.getDynamicObjectCollection(entryType.getName()).stream());
                }).collect(Collectors.toList());
                lines.addAll(datas.stream().map(e -> TransferSerializeUtils.serialize(e, entityName.isBillEntry()))
                        .collect(Collectors.toList()));
                TransferSerializeUtils.writeDataToFile(targetFile, lines);
            } else {
//                直接使用元数据的属性，免查询
                DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(mainEntityName).
                        getDynamicObjectCollection(entryName).getDynamicObjectType();
                // The entry's table name is its type alias; with no alias there is nothing to
                // query, and the method returns without writing anything, not even the header.
                String tableName = dynamicObjectType.getAlias();
                if (StringUtils.isEmpty(tableName)) {
                    return;
                }
                DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
                StringBuilder sb = new StringBuilder(10);
                Set<String> mulBaseField = new HashSet<>(6);
                Set<String> mulTextField = new HashSet<>(6);
                Map<String, String> name2Alias = new HashMap<>(16);
                // Only properties with a database alias take part. Multi-basedata ones are left
                // out of the select list and recorded for later filling, and multi-language text
                // ones are recorded so their per-locale values can be read. All of them keep a
                // name-to-alias mapping.
                properties.forEach(x -> {
                    String alias = x.getAlias();
                    if (StringUtils.isNotEmpty(alias)) {
//                    剔除分录多基础资料，手工赋值
                        if (x instanceof MulBasedataProp) {
                            mulBaseField.add(x.getName());
                        } else {
                            sb.append(x.getAlias());
                            sb.append(",");
                        }
                        if (x instanceof MuliLangTextProp) {
                            mulTextField.add(x.getName());
                        }
                        name2Alias.put(x.getName(), x.getAlias());
                    }
                });
                // The parent bill's primary key column is appended last to the select list, which
                // also covers the trailing comma left by the property loop.
                String pdIdAlias = dynamicObjectType.getParent().getPrimaryKey().getAlias();
                String pdIdName = dynamicObjectType.getParent().getPrimaryKey().getName();
                BatchProcessHelper.batchConsume(Arrays.asList(pks), pageSize, temp -> {
                    StringBuilder sbIds = new StringBuilder(100);
                    for (Object pk : temp) {
                        sbIds.append(pk);
                        sbIds.append(",");
                    }
                    // Drops the trailing comma, so "1,2," becomes "1,2" inside the IN list.
                    sbIds.replace(sbIds.length() - 1, sbIds.length(), "");
                    // Example: properties fseq and fname, parent key fid, table t_entry and keys
                    // 1,2 give "select fseq,fname,fid from t_entry where fid in (1,2)".
                    String sql = "select " + sb + pdIdAlias + " from " + tableName + " where " + pdIdAlias + " in (" + sbIds + ")";
                    DataSet rows = DB.queryDataSet("export_model_entryname", DBRoute.of("bcm"), sql);
                    List<DynamicObject> entryDys = new ArrayList<>(10);
                    while (rows.hasNext()) {
                        DynamicObject entryDy = (DynamicObject) dynamicObjectType.createInstance();
                        Row row = rows.next();
                        name2Alias.forEach((x, y) -> {
                            // Multi-basedata properties get an empty string here, since they were
                            // not selected; setMulBaseAndLangValues then replaces it with the
                            // joined ids.
                            if (dynamicObjectType.getProperty(x) instanceof MulBasedataProp) {
                                entryDy.set(x, "");
                            } else {
                                entryDy.set(x, row.get(y));
                            }
                        });
                        // The parent is a blank main-entity object holding only the primary key,
                        // which is all serialize reads from it to fill the _entryparent column.
                        DynamicObject parDy = BusinessDataServiceHelper.newDynamicObject(mainEntityName);
                        parDy.set(pdIdName, row.getLong(pdIdAlias));
                        entryDy.setParent(parDy);
                        entryDys.add(entryDy);
                    }
                    rows.close();
                    if (entryDys.size() > 0) {
//                    插值多基础资料、多语言的值
                        setMulBaseAndLangValues(mulBaseField, mulTextField, entryDys, mainEntityName);
//                    将当前页的数据写入文件，减少内存消耗
                        lines.addAll(entryDys.stream().map(e -> TransferSerializeUtils.serialize(e, isBill))
                                .collect(Collectors.toList()));
                        TransferSerializeUtils.writeDataToFile(targetFile, lines);
                        lines.clear();
                        entryDys.clear();
                    }
                });
            }
        }
    }

    /**
     * 查询并填充多基础资料、多语言文本的值
     */
    private static void setMulBaseAndLangValues(Set<String> mulFields, Set<String> langFields, List<DynamicObject> dys, String mainEntityName) {
        // Does nothing when neither set has names; otherwise dys must be non-empty, because its
        // first element supplies the type.
        if (mulFields.size() > 0 || langFields.size() > 0) {
            DynamicObjectType dynamicObjectType = dys.get(0).getDynamicObjectType();
            Set<Object> ids = dys.stream().map(x -> x.getPkValue()).collect(Collectors.toSet());
            // Objects without a key, or with key 0, are left out of the IN lists; they cannot have
            // rows in the related tables.
            List<Object> filterIds = ids.stream().filter(x -> x == null || (long) x == 0 ? false : true).collect(Collectors.toList());
            if (mulFields.size() > 0) {
                try {
                    DynamicObject ormDy = ORM.create().newDynamicObject(mainEntityName);
                    for (String mulField : mulFields) {
//                    多基础资料中间表名称
                        String baseEntityId = ((MulBasedataDynamicObjectCollection) ormDy.get(mulField)).getDynamicObjectType().getAlias();
                        LOG.info("setMulBaseAndLangValues：entityname=" + dynamicObjectType.getName() + ";tablename=" + baseEntityId  + ";mulField=" + mulField);
                        StringBuilder sb = new StringBuilder(10);
                        // With no usable keys, no query runs and the field keeps whatever value it
                        // already had.
                        if (filterIds.size() != 0) {
                            for (int i = 0; i < filterIds.size(); i++) {
                                sb.append(filterIds.get(i));
                                if (i != filterIds.size() - 1) {
                                    sb.append(",");
                                }
                            }
//                    entityid
                            String alias = dynamicObjectType.getPrimaryKey().getAlias();
                            String sql = "select fbasedataid, " + alias + " from " + baseEntityId + " where " + alias + " in (" + sb + ")";
                            DataSet mulRows = DB.queryDataSet("export_model_mainentityname", DBRoute.of("bcm"), sql);
                            Map<Long, List<Long>> id2MulIds = new HashMap<>(10);
                            while (mulRows.hasNext()) {
                                Row mulRow = mulRows.next();
                                // Groups linked ids by owner key; for example, rows (7,101) and
                                // (7,102) give key 7 the list [101,102].
                                List<Long> basedataIds = id2MulIds.computeIfAbsent(mulRow.getLong(alias), k -> new ArrayList<>(10));
                                basedataIds.add(mulRow.getLong("fbasedataid"));
                            }
                            mulRows.close();
                            for (DynamicObject dynamicObject : dys) {
                                // The ids are joined as "101,102", the same comma form that
                                // deserialize splits back into basedata ids; an object with no
                                // linked rows gets the join of null.
                                dynamicObject.set(mulField, StringUtils.join(id2MulIds.get(dynamicObject.getPkValue()), ","));
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                }

            }

            if (langFields.size() > 0) {
                // Multi-language values are read from the entity table's alias with "_l" appended,
                // one row per object key and locale.
                String baseEntityId = dynamicObjectType.getAlias() + "_l";
                StringBuilder sb = new StringBuilder(10);
                if (filterIds.size() != 0) {
                    for (int i = 0; i < filterIds.size(); i++) {
                        sb.append(filterIds.get(i));
                        if (i != filterIds.size() - 1) {
                            sb.append(",");
                        }
                    }
                    StringBuilder sbFiled = new StringBuilder(10);
                    Map<String, String> sing2Filed = new HashMap<>(8);
                    for (String langField : langFields) {
                        LOG.info("setMulBaseAndLangValues：entityname=" + dynamicObjectType.getName() + ";tablename=" + baseEntityId  + ";langField=" + langField);
                        String alias = dynamicObjectType.getProperty(langField).getAlias();
                        sbFiled.append(alias);
                        sbFiled.append(",");
                        sing2Filed.put(langField, alias);
                    }
                    String pkId = dynamicObjectType.getPrimaryKey().getAlias();
                    // A single query selects every language column plus the key and flocaleid, for
                    // example "select fname,fdesc,fid, flocaleid from t_x_l where fid in (1,2)".
                    String sql = "select " + sbFiled + pkId + ", flocaleid from " + baseEntityId + " where " + pkId + " in (" + sb + ")";
                    DataSet mulRows = DB.queryDataSet("export_model_mainentityname", DBRoute.of("bcm"), sql);
                    // Rows are keyed by object key and field name, and each cell maps a locale id
                    // to its text; for example, key 1 and field fname map "zh_CN" to a value.
                    Table<Long, String, Map<String, String>> id2Map = HashBasedTable.create();
                    // 结果集只能遍历一次，每行同时取出所有多语言字段
                    while (mulRows.hasNext()) {
                        Row mulRow = mulRows.next();
                        for (String langField : langFields) {
                            Map<String, String> map = id2Map.get(mulRow.getLong(pkId), langField);
                            if (map == null)
                                map = new HashMap<>(3);
                            // A repeated locale for the same key and field overwrites the earlier
                            // text.
                            map.put(mulRow.getString("flocaleid"), mulRow.getString(sing2Filed.get(langField)));
                            id2Map.put(mulRow.getLong(pkId), langField, map);
                        }
                    }
                    mulRows.close();
                    for (String langField : langFields) {
                        for (DynamicObject dy : dys) {
                            Map<String, String> map = id2Map.get(dy.getPkValue(), langField);
                            if (map != null) {
                                // The locale values are merged into the object's existing
                                // ILocaleString, item by item, not swapped for a new one.
                                ILocaleString localeString = dy.getLocaleString(langField);
                                for (Map.Entry<String, String> entry : map.entrySet()) {
                                    localeString.setItem(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 生成元数据文件
     */
    public static void generateModelMetaFile(Collection<EntityName> entityNames, File file) {
        // Writes one line per entity in the form "identifier:prop1,prop2", listing the same
        // properties that listExportProps gives for that entity's file.
        List<String> lines = entityNames.stream().map(x -> String.format("%s:%s", x.buildIdentifier(), String.join(",", listExportProps(x)))).collect(Collectors.toList());
        try {
            FileUtils.writeLines(file, ENCODE, lines);
        } catch (IOException e) {
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
        }
    }

    /**
     * 构建EntityName对象
     */
    public static Map<EntityName, List<String>> buildEntityNameFromMetaFile(File file) {
        LineIterator iterator = null;
        try {
            iterator = FileUtils.lineIterator(file, ENCODE);
            Map<EntityName, List<String>> result = new HashMap<>(8);
            while (iterator.hasNext()) {
                String line = iterator.nextLine();
                // Splits each line at ":" into the identifier and its comma-separated property
                // names, reversing generateModelMetaFile; a repeated identifier keeps the last
                // line read.
                String[] parts = line.split(":");
                EntityName entityName = EntityName.parseFrom(parts[0]);
                List<String> props = Arrays.asList(StringUtils.split(parts[1], ","));
                result.put(entityName, props);
            }
            return result;
        } catch (IOException e) {
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
        } finally {
            LineIterator.closeQuietly(iterator);
        }
    }

    /**
     * 列出指定实体的待导出属性
     */
    public static List<String> listExportProps(EntityName entityName) {
        String mainEntityName = entityName.getMainEntityName();
        String entryName = entityName.getEntryName();
        // The variable is true for a main entity, because isBillEntry reports an entry name; the
        // property list then comes from the main entity and not from one of its entries.
        boolean isBill = !entityName.isBillEntry();
        if (isBill) {
            return EntityPropertyParseHelper.listExportProps(mainEntityName);
        }
        EntityType entryEntityType = EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);
        return EntityPropertyParseHelper.listExportProps(entryEntityType);
    }

    /**
     * Uses the same choice as listExportProps: the main entity type for a bill, and the matching
     * entry type from getAllEntities for an entry.
     */
    public static EntityType getEntityTypeByEntityName(EntityName entityName) {
        String mainEntityName = entityName.getMainEntityName();
        String entryName = entityName.getEntryName();
        boolean isBill = !entityName.isBillEntry();
        if (isBill) {
            return EntityMetadataCache.getDataEntityType(mainEntityName);
        }
        return EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities().get(entryName);
    }

    /**
     * 序列化当前实体单据或分录
     *
     * @param billOrEntryList 单据或分录集合
     */
    public static List<String> serialize(List<DynamicObject> billOrEntryList, EntityName entityName, boolean flag) {
        boolean isBill = !entityName.isBillEntry();
        List<String> lines = new ArrayList<>(10);
        List<String> columnNames = null;
        // 表头
        if (isBill) {
            columnNames = EntityPropertyParseHelper.listExportProps(entityName.getMainEntityName());
        } else {
            EntityType entryEntityType = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName()).getAllEntities().get(entityName.getEntryName());
            columnNames = EntityPropertyParseHelper.listExportProps(entryEntityType);
            // Entry headers gain the parent-key column last, matching the value that serialize
            // appends for entries.
            columnNames.add(COLUMN_ENTRY_PARENT_ID);
        }
        // 报表实体去掉data、spreadjson列
        if (flag && entityName.getMainEntityName().equals("bcm_reportentity")) {
            // With flag set, bcm_reportentity headers lose the data and spreadjson columns, as the
            // rows do in the core serialize.
            columnNames = columnNames.stream().filter(x -> (!x.equals("data")) && !x.equals("spreadjson")).collect(Collectors.toList());
        }
        lines.add(String.join(COLUMN_DELIMITER, columnNames));
        // 数据行
        if (CollectionUtils.isNotEmpty(billOrEntryList)) {
            // Each object becomes one JSON-array line, marked as an entry when the entity name is
            // an entry.
            lines.addAll(billOrEntryList.stream().map(e -> TransferSerializeUtils.serialize(e, entityName.isBillEntry()))
                    .collect(Collectors.toList()));
        }
        return lines;
    }


    /**
     * 获取表头
     */
    private static List<String> buildFileHeader(EntityName entityName, boolean flag) {
        // Builds the same header as serialize, without any data rows, for the streaming export.
        boolean isBill = !entityName.isBillEntry();
        List<String> columnNames = null;
        if (isBill) {
            columnNames = EntityPropertyParseHelper.listExportProps(entityName.getMainEntityName());
        } else {
            EntityType entryEntityType = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName()).getAllEntities().get(entityName.getEntryName());
            columnNames = EntityPropertyParseHelper.listExportProps(entryEntityType);
            columnNames.add(COLUMN_ENTRY_PARENT_ID);
        }
        if (flag && entityName.getMainEntityName().equals("bcm_reportentity")) {
            columnNames = columnNames.stream().filter(x -> (!x.equals("data")) && !x.equals("spreadjson")).collect(Collectors.toList());
        }
        return columnNames;
    }


    /**
     * 序列化单据中包含的子分录
     */
    public static List<String> serialize(DynamicObject entity, String entryName) {
        if (Objects.isNull(entity)) {
            throw new IllegalArgumentException("param entity is null");
        }
        if (entity == null) {
            throw new KDBizException("param entity is null");
        }
        // With no entry name, the bill itself is written as one line, without a parent column.
        if (entryName == null || entryName.length() == 0) {
            return Collections.singletonList(serialize(entity, false));
        }
        // Rejects entry names the bill's type does not declare, before reading its collection.
        if (Objects.isNull(entity.getDynamicObjectType().getProperty(entryName))) {
            throw new IllegalArgumentException(entity.getDynamicObjectType().getName() + " does not include entry: " + entryName);
        }
        // Each entry row is written with its parent's primary key appended.
        return entity.getDynamicObjectCollection(entryName).stream().map(x -> serialize(x, true))
                .collect(Collectors.toList());
    }

    /**
     * 序列化当前动态对象,核心方法
     */
    private static String serialize(DynamicObject billEntity, boolean isEntry) {
        if (Objects.isNull(billEntity)) {
            throw new IllegalArgumentException("param billEntity is null");
        }
        if (billEntity == null) {
            throw new KDBizException("param billEntity is null");
        }
        // Values are read in listExportProps order, so they line up with a header built from the
        // same list.
        List<String> fields = EntityPropertyParseHelper.listExportProps(billEntity.getDynamicObjectType());

        // bcm_reportentity rows never carry data or spreadjson, regardless of the flag used for
        // the header.
        if ("bcm_reportentity".equals(billEntity.getDynamicObjectType().getName())) {
            // 报表实体去掉data、spreadjson
            if (fields.contains("data") || fields.contains("spreadjson")) {
                fields.remove("data");
                fields.remove("spreadjson");
            }
        }
        List<String> propVals = fields.stream().map(p -> {
            Object propValue = billEntity.get(p);
            // A null property becomes an empty string, which deserialize skips, so the field keeps
            // its default on import.
            if (Objects.isNull(propValue)) {
                return "";
            }
            if (propValue instanceof String) {
                return (String) propValue;
            }
            if (propValue instanceof DynamicObjectCollection) {
                // A collection value is accepted only for a multi-basedata property; any other
                // collection fails the checkState.
                Preconditions.checkState(billEntity.getDynamicObjectType().getProperty(p) instanceof MulBasedataProp);
                // The basedata ids are joined with commas, for example "101,102", and deserialize
                // splits them back with split(",").
                return ((DynamicObjectCollection) propValue).stream()
                        .map(x -> x.getString("fbasedataid_id")).collect(Collectors.joining(","));
            }
            // Any other value is written as its JSON text, and deserialize reads it back with
            // JacksonUtils.fromJson using the property's Java type.
            return JacksonUtils.toJson(propValue);
        }).collect(Collectors.toList());
        if (isEntry) {
            Object entryParent = billEntity.getParent();
            // The parent key is appended only when a parent exists; without one, the row has one
            // value fewer than an entry header, and deserialize rejects it.
            if (Objects.nonNull(entryParent)) {
                DynamicObject parent = (DynamicObject) entryParent;
                propVals.add(parent.getPkValue().toString());
            }
        }

        // The whole row is a JSON array of strings, so commas, "||" and quotes inside values
        // survive.
        return JacksonUtils.toJson(propVals);
    }

    /**
     * 反序列化每行数据
     *
     * @param entityName     当前实体名称
     * @param propNames      表头
     * @param dataLine       行数据
     * @param lineIndex      第几行数据
     * @param force          是否强制校验
     * @param dynamicObjectType 实体类型
     * @param addedFields    需设置默认值的新增字段
     */
    public static DynamicObjWrap deserialize(EntityName entityName, List<String> propNames, String dataLine,
                                             int lineIndex, boolean force, DynamicObjectType dynamicObjectType, List<String> addedFields) {
        if (StringUtils.isEmpty(dataLine)) {
            throw new IllegalArgumentException("param dataLine is null");
        }
        String[] propValues = JacksonUtils.fromJson(dataLine, new TypeReference<List<String>>() {
        }).toArray(new String[0]);
        // Values are matched to header names by position, so a row with a different count cannot
        // be mapped and stops the import.
        if (propNames.size() != propValues.length) {
            throw new IllegalStateException(String.format("On %s, header column size is inconsistent with data column size: [header] %s [data] %s on line:%s.",
                    entityName, propNames, dataLine, lineIndex));
        }
        DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
        DynamicObjWrap result = new DynamicObjWrap(dynamicObject);
        for (int j = 0; j < propNames.size(); j++) {
            // 跳过值为空或者字符串null情况
            if (StringUtils.isEmpty(propValues[j]) || "null".equals(propValues[j])) {
                continue;
            }
            // 跳过调整单数据的脚本数据
            String propName = propNames.get(j);
            // For bcm_rptadjust the data and spreadjson columns are dropped, and for
            // bcm_rptadjustdata ruleexpr and calculatecontent, even when the file contains them.
            if (entityName.getMainEntityName().equals("bcm_rptadjust") && ("data".equals(propName) || "spreadjson".equals(propName))) {
                continue;
            } else if (entityName.getMainEntityName().equals("bcm_rptadjustdata") &&
                    ("ruleexpr".equals(propName) || "calculatecontent".equals(propName))) {
                continue;
            }
            if (COLUMN_ENTRY_PARENT_ID.equals(propName)) {
                // The parent key is kept on the wrapper and not set on the object, so a later step
                // can link the entry to its bill.
                result.setParentPk(propValues[j]);
            } else {
                IDataEntityProperty entityProp = dynamicObjectType.getProperty(propName);
                // A column whose name the current type lacks is an error only under force;
                // otherwise it is skipped.
                if (Objects.isNull(entityProp)) {
                    if (force) {
                        throw new KDBizException(TransferMsgUtils.missingEntityProp(entityName.toString(), propName));
                    }
                } else {
                    try {
                        if (entityProp instanceof MulBasedataProp) {
                            if (StringUtils.isNotEmpty(propValues[j])) {
                                List<String> basedataIds = Arrays.asList(propValues[j].split(","));
                                // Basedata ids are stored on the wrapper per property, not on the
                                // object itself.
                                result.addMultiPropEntry((MulBasedataProp) entityProp, basedataIds);
                            }
                        } else {
                            Class<?> propertyType = entityProp.getPropertyType();
                            if (String.class == propertyType) {
                                dynamicObject.set(propNames.get(j), propValues[j]);
//                            兼容新的易读性多语言文本，兼容老的默认多语言文本与长文本
                            } else if (ILocaleString.class == propertyType) {
                                LocaleString localeString;
                                try {
                                    // The value is first read as JSON for a LocaleString; if that
                                    // throws a KDBizException, the raw text is wrapped as a
                                    // LocaleString and read back.
                                    localeString = JacksonUtils.fromJson(
                                            propValues[j], LocaleString.class);
                                } catch (KDBizException e) {
                                    localeString = JacksonUtils.fromJson(
                                            JSON.toJSONString(new LocaleString(propValues[j])), LocaleString.class);
                                }
                                // If zh_CN, zh_TW and en_US are all absent but GLang has a value,
                                // that value is copied to zh_CN; for example, {"GLang":"abc"}
                                // gains zh_CN "abc".
                                if (localeString.getItem(Lang.zh_CN.getLangTag()) == null && localeString.getItem(Lang.zh_TW.getLangTag()) == null && localeString.getItem(Lang.en_US.getLangTag()) == null &&
                                        localeString.getItem("GLang") != null){
//                                    老的默认多语言、长文本值处理
                                    localeString.setItem(Lang.zh_CN.getLangTag(), localeString.getItem("GLang"));
                                }
                                dynamicObject.set(propNames.get(j), localeString);
                            } else {
                                dynamicObject.set(propNames.get(j), JacksonUtils.fromJson(propValues[j], propertyType));
                            }
                        }
                    } catch (Exception e) {
                        LOG.error(String.format("deserialize_data_failed, cur prop: %s, value: %s, entity - %s, headerLine - %s, dataLine - %s, msg: %s",
                                propName, propValues[j], entityName, propNames.toString(), dataLine, e.getMessage()), e);
                        throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
                    }
                }

            }
        }
        if (addedFields.size() > 0) {
            for (String addField : addedFields) {
                IDataEntityProperty entityProp = dynamicObjectType.getProperty(addField);
                // Only fields with a database alias that are FieldProp instances get their
                // default; this runs after the columns, so it overrides nothing the file supplied.
                if (entityProp != null && entityProp.getAlias() != null) {
                    if (entityProp instanceof FieldProp)
                        dynamicObject.set(addField, ((FieldProp) entityProp).getDefValue());
                }
            }
        }
        return result;
    }

    /**
     * 获取新增字段，后续如果是新增字段，需要设置默认值
     */
    private static List<String> setDefaultOfNewField(EntityName entityName, List<String> propNames,  DynamicObjectType dynamicObjectType) {
        String mainEntityName = entityName.getMainEntityName();
        String entryName = entityName.getEntryName();
        String selectFields = "";
        boolean flag = entityName.isBillEntry();
        // Entry select fields come as "entry.field", so the text after the first dot is kept; for
        // example, "entry.fqty" becomes "fqty".
        if (flag) {
             selectFields = EntityPropertyParseHelper.buildEntryExportedPropsForSelect(mainEntityName, entryName);
        } else {
             selectFields = EntityPropertyParseHelper.buildExportedPropsForSelect(mainEntityName);
        }
        List<String> newFields = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(selectFields)) {
            String[] targetFields = selectFields.split(",");
            if (flag) {
                for (String targetField : targetFields) {
                    if (targetField.contains(".")) {
                        newFields.add(targetField.substring(targetField.indexOf(".") + 1));
                    } else {
                        newFields.add(targetField);
                    }
                }
            } else {
                Collections.addAll(newFields, targetFields);
            }
        }
        List<String> addedFileds = new ArrayList<>(10);
        // The result lists names selectable in the current metadata but absent from the file
        // header; for example, header [a,b] and select "a,b,c" give [c].
        for (String newField : newFields) {
            if (propNames.contains(newField)) {
                continue;
            } else {
                addedFileds.add(newField);
            }
        }
        return addedFileds;

    }

    private static String replaceCols(String selectFields) {
        // Removes the columns only where they follow a comma; for example,
        // "id,number,data,spreadjson" becomes "id,number".
        if (selectFields.contains(",data")) {
            // 对大字段data处理
            selectFields = selectFields.replace(",data", "");
        }
        if (selectFields.contains(",spreadjson")) {
            // 对大字段spreadjson处理
            selectFields = selectFields.replace(",spreadjson", "");
        }
        return selectFields;
    }

    /**
     * Returns the version of the first installed product whose number starts with
     * "constellation_", or an empty string when none matches.
     */
    public static String getVersionOfConstellation() {
        List<Version> versions = VersionService.getVersionInfos();
        for (Version version : versions) {
            if (version.getProductNumber().startsWith("constellation_")){
                return version.getVersion();
            }
        }
        return "";
    }


    public static void writeDataToFile(File targetFile, List<String> lines) {
        try {
            // Appends to the file, creating it if absent, so repeated calls add pages after the
            // header written with the first one.
            FileUtils.writeLines(targetFile, ENCODE, lines, true);
        } catch (IOException ex) {
            LOG.error("Failed to write file:" + ex.getMessage(), ex);
            throw new KDBizException(ex, ErrorCodeUtils.getSystemErrorCode(ex.getMessage()));
        }
    }

    public static void writeDataToFileWithGBK(File targetFile, List<String> lines) {
        try {
            // Same as writeDataToFile, but writes the lines in GBK.
            FileUtils.writeLines(targetFile, GBK, lines, true);
        } catch (IOException ex) {
            LOG.error("Failed to write file:" + ex.getMessage(), ex);
            throw new KDBizException(ex, ErrorCodeUtils.getSystemErrorCode(ex.getMessage()));
        }
    }

}
