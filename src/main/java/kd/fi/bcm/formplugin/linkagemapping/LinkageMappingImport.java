/*
 * Validates and saves imported linkage mapping records, one row of import data at a time.
 * beforeImportData runs first and checks the header, each entry row, the effective-date rows, the
 * scenario rows and the applicable-entity rows. While it checks, it swaps the JSON member
 * references in each entry row for loaded DynamicObjects and fills the instance fields modelId,
 * effectivedate, scenarioList and applyEntityList. importData then reads that prepared state to
 * build a bcm_linkagemapping object. It saves that object inside a transaction as an add, an
 * override or an override-or-add. Because of this shared state, importData must follow the
 * beforeImportData call for the same row on the same plugin instance.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.ApplyEntityHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Import plugin for bcm_linkagemapping. Its instance fields carry row state from the validation
 * hook to the import hook.
 */
public class LinkageMappingImport implements IImportPlugin {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private final static String NUMBER = "number";
    private final static String MODEL = "model";
    private final static String ACCOUNT = "account";
    private final static String MY_COMPANY = "mycompany";
    private static Log log = LogFactory.getLog(LinkageMappingImport.class);
    /**
     * Effective-date rows built by checkeffectivedate and copied into the "effective" entry by
     * buildEffectiveData. Each map holds applytype, yearscope, and optionally effectiveyear and
     * effectiveperiod objects.
     */
    private List<Map<String, Object>> effectivedate;
    /**
     * Scenario rows built by checkScenarios; each map's keys are written one-to-one as field names
     * on the "scenarios" entry by buildApply.
     */
    private List<Map<String, Object>> scenarioList;
    /**
     * Applicable-entity rows built by checkApplyEntity. It stays empty when the import gives no
     * applyentity rows, and then buildApply writes no applyentity entry.
     */
    private List<Map<String, Object>> applyEntityList;
    private String entityName = "bcm_linkagemapping";
    /**
     * Model id resolved in invalidate. getUniqueFilters, the member lookups and buildDyn all read
     * it later, so until a row has passed validation it still holds 0 or the previous row's model.
     */
    private Long modelId = 0L;

