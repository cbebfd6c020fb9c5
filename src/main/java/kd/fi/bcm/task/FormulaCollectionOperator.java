/*
 * Runs formula-based data collection for a dispatched task. After a permission check it resolves
 * year and period, turns the selected entity range into leaf organisation ids, drops templates the
 * current user may not write, and pairs each organisation with every chosen template distributed
 * to it. The pairs become an entity-to-template multimap, each template id is swapped for the
 * version valid in the execution year and period, and the result goes with the model, scenario,
 * year and period records into one batch execution call. No organisations or no templates adds a
 * warning and returns false; a failed batch throws KDBizException.
 */
package kd.fi.bcm.task;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;

public class FormulaCollectionOperator extends Operator {
    @Override
    public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        // The executor id comes from paramMap, and the check runs before any parameter is read;
        // calYearAndPeriod then runs before the year and period ids are used further down.
        checkPermission(this.getModelId(), "bcm_datacollection",
            "1GB4V51GHCE/", LongUtil.toLong(paramMap.get("executor")));

        DynamicObject paramEntity = this.getExecParams(operator);
        calYearAndPeriod(paramEntity);
        String entityStr = paramEntity.getString(DispatchParamKeyConstant.entity);
        Set<Long> entityIdSet = toBaseId("bcm_entitymembertree",getEntitySet(entityStr));
        // Only leaf organisations are kept, so a range holding only parent nodes ends in the
        // warning below.
        entityIdSet = getLeafId(MemberReader.findModelNumberById(this.getModelId()),entityIdSet);

        if (entityIdSet.isEmpty()){
            getWarningMsg().add(ResManager.loadKDString("无可用组织，不能执行公式取数。","FormulaCollectionOperator_2",
                    "fi-bcm-formplugin",new Object[0]));
            return false;
        }

        DynamicObjectCollection templates = paramEntity.getDynamicObjectCollection(DispatchParamKeyConstant.template);
        Set<Long> templateIdSet = getTemplateIdSet(templates);
        //过滤可用模板
        if(!MemberPermHelper.isModelManager(getModelId())){
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity",
                    getModelId()+"", RequestContext.get().getUserId());
            List<Long> noPermIds = map.get("1");
            if (noPermIds!=null)
               templateIdSet.removeAll(noPermIds);
            List<Long> readPermIds = map.get("2");
            if (readPermIds!=null)
              templateIdSet.removeAll(readPermIds);
        }
        if (templateIdSet.isEmpty()){
            getWarningMsg().add(ResManager.loadKDString("无可用模板，请检查所选模板是否有写入权限。","FormulaCollectionOperator_1",
                    "fi-bcm-formplugin",new Object[0]));
            return false;
        }

        // Each mark is an "entityId#templateId" string, e.g. entity 11 with template 7 gives
        // "11#7"; reverseMarkSet turns the marks back into a multimap from entity to its
        // templates.
        Set<String> markSet = getMarkSet(entityIdSet,templateIdSet);
        Multimap<Long, Long> markMap = reverseMarkSet(markSet);

        Multimap<Long, Long> realSelectRow = HashMultimap.create();
        boolean executeorder = paramEntity.getBoolean(DispatchParamKeyConstant.executeorder);
        boolean reexecute = paramEntity.getBoolean(DispatchParamKeyConstant.reexecute);
        // Template ids are replaced by their versioned ids before execution; pairs whose template
        // has no versioned id are dropped.
        markMap = this.getLastVermarkMap(markMap);
        ApiResponseModel apiResponseModel = DataCollectUtil.easyBatchExecuteDCNew(markMap
                ,this.getDynamicObject(this.getModelId(), "bcm_model")
                ,this.getDynamicObject(this.getScenarioId(), "bcm_scenemembertree")
                ,getDynamicObject(this.getYearId(), "bcm_fymembertree")
                ,this.getDynamicObject(this.getPeriodId(), "bcm_periodmembertree"),reexecute,executeorder, realSelectRow,(Long)paramMap.get("logId"));

        // A failed response carries either a KDBizException, whose message is rethrown, or another
        // object rethrown through its toString, so a batch failure ends the task by exception
        // rather than by returning false.
        if (!apiResponseModel.isSuccess()){
            if (apiResponseModel.getBackData() instanceof KDBizException) {
                throw new KDBizException(((KDBizException) apiResponseModel.getBackData()).getMessage());
            } else {
                throw new KDBizException(apiResponseModel.getBackData().toString());
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Looks up versioned ids for all distinct template ids in one call, then rebuilds the multimap
     * under the same entity keys; because it is a HashMultimap, two templates under one entity
     * that map to the same versioned id collapse into one entry.
     */
    private Multimap<Long, Long> getLastVermarkMap(Multimap<Long, Long> markMap) {
        Multimap<Long, Long> newMarkMap = HashMultimap.create();
        Set<Long> idSet = new HashSet<>(markMap.values());
        Long newId = null;
        Map<Long, Long> newVerMap = TemplateUtil.getRightTplIdByVersioned(this.getModelId(), this.getYearId(), this.getPeriodId(), idSet);
        for (Map.Entry<Long, Long> map  : markMap.entries()){
            newId = newVerMap.get(map.getValue());
            if (newId == null){
                continue;
            }
            newMarkMap.put(map.getKey(),newVerMap.get(map.getValue()));
        }
        return newMarkMap;
    }

    /**
     * Splits each mark on '#', taking the first part as the entity id and the second as the
     * template id; getMarkSet only produces this two-part numeric form.
     */
    private Multimap<Long, Long> reverseMarkSet(Set<String> entityTemplateSet) {
        Multimap<Long,Long> markMap = HashMultimap.create();
        String[] split = null;
        for (String mark : entityTemplateSet){
           split = mark.split("#");
           markMap.put(Long.valueOf(split[0]),Long.valueOf(split[1]));
        }
        return markMap;
    }

    /**
     * Fetches the template-to-organisation distribution once, then keeps a pair only when the
     * template was dispensed to that organisation; a template missing from the map counts as
     * dispensed to none, e.g. 3 leaves and 2 templates give at most 6 marks.
     */
    private Set<String> getMarkSet(Set<Long> entityIdSet, Set<Long> templateIdSet) {
        Map<Long,Set<Long>> distributeMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(this.getModelId(),
                new HashSet<>(templateIdSet), entityIdSet);
        Set<String> markSet = new HashSet<>();
        for (Long entityId : entityIdSet){
            for (Long templateId : templateIdSet){
               if(distributeMap.getOrDefault(templateId, Collections.emptySet()).contains(entityId)){
                   markSet.add(entityId + "#" + templateId  );
               }
            }
        }
        return markSet;
    }

    /**
     * Duplicate template rows collapse into one id because the result is a set.
     */
    private Set<Long> getTemplateIdSet(DynamicObjectCollection templates) {
        Set<Long> resSet = new HashSet<>();
        for (DynamicObject obj : templates){
            resSet.add(obj.getLong("fbasedataid_id"));
        }
        return resSet;
    }

    /**
     * Each id must resolve to a node in the model's entity member cache, which is found by model
     * number rather than model id.
     */
    private Set<Long> getLeafId(String modelNum,Set<Long> queryMemberIdsByRange) {
        Set<Long> res = new HashSet<>();
        IDNumberTreeNode entity =  null;
        for (Long id : queryMemberIdsByRange){
            entity = MemberReader.findEntityMemberById(modelNum, id);
            if (entity.isLeaf()){
                res.add(id);
            }
        }
        return res;
    }

}
