package kd.fi.bcm.formplugin.datatrace;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 数据追溯表单插件
 */
public class DataTracePlugin extends AbstractTemplateBasePlugin implements MainPage {

    /**
     * Control key of the spread used in client-side styling calls.
     */
    private static String spreadKey = "report";

    /**
     * 按当前模型筛选出汇总方式不为5的稽核轨迹成员，返回原集合中对应的对象
     *
     * @param col 稽核轨迹成员
     * @return 筛选后的稽核轨迹成员
     */
    private DynamicObjectCollection getAuditTrailCol(DynamicObjectCollection col) {
        List<Long> atIds = new ArrayList<>(10);
        for (DynamicObject at : col) {
            Long id = at.getLong("id");
            atIds.add(id);
        }
        QFilter qFilter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
        qFilter.and("id", "in", atIds);
        qFilter.and("aggoprt", "!=", "5");
        // Keeps only members of this form's model whose aggoprt is not "5".
        Map<Object, DynamicObject> col1 = BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber("AuditTrail"),
                "id", new QFilter[]{qFilter});
        DynamicObjectCollection colNew = new DynamicObjectCollection();
        // The result follows the order of the loaded map, not the input order. Each kept id is
        // added once, because the inner loop stops at the first match.
        for (DynamicObject dt1 : col1.values()) {
            String id1 = dt1.getString("id");
            for (DynamicObject at : col) {
                String id = at.getString("id");
                // Ids are compared as strings on both sides.
                if (id1.equals(id)) {
                    colNew.add(at);
                    break;
                }
            }
        }

