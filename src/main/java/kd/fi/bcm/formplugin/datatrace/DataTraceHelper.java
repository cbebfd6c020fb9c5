package kd.fi.bcm.formplugin.datatrace;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 报表明细数据下钻帮助类
 */
public class DataTraceHelper {
    //需要展开的环节
    protected static final List<String> unfoldToProcess = Arrays.asList("CSTE", "SRPT", "ADJT", "EJET");

    /**
     * Target list for the "ERpt_<currency>_ATTotal" keys, which getUnfoldMapForProcess adds only
     * when isDif is true.
     */
    protected static final List<String> unfoldToERpt = Arrays.asList("DIF", "Rpt");
    /**
     * Each of these processes unfolds to its own number without the first letter. isLeafNodeData
     * also treats every one of them as non-leaf.
     */
    protected static final List<String> canUnfoldProcessList = Arrays.asList("SRPT", "SADJ", "SCADJ", "SCCADJ", "SEJE");


    /**
     * 获取需要展开的环节与展开到的环节
     *
     * @param orgCurrencyMap
     * @param convertFormula
     * @param isExistAT
     * @param isDif
     * @return
     */
    public static Map<String, List<String>> getUnfoldMapForProcess(Map<String, String> orgCurrencyMap, BaseConvertFormula convertFormula, boolean isExistAT, Boolean isDif) {
        // One group of keys is written per currency in orgCurrencyMap's values, so two
        // organisations with the same currency overwrite the same keys. The map stays empty when
        // convertFormula is null.
        Map<String, List<String>> unfoldMap = new HashMap<>(16);
        if (convertFormula != null) {
            for (String currency : orgCurrencyMap.values()) {
                if (isExistAT) {
                    // With an audit trail dimension the keys carry an "_EntityInput" suffix, so
                    // lookups match them only by the third, audit-qualified key form, or when
                    // ignoreAT forces "EntityInput".
                    unfoldMap.put("EIRpt_" + currency + "_" + "EntityInput", unfoldToProcess);
                    unfoldMap.put("IRpt_" + currency + "_" + "EntityInput", unfoldToProcess);
                } else {
                    unfoldMap.put("EIRpt_" + currency, unfoldToProcess);
                    unfoldMap.put("IRpt_" + currency, unfoldToProcess);
                }
                //可展开环节展开到去掉首字母后的环节
                for (String pro : canUnfoldProcessList) {
                    // Example: "SRPT" gives substring "RPT", which is written as "Rpt"; "SADJ"
                    // gives "ADJ". With currency "USD", the key "SADJ_USD" maps to the single
                    // target ["ADJ"].
                    unfoldMap.put(pro + "_" + currency, Collections.singletonList("RPT".equals(pro.substring(1)) ? "Rpt" : pro.substring(1)));
                }
                // isDif is a Boolean that is unboxed here, so it must not be null.
                if (isDif) {
                    unfoldMap.put("ERpt_" + currency + "_ATTotal", unfoldToERpt);//追加ERpt
                }
            }
        }
        return unfoldMap;
    }

    /**
     * 满足条件才展开
     * 后期需要添加维度需在此添加展开模型配置
     * 环节和审计轨迹和配置的都相等的展开，满足一个条件进行下钻汇总展开
     *
     * @param rowNum
     * @param unfoldMap
     * @param columnIndexMap
     * @return
     */
    public static List<String> getProcessForUnfold(Sheet sheet, int rowNum, Map<String, List<String>> unfoldMap, Map<String, Integer> columnIndexMap, Boolean ignoreAT) {
        // columnIndexMap must hold "Process" and "Currency". A missing key unboxes null and
        // throws.
        Cell processCell = sheet.getCell(rowNum, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNum, columnIndexMap.get("Currency"));
        // This placeholder stays non-null when the sheet has no AuditTrail column, so the null
        // branch below is reached only if sheet.getCell returns null for an existing AuditTrail
        // column.
        Cell audiCell = new Cell();
        if (columnIndexMap.containsKey("AuditTrail")) {
            audiCell = sheet.getCell(rowNum, columnIndexMap.get("AuditTrail"));
        }

        // Both cells must carry a "number" user object, because toString is called on it directly.
        String processNumber = processCell.getUserObject("number").toString();
        String currencyNumber = currencyCell.getUserObject("number").toString();
        // The plain key wins over the audit-qualified key. Example: with keys built using
        // isExistAT, an "IRpt"/"USD" row misses "IRpt_USD" and then hits "IRpt_USD_EntityInput",
        // which returns the unfoldToProcess list.
        if (unfoldMap.get(processNumber + "_" + currencyNumber) != null) {
            return unfoldMap.get(processNumber + "_" + currencyNumber);
        } else if (audiCell == null) {
            // 当前环节无需下钻汇总到其它环节 & 不存在审计轨迹维度
            return null;
        } else if (unfoldMap.get(processNumber + "_" + currencyNumber + "_" + (ignoreAT ? "EntityInput" : audiCell.getUserObject("number"))) != null) {
            // With ignoreAT set, the row's own audit member is replaced by "EntityInput", so any
            // audit member matches the EntityInput keys. ignoreAT is unboxed and must not be null.
            return unfoldMap.get(processNumber + "_" + currencyNumber + "_" + (ignoreAT ? "EntityInput" : audiCell.getUserObject("number")));
        }
        return null;
    }

