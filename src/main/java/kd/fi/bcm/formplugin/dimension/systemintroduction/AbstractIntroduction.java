/*
 * Syncs the names of imported dimension members with the platform base data they came from. A
 * caller loads the members with getNeedDimensionMembers and passes them to getSystemBasisInfo,
 * which builds a map from member number to platform name. The members and that map then go to
 * compareAndUpdate, which renames the members whose names differ, saves them, writes modify logs
 * and copies the new names to shared nodes. modelId and dimensionId are set once in the
 * constructor and scope the member and shared-node queries.
 */
package kd.fi.bcm.formplugin.dimension.systemintroduction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.imp.DimensionImportHelper;
import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;

/**
 * 按系统基础资料同步导入成员的名称
 */
public abstract class AbstractIntroduction {
    protected long modelId;
    protected long dimensionId;
    /**
     * A platform name longer than this is not copied; the member keeps its old name and is not
     * counted.
     */
    private final static int NAME_MAX_LENGTH = 200;

    public AbstractIntroduction(long modelId, long dimId) {
        this.modelId = modelId;
        this.dimensionId = dimId;
    }

    /**
     * Returns the members to sync; an empty array makes IntroductionContext skip the other steps.
     */
    abstract DynamicObject[] getNeedDimensionMembers();

    /**
     * Groups member numbers by the platform entity their source index maps to, then runs one query
     * per entity for rows with those numbers, status C and enable 1. Members with no source, or
     * whose source has no entity number, are left out. The result maps each number to a one-entry
     * map under the key name; if two entities return the same number, the entity processed later
     * overwrites it.
     */
    protected Map<String, Map<String, String>> getSystemBasisInfo(DynamicObject[] dys) {
        Map<String, List<String>> table2Numbers = new HashMap<>(16);
        for (DynamicObject dy : dys) {
            String index = dy.getString("source");
            if (StringUtils.isNotEmpty(index)) {
                BaseDataSource source = DimensionImportHelper.getSourceByIndex(index);
                if (source ==null || StringUtils.isEmpty(source.getEntityNum())){
                    continue;
                }
                table2Numbers.computeIfAbsent(source.getEntityNum(), v -> new ArrayList<>(10)).add(dy.getString("number"));
            }
        }

        Map<String, Map<String, String>> ans = new HashMap<>(16);
        for (Map.Entry<String, List<String>> stringListEntry : table2Numbers.entrySet()) {
            QFBuilder qfNumber = new QFBuilder("number", "in", stringListEntry.getValue());
            qfNumber.and("status", "=", "C").add("enable", "=", "1");
            DynamicObjectCollection dysFormPlatForm = QueryServiceHelper.query(stringListEntry.getKey(), "number,name", qfNumber.toArray());

            for (DynamicObject dy : dysFormPlatForm) {
                Map<String, String> ansEle = new HashMap<>(8);
                ansEle.put("name", dy.getString("name"));
                ans.put(dy.getString("number"), ansEle);
            }
        }
        return ans;
    }

