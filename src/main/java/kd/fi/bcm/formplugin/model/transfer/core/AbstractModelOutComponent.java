/*
 * Base for export components that work out which records of a model to export, as primary key sets
 * per entity. The constructor reads the subclass's TransferComponent annotation to resolve the
 * root entity type. parseExportEntityRecords loads model-filtered keys for each main entity the
 * subclass lists and merges in keys from the fillExtraEntityPks hook. It then drains a queue of
 * tasks that drop null, zero and already collected keys, and each bcm_ main entity spawns one task
 * per sub-entity. The shared TransferContext supplies the model id, an optional explicit key
 * selection per entity, and the scene, year and period ranges used for the report-adjust and
 * check-record tables.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractModelOutComponent implements IModelOutputComponent {

   protected static final Log LOG = LogFactory.getLog(AbstractModelOutComponent.class);

    protected static final List<String> bigEntity = Collections.unmodifiableList(Arrays.asList(
            "bcm_reportentity_search","bcm_reportlistentity"
    ));

    protected final TransferContext context;

    protected final EntityType rootEntityType;

    /**
     * Entities allowed to lack a model property. Apart from bcm_aggshieldruledis, which is reached
     * through its rules, their keys are loaded only when the context selects them with a non-empty
     * key set.
     */
    protected static final List<String> nonModelEntity = Arrays.asList(
        "bcm_aggshieldruledis","bcm_extmodelfield", "bcm_extmodeldim",
        "bcm_extenddata", "bcm_extenddata_bus", "bcm_invsheetacclayout", "bcm_flowtask",
        "bcm_extenddata_inv", "bcm_rateplanscenes"
        );

    /**
     * These entities, and the two below, have their model filter narrowed by the context's scene,
     * year and period ranges. These two match scene ids against their scenario field, the two
     * below against their scene field.
     */
    protected static final List<String> filterRpts = Lists.newArrayList("bcm_rptadjust",
            "bcm_rptadjustdata");
    protected static final List<String> filterChks = Lists.newArrayList("bcm_checkrecord",
            "bcm_checkrecordsum");
    // ---------------------------------------------------------------------------------------------------------------

    protected AbstractModelOutComponent(TransferContext context) {
        this.context = context;

        // A subclass without TransferComponent fails construction with IllegalStateException; the
        // annotation's entityNumber names the root entity.
        TransferComponent componentInfo = this.getClass().getAnnotation(TransferComponent.class);
        if (Objects.isNull(componentInfo)) {
            throw new IllegalStateException(String.format("class: %s not annotated with %s.", this.getClass(), TransferComponent.class));
        }

        this.rootEntityType = EntityMetadataCache.getDataEntityType(componentInfo.entityNumber());
    }

    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public Map<EntityName, Set<Object>> parseExportEntityRecords(Set<Object> filterPks) {
        // Tasks run breadth-first: every main-entity task queued below runs before the entry tasks
        // it spawns.
        Queue<EntityPkParseTask> parseTaskQueue = new LinkedList<>();

        // fill in basic entities
        Map<EntityName, Set<Object>> basicEntityPks = fetchBasicEntityPks();
        Map<EntityName, Set<Object>> extraEntityPks = fillExtraEntityPks(filterPks, basicEntityPks);
        // putAll replaces, rather than merges, a key set already present under the same entity
        // name, so the hook's keys win over the basic ones.
        basicEntityPks.putAll(extraEntityPks);

        // generate entities parse tasks
        basicEntityPks.entrySet().stream()
                .filter(x -> !x.getValue().isEmpty())
                .forEach(x -> parseTaskQueue.add(new EntityPkParseTask(x.getKey(), x.getValue(), null)));

        // reduce entities parse
        Map<EntityName, Set<Object>> processedPks = new HashMap<>(8);
        // Only non-empty key sets were queued, so the empty sets returned for unknown entities
        // never reach reduce.
        while (!parseTaskQueue.isEmpty()) {
            EntityPkParseTask curTask = parseTaskQueue.poll();
            // reduce edits the task's key set in place, removing keys already recorded under the
            // same entity name. For example, keys {0, 5, 7} with {7} already recorded leave {5}.
            curTask.reduce(processedPks.get(curTask.getEntityName()));

            // 当前task为空则跳过，不生成分录task
            if (curTask.isBlank()) {
                continue;
            }

            // 当前task对应非billEntry类型，需生成对应的分录task
            if (!curTask.isBillEntry()) {
                // Each spawned entry task holds the same key set object as its parent, not a copy,
                // and that set is also what gets stored below for the parent.
                List<EntityPkParseTask> entryTasks = spawnEntryTasks(curTask);
                entryTasks.forEach(x -> LOG.info("model_transfer_spawn_entry_task:" + x.toString()));
                parseTaskQueue.addAll(entryTasks);
            }

            // fill result
            if (!processedPks.containsKey(curTask.getEntityName())) {
                // The first key set stored for a name becomes the accumulator that later tasks of
                // that name add into.
                processedPks.put(curTask.getEntityName(), curTask.getPks());
            } else {
                processedPks.get(curTask.getEntityName()).addAll(curTask.getPks());
            }
        }

        return processedPks;
    }

    // ---------------------------------------------------------------------------------------------------------------

    private List<EntityPkParseTask> spawnEntryTasks(EntityPkParseTask entityPkParseTask) {
        String mainEntityName = entityPkParseTask.getEntityName().getMainEntityName();
        // For a main entity bcm_x with sub-entities e1 and e2, getAllEntities also returns bcm_x
        // itself. That entry is filtered out, leaving tasks named (bcm_x, e1) and (bcm_x, e2) that
        // carry the parent's keys.
        if (!entityPkParseTask.isBlank() &&  mainEntityName.startsWith("bcm_")){//暂时只处理本地实体，帮拉取的跨域实体暂不处理
            Map<String, EntityType> subEntrys = EntityMetadataCache.getDataEntityType(mainEntityName).getAllEntities();
            return subEntrys.entrySet().stream()
                    .filter(x  -> !mainEntityName.equals(x.getKey()))
                    .map(x -> new EntityPkParseTask(new EntityName(mainEntityName, x.getKey()), entityPkParseTask.getPks(), entityPkParseTask))
                    .collect(Collectors.toList());
        }
        return Collections.EMPTY_LIST;
    }

    protected Map<EntityName, Set<Object>> fetchBasicEntityPks() {
        // Holds one entry per main entity name the subclass lists, each filled by
        // quickLoadAllPksWithModelFilter and possibly empty.
        Map<EntityName, Set<Object>> entityPksMap = new HashMap<>(16);

        List<String> relativeMainEntities = listRelativeMainEntityNames();
        relativeMainEntities.forEach(e -> {
            LOG.info("fetchBasicEntityPks method current entity: {}", e);
            entityPksMap.put(new EntityName(e), quickLoadAllPksWithModelFilter(e));});
        return entityPksMap;
    }

    @Deprecated
    protected Map<EntityName, Set<Object>> fetchSourceData(Set<Object> filterPks) {
        return Collections.emptyMap();
    }

    /**
     * Hook for subclasses to add keys beyond the model-filtered ones; the default adds nothing.
     */
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        return Collections.EMPTY_MAP;
    }

    /**
     * Returns the keys of one entity within the current model; an entity missing from metadata
     * yields an empty set.
     */
    protected Set<Object> quickLoadAllPksWithModelFilter(String entityName){
        if (EntityPropertyParseHelper.isExist(entityName)){
            // TODO-detail maybe not in model? such as BCM_LOGTABLE
            boolean hasModelProp = EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey("model");
            boolean isShieldruledis = nonModelEntity.contains(entityName);
            // An entity without a model property must be listed in nonModelEntity, otherwise a
            // KDBizException stops the export.
            if(!hasModelProp && !isShieldruledis){
                throw new KDBizException(String.format("%s does not has model filter.",entityName));
            }
            // For entities without a model property this filter is only ever queried against
            // bcm_aggshieldrule, never against the entity itself.
            QFilter dataFilter = new QFilter("model.id", QCP.equals, context.getModelId());
            // 设置针对大表的数据过滤条件
            setFiltersOfBigTable(dataFilter,entityName);

            ISimpleProperty pkProp = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();
            Set<Object> result = Collections.synchronizedSet(new HashSet<>());
            // An explicit selection in the context takes priority. A non-empty selection is used
            // as is without querying, and an empty one means every record in the model; an entity
            // without a model property then takes the branches below, as when it is not listed.
            if (context.getTransferEntities() !=null && context.getTransferEntities().containsKey(entityName)
                    && (hasModelProp || CollectionUtils.isNotEmpty(context.getTransferEntities().get(entityName)))){//拉取数据
                Set<Long> filterIds = (Set) context.getTransferEntities().get(entityName);
                if (CollectionUtils.isNotEmpty(filterIds)){//只返回结果，有结果就行
                    result.addAll(filterIds);
                }else{//如果指定的列表为空，就取该模型全量(因为不指定，就相当于所有)
                    try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", entityName, pkProp.getName(), dataFilter.toArray(), null)) {
                        while (rows.hasNext()) {
                            // Keys are read as long values, so the primary key column must be
                            // numeric.
                            result.add(rows.next().getLong(pkProp.getName()));
                        }
                    }
                }
            } else if("bcm_aggshieldruledis".equals(entityName)){

                // 1、先查出当前模型下所有排除方案id
                DynamicObjectCollection shieldRules = this.getAllshieldrule(dataFilter);

                // 2、查排除方案下的明细数组
                List<Long> ruleList = new ArrayList();
                if(shieldRules!=null&&!shieldRules.isEmpty()){
                    for (DynamicObject dyo : shieldRules) {
                        ruleList.add(dyo.getLong(pkProp.getName()));
                    }
                }

                if(ruleList.isEmpty()){// 如果对应的shieldrule为空，那么久不再查相关成员
                    return result;
                }

                // Example: rules 11 and 12 in the model lead to a query for bcm_aggshieldruledis
                // rows whose rule is 11 or 12.
                QFilter memberFilter = new QFilter("rule", QCP.in,ruleList);
                try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", entityName, pkProp.getName(), memberFilter.toArray(), null)) {
                    while (rows.hasNext()) {
                        result.add(rows.next().getLong(pkProp.getName()));
                    }
                }
            }else if(!nonModelEntity.contains(entityName)){//非模型实体，不能加模型过来
                // TODO-detail 大数据问题需要改进
                try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", entityName, pkProp.getName(), dataFilter.toArray(), null)) {
                    while (rows.hasNext()) {
                        result.add(rows.next().getLong(pkProp.getName()));
                    }
                }
            }
            // A nonModelEntity entry other than bcm_aggshieldruledis that the context does not
            // select with keys reaches this return with an empty result.
            return result;
        }
        return Collections.EMPTY_SET;
    }

    /***
     * 设置针对大表的数据过滤条件
     * @param dataFilter
     * @param entityName
     */
    protected void setFiltersOfBigTable(QFilter dataFilter, String entityName) {
        // 支持选定数据区域方式的数据导出
        Map<String, Set<Long>> dim2Ids = context.getDim2Ids();
        // Only the four report-adjust and check-record entities are narrowed, and dim2Ids is read
        // only for them, so it must be non-null there. Example: bcm_checkrecord with scene {5} and
        // an empty year set gets scene in (5) added to its model filter, and the empty year set
        // adds nothing.
        if(filterRpts.contains(entityName)||filterChks.contains(entityName)){
            Iterator<Map.Entry<String, Set<Long>>> iterator = dim2Ids.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, Set<Long>> next = iterator.next();
                String dim = next.getKey();
                Set<Long> ids = next.getValue();
                if("scene".equals(dim)){
                    if(filterRpts.contains(entityName)&&ids.size()>0){
                        dataFilter.and("scenario", QCP.in,ids);
                    }else if(ids.size()>0){
                        dataFilter.and("scene", QCP.in,ids);
                    }
                }
                if("year".equals(dim)&&ids.size()>0){
                    dataFilter.and("year", QCP.in,ids);
                }
                if("period".equals(dim)&&ids.size()>0){
                    dataFilter.and("period", QCP.in,ids);
                }
            }

        }
    }

    /**
     * Loads the keys of entityName whose filterProp value is in filterPropIds. The ids go to
     * BatchProcessHelper.batchConsume with a batch size of 100000, and each batch is queried with
     * an in filter. filterPropIds must not be null because its size is read first.
     */
    protected Set<Object> quickLoadAllPks(String entityName, String filterProp, Set<Object> filterPropIds) {
        if (EntityPropertyParseHelper.isExist(entityName)) {
            Set<Object> result = Collections.synchronizedSet(new HashSet<>(filterPropIds.size()));
            ISimpleProperty pkProp = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();
            BatchProcessHelper.batchConsume(new ArrayList<>(filterPropIds), 100000, ids -> {
                QFilter idFilter = new QFilter(filterProp, QCP.in, ids);

                try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", entityName, pkProp.getName(), idFilter.toArray(), null)) {
                    while (rows.hasNext()) {
                        result.add(rows.next().getLong(pkProp.getName()));
                    }
                }
            });
            return result;
        }
        return Collections.EMPTY_SET;
    }

    /**
     * Runs the same batched query as quickLoadAllPks and returns the same result for the same
     * arguments.
     */
    protected Set<Object> quickLoadAllPksOfBatch(String entityName, String filterProp, Set<Object> filterPropIds) {
        if (EntityPropertyParseHelper.isExist(entityName)) {
            Set<Object> result = Collections.synchronizedSet(new HashSet<>(filterPropIds.size()));
            ISimpleProperty pkProp = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();
            BatchProcessHelper.batchConsume(new ArrayList<>(filterPropIds), 100000, ids -> {
                QFilter idFilter = new QFilter(filterProp, QCP.in, ids);

                try (DataSet rows = QueryServiceHelper.queryDataSet("bcm", entityName, pkProp.getName(), idFilter.toArray(), null)) {
                    while (rows.hasNext()) {
                        result.add(rows.next().getLong(pkProp.getName()));
                    }
                }
            });
            return result;
        }
        return Collections.EMPTY_SET;
    }


    /**
     * One unit of the breadth-first key collection: an entity name, the keys still to collect for
     * it, and the chain of tasks that spawned it.
     */
    private static class EntityPkParseTask {

        protected final EntityName entityName;

        /**
         * Nearest ancestor first: a child of task P, where P was spawned by G, holds [P, G].
         */
        protected final List<EntityPkParseTask> taskTraces = new ArrayList<>(8);

        protected Set<Object> pks;

        public EntityPkParseTask(EntityName entityName, Set<Object> pks, EntityPkParseTask parentTask) {
            if (Objects.isNull(entityName)) {
                throw new IllegalArgumentException();
            }
            this.entityName = entityName;
            this.pks = pks;
            if (Objects.nonNull(parentTask)) {
                taskTraces.add(parentTask);
                taskTraces.addAll(parentTask.taskTraces);
            }

            // Logs every key, unlike toString, which lists at most five.
            LOG.info("model_transfer spawn task with trace: " + this.toStringWithTrace());
        }

        public EntityName getEntityName() {
            return entityName;
        }

        public boolean isBillEntry() {
            return entityName.isBillEntry();
        }

        public Set<Object> getPks() {
            return pks;
        }

        public void reduce(Set<Object> processedPKs) {
            // Drops keys that are null or print as 0. The set is edited in place, so every holder
            // of the same set sees the change.
            pks.removeIf(x -> x == null || "0".equals(x.toString()));
            if (CollectionUtils.isNotEmpty(processedPKs)) {
                pks.removeAll(processedPKs);
            }
        }

        @Override
        public String toString() {
            String idString = "";
            if (CollectionUtils.isNotEmpty(pks)) {
                // For example, seven keys print as the first five in the set's iteration order
                // followed by "...".
                if (pks.size() > 5) {
                    List<Object> list = new ArrayList<>(pks);
                    idString = list.subList(0, 5).stream().map(Object::toString).collect(Collectors.joining(",")) + "...";
                } else {
                    idString = pks.stream().map(Object::toString).collect(Collectors.joining(","));
                }
            }
            return String.format("EntityPkParseTask{entityName='%s', pks=%s}", entityName, idString);
        }

        public final String toStringWithTrace() {
            String idString = pks.stream().map(Object::toString).collect(Collectors.joining(","));
            return String.format("EntityPkParseTask{entityName='%s', pks=%s, traces:[%s]}", entityName, idString, taskTraces.stream().map(x -> String.format("{entityName='%s', pks=%s}", x.entityName, x.pks)).collect(Collectors.joining(",")));
        }

        /**
         * True for a null or empty key set, which after reduce means nothing is left to collect.
         */
        public boolean isBlank(){
            return CollectionUtils.isEmpty(pks);
        }
    }
    /**
     * Returns the ids of the bcm_aggshieldrule rows that match the given filter, with no ordering.
     */
    private DynamicObjectCollection getAllshieldrule(QFilter filter) {

        QFilter[] filters = {filter};
        DynamicObjectCollection queryRule =
                QueryServiceHelper.query(getClass().getName(), "bcm_aggshieldrule", "id", filters, "");
        return queryRule;
    }
}
