/*
 * Checks and records which extend data models, looked up by number in bcm_extendsmodel, the extend
 * areas of a report template refer to, and keeps the bcm_extmodelref link rows in step with them.
 * Save and enable both run through singleCheckBeforeSave. It parses the template's spread data
 * into a SpreadManager, walks the ExtendInfo of each PositionInfo, and throws KDBizException on
 * the first model that is unknown, already used by another template or by a transaction
 * working-paper template, or whose columns don't match the model's fields. saveExtModelRefTemplate
 * then deletes and re-inserts the template's link rows. Several lookups are memoized in
 * ThreadCache under keys built from a model id or an id set. Other helpers build messages instead
 * of throwing, or trim calculation, top, custom-name and enum-range settings to what an
 * ExtendsModel defines.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Only static helpers. The one piece of shared state is the ThreadCache entries whose keys are
 * built from the prefixes used below, plus the allExtModelRef map that callers pass in and
 * singleCheckBeforeSave updates.
 */
public class TemplateExtendModelRefUtil {

    /**
     * Property names of the bcm_extmodelref link rows written by the save methods. KEY_MODEL is
     * also the model filter on bcm_extendsmodel and bcm_templateentity queries.
     */
    private static final String KEY_MODEL = "model";
    private static final String KEY_EXTMODEL = "extmodel";
    private static final String KEY_TEMPLATE = "template";

    /**
     * Template properties compared with string literals in getExtModelRef, and through the
     * "template." prefix in getALLExtModelRef, to narrow the templates whose links count as other
     * references.
     */
    private static final String KEY_USAGE = "usage";
    private static final String KEY_ISONLYREAD = "isonlyread";
    private static final String KEY_STATUS = "status";

    /**
     * isExtTemplateCheckDimension compares how many page dimensions match this list with its size
     * of seven. The order of the entries doesn't matter.
     */
    private static final List<String> extTemplateNeedDim = Arrays.asList("Scenario", "Year", "Period", "Entity", "Currency", "Process", "AuditTrail");

