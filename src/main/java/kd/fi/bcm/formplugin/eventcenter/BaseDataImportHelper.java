/*
 * Moves base data records into dimension members through the bcm_basedataimport staging table.
 * createTempData loads the changed records, filters out invalid ones and upserts one staging row
 * per record with execstatus 0. importBaseData, under a distributed lock, takes up to 1000 pending
 * rows, marks them -1, applies each to every dimension configured for its type in each model,
 * marks them 1, and publishes cache clears for the affected dimensions. Both paths use the mapping
 * cached by getOrLoadMapping to learn which base data types are configured.
 */
package kd.fi.bcm.formplugin.eventcenter;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

/**
 * @Description 基础资料导入辅助类
 */
public class BaseDataImportHelper {

  private static WatchLogger log = BcmLogFactory.getWatchLogInstance(BaseDataImportHelper.class);

  /**
   * The entity number of the changed base data, also stored as the staging row type.
   */
  private String entityNumber;
  /**
   * Written unchanged into each staging row by createTempData.
   */
  private String operation;
  /**
   * Primary keys of the changed records as strings, converted to longs before loading.
   */
  private List<String> businessKeys;
  private static final String BOS_ORG = "bos_org";

  /**
   * Fixed global cache key under which getOrLoadMapping stores the model mapping.
   */
  public static final String BD_CACHE_KEY = "dim-basedata-mapping";


  public BaseDataImportHelper() {
  }

  public BaseDataImportHelper(String entityNumber, String operation, List<String> businessKeys) {
    this.entityNumber = entityNumber;
    this.operation = operation;
    this.businessKeys = businessKeys;
  }

  /**
   * 将前端直接保存修改后生成的bcm_basedataimport表数据
   */
  public void createTempData() {

    // Converts each key with LongUtil.toLong, so the array has the same length as businessKeys.
    Object[] pkArr = new Object[businessKeys.size()];
    for (int i = 0; i < businessKeys.size(); i++) {
      pkArr[i] = LongUtil.toLong(businessKeys.get(i));
    }
    Map<Long, BaseDataConfig> mappings = getOrLoadMapping();
    Set<String> baseDataType = getBaseDataType(mappings);

    // Nothing is staged when there are no keys or when no model maps any base data type.
    if (pkArr.length == 0 || baseDataType.isEmpty()) {
      return;
    }

    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkArr, dataEntityType);
    if (dynamicObjects == null || dynamicObjects.length == 0) {
      return;
    }


    List<DynamicObject> newObjects = new ArrayList<>(dynamicObjects.length);
    List<DynamicObject> updateObjects = new ArrayList<>(10);