    /**
     * 判断是否有层级关系
     *
     * @param number1
     * @param number2
     * @param modelId
     * @return
     */
    public static boolean getParentNumber(String number1, String number2, Long modelId) {
        boolean flag = false;
        QFBuilder myqfBuilder = new QFBuilder();
        myqfBuilder.and("model", "=", modelId);
        QFBuilder my = new QFBuilder("number", "=", number1);
        QFBuilder my2 = new QFBuilder("number", "=", number2);
        // Both members are loaded from the Process dimension entity, filtered by number and the
        // same model id.
        DynamicObject one = BusinessDataServiceHelper.loadSingle(DimEntityNumEnum.getEntieyNumByNumber("Process"), "id,longnumber", my.and(myqfBuilder).toArray());
        DynamicObject two = BusinessDataServiceHelper.loadSingle(DimEntityNumEnum.getEntieyNumByNumber("Process"), "id,longnumber", my2.and(myqfBuilder).toArray());
        // Tests ancestry by long-number prefix: the result is true when number2's long number
        // starts with number1's, which includes the case where both numbers name the same member.
        if (two.getString("longnumber").startsWith(one.getString("longnumber"))) {
            return true;
        }
        return false;
    }

    /**
     * 满足条件才展开
     * 后期需要添加维度需在此添加展开模型配置
     * 环节 和 环节+审计轨迹 都相等的展开，满足一个条件进行下钻汇总展开
     *
     * @param processNumber
     * @param currencyNumber
     * @param unfoldMap
     * @param columnIndexMap
     * @param audiCell
     * @return
     */
    public static List<String> getProcessForAllUnfold(String processNumber, String currencyNumber, Map<String, List<String>> unfoldMap, Map<String, Integer> columnIndexMap, Cell audiCell, Boolean ignoreAT) {
        // Same two-step lookup as getProcessForUnfold, but the process, currency and audit cell
        // are supplied by the caller instead of being read from a sheet row.
        if (unfoldMap.get(processNumber + "_" + currencyNumber) != null) {
            return unfoldMap.get(processNumber + "_" + currencyNumber);
        } else if (audiCell == null) {
            // 当前环节无需下钻汇总到其它环节 & 不存在审计轨迹维度
            return null;
        } else if (unfoldMap.get(processNumber + "_" + currencyNumber + "_" + (ignoreAT ? "EntityInput" : audiCell.getUserObject("number"))) != null) {
            return unfoldMap.get(processNumber + "_" + currencyNumber + "_" + (ignoreAT ? "EntityInput" : audiCell.getUserObject("number")));
        }
        return null;
    }

