/*
 * Imports derive rules for one integration scheme from the first sheet of an uploaded xlsx file.
 * getDatas first loads the scheme's field list into isBaseEntList, then reads each row's code,
 * name and semicolon-separated condition string, validating them and recording a row error for
 * each failure. getData4Save turns the accepted rows into di_deriverule objects with one entry per
 * condition. saveRules runs inside a new transaction: it skips codes that are already enabled,
 * deletes disabled rules according to the import mode and saves the rest. Row errors and the
 * success count are kept on the instance and read back through getErrorMsgs and getSuccessCount.
 */
package kd.fi.bcm.formplugin.intergration.di.importexport;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.service.IDIImportService;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.common.enums.integration.di.DiConditionEnum;
import kd.fi.bcm.common.enums.integration.di.DiDeriveRuleFieldTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.usermodel.CellBase;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Stateful importer: the three instance fields are filled during importData, so one instance
 * serves a single import and its results are read afterwards.
 */
public class DIDeriveRuleImportImp implements IDIImportService {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DIDeriveRuleImportImp.class);


    /**
     * Set only by saveRules to the number of rules handed to the save call, so it stays 0 when no
     * row is accepted or the import stops early.
     */
    protected Integer successCount = 0;

    /**
     * Holds DeriveRuleImportFailData entries in the order found; it is never cleared, so messages
     * pile up if the same instance imports again.
     */
    protected List<Object> errorMsgCollection = new ArrayList<>(16);

    /**
     * Scheme fields keyed by field number, each a map with id, name, number and, when a matching
     * column is found, datatype and fieldtype; filled by getDatas and read by checkRule,
     * validateRuleCondition and getData4Save, so getDatas must run first.
     */
    private Map<String, Map<String, Object>> isBaseEntList = new HashMap<>(16);

    /**
     * Reads and validates the file first, then builds the rule objects; invalid rows have already
     * been logged as errors, so an empty result just returns without opening a transaction.
     */
    @Override
    public void importData(String excelUrl, final long schemeId, String importModel) {
        List<Object[]> datas = getDatas(excelUrl, schemeId);

        List<DynamicObject> ruleList = getData4Save(schemeId, datas);
        if (ruleList.size() == 0) {
            return;
        }

        // TX.requiresNew opens its own transaction, so the deletes and the save in saveRules are
        // committed or rolled back together, apart from any outer transaction.
        try (final TXHandle tx = TX.requiresNew()) {
            try {
                saveRules(schemeId, ruleList, importModel);
            } catch (Exception e1) {
                // Marking rollback before rethrowing undoes any deletes already done, so a failed
                // save cannot leave the scheme with rules removed but not replaced.
                tx.markRollback();
                logger.error(e1);
                throw new KDBizException(e1.getMessage());
            }
        }
    }

    /**
     * Works on the codes of all imported rules, including those that will be skipped, when
     * choosing what to delete in OVERRIDENEW mode.
     */
    private void saveRules(long schemeId, List<DynamicObject> ruleList, String importModel) {
        List<String> numbers = ruleList.stream().map(dyn -> dyn.getString("number")).collect(Collectors.toList());
        // Finds imported codes that already exist in this scheme with status 1; those rules must
        // not be overwritten.
        List<String> enableNums = QueryServiceHelper.query("di_deriverule", "number", new QFilter[]{
                new QFilter("scheme", "=", schemeId), new QFilter("number", "in", numbers), new QFilter("status", "=", "1")
        }).stream().map(dyn -> dyn.getString("number")).collect(Collectors.toList());

        if (enableNums.size() > 0) {
            // Row -1 marks a message that belongs to the whole file rather than to one sheet row.
            addErrorMsg(-1,
                    String.format(ResManager.loadKDString("编码为：%s 的规则已存在且启用，不能导入。", "DIDeriveRuleImportImp_18", "fi-bcm-formplugin", new Object[0]),
                            JSON.toJSONString(enableNums)));
        }
        // Keeps only rules whose code is not enabled; for example, importing A, B and C with B
        // enabled saves A and C and sets the success count to 2.
        List<DynamicObject> canDeleteNums = ruleList.stream().filter(dyn -> !enableNums.contains(dyn.getString("number"))).collect(Collectors.toList());
        this.successCount = canDeleteNums.size();

        // NEW deletes every disabled rule of the scheme; OVERRIDENEW deletes only disabled rules
        // whose codes are in the file; any other mode deletes nothing and simply saves. The status
        // 0 filter in deleteRules keeps enabled rules in every mode.
        if (ImportStartData.ImportStartTypeEnum.NEW.getType().equals(importModel)) {
            //删除
            deleteRules(schemeId, null);
        } else if (ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType().equals(importModel)) {
            deleteRules(schemeId, numbers);
        }
        OperateOption op = OperateOption.create();
        // Passes updateModifyDate=false to the save, matching the empty modifier and modify time
        // set in getData4Save.
        op.setVariableValue("updateModifyDate", "false");
        //保存
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("di_deriverule"), canDeleteNums.toArray(), op);
    }

    /**
     * A null list means no code filter, so every disabled rule of the scheme matches; a list
     * limits the delete to those codes.
     */
    private void deleteRules(long schemeId, List<String> numbers) {
        QFilter qf = new QFilter("scheme", "=", schemeId);
        qf.and("status", "=", "0");
        if (numbers != null) {
            qf.and("number", "in", numbers);
        }
        DeleteServiceHelper.delete("di_deriverule", qf.toArray());
    }

    /**
     * Each data row is {code, name, list of condition arrays} as built by getDatas; the new rule
     * starts with status 0, that is disabled, and records the current user and time as its
     * creator.
     */
    private List<DynamicObject> getData4Save(long schemeId, List<Object[]> datas) {
        List<DynamicObject> ruleList = new ArrayList<>(datas.size());
        datas.forEach(dataRow -> {
            DynamicObject newDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("di_deriverule"));
            newDy.set("status", "0");
            newDy.set("creator", RequestContext.get().getCurrUserId());
            newDy.set("createtime", TimeServiceHelper.now());
            newDy.set("modifier", null);//导入不更新修改人
            newDy.set("modifytime", null);
            newDy.set("number", dataRow[0]);
            newDy.set("name", dataRow[1]);
            newDy.set("scheme", schemeId);
            newDy.set("templatecatalog", null);
            newDy.set("description", "");

            DynamicObjectCollection entryentity = newDy.getDynamicObjectCollection("entryentity");
            // Each array is {field number in lower case, condition type, condition value, code
            // rule, code rule value}, as produced by checkRule.
            List<String[]> rules = (List<String[]>) dataRow[2];
            rules.forEach(rule -> {
                DynamicObject addNew = entryentity.addNew();
                // checkRule already confirmed the field key exists, so this lookup is not null;
                // fieldtype may still be missing when no column matched, and then null is stored.
                addNew.set("basefield", isBaseEntList.get(rule[0]).get("id"));
                addNew.set("fieldtype", isBaseEntList.get(rule[0]).get("fieldtype"));
                // The condition type is stored as its enum code; it can only fail to resolve when
                // the condition value is also empty, and then null is stored.
                addNew.set("conditontype", DiConditionEnum.getEnumByNumber(rule[1]) == null ? null : DiConditionEnum.getEnumByNumber(rule[1]).getCode());
                addNew.set("conditonvalue", rule[2]);
                addNew.set("coderule", getCodeRule(rule[3]));
                addNew.set("coderulevalue", rule[4]);
            });
            ruleList.add(newDy);
        });
        return ruleList;
    }

    /**
     * Maps the validated text to a stored flag: empty gives "", "prefix" gives "p", and anything
     * else gives "s", which after validateRuleCondition can only be "suffix".
     */
    private String getCodeRule(String codeRule) {
        return StringUtils.isEmpty(codeRule) ? "" : "prefix".equals(codeRule) ? "p" : "s";
    }

    private List<Object[]> getDatas(String excelUrl, long schemeId) {
        List<Object[]> datas = new ArrayList<>(10);
        //[number,fieldtype]
        this.isBaseEntList = getISBaseEntList(schemeId);

        // Holds codes already accepted from this file; a code is added only after its row passes
        // every check, so a later row reusing the code of a rejected row is not reported as a
        // duplicate.
        Set<String> repeatNums = new HashSet<>(10);
        // 文件服务对象
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = service.getInputStream(excelUrl)) {
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
            // getLastRowNum is zero-based and inclusive, hence the <= bound; row indexes stored
            // with errors use the same zero-based numbering.
            int lastRowNum = sheet.getLastRowNum();
            for (int rowIndex = 1 /*第二行开始是第一行是标注*/; rowIndex <= lastRowNum; rowIndex++) {
                XSSFRow row = sheet.getRow(rowIndex);
                // 空行跳过，仅部分字段为空时记录错误
                if (isEmptyRow(row)) {
                    if (!isAllEmpty(row)) {
                        addErrorMsg(rowIndex, ResManager.loadKDString("存在字段信息为空。",
                                "DIDeriveRuleImportImp_0", "fi-bcm-formplugin", new Object[0]));
                    }
                    continue;
                }
                // The checks run in a fixed order and each failure records one message and skips
                // the row, so a row reports at most one error.
                if (StringUtils.isEmpty(getCellValueByCell(row.getCell(0))) || StringUtils.isEmpty(getCellValueByCell(row.getCell(1)))) {
                    addErrorMsg(rowIndex, ResManager.loadKDString("编码或名称为空，请修改后重试。",
                            "DIDeriveRuleImportImp_1", "fi-bcm-formplugin", new Object[0]));
                    continue;
                }
                // The code is validated by BCMNumberRule before the duplicate check, so badly
                // formed codes are reported as format errors even when repeated.
                if (!BCMNumberRule.checkNumber(getCellValueByCell(row.getCell(0)))) {
                    addErrorMsg(rowIndex, ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "DIDeriveRuleImportImp_2", "fi-bcm-formplugin", new Object[0]));
                    continue;
                }
                if (repeatNums.contains(getCellValueByCell(row.getCell(0)))) {
                    addErrorMsg(rowIndex, ResManager.loadKDString("编码在导入文件中已存在，跳过导入。", "DIDeriveRuleImportImp_17", "fi-bcm-formplugin", new Object[0]));
                    continue;
                }
                // checkRule returns a String on error and a List of condition arrays on success,
                // so the instanceof test tells the two apart.
                Object result = checkRule(getCellValueByCell(row.getCell(2)));
                if (result instanceof String) {
                    addErrorMsg(rowIndex, (String) result);
                    continue;
                }
                repeatNums.add(getCellValueByCell(row.getCell(0)));
                Object[] data = new Object[3];
                data[0] = getCellValueByCell(row.getCell(0));
                data[1] = getCellValueByCell(row.getCell(1));
                data[2] = result;
                datas.add(data);

            }
        } catch (IOException e) {
            logger.error("写入文件失败", e);
            throw new KDBizException(ResManager.loadKDString("打开excel失败", "DIDeriveRuleImportImp_3", "fi-bcm-formplugin", new Object[0]));
        } catch (Exception e) {
            logger.error("导入失败", e);
            throw new KDBizException(ResManager.loadKDString("导入失败,请检查模板格式", "DIDeriveRuleImportImp_4", "fi-bcm-formplugin", new Object[0]));
        }
        return datas;
    }

    /**
     * Parses conditions written as field("type","value","coderule","coderulevalue") separated by
     * ';', for example f1("a","1","prefix","X");f2("b","","","") gives two arrays keyed f1 and f2.
     * An empty string returns an empty list, so the rule is saved with no entries.
     */
    private Object checkRule(String ruleValue) {
        Map<String, String[]> reMap = new HashMap<>(10);
        if (StringUtils.isEmpty(ruleValue)) {
            return new ArrayList<>(reMap.values());
        }
        // String.split drops a trailing empty piece, so a final ';' is accepted, but an empty
        // piece between two semicolons fails the whole-string match below.
        String[] filters = ruleValue.split(";");
        // 格式：字段("条件类型","条件值","规则编码","规则编码值")
        String regex = "(\\w+)\\(\"([^\"]*)\",\"([^\"]*)\",\"([^\"]*)\",\"([^\"]*)\"\\)";
        Pattern pattern = Pattern.compile(regex);
        for (String filter : filters) {
            Matcher matcher = pattern.matcher(filter);
            // matches() needs the whole piece to fit the pattern, so spaces around it or inside
            // the quote-comma separators make it invalid; values themselves cannot contain a
            // double quote.
            if (!matcher.matches()) {
                return ResManager.loadKDString("派生条件格式不对。", "DIDeriveRuleImportImp_6", "fi-bcm-formplugin", new Object[0]);
            }
            // Field names are compared in lower case against the keys from bcm_isbaseentlist, so a
            // field whose stored number has upper-case letters is never found.
            if (!isBaseEntList.containsKey(matcher.group(1).toLowerCase())) {
                return String.format(ResManager.loadKDString("派生条件字段%s不存在。", "DIDeriveRuleImportImp_5", "fi-bcm-formplugin", new Object[0]), matcher.group(1));
            }
            Optional<String> msg = validateRuleCondition(matcher.group(1).toLowerCase(), matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5));
            if (msg.isPresent()) {
                return msg.get();
            }
            String[] parameters = new String[5];
            parameters[0] = matcher.group(1).toLowerCase();
            parameters[1] = matcher.group(2);
            parameters[2] = matcher.group(3);
            parameters[3] = matcher.group(4);
            parameters[4] = matcher.group(5);

            // Duplicates are detected only after the piece has passed validation; because the
            // result comes from HashMap.values(), entry order in the saved rule need not follow
            // the order in the cell.
            if (reMap.containsKey(matcher.group(1).toLowerCase())) {
                return String.format(ResManager.loadKDString("派生条件字段%s重复。", "DIDeriveRuleImportImp_16", "fi-bcm-formplugin", new Object[0]), matcher.group(1));
            }
            reMap.put(matcher.group(1).toLowerCase(), parameters);
        }
        return new ArrayList<>(reMap.values());
    }

    /**
     * Returns the first problem found, or empty when the condition is valid. A non-empty value
     * requires a known condition type; an empty value is allowed only when the type is blank or is
     * one that needs no value.
     */
    private Optional<String> validateRuleCondition(String field, String conditonType, String conditonValue, String codeRule, String codeRuleValue) {
        String fieldtype = (String) isBaseEntList.get(field).get("fieldtype");
        DiDeriveRuleFieldTypeEnum fieldTypeEnum = DiDeriveRuleFieldTypeEnum.getEnumByCode(fieldtype);
        DiConditionEnum condtionEnum = DiConditionEnum.getEnumByNumber(conditonType);
        if (StringUtils.isNotEmpty(conditonValue)) {
            if (condtionEnum == null) {
                return Optional.of(ResManager.loadKDString("派生条件【条件类型】未设置，请维护完整数据。", "DIDeriveRuleImportImp_7", "fi-bcm-formplugin", new Object[0]));
            }

            String msg = "";

            // The branches are exclusive: NUMBERIC and INT fields go only through their own
            // checks, and the two-part BETWEEN check applies to every other field type.
            if (DiDeriveRuleFieldTypeEnum.NUMBERIC == fieldTypeEnum) {
                msg = validateNumber(condtionEnum, conditonValue);
            } else if (DiDeriveRuleFieldTypeEnum.INT == fieldTypeEnum) {
                msg = validateInt(condtionEnum, conditonValue);
            } else if (DiConditionEnum.BETWEEN == condtionEnum) {
                msg = validateBetween(conditonValue);
            }

            if (StringUtils.isNotEmpty(msg)) {
                return Optional.of(msg);
            }

        } else {
            if (condtionEnum != null && !condtionEnum.isNonCondValue()) {
                return Optional.of(ResManager.loadKDString("派生条件【条件值】未设置，请维护完整数据。", "DIDeriveRuleImportImp_8", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // XOR is true when exactly one of the pair is empty, so both must be set or both left
        // empty; for example "prefix" with an empty value is rejected.
        if (StringUtils.isEmpty(codeRule) ^ StringUtils.isEmpty(codeRuleValue)) {
            return Optional.of(ResManager.loadKDString("派生条件规则编码或规则编码值未设置，请维护完整数据。", "DIDeriveRuleImportImp_9", "fi-bcm-formplugin", new Object[0]));
        }
        if (StringUtils.isNotEmpty(codeRule) && (!"prefix".equals(codeRule) && !"suffix".equals(codeRule))) {
            return Optional.of(ResManager.loadKDString("派生条件规则编码应为“prefix”或者“suffix”，请维护并重试。", "DIDeriveRuleImportImp_15", "fi-bcm-formplugin", new Object[0]));
        }
        return Optional.empty();
    }

    /**
     * For multi-value types each comma-separated piece must parse as a number, but empty pieces
     * are skipped, so "1,,2" passes. For single-value types the whole value must parse, and
     * pattern and IN-style types are rejected for numeric fields.
     */
    private String validateNumber(DiConditionEnum condtionEnum, String conditonvalue) {
        if (condtionEnum.isMultiCondValue()) {
            for (String s : conditonvalue.split(",")) {
                if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(s) && !NumberUtils.isNumber(s)) {
                    return ResManager.loadKDString("派生条件【条件值】设置错误，无法转换为数值。", "DIDeriveRuleImportImp_10", "fi-bcm-formplugin", new Object[0]);
                }
            }
        } else {
            if (condtionEnum.isSingleCondValue()) {
                if (!NumberUtils.isNumber(conditonvalue)) {
                    return ResManager.loadKDString("派生条件【条件值】设置错误，无法转换为数值。", "DIDeriveRuleImportImp_10", "fi-bcm-formplugin", new Object[0]);
                }
            }
            if (DiConditionEnum.LIKE == condtionEnum || DiConditionEnum.NOT_LIKE == condtionEnum
                    || DiConditionEnum.LLIKE == condtionEnum || DiConditionEnum.RLIKE == condtionEnum
                    || DiConditionEnum.IN == condtionEnum || DiConditionEnum.NOT_IN == condtionEnum) {
                return ResManager.loadKDString("派生条件中数值类型不支持包含，不包含，以..开始，以..结束，在..中，不在..中等条件类型。", "DIDeriveRuleImportImp_11", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return "";// 通过校验
    }

    /**
     * Same structure as validateNumber, but NumberUtils.isDigits accepts only the characters 0 to
     * 9, so "-5" and "1.0" fail; unlike numeric fields, IN and NOT_IN are allowed here.
     */
    private String validateInt(DiConditionEnum condtionEnum, String conditonvalue) {
        if (condtionEnum.isMultiCondValue()) {
            for (String s : conditonvalue.split(",")) {
                if (StringUtils.isNotEmpty(s) && !NumberUtils.isDigits(s)) {
                    return ResManager.loadKDString("派生条件【条件值】设置错误，无法转换为整型。", "DIDeriveRuleImportImp_12", "fi-bcm-formplugin", new Object[0]);
                }
            }
        } else {
            if (condtionEnum.isSingleCondValue()) {
                if (!NumberUtils.isDigits(conditonvalue)) {
                    return ResManager.loadKDString("派生条件【条件值】设置错误，无法转换为整型。", "DIDeriveRuleImportImp_12", "fi-bcm-formplugin", new Object[0]);
                }
            }
            if (DiConditionEnum.LIKE == condtionEnum || DiConditionEnum.NOT_LIKE == condtionEnum
                    || DiConditionEnum.LLIKE == condtionEnum || DiConditionEnum.RLIKE == condtionEnum) {
                return ResManager.loadKDString("派生条件中整型类型不支持包含，不包含，以..开始，以..结束等条件类型。", "DIDeriveRuleImportImp_13", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return "";// 通过校验
    }

    /**
     * Needs exactly two non-empty comma-separated parts: "1,100" passes; "1," splits to one part
     * and ",100" has an empty first part, so both fail, as does "1,2,3".
     */
    private String validateBetween(String conditonValue) {
        String[] vs = conditonValue.split(",");
        if (vs.length != 2 || Arrays.stream(vs).filter(StringUtils::isNotEmpty).count() < 2) {
            return ResManager.loadKDString("派生条件【条件值】设置错误，不符合在..之间，如1,100。", "DIDeriveRuleImportImp_14", "fi-bcm-formplugin", new Object[0]);
        }
        return "";// 通过校验
    }

    @Override
    public List<Object> getErrorMsgs() {
        return errorMsgCollection;
    }

    @Override
    public Integer getSuccessCount() {
        return successCount;
    }

    /**
     * Looks only at the first three cells, the code, name and condition columns; a row is empty
     * when each of them is missing or has no raw value, and a null row counts as empty.
     */
    protected boolean isEmptyRow(XSSFRow row) {
        if (null == row) {
            return true;
        }
        boolean isEmpty = true;
        int maxCol = 2;
        for (int i = 0; i <= maxCol; i++) {
            if (null != row.getCell(i) && StringUtils.isNotEmpty(row.getCell(i).getRawValue())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * True when each of the first three cells is missing or has no raw value.
     */
    private boolean isAllEmpty(XSSFRow row) {
        return row == null ||
                (row.getCell(0) == null || StringUtils.isEmpty(row.getCell(0).getRawValue())) &&
                (row.getCell(1) == null || StringUtils.isEmpty(row.getCell(1).getRawValue())) &&
                (row.getCell(2) == null || StringUtils.isEmpty(row.getCell(2).getRawValue()));
    }

    private void addErrorMsg(int rowNumber, String msg) {
        errorMsgCollection.add(new DeriveRuleImportFailData(rowNumber, msg));
    }

    /**
     * Loads the scheme's fields from bcm_isbaseentlist keyed by number; with none, an empty map is
     * returned and every condition field is then reported as not existing. Otherwise datatype and
     * fieldtype are filled from the scheme's data source.
     */
    private Map<String, Map<String, Object>> getISBaseEntList(long schemeId) {
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_isbaseentlist", "id,name,number", qFilter.toArray(), "number");
        if (query.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<String, Map<String, Object>> map = new HashMap<>(query.size());
        query.forEach(e -> {
            HashMap<String, Object> res = new HashMap<>(16);
            res.put("id", e.getLong("id"));
            res.put("name", e.getString("name"));
            res.put("number", e.getString("number"));
            map.put(e.getString("number"), res);
        });
        //增加数据类型和派生规则字段类型
        DynamicObject isscheme = QueryServiceHelper.queryOne("bcm_isscheme", "sourceobj,extendstable,datasrctype,singlemetric", new QFilter[]{new QFilter("id", "=", schemeId)});
        // The field named by singlemetric is always typed NUMBERIC, whatever its source data type.
        String singlemetric = isscheme.getString("singlemetric");
        // For a service-object source, the property list of the isc_metadata_schema entry is
        // matched to fields by prop_name; properties with no matching field are ignored.
        if (isscheme.get("sourceobj") != null && DIDataSrcTypeEnum.InServiceObj.getValue().equals(isscheme.getString("datasrctype"))) {
            DynamicObject src = BusinessDataServiceHelper.loadSingle(isscheme.getLong("sourceobj"), "isc_metadata_schema", "group,prop_entryentity.prop_name,prop_entryentity.prop_label,prop_entryentity.data_type");
            DynamicObjectCollection prop_entryentity = src.getDynamicObjectCollection("prop_entryentity");
            prop_entryentity.forEach(p -> {
                Map<String, Object> res = map.get(p.getString("prop_name"));
                if (res != null) {
                    res.put("datatype", p.getString("data_type"));
                    if (p.getString("prop_name").equals(singlemetric)) {
                        res.put("fieldtype", DiDeriveRuleFieldTypeEnum.NUMBERIC.getCode());
                    } else {
                        // searchEnumByDB may return null for an unrecognised data type, and then
                        // the field keeps no fieldtype entry.
                        DiDeriveRuleFieldTypeEnum fieldtype = DiDeriveRuleFieldTypeEnum.searchEnumByDB(p.getString("data_type"));
                        if (fieldtype != null) {
                            res.put("fieldtype", fieldtype.getCode());
                        }
                    }
                }
            });

        } else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(isscheme.getString("datasrctype"))) {
            String extendstable = isscheme.getString("extendstable");
            // For a table in the current system, the table name is lower-cased before checking
            // that it exists on the BCM route, so a missing or unknown table leaves every field
            // without type information.
            if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(extendstable) && DB.getTables(BCMConstant.DBROUTE).contains(extendstable.toLowerCase(Locale.ENGLISH))) {
                List<FieldInfo> columnNames = DB.getFieldInfo(BCMConstant.DBROUTE, extendstable);
                columnNames.forEach(p -> {
                    Map<String, Object> res = map.get(p.getFieldName());
                    if (res != null) {
                        res.put("datatype", p.getDataType());
                        if (p.getFieldName().equals(singlemetric)) {
                            res.put("fieldtype", DiDeriveRuleFieldTypeEnum.NUMBERIC.getCode());
                        } else {
                            DiDeriveRuleFieldTypeEnum fieldtype = DiDeriveRuleFieldTypeEnum.searchEnumByDB(p.getDataType());
                            if (fieldtype != null) {
                                res.put("fieldtype", fieldtype.getCode());
                            }
                        }
                    }
                });
            }
        }
        return map;
    }

    /**
     * Converts any cell to text; a missing cell or one whose text is blank after trimming gives
     * "".
     */
    public static String getCellValueByCell(CellBase cell) {
        if (cell == null || cell.toString().trim().equals("")) {
            return "";
        }
        String cellValue = "";
        //检查单元格数据类型
        CellType cellType = cell.getCellType();
        switch (cellType) {
            case STRING: // 字符串
                cellValue = cell.getStringCellValue();
                break;
            case BOOLEAN: // Boolean
                cellValue = cell.getBooleanCellValue() + "";
                break;
            case FORMULA: // 公式
                // A formula gives its cached result, so no formula is evaluated here; cached
                // results other than numeric or string leave the value "".
                CellType cachedFormulaResultType = cell.getCachedFormulaResultType();
                if (CellType.NUMERIC == cachedFormulaResultType) {
                    cellValue = String.valueOf(cell.getNumericCellValue());
                } else if (CellType.STRING == cachedFormulaResultType) {
                    cellValue = cell.getStringCellValue();
                }
                break;
            case NUMERIC: // 数值
                // 日期格式
                short format = cell.getCellStyle().getDataFormat();
                if (DateUtil.isCellDateFormatted(cell)) {
                    SimpleDateFormat sdf = null;
                    // The built-in format index picks the date pattern: some indexes give time
                    // only, some date only, and any other date format gives the full date and
                    // time.
                    if (format == 20 || format == 32) {
                        sdf = new SimpleDateFormat("HH:mm");
                    } else if (format == 14 || format == 31 || format == 57 || format == 58) {
                        sdf = new SimpleDateFormat("yyyy-MM-dd");
                    } else {
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    }
                    // 日期
                    try {
                        cellValue = sdf.format(cell.getDateCellValue());
                    } catch (Exception e) {
                        throw new KDBizException("exception on get date data !".concat(e.toString()));
                    }
                } else {
                    // Going through String.valueOf keeps the double's shortest text, so a typed
                    // 100 becomes "100.0" and 1.0E7 becomes "10000000", the plain form without
                    // exponent.
                    BigDecimal bd = new BigDecimal(String.valueOf(cell.getNumericCellValue()));
                    cellValue = bd.toPlainString();
                }
                break;
            case BLANK:// 空白矩阵
                cellValue = "";
                break;
            case ERROR:// 错误信息
                // Error and unknown cell types yield fixed marker texts rather than being thrown,
                // so later checks such as the code format reject them as ordinary values.
                cellValue = "ERROR VALUE";
                break;
            default:
                cellValue = "UNKNOW VALUE";
                break;
        }
        return cellValue;
    }

}