        return colNew;
    }


    /**
     * 单条数据按组织展开
     *
     * @param rowNumber        点击单元格所在的行号
     * @param colNumber        点击单元格所在的列号
     * @param sheet            sheet
     * @param modelId          modelId
     * @param cellValues       点击单元格所在的行，其他列的数据
     * @param columnIndexMap   spread表字段和列号的映射，列名为key，列号为value
     * @param clickCell        点击的单元格
     * @param clickDimNumber   点击单元格所在列的维度编码
     * @param orgCurrencyMap   组织和币种的关系映射，组织为key，币种为value
     * @param convertFormula   BaseConvertFormula
     * @param unfoldMap        EC展开时，缓存科目和行列的关系
     * @return 插入的行数, 以及提示信息.
     */
    private Pair<Integer, String> dealNewRowUnfoldByOrg(int rowNumber, int colNumber, Sheet sheet, Long modelId,
                                                        List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap, Cell clickCell, String clickDimNumber,
                                                        Map<String, String> orgCurrencyMap, BaseConvertFormula convertFormula, Map<String, List<String>> unfoldMap) {
        String unfoledDim = clickDimNumber;
        boolean isEntity = "Entity".equalsIgnoreCase(unfoledDim);
        Cell unfoledCell = clickCell;
        DynamicObjectCollection lookupOrgs = null;
        DynamicObjectCollection extendsOrgs = new DynamicObjectCollection(); //extends Org
        Cell fMoney = sheet.getCell(rowNumber, columnIndexMap.get("fMoney"));
        Boolean money = DataTraceHelper.checkZero(fMoney.getValue());
        Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
        Cell auditTrailCell = new Cell();
        if (columnIndexMap.containsKey("AuditTrail")) {
            auditTrailCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
        }
        Map<String, DynamicObject> orgDimMap = new HashMap<>(16);
        HashMap<String, HashMap<String, String>> auditOrEcChildren = null;
        QFilter qFilter = new QFilter("id", "=", sheet.getCell(rowNumber, columnIndexMap.get("Entity")).getUserObject("id"));
        DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(DimEntityNumEnum.getEntieyNumByNumber("Entity"),
                "id,name,number,isleaf,level,longnumber,parent.number,parent.longnumber,currency," + "model", new QFilter[]{qFilter});
        orgDimMap.put(currentOrg.getString("number"), currentOrg);
        Boolean flag = (money && Objects.nonNull(auditTrailCell) && Objects.equals("ATTotal", auditTrailCell.getUserObject("number")));
        DynamicObjectCollection nextChildrenforAudittail = getSonInfo(sheet, modelId, auditTrailCell, "AuditTrail", columnIndexMap, unfoldMap, orgCurrencyMap, false, flag);
        DynamicObjectCollection nextProcess = getSonInfo(sheet, modelId, processCell, "Process", columnIndexMap, unfoldMap, orgCurrencyMap, false, flag);
        // A click on Entity never unfolds Entity itself. It switches to Process, or to AuditTrail
        // when Process cannot unfold two levels down. If both cells carry an isleaf marker,
        // nothing is inserted.
        if ("Entity".equalsIgnoreCase(clickDimNumber)) {
            if (processCell.getUserObject("isleaf") != null && !flag) {
                // 如果可以展开往下数两层， 存在非叶子节点，直接展开Process
                if (DataTraceHelper.getProcessForUnfold(sheet, rowNumber, unfoldMap, columnIndexMap, flag) != null) {
                    unfoledDim = "Process";
                    unfoledCell = processCell;
                } else {
                    if (auditTrailCell.getUserObject("isleaf") != null) {
                        clickCell.setUserObject("openCount", 0);
                        return Pair.onePair(0, "");
                    }
                    unfoledDim = "AuditTrail";
                    unfoledCell = auditTrailCell;
                }
            } else {
                unfoledDim = "Process";
                unfoledCell = processCell;
            }
        }
        // colNumber is overwritten with the column of the dimension actually unfolded, so the
        // caller's value is not used after this point.
        colNumber = columnIndexMap.get(unfoledDim);
        DynamicObject atTotalObj = getSingleDynamicObject("AuditTrail", "ATTotal"); //TODO cache this
        DynamicObject erptObj = getSingleDynamicObject("Process", "ERpt");//TODO cache this
        DynamicObjectCollection sonInfo = getSonInfo(sheet, modelId, unfoledCell, unfoledDim, columnIndexMap, unfoldMap, orgCurrencyMap, money, flag);
        DynamicObjectCollection nextChildren = new DynamicObjectCollection();
        // sonInfo is queried with the money flag and nextChildren with null. When money is false,
        // both hold the same members.
        if (Objects.equals(money, true)) {
            nextChildren = getSonInfo(sheet, modelId, unfoledCell, unfoledDim, columnIndexMap, unfoldMap, orgCurrencyMap, null, flag);
        } else {
            nextChildren.addAll(sonInfo);
        }
        sonInfo = filterEffectiveMember(unfoledDim, sonInfo);
        // With no children left after filtering, the unfold falls back to AuditTrail, except when
        // InternalCompany was clicked.
        if ((sonInfo == null || sonInfo.isEmpty()) && !"InternalCompany".equals(clickDimNumber)) {
            unfoledDim = "AuditTrail";
            unfoledCell = auditTrailCell;
            sonInfo = getSonInfo(sheet, modelId, unfoledCell, unfoledDim, columnIndexMap, unfoldMap, orgCurrencyMap, money, flag);
            nextChildren = getSonInfo(sheet, modelId, unfoledCell, unfoledDim, columnIndexMap, unfoldMap, orgCurrencyMap, null, flag);
            colNumber = columnIndexMap.get(unfoledDim);

        }
        // Filtered after the possible fallback so it matches the dimension finally unfolded.
        nextChildren = filterEffectiveMember(unfoledDim, nextChildren);
        // openCount 0 marks the clicked cell as not expanded. The empty message means nothing is
        // shown to the user.
        if (sonInfo == null || sonInfo.isEmpty()) {   // 如果本级-1级都展开不了。
            clickCell.setUserObject("openCount", 0);
            return Pair.onePair(0, "");
        }
        String currency = sheet.getCell(rowNumber, columnIndexMap.get("Currency")).getUserObject("number").toString();
        // When money is set, the query organisations are the effective orgs below the current
        // org's longnumber plus the current org. They take precedence over extendsOrgs below.
        if (money) {
            lookupOrgs = getEffectiveOrg(rowNumber, clickCell, sheet, columnIndexMap, currentOrg.getString("longnumber"));
            lookupOrgs.add(currentOrg);
        }
        boolean isUnfoldDimOrg = false;
        // extendsOrgs always ends up with at least the current org, except for a Process EC unfold
        // in the same model that finds effective orgs.
        if ("Process".equalsIgnoreCase(unfoledDim) && DataTraceHelper.isCanUnfoldProcessEC(sheet, rowNumber, columnIndexMap, unfoldMap)) {
            isUnfoldDimOrg = true;
            Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
            extendsOrgs = getEffectiveOrg(rowNumber, orgCell, sheet, columnIndexMap, null);
            if (extendsOrgs.isEmpty() || isDifModel()) {
                extendsOrgs.add(currentOrg);
            }
        } else {
            extendsOrgs.add(currentOrg);
        }
        buildSonNode(Objects.nonNull(lookupOrgs) ? lookupOrgs : extendsOrgs, orgDimMap);

        MDResultSet set = getDataFromOLAP(sheet, rowNumber, colNumber, sonInfo, columnIndexMap,
                Objects.nonNull(lookupOrgs) ? lookupOrgs : extendsOrgs, unfoldMap, atTotalObj, unfoledDim, convertFormula, orgCurrencyMap, erptObj, money);
        if (money) {
            auditOrEcChildren = isAuditChidData(isUnfoldDimOrg, set, extendsOrgs, orgDimMap, unfoledDim, nextChildren,
                    processCell.getUserObject("number").toString(),
                    currencyCell.getUserObject("number").toString(), unfoldMap, columnIndexMap, auditTrailCell, modelId,
                    flag, nextChildrenforAudittail, sheet, rowNumber);
            // If the audit check asks for AuditTrail, the unfold is redirected there.
            // clickDimNumber is rewritten too, which changes the specialScenes and ERpt checks
            // below.
            if (Objects.nonNull(auditOrEcChildren) && auditOrEcChildren.keySet().contains("AuditTrail")) {
                clickDimNumber = "AuditTrail";
                unfoledDim = "AuditTrail";
                unfoledCell = auditTrailCell;
                sonInfo = nextChildrenforAudittail;
                colNumber = columnIndexMap.get("AuditTrail");
            }
        }
        Boolean specialScenes = ((Objects.equals(clickDimNumber, "Process") || Objects.equals(clickDimNumber, "Currency") || Objects.equals(clickDimNumber, "Entity")) &&
                (DataTraceHelper.isIRptEC(sheet, rowNumber, columnIndexMap, unfoldMap) || DataTraceHelper.needChangeAudiForIRptNotEC(sheet, rowNumber, columnIndexMap, orgCurrencyMap, convertFormula)));

        // In a different model, unfolding Entity or Process under these conditions builds rows for
        // ERpt only. The same condition is checked again later to swap sonInfo for the display
        // map.
        if (isDifModel() && needChangeSon(sheet, rowNumber, columnIndexMap, orgCurrencyMap) && ("Entity".equals(clickDimNumber) || "Process".equals(clickDimNumber))) {
            DynamicObjectCollection erpt = new DynamicObjectCollection();
            erpt.add(erptObj);
            nextChildren = erpt;
        }
        List<Map<String, Object>> realList = getRealListUnfoldByOrg(unfoledDim, set, extendsOrgs, nextChildren, isUnfoldDimOrg, money,
                auditOrEcChildren, currentOrg, currency, clickDimNumber, processCell.getUserObject("number").toString(),
                nextChildrenforAudittail, nextProcess, auditTrailCell, specialScenes);
        realList = filterRealList(realList, unfoledDim, columnIndexMap, sheet, unfoledCell, unfoldMap, money, rowNumber, orgCurrencyMap);
        // An empty result after filtering returns silently. An empty result after the permission
        // filter returns a message instead.
        if (realList.isEmpty()) {
            clickCell.setUserObject("openCount", 0);
            return Pair.onePair(0, "");
        }
        filterNoPermData(modelId, realList); // 过滤一下无权限的数据
        if (realList.isEmpty()) {
            clickCell.setUserObject("openCount", 0);
            return Pair.onePair(0, ResManager.loadKDString("存在没有权限的数据，无法展开。", "DataTracePlugin_26", "fi-bcm-formplugin"));
        }
        // Blank rows for every result are inserted before any are filled, and openCount records
        // this count.
        int insertRowCount = realList.size();
        insertSpaceRow(rowNumber, insertRowCount, sheet);
        Map<String, DynamicObject> sonDimMap = new HashMap<>(16); // 缓存点击展开维度的子节点信息，用于对于显示内容的再显示
        if (isDifModel() && needChangeSon(sheet, rowNumber, columnIndexMap, orgCurrencyMap) && ("Entity".equals(clickDimNumber) || "Process".equals(clickDimNumber))) {
            DynamicObjectCollection erpt = new DynamicObjectCollection();
            erpt.add(erptObj);
            sonInfo = erpt;
        }
        buildSonNode(sonInfo, sonDimMap);
        Set<Integer> hyperlinkSet = new HashSet<>(16);
        // New rows start directly below the clicked row.
        int insertRowNum = rowNumber + 1;
        Map<Integer, Map<String, String>> insertDimMember = new HashMap<>();
        for (Map<String, Object> row : realList) {
            Object value = row.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
            if (value != null) {
                buildSingleNewRow(rowNumber, colNumber, sheet, cellValues, sonDimMap, columnIndexMap, insertRowNum, row, atTotalObj, unfoledDim, unfoldMap, orgDimMap, orgCurrencyMap, convertFormula, erptObj, insertDimMember);
                SearchHelper.clearCellsStyle(getClientViewProxy(), spreadKey, insertRowNum, columnIndexMap.get("fMoney"), 1, 1);
                if (isDifModel()) {
                    // Resets the font to black across every column of the new row.
                    SearchHelper.setCellFontColor(getClientViewProxy(), spreadKey, insertRowNum, 0, 1, sheet.getMaxColumnCount(), "#000000");
                }
                dealSpecialCell(sheet, cellValues, columnIndexMap, insertRowNum, hyperlinkSet);
                insertRowNum++;
            }
        }
        if (isShowDataSourceTag()) {
            setCornerMark2FMoney(sheet, rowNumber, insertDimMember, columnIndexMap);
        }
        // Read from the clicked row at the final unfold column, which may differ from the clicked
        // column after the redirects above.
        String expandNumber = sheet.getCell(rowNumber, colNumber).getUserObject("number").toString();
        Set<Integer> rows = getIgnoreAggRow(isEntity, insertDimMember, modelId, unfoledDim, expandNumber, rowNumber, sheet, columnIndexMap);
        clickCell.setUserObject("openCount", insertRowCount);
        // For rowNumber 5 and three inserted rows, this covers rows 6 to 8, passed as 6 and 9.
        addPlusClickCell(sheet, cellValues, columnIndexMap, SearchHelper.getCurrencyByOrg(sheet, 0L, modelId), rowNumber + 1, rowNumber + 1 + insertRowCount, unfoldMap, convertFormula);
        dealti(sheet, cellValues, columnIndexMap, rowNumber + 1, rowNumber + 1 + insertRowCount);
        afterAddNewRows(sheet, rowNumber, clickCell, cellValues, columnIndexMap, insertRowCount, hyperlinkSet, rows);
        return Pair.onePair(insertRowCount, "");
    }

    /**
     * 给 FMoney 的单元格打角标
     *
     * @param sheet            sheet
     * @param rowNumber        行号
     * @param insertDimMember  新增行的维度成员映射
     * @param columnIndexMap   维度和列的对应关系
     */
    private void setCornerMark2FMoney(Sheet sheet, int rowNumber, Map<Integer, Map<String, String>> insertDimMember,
                                      Map<String, Integer> columnIndexMap) {
        List<Tuple<String, Integer,Integer>> cornerList = getAttachmentMarkList(sheet, rowNumber, insertDimMember, columnIndexMap);
        cornerList.forEach(t -> setAttachmentMark(t.p1, t.p2, t.p3, 1, 1));
    }



    /**
     *
     * @param sheet sheet
     * @param rowNumber 点击单元格的行号
     * @param insertDimMember 缓存值成员
     * @param columnIndexMap 维度&列
     * @return 所有要打标的单元格
     */
    private List<Tuple<String, Integer,Integer>> getAttachmentMarkList(Sheet sheet, int rowNumber,
                                                                       Map<Integer, Map<String, String>> insertDimMember,
                                                                       Map<String, Integer> columnIndexMap) {
        List<Tuple<String, Integer,Integer>> cornerList = new ArrayList<>(8);
        // 收集展开行涉及的维度，作为查询返回的字段
        Set<String> insertDimSet = new HashSet<>(8);
        // This call also fills insertDimSet, which becomes the field list for the query, so it
        // must run before queryOlap.
        HashMap<String, Set<String>> unfoldDimMap = unfoldDimMap(sheet, rowNumber, insertDimMember, columnIndexMap, insertDimSet);
        MDResultSet olapData = queryOlap(MemberReader.findModelNumberById(getModelId()), insertDimSet, unfoldDimMap);
        Map<String, String> olapMap = new HashMap<>(8);
        while (olapData.next()) {
            // The key is each queried dimension name followed by its member, e.g.
            // "EntityE01ProcessIRpt". A later row with the same key overwrites the earlier source.
            StringBuilder key = new StringBuilder();
            for (String dim : insertDimSet) {
                key.append(dim).append(olapData.getString(dim));
            }
            olapMap.put(key.toString(), olapData.getString(FacTabFieldDefEnum.FIELD_SOURCE.getField()));
        }
        if (olapMap.size() > 0) {
            insertDimMember.forEach((index,dimMap) -> {
                StringBuilder key = new StringBuilder();
                StringBuilder parentKey = new StringBuilder();
                dimMap.forEach((dim, member) -> {
                    // EIRpt and ERAdj rows are looked up under IRpt and RAdj, so they take the
                    // source stored for those members.
                    if (DimTypesEnum.PROCESS.getNumber().equals(dim)) {
                        if ("EIRpt".equals(member)) {
                            member = "IRpt";
                        } else if ("ERAdj".equals(member)) {
                            member = "RAdj";
                        }
                    }
                    key.append(dim).append(member);
                    // Only parentKey gets the parent member for Entity. key was already appended
                    // with the inserted row's own member, so an exact match is tried first and the
                    // parent-level source is the fallback.
                    if (DimTypesEnum.ENTITY.getNumber().equals(dim)) {
                        Object id = sheet.getCell(rowNumber, columnIndexMap.get("Entity")).getUserObject().get("id");
                        if (id != null) {
                            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(), Long.parseLong(id.toString()));
                            member = entityNode.getParent_SonNumber();
                        }
                    }
                    parentKey.append(dim).append(member);
                });
                if (olapMap.get(key.toString()) != null) {
                    // The source measure is read as a string. A value that is not numeric throws
                    // NumberFormatException here.
                    Long source = Long.parseLong(olapMap.get(key.toString()));
                    // Each entry holds the source number, the inserted row index and the fMoney
                    // column.
                    cornerList.add(Tuple.create(OlapSourceEnum.getNumber(source), index, columnIndexMap.get("fMoney")));
                } else if (olapMap.get(parentKey.toString()) != null) {
                    Long source = Long.parseLong(olapMap.get(parentKey.toString()));
                    cornerList.add(Tuple.create(OlapSourceEnum.getNumber(source), index, columnIndexMap.get("fMoney")));
                }
            });
        }
        return cornerList;

    }

    private HashMap<String, Set<String>> unfoldDimMap(Sheet sheet, int rowNumber, Map<Integer, Map<String, String>> insertDimMember, Map<String, Integer> columnIndexMap,
                                                      Set<String> insertDimSet) {
        // 先按照展开的结果作为选择，优先级应该是最高的
        HashMap<String, Set<String>> unfoldDimMap = new LinkedHashMap<>();
        Set<String> dimMaps = new HashSet<>(columnIndexMap.keySet());
        // The money columns are measures, not dimensions, so they get no filter.
        dimMaps.remove("rMoney");
        dimMaps.remove("fMoney");
        insertDimMember.forEach((k,v) -> v.forEach((key,value) -> {
            insertDimSet.add(key);
            dimMaps.remove(key);
            if (!unfoldDimMap.containsKey(key)) {
                Set<String> unfoldValue = new HashSet<>();
                unfoldValue.add(value);
                unfoldDimMap.put(key, unfoldValue);
            } else {
                Set<String> unfoldValue = unfoldDimMap.get(key);
                unfoldValue.add(value);
                unfoldDimMap.put(key, unfoldValue);
            }
        }));
        // 然后补齐spread表格中其他维度在下一行的值
        dimMaps.forEach(dim -> {
            int index = columnIndexMap.get(dim);
            String member = sheet.getCell(rowNumber + 1, index).getUserObject("number").toString();
            Set<String> unfoldValue = new HashSet<>();
            unfoldValue.add(member);
            if (!unfoldDimMap.containsKey(dim)) {
                unfoldDimMap.put(dim, unfoldValue);
            }
        });
        // 补齐父组织的选择
        Object id = sheet.getCell(rowNumber, columnIndexMap.get("Entity")).getUserObject().get("id");
        if (id != null) {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(), Long.parseLong(id.toString()));
            Set<String> entity = unfoldDimMap.get("Entity");
            entity.add(entityNode.getParent_SonNumber());
            unfoldDimMap.replace("Entity", entity);
        }
        // 获取年
        Set<String> yearSet = new HashSet<>(1);
        yearSet.add(MemberReader.findFyMemberById(getModelId(), (Long) getFormCustomParam("year")).getNumber());
        unfoldDimMap.put(DimTypesEnum.YEAR.getNumber(), yearSet);
        Set<String> periodSet = new HashSet<>(1);
        periodSet.add(MemberReader.findPeriodMemberById(getModelId(), (Long) getFormCustomParam("period")).getNumber());
        unfoldDimMap.put(DimTypesEnum.PERIOD.getNumber(), periodSet);
        // 获取场景
        Set<String> scenarioSet = new HashSet<>(1);
        scenarioSet.add(MemberReader.findScenaMemberById(getModelId(), (Long) getFormCustomParam("scenario")).getNumber());
        unfoldDimMap.put(DimTypesEnum.SCENARIO.getNumber(), scenarioSet);
        return unfoldDimMap;
    }

    /**
     * 从OLAP中查询数据来源
     *
     * @param modelNum  模型编码
     * @param allDims   要查询返回的字段
     * @param filter    过滤条件
     * @return 返回的查询结果集
     */
    private static MDResultSet queryOlap(String modelNum, Set<String> allDims, Map<String, Set<String>> filter) {
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_SOURCE.getField()});
        sql.addSelectField(allDims.toArray(new String[0]));
        // A dimension with an empty member set gets no filter, which leaves it unrestricted in the
        // query.
        filter.forEach((k,v) -> {
            Set<String> set = new HashSet<>(v);
            if (set.size() > 0) {
                sql.addFilter(k, set.toArray(new String[0]));
            }
        });
        // Runs after all measures, fields and filters are added, so the adjustment sees the
        // complete builder.
        changeSQLBuilder(sql);
        return OlapServiceHelper.queryData(sql);
    }
}
