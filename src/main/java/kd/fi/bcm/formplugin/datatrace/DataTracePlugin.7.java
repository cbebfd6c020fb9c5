package kd.fi.bcm.formplugin.datatrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;

/**
 * This is the data trace form. It builds OLAP queries from the selected spread cells and the page
 * dimensions, and it blocks row insertion on the grid.
 */
public class DataTracePlugin extends AbstractTemplateBasePlugin implements MainPage {

    private static String spreadKey = "report";
    private static final String[] selectDimList = {"Entity", "AuditTrail", "Process", "Currency"};

    /**
     * 获得单元格取数sql对应的返回值
     * 根据左侧树节点选择的数据初始化让jsonObject初始化操作
     *
     * @param selectDimCell 网格中选中的单元格
     * @param memList       页面中选中的维度
     * @param selectDim     需要查询的字段
     */
    private MDResultSet getInitDataFromOLAP(List<Map<String, Object>> selectDimCell,
                                            Map<String, Object> memList,
                                            String[] selectDim,
                                            Map<String, Object> dimMemList,
                                            String measure) {

        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // The model number serves as the cube catalog for the query.
        SQLBuilder sql = new SQLBuilder(model.getString("number"));

        sql.addMeasures(new String[]{measure});

        // 页面上拉选中的维度和值
        for (Map.Entry<String, Object> entry : memList.entrySet()) {
            // Dimensions already present in the selected cells are skipped here, so the cell
            // values later replace the page-level selection instead of being filtered twice.
            if (selectDimCell.get(0).containsKey(entry.getKey())) {
                continue;
            }
            String memNumber = entry.getValue().toString();
            if ("Entity".equalsIgnoreCase(entry.getKey()) && dimMemList.get(entry.getKey() + "," + memNumber) != null) {
                DynamicObject org = (DynamicObject) dimMemList.get(entry.getKey() + "," + memNumber);
                OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(org.getLong("id"), memNumber,
                        (Long) getFormCustomParam("model"));
                // The Entity filter gets both the org number and its related member, for example
                // "A" becomes ["A", rel(A)]. This only happens when dimMemList holds the org
                // object under the key "Entity,<number>".
                memNumber = memNumber + "," + supplier.access(memNumber);
                sql.addFilter(entry.getKey(), memNumber.split(","));
                continue;
            }
            sql.addFilter(entry.getKey(), new String[]{memNumber});
        }

        // 区域选择的初始化值，将区域的维度取出来放到map中，值放到list中防止单元格选中的值会将前面选中的值覆盖
        // size可能会大于取数的SQL查询字段数，但是每个都有默认值不影响
        Map<String, String> selectMap = new HashMap<String, String>(selectDimCell.size());
        for (Map<String, Object> cell : selectDimCell) {
            for (Map.Entry<String, Object> entry : cell.entrySet()) {
                String dimName = entry.getKey();
                String value = null;
                if (entry.getValue() != null) {
                    value = entry.getValue().toString();
                }
                if ("cellValue".equalsIgnoreCase(dimName)) {
                    continue;
                }
                // Values from all selected cells are joined per dimension with commas, for example
                // "A" then "B" gives "A,B". This keeps a later cell from overwriting an earlier
                // one. Duplicates are kept.
                if (selectMap.get(dimName) == null) {
                    selectMap.put(dimName, value);
                } else {
                    selectMap.put(dimName, selectMap.get(dimName) + "," + value);
                }
            }
        }
        // 根据区域选择的放到取数sql中
        for (Map.Entry<String, String> entry : selectMap.entrySet()) {
            // A dimension whose collected value is still null gets no filter, so the query stays
            // open on it.
            if (entry.getValue() == null) {
                continue;
            }
            if ("Entity".equalsIgnoreCase(entry.getKey())) {
                setOrgFilterForSelectInit(dimMemList, sql, entry);
            } else {
                sql.addFilter(entry.getKey(), entry.getValue().split(","));
            }
        }

        sql.addSelectField(selectDim);
        log.info("DataTracePlugin sql: " + sql);

        // 取源金额单独处理
        if (FacTabFieldDefEnum.FIELD_SOURCE.getField().equals(measure)) {
            changeSQLBuilder(sql);
        }

        return OlapServiceHelper.queryData(sql);
    }

