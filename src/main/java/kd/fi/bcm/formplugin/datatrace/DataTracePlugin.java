/*
 * Builds a spread grid that traces amounts. On creation it writes a header row, then one row per
 * selected report cell, with the cube amount (fMoney) beside the report amount (rMoney), and puts
 * a ▶ marker on members that can be drilled. Double-clicks and the unfold buttons go through
 * addNewRow to dealNewRowUnfoldByOrg, which picks the dimension to drill, loads its child members,
 * queries the cube, shapes the result into row maps, filters them and inserts rows below the
 * clicked one. Cell user objects tie each row to its members and its parent cell, and the page
 * cache keeps the unfold mode, trace mode and skip-aggregation rows between requests.
 */
package kd.fi.bcm.formplugin.datatrace;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.lang3.StringUtils;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.business.sql.MDColumn;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.event.EventConstant;

/**
 * This is the data trace form. It builds OLAP queries from the selected spread cells and the page
 * dimensions, and it blocks row insertion on the grid.
 *
 * 数据追溯表单插件
 */
public class DataTracePlugin extends AbstractTemplateBasePlugin implements MainPage {

    /**
     * Key of the spread control on this form. Every client call in the class passes it, and
     * getSpreadKey hands it to the base plugin, so it must match the control key in the form
     * layout. setAttachmentMark sends the same value as the literal report instead of reading this
     * field.
     */
    private static String spreadKey = "report";

    /**
     * 按当前模型筛选出汇总方式不为5的稽核轨迹成员，返回原集合中对应的对象
     *
     * @param col 稽核轨迹成员
     * @return 筛选后的稽核轨迹成员
     */
    private DynamicObjectCollection getAuditTrailCol(DynamicObjectCollection col) {
        // The ids of the incoming members are collected first, so the cache load below reads only
        // those members and not the whole audit-trail tree of the model.
        List<Long> atIds = new ArrayList<>(10);
        for (DynamicObject at : col) {
            Long id = at.getLong("id");
            atIds.add(id);
        }
        // The model id comes from the form's custom parameters, so members of another model never
        // pass. Members whose aggoprt equals 5 are dropped as well; the remaining ids decide which
        // of the caller's objects are kept.
        QFilter qFilter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
        qFilter.and("id", "in", atIds);
        qFilter.and("aggoprt", "!=", "5");
        Map<Object, DynamicObject> col1 = BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber("AuditTrail"),
                "id", new QFilter[]{qFilter});
        // The result is rebuilt from the caller's own objects, matched by id string, so the fields
        // they were first queried with (number, isleaf, dseq and so on) stay available. The order
        // follows the cache map's iteration, not the input order, and an id that appears twice in
        // the input is added only once because the inner loop breaks on the first match.
        DynamicObjectCollection colNew = new DynamicObjectCollection();
        for (DynamicObject dt1 : col1.values()) {
            String id1 = dt1.getString("id");
            for (DynamicObject at : col) {
                String id = at.getString("id");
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
        // unfoledDim and unfoledCell start as the clicked column but can be redirected below, so
        // the dimension actually drilled can differ from the one the user clicked; colNumber is
        // recomputed to follow it.
        String unfoledDim = clickDimNumber;
        boolean isEntity = "Entity".equalsIgnoreCase(unfoledDim);
        Cell unfoledCell = clickCell;
        DynamicObjectCollection lookupOrgs = null;
        DynamicObjectCollection extendsOrgs = new DynamicObjectCollection(); //extends Org
        // money is the result of DataTraceHelper.checkZero on this row's fMoney value and selects
        // between two ways of drilling. When it is true, children are read in the money mode of
        // getSonInfo and descendant organizations are queried; when false, only direct children
        // and the current organization take part.
        Cell fMoney = sheet.getCell(rowNumber, columnIndexMap.get("fMoney"));
        Boolean money = DataTraceHelper.checkZero(fMoney.getValue());
        Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
        // Without an AuditTrail column the audit cell is a fresh Cell rather than null, so the
        // getUserObject calls made on it further down have an object to work on.
        Cell auditTrailCell = new Cell();
        if (columnIndexMap.containsKey("AuditTrail")) {
            auditTrailCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
        }
        Map<String, DynamicObject> orgDimMap = new HashMap<>(16);
        HashMap<String, HashMap<String, String>> auditOrEcChildren = null;
        // The current organization is loaded by the id stored on the row's Entity cell and placed
        // in orgDimMap first, so lookups by its number always succeed even when it is not among
        // the children returned by the query.
        QFilter qFilter = new QFilter("id", "=", sheet.getCell(rowNumber, columnIndexMap.get("Entity")).getUserObject("id"));
        DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(DimEntityNumEnum.getEntieyNumByNumber("Entity"),
                "id,name,number,isleaf,level,longnumber,parent.number,parent.longnumber,currency," + "model", new QFilter[]{qFilter});
        orgDimMap.put(currentOrg.getString("number"), currentOrg);
        // flag is true only when money is true and the row's audit trail is ATTotal. It is passed
        // to getSonInfo and DataTraceHelper as the ignore-audit switch and later lets
        // isAuditChidData fall back to audit-trail children.
        Boolean flag = (money && Objects.nonNull(auditTrailCell) && Objects.equals("ATTotal", auditTrailCell.getUserObject("number")));
        // These two sets are read with money false, so they hold the direct next level of
        // AuditTrail and Process. isAuditChidData and getRealListUnfoldByOrg compare query rows
        // against them to decide whether a row already sits at the next level.
        DynamicObjectCollection nextChildrenforAudittail = getSonInfo(sheet, modelId, auditTrailCell, "AuditTrail", columnIndexMap, unfoldMap, orgCurrencyMap, false, flag);
        DynamicObjectCollection nextProcess = getSonInfo(sheet, modelId, processCell, "Process", columnIndexMap, unfoldMap, orgCurrencyMap, false, flag);
        // Clicking an organization never drills the Entity tree here. A leaf Process with flag
        // false goes to Process when DataTraceHelper still finds process members to unfold,
        // otherwise to AuditTrail, and stops with zero rows when the audit member is a leaf too. A
        // non-leaf Process, or flag true, always goes to Process.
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
        // The query filter and the new cells are written into the column of the dimension actually
        // drilled, so colNumber must follow the redirect above; otherwise the filter would land on
        // the clicked column.
        colNumber = columnIndexMap.get(unfoledDim);
        // ATTotal and ERpt are loaded once per expansion and used as replacement members by
        // setOLAPFilterFromSheet, by the difference-mode substitutions below and by
        // buildSingleNewRow.
        DynamicObject atTotalObj = getSingleDynamicObject("AuditTrail", "ATTotal"); //TODO cache this
        DynamicObject erptObj = getSingleDynamicObject("Process", "ERpt");//TODO cache this
        // In money mode nextChildren is read again with money null, which makes getSonInfo return
        // only direct children; outside money mode the two sets hold the same members.
        DynamicObjectCollection sonInfo = getSonInfo(sheet, modelId, unfoledCell, unfoledDim, columnIndexMap, unfoldMap, orgCurrencyMap, money, flag);
        DynamicObjectCollection nextChildren = new DynamicObjectCollection();
        if (Objects.equals(money, true)) {
            nextChildren = getSonInfo(sheet, modelId, unfoledCell, unfoledDim, columnIndexMap, unfoldMap, orgCurrencyMap, null, flag);
        } else {
            nextChildren.addAll(sonInfo);
        }
        // Only AuditTrail children are narrowed here, to members of this model whose aggoprt is
        // not 5; any other dimension passes through unchanged.
        sonInfo = filterEffectiveMember(unfoledDim, sonInfo);
        // When the chosen dimension has no children, drilling falls back to AuditTrail and both
        // sets are read again for it. An InternalCompany click keeps its empty result instead,
        // since its children are already limited to members that have data for the row.
        if ((sonInfo == null || sonInfo.isEmpty()) && !"InternalCompany".equals(clickDimNumber)) {
            unfoledDim = "AuditTrail";
            unfoledCell = auditTrailCell;
            sonInfo = getSonInfo(sheet, modelId, unfoledCell, unfoledDim, columnIndexMap, unfoldMap, orgCurrencyMap, money, flag);
            nextChildren = getSonInfo(sheet, modelId, unfoledCell, unfoledDim, columnIndexMap, unfoldMap, orgCurrencyMap, null, flag);
            colNumber = columnIndexMap.get(unfoledDim);

        }
        nextChildren = filterEffectiveMember(unfoledDim, nextChildren);
        // An empty set even after the fallback ends the expansion with zero rows and an empty
        // message; the caller then shows its own no-data tip, and openCount 0 records that nothing
        // is open under the clicked cell.
        if (sonInfo == null || sonInfo.isEmpty()) {   // 如果本级-1级都展开不了。
            clickCell.setUserObject("openCount", 0);
            return Pair.onePair(0, "");
        }
        // The row's Currency cell must carry a member number. It is the currency used later to
        // tell rows in the clicked currency from rows in other currencies.
        String currency = sheet.getCell(rowNumber, columnIndexMap.get("Currency")).getUserObject("number").toString();
        // In money mode the query spans every effective descendant of the current organization,
        // found through its longnumber, plus the organization itself added at the end.
        if (money) {
            lookupOrgs = getEffectiveOrg(rowNumber, clickCell, sheet, columnIndexMap, currentOrg.getString("longnumber"));
            lookupOrgs.add(currentOrg);
        }
        // When Process is drilled and DataTraceHelper allows unfolding it across organizations,
        // isUnfoldDimOrg is set and the direct effective children of the row's organization join
        // the query; the current organization is added back when none are found or in difference
        // mode. In every other case only the current organization is used.
        boolean isUnfoldDimOrg = false;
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
        // orgDimMap is filled from the same organization list the query uses, keeping the shortest
        // path for each number, so isAuditChidData and buildSingleNewRow can resolve any
        // organization number the query returns.
        buildSonNode(Objects.nonNull(lookupOrgs) ? lookupOrgs : extendsOrgs, orgDimMap);

        MDResultSet set = getDataFromOLAP(sheet, rowNumber, colNumber, sonInfo, columnIndexMap,
                Objects.nonNull(lookupOrgs) ? lookupOrgs : extendsOrgs, unfoldMap, atTotalObj, unfoledDim, convertFormula, orgCurrencyMap, erptObj, money);
        // In money mode the result set is scanned for rows that sit below the next level. When the
        // children found belong to AuditTrail, drilling switches to the audit-trail column and its
        // next children, and the reported click dimension becomes AuditTrail as well.
        if (money) {
            auditOrEcChildren = isAuditChidData(isUnfoldDimOrg, set, extendsOrgs, orgDimMap, unfoledDim, nextChildren,
                    processCell.getUserObject("number").toString(),
                    currencyCell.getUserObject("number").toString(), unfoldMap, columnIndexMap, auditTrailCell, modelId,
                    flag, nextChildrenforAudittail, sheet, rowNumber);
            if (Objects.nonNull(auditOrEcChildren) && auditOrEcChildren.keySet().contains("AuditTrail")) {
                clickDimNumber = "AuditTrail";
                unfoledDim = "AuditTrail";
                unfoledCell = auditTrailCell;
                sonInfo = nextChildrenforAudittail;
                colNumber = columnIndexMap.get("AuditTrail");
            }
        }
        // specialScenes is true when Process, Currency or Entity was clicked and the row is in one
        // of DataTraceHelper's two IRpt cases. getRealListUnfoldByOrg then appends synthesized
        // zero rows, and generateResult matches ATTotal instead of the row's own audit trail.
        Boolean specialScenes = ((Objects.equals(clickDimNumber, "Process") || Objects.equals(clickDimNumber, "Currency") || Objects.equals(clickDimNumber, "Entity")) &&
                (DataTraceHelper.isIRptEC(sheet, rowNumber, columnIndexMap, unfoldMap) || DataTraceHelper.needChangeAudiForIRptNotEC(sheet, rowNumber, columnIndexMap, orgCurrencyMap, convertFormula)));

        // In difference mode an Rpt row whose currency is not the organization's base currency has
        // ERpt as its only next child when Entity or Process is drilled. This matches the ERpt
        // substitution that getDataFromOLAP makes for the same case, so the result rows and the
        // child list agree.
        if (isDifModel() && needChangeSon(sheet, rowNumber, columnIndexMap, orgCurrencyMap) && ("Entity".equals(clickDimNumber) || "Process".equals(clickDimNumber))) {
            DynamicObjectCollection erpt = new DynamicObjectCollection();
            erpt.add(erptObj);
            nextChildren = erpt;
        }
        // The query rows become one map per new row, keyed by dimension numbers plus the money
        // field. filterRealList then drops placeholder zero rows and, in difference mode, puts
        // Process rows into their display order.
        List<Map<String, Object>> realList = getRealListUnfoldByOrg(unfoledDim, set, extendsOrgs, nextChildren, isUnfoldDimOrg, money,
                auditOrEcChildren, currentOrg, currency, clickDimNumber, processCell.getUserObject("number").toString(),
                nextChildrenforAudittail, nextProcess, auditTrailCell, specialScenes);
        realList = filterRealList(realList, unfoledDim, columnIndexMap, sheet, unfoledCell, unfoldMap, money, rowNumber, orgCurrencyMap);
        if (realList.isEmpty()) {
            clickCell.setUserObject("openCount", 0);
            return Pair.onePair(0, "");
        }
        // A single member the user may not see empties the whole list, so the expansion is refused
        // with its own message instead of showing a partial set.
        filterNoPermData(modelId, realList); // 过滤一下无权限的数据
        if (realList.isEmpty()) {
            clickCell.setUserObject("openCount", 0);
            return Pair.onePair(0, ResManager.loadKDString("存在没有权限的数据，无法展开。", "DataTracePlugin_26", "fi-bcm-formplugin"));
        }
        // Blank rows are inserted before any cell is written, because buildSingleNewRow fills rows
        // rowNumber+1 onward in place and copies values from the clicked row, which stays at
        // rowNumber.
        int insertRowCount = realList.size();
        insertSpaceRow(rowNumber, insertRowCount, sheet);
        Map<String, DynamicObject> sonDimMap = new HashMap<>(16); // 缓存点击展开维度的子节点信息，用于对于显示内容的再显示
        // The same ERpt substitution as above is applied to sonInfo, so the drilled column of each
        // new row can find and show the ERpt member.
        if (isDifModel() && needChangeSon(sheet, rowNumber, columnIndexMap, orgCurrencyMap) && ("Entity".equals(clickDimNumber) || "Process".equals(clickDimNumber))) {
            DynamicObjectCollection erpt = new DynamicObjectCollection();
            erpt.add(erptObj);
            sonInfo = erpt;
        }
        // sonDimMap lets buildSingleNewRow find the member object of each row by the number stored
        // under the drilled dimension.
        buildSonNode(sonInfo, sonDimMap);
        // insertRowNum advances only for rows with a non-null amount. insertDimMember records each
        // built row's dimension members for the source marks and for the skip-aggregation check
        // below.
        Set<Integer> hyperlinkSet = new HashSet<>(16);
        int insertRowNum = rowNumber + 1;
        Map<Integer, Map<String, String>> insertDimMember = new HashMap<>();
        for (Map<String, Object> row : realList) {
            Object value = row.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
            if (value != null) {
                buildSingleNewRow(rowNumber, colNumber, sheet, cellValues, sonDimMap, columnIndexMap, insertRowNum, row, atTotalObj, unfoledDim, unfoldMap, orgDimMap, orgCurrencyMap, convertFormula, erptObj, insertDimMember);
                // The new fMoney cell's style is cleared so formatting from the copied row does
                // not carry over; in difference mode the font colour of the whole new row is reset
                // to black for the same reason.
                SearchHelper.clearCellsStyle(getClientViewProxy(), spreadKey, insertRowNum, columnIndexMap.get("fMoney"), 1, 1);
                if (isDifModel()) {
                    SearchHelper.setCellFontColor(getClientViewProxy(), spreadKey, insertRowNum, 0, 1, sheet.getMaxColumnCount(), "#000000");
                }
                dealSpecialCell(sheet, cellValues, columnIndexMap, insertRowNum, hyperlinkSet);
                insertRowNum++;
            }
        }
        // Source marks are added only when the model has a source measure and the side-bar switch
        // on the form is on.
        if (isShowDataSourceTag()) {
            setCornerMark2FMoney(sheet, rowNumber, insertDimMember, columnIndexMap);
        }
        // expandNumber is the clicked row's member in the drilled column, which after a redirect
        // is not the clicked cell; getIgnoreAggRow resolves it in that dimension.
        String expandNumber = sheet.getCell(rowNumber, colNumber).getUserObject("number").toString();
        Set<Integer> rows = getIgnoreAggRow(isEntity, insertDimMember, modelId, unfoledDim, expandNumber, rowNumber, sheet, columnIndexMap);
        // openCount on the clicked cell records how many rows were opened under it, for collapsing
        // later.
        clickCell.setUserObject("openCount", insertRowCount);
        // Markers are set on the new rows using a currency map built with organization id 0, then
        // indents are aligned by dealti, and afterAddNewRows applies colours, locks and hyperlinks
        // and pushes the queued cellValues to the client.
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
        // Each tuple holds the source label, the row and the fMoney column, and becomes one
        // single-cell corner mark on the client.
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
        // Marks for all inserted rows come from one cube query over the source measure rather than
        // one query per row.
        List<Tuple<String, Integer,Integer>> cornerList = new ArrayList<>(8);
        // 收集展开行涉及的维度，作为查询返回的字段
        Set<String> insertDimSet = new HashSet<>(8);
        // insertDimSet is filled as a side effect with every dimension the new rows carry and
        // becomes the query's select list, so each result key is built from those dimensions only.
        HashMap<String, Set<String>> unfoldDimMap = unfoldDimMap(sheet, rowNumber, insertDimMember, columnIndexMap, insertDimSet);
        MDResultSet olapData = queryOlap(MemberReader.findModelNumberById(getModelId()), insertDimSet, unfoldDimMap);
        Map<String, String> olapMap = new HashMap<>(8);
        // Each result row is keyed by dimension name followed by member, for each selected
        // dimension in the set's iteration order, and maps to the raw source value of that cell.
        while (olapData.next()) {
            StringBuilder key = new StringBuilder();
            for (String dim : insertDimSet) {
                key.append(dim).append(olapData.getString(dim));
            }
            olapMap.put(key.toString(), olapData.getString(FacTabFieldDefEnum.FIELD_SOURCE.getField()));
        }
        if (olapMap.size() > 0) {
            // For every inserted row two keys are built from its own members: key as stored, and
            // parentKey, which swaps the Entity member for the clicked organization's parent_son
            // number. Process members EIRpt and ERAdj become IRpt and RAdj first, because
            // changeSQLBuilder made the same change in the query.
            insertDimMember.forEach((index,dimMap) -> {
                StringBuilder key = new StringBuilder();
                StringBuilder parentKey = new StringBuilder();
                dimMap.forEach((dim, member) -> {
                    if (DimTypesEnum.PROCESS.getNumber().equals(dim)) {
                        if ("EIRpt".equals(member)) {
                            member = "IRpt";
                        } else if ("ERAdj".equals(member)) {
                            member = "RAdj";
                        }
                    }
                    key.append(dim).append(member);
                    if (DimTypesEnum.ENTITY.getNumber().equals(dim)) {
                        Object id = sheet.getCell(rowNumber, columnIndexMap.get("Entity")).getUserObject().get("id");
                        if (id != null) {
                            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(), Long.parseLong(id.toString()));
                            member = entityNode.getParent_SonNumber();
                        }
                    }
                    parentKey.append(dim).append(member);
                });
                // The row's own combination wins; only when it has no source value is the
                // parent_son combination tried, and a row with neither gets no mark.
                if (olapMap.get(key.toString()) != null) {
                    // The source value is parsed as a long and turned into a label by
                    // OlapSourceEnum.getNumber, then placed on the row's fMoney cell.
                    Long source = Long.parseLong(olapMap.get(key.toString()));
                    cornerList.add(Tuple.create(OlapSourceEnum.getNumber(source), index, columnIndexMap.get("fMoney")));
                } else if (olapMap.get(parentKey.toString()) != null) {
                    Long source = Long.parseLong(olapMap.get(parentKey.toString()));
                    cornerList.add(Tuple.create(OlapSourceEnum.getNumber(source), index, columnIndexMap.get("fMoney")));
                }
            });
        }
        return cornerList;

    }