    /**
     * 获取unfoldToProcess中配置的环节的所有的子数节点
     *
     * @param extenddim
     * @param processNumber
     * @param currencyNumber
     * @param unfoldMap
     * @param result
     * @param modelId
     */
    public static DynamicObjectCollection getAllChildrenNodes(String extenddim, String processNumber, Long processid, String currencyNumber, Map<String, List<String>> unfoldMap, Map<String, Integer> columnIndexMap, DynamicObjectCollection result, long modelId, Cell audiCell, Boolean ignoreAT) {
        // For a Process row that has unfold targets, the target members are queried and added, and
        // then each target is processed recursively, so targets of targets are added too.
        // Otherwise only the direct children of processid are added. Example: "SADJ_USD" adds ADJ;
        // in the recursive call ADJ has no key of its own, so the children of ADJ are added.
        if (Objects.equals(extenddim, "Process") && Objects.nonNull(getProcessForAllUnfold(processNumber, currencyNumber, unfoldMap, columnIndexMap, audiCell, ignoreAT))) {
            QFBuilder myqfBuilder = new QFBuilder();
            List<String> specialprocess = getProcessForAllUnfold(processNumber, currencyNumber, unfoldMap, columnIndexMap, audiCell, ignoreAT);
            myqfBuilder.and("model", "=", modelId);
            // Members with shared storage are excluded only in the unfold branch; the children
            // branch keeps them.
            myqfBuilder.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
            myqfBuilder.and("number", "in", specialprocess);
            // Rows come back in dseq order with these seven fields, and the same field set is used
            // in both branches so the collection holds rows of one shape.
            DynamicObjectCollection process = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber("Process"), "id,name,number,isleaf,level,storagetype,longnumber", myqfBuilder.toArray(), "dseq asc");
            result.addAll(process);
            // The targets reached through unfoldMap must never lead back to an earlier process, or
            // the recursion does not end. The maps from getUnfoldMapForProcess stop after two
            // steps, for example IRpt to SRPT to Rpt.
            for (DynamicObject pro : process) {
                // The recursive call fills the same result collection directly, so its return
                // value is not added again.
                getAllChildrenNodes("Process", pro.getString("number"), pro.getLong("id"), currencyNumber, unfoldMap, columnIndexMap, result, modelId, audiCell, ignoreAT);
            }
        } else {
            // Reached for any dimension other than Process, and for a Process member without
            // targets. In both cases processid must be the member's id in that dimension.
            QFBuilder myqfBuilder = new QFBuilder();
            myqfBuilder.and("model", "=", modelId);
            myqfBuilder.and("parent.id", "=", processid);
            DynamicObjectCollection process = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(extenddim), "id,name,number,isleaf,level,storagetype,longnumber", myqfBuilder.toArray(), "dseq asc");
            result.addAll(process);
        }
        // Returns the same collection the caller passed in, now filled with the added rows.
        return result;
    }

    /**
     * 层级展开时，检查是否是[本币E层级汇总数据] 或者 [本币附注层级汇总分析对象数据]
     *
     * @param sheet
     * @param rowNumber
     * @param columnIndexMap
     * @param unfoldMap
     * @return
     */
    public static boolean isIRptEC(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, Map<String, List<String>> unfoldMap) {
        // Only the audit-qualified "process_currency_audit" key counts here; a plain
        // "process_currency" match does not make this true.
        boolean result = false;
        Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
        Cell audiCell = null;
        if (columnIndexMap.containsKey("AuditTrail")) {
            audiCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
        }

        String processNumber = processCell.getUserObject("number").toString();
        String currencyNumber = currencyCell.getUserObject("number").toString();
        // Example: an "IRpt" row in "USD" with audit "EntityInput" is true when the map was built
        // with isExistAT, because that adds "IRpt_USD_EntityInput".
        if (audiCell != null && unfoldMap.get(processNumber + "_" + currencyNumber + "_" + audiCell.getUserObject("number")) != null) {
            result = true;
        }
        return result;
    }

    /**
     * 展开维度环节是否可下钻
     *
     * @param sheet
     * @param rowNumber
     * @param columnIndexMap
     * @param unfoldMap
     * @return
     */
    public static boolean isCanUnfoldProcessEC(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, Map<String, List<String>> unfoldMap) {
        // The audit trail is not consulted here, unlike isIRptEC.
        boolean result = false;
        Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
        String processNumber = processCell.getUserObject("number").toString();
        String currencyNumber = currencyCell.getUserObject("number").toString();
        // A plain key match is enough. ERpt rows also qualify through the "_ATTotal" key, which
        // exists only when the map was built with isDif.
        if (unfoldMap.get(processNumber + "_" + currencyNumber) != null) {
            result = true;
        } else if (Objects.equals(processNumber, "ERpt") && unfoldMap.get(processNumber + "_" + currencyNumber + "_" + "ATTotal") != null) {
            result = true;
        }
        return result;
    }

    /**
     * 层级展开时，检查是否是[非本币E层级汇总数据] 或者 [非本币附注层级汇总分析对象数据]
     *
     * @param sheet
     * @param rowNumber
     * @param columnIndexMap
     * @param orgCurrencyMap
     * @return
     */
    public static boolean isIRptNotEC(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, Map<String, String> orgCurrencyMap) {
        // Needs an "Entity" column in addition to Process and Currency.
        boolean result = false;
        Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
        String processNumber = processCell.getUserObject("number").toString();
        String currencyNumber = currencyCell.getUserObject("number").toString();

        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        // Process matching is case-insensitive. If the entity number is missing from
        // orgCurrencyMap, get returns null, equalsIgnoreCase(null) is false, and the row counts as
        // non-local-currency.
        if (("EIRpt".equalsIgnoreCase(processNumber) || "IRpt".equalsIgnoreCase(processNumber)) && !currencyNumber.equalsIgnoreCase(orgCurrencyMap.get(orgCell.getUserObject("number").toString()))) {
            result = true;
        }
        return result;
    }

    /**
     * 非本币EIRpt/IRpt的层级汇总数据，审计轨迹和转换公式的截止审计轨迹相同时返回true
     *
     * @param sheet
     * @param rowNumber
     * @param columnIndexMap
     * @param orgCurrencyMap
     * @param convertFormula
     * @return
     */
    public static boolean needChangeAudiForIRptNotEC(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, Map<String, String> orgCurrencyMap, BaseConvertFormula convertFormula) {
        boolean result = false;
        // The AuditTrail column check runs first, so isIRptNotEC is never called for sheets
        // without that column.
        if (columnIndexMap.containsKey("AuditTrail") && isIRptNotEC(sheet, rowNumber, columnIndexMap, orgCurrencyMap)) {
            Cell audiCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
            // True only when the formula's convert audit trail equals the row's audit member,
            // ignoring case. A null formula or a null audit value gives false.
            if (convertFormula != null && convertFormula.getConvertAudittrial() != null &&
                    convertFormula.getConvertAudittrial().equalsIgnoreCase(audiCell.getUserObject("number").toString())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 维度成员的动态对象转成维度的成员的编码
     *
     * @param collection
     * @return
     */
    public static String[] getMembersFromCollection(DynamicObjectCollection collection) {
        // Keeps the collection's order, one member number per element, and gives an empty array
        // for an empty collection.
        String[] memNumbers = new String[collection.size()];
        for (int j = 0; j < collection.size(); j++) {
            memNumbers[j] = collection.get(j).getString("number");
        }
        return memNumbers;
    }

    /**
     * 收起单元格列
     *
     * @param rowNumber
     * @param colNumber
     * @param sheet
     * @param cell
     * @param isH
     */
    public static int packUpRowOrCol(IClientViewProxy view, String spreadKey, int rowNumber, int colNumber, Sheet sheet, Cell cell, boolean isH, boolean isCN) {
        // openCount on the cell is the number of lines to remove below or to the right of it. A
        // cell without this value is left unchanged and 0 is returned.
        if (cell.getUserObject("openCount") != null) {
            int openCount = (int) cell.getUserObject("openCount");
            // jumpCount stays 1 because each deletion shifts the following lines back. Example:
            // row 5 with openCount 3 deletes row 6 three times, removing the former rows 6, 7 and
            // 8, and the client receives [6, 6, 6].
            int jumpCount = 1;
            if (openCount > 0) {
                // Payload for the client delete call: a status flag and the list of indexes
                // deleted, in the order they were deleted.
                LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
                map.put("status", true);
                List<Integer> delNumberList = new ArrayList<>(10);
                if (isH) {
                    for (int i = 0; i < openCount; i++) {
                        delNumberList.add(colNumber + jumpCount);
                        // The server-side sheet is changed in the same loop as the list sent to
                        // the client, so both models lose the same lines.
                        sheet.delColumn(colNumber + jumpCount);
                    }
                    map.put("data", delNumberList);
                    SpreadClientInvoker.invokeDelCol(view, spreadKey, map);
                } else {
                    for (int i = 0; i < openCount; i++) {
                        delNumberList.add(rowNumber + jumpCount);
                        sheet.delRow(rowNumber + jumpCount);
                    }
                    map.put("data", delNumberList);
                    SpreadClientInvoker.invokeDelRow(view, spreadKey, map);
                }
            }
            List<Map<String, Object>> cellValues = new ArrayList<>(10);
            // Swaps the "▽ " prefix on the header text for "▶ ".
            String newCellValue = cell.getValue().toString().replace("▽ ", "▶ ");
            if (isCN) {
                newCellValue = cell.getValue().toString().replace("▽ ", "▶ ");
            }
            // mergeCount moves the client update back to the first cell of a merged range.
            // Example: column 7 with mergeCount 2 updates column 5 on the client.
            int mergeCount = cell.getUserObject("mergeCount") == null ? 0 : (int) cell.getUserObject("mergeCount");
            if (isH) {
                cellValues.add(packedUpdateCellMap(rowNumber, colNumber - mergeCount, newCellValue));
            } else {
                cellValues.add(packedUpdateCellMap(rowNumber - mergeCount, colNumber, newCellValue));
            }
            // The server cell gets the new text too, so later reads of this cell see the "▶ "
            // prefix.
            cell.setValue(newCellValue);
            SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, Lists.newArrayList(cellValues));
            // Returns how many lines were removed, which is 0 when openCount is 0 or less.
            return openCount;
        }
        return 0;
    }

    /**
     * 封装需要更新单元格值的map
     *
     * @param r
     * @param c
     * @param value
     * @return
     */
    private static Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        // Uses the spread protocol's keys for row, column and value, so the client applies one
        // value to one cell.
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    //最子的环节，按体系
    private static final Map<Long, Set<String>> isleafProcessSet = new ConcurrentHashMap<>(4);
    //最子的审计轨迹，按体系
    private static final Map<Long, Set<String>> isleafAuditSet = new ConcurrentHashMap<>(4);


    //环节对应的特殊审计轨迹，匹配时直接视为末级数据
    private static Map<String, String> isNotNormalDataMap = new HashMap<>(4);

    static {
        // A row with one of these process and audit pairs, compared ignoring case, is leaf data in
        // isLeafNodeData, whatever the leaf sets hold.
        isNotNormalDataMap.put("ADJ", "RptDS");
        isNotNormalDataMap.put("ERAdj", "RptDS");
        isNotNormalDataMap.put("EIRpt", "ADJE");
        isNotNormalDataMap.put("IRpt", "ADJE");
    }

    /**
     * The checks run in a fixed order: null inputs, then unfoldable processes, then the special
     * pairs, then the leaf sets. The first two return before initProcessAuditSet, so they never
     * query the database.
     */
    public static boolean isLeafNodeData(final String processDim, final String auditDim, final long model) {
        //环节为空 审计轨迹为空 不允许下钻
        if (processDim == null || auditDim == null) {
            return true;
        }

        //可下钻展开的环节不视为末级数据
        if (canUnfoldProcessList.contains(processDim)) {
            return false;
        }

        //初始化维度的信息
        initProcessAuditSet(model);
        //判断是否是可下钻的节点
        if (auditDim.equalsIgnoreCase(isNotNormalDataMap.get(processDim))) {
            return true;
        } else {
            // Both members must be leaf members of this model. An unknown number is not in the
            // sets and gives false. The set lookup is case-sensitive, unlike the special-pair
            // check above.
            return isleafProcessSet.get(model).contains(processDim) && isleafAuditSet.get(model).contains(auditDim);
        }
    }

    /**
     * 初始化环节 和 审计轨迹集合
     *
     * @param model
     */
    private static void initProcessAuditSet(final Long model) {
        // Lock-free fast path. The leaf sets are filled once per JVM for each model, on the first
        // call with that model.
        if (isleafAuditSet.containsKey(model) && isleafProcessSet.containsKey(model)) {
            return;
        }
        synchronized (DataTraceHelper.class) {
            // Checked again inside the lock so only one thread runs the queries; both maps are
            // concurrent so other threads see the sets once they are put.
            if (!isleafProcessSet.containsKey(model) || !isleafAuditSet.containsKey(model)) {

                //首先获得到审计轨迹和环节维度的信息。
                final QFilter qf = new QFilter("model", "=", model).and("isleaf", "=", "1");//最子
                // Both queries share the filter on model and isleaf = "1", so each set holds only
                // leaf member numbers.
                final DynamicObjectCollection processDoc = QueryServiceHelper.query("bcm_processmembertree", "number", qf.toArray());
                final DynamicObjectCollection auditDoc = QueryServiceHelper.query("bcm_audittrialmembertree", "number", qf.toArray());

                // Each set is filled before it is assigned, so a thread passing the unlocked check
                // only ever sees fully populated sets.
                final Set<String> processSet = new HashSet<>(16);
                final Set<String> auditSet = new HashSet<>(16);

                // Only member numbers are kept, and duplicates collapse in the sets.
                processDoc.forEach(x -> processSet.add(x.getString("number")));
                auditDoc.forEach(x -> auditSet.add(x.getString("number")));

                // The fast path needs both keys, so a thread that sees only the process set takes
                // the lock and waits until the audit set is put as well. Entries are never removed
                // here, so later changes to a model's leaf members are not picked up.
                isleafProcessSet.put(model, processSet);
                isleafAuditSet.put(model, auditSet);

            }

        }
    }

    /**
     * 判断是否为零
     */
    public static boolean checkZero(Object value) {
        // A BigDecimal is compared with compareTo, so scale is ignored and 0.00 counts as zero.
        // Other values go through ExtDataServiceHelper.getBigDecimal, and a value it cannot
        // convert to a number is reported as not zero.
        Boolean money = Boolean.FALSE;
        if (value instanceof BigDecimal) {
            money = BigDecimal.ZERO.compareTo((BigDecimal) value) == 0;
        } else {
            BigDecimal result = ExtDataServiceHelper.getBigDecimal(value);
            if (result != null && BigDecimal.ZERO.compareTo(result) == 0) {
                money = Boolean.TRUE;
            }
        }
        return money;
    }


    /**
     * 使用表头结构获取打开数据追溯的参数数据
     *
     * @param modelId
     * @param sheet
     * @param view
     * @param pageDimDyoMap
     * @return
     */
    public static boolean openDataTraceFromHeaderMode(long modelId, Sheet sheet, IFormView view, final Map<String, DynamicObject> pageDimDyoMap, Map<String, String> pageDimMap, SpreadSelector selector, String caption, RangeModel rangeModel) {
        // The method runs in this order: resolve the page currency, collect each selected cell's
        // members and value, filter by permission, check page members, then build and show the
        // form, either the new link view or the data-trace form.
        Header rHeader = sheet.getRowHeader();
        Header cHeader = sheet.getColHeader();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<Map<String, Object>> selectDimCell = new ArrayList<>(10);
        //若页面维度包含币种 则数据追溯联查币种为币种 排除DC/EC
        String realCurrency = pageDimMap.get(PresetConstant.CURRENCY_DIM);
        boolean isPExitPage = pageDimMap.containsKey(PresetConstant.PROCESS_DIM);
        boolean isEExitPage = pageDimMap.containsKey(PresetConstant.ENTITY_DIM);
        boolean isNeedExcCurrency = "DC".equals(realCurrency) || "EC".equals(realCurrency);
        // With both Entity and Process on the page, the translated currency overwrites the page
        // value. The caller's pageDimMap is changed in place.
        if (isNeedExcCurrency && isEExitPage && isPExitPage) {
            String orgNum = pageDimMap.get(PresetConstant.ENTITY_DIM);
            String processNum = pageDimMap.get(PresetConstant.PROCESS_DIM);
            Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(
                    BcmThreadCache.findMemberByNum(modelNumber, PresetConstant.ENTITY_DIM, orgNum),
                    modelId, processNum, realCurrency);
            if (StringUtils.isNotEmpty(pair.p2)) {
                pageDimMap.put(PresetConstant.CURRENCY_DIM, pair.p2);
            }
        }
        // Header dimensions only. They filter each cell's member map below so page members are not
        // copied into every cell map.
        List<String> dimNums = new ArrayList<>(rHeader.getDimNums());
        dimNums.addAll(cHeader.getDimNums());
        Set<String> noPermMembers = new LinkedHashSet<>(16);
        //是否模型管理员
        boolean modelManage = MemberPermHelper.isModelAdmin(modelId);
        boolean isRemoveCur = false;
        // The end row and end column are inclusive.
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                Map<String, String> memberMap = MDQADataQueryHelper.getCellDimMemberMap(modelId, rHeader, cHeader, i, j, pageDimMap, rangeModel);
                // Cells that yield no member map, such as those outside the data area, are skipped
                // without a message.
                if (memberMap == null || memberMap.isEmpty()) {
                    continue;
                }
                Cell cell = sheet.getCell(i, j, false);
                Map<String, Object> map = new HashMap<>(16);
                //异币种处理
                if (isNeedExcCurrency && (!isPExitPage || !isEExitPage)) {
                    dimNums.add(PresetConstant.CURRENCY_DIM);
                    isRemoveCur = true;
                }
                memberMap.forEach((k, v) -> {
                    //过滤掉不存在的维度
                    if (dimNums.contains(k)) {
                        map.put(k, v);
                    }
                });
                // getCell is called without creating a cell, so a missing cell gives a null value.
                Object value = cell == null ? null : cell.getValue();
                if (modelManage) {//模型管理员,放行
                    map.put("cellValue", value);
                    selectDimCell.add(map);
                } else {
                    // A cell is kept only if every member passes both the member check and the
                    // member's class check. Each denied member is collected, in first-seen order.
                    Boolean noPermCellflag = Boolean.TRUE;
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        if (PermEnum.NOPERM == IntegrationUtil.getMemePerm(modelId, entry.getKey(), entry.getValue().toString())) {
                            noPermMembers.add(entry.getValue().toString());
                            noPermCellflag = false;
                        }
                        //成员对应的组织不可读，则不放过
                        if (PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(modelId, entry.getKey(), entry.getValue().toString())) {
                            noPermMembers.add(entry.getValue().toString());
                            noPermCellflag = false;
                        }
                    }
                    map.put("cellValue", value);
                    if (noPermCellflag) {
                        selectDimCell.add(map);
                    }
                }
            }
        }
        int size = selectDimCell.size();
        // The message appears only when no cell survives and some member was denied, and it names
        // the first denied member. If some cells survive, the denied cells are dropped silently.
        if (size < 1 && !noPermMembers.isEmpty()) {
            String message = String.format(
                    ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "MultiDimQueryAnalysisPlugin_46", "fi-bcm-formplugin", new Object[0]),
                    noPermMembers.iterator().next());
            view.showTipNotification(message);
            return false;
        }
        if (size < 1) {
            view.showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        Map<String, Long> orgNumberIdMap = new HashMap<>();
        // Runs before the currency removal below and may rewrite the page Entity number.
        buildOrgIdNumberMap(pageDimMap, selectDimCell, orgNumberIdMap, modelId, pageDimDyoMap);
        //异币种处理
        if (isRemoveCur) {
            // Removes the page currency so each cell's own currency is used. The caller's map is
            // changed.
            pageDimMap.remove("Currency");
        }
        if (!modelManage) {
            //页面层校验
            String commonDimNoPerm = null;
            // Page members are checked only for non-admins. The first denied member stops the loop
            // and becomes the message.
            for (Map.Entry<String, String> entry : pageDimMap.entrySet()) {
                if (PermEnum.NOPERM == IntegrationUtil.getMemePerm(modelId, entry.getKey(), entry.getValue())) {
                    commonDimNoPerm = entry.getValue();
                    break;
                } else if (PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(modelId, entry.getKey(), entry.getValue())) {
                    commonDimNoPerm = entry.getValue();
                    break;
                }
            }
            if (commonDimNoPerm != null) {
                String message = String.format(
                        ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "MultiDimQueryAnalysisPlugin_46", "fi-bcm-formplugin", new Object[0]),
                        commonDimNoPerm);
                view.showTipNotification(message);
                return false;
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", modelId);
        // The scheme comes from the first organisation found in the cache, and is 0 when none is
        // found.
        long schemeId = getSchemeId(orgNumberIdMap, modelNumber);
        showParameter.setCustomParam("schemeId", schemeId);
        // Each of the three calls sets a lowercase custom parameter ("year", "period", "scenario")
        // holding a member id.
        dealYearPeriodScenario(selectDimCell, pageDimMap, showParameter, SysDimensionEnum.Year.getNumber(), modelId, pageDimDyoMap);
        dealYearPeriodScenario(selectDimCell, pageDimMap, showParameter, SysDimensionEnum.Period.getNumber(), modelId, pageDimDyoMap);
        dealYearPeriodScenario(selectDimCell, pageDimMap, showParameter, SysDimensionEnum.Scenario.getNumber(), modelId, pageDimDyoMap);
        showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
        showParameter.setCustomParam("selectDimCell", selectDimCell);
        showParameter.setCustomParam("commonMemberList", pageDimMap);
        showParameter.setCaption(caption);
        showParameter.setFormId("bcm_datatrace");
        // Default target: the data-trace form in a new main tab, unless one of the branches below
        // changes it.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 只支持单个数据联查，且支持new link
        boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());
        // The new link view is used only with the global switch on and exactly one surviving cell.
        // Its member map is the page members, overwritten by the cell's members, without
        // "cellValue".
        if (supportNewLink && size == 1) {
            Map<String, String> memberMap = new HashMap<>(pageDimMap);
            selectDimCell.get(0).forEach((k, v) -> {
                if (!"cellValue".equals(k)) {
                    memberMap.put(k, v.toString());
                }
            });
            DataTrace2FromService service = new DataTrace2FromService(modelId, 0L);
            DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
            // A null result falls through to the normal path. A non-null result returns true after
            // either the DI link query or a formula link form replaces showParameter, so
            // bcm_datatrace is not shown.
            if (dtf != null) {
                if (DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())) {
                    new LinkQueryService(modelId, view).linkDiByDataTrace(dtf, memberMap);
                } else {
                    Map<String, Object> commonParamId = getCommonParamId(MemberReader.findModelNumberById(modelId), memberMap);
                    showParameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf),
                            memberMap.get("Entity"), memberMap.get("Year"), memberMap.get("Period"), commonParamId);
                    view.showForm(showParameter);
                }
                return true;
            }
        }
        // CM054配置为是且线程缓存中有新联查标记时，走新联查面板
        if (ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM054.getNumber())
                && ThreadCache.get("openNewDataTrace") != null) {
            // Built from the page DynamicObjects as id/number pairs, in page order.
            Map<String, Pair<Long, String>> pageMemberMap = new LinkedHashMap<>(10);
            for (Map.Entry<String, DynamicObject> entry : pageDimDyoMap.entrySet()) {
                // When pageDimMap still holds a Currency, which is not the case after the removal
                // above, its value replaces the page object's currency. This carries the DC/EC
                // translation into the new panel.
                if (entry.getKey().equals(SysDimensionEnum.Currency.getNumber())
                        && pageDimMap.containsKey(SysDimensionEnum.Currency.getNumber())) {
                    IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(modelNumber,
                            pageDimMap.get(SysDimensionEnum.Currency.getNumber()));
                    pageMemberMap.put(entry.getKey(), Pair.onePair(node.getId(), node.getNumber()));
                } else {
                    pageMemberMap.put(entry.getKey(), Pair.onePair(entry.getValue().getLong("id"), entry.getValue().getString("number")));
                }
            }
            showParameter.setCustomParam("pageMemberMap", pageMemberMap);
            showParameter.setCustomParam("hideMemberMap", Collections.emptyMap());
            // Switches the target to bcm_linkdata; the custom parameters set earlier stay on the
            // same parameter object.
            showParameter.setFormId("bcm_linkdata");
        }
        view.showForm(showParameter);
        return true;
    }

    /**
     * 打开明细数据来源界面
     *
     * @param modelId
     * @param sheet
     * @param view
     * @param dimMemDyoMap
     * @param dimMap
     * @param selector
     * @param caption
     * @param rangeModel
     */
    public static void openLinkDataSource(long modelId, final Sheet sheet, final IFormView view, final Map<String, DynamicObject> dimMemDyoMap, final Map<String, String> dimMap, final SpreadSelector selector, final String caption, final RangeModel rangeModel) {
        // The selection must be a single cell, checked by comparing its start and end coordinates.
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        // 只支持单个单元格操作
        if (selector.getEndRow() - r != 0 || selector.getEndCol() - c != 0) {
            view.showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持单一单元格。", "LinkDataTracePlugin_2",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Cell cell = sheet.getCell(r, c);
        Map<String, Pair<Long, String>> pageDimMap = new LinkedHashMap<>(16);
        // Page members come first. Coordinate members are added below only for dimensions the page
        // does not already fix.
        for (Map.Entry<String, DynamicObject> entry : dimMemDyoMap.entrySet()) {
            pageDimMap.put(entry.getKey(), Pair.onePair(entry.getValue().getLong("id"), entry.getValue().getString("number")));
        }
        // 获取坐标维度成员信息
        Map<String, String> memberMap = MDQADataQueryHelper.getCellDimMemberMap(modelId, sheet.getRowHeader(),
                sheet.getColHeader(), r, c, dimMap, rangeModel);
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            if (!pageDimMap.containsKey(entry.getKey())) {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),
                        entry.getKey(), entry.getValue());
                pageDimMap.put(entry.getKey(), Pair.onePair(node.getId(), node.getNumber()));
            }
        }
        // Collects header members first; the page and coordinate pairs then overwrite any
        // dimension they share.
        Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, pageDimMap, r, c);
        // Stops when the cell has no header members or no dynamically stored member; the tip is
        // already shown.
        if (showLinkTips(view, modelId, cellInfo)) return;
        // cellInfo must hold Currency, Entity, Process, Year and Period. DC/EC is translated using
        // the entity id, process number, currency, year id and period id.
        if ("DC".equals(cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2) ||
                "EC".equals(cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2)) {
            // 替换币种维度成员
            String cur = TransMemberUtil.transOrgAndCurbyOrgId(modelId,
                    cellInfo.get(SysDimensionEnum.Entity.getNumber()).p1,
                    cellInfo.get(SysDimensionEnum.Process.getNumber()).p2,
                    cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2,
                    cellInfo.get(SysDimensionEnum.Year.getNumber()).p1,
                    cellInfo.get(SysDimensionEnum.Period.getNumber()).p1).p2;
            Pair<Long, String> pair = cellInfo.get(SysDimensionEnum.Currency.getNumber());
            IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), cur);
            cellInfo.put(SysDimensionEnum.Currency.getNumber(), Pair.onePair(node.getId(), node.getNumber()));
        }
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", modelId);
        // "redata" carries the selected cell's value. Each dimension number then maps to its
        // id/number pair.
        params.put("redata", cell.getValue());
        params.putAll(cellInfo);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_sourcedetail");
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCaption(caption);
        view.showForm(parameter);
    }

    private static boolean showLinkTips(IFormView view, long modelId, Map<String, Pair<Long, String>> cellInfo) {
        // Returns true when the caller must stop, after a tip has been shown.
        boolean isBreak = false;
        String modelNum = MemberReader.findModelNumberById(modelId);
        if (cellInfo.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择有效的多维数据单元格后再试。", "LinkDataTracePlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
            isBreak = true;
        } else {
            // 要求维度组合必须有一个动态计算的维度。
            boolean isDynamic = false;
            for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
                // Entity is skipped, so only the other dimensions can supply the required dynamic
                // member. The loop stops at the first dynamic one.
                if (DimEntityNumEnum.ENTITY.getNumber().equals(entry.getKey())) {
                    continue;
                }
                IDNumberTreeNode node = MemberReader.findMemberById(modelId,
                        MemberReader.getEntityNumberByDim(modelNum, entry.getKey()), entry.getValue().p1);
                if (node.getStorageType() == StorageTypeEnum.DYNAMIC) {
                    isDynamic = true;
                    break;
                }
            }
            if (!isDynamic) {
                view.showTipNotification(ResManager.loadKDString("联查明细数据来源仅动态计算的维度组合。", "LinkDataTracePlugin_3",
                        "fi-bcm-formplugin", new Object[0]));
                isBreak = true;
            }
        }
        return isBreak;
    }

    private static Map<String, Pair<Long, String>> getCelInfo(final Sheet sheet, final Map<String, Pair<Long, String>> pageDimMap, final int r, final int c) {
        Map<String, Pair<Long, String>> cellInfo = new LinkedHashMap<>();
        HeadObject rowHead = sheet.getRowHeader().get(r, false);
        HeadObject colHead = sheet.getColHeader().get(c, false);
        // A missing row or column header at the given index gives an empty map, which showLinkTips
        // reports.
        if (rowHead == null || colHead == null) {
            return cellInfo;
        }
        for (Map.Entry<String, Map<String, Object>> entry : rowHead.getAllMemberMap().entrySet()) {
            cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"),
                    (String) entry.getValue().get("number")));
        }
        for (Map.Entry<String, Map<String, Object>> entry : colHead.getAllMemberMap().entrySet()) {
            cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"),
                    (String) entry.getValue().get("number")));
        }
        // Page pairs are put last, so they take precedence over header members of the same
        // dimension.
        cellInfo.putAll(pageDimMap);
        return cellInfo;
    }

    private static Map<String, Object> getCommonParamId(final String modelNum, final Map<String, String> memberMap) {
        // Builds the ids the link form needs. memberMap must hold Entity, Scenario, Year, Period
        // and Currency numbers, because each lookup result is dereferenced directly.
        Map<String, Object> result = new HashMap<>();
        result.put("model", MemberReader.findModelIdByNum(modelNum));
        result.put(DimTypesEnum.ENTITY.getNumber(), MemberReader.findEntityMemberByNum(modelNum, memberMap.get(DimTypesEnum.ENTITY.getNumber())).getId());
        result.put(DimTypesEnum.SCENARIO.getNumber(), MemberReader.findScenaMemberByNum(modelNum, memberMap.get(DimTypesEnum.SCENARIO.getNumber())).getId());
        result.put(DimTypesEnum.YEAR.getNumber(), MemberReader.findFyMemberByNum(modelNum, memberMap.get(DimTypesEnum.YEAR.getNumber())).getId());
        result.put(DimTypesEnum.PERIOD.getNumber(), MemberReader.findPeriodMemberByNum(modelNum, memberMap.get(DimTypesEnum.PERIOD.getNumber())).getId());
        result.put(DimTypesEnum.CURRENCY.getNumber(), MemberReader.findCurrencyMemberByNum(modelNum, memberMap.get(DimTypesEnum.CURRENCY.getNumber())).getId());
        result.put("memberMap", memberMap);
        return result;
    }

    /**
     * Fills orgNumberIdMap from the page Entity object if the page fixes Entity, and otherwise
     * from every selected cell's Entity.
     */
    private static void buildOrgIdNumberMap(final Map<String, String> commonMemberMap, final List<Map<String, Object>> selectDimCell, Map<String, Long> orgNumberIdMap,
                                            long modelId, final Map<String, DynamicObject> pageDimDyoMap) {
        // 页面维度包含组织时，直接获取当前参数里面的组织。
        if (commonMemberMap.get(SysDimensionEnum.Entity.getNumber()) != null) {
            DynamicObject org = pageDimDyoMap.get(SysDimensionEnum.Entity.getNumber());
            if (org != null) {
                // Also rewrites the page Entity number to the DynamicObject's number so both maps
                // agree. A missing DynamicObject leaves orgNumberIdMap empty.
                orgNumberIdMap.put(org.getString("number"), org.getLong("id"));
                commonMemberMap.put(SysDimensionEnum.Entity.getNumber(), org.getString("number"));
            }
            return;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Each selected cell must carry "Entity". Cells with the same organisation collapse into
        // one entry keyed by number.
        for (Map<String, Object> map : selectDimCell) {
            Object entity = map.get("Entity");
            IDNumberTreeNode entityMember = MemberReader.findMemberByNumber(modelNumber, "Entity",
                    entity.toString());
            orgNumberIdMap.put(entityMember.getNumber(), entityMember.getId());
        }
    }

    /**
     * A page member is taken from its DynamicObject. Otherwise the first selected cell carrying
     * the dimension supplies the number, whose id is queried and set under the lowercased
     * dimension name, for example "Year" becomes "year".
     */
    private static void dealYearPeriodScenario(final List<Map<String, Object>> selectDimCell, final Map<String, String> commonMemberMap,
                                               FormShowParameter showParameter, final String dimNum, long modelId, final Map<String, DynamicObject> pageDimDyoMap) {
        String yearNum = "";
        if (commonMemberMap.get(dimNum) == null) {
            for (Map<String, Object> dimCell : selectDimCell) {
                if (dimCell.get(dimNum) != null) {
                    // 这里默认取第一个（可能有多个）。
                    if (yearNum.length() == 0) {
                        yearNum = (String) dimCell.get(dimNum);
                        QFilter qFilter = new QFilter("model", "=", modelId);
                        qFilter.and("number", "=", yearNum);
                        DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimNum), "id,number", new QFilter[]{qFilter});
                        showParameter.setCustomParam(dimNum.toLowerCase(Locale.ENGLISH), obj.getLong("id"));
                    }
                }
            }
        } else {
            DynamicObject dynamicObject = pageDimDyoMap.get(dimNum);
            if (dynamicObject != null) {
                showParameter.setCustomParam(dimNum.toLowerCase(Locale.ENGLISH), dynamicObject.getLong("id"));
            }
        }
    }

    /**
     * Returns the cslscheme.id of the first organisation found in the thread cache, or 0 when none
     * is found. With several organisations, the HashMap iteration order decides which one is used.
     */
    private static long getSchemeId(final Map<String, Long> orgNumberIdMap, final String modelNum) {
        for (Map.Entry<String, Long> entry : orgNumberIdMap.entrySet()) {
            // 使用缓存查找组织节点
            IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), entry.getValue());
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                return (long) node.getProperty("cslscheme.id");
            }
        }
        return 0L;
    }

    /**
     * 支持选中单元格打开当前环节对应拓展数据源，界面需要明细存在维度字段
     *
     * @param modelId
     * @param sheet
     * @param view
     * @param pageDimDyoMap
     * @param pageDimMap
     * @param selector
     * @param caption
     * @param rangeModel
     * @return
     */
    public static boolean openExtDataTrace(long modelId, Sheet sheet, IFormView view, final Map<String, DynamicObject> pageDimDyoMap, Map<String, String> pageDimMap, SpreadSelector selector, String caption, RangeModel rangeModel) {
        // Accepts either one named selection of exactly one cell or a plain single-cell selector.
        List<Map<String, Integer>> selections = selector.getSelections();
        //命名框选的选区不支持多选
        if ((selector.isMultiSelectCells() && selections == null) || (selections != null && selections.size() != 1)) {
            view.showTipNotification(ResManager.loadKDString("只支持单个单元格。", "MultiDimQueryAnalysisPlugin_50", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        int r;
        int c;
        //选区只有一个，并且必须是1行1列
        if (selections != null) {
            Map<String, Integer> map = selections.get(0);
            // The rowCount and colCount values are unboxed for the comparison, so the selection
            // map must hold both keys.
            if (map.get("rowCount") != 1 || map.get("colCount") != 1) {
                view.showTipNotification(ResManager.loadKDString("只支持单个单元格。", "MultiDimQueryAnalysisPlugin_50", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            r = map.get("row");
            c = map.get("col");
        } else {
            r = selector.getStartRow();
            c = selector.getStartCol();
        }
        Map<String, String> selectCellDimMap = null;
        // Any exception while reading the cell is ignored, and the empty-map check below then
        // shows the invalid-region tip.
        try {
            Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(modelId, sheet.getRowHeader(), sheet.getColHeader(), r, c, pageDimMap, false, null, null, false, false, rangeModel);
            if(cellInfo != null){
                if(cellInfo.isEmpty()){
                    // An empty cell info with no rangeModel means the cell sits in an extra row or
                    // column; with a rangeModel it is reported as an invalid cell.
                    view.showTipNotification(rangeModel == null
                            ? ResManager.loadKDString("所选单元格在更多行或更多列，不支持联查拓展数据。", "MultiDimQueryAnalysisPlugin_15", "fi-bcm-formplugin", new Object[0])
                            : ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
                selectCellDimMap = MDQADataQueryHelper.getValue(cellInfo, "dimNumber2MembNumber", new HashMap<>());
            }
        } catch (Exception ignore) {
        }
        if (selectCellDimMap == null || selectCellDimMap.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择有效的数据区域。", "MultiDimQueryAnalysisPlugin_48", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        // 调整类环节且页面维度含组织时，组织替换为对应的子组织
        if (LinkExtDataUtil.processByAdj.contains(selectCellDimMap.get("Process"))
                && pageDimMap.containsKey(SysDimensionEnum.Entity.getNumber())) {
            // pageDimDyoMap must hold the Entity object whenever pageDimMap fixes Entity. The
            // adjusted Entity replaces the cell's organisation before the dimension string is
            // built.
            DynamicObject org = pageDimDyoMap.get(SysDimensionEnum.Entity.getNumber());
            selectCellDimMap.put(SysDimensionEnum.Entity.getNumber(),
                    LinkExtDataUtil.parent2ChildEntity(modelId, org.getLong("id")));
        }

        // The same dimension string is used for the existence check and for the list parameters,
        // so both refer to the same member combination.
        String dimStr = LinkExtDataUtil.getTotalDimStr(selectCellDimMap, modelId);
        if (LinkExtDataUtil.existExtData(dimStr, modelId)) {
            ListShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(modelId, selectCellDimMap, dimStr);
            view.showForm(parameter);
        } else {
            view.showTipNotification(ResManager.loadKDString("没有拓展数据同步记录。", "MultiDimQueryAnalysisPlugin_49", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // Returns true only after the extended-data list form has been shown.
        return true;
    }
}