    /**
     * 取源金额时，将过程维的EIRpt、ERAdj分别转换为IRpt、RAdj作为取数起点
     */
    private static void changeSQLBuilder(SQLBuilder sql) {
        List<Pair<String, String[]>> filters = sql.getFilters();
        for (Pair<String, String[]> filter : filters) {
            if ("Process".equals(filter.p1)) {
                String[] member = filter.p2;
                // Members are replaced in the filter's own array, then written back with
                // replaceOrAddFilter. Members other than EIRpt/ERAdj are left as they are.
                for (int i = 0; i < member.length; i++) {
                    if ("EIRpt".equals(member[i])) {
                        member[i] = "IRpt";
                    } else if ("ERAdj".equals(member[i])) {
                        member[i] = "RAdj";
                    }
                }
                sql.replaceOrAddFilter("Process", member);
            }
        }
    }

    /**
     * 组织维初始化
     */
    private void setOrgFilterForSelectInit(Map<String, Object> dimMemList, SQLBuilder sql, Map.Entry<String, String> entry) {
        String[] numbers = entry.getValue().split(",");
        //因为有子组织过滤所以初始化取数值的时候同样要子组织过滤
        final int factor = 2;
        // The array holds two slots per org, filled in pairs: even slots get the org number and
        // odd slots get its related member. For example, ["A","B"] becomes [A, rel(A), B, rel(B)].
        // This keeps the initial query filtering on the same child-org relation used elsewhere.
        String[] newNumbers = new String[numbers.length * factor];
        for (int i = 0; i < numbers.length; i++) {
            String number = numbers[i];
            if (dimMemList.get(entry.getKey() + "," + number) != null) {
                DynamicObject org = (DynamicObject) dimMemList.get(entry.getKey() + "," + number);
                OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(org.getLong("id"), number,
                        (Long) getFormCustomParam("model"));
                newNumbers[(i * factor) + 1] = supplier.access(number);
            } else {
                IDNumberTreeNode org = MemberReader.findMemberByNumber(sql.getCubecatalog(),
                        DimEntityNumEnum.ENTITY.getNumber(), number);
                // When dimMemList has no DynamicObject for this org, the odd slot falls back to
                // the member's own number, looked up in the cube catalog. The lookup must find the
                // member, or getNumber() is called on nothing.
                newNumbers[(i * factor) + 1] = org.getNumber();
            }
            newNumbers[i * factor] = number;
        }
        sql.addFilter(entry.getKey(), newNumbers);
    }


    /**
     * The check is case-insensitive against selectDimList.
     */
    private boolean isInSelectDimList(String clickDimNumber) {
        boolean result = false;
        for (String dimNum : selectDimList) {
            if (dimNum.equalsIgnoreCase(clickDimNumber)) {
                result = true;
            }
        }
        return result;
    }


