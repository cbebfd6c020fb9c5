/*
 * Exports a model's business rules to a text file and makes the client download it. exportBizRule
 * loads rule rows, either all rules of the model or only the given ids. It reads a copy of those
 * rows to collect rule ids, then maps each id to its process tree numbers and execution orders.
 * The file starts with a header naming the export time and user. Each row then adds one block:
 * tagged properties, template bindings, and either the raw rule content or, for config rules, a
 * bracketed list of logic entries rebuilt from their stored condition and scope strings. Errors
 * come back as a returned message rather than as an exception.
 */
package kd.fi.bcm.formplugin.computing;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;
import kd.fi.bcm.common.enums.rule.OutputLogEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Stateless helper: every member is static, and the only shared state is the logger and the marker
 * strings.
 */
public class BizRuleExportHelper {
    private static Log log = LogFactory.getLog(BizRuleExportHelper.class);
    /**
     * 规则脚本属性定义
     */
    public static final String propertySplitOld = "//----------------------------规则脚本属性定义----------------------------";
    /**
     * Opens each rule's property block; propertySplitOld above holds other marker text and is not
     * written by this class.
     */
    public static final String propertySplit = "//----------------------------规则属性定义----------------------------";
    /**
     * 规则脚本内容
     */
    public static final String contentSplitOld = "//------------------------------规则脚本内容------------------------------";
    /**
     * Separates a rule's properties from its body; contentSplitOld is not written here.
     */
    public static final String contentSplit = "//------------------------------规则内容------------------------------";
    /**
     * First line of every exported file, written by buildFileHeadContent.
     */
    private static final String comTitle = "// Kingdee Cloud Cosmos Consolidation System Rule file";
    /**
     * scopeInclude and scopeExcept choose which list getScopeByLogicScope builds from one scope
     * string.
     */
    private static final String scopeInclude = "include";
    private static final String scopeExcept = "except";


    /**
     * 导出 规则
     *
     * @param clientViewProxy 客户端
     * @param modelId         模型id
     * @param modelNum        模型编码
     * @param userId          用户id
     * @param ids             选择的导出的id
     */
    public static String exportBizRule(IClientViewProxy clientViewProxy, long modelId, String modelNum, long userId, List<Object> ids) {
        // Returns null on success. Otherwise it returns a localized message, either for no
        // matching rules or for any exception thrown during the export, including the
        // KDBizException that downloadRuleContent raises when the write fails.
        String errMsg = null;
        try (DataSet ruleDataSet = getBizRules(modelId, ids)) {
            // 如果没有导出的规则
            try (DataSet tempDataSet = ruleDataSet.copy()) {
                Set<Long> ruleIdSet = collectBizRuleId(tempDataSet);
                if (!ruleIdSet.isEmpty()) {
                    // Filled as a side effect of getRuleIdProcessNumberMap, which must run before
                    // the loop reads it.
                    Map<Long, String> idOrderMap = new HashMap<>(ruleIdSet.size());
                    // 获取导出规则对应的流程节点
                    Map<Long, String> idProNumMap = getRuleIdProcessNumberMap(modelId, ruleIdSet, idOrderMap);
                    // 构建文件头部
                    StringBuilder fileContent = buildFileHeadContent(userId);
                    Iterator<Row> iterator = ruleDataSet.iterator();
                    // 规则数量
                    int ruleCount = 0;
                    while (iterator.hasNext()) {
                        Row row = iterator.next();
                        // Each row yields one rule block; in the full export a common rule can
                        // have several rows and is then written once per row.
                        fileContent.append(buildOneRuleContent(idProNumMap, idOrderMap, row, modelId));
                        ruleCount++;
                    }
                    // ruleCount stays zero only if this dataset yields no rows even though ids
                    // were found in the copy.
                    if (ruleCount > 0) {
                        // 下载文件
                        downloadRuleContent(clientViewProxy, modelNum, fileContent);
                    } else {
                        errMsg = ResManager.loadKDString("没有符合条件的业务规则。", "BizRuleExportHelper_0", "fi-bcm-formplugin");
                    }
                } else {
                    errMsg = ResManager.loadKDString("没有符合条件的业务规则。", "BizRuleExportHelper_0", "fi-bcm-formplugin");
                }
            }
        } catch (Exception e) {
            errMsg = String.format(ResManager.loadKDString("导出失败：%s", "BizRuleExportHelper_1", "fi-bcm-formplugin"), e.getMessage());
            log.error(e.getMessage());
        }
        return errMsg;
    }

