/*
 * Imports check formula settings into the bcm_chkformulasetting entity, first validating each row
 * and then turning it into a saved record. validateBillData runs the checks in a set order, and
 * they write their parsed results (vrangeDimList, vfixDimMap, chineseformula, effectivedate, and
 * rformulatemp and comparetype blanked for logical formulas) back into the row's JSON. Template
 * and view ids are held in two maps keyed by the row's number. buildInsertDynamicObject and
 * buildUpdateDynamicObject call buildDyn, which reads those keys and maps to fill member range
 * entries, effective entries and translated formulas. modelId is set only in beforeSave and scopes
 * nearly every lookup. Template, view and display-setting queries are cached per thread under
 * model-based keys.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedSettingUtil;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MemberRangeUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

import org.apache.commons.collections.CollectionUtils;

/**
 * 勾稽校验公式批量导入
 *
 */

public class CheckUpChkImportPlugin extends AbsCommonImport {
    /**
     * Model id taken from the "BcmModelId" import option in beforeSave. Validation, building and
     * every query filter in this class read it, so it must be set before any row is processed.
     */
    private Long modelId;
    /**
     * Maps a row's formula number to the template ids resolved in checkMulTemplate. buildDyn looks
     * them up again by the same number, which links a row's validation to its build. A second row
     * with the same number replaces the earlier entry.
     */
    private HashMap<String, List<Long>> chkNum2MulTemplates = new HashMap<>(16);
    /**
     * Maps a row's formula number to the consolidation scheme ids resolved in checkCslScheme.
     * buildDyn reads it back by the row number, in the same way as the template map.
     */
    private HashMap<String, List<Long>> chkNum2MulCslScheme = new HashMap<>(16);

    /**
     * Shared "code not found" text, passed as the first format argument of the template error in
     * checkMulTemplate.
     */
    private String getFieldNumberNull() {
        return ResManager.loadKDString("字段所录编码在系统中不存在", "CheckUpChkImportPlugin_0", "fi-bcm-formplugin");
    }

    /**
     * Calls the base setup first and then fixes the target entity name. getDbOld, the cached
     * queries and newDynamicObject in buildDyn all read this entity name.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        this.entityName = "bcm_chkformulasetting";
        return this;
    }

    /**
     * Always returns true; the base import class reads this flag to decide whether rows are
     * handled in batches.
     */
    @Override
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * The key field is the formula number, the same field getUniqueFilters uses together with the
     * model to find an existing record.
     */
    @Override
    public String getDefaultKeyFields() {
        return "number";
    }