    /**
     * Any exception thrown during validation becomes an import log holding the full throwable
     * text, and the row is rejected with false instead of the exception propagating.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        try {
            return invalidate(data, importlogs);
        } catch (Exception e) {
            importlogs.add(new ImportLog(printError(e)));
            return false;
        }
    }

    private String printError(Throwable t) {
        return ThrowableHelper.toString(t);
    }

    /**
     * Runs the checks in a fixed order: header fields, model, every entry row, group counts and
     * weights, effective dates, scenarios, then applicable entities. It stops at the first failure
     * with one log message. Besides checking, it rewrites the entry rows in place, replacing JSON
     * references with DynamicObjects for template, account and the other dimensions.
     * buildEntryentityData later casts these values directly.
     */
    private boolean invalidate(Map<String, Object> data, List<ImportLog> importlogs) {

        String number = (String) data.get(NUMBER);
        String name = (String) data.get("name");
        // Both number and name are required; a blank string counts as missing.
        if (StringUtils.isBlank(number) || StringUtils.isBlank(name)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("名称或编码不能为空", "LinkageMappingImport_1",FI_BCM_FORMPLUGIN, new Object[0])));
            return false;
        }
        // checkStrLenth is true for too-long values, so a 50-character number passes and a
        // 51-character one is rejected.
        if (checkStrLenth(number, 50) || checkStrLenth(name, 50)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("名称或编码不能超过50个字符", "LinkageMappingImport_2",FI_BCM_FORMPLUGIN, new Object[0])));
            return false;
        }
        if (!BCMNumberRule.checkNumber(number)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "LinkageMappingImport_3",FI_BCM_FORMPLUGIN, new Object[0])));
            return false;
        }
        // The model reference must be a non-empty JSON object; getModelData then resolves it by
        // its shownumber.
        JSONObject modelJson = (JSONObject) data.get(MODEL);
        if (modelJson == null || modelJson.isEmpty()) {
            String msg = ResManager.loadKDString("体系不能为空！", "LinkageMappingImport_4",FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLog(msg));
            return false;
        }
        DynamicObject model = getModelData(data);
        if (model == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的体系编码", "LinkageMappingImport_5",FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLog(msg));
            return false;
        }
        // Stored in the field because later calls in this row, and the later importData call,
        // build their filters from it.
        modelId = model.getLong("id");
        // The same "entryentity" value is read both as a List of maps here and as a JSONArray
        // below, so it must be a fastjson JSONArray.
        List<Map<String, Object>> entryentityJson = (List<Map<String, Object>>) data.get("entryentity");
        Set<Integer> groupNums = new HashSet<>(20);
        // 分组权重
        Map<Integer, Integer> grpWeightMap = new HashMap<>();
        // Per-call cache keyed by dimension name. The first lookup for a dimension loads the
        // members for every entry row in one query, and later rows reuse the result.
        Map<String, Map<String, DynamicObject>> checkDimensionMemberCache = new HashMap<>();
        // Loads all templates named by any entry row in one query, keyed by template number within
        // this model.
        Map<String, DynamicObject> tempCache = getCache("bcm_templateentity", (JSONArray) data.get("entryentity"), "template", modelId);
        for (Map<String, Object> entryJson : entryentityJson) {
            Map<String, Object> dataJson = entryJson;
            // Group name is required and may have at most 10 characters; an empty string still
            // passes this check.
            if (dataJson.get("groupname") == null || ((String) dataJson.get("groupname")).length() > 10) {
                importlogs.add(new ImportLog("组名应在1-10个字符以内"));
                return false;
            }


            // 校验模板
            JSONObject templateJson = (JSONObject) dataJson.get("template");
            // A row without a template is allowed and stores an explicit null so
            // buildEntryentityData sets an empty template.
            if (templateJson != null) {
                String tempnumber = templateJson.getString("number");
                DynamicObject template = tempCache.get(tempnumber);

                if (template == null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat(ResManager.loadKDString("模板编码不存在", "LinkageMappingImport_9",FI_BCM_FORMPLUGIN, new Object[0]), "LinkageMappingImport_3",FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                // Templates the user can only read, or has no permission on, are rejected even
                // though they exist.
                if (isNoPermTemplate(modelId, template.getLong("id"))) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("模板编码%s无权或只读，不可导入", "LinkageMappingImport_31",FI_BCM_FORMPLUGIN, new Object[]{tempnumber})));
                    return false;
                }
                dataJson.put("template", template);
            } else {
                dataJson.put("template", null);
            }


            // 校验科目成员
            DynamicObject account = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, ACCOUNT);
            if (account == null) {
                importlogs.add(new ImportLog("科目成员在系统中不存在"));
                return false;
            }
            dataJson.put(ACCOUNT, account);
            // 变动类型
            if (MemberReader.isExistChangeTypeDimension(modelId)) {
                DynamicObject changeType = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "changetype");
                if (changeType == null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat(
                            "变动类型成员在系统中不存在", "LinkageMappingImport_6",FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                if (!changeType.getBoolean("isleaf")) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat(
                            "变动类型成员必须是明细节点", "LinkageMappingImport_7",FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                dataJson.put("changetype", changeType);
            }
            // 体系存在我方组织维度时校验我方组织成员
            if (QueryServiceHelper
                    .exists("bcm_dimension", new QFilter(MODEL, "=", modelId).and(NUMBER, "=", "MyCompany").toArray())) {
                DynamicObject myCompany = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, MY_COMPANY);
                if (myCompany == null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat(
                            "我方组织成员在系统中不存在", "LinkageMappingImport_8",FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                dataJson.put(MY_COMPANY, myCompany);
            }

            // 校验内部单位
            DynamicObject icCompany = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "intercompany");
            if (icCompany == null) {
                importlogs.add(new ImportLog(ResManager.loadResFormat(
                        "往来组织成员在系统中不存在", "LinkageMappingImport_9",FI_BCM_FORMPLUGIN, new Object[0])));
                return false;
            }
            dataJson.put("intercompany", icCompany);

            // When the model has an audit trail dimension, the member must exist and its
            // datasource must not be one of the three excluded sources checked next.
            if (MemberReader.isExistAuditTrailDimension(modelId)) {
                DynamicObject att = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "audittrial");
                if (att == null) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat(
                            "审计线索成员在系统中不存在", "LinkageMappingImport_10",FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                // 排除报表录入、表内调整、自动计算来源的审计线索
                int datasource = att.getInt("datasource");
                if (DataSourceEnum.REPORTENTRY.getCode() == datasource||DataSourceEnum.TABLEADJUSTMENT.getCode() == datasource
                        || DataSourceEnum.AUTOMATICCALCULATION.getCode() == datasource) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat(
                            "审计线索成员不符合分录调整的审计线索要求", "LinkageMappingImport_11",FI_BCM_FORMPLUGIN, new Object[0])));
                    return false;
                }
                dataJson.put("audittrial", att);
            }
            //验证自定义成员

            Map<String, String> dimensionMap = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
            for (int i = 1; i <= dimensionMap.size(); i++) {
                DynamicObject userdefine = getCheckDimensionMemberCache(checkDimensionMemberCache, entryentityJson, entryJson, "userdefined" + i);
                if (ObjectUtils.isEmpty(userdefine)) {
                    importlogs.add(new ImportLog(ResManager.loadResFormat("自定义维度%s编码不存在", "LinkageMappingImport_12",FI_BCM_FORMPLUGIN, new Object[]{i})));
                    return false;
                }
                dataJson.put("userdefined" + i, userdefine);

            }

            //校验组和权重
            Integer grpnum = getNumber(dataJson.get("groupnum"));
            if (grpnum == null || grpnum < 1 || grpnum > 10) {
                importlogs.add(new ImportLog(ResManager.loadResFormat("分组编码不正确，编码只能是1-10的数字。",
                        "LinkageMappingImport_13",FI_BCM_FORMPLUGIN, new Object[0])));
                return false;
            }
            Integer weight = getNumber(dataJson.get("weight"));
            String linkagetype = (String) dataJson.get("linkagetype");
            // Linkage type "3" rows carry no weight or operator, and any imported values are
            // cleared. All other types need a weight from 1 to 100 and a non-empty operator.
            if ("3".equals(linkagetype)) {  // 联动类型为3时不填权重和影响
                dataJson.put("weight", null);
                dataJson.put("operator", null);
            } else {
                if (weight == null || weight < 1 || weight > 100) {
                    importlogs.add(new ImportLog("联动类型为“目标”,权重需要填写数值1-100"));
                    return false;
                }
                if (ObjectUtils.isEmpty(dataJson.get("operator"))) {
                    importlogs.add(new ImportLog("联动类型为“目标”,影响不能为空"));
                    return false;
                }
            }
            // Type "3" rows leave the running sum unchanged. For example, a group with target
            // weights 60 and 40 plus one type "3" row sums to 100.
            grpWeightMap.compute(grpnum, (k, v) -> {
                if ("3".equals(linkagetype)) {
                    return v;
                }
                return v == null ? weight : weight + v;
            });
            groupNums.add(grpnum);
        }
        // Counts distinct group numbers, so rows spread over groups 1 and 2 pass and rows all in
        // group 1 fail.
        if (groupNums.size() < 2) {
            importlogs.add(new ImportLog("至少需要两组数据"));
            return false;
        }
        // 判断每组目标权重之和是否等于100
        for (Map.Entry<Integer, Integer> entry : grpWeightMap.entrySet()) {
            Integer value = entry.getValue();
            if (value != null && value != 100) {
                Integer key = entry.getKey();
                importlogs.add(new ImportLog("组" + key + "目标权重和不等于100"));
                return false;
            }
        }

        // The three section checks run only after all entry rows pass; each one also rebuilds its
        // own instance list used later by importData.
        String msg = checkeffectivedate(data);
        if (StringUtils.isNotEmpty(msg)) {
            importlogs.add(new ImportLog(msg));
            return false;
        }
        // 校验场景
        String msgScene = checkScenarios(data);
        if (StringUtils.isNotEmpty(msgScene)) {
            importlogs.add(new ImportLog(msgScene));
            return false;
        }

        // 校验适用组织
        String msgApplyEntity = checkApplyEntity(data);
        if (StringUtils.isNotEmpty(msgApplyEntity)) {
            importlogs.add(new ImportLog(msgApplyEntity));
            return false;
        }

        // The member cache is local to this call and cleared once validation succeeds; failure
        // paths return before this line.
        checkDimensionMemberCache.clear();
        return true;
    }

    /***
     *
     * @Description  适用组织
     * @param data
     * @return java.lang.String
     */
    private String checkApplyEntity(Map<String, Object> data) {
        // Reset for every row so a row without applicable entities never inherits the previous
        // row's list.
        this.applyEntityList = new ArrayList<>(16);
        JSONArray entityJson = (JSONArray) data.get("applyentity");
        // Applicable entities are optional: an absent or empty array passes and leaves the list
        // empty.
        if (entityJson == null || entityJson.isEmpty()) {
            return "";
        }
        // Custom entity properties and their values for this model, each indexed by number.
        // Duplicate numbers keep the first row returned.
        DynamicObjectCollection entityProperty = ApplyEntityHelper.getSysProperty(modelId, "Entity");
        Map<String, DynamicObject> propertyMap =
                entityProperty.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v1));
        DynamicObjectCollection entityPropertyValue = ApplyEntityHelper.getSysPropertyValue(modelId, "Entity");
        Map<String, DynamicObject> propertyValueMap = entityPropertyValue.stream()
                .collect(Collectors.toMap(k -> k.getString("number"), v -> v, (v1, v2) -> v1));

        String modelNumber = MemberReader.findModelNumberById(modelId);
        int seq = 1;
        // Each row needs except flag, entity number and range. Rows get seq 1, 2, 3… in input
        // order.
        for (Object item : entityJson) {
            Object isexcept = ((JSONObject) item).get("entityisexcept");
            Object entitynum = ((JSONObject) item).get("entitynum");
            Object entityrange = ((JSONObject) item).get("entityrange");
            if (ObjectUtils.isEmpty(isexcept) || ObjectUtils.isEmpty(entitynum) || ObjectUtils.isEmpty(entityrange)) {
                return ResManager.loadKDString("适用组织填写不完整。", "LinkageMappingImport_28",FI_BCM_FORMPLUGIN, new Object[0]);
            }
            Map<String, Object> rowObj = new HashMap<>(16);
            rowObj.put("seq", seq++);
            rowObj.put("entityisexcept", isexcept);
            rowObj.put("entityrange", entityrange);
            // 判断是否是 实体成员或者自定义属性的值
            if (entitynum.toString().contains(":")) {
                // 自定义属性编码:自定义属性值编码
                String[] split = entitynum.toString().split(":");
                DynamicObject property = propertyMap.get(split[0]);
                DynamicObject propertyValue = propertyValueMap.get(split[1]);
                if (propertyValue == null || property == null) {
                    return ResManager.loadKDString("适用组织自定义属性编码填写不正确。", "LinkageMappingImport_29",FI_BCM_FORMPLUGIN, new Object[0]);
                }
                // Only the id is set on these new objects, which is enough for the entry's
                // reference fields when buildApply copies them.
                DynamicObject propertyDyn = BusinessDataServiceHelper.newDynamicObject("bcm_definedproperty");
                propertyDyn.set("id", property.getLong("id"));
                rowObj.put("property", propertyDyn);
                DynamicObject propertyValueDyn = BusinessDataServiceHelper.newDynamicObject("bcm_definedpropertyvalue");
                propertyValueDyn.set("id", propertyValue.getLong("id"));
                rowObj.put("propertyvalue", propertyValueDyn);
            } else {
                // Entity members are resolved through the member cache by model number, and the
                // NotFoundTreeNode sentinel marks a miss.
                IDNumberTreeNode entityTreeNode = MemberReader.findEntityMemberByNum(modelNumber, entitynum.toString());
                if (entityTreeNode == IDNumberTreeNode.NotFoundTreeNode) {
                    return ResManager.loadKDString("适用组织编码填写不正确。", "LinkageMappingImport_30",FI_BCM_FORMPLUGIN, new Object[0]);
                }
                DynamicObject entityDyn = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
                entityDyn.set("id", entityTreeNode.getId());
                rowObj.put("entitymeb", entityDyn);
            }
            applyEntityList.add(rowObj);
        }

        return "";
    }


    /***
     *
     * @Description  场景
     * @param data
     * @return java.lang.String
     */
    private String checkScenarios(Map<String, Object> data) {
        // Reset per row like applyEntityList. Unlike applicable entities, at least one scenario
        // row is required.
        this.scenarioList = new ArrayList<>(16);
        JSONArray scenariosJson = (JSONArray) data.get("scenarios");
        if (scenariosJson == null || scenariosJson.isEmpty()) {
            return ResManager.loadKDString("适用情景不能为空。", "CheckTmplBatchImportPlugin_61", FI_BCM_FORMPLUGIN, new Object[0]);
        }
        int seq = 1;
        for (Object entryJson : scenariosJson) {
            Object isexcept = ((JSONObject) entryJson).get("isexcept");
            Object scenariomeb = ((JSONObject) entryJson).get("scenariomeb");
            Object scope = ((JSONObject) entryJson).get("scenarioscope");
            // Each row needs the except flag, a scenario member object with a non-empty number,
            // and a scope.
            if (ObjectUtils.isEmpty(isexcept) || ObjectUtils.isEmpty(scenariomeb) || ObjectUtils.isEmpty(scope)) {
                return ResManager.loadKDString("适用情景填写不完整。", "CheckTmplBatchImportPlugin_62",FI_BCM_FORMPLUGIN, new Object[0]);
            }
            String sceneNum = ((JSONObject) scenariomeb).getString("number");
            if (StringUtils.isEmpty(sceneNum)) {
                return ResManager.loadKDString("适用情景填写不完整。", "CheckTmplBatchImportPlugin_62",FI_BCM_FORMPLUGIN, new Object[0]);
            }
            // Resolves the scenario member by number within the model's member tree and stores
            // only its id in a new bcm_scenemembertree object.
            IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelId), sceneNum);
            if (scene == IDNumberTreeNode.NotFoundTreeNode) {
                return ResManager.loadKDString("系统中不存在导入的情景编码。", "CheckTmplBatchImportPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
            }

            Map<String, Object> rowObj = new HashMap<>(16);
            rowObj.put("seq", seq);
            rowObj.put("isexcept", isexcept);

            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
            member.set("id", scene.getId());
            rowObj.put("scenariomeb", member);
            rowObj.put("scenarioscope", scope);
            seq++;
            scenarioList.add(rowObj);
        }
        // After every row is individually valid, the combined include/exclude settings must still
        // resolve to at least one scenario.
        return checkEffectiveScenario(scenarioList);
    }


    /**
     * Expands each scenario setting into the member set its scope covers. It unions the applicable
     * sets, removes the union of the excluded sets, and fails when nothing is left. For example,
     * including S1 and S2 and excluding S2 leaves {S1} and passes, while excluding both fails. An
     * empty settings list returns "" without expanding.
     */
    private String checkEffectiveScenario(List<Map<String, Object>> settings) {
        if (!settings.isEmpty()) {
            Map<String, Set<Pair<Long, String>>> membRangeItemCache = new HashMap<>(16);
            Set<Pair<Long, String>> applyScenarios = new HashSet<>(16);
            Set<Pair<Long, String>> noScenarios = new HashSet<>(16);
            settings.forEach(map -> {
                IDNumberTreeNode sceneTreeNode = MemberReader.findScenaMemberById(modelId, ((DynamicObject) map.get("scenariomeb")).getLong("id"));
                // A non-leaf member combined with scope RangeEnum.VALUE_10 is skipped and adds to
                // neither set.
                if (!sceneTreeNode.isLeaf() && Integer.parseInt(map.get("scenarioscope").toString()) == RangeEnum.VALUE_10.getValue()) {
                    return;
                }
                MembRangeItem item =
                        new MembRangeItem("bcm_scenemembertree", ((DynamicObject) map.get("scenariomeb")).getLong("id"),
                                ((DynamicObject) map.get("scenariomeb")).getString("number"), Integer.parseInt(map.get("scenarioscope").toString()), false, modelId);
                // Expansion results are cached by the range item's key, so repeated
                // member-and-scope pairs are matched only once.
                String key = item.genKey("");
                Set<Pair<Long, String>> nums = membRangeItemCache.computeIfAbsent(key, v -> {
                    Set<Pair<Long, String>> numberSet = new HashSet<>(16);
                    item.matchItems(c -> numberSet.add(Pair.onePair(c.getId(), c.getNumber())));
                    return numberSet;
                });
                // Rows whose except flag equals the APPLICABLE code go to the include set; any
                // other flag value counts as exclusion.
                if (PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(map.get("isexcept").toString())) {
                    applyScenarios.addAll(nums);
                } else {
                    noScenarios.addAll(nums);
                }
            });
            applyScenarios.removeAll(noScenarios);
            if (applyScenarios.isEmpty()) {
                return ResManager.loadKDString("情景解析后为空，请检查配置。", "TemplateMutiScenceSetPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
            }
        }
        return "";
    }

    /**
     * Parses an integer from the value's string form and returns null on null or unparsable input.
     * For example, 7 or "7" give 7, while "7.0" gives null.
     */
    private Integer getNumber(Object obj) {
        Integer res = null;
        try {
            if (obj != null) {
                res = Integer.parseInt(obj.toString());
            }
        } catch (Exception e) {
            // 非数字时返回null
        }
        return res;
    }

    /**
     * 校验适用日期
     *
     * @param data
     * @return
     */
    private String checkeffectivedate(Map<String, Object> data) {
        // Reset per row. An absent or empty "effective" array passes with no effective-date rows.
        this.effectivedate = new ArrayList<>();
        JSONArray effectiveJson = (JSONArray) data.get("effective");
        if (effectiveJson == null || effectiveJson.size() <= 0) {
            return "";
        }
        // Year and period members for all effective rows are loaded up front, one query per member
        // type, keyed by number.
        Map<String, DynamicObject> effectiveyearCache = getCache("bcm_fymembertree", effectiveJson, "effectiveyear", modelId);
        Map<String, DynamicObject> effectiveperiodCache = getCache("bcm_periodmembertree", effectiveJson, "effectiveperiod", modelId);

        for (Object entryJson : effectiveJson) {
            Map<String, Object> effectivedatemap = new HashMap<>();
            Object applytype = ((JSONObject) entryJson).get("applytype");
            Object yearscope = ((JSONObject) entryJson).get("yearscope");
            // A row with neither applytype nor yearscope is treated as blank and skipped; a row
            // with exactly one of them is rejected.
            if (ObjectUtils.isEmpty(applytype) && ObjectUtils.isEmpty(yearscope)) {
                continue;
            }
            if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {
                return ResManager.loadKDString("分组名称，财年范围不能为空", "LinkageMappingImport_15",FI_BCM_FORMPLUGIN, new Object[0]);
            }
            effectivedatemap.put("applytype", applytype);
            effectivedatemap.put("yearscope", yearscope);

            JSONObject yearJson = (JSONObject) ((JSONObject) entryJson).get("effectiveyear");
            JSONObject periodJson = (JSONObject) ((JSONObject) entryJson).get("effectiveperiod");

            // 根据编码获取
            DynamicObject year = null;
            DynamicObject period = null;
            // Year and period are each optional, but a number that is given must exist in this
            // model. The check after them then requires at least one of the two.
            if (yearJson != null) {
                year = effectiveyearCache.get(yearJson.getString("number"));
                if (year == null) {
                    return ResManager.loadResFormat(
                            ResManager.loadKDString("财年编码不存在", "LinkageMappingImport_16", FI_BCM_FORMPLUGIN, new Object[0]),
                            "LinkageMappingImport_4",FI_BCM_FORMPLUGIN, new Object[0]);
                }
                effectivedatemap.put("effectiveyear", year);
            }
            if (periodJson != null) {
               period = effectiveperiodCache.get(periodJson.getString("number"));
                if (period == null) {
                    return ResManager.loadResFormat(
                            ResManager.loadKDString("期间编码不存在", "LinkageMappingImport_17", FI_BCM_FORMPLUGIN, new Object[0]),
                            "LinkageMappingImport_5",FI_BCM_FORMPLUGIN, new Object[0]);
                }
                effectivedatemap.put("effectiveperiod", period);
            }
            if (ObjectUtils.isEmpty(year) && ObjectUtils.isEmpty(period)) {
                return ResManager.loadKDString("财年期间不能都为空", "LinkageMappingImport_18",FI_BCM_FORMPLUGIN, new Object[0]);
            }
            effectivedate.add(effectivedatemap);
        }
        return "";
    }


    /**
     * Single-member lookup by the row's number for one dimension, with the same key renaming as
     * the cached variant below. Returns null when the row has no object for that dimension.
     */
    @Deprecated
    private DynamicObject checkDimensionMember(Map<String, Object> data, String dimensionnumber) {
        JSONObject scenJson = (JSONObject) data.get(dimensionnumber);
        if (scenJson == null || scenJson.isEmpty()) {
            return null;
        }
        switch (dimensionnumber) {
            case "intercompany":
                dimensionnumber = "InternalCompany";
                break;
            case "audittrial":
                dimensionnumber = "audittrail";
            default:
                break;
        }
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimensionnumber);
        String select = "id,isleaf,name,number" + ("bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? ",dimension" : "");
        return BusinessDataServiceHelper.loadSingleFromCache(entity, select,
                new QFilter(MODEL, "=", modelId).and(NUMBER, "=", scenJson.get(NUMBER)).toArray());
    }


    /**
     * Returns the member for this row's number in the given dimension, or null when the row has no
     * value or no matching member exists. On the first call for a dimension it collects that
     * dimension's numbers from every entry row, runs one "in" query, and caches the
     * number-to-member map under the original key.
     */
    private DynamicObject getCheckDimensionMemberCache(Map<String, Map<String, DynamicObject>> checkDimensionMemberCache,
                                                       List<Map<String, Object>> entryentityJson, Map<String, Object> data,
                                                       String dimensionnumber) {
        if (MapUtils.isEmpty(data) || data.get(dimensionnumber) == null) {
            return null;
        }
        JSONObject scenJson = (JSONObject) data.get(dimensionnumber);
        String key = scenJson.getString(NUMBER);
        // A cached dimension answers from the map even for numbers that were not found, which then
        // yield null.
        if (checkDimensionMemberCache.containsKey(dimensionnumber)) {
            Map<String, DynamicObject> dyMap = checkDimensionMemberCache.get(dimensionnumber);
            return dyMap.get(key);
        }
        // 缓存
        Set numberSet = new HashSet<>();
        // Without the list of all rows, only this row's number is queried.
        if (entryentityJson == null) {
            numberSet.add(key);
        } else {
            String finalDimensionnumber = dimensionnumber;
            // Rows lacking this dimension contribute the number of an empty JSON object to the
            // set.
            numberSet = entryentityJson.stream()
                    .map(r -> ((JSONObject) r.getOrDefault(finalDimensionnumber, new JSONObject())).get(NUMBER))
                    .collect(Collectors.toSet());
        }
        // The cache key keeps the import key such as "intercompany", while the dimension lookup
        // below uses the renamed dimension number.
        String dimenNumberKey = dimensionnumber;
        switch (dimensionnumber) {
            case "intercompany":
                dimensionnumber = "InternalCompany";
                break;
            case "audittrial":
                dimensionnumber = "audittrail";
            default:
                break;
        }
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimensionnumber);
        // Storage type is always selected. User-defined members also need "dimension", which
        // buildEntryentityData reads as dimension.name, and audit trail members need "datasource"
        // for the source check.
        String select = "id,isleaf,name,number,storagetype" + ("bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? ",dimension" : "");
        if ("bcm_audittrialmembertree".equalsIgnoreCase(entity)) {
            select += ",datasource";
        }
        QFBuilder qb = new QFBuilder(MODEL, "=", modelId).and(NUMBER, "in", numberSet);
        // For every dimension except entity, members stored as shares are excluded from the query.
        if (!"bcm_entitymembertree".equalsIgnoreCase(entity)) {
            qb.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()); // 共享成员不导入
        }
        DynamicObject[] dyArray = BusinessDataServiceHelper.load(entity, select, qb.toArray());
        Map<String, DynamicObject> collect = new HashMap<>(dyArray.length);
        // If several members share a number, the first one returned is kept.
        for (DynamicObject dy : dyArray) {
            collect.computeIfAbsent(dy.getString(NUMBER), a -> dy);
        }
        checkDimensionMemberCache.put(dimenNumberKey, collect);
        return collect.get(key);
    }

    /**
     * Returns true when the value fails the length rule: null, or more characters than the given
     * limit.
     */
    private boolean checkStrLenth(String name, int length) {
        if (name == null) {
            return true;
        }
        return name.length() > length;
    }


    /**
     * Dispatches on the importtype option. "new" only adds, "override" only replaces an existing
     * record, and "overridenew" replaces or adds. Any other value imports nothing and returns an
     * empty list.
     */
    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        String action = (String) option.get("importtype");
        switch (action) {
            case "overridenew":
                return overridenew(data, option, importlogs);
            case "override":
                return override(data, option, importlogs);
            case "new":
                return addNew(data, option, importlogs);
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Looks for a record with the same model and number before the transaction. If one exists it
     * only logs and saves nothing; otherwise it builds and saves a new one and returns its id.
     */
    private List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        DynamicObjectCollection temp = QueryServiceHelper.query(entityName, "id", getUniqueFilters(data));
        try (TXHandle tx = TX.required()) {
            try {
                if (temp != null && !temp.isEmpty()) {
                    String msg = ResManager.loadKDString("本条数据已存在，无法新增", "LinkageMappingImport_19",FI_BCM_FORMPLUGIN, new Object[0]);
                    importlogs.add(new ImportLog(msg));
                } else {
                    DynamicObject newDyn = buildDyn(data, option, importlogs, false);
                    if (newDyn != null) {
                        DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                        success.add(sucessIds[0].get("id"));
                    }
                }

            } catch (Exception e) {
                // Marks the transaction for rollback before rethrowing so nothing from this row is
                // committed.
                tx.markRollback();
                throw e;
            }
        }
        return success;
    }

    /**
     * Deletes the record matching model and number, then saves a rebuilt one. If nothing matched,
     * it logs instead of creating. Delete and save share one transaction, so a failed save also
     * undoes the delete.
     */
    private List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                boolean isModify = deleteRepeatData(data);
                if (isModify) {
                    DynamicObject newDyn = buildDyn(data, option, importlogs, true);
                    if (newDyn != null) {
                        DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                        success.add(sucessIds[0].get("id"));
                    }
                } else {
                    String msg = ResManager.loadKDString("本条数据不存在，覆盖失败", "LinkageMappingImport_20",FI_BCM_FORMPLUGIN, new Object[0]);
                    importlogs.add(new ImportLog(msg));
                }

            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return success;
    }

    /**
     * Deletes any record matching model and number and always saves a freshly built one. This acts
     * as a replace when the record exists and as an add when it does not.
     */
    private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        List<Object> success = new ArrayList<>();
        try (TXHandle tx = TX.required()) {
            try {
                boolean isModify = deleteRepeatData(data);
                DynamicObject newDyn = buildDyn(data, option, importlogs, isModify);
                if (newDyn != null) {
                    DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                    success.add(sucessIds[0].get("id"));
                }

            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        return success;
    }


    /**
     * Checks for a record with the current model and number and, if found, deletes every record
     * matching those filters. Returns whether anything existed.
     */
    public boolean deleteRepeatData(Map<String, Object> data) {
        QFilter[] filters = getUniqueFilters(data);
        DynamicObject createData = BusinessDataServiceHelper.loadSingle(entityName, "id,creator,createtime", filters);
        if (createData != null) {
            DeleteServiceHelper.delete(entityName, filters);
            return true;
        }
        return false;
    }

    /**
     * Model id plus number is the key that decides whether an imported row already exists. It
     * depends on modelId having been set during validation.
     */
    private QFilter[] getUniqueFilters(Map<String, Object> data) {
        QFilter modelFilter = new QFilter(MODEL, "=", modelId);
        QFilter nameQf = new QFilter(NUMBER, "=", data.get(NUMBER));
        return new QFilter[]{modelFilter, nameQf};
    }

    /**
     * Builds a new bcm_linkagemapping object from the header values and the prepared instance
     * state, with status defaulting to 0. The name may arrive as a locale map, in which case
     * LocaleString's string form is stored, trimmed. Modifier and modify time are set to the
     * current user and time.
     */
    private DynamicObject buildDyn(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs, boolean isModify) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        Object name = data.get("name");
        if (name instanceof Map) {
            dyn.set("name", LocaleString.fromMap((Map) name).toString().trim());
        } else {
            dyn.set("name", name.toString().trim());
        }
        dyn.set(NUMBER, data.get(NUMBER));
        dyn.set(MODEL, modelId);
        dyn.set("status", data.get("status") == null ? 0 : data.get("status"));
        dyn.set("description", data.get("description"));
        // Entry rows must be built first; the effective-date and scenario/entity entries come from
        // the lists filled during validation.
        dyn = buildEntryentityData(data, dyn, importlogs);
        if (dyn == null) {
            return dyn;
        }

        buildEffectiveData(data, dyn, importlogs);
        buildApply(data, dyn, importlogs);
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());
        return dyn;
    }

    /**
     * Collects the number of each row's nested object under entryKey and loads matching id and
     * number from the cache-backed query, limited to the given model. Rows without that object are
     * skipped, and no query runs when no numbers were found.
     */
    private Map<String, DynamicObject> getCache(String entityName, JSONArray entryentityJson, String entryKey, Long modelId) {
        Map<String, DynamicObject> resultMap = new HashMap<>();
        Set queryParam = new HashSet<>();
        for (Object entryJson : entryentityJson) {
            JSONObject dataJson = (JSONObject) entryJson;
            JSONObject jsonObject = (JSONObject) dataJson.get(entryKey);
            if (jsonObject != null) {
                queryParam.add(jsonObject.getString(NUMBER));
            }
        }
        if (CollectionUtils.isNotEmpty(queryParam)) {
            QFilter q = new QFilter(NUMBER, "in", queryParam);
            QFilter f = new QFilter(MODEL, "=", modelId);
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entityName, "id," + NUMBER, new QFilter[]{q, f});
            if (map != null) {
                map.values().forEach(r -> {
                    // Keeps the first object for each number when duplicates are returned.
                    DynamicObject object = resultMap.computeIfAbsent(r.getString(NUMBER), a -> r);
                });
            }
        }

        return resultMap;
    }

    /**
     * The permission class set is fetched once per thread per model via ThreadCache. A template
     * counts as blocked when its id is among the classes with read-only or no permission.
     */
    private boolean isNoPermTemplate(long modelId, long templateId) {
        Set<Long> permClassIds = (Set) ThreadCache.get("templatePerm" + modelId, () ->
                PermClassCache.getPermClassIds(modelId, "bcm_templateentity", new DataTypeEnum[]{DataTypeEnum.READ, DataTypeEnum.NO}));
        return permClassIds.contains(templateId);
    }

    /**
     * Creates one entry row per imported entry and copies the validated values into it. It depends
     * on invalidate having replaced the member references with DynamicObjects. It also builds the
     * dimshow display text from one "【label！member】 " piece per dimension present.
     */
    private DynamicObject buildEntryentityData(Map<String, Object> data, DynamicObject dyn, List<ImportLog> importlogs) {
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("entryentity");
        JSONArray entryentityJson = (JSONArray) data.get("entryentity");
        if (entryentityJson == null) {
            return dyn;
        }

        for (Object entryJson : entryentityJson) {
            DynamicObject newEntryObj = entry.addNew();
            JSONObject dataJson = (JSONObject) entryJson;
            List<String> dimShows = new ArrayList<>(10);

            newEntryObj.set("template", dataJson.get("template"));
            newEntryObj.set("groupnum", dataJson.get("groupnum"));
            newEntryObj.set("groupname", dataJson.get("groupname"));
            newEntryObj.set("linkagetype", dataJson.get("linkagetype"));
            // Weight is read as an Integer, so linkage type "3" rows, whose weight was cleared
            // during validation, store null.
            newEntryObj.set("weight", dataJson.getInteger("weight"));
            newEntryObj.set("operator", dataJson.get("operator"));
            newEntryObj.set("accountrange", Integer.valueOf(10));
            DynamicObject account = (DynamicObject) dataJson.get(ACCOUNT);
            // A leaf account gets range 10 and a non-leaf account gets 90; my-company,
            // intercompany and user-defined members use the same leaf rule.
            newEntryObj.set("accountrange", account.getBoolean("isleaf") ? 10 : 90);
            newEntryObj.set(ACCOUNT, account);
            String rangeText = getRangeText(account);
            // For a non-leaf member the name is put into the range format text, so the piece
            // describes all leaf members under it. A leaf member shows just its name.
            String dimShow = "【"
                    + ResManager.loadResFormat(
                    ResManager.loadKDString("科目", "LinkageMappingImport_22", FI_BCM_FORMPLUGIN, new Object[0]),
                    "LinkageMappingImport_9",FI_BCM_FORMPLUGIN, new Object[0])
                    + "！"
                    + (rangeText.isEmpty() ? account.get("name") : String.format(rangeText, account.get("name")))
                    + "】 ";

            dimShows.add(dimShow);
            // Change type is written only when the model has that dimension and validation stored
            // a member object, and its range is always 10, matching the leaf-only rule.
            if (MemberReader.isExistChangeTypeDimension(modelId) && dataJson.get("changetype") instanceof DynamicObject) {
                newEntryObj.set("changetyperange", Integer.valueOf(10));
                DynamicObject changetype = (DynamicObject) dataJson.get("changetype");
                newEntryObj.set("changetype", changetype);
                rangeText = getRangeText(changetype);
                dimShow = "【"
                        + ResManager.loadResFormat(
                        ResManager.loadKDString("变动类型", "LinkageMappingImport_23", FI_BCM_FORMPLUGIN, new Object[0]),
                        "LinkageMappingImport_10",FI_BCM_FORMPLUGIN, new Object[0])
                        + "！" + (rangeText.isEmpty() ? changetype.get("name") : String.format(rangeText, changetype.get("name")))
                        + "】 ";
                dimShows.add(dimShow);
            }
            if (!ObjectUtils.isEmpty(dataJson.get(MY_COMPANY)) && dataJson.get(MY_COMPANY) instanceof DynamicObject) {
                DynamicObject mycompany = (DynamicObject) dataJson.get(MY_COMPANY);
                newEntryObj.set(MY_COMPANY, mycompany);
                rangeText = getRangeText(mycompany);
                dimShow = "【"
                        + ResManager.loadResFormat(
                        ResManager.loadKDString("我方组织", "LinkageMappingImport_24", FI_BCM_FORMPLUGIN, new Object[0]),
                        "LinkageMappingImport_11",FI_BCM_FORMPLUGIN, new Object[0])
                        + "！" + (rangeText.isEmpty() ? mycompany.get("name") : String.format(rangeText, mycompany.get("name")))
                        + "】 ";
                dimShows.add(dimShow);

                newEntryObj.set("mycompanyrange", Integer.valueOf(mycompany.getBoolean("isleaf") ? 10 : 90));
            }
            if (dataJson.get("intercompany") instanceof DynamicObject) {
                DynamicObject intercompany = (DynamicObject) dataJson.get("intercompany");
                newEntryObj.set("intercompany", intercompany);
                rangeText = getRangeText(intercompany);
                dimShow = "【"
                        + ResManager.loadResFormat(
                        ResManager.loadKDString("往来组织", "LinkageMappingImport_25", FI_BCM_FORMPLUGIN, new Object[0]),
                        "LinkageMappingImport_12",FI_BCM_FORMPLUGIN, new Object[0])
                        + "！" + (rangeText.isEmpty() ? intercompany.get("name") : String.format(rangeText, intercompany.get("name")))
                        + "】 ";
                dimShows.add(dimShow);

                newEntryObj.set("intercompanyrange", Integer.valueOf(intercompany.getBoolean("isleaf") ? 10 : 90));
            }
            if (dataJson.get("audittrial") instanceof DynamicObject) {
                DynamicObject att = (DynamicObject) dataJson.get("audittrial");
                if (att != null) {
                    newEntryObj.set("audittrial", att);
                    rangeText = getRangeText(att);
                    dimShow = "【"
                            + ResManager.loadResFormat(
                            ResManager.loadKDString("审计线索", "LinkageMappingImport_26", FI_BCM_FORMPLUGIN, new Object[0]),
                            "LinkageMappingImport_12",FI_BCM_FORMPLUGIN, new Object[0])
                            + "！" + (rangeText.isEmpty() ? att.get("name") : String.format(rangeText, att.get("name")))
                            + "】 ";
                    dimShows.add(dimShow);
                }

            }

            // Scans userdefined1 through userdefined6 and writes only the slots that validation
            // filled with member objects. The label comes from the member's dimension name.
            for (int i = 1; i <= 6; i++) {
                if (dataJson.get("userdefined" + i) instanceof DynamicObject) {
                    DynamicObject userdfine = (DynamicObject) dataJson.get("userdefined" + i);
                    if (userdfine != null) {
                        rangeText = getRangeText(userdfine);
                        newEntryObj.set("userdefined" + i, userdfine);
                        newEntryObj.set("userdefinedrange" + i, Integer.valueOf(userdfine.getBoolean("isleaf") ? 10 : 90));
                        dimShows.add("【" + userdfine.getString("dimension.name") + "！"
                                + (rangeText.isEmpty() ? userdfine.get("name") : String.format(rangeText, userdfine.get("name")))
                                + "】 ");
                    }
                }
            }
            // Concatenates the non-blank display pieces in dimension order: account, change type,
            // my company, intercompany, audit trail, then user-defined.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < dimShows.size(); i++) {
                if (StringUtils.isBlank(dimShows.get(i))) {
                    continue;
                }
                sb.append(dimShows.get(i));
            }

            newEntryObj.set("dimshow", sb.toString());
            newEntryObj.set("seq", Integer.valueOf(1));
        }
        return dyn;
    }

    /***
     *
     * @Description  非明细成员返回范围描述格式串，明细成员返回空串
     * @param member
     * @return java.lang.String
     */
    private String getRangeText(DynamicObject member) {
        // Parses isleaf from its string form. Leaf members give "", and other members give a
        // format string with one %s for the member name.
        boolean isleaf = Boolean.parseBoolean(member.get("isleaf").toString());
        return isleaf ? ""
                : ResManager.loadKDString("%s的所有下级明细成员", "LinkageMappingImport_27",FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * Copies each prepared effective-date row into the "effective" entry, substituting 2 for an
     * empty yearscope. Year and period may each be null.
     */
    private void buildEffectiveData(Map<String, Object> data, DynamicObject dyn, List<ImportLog> importlogs) {
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("effective");
        effectivedate.stream().forEach(p -> {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("applytype", p.get("applytype"));
            DynamicObject year = (DynamicObject) p.get("effectiveyear");
            newEntryObj.set("effectiveyear", year);
            newEntryObj.set("yearscope", ObjectUtils.isEmpty(p.get("yearscope")) ? 2 : (p.get("yearscope")));
            DynamicObject period = (DynamicObject) p.get("effectiveperiod");
            newEntryObj.set("effectiveperiod", period);
        });
    }

    /***
     *
     * 写入适用情景和适用组织分录
     * @param data
     * @param dyn
     * @param importlogs
     * @return void
     */
    private void buildApply(Map<String, Object> data, DynamicObject dyn, List<ImportLog> importlogs) {
        // Each prepared map key, such as seq, isexcept, scenariomeb or scenarioscope, must match a
        // field name on the entry because values are set by key.
        DynamicObjectCollection scenarios = dyn.getDynamicObjectCollection("scenarios");
        scenarioList.forEach(map -> {
            DynamicObject rowObj = scenarios.addNew();
            map.entrySet().forEach(entry ->
                    rowObj.set(entry.getKey(), entry.getValue()));
        });

        // Scenario rows are always written; the applicable-entity entry is written only when
        // validation prepared rows for it.
        if (applyEntityList == null || applyEntityList.isEmpty()) {
            return;
        }
        DynamicObjectCollection applyEntity = dyn.getDynamicObjectCollection("applyentity");
        applyEntityList.forEach(map -> {
            DynamicObject rowObj = applyEntity.addNew();
            map.entrySet().forEach(entry ->
                    rowObj.set(entry.getKey(), entry.getValue()));
        });
    }


    /**
     * Resolves the model by the shownumber inside the imported model object and loads only its id.
     * Returns null when no model has that shownumber.
     */
    private DynamicObject getModelData(Map<String, Object> data) {
        JSONObject modelJson = (JSONObject) data.get(MODEL);
        String number = (String) modelJson.get("shownumber");
        QFilter numberFilter = new QFilter("shownumber", "=", number);
        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id", new QFilter[]{numberFilter});
        if (model != null) {
            return model;
        }
        return null;
    }


}