    /**
     * Loads the valid-template reference map once and runs the enable-path check for each
     * template, passing a null SpreadManager and a non-null result. Each KDBizException becomes an
     * error entry, and the template's id is added to the returned list; any other exception
     * propagates. The map is updated after each template that passes, so order matters. Example: A
     * and B both use model X; A passes and records A→{X}; B then finds X in its exclusion set and
     * fails.
     */
    public static List<Long> batchCheckBeforeSave(List<TemplateModel> templateModelList, OperationResult operationResult, Long modelId) { // 批量启用和保存的检验
        Map<String, Set<String>> allExtModelRef = getALLExtModelRef(modelId, true);
        List<Long> failList = new ArrayList<>(16);
        for (TemplateModel template : templateModelList) {
            // This per-template text is passed down and appended to every message
            // singleCheckBeforeSave throws, so each error names the template's number.
            String errorMessage = String.format(ResManager.loadKDString("\u7f16\u7801%s\u7684\u62a5\u8868\u6a21\u677f\u65e0\u6cd5\u542f\u7528", "TemplateListPlugin_65", "fi-bcm-formplugin", new Object[0]),
                    template.getNumber());
            try {
                // A null SpreadManager makes isFromSave false, and a non-null operationResult
                // makes isFromEnable true. This call always takes the enable branch.
                singleCheckBeforeSave(template, null, errorMessage, allExtModelRef, operationResult);
            } catch (KDBizException e) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(e.getMessage());
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                failList.add(template.getId());
            }

        }
        return failList;
    }

    /**
     * The mode comes from which arguments are null: a SpreadManager means save, an OperationResult
     * means enable. If both are null, the exclusion set stays empty and the reuse checks are off.
     * The cheap returns come before any query. Missing-model, dimension and column checks apply in
     * every mode. The first violation throws KDBizException.
     */
    public static void singleCheckBeforeSave(TemplateModel template, SpreadManager sm, String errorMessage, Map<String, Set<String>> allExtModelRef,
                                             OperationResult operationResult) {
        // Templates not saved by dimension have no extend areas to check, so nothing is validated
        // for them.
        if (!template.isSaveByDim()) {
            return;
        }
        Long modelId = template.getModelId();
        boolean isFromSave = sm != null;
        boolean isFromEnable = operationResult != null;

        // On the enable path the spread comes from getRptData. The save path uses the
        // SpreadManager the caller is editing.
        if (sm == null) {
            sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
        }
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        if (postionInfoSet.isEmpty()) {
            return;
        }
        Map<String, List<ExtendInfo>> extendInfoMap = new HashMap<>(16); // 同一个模型在模板中设置了多个不同拓展区域，需要判断字段是否相同
        Set<String> exceptSet = new HashSet<>(16);
        // Returns before any database query or dimension check when no area carries an ExtendInfo.
        if (!(postionInfoSet.stream().anyMatch(ps1 -> ps1.getExtendInfo() != null))) { // 没有支持拓展区域的返回
            return;
        }
        // Both maps are memoized per model id in ThreadCache. The number→id map decides whether a
        // referenced model exists in this model.
        Map<String, Long> allExtendDataModel = getAllExtendDataModel(modelId);
        Map<String, Long> intrExtDataModelRef = getIntrExtDataModelRef(modelId);
        // Runs for every template that has an extend area, read-only or query ones included. A
        // missing required page dimension stops the check here, before any per-area work.
        isExtTemplateCheckDimension(template, errorMessage);

        // Builds ExtendsModel objects for every extend model of the model, not only the referenced
        // ones, so checkColField can look up any area's model by id.
        Map<Long, ExtendsModel> extendsModelMap = batchGetExtendsModels(allExtendDataModel.values()
                .stream().collect(Collectors.toSet()));
        // Save path. The template's new number and the number stored under its id are both
        // excluded from other templates, so a renamed template doesn't clash with its own old link
        // rows. Example: stored as T1, now saved as T2, numberList {T2, T1}, so links held by T1
        // are ignored.
        if (isFromSave) {
            Set<String> numberList = new HashSet<>(16);
            numberList.add(template.getNumber());
            // Queries by id. For a template not yet stored this returns null, and only the current
            // number is excluded.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templateentity", "id,number",
                    new QFilter[]{new QFilter("id", "=", template.getId())});
            if (dynamicObject != null) {
                numberList.add(dynamicObject.getString("number"));
            }
            Map<String, Long> extModelRef = getExtModelRef(modelId, numberList); //获取所有相关的拓展数据模型-引用模板的数据模型
            // The exclusion set becomes the numbers of extend models linked to other valid
            // templates. It is only read afterwards.
            if (!extModelRef.isEmpty()) {
                exceptSet = extModelRef.keySet();
            }

        } else if (isFromEnable) {
            // Enable path. The exclusion set comes from the in-memory reference map, minus the
            // models this template itself is listed with.
            exceptSet = getExceptExtendDataModel(allExtModelRef, template.getNumber()); //获取所有被其他模板引用拓展数据模型，由于可能引用反复计算，借用缓存
        }

        boolean isOnlyReadOrQueryTm = isOnlyReadOrQueryTm(template);
        // Reuse checks never apply to read-only or query templates. On save they apply only when
        // the template's status is ENABLE. Example: saving a disabled template that uses a model
        // another template uses passes; enabling it later fails.
        boolean isCheckExt = !isOnlyReadOrQueryTm && (isFromEnable || (isFromSave && TemplateModel.TplStatus.ENABLE == template.getStatus()));
        Set<String> extModelNumbers = new HashSet<>(16);
        for (PositionInfo ps : postionInfoSet) {
            ExtendInfo extendInfo = ps.getExtendInfo();
            if (extendInfo == null) {
                continue;
            }
            String number = extendInfo.getExtModelNumber();
            // A number unknown to this model is rejected whether or not reuse checks are on.
            if (!allExtendDataModel.containsKey(number)) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u6570\u636e\u6a21\u578b%1$s\u5728\u5f53\u524d\u4f53\u7cfb\u4e0d\u5b58\u5728\uff0c%2$s\u3002", "TemplateExtendModelRefUtil_3",
                        "fi-bcm-formplugin", new Object[0]), number, errorMessage));
            }
            if (isCheckExt) {
                // Another valid template already links this model, and one extend model may serve
                // only one such template.
                if (exceptSet.contains(number)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524d\u6a21\u677f\u4e2d\u62d3\u5c55\u6570\u636e\u6a21\u578b%1$s\u5df2\u7ecf\u88ab\u5176\u4ed6\u6a21\u677f\u5f15\u7528\u4e86\uff0c%2$s",
                            "TemplateExtendModelRefUtil_1", "fi-bcm-formplugin", new Object[0]), number, errorMessage));
                }

                //判断是否引用了交易底稿拓展数据模型，如果引用了，则不支持更新模板
                if (intrExtDataModelRef.containsKey(number)) {
                    // Models reached through a transaction working-paper template's merge node are
                    // also off limits when reuse checks are on.
                    throw new KDBizException(String.format(ResManager
                                    .loadKDString("\u5f53\u524d\u6a21\u677f\u4e2d\u62d3\u5c55\u6570\u636e\u6a21\u578b%1$s\u5df2\u7ecf\u88ab\u5176\u4ed6\u4ea4\u6613\u5e95\u7a3f\u6a21\u677f\u5f15\u7528\u4e86\uff0c%2$s",
                                            "TemplateExtendModelRefUtil_11",
                                            "fi-bcm-formplugin", new Object[0]),
                            number, errorMessage));
                }

            }
            // Numbers feed the reference map update below. The grouping by number lets
            // isAllowRepeatExtDataModel compare areas that share a model.
            extModelNumbers.add(number);
            extendInfoMap.computeIfAbsent(number, k -> new ArrayList<>()).add(extendInfo);
            // The ExtendsModel is found by mapping number→id→model. Passing !isOnlyReadOrQueryTm
            // skips the must-input field check for read-only and query templates.
            checkColField(extendInfo, errorMessage, !isOnlyReadOrQueryTm, extendsModelMap.get(allExtendDataModel.get(number)));
        }
        // Overwrites this template's entry with the models it uses now, so templates checked later
        // in the same batch exclude them. Only the enable path updates the map.
        if (isFromEnable && !extModelNumbers.isEmpty()) {
            allExtModelRef.put(template.getNumber(), extModelNumbers); //按最新的设置
        }
        //只读或查询类模板不做限制
        if (isOnlyReadOrQueryTm) {
            // The repeated-area rule below applies only to templates that can be edited.
            return;
        }
        // Areas that share one extend model must select the same column set. A mismatch becomes
        // the thrown message.
        String mesg = isAllowRepeatExtDataModel(extendInfoMap, errorMessage);
        if (StringUtils.isNotEmpty(mesg)) {
            throw new KDBizException(mesg);
        }
    }

    /**
     * Compares the given columns with the first other area bound to extNum and stops there. Areas
     * whose range equals the range of the PositionInfo passed in are skipped; when it is null,
     * none are skipped. Areas for other models are ignored. Returns quietly when no other area
     * uses the model.
     */
    public static void checkRepeatExtDataModel(SpreadManager sm, PositionInfo ps, List<String> cols, String extNum) {
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        if (postionInfoSet.isEmpty()) {
            return;
        }
        for (PositionInfo posInfo : postionInfoSet) {
            ExtendInfo extendInfo = posInfo.getExtendInfo();
            if (extendInfo == null) {
                continue;
            }
            // Without this skip, the area being edited would be compared with its own stored,
            // possibly outdated, column list.
            if (ps != null && ps.getAreaRange().equals(posInfo.getAreaRange())) { //当前拓展区域跳过
                continue;
            }
            if (!extendInfo.getExtModelNumber().equals(extNum)) {
                continue;
            }
            List<String> selCols = extendInfo.getCols(true);
            // The comparison ignores order: [A, B] against [B, A] passes, while [A, B, C] against
            // [A, B] fails on size. It uses size plus containsAll, not set equality.
            if (selCols.size() != cols.size() || !(selCols.containsAll(cols))) {
                throw new KDBizException(ResManager.loadKDString("\u540c\u4e00\u62d3\u5c55\u6570\u636e\u6a21\u578b\u8bbe\u7f6e\u591a\u4e2a\u62d3\u5c55\u6570\u636e\u533a\u57df\u65f6\uff0c\u8981\u6c42\u5fc5\u987b\u5305\u542b\u76f8\u540c\u7684\u5b57\u6bb5\u3002",
                        "TemplateExtendModelRefUtil_13", "fi-bcm-formplugin", new Object[0]));
            }
            // Only the first matching area is compared. Other areas already passed the same rule
            // when they were saved.
            break;
        }
    }

    /**
     * Returns null when every model used by several areas has matching columns. Otherwise it
     * returns a message for the first mismatch found. Each list's later entries are compared with
     * its first entry. Map iteration order decides which model is reported when several mismatch.
     */
    private static String isAllowRepeatExtDataModel(Map<String, List<ExtendInfo>> extendInfoMap, String errorMessage) {
        if (extendInfoMap.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, List<ExtendInfo>> e : extendInfoMap.entrySet()) {
            List<ExtendInfo> extendInfos = e.getValue();
            // A model used by only one area has nothing to compare against.
            if (extendInfos.size() <= 1) { //只有一个的直接跳过
                continue;
            }
            ExtendInfo extendInfo = extendInfos.get(0);
            List<String> cols = extendInfo.getCols(true);
            for (ExtendInfo k : extendInfos) {
                // Skips by identity only, so a different ExtendInfo with equal columns is still
                // compared, and passes.
                if (k == extendInfo) {
                    continue;
                }
                // Same size-plus-containsAll test as checkRepeatExtDataModel, so the order of
                // columns doesn't matter.
                if (k.getCols(true).size() != cols.size() || !(k.getCols(true).containsAll(cols))) {
                    if (StringUtils.isNotEmpty(errorMessage)) {
                        return String.format(ResManager.loadKDString("\u540c\u4e00\u62d3\u5c55\u6570\u636e\u6a21\u578b\u8bbe\u7f6e\u591a\u4e2a\u62d3\u5c55\u6570\u636e\u533a\u57df\u65f6\uff0c\u8981\u6c42\u5fc5\u987b\u5305\u542b\u76f8\u540c\u7684\u5b57\u6bb5\uff0c%s",
                                "TemplateExtendModelRefUtil_12", "fi-bcm-formplugin", new Object[0]), errorMessage);
                    } else {
                        return String.format(ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u6a21\u578b%s\u88ab\u5f53\u524d\u6a21\u677f\u7684\u591a\u4e2a\u533a\u57df\u4f7f\u7528\u65f6\uff0c\u8981\u6c42\u5fc5\u987b\u5305\u542b\u76f8\u540c\u7684\u5b57\u6bb5",
                                        "TemplateExtendModelRefUtil_9", "fi-bcm-formplugin", new Object[0]),
                                extendInfo.getExtModelNumber());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the union of every template's model numbers minus the numbers listed for the given
     * template. Example: {T1:{X,Y}, T2:{Y,Z}} with T1 gives {X,Y,Z} minus {X,Y}, which is {Z}. Y
     * is removed even though T2 also uses it. An empty map or an unknown number gives the full
     * union, or an empty set.
     */
    public static Set<String> getExceptExtendDataModel(Map<String, Set<String>> allExtModelRef, String number) {
        Set<String> exceptSet = new HashSet<>(16);
        if (!allExtModelRef.isEmpty()) {
            allExtModelRef.values().forEach(sets -> exceptSet.addAll(sets));
            // A template absent from the map leaves the union untouched, so every model another
            // template uses is excluded.
            Set<String> set = allExtModelRef.get(number);
            if (set != null) {
                exceptSet.removeAll(set);
            }
        }
        return exceptSet;
    }

    /**
     * Save-path entry point. The empty map and null result keep isFromEnable false, so the
     * in-memory reference map is neither read nor updated.
     */
    public static void checkBeforeSave(SpreadManager sm, TemplateModel template, String errorMessage) {
        singleCheckBeforeSave(template, sm, errorMessage, new HashMap<>(), null);
    }

    /**
     * Indexes the model's dimension and extend fields by number, with names for messages and
     * entries for type checks. It then checks in order: float dimensions must be model dimensions;
     * unique or required fields must appear among the columns, only when isForWeave; the other
     * columns must be extend fields. Each check throws on the first list of failures.
     */
    private static void checkColField(ExtendInfo extendInfo, String errorMessage, boolean isForWeave, ExtendsModel extendsModel) {
        Set<String> dimNumberSet = new HashSet<>(16);
        Set<String> extColFieldNumbers = new HashSet<>(16);
        Map<String, String> map = new HashMap<>(16);
        Map<String, DynaEntityObject> obj = new HashMap<>(16);
        // A null ExtendInfo skips every check. singleCheckBeforeSave never passes one.
        if (extendInfo != null) {
            extendsModel.getExtFieldEntry().forEach(extFieldEntry -> {
                extColFieldNumbers.add(extFieldEntry.getExtField().getNumber());
                map.put(extFieldEntry.getExtField().getNumber(), extFieldEntry.getExtField().getName());
                obj.put(extFieldEntry.getExtField().getNumber(), extFieldEntry);
            });
            extendsModel.getDimFieldEntry().forEach(dimFieldEntry -> {
                dimNumberSet.add(dimFieldEntry.getDimension().getNumber());
                map.put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry.getDimension().getName());
                obj.put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry);
            });
            List<String> mustInputColField = new ArrayList<>(16);
            // Read-only and query templates pass false, so their areas may leave out required and
            // unique fields.
            if (isForWeave) {
                mustInputColField = getMustInputColField(extendsModel);
            }
            List<String> cols = extendInfo.getCols(false);
            //检验拓展数据模型字段是否和当前模板的列字段匹配
            List<String> floatDimNums = extendInfo.getFloatDimNums();
            // Example: float dimensions [Entity, D1] against model dimensions {Entity} report
            // [D1], shown with names where the model has them.
            List<String> notExitDimNumber = floatDimNums.stream().filter(floatNumber -> !dimNumberSet.contains(floatNumber)).collect(Collectors.toList());
            if (!notExitDimNumber.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524d\u6a21\u677f\u4e2d\u62d3\u5c55\u6570\u636e\u533a\u57df\u591a\u7ef4\u5b57\u6bb5 %1$s \u5728\u62d3\u5c55\u6570\u636e\u6a21\u578b %2$s \u4e2d\u4e0d\u5b58\u5728\uff0c%3$s",
                                "TemplateExtendModelRefUtil_5", "fi-bcm-formplugin", new Object[0]), showNumberAndNameFromMap(map, notExitDimNumber),
                        extendInfo.getExtModelNumber(), errorMessage));
            }

            //检验模板中是否设置唯一性校验字段或必录字段
            if (!mustInputColField.isEmpty()) {
                // Example: must-input [D1, F1] against columns [F1, F2] leaves [D1], which is
                // thrown as missing.
                mustInputColField = mustInputColField.stream().filter(col -> !extendInfo.getCols(false).contains(col)).collect(Collectors.toList());
                if (!mustInputColField.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524d\u6a21\u677f\u4e2d\u62d3\u5c55\u6570\u636e\u533a\u57df\u552f\u4e00\u6216\u5fc5\u5f55\u6027\u5b57\u6bb5 %1$s \u7f3a\u5931\uff0c%2$s", "TemplateExtendModelRefUtil_7",
                                    "fi-bcm-formplugin", new Object[0]), showNumberAndNameFromMap(map, mustInputColField),
                            errorMessage));
                }
            }
            // Float dimension columns are dropped first so they aren't reported as missing extend
            // fields. Every column left must be an extend field number of the model.
            cols = cols.stream().filter(colNumber -> !floatDimNums.contains(colNumber))
                    .collect(Collectors.toList());
            if (!cols.isEmpty()) {
                List<String> notExitCol = cols.stream().filter(colNumber -> !extColFieldNumbers.contains(colNumber)).collect(Collectors.toList());
                if (!notExitCol.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("\u5f53\u524d\u6a21\u677f\u4e2d\u62d3\u5c55\u6570\u636e\u533a\u57df\u62d3\u5c55\u5b57\u6bb5 %1$s \u5728\u62d3\u5c55\u6570\u636e\u6a21\u578b %2$s \u4e2d\u4e0d\u5b58\u5728\uff0c%3$s",
                                    "TemplateExtendModelRefUtil_4", "fi-bcm-formplugin", new Object[0]), showNumberAndNameFromMap(map, notExitCol),
                            extendInfo.getExtModelNumber(), errorMessage));

                }
            }
            checkMinCols(obj, extendInfo.getCols(true));
        }
    }


    /**
     * Builds "number|name" items joined by a separator and wrapped in bracket characters. The name
     * part is left out when the map has none. An empty list returns the empty string. Example:
     * cols [F1, D9] with map {F1→Amount} gives F1|Amount, the separator, then D9, all inside the
     * brackets.
     */
    public static String showNumberAndNameFromMap(Map<String, String> map, List<String> cols) {
        StringBuilder sb = new StringBuilder();
        if (!cols.isEmpty()) {
            sb.append("\u3010");
            cols.forEach(e -> {
                sb.append(e);
                // Calls get twice. A key mapped to null gets no name part.
                if (map.get(e) != null) {
                    sb.append('|').append(map.get(e));
                }
                sb.append('\uff0c');

            });
            // Drops the separator after the last item. The non-empty guard ensures one was
            // appended.
            sb.deleteCharAt(sb.length() - 1);
            sb.append("\u3011");
        }
        return sb.toString();
    }

    /**
     * Number→id map of every extend model in the model, memoized in ThreadCache under a key built
     * from the model id. Callers treat a missing number as an unknown model.
     */
    public static Map<String, Long> getAllExtendDataModel(Long modelId) {
        return ThreadCache.get("getAllExtendDataModel" + modelId, () -> {
            QFilter modelQFilter = new QFilter(KEY_MODEL, "=", modelId);
            Map<String, Long> map = new HashMap<>(16);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extendsmodel", "id,number",
                    modelQFilter.toArray());
            if (!dynamicObjects.isEmpty()) {
                dynamicObjects.forEach(dyo -> map.put(dyo.getString("number"), dyo.getLong("id")));
            }
            return map;
        });
    }

    /**
     * Collects the ids of page dimensions whose numbers are in the required list and throws unless
     * seven were found. Example: a template with six of them on the page and Currency on rows gets
     * six ids and fails.
     */
    public static void isExtTemplateCheckDimension(TemplateModel template, String errorMessage) {
        List<Long> dimIds = new ArrayList<>();
        template.getPageDimensionEntries().forEach(p -> {
            if (extTemplateNeedDim.contains(p.getDimension().getNumber())) {
                dimIds.add(p.getDimension().getId());
            }
        });
        // The isEmpty test is covered by the size test. Either way, fewer than seven matches
        // throws.
        if (dimIds.isEmpty() || dimIds.size() != extTemplateNeedDim.size()) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%s\uff0c\u8bbe\u7f6e\u62d3\u5c55\u7ef4\u6570\u636e\u533a\u57df\u65f6\uff0c\u60c5\u666f\u3001\u8d22\u5e74\u3001\u671f\u95f4\u3001\u7ec4\u7ec7\u3001\u5e01\u522b\u3001\u8fc7\u7a0b\u548c\u5ba1\u8ba1\u7ebf\u7d22\u7ef4\u5ea6\u5fc5\u987b\u8981\u5728\u9875\u9762\u7ef4\uff0c\u8bf7\u68c0\u67e5\u9875\u9762\u7ef4\u540e\u91cd\u8bd5\u3002",
                            "TemplateExtendModelRefUtil_6", "fi-bcm-formplugin", new Object[0]), errorMessage));
        }
    }

    /**
     * True only when some area has an ExtendInfo and some area range entry has neither row nor
     * column dimensions.
     */
    public static boolean isSingleExtTemplate(SpreadManager sm, TemplateModel templateModel) {
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        // 没有拓展区域的返回
        return !postionInfoSet.isEmpty() && postionInfoSet.stream().anyMatch(ps -> ps.getExtendInfo() != null) && templateModel.getAreaRangeEntries()
                .stream().anyMatch(areaRangeEntry -> areaRangeEntry.getRowDimEntries().isEmpty() && areaRangeEntry.getColDimEntries().isEmpty());
    }

    /**
     * Inserts one link row per extend area for each template saved by dimension. It expects a
     * non-empty list: the model id comes from the first template and is used for all of them. No
     * existing rows are deleted first. An area bound to the same model twice yields two rows.
     */
    public static void batchSaveExtModelRefTemplate(List<TemplateModel> newtemplateModels) {
        long modelId = newtemplateModels.get(0).getModelId();
        Map<String, Long> allExtendDataModel = getAllExtendDataModel(modelId);
        List<DynamicObject> saveDyoList = new ArrayList<>(16);
        newtemplateModels.forEach(templateModel -> {
            // A return inside forEach skips to the next template.
            if (!templateModel.isSaveByDim()) {
                return;
            }
            // Parses getData, whereas singleCheckBeforeSave parses getRptData when it has no
            // SpreadManager.
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(templateModel.getData());
            Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
            if (postionInfoSet.isEmpty()) {
                return;
            }
            postionInfoSet.forEach(ps -> {
                ExtendInfo extendInfo = ps.getExtendInfo();
                if (extendInfo != null) {
                    DynamicObject dyo = ORM.create().newDynamicObject("bcm_extmodelref");
                    dyo.set(KEY_MODEL, modelId);
                    // A number absent from the model maps to null, and the row is saved with no
                    // extmodel id.
                    dyo.set(KEY_EXTMODEL, allExtendDataModel.get(extendInfo.getExtModelNumber()));
                    dyo.set(KEY_TEMPLATE, templateModel.getId());
                    saveDyoList.add(dyo);
                }
            });

        });
        if (!saveDyoList.isEmpty()) {
            SaveServiceHelper.save(saveDyoList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The check comes before the delete and insert, so a failing check throws with the template's
     * existing link rows still in place.
     */
    public static void saveExtModelRefTemplate(SpreadManager sm, TemplateModel templateModel) {
        long modelId = templateModel.getModelId();
        long templateId = templateModel.getId();
        // The localized text passed here is appended to every failure message thrown by the check.
        checkBeforeSave(sm, templateModel, ResManager.loadKDString("\u4e0d\u80fd\u4fdd\u5b58", "TemplateExtendModelRefUtil_2", "fi-bcm-formplugin", new Object[0]));
        // Clearing first makes the insert below a full replacement. Otherwise removed areas would
        // leave stale links.
        clearExtModelRefTemplate(templateId, modelId);
        saveExtModelRefTemplate(modelId, templateId, sm);
    }

    /**
     * Writes one link row per extend area, with the model id looked up by number. Nothing is
     * written when there are no areas or no ExtendInfo. The first row's data entity type is used
     * for the whole batch.
     */
    public static void saveExtModelRefTemplate(long modelId, long templateId, SpreadManager sm) {
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        if (postionInfoSet.isEmpty()) {
            return;
        }
        List<DynamicObject> dyoList = new ArrayList<>(16);
        Map<String, Long> map = getAllExtendDataModel(modelId);
        postionInfoSet.forEach(ps -> {
            ExtendInfo extendInfo = ps.getExtendInfo();
            if (extendInfo != null) {
                DynamicObject dyo = ORM.create().newDynamicObject("bcm_extmodelref");
                dyo.set(KEY_MODEL, modelId);
                dyo.set(KEY_EXTMODEL, map.get(extendInfo.getExtModelNumber()));
                dyo.set(KEY_TEMPLATE, templateId);
                dyoList.add(dyo);
            }
        });
        if (!dyoList.isEmpty()) {
            SaveServiceHelper.save(dyoList.get(0).getDataEntityType(), dyoList.toArray());
        }
    }

    /**
     * Deletes only rows that match both the template id and the model id.
     */
    public static void clearExtModelRefTemplate(Long templateId, Long modelId) {
        QFilter modelQFilter = new QFilter(KEY_MODEL, "=", modelId);
        DeleteServiceHelper.delete("bcm_extmodelref", new QFilter[]{new QFilter(KEY_TEMPLATE, "=", templateId), modelQFilter});
    }

    /**
     * Returns extmodel number→id for templates other than the given number. A Set is matched with
     * "not in" and any other value with "!=". It first finds the primary keys of qualifying
     * templates, then their link rows. Returns an empty map when no such template exists.
     */
    public static Map<String, Long> getExtModelRef(Long modelId, Object number) {
        QFilter modelQFilter = new QFilter(KEY_MODEL, "=", modelId);
        // 获取所有的编制类的 未被停用的 非只读的
        QFilter qFilter = new QFilter(KEY_USAGE, "=", "1");
        qFilter.and(KEY_STATUS, "=", "1");
        qFilter.and(KEY_ISONLYREAD, "=", "0");
        // The Set form lets the save path exclude both a template's new and stored numbers in one
        // query.
        if (number instanceof Set) {
            qFilter.and("number", "not in", number);
        } else {
            qFilter.and("number", "!=", number);
        }
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("TemplateExtendModelRefUtil",
                "bcm_templateentity", new QFilter[]{modelQFilter, qFilter}, "", -1);
        Map<String, Long> map = new HashMap<>(16);
        // Returning early avoids building an "in" filter from an empty key list.
        if (list.isEmpty()) {
            return map;
        }
        // The model filter is reused below, combined with this template filter, on the link rows.
        QFilter templQFilter = new QFilter(KEY_TEMPLATE, "in", list);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extmodelref",
                "id,extmodel.id,extmodel.number", new QFilter[]{modelQFilter.and(templQFilter)});
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dyo -> map.put(dyo.getString(KEY_EXTMODEL + "." + "number"), dyo.getLong(KEY_EXTMODEL + "." + "id")));
        }
        return map;
    }

    //获取该体系下所有交易底稿模板引用的数据拓展模型
    public static Map<String, Long> getIntrExtDataModelRef(Long modelId) {
        // Finds templates in the model's inner catalogs, takes their non-zero mergenode ids, then
        // keeps the extend models among those ids whose group type is TRANSACTION. The result is a
        // number→id map memoized per model id in ThreadCache. The method returns early when no
        // template or no node is found.
        return ThreadCache.get("getIntrExtDataModelRef_" + modelId, () -> {
            Set<Long> catalogIds = TemplateCatalogEnum.getInnerTemplateCatalogIds(modelId);
            QFilter modelQFilter = new QFilter(KEY_MODEL, "=", modelId);
            QFilter qfBuilder = new QFilter("templatecatalog", "in", catalogIds);
            DynamicObjectCollection templateList = QueryServiceHelper.query("bcm_papertemplate",
                    "id,mergenode", new QFilter[]{modelQFilter, qfBuilder});
            Map<String, Long> map = new HashMap<>(16);
            if (CollectionUtils.isEmpty(templateList)) {
                return map;
            }
            Set<Long> ids = new HashSet<>(16);
            templateList.forEach(t -> {
                // Templates without a merge node store zero, and this filter keeps zero out of the
                // id filter.
                if (t.getLong("mergenode") != 0) {
                    ids.add(t.getLong("mergenode"));
                }
            });
            if (CollectionUtils.isEmpty(ids)) {
                return map;
            }
            QFilter idQfilter = new QFilter("id", "in", ids);
            // Only extend models in a TRANSACTION group count, even when other models are
            // reachable through a merge node.
            idQfilter.and("extendsgroup" + "." + "grouptype", "=", ExtendDimGroupType.TRANSACTION.getIndex());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extendsmodel", "id,number",
                    new QFilter[]{modelQFilter, idQfilter});
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                dynamicObjects.forEach(dyo -> map.put(dyo.getString("number"), dyo.getLong("id")));
            }
            return map;
        });
    }

    /**
     * Maps each template number to the set of extend model numbers its link rows point at. It is
     * not cached, so each call queries; batchCheckBeforeSave calls it once and shares the map
     * among all templates.
     */
    public static Map<String, Set<String>> getALLExtModelRef(Long modelId, boolean isValidTemplate) {
        Map<String, Set<String>> map = new HashMap<>(16);
        QFilter modelQFilter = new QFilter(KEY_MODEL, "=", modelId);
        QFilter qFilter = null;
        // Restricts the links to templates that pass the same usage, status and read-only filters
        // as getExtModelRef.
        if (isValidTemplate) {
            qFilter = new QFilter("template." + KEY_USAGE, "=", "1");
            qFilter.and("template." + KEY_STATUS, "=", "1");
            qFilter.and("template." + KEY_ISONLYREAD, "=", "0");
        } else {
            qFilter = new QFilter("1", "=", 1);
        }

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extmodelref",
                "id,template.number,extmodel.id,extmodel" + "." + "number",
                new QFilter[]{modelQFilter, qFilter});
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dyo -> {
                String templateNumebr = dyo.getString("template." + "number");
                // A template with several areas on the same model still gets one set entry, since
                // a HashSet drops duplicates.
                map.computeIfAbsent(templateNumebr, k -> new HashSet<>(16))
                        .add(dyo.getString(KEY_EXTMODEL + "." + "number"));
            });
        }
        return map;
    }

    /**
     * Lists dimension fields, then extend fields, that are required or checked for uniqueness. A
     * null model gives an empty list. The list is new on every call, so callers may remove from
     * it.
     */
    public static List<String> getMustInputColField(ExtendsModel extendsModel) {
        List<String> mustInputFields = new ArrayList<>(16);
        if (extendsModel != null) {
            extendsModel.getDimFieldEntry().forEach(dimFieldEntry -> {
                if (dimFieldEntry.getIsNecessary() || dimFieldEntry.getUniqueCheck()) {
                    mustInputFields.add(dimFieldEntry.getDimension().getNumber());
                }
            });
            extendsModel.getExtFieldEntry().forEach(extFieldEntry -> {
                if (extFieldEntry.getIsNecessary() || extFieldEntry.getUniqueCheck()) {
                    mustInputFields.add(extFieldEntry.getExtField().getNumber());
                }
            });
        }
        return mustInputFields;
    }

    /**
     * Same walk as getMustInputColField, but keeps only fields with the uniqueness flag set.
     */
    public static List<String> getUniqueField(ExtendsModel extendsModel) {
        List<String> uniqueFields = new ArrayList<>(16);
        if (extendsModel != null) {
            extendsModel.getDimFieldEntry().forEach(dimFieldEntry -> {
                if (dimFieldEntry.getUniqueCheck()) {
                    uniqueFields.add(dimFieldEntry.getDimension().getNumber());
                }
            });
            extendsModel.getExtFieldEntry().forEach(extFieldEntry -> {
                if (extFieldEntry.getUniqueCheck()) {
                    uniqueFields.add(extFieldEntry.getExtField().getNumber());
                }
            });
        }
        return uniqueFields;
    }

    /**
     * Drops calculations whose target column is a non-data field, whose formula refers to a
     * non-data field, or whose target is an enum data field. The kinds come from the model's field
     * entries. Example: D1 is a dimension and F1 a numext field; a calculation on F1 with formula
     * D1+F1 is removed because its formula uses D1.
     */
    public static void checkExtCalSetting(ExtendInfo extendInfo, ExtendsModel extendsModel) {
        List<CalculateInfo> calculateInfos = extendInfo.getCalculateInfos();
        Map<String, DynaEntityObject> map = new HashMap<>(16);
        extendsModel.getExtFieldEntry().forEach(extFieldEntry -> {
            map.put(extFieldEntry.getExtField().getNumber(), extFieldEntry);
        });
        extendsModel.getDimFieldEntry().forEach(dimFieldEntry -> {
            map.put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry);
        });
        // Calculations are matched against the columns from getColsWithoutUnflooatMember, so
        // fields outside that list are never classed as non-data.
        List<String> cols = extendInfo.getColsWithoutUnflooatMember();
        List<String> noDataCols = getCurDataCols(map, cols, false);
        List<String> enumDataCols = getEnumDataCols(map, cols);
        List<CalculateInfo> removeCal = new ArrayList<>(16);
        calculateInfos.forEach(calculateInfo -> {
            // A new FormulaCheckModel is built for each calculation, and only when the target
            // column test has not already decided.
            if (noDataCols.contains(calculateInfo.getCalcol())
                    || new FormulaCheckModel().isHaveColsField(calculateInfo.getFormula(), noDataCols)
                    || enumDataCols.contains(calculateInfo.getCalcol())) {
                removeCal.add(calculateInfo);
            }
        });
        if (!removeCal.isEmpty()) {
            // Removes from the list the ExtendInfo handed out, then sets it back, so the
            // ExtendInfo holds the trimmed list either way.
            calculateInfos.removeAll(removeCal);
            extendInfo.setCalculateInfos(calculateInfos);
        }
    }

    /**
     * Clears the whole top setting when isForWeave is true, or when the top field is an extend
     * field that isn't numext-mapped or is enum typed. Otherwise, when custom column names exist,
     * it clears only those names if a required or unique column lacks one, or if the non-data
     * columns don't cover every named key.
     */
    public static void checkTopSettingBeforeSave(ExtendInfo extendInfo, ExtendsModel extendsModel, boolean isForWeave) {
        // An AtomicBoolean because the flag is set from inside a forEach lambda, where a plain
        // local couldn't be assigned.
        AtomicBoolean isCheckTopField = new AtomicBoolean(false);
        if (isForWeave) {
            isCheckTopField.set(true);
        } else {
            Map<String, DynaEntityObject> map = new HashMap<>(16);      //存放列字段的子类对象
            extendsModel.getExtFieldEntry().forEach(extFieldEntry -> {
                if (extFieldEntry.getExtField().getNumber().equals(extendInfo.getTopField())
                        && (!extFieldEntry.getExtField().getMapped().contains("numext")
                        || DataTypeEnum.ENUMTP.index.equals(extFieldEntry.getExtField().getDataType()))) {
                    isCheckTopField.set(true);
                }
                map.put(extFieldEntry.getExtField().getNumber(), extFieldEntry);
            });

            // The dimension entries are needed only for the custom-name rules, so they are added
            // only when the top setting survives.
            if (!isCheckTopField.get()) {
                extendsModel.getDimFieldEntry().forEach(dimFieldEntry -> {
                    map.put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry);
                });
                List<String> mustInputColField = getMustInputColField(extendsModel);
                Map<String, String> customColName = extendInfo.getCustomColName();
                if (!customColName.isEmpty()) {
                    List<String> cols = extendInfo.getColsWithoutUnflooatMember();
                    boolean flag = false;
                    if (!mustInputColField.isEmpty()) {
                        // This edits the new list from getMustInputColField, not the model. What
                        // is left are required or unique fields without a custom name.
                        mustInputColField.removeAll(customColName.keySet());      //去掉已设置自定义显示内容的字段
                        if (!mustInputColField.isEmpty()) {                     //剩下的为未设置显示内容的必录或唯一字段
                            // Such a field among the columns forces the custom names to be
                            // cleared.
                            if (cols.stream().anyMatch(col -> mustInputColField.contains(col))) {
                                flag = true;
                            }
                        }
                    }
                    if (!flag) {
                        List<String> noDataCols = getCurDataCols(map, cols, false);         //非数据字段（不含枚举）
                        // Example: non-data columns [D1, F2] and custom keys {D1, F9}. F9 isn't
                        // among them, so the flag becomes true and the names are cleared. With no
                        // non-data columns at all, the names are kept.
                        flag = !noDataCols.isEmpty() && !noDataCols.containsAll(customColName.keySet());
                    }
                    if (flag) {                                                         //清空自定义列显示内容
                        // A new empty map replaces every custom name, not just the stale ones.
                        extendInfo.setCustomColName(new HashMap<>(16));
                    }
                }
            }
        }
        // Runs last, so the custom-name pruning above happens only in the branch where the top
        // setting survives.
        if (isCheckTopField.get()) {
            extendInfo.clearTopSetting();

        }
    }


    /**
     * When custom names are set, each column that is a required or unique field must have one,
     * except numext-mapped extend fields. Columns missing from objectMap are ignored. It throws,
     * listing offenders with their names, and does nothing when cusMap is empty.
     */
    public static void checkOtherShowSetting(Map<String, DynaEntityObject> objectMap, List<String> cols, Map<String, String> cusMap) {
        if (cusMap.isEmpty()) {
            return;
        }
        List<String> list = new ArrayList<>(16);
        Map<String, String> map = new HashMap<>(16);
        if (!cols.isEmpty()) {
            cols.forEach(e -> {
                DynaEntityObject dynaEntityObject = objectMap.get(e);
                if (dynaEntityObject instanceof ExtFieldEntry) {
                    ExtFieldEntry extFieldEntry = (ExtFieldEntry) dynaEntityObject;
                    map.put(extFieldEntry.getExtField().getNumber(), extFieldEntry.getExtField().getName());
                    // A return here skips only this column, because it sits inside the forEach
                    // lambda.
                    if (extFieldEntry.getExtField().getMapped().contains("numext")) {
                        return;
                    }
                    if ((extFieldEntry.getIsNecessary() || extFieldEntry.getUniqueCheck()) && cusMap.get(e) == null) {
                        list.add(extFieldEntry.getExtField().getNumber());
                    }
                } else if (dynaEntityObject instanceof DimFieldEntry) {
                    DimFieldEntry dimFieldEntry = (DimFieldEntry) dynaEntityObject;
                    map.put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry.getDimension().getName());
                    if ((dimFieldEntry.getIsNecessary() || dimFieldEntry.getUniqueCheck()) && cusMap.get(e) == null) {
                        list.add(dimFieldEntry.getDimension().getNumber());
                    }
                }
            });
        }
        if (!list.isEmpty()) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u6a21\u578b\u7684\u5fc5\u5f55\u5b57\u6bb5\u6216\u552f\u4e00\u6027\u6821\u9a8c\u5b57\u6bb5%s\u9700\u8981\u5728Top\u8bbe\u7f6e-\u5176\u4ed6\u5408\u8ba1\u663e\u793a\u8bbe\u7f6e\u4e2d\u8865\u5145\u5b57\u6bb5\u663e\u793a\u5185\u5bb9\u3002",
                                    "TemplateExtendModelRefUtil_8", "fi-bcm-formplugin", new Object[0]),
                            showNumberAndNameFromMap(map, list)));
        }
    }

    public static void checkMinCols(Map<String, DynaEntityObject> objectMap, List<String> cols) {

    }

    /**
     * Filters cols by field kind. The result follows objectMap's iteration order, not the order of
     * cols, and columns absent from the map are dropped. If cols or the map is empty, cols itself
     * comes back unfiltered. Example: D1 a dimension, F1 a numext field, F2 a plain field: isData
     * true gives [F1], false gives D1 and F2.
     */
    public static List<String> getRealDataCols(Map<String, DynaEntityObject> objectMap, List<String> cols, boolean isData, boolean isIncludeEnum) {
        // This early return hands back the caller's own list. Callers that change the result also
        // change their input.
        if (cols.isEmpty() || objectMap.isEmpty()) {
            return cols;
        }
        List<String> list = new ArrayList<>(cols.size());
        objectMap.forEach((k, v) -> {
            if (cols.contains(k)) {
                boolean isEnum = (v instanceof ExtFieldEntry)
                        && DataTypeEnum.ENUMTP.index.equals(((ExtFieldEntry) v).getExtField().getDataType());
                boolean isDataField = (v instanceof ExtFieldEntry)
                        && ((ExtFieldEntry) v).getExtField().getMapped().contains("numext");
                boolean flag = false;
                // Enum fields are dropped first unless isIncludeEnum is set.
                if (!isIncludeEnum && isEnum) {   //不包含枚举时排除枚举字段
                    flag = true;
                } else if (isData && (!isDataField || isEnum)) {
                    flag = true;
                } else if (!isData && isDataField) {
                    flag = true;
                }
                if (!flag) {
                    list.add(k);
                }
            }
        });
        return list;

    }

    //获取枚举类型的数据字段
    public static List<String> getEnumDataCols(Map<String, DynaEntityObject> objectMap, List<String> cols) {
        // Unlike getRealDataCols, empty input gives a new empty list, so callers always get a list
        // they own.
        List<String> list = new ArrayList<>(cols.size());
        if (cols.isEmpty() || objectMap.isEmpty()) {
            return list;
        }

        // Keeps only extend fields that are both enum typed and numext-mapped, which is what
        // checkExtCalSetting uses to drop calculations on enum targets.
        objectMap.forEach((k, v) -> {
            if (cols.contains(k)) {
                boolean isEnum = (v instanceof ExtFieldEntry)
                        && DataTypeEnum.ENUMTP.index.equals(((ExtFieldEntry) v).getExtField().getDataType());
                boolean isDataField = (v instanceof ExtFieldEntry)
                        && ((ExtFieldEntry) v).getExtField().getMapped().contains("numext");
                if (isEnum && isDataField) {
                    list.add(k);
                }
            }
        });
        return list;


    }

    //获取实际的数据字段
    public static List<String> getCurDataCols(Map<String, DynaEntityObject> objectMap, List<String> cols, boolean isData) {
        // Non-data or data columns with enums always left out. Both checkExtCalSetting and
        // checkTopSettingBeforeSave call this with isData false.
        return getRealDataCols(objectMap, cols, isData, false);
    }

    /**
     * Builds an ExtendsModel for each id from its header plus its field and dimension rows. The
     * result is memoized in ThreadCache under a key that includes the id set's toString. An empty
     * set yields an empty map.
     */
    public static Map<Long, ExtendsModel> batchGetExtendsModels(Set<Long> extIds) {
        // The cache key depends on the set's text, so two sets with the same ids are cached under
        // separate keys when they print in a different order.
        return ThreadCache.get("batchGetExtendsModels" + extIds.toString(), () -> {
            Map<Long, ExtendsModel> extendsModelMap = new HashMap<>(16);
            if (!extIds.isEmpty()) {
                QFilter idFilter = new QFilter("id", "in", extIds);
                QFilter qFilter = new QFilter("extmodelid", "in", extIds);
                Map<Object, DynamicObject> extendModelMap = BusinessDataServiceHelper.loadFromCache("bcm_extendsmodel",
                        idFilter.toArray());
                Map<Long, List<DynamicObject>>
                        extModelFieldMap = groupExtDyoByExtId(BusinessDataServiceHelper.load("bcm_extmodelfield",
                        "id,extmodelid,extfield,sequence,isnecessary,uniquecheck",
                        new QFilter[]{qFilter}, "sequence,extfield.number"));
                Map<Long, List<DynamicObject>>
                        extModelDimMap = groupExtDyoByExtId(BusinessDataServiceHelper.load("bcm_extmodeldim",
                        "id,extmodelid,dimension,sequence,isnecessary,uniquecheck",
                        new QFilter[]{qFilter}, "sequence"));
                extendModelMap.forEach((k, v) -> {
                    Long id = LongUtil.toLong(k);
                    ExtendsModel extendsModel = new ExtendsModel();
                    extendsModel.initData(v, extModelFieldMap.get(id),
                            extModelDimMap.computeIfAbsent(id, key -> new ArrayList<>(16)));
                    extendsModelMap.put(id, extendsModel);
                });
            }
            return extendsModelMap;
        });

    }

    //按拓展数据模型Id分组dyo(拓展数据字段、拓展维字段)
    private static Map<Long, List<DynamicObject>> groupExtDyoByExtId(DynamicObject[] dynamicObjects) {
        // Groups rows by their extmodelid in input order, so the sort applied by the caller
        // survives within each group. An empty array gives an empty map.
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        if (dynamicObjects.length == 0) {
            return map;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            long extmodelid = dynamicObject.getLong("extmodelid");
            map.computeIfAbsent(extmodelid, k -> new ArrayList<>(16))
                    .add(dynamicObject);
        }
        return map;
    }

    //判断模板是否为只读模板或者查询类的模板
    public static boolean isOnlyReadOrQueryTm(TemplateModel tm) {
        // Usage equal to FORQUERY's value or the read-only flag set. Either one turns off reuse
        // and must-input checks.
        return TemplateUsageEnum.FORQUERY.getValue().equals(tm.getUsage())
                || tm.getIsOnlyRead();
    }

    //展示启用校验结果
    public static String showExtDataModelValidMessage(SpreadManager sm, Long modelId, TemplateModel tm) {
        // Collects what would fail instead of throwing, and returns the empty string when nothing
        // is wrong. Repeated-model checks always run. Reuse and transaction checks run only when
        // the template's status is ENABLE. The parts are joined, the last separator is dropped and
        // a terminator added.
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        StringBuilder message = new StringBuilder();
        if (!postionInfoSet.isEmpty()) {
            Set<String> extModelNumbers = new HashSet<>(16);
            Map<String, Set<String>> allExtModelRef = getALLExtModelRef(modelId, true);
            Map<String, Long> intrExtDataModelRef = new HashMap<>(16);
            Set<String> exceptSet = new HashSet<>(16);
            // Only on enable are the exclusion set and transaction map filled. When the status
            // isn't ENABLE they stay empty, so neither kind of reuse is reported.
            if (TemplateModel.TplStatus.ENABLE == tm.getStatus()) {    //如果是保存操作则只需检查当前拓展模型信息，如果是启用操作则需要检查是否引用了被其他模板引用了
                String oldNumber = tm.getNumber();
                // For a stored template, the stored number is used so its own existing links don't
                // count as another template's.
                if (QueryServiceHelper.exists("bcm_templateentity", tm.getId())) {
                    oldNumber = ModelDataProvider.getTemplateModel(tm.getId()).getNumber(); //获取旧单据编码，启用前
                }
                exceptSet = getExceptExtendDataModel(allExtModelRef, oldNumber);
                intrExtDataModelRef = getIntrExtDataModelRef(modelId);
            }
            Set<String> curRept = new HashSet<>(16);
            Set<String> refRept = new HashSet<>(16);
            Set<String> intrRef = new HashSet<>(16);
            Map<String, List<ExtendInfo>> extendInfoMap = new HashMap<>(16);
            for (PositionInfo ps : postionInfoSet) {
                ExtendInfo extendInfo = ps.getExtendInfo();
                if (extendInfo == null) {
                    continue;
                }
                String number = extendInfo.getExtModelNumber();
                // add returns false for a number already seen, marking a model used by several
                // areas.
                if (!extModelNumbers.add(number)) {
                    curRept.add(number);
                }
                // Any use of an excluded model is reported, each number once, since refRept is a
                // set.
                if (exceptSet.contains(number)) {
                    refRept.add(number);
                }
                extendInfoMap.computeIfAbsent(number, k -> new ArrayList<>(16)).add(extendInfo);

                //判断是否引用了交易底稿的数据拓展模型
                if (intrExtDataModelRef.containsKey(number)) {
                    intrRef.add(number);
                }
            }
            // A model used by several areas alone triggers this block, but adds a message only
            // when the columns differ. flag then stays false, and the empty string is returned for
            // matching repeats.
            if (!curRept.isEmpty() || !refRept.isEmpty() || CollectionUtils.isNotEmpty(intrRef)) {
                boolean flag = false;
                String ms1 = ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff0c", "MultiViewTemplateProcess_118", "fi-bcm-formplugin", new Object[0]);
                String ms2 = "";
                String ms3 = "";
                String ms4 = "";
                String ms5 = "";
                String ms6 = "";
                String ms7 = "";
                if (!curRept.isEmpty()) {
                    // A null errorMessage selects the variant that names the model number.
                    ms2 = isAllowRepeatExtDataModel(extendInfoMap, null);
                    if (StringUtils.isNotEmpty(ms2)) {
                        ms3 = "\uff0c";
                        flag = true;
                    } else {
                        ms2 = "";
                    }
                }
                if (!refRept.isEmpty()) {
                    ms4 = String.format(ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u6a21\u578b%s\u5df2\u7ecf\u88ab\u5176\u4ed6\u3010\u7f16\u5236\u7c7b\u3001\u975e\u53ea\u8bfb\u542f\u7528\u3011\u6a21\u677f\u4f7f\u7528",
                            "TemplateExtendModelRefUtil_10",
                            "fi-bcm-formplugin", new Object[0]), refRept);
                    ms5 = "\uff0c";
                    flag = true;
                }
                if (CollectionUtils.isNotEmpty(intrRef)) {
                    ms6 = String.format(ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u6a21\u578b%s\u5df2\u7ecf\u88ab\u5176\u4ed6\u4ea4\u6613\u5e95\u7a3f\u6a21\u677f\u4f7f\u7528",
                            "TemplateExtendModelRefUtil_14",
                            "fi-bcm-formplugin", new Object[0]), intrRef);
                    ms7 = "\uff0c";
                    flag = true;
                }

                if (flag) {
                    // Unset parts are empty strings, so only the present messages and the
                    // separators after them appear.
                    message = new StringBuilder(String.format("%s%s%s%s%s%s%s", ms1, ms2, ms3, ms4, ms5, ms6, ms7));
                    // Removes the last separator, the one following the final message part, before
                    // the terminator is added.
                    message.deleteCharAt(message.lastIndexOf("\uff0c"));
                    message.append("\u3002");
                }
            }
        }
        return message.toString();
    }

    //展示未设置字段信息
    public static String showNotSetMustInputColFieldMessage(boolean isSave, SpreadManager sm, Long modelId) {
        // Returns null when every area includes its model's required and unique fields. Otherwise
        // it returns one clause per model number, with a prefix chosen by isSave. The name map is
        // filled as a side effect of getNotSetMustInputColField.
        Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
        Map<String, String> map = new HashMap<>(16);
        Map<String, List<String>> notSetMustInputColField = getNotSetMustInputColField(postionInfoSet, modelId, map);
        if (!notSetMustInputColField.isEmpty()) {
            StringBuilder message = new StringBuilder(isSave ? ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c", "MultiViewTemplateProcess_105", "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\uff0c", "MultiViewTemplateProcess_118", "fi-bcm-formplugin", new Object[0]));
            notSetMustInputColField.forEach((k, v) -> message.append(String.format(ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u6a21\u578b%1$s\u4e2d\u8bbe\u7f6e\u7684\u552f\u4e00\u6027\u6821\u9a8c\u5b57\u6bb5\u6216\u5fc5\u5f55\u5b57\u6bb5%2$s\u4e0d\u5728\u5217\u5b57\u6bb5\u4e2d\uff0c",
                    "MultiViewTemplateProcess_106", "fi-bcm-formplugin", new Object[0]), k, showNumberAndNameFromMap(map, v))));
            // Drops the separator that ends the last clause, so the terminator follows it
            // directly.
            message.deleteCharAt(message.lastIndexOf("\uff0c"));
            message.append("\u3002");
            return message.toString();
        }
        return null;
    }


    /**
     * Resolves the areas' model numbers to ids, loads the models in one batch, then lists each
     * area's required or unique fields missing from getCols(false). Areas whose number doesn't
     * resolve are skipped. Names of every field seen are written into the caller's map.
     */
    public static Map<String, List<String>> getNotSetMustInputColField(Set<PositionInfo> postionInfoSet, Long modelId, Map<String, String> map) {
        Map<String, List<String>> result = new HashMap<>(16);
        Map<String, Long> dataModelMap = getExtDataModelMap(postionInfoSet, modelId);
        Set<Long> extIds = new HashSet<>(16);
        if (!dataModelMap.isEmpty()) {
            postionInfoSet.forEach(ps -> {
                ExtendInfo extendInfo = ps.getExtendInfo();
                // Collects only resolved ids, so batchGetExtendsModels is asked for models that
                // exist.
                if (extendInfo != null && dataModelMap.get(extendInfo.getExtModelNumber()) != null) {
                    extIds.add(dataModelMap.get(extendInfo.getExtModelNumber()));
                }

            });
            // Every id requested here came from dataModelMap, so the lookups in the loop find a
            // model.
            Map<Long, ExtendsModel> extendsModelMap = batchGetExtendsModels(extIds);

            for (PositionInfo positionInfo : postionInfoSet) {
                ExtendInfo extendInfo = positionInfo.getExtendInfo();
                if (extendInfo == null) {
                    continue;
                }
                if (dataModelMap.get(extendInfo.getExtModelNumber()) != null) {
                    String extModelNumber = extendInfo.getExtModelNumber();
                    ExtendsModel extendsModel = extendsModelMap.get(dataModelMap.get(extModelNumber));
                    List<String> mustInputFields = new ArrayList<>(16);
                    extendsModel.getDimFieldEntry().forEach(dimFieldEntry -> {
                        if (dimFieldEntry.getIsNecessary() || dimFieldEntry.getUniqueCheck()) {
                            mustInputFields.add(dimFieldEntry.getDimension().getNumber());
                        }
                        map.put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry.getDimension().getName());
                    });
                    extendsModel.getExtFieldEntry().forEach(extFieldEntry -> {
                        if (extFieldEntry.getIsNecessary() || extFieldEntry.getUniqueCheck()) {
                            mustInputFields.add(extFieldEntry.getExtField().getNumber());
                        }
                        map.put(extFieldEntry.getExtField().getNumber(), extFieldEntry.getExtField().getName());
                    });
                    if (!mustInputFields.isEmpty()) {
                        // removeAll drops every occurrence. A field listed as both a dimension and
                        // an extend field goes away once it is a column.
                        mustInputFields.removeAll(extendInfo.getCols(false));
                    }
                    if (!mustInputFields.isEmpty()) {
                        // Keyed by model number: when two areas share a model, a later area with
                        // gaps replaces an earlier one's list, and one without gaps leaves the
                        // earlier list in place.
                        result.put(extModelNumber, mustInputFields);
                    }
                }
            }
        }
        return result;
    }

    //清除Top设置
    public static void deleteTopSetting(SpreadManager sm, TemplateModel tm) {
        // Templates not saved by dimension, read-only templates and query templates keep their top
        // settings. For the rest, every extend area's top setting is cleared.
        if (!tm.isSaveByDim()) {
            return;
        } else if (isOnlyReadOrQueryTm(tm)) {
            return;
        }
        sm.getAreaManager().getPostionInfoSet().forEach(ps -> {
            ExtendInfo extendInfo = ps.getExtendInfo();
            if (extendInfo == null) {
                return;
            }
            // Only areas that report a top setting are cleared. Others are left untouched.
            if (extendInfo.hasTopSetting()) {
                extendInfo.clearTopSetting();
            }
        });
    }


    /**
     * Number→id map for just the models named by the areas in this model. It is not cached, unlike
     * getAllExtendDataModel. An empty set or no extend area gives an empty map.
     */
    public static Map<String, Long> getExtDataModelMap(Set<PositionInfo> postionInfoSet, Long modelId) {
        Map<String, Long> map = new HashMap<>(16);
        if (!postionInfoSet.isEmpty() && postionInfoSet.stream().anyMatch(ps -> ps.getExtendInfo() != null)) {
            List<String> extModelNumbers = postionInfoSet.stream().filter(ps -> ps.getExtendInfo() != null).map(ps -> ps.getExtendInfo().getExtModelNumber()).collect(Collectors.toList());
            QFilter qFilter = new QFilter("number", "in", extModelNumbers);
            qFilter.and("model", "=", modelId);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_extendsmodel", "id,number", qFilter.toArray());
            if (!dynamicObjects.isEmpty()) {
                // Collectors.toMap throws IllegalStateException if two rows share a number. A
                // number repeated across areas is harmless, because the query returns each row
                // once.
                map = dynamicObjects.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getLong("id")));
            }
        }
        return map;
    }

    /**
     * For one extend model, finds the templates linked to it, parses each one's spread data, and
     * unions the columns of areas bound to this model's number. Keys are number, name and a
     * version label. Templates not saved by dimension, with empty data, or with no matching
     * columns are left out. A null model gives an empty map.
     */
    public static Map<Tuple<String, String, String>, Set<String>> getTemplateRefExtendModelCols(ExtendsModel extendsModel) {
        Map<Tuple<String, String, String>, Set<String>> map = new HashMap<>(16);
        if (extendsModel != null) {
            QFilter qFilter = new QFilter(KEY_EXTMODEL, "=", extendsModel.getId());
            QFilter modelQf = new QFilter(KEY_MODEL, "=", extendsModel.getModelId());
            DynamicObjectCollection objects = QueryServiceHelper.query("bcm_extmodelref", KEY_TEMPLATE, new QFilter[]{modelQf, qFilter});
            if (CollectionUtils.isNotEmpty(objects)) {
                String extendsModelNumber = extendsModel.getNumber();
                List<Long> ids = new ArrayList<>(objects.size());
                objects.forEach(e -> ids.add(e.getLong(KEY_TEMPLATE)));
                // The id filter is added to the model filter already used for the link query. The
                // template query then needs both conditions.
                modelQf.and("id", "in", ids);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", "id,number,name,versionnumber,data,issavebydim", new QFilter[]{modelQf});
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    dynamicObjects.forEach(e -> {
                        // Only templates saved by dimension carry area data that can be parsed for
                        // columns.
                        if (e.getBoolean("issavebydim")) {
                            Set<String> cols = new HashSet<>(16);
                            if (StringUtils.isNotEmpty(e.getString("data"))) {
                                JsonSerializerUtil.toSpreadManager(e.getString("data"))
                                        .getAreaManager().getPostionInfoSet()
                                        .forEach(p -> {
                                            if (p.getExtendInfo() != null && extendsModelNumber.equals(p.getExtendInfo().getExtModelNumber())) {
                                                cols.addAll(p.getExtendInfo().getCols(false));
                                            }
                                        });
                            }
                            if (!cols.isEmpty()) {
                                // The version is shown with one decimal, prefixed with V: a stored
                                // 3 becomes V3.0. Goes through float, then String.format with
                                // %.1f.
                                map.put(Tuple.create(e.getString("number"), e.getString("name"), String.format("V%.1f", e.getBigDecimal("versionnumber").floatValue())), cols);
                            }

                        }
                    });
                }

            }

        }
        return map;
    }

    //更新枚举类型成员的设置信息
    public static void updateEnumMemRange(ExtendInfo extendInfo, ExtendsModel extendsModel) {
        // Maps each enum-typed extend field that has a non-empty range to its enum item id. It
        // then reconciles the range in import mode, matching by value string, and stores the map
        // back. Nothing happens when the ExtendInfo has no range.
        Map<String, List<Pair<Long, String>>> enumValueRangeMap = extendInfo.getEnumValueRangeMap();
        if (MapUtils.isNotEmpty(enumValueRangeMap)) {
            Map<String, Long> map = new HashMap<>(16);
            extendsModel.getExtFieldEntry().stream().map(ExtFieldEntry::getExtField)
                    .forEach(e -> {
                        // Fields without a range entry are left out of the map, so the overload
                        // below only ever resolves fields that have one.
                        if (DataTypeEnum.ENUMTP.index.equals(e.getDataType())
                                && CollectionUtils.isNotEmpty(enumValueRangeMap.get(e.getNumber()))) {
                            map.put(e.getNumber(), e.getEnumItemId());
                        }
                    });
            // Passing true makes matching go by the enum value string, not the stored id.
            updateEnumMemRange(extendsModel.getModelId(), enumValueRangeMap, map, true);
            extendInfo.setEnumValueRangeMap(enumValueRangeMap);
        }

    }

    //更新枚举类型成员值域设置
    public static void updateEnumMemRange(long modelId, Map<String, List<Pair<Long, String>>> enumValueRangeMap,
                                          Map<String, Long> map, boolean isImport) {
        // Rewrites enumValueRangeMap in place. Each field's pairs are rebuilt from current enum
        // value rows, and fields with no surviving pair are removed. In import mode rows are
        // matched on the pair's String part, otherwise on its Long part. An empty range returns at
        // once; an empty or null field map clears everything.
        if (enumValueRangeMap.isEmpty()) {
            return;
        }
        // Without a field→enum item map, no entry can be resolved, so the whole range is cleared.
        if (map == null || map.isEmpty()) {                 //模板数据模型没有枚举数据字段，需要清空枚举成员值域设置
            enumValueRangeMap.clear();
            return;
        }
        QFilter modelQf = new QFilter("model", "=", modelId);
        // Import mode fetches rows by the value strings in the range, across the whole model.
        // Grouping by enumitemid below then picks each field's enum.
        if (isImport) {
            Set<String> enumvalues = new HashSet<>(16);
            enumValueRangeMap.forEach((k, v) -> v.forEach(p -> enumvalues.add(p.p2)));
            modelQf.and("enumvalue", "in", enumvalues);
        } else {
            modelQf.and("enumitemid", "in", map.values());
        }

        // Rows are ordered by dseq before grouping, and groupingBy keeps that order within each
        // enum item's list.
        Map<Long, List<DynamicObject>> idMap = QueryServiceHelper.query("bcm_enumvalue", "id, enumvalue, name, enumitemid,datatype,dseq",
                new QFilter[]{modelQf}, "dseq").stream().collect(Collectors.groupingBy(d -> d.getLong("enumitemid")));
        // Iterates over a copy of the key set because the loop puts and removes entries in
        // enumValueRangeMap itself.
        Set<String> numbers = new HashSet<>(enumValueRangeMap.keySet());
        numbers.forEach(s -> {
            List<Pair<Long, String>> values = new ArrayList<>(16);
            Long enumId = map.get(s);                                   //数据字段的枚举类型引用的枚举类
            // A field with no enum item, or one of zero, gets no values and is removed below.
            if (enumId != null && enumId != 0L) {
                List<DynamicObject> objects = idMap.get(enumId);        //枚举类下所有的枚举成员
                if (CollectionUtils.isNotEmpty(objects)) {
                    List<Pair<Long, String>> oldValues = enumValueRangeMap.get(s);
                    if (CollectionUtils.isNotEmpty(oldValues)) {
                        Map<Object, DynamicObject> idToDyoMap = groupDynamicObject(objects, isImport);
                        if (MapUtils.isNotEmpty(idToDyoMap)) {
                            oldValues.forEach(p -> {
                                DynamicObject object;
                                // The rebuilt pair takes the row's current id and value, so a
                                // range loaded from elsewhere is re-pointed to this model's enum
                                // value ids.
                                object = idToDyoMap.get(isImport ? p.p2 : p.p1);
                                if (object != null) {
                                    // Pairs that match no current row are dropped. The kept ones
                                    // stay in the order of the existing range.
                                    values.add(Pair.onePair(object.getLong("id"), object.getString("enumvalue")));
                                }
                            });
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(values)) {
                enumValueRangeMap.put(s, values);
            } else {
                // Removed rather than kept empty, so no field is left with an empty range.
                enumValueRangeMap.remove(s);
            }
        });
    }

    /**
     * Keys one enum item's rows by value string in import mode and by id otherwise, matching how
     * updateEnumMemRange looks pairs up. With duplicate value strings, the later row wins.
     */
    private static Map<Object, DynamicObject> groupDynamicObject(List<DynamicObject> objects, boolean isImport) {
        Map<Object, DynamicObject> valueDyoMap;
        if (isImport) {
            valueDyoMap = new HashMap<>(16);
            objects.forEach(e ->
                    valueDyoMap.put(e.getString("enumvalue"), e)
            );
        } else {
            // Collectors.toMap throws IllegalStateException on a repeated id, which can't come
            // from one query's distinct rows.
            valueDyoMap = objects.stream().collect(Collectors.toMap(k1 -> k1.getLong("id"), k2 -> k2));
        }
        return valueDyoMap;
    }
}