    /**
     * 覆盖的字段配置
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Only the number field is offered for override, which matches the default key field.
        List<ComboItem> items = new ArrayList<>(10);
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("编码", "CheckUpChkImportPlugin_34", "fi-bcm-formplugin")), "number"));
        return items;
    }

    /**
     * The base step runs first, and then the model id is read from the import options.
     * LongUtil.toLong converts the raw option object to a Long.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        modelId = LongUtil.toLong(this.ctx.getOption().get("BcmModelId"));
    }

    /**
     * Returns the first failure message, or an empty Optional when every check passes. Each check
     * reports failure by throwing KDBizException, so the order matters: later checks assume
     * earlier ones passed. For example, checkOrgExist reads the org object that
     * checkNotNullAndLength has already required. The keys written into data here are read later
     * by buildDyn for the same row.
     */
    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        JSONObject data = bill.getData();
        try {
            checkNotNullAndLength(data);
            Optional<DynamicObject> dbOld = getDbOld(bill);
            // In NEW mode an existing record with the same number is rejected, and in OVERRIDE
            // mode a missing one is rejected. Any other import type accepts the row whether or not
            // a record exists.
            if (ImportOperateType.NEW == ImportHelper.getImportType(this.ctx)) {
                if (dbOld.isPresent()) {
                    return Optional.of(ResManager.loadKDString("相同编码的数据已存在，无法新增", "CheckUpChkImportPlugin_16", "fi-bcm-formplugin"));
                }
            } else if (ImportOperateType.OVERRIDE == ImportHelper.getImportType(this.ctx) && !dbOld.isPresent()) {
                return Optional.of(ResManager.loadKDString("相同编码的数据不存在，覆盖失败", "CheckUpChkImportPlugin_17", "fi-bcm-formplugin"));
            }
            // 校验组织
            checkOrgExist(data);
            // 校验涉及模板
            checkMulTemplate(data);
            // 规则和取值维度
            checkRangeAndFixDim(data.getString("vrangetxt"));
            // 格式化范围
            parseVRangeStr2MemList(data.getString("vrangetxt"), modelId, data);
            // Fix-dimension text is optional. When it is null or has no colon, vfixDimMap is never
            // put into data, and setRangeDimData and buildMtxt treat the resulting null as having
            // no fix dimensions.
            parseVDimStr2MemMap(data.getString("vfixdimtxt"), modelId, data);
            // 校验等式
            checkformulatempRight(data);
            // 校验多适用组织视图
            checkCslScheme(data);
            // 校验适用范围
            checkeffectivedate(data);
        } catch (KDBizException kde) {
            // Only business exceptions become row messages; any other exception propagates out of
            // the validation.
            return Optional.of(kde.getMessage());
        }
        return Optional.empty();
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        // The filters match on model and number, so a number only has to be unique within a model.
        QFilter[] uniqueFilters = getUniqueFilters(rowData);
        // Only the id is queried first. The full record is then loaded so its entry collections
        // can be cleared and refilled when it is updated.
        DynamicObject dyn = QueryServiceHelper.queryOne(entityName, "id", uniqueFilters);
        if (Objects.isNull(dyn))
            return Optional.empty();
        dyn = BusinessDataServiceHelper.loadSingle(dyn.get("id"), entityName);
        return Optional.of(dyn);
    }

    /**
     * Builds one object per row in the same order as the input. Creator and creation time are set
     * only here, so updates keep the values they already have.
     */
    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            DynamicObject dyn = buildDyn(billDataList.get(i));
            dyn.set("creator", RequestContext.get().getCurrUserId());
            dyn.set("createtime", TimeServiceHelper.now());
            dys[i] = dyn;
        }
        return dys;
    }

    /**
     * Same as the insert path but without creator fields. buildDyn starts from existingRecordDy
     * when the row carries one and the mode is not NEW.
     */
    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            DynamicObject dyn = buildDyn(billDataList.get(i));
            dys[i] = dyn;
        }
        return dys;
    }



    /**
     * After导入
     */
    @Override
    protected void afterImport() {
        super.afterImport();
    }

    /**
     * Build error map.
     *
     * @param billDataList the bill data list
     * @param e            the exception
     * @param errorMap     the error map
     * @return the map
     */
    @Override
    protected Map<Object, String> buildErrorMap(List<ImportBillData> billDataList, Exception e, Map<Object, String> errorMap) {
        if (e instanceof KDBizException) {
            for (ImportBillData t : billDataList) {
                errorMap.put(t.getData().get("id"), e.getMessage());
            }
        } else {
            super.buildErrorMap(billDataList, e, errorMap);
        }
        return errorMap;
    }

    /**
     * 非空和长度校验
     *
     * @param data
     */
    private void checkNotNullAndLength(JSONObject data) {
        String fieldNameTran = "";
        if (data.getString("number").length() > 50) {
            throw new KDBizException(ResManager.loadKDString("编码长度超过限制，最大长度为50", "CheckUpChkImportPlugin_37", "fi-bcm-formplugin"));
        }
        if (data.get("name") instanceof String && data.getString("name").length() > 50) {
            throw new KDBizException(ResManager.loadKDString("名称长度超过限制，最大长度为50", "CheckUpChkImportPlugin_38", "fi-bcm-formplugin"));
        }
        // A map name is cast to HashMap and each value to String, so every localized value must be
        // text.
        if (data.get("name") instanceof Map) {
            ((HashMap) data.get("name")).forEach((k, v) -> {
                if (((String) v).length() > 50) {
                    throw new KDBizException(ResManager.loadKDString("名称长度超过限制，最大长度为50", "CheckUpChkImportPlugin_38", "fi-bcm-formplugin"));
                }
            });
        }
        if (ObjectUtils.isEmpty(data.get("chkeffecttype"))) {
            fieldNameTran = ResManager.loadKDString("校验影响", "CheckUpChkImportPlugin_36", "fi-bcm-formplugin");
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空！", "CheckUpChkImportPlugin_8", "fi-bcm-formplugin"), fieldNameTran));
        }
        if (ObjectUtils.isEmpty(data.get("org"))) {
            fieldNameTran = ResManager.loadKDString("创建组织", "CheckUpChkImportPlugin_25", "fi-bcm-formplugin");
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空！", "CheckUpChkImportPlugin_8", "fi-bcm-formplugin"), fieldNameTran));
        }
    }

    /**
     * 校验组织
     *
     * @param data
     */
    private void checkOrgExist(JSONObject data) {
        // The org cell is an object with a number and a cslscheme (view) number. buildDyn resolves
        // it the same way later, so validation and building agree on the organization node.
        String orgNumber = data.getJSONObject("org").getString("number");
        String cslscheme = data.getJSONObject("org").getString("cslscheme");
        IDNumberTreeNode entityNode = getOrgByNumberAndCslscheme(orgNumber, cslscheme, modelId);
        // NotFoundTreeNode is the sentinel returned both by MemberReader and by the local resolver
        // when no match exists.
        if (entityNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(ResManager.loadKDString("创建组织在系统中不存在，请检查”创建组织.编码“”创建组织.组织视图“字段是否填写正确",
                    "CheckUpChkImportPlugin_44", "fi-bcm-formplugin"));
        }
    }

    /**
     * 校验涉及模板
     *
     * @param data
     */
    private void checkMulTemplate(JSONObject data) {
        // Template numbers come as one comma-separated string and are collected into a set, so
        // duplicates collapse. Every number found among the allowed templates is removed, and
        // whatever is left is reported. For example, "T1,T2,T1" becomes {T1,T2}; if only T1 exists
        // with an allowed type, the error lists [T2]. Templates of type MSN or OTHERWP are
        // filtered out by getTemplates, so their numbers are reported as missing as well.
        if (!ObjectUtils.isEmpty(data.get("multitemplate"))) {
            JSONObject templateJson = data.getJSONObject("multitemplate");
            String number = (String) templateJson.get("number");
            if (number != null) {
                Set<String> templateNumbers = new HashSet<>(Arrays.asList(number.split(",")));
                List<DynamicObject> dys = getTemplates(templateNumbers, modelId);
                dys.forEach(dy -> templateNumbers.remove(dy.getString("number")));
                if (!templateNumbers.isEmpty()) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("所属模板%1$s，不合格编码为%2$s", "CheckUpChkImportPlugin_4",
                                    "fi-bcm-formplugin"), getFieldNumberNull(), templateNumbers));
                }
                // Each template number may have several versions; one id per number is chosen by
                // templateNumber2FirstVersionId and stored under the row's formula number.
                Map<String, Long> templateNumber2FirstVersionId = templateNumber2FirstVersionId(dys);
                chkNum2MulTemplates.put(data.getString("number"),
                        new ArrayList<>(templateNumber2FirstVersionId.values()));
            }
        }
    }

    /**
     * 校验规则范围和取值维度
     *
     * @param vrangetxt
     */
    private void checkRangeAndFixDim(final String vrangetxt) {
        // The range text is a ';'-separated list of "prefix:members" segments. It must contain the
        // scenario short number and at least one of ValidEntities or InvalidEntities. For example,
        // a text holding only ValidEntities fails because no scenario segment is present. Passing
        // this check ensures parseVRangeStr2MemList later produces vrangeDimList, which
        // setRangeDimData iterates over.
        if (StringUtils.isEmpty(vrangetxt)) {
            throw new KDBizException(ResManager.loadKDString("编码勾稽校验范围必须包含“情景-S”、“组织适用范围-ValidEntities”或“例外组织范围-InvalidEntities”",
                    "CheckUpChkImportPlugin_29", "fi-bcm-formplugin"));
        }
        String[] split = vrangetxt.split(";");
        ArrayList<String> dims = new ArrayList<>(split.length);
        for (String s : split) {
            if (!s.contains(":")) {
                throw new KDBizException(ResManager.loadKDString("’编码勾稽校验范围‘不符合规范，请检查！",
                        "CheckUpChkImportPlugin_43", "fi-bcm-formplugin"));
            }
            // The prefix is everything before the first colon of each segment.
            dims.add(s.substring(0, s.indexOf(":")));
        }
        if (!dims.contains(DimTypesEnum.SCENARIO.getShortNumber())
                || (!dims.contains("InvalidEntities") && !dims.contains("ValidEntities"))) {
            throw new KDBizException(
                    ResManager.loadKDString("编码勾稽校验范围必须包含“情景-S”、“组织适用范围-ValidEntities”或“例外组织范围-InvalidEntities”",
                            "CheckUpChkImportPlugin_29", "fi-bcm-formplugin"));
        }
    }

    /**
     * 校验等式
     *
     * @param data
     */
    private void checkformulatempRight(JSONObject data) {
        // The left formula is required. checkformulatemp classifies it as "1" (value expression),
        // as "2" (logical expression using IF, AND or OR), or returns an error message. A value
        // expression needs a right side that also classifies as "1" or "2" and a compare type, and
        // the full text becomes left plus compare symbol plus right. A logical expression clears
        // the right side and compare type.
        List<String> selectdims = new ArrayList<>(MemberReader.getDimNumberMapNameById(modelId).keySet());
        DynamicObject chineseSettring = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_chkdisplaysetting"));
        chineseSettring.set("selectdims", String.join(";", selectdims));
        DynamicObjectCollection templates = getTemplates();
        if (ObjectUtils.isEmpty(data.get("lformulatemp"))) {
            throw new KDBizException(ResManager.loadKDString("公式不能为空", "CheckUpChkImportPlugin_11", "fi-bcm-formplugin"));
        }
        String msg = checkformulatemp(data.get("lformulatemp").toString(), this.modelId);
        String formula = data.get("lformulatemp").toString();
        if ("1".equalsIgnoreCase(msg)) {
            // 校验类型是等式
            if (ObjectUtils.isEmpty(data.get("rformulatemp"))) {
                throw new KDBizException(ResManager.loadKDString("公式不能为空", "CheckUpChkImportPlugin_11", "fi-bcm-formplugin"));
            }
            msg = checkformulatemp(data.get("rformulatemp").toString(), this.modelId);
            // Here the right side may be either kind, while the left side must be "1" to reach
            // this branch.
            if (!StringUtils.equals("1", msg) && !StringUtils.equals("2", msg)) {
                throw new KDBizException(msg);
            }
            if (ObjectUtils.isEmpty(data.get("comparetype"))) {
                throw new KDBizException(ResManager.loadKDString("等式校验类型不能为空", "CheckUpChkImportPlugin_6", "fi-bcm-formplugin"));
            }
            // The compare type is stored as a code; changeNum2Symbol turns it into the operator
            // text placed between the two sides.
            formula += ChkFormulaServiceHelper.changeNum2Symbol(data.get("comparetype").toString())
                    + data.get("rformulatemp").toString();

        } else if ("2".equalsIgnoreCase(msg)) {
            // Blanking these keys means buildDyn concatenates empty strings for the right side and
            // compare type of logical formulas.
            data.put("rformulatemp", "");
            data.put("comparetype", "");
        } else {
            throw new KDBizException(msg);
        }
        // Translates the combined formula into display text in mode 1 using the thread-cached
        // templates. If the output equals the input, nothing was translated, and that is treated
        // as a parse failure. The result is kept in data as chineseformula for buildDyn.
        String chineseFormula = ChkFormulaServiceHelper.tranFormulasQuick(formula, modelId, 1, null, templates);
        if (StringUtils.equals(chineseFormula, formula)) {
            throw new KDBizException(ResManager.loadKDString("公式解析失败，请检查原因", "CheckUpChkImportPlugin_7", "fi-bcm-formplugin"));
        }

        data.put("chineseformula", chineseFormula);

    }

    /**
     * 适用组织视图校验
     *
     * @param data
     */
    private void checkCslScheme(JSONObject data) {
        // The applicable views are optional. When present, the number string must be non-null and
        // is split on commas into a set. Any numbers not found among the model's schemes are
        // reported, and otherwise their ids are stored under the row's formula number for
        // buildDyn.
        JSONObject mulcslschemeJson = data.getJSONObject("mulcslscheme");
        if (mulcslschemeJson != null) {
            String number = (String) mulcslschemeJson.get("number");
            Set<String> cslSchemeNumbers = new HashSet<>(Arrays.asList(number.split(",")));

            List<DynamicObject> dys = getCslSchemes(cslSchemeNumbers, modelId);
            dys.forEach(dy -> cslSchemeNumbers.remove(dy.getString("number")));
            if (!cslSchemeNumbers.isEmpty()) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("适用组织视图编码%s不合格，请检查。", "CheckUpChkImportPlugin_39",
                                "fi-bcm-formplugin"), cslSchemeNumbers));
            }
            List<Long> mulCslSchemes = dys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            chkNum2MulCslScheme.put(data.getString("number"), mulCslSchemes);
        }
    }

    /**
     * Returns "1" for a plain number, "2" when IF, AND or OR appear anywhere, which wins over
     * ROUND and ABS, and "1" for ROUND or ABS without further checks. Otherwise every V and X
     * function is translated, and a callback checks that each dimension short number it meets
     * exists in the model. For example, "100" gives "1" and "IF(...)" gives "2". Callers read any
     * other return value as an error message.
     */
    private String checkformulatemp(String formula, long modelId) {
        try {
            if (NumberUtils.isNumber(formula)) {
                return "1";
            }
            FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(formula);
            // pull returns null when the formula has no function with that name, which is why each
            // result is compared with null.
            if (poolMng.pull("IF") != null || poolMng.pull("AND") != null
                    || poolMng.pull("OR") != null) {
                return "2";
            }
            if (poolMng.pull("ROUND") != null || poolMng.pull("ABS") != null) {
                return "1";
            }
            // 判断维度是否存在
            List<IFormula> vformulas = poolMng.pull("V");
            List<IFormula> xformulas = poolMng.pull("X");
            List<IFormula> specificFormulas = new ArrayList<>();
            if (vformulas != null) {
                specificFormulas.addAll(vformulas);
            }
            if (xformulas != null) {
                specificFormulas.addAll(xformulas);
            }
            Map<String, String> dimShortNumber2NameMap = MemberReader
                    .getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
            // The callback throws on an unknown dimension short number. That exception leaves the
            // translation and is caught below, so its message becomes the return value.
            specificFormulas.forEach(f -> ChkFormulaServiceHelper.translateChkformla(f.toString(), modelId, 1,
                    dimShortNumber -> {
                        if (!dimShortNumber2NameMap.containsKey(dimShortNumber)) {
                            throw new KDBizException(
                                    String.format(
                                            ResManager.loadKDString("导入的维度%1$s不存在，请检查后重试",
                                                    "CheckUpChkImportPlugin_47", "fi-bcm-formplugin"),
                                            dimShortNumber));
                        }
                    }, true));
            return "1";

        } catch (KDBizException e1) {
            return e1.getMessage();
        } catch (Exception e) {
            // Any non-business failure during parsing or translation is reported with one generic
            // message instead of its own text.
            return ResManager.loadKDString("体系下不存在维度,公式填写错误。", "CheckUpChkImportPlugin_9", "fi-bcm-formplugin");
        }
    }

    /**
     * Turns a validated row into the entity object, so it must run after validateBillData for the
     * same row, whose keys and maps it reads. It starts from existingRecordDy when present outside
     * NEW mode, otherwise from a new object. It then copies scalars, resolves the org again, fills
     * the template, view, range and effective entries, and stores the formulas in several forms.
     */
    private DynamicObject buildDyn(ImportBillData billData) {
        JSONObject data = billData.getData();
        DynamicObject dyn;
        ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        if (importType != ImportOperateType.NEW && data.get("existingRecordDy") != null) {
            dyn = (DynamicObject) data.get("existingRecordDy");
        } else {
            dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        }
        Object name = data.get("name");
        if (name instanceof Map) {
            // A locale map name is converted through LocaleString and trimmed. Any other value
            // must be non-null because toString is called on it.
            dyn.set("name", LocaleString.fromMap((Map<String, String>) name).toString().trim());
        } else {
            dyn.set("name", name.toString().trim());
        }

        dyn.set("number", data.get("number"));
        dyn.set("model", modelId);
        // Status defaults to 1 when the row leaves it empty.
        dyn.set("status", data.get("status") == null ? 1 : data.get("status"));
        dyn.set("description", data.get("description"));
        JSONObject orgJson = (JSONObject) data.get("org");
        IDNumberTreeNode org = getOrgByNumberAndCslscheme((String) orgJson.get("number"), (String) orgJson.get("cslscheme"), modelId);
        dyn.set("org", org.getId());
        dyn.set("comparetype", data.get("comparetype"));
        dyn.set("allowamount", data.get("allowamount"));
        dyn.set("chkeffecttype", data.get("chkeffecttype"));

        // 涉及模板
        if (!ObjectUtils.isEmpty(data.get("multitemplate"))) {
            // When the lookup finds no ids, setMultitemplateData returns at once and any existing
            // template entries stay untouched.
            setMultitemplateData(dyn, chkNum2MulTemplates.get(data.getString("number")));
        }
        // 涉及组织视图
        if (!ObjectUtils.isEmpty(data.get("mulcslscheme"))) {
            setMulCslSchemeData(dyn, chkNum2MulCslScheme.get(data.getString("number")));
        }
        // 勾稽规则范围，并补齐组织维度及业务流程维度
        setRangeDimData(data, dyn, org, modelId);
        dyn.set("rangetxt", data.get("rangetxt"));
        dyn.set("fixdimtxt", data.get("fixdimtxt"));
        dyn.set("vrangetxt", data.get("vrangetxt"));
        dyn.set("vfixdimtxt", data.get("vfixdimtxt"));
        // 适用范围
        buildEntryentityData(dyn, (List) data.get("effectivedate"));
        // 左右边公式和内码转换
        String leftformula = this.cutTmp((String) data.get("lformulatemp"));
        String rightformula = cutTmp((String) data.get("rformulatemp"));
        DynamicObjectCollection templates = getTemplates();
        getDimNumberList();
        DynamicObject dimSetting = getDimSetting();
        // vformula is the mode-2 translation of each side with the model's display setting, joined
        // by the compare symbol. For a logical formula the compare type and right side are empty
        // strings.
        String vformula = ChkFormulaServiceHelper.tranFormulasQuick((String) data.get("lformulatemp"), modelId, 2,
                dimSetting, templates) + ChkFormulaServiceHelper.changeNum2Symbol(data.get("comparetype").toString())
                + ChkFormulaServiceHelper.tranFormulasQuick((String) data.get("rformulatemp"), modelId, 2, dimSetting,
                templates);
        // mformula is built in the same way but with mode 1 and the extra "mix" argument.
        String mformula = ChkFormulaServiceHelper.tranFormulasQuick((String) data.get("lformulatemp"), modelId, 1,
                dimSetting, templates, "mix") + ChkFormulaServiceHelper.changeNum2Symbol(data.get("comparetype").toString())
                + ChkFormulaServiceHelper.tranFormulasQuick((String) data.get("rformulatemp"), modelId, 1, dimSetting,
                templates, "mix");

        dyn.set("vformula", vformula);
        dyn.set("mformula", mformula);
        dyn.set("chineseformula", data.get("chineseformula"));
        dyn.set("leftformula", leftformula);
        dyn.set("lformulatemp", data.get("lformulatemp"));
        dyn.set("rightformula", rightformula);
        dyn.set("rformulatemp", data.get("rformulatemp"));

        // Modifier and modify time are refreshed on both insert and update.
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());
        return dyn;
    }

    /**
     * 填充规则范围成员分录，并补齐组织维度及业务流程维度
     *
     * @param data
     * @param dyn
     * @param org
     * @param modelId
     */
    private void setRangeDimData(Map<String, Object> data, DynamicObject dyn, IDNumberTreeNode org, long modelId) {
        // Existing range entries are cleared so an update fully replaces them with the rows built
        // from this import row.
        DynamicObjectCollection mem = dyn.getDynamicObjectCollection("memberrange");
        if (!mem.isEmpty()) {
            mem.clear();
        }
        String vrangetxt = (String) data.get("vrangetxt");
        List<Map<String, Object>> vrangeDimList = (List<Map<String, Object>>) data.get("vrangeDimList");
        Map<Long, Map<Long, Map<String, Object>>> vfixDimMap = (Map<Long, Map<Long, Map<String, Object>>>) data.get("vfixDimMap");
        AtomicBoolean hasOrg = new AtomicBoolean(false);
        AtomicBoolean hasBp = new AtomicBoolean(false);

        // Entity, Scenario and Process dimension ids are looked up by number so that parsed rows,
        // which hold dimension ids, can be compared with them.
        long orgDimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        long scenDimId = MemberReader.getDimensionIdByNum(modelId, "Scenario");
        long bpDimId = MemberReader.getDimensionIdByNum(modelId, "Process");
        // 写入规则范围成员，并判断是否含组织、BP维度
        vrangeDimList.forEach(memEntry -> {
            DynamicObject mementry1 = mem.addNew();
            mementry1.set("memberid", memEntry.get("memberid"));
            mementry1.set("membbound", memEntry.get("membbound"));
            mementry1.set("dimension", memEntry.get("dimension"));
            mementry1.set("membboundtype", memEntry.get("membboundtype"));
            mementry1.set("limittype", memEntry.get("limittype"));
            mementry1.set("propertyid", memEntry.get("propertyid"));

            if (LongUtil.toLong(memEntry.get("dimension")) == bpDimId) { // 判断是否有bp维度
                hasBp.set(true);
            }
            if (LongUtil.toLong(memEntry.get("dimension")) == orgDimId
                    && ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(memEntry.get("limittype"))) { // 判断是否有组织维度信息
                hasOrg.set(true);
            }
        });

        // 若维度范围不含组织，增加组织维度为创建组织、包含子孙成员
        if (!hasOrg.get()) {
            // Adds the creating organization with bound 40, written next to the idescendants text
            // so that the stored entry and the range text describe the same scope.
            DynamicObject mementry = mem.addNew();
            mementry.set("memberid", org.getId());
            mementry.set("membbound", 40);
            mementry.set("dimension", orgDimId);
            mementry.set("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
            mementry.set("limittype", ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
            // For example, with creating org E100 and text "S:[A];InvalidEntities:[E2]", the
            // stored text becomes "ValidEntities:idescendants[E100];S:[A];InvalidEntities:[E2]".
            vrangetxt = String.format("ValidEntities:idescendants[%s];", org.getNumber()) + vrangetxt;
            data.put("vrangetxt", vrangetxt);
        }


        // The display texts are built from the parsed structures before the fix dimensions are
        // merged. The vrangeDimList used here does not include the default organization or BP
        // rows.
        data.put("rangetxt", buildRangeTxt(vrangeDimList));
        data.put("fixdimtxt", bulidFixDimTxt(vfixDimMap));

        if (vfixDimMap != null) {
            // A scenario or BP fix dimension replaces that dimension's range rows, and changeTxt
            // moves its text segment from fixdimtxt into rangetxt. A BP fix dimension also counts
            // as BP being present. The members of every fix dimension are then added as entries.
            vfixDimMap.forEach((key, value) -> {
                // 剔除情景维度、BP维度在规则范围的取值 并合并到取值维度
                if (key == scenDimId || key == bpDimId) {
                    // Only rows whose dimension equals the current fix dimension are removed, so
                    // the rows of other range dimensions stay.
                    mem.removeIf(e -> e.getLong("dimension") == key);
                    // changeTxt reads "rangetxt" and "fixdimtxt" from data. These keys are filled
                    // earlier in this method from the parsed structures.
                    changeTxt(data, key == scenDimId ? 0 : 1);
                    if (key == bpDimId) {
                        hasBp.set(true);
                    }
                }
                // 取值成员信息
                value.forEach((id, propertyMap) -> {
                    DynamicObject mementry1 = mem.addNew();
                    // 情景、bp取值在本体范围，其他维度取值为通用限定类型
                    if (key == scenDimId || key == bpDimId) {
                        mementry1.set("limittype", ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
                    } else {
                        mementry1.set("limittype", ChkMemberRangeLimitTypeEnum.COMMON.getLimitType());
                    }
                    mementry1.set("memberid", id);
                    mementry1.set("membbound", propertyMap.get("membbound"));
                    mementry1.set("dimension", key);
                    mementry1.set("membboundtype", propertyMap.get("membboundtype"));
                    mementry1.set("propertyid", propertyMap.get("propertyid"));
                });
            });
        }

        // 若维度范围不含bp，增加bp维度
        if (!hasBp.get()) {
            DynamicObject mementry = mem.addNew();
            // With no BP anywhere, the model's ERpt process member is added with bound 10, which
            // matches the plain [ERpt] text appended below.
            mementry.set("memberid", MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(modelId), "ERpt").getId());
            mementry.set("membbound", 10);
            mementry.set("dimension", bpDimId);
            mementry.set("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
            mementry.set("limittype", ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
            // For example, "S:[A];" becomes "S:[A];BP:[ERpt];". The segment is appended directly,
            // without adding a separator of its own.
            vrangetxt = String.format("%sBP:[ERpt];", vrangetxt);
            data.put("vrangetxt", vrangetxt);
        }

        // 取值文本
        dyn.set("mfixdimtxt", buildMtxt(vfixDimMap));
    }

    /**
     * 适用范围
     *
     * @param dyn
     * @param effectivedate
     */
    private void buildEntryentityData(DynamicObject dyn, List<Map<String, Object>> effectivedate) {
        // Existing effective entries are cleared. Each input map then adds one entry, and a
        // readable text is built in parallel from the label, year name, scope text and period
        // name, ending with ';'. An empty list leaves no entries and an empty periodtxt.
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("effective");
        if (!entry.isEmpty()) {
            entry.clear();
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        String seqKey = "";
        String newSeqKey = "";
        for (Map<String, Object> p : effectivedate) {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("applytype", p.get("applytype"));
            // applytype "1" gives the applicable label; any other value gives the exception label.
            sb.append("1".equals(p.get("applytype").toString()) ? ResManager.loadKDString("适用", "CheckUpChkImportPlugin_18", "fi-bcm-formplugin") : ResManager.loadKDString("例外", "CheckUpChkImportPlugin_19", "fi-bcm-formplugin"));

            // 财年
            IDNumberTreeNode year = (IDNumberTreeNode) p.get("effectiveyear");
            // The year is optional per row; checkeffectivedate already rejects rows where both
            // year and period are absent.
            if (!ObjectUtils.isEmpty(year) && year != IDNumberTreeNode.NotFoundTreeNode) {
                newEntryObj.set("effectiveyear", year.getId());
                sb.append(year.getName());
            }
            // Yearscope defaults to 2 in the entry, but the switch below and the sequence key use
            // the raw value, so a missing scope prints the "selected year only" text and yields
            // "null" in the key.
            newEntryObj.set("yearscope", ObjectUtils.isEmpty(p.get("yearscope")) ? 2 : p.get("yearscope"));
            switch (p.get("yearscope") + "") {
                case "3":
                    sb.append(ResManager.loadKDString("已选及之前财年", "CheckUpChkImportPlugin_20", "fi-bcm-formplugin"));
                    break;
                case "4":
                    sb.append(ResManager.loadKDString("已选及之后财年", "CheckUpChkImportPlugin_21", "fi-bcm-formplugin"));
                    break;
                default:
                    sb.append(ResManager.loadKDString("仅已选财年", "CheckUpChkImportPlugin_22", "fi-bcm-formplugin"));
            }
            IDNumberTreeNode period = (IDNumberTreeNode) p.get("effectiveperiod");
            if (!ObjectUtils.isEmpty(period) && period != IDNumberTreeNode.NotFoundTreeNode) {
                newEntryObj.set("effectiveperiod", period.getId());
                sb.append(period.getName());
            }
            sb.append(';');

            // The sequence grows only when applytype, year id or yearscope differ from the
            // previous row, so consecutive rows sharing all three get the same seq. For example,
            // rows (1,Y1,3,P1), (1,Y1,3,P2), (2,Y1,3,P1) get seq 1, 1, 2.
            newSeqKey = "" + p.get("applytype") + "@" + (!ObjectUtils.isEmpty(year) ? year.getId() : "") + "@"
                    + p.get("yearscope");
            if (!seqKey.equals(newSeqKey)) {
                i++;
                seqKey = newSeqKey;
            }
            newEntryObj.set("seq", i);
        }
        dyn.set("periodtxt", sb.toString());
    }


    /**
     * 适用范围校验
     *
     * @param data
     */
    private void checkeffectivedate(JSONObject data) {
        // Reads the "effective" array and always puts an "effectivedate" list into data, which may
        // be empty, so buildDyn always receives a list. Each element needs both applytype and
        // yearscope, or neither, in which case it is skipped. Year and period numbers are resolved
        // to member nodes, and at least one of the two must be given.
        JSONArray effectiveJson = data.getJSONArray("effective");
        ArrayList<Map<String, Object>> effectivedate = new ArrayList<>(effectiveJson == null ? 0 : effectiveJson.size());
        if (effectiveJson != null) {
            String modelNum = MemberReader.findModelNumberById(modelId);
            for (Object entryJson : effectiveJson) {
                Map<String, Object> effectivedateMap = new HashMap<>();
                Object applytype = ((JSONObject) entryJson).get("applytype");
                Object yearscope = ((JSONObject) entryJson).get("yearscope");
                // 分组名称，财年范围不能为空
                if (ObjectUtils.isEmpty(applytype) && ObjectUtils.isEmpty(yearscope)) {
                    continue;
                } else if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {
                    throw new KDBizException(ResManager.loadKDString("分组名称，财年范围不能为空", "CheckUpChkImportPlugin_12", "fi-bcm-formplugin"));
                }
                effectivedateMap.put("applytype", applytype);
                effectivedateMap.put("yearscope", yearscope);
                JSONObject yearJson = (JSONObject) ((JSONObject) entryJson).get("effectiveyear");
                JSONObject periodJson = (JSONObject) ((JSONObject) entryJson).get("effectiveperiod");
                IDNumberTreeNode year = null;
                IDNumberTreeNode period = null;
                if (yearJson != null) {
                    // Year and period nodes are stored as IDNumberTreeNode objects, which
                    // buildEntryentityData casts back to read their id and name.
                    year = MemberReader.findFyMemberByNum(modelNum, yearJson.getString("number"));
                    if (year == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new KDBizException(ResManager.loadKDString("财年编码不存在", "CheckUpChkImportPlugin_13", "fi-bcm-formplugin"));
                    }
                    effectivedateMap.put("effectiveyear", year);
                }
                if (periodJson != null) {
                    period = MemberReader.findPeriodMemberByNum(modelNum, periodJson.getString("number"));
                    if (period == IDNumberTreeNode.NotFoundTreeNode) {
                        throw new KDBizException(ResManager.loadKDString("期间编码不存在", "CheckUpChkImportPlugin_14", "fi-bcm-formplugin"));
                    }
                    effectivedateMap.put("effectiveperiod", period);
                }
                if (ObjectUtils.isEmpty(year) && ObjectUtils.isEmpty(period)) {
                    throw new KDBizException(ResManager.loadKDString("财年期间不能都为空", "CheckUpChkImportPlugin_15", "fi-bcm-formplugin"));
                }
                effectivedate.add(effectivedateMap);
            }
        }
        data.put("effectivedate", effectivedate);
    }

    /**
     * 解析规则范围
     *
     * @param vrangetxt
     * @param modelId
     * @param data
     */
    private void parseVRangeStr2MemList(String vrangetxt, long modelId, JSONObject data) {
        // Turns the range text into one map per member with dimension id, member id, name, number,
        // bound, limit type and bound type. Spaces are removed first. ValidEntities and
        // InvalidEntities both map to the entity dimension; InvalidEntities gets limit type "2"
        // and every other prefix gets "1". For example, "ValidEntities:idescendants[E100]" yields
        // one entity row for E100 with limit type "1" and the bound converted from "idescendants".
        if (org.apache.commons.lang3.StringUtils.isEmpty(vrangetxt))
            return;

        // 去除空格
        vrangetxt = vrangetxt.replace(" ", "");
        int index = vrangetxt.indexOf(':');
        if (index == -1)
            return;

        List<Map<String, Object>> rangeDimList = new ArrayList<>(10);
        Map<String, DynamicObject> dimNum2DimMap = MemberReader.getDimDyoByModelId(modelId);
        String modelnum = MemberReader.findModelNumberById(modelId);
        Map<String, String> dimShortNum2NumMap = MemberReader.getDimensionShortNumber2NumberMap(modelnum);
        String[] dimArray = vrangetxt.split(";");
        for (String dimstr : dimArray) {
            int indexOf = dimstr.indexOf(":");
            if (indexOf == -1) {
                throw new KDBizException(ResManager.loadKDString("’编码勾稽校验范围‘不符合规范，请检查！",
                        "CheckUpChkImportPlugin_43", "fi-bcm-formplugin"));
            }
            String dimShortnumber = dimstr.substring(0, indexOf);
            // The limit type is decided before the prefix is rewritten to the entity short number,
            // because afterwards the two entity prefixes can no longer be told apart.
            String limitType = "InvalidEntities".equals(dimShortnumber) ? "2" : "1";
            if ("ValidEntities".equals(dimShortnumber) || "InvalidEntities".equals(dimShortnumber)) {
                dimShortnumber = DimTypesEnum.ENTITY.getShortNumber();
            }
            if (!dimShortNum2NumMap.containsKey(dimShortnumber)) {
                throw new KDBizException(String.format(ResManager.loadKDString("体系中不存在维度简码为%s的维度！",
                        "CheckUpChkImportPlugin_40", "fi-bcm-formplugin"), dimShortnumber));
            }

            String dimMemberStr = dimstr.substring(dimstr.indexOf(":") + 1);
            String[] memberArray = dimMemberStr.split(",");
            for (String memberStr : memberArray) {
                Map<String, Object> chkMemEntry = new HashMap<>(16);
                DynamicObject dimension = dimNum2DimMap.get(dimShortNum2NumMap.get(dimShortnumber));
                // Each member must be written as bound[number]. The bound is the text before '['
                // and the number is the text between the brackets.
                String memberNumber = memberStr.substring(memberStr.indexOf("[") + 1, memberStr.indexOf("]"));
                chkMemEntry.put("dimension", dimension.get("id"));

                String membBoundType;
                // A number without a colon is an ordinary dimension member, looked up in the
                // model. An id of -1 means it was not found.
                if (!memberNumber.contains(":")) {
                    IDNumberTreeNode member = MemberReader.findMemberByNumber(modelnum, dimension.getString("number"), memberNumber);
                    if (member.getId() == -1) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%1$s维度中不存在编码为%2$s的维度成员！",
                                        "CheckUpChkImportPlugin_41", "fi-bcm-formplugin"),
                                dimension.get("number"), memberNumber));
                    }
                    membBoundType = ChkMemberTypeEnum.DIMENSION.getMemberType();
                    chkMemEntry.put("memberid", member.getId());
                    chkMemEntry.put("membname", member.getName());
                    chkMemEntry.put("membnumber", member.getNumber());

                } else {
                    membBoundType = ChkMemberTypeEnum.PROPERTY.getMemberType();
                    // A number with a colon refers to a custom property value. Only the part after
                    // the colon is used to query the model's property values, and the owning
                    // property's name and number are then prefixed for display.
                    memberNumber = memberNumber.substring(memberNumber.indexOf(":") + 1);
                    DynamicObject member = QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
                            "id,propertyid,name,number",
                            new QFilter[]{new QFilter("model", "=", modelId),
                                    new QFilter("number", "=", memberNumber)});
                    if (member == null) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%1$s维度中不存在编码为%2$s的自定义属性成员！",
                                        "CheckUpChkImportPlugin_46", "fi-bcm-formplugin"),
                                dimension.get("number"), memberNumber));
                    }
                    DynamicObject custProp = QueryServiceHelper.queryOne("bcm_definedproperty",
                            "id,name,number",
                            new QFilter("id", "=", member.getLong("propertyid")).toArray());
                    chkMemEntry.put("memberid", member.getLong("id"));
                    chkMemEntry.put("propertyid", member.getLong("propertyid"));
                    chkMemEntry.put("membname", custProp.getString("name") + ":" + member.getString("name"));
                    chkMemEntry.put("membnumber", custProp.getString("number") + ":" + member.getString("number"));
                }
                // The bound text before '[' is converted to its stored number by
                // MemberRangeUtil.covertRangeNumber.
                chkMemEntry.put("membbound", MemberRangeUtil.covertRangeNumber(memberStr.substring(0, memberStr.indexOf("["))));
                chkMemEntry.put("limittype", limitType);
                chkMemEntry.put("membboundtype", membBoundType);
                rangeDimList.add(chkMemEntry);
            }
        }
        data.put("vrangeDimList", rangeDimList);
    }

    /**
     * 解析取值维度
     *
     * @param vfixdimtxt
     * @param modelId
     * @param data
     */
    private void parseVDimStr2MemMap(String vfixdimtxt, long modelId, JSONObject data) {
        // Parses fix-dimension text of the form "short:bound[num],...;" into a map of dimension id
        // to (member id to member properties). Unlike the range rows, these maps carry number and
        // name keys and no limit type. A member repeated in one segment overwrites its earlier
        // entry, and a dimension repeated in a later segment replaces the whole earlier map.
        if (vfixdimtxt == null)
            return;
        int indexOf = vfixdimtxt.indexOf(':');
        if (indexOf == -1)
            return;

        Map<Long, Map<Long, Map<String, Object>>> vfixDimMap = new HashMap<>(16);
        Map<String, DynamicObject> dimNum2DimMap = MemberReader.getDimDyoByModelId(modelId);
        String modelnum = MemberReader.findModelNumberById(modelId);
        Map<String, String> dimShortNum2NumMap = MemberReader.getDimensionShortNumber2NumberMap(modelnum);
        String[] dimArray = vfixdimtxt.split(";");
        for (String dimstr : dimArray) {
            int index = dimstr.indexOf(":");
            if (index == -1) {
                throw new KDBizException(ResManager.loadKDString("’编码公式适用维度‘不符合规范，请检查！",
                        "CheckUpChkImportPlugin_42", "fi-bcm-formplugin"));
            }
            String dimShortnumber = dimstr.substring(0, index);

            if (!dimShortNum2NumMap.containsKey(dimShortnumber)) {
                throw new KDBizException(String.format(ResManager.loadKDString("体系中不存在维度简码为%s的维度！",
                        "CheckUpChkImportPlugin_40", "fi-bcm-formplugin"), dimShortnumber));
            }

            String dimMemberStr = dimstr.substring(dimstr.indexOf(":") + 1);
            DynamicObject dimension = dimNum2DimMap.get(dimShortNum2NumMap.get(dimShortnumber));
            String[] memberArray = dimMemberStr.split(",");
            HashMap<Long, Map<String, Object>> map = new HashMap<>();
            for (String memberStr : memberArray) {
                Map<String, Object> chkMemEntry = new HashMap<>(16);
                String memberNumber = memberStr.substring(memberStr.indexOf("[") + 1, memberStr.indexOf("]"));

                // The same member and property resolution as in parseVRangeStr2MemList, with the
                // member id used as the key of the inner map.
                if (!memberNumber.contains(":")) {
                    IDNumberTreeNode member = MemberReader.findMemberByNumber(modelnum, dimension.getString("number"), memberNumber);
                    if (member.getId() == -1) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%1$s维度中不存在编码为%2$s的维度成员！",
                                        "CheckUpChkImportPlugin_41", "fi-bcm-formplugin"),
                                dimension.get("number"), memberNumber));
                    }
                    chkMemEntry.put("number", member.getNumber());
                    chkMemEntry.put("name", member.getName());
                    chkMemEntry.put("membbound", MemberRangeUtil.covertRangeNumber(memberStr.substring(0, memberStr.indexOf("["))));
                    chkMemEntry.put("membboundtype", ChkMemberTypeEnum.DIMENSION.getMemberType());
                    map.put(member.getId(), chkMemEntry);

                } else {
                    memberNumber = memberNumber.substring(memberNumber.indexOf(":") + 1);
                    DynamicObject member = QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
                            "id,propertyid,name,number",
                            new QFilter[]{new QFilter("model", "=", modelId),
                                    new QFilter("number", "=", memberNumber)});
                    if (member == null) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%1$s维度中不存在编码为%2$s的自定义属性成员！",
                                        "CheckUpChkImportPlugin_46", "fi-bcm-formplugin"),
                                dimension.get("number"), memberNumber));
                    }
                    DynamicObject custProp = QueryServiceHelper.queryOne("bcm_definedproperty",
                            "id,name,number",
                            new QFilter("id", "=", member.getLong("propertyid")).toArray());

                    chkMemEntry.put("number", custProp.getString("number") + ":" + member.getString("number"));
                    chkMemEntry.put("name", custProp.getString("name") + ":" + member.getString("name"));
                    chkMemEntry.put("membbound", MemberRangeUtil.covertRangeNumber(memberStr.substring(0, memberStr.indexOf("["))));
                    chkMemEntry.put("membboundtype", ChkMemberTypeEnum.PROPERTY.getMemberType());
                    chkMemEntry.put("propertyid", member.getLong("propertyid"));
                    map.put(member.getLong("id"), chkMemEntry);
                }

            }

            vfixDimMap.put(dimension.getLong("id"), map);
        }
        data.put("vfixDimMap", vfixDimMap);
    }

    /**
     * Moves one dimension's segment (type 0 scenario, type 1 process, found by its localized name)
     * from fixdimtxt into rangetxt. Each segment ends at the last ';' before the next ':' after
     * the name. For example, with N the scenario name, rangetxt "AB:x; N:y; C:z; " and fixdimtxt
     * "N:A;M:B;", the range part "N:y;" becomes "N:A;" and fixdimtxt becomes "M:B;".
     */
    private void changeTxt(Map<String, Object> data, int type) {
        String rangetxt = (String) data.get("rangetxt");
        String fixdimtxt = (String) data.get("fixdimtxt");
        String dimName;
        int rgBegin, rgEnd, fdBegin, fdEnd, nextDimIndex;

        if (type == 0) {
            dimName = ResManager.loadKDString("情景", "CheckUpChkImportPlugin_26", "fi-bcm-formplugin");

        } else {
            dimName = ResManager.loadKDString("过程", "CheckUpChkImportPlugin_28", "fi-bcm-formplugin");
        }

        rgBegin = rangetxt.indexOf(dimName);
        // The search starts one character past the name's own colon, so the colon that is found
        // belongs to the next segment, and the +1 makes a missing colon come out as 0.
        nextDimIndex = rangetxt.indexOf(":", rgBegin + dimName.length() + 1) + 1;

        if (rgBegin <= 0 || nextDimIndex <= 0) {
            rgEnd = rangetxt.length();
        } else {
            String subTxt = rangetxt.substring(rgBegin, nextDimIndex);
            // offset is the distance from that next colon back to the ';' that ends the current
            // segment. Subtracting it from nextDimIndex leaves the end just past that ';'.
            int offset = subTxt.lastIndexOf(":") - subTxt.lastIndexOf(";");
            rgEnd = nextDimIndex - offset;
        }

        fdBegin = fixdimtxt.indexOf(dimName);
        nextDimIndex = fixdimtxt.indexOf(":", fdBegin + dimName.length() + 1) + 1;

        // With no later segment, the fixdim segment runs to the end of the text.
        if (nextDimIndex <= 0) {
            fdEnd = fixdimtxt.length();
        } else {
            String subTxt = fixdimtxt.substring(fdBegin, nextDimIndex);
            int offset = subTxt.lastIndexOf(":") - subTxt.lastIndexOf(";");
            fdEnd = nextDimIndex - offset;
        }

        // If the name is found after the first character, the range segment is replaced. Otherwise
        // the fixdim segment is appended to the range text.
        if (rgBegin > 0) {
            rangetxt = rangetxt.replace(rangetxt.substring(rgBegin, rgEnd), fixdimtxt.substring(fdBegin, fdEnd));
        } else {
            rangetxt += fixdimtxt.substring(fdBegin, fdEnd);
        }
        // String.replace removes every occurrence of the moved segment from the fix-dimension
        // text.
        fixdimtxt = fixdimtxt.replace(fixdimtxt.substring(fdBegin, fdEnd), "");
        data.put("rangetxt", rangetxt);
        data.put("fixdimtxt", fixdimtxt);
    }

    private String cutTmp(String rightFormular) {
        // Keeps removing quoted "@TMP." references until none remain.
        while (rightFormular.contains("\"@TMP.")) {
            rightFormular = cutStr(rightFormular, "\"@TMP.");
        }
        return rightFormular;
    }

    private String cutStr(String r, String string) {
        if (r.contains(string)) {
            int i = r.indexOf(string);
            int j = i + 1;
            while (j < r.length() && r.charAt(j) != '\"') {
                j++;
            }
            j++;
            if (r.charAt(j) != ',') {
                i -= 1;
            } else {
                j += 1;
            }
            r.substring(i + string.length(), j - 2);
            String tmp = r.substring(0, i) + r.substring(j, r.length());
            if (tmp.contains(string)) {
                return cutStr(tmp, string);
            } else {
                return tmp;
            }
        }
        return r;
    }

    /**
     * A null or empty id list leaves the entry untouched. Otherwise the template entries are
     * replaced with one row per id, stored through the fbasedataid_id field.
     */
    private void setMultitemplateData(DynamicObject dyn, List<Long> multitemplates) {
        if (CollectionUtils.isEmpty(multitemplates)) {
            return;
        }
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("multitemplate");
        if (!entry.isEmpty()) {
            entry.clear();
        }
        multitemplates.forEach(multitemplate -> {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("fbasedataid_id", multitemplate);
        });
    }

    /**
     * The same replace-or-skip rule as setMultitemplateData, applied to the applicable-view
     * entries.
     */
    private void setMulCslSchemeData(DynamicObject dyn, List<Long> mulCslSchemes) {
        if (CollectionUtils.isEmpty(mulCslSchemes)) {
            return;
        }
        DynamicObjectCollection entry = dyn.getDynamicObjectCollection("mulcslscheme");
        if (!entry.isEmpty()) {
            entry.clear();
        }
        mulCslSchemes.forEach(mulCslScheme -> {
            DynamicObject newEntryObj = entry.addNew();
            newEntryObj.set("fbasedataid_id", mulCslScheme);
        });
    }

    /**
     * 成员-范围转换公式文本
     *
     * @param dimMap
     * @return
     */
    private String buildMtxt(Map<Long, Map<Long, Map<String, Object>>> dimMap) {
        // Renders fix dimensions as "dimNum-dimName@{member;member}; " groups. The entity
        // dimension uses the enum's short number and name, and other dimensions use their own
        // number and name. A member prints as "number-name", with "@rangeNumber-rangeName" added
        // unless its bound is VALUE_10 or the range has an empty number. Group order follows
        // HashMap iteration.
        if (dimMap == null)
            return "";
        StringBuilder rangeTxt = new StringBuilder();
        dimMap.forEach((dimensionId, dimPropertyMap) -> {
            String dimNum = MemberReader.getDimensionNumById(dimensionId);
            String dimName = MemberReader.getDimensionNameById(dimensionId);
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                rangeTxt.append(DimTypesEnum.ENTITY.getShortNumber()).append("-").append(DimTypesEnum.ENTITY.getName()).append("@{");
            } else {
                rangeTxt.append(dimNum).append("-").append(dimName).append("@{");
            }
            dimPropertyMap.forEach((k, v) -> {
                String number = v.get("number").toString();
                String name = v.get("name").toString();
                int scope = Integer.parseInt(v.get("membbound").toString());
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(scope);

                if (scope == RangeEnum.VALUE_10.getValue() || "".equals(rangeEnum.getNumber())) {
                    rangeTxt.append(number).append("-").append(name);
                } else {
                    rangeTxt.append(number).append("-").append(name).append("@").append(rangeEnum.getNumber()).append("-")
                            .append(rangeEnum.getName());
                }
                rangeTxt.append(";");
            });
            // Drops the trailing ';' after the last member before closing the group.
            if (rangeTxt.length() > 0) {
                rangeTxt.deleteCharAt(rangeTxt.length() - 1).append("};").append(' ');
            }

        });
        return rangeTxt.toString();
    }

    /**
     * 规则范围文本
     *
     * @param rangMemList
     * @return
     */
    private String buildRangeTxt(List<Map<String, Object>> rangMemList) {
        // Renders the range rows in a fixed order: scenario, included entity, excluded entity,
        // then process; rows of any other dimension are left out. Rows are grouped by dimension id
        // followed by limit type, so the key "123452" means dimension 12345 with limit type 2.
        // Splitting off the last character assumes the limit type is a single character.
        StringBuilder rangetxt = new StringBuilder();
        StringBuilder entityRangetxt = new StringBuilder();
        StringBuilder excludeEntityRangetxt = new StringBuilder();
        StringBuilder processRangetxt = new StringBuilder();

        Map<String, List<Map<String, Object>>> dim2RangListMap = rangMemList.stream()
                .collect(Collectors.groupingBy(m -> m.get("dimension") + (String) m.get("limittype")));
        dim2RangListMap.forEach((k, rangeMap) -> {
            long dimensionId = Long.parseLong(k.substring(0, k.length() - 1));
            int limitType = Integer.parseInt(k.substring(k.length() - 1));
            String dimNum = MemberReader.getDimensionNumById(dimensionId);
            // An entity group with limit type other than 1 goes to the excluded-entity text, and
            // the remaining entity groups go to the included-entity text.
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) && limitType != 1) {
                appendByDim(excludeEntityRangetxt, rangeMap, limitType, dimNum);
            } else if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                appendByDim(entityRangetxt, rangeMap, limitType, dimNum);
            } else if (DimTypesEnum.SCENARIO.getNumber().equals(dimNum)) {
                appendByDim(rangetxt, rangeMap, limitType, dimNum);
            } else if (DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
                appendByDim(processRangetxt, rangeMap, limitType, dimNum);

            }
        });
        return rangetxt.append(entityRangetxt).append(excludeEntityRangetxt).append(processRangetxt).toString();
    }

    /**
     * 规则范围文本
     *
     * @param singleRangetxt
     * @param rangeMap
     * @param limitType
     * @param dimNum
     */
    private void appendByDim(StringBuilder singleRangetxt, List<Map<String, Object>> rangeMap, int limitType, String dimNum) {
        // The segment label comes from CheckedSettingUtil.convertDim2ChkRange for the dimension
        // and limit type. Members are rendered from their display name and bound, joined by
        // commas, and the segment ends with "; ".
        singleRangetxt.append(CheckedSettingUtil.convertDim2ChkRange(dimNum, limitType)).append(":");
        List<String> membList = new ArrayList<>(rangeMap.size());
        rangeMap.forEach(r -> {
            String membstr = MemberRangeUtil.getMemberRangeStr(r.get("membname").toString(), (Integer) r.get("membbound"));
            membList.add(membstr);
        });
        singleRangetxt.append(String.join(",", membList)).append(";").append(' ');
    }

    /**
     * Renders each fix dimension as "dimName:member,member;" with no spaces, and a null map gives
     * "". changeTxt later searches this text by dimension name.
     */
    private String bulidFixDimTxt(Map<Long, Map<Long, Map<String, Object>>> dimMap) {
        StringBuilder fixdimTxt = new StringBuilder();
        if (dimMap == null)
            return "";
        dimMap.forEach((dimensionId, membMap) -> {
            String dimName = MemberReader.getDimensionNameById(dimensionId);
            fixdimTxt.append(dimName).append(":");
            List<String> membList = new ArrayList<>(membMap.size());
            membMap.forEach((k, v) -> {
                String membstr = MemberRangeUtil.getMemberRangeStr(v.get("name").toString(), (Integer) v.get("membbound"));
                membList.add(membstr);
            });
            fixdimTxt.append(String.join(",", membList)).append(";");
        });
        return fixdimTxt.toString();
    }

    /**
     * Resolves an organization by number within a view. An empty view is only accepted for the
     * number "Entity", which is returned without any view check. A found node whose cslscheme
     * differs from the requested view is replaced by the first share node in that view, or
     * NotFoundTreeNode when none matches. For example, E1 held in V1 and shared into V2 resolves
     * for V2 to the share node, and for V3 to not found.
     */
    private IDNumberTreeNode getOrgByNumberAndCslscheme(String number, String cslschemeNumber, long modelId) {
        if (StringUtils.isEmpty(cslschemeNumber) && !"Entity".equals(number)) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), number);
        if (IDNumberTreeNode.NotFoundTreeNode != org && !"Entity".equals(number) && !cslschemeNumber.equals(org.getProperty("cslscheme").toString())) {
            return org.getShareNodes().stream().filter(o -> cslschemeNumber.equals(o.getProperty("cslscheme").toString())).findAny().orElse(IDNumberTreeNode.NotFoundTreeNode);
        }
        return org;
    }

    /**
     * Groups the templates by number and sorts each group by versionnumber ascending. If the
     * lowest version is 1, that version's id is taken; otherwise the highest version's id is
     * taken. For example, versions {1,2,3} give the id of version 1, and {2,3} give the id of
     * version 3.
     */
    private Map<String, Long> templateNumber2FirstVersionId(List<DynamicObject> dys) {
        Map<String, Long> templateNumber2FirstVersionId = new HashMap<>();
        Map<String, List<DynamicObject>> map = dys.stream().collect(Collectors.groupingBy(dy -> dy.getString("number")));
        map.forEach((number, list) -> list.sort(Comparator.comparingInt(dy -> dy.getInt("versionnumber"))));
        map.forEach((number, list) -> {
            if (1 == list.get(0).getInt("versionnumber")) {
                templateNumber2FirstVersionId.put(number, list.get(0).getLong("id"));
            } else {
                templateNumber2FirstVersionId.put(number, list.get(list.size() - 1).getLong("id"));
            }
        });
        return templateNumber2FirstVersionId;
    }

    private QFilter[] getUniqueFilters(ImportBillData rowdata) {
        JSONObject data = rowdata.getData();
        QFilter modelFilter = new QFilter("model", "=", this.modelId);
        QFilter qf = new QFilter("number", "=", data.getString("number"));
        return new QFilter[]{modelFilter, qf};
    }

    private DynamicObjectCollection getDimensions(Long modelId) {

        return ThreadCache.get("chk_importbcm_dimension" + modelId,
                () -> QueryServiceHelper.query("bcm_dimension", "number,shortnumber",
                        new QFilter[]{new QFilter("model", "=", modelId)}));

    }

    /**
     * Filters the thread-cached template list to the requested numbers while excluding MSN and
     * OTHERWP types, so templates of those types never count as found.
     */
    private List<DynamicObject> getTemplates(Set<String> templateNumbers, Long modelId) {
        DynamicObjectCollection templates = this.getTemplates();
        return templates.stream().filter(dy -> {
            boolean isAllowedType = !String.valueOf(TemplateTypeEnum.MSN.getType()).equals(dy.getString("templatetype"))
                    && !String.valueOf(TemplateTypeEnum.OTHERWP.getType()).equals(dy.getString("templatetype"));
            return templateNumbers.contains(dy.getString("number")) && isAllowedType;
        }).collect(Collectors.toList());
    }

    private DynamicObjectCollection getTemplates() {
        // Cached in ThreadCache under a model-based key, so every row handled on the same thread
        // shares one query of the model's templates.
        return ThreadCache.get("chk_importbcm_templateentity" + this.modelId,
                () -> QueryServiceHelper.query("bcm_templateentity", "templatetype,number,name,id,versionnumber",
                        new QFilter[]{new QFilter("model", "=", this.modelId)}));
    }

    private DynamicObjectCollection getCslSchemes() {
        // Thread-cached list of the model's consolidation schemes, shared by all rows checked on
        // the same thread.
        return ThreadCache.get("chk_importbcm_cslscheme" + this.modelId, () -> QueryServiceHelper
                .query("bcm_cslscheme", "number,name,id", new QFilter[]{new QFilter("model", "=", this.modelId)}));
    }

    private List<DynamicObject> getCslSchemes(Set<String> cslSchemeNumbers, Long modelId) {
        // Keeps only the schemes whose number is in the requested set; checkCslScheme reports
        // whatever numbers remain unmatched.
        DynamicObjectCollection cslSchemes = this.getCslSchemes();
        return cslSchemes.stream().filter(dy -> cslSchemeNumbers.contains(dy.getString("number")))
                .collect(Collectors.toList());
    }

    private DynamicObject getDimSetting() {
        // Thread-cached display setting for the model, passed to the formula translations in
        // buildDyn.
        return ThreadCache.get("chk_importbcm_chkdisplaysetting" + this.modelId + "getDimSetting", () -> ChkCheckServiceHelper
                .getDimSetting(new QFilter("model", "=", this.modelId)));
    }

    private List<String> getDimNumberList() {
        // Thread-cached list of dimension numbers, filled by ChkCheckServiceHelper.getDimSetting
        // through the list it is given.
        return ThreadCache.get("chk_importbcm_chkdisplaysetting" + this.modelId + "getDimNumberList", () -> {
            List<String> dimNumberList = new ArrayList<>();
            ChkCheckServiceHelper.getDimSetting(
                    new QFilter("model", "=", this.modelId), dimNumberList);
            return dimNumberList;
        });
    }
}