    IntStream.range(0, dynamicObjects.length).forEach(idx -> {

      String status = dynamicObjects[idx].getString("status");
      String enable = dynamicObjects[idx].getString("enable");

      // Organisations that are not accounting organisations are skipped.
      if (BOS_ORG.equalsIgnoreCase(entityNumber) && !dynamicObjects[idx].getBoolean("fisaccounting")) {
        return;
      }

      // Drops records that fail isValid, e.g. status "B" or enable "0".
      if (!isValid(status, enable)) {
        return;
      }

      Long baseDataId = dynamicObjects[idx].getLong("id");
      QFilter idFilter = new QFilter("basedataid", "=", baseDataId);
      QFilter typeFilter = new QFilter("type", "=", entityNumber);
      // At most one staging row is kept per base data id and type: an existing row is reused and
      // updated, otherwise a new one is created.
      DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_basedataimport",
          "id,type,number,name,simplename,basedataid,operation,status,enable,source,execstatus,creator,modifier," +
              "createtime,modifytime,isintercompany", new QFilter[]{idFilter, typeFilter});
      if (Objects.isNull(dynamicObject)) {
        dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_basedataimport");
        // Creation time and creator are set only for new rows, so updates keep the original
        // values.
        dynamicObject.set("createtime", TimeServiceHelper.now());
        dynamicObject.set("creator", RequestContext.get().getUserId());
        newObjects.add(dynamicObject);
      } else {
        updateObjects.add(dynamicObject);
      }
      dynamicObject.set("type", entityNumber);
      dynamicObject.set("number", dynamicObjects[idx].getString("number"));
      dynamicObject.set("name", dynamicObjects[idx].getString("name"));
      if (BOS_ORG.equalsIgnoreCase(entityNumber)) {
        dynamicObject.set("simplename", dynamicObjects[idx].getString("simplename"));
      }
      dynamicObject.set("basedataid", dynamicObjects[idx].getLong("id"));
      dynamicObject.set("operation", operation);
      dynamicObject.set("status", dynamicObjects[idx].getString("status"));
      dynamicObject.set("enable", dynamicObjects[idx].getString("enable"));
      dynamicObject.set("modifier", RequestContext.get().getUserId());
      dynamicObject.set("modifytime", TimeServiceHelper.now());
      dynamicObject.set("source", "0");
      // Resets the row to pending, so a row that was already imported is imported again.
      dynamicObject.set("execstatus", 0);

      String isInternal = "0";
      // Customers and suppliers with an internal company set are flagged as intercompany; all
      // other types get "0".
      if (("bd_customer".equals(entityNumber)|| "bd_supplier".equals(entityNumber)) && dynamicObjects[idx].get("internal_company") != null ) {
        isInternal = "1";
      }

      dynamicObject.set("isintercompany", isInternal);

    });

    // Updated and new rows are written in two separate batches after the loop.
    if (! updateObjects.isEmpty()) {
      SaveServiceHelper.update(updateObjects.toArray(new DynamicObject[0]));
    }
    if (! newObjects.isEmpty()) {
      SaveServiceHelper.save(newObjects.toArray(new DynamicObject[0]));
    }
  }

  /**
   * 将待同步数据导入到维度成员中
   */
  public void importBaseData() {
    log.startWatch();
    // fastMode lock with tryLock: when another run holds the lock, this call returns at once
    // without importing.
    try (DLock lock = DLock.create("BaseDataImportHelper_importBaseData").fastMode()) {
      if (lock.tryLock()) {
        try {
          Map<Long, BaseDataConfig> mappings = getOrLoadMapping();
          Set<String> baseDataType = getBaseDataType(mappings);
          if (baseDataType.isEmpty()) {
            return;
          }

          String selectFields = "id,type,number,name,simplename,basedataid,execstatus,isintercompany";
          // Only rows still at execstatus 0 of a configured type are taken, newest first and at
          // most 1000 per run.
          QFilter filter = new QFilter("execstatus", "=", 0);
          filter.and(new QFilter("type", "in", baseDataType));
          DynamicObjectCollection docs = QueryServiceHelper.query("bcm_basedataimport", selectFields,
              new QFilter[]{filter},
              "createtime desc", 1000);
          if (docs == null || docs.isEmpty()) {
            return;
          }
          log.info("basedata importing size:" + docs.size());

          Set<Long> ids = new HashSet<>(docs.size());
          // Collects the row ids, which drive both status updates.
          docs.stream().mapToLong(m -> m.getLong("id")).forEach(ids::add);

          // update to pending
          updateToPending(ids);


          // Collected by the dimension helpers; every key with its values gets a cache clear
          // message after the import.
          HashMultimap<String, String> cacheMap = HashMultimap.create();

          // Each row is applied once for every model whose configuration includes its type, and
          // once for each entry of that type in that model.
          mappings.forEach((k, v) -> docs.forEach(doc -> {
            String type = doc.getString("type");
            if (v.getBaseDataType().contains(type)) {
              Set<BaseDataConfig.ConfigEntry> entries = v.getTypeDim().get(type);
              entries.forEach(dim -> new DimensionMemberHelper(k, dim, doc, cacheMap).saveOrUpdateDim());
            }
          }));

          // Marks as finished only the rows that are still at -1.
          updateToFinished(ids);

          // Cache clear messages are published after the status update, one per distinct key and
          // value pair.
          cacheMap.asMap().forEach((k, v) -> v.forEach(d -> MQMessagePublisherServiceHelper.publishClearDimMemberCache(k, d)));

          log.infoEnd("basedata import end size:" + docs.size());
        } finally {
          // Released in finally, so the lock is freed on early return or exception.
          lock.unlock();
        }
      }
    }
  }


  public static Map<Long, BaseDataConfig> getOrLoadMapping() {
    // The loader runs only when the cache has no value for the key; later calls get the cached
    // map.
    return GlobalCacheServiceHelper.getOrLoadNodeFixKey(BD_CACHE_KEY, () -> {
      Map<Long, BaseDataConfig> mapping = new HashMap<>(16);
      String selectFields = "id,model,entryentity.dimension,entryentity.config,entryentity.cslscheme,entryentity.member";
      // Only mapping records with status "1" are loaded.
      QFilter filter = new QFilter("status", "=", "1");
      DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_bdmapping",
          selectFields, new QFilter[]{filter});

      IntStream.range(0, dynamicObjects.length).forEach(i -> {
        DynamicObject dynamicObject = dynamicObjects[i];
        long modelId = dynamicObject.getLong("model.id");
        DynamicObjectCollection entryDoc = dynamicObject.getDynamicObjectCollection("entryentity");
        // Several mapping records for the same model are merged into one BaseDataConfig.
        BaseDataConfig config = mapping.getOrDefault(modelId, new BaseDataConfig());
        mapping.put(modelId, config);
        IntStream.range(0, entryDoc.size()).forEach(j -> {
          // The number of the configured base data type becomes the key under which the entry is
          // grouped.
          String number = entryDoc.get(j).getString("config.number");
          long cslscheme = entryDoc.get(j).getLong("cslscheme.id");
          long dimension = entryDoc.get(j).getLong("dimension.id");
          String member = entryDoc.get(j).getString("member");
          BaseDataConfig.ConfigEntry entry = new BaseDataConfig.ConfigEntry(number, dimension, cslscheme, member);
          config.addEntry(number, entry);
        });
      });

      // Returned unmodifiable so callers cannot change the cached mapping.
      return Collections.unmodifiableMap(mapping);
    });
  }

  /**
   * 状态为C且启用标志为1（或为空）的数据有效，其余被过滤
   */
  private boolean isValid(String status, String enable) {

    // A null status or null enable counts as valid; e.g. status "C" with enable null passes,
    // status "A" fails.
    if (status != null && !"C".equals(status)) {
      return false;
    }

    if (enable != null && !"1".equals(enable)) {
      return false;
    }
    return true;
  }

  private void updateToFinished(Set<Long> ids) {
    QFilter filter = new QFilter("id", "in", ids);
    // Only rows still marked pending by updateToPending are moved to 1.
    filter.and(new QFilter("execstatus", "=",-1));
    Date now = TimeServiceHelper.now();
    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_basedataimport",
        "id,execstatus,modifytime", new QFilter[]{filter});
    IntStream.range(0, dynamicObjects.length).forEach(i -> {
      dynamicObjects[i].set("execstatus", 1);
      dynamicObjects[i].set("modifytime", now);
    });

    SaveServiceHelper.update(dynamicObjects);
  }

  private Set<Long> updateToPending(Set<Long> ids) {
    QFilter idFilter = new QFilter("id", "in", ids);
    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_basedataimport",
        "id,execstatus", new QFilter[]{idFilter});
    IntStream.range(0, dynamicObjects.length).forEach(
        i -> {
          // execstatus -1 marks rows taken by the current run, so the 0 filter in importBaseData
          // no longer matches them.
          dynamicObjects[i].set("execstatus", -1);
        });
    SaveServiceHelper.update(dynamicObjects);
    // Returns the same set it was given.
    return ids;
  }

  private Set<String> getBaseDataType(Map<Long, BaseDataConfig> mappings) {
    if (mappings == null || mappings.isEmpty()) {
      return Sets.newHashSet();
    }
    Set<String> baseDataType = new HashSet<>(16);
    // Union of the type numbers of all models, e.g. one model mapping bd_customer and another
    // bos_org gives both.
    mappings.values().forEach(c -> baseDataType.addAll(c.getBaseDataType()));

    return baseDataType;
  }


}
