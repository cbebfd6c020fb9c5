package kd.fi.bcm.formplugin.datatrace;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.sql.MDColumn;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

import org.apache.commons.lang3.StringUtils;

public class DataTracePlugin extends AbstractTemplateBasePlugin implements MainPage {

    private static String spreadKey = "report";

    /**
     * 根据当前维度获取识别处理进程
     */
    private DynamicObject getTranslateProcess(String dimNum, String number) {
        QFilter qFilter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
        // The member number comes from getTranslateNumber when that is non-null. Otherwise "ADJ"
        // is used.
        if (getTranslateNumber(number) != null) {
            qFilter.and("number", "=", getTranslateNumber(number));
        } else {
            qFilter.and("number", "=", "ADJ");
        }
        DynamicObject dyComp = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimNum),
                "id,name,number,isleaf", new QFilter[]{qFilter});
        return dyComp;
    }

    /**
     * 获取显示名称
     */
    private String getProcessShowName(String showName) {
        String[] values = showName.split("\\|");
        StringBuilder sb = new StringBuilder();
        for (String str : values) {
            if ("|".equals(str)) {
                break;
            }
            sb.append(str);
        }
        showName = sb.toString();
        return showName;
    }

    @Override
    public void doubleClickLockedCell(int rowNumber, int colNumber) {
        getView().showLoading(ResManager.getLocaleString("加载中，请稍候...", "AdjustTemplateBottomPlugin_4",
                "fi-bcm-formplugin"));
        Sheet sheet = getEffectiveSheet();
        // 当前点击单元格
        Cell cell = sheet.getCell(rowNumber, colNumber);
        Cell clickDimCel = sheet.getCell(0, colNumber);
        // 表头单元格没有维度编码时不处理
        if (clickDimCel.getUserObject("number") == null) {
            return;
        }
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        boolean isOrgUnfold = isOrgUnfold();

        // 点击的不是金额
        if (colNumber != columnIndexMap.get("rMoney") && colNumber != columnIndexMap.get("fMoney") && rowNumber > 0) {
            String values = cell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            if (values.startsWith("▶ ")) {
                // The clicked row's currency is cached before rows are inserted, so the expansion
                // code can read the parent currency.
                getPageCache().put("fatherCurrency",
                        sheet.getCell(rowNumber, columnIndexMap.get("Currency")).getValue().toString());
                Pair<Integer, String> insertCount = addNewRow(rowNumber, colNumber, sheet, isOrgUnfold);
                // p1 is the count of inserted rows. When it is zero or less, p2 is shown, or the
                // default no-data message when p2 is empty.
                if (insertCount.p1 <= 0) {
                    String msg = StringUtils.isEmpty(insertCount.p2)
                            ? ResManager.loadKDString("暂无数据，无法展开。", "DataTracePlugin_5", "fi-bcm-formplugin")
                            : insertCount.p2;
                    getView().showTipNotification(msg);
                }
            } else {
                packUpRow(rowNumber, colNumber, sheet, cell);
            }
            // The spread model is cached after every expand or collapse.
            cacheSpreadModel();
        }
        getView().hideLoading();
    }

    private void packUpRow(int rowNumber, int colNumber, Sheet sheet, Cell cell) {
        // 收起的行数
        int openCount = DataTraceHelper.packUpRowOrCol(getClientViewProxy(), spreadKey, rowNumber, colNumber, sheet,
                cell, false, true);
        // 更新cache
        SearchHelper.dealAllInsertCountCache(getView(), "tranceInsertCount", openCount, false);
        SearchHelper.updateDataTraceParenOpenRowCount(sheet, cell, openCount, false);

        Set<Integer> unAggRow = getUnAggRowfromCache();
        // The rows just below the collapsed one leave the unaggregated set. For example, row 5
        // with openCount 3 removes rows 6, 7 and 8.
        for (int i = 0; i < openCount; i++) {
            unAggRow.remove(rowNumber + i + 1);
        }
        // The background is reset to white only when the collapsed row itself is not marked
        // unaggregated.
        if (!unAggRow.contains(rowNumber)) {
            SearchHelper.setCellBackColor(getClientViewProxy(), spreadKey, rowNumber, 0, 1, sheet.getMaxColumnCount(),
                    "#FFFFFF", false);
        }
        cacheUnAggRow(unAggRow);
    }

    /**
     * 更新展开节点值
     *
     * @param rowNumber  行
     * @param colNumber  列
     * @param cell       单元格
     * @param cellValues cellmap集合
     */
    public void updateSelectCellValue(int rowNumber, int colNumber, Cell cell, List<Map<String, Object>> cellValues) {
        // Switching "▶ " to "▽ " marks the node as expanded. The sheet cell and the client both
        // get the new value.
        String newCellValue = cell.getValue().toString().replace("▶ ", "▽ ");
        // 新数值的cell
        cell.setValue(newCellValue);
        cellValues.add(packedUpdateCellMap(rowNumber, colNumber, newCellValue));
    }

    /**
     * 插入结构的最后一行加上新生成的结构集合
     *
     * @param rowNumber 当前行
     * @param sheet     当前表
     */

    private Pair<Integer, String> addNewRow(int rowNumber, int colNumber, Sheet sheet, boolean isOrgUnfold) {
        long modelId = (long) getFormCustomParam("model");
        // 插入的行内容
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        // 当前点击单元格
        Cell clickCell = sheet.getCell(rowNumber, colNumber);
        // 更新当前被点击节点的图标
        updateSelectCellValue(rowNumber, colNumber, clickCell, cellValues);
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
        // 取当前行的金额单元格
        sheet.getCell(rowNumber, columnIndexMap.get("fMoney"));

        // 点击的维度编码
        Cell clickDimCell = sheet.getCell(0, colNumber);
        String clickDimNumber = (String) clickDimCell.getUserObject("number");
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        Map<String, String> orgCurrencyMap = SearchHelper.getCurrencyByOrg(sheet,
                Long.parseLong(orgCell.getUserObject("id").toString()), modelId);
        BaseConvertFormula convertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId, 0L);
        Cell auditCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
        String audittrail = auditCell.getUserObject("number").toString();//审计跟踪的number
        // 差异模型且审计跟踪是ATTotal时允许多层展开
        Boolean unfoldForDif = unforldForDif(audittrail);
        Map<String,List<String>> unfoldMap= DataTraceHelper.getUnfoldMapForProcess(orgCurrencyMap, convertFormula,isExistAuditTrailDimension(), unfoldForDif);
        return dealNewRowUnfoldByOrg(rowNumber,colNumber,sheet,modelId,cellValues,columnIndexMap,clickCell,clickDimNumber,orgCurrencyMap,convertFormula,unfoldMap);
    }


    private Boolean unforldForDif(String audittrail) {
        return Objects.equals("difmodel", getPageCache().get("tracemodel")) && Objects.equals("ATTotal", audittrail);
    }

    private DynamicObjectCollection filterEffectiveMember(String clickDimNumber,
                                                          DynamicObjectCollection sonInfo) {
        // Only the AuditTrail dimension is filtered. Other dimensions return the collection
        // unchanged.
        if ("AuditTrail".equals(clickDimNumber)) {
            sonInfo = getAuditTrailCol(sonInfo);
        }
        return sonInfo;
    }

    /**
     * 穿透没有最底层单一维度的维度，不显示为0的值
     */
    private List<Row> getEffectOLAPResultList(String clickDimNumber, MDResultSet set, DynamicObjectCollection orgSonCol) {
        List<Row> effectList = new ArrayList<>(set.getFetchSize());
        MDResultSetMetaData md = set.getMetaData();
        Set<String> orgs = orgSonCol.stream().map(s -> s.getString("number"))
                .collect(Collectors.toSet());

        // An index stays -1 when the result set has no such column. An org index of -1 disables
        // the org filter below.
        int orgIndex = -1;
        int processIndex = -1;
        for (MDColumn mdColumn : md.getMetaDatas()) {
            if ("Entity".equalsIgnoreCase(mdColumn.getMdName())) {
                orgIndex = mdColumn.getColIndex();
                continue;
            }
            if ("Process".equalsIgnoreCase(mdColumn.getMdName())) {
                processIndex = mdColumn.getColIndex();
            }

        }

        while (set.next()) {
            Row row = set.getRow();
            // 只展开最下层开始展开 纯0的数据行 不显示
            if (judgeIsIgnore(orgIndex, processIndex, clickDimNumber, row)) {
                continue;
            }
            // 忽略掉非当前组织节点

            if (orgsIsContains(orgs, row, Objects.equals(orgIndex, -1))) {
                effectList.add(row);
            }
        }
        return effectList;
    }

    /**
     * 补充行是否存在 当前组织的子节点中
     */
    private boolean orgsIsContains(Set<String> orgs, Row row, boolean notexsitOrg) {
        // All rows are kept when there is no Entity column. A row whose entity value is null is
        // also kept.
        if (notexsitOrg) {
            return true;
        }
        String orgNum = row.getString(DimTypesEnum.ENTITY.getNumber());
        if (Objects.nonNull(orgNum)) {
            // For a value with an underscore, only the second segment is compared. For example,
            // "A_B_C" becomes "B", and a value with no "_" is used as is.
            String[] orgNums = orgNum.split("_");
            if (orgNums.length > 1) {
                orgNum = orgNums[1];
            }
            return orgs.contains(orgNum);
        }
        return true;
    }

    /**
     * 判断是否是穿透到审计轨迹之后的数据
     */
    private HashMap<String, HashMap<String, String>> isAuditChidData(Boolean unfoledDim, MDResultSet set,
                                                                     DynamicObjectCollection orgSonCol, Map<String, DynamicObject> orgDimMap, String extenddim, DynamicObjectCollection nextChild,
                                                                     String processNumber, String currencyNumber, Map<String, List<String>> unfoldMap,
                                                                     Map<String, Integer> columnIndexMap, Cell audiCell, Long modelId, Boolean flag,
                                                                     DynamicObjectCollection nextChildrenforAudittail, Sheet sheet, int rowNumber) {
        // The set is rewound before reading and again at the end, so the caller can iterate it
        // from the first row afterwards.
        set.beforeFirst();
        HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>(16);
        HashMap<String, String> resultmap = new HashMap<String, String>(16);
        HashSet<String> validchildren = new HashSet<>(set.getCount());
        String myextenddim = extenddim;
        Set<String> extendDims = nextChild.parallelStream().map(s -> s.getString("number"))
                .collect(Collectors.toSet());
        Set<String> extendOrgs = orgSonCol.parallelStream().map(s -> s.getString("number"))
                .collect(Collectors.toSet());
        Set<String> extendAts = nextChildrenforAudittail.parallelStream()
                .map(s -> s.getString("number")).collect(Collectors.toSet());
        // When the first org child is a leaf, these members are never taken as valid children.
        List<String> belongtoMerOrg = Arrays.asList(new String[]{"CT", "CSTE", "SRPT", "ADJT", "SADJ", "SCADJ", "SCCADJ", "DADJ",
                "EJET", "SEJE", "DEJE"});

        while (set.next()) {
            Row row = set.getRow();
            int orgIndex = -1;
            MDResultSetMetaData md = set.getMetaData();
            md.getMetaDatas().parallelStream().filter(s -> Objects.equals(s.getMdName(), "Entity"));
            for (MDColumn mdColumn : md.getMetaDatas()) {
                if ("Entity".equalsIgnoreCase(mdColumn.getMdName())) {
                    orgIndex = mdColumn.getColIndex();
                }
            }
            String orgNum = null;
            if (orgIndex != -1) {
                orgNum = row.getString(DimTypesEnum.ENTITY.getNumber());
                // An empty entity value stops the scan with a notification and returns null
                // instead of a map.
                if (orgNum == null || orgNum.length() == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("暂无数据，无法展开。", "DataTracePlugin_5", "fi-bcm-formplugin"));
                    return null;
                }
                String[] orgNums = orgNum.split("_");
                if (orgNums.length > 1) {
                    orgNum = orgNums[1];
                }
            }
            String finalOrgNum = orgNum;
            // 有效的父节点
            String validParent = extendOrgs.stream()
                    .filter(s -> orgDimMap.get(finalOrgNum).getString("longnumber")
                            .startsWith(orgDimMap.get(s).getString("longnumber")))
                    .findFirst().orElse("");

            // 控制子节点是否在下一层中
            if ((extendDims.contains(row.getString(extenddim)) && extendOrgs.contains(orgNum)
                    && extendAts.contains(row.getString("AuditTrail")))
                    || (!isDifModel() && "Process".equals(extenddim) && extendOrgs.contains(row.getString("Entity")))) {
                continue;
            }

            // 有可能是子项的子项，所以加层判断
            String child = getExistNode(extenddim, nextChild, row.getString(extenddim), processNumber, currencyNumber,
                    unfoldMap, columnIndexMap, audiCell, modelId);

            // A child counts only when it is one of the next-level members, either directly or as
            // an ancestor of the row's member.
            if (Objects.nonNull(child) && extendDims.contains(child) && (!Objects.equals(
                    orgSonCol.get(0).getBoolean("isleaf"), true)
                    || !belongtoMerOrg.contains(child))) {
                validchildren.add(child);
                orgNum = validParent;
                // When unfoledDim is set, the map is keyed by parent org and holds a process.
                // Otherwise it is keyed by child member and holds the org.
                if (unfoledDim) {
                    if (resultmap.containsKey(orgNum)) {
                        String currentProcess = row.getString(extenddim);
                        String process = resultmap.get(orgNum);
                        // 现有的在前面,判断是否是后面的父节点，不是就不进行替换
                        if (DataTraceHelper.getParentNumber(currentProcess, process, modelId)) {
                            resultmap.put(orgNum, row.getString(extenddim));
                        }
                    } else if (StringUtils.isNotEmpty(orgNum)) {
                        resultmap.put(orgNum, child);
                    }

                    // 修改当前行的组织为父节点，进程为子节点，金额置0
                    // 若是点击的行就是父节点则不修改
                    if (Objects.nonNull(validParent) && !extendOrgs.contains(finalOrgNum)) {
                        // 过滤出其他可能变化的维度，若这些维度信息和当前点击的相同则可以修改
                        boolean canModifyRow = Boolean.TRUE;
                        // The row may be rewritten only if every dimension other than Entity,
                        // FMONEY and Process matches the clicked row.
                        for (MDColumn mdColumn : md.getMetaDatas()) {
                            if (!mdColumn.getMdName().equals("Entity") && !mdColumn.getMdName().equals("FMONEY") && !mdColumn.getMdName().equals("Process")) {
                                Cell mCell = sheet.getCell(rowNumber, columnIndexMap.get(mdColumn.getMdName()));
                                if (!mCell.getUserObject("number").equals(row.getValue(row.getColIndex(mdColumn.getMdName())))) {
                                    canModifyRow = Boolean.FALSE;
                                }
                            }
                        }
                        if (canModifyRow && (row.getColIndex("Entity") != -1 || row.getColIndex("Process") != -1)) {
                            // The row is rewritten with the parent org as entity, the child as
                            // process, and amount 0.
                            row.replaceColumnValue(row.getColIndex("Entity"), validParent);
                            row.replaceColumnValue(row.getColIndex("Process"), child);
                            row.replaceColumnValue(row.getColIndex("FMONEY"), 0);
                        }
                    }

                } else {
                    resultmap.put(child, orgNum);
                }
            }

            // 判断审计轨迹的子节点
            if (flag && validchildren.isEmpty()) {
                String auditchild = getExistNode("AuditTrail", nextChildrenforAudittail, row.getString("AuditTrail"),
                        processNumber, currencyNumber, unfoldMap, columnIndexMap, audiCell, modelId);
                if (Objects.nonNull(auditchild) && extendAts.contains(auditchild)) {
                    resultmap.put("AuditTrail", auditchild);
                    myextenddim = "AuditTrail";
                }
            }

        }
        set.beforeFirst();
        // When nothing matched, an empty map is returned rather than null.
        if (resultmap.size() > 0) {
            result.put(myextenddim, resultmap);
        }
        return result;
    }

    /**
     * 是否存在父节点 如果 是父节点 ，优先是当前维度的子节点
     */
    private String getExistNode(String extenddim, DynamicObjectCollection nextChild, String value, String processNumber,
                                String currencyNumber, Map<String, List<String>> unfoldMap, Map<String, Integer> columnIndexMap,
                                Cell audiCell, Long modelId) {
        String resultstring = null;
        // A direct match on a candidate wins at once. Otherwise the first candidate whose
        // descendants contain the value is returned, and null is returned when none match.
        for (DynamicObject temp : nextChild) {
            if (Objects.equals(temp.getString("number"), value)) {
                return temp.getString("number");
            }
            DynamicObjectCollection result = new DynamicObjectCollection();
            DataTraceHelper.getAllChildrenNodes(extenddim, temp.getString("number"),
                    temp.getLong("id"), currencyNumber, unfoldMap, columnIndexMap, result,
                    modelId, audiCell, false);
            if (result.parallelStream()
                    .anyMatch(s -> Objects.equals(s.getString("number"), value))) {
                return temp.getString("number");
            }
        }
        return resultstring;
    }

    /**
     * 获取点击成员的下级成员
     */
    private DynamicObjectCollection getSonInfo(Sheet sheet, long modelId, Cell clickCell, String clickDimNumber,
                                               Map<String, Integer> columnIndexMap, Map<String, List<String>> unfoldMap,
                                               Map<String, String> orgCurrencyMap, Boolean money, Boolean ignoreAT) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // 当前行
        int rowNumber = clickCell.getRow();
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
        Cell audiCell = null;
        if (columnIndexMap.containsKey("AuditTrail")) {
            audiCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
        }
        // Process uses the member list from getProcessForUnfold, excluding shared-storage members.
        // Currency takes the single currency mapped to the row's org. Any other dimension takes
        // direct children by parent id.
        if ("Process".equalsIgnoreCase(clickDimNumber) && DataTraceHelper
                .getProcessForUnfold(sheet, rowNumber, unfoldMap, columnIndexMap, ignoreAT) != null) {
            qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
            qFilter.and("number", "in",
                    DataTraceHelper.getProcessForUnfold(sheet, rowNumber, unfoldMap, columnIndexMap, ignoreAT));
        } else if ("Currency".equalsIgnoreCase(clickDimNumber)) {
            qFilter.and("number", "=", orgCurrencyMap.get(orgCell.getUserObject("number").toString()));
        } else {
            qFilter.and("parent.id", "=", clickCell.getUserObject("id"));
        }

        if (Objects.equals(money, true)) {
            // 是金额的情况

            // 进程下需要可展开的数据穿透的进程直接获取，设置的为不展开的节点不进行穿透
            if ("Process".equalsIgnoreCase(clickDimNumber)) {
                DynamicObjectCollection result = new DynamicObjectCollection();
                result = DataTraceHelper.getAllChildrenNodes("Process",
                        processCell.getUserObject("number").toString(), LongUtil.toLong(processCell.getUserObject("id")),
                        currencyCell.getUserObject("number").toString(), unfoldMap, columnIndexMap, result, modelId,
                        audiCell, ignoreAT);
                return result.parallelStream().distinct()
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));

            } else if ("Currency".equalsIgnoreCase(clickDimNumber)) {
                // 币种单独穿透只会有一条数
                qFilter.and("number", "=", orgCurrencyMap.get(orgCell.getUserObject("number").toString()));
            } else {
                // For other amounts, the filter is rebuilt to match descendants at any depth, and
                // the earlier parent condition is dropped. For example, longnumber "A!B" matches
                // "A!B!C" and "A!B!C!D".
                String longNumber = MemberReader
                        .findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(clickDimNumber),
                                (Long) clickCell.getUserObject("id"))
                        .getLongNumber();
                qFilter = new QFilter("model", "=", modelId)
                        .and(new QFilter("longnumber", "like", longNumber + "!%"));
            }

        }
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // 如果是交易对手 预先取交易单位的数据 查看交易单位是否存在
        if ("InternalCompany".equals(clickDimNumber)) {
            Set<String> InternalCompanyNumber = getInternalCompanyNumber(sheet, rowNumber, columnIndexMap, clickDimNumber);
            if (InternalCompanyNumber.size() <= 0) {
                return collection;
            }
            qFilter.and("number", "in", InternalCompanyNumber);
        }
        DynamicObjectCollection dynamicObjectMap = QueryServiceHelper.query(
                DimEntityNumEnum.getEntieyNumByNumber(clickDimNumber),
                "id,name,number,isleaf,level,storagetype,dseq,aggoprt", new QFilter[]{qFilter});
        // Members are ordered by dseq ascending, so rows appear in dimension order.
        DynamicObject[] dys = dynamicObjectMap.stream().sorted(Comparator.comparing(dy -> dy.getInt("dseq")))
                .collect(Collectors.toList()).toArray(new DynamicObject[0]);
        for (int i = 0; i < dys.length; i++) {
            collection.add(i, dys[i]);
        }
        return collection;
    }

    /**
     * 根据名称和成员获取成员对象
     */
    private DynamicObject getSingleDynamicObject(String dimName, String memNumber) {
        QFilter qFilter2 = new QFilter("model", "=", getFormCustomParam("model"));
        qFilter2.and("number", "=", memNumber);
        String selectFiled = "id,name,number,isleaf,level,aggoprt";
        // In the dif model, audit trail members are loaded without aggoprt.
        if (isDifModel() && "AuditTrail".equals(dimName)) {
            selectFiled = "id,name,number,isleaf,level";
        }
        DynamicObject atTotalObj = BusinessDataServiceHelper.loadSingleFromCache(
                DimEntityNumEnum.getEntieyNumByNumber(dimName), selectFiled, new QFilter[]{qFilter2});
        return atTotalObj;
    }
}