    /**
     * 根据表格中的值把需要筛选的条件放到sql中
     */
    private boolean setOLAPFilterFromSheet(Sheet sheet,
                                           int rowNumber,
                                           int colNumber,
                                           DynamicObjectCollection sonInfo,
                                           Map<String, Integer> columnIndexMap,
                                           DynamicObjectCollection orgSonCol,
                                           Map<String, List<String>> unfoldMap,
                                           DynamicObject atTotalObj,
                                           SQLBuilder sql,
                                           BaseConvertFormula baseConvertFormula,
                                           Map<String, String> orgCurrencyMap,
                                           DynamicObject erptObj,
                                           String clickDimNumber) {

        // money comes from the row's fMoney cell. It decides between single-member and expanded
        // filters for AuditTrail, Entity and Currency below.
        Cell fMoney = sheet.getCell(rowNumber, columnIndexMap.get("fMoney"));
        Boolean money = DataTraceHelper.checkZero(fMoney.getValue());


        // Row 0 is the header. Each header cell carries its dimension number in the "number" user
        // object, and i indexes the same column in the data row.
        for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
            Cell currentDimCell = sheet.getCell(0, i);
            String dimNumber = (String) currentDimCell.getUserObject("number");
            if (i == colNumber) {
                // 当前点击的维度
                sql.addFilter(dimNumber, DataTraceHelper.getMembersFromCollection(sonInfo));
            } else if ("AuditTrail".equalsIgnoreCase(dimNumber)) {
                // 审计追踪维度另行处理
                /*
                 * 1、当前过程为专项调整机制时，审计维度是调整分录总，此时过程节点存在过程为本币时穿透单元格的场景
                 *    跟过程的各币转本币机制放在一起处理
                 * 2、各币转本币机制中，当前过程为本币，上游过程为各币时
                 */
                Boolean specialScenes = (Objects.equals(clickDimNumber, "Process")
                        || Objects.equals(clickDimNumber, "Currency"))
                        && (DataTraceHelper.isIRptEC(sheet, rowNumber, columnIndexMap, unfoldMap)
                        || DataTraceHelper.needChangeAudiForIRptNotEC(sheet, rowNumber, columnIndexMap, orgCurrencyMap, baseConvertFormula));

                // The AuditTrail filter depends on two flags. With neither, only the row's own
                // member is used. With specialScenes only, the atTotalObj total is used. With
                // both, the total and its direct children are used. With money only, the row's
                // member and its direct children are used.
                if (!money && !specialScenes) {
                    // 单元格
                    Cell auditTrailCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
                    sql.addFilter(dimNumber, new String[]{auditTrailCell.getUserObject("number").toString()});
                } else if (!money && specialScenes) {
                    sql.addFilter(dimNumber, new String[]{atTotalObj.getString("number")});
                } else if (money && specialScenes) {
                    sql.addFilter(dimNumber, getArptObjAuditTrailDirectSubordinate(atTotalObj.getString("number")));
                } else if (money && !specialScenes) {
                    // 关联分录
                    sql.addFilter(dimNumber, getCurrentAuditTrailDirectSubordinate(sheet, rowNumber, columnIndexMap));
                }
            } else if ("Entity".equalsIgnoreCase(dimNumber)) {
                // 组织维度
                if (money && Objects.nonNull(orgSonCol) && !orgSonCol.isEmpty()) {
                    sql.addFilter(dimNumber, dealOrgMemForOLAP(orgSonCol, Arrays.asList(DataTraceHelper.getMembersFromCollection(sonInfo))));
                } else if ("Process".equalsIgnoreCase(clickDimNumber)) {
                    if (DataTraceHelper.isCanUnfoldProcessEC(sheet, rowNumber, columnIndexMap, unfoldMap)) {
                        if (Objects.isNull(orgSonCol) || orgSonCol.isEmpty()) {
                            // This returns true before any Entity filter is added, and the
                            // remaining columns are skipped. The caller gets a partly built sql
                            // and must treat true as a stop.
                            return true;
                        }
                        sql.addFilter(dimNumber, dealOrgMemForOLAP(orgSonCol, DataTraceHelper.getProcessForUnfold(sheet, rowNumber, unfoldMap, columnIndexMap, false)));
                    } else {
                        // 除了调整各币转本币外，Process取合并下来的那一条流程就可以
                        DynamicObjectCollection col = getOrgByOrgCell(sheet, rowNumber, columnIndexMap);
                        sql.addFilter(dimNumber, dealOrgMemForOLAP(col, Arrays.asList(DataTraceHelper.getMembersFromCollection(sonInfo))));
                    }
                } else {
                    // 除了调整各币转本币外，Process取合并下来的那一条流程就可以
                    DynamicObjectCollection col = getOrgByOrgCell(sheet, rowNumber, columnIndexMap);
                    Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
                    sql.addFilter(dimNumber, dealOrgMemForOLAP(col, Collections.singletonList(processCell.getUserObject("number").toString())));
                }
            } else if ("Currency".equalsIgnoreCase(clickDimNumber)
                    && "Process".equalsIgnoreCase(dimNumber)
                    && DataTraceHelper.isIRptNotEC(sheet, rowNumber, columnIndexMap, orgCurrencyMap)) {
                sql.addFilter(dimNumber, new String[]{erptObj.getString("number")});
            } else if ("Currency".equalsIgnoreCase(dimNumber) && isDifModel()
                    && (clickDimNumber.equals("Process")
                    || clickDimNumber.equals("Entity"))) {
                // The Currency filter becomes the distinct currencies of the child orgs. If none
                // have a currency, no filter is added. orgSonCol must be non-null here.
                Set<String> currencys = orgSonCol.stream()
                        .filter(s -> Objects.nonNull(s.get("currency.number")))
                        .map(s -> s.getString("currency.number"))
                        .collect(Collectors.toSet());
                if (currencys.size() > 0) {
                    sql.addFilter(dimNumber, currencys.toArray(new String[]{}));
                }
                // This can narrow the child-org currencies to the row org's own currency, and it
                // runs after them so that it replaces them.
                if (needChangeToBaseCurrency(sheet, rowNumber, columnIndexMap, orgCurrencyMap)) {
                    //本币流程穿透各币分支的综合本位币也改为本币钻取
                    changeToBaseCurrency(dimNumber, sql, sheet, rowNumber, columnIndexMap, orgCurrencyMap);
                }
            } else if (!(money && ("Currency".equalsIgnoreCase(dimNumber)
                    || "AuditTrail".equalsIgnoreCase(dimNumber)))) {
                Cell cell = sheet.getCell(rowNumber, i);
                if (cell.getUserObject("number") != null) {
                    sql.addFilter(dimNumber, new String[]{cell.getUserObject("number").toString()});
                }
            }
        }
        return false;
    }

    /**
     * @param dimNumber      维度编码
     */
    private void changeToBaseCurrency(String dimNumber, SQLBuilder sql,
                                      Sheet sheet, int rowNumber,
                                      Map<String, Integer> columnIndexMap, Map<String, String> orgCurrencyMap) {
        // The filter is replaced only when the Entity cell has a number and orgCurrencyMap maps
        // it. Otherwise the earlier Currency filter stays.
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        if (orgCell.getUserObject("number") != null
                && orgCurrencyMap.get(orgCell.getUserObject("number")) != null) {
            sql.replaceOrAddFilter(dimNumber, new String[]{orgCurrencyMap.get(orgCell.getUserObject("number"))});
        }
    }


    /**
     * Returns the row's AuditTrail member plus its direct children, deduplicated and in no fixed
     * order.
     */
    private String[] getCurrentAuditTrailDirectSubordinate(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap) {
        Set<String> memSet = new HashSet<>(16);
        Cell auditTrailCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
        String auditTrailNumber = auditTrailCell.getUserObject("number").toString();
        memSet.addAll(getAuditTrailDirectSubordinateNumber(auditTrailNumber));
        memSet.add(auditTrailNumber);
        return memSet.toArray(new String[memSet.size()]);
    }

    private String[] getArptObjAuditTrailDirectSubordinate(String number) {
        Set<String> memSet = new HashSet<>(16);
        memSet.addAll(getAuditTrailDirectSubordinateNumber(number));
        memSet.add(number);
        return memSet.toArray(new String[memSet.size()]);
    }


    /**
     * Only direct children are collected, not deeper levels. The member must exist in the model,
     * or node is null.
     */
    private Set<String> getAuditTrailDirectSubordinateNumber(String auditTrailNumber) {
        Set<String> memSet = new HashSet<>(16);
        String modelNumber = MemberReader.findModelNumberById(getFormCustomParam("model"));
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, "AuditTrail", auditTrailNumber);
        List<IDNumberTreeNode> child = node.getChildren();
        for (IDNumberTreeNode childMember : child) {
            memSet.add(childMember.getNumber());
        }
        return memSet;
    }

    private DynamicObjectCollection getOrgByOrgCell(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap) {
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        DynamicObjectCollection col = new DynamicObjectCollection();
        // A bcm_rptadjust object is used only as a holder for the org cell's id and number. Only
        // those two fields are set.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        org.set("id", Long.valueOf(orgCell.getUserObject("id").toString()));
        org.set("number", orgCell.getUserObject("number").toString());
        col.add(org);
        return col;
    }

    /**
     * 根据 Process 维成员，将组织转换为对应的关联组织成员。
     */
    private String[] dealOrgMemForOLAP(DynamicObjectCollection col, List<String> memNumbers) {
        // For each org and Process member, a null or non-related Process keeps the plain org
        // number. A related Process swaps in the supplier's related member. For example, org A
        // with [X, Y], where only Y is related, gives {A, rel(A)}. The set drops duplicates and
        // does not keep order.
        Set<String> memSet = new HashSet<>(16);
        for (DynamicObject obj : col) {
            String number = obj.getString("number");
            for (String mem : memNumbers) {
                String newMember = number;
                if (mem == null || !OrgRelaProcessMembPool.isRelaProcess(mem)) {
                    memSet.add(newMember);
                    continue;
                }
                OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(obj.getLong("id"), number,
                        (Long) getFormCustomParam("model"));
                newMember = supplier.access(newMember);
                memSet.add(newMember);
            }
        }
        return memSet.toArray(new String[memSet.size()]);
    }

    /**
     * 获取 pMember 的子成员
     */
    private DynamicObjectCollection getBasicDimSon(String dimName, String pMember, String isNeedChildData) {
        QFilter qFilter2 = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("model"));
        QFilter qFilter = new QFilter("parent.id", "=", LongUtil.toLong(pMember));
        if (Objects.nonNull(isNeedChildData)) {
            // When isNeedChildData is set, pMember is ignored and every member whose longnumber
            // starts with "<isNeedChildData>!" is returned, covering all levels. Otherwise only
            // direct children of pMember are returned. Both are ordered by dseq.
            QFilter qf = new QFilter("longnumber", "like", isNeedChildData + "!%");
            return QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimName),
                    "id,name,number,isleaf,level,longnumber,parent.number,parent.longnumber,currency,currency.number,model",
                    new QFilter[]{qFilter2, qf}, "dseq asc");
        } else {
            return QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimName),
                    "id,name,number,isleaf,level,longnumber,parent.number,parent.longnumber,currency,currency.number,model",
                    new QFilter[]{qFilter2, qFilter}, "dseq asc");
        }
    }

    /**
     * 根据页面级维度进行过滤
     */
    private void addFilterByPageDim(SQLBuilder sql, String dimName) {

        // The page field key is the dimension name in lowercase, for example "Currency" reads
        // field "currency".
        DynamicObject mem = (DynamicObject) getModel().getValue(dimName.toLowerCase(Locale.ENGLISH));
        sql.addFilter(dimName, new String[]{mem.getString("number")});
    }


    /**
     * 网格中插入行
     */
    private void insertSpaceRow(int rowNumber, int insertCount, Sheet sheet) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        // Every row is inserted at rowNumber + 1, so each insert pushes the previous one down. The
        // client gets the same index repeated; rowNumber 4 with insertCount 3 sends [5, 5, 5].
        int insertRowNumber = rowNumber + 1;
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(insertRowNumber);
            sheet.insertRow(insertRowNumber);
        }
        map.put("data", insertRowNumbers);
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), spreadKey, map);
    }


    /**
     * 获取当前行组织下有效的下级组织
     */
    private DynamicObjectCollection getEffectiveOrg(int rowNumber, Cell cell, Sheet sheet, Map<String, Integer> columnIndexMap, String isNeedChildData) {
        List<String> yearList = new ArrayList<>(10);
        List<String> periodList = new ArrayList<>(10);
        List<Long> yearIdList = new ArrayList<>(10);
        List<Long> periodIdList = new ArrayList<>(10);

        buildYearOrPeriodInfoList(yearList, yearIdList, "year");
        buildYearOrPeriodInfoList(periodList, periodIdList, "period");
        DynamicObject scen = (DynamicObject) getValue("scenario");

        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        String mergeOrgNum = orgCell.getUserObject("number").toString();
        // yearIdList.get(0) needs a year whose number starts with FY or Year. Otherwise
        // buildYearOrPeriodInfoList adds nothing and this throws IndexOutOfBoundsException.
        Set<String> noMergeOrgNumSet = MergeControlHelper.getNoMergeByNumber((Long) getFormCustomParam("model"),
                scen.getLong("id"), yearIdList.get(0), periodIdList.get(0));

        DynamicObjectCollection orgCols = getBasicDimSon("Entity",
                sheet.getCell(rowNumber, columnIndexMap.get("Entity")).getUserObject("id").toString(), isNeedChildData);
        DynamicObjectCollection orgSonList = new DynamicObjectCollection();
        for (DynamicObject org : orgCols) {
            // No-merge pairs are keyed as "parentNumber!childNumber", so a child is dropped only
            // under this parent.
            if (!noMergeOrgNumSet.contains(mergeOrgNum + "!" + org.getString("number"))) {
                orgSonList.add(org);
            }
        }
        return filterByOrgVersion(orgSonList);
    }

    /**
     * 根据合并结构过滤组织
     */
    private DynamicObjectCollection filterByOrgVersion(DynamicObjectCollection dynamicObjects) {
        Long modelId = ConvertUtil.convertObjToLong(this.getView().getFormShowParameter().getCustomParam("model"));
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
        String yearNumber = yearDy.getString("number");
        long periodId = periodDy.getLong("id");
        long sceneId = sceneDy.getLong("id");

        FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, yearNumber, periodId);
        List<DynamicObject> orgList = new ArrayList<>(dynamicObjects.size());
        dynamicObjects.forEach(org -> orgList.add(org));
        // The util returns nothing, and the result is read back from orgList. The
        // DynamicObjectCollection is copied into a plain list for this, and copied back
        // afterwards.
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgList);
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(orgList);
        return collection;
    }

    /**
     * 构造年、期间数据
     *
     * @param list      成员编码列表
     * @param memIdList 成员id列表
     * @param dimNum    维度编码
     */
    private void buildYearOrPeriodInfoList(List<String> list, List<Long> memIdList, String dimNum) {
        DynamicObject obj = (DynamicObject) getValue(dimNum);
        String number = obj.getString("number");
        if ("year".equals(dimNum)) {
            // A year is recorded only when its number starts with FY or Year. Periods are always
            // recorded.
            if (number.startsWith("FY") || number.startsWith("Year")) {
                list.add(number);
                memIdList.add(obj.getLong("id"));
            }
        } else if ("period".equals(dimNum)) {
            list.add(number);
            memIdList.add(obj.getLong("id"));
        }
    }

    private boolean isEntryAdjusted(String number) {
        QFilter qFilter = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("model"));
        qFilter.and("number", "=", number);
        DynamicObject auditTrailObject = BusinessDataServiceHelper
                .loadSingleFromCache(DimEntityNumEnum.getEntieyNumByNumber("AuditTrail"), "datasource", new QFilter[]{qFilter});
        String datasource = auditTrailObject.getString("datasource");
        // True only when the AuditTrail member's datasource equals "3".
        return "3".equals(datasource);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initSpreadListener();
    }

    /**
     * 注册表格事件监听
     */
    private void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            SpreadPostDataInfo selectCell = (SpreadPostDataInfo) e.getSource();
            // The number of selected rows is cached under "cellSelectRow" before the selection
            // event is processed.
            SearchHelper.setObjectCache(getView(), "cellSelectRow", selectCell.getSelRows().size());
        });
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, e -> {
            this.getView().showTipNotification(ResManager.loadKDString("数据追溯不允许增行", "DataTracePlugin_13", "fi-bcm-formplugin"));
            // Adding rows is always cancelled on this grid, with a tip shown to the user.
            e.setCancel(true);
        });
    }
}