    /**
     * Returns the count of renamed members. The array must not be empty, since the entity name is
     * read from its first element; an empty route map returns 0 with nothing saved. Example: a
     * member numbered 1001 and named Cash whose platform name is Cash at bank is renamed, its id
     * maps to Cash_Cash at bank in the log map, and the result is 1.
     */
    protected int compareAndUpdate(DynamicObject[] dys, Map<String, Map<String, String>> routeNumber) {
        Set<Long> updateList = new HashSet<>(16);
        List<DynamicObject> updateDys = new ArrayList<>(10);
        Map<Long, String> nameMap = new HashMap<>(16);
        String entityName = dys[0].getDynamicObjectType().getName();
        if (!CollectionUtils.isEmpty(routeNumber)) {
            for (DynamicObject dy : dys) {
                Map<String, String> info = routeNumber.get(dy.getString("number"));
                if (info != null && StringUtils.isNotEmpty(info.get("name"))) {
                    String name = info.get("name");
                    if (!dy.getString("name").equals(name)) {
                        if(name.length() > NAME_MAX_LENGTH){
                            continue;
                        }
                        nameMap.put((Long) dy.get("id"), dy.getString("name") + "_" + name);
                        dy.set("name", name);
                        updateList.add((Long) dy.get("id"));
                        updateDys.add(dy);
                    }
                }
            }
            if (!updateDys.isEmpty()) {
                // Saves only the members whose names changed.
                SaveServiceHelper.update(updateDys.toArray(new DynamicObject[0]));

                if (updateList.size()  > 0 ) {
                    // The modify logs record each id with its old and new names joined by an
                    // underscore, attributed to the current request's user id parsed as a long.
                    List<DynamicObject> logs = SaveDimMemberHelper.generateDimIntroduceSynchroLog(entityName, updateList, nameMap, Long.parseLong(RequestContext.get().getUserId()));
                    SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
                }
                //同步共享节点
                syncShareNode(entityName, updateDys);
            }
        }
        return updateDys.size();
    }

    /**
     * Selects the members of this model and dimension that are flagged as imported system members;
     * shared ones are excluded because syncShareNode updates them from their source members.
     */
    protected QFBuilder getSystemTypeOfBcmTreeMember() {
        QFBuilder qf = new QFBuilder("model.id", "=", modelId);
        qf.add("dimension.id", "=", dimensionId);
        // 过滤共享成员
        qf.add( "storagetype", "!=", "3");
        qf.add("issysmember", "=", DimMemTypeEnum.IMPORTMEM.getIndex());
        return qf;
    }


    /**
     * Builds an application log entry for this model through OperationLogUtil and hands it to the
     * platform log service.
     */
    public void writeLog(String opName, String opDescriotion, String entityNumber) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, entityNumber);
        logService.addLog(logInfo);
    }

    /**
     * 将更新后的名称同步到各成员的共享节点
     *
     * @param entityName
     * @param updateDys
     */
    protected void syncShareNode(String entityName, List<DynamicObject> updateDys) {
        // For each renamed member, finds the rows in the model whose copyfrom is its id, loads
        // each fully, copies the name over, and saves that member's shared nodes in one batch; a
        // member without shared nodes causes no save.
        for (DynamicObject obj : updateDys) {
            QFilter filter = new QFilter("model", "=", this.modelId);
            filter.and(new QFilter("copyfrom", "=", obj.getLong("id")));
            Set<Long> shareNodeIds = QueryServiceHelper.query(entityName, "id", new QFilter[]{filter}).stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            List<DynamicObject> shareNodes = new ArrayList<>(shareNodeIds.size());
            shareNodeIds.forEach(id -> {
                DynamicObject node = BusinessDataReader.loadSingle(id, dataEntityType);
                node.set("name", obj.get("name"));
                // 同步名称变更记录其他字段
                if ("bcm_entitymembertree".equals(entityName)) {
                    DynamicObjectCollection storageRecord = obj.getDynamicObjectCollection("namechangerds");
                    DynamicObjectCollection nameRecords = node.getDynamicObjectCollection("namechangerds");
                    nameRecords.clear();
                    for (DynamicObject s : storageRecord) {
                        DynamicObject newRow = nameRecords.addNew();
                        newRow.set("namerds", s.get("namerds"));
                        newRow.set("simplenamerds", s.getString("simplenamerds"));
                        newRow.set("nameeffdate", s.getDate("nameeffdate"));
                        newRow.set("nameexpdate", s.getDate("nameexpdate"));
                        newRow.set("namemodifytime", s.getDate("namemodifytime"));
                        newRow.set("namemodifier", s.get("namemodifier"));
                        newRow.set("seq", s.getInt("seq"));
                    }
                    node.set("namechangerds", nameRecords);
                }
                shareNodes.add(node);
            });
            if (!shareNodes.isEmpty()) {
                SaveServiceHelper.save(shareNodes.toArray(new DynamicObject[0]));
            }

        }
    }
}