    /**
     * 下载规则内容
     *
     * @param clientViewProxy ui
     * @param modelNum        模型编码
     * @param fileContent     导出内容
     */
    private static void downloadRuleContent(IClientViewProxy clientViewProxy, String modelNum, StringBuilder fileContent) {
        // Example: model M01 gives RuleScript_M01_ followed by a 14-digit timestamp, saved with
        // the kdrle extension passed to writeJsFile.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = "RuleScript_" + modelNum + "_" + simpleDateFormat.format(new Date());
        try {
            String url = ImportAndExportUtil.writeJsFile(fileContent.toString(), fileName, "kdrle");
            // If the url is empty, no download action is sent and exportBizRule still returns
            // null.
            if (StringUtils.isNotEmpty(url)) {
                clientViewProxy.addAction("download", url);
            }
        } catch (IOException e) {
            log.error(e.getMessage());
            // Wrapped as KDBizException so that exportBizRule's catch turns it into its failure
            // message.
            throw new KDBizException(String.format(ResManager.loadKDString("文件输出失败：%s", "BizRuleExportHelper_2", "fi-bcm-formplugin"), e.getMessage()));
        }
    }

    /**
     * 构建单条规则内容
     *
     * @param idProNumMap 规则对应的流程树
     * @param row         行数据
     * @return 单条规则内容
     */
    private static StringBuilder buildOneRuleContent(Map<Long, String> idProNumMap, Map<Long, String> idOrderMap, Row row, Long modelId) {
        // Writes the tagged property lines for one row, then the template bindings, the content
        // marker and the rule body. {Process} and {Order} come from the maps keyed by rule id; a
        // rule missing from them gets the text null, because StringBuilder appends null that way.
        StringBuilder content = new StringBuilder();
        content.append(propertySplit).append(System.lineSeparator());
        //规则编码
        content.append("{RuleCode} ").append(row.getString("number")).append(System.lineSeparator());
        //规则名称
        content.append("{RuleName} ").append(row.getString("name")).append(System.lineSeparator());
        //规则类型
        content.append("{RuleType} ").append(BizRuleTypeEnum.getEnumByType(row.getString("type")).getShowNumber()).append(System.lineSeparator());
        //流程节点
        content.append("{Process} ").append(idProNumMap.get(row.getLong("id"))).append(System.lineSeparator());
        //执行顺序
        content.append("{Order} ").append(idOrderMap.get(row.getLong("id"))).append(System.lineSeparator());
        //规则描述
        content.append("{Description} ").append(row.getString("description")).append(System.lineSeparator());
        //创建默认规则
        content.append("{AutoImported} ").append(row.getBoolean("defaultimport") ? "Y" : "N").append(System.lineSeparator());
        //规则状态
        content.append("{Status} ").append(row.getBoolean("status") ? "Y" : "N").append(System.lineSeparator());
        //执行机制
        content.append("{ExecuteType} ").append(BizRuleExecuteTypeEnum.getEnumByCode(row.getString("executetype")).getShowNumber()).append(System.lineSeparator());

        // Template bindings are read from the bcm_brallocateentity rows for this rule in this
        // model.
        long id = row.getLong("id");
        QFilter filter = new QFilter("bizrule", "=", id);
        filter.and(new QFilter("model", "=", modelId));
        Collection<DynamicObject> brallocateCollection = BusinessDataServiceHelper.loadFromCache("bcm_brallocateentity",
                "template,papertemplate,execwhenopen,execwhensave", new QFilter[]{filter}).values();

        StringBuilder templatesSb = new StringBuilder();
        StringBuilder templateActionSb = new StringBuilder();

        if (!brallocateCollection.isEmpty()) {
            Map<String, String> templateActionMap;
            // Equity-only rules bind paper templates and default to Manual when neither open nor
            // save is set; other rules bind templates and default to None.
            if (BizRuleExecuteTypeEnum.getEnumByCode(row.getString("executetype")) == BizRuleExecuteTypeEnum.EQUITY_ONLY) {
                // Collectors.toMap throws IllegalStateException if two rows share a template
                // number, and exportBizRule reports that as an export failure.
                templateActionMap = brallocateCollection.stream()
                        .collect(Collectors.toMap(temA -> temA.getString("papertemplate.number"), temA -> buildTemplateAction(temA, true)));
            } else {
                templateActionMap = brallocateCollection.stream()
                        .collect(Collectors.toMap(temA -> temA.getString("template.number"), temA -> buildTemplateAction(temA, false)));
            }

            // Both lists come from the same pass, so the nth template lines up with the nth action
            // even though map order is not fixed. Example: T1 with open and save and T2 with
            // neither, not equity-only, gives Templates "T1;T2;" and TemplateAction
            // "Open,Save;None;", or both swapped together.
            templateActionMap.forEach((tempNumber, actionStr) -> {
                templatesSb.append(tempNumber).append(';');
                templateActionSb.append(actionStr).append(";");
            });
        }

        //套表
        content.append("{Templates} ").append(templatesSb).append(System.lineSeparator());
        //根据套表状态判断是否执行、执行时机
        content.append("{TemplateAction} ").append(templateActionSb).append(System.lineSeparator());
        content.append(contentSplit).append(System.lineSeparator());

        //config
        if (row.getString("type").equals(BizRuleTypeEnum.CONFIG.getType())) {
            // Config rules keep their logic entries in entryentity of bcm_bizruleentityconfig,
            // loaded by the rule id.
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(row.getLong("id"), "bcm_bizruleentityconfig");
            DynamicObjectCollection entries = dyo.getDynamicObjectCollection("entryentity");

            content.append("[\n\t");
            int count = 0;
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject logicRule = entries.get(i);
                // Entries whose isdelete equals the status of BizRuleLogicStatusEnum.NEW are left
                // out and do not advance count.
                if (BizRuleLogicStatusEnum.NEW.getStatus().equals(logicRule.getString("isdelete")))
                    continue;
                StringBuilder sb = new StringBuilder();
                // Every kept entry after the first starts on a new line.
                if (count != 0) {
                    sb.append(System.lineSeparator());
                }
                String logicCommitexpr = logicRule.getString("logic_commitexpr");
                // A stored logic_commitexpr is written verbatim; otherwise the entry is rebuilt
                // through getRuleInfoBean and appended in that bean's string form.
                sb.append(StringUtils.isBlank(logicCommitexpr) ? getRuleInfoBean(logicRule) : logicCommitexpr);
                // A comma is written only when a later entry is also kept, so the last kept item
                // has no trailing comma.
                if (hasKeptEntryAfter(entries, i)) {
                    sb.append(",");
                }
                // Each line break inside the entry gains a tab so that multi-line items stay
                // indented under the opening bracket. Example: "a<NL>b," becomes "a<NL><TAB>b,".
                String newStr = sb.toString().replace(System.lineSeparator(), System.lineSeparator() + "\t");
                content.append(newStr);
                count++;
            }
            // An empty or fully skipped entry list still writes the brackets.
            content.append("\n]\n\n");
        } else {
            // 规则公式
            content.append(row.getString("content")).append(System.lineSeparator()).append(System.lineSeparator());
        }
        return content;
    }

    private static boolean hasKeptEntryAfter(DynamicObjectCollection entries, int index) {
        // Scans forward from index+1 for any entry not marked with NEW's status. It is called once
        // per kept entry, so its cost grows with the square of the entry count.
        for (int j = index + 1; j < entries.size(); j++) {
            if (!BizRuleLogicStatusEnum.NEW.getStatus().equals(entries.get(j).getString("isdelete"))) {
                return true;
            }
        }
        return false;
    }

    private static String buildTemplateAction(DynamicObject temA, boolean isInv) {
        // Example: open only gives "Open"; open and save give "Open,Save"; neither gives "Manual"
        // when isInv is true and "None" otherwise.
        StringJoiner stringJoiner = new StringJoiner(",");
        if (temA.getBoolean("execwhenopen")) {
            stringJoiner.add("Open");
        }
        if (temA.getBoolean("execwhensave")) {
            stringJoiner.add("Save");
        }
        if (org.apache.commons.lang.StringUtils.isEmpty(stringJoiner.toString())) {
            if (isInv) {
                stringJoiner.add("Manual");
            } else {
                stringJoiner.add("None");
            }
        }
        return stringJoiner.toString();
    }

    public static BizRuleConfigImportAndExport getRuleInfoBean(DynamicObject logicRule) {
        // Copies a logic entry's stored fields into the exchange bean. The log tag and logic type
        // become their display forms through enums, and the condition and scope strings are
        // parsed.
        BizRuleConfigImportAndExport bizRuleConfigImportAndExport = new BizRuleConfigImportAndExport();
        //logic_number
        bizRuleConfigImportAndExport.setLogicCode(logicRule.getString("logic_number"));
        //logic_name
        bizRuleConfigImportAndExport.setLogicName(logicRule.getString("logic_name"));
        //log_tag
        bizRuleConfigImportAndExport.setLogTag(OutputLogEnum.getEnumByType(logicRule.getString("logic_log")).getEngDesc());
        //logic_condition
        String conditionStrs = logicRule.getString("logic_condition");
        List<BizRuleConfigImportAndExport.ConfigCondition> conditions = getConditionByLogicCon(conditionStrs);
        bizRuleConfigImportAndExport.setCondition(conditions);
        //logic_scope
        String scopeStrs = logicRule.getString("logic_scope");
        // The same scope string is parsed twice: once reading the include field of each segment,
        // once reading the except field.
        List<Object> includes = getScopeByLogicScope(scopeStrs, scopeInclude);
        List<Object> excepts = getScopeByLogicScope(scopeStrs, scopeExcept);
        // The casts hold because getScopeByLogicScope adds only ConfigInclude objects for
        // scopeInclude and only ConfigExcept objects otherwise.
        bizRuleConfigImportAndExport.setInclude(includes.stream().map(ob -> (BizRuleConfigImportAndExport.ConfigInclude) ob).collect(Collectors.toList()));
        bizRuleConfigImportAndExport.setExcept(excepts.stream().map(ob -> (BizRuleConfigImportAndExport.ConfigExcept) ob).collect(Collectors.toList()));
        //logic_expression
        bizRuleConfigImportAndExport.setExps(logicRule.getString("logic_expression"));
        //copysource
        bizRuleConfigImportAndExport.setCopySource(logicRule.getString("copysource"));
        //logictype
        bizRuleConfigImportAndExport.setLogicType(BizRuleLogicTypeEnum.getTypeByCode(logicRule.getString("logic_type")));
        return bizRuleConfigImportAndExport;
    }

    private static List<Object> getScopeByLogicScope(String scopeStrs, String scopeType) {
        // Null or empty input gives an empty list. Otherwise ';' separates segments and '|'
        // separates fields within a segment: dim, include members, then optional except members.
        List<Object> scopeList = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(scopeStrs)) {
            String[] scopeStr = scopeStrs.split(";");
            for (String str : scopeStr) {
                // A segment with no '|' has no strs[1], so the include pass throws
                // ArrayIndexOutOfBoundsException for it.
                String[] strs = str.split("\\|");
                if (scopeInclude.equals(scopeType)) {
                    BizRuleConfigImportAndExport.ConfigInclude configInclude = new BizRuleConfigImportAndExport.ConfigInclude();
                    configInclude.setDim(strs[0]);
                    // Example: "D1|m1,m2@1|m3" gives include D1 with "m1,m2." followed by the
                    // function name for 1; the except pass gives D1 with "m3".
                    String includeMember = getScopeMember(strs[1]);
                    configInclude.setMember(includeMember);
                    scopeList.add(configInclude);
                } else {
                    BizRuleConfigImportAndExport.ConfigExcept configExcept = new BizRuleConfigImportAndExport.ConfigExcept();
                    configExcept.setDim(strs[0]);
                    // An except entry takes its members from the third field and an include entry
                    // from the second, so one "dim|inc|exc" segment feeds both lists. A segment
                    // without the third field has no except members.
                    String exceptMember = strs.length > 2 ? getScopeMember(strs[2]) : "";
                    configExcept.setMember(exceptMember);
                    scopeList.add(configExcept);
                }
            }
        }
        return scopeList;
    }

    private static String getScopeMember(String str) {
        // Converts each comma-separated member with getShowMember and re-joins them with commas,
        // keeping their order.
        if (str.contains(",")) {
            String[] members = str.split(",");
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (String member : members) {
                sb.append(getShowMember(member));
                if (count < members.length - 1) {
                    sb.append(",");
                }
                count++;
            }
            return sb.toString();
        } else {
            return getShowMember(str);
        }
    }

    private static String getShowMember(String str) {
        // "m@n" becomes m, a dot, and the function name BizRuleUtil gives for the integer n; text
        // with no '@' is returned unchanged; two or more '@' fail with a format error. A
        // non-numeric n throws NumberFormatException from parseInt.
        String[] strs = str.split("@");
        if (strs.length == 2) {
            StringBuilder sb = new StringBuilder();
            sb.append(strs[0]).append(".").append(BizRuleUtil.getFunctionNameByScope(Integer.parseInt(strs[1])));
            return sb.toString();
        } else if (strs.length == 1) {
            return str;
        } else {
            throw new KDBizException(ResManager.loadKDString("导出配置类规则范围格式错误。", "BizRuleExportHelper_3", "fi-bcm-formplugin"));
        }
    }

    private static List<BizRuleConfigImportAndExport.ConfigCondition> getConditionByLogicCon(String conditionStrs) {
        // Each ';'-separated segment holds '|' fields in the order
        // [conn|]dim|type|method|value|prior and becomes one ConfigCondition, kept in input order.
        List<BizRuleConfigImportAndExport.ConfigCondition> configConditionList = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(conditionStrs)) {
            String[] conditionStr = conditionStrs.split(";");
            for (String str : conditionStr) {
                String[] strs = str.split("\\|");
                BizRuleConfigImportAndExport.ConfigCondition condition = new BizRuleConfigImportAndExport.ConfigCondition();
                int firstCount = 0;
                // A one-character first field is a link symbol, so the remaining fields start one
                // position later; otherwise there is no connector and the fields start at index 0.
                if (strs[0].length() == 1){
                    condition.setConn(LinkSymbolEnum.getEnumByValue(strs[0]).getEngDes());
                    firstCount = 1;
                } else {
                    condition.setConn("");
                    // The dim set here is set again from the same field inside dealCondition.
                    condition.setDim(SysDimensionEnum.getDimNumberByMemberTreefrom(strs[0]));
                }
                configConditionList.add(dealCondition(firstCount,condition,strs));
            }
        }
        return configConditionList;
    }

    private static BizRuleConfigImportAndExport.ConfigCondition dealCondition(int firstCount, BizRuleConfigImportAndExport.ConfigCondition condition, String[] strs) {
        //dim
        condition.setDim(SysDimensionEnum.getDimNumberByMemberTreefrom(strs[firstCount++]));
        //type
        condition.setType(strs[firstCount++]);
        // The method field's index is kept because it is checked again below, after firstCount has
        // moved on.
        int methodInt = firstCount++;
        //method
        condition.setMethod(CheckMethodEnum.getEnumByValue(strs[methodInt]).getExpress());
        //4、3区间
        if ("3".equals(strs[methodInt]) || "4".equals(strs[methodInt])) {
            condition.setValue("");
            condition.setValues(strs[firstCount++]);
        } else {
            //value
            condition.setValue(strs[firstCount++]);
            condition.setValues("");
        }
        //prior
        condition.setPrior(strs[firstCount++]);
        return condition;
    }

    /**
     * 获取规则勾选的流程树
     *
     * @param modelId   模型id
     * @param ruleIdSet 规则id集合
     * @return 规则id -- 流程树编码
     */
    private static Map<Long, String> getRuleIdProcessNumberMap(long modelId, Set<Long> ruleIdSet, Map<Long, String> idOrderMap) {
        // Reads every process allocation of the given rules in this model, sorted by rule id.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bizrule", "in", ruleIdSet.toArray());
        DynamicObjectCollection proCol = QueryServiceHelper.query("bcm_bizrulealloprocess",
                "member,bizrule,execsort", qFilter.toArray(), "bizrule");
        //所有流程树 id 编号对
        Map<Long, String> processMap = getAllProcess(modelId);
        //规则id对应的流程树号
        Map<Long, String> idProNumMap = new HashMap<>(8);
        //拼装规则id对应的流程树号
        for (DynamicObject pro : proCol) {
            long ruleId = pro.getLong("bizrule");
            // A process id absent from the model's process tree is written as None.
            String proNumber = processMap.get(pro.getLong("member"));
            String order = pro.getString("execsort");
            if (proNumber == null) {
                proNumber = "None";
            }
            // A rule on several processes gets comma-joined lists, appended in step so that
            // positions match. Example: rule 7 on P1 with execsort 3 and on P2 with execsort 5
            // gives "P1,P2" and "3,5".
            if (idProNumMap.get(ruleId) == null) {
                idProNumMap.put(ruleId, proNumber);
                idOrderMap.put(ruleId, order);
            } else {
                idProNumMap.put(ruleId, idProNumMap.get(ruleId) + "," + proNumber);
                idOrderMap.put(ruleId, idOrderMap.get(ruleId) + "," + order);
            }
        }
        return idProNumMap;
    }

    /**
     * 获取id
     *
     * @param tempSet 规则规则DataSet
     * @return 规则id
     */
    private static Set<Long> collectBizRuleId(DataSet tempSet) {
        // Duplicates collapse, so a rule with several allocation rows yields one id.
        Set<Long> idSet = new HashSet<>(8);
        try {
            Iterator<Row> it = tempSet.iterator();
            while (it.hasNext()) {
                Row next = it.next();
                idSet.add(next.getLong("id"));
            }
        } finally {
            // Closed here even on failure; the caller's try-with-resources closes it as well.
            tempSet.close();
        }
        return idSet;
    }

    /**
     * 获取所有的流程树数据
     *
     * @param modelId 模型id
     * @return Map id--编号
     */
    private static Map<Long, String> getAllProcess(long modelId) {
        QFilter qFilterProcess = new QFilter("model", "=", modelId);
        // Maps every process tree member id of the model to its number.
        DynamicObjectCollection processDynamicList = QueryServiceHelper.query("bcm_processmembertree",
                "id,number", qFilterProcess.toArray());
        Map<Long, String> processMap = new HashMap<>(processDynamicList.size());
        for (DynamicObject process : processDynamicList) {
            processMap.put(process.getLong("id"), process.getString("number"));
        }
        return processMap;
    }

    /**
     * 获取所有的业务规则信息
     *
     * @param modelId 模型id
     * @return dataSetX
     */
    private static DataSet getAllBizRuleFromDB(long modelId) {
        // Rows come from the allocation entity with rule fields joined in, so there is one row per
        // rule-process allocation, ordered by execsort. Only undeleted rules of this model are
        // selected.
        String selectField = "bizrule.id as id," +
                "bizrule.number as number," +
                "bizrule.name as name," +
                "bizrule.executeseq as executeseq," +
                "bizrule.description as description," +
                "bizrule.iscommon as iscommon," +
                "bizrule.content as content," +
                "bizrule.catalog as catalog," +
                "bizrule.defaultimport as defaultimport," +
                "bizrule.status as status," +
                "bizrule.type as type,bizrule.executetype as executetype,execsort";
        QFBuilder ruleBuilder = new QFBuilder();
        ruleBuilder.add("bizrule.model", "=", modelId);
        ruleBuilder.and("bizrule.deletestatus", "=", false);
        return QueryServiceHelper.queryDataSet("BizRuleExportHelper",
                "bcm_bizrulealloprocess", selectField, ruleBuilder.toArray(), "execsort");
    }


    /**
     * 获取选中的业务规则信息
     *
     * @return dataSetX
     */
    private static DataSet getPartBizRuleFromDB(List<Object> ids) {
        String selectField = "bizrule.id as id," +
                "bizrule.number as number," +
                "bizrule.name as name," +
                "bizrule.executeseq as executeseq," +
                "bizrule.description as description," +
                "bizrule.iscommon as iscommon," +
                "bizrule.content as content," +
                "bizrule.catalog as catalog," +
                "bizrule.defaultimport as defaultimport," +
                "bizrule.status as status," +
                "bizrule.type as type,bizrule.executetype as executetype,execsort";
        // Only the given ids filter the rows: there is no model or delete-status condition and no
        // grouping, so each matching row becomes its own block.
        QFBuilder ruleBuilder = new QFBuilder("id", "in", ids);
        return QueryServiceHelper.queryDataSet("BizRuleExportHelper",
                "bcm_bizrulealloprocess", selectField, ruleBuilder.toArray(), "execsort");
    }


    /**
     * 获取参数规则信息
     *
     * @param modelId 模型id
     * @param ids     用户选择的id
     * @return dataset
     */
    private static DataSet getBizRules(long modelId, List<Object> ids) {
        //如果没有选中规则，全部导出
        if (CollectionUtils.isEmpty(ids)) {
            // Full export: common rules keep every allocation row, while custom rules are grouped
            // on all rule fields down to one row each, holding the smallest execsort, then sorted
            // by number. Example: a custom rule on three processes with execsort 2, 5 and 9
            // becomes one row with execsort 2.
            DataSet ruleDataSet = getAllBizRuleFromDB(modelId);
            //公共规则
            DataSet commonRule = ruleDataSet.where("iscommon = true");
            //自定义规则
            DataSet otherRule = ruleDataSet.where("iscommon = false")
                    .groupBy(new String[]{"id", "number", "name", "executeseq", "description", "iscommon", "content",
                            "catalog", "defaultimport", "status", "type","executetype"})
                    .min("execsort").finish().orderBy(new String[]{"number"});
            // The result holds the common rows and the grouped custom rows together.
            return commonRule.union(otherRule);
        }
        //传入部分规则id，则导出部分规则
        return getPartBizRuleFromDB(ids);
    }

    /**
     * 构建文件头部
     *
     * @param userId 用户id
     * @return 文件头部内容
     */
    private static StringBuilder buildFileHeadContent(long userId) {
        // Header example: comTitle, then "// Exported at <yyyy-MM-dd HH:mm:ss> , by <user name>",
        // then a blank line before the first rule block.
        String userName = UserServiceHelper.getUsernameByUserid(userId);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = dateFormat.format(new Date());
        String exportTimeAndUser = "// Exported at " + currentTime + " , by " + userName;
        StringBuilder head = new StringBuilder();
        head.append(comTitle).append(System.lineSeparator());
        head.append(exportTimeAndUser).append(System.lineSeparator()).append(System.lineSeparator());
        return head;
    }
}