    /**
     * Builds the dimension-to-members filter for the source query; LinkedHashMap keeps the order
     * in which dimensions are added.
     */
    private HashMap<String, Set<String>> unfoldDimMap(Sheet sheet, int rowNumber, Map<Integer, Map<String, String>> insertDimMember, Map<String, Integer> columnIndexMap,
                                                      Set<String> insertDimSet) {
        // 先按照展开的结果作为选择，优先级应该是最高的
        HashMap<String, Set<String>> unfoldDimMap = new LinkedHashMap<>();
        // The money columns are not dimensions, so they are removed before the remaining columns
        // are filled from the sheet.
        Set<String> dimMaps = new HashSet<>(columnIndexMap.keySet());
        dimMaps.remove("rMoney");
        dimMaps.remove("fMoney");
        // Every member an inserted row carries is added under its dimension, and that dimension is
        // dropped from dimMaps so the sheet fallback below does not touch it.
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
            // Dimensions no new row records are taken from row rowNumber+1, the first inserted
            // row, which holds the values copied from the clicked row.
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
        // The clicked organization's parent_son number is added to the Entity set so the parent
        // key built in getAttachmentMarkList can match a result row. This relies on Entity already
        // being in the map from the steps above.
        if (id != null) {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(), Long.parseLong(id.toString()));
            Set<String> entity = unfoldDimMap.get("Entity");
            entity.add(entityNode.getParent_SonNumber());
            unfoldDimMap.replace("Entity", entity);
        }
        // 获取年
        Set<String> yearSet = new HashSet<>(1);
        // Year, Period and Scenario have no columns, so they come from the form's custom
        // parameters by member id and always hold exactly one member each.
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
        // The query returns only the source measure, grouped by the given dimensions.
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_SOURCE.getField()});
        sql.addSelectField(allDims.toArray(new String[0]));
        // Each filter set is copied into a new set, and an empty set adds no filter, which leaves
        // that dimension unrestricted in the query.
        filter.forEach((k,v) -> {
            Set<String> set = new HashSet<>(v);
            if (set.size() > 0) {
                sql.addFilter(k, set.toArray(new String[0]));
            }
        });
        // Process members EIRpt and ERAdj are rewritten to IRpt and RAdj before the query runs, as
        // for the initial source query.
        changeSQLBuilder(sql);
        return OlapServiceHelper.queryData(sql);
    }

    /**
     * 根据当前维度获取识别处理进程
     */
    private DynamicObject getTranslateProcess(String dimNum, String number) {
        // Looks the member up in the given dimension of the current model. getTranslateNumber maps
        // numbers such as SADJ to ADJ, and a number without a mapping falls back to ADJ.
        QFilter qFilter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
        if (getTranslateNumber(number) != null) {
            qFilter.and("number", "=", getTranslateNumber(number));
        } else {
            qFilter.and("number", "=", "ADJ");
        }
        return QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimNum),
                "id,name,number,isleaf", new QFilter[]{qFilter});
    }

    /**
     * 获取显示名称
     */
    private String getProcessShowName(String showName) {
        // Splitting on the escaped bar removes every bar and the pieces are joined back in order,
        // so the returned text has no bar characters left in it.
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
        // A loading mask is shown first and hidden on every return path below.
        getView().showLoading(ResManager.getLocaleString("加载中，请稍候...", "AdjustTemplateBottomPlugin_4",
                "fi-bcm-formplugin"));
        Sheet sheet = getEffectiveSheet();
        // 当前点击单元格
        Cell cell = sheet.getCell(rowNumber, colNumber);
        // Row 0 is the header row; its cell in the clicked column names the dimension of that
        // column, and a header without a number means the column cannot be drilled.
        Cell clickDimCel = sheet.getCell(0, colNumber);
        // 表头单元格没有维度编码时不处理
        if (clickDimCel.getUserObject("number") == null) {
            getView().hideLoading();
            return;
        }
        // columnIndexMap maps each header number (dimension numbers, fMoney and rMoney) to its
        // column index, so every later lookup finds columns by name.
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        boolean isOrgUnfold = isOrgUnfold();

        // 点击的不是金额
        if (colNumber != columnIndexMap.get("rMoney") && colNumber != columnIndexMap.get("fMoney") && rowNumber > 0) {
            // Amount columns and the header row are not drillable and only hide the mask. Leading
            // full-width and ASCII spaces are the indent, so they are stripped before the marker
            // is tested.
            String values = cell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            // A ▶ marker means the node is collapsed and is expanded; any other text, including ▽
            // or no marker, is collapsed instead.
            if (values.startsWith("▶ ")) {
                // The clicked row's Currency text is kept in the page cache so addAggoprt can
                // compare each new row's currency against its parent's when choosing the sign to
                // show.
                getPageCache().put("fatherCurrency",
                        sheet.getCell(rowNumber, columnIndexMap.get("Currency")).getValue().toString());
                Pair<Integer, String> insertCount = addNewRow(rowNumber, colNumber, sheet, isOrgUnfold);
                // Zero or fewer inserted rows shows the returned message, or the generic no-data
                // tip when that message is empty.
                if (insertCount.p1 <= 0) {
                    String msg = StringUtils.isEmpty(insertCount.p2)
                            ? ResManager.loadKDString("暂无数据，无法展开。", "DataTracePlugin_5", "fi-bcm-formplugin")
                            : insertCount.p2;
                    getView().showTipNotification(msg);
                }
            } else {
                packUpRow(rowNumber, colNumber, sheet, cell);
            }
            // The server-side sheet model is cached after either change so the next request sees
            // the new rows.
            cacheSpreadModel();
        }
        getView().hideLoading();
    }

    /**
     * Collapses the rows opened under a node and keeps the cached skip-aggregation row numbers in
     * step with the shorter sheet.
     */
    private void packUpRow(int rowNumber, int colNumber, Sheet sheet, Cell cell) {
        // 收起的行数
        int openCount = DataTraceHelper.packUpRowOrCol(getClientViewProxy(), spreadKey, rowNumber, colNumber, sheet,
                cell, false, true);
        // 更新cache
        SearchHelper.dealAllInsertCountCache(getView(), "tranceInsertCount", openCount, false);
        // The insert counter and the open counts are reduced by the number of removed rows, the
        // reverse of what afterAddNewRows and dealNewRowUnfoldByOrg add.
        SearchHelper.updateDataTraceParenOpenRowCount(sheet, cell, openCount, false);

        // Skip rows inside the removed block are forgotten and those below it move up by
        // openCount. Example: clicked row 3, openCount 2, cached {4, 6, 9}: row 4 is removed, 6
        // becomes 4 and 9 becomes 7, giving {4, 7}.
        Set<Integer> unAggRow = getUnAggRowfromCache();
        for (int i = 0; i < openCount; i++) {
            unAggRow.remove(rowNumber + i + 1);
        }
        // Shifted numbers go into a separate set and are added after the loop, so no number is
        // shifted twice while the set is being iterated.
        Set<Integer> shiftedRows = new HashSet<>(10);
        Iterator<Integer> unAggIterator = unAggRow.iterator();
        while (unAggIterator.hasNext()) {
            int row = unAggIterator.next();
            if (row > rowNumber + openCount) {
                unAggIterator.remove();
                shiftedRows.add(row - openCount);
            }
        }
        unAggRow.addAll(shiftedRows);
        // The collapsed row's background returns to white unless it is itself a skip row, which
        // keeps its gray.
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
        // The ▶ marker becomes ▽ in the server cell and in a queued update, so the node reads as
        // expanded on both sides.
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
        // The model id must be stored as a long custom parameter, since it is cast directly;
        // cellValues gathers every client-side value change of this expansion and is pushed by
        // afterAddNewRows at the end.
        long modelId = (long) getFormCustomParam("model");
        // 插入的行内容
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        // 当前点击单元格
        Cell clickCell = sheet.getCell(rowNumber, colNumber);
        // 更新当前被点击节点的图标
        updateSelectCellValue(rowNumber, colNumber, clickCell, cellValues);
        // The marker change is sent to the client right away, before the slower member and cube
        // queries below.
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
        // 取当前行的金额单元格
        sheet.getCell(rowNumber, columnIndexMap.get("fMoney"));

        // 点击的维度编码
        Cell clickDimCell = sheet.getCell(0, colNumber);
        String clickDimNumber = (String) clickDimCell.getUserObject("number");
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        // The currency map is read for the row's organization id, so the Entity cell must carry an
        // id.
        Map<String, String> orgCurrencyMap = SearchHelper.getCurrencyByOrg(sheet,
                Long.parseLong(orgCell.getUserObject("id").toString()), modelId);
        // A convert formula is read for the model with scheme id 0 and passed down to decide the
        // currency-conversion cases in markers and filters.
        BaseConvertFormula convertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId, 0L);
        // The row's AuditTrail cell must carry a member number; it decides whether multi-level
        // unfolding applies in difference mode.
        Cell auditCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
        String audittrail = auditCell.getUserObject("number").toString();//审计跟踪的number
        // 差异模型且审计跟踪是ATTotal时允许多层展开
        Boolean unfoldForDif = unforldForDif(audittrail);
        // unfoldMap tells DataTraceHelper which process members may be unfolded, given the
        // currency map, the convert formula, whether AuditTrail exists and the difference flag.
        Map<String,List<String>> unfoldMap= DataTraceHelper.getUnfoldMapForProcess(orgCurrencyMap, convertFormula,isExistAuditTrailDimension(), unfoldForDif);
        return dealNewRowUnfoldByOrg(rowNumber,colNumber,sheet,modelId,cellValues,columnIndexMap,clickCell,clickDimNumber,orgCurrencyMap,convertFormula,unfoldMap);
    }


    private Boolean unforldForDif(String audittrail) {
        // True only in difference mode with the audit trail at ATTotal.
        return Objects.equals("difmodel", getPageCache().get("tracemodel")) && Objects.equals("ATTotal", audittrail);
    }

    private DynamicObjectCollection filterEffectiveMember(String clickDimNumber,
                                                          DynamicObjectCollection sonInfo) {
        // Only AuditTrail children are filtered; any other dimension returns the same collection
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
        // The list is sized from the result's fetch size; orgs holds the numbers of the
        // organizations whose rows are kept.
        List<Row> effectList = new ArrayList<>(set.getFetchSize());
        MDResultSetMetaData md = set.getMetaData();
        Set<String> orgs = orgSonCol.stream().map(s -> s.getString("number"))
                .collect(Collectors.toSet());

        int orgIndex = -1;
        int processIndex = -1;
        // Entity and Process column indexes are found once from the metadata; -1 means the column
        // is absent and switches off the checks that need it.
        for (MDColumn mdColumn : md.getMetaDatas()) {
            if ("Entity".equalsIgnoreCase(mdColumn.getMdName())) {
                orgIndex = mdColumn.getColIndex();
                continue;
            }
            if ("Process".equalsIgnoreCase(mdColumn.getMdName())) {
                processIndex = mdColumn.getColIndex();
            }

        }

        // Rows failing judgeIsIgnore are skipped, then rows of other organizations; when the
        // result has no Entity column every row passes the organization test.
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
        // With no Entity column, or no Entity value in the row, the row is kept.
        if (notexsitOrg) {
            return true;
        }
        String orgNum = row.getString(DimTypesEnum.ENTITY.getNumber());
        if (Objects.nonNull(orgNum)) {
            // A parent_child number keeps its child part, so P01_C01 is compared as C01 against
            // the organization numbers.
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
        // The set is rewound because it may already have been read; it is rewound again at the end
        // so getRealListUnfoldByOrg reads it from the first row.
        set.beforeFirst();
        // resultmap maps an organization to the child found (when organizations are unfolded) or a
        // child to its organization (otherwise); result wraps it under the dimension the children
        // belong to.
        HashMap<String, HashMap<String, String>> result = new HashMap<String, HashMap<String, String>>(16);
        HashMap<String, String> resultmap = new HashMap<String, String>(16);
        HashSet<String> validchildren = new HashSet<>(set.getCount());
        String myextenddim = extenddim;
        // Three lookup sets of numbers: the next level of the drilled dimension, the queried
        // organizations and the next audit-trail level.
        Set<String> extendDims = nextChild.parallelStream().map(s -> s.getString("number"))
                .collect(Collectors.toSet());
        Set<String> extendOrgs = orgSonCol.parallelStream().map(s -> s.getString("number"))
                .collect(Collectors.toSet());
        Set<String> extendAts = nextChildrenforAudittail.parallelStream()
                .map(s -> s.getString("number")).collect(Collectors.toSet());
        // Children listed here are rejected when the first queried organization is a leaf.
        List<String> belongtoMerOrg = Arrays.asList(new String[]{"CT", "CSTE", "SRPT", "ADJT", "SADJ", "SCADJ", "SCCADJ", "DADJ",
                "EJET", "SEJE", "DEJE"});

        while (set.next()) {
            Row row = set.getRow();
            int orgIndex = -1;
            MDResultSetMetaData md = set.getMetaData();
            md.getMetaDatas().parallelStream().filter(s -> Objects.equals(s.getMdName(), "Entity"));
            // The Entity column index is looked up for each row; -1 leaves orgNum null.
            for (MDColumn mdColumn : md.getMetaDatas()) {
                if ("Entity".equalsIgnoreCase(mdColumn.getMdName())) {
                    orgIndex = mdColumn.getColIndex();
                }
            }
            String orgNum = null;
            if (orgIndex != -1) {
                orgNum = row.getString(DimTypesEnum.ENTITY.getNumber());
                // An empty Entity value aborts the whole scan with a tip and returns null, which
                // the caller treats as no children found.
                if (orgNum == null || orgNum.length() == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("暂无数据，无法展开。", "DataTracePlugin_5", "fi-bcm-formplugin"));
                    return null;
                }
                // parent_child organization numbers keep their child part, as elsewhere in the
                // class.
                String[] orgNums = orgNum.split("_");
                if (orgNums.length > 1) {
                    orgNum = orgNums[1];
                }
            }
            // validParent is the first queried organization whose longnumber is a prefix of the
            // row organization's longnumber, or empty; both must be in orgDimMap. Example: a row
            // organization at A!B!C with a queried organization at A!B gives that queried
            // organization's number.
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
                // Rows whose member, organization and audit trail are all already at the next
                // level need no handling; in normal mode, Process rows of a queried organization
                // are skipped too.
                continue;
            }

            // 有可能是子项的子项，所以加层判断
            String child = getExistNode(extenddim, nextChild, row.getString(extenddim), processNumber, currencyNumber,
                    unfoldMap, columnIndexMap, audiCell, modelId);

            // child is the next-level member equal to the row's value or an ancestor of it, which
            // maps rows deeper than the next level back to the member to show. It is accepted when
            // it is at the next level and either the first queried organization is not a leaf or
            // the child is not in belongtoMerOrg.
            if (Objects.nonNull(child) && extendDims.contains(child) && (!Objects.equals(
                    orgSonCol.get(0).getBoolean("isleaf"), true)
                    || !belongtoMerOrg.contains(child))) {
                validchildren.add(child);
                orgNum = validParent;
                // When organizations are unfolded, each parent organization keeps one child; a
                // later row replaces it only when DataTraceHelper.getParentNumber says so, and an
                // empty parent is never stored.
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
                    if (StringUtils.isNotEmpty(validParent) && !extendOrgs.contains(finalOrgNum)) {
                        // 过滤出其他可能变化的维度，若这些维度信息和当前点击的相同则可以修改
                        boolean canModifyRow = Boolean.TRUE;
                        // A row of a deeper organization is rewritten in place to the parent
                        // organization, the mapped child process and amount 0, but only when every
                        // other dimension in the row matches the clicked row and the row has an
                        // Entity or Process column.
                        for (MDColumn mdColumn : md.getMetaDatas()) {
                            if (!mdColumn.getMdName().equals("Entity") && !mdColumn.getMdName().equals("FMONEY") && !mdColumn.getMdName().equals("Process")) {
                                Cell mCell = sheet.getCell(rowNumber, columnIndexMap.get(mdColumn.getMdName()));
                                if (!mCell.getUserObject("number").equals(row.getValue(row.getColIndex(mdColumn.getMdName())))) {
                                    canModifyRow = Boolean.FALSE;
                                }
                            }
                        }
                        if (canModifyRow && (row.getColIndex("Entity") != -1 || row.getColIndex("Process") != -1)) {
                            row.replaceColumnValue(row.getColIndex("Entity"), validParent);
                            row.replaceColumnValue(row.getColIndex("Process"), child);
                            row.replaceColumnValue(row.getColIndex("FMONEY"), 0);
                        }
                    }

                } else {
                    // Without organization unfolding the child maps to validParent, which replaced
                    // the row's organization above.
                    resultmap.put(child, orgNum);
                }
            }

            // 判断审计轨迹的子节点
            if (flag && validchildren.isEmpty()) {
                // With flag set and no drilled-dimension child found so far, the row's audit trail
                // is mapped to a next-level audit child; once one is found the result is filed
                // under AuditTrail.
                String auditchild = getExistNode("AuditTrail", nextChildrenforAudittail, row.getString("AuditTrail"),
                        processNumber, currencyNumber, unfoldMap, columnIndexMap, audiCell, modelId);
                if (Objects.nonNull(auditchild) && extendAts.contains(auditchild)) {
                    resultmap.put("AuditTrail", auditchild);
                    myextenddim = "AuditTrail";
                }
            }

        }
        set.beforeFirst();
        // An empty map is returned when nothing is found, not null, so callers test its keys.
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
        // Returns the number of the next-level member that equals value or has it among its
        // descendants; null when none does. Each candidate's descendants are read through
        // DataTraceHelper, so the work grows with the size of nextChild.
        String resultstring = null;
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
        // The row is taken from the cell, so the same method works for any column of that row.
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
        Cell audiCell = null;
        if (columnIndexMap.containsKey("AuditTrail")) {
            audiCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
        }
        // Process with an unfold list from DataTraceHelper: non-shared members whose number is in
        // that list. Currency: the organization's currency. Any other case: direct children by
        // parent id.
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

        // Only money true switches to money mode; null or false keeps the filters built above.
        if (Objects.equals(money, true)) {
            // 是金额的情况

            // 进程下需要可展开的数据穿透的进程直接获取，设置的为不展开的节点不进行穿透
            if ("Process".equalsIgnoreCase(clickDimNumber)) {
                // Process children come straight from DataTraceHelper.getAllChildrenNodes,
                // deduplicated, and the dseq sort below is skipped.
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
                // Other dimensions replace the whole filter with every descendant of the clicked
                // member: longnumber A!B matches A!B!C and A!B!C!D but not A!B itself.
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
            // InternalCompany children are limited to members that have data for the row; when
            // none do, an empty collection is returned without querying the tree.
            Set<String> InternalCompanyNumber = getInternalCompanyNumber(sheet, rowNumber, columnIndexMap, clickDimNumber);
            if (InternalCompanyNumber.size() <= 0) {
                return collection;
            }
            qFilter.and("number", "in", InternalCompanyNumber);
        }
        DynamicObjectCollection dynamicObjectMap = QueryServiceHelper.query(
                DimEntityNumEnum.getEntieyNumByNumber(clickDimNumber),
                "id,name,number,isleaf,level,storagetype,dseq,aggoprt", new QFilter[]{qFilter});
        // Results are sorted by dseq ascending and copied into a new collection in that order.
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
        // Loads one member of the given dimension in the current model by number; in difference
        // mode the AuditTrail select list leaves out aggoprt.
        QFilter qFilter2 = new QFilter("model", "=", getFormCustomParam("model"));
        qFilter2.and("number", "=", memNumber);
        String selectFiled = "id,name,number,isleaf,level,aggoprt";
        if (isDifModel() && "AuditTrail".equals(dimName)) {
            selectFiled = "id,name,number,isleaf,level";
        }
        return BusinessDataServiceHelper.loadSingleFromCache(
                DimEntityNumEnum.getEntieyNumByNumber(dimName), selectFiled, new QFilter[]{qFilter2});
    }

    /**
     * 穿透展开币种异常处理
     *
     * @param selectDimCell
     * @param commonMemberList
     * @param orgNumberIdMap
     */
    private void handleDifCurrency(List<Map<String, Object>> selectDimCell, Map<String, Object> commonMemberList , Map<String, Long> orgNumberIdMap) {
        // The map holds the base currency of every organization found in the rows or in the common
        // members.
        Map<String, String> orgCurrencyMap = findOrgCurrencyMap(selectDimCell, commonMemberList);

        for (Map<String, Object> map : selectDimCell) {
            // 币种与组织记账币种不一致时，改为组织记账币种
            if (map.get(DimTypesEnum.CURRENCY.getNumber()) != null
                    && map.get(DimTypesEnum.ENTITY.getNumber()) != null) {
                // Entity values may be parent_child; the child part is used. Example: Entity
                // P01_C01 with Currency USD and C01 based in CNY becomes CNY.
                String entityMember = this.findEntityNumber(map.get(DimTypesEnum.ENTITY.getNumber()).toString());

                if (!map.get(DimTypesEnum.CURRENCY.getNumber()).toString().equals(orgCurrencyMap.get(entityMember))) {
                    map.put(DimTypesEnum.CURRENCY.getNumber(), orgCurrencyMap.get(entityMember));
                }
            }
        }

        // Common members with both Entity and Currency: the common currency is replaced only when
        // the organization's base currency is known.
        if (commonMemberList.containsKey(DimTypesEnum.CURRENCY.getNumber()) && commonMemberList.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            String entityMember = findEntityNumber(commonMemberList.get(DimTypesEnum.ENTITY.getNumber()).toString());

            if ( !commonMemberList.get(DimTypesEnum.CURRENCY.getNumber()).equals(orgCurrencyMap.get(entityMember)) && orgCurrencyMap.get(entityMember) != null ) {
                commonMemberList.put(DimTypesEnum.CURRENCY.getNumber(),orgCurrencyMap.get(entityMember));
            }
        } else if (!commonMemberList.containsKey(DimTypesEnum.CURRENCY.getNumber()) && commonMemberList.containsKey(DimTypesEnum.ENTITY.getNumber()))  {
            // Common Entity without common Currency: every row's currency is aligned to the common
            // organization's base currency.
            for (Map<String, Object> map : selectDimCell) {
                if(map.get(DimTypesEnum.CURRENCY.getNumber()) != null){
                    String entityMember = findEntityNumber(commonMemberList.get(DimTypesEnum.ENTITY.getNumber()).toString());
                    if(!map.get(DimTypesEnum.CURRENCY.getNumber()).toString().equals(orgCurrencyMap.get(entityMember))) {
                            map.put(DimTypesEnum.CURRENCY.getNumber(),orgCurrencyMap.get(entityMember));
                    }
                }
            }

        } else if(commonMemberList.containsKey(DimTypesEnum.CURRENCY.getNumber()) && !commonMemberList.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            // Common Currency without common Entity: the common currency is dropped and each row
            // gets the base currency of its own organization, so every row map must carry Entity
            // here.
            commonMemberList.remove(DimTypesEnum.CURRENCY.getNumber());

            for (Map<String, Object> map : selectDimCell) {
                String  entityMember = findEntityNumber(map.get(DimTypesEnum.ENTITY.getNumber()).toString());
                map.put(DimTypesEnum.CURRENCY.getNumber(), orgCurrencyMap.get(entityMember));
            }
        }
    }

    private String findEntityNumber(String entityNumber) {
        // Returns the part after the first underscore: P01_C01 gives C01, C01 stays C01, and A_B_C
        // gives B.
        String[] values = entityNumber.split("_");
        String entityMember = entityNumber;
        if (values.length > 1) {
            entityMember = values[1];
        }

        return entityMember;
    }

    /**
     * 查询实体组织-记账币种映射
     *
     * @param selectDimCell
     * @param commonMemberList
     * @return
     */
    private Map<String, String> findOrgCurrencyMap(List<Map<String, Object>> selectDimCell, Map<String, Object> commonMemberList) {
        // Each organization is looked up once; numbers not found in the model are left out, so
        // later lookups for them return null.
        Map<String, String> orgCurrencyMap = new HashMap<>(8);

        selectDimCell.forEach(map -> {
            if (map.containsKey(DimTypesEnum.ENTITY.getNumber())) {
                String entityMember = findEntityNumber(map.get(DimTypesEnum.ENTITY.getNumber()).toString());

                if (!orgCurrencyMap.containsKey(entityMember)) {
                    IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()), entityMember);
                    if (!IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(entity.getNumber())) {
                        orgCurrencyMap.put(entityMember, entity.getCurrency());
                    }
                }
            }
        });

        if (commonMemberList.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            String entityMember = findEntityNumber(commonMemberList.get(DimTypesEnum.ENTITY.getNumber()).toString());

            if (!orgCurrencyMap.containsKey(entityMember)) {
                IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()), entityMember);
                if (!IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(entity.getNumber())) {
                    orgCurrencyMap.put(entityMember, entity.getCurrency());
                }
            }
        }

        return orgCurrencyMap;
    }

    /**
     * 穿透展开审计调整异常处理
     *
     * @param selectDimCell
     * @param commonMemberList
     */
    private void handleDifAuditTrail(List<Map<String, Object>> selectDimCell, Map<String, Object> commonMemberList) {
        // Every row's AuditTrail becomes ATTotal; the common value is changed only when it is a
        // String.
        for (Map<String, Object> map : selectDimCell) {
            if (map.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null && !"ATTotal".equals(map.get(DimTypesEnum.AUDITTRIAL.getNumber()))) {
                map.put(DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
            }
        }

        if (commonMemberList.containsKey(DimTypesEnum.AUDITTRIAL.getNumber()) && commonMemberList.get(DimTypesEnum.AUDITTRIAL.getNumber()) instanceof String &&
                !commonMemberList.get(DimTypesEnum.AUDITTRIAL.getNumber()).toString().equals("ATTotal")) {
            commonMemberList.put(DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
        }
    }

    /**
     * 穿透展开过程异常处理
     *
     * @param selectDimCell
     * @param commonMemberList
     */
    private void handleDifProcess(List<Map<String, Object>> selectDimCell, Map<String, Object> commonMemberList) {
        // Every row's Process becomes ERpt; the common value is changed only when it is a String.
        for (Map<String, Object> map : selectDimCell) {
            if (map.get(DimTypesEnum.PROCESS.getNumber()) != null && !"ERpt".equals(map.get(DimTypesEnum.PROCESS.getNumber()))) {
                map.put(DimTypesEnum.PROCESS.getNumber(), "ERpt");
            }
        }

        if (commonMemberList.containsKey(DimTypesEnum.PROCESS.getNumber()) && commonMemberList.get(DimTypesEnum.PROCESS.getNumber()) instanceof String &&
                !commonMemberList.get(DimTypesEnum.PROCESS.getNumber()).toString().equals("ERpt")) {
            commonMemberList.put(DimTypesEnum.PROCESS.getNumber(), "ERpt");
        }
    }

    /**
     * 穿透展开过程为CS时改为EIRpt
     *
     * @param selectDimCell
     */
    private void handleProcessCS(List<Map<String, Object>> selectDimCell) {
        // The list is the form's custom parameter and is changed in place, so a second call finds
        // no CS left to change.
        for(Map<String, Object> map : selectDimCell) {
            if(map.get(DimTypesEnum.PROCESS.getNumber()) != null && "CS".equals(map.get(DimTypesEnum.PROCESS.getNumber()))) {
                map.put(DimTypesEnum.PROCESS.getNumber(), "EIRpt");
            }
        }
    }

    /**
     * 穿透展开填值
     *
     * @param selectDimCell
     * @param commonMemberList
     * @param selectKey
     * @param dimMemList
     * @param measure          取值度量
     */
    private Map<String, Object> getRealDataList(List<Map<String, Object>> selectDimCell, Map<String, Object> commonMemberList, String[] selectKey, Map<String, Object> dimMemList, String measure) {
        // Dimension names come from the first row map minus cellValue, so every row must hold the
        // same dimensions in the same iteration order.
        String[] selectDimName = new String[selectDimCell.get(0).size() - 1];

        // Each row's key is its member values joined with commas in map order, with Entity reduced
        // to its child part. Example: Entity P01_C01, Account A100, cellValue 5 gives C01,A100.
        for(int i = 0; i < selectDimCell.size(); i++) {
            StringBuilder key = new StringBuilder();
            int j = 0;

            Map<String, Object> cell = selectDimCell.get(i);
            for (Map.Entry<String, Object> entry : cell.entrySet()) {
                String dimName = entry.getKey();
                if (!"cellValue".equalsIgnoreCase(dimName)) {
                    String v = entry.getValue().toString();

                    if("Entity".equalsIgnoreCase(dimName)) {
                        if(v.split("_").length > 1) {
                            v = v.split("_")[1];
                        }
                    }
                    key.append(v).append(",");

                    // Names are recorded from the first row only, in the same order as its values.
                    if (i == 0){
                        selectDimName[j] = dimName;
                        j++;
                    }
                }
            }
            selectKey[i] = key.substring(0, key.length() - 1);
        }

        Map<String, Object> realValue = new HashMap<>(selectDimCell.size());
        // The cube query selects the same dimension names, so each result row lists those members
        // first and the measure at index selectDimName.length.
        MDResultSet set = getInitDataFromOLAP(selectDimCell, commonMemberList, selectDimName, dimMemList, measure);
        if( set != null && set.getFetchSize() > 0) {
            int i = 0;
            while (set.next()) {
                Row row = set.getRow();
                // Only the first five result rows are logged.
                if (i < 5) {
                    log.info("DataTracePlugin mdResult: " + row);
                    i++;
                }
                String key = "";
                StringBuilder sb = new StringBuilder();
                // The result key is built the same way as the row keys above, so each value can be
                // looked up by its row's key.
                for(int k = 0; k < selectDimName.length; k++) {
                    String v = row.getValue(k).toString();

                    if("Entity".equalsIgnoreCase(selectDimName[k])) {
                        if(v.split("_").length > 1) {
                            // 组织成员取下划线后的编码
                            v = v.split("_")[1];
                        }
                    }

                    sb.append(v).append(",");
                }
                key = sb.toString();
                realValue.put(key.substring(0, key.length() - 1), row.getValue(selectDimName.length));
            }

        } else {
            // 查询结果为空时，金额度量置0
            log.info(measure + "DataTracePlugin mdResult: " + "null");
            // With no result, the money measure is 0 for every row while the source measure map
            // stays empty.
            if(FacTabFieldDefEnum.FIELD_MONEY.getField().equals(measure)) {
                for(String key: selectKey) {
                    realValue.put(key, 0);
                }
            }
        }

        return realValue;
    }

    /**
     * 计算需要忽略汇总取值的行
     * @param isEntity 展开维度是否为组织
     * @param insertDimMember 插入新行的成员关系map
     * @param modelId 模型id
     * @param clickDimNumber 需要展开的维度
     * @param expandNumber 展开的成员编码
     * @param clickRow 穿透展开的行号
     * @param sheet sheet
     * @param columnIndexMap 维度列号
     * @return 需要做忽略取的行
     */
    private Set<Integer> getIgnoreAggRow(boolean isEntity, Map<Integer, Map<String, String>> insertDimMember,
                                         Long modelId, String clickDimNumber, String expandNumber, int clickRow, Sheet sheet, Map<String, Integer> columnIndexMap) {

        // result collects inserted row numbers whose amounts are not aggregated; afterAddNewRows
        // paints them gray.
        String modelNum = MemberReader.findModelNumberById(modelId);
        Set<Integer> result = new HashSet<>(10);

        // 获取维度短码对应关系
        Map<String, String> short2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // 展开维度成员
        IDNumberTreeNode expandMember = MemberReader.findMemberByNumber(modelNum, clickDimNumber, expandNumber);
        // 展开维度不是组织和Process，且展开成员不是动态存储时，所有插入行都忽略
        if (!isEntity && !"Process".equals(clickDimNumber) && StorageTypeEnum.DYNAMIC != expandMember.getStorageType()) {
            // When neither Entity nor Process is drilled and the expanded member is not
            // dynamically stored, every inserted row is ignored.
            result.addAll(insertDimMember.keySet());
            return result;
        }
        // 被点击展开的维度短码
        String clickDimShortNumber = getClickDimShortNumber(clickDimNumber, short2NumberMap);

        // Otherwise each row is checked member by member; Entity, and DIF Process in difference
        // mode, are never checked.
        insertDimMember.forEach((row, m) -> {
            Recorder<Boolean> noAgg = new Recorder<>(false);
            m.forEach((dim, member) -> {
                if ("Entity".equals(dim)) {
                    return;
                }
                if (isDifModel()) {
                    if ("Process".equals(dim) && "DIF".equals(member)) {
                        return;
                    }
                }
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, member);
                // For the drilled dimension the member is resolved under the clicked row's member:
                // a shared copy whose parent matches is used when the primary parent differs,
                // except for Process. The row is ignored if that member's aggregation is SKIP.
                if (clickDimNumber.equals(dim)) {
                    if (!"Process".equals(dim)) {
                        String parentNumber = sheet.getCell(clickRow, columnIndexMap.get(dim)).getUserObject("number").toString();
                        if (!node.getParent().getNumber().equals(parentNumber)) {
                            Optional<IDNumberTreeNode> Opt = node.getShareNodes().stream().filter(s -> s.getParent().getNumber().equals(parentNumber)).findFirst();
                            if (Opt.isPresent()) {
                                node = Opt.get();
                            }
                        }
                    }

                    noAgg.setRecord(noAgg.getRecord() || AggOprtEnum.SKIP.name.equals(node.getAggOprt()));
                } else {
                    // 成员的屏蔽规则包含展开维度时，该行忽略取值
                    String rule = ShieldRuleBulider.getRuleStrByMem(node.getDimId(), node.getId());
                    // The shield rule is a comma list of dimension short numbers; if it names the
                    // drilled dimension the row is ignored. Example: rule A,C with drilled short
                    // number C.
                    if (rule != null) {
                        String[] dimShortNumbers = rule.split(",");
                        for (String num : dimShortNumbers) {
                            if (num.equals(clickDimShortNumber)) {
                                noAgg.setRecord( true);
                            }
                        }
                    }
                }
            });
            if (noAgg.getRecord()) {
                result.add(row);
            }
        });
        return result;
    }

    /**
     * 获取展开维度的维度短码
     *
     * @param clickDimNumber 被点击展开的维度
     * @param short2NumberMap 短码与维度对应map
     */
    private String getClickDimShortNumber(String clickDimNumber, Map<String, String> short2NumberMap) {
        // Reverse lookup in the short-number map; null when the dimension has no short number, and
        // then no shield rule can match it.
        for (Map.Entry<String, String> entry : short2NumberMap.entrySet()) {
            if (entry.getValue().equals(clickDimNumber)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 添加展开标记
     *
     */
    private void addPlusClickCell(Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap, Map<String, String> orgCurrencyMap, int beginRow, int endRow, Map<String, List<String>> unfoldMap, BaseConvertFormula convertFormula) {
        // Markers are decided row by row over [beginRow, endRow), and each change is queued into
        // cellValues.
        boolean isOrgUnfold = isOrgUnfold();

        for (int i = beginRow; i < endRow; i++) {
            Cell processCell = sheet.getCell(i, columnIndexMap.get("Process"));
            Cell auditCell = sheet.getCell(i, columnIndexMap.get("AuditTrail"));
            String displayContent = processCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            Cell orgCell = sheet.getCell(i, columnIndexMap.get("Entity"));
            Cell curCell = sheet.getCell(i, columnIndexMap.get("Currency"));

            // Each row's Process, Currency and Entity cells must carry member numbers.
            String process = processCell.getUserObject("number").toString();
            String auditNumber = auditCell == null ? "" : auditCell.getUserObject("number").toString();
            String curNum = curCell.getUserObject("number").toString();
            String orgNum = orgCell.getUserObject("number").toString();
            // When organizations are unfolded the marker always goes on the Entity cell.
            if(isOrgUnfold) {
                // Difference mode: a non-leaf organization on ERpt or Rpt, or a leaf organization
                // whose currency is not its base currency, gets a marker.
                if (isDifModel()) {
                    if(orgCell.getUserObject("isleaf") == null &&
                            (Objects.equals("ERpt", processCell.getUserObject("number")) || Objects.equals("Rpt", processCell.getUserObject("number")))) {
                        displayContent = orgCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
                        // The marker is added only when absent, so repeated passes over the same
                        // rows do not stack markers.
                        if(!displayContent.startsWith("\u25b6 ")) {
                            displayContent = "\u25b6 " + displayContent;
                            orgCell.setValue(displayContent);
                            cellValues.add(packedUpdateCellMap(i, columnIndexMap.get("Entity"), displayContent));
                        }
                    }

                    if (orgCell.getUserObject("isleaf") != null && !curNum.equals(orgCurrencyMap.get(orgNum))) {
                        displayContent = orgCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
                        if(!displayContent.startsWith("\u25b6 ")) {
                            displayContent = "\u25b6 " + displayContent;
                            orgCell.setValue(displayContent);
                            cellValues.add(packedUpdateCellMap(i, columnIndexMap.get("Entity"), displayContent));
                        }
                    }
                } else if (processCell.getUserObject("isleaf") == null
                        || (auditCell != null && auditCell.getUserObject("isleaf") == null)
                        || ((orgCell.getUserObject("isleaf") == null) && DataTraceHelper.getProcessForUnfold(sheet, i, unfoldMap, columnIndexMap, false) != null)) {
                    // Normal mode: a non-leaf Process or AuditTrail, or a non-leaf organization
                    // with process members still to unfold, marks the Entity cell.
                    displayContent = orgCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
                    if(!displayContent.startsWith("\u25b6 ")) {
                        displayContent = "\u25b6 " + displayContent;
                        orgCell.setValue(displayContent);
                        cellValues.add(packedUpdateCellMap(i, columnIndexMap.get("Entity"), displayContent));
                    }
                }
            } else {
                // 非组织展开时，组织非叶子且可展开的行在过程列加展开标记
                if(orgCell.getUserObject("isleaf") == null &&
                        (DataTraceHelper.getProcessForUnfold(sheet, i, unfoldMap, columnIndexMap, false) != null)) {

                    // The marker goes on the Process cell and isleaf is removed, so the cell
                    // counts as drillable from then on.
                    if(!displayContent.startsWith("\u25b6 ")) {
                        displayContent = "\u25b6 " + displayContent;
                        processCell.setValue(displayContent);
                        processCell.removeUserObject("isleaf");
                        cellValues.add(packedUpdateCellMap(i, columnIndexMap.get("Process"), displayContent));
                    }
                }
            }

            // Currency cells may get their own marker for the currency-conversion case.
            setCurrencyCell(sheet, cellValues, columnIndexMap, i, orgCurrencyMap, convertFormula);

            // In difference mode an ERpt row at ATTotal in the organization's base currency is
            // shown in a blue font.
            if (isDifModel() && Objects.equals(process, "ERpt") && Objects.equals(auditNumber, "ATTotal")) {
                if (Objects.equals(curNum, orgCurrencyMap.get(orgNum))) {
                    SearchHelper.setCellFontColor(this.getClientViewProxy(), spreadKey, i, 0, 1, sheet.getMaxColumnCount(), "#5656FF");
                }
            }
        }
    }

    /**
     * Aligns a new cell's text with its parent's when one carries an expand marker and the other
     * does not; ti is the indent level copied from the source cell, and a missing parent level
     * counts as 0.
     */
    private void needAddBreak(Cell cell, Cell parentCell) {
        if (cell.getUserObject("ti") != null) {
            int ti = (int) cell.getUserObject("ti");
            int pti = parentCell.getUserObject("ti") == null ? 0 : (int) parentCell.getUserObject("ti");
            String pCell = parentCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            String newCell = cell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            // Same level: an unmarked child under a marked parent moves in one step, and a marked
            // child under an unmarked parent moves out one step.
            if (ti == pti) {
                if ((pCell.startsWith("\u25b6 ") || pCell.startsWith("\u25bd "))
                        && !newCell.startsWith("\u25b6 ")
                        && !newCell.startsWith("\u25bd ")) {
                    SearchHelper.setCellIndentOne(this.getClientViewProxy(), spreadKey, cell, cell, 1);
                }

                if (!pCell.startsWith("\u25b6 ")
                        && !pCell.startsWith("\u25bd ")
                        && (newCell.startsWith("\u25b6 ") || newCell.startsWith("\u25bd "))) {
                    SearchHelper.setCellIndentOne(this.getClientViewProxy(), spreadKey, cell, cell, -1);
                }
            } else if (ti > pti && (pCell.startsWith("\u25b6 ") || pCell.startsWith("\u25bd "))
                    && !newCell.startsWith("\u25b6 ")
                    && !newCell.startsWith("\u25bd ")) {
                // A deeper unmarked child under a marked parent moves in one step unless its text
                // already starts with four spaces.
                if (!cell.getValue().toString().startsWith("    ")) {
                    SearchHelper.setCellIndentOne(this.getClientViewProxy(), spreadKey, cell, cell, 1);
                }
            }
        }
    }

    /**
     * Writes one cell for each row entry that has a member object under the key dim,number;
     * entries without one, such as cellValue, are skipped. The header corner cell is passed as the
     * click cell, so these rows get no parent link unless that cell carries a cellFlag.
     */
    private void buildNewRowCellForInit(Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap, Map<String, Object> dimMemList, int rowNum, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String dimName = entry.getKey();
            if (dimMemList.get(dimName + "," + entry.getValue()) != null) {
                DynamicObject dim = (DynamicObject) dimMemList.get(dimName + "," + entry.getValue());
                int colNum = columnIndexMap.get(dimName);
                buildSingleCellData(cellValues, rowNum, dim, colNum, sheet, sheet.getCell(0, 0), dimName, false, new HashMap<>());
            }
        }
    }

    public boolean isOrgUnfold() {
        // Reads the unfold mode from the page cache; Entity is written by buildAllData and by the
        // unfold buttons.
        return "Entity".equalsIgnoreCase(getPageCache().get("unfoldFiled"));
    }

    private void buildSingleCellData(List<Map<String, Object>> cellValues, int rowNum, DynamicObject dim, int colNum, Sheet sheet, Cell clickCell, String clickDimName, boolean needIndent, Map<Integer, Map<String, String>> insertDimMember) {
        // The member is shown as name|number by default, or number or name alone per the showtype
        // field; the aggregation sign is added in front afterwards.
        String unfoldFiled = getPageCache().get("unfoldFiled");
        Cell cell = sheet.getCell(rowNum, colNum);
        String showType = this.getModel().getValue("showtype").toString();
        String displayContent = dim.getString("name") + "|" + dim.getString("number");
        if ("btn_number".equalsIgnoreCase(showType)) {
            displayContent = dim.getString("number");
        } else if ("btn_name".equalsIgnoreCase(showType)) {
            displayContent = dim.getString("name");
        }

        // 查询维度成员的所有属性，存储属性集合
        Set<String> properties = getProperties(dim);

        // 计算规则标记
        displayContent = addAggoprt(dim.getDynamicObjectType().getName(), sheet, rowNum, properties.contains("aggoprt") ? dim.getString("aggoprt") : null, displayContent, dim.getString("number"));

        // aggoprt is read above only when the member's entity type has that field, since members
        // are loaded with different select lists. A leaf stores isleaf 1; a non-leaf gets the ▶
        // marker when isNeedAddPlus allows it for the current unfold mode.
        if (dim.getBoolean("isleaf")) {
            // 叶子节点
            cell.setUserObject("isleaf", 1);
        } else {
            // 添加展开标记
            if (this.isNeedAddPlus(unfoldFiled, clickDimName)) {
                displayContent = "\u25b6 " + displayContent;
            }
        }
        // 按点击单元格设置缩进
        if (needIndent) {
            // The new cell is indented relative to the clicked row's cell in the same column.
            SearchHelper.setCellIndent(this.getClientViewProxy(), spreadKey, sheet.getCell(clickCell.getRow(), colNum), cell);
        }

        cell.setValue(displayContent);
        cell.setUserObject("number", dim.getString("number"));
        cell.setUserObject("name", dim.getString("name"));
        cell.setUserObject("id", dim.getLong("id"));
        cell.setUserObject("level", dim.getInt("level"));
        // Each cell gets a fresh cellFlag, and when the click cell has one the new cell stores it
        // as openParent with the cell itself as parentCell, which links each new cell to the cell
        // it was opened from.
        cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
        if (clickCell.getUserObject("cellFlag") != null) {
            cell.setUserObject("openParent", clickCell.getUserObject("cellFlag"));
            cell.setUserObject("parentCell", clickCell);
        }
        cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));
        // 记录当前行号成员关系
        insertDimMember.computeIfAbsent(rowNum, m -> new HashMap<>());
        // The member is recorded under the row and dimension for source marks and the
        // skip-aggregation check.
        Map<String, String> dimMember = insertDimMember.get(rowNum);
        dimMember.put(clickDimName, dim.getString("number"));
    }

    /**
     * Page-cache key of the JSON set of skip-aggregation row numbers.
     */
    private static String UNAGGROW = "unaggrow";

    /**
     * Page-cache key set to 1 once difference mode has been entered.
     */
    private static final String ISCANDIF = "candif";

    /**
     * Process members whose rows never get the fMoney hyperlink to adjustment entries.
     */
    private static final Set<String> doNotShowHyperlink = new HashSet<>(Arrays.asList(new String[]{"ADJT", "SADJ",
            "EJET", "SEJE", "CCTotal", "CC", "PRPT", "ARPT", "Rpt", "ERpt", "CT", "CSTE", "SRPT", "SCADJ", "SCCADJ",
            "SEIC", "SEOE", "SEOther", "SEIT", "SECF"}));

    /**
     * Dimensions whose collapsed members in openDataEntry do not get the include-children scope.
     */
    private static final Set<String> doNotIncludeSub = new HashSet<>(Arrays.asList("Account", "ChangeType", "Currency", "Process", "AuditTrail"));

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The form works on a clone of the original entity type.
        try {
            e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    private Set<String> getProperties(DynamicObject dim) {
        // Collects the property names of the member's entity type, so callers can test for fields
        // such as aggoprt or longnumber before reading them.
        Set<String> proSet = new HashSet<>();
        for(IDataEntityProperty pro : dim.getDataEntityType().getProperties()) {
            proSet.add(pro.getName());
        }
        return proSet;
    }

    /**
     * Prefixes the aggregation sign to the display text; organization and currency trees never get
     * one, and the process tree only in difference mode.
     */
    private String addAggoprt(String entityNumber, Sheet sheet, int rowNum, String aggoprt, String displayContent, String number) {
        Set<String> notShowAggSet = getNotShowAggSet();
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        if (StringUtils.isNotEmpty(aggoprt) && !notShowAggSet.contains(entityNumber)) {
            // In the process tree DIF always shows the ADD sign, a row whose currency text equals
            // the parent's cached currency shows ADD, and any other row shows SKIP, whatever the
            // stored aggoprt.
            if ("bcm_processmembertree".equals(entityNumber)) {
                if ("DIF".equals(number)) {
                    return AggOprtEnum.ADD.getMiniDesc() + displayContent;
                }
                if (sheet.getCell(rowNum, columnIndexMap.get("Currency")).getValue().toString().equals(getPageCache().get("fatherCurrency"))) {
                    return AggOprtEnum.ADD.getMiniDesc() + displayContent;
                }
                return AggOprtEnum.SKIP.getMiniDesc() + displayContent;
            }
            // Other trees show the sign stored in aggoprt.
            if (StringUtils.isNotEmpty(aggoprt)) {
                return AggOprtEnum.getAggOprtEnumBySign(aggoprt).getMiniDesc() + displayContent;
            }
        }
        return displayContent;
    }

    private Set<String> getNotShowAggSet() {
        // Rebuilt on each call because difference mode can change between calls.
        Set<String> notShowAggSet = new HashSet<>();
        notShowAggSet.add("bcm_entitymembertree");
        notShowAggSet.add("bcm_currencymembertree");
        if (!isDifModel()) {
            notShowAggSet.add("bcm_processmembertree");
        }
        return notShowAggSet;
    }

    private void setToOrgCell(String clickDimName, Map<String, Integer> columnIndexMap, Sheet sheet,Cell clickCell,int rowNumber,int inserRowNum) {
        // Only when organizations are unfolded and Process or AuditTrail is drilled: the new row's
        // Entity cell is indented under the clicked row's, and the clicked cell's openParent is
        // set to the clicked row's Entity cell flag.
        if (isOrgUnfold()
            && isProcessOrAuditTrailUnfold(clickDimName)  ) {
            int colNum = columnIndexMap.get("Entity");
            Cell cell = sheet.getCell(inserRowNum, colNum);
            Cell parentCell = sheet.getCell(rowNumber, colNum);
            SearchHelper.setCellIndent(this.getClientViewProxy(), spreadKey,parentCell,cell);
            if ( parentCell.getUserObject("cellFlag")!= null) {
                clickCell.setUserObject("openParent", parentCell.getUserObject("cellFlag"));
                clickCell.setUserObject("parentCell", parentCell);
            }
        }
    }

    private boolean isNeedAddPlus(String unfoldFiled,String clickDimName) {
        // Returns false when an organization is drilled under Process unfolding, or when Process,
        // AuditTrail or Entity is drilled under Entity unfolding; every other pair gets a marker.
        // Example: unfold Entity, drilled Account gives true; unfold Entity, drilled Process gives
        // false.
        if ("Entity".equalsIgnoreCase(clickDimName) && "Process".equalsIgnoreCase(unfoldFiled)){
            return false;
        }
        if ((!"Process".equalsIgnoreCase(clickDimName) && !"AuditTrail".equalsIgnoreCase(clickDimName) && !"Entity".equalsIgnoreCase(clickDimName)) || !"Entity".equalsIgnoreCase(unfoldFiled))
            return true;
        return false;
    }

    /**
     * 从数据库获取维度信息
     */
    private Map<String, Object> getMemberFromDB(
        List<Map<String, Object>> selectDimCell) {
        // Members of all rows are merged per dimension into comma lists so each dimension is
        // queried once.
        Map<String, Object> params = new HashMap<>(16);
        for (Map<String, Object> map : selectDimCell) {
            this.buildParams(params, map);
        }
        return getDimMember(params, null);
    }

    /**
     * 从单元格数据获取维度信息
     */
    private Map<String, Object> getMemberFromJson(
        List<Map<String, Object>> selectDimCell) {
        // Reads members straight from the row maps without a query; for a dimension in several
        // rows the last row wins.
        Map<String, Object> params = new HashMap<>(16);
        for (Map<String, Object> map : selectDimCell) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String dimName = entry.getKey();
                if ("cellValue".equalsIgnoreCase(dimName)) {
                    continue;
                }
                params.put(dimName, entry.getValue());
            }
        }
        return params;
    }

    /**
     * 页面上的维度查询
     */
    private Map<String, Object> getPageMemberFromDB(
        Map<String, Object> commonMemberList,
        Map<String, Long> orgNumberIdMap) {
        // Page-level members are queried the same way; orgNumberIdMap, when given, restricts
        // organizations by id.
        return getDimMember(this.buildParams(new HashMap<>(16), commonMemberList),
            orgNumberIdMap);
    }

    /**
     * 根据组装好的params查询维度成员
     */
    private Map<String, Object> getDimMember(Map<String, Object> params,
                                             Map<String, Long> orgNumberIdMap) {
        // Returns member objects keyed dim,number. Year, Period and Scenario are skipped because
        // they are page dimensions and are not queried here.
        Map<String, Object> result = new HashMap<>(16);
        long modelId = (long)this.getView().getFormShowParameter().getCustomParam("model");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String dimNumber = entry.getKey();
            // 期间
            if ("Year".equalsIgnoreCase(dimNumber)
                    || "Period".equalsIgnoreCase(dimNumber)
                    || "Scenario".equalsIgnoreCase(dimNumber)) {
                continue;

            } else if ("Entity".equalsIgnoreCase(dimNumber)) {
                // 单位
                String[] entityNumber = entry.getValue().toString().split(",");
                // Entity values are comma lists of parent_child or plain numbers; each pair is
                // queried by child number, and by parent number when one is given.
                List<Pair<String, String>> pairs = handleEntityNumber(entityNumber);
                for(Pair<String, String> pair : pairs) {
                    QFilter qFilter = new QFilter("model", "=", modelId);
                    qFilter.and("number", "in", pair.p2);
                    Long entitySchemeId = 0L;
                    if (StringUtils.isNotEmpty(pair.p1)){
                        qFilter.and("parent.number", "in", pair.p1);
                        // With a parent, the scheme id is read from the parent_child member's
                        // cslscheme.id property.
                        IDNumberTreeNode entity =  MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId),pair.p1+'_'+pair.p2);
                        entitySchemeId = (Long)entity.getProperty("cslscheme.id");
                    }
                    // Given organization ids take precedence over the scheme; otherwise the form's
                    // schemeId is used, replaced by the member's own positive scheme when it
                    // differs, and with no positive scheme shared members are excluded.
                    if (orgNumberIdMap != null) {
                        qFilter.and("id", "in", orgNumberIdMap.values());
                    } else {
                        Object schemeIdObj = this.getView().getFormShowParameter()
                                .getCustomParam("schemeId");
                        if (schemeIdObj instanceof Long) {
                            long schemeId = (long)schemeIdObj;
                            if(StringUtils.isNotEmpty(pair.p1)&&schemeId != entitySchemeId && entitySchemeId >0L){
                                schemeId = entitySchemeId;
                            }
                            if (schemeId > 0) {
                                qFilter.and("cslscheme", "=", schemeId);
                            } else {
                                qFilter.and("storagetype", "!=",
                                        StorageTypeEnum.SHARE.index);
                            }

                        } else {
                            qFilter.and("storagetype", "!=",
                                    StorageTypeEnum.SHARE.index);
                        }
                    }

                    DynamicObjectCollection col = QueryServiceHelper.query(
                            DimEntityNumEnum.getEntieyNumByNumber(dimNumber),
                            "id,number,name,isleaf,storagetype,level,dseq",
                            new QFilter[] {qFilter});
                    // Results are keyed by child number only, so a number found under two parents
                    // keeps the last object.
                    for (DynamicObject obj : col) {
                        result.put(dimNumber + "," + obj.getString("number"), obj);
                    }
                }

                continue;

            } else {
                // 其它维度
                QFilter qFilter = new QFilter("model", "=", modelId);
                // Other dimensions: non-shared members with any listed number; user-defined
                // dimensions share one tree, so the dimension number is filtered too.
                qFilter.and("number", "in", entry.getValue().toString().split(","));
                qFilter.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
                if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber))) {
                    qFilter.and("dimension.number", "=", dimNumber);
                }
                DynamicObjectCollection col = QueryServiceHelper.query(
                        DimEntityNumEnum.getEntieyNumByNumber(dimNumber),
                        "id,number,name,isleaf,storagetype,level,dseq",
                        new QFilter[] {qFilter});
                for (DynamicObject obj : col) {
                    result.put(dimNumber + "," + obj.getString("number"), obj);
                }
            }
        }
        return result;
    }

    private List<Pair<String, String>> handleEntityNumber(String[] entityNumbers) {
        // P01_C01 becomes (P01, C01) and C01 becomes (empty, C01).
        List<Pair<String, String>> pairs = new ArrayList<>(2);
        for (int i=0;i<entityNumbers.length;i++) {
            String entityNumber = entityNumbers[i];
            if (entityNumber.split("_").length >1){
                Pair<String, String> one = new Pair(entityNumber.split("_")[0], entityNumber.split("_")[1]);
                pairs.add(one);
            } else {
                Pair<String, String> one = new Pair("", entityNumber);
                pairs.add(one);
            }
        }
        return pairs;
    }

    /**
     * 组装出维度和维度成员的集合
     */
    private Map<String, Object> buildParams(Map<String, Object> params,
                                            Map<String, Object> map) {
        // Joins members of the same dimension with commas across calls: rows with Account A1 and
        // A2 give A1,A2; duplicates are kept.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String dimName = entry.getKey();
            if ("cellValue".equalsIgnoreCase(dimName)) {
                continue;
            }
            if (params.get(dimName) != null) {
                params.put(dimName, params.get(dimName) + "," + entry.getValue());

            } else {
                params.put(dimName, entry.getValue());
            }
        }
        return params;
    }

    private void setTwoPoint(Sheet sheet, Map<String, Integer> columnIndexMap) {
        // Applies the #,##0.00 format to the fMoney and rMoney columns from row 0 down to the last
        // row.
        Map<String, Object> rangeMap = new HashMap<>(8);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), columnIndexMap.get("fMoney"));
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), sheet.getMaxRowCount());
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), 1);
        Map<String, Object> rangeMap2 = new HashMap<>(8);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.C.k(), columnIndexMap.get("rMoney"));
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.RC.k(), sheet.getMaxRowCount());
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.CC.k(), 1);
        List<Map<String, Object>> rangeList = new ArrayList<>(2);
        rangeList.add(rangeMap);
        rangeList.add(rangeMap2);
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "#,##0.00");
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), spreadKey,
            Lists.newArrayList(features));
    }

    private void setFrozen() {
        // Freezes the header row and no columns.
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), 1);
        features.put(SpreadProperties.SetFrozenSheetMethod.C.k(), 0);
        features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), "#ccc");
        SpreadClientInvoker.invokeSetFrozenSheetMethod(this.getClientViewProxy(),spreadKey, features);
    }

    private void setColumnWidth(int colSize,
                                Map<String, Integer> columnIndexMap) {
        Map<String, Object> map = new HashMap<>(16);
        // Every column except Entity is set to 150; the Entity slot stays 0 in the index array,
        // and Entity then gets 200 in a second call.
        int[] colIndex = new int[colSize];
        for (int i = 0; i < colIndex.length; i++) {
            if (i != columnIndexMap.get("Entity")) {
                colIndex[i] = i;
            }
        }
        map.put("index", colIndex);
        map.put("num", 150);
        SpreadClientInvoker.invokeSetColumsWidthMethod(this.getClientViewProxy(),spreadKey, map);

        Map<String, Object> map2 = new HashMap<>(16);
        int[] colIndex2 = new int[] {columnIndexMap.get("Entity")};
        map2.put("index", colIndex2);
        map2.put("num", 200);
        SpreadClientInvoker.invokeSetColumsWidthMethod(this.getClientViewProxy(),spreadKey, map2);

    }



    public void openDataEntry() {
        // Stops with a tip when the user lacks function permission on the adjustment query list.
        if(!BcmFunPermissionHelper.isHasModelFuncPermToPage(this.getModelId(), "bcm_rptadjustquery_list")){
            getView().showTipNotification(ResManager.loadKDString("无调整抵销分录查询列表的功能权限，无法使用该功能。", "DataTracePlugin_23", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Sheet sheet = this.getEffectiveSheet();
        SpreadSelector selector = this.getSpreadSelector();
        // The list form is opened with the page dimensions and the selected row's members as
        // custom parameters, each with a name and a scope.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCustomParam("datatrace", 1);
        showParameter.setCustomParam("model", this.getFormCustomParam("model"));
        showParameter.setCustomParam("KEY_MODEL_ID", this.getFormCustomParam("model").toString());
        DynamicObject year = (DynamicObject)this.getModel().getValue("year");
        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        DynamicObject scenario = (DynamicObject)this.getModel().getValue("scenario");
        showParameter.setCustomParam("year", year.getLong("id"));
        showParameter.setCustomParam("yearName", year.getString("name"));
        showParameter.setCustomParam("yearScope", "10");
        showParameter.setCustomParam("period", period.getLong("id"));
        showParameter.setCustomParam("periodName", period.getString("name"));
        showParameter.setCustomParam("periodScope", "10");
        showParameter.setCustomParam("scenario", scenario.getLong("id"));
        showParameter.setCustomParam("scenarioName", scenario.getString("name"));
        showParameter.setCustomParam("scenarioScope", "10");
        showParameter.setCustomParam("schemeId", this.getFormCustomParam("schemeId"));
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        String audiScope = "10";
        long audiMemId = 0L;
        String audiShowName = "";
        List<String> fixHead = Arrays.asList("process", "audittrail", "entity", "account", "changetype", "currency");
        // Every column except fMoney and AuditTrail is read from the first selected row;
        // AuditTrail is read only through the Process branch.
        for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
            if (i != columnIndexMap.get("fMoney") && i != columnIndexMap.get("AuditTrail")) {
                int rowNumber = selector.getStartRow();
                Cell tempCell = sheet.getCell(rowNumber, i);
                Cell dimCell = sheet.getCell(0, i);
                if (dimCell.getUserObject("number") != null) {
                    if (!"rmoney".equalsIgnoreCase(dimCell.getUserObject("number").toString())) {
                        String dimNum = dimCell.getUserObject("number").toString().toLowerCase(Locale.ENGLISH);
                        String realShowName = tempCell.getValue().toString().replaceAll("^[　 ]+", "");
                        String showName = realShowName;
                        // The member id must be stored as a Long on the cell, since it is cast
                        // directly.
                        long memId = (long)tempCell.getUserObject("id");
                        String number = tempCell.getUserObject("number").toString();
                        // Expand markers are removed from the shown name.
                        showName = showName.replace("▶ ", "").replace("   ", "").replace("▽ ", "");
                        String scope = "10";
                        // A collapsed member of a dimension outside doNotIncludeSub gets the
                        // VALUE_90 scope.
                        if (!"Entity".equalsIgnoreCase(dimNum)) {
                            if (doNotIncludeSub.stream().noneMatch(p -> {
                                return p.equalsIgnoreCase(dimNum);
                            }) && realShowName.startsWith("▶ ")) {
                                scope = Integer.toString(RangeEnum.VALUE_90.getValue());
                            } else if ("process".equalsIgnoreCase(dimNum)) {
                                // Process members with a translated number, and SADJ, are replaced
                                // by the translated member's id and name; others keep their id and
                                // drop the bars from the name.
                                if (!"SADJ".equals(number) && this.getTranslateNumber(number) == null) {
                                    showName = this.getProcessShowName(showName);
                                } else {
                                    DynamicObject obj = this.getTranslateProcess(dimNum, number);
                                    memId = obj.getLong("id");
                                    showName = obj.getString("name");
                                }
                                showParameter.setCustomParam(dimNum + "Number", number);
                                // With an AuditTrail dimension its member and name come from the
                                // same row; ADJE sets the audit-trail scope to 30, and EJE under
                                // ADJE or a journal audit sets the process scope to 30.
                                if (this.isExistAuditTrailDimension()) {
                                    Cell audiCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
                                    audiMemId = (long) audiCell.getUserObject("id");
                                    audiShowName = audiCell.getValue().toString().replaceAll("^[　 ]+", "");
                                    audiShowName = audiShowName.replace("▶ ", "").replace("▽ ", "").replace(" ", "");
                                    String audiNum = audiCell.getUserObject("number").toString();
                                    if ("ADJE".equalsIgnoreCase(audiNum)) {
                                        audiScope = "30";
                                    }
                                    if ("EJE".equalsIgnoreCase(number) && ("ADJE".equalsIgnoreCase(audiNum) || "ManualJournal".equalsIgnoreCase(audiNum) || "AutoJournal".equalsIgnoreCase(audiNum) || "LinkageJournal".equalsIgnoreCase(audiNum))) {
                                        scope = "30";
                                    }
                                }
                            } else if (!fixHead.contains(dimNum)) {
                                // Dimensions outside the fixed list get VALUE_90.
                                scope = Integer.toString(RangeEnum.VALUE_90.getValue());
                            }
                        } else {
                            // For a relation process the parent of the selected organization is
                            // passed as mergeId.
                            if (OrgRelaProcessMembPool.isRelaProcess(sheet.getCell(rowNumber, columnIndexMap.get("Process")).getUserObject("number").toString())) {
                                long modelId = (long)this.getFormCustomParam("model");
                                QFilter pFilter = new QFilter("model", "=", modelId);
                                pFilter.and("id", "=", memId);
                                DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent.id", new QFilter[]{pFilter});
                                QFilter pFilter2 = new QFilter("model", "=", modelId);
                                pFilter2.and("id", "=", org.getLong("parent.id"));
                                DynamicObject parentOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name", new QFilter[]{pFilter2});
                                showParameter.setCustomParam("mergeId", parentOrg.getLong("id"));
                            }
                            showParameter.setCustomParam("entityNumber", number);
                        }
                        // An ADJT member in any column sets specialAdjt.
                        if ("ADJT".equalsIgnoreCase(number)) {
                            showParameter.setCustomParam("specialAdjt", true);
                        }
                        showParameter.setCustomParam(dimNum, memId);
                        showParameter.setCustomParam(dimNum + "Name", showName);
                        showParameter.setCustomParam(dimNum + "Scope", scope);
                    }
                }
            }
        }
        showParameter.setCustomParam("status", "3");
        showParameter.setCustomParam("audittrail", audiMemId);
        showParameter.setCustomParam("audittrailName", audiShowName);
        showParameter.setCustomParam("audittrailScope", audiScope);
        showParameter.setBillFormId("bcm_rptadjustdata");
        showParameter.setFormId("bcm_rptadjustquery_edit");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("调整抵销分录查询列表", "DataTracePlugin_12", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * Column orders of the fixed dimensions; ATCT variants omit AuditTrail and ChangeType for
     * models without an AuditTrail dimension, and the 1 variants lead with Entity for tracing by
     * organization.
     */
    private static final String[] staticFixHeads = {"Process", "AuditTrail", "Entity", "Account", "ChangeType",
            "Currency"};

    private static final String[] staticFixHeadsATCT = {"Process", "Entity", "Account", "Currency"};

    private static final String[] staticFixHeads1 = {"Entity", "Account", "ChangeType", "Currency"};

    private static final String[] staticFixHeads1ATCT = {"Entity", "Account", "Currency"};

    private void visibleButton() {
        // Difference mode shows only the normal-mode button; normal mode writes its mode to the
        // page cache and shows the difference button.
        if(isDifModel()) {
            changeModel("difmodel");
        } else {
            this.getPageCache().put("tracemodel", "normalmode");
            changeModel("normalmode");
        }
        // Only the button for the other unfold mode is shown.
        if (isOrgUnfold()) {
            this.getView().setVisible(false, "unfoldbyorg");
            this.getView().setVisible(true, "unfoldbyprocess");
        } else {
            this.getView().setVisible(true, "unfoldbyorg");
            this.getView().setVisible(false, "unfoldbyprocess");
        }
        // 模型上存在来源字段则显示是否显示数据来源边栏按钮 否则隐藏
        if(OlapCommandUtil.checkMeasure(MemberReader.findModelNumberById(this.getModelId()), FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            this.getView().setVisible(true, "isdatasourcetag");
        } else {
            this.getView().setVisible(false, "isdatasourcetag");
        }
    }

    private void buildAllData(boolean needClearSheet) {
        // Build order matters: the header row must exist before createColumnIndex reads it, and
        // the unfold mode and trace mode are set before the data rows are built and marked.
        setPageDimValue();
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        Sheet sheet = this.getEffectiveSheet();
        if (needClearSheet) {
            clearAllContent(sheet);
        }
        buildSpreadHead(sheet, cellValues);
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        SearchHelper.setCellBackColor(this.getClientViewProxy(), spreadKey, 0, 0, 1, sheet.getMaxColumnCount(), "#f4f4f4", true);
        setFrozen();
        setColumnWidth(sheet.getMaxColumnCount(), columnIndexMap);
        // Columns of non-fixed dimensions start hidden.
        setColumnDisplay(sheet, false);
        // 设置当前表格添加按钮穿透Entity
        this.getPageCache().put("unfoldFiled","Entity");
        this.getPageCache().put("tracemodel", "normalmode");
        buildSpreadData(sheet, cellValues, columnIndexMap);
    }

    private void clearAllContent(Sheet sheet) {
        // Rows added by expansion, counted in tranceInsertCount, are removed one by one at index
        // 1, and the count is reset.
        SearchHelper.clearSheet(sheet, spreadKey, this.getClientViewProxy());
        int insertCount = 0;
        if (SearchHelper.getObjectCache(this.getView(),"tranceInsertCount") != null) {
            insertCount = (Integer) SearchHelper.getObjectCache(this.getView(),"tranceInsertCount");
            LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
            map.put("status", true);
            List<Integer> delNumberList = new ArrayList<>(insertCount);
            for (int i = 0; i < insertCount; i++) {
                delNumberList.add(1);
                sheet.delRow(1);
            }
            map.put("data", delNumberList);
            SpreadClientInvoker.invokeDelRow(this.getClientViewProxy(), spreadKey, map);
            SearchHelper.setObjectCache(this.getView(),"tranceInsertCount", null);
        }
    }

    private void setColumnDisplay(Sheet sheet, boolean isDisplay) {
        // Fixed columns stay visible; the list drops AuditTrail and ChangeType when the model has
        // no AuditTrail dimension.
        List<String> fixHead = Arrays.asList("Process", "AuditTrail", "Entity", "Account", "ChangeType", "Currency", "fMoney", "rMoney");
        if (!isExistAuditTrailDimension()) {
            fixHead = Arrays.asList("Process", "Entity", "Account", "Currency", "fMoney", "rMoney");
        }
        // colSize is the cached dimension count plus the two money columns; the array size is the
        // number of non-fixed columns. Example: 9 dimensions give 11 columns; with 8 fixed, 3
        // custom columns are toggled.
        int colSize = (int) SearchHelper.getObjectCache(this.getView(),"colSize") + 2;
        int[] colArray = new int[colSize - fixHead.size()];
        int index = 0;
        for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
            Cell cell = sheet.getCell(0, i);
            if (cell.getUserObject("number") != null) {
                String dinNumber = (String) cell.getUserObject("number");
                if (!fixHead.contains(dinNumber)) {
                    colArray[index] = i;
                    index++;
                }
            }
        }
        SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), spreadKey, colArray, isDisplay);
    }

    /**
     * Rewrites the text of every member cell below the header for a new display type, keeping its
     * marker and aggregation sign.
     */
    private void changeDisplay(Sheet sheet, String type) {
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        for (int i = 1; i < sheet.getTable().size(); i++) {
            for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
                Cell cell = sheet.getCell(i, j);
                if (cell.getUserObject("name") != null && cell.getUserObject("number") != null) {
                    String dinNumber = (String) cell.getUserObject("number");
                    String dinName = (String) cell.getUserObject("name");
                    // 成员加上操作符
                    String value = cell.getValue().toString();
                    StringBuilder sb = new StringBuilder();
                    // The two-character marker is kept only when the text starts with it, and no
                    // leading spaces are carried over.
                    if (value.startsWith("\u25B6 ") || value.startsWith("\u25BD ")) {
                        sb.append(value, 0, 2);
                    }
                    // 添加操作符
                    appendAgg(sb, value);
                    switch (type) {
                        case "btn_number":
                            sb.append(dinNumber);
                            break;
                        case "btn_name":
                            sb.append(dinName);
                            break;
                        case "btn_numname":
                            sb.append(dinName).append("|").append(dinNumber);
                            break;
                        default:
                            break;
                    }
                    cell.setValue(sb.toString());
                    cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), sb.toString()));
                }
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
        cacheSpreadModel();
    }

    private void appendAgg(StringBuilder sb, String value) {
        // Finds the first sign present in the old text, in the order shown, and appends it.
        if (value.contains(AggOprtEnum.ADD.getMiniDesc())) {
            sb.append(AggOprtEnum.ADD.getMiniDesc());
        } else if (value.contains(AggOprtEnum.SUBSTRACT.getMiniDesc())) {
            sb.append(AggOprtEnum.SUBSTRACT.getMiniDesc());
        } else if (value.contains(AggOprtEnum.MULTI.getMiniDesc())) {
            sb.append(AggOprtEnum.MULTI.getMiniDesc());
        } else if (value.contains(AggOprtEnum.DIVIDE.getMiniDesc())) {
            sb.append(AggOprtEnum.DIVIDE.getMiniDesc());
        } else if (value.contains(AggOprtEnum.SKIP.getMiniDesc())) {
            sb.append(AggOprtEnum.SKIP.getMiniDesc());
        } else if (value.contains(AggOprtEnum.NONE.getMiniDesc())) {
            sb.append(AggOprtEnum.NONE.getMiniDesc());
        }
    }

    private void setPageDimValue() {
        // Copies the model and page dimensions from the custom parameters onto the form fields
        // that later code reads.
        this.getModel().setValue("model", this.getFormCustomParam("model"));
        this.getModel().setValue("year", this.getFormCustomParam("year"));
        this.getModel().setValue("period", this.getFormCustomParam("period"));
        this.getModel().setValue("scenario", this.getFormCustomParam("scenario"));
    }

    private void buildSpreadHead(Sheet sheet, List<Map<String, Object>> cellValues) {
        // 获取所有维度（去除年、期间、版本）
        DynamicObjectCollection col = getAllDimInfo();
        // allDimMap loses each fixed dimension as it is placed, so what remains are the custom
        // dimensions for the hidden columns.
        Map<String, DynamicObject> allDimMap = new HashMap<>(16);
        for (DynamicObject obj : col) {
            allDimMap.put(obj.getString("number"), obj);
        }
        // The number of dimensions is cached for setColumnDisplay.
        SearchHelper.setObjectCache(this.getView(),"colSize", col.size());
        int colIndex = 0;
        //固定维度
        String[] fixHead = staticFixHeads;
        // 判断是否存在审计追踪
        if (!isExistAuditTrailDimension()) {
            fixHead = staticFixHeadsATCT;
        }
        // Tracing by organization puts Entity first, the money columns next and Process and
        // AuditTrail after them; otherwise all fixed dimensions come first. Example: the default
        // order fills columns 0 to 5, money at 6 and 7, custom dimensions from 8.
        if ("org".equalsIgnoreCase(getModel().getValue("trancedim").toString())) {
            // 按组织追溯时的固定维度
            fixHead = staticFixHeads1;
            if (!isExistAuditTrailDimension()) {
                fixHead = staticFixHeads1ATCT;
            }
            colIndex = buildFixDim(sheet, cellValues, allDimMap, fixHead, true, colIndex) + 1;
            fixHead = new String[]{"Process", "AuditTrail"};
            if (!isExistAuditTrailDimension()) {
                fixHead = new String[]{"Process"};
            }
            colIndex = buildFixDim(sheet, cellValues, allDimMap, fixHead, false, colIndex);
        } else {
            colIndex = buildFixDim(sheet, cellValues, allDimMap, fixHead, true, colIndex) + 1;
        }
        // 自定义维度
        for (DynamicObject dim : allDimMap.values()) {
            // Remaining dimensions follow in the map's iteration order, each header cell storing
            // its number and dimension id.
            Cell hideCell = sheet.getCell(0, colIndex);
            hideCell.setValue(dim.getString("name"));
            hideCell.setUserObject("number", dim.getString("number"));
            hideCell.setUserObject("dimId", dim.getString("id"));
            cellValues.add(packedUpdateCellMap(0, colIndex, dim.getString("name")));
            colIndex++;
        }

        // 隐藏侧边按钮
        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), spreadKey);
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), spreadKey);
        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), spreadKey);
    }

    // 获取所有维度
    private DynamicObjectCollection getAllDimInfo() {
        // All dimensions of the model except Year, Period and Scenario, ordered by number
        // descending.
        QFilter qFilter = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("model"));
        qFilter.and("number", "not in", new String[]{"Year", "Period", "Scenario"});
        return QueryServiceHelper.query("bcm_dimension", "id,number,name,issysdimension", new QFilter[]{qFilter}, "number desc");
    }

    // 构建固定维度
    private int buildFixDim(Sheet sheet, List<Map<String, Object>> cellValues,
                            Map<String, DynamicObject> allDimMap, String[] fixHead,
                            boolean needCurrency, int beginCol) {
        // Places fixHead from beginCol and, if asked, the fMoney and rMoney headers at indexes
        // fixHead.length and fixHead.length + 1, then returns colIndex plus beginCol. Example: 4
        // fixed from column 0 puts money at 4 and 5 and returns 5; two more from column 6 return
        // 8.
        int colIndex = fixHead.length;
        for (int i = 0; i < colIndex; i++) {
            Cell cell = sheet.getCell(0, i + beginCol);
            // Each fixed dimension must exist in the model, since its object is read without a
            // check.
            DynamicObject dim = allDimMap.get(fixHead[i]);
            String displayName = dim.getString("name");
            if ("Process".equalsIgnoreCase(fixHead[i])) {
                displayName = String.format(ResManager.loadKDString("合并%s", "DataTracePlugin_9",
                        "fi-bcm-formplugin", new Object[0]), displayName);
            }
            cell.setValue(displayName);
            cell.setUserObject("number", dim.getString("number"));
            cell.setUserObject("dimId", dim.getString("id"));
            cellValues.add(packedUpdateCellMap(0, i + beginCol, displayName));
            // 已使用维度，删除
            allDimMap.remove(fixHead[i]);
        }
        if (needCurrency) {
            Cell cell = sheet.getCell(0, colIndex);
            cell.setValue(ResManager.loadKDString("追溯数", "DataTracePlugin_10", "fi-bcm-formplugin", new Object[0]));
            cell.setUserObject("number", "fMoney");
            cellValues.add(packedUpdateCellMap(0, colIndex, ResManager.loadKDString("追溯数", "DataTracePlugin_10",
                    "fi-bcm-formplugin", new Object[0])));
            colIndex++;
            Cell cell2 = sheet.getCell(0, colIndex);
            cell2.setValue(ResManager.loadKDString("表格数", "DataTracePlugin_11", "fi-bcm-formplugin", new Object[0]));
            cell2.setUserObject("number", "rMoney");
            cellValues.add(packedUpdateCellMap(0, colIndex, ResManager.loadKDString("表格数", "DataTracePlugin_11",
                    "fi-bcm-formplugin", new Object[0])));
        }

        return colIndex + beginCol;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void buildSpreadData(Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap) {
        Set<Integer> hyperlinkSet = new HashSet<>(16);
        // Input comes from custom parameters: one map per selected report cell (dimension to
        // member plus cellValue), the common members, and organization ids.
        List<Map<String, Object>> selectDimCell = (List<Map<String, Object>>) this.getFormCustomParam("selectDimCell");
        // 处理合并过程成员
        handleProcessCS(selectDimCell);
        // 公用维度成员
        Map<String, Object> commonMemberList = (Map<String, Object>) this.getFormCustomParam("commonMemberList");
        // 组织编码与ID对照
        Map<String, Long> orgNumberIdMap = (Map<String, Long>) this.getFormCustomParam("orgNumberIdMap");
        // 对比模式处理
        if(isDifModel()) {
            HandleDifProcessAuditTrailCurrency(selectDimCell, commonMemberList, orgNumberIdMap);
        }
        // 获取维度成员
        Map<String, Object> dimMemList = getMemberFromDB(selectDimCell);
        // Page-level members are merged over the row members.
        dimMemList.putAll(getPageMemberFromDB(commonMemberList, orgNumberIdMap));
        // selectKey is filled by getRealDataList with one lookup key per row, in row order.
        String[] selectKey = new String[selectDimCell.size()];
        // 数值
        Map<String, Object> realValue = getRealDataList(selectDimCell, commonMemberList, selectKey, dimMemList, FacTabFieldDefEnum.FIELD_MONEY.getField());
        // 数据来源
        Map<String, Object> sourceValue = null;
        // 是否显示数据来源边栏标记
        if (isShowDataSourceTag()) {
            sourceValue = getRealDataList(selectDimCell, commonMemberList, selectKey, dimMemList, FacTabFieldDefEnum.FIELD_SOURCE.getField());
        }

        // Data rows start below the header.
        int rowNum = 1;
        for (int i = 0; i < selectDimCell.size(); i++) {
            Map<String, Object> map = selectDimCell.get(i);
            // parent_child Entity values are reduced to the child after the keys were built.
            if (map.get("Entity") != null) {
                String[] values = map.get("Entity").toString().split("_");
                if (values.length > 1) {
                    map.put("Entity", values[1]);
                }
            }
            // Common members are added to each row so their columns show the page-level member
            // too.
            map.putAll(commonMemberList);
            this.buildNewRowCellForInit(sheet, cellValues, columnIndexMap, dimMemList, i + rowNum, map);
            // 追溯数
            Cell cell = sheet.getCell(i + rowNum, columnIndexMap.get("fMoney"));
            // fMoney takes the cube value for the row key; rMoney takes the report value passed
            // in, which difference mode has cleared.
            cell.setValue(realValue.get(selectKey[i]));
            cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
            cellValues.add(packedUpdateCellMap(i + rowNum, columnIndexMap.get("fMoney"), realValue.get(selectKey[i])));
            // 表格数
            Cell cell2 = sheet.getCell(i + rowNum, columnIndexMap.get("rMoney"));
            cell2.setValue(map.get("cellValue"));
            cell2.setUserObject("cellFlag", GlobalIdUtil.genStringId());
            cellValues.add(packedUpdateCellMap(i + rowNum, columnIndexMap.get("rMoney"), map.get("cellValue")));
            dealSpecialCell(sheet, cellValues, columnIndexMap, i + rowNum, hyperlinkSet);
            // 颜色变换
            if ((cell.getValue() instanceof BigDecimal) && (cell2.getValue() instanceof  BigDecimal)) {
                // rMoney is flagged and coloured when the two amounts differ: BigDecimal values
                // are compared by value, so 1.0 and 1.00 match; other values compare as text.
                if (((BigDecimal)cell.getValue()).compareTo((BigDecimal)cell2.getValue()) != 0) {
                    cell2.setUserObject("needChangeColor", 1);
                    SearchHelper.setCellBackColor(this.getClientViewProxy(), spreadKey,
                            i + rowNum, columnIndexMap.get("rMoney"),
                            1, 1, "#ffd4aa", false);
                }
            } else if ((cell.getValue() != null && cell2.getValue() != null)
                    && !(cell.getValue().toString().equals(cell2.getValue().toString()))) {
                cell2.setUserObject("needChangeColor", 1);
                SearchHelper.setCellBackColor(this.getClientViewProxy(), spreadKey,
                        i + rowNum, columnIndexMap.get("rMoney"),
                        1, 1, "#ffd4aa", false);
            }
            // A source corner mark goes on fMoney of this row when the source measure has a value
            // for its key.
            if (sourceValue != null && sourceValue.size() > 0 &&sourceValue.get(selectKey[i]) != null) {
                Long source = (Long)sourceValue.get(selectKey[i]);
                setAttachmentMark(OlapSourceEnum.getNumber(source), i + 1, columnIndexMap.get("fMoney"), 1, 1);
            }
        }
        setTwoPoint(sheet, columnIndexMap);
        // 添加加号
        long modelId =(long) this.getFormCustomParam("model");
        BaseConvertFormula convertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId,0L);
        Map<String, String> orgCurrencyMap = SearchHelper.getCurrencyByOrg(sheet, 0L, modelId);
        Map<String, List<String>> unfoldMap = DataTraceHelper.getUnfoldMapForProcess(orgCurrencyMap, convertFormula, isExistAuditTrailDimension(), Boolean.FALSE);
        // Markers are set over every row after the header using a currency map for organization id
        // 0.
        addPlusClickCell(sheet, cellValues, columnIndexMap, orgCurrencyMap, 1, sheet.getMaxRowCount(), unfoldMap, convertFormula);
        // 更新单元格
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), spreadKey);
        // Hyperlinks on fMoney open openDataEntry for rows dealSpecialCell selected.
        for (Integer integer : hyperlinkSet) {
            int num = integer.intValue();
            spreadEasyInvoker.setHyperLinkCellSimple(num, (int) columnIndexMap.get("fMoney"), 1, 1, "openDataEntry");
        }
        // 锁定
        SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), spreadKey, true, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        // 缓存表格模型
        cacheSpreadModel();
    }

    private boolean isShowDataSourceTag() {
        // The switch is read only when the model has the source measure; otherwise false.
        boolean flag = Boolean.FALSE;
        if(OlapCommandUtil.checkMeasure(MemberReader.findModelNumberById(this.getModelId()), FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            flag = (boolean)this.getModel().getValue("isdatasourcetag");
        }
        return flag;
    }

    public void setAttachmentMark(String text, int r, int c, int rc, int cc) {
        // Sends one corner mark for a single range with the given label, colours and position to
        // the client; the control key is passed as the literal report.
        List<Map<String, Integer>> rangedetails = new ArrayList<>(16);
        Map<String, Integer> rangedetail = new HashMap<>(16);
        rangedetail.put("r", r);
        rangedetail.put("c", c);
        rangedetail.put("rc", rc);
        rangedetail.put("cc", cc);
        rangedetails.add(rangedetail);
        if (!rangedetails.isEmpty()) {
            List<Map<String, Object>> parameters = new ArrayList<>(10);
            Map<String, Object> parameter = new HashMap<>(16);
            parameter.put("range", rangedetails.toArray());
            parameter.put("vi", true);
            parameter.put("text", text);
            parameter.put("bc", "#5582f3");
            parameter.put("fc", "white");
            parameter.put("pos", new int[]{3});
            parameters.add(parameter);
            if (!parameters.isEmpty()) {
                SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "setCornerMark", "report", parameters.toArray());
            }
        }
    }

    private void HandleDifProcessAuditTrailCurrency(List<Map<String, Object>> selectDimCell, Map<String, Object> commonMemberList, Map<String, Long> orgNumberIdMap) {
        // Order: cellValue cleared, Process set to ERpt, AuditTrail to ATTotal, then currencies
        // aligned to each organization's base currency.
        handleDifCellValue(selectDimCell);
        handleDifProcess(selectDimCell, commonMemberList);
        handleDifAuditTrail(selectDimCell, commonMemberList);
        handleDifCurrency(selectDimCell, commonMemberList, orgNumberIdMap);
    }

    private void handleDifCellValue(List<Map<String, Object>> selectDimCell) {
        for(Map<String, Object> map : selectDimCell) {
            // The report value is cleared, so rMoney shows nothing in difference mode.
            if(map.get("cellValue") != null) {
                // 置为空
                map.put("cellValue", null);
            }
        }
    }

    private static final String[] staticDifTraceProcess = {"ERpt", "DIF", "Rpt"};
	
	//默认组织、审计跟踪、流程、币种
	private static final String[] selectDimList = new String[]{"Entity", "AuditTrail", "Process", "Currency"};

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

        // The model number names the cube; the single measure is the money or source field.
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        SQLBuilder sql = new SQLBuilder(model.getString("number"));

        sql.addMeasures(new String[]{measure});

        // 页面上拉选中的维度和值
        for (Map.Entry<String, Object> entry : memList.entrySet()) {
            // Page-level members of dimensions already in the selected cells are skipped, because
            // the cell values filter them.
            if (selectDimCell.get(0).containsKey(entry.getKey())) {
                continue;
            }
            String memNumber = entry.getValue().toString();
            // A page-level organization found in dimMemList is filtered by its number plus its
            // related member from OrgRelaMembSupplier.
            if ("Entity".equalsIgnoreCase(entry.getKey()) && dimMemList.get(entry.getKey() + "," + memNumber) != null) {
                DynamicObject org = (DynamicObject) dimMemList.get(entry.getKey() + "," + memNumber);
                OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(org.getLong("id"), memNumber,
                        (Long) getFormCustomParam("model"));
                memNumber = memNumber + "," + supplier.access(memNumber);
                sql.addFilter(entry.getKey(), memNumber.split(","));
                continue;
            }
            sql.addFilter(entry.getKey(), new String[]{memNumber});
        }

        // 区域选择的初始化值，将区域的维度取出来放到map中，值放到list中防止单元格选中的值会将前面选中的值覆盖
        // size可能会大于取数的SQL查询字段数，但是每个都有默认值不影响
        Map<String, String> selectMap = new HashMap<String, String>(selectDimCell.size());
        // Values of each dimension are joined across the selected cells into one comma list, so
        // each dimension is filtered once.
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
                if (selectMap.get(dimName) == null) {
                    selectMap.put(dimName, value);
                } else {
                    selectMap.put(dimName, selectMap.get(dimName) + "," + value);
                }
            }
        }
        // 根据区域选择的放到取数sql中
        for (Map.Entry<String, String> entry : selectMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // Entity goes through setOrgFilterForSelectInit to add related members.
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
            // Only the source measure gets the EIRpt and ERAdj rewrite.
            changeSQLBuilder(sql);
        }

        return OlapServiceHelper.queryData(sql);
    }

    /**
     * 取源金额时，将过程维的EIRpt、ERAdj分别转换为IRpt、RAdj作为取数起点
     */
    private static void changeSQLBuilder(SQLBuilder sql) {
        // Rewrites the process filter array in place and sets it back: EIRpt,Rpt becomes IRpt,Rpt.
        List<Pair<String, String[]>> filters = sql.getFilters();
        for (Pair<String, String[]> filter : filters) {
            if ("Process".equals(filter.p1)) {
                String[] member = filter.p2;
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
        // Each organization takes two slots, its number then its related member: C1,C2 gives C1,
        // rel(C1), C2, rel(C2). Members not in dimMemList take the number returned by MemberReader
        // for the second slot.
        String[] numbers = entry.getValue().split(",");
        //因为有子组织过滤所以初始化取数值的时候同样要子组织过滤
        final int factor = 2;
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
                newNumbers[(i * factor) + 1] = org.getNumber();
            }
            newNumbers[i * factor] = number;
        }
        sql.addFilter(entry.getKey(), newNumbers);
    }


    private boolean isInSelectDimList(String clickDimNumber) {
        // Case-insensitive check against Entity, AuditTrail, Process and Currency.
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

        // money is read from this row's fMoney, as in dealNewRowUnfoldByOrg.
        Cell fMoney = sheet.getCell(rowNumber, columnIndexMap.get("fMoney"));
        Boolean money = DataTraceHelper.checkZero(fMoney.getValue());


        // Every column is visited; the header number picks the rule.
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

                // Four cases: without money or special scene the row's audit trail; special scene
                // without money ATTotal; money with special scene ATTotal and its direct children;
                // money alone the row's audit trail and its direct children.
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
                    // Money mode with organizations: each is expanded with related members for the
                    // drilled children.
                    sql.addFilter(dimNumber, dealOrgMemForOLAP(orgSonCol, Arrays.asList(DataTraceHelper.getMembersFromCollection(sonInfo))));
                } else if ("Process".equalsIgnoreCase(clickDimNumber)) {
                    // Process drilled across organizations needs at least one organization; none
                    // returns true and the caller skips the query.
                    if (DataTraceHelper.isCanUnfoldProcessEC(sheet, rowNumber, columnIndexMap, unfoldMap)) {
                        if (Objects.isNull(orgSonCol) || orgSonCol.isEmpty()) {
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
                    // Other drills use the row's organization, with related members for the row's
                    // process.
                    Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
                    sql.addFilter(dimNumber, dealOrgMemForOLAP(col, Collections.singletonList(processCell.getUserObject("number").toString())));
                }
            } else if ("Currency".equalsIgnoreCase(clickDimNumber)
                    && "Process".equalsIgnoreCase(dimNumber)
                    && DataTraceHelper.isIRptNotEC(sheet, rowNumber, columnIndexMap, orgCurrencyMap)) {
                // Drilling Currency on an IRpt row not in the EC case reads ERpt.
                sql.addFilter(dimNumber, new String[]{erptObj.getString("number")});
            } else if ("Currency".equalsIgnoreCase(dimNumber) && isDifModel()
                    && (clickDimNumber.equals("Process")
                    || clickDimNumber.equals("Entity"))) {
                // Difference mode, drilling Process or Entity: the currencies of the queried
                // organizations, and for an Rpt row in a non-base currency the organization's base
                // currency replaces them.
                Set<String> currencys = orgSonCol.stream()
                        .filter(s -> Objects.nonNull(s.get("currency.number")))
                        .map(s -> s.getString("currency.number"))
                        .collect(Collectors.toSet());
                if (currencys.size() > 0) {
                    sql.addFilter(dimNumber, currencys.toArray(new String[]{}));
                }
                if (needChangeToBaseCurrency(sheet, rowNumber, columnIndexMap, orgCurrencyMap)) {
                    //本币流程穿透各币分支的综合本位币也改为本币钻取
                    changeToBaseCurrency(dimNumber, sql, sheet, rowNumber, columnIndexMap, orgCurrencyMap);
                }
            } else if (!(money && ("Currency".equalsIgnoreCase(dimNumber)
                    || "AuditTrail".equalsIgnoreCase(dimNumber)))) {
                // Other columns filter on the row's member; in money mode Currency and AuditTrail
                // stay open, and the money columns carry no member number so they add nothing.
                Cell cell = sheet.getCell(rowNumber, i);
                if (cell.getUserObject("number") != null) {
                    sql.addFilter(dimNumber, new String[]{cell.getUserObject("number").toString()});
                }
            }
        }
        // false means the caller may run the query.
        return false;
    }

    /**
     * @param dimNumber      维度编码
     */
    private void changeToBaseCurrency(String dimNumber, SQLBuilder sql,
                                      Sheet sheet, int rowNumber,
                                      Map<String, Integer> columnIndexMap, Map<String, String> orgCurrencyMap) {
        // Replaces the currency filter with the base currency of the row's organization when
        // known.
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        if (orgCell.getUserObject("number") != null
                && orgCurrencyMap.get(orgCell.getUserObject("number")) != null) {
            sql.replaceOrAddFilter(dimNumber, new String[]{orgCurrencyMap.get(orgCell.getUserObject("number"))});
        }
    }


    private String[] getCurrentAuditTrailDirectSubordinate(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap) {
        // The row's audit trail and its direct children.
        Set<String> memSet = new HashSet<>(16);
        Cell auditTrailCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
        String auditTrailNumber = auditTrailCell.getUserObject("number").toString();
        memSet.addAll(getAuditTrailDirectSubordinateNumber(auditTrailNumber));
        memSet.add(auditTrailNumber);
        return memSet.toArray(new String[memSet.size()]);
    }

    private String[] getArptObjAuditTrailDirectSubordinate(String number) {
        // The given audit member and its direct children.
        Set<String> memSet = new HashSet<>(16);
        memSet.addAll(getAuditTrailDirectSubordinateNumber(number));
        memSet.add(number);
        return memSet.toArray(new String[memSet.size()]);
    }


    private Set<String> getAuditTrailDirectSubordinateNumber(String auditTrailNumber) {
        // Only one level of children is read from the member cache.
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
        // Wraps the row's organization id and number in a new object so dealOrgMemForOLAP can read
        // them; nothing else in it is set.
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        DynamicObjectCollection col = new DynamicObjectCollection();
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
        // Each organization is paired with each process: a non-relation or null process adds the
        // plain number, a relation process adds the related member. The set removes duplicates.
        // Example: C1 with a non-relation and a relation process gives C1 and its related member.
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
        // With a longnumber given, every descendant under it is returned and the parent-id filter
        // is not used; without it, only direct children. Both sort by dseq.
        QFilter qFilter2 = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("model"));
        QFilter qFilter = new QFilter("parent.id", "=", LongUtil.toLong(pMember));
        if (Objects.nonNull(isNeedChildData)) {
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

        // The form field of the same name in lower case holds the page member.
        DynamicObject mem = (DynamicObject) getModel().getValue(dimName.toLowerCase(Locale.ENGLISH));
        sql.addFilter(dimName, new String[]{mem.getString("number")});
    }


    /**
     * 网格中插入行
     */
    private void insertSpaceRow(int rowNumber, int insertCount, Sheet sheet) {
        // Each insert happens at rowNumber+1 and pushes the previous blank down, so rows
        // rowNumber+1 to rowNumber+insertCount end blank; the client gets the same index repeated.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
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
        // Returns effective children of the row's organization (descendants when a longnumber is
        // given), minus those the merge control excludes, filtered by merge structure.
        List<String> yearList = new ArrayList<>(10);
        List<String> periodList = new ArrayList<>(10);
        List<Long> yearIdList = new ArrayList<>(10);
        List<Long> periodIdList = new ArrayList<>(10);

        // The year list gets an entry only for numbers starting with FY or Year; yearIdList.get(0)
        // below needs one.
        buildYearOrPeriodInfoList(yearList, yearIdList, "year");
        buildYearOrPeriodInfoList(periodList, periodIdList, "period");
        DynamicObject scen = (DynamicObject) getValue("scenario");

        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        String mergeOrgNum = orgCell.getUserObject("number").toString();
        // Exclusions are keyed parent!child.
        Set<String> noMergeOrgNumSet = MergeControlHelper.getNoMergeByNumber((Long) getFormCustomParam("model"),
                scen.getLong("id"), yearIdList.get(0), periodIdList.get(0));

        DynamicObjectCollection orgCols = getBasicDimSon("Entity",
                sheet.getCell(rowNumber, columnIndexMap.get("Entity")).getUserObject("id").toString(), isNeedChildData);
        DynamicObjectCollection orgSonList = new DynamicObjectCollection();
        for (DynamicObject org : orgCols) {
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
        // Page year, period and scenario pick the merge structure; EntityVersioningUtil works on
        // the list copy, which is then copied back into a new collection.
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
        // Appends the form's year or period number and id; a year is added only when its number
        // starts with FY or Year.
        DynamicObject obj = (DynamicObject) getValue(dimNum);
        String number = obj.getString("number");
        if ("year".equals(dimNum)) {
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
        // An audit member counts as adjusted when its datasource is 3.
        QFilter qFilter = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("model"));
        qFilter.and("number", "=", number);
        DynamicObject auditTrailObject = BusinessDataServiceHelper
                .loadSingleFromCache(DimEntityNumEnum.getEntieyNumByNumber("AuditTrail"), "datasource", new QFilter[]{qFilter});
        String datasource = auditTrailObject.getString("datasource");
        return "3".equals(datasource);
    }

    @Override
    public void registerListener(EventObject e) {
        // Spread listeners are registered after the base class's.
        super.registerListener(e);
        initSpreadListener();
    }

    /**
     * 注册表格事件监听
     */
    private void initSpreadListener() {
        // The number of selected rows is cached on each selection.
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            SpreadPostDataInfo selectCell = (SpreadPostDataInfo) e.getSource();
            SearchHelper.setObjectCache(getView(), "cellSelectRow", selectCell.getSelRows().size());
        });
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, e -> {
            this.getView().showTipNotification(ResManager.loadKDString("数据追溯不允许增行", "DataTracePlugin_13", "fi-bcm-formplugin"));
            e.setCancel(true);
        });
    }
	
	//无审计跟踪维度时使用
	private static final String[] selectDimListATCT = new String[]{"Entity", "Process", "Currency"};
	
	/**
	 * 判断是否组织是公司还是行，行只能与行上的流程有关系，行不能与非行上流程有关系（公司与行以下划线拆分）
	 */
	private boolean judgeIsIgnore(int orgIndex,int processIndex,String dimName,Row row){
		// Only for Process drilling when both columns exist: a relation process needs a
		// parent_child organization and any other process a plain one. Example: a relation process
		// with C1 is ignored, as is a non-relation process with P01_C01.
		boolean isIgnore=false;
		if(orgIndex!=-1 && processIndex!=-1 && "Process".equalsIgnoreCase(dimName)){
			String[] orgNum = row.getValue(orgIndex).toString().split("_");
			if(OrgRelaProcessMembPool.isRelaProcess(row.getValue(processIndex).toString())){
				if(orgNum.length != 2){
					isIgnore=true;
				}
			}else{
				if(orgNum.length == 2){
					isIgnore=true;
				}
			}
		}
		return isIgnore;
	}
	
	/**
	 * Members of types without longnumber are put directly, the last one winning; members with an
	 * empty longnumber are always put.
	 */
	private void buildSonNode(DynamicObjectCollection col, Map<String, DynamicObject> sonDimMap) {
		// 对于有longnumber 的维度成员，选择其最短的路径
		// 例如 成员 A ，1-2-3-A， 1-2-A。最终会选择 1-2-A
		Map<String, String> numberMap = new HashMap<>(16);
		for (DynamicObject dim : col) {
			String number = dim.getString("number");
			Set<String> properties = getProperties(dim);
			if (properties.contains("longnumber")) {
				String longnumber = dim.getString("longnumber");
				if (StringUtil.isEmptyString(longnumber)) {
					sonDimMap.put(number, dim);
					continue;
				}
				String preLongNumber = numberMap.get(number);
				// A number is replaced only when the new path is shorter.
				if (preLongNumber == null || preLongNumber.length() > longnumber.length()) {
					numberMap.put(number, longnumber);
					sonDimMap.put(number, dim);
					continue;
				}
			} else {
				sonDimMap.put(number, dim);
			}
		}
	}

	private void dealSpecialCell(Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap,
			int inserRowNum, Set<Integer> hyperlinkSet) {
		// Without an AuditTrail dimension audiNum stays null and no row gets a hyperlink.
		Cell audiCell = null;
		String audiNum = null;
		
		if(isExistAuditTrailDimension()){
			audiCell = sheet.getCell(inserRowNum, columnIndexMap.get("AuditTrail"));
			audiNum = audiCell.getUserObject("number").toString();
		}
		
		Cell processCell = sheet.getCell(inserRowNum, columnIndexMap.get("Process"));
		Cell accountCell = sheet.getCell(inserRowNum, columnIndexMap.get("Account"));

		String process = processCell.getUserObject("number").toString();
		
		// A row gets a hyperlink when its process is not excluded, its process is not EJE or is a
		// leaf EJE, its audit trail is adjusted and its account is a leaf.
		if (!doNotShowHyperlink.contains(process)
				&& (!"EJE".equals(processCell.getUserObject("number").toString())|| "EJE".equals(processCell.getUserObject("number").toString()) && processCell.getUserObject("isleaf") != null) 
				&& audiNum != null && isEntryAdjusted(audiNum) 
				&& accountCell.getUserObject("isleaf")!=null) {
			hyperlinkSet.add(inserRowNum);
		}
	}

	private void setCurrencyCell(Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap,
			int inserRowNum, Map<String, String> orgCurrencyMap, BaseConvertFormula convertFormula) {
		Cell orgCell = sheet.getCell(inserRowNum, columnIndexMap.get("Entity"));
		Cell curCell = sheet.getCell(inserRowNum, columnIndexMap.get("Currency"));
		Cell proCell = sheet.getCell(inserRowNum, columnIndexMap.get("Process"));
		Cell audCell = null;
		if(isExistAuditTrailDimension()){
			audCell = sheet.getCell(inserRowNum, columnIndexMap.get("AuditTrail"));
		}
		String orgNum = orgCell.getUserObject("number").toString();
		// A model without a convert audit trail never marks currencies.
		boolean isSpecial = false;
		String proNum = proCell.getUserObject("number").toString();
		String audNum = audCell == null ? null : audCell.getUserObject("number").toString();
		String converNum = convertFormula.getConvertAudittrial();
		if (converNum == null) {
			isSpecial = true;
		}
		// Marked when the currency differs from the organization's base currency, the process is
		// EIRpt or IRpt, the audit trail is the convert audit trail and the currency is not OC.
		if (!isSpecial
				&& !curCell.getUserObject("number").toString().equalsIgnoreCase(orgCurrencyMap.get(orgNum))
				&& ("EIRpt".equalsIgnoreCase(proNum) || "IRpt".equalsIgnoreCase(proNum))
				&& (isSpecial || converNum.equalsIgnoreCase(audNum))
				&& !CurrencyEnum.OC.getNumber().equalsIgnoreCase(curCell.getUserObject("number").toString())) {
			String displayContent = (String) curCell.getValue();
			String values = displayContent.replaceAll("^[　 ]+", "");
			if (!values.startsWith("▶ ")) {
				displayContent = "▶ " + displayContent;
				curCell.setValue(displayContent);
				// isleaf is removed so the currency cell counts as drillable.
				curCell.removeUserObject("isleaf");
				cellValues.add(packedUpdateCellMap(inserRowNum, columnIndexMap.get("Currency"), displayContent));
			}
		}
	}

	private void copyOldCell(int rowNumber, Sheet sheet, Cell cell, List<Map<String, Object>> cellValues,
			Map<String, Integer> columnIndexMap, int inserRowNum, int j,
			Map<Integer, Map<String, String>> insertDimMember) {
		// Copies the clicked row's cell in column j to the new row.
		Cell newCell = sheet.getCell(inserRowNum, j);
		Cell oldCell = sheet.getCell(rowNumber, j);
		String oldValue = (String) oldCell.getValue();
		// A copied expanded node shows ▶, since its new row has nothing open under it.
		if (oldValue != null && oldValue.startsWith("▽ ")) {
			oldValue = oldValue.replace("▽ ", "▶ ");
		}
		// 组织列去掉展开标记
		if (columnIndexMap.get("Entity") == j && oldValue != null && oldValue.trim().startsWith("▶ ")) {
			// Entity cells lose their marker.
			oldValue = oldValue.replace("▶ ", "");
		}
		String number = oldCell.getUserObject("number").toString();
		insertDimMember.computeIfAbsent(inserRowNum, m -> new HashMap<>());
		Map<String, String> dimMember = insertDimMember.get(inserRowNum);
		// Each dimension mapped to column j records the copied member for this row.
		columnIndexMap.forEach((k, v) -> {
			if (v == j) {
				dimMember.put(k, number);
			}
		});
		newCell.setValue(oldValue);
		newCell.setUserObject("number", number);
		newCell.setUserObject("name", oldCell.getUserObject("name"));
		newCell.setUserObject("id", oldCell.getUserObject("id"));
		newCell.setUserObject("level", oldCell.getUserObject("level"));
		newCell.setUserObject("isleaf", oldCell.getUserObject("isleaf"));
		newCell.setUserObject("ti", oldCell.getUserObject("ti"));
		newCell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
		// The new cell points to the clicked cell as its parent.
		newCell.setUserObject("openParent", cell.getUserObject("cellFlag"));
		newCell.setUserObject("parentCell", cell);
		cellValues.add(packedUpdateCellMap(inserRowNum, j, oldValue));
		dealCellIndent(oldCell, inserRowNum, j, newCell);
	}

	private void dealCellIndent(Cell cell, int inserRowNum, int j, Cell newCell) {
		// Copies the indent level and applies it on the client.
		if (cell.getUserObject("ti") != null) {
			int ti = (int) cell.getUserObject("ti");
			newCell.setUserObject("ti", ti);
			SearchHelper.setIndent(getClientViewProxy(), spreadKey, inserRowNum, j, 1, 1, ti);
		}
	}

	private String getTranslateNumber(String number) {
		// Maps member numbers to their translated counterparts; unknown numbers return null.
		Map<String, String> map = new HashMap<>(16);
		map.put("SEIC", "EICA");
		map.put("SEIT", "EIT");
		map.put("SEOE", "EOE");
		map.put("SECF", "ECF");
		map.put("SEOther", "EOther");
		map.put("SADJ", "ADJ");
		map.put("SCADJ", "CADJ");
		map.put("ACCADJ", "CCADJ");
		map.put("SIRpt", "IRpt");
		return map.get(number);
	}

	private void buildSingleNewRow(int rowNumber, int colNumber, Sheet sheet, List<Map<String, Object>> cellValues, Map<String, DynamicObject> sonDimMap, 
			Map<String, Integer> columnIndexMap, int inserRowNum, Map<String, Object> row, DynamicObject atTotalObj, 
			String clickDimNumber, Map<String, List<String>> unfoldMap, Map<String, DynamicObject> orgDimMap, 
			Map<String, String> orgCurrencyMap, BaseConvertFormula convertFormula, DynamicObject erptObj, Map<Integer, Map<String, String>> insertDimMember) {
		// Fills one inserted row column by column; the first matching rule writes the cell.
		Cell clickCell = sheet.getCell(rowNumber, colNumber);
		for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
			Cell dimCell = sheet.getCell(0, j);
			if (dimCell.getUserObject("number") == null) {
				continue;
			}
			// The drilled column shows the row's child member; a number not in sonDimMap leaves
			// the cell empty.
			if (j == colNumber) {
				DynamicObject mem = sonDimMap.get(row.get(clickDimNumber));
				if (mem != null) {
					buildSingleCellData(cellValues, inserRowNum, mem, j, sheet, clickCell, dimCell.getUserObject("number").toString(), true, insertDimMember);
				}
				continue;
			}
			// fMoney takes the row amount; rMoney is never written for new rows.
			if (j == columnIndexMap.get("fMoney")) {
				Cell newCell = sheet.getCell(inserRowNum, j);

				newCell.setValue(row.get(FacTabFieldDefEnum.FIELD_MONEY.getField()));
				cellValues.add(packedUpdateCellMap(inserRowNum, j, row.get(FacTabFieldDefEnum.FIELD_MONEY.getField())));
				continue;
			} else if (j == columnIndexMap.get("Entity") && "Process".equalsIgnoreCase(clickDimNumber)
					&& DataTraceHelper.isCanUnfoldProcessEC(sheet,rowNumber,columnIndexMap, unfoldMap)) {
				// Process drilled across organizations: Entity shows the row's organization from
				// orgDimMap; an empty organization ends the row with a tip.
				String orgNum = (String)row.get("Entity");
				if (orgNum == null || orgNum.length() == 0){
					getView().showTipNotification(ResManager.loadKDString("暂无数据，无法展开。", "DataTracePlugin_5", "fi-bcm-formplugin", new Object[0]));
					return ;
				}
				 String [] orgNums = orgNum.split("_");
				 if (orgNums.length>1){
					 orgNum = orgNums[1];
				 }
				buildSingleCellData(cellValues, inserRowNum, orgDimMap.get(orgNum), j, sheet, clickCell, dimCell.getUserObject("number").toString(), true, insertDimMember);
				continue;
			}
			// 母公司EC下展开时，审计跟踪维度取总计
			else if (isExistAuditTrailDimension() && j == columnIndexMap.get("AuditTrail") && ((Objects.equals(clickDimNumber, "Process") && DataTraceHelper.isIRptEC(sheet,rowNumber,columnIndexMap, unfoldMap)) ||
					DataTraceHelper.needChangeAudiForIRptNotEC(sheet, rowNumber, columnIndexMap, orgCurrencyMap,
							convertFormula))) {
				// AuditTrail shows ATTotal in the IRpt cases.
				buildSingleCellData(cellValues, inserRowNum, atTotalObj, j, sheet, clickCell, "AuditTrail", false, insertDimMember);
				continue;
			} else if ("Currency".equalsIgnoreCase(clickDimNumber) &&
					 j== columnIndexMap.get("Process") && DataTraceHelper.isIRptNotEC(sheet, rowNumber,columnIndexMap, orgCurrencyMap)){
				// Drilling Currency on an IRpt row outside the EC case shows ERpt in Process,
				// indented under the clicked row.
				buildSingleCellData(cellValues, inserRowNum, erptObj, j, sheet, clickCell,
						"Process", false, insertDimMember);
				SearchHelper.setCellIndent(getClientViewProxy(), spreadKey, sheet.getCell(clickCell.getRow(), j),
						sheet.getCell(inserRowNum, j));
				continue;
			} else if (isDifModel()) {
				// Difference mode ERpt rows write Currency only when the row currency equals the
				// organization's base currency, loading the currency member; otherwise the cell is
				// left empty.
				if (j == columnIndexMap.get("Currency") && Objects.equals(row.get("Process"), "ERpt")) {
					String orgNum = (String)row.get("Entity");
					String [] orgNums = orgNum.split("_");
					if (orgNums.length>1){
						orgNum = orgNums[1];
					}
					String curNumber = orgDimMap.get(orgNum).getString("currency.number");
					Long modelId = orgDimMap.get(orgNum).getLong("model.id");
					if (Objects.equals(row.get("Currency"), curNumber)){
						QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
						qfBuilder.and("number","=",curNumber);
						DynamicObject obj = QueryServiceHelper.queryOne("bcm_currencymembertree","id,name,number,level,isleaf",qfBuilder.toArray());
						buildSingleCellData(cellValues, inserRowNum, obj, j, sheet, clickCell, "Currency", false, insertDimMember);
					}
					continue;
				}
			}
			// Remaining columns are copied from the clicked row.
			if (j != columnIndexMap.get("rMoney")) {
				copyOldCell(rowNumber, sheet, clickCell,  cellValues,columnIndexMap,inserRowNum, j, insertDimMember);
			}
		}
		// Entity indent and parent link are set for Process or AuditTrail drills under Entity
		// unfolding.
		setToOrgCell(clickDimNumber, columnIndexMap, sheet, clickCell, rowNumber, inserRowNum);
	}

	private MDResultSet getDataFromOLAP(Sheet sheet, int rowNumber, int colNumber, DynamicObjectCollection sonInfo, Map<String, Integer> columnIndexMap,
			DynamicObjectCollection orgSonCol, Map<String, List<String>> unfoldMap, DynamicObject atTotalObj,
			String clickDimNumber, BaseConvertFormula convertFormula,
			Map<String, String> orgCurrencyMap, DynamicObject erptObj, Boolean money) {
		// Page dimensions restrict the query to the current year, period and scenario.
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		SQLBuilder sql = new SQLBuilder(model.getString("number"));
		sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		addFilterByPageDim(sql, "Year");
		addFilterByPageDim(sql, "Period");
		addFilterByPageDim(sql, "Scenario");
		// 差额模型下，Rpt 流程且币种非组织本位币时，以 ERpt 作为下级成员取数
		if (isDifModel() && needChangeSon(sheet, rowNumber, columnIndexMap, orgCurrencyMap)) {
			if ("Entity".equals(clickDimNumber) || "Process".equals(clickDimNumber)) {
				DynamicObjectCollection erpt = new DynamicObjectCollection();
				erpt.add(erptObj);
				sonInfo = erpt;
			}
		}
		// A true return means no organizations for the cross-organization process drill, and no
		// query runs.
		if (setOLAPFilterFromSheet(sheet, rowNumber, colNumber, sonInfo, columnIndexMap, orgSonCol, unfoldMap, atTotalObj,
				sql, convertFormula, orgCurrencyMap, erptObj, clickDimNumber)) {
			return null;
		}
		// Other dimensions select the drilled dimension with Process, AuditTrail if present and
		// Currency, plus Entity in money mode; Process and the four fixed dimensions select the
		// fixed list.
		if (!"Process".equalsIgnoreCase(clickDimNumber) &&! isInSelectDimList(clickDimNumber)) {
			if(!isExistAuditTrailDimension()){
				if(money){
					sql.addSelectField(new String[] { clickDimNumber,"Process","Currency","Entity" });
				}else{
					sql.addSelectField(new String[] { clickDimNumber,"Process","Currency"});
				}
			}else{
				if(money){
					sql.addSelectField(new String[] { clickDimNumber,"Process","AuditTrail","Currency","Entity" });
				}else{
					sql.addSelectField(new String[] { clickDimNumber,"Process","AuditTrail","Currency"});
				}
			}
		} else {
			if(!isExistAuditTrailDimension()){
				sql.addSelectField(selectDimListATCT);
			}else{
				sql.addSelectField(selectDimList);
			}
		}
		return OlapServiceHelper.queryData(sql);
	}

	private Set<String> getInternalCompanyNumber(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, String clickDimNumber) {
		// Distinct non-null InternalCompany members with data for the row; empty when the query is
		// skipped or returns nothing.
		MDResultSet resultSet = getInternalCompanyNumberDataFromOLAP(sheet, rowNumber, columnIndexMap, clickDimNumber);
		if (resultSet != null && resultSet.getFetchSize() > 0) {
			Set<String> number = new HashSet<>(resultSet.getCount());
			while (resultSet.next()) {
				String member = resultSet.getString("InternalCompany");
				if (member != null) {
					number.add(member);
				}
			}
			return number;
		}
		return Collections.emptySet();
	}

	private MDResultSet getInternalCompanyNumberDataFromOLAP(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, String clickDimNumber) {
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		SQLBuilder sql = new SQLBuilder(model.getString("number"));
		sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		addFilterByPageDim(sql, "Year");
		addFilterByPageDim(sql, "Period");
		addFilterByPageDim(sql, "Scenario");

		// The drilled column is left unfiltered and every member with data is accepted by the lazy
		// filter.
		int colNumber = columnIndexMap.get(clickDimNumber);
		if (setInternalCompanyOLAPFilterFromSheet(sheet, rowNumber, colNumber, columnIndexMap, sql)) {
			return null;
		}
		sql.addSelectField(new String[] { clickDimNumber});
		ISqlLazyFilter filter = (ISqlLazyFilter & Serializable) member -> true;
		sql.addLazyFilter("InternalCompany", filter);
		return OlapServiceHelper.queryData(sql);

	}

	private boolean setInternalCompanyOLAPFilterFromSheet(Sheet sheet, int rowNumber, int colNumber, Map<String, Integer> columnIndexMap, SQLBuilder sql) {
		// Same as the row filter, but with the audit trail and organization taken as they stand;
		// always returns false.
		for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
			Cell currentDimCell = sheet.getCell(0, i);
			String dimNumber = (String) currentDimCell.getUserObject("number");
			if (i == colNumber) {
				continue;
			}
			if ("AuditTrail".equalsIgnoreCase(dimNumber)) {
				Cell auditTrailCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
				sql.addFilter(dimNumber, new String[] { auditTrailCell.getUserObject("number").toString() });
			} else if ("Entity".equalsIgnoreCase(dimNumber)) {
				DynamicObjectCollection col = getOrgByOrgCell(sheet, rowNumber, columnIndexMap);
				Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
				sql.addFilter(dimNumber, dealOrgMemForOLAP(col, Collections.singletonList(processCell.getUserObject("number").toString())));
			} else {
				Cell cell = sheet.getCell(rowNumber, i);
				if (cell.getUserObject("number") == null) {
					continue;
				}
				sql.addFilter(dimNumber, new String[] { cell.getUserObject("number").toString() });
			}
		}
		return false;
	}

	/**
	 * True only for an Rpt row whose currency differs from the organization's base currency: Rpt
	 * with P01_C01, base CNY and currency USD gives true.
	 */
	private boolean needChangeSon(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap, Map<String, String> orgCurrencyMap) {
		Cell proCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
		if (proCell.getUserObject("number") == null || !"Rpt".equals((proCell.getUserObject("number")))) {
			return Boolean.FALSE;
		}
		Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
		if (orgCell.getUserObject("number") == null) {
			return Boolean.FALSE;
		}
		Cell curCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
		String entityNumber = findEntityNumber(orgCell.getUserObject("number").toString());
		if (curCell.getUserObject("number") != null && !curCell.getUserObject("number").equals(orgCurrencyMap.get(entityNumber))) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Same test as needChangeSon, used for the currency filter.
	 */
	private boolean needChangeToBaseCurrency(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap,
			Map<String, String> orgCurrencyMap) {
		Cell proCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
		if (proCell.getUserObject("number") == null || !"Rpt".equals((proCell.getUserObject("number")))) {
			return Boolean.FALSE;
		}
		Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
		if (orgCell.getUserObject("number") == null) {
			return Boolean.FALSE;
		}
		Cell curCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
		String entityNumber = findEntityNumber(orgCell.getUserObject("number").toString());
		if (curCell.getUserObject("number") != null && !curCell.getUserObject("number").equals(orgCurrencyMap.get(entityNumber))) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

    private static final String UNFOLDFILED = "unfoldFiled";

    private static final String TRACE_MODEL = "tracemodel";

    /**
     * Read once per plugin instance from the global configuration; false hides linkdata.
     */
    private boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

    /**
     * Callback id of the unfold-to-level dialog.
     */
    private static final String UNFOLD_TO_X = "unfoldtox";

    private static final String FATHER_CURRENCY = "fatherCurrency";

    private static final String CELL_VALUE = "cellValue";

    /**
     * 展开前缀
     */
    public static final String EXPAND_PLUS = "▶ ";

    public static final String EXPAND_SUB = "▽ ";

    /**
     * 添加同级对齐
     */
    private static final String PEER_ALIGNMENT = "    ";

    @Override
    public void initialize() {
        super.initialize();
        // Toolbar item clicks arrive in itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public String getSpreadKey() {
        return DataTracePlugin.spreadKey;
    }

    /**
     * 触发事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        Sheet sheet = this.getEffectiveSheet();
        Map<String, Object> captionInfo;
        // Each toolbar key maps to one action; unfold keys pass -9999 for all levels.
        switch (key) {
            case "btn_showallcolumn":
                // hiddeninfo toggles between hidden and isdisplay, and the button caption changes
                // with it.
                String inputMode = this.getModel().getValue("hiddeninfo").toString();
                captionInfo = new HashMap<>(16);
                if ("hidden".equals(inputMode)) {
                    this.getModel().setValue("hiddeninfo", "isdisplay");
                    captionInfo.put("text",
                            new LocaleString(ResManager.loadKDString("隐藏其余列", "DataTracePlugin_1",
                                    "fi-bcm-formplugin", new Object[]{})));
                    setColumnDisplay(sheet, true);
                } else {
                    this.getModel().setValue("hiddeninfo", "hidden");
                    captionInfo.put("text",
                            new LocaleString(ResManager.loadKDString("显示所有列", "DataTracePlugin_2",
                                    "fi-bcm-formplugin", new Object[]{})));
                    setColumnDisplay(sheet, false);
                }
                this.getView().updateControlMetadata("btn_showallcolumn", captionInfo);
                break;
            case "btn_packup":
                packUp(sheet);
                break;
            case "btn_export":
                Map<String, Object> exportParams = new HashMap<>(16);
                exportParams.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(),
                        ResManager.loadKDString("数据追溯", "DataTracePlugin_3", "fi-bcm-formplugin", new Object[]{}));
                SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), DataTracePlugin.spreadKey, exportParams);
                break;
            case "btn_unfolddescendant":
                unfoldAllDescendants(-9999);
                break;
            case "btn_unfoldlevel1":
                unfoldAllDescendants(1);
                break;
            case "btn_unfoldlevel2":
                unfoldAllDescendants(2);
                break;
            case "btn_unfoldlevel3":
                unfoldAllDescendants(3);
                break;
            case "btn_unfoldlevelX":
                unfoldLevelToX();
                break;
            case "linkdata":
                linkData();
                break;
            case "btn_link_integration":
                linkIntegration();
                break;
            case "unfoldbyorg":
                // Unfold switches rebuild the grid from scratch, since existing expansions were
                // made under the other mode.
                this.getPageCache().put(UNFOLDFILED, "Entity");
                packUp(sheet);
                visibleButton();
                break;
            case "unfoldbyprocess":
                this.getPageCache().put(UNFOLDFILED, "Process");
                packUp(sheet);
                visibleButton();
                break;
            case "difmodel":
                // Difference mode needs a DIF process member; without it an error is shown and
                // nothing changes.
                List<Map<String, Object>> selectDimCell = (List<Map<String, Object>>) getFormCustomParam("selectDimCell");
                handleProcessCS(selectDimCell);
                Map<String, Object> dimList = this.getMemberFromJson(selectDimCell);
                Map<String, Object> commonMemberList = (Map<String, Object>) getFormCustomParam("commonMemberList");
                commonMemberList.forEach((k, v) -> {
                    dimList.put(k, v);
                });
                long modelId = (long) this.getFormCustomParam("model");
                String orgNum = dimList.get("Entity").toString();
                dimList.get("Process").toString();
                dimList.get("Currency").toString();
                dimList.get("AuditTrail").toString();
                String cube = MemberReader.findModelNumberById(modelId);

                IDNumberTreeNode pnode = MemberReader.findProcessMemberByNum(cube, "DIF");
                MemberReader.findEntityMemberByNum(cube, orgNum);
                if (pnode == IDNumberTreeNode.NotFoundTreeNode) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("过程无差额成员，请先到维度页面生成合并差额过程成员。",
                                    "DataTracePlugin_27", "fi-bcm-formplugin",
                                    new Object[]{}));
                    return;
                }
                // After the check, execution falls through into normalmode with key difmodel,
                // which becomes the cached trace mode.
                getPageCache().put(ISCANDIF, "1");
            case "normalmode":
                this.getPageCache().put(UNFOLDFILED, "Entity");
                this.getPageCache().put(TRACE_MODEL, key);
                packUp(sheet);
                this.changeModel(key);
                break;
            case "btn_name":
            case "btn_number":
            case "btn_numname":
                // The chosen display type is stored on the form and every member cell is
                // rewritten.
                this.getModel().setValue("showtype", key);
                changeDisplay(sheet, key);
                break;
            default:
                break;
        }
    }

    /**
     * unfoldToX
     */
    private void unfoldLevelToX() {
        // Opens a modal dialog; its returned level reaches closedCallBack under UNFOLD_TO_X.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_unfoldtox");
        param.setCustomParam("operationKey", "btn_unfoldtox");
        param.setCaption(ResManager.loadKDString("操作确认", "AnalyticsSolutionDataPlugin_14", "fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, UNFOLD_TO_X));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A null return, such as a cancelled dialog, does nothing.
        if (UNFOLD_TO_X.equals(actionId) && null != closedCallBackEvent.getReturnData()) {
            int x = (int) closedCallBackEvent.getReturnData();
            unfoldAllDescendants(x);
        }
    }

    private void clearSpreadData(Sheet sheet) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>(16);
        map.put("status", true);
        // All rows below the header are removed one by one at index 1.
        int rowCount = sheet.getMaxRowCount();
        List<Integer> delNumberList = new ArrayList<>(rowCount);
        for (int i = 1; i < rowCount; i++) {
            delNumberList.add(1);
            sheet.delRow(1);
        }
        map.put("data", delNumberList);
        SpreadClientInvoker.invokeDelRow(this.getClientViewProxy(), spreadKey, map);
    }

    /**
     * 按钮事件
     */
    private void packUp(Sheet sheet) {
        // Collapsing everything rebuilds the rows from the initial parameters; all expansions are
        // lost.
        this.clearSpreadData(sheet);
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        // 字段索引定位法
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        buildSpreadData(sheet, cellValues, columnIndexMap);
    }

    /**
     * 禁用公式穿透
     */
    @Override
    public void showFormulaPanel(int row, int col) {
        // The formula panel is replaced by a tip.
        this.getView().showTipNotification(
                ResManager.loadKDString("本页面暂不支持公式向导", "DataTracePlugin_4", "fi-bcm-formplugin", new Object[0]));
    }

    public void unfoldAllDescendants() {
        // -9999 means no depth limit.
        unfoldAllDescendants(-9999);
    }

    public void unfoldAllDescendants(int unfoldLevel) {
        Sheet sheet = this.getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        // Only a single selected cell below the header with a member number is accepted.
        int selectRow = selector.getEndRow() - selector.getStartRow();
        int selectCol = selector.getEndCol() - selector.getStartCol();
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        Cell selectCell = sheet.getCell(rowNumber, colNumber);
        Object dimNumber = sheet.getCell(0, colNumber).getUserObject("number");
        // Limited-depth unfolding of AuditTrail or Process, or a depth not above 0, stops here
        // with a tip.
        if (dimNumber != null && checkUnfold(dimNumber.toString(), unfoldLevel)) {
            return;
        }
        // 字段索引定位法
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        if (rowNumber > 0 && selectRow == 0 && selectCol == 0 && selectCell.getUserObject("number") != null) {
            if (colNumber != columnIndexMap.get("rMoney") && colNumber != columnIndexMap.get("fMoney")) {
                String values = selectCell.getValue().toString().replaceAll("^[　 ]+", "");
                if (values.startsWith(EXPAND_PLUS)) {
                    unfoldAllRow(sheet, rowNumber, colNumber, unfoldLevel);
                } else if (values.startsWith(EXPAND_SUB)) {
                    // 已展开,先折叠再展开
                    packUpRow(rowNumber, colNumber, sheet, selectCell);
                    unfoldAllRow(sheet, rowNumber, colNumber, unfoldLevel);
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("暂无数据，无法展开。", "DataTracePlugin_5", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("暂无数据，无法展开。", "DataTracePlugin_5", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            // 请选择一个有效单元格。
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一个有效单元格。", "DataTracePlugin_6", "fi-bcm-formplugin", new Object[0]));
        }

    }

    private Boolean checkUnfold(String number, int unfoldLevel) {
        // -9999 always passes; AuditTrail and Process refuse a limited depth, and a depth of 0 or
        // less is refused. Returns true to stop.
        if (unfoldLevel == -9999) {
            return Boolean.FALSE;
        } else {
            if ("AuditTrail".equals(number)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("审计线索维度不支持展开到1/2/3/X级，请直接展开所有下级。", "DataTracePlugin_24"
                                , "fi-bcm-formplugin", new Object[0]));
                return Boolean.TRUE;
            } else if ("Process".equals(number)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("合并过程维度不支持展开到1/2/3/X级，请直接展开所有下级。", "DataTracePlugin_25"
                                , "fi-bcm-formplugin", new Object[0]));
                return Boolean.TRUE;
            }
        }
        if (unfoldLevel <= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入大于0的整数。", "AnalyticsCheckService_9",
                            "fi-bcm-formplugin", new Object[0]));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void unfoldAllRow(Sheet sheet, int rowNumber, int colNumber, int unfoldLevel) {
        boolean isOrgUnfold = isOrgUnfold();
        // Level of the selected member; children deeper than selectDimLevel + unfoldLevel - 1 are
        // not expanded.
        int selectDimLevel = Integer.parseInt(sheet.getCell(rowNumber, colNumber).getUserObject().get("level").toString());
        Pair<Integer, String> insertRowCount = this.addNewRow(rowNumber, colNumber, sheet, isOrgUnfold);
        if (insertRowCount.p1 > 0) {
            int maxOpeRowCount = rowNumber + insertRowCount.p1;
            // Walks the rows below and expands each collapsed one within depth; the bound grows as
            // rows are inserted. Example: selected at level 2 with depth 2 expands level-3
            // children but not level-4 grandchildren.
            for (int i = rowNumber + 1; i < maxOpeRowCount + 1; i++) {
                Cell cell = sheet.getCell(i, colNumber);
                String tempValues = cell.getValue().toString().replaceAll("^[　 ]+", "");
                int dimLevel = Integer.parseInt(cell.getUserObject().get("level").toString());
                if (tempValues.startsWith(EXPAND_PLUS) && (unfoldLevel == -9999 || dimLevel - selectDimLevel < unfoldLevel)) {
                    Pair<Integer, String> insertCount = addNewRow(i, colNumber, sheet, isOrgUnfold);
                    if (insertCount.p1 > 0) {
                        maxOpeRowCount = maxOpeRowCount + insertCount.p1;
                    }
                }
            }
        } else {
            String msg = StringUtils.isEmpty(insertRowCount.p2) ? ResManager.loadKDString("暂无数据，无法展开。", "DataTracePlugin_5", "fi-bcm-formplugin", new Object[0]) : insertRowCount.p2;
            this.getView().showTipNotification(msg);
        }
        //缓存表格数据
        cacheSpreadModel();
    }

    /**
     * 自动加载行后，前端修改相关单元格背景色
     */
    private void afterAddNewRows(Sheet sheet, int rowNumber, Cell clickCell, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap, int insertRowCount, Set<Integer> hyperlinkSet, Set<Integer> grayBackColorRows) {
        // Updates the open counts, shifts cached skip rows below, recolours, locks and sends all
        // queued changes.
        if (insertRowCount > 0) {
            SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), spreadKey);
            //更新父节点的展开行数
            SearchHelper.updateDataTraceParenOpenRowCount(sheet, clickCell, insertRowCount, true);

            Set<Integer> unAggRows = this.getUnAggRowfromCache();

            // Skip rows below the clicked row move down by insertRowCount: clicked row 4, three
            // rows inserted, {5, 9} becomes {8, 12}.
            Iterator<Integer> iterator = unAggRows.iterator();
            Set<Integer> newRow = new HashSet<>(10);
            while (iterator.hasNext()) {
                int row = iterator.next();
                if (row > rowNumber) {
                    iterator.remove();
                    newRow.add(row + insertRowCount);
                }
            }
            unAggRows.addAll(newRow);
            // 背景色
            SearchHelper.setCellBackColor(getClientViewProxy(), spreadKey, rowNumber + 1, 0, insertRowCount, sheet.getMaxColumnCount(), "#FFFFFF", false);

            // The clicked row is highlighted unless it is a skip row.
            if (!unAggRows.contains(rowNumber)) {
                SearchHelper.setCellBackColor(getClientViewProxy(), spreadKey, rowNumber, 0, 1, sheet.getMaxColumnCount(), "#eff3fd", false);
            }

            // New skip rows are grayed and added to the cached set.
            for (Integer row : grayBackColorRows) {
                SearchHelper.setCellBackColor(getClientViewProxy(), spreadKey, row, 0, 1, sheet.getMaxColumnCount(), "#cbcbcb", false);
            }
            unAggRows.addAll(grayBackColorRows);
            this.cacheUnAggRow(unAggRows);
            // New rows are locked.
            SearchHelper.lockOrUnlockCell(getClientViewProxy(), spreadKey, true, rowNumber + 1, 0, insertRowCount, sheet.getMaxColumnCount());
            setTwoPoint(sheet, columnIndexMap);
            //为需要超链接的行设置超链接
            for (int num : hyperlinkSet) {
                spreadEasyInvoker.setHyperLinkCellSimple(num, columnIndexMap.get("fMoney"), 1, 1, "openDataEntry");
            }
            //点击行的金额单元格按需变色
            int clickRowNum = clickCell.getRow();
            Cell rMoneyCell = sheet.getCell(clickRowNum, columnIndexMap.get("rMoney"));
            // The clicked row's rMoney keeps its mismatch colour.
            if (rMoneyCell.getUserObject("needChangeColor") != null) {
                SearchHelper.setCellBackColor(getClientViewProxy(), spreadKey, clickRowNum, columnIndexMap.get("rMoney"), 1, 1, "#ffd4aa", false);
            }
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), DataTracePlugin.spreadKey, Lists.newArrayList(cellValues));
        }
    }

    /**
     * 从缓存获取已经加载的未聚合行号
     */
    private Set<Integer> getUnAggRowfromCache() {
        Set<Integer> result;
        // The set is stored as JSON under UNAGGROW; empty when absent.
        if (this.getPageCache().get(DataTracePlugin.UNAGGROW) != null) {
            result = SerializationUtils.fromJsonString(this.getPageCache().get(DataTracePlugin.UNAGGROW), Set.class);
        } else {
            result = new HashSet<>(10);
        }
        return result;
    }

    /**
     * 存入未聚合行到缓存，公用方法
     */
    private void cacheUnAggRow(Set<Integer> rows) {
        this.getPageCache().put(DataTracePlugin.UNAGGROW, SerializationUtils.toJsonString(rows));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the grid without clearing, then adds context-menu items; the extension item is
        // skipped in the report app.
        buildAllData(false);
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), spreadKey);
        spreadEasyInvoker.addContextMenuItem("unfoldAllDescendants",
                ResManager.loadKDString("展开所有下级", "DataTracePlugin_7", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"});
        if (!ApplicationTypeEnum.RPT.getAppnum().equals(getBizAppId())) {
            spreadEasyInvoker.addContextMenuItem("linkExtData",
                    ResManager.loadKDString("联查拓展数据", "DataTracePlugin_8", "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"});
        }
        //设置按钮可见性
        settingButtonIsVisibleByConfigParam();
        // linkdata is hidden unless new linking is enabled.
        if (!supportNewLink) {
            this.getView().setVisible(false, new String[]{"linkdata"});
        }
    }

    /**
     * 按配置参数设置按钮可见性
     */
    private void settingButtonIsVisibleByConfigParam() {
        //不满足配置条件时隐藏联查集成
        if (!ConfigServiceHelper.isHwApp()) {
            this.getView().setVisible(false, new String[]{"btn_link_integration"});
        }
        // Button visibility for trace and unfold modes is set afterwards.
        this.visibleButton();
    }


    private void dealti(Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap, int beginRow, int endRow) {
        for (int i = beginRow; i < endRow; i++) {
            Cell orgCell = sheet.getCell(i, columnIndexMap.get("Entity"));
            // 多币种模式下，若展开的行中带有“▶ ”或“▽ ”标记，则为不带标记的行补齐缩进
            if (isDifModel() && (endRow - beginRow) > 1 && plusSingInExpNode(sheet, columnIndexMap, beginRow, endRow)) {
                // Difference mode with more than one new row, one of which has a marker: unmarked
                // Entity texts get four spaces when beginRow > 1.
                String displayContent = orgCell.getValue().toString().replaceAll("^[\u3000 ]+", "");

                if (beginRow > 1 && !displayContent.startsWith("▶ ") && !displayContent.startsWith("▽ ")) {
                    displayContent = "    " + displayContent;
                    orgCell.setValue(displayContent);
                    cellValues.add(packedUpdateCellMap(i, columnIndexMap.get("Entity"), displayContent));
                }
            }
            // Every non-money column below the first data row is aligned with row beginRow - 1.
            if (beginRow > 1) {
                for(int j = 0; j < columnIndexMap.size(); j++) {
                    int fMoneyIndex = columnIndexMap.get("fMoney");
                    int rMoneyIndex = columnIndexMap.get("rMoney");
                    if (j != fMoneyIndex && j != rMoneyIndex) {
                        Cell cell = sheet.getCell(i, j);
                        Cell parentCell = sheet.getCell(beginRow - 1, j);
                        needAddBreak(cell, parentCell);
                    }
                }
            }
        }

    }

    private boolean plusSingInExpNode(Sheet sheet, Map<String, Integer> columnIndexMap, int beginRow, int endRow) {
        // True when any row in the range shows a marker on Entity.
        for (int i = beginRow; i < endRow; i++) {
            Cell orgCell = sheet.getCell(i, columnIndexMap.get("Entity"));
            // 去掉行首的全角和半角空格后判断是否带有展开标记
            String displayContent = orgCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            if (displayContent.startsWith("▶ ") || displayContent.startsWith("▽ ")) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private List<Map<String, Object>> filterRealList(List<Map<String, Object>> realList, String unfoldDimNumber, Map<String, Integer> columnIndexMap, Sheet sheet, Cell unfoldCell, Map<String, List<String>> unfoldMap, Boolean money, int rowNumber, Map<String, String> orgCurrencyMap) {
        // Null or empty lists return unchanged.
        if (realList != null && !realList.isEmpty()) {
            Iterator<Map<String, Object>> it = realList.iterator();
            while(it.hasNext()) {
                Map<String, Object> rowData = it.next();
                // Placeholder zero rows are removed when not in money mode and isNotNormalData
                // holds; == matches only the BigDecimal.ZERO instance this class places.
                if (rowData.get(FacTabFieldDefEnum.FIELD_MONEY.getField()) == BigDecimal.ZERO && !money && this.isNotNormalData(rowData, unfoldDimNumber, columnIndexMap, sheet, unfoldCell.getRow(), unfoldMap)) {
                    it.remove();
                }
            }
            // 对于单币种就不需要进行结果集处理
            if (this.isDifModel() && Objects.equals(unfoldDimNumber, "Process")) {
                // Difference mode Process drills reorder: DIF of the clicked organization, then
                // its ERpt for an Rpt row in non-base currency, then for each child organization
                // its Rpt and ERpt; rows outside these are dropped.
                Cell orgCell = sheet.getCell(unfoldCell.getRow(), columnIndexMap.get("Entity"));
                List<Map<String, Object>> sortedList = new ArrayList<>(realList.size());
                // 第一行 DIF (单个）
                Optional<Map<String, Object>> currentOrg = realList.stream().filter(s -> Objects.equals(orgCell.getUserObject("number"), s.get("Entity")) && Objects.equals(s.get("Process"), "DIF")).findFirst();
                if (currentOrg.isPresent()) {
                    sortedList.add(currentOrg.get());
                }
                if (this.needChangeSon(sheet, rowNumber, columnIndexMap, orgCurrencyMap)) {
                    // 第二行 父 ERpt (单个)
                    Optional<Map<String, Object>> org = realList.stream().filter(s -> Objects.equals(orgCell.getUserObject("number"), s.get("Entity")) && Objects.equals(s.get("Process"), "ERpt")).findFirst();
                    if (org.isPresent()) {
                        sortedList.add(org.get());
                    }
                }
                // 其他子节点按组织分组，依次添加 Rpt 和 ERpt
                Map<String, List<Map<String, Object>>> childrenOrg = realList.stream().filter(s -> !Objects.equals(orgCell.getUserObject("number"), s.get("Entity")) && !Objects.equals(s.get("Process"), "DIF")).collect(Collectors.groupingBy(s -> s.get("Entity").toString()));
                // Groups come in hash-map order.
                childrenOrg.forEach((k, v) -> {
                    Optional<Map<String, Object>> rptData = v.stream().filter(s -> Objects.equals(s.get("Process"), "Rpt")).findFirst();
                    Optional<Map<String, Object>> erptData = v.stream().filter(s -> Objects.equals(s.get("Process"), "ERpt")).findFirst();
                    String rptCurrency = "";
                    String erptCurrency = "";
                    if (rptData.isPresent()) {
                        rptCurrency = rptData.get().get("Currency").toString();
                    }
                    if (erptData.isPresent()) {
                        erptCurrency = erptData.get().get("Currency").toString();
                    }
                    // Rpt 与 ERpt 币种不同时才添加 Rpt
                    if (rptData.isPresent() && !Objects.equals(rptCurrency, erptCurrency)) {
                        sortedList.add(rptData.get());
                    }
                    if (erptData.isPresent()) {
                        sortedList.add(erptData.get());
                    }
                });
                realList = sortedList;
            }
            return realList;
        } else {
            return realList;
        }
    }

    private void filterNoPermData(Long modelId, List<Map<String, Object>> realList) {
        // Members of each dimension are collected across rows; any member without permission
        // clears the list.
        Map<String, Set<String>> dim2Nums = new HashMap<>(4);
        Map<String, DynamicObject> dims = MemberReader.getDimDyoByModelId(modelId);
        realList.forEach(row -> {
            row.forEach((k, v) -> {
                if (dims.containsKey(k)) {
                    Set<String> orDefault = dim2Nums.getOrDefault(k, new HashSet<>(2));
                    orDefault.add(v.toString());
                    dim2Nums.put(k, orDefault);
                }
            });
        });

        boolean containNoPerm = dim2Nums.entrySet().stream().anyMatch(e -> {
            Set<String> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembersByNum(dims.get(e.getKey()).getLong("id"), dims.get(e.getKey()).getString("membermodel"), e.getValue());
            return !noPermMembers.isEmpty();
        });
        if (containNoPerm) {
            realList.clear();
        }
    }

    private boolean isNotNormalData(Map<String, Object> rowData, String clickDimNumber, Map<String, Integer> columnIndexMap, Sheet sheet, int row, Map<String, List<String>> unfoldMap) {
        // Process or AuditTrail drills ask DataTraceHelper whether the row's process and audit
        // trail are leaf data, taking missing values from the clicked row.
        if (this.isProcessOrAuditTrailUnfold(clickDimNumber)) {
            String processDim = rowData.get("Process") != null ? rowData.get("Process").toString() : String.valueOf((Object) sheet.getCell(row, columnIndexMap.get("Process")).getUserObject("number"));
            String auditDim = rowData.get("AuditTrail") != null ? rowData.get("AuditTrail").toString() : String.valueOf((Object) sheet.getCell(row, columnIndexMap.get("AuditTrail")).getUserObject("number"));
            return DataTraceHelper.isLeafNodeData(processDim, auditDim, this.getModelId());
        } else if ("Currency".equalsIgnoreCase(clickDimNumber)) {
            // Currency rows always count as normal.
            return false;
        } else {
            // Other drills: the member is a leaf and the clicked row's audit trail and process are
            // leaves.
            boolean isleaf = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()), clickDimNumber, String.valueOf(rowData.get(clickDimNumber))).isLeaf();
            Cell processCell = sheet.getCell(row, columnIndexMap.get("Process"));
            Cell auditCell = sheet.getCell(row, columnIndexMap.get("AuditTrail"));
            return isleaf && auditCell.getUserObject("isleaf") != null && processCell.getUserObject("isleaf") != null;
        }
    }

    private List<Map<String, Object>> getRealListUnfoldByOrg(String clickDimNumber, MDResultSet set, DynamicObjectCollection currentOrgs, DynamicObjectCollection sonInfo, boolean isUnfoldDimOrg, boolean money, HashMap<String, HashMap<String, String>> auditOrEcChildren,
                                                             DynamicObject currentOrg,String currency, String realclickDimNumber, String processnumber, DynamicObjectCollection nextChildrenforAudittail, DynamicObjectCollection nextprocess, Cell auditTrailCell, Boolean specialScenes) {
        // extendDims holds the drilled members' numbers, used to zero amounts of rows outside
        // them.
        Set<String> extendDims = sonInfo.parallelStream().map(s -> s.getString("number")).collect(Collectors.toSet());

        List<Row> effectList = new ArrayList<>(0);
        if (set != null && set.getFetchSize() != 0) {
            effectList = this.getEffectOLAPResultList(clickDimNumber, set, currentOrgs);
        }
        List<Map<String, Object>> realList = new LinkedList<>();
        List<Map<String, Object>> needAddList = new LinkedList<>();
        Map<String, Row> rowMap = null;
        String realCurrency = currency;
        // iscontainson keeps zero rows for children with no data.
        boolean iscontainson = (Boolean)this.getModel().getValue("iscontainson");
        // exist is any result row in the clicked row's currency.
        Row exist = effectList.stream().filter((row1) -> row1.getString("Currency").equals(currency)).findAny().orElse(null);
        // Money with no rows: rows come from auditOrEcChildren at amount 0. Unfolding
        // organizations, each entry maps organization to child; otherwise child to organization
        // and the current organization is used.
        if (money && effectList.isEmpty()) {
            if (Objects.nonNull(auditOrEcChildren) && auditOrEcChildren.size() > 0) {
                if (isUnfoldDimOrg) {
                    for (Map.Entry<String, HashMap<String, String>> entry : auditOrEcChildren.entrySet()) {
                        HashMap<String, String> values = entry.getValue();
                        for (Map.Entry<String, String> temp : values.entrySet()) {
                            Map<String, Object> tempRow = new HashMap<>(4);
                            tempRow.put(entry.getKey(), temp.getValue());
                            tempRow.put(DimTypesEnum.ENTITY.getNumber(), temp.getKey());
                            tempRow.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            realList.add(tempRow);
                        }
                    }
                    return realList;
                }
                for (Map.Entry<String, HashMap<String, String>> entry : auditOrEcChildren.entrySet()) {
                    HashMap<String, String> values = entry.getValue();
                    for (Map.Entry<String, String> temp : values.entrySet()) {
                        Map<String, Object> tempRow = new HashMap<>(4);
                        tempRow.put(entry.getKey(), temp.getKey());
                        tempRow.put(DimTypesEnum.ENTITY.getNumber(), currentOrg.getString("number"));
                        tempRow.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                        realList.add(tempRow);
                    }
                }
                return realList;
            }
        } else if (money && !effectList.isEmpty()) {
            // 过滤掉不在钻取成员中的数据
            effectList = effectList.parallelStream().filter((row1) -> sonInfo.parallelStream().map(s -> s.getString("number")).collect(Collectors.toList()).contains(row1.getString(clickDimNumber))).collect(Collectors.toList());
            effectList = generateResult(effectList, clickDimNumber, sonInfo, auditTrailCell, processnumber, specialScenes);
            // Children already in the result are removed from the first entry of
            // auditOrEcChildren.
            if (auditOrEcChildren != null && !auditOrEcChildren.isEmpty()) {
                Map.Entry<String, HashMap<String, String>> entry = auditOrEcChildren.entrySet().iterator().next();
                String process = entry.getKey();
                Map<String, String> childrenMap = entry.getValue();
                if (childrenMap != null) {
                    for (Row row : effectList) {
                        String exitValue = row.getString(process);
                        childrenMap.remove(exitValue);
                    }
                }
            }
            // In a special scene the remaining children are added at amount 0 after the main list.
            if (Objects.nonNull(auditOrEcChildren) && auditOrEcChildren.size() > 0 && Boolean.TRUE.equals(specialScenes)) {
                if (isUnfoldDimOrg) {
                    for (Map.Entry<String, HashMap<String, String>> entry : auditOrEcChildren.entrySet()) {
                        HashMap<String, String> values = entry.getValue();
                        for (Map.Entry<String, String> temp : values.entrySet()) {
                            Map<String, Object> tempRow = new HashMap<>(4);
                            tempRow.put(entry.getKey(), temp.getValue());
                            tempRow.put(DimTypesEnum.ENTITY.getNumber(), temp.getKey());
                            tempRow.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            needAddList.add(tempRow);
                        }
                    }
                } else {
                    for (Map.Entry<String, HashMap<String, String>> entry : auditOrEcChildren.entrySet()) {
                        HashMap<String, String> values = entry.getValue();
                        for (Map.Entry<String, String> temp : values.entrySet()) {
                            Map<String, Object> tempRow = new HashMap<>(4);
                            tempRow.put(entry.getKey(), temp.getKey());
                            tempRow.put(DimTypesEnum.ENTITY.getNumber(), currentOrg.getString("number"));
                            tempRow.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            needAddList.add(tempRow);
                        }
                    }
                }
            }
        }
        // rowMap keys: the member, or member_org when organizations are unfolded, plus _currency
        // in difference mode. Example: Rpt_C01 or ERpt_C01_CNY.
        rowMap = this.getRowMap(isUnfoldDimOrg, effectList, clickDimNumber);
        if (isUnfoldDimOrg) {
            // 需要展示所有的子
            for (DynamicObject son : sonInfo) {
                // Each child-organization pair is looked up; in difference mode ERpt uses the
                // organization's base currency.
                for (DynamicObject org : currentOrgs) {
                    Map<String, Object> tmp = new HashMap<>();
                    String sonNumber = son.getString("number");
                    String orgNumber = org.getString("number");
                    String number = sonNumber+"_"+orgNumber;
                    if (this.isDifModel()) {
                        if (Objects.equals("ERpt", son.getString("number"))) {
                            realCurrency = org.getString("currency.number");
                            number = sonNumber+"_" + orgNumber +"_"+ org.getString("currency.number");
                        } else {
                            number = sonNumber+"_" + orgNumber +"_"+ currency;
                        }
                        tmp.put("Currency", realCurrency);
                    }
                    tmp.put(clickDimNumber, sonNumber);
                    tmp.put("Entity", orgNumber);
                    if (rowMap.containsKey(number) && rowMap.get(number) != null) {
                        // Money mode: a row in another currency is skipped when a row in the
                        // clicked currency exists; without one it shows 0 in its own currency
                        // unless Currency is drilled. Long amounts are read as BigDecimal.
                        if (money) {
                            if (Objects.nonNull(exist) && !Objects.equals(realCurrency, rowMap.get(number).getString("Currency"))) {
                                continue;
                            }
                            if (!Objects.nonNull(exist) && !Objects.equals(realCurrency, rowMap.get(number).getString("Currency"))
                                    && !Objects.equals(clickDimNumber, "Currency")) {
                                tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                                tmp.put("Currency", rowMap.get(number).getString("Currency"));
                            } else {
                                tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), rowMap.get(number).getOriginalValue("FMONEY") instanceof Long ? rowMap.get(number).getBigDecimal("FMONEY") : rowMap.get(number).getOriginalValue("FMONEY"));
                            }
                            if (!extendDims.contains(rowMap.get(number).getString(clickDimNumber))) {
                                tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            }
                        } else {
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), rowMap.get(number).getOriginalValue("FMONEY") instanceof Long ? rowMap.get(number).getBigDecimal("FMONEY") : rowMap.get(number).getOriginalValue("FMONEY"));
                        }
                        realList.add(tmp);
                    } else {
                        // No data for the pair keeps a zero row only with iscontainson.
                        if (iscontainson) {
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            realList.add(tmp);
                        }
                    }
                }
            }
        } else {
            // Single organization: one row per child.
            for (DynamicObject son : sonInfo) {
                Map<String, Object> tmp = new HashMap<>();
                String number = son.getString("number");
                tmp.put(clickDimNumber, number);
                tmp.put("Entity", currentOrg.getString("number"));
                if (rowMap.containsKey(number) && rowMap.get(number) != null) {
                    // Money mode: with a clicked-currency row present, a mismatching row takes its
                    // own currency; without one it shows 0 in its own currency unless Currency is
                    // drilled.
                    if (money) {
                        if (Objects.nonNull(exist) && !Objects.equals(currency, rowMap.get(number).getString("Currency"))) {
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            tmp.put("Currency", rowMap.get(number).getString("Currency"));
                        }
                        if (!Objects.nonNull(exist) && !Objects.equals(currency, rowMap.get(number).getString("Currency"))
                                && !Objects.equals(clickDimNumber, "Currency")) {
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            tmp.put("Currency", rowMap.get(number).getString("Currency"));
                        } else {
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), rowMap.get(number).getOriginalValue("FMONEY") instanceof Long ? rowMap.get(number).getBigDecimal("FMONEY") : rowMap.get(number).getOriginalValue("FMONEY"));
                        }
                        if (!extendDims.contains(rowMap.get(number).getString(clickDimNumber))) {
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                        }
                    } else {
                        tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), rowMap.get(number).getOriginalValue("FMONEY") instanceof Long ? rowMap.get(number).getBigDecimal("FMONEY") : rowMap.get(number).getOriginalValue("FMONEY"));
                        // Difference mode carries the row's currency when it differs.
                        if (this.isDifModel() && rowMap.get(number).getString("Currency") != null && !currency.equals(rowMap.get(number).getString("Currency"))) {
                            tmp.put("Currency", rowMap.get(number).getString("Currency"));
                        }
                    }
                    realList.add(tmp);
                } else {
                    if (iscontainson) {
                        tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                        realList.add(tmp);
                    }
                }
            }
        }
        // Special-scene rows are appended last.
        if (needAddList != null && !needAddList.isEmpty()) {
            realList.addAll(needAddList);
        }
        return  realList;
    }


	/**
     * 拼装数据
     *
     */
	private List<Row> generateResult(List<Row> effectList, String clickDimNumber, DynamicObjectCollection sonInfo, Cell auditTrailCell, String processnumber, Boolean specialScenes) {
        // Keeps rows that match the clicked row's process and audit trail for the drilled
        // dimension.
        List<Row> result = new ArrayList<>(10);
        Set<String> child = sonInfo.stream().map(s -> s.getString("number")).collect(Collectors.toSet());
        // Process drills keep child processes at the clicked audit trail, or ATTotal in a special
        // scene; with none, all rows are reused with that audit trail and amount 0.
        if (clickDimNumber.equals("Process")) {
            //维度unfoldbyauditTrail 展开Process
            effectList.stream().forEach(s -> {
                if (Objects.nonNull(auditTrailCell)) {
                    String cAuditTrail = auditTrailCell.getUserObject("number").toString();
                    if (specialScenes) {
                        // 修改审计轨迹
                        cAuditTrail = "ATTotal";
                    }
                    //所有明细部分以及和所选控件相等的审计轨迹部分
                    if (child.contains(s.getString("Process")) && Objects.nonNull(auditTrailCell) && Objects.equals(s.getString("AuditTrail"), cAuditTrail)) {
                        result.add(s);
                    }
                }
            });
            if (result.isEmpty()) {
                //加上0值
                for (Row row : effectList) {
                    int auditTrailIndex = row.getColIndex("AuditTrail");
                    int fmoneyIndex = row.getColIndex("FMONEY");
                    row.replaceColumnValue(auditTrailIndex, auditTrailCell.getUserObject("number"));
                    row.replaceColumnValue(fmoneyIndex, BigDecimal.ZERO);
                    result.add(row);
                }
            }
        } else if (clickDimNumber.equals("AuditTrail")) {
            //维度unfoldbyprocess展开维度auditTrail
            effectList.stream().forEach(s -> {
                // AuditTrail drills mirror Process: child audit trails at the clicked process,
                // else all rows at that process with amount 0.
                if (child.contains(s.getString("AuditTrail")) && Objects.nonNull(processnumber) && Objects.equals(s.getString("Process"), processnumber)) {
                    result.add(s);
                }
            });
            if (result.isEmpty()) {
                for (Row row : effectList) {
                    int processIndex = row.getColIndex("Process");
                    int fmoneyIndex = row.getColIndex("FMONEY");
                    row.replaceColumnValue(processIndex, processnumber);
                    row.replaceColumnValue(fmoneyIndex, BigDecimal.ZERO);
                    result.add(row);
                }
            }
        } else if (clickDimNumber.equals("Currency")) {
            //维度币别
            effectList.stream().forEach(s -> {
                // Currency drills need the clicked process and audit trail, or ERpt and ATTotal in
                // a special scene; no fallback.
                String processnum = processnumber;
                String cAuditTrail = "";
                if (Objects.nonNull(auditTrailCell)) {
                    cAuditTrail = auditTrailCell.getUserObject("number").toString();
                    if (specialScenes) {
                        cAuditTrail = "ATTotal";
                        processnum = "ERpt";
                    }
                }
                if (child.contains(s.getString(clickDimNumber)) && Objects.nonNull(processnum) && Objects.equals(s.getString("Process"), processnum) && Objects.nonNull(auditTrailCell) && Objects.equals(s.getString("AuditTrail"), cAuditTrail)) {
                    result.add(s);
                }
            });
        } else {
            //其他维度都可以作为横向表头的维度
            effectList.stream().forEach(s -> {
                // Other dimensions match child, clicked process and clicked audit trail.
                if (child.contains(s.getString(clickDimNumber)) && Objects.nonNull(processnumber) && Objects.equals(s.getString("Process"), processnumber) && Objects.nonNull(auditTrailCell) && Objects.equals(s.getString("AuditTrail"), auditTrailCell.getUserObject("number"))) {
                    result.add(s);
                }
            });
        }
        return result;
    }

    /**
     * 获取横向展开维度map
     */
    private Map<String, Row> getRowMap(boolean isUnfoldDimOrg, List<Row> effectList, String clickDimNumber) {
        Map<String, Row> rowMap = new HashMap<>(16);
        for (Row row : effectList) {
            if (isUnfoldDimOrg) {
                String orgNumber = row.getString("Entity");
                // Organization numbers lose their parent prefix.
                if (orgNumber != null && orgNumber.split("_").length > 1) {
                    orgNumber = orgNumber.split("_")[1];
                }
                if (isDifModel()) {
                    String curNumber = row.getString("Currency");
                    rowMap.put(row.getString(clickDimNumber) + "_" + orgNumber + "_" + curNumber, row);
                } else {
                    rowMap.put(row.getString(clickDimNumber) + "_" + orgNumber, row);
                }
            } else {
                rowMap.put(row.getString(clickDimNumber), row);
            }
        }
        return rowMap;
    }

    /**
     * 是否展开维度为流程(Process)、审计轨迹(auditTrail)
     */
    private boolean isProcessOrAuditTrailUnfold(String clickDimNumber) {
        return "Process".equalsIgnoreCase(clickDimNumber) || "AuditTrail".equalsIgnoreCase(clickDimNumber);
    }

	/**
	 * 取数钻取
	 */
	private void linkData() {
		// Only a single fMoney cell below the header can be linked.
		SpreadSelector selector = getSpreadSelector();
		if (selector.getStartCol() == selector.getEndCol() && selector.getStartRow() == selector.getEndRow()) {
			Sheet sheet = getEffectiveSheet();
			Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
			int fMoneyIndex = columnIndexMap.get("fMoney");
			int selectRow = selector.getStartRow();
			if (0 != selectRow && selector.getStartCol() == fMoneyIndex) {
				Map<String, String> memberMap = getSelectCellMemberMap(null);
				String modelNum = ((DynamicObject) getModel().getValue("model")).getString("number");
				DataTrace2FromService service = new DataTrace2FromService(getModelId(), 0L);
				// The trace source of the cell's members decides the target; DI_OUTPUT goes to
				// LinkQueryService, others open the linked-query form with member ids.
				DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
				if (dtf != null) {
					if (DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())) {
						new LinkQueryService(getModelId(), getView()).linkDiByDataTrace(dtf, memberMap);
					} else {
						Map<String, Object> commonParamId = getCommonParamId(modelNum, memberMap);
						FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf),
								memberMap.get("Entity"),
								memberMap.get("Year"),
								memberMap.get("Period"), commonParamId);
						getView().showForm(parameter);
					}
				} else {
					getView().showTipNotification(ResManager.loadKDString("当前数据不存在追溯信息。",
							"DataTracePlugin_14", "fi-bcm-formplugin", new Object[0]));
				}
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("只有追溯数支持联查。", "DataTracePlugin_16", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("只支持单个单元格进行联查", "DataTracePlugin_17", "fi-bcm-formplugin", new Object[0]));
		}
	}

	// 获取当前选取当前单元格的成员对应的map
	private Map<String, String> getSelectCellMemberMap(String linkData) {
		SpreadSelector selector = getSpreadSelector();
		// Year, Period and Scenario come from the form; every other column except the money ones
		// from the header and row.
		Map<String, String> memberMap = new HashMap<>();
		if (selector.getStartCol() == selector.getEndCol() && selector.getStartRow() == selector.getEndRow()) {
			Sheet sheet = getEffectiveSheet();
			Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
			int fMoneyIndex = columnIndexMap.get("fMoney");
			int rMoneyIndex = columnIndexMap.get("rMoney");
			int selectRow = selector.getStartRow();
			if (0 != selectRow && selector.getStartCol() == fMoneyIndex) {
				memberMap.put("Year",
						((DynamicObject) getModel().getValue("year")).getString("number"));
				memberMap.put("Period",
						((DynamicObject) getModel().getValue("period")).getString("number"));
				memberMap.put("Scenario",
						((DynamicObject) getModel().getValue("scenario")).getString("number"));
				sheet.iteratorRowRangeCells(selectRow, selectRow, cell -> {
					int col = cell.getCol();
					if (col == fMoneyIndex || col == rMoneyIndex) {
						return;
					}
					String dimNum = sheet.getCell(0, col).getUserObject("number").toString();
					String memberNum = sheet.getCell(selectRow, col).getUserObject("number").toString();
					memberMap.put(dimNum, memberNum);
				});
			}
			/*
			 * 报表分录单元格联查的会计主体成员转成子公司成员
			 */
			if ("extdata".equals(linkData) && LinkExtDataUtil.processByAdj.contains(memberMap.get("Process"))
					&& 0 != selectRow && selector.getStartCol() == fMoneyIndex) {
				// For extension data on adjustment processes the Entity member becomes the child
				// entity from LinkExtDataUtil.
				sheet.iteratorRowRangeCells(selectRow, selectRow, cell -> {
					int col = cell.getCol();
					if (col == fMoneyIndex || col == rMoneyIndex) {
						return;
					}
					String dimNum = sheet.getCell(0, col).getUserObject("number").toString();
					if ("Entity".equalsIgnoreCase(dimNum)) {
						String modelNum = ((DynamicObject) getModel().getValue("model")).getString("number");
						Long modelID = MemberReader.findModelIdByNum(modelNum);
						Long memberID = (Long) sheet.getCell(selectRow, col).getUserObject("id");
						memberMap.put(dimNum, LinkExtDataUtil.parent2ChildEntity(modelID, memberID));
					}
				});
			}
		}
		return memberMap;
	}

	/**
	 * 联查拓展数据
	 */
	public void linkExtData() {
		SpreadSelector selector = getSpreadSelector();
		if (selector.getStartCol() == selector.getEndCol() && selector.getStartRow() == selector.getEndRow()) {
			Sheet sheet = getEffectiveSheet();
			Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
			int fMoneyIndex = columnIndexMap.get("fMoney");
			int selectRow = selector.getStartRow();
			if (0 != selectRow && selector.getStartCol() == fMoneyIndex) {
				// Opens the extension list when synced records exist for the cell's dimension
				// string.
				Map<String, String> memberMap = getSelectCellMemberMap("extdata");
				String modelNum = ((DynamicObject) getModel().getValue("model")).getString("number");
				Long modelID = MemberReader.findModelIdByNum(modelNum);
				String dimStr = LinkExtDataUtil.getTotalDimStr(memberMap, modelID);
				if (LinkExtDataUtil.existExtData(dimStr, modelID)) {
					ListShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(modelID, memberMap, dimStr);
					getView().showForm(parameter);
				} else {
					getView().showTipNotification(
							ResManager.loadKDString("没有拓展数据同步记录。", "DataTracePlugin_18", "fi-bcm-formplugin", new Object[0]));
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("只有追溯数支持联查拓展数据。", "DataTracePlugin_19",
						"fi-bcm-formplugin", new Object[0]));
			}
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("只支持单个单元格。", "DataTracePlugin_20", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 组装联查用的公共维度成员id
	 */
	private Map<String, Object> getCommonParamId(String modelNum, Map<String, String> memberMap) {
		Map<String, Object> result = new HashMap<>();
		// Ids for model, Entity, Scenario, Year, Period and Currency, plus the member map.
		result.put("model", MemberReader.findModelIdByNum(modelNum));
		result.put(DimTypesEnum.ENTITY.getNumber(),
				MemberReader.findEntityMemberByNum(modelNum, memberMap.get(DimTypesEnum.ENTITY.getNumber())).getId());
		result.put(DimTypesEnum.SCENARIO.getNumber(),
				MemberReader.findScenaMemberByNum(modelNum, memberMap.get(DimTypesEnum.SCENARIO.getNumber())).getId());
		result.put(DimTypesEnum.YEAR.getNumber(),
				MemberReader.findFyMemberByNum(modelNum, memberMap.get(DimTypesEnum.YEAR.getNumber())).getId());
		result.put(DimTypesEnum.PERIOD.getNumber(),
				MemberReader.findPeriodMemberByNum(modelNum, memberMap.get(DimTypesEnum.PERIOD.getNumber())).getId());
		result.put(DimTypesEnum.CURRENCY.getNumber(),
				MemberReader.findCurrencyMemberByNum(modelNum, memberMap.get(DimTypesEnum.CURRENCY.getNumber())).getId());
		result.put("memberMap", memberMap);
		return result;
	}

	/**
	 * 联查集成数据
	 */
	@SuppressWarnings("unchecked")
	private void linkIntegration() {
		Sheet sheet = getEffectiveSheet();
		List<Cell> row = sheet.getRow(getSelectorStartRow());
		// A row with fewer than six cells counts as empty.
		if (row == null || row.size() < 6) {
			getView().showTipNotification(ResManager.loadKDString("当前行没有数据", "DataTracePlugin_21",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Cell> indRow = sheet.getRow(0);
		// Only header cells with a number and a dimension id count, so money columns are skipped.
		Map<Integer, String> memberLocation = getMemberLocation(indRow);
		// The common members parameter is changed in place with the row's values.
		Map<String, Object> commonMemberList = (Map<String, Object>) this.getView().getFormShowParameter()
				.getCustomParam("commonMemberList");
		sheet.iteratorRangeCells(getSelectorStartRow(), getSelectorStartRow(), 0, sheet.getMaxColumnCount(), cell -> {
			String memberNumber = memberLocation.get(cell.getCol());
			if (memberNumber == null) {
				return;
			}
			// Cell text Name|CODE yields CODE.
			commonMemberList.put(memberNumber, getCellValue(cell.getValue()));
		});
		Long modelId = getModelId();
		QFilter filter = new QFilter("modelid", "=", modelId);
		Map<String, Object> resultMap = new HashMap<>(16);
		// view shifts custom-dimension field names.
		String view = HWModelParamUtil.getFirstCustomDimIsView(modelId);
		handleProcess(commonMemberList);
		commonMemberList.keySet().forEach(key -> {
			Object value = commonMemberList.get(key);
			String filedName = getComparisonField(view, key);
			if (StringUtils.isNotEmpty(filedName)) {
				filter.and(new QFilter(filedName, "=", value));
				resultMap.put(filedName, value);
			}
		});
		// Opens the integration form only when a comparison record matches all mapped fields.
		if (!QueryServiceHelper.exists("bcm_datacomparisontable", filter.toArray())) {
			getView().showTipNotification(ResManager.loadKDString("当前数据不是通过数据集成得到的",
					"DataTracePlugin_22", "fi-bcm-formplugin", new Object[0]));
			log.debug("联查集成参数列表 ： " + resultMap.toString());
			return;
		}
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_link_integration");
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formparam.setCustomParam("modelId", modelId);
		formparam.setCustomParam("view", view);
		formparam.setCustomParam("resultMap", resultMap);
		getView().showForm(formparam);
	}

	/**
	 * 得到成员所在的位置
	 */
	private Map<Integer, String> getMemberLocation(List<Cell> row) {
		Map<Integer, String> map = new HashMap<>(16);
		row.forEach(cell -> {
			if (cell.getUserObject("number") == null || cell.getUserObject("dimId") == null) {
				return;
			}
			map.put(cell.getCol(), cell.getUserObject("number").toString());
		});
		return map;
	}

	/**
	 * 处理流程E过账的问题
	 */
	private void handleProcess(Map<String, Object> map) {
		// EIRpt is compared as IRpt.
		Object curValue = map.get(DimEntityNumEnum.PROCESS.getNumber());
		if (curValue != null && "EIRpt".equalsIgnoreCase(curValue.toString())) {
			map.put(DimEntityNumEnum.PROCESS.getNumber(), "IRpt");
		}
	}

	/**
	 * Maps a dimension to a comparison-table field; view 1 shifts Custom1..5 to dim2..dim6,
	 * otherwise dim1..dim5; unlisted keys such as Currency return null and add no filter.
	 */
	private String getComparisonField(String view, String key) {
		String result = null;
		switch (key) {
		case "Year":
			result = "fy";
			break;
		case "Period":
		case "Scenario":
		case "Entity":
		case "Process":
		case "AuditTrail":
		case "Account":
		case "ChangeType":
		case "InternalCompany":
			result = key == null ? null : key.toLowerCase(Locale.ENGLISH);
			break;
		case "Custom1":
			result = "1".equals(view) ? "dim2" : "dim1";
			break;
		case "Custom2":
			result = "1".equals(view) ? "dim3" : "dim2";
			break;
		case "Custom3":
			result = "1".equals(view) ? "dim4" : "dim3";
			break;
		case "Custom4":
			result = "1".equals(view) ? "dim5" : "dim4";
			break;
		case "Custom5":
			result = "1".equals(view) ? "dim6" : "dim5";
			break;
		default:
			break;
		}
		return result;
	}
	

    /**
     * 获取 单元格的值
     */
    private Object getCellValue(Object value) {
        if (value instanceof String) {
            // Returns the part after the first bar, trimmed, or the whole text: Name|CODE gives
            // CODE.
            String[] values = value.toString().split("\\|");
            String result = values.length > 1 ? values[1] : values[0];
            return StringUtils.trim(result);
        }
        return value;
    }

    private Boolean isDifModel() {
        // Reads the trace mode from the page cache.
        if ("difmodel".equalsIgnoreCase(getPageCache().get("tracemodel"))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void changeModel(String key) {
        // Difference mode shows only normalmode; normal mode hides itself and shows difmodel and
        // unfoldbyprocess.
        if (key.equalsIgnoreCase("difmodel")) {
            getView().setVisible(Boolean.FALSE, "unfoldbyorg", "unfoldbyprocess", "difmodel");
            getView().setVisible(Boolean.TRUE, "normalmode");
        } else if (key.equalsIgnoreCase("normalmode")) {
            getView().setVisible(Boolean.TRUE, "difmodel");
            getView().setVisible(Boolean.FALSE, "normalmode");
            getView().setVisible(Boolean.TRUE, "unfoldbyprocess");
        }
    }
}
