/*
 * Builds the drill-down rows of a data trace for one cell of a consolidation model. getNodesChilds
 * resolves the caller's dimension member ids into tree nodes and lays them out in a Sheet, with
 * headers in row 0 and the clicked combination in row 1. addNewRow then hands that row to
 * dealNewRowUnfoldByOrg, which picks the dimension to unfold, loads its child members and
 * effective orgs, and queries amounts from OLAP. Each child becomes a map of member data plus
 * TraceData, Hyperlink and IsIgnoreRow. getDataTraceChilds can repeat this for every row that
 * shows a plus sign and nests the results under Childs. The instance fields are set by each
 * getNodesChilds call and read by almost every private method, so the helpers only work after that
 * call, and calls on one instance overwrite each other's state.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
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
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDColumn;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.datatrace.DataTraceHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

import org.apache.commons.lang3.BooleanUtils;

public class DataTraceApiHelper {
    /**
     * Process member numbers for which dealSpecialCell returns false, whatever the AuditTrail or
     * Account member of the row.
     */
    private static final Set<String> doNotShowHyperlink = new HashSet<>(Arrays.asList("ADJT", "SADJ", "EJET", "SEJE",
            "CCTotal", "CC", "PRPT", "ARPT", "Rpt", "ERpt", "CT", "CSTE", "SRPT", "SCADJ", "SCCADJ", "SEIC",
            "SEOE", "SEOther", "SEIT", "SECF"));
    /**
     * Keys that buildDisplayCoulmnMap copies first when the model has an AuditTrail dimension.
     * Each must be present in paramsMap, because CreateSheet looks every copied key up in
     * globalDataBizMap.
     */
    private static final String[] staticFixHeads1 = {"Entity", "Account"
            , "ChangeType", "Currency"};

    /**
     * Used instead of staticFixHeads1 when the model has no AuditTrail dimension; ChangeType is
     * then carried over only by the general copy loop, and only if the caller passed it.
     */
    private static final String[] staticFixHeads1ATCT = {"Entity", "Account"
            , "Currency"};
    /**
     * Fixed OLAP select list used by getDataFromOLAP when the unfolded dimension is Process or one
     * of these names; isInSelectDimList tests membership against it.
     */
    private static final String[] selectDimList =
            {"Entity", "AuditTrail",
                    "Process", "Currency"};

    /**
     * Same select list without AuditTrail, for models lacking that dimension.
     */
    private static final String[] selectDimListATCT =
            {"Entity",
                    "Process", "Currency"};
    /**
     * Header number of the traced-amount column; its cell feeds DataTraceHelper.checkZero and is
     * skipped when row data is read back.
     */
    private static final String fMoneyColName = "fMoney";
    /**
     * Header number of the sheet-amount column; the origin row gets the same value as fMoney, and
     * child rows leave it empty.
     */
    private static final String rMoneyColName = "rMoney";
    /**
     * Always "Entity". So isNeedAddPlus(unfoldFiled, dim) is false for Process, AuditTrail and
     * Entity and true for any other dimension, and only the Entity branch of the plus-sign check
     * in buildSingleNewRow runs.
     */
    private static final String unfoldFiled = "Entity";
    /**
     * Re-set for each child query during recursion, since getDataTraceChildsLoop calls
     * getNodesChilds once per expanded row.
     */
    private long globalModelId;
    private String globalModelNumber;
    /**
     * Maps each dimension number to the member node of the clicked row. It includes Year, Period
     * and Scenario, which never become sheet columns but feed the OLAP filters and the org-version
     * checks.
     */
    private Map<String, IDNumberTreeNode> globalDataBizMap;
    /**
     * When true, EC-unfold combinations without OLAP data still appear as rows with a zero amount
     * in getRealListUnfoldByOrg.
     */
    private boolean globalIsContainSon = false;



    /**
     * Returns the child rows of the clicked cell. With unfoldAllRow false only one level is built
     * and every row gets an empty map under Childs. With true, every expandable row is expanded
     * recursively.
     */
    public List<Map<String,Object>> getDataTraceChilds(long modelId, String clickDimNumber, Map<String,Object> paramsMap,
                                      Object fMoney, boolean isContainSon,boolean unfoldAllRow){
        List<Map<String,Object>> addRows = getNodesChilds(modelId,clickDimNumber, paramsMap,fMoney,isContainSon);
        if(!unfoldAllRow){
            for(Map<String,Object> row:addRows){
                row.put("Childs",new HashMap<String,Object>());
            }
            return addRows;
        }
        // An empty first level has nothing to expand, so recursion is skipped.
        if(addRows.size()>0){
            getDataTraceChildsLoop(modelId,clickDimNumber, paramsMap,fMoney,isContainSon,addRows);
        }
        return addRows;
    }

    private void getDataTraceChildsLoop(long modelId, String clickDimNumber, Map<String,Object> paramsMap,
                                        Object fMoney, boolean isContainSon, List<Map<String,Object>> rows){
        // A row is expanded only when its entry for the clicked dimension says IsNeedAddPlus. That
        // entry must exist and hold a non-null flag, because toString is called on it.
        for(Map<String,Object> curRow: rows){
            // buildSingleNewRow stores the flag as a Boolean; toString gives "true" or "false",
            // which BooleanUtils.toBoolean turns back into a boolean.
            boolean isNeedAddPlus = BooleanUtils.toBoolean((((Map<String, Object>)curRow.get(clickDimNumber)).get("IsNeedAddPlus").toString()));
            if(isNeedAddPlus){
                // The child query takes the parent's parameters, with each dimension replaced by
                // the member id shown in this row. For example, parent Account 100 and row Account
                // member 205 give Account 205, while Year stays as passed. TraceData and Childs
                // are row payload, not dimensions, so they are never copied.
                Map<String,Object> nextParamsMap = new HashMap<>(paramsMap.size());
                for (Map.Entry<String, Object> entry : paramsMap.entrySet()){
                    if(!entry.getKey().equalsIgnoreCase("TraceData")
                            &&!entry.getKey().equalsIgnoreCase("Childs")){
                        if(curRow.containsKey(entry.getKey())) {
                            Map<String,Object> data = (Map<String, Object>) curRow.get(entry.getKey());
                            nextParamsMap.put(entry.getKey(),data.get("MemberId"));
                        }else{
                            nextParamsMap.put(entry.getKey(),entry.getValue());
                        }
                    }

                }
                // The row's traced amount becomes the origin amount for its children, and
                // dealNewRowUnfoldByOrg derives its money flag from it.
                fMoney = curRow.get("TraceData");
                List<Map<String, Object>> childRows = getNodesChilds(modelId, clickDimNumber, nextParamsMap, fMoney, isContainSon);
                if (childRows.size() > 0) {
                    // Depth is bounded only by the data: recursion stops when no child row needs a
                    // plus sign or no children are found.
                    getDataTraceChildsLoop(modelId, clickDimNumber, nextParamsMap, fMoney, isContainSon, childRows);
                }
                // Expanded rows carry a List under Childs, while unexpanded rows carry an empty
                // Map, so readers must handle both shapes.
                curRow.put("Childs",childRows);
            }else{
                curRow.put("Childs",new HashMap<String,Object>());
            }
        }
    }

    /**
     * Copies each row into a new HashMap. Both branches put the same reference, so nested
     * dimension maps are shared with the input rows, not duplicated.
     */
    public List<Map<String,Object>> convertToList(List<Map<String,Object>> list){
        List<Map<String,Object>> result = new ArrayList<>(10);
        for(Map<String,Object> row:list){
            Map<String,Object>  newRow = new HashMap<>();
            for (Map.Entry<String, Object> entry : row.entrySet()){
                if(entry.getKey().equalsIgnoreCase("TraceData") || !(entry.getValue() instanceof Map)){
                    newRow.put(entry.getKey(),entry.getValue());
                }else{
                    Map<String,Object> data = (Map<String, Object>) entry.getValue();
                    newRow.put(entry.getKey(),data);
                }
            }
            result.add(newRow);
        }
        return result;
    }

    /**
     * Chooses the sheet columns: every parameter except Year, Period and Scenario, which stay only
     * in globalDataBizMap and become OLAP filters. It must run after globalModelNumber is set,
     * because isExistAuditTrailDimension reads that field.
     */
    private Map<String,Object> buildDisplayCoulmnMap(Map<String, Object> paramsMap){
        String[] fixHead =  staticFixHeads1;
        if(!isExistAuditTrailDimension()){
            fixHead = staticFixHeads1ATCT;
        }
        // The result is a HashMap, so the column order follows hashing, not the order of the
        // fixed-head arrays. Those arrays only guarantee that the keys exist, with a null value
        // when the caller omitted one.
        Map<String,Object> newParamsMap = new HashMap<>(paramsMap.size());
        for(String colName:fixHead){
            newParamsMap.put(colName,paramsMap.get(colName));
        }
        // Process, and AuditTrail when present, are also forced in, because dealNewRowUnfoldByOrg
        // and its helpers read those columns by name.
        fixHead = new String[]{"Process", "AuditTrail"};
        if(!isExistAuditTrailDimension()){
            fixHead = new String[]{"Process"};
        }
        for(String colName:fixHead){
            newParamsMap.put(colName,paramsMap.get(colName));
        }
        // Any other dimension, such as ChangeType on models without AuditTrail, is kept unless it
        // is already placed.
        for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
            if(!entry.getKey().equalsIgnoreCase("Year")&&!entry.getKey().equalsIgnoreCase("Period")&&!entry.getKey().equalsIgnoreCase("Scenario")){
                if(!newParamsMap.containsKey(entry.getKey())){
                    newParamsMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return newParamsMap;
    }

    /**
     * Builds one level. It resets the instance fields, resolves every parameter to a member node,
     * builds a sheet whose row 0 holds headers and row 1 the clicked combination, and passes that
     * row to addNewRow. clickDimNumber must be a sheet column, so Year, Period or Scenario cannot
     * be clicked.
     */
    public List<Map<String,Object>>  getNodesChilds(long modelId, String clickDimNumber, Map<String,Object> paramsMap,
                                                     Object fMoney, boolean isContainSon){
        // These fields must be set before buildDisplayCoulmnMap and CreateSheet run, because both
        // read them.
        this.globalModelId = modelId;
        this.globalModelNumber = MemberReader.findModelNumberById(this.globalModelId);
        this.globalIsContainSon = isContainSon;
        globalDataBizMap = new HashMap<>(paramsMap.size());
        for (Map.Entry<String, Object> entry : paramsMap.entrySet()){
            String entityNumber = MemberReader.getEntityNumberByDim(this.globalModelNumber, entry.getKey());
            // Each value is parsed as a member id from its string form, so ids may arrive as Long
            // or String, and a null value fails at toString. Every key must be a dimension number
            // of the model for the entity lookup to work.
            globalDataBizMap.put(entry.getKey(), MemberReader.findMemberById(modelId,entityNumber, LongUtil.toLong(entry.getValue().toString())));
        }
        Map<String, Object> displayMap = buildDisplayCoulmnMap(paramsMap);
        Sheet sheet = CreateSheet(displayMap);
        //origin行
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        // Row 1 is the origin row; child rows are written below it, starting at row 2.
        int rowNumber = 1;
        for(int j=0;j<sheet.getMaxColumnCount();j++){
            Cell newCell = sheet.getCell(rowNumber,j);
            Cell dimCell = sheet.getCell(0,j);
            String dimNumber = dimCell.getUserObject("number").toString();
            // Dimension cells copy the member's metadata. isleaf is set only for leaves, and the
            // rest of the class treats a missing isleaf as a non-leaf.
            if(globalDataBizMap.containsKey(dimNumber)){
                IDNumberTreeNode idNumberTreeNode = globalDataBizMap.get(dimNumber);
                newCell.setValue(idNumberTreeNode.getName());
                newCell.setUserObject("number", idNumberTreeNode.getNumber());
                newCell.setUserObject("name", idNumberTreeNode.getName());
                newCell.setUserObject("id", idNumberTreeNode.getId());
                newCell.setUserObject("level", idNumberTreeNode.getLevel());
                if(idNumberTreeNode.isLeaf()){
                    newCell.setUserObject("isleaf","1");
                }
            }else{
                if(dimNumber.equalsIgnoreCase(fMoneyColName)){
                    newCell.setValue(fMoney);
                }else if(dimNumber.equalsIgnoreCase(rMoneyColName)){
                    newCell.setValue(fMoney);
                }
            }
            // Every origin cell, amount columns included, gets a cellFlag; buildSingleNewRow reads
            // back only cells that carry one.
            newCell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
        }
        // The clicked column index is unboxed, so a clickDimNumber that is not a sheet column
        // fails here.
        return addNewRow(rowNumber, columnIndexMap.get(clickDimNumber), sheet);
    }

    /**
     * Writes header row 0: one column per entry of columnsMap, carrying the member's dimension
     * number and dimension id, followed by the fMoney and rMoney columns with localized captions.
     * Every key must already be in globalDataBizMap, so this relies on getNodesChilds having
     * filled it.
     */
    public Sheet CreateSheet(Map<String,Object> columnsMap){
        Sheet sheet = new Sheet();
        int curIndex = 0;
        for (Map.Entry<String, Object> entry : columnsMap.entrySet()){
            Cell cell = sheet.getCell(0, curIndex);
            IDNumberTreeNode idNumberTreeNode = globalDataBizMap.get(entry.getKey());
            cell.setValue(idNumberTreeNode.getName());
            cell.setUserObject("number", idNumberTreeNode.getDimNumber());
            cell.setUserObject("dimId", idNumberTreeNode.getDimId());
            curIndex++;
        }
        // curIndex now points one past the last dimension column, so the two amount columns always
        // end the header row.
        Cell cell = sheet.getCell(0, curIndex);
        cell.setValue(ResManager.loadKDString("追溯数", "DataTracePlugin_10", "fi-bcm-formplugin", new Object[0]));
        cell.setUserObject("number", fMoneyColName);
        curIndex++;
        Cell cell2 = sheet.getCell(0, curIndex);
        cell2.setValue(ResManager.loadKDString("表格数", "DataTracePlugin_11", "fi-bcm-formplugin", new Object[0]));
        cell2.setUserObject("number", rMoneyColName);
        return sheet;
    }

    /**
     * Gathers the inputs that decide where the origin row may unfold: the org's currency map, the
     * model's base conversion formula and the Process unfold map derived from them. It then hands
     * everything to dealNewRowUnfoldByOrg.
     */
    private List<Map<String,Object>> addNewRow(int rowNumber, int colNumber, Sheet sheet) {
        long modelId = this.globalModelId;
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
        Cell clickCell = sheet.getCell(rowNumber, colNumber);
        SearchHelper.updateSelectCellValue(rowNumber, colNumber, clickCell, cellValues);
        Cell clickDimCell = sheet.getCell(0, colNumber);
        String clickDimNumber = (String) clickDimCell.getUserObject("number");
        // The Entity cell of row 1 carries the origin org id, which getCurrencyByOrg needs as a
        // long.
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));

        Map<String, String> orgCurrencyMap = SearchHelper.getCurrencyByOrg(sheet, Long.parseLong(orgCell.getUserObject("id").toString()), modelId);
        BaseConvertFormula convertFormula =  ConvertSchemeServiceHelper.getBaseConvertFormula(modelId, 0L);
        // This unfold map is what getProcessForUnfold, isCanUnfoldProcessEC and the IRpt checks
        // consult throughout the rest of the call.
        Map<String, List<String>> unfoldMap = DataTraceHelper.getUnfoldMapForProcess(orgCurrencyMap, convertFormula, isExistAuditTrailDimension(), Boolean.FALSE);
        return dealNewRowUnfoldByOrg(rowNumber, sheet, modelId, columnIndexMap, clickCell,
                clickDimNumber, orgCurrencyMap, convertFormula, unfoldMap);

    }
    /**
     * Decides which dimension to open for the origin row, loads its child members, queries OLAP
     * and returns one row map per child that has an amount. The order matters: the unfold
     * dimension is fixed before the child queries. The OLAP set is read first by isAuditChidData
     * and then, after that method rewinds it, by getRealListUnfoldByOrg.
     */
    private List<Map<String,Object>>  dealNewRowUnfoldByOrg(int rowNumber, Sheet sheet, Long modelId,
                                           Map<String, Integer> columnIndexMap, Cell clickCell, String clickDimNumber,
                                           Map<String, String> orgCurrencyMap, BaseConvertFormula convertFormula,
                                           Map<String, List<String>> unfoldMap) {
        List<Map<String,Object>> result = new ArrayList<>();
        String unfoledDim = clickDimNumber;
        Cell unfoledCell = clickCell;
        DynamicObjectCollection lookupOrgs = null;
        DynamicObjectCollection extendsOrgs = new DynamicObjectCollection();
        Cell fMoney = sheet.getCell(rowNumber, columnIndexMap.get("fMoney"));
        // The money flag from DataTraceHelper.checkZero on the origin amount switches the whole
        // method between descendant-based and direct-child lookups.
        Boolean money = DataTraceHelper.checkZero(fMoney.getValue());
        Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
        // Without an AuditTrail column this stays a fresh Cell that belongs to no sheet row.
        Cell auditTrailCell = new Cell();
        if (columnIndexMap.containsKey("AuditTrail")) {
            auditTrailCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
        }
        Map<String, DynamicObject> orgDimMap = new HashMap<>(16);
        HashMap<String, HashMap<String, String>> auditOrEcChildren = null;
        // Re-reads the origin org from the database to get its longnumber and isleaf, which the
        // sheet cell lacks. Seeding orgDimMap with it lets the origin org always be shown.
        QFilter qFilter = new QFilter("id", "=", sheet.getCell(rowNumber, columnIndexMap.get("Entity")).getUserObject("id"));
        DynamicObject currentOrg = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("Entity"), "id,name,number,isleaf,level,longnumber", new QFilter[]{qFilter});
        orgDimMap.put(currentOrg.getString("number"), currentOrg);

        // flag is true only when money holds and the origin AuditTrail member is ATTotal; it
        // allows isAuditChidData to fall back to AuditTrail children.
        Boolean flag = money && Objects.nonNull(auditTrailCell) && Objects.equals("ATTotal", auditTrailCell.getUserObject("number")) ? true : false;
        // Direct AuditTrail children of the origin member, loaded with money false and kept for
        // that fallback.
        DynamicObjectCollection nextChildrenforAudittail = getSonInfo(sheet, modelId, auditTrailCell, "AuditTrail", columnIndexMap, unfoldMap, orgCurrencyMap, false,flag );
        //自身维度处理
        if("Entity".equalsIgnoreCase(unfoledDim)){
            //子节点为父节点的情况
            if(processCell.getUserObject("isleaf")!=null &&!flag){
                // An Entity click never unfolds Entity itself here. With a leaf Process and no
                // ATTotal fallback, it moves to Process when an unfold list exists, otherwise to
                // AuditTrail. It returns nothing when AuditTrail is also a leaf.
                if(DataTraceHelper.getProcessForUnfold(sheet,rowNumber,unfoldMap,columnIndexMap,flag)!=null){
                    unfoledDim = "Process";
                    unfoledCell = processCell;
                }else{
                    if(auditTrailCell.getUserObject("isleaf")!=null){
                        return result;
                    }else{
                        unfoledDim = "AuditTrail";
                        unfoledCell = auditTrailCell;
                    }
                }

            }else{
                // A non-leaf Process, or the ATTotal case, always unfolds Process.
                unfoledDim = "Process";
                unfoledCell = processCell;
            }
        }

        //重新获取存在OLAP的维度
        int colNumber = columnIndexMap.get(unfoledDim);
        // ATTotal and ERpt are fetched once here, then written into child rows or OLAP filters in
        // the IRpt cases.
        DynamicObject atTotalObj = getSingleDynamicObject("AuditTrail", "ATTotal");
        DynamicObject erptObj = getSingleDynamicObject("Process", "ERpt");
        // With money this holds all descendants of the unfold member, or the full Process child
        // chain, and it only limits the OLAP query. The next call, with money null, yields the
        // direct children or the unfold list, which are the rows actually returned.
        DynamicObjectCollection sonInfo = getSonInfo(sheet, modelId, unfoledCell, unfoledDim, columnIndexMap, unfoldMap, orgCurrencyMap, money,flag);
        //获取子节点数据
        DynamicObjectCollection nextChildren = getSonInfo(sheet, modelId, unfoledCell, unfoledDim, columnIndexMap, unfoldMap, orgCurrencyMap, null,flag);
        //找出生效的子节点
        sonInfo = filterEffectiveMember(unfoledDim,sonInfo,this.globalDataBizMap.get("Year").getNumber(),this.globalDataBizMap.get("Period").getId(),this.globalDataBizMap.get("Scenario").getId());
        // After filterEffectiveMember has dropped skipped AuditTrail members or out-of-structure
        // orgs, an empty set leaves nothing to show.
        if(sonInfo==null||sonInfo.isEmpty()){
            return result;
        }
        // With money, OLAP is asked for every effective org below the origin org plus the origin
        // org itself.
        if(money){
            lookupOrgs = getEffectiveOrg(rowNumber,sheet,columnIndexMap,currentOrg.getString("longnumber"));
            lookupOrgs.add(currentOrg);
        }
        boolean isUnfoldDimOrg = false;
        // For a Process unfold that DataTraceHelper lets spread over orgs, each direct effective
        // child org gets its own rows (isUnfoldDimOrg). Otherwise all rows belong to the origin
        // org.
        if("Process".equalsIgnoreCase(unfoledDim)){
            if(DataTraceHelper.isCanUnfoldProcessEC(sheet,rowNumber, columnIndexMap,unfoldMap)){
                isUnfoldDimOrg = true;
                extendsOrgs = getEffectiveOrg(rowNumber, sheet,columnIndexMap,null);
            }else {
                extendsOrgs.add(currentOrg);
            }
        }else {
            extendsOrgs.add(currentOrg);
        }
        // orgDimMap must cover every org that can appear in a row, so it is filled from the same
        // collection sent to OLAP.
        buildSonNode(Objects.nonNull(lookupOrgs)?lookupOrgs:extendsOrgs, orgDimMap);
        // A null set means setOLAPFilterFromSheet found no orgs to query.
        MDResultSet set = getDataFromOLAP(sheet, rowNumber, colNumber, sonInfo, columnIndexMap,
                    Objects.nonNull(lookupOrgs)?lookupOrgs:extendsOrgs, unfoldMap, atTotalObj, unfoledDim, convertFormula, orgCurrencyMap, erptObj, money);
        // isAuditChidData returns null when OLAP already has rows for a direct child, and the
        // normal path runs. A result keyed AuditTrail switches the unfold to the AuditTrail
        // children instead.
        if(money){
            auditOrEcChildren = isAuditChidData(isUnfoldDimOrg, set, extendsOrgs, unfoledDim, nextChildren,
                    currencyCell.getUserObject("number").toString(), unfoldMap,
                    columnIndexMap, auditTrailCell, modelId,flag,nextChildrenforAudittail);
            if(Objects.nonNull(auditOrEcChildren) && auditOrEcChildren.keySet().contains("AuditTrail")){
                unfoledDim = "AuditTrail";
                unfoledCell = auditTrailCell;
                sonInfo = nextChildrenforAudittail;
            }
        }

        // Rows are built over nextChildren, the direct children, even when money widened the OLAP
        // query to descendants.
        List<Map<String, Object>> realList = getRealListUnfoldByOrg(unfoledDim,set,extendsOrgs,nextChildren,
                isUnfoldDimOrg, money,auditOrEcChildren, currentOrg,
                this.globalDataBizMap.get("Currency").getNumber());
        //返回的数据去0判断
        filterRealList(realList, unfoledDim, columnIndexMap, sheet, unfoledCell, money);
        // The zero-row filter can empty the list when money is false.
        if(realList.isEmpty()){
            return result;
        }else{
            // Child members are indexed by number so each result row can find its member object.
            Map<String, DynamicObject> sonDimMap = new HashMap<>(16);
            buildSonNode(sonInfo, sonDimMap);
            //逐行构建返回数据
            int curRowNumber = rowNumber;
            List<Map<String,Object>> rows = new ArrayList<>();
            // Rows without an amount are skipped and do not use up a sheet row. So sheet rows stay
            // contiguous: the first kept result goes to row 2, the next to row 3.
            for (Map<String, Object> row : realList) {
                Object value = row.get(FacTabFieldDefEnum.FIELD_MONEY.getField());
                if(value!=null){
                    curRowNumber++;
                    rows.add(buildSingleNewRow(rowNumber, curRowNumber, sheet,sonDimMap, columnIndexMap, row,atTotalObj,unfoledDim,unfoldMap,orgDimMap,orgCurrencyMap,convertFormula,erptObj));
                }
            }
            return rows;

        }
    }

    /**
     * Writes one result row into sheet row curRowNumber, then reads that row back into the map the
     * caller receives. rowNumber still points at the origin row, because the EC and IRpt checks
     * concern the clicked combination, not the new row. clickDimNumber here is the dimension
     * actually unfolded.
     */
    private Map<String,Object> buildSingleNewRow(int rowNumber, int curRowNumber, Sheet sheet, Map<String, DynamicObject> sonDimMap, Map<String, Integer> columnIndexMap, Map<String, Object> row, DynamicObject atTotalObj, String clickDimNumber, Map<String, List<String>> unfoldMap, Map<String, DynamicObject> orgDimMap, Map<String, String> orgCurrencyMap, BaseConvertFormula convertFormula, DynamicObject erptObj) {
        Map<String,Object> rowData = new HashMap<>(columnIndexMap.size());
        for(int j=0;j<sheet.getMaxColumnCount();j++){
            Cell dimCell = sheet.getCell(0,j);
            Cell curCell = sheet.getCell(curRowNumber,j);
            if(dimCell.getUserObject("number")!=null){
                String dimNumber = dimCell.getUserObject("number").toString();
                // The unfolded column shows the child member named by the result row, so that
                // member must be in sonDimMap.
                if (dimNumber.equals(clickDimNumber)){
                    buildSingleCellData(curCell, sonDimMap.get(row.get(clickDimNumber)),dimNumber);
                }else if(dimNumber.equals("Entity")&&"Process".equalsIgnoreCase(clickDimNumber) && DataTraceHelper.isCanUnfoldProcessEC(sheet,rowNumber,columnIndexMap,unfoldMap)){
                    String orgNum = (String) row.get("Entity");
                    if(orgNum==null||orgNum.length()==0){
                        continue;
                    }
                    buildSingleCellData(curCell, orgDimMap.get(orgNum),dimNumber);
                } else if (isExistAuditTrailDimension() && dimNumber.equals("AuditTrail")&& (Objects.equals(clickDimNumber,"Process") &&DataTraceHelper.isIRptEC(sheet,rowNumber,columnIndexMap,unfoldMap) ||
                        (DataTraceHelper.needChangeAudiForIRptNotEC(sheet,rowNumber,columnIndexMap,orgCurrencyMap,convertFormula)))){
                    // In these IRpt cases the child row is shown at ATTotal, matching the
                    // AuditTrail filter set in setOLAPFilterFromSheet.
                    buildSingleCellData(curCell, atTotalObj,dimNumber);
                } else if (dimNumber.equals("Process") && "Currency".equalsIgnoreCase(clickDimNumber) && DataTraceHelper.isIRptNotEC(sheet,rowNumber,columnIndexMap,orgCurrencyMap)) {
                    // For a Currency unfold on an IRptNotEC row the Process column shows ERpt,
                    // matching the ERpt filter sent to OLAP.
                    buildSingleCellData(curCell, erptObj,dimNumber);
                }else if (dimNumber.equalsIgnoreCase(fMoneyColName)) {

                    // The amount is also returned as TraceData; the read-back loop skips this
                    // column even though it is flagged.
                    curCell.setValue(row.get(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                    curCell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
                } else if (globalDataBizMap.containsKey(dimNumber)) {
                    // Other dimension columns repeat the origin member. Only userObjects are set,
                    // since only they are read back.
                    curCell.setUserObject("number", globalDataBizMap.get(dimNumber).getNumber());
                    curCell.setUserObject("name", globalDataBizMap.get(dimNumber).getName());
                    curCell.setUserObject("id", globalDataBizMap.get(dimNumber).getId());
                    curCell.setUserObject("level", globalDataBizMap.get(dimNumber).getLevel());
                    curCell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
                    // A non-leaf origin member gets a plus sign only for dimensions other than
                    // Process, AuditTrail and Entity, because unfoldFiled is always Entity.
                    curCell.setUserObject("isNeedAddPlus", globalDataBizMap.get(dimNumber).isLeaf()?false:isNeedAddPlus(unfoldFiled,dimNumber));
                    if(globalDataBizMap.get(dimNumber).isLeaf()){
                        curCell.setUserObject("isleaf",1);
                    }
                }
            }
        }
        // This second pass decides, from what the new row now shows, whether its org can be
        // expanded further.
        Cell processCell = sheet.getCell(curRowNumber, columnIndexMap.get("Process"));
        Cell auditCell = columnIndexMap.containsKey("AuditTrail") ? sheet.getCell(curRowNumber, columnIndexMap.get("AuditTrail")) : null;
        Cell orgCell = sheet.getCell(curRowNumber, columnIndexMap.get("Entity"));
        // Only this branch runs. The org gets a plus sign when the row's Process or AuditTrail
        // member is not a leaf, or when the org is not a leaf and a Process unfold exists for the
        // row.
        if(unfoldFiled.equalsIgnoreCase("Entity")){
            if (processCell.getUserObject("isleaf") == null || (auditCell != null && auditCell.getUserObject("isleaf") == null) ||
                    (orgCell.getUserObject("isleaf") == null && DataTraceHelper.getProcessForUnfold(sheet, curRowNumber, unfoldMap, columnIndexMap, false) != null)) {
                orgCell.setUserObject("isNeedAddPlus", true);
            }
        }else{
            if (orgCell.getUserObject("isleaf") == null && DataTraceHelper.getProcessForUnfold(sheet, curRowNumber, unfoldMap, columnIndexMap,false) != null) {
                orgCell.setUserObject("isNeedAddPlus", true);
            }
        }
        //获取短号和当前选择维度编码
        Map<String, String> short2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(globalModelNumber);
        // The short number whose full number equals the unfolded dimension, or null when none
        // does; with null the shield-rule check below never matches.
        String clickDimShortNumber = getClickDimShortNumber(clickDimNumber,short2NumberMap);
        //获取不能聚合日志
        Recorder<Boolean> noAgg = new Recorder(false);
        // Reads the row back. Each flagged cell except fMoney becomes a map of MemberId,
        // MemberName, MemberNumber and IsNeedAddPlus, keyed by dimension number. rMoney cells
        // carry no flag in child rows, so they never appear.
        for(int j=0;j<sheet.getMaxColumnCount();j++){
            Cell dimCell = sheet.getCell(0,j);
            Cell curCell = sheet.getCell(curRowNumber,j);
            if(dimCell.getUserObject("number")!=null){
                String dimNumber = dimCell.getUserObject("number").toString();
                Map<String,Object> data = new HashMap<>();
                if(curCell.getUserObject("cellFlag")!=null){
                    if(!dimNumber.equalsIgnoreCase(fMoneyColName)){
                        data.put("MemberId",curCell.getUserObject("id"));
                        data.put("MemberName",curCell.getUserObject("name"));
                        data.put("MemberNumber",curCell.getUserObject("number"));
                        data.put("IsNeedAddPlus",curCell.getUserObject("isNeedAddPlus"));
                        rowData.put(dimNumber, data);
                        // Entity and Process are left out of the aggregation check.
                        if(!dimNumber.equals("Entity")&&!dimNumber.equals("Process")){
                            IDNumberTreeNode expandMember = MemberReader.findMemberByNumber(this.globalModelNumber, dimNumber, curCell.getUserObject("number").toString());
                            // For the unfolded dimension the row is ignored when the child
                            // member's aggregation operator is SKIP. The flag only accumulates, so
                            // one such cell marks the whole row.
                            if(clickDimNumber.equals(dimNumber)){
                                noAgg.setRecord(noAgg.getRecord() || AggOprtEnum.SKIP.name.equals(expandMember.getAggOprt()));
                            }else {
                                // For other dimensions the member's shield rule is a comma list of
                                // dimension short numbers. If it lists the unfolded dimension's
                                // short number, the row is ignored: rule "X,Y" with clicked short
                                // number "Y" sets the flag.
                                String rule = ShieldRuleBulider.getRuleStrByMem(expandMember.getDimId(), expandMember.getId());
                                if(rule!=null){
                                    String[] dimShortNumbers = rule.split(",");
                                    for (String num:dimShortNumbers){
                                        if(num.equals(clickDimShortNumber)){
                                            noAgg.setRecord(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // These top-level keys sit beside the dimension maps; getDataTraceChildsLoop reads
        // TraceData as the next level's origin amount.
        rowData.put("IsIgnoreRow",noAgg.getRecord());
        rowData.put("Hyperlink",dealSpecialCell(sheet, columnIndexMap, curRowNumber));
        rowData.put("TraceData",row.get(FacTabFieldDefEnum.FIELD_MONEY.getField()));
        return rowData;
    }

    /**
     * Reverse lookup by linear scan. If several short numbers map to the same number, the first
     * one the iteration reaches wins.
     */
    private String getClickDimShortNumber(String clickDimNumber, Map<String, String> short2NumberMap) {
        for (Map.Entry<String, String> entry : short2NumberMap.entrySet()) {
            if(entry.getValue().equals(clickDimNumber)){
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Sets the row's Hyperlink flag. Process members in doNotShowHyperlink, and a non-leaf EJE,
     * never link. Otherwise a link needs an AuditTrail dimension, an AuditTrail member that
     * isEntryAdjusted accepts, and a leaf Account member. When AuditTrail exists, the row's
     * AuditTrail cell must hold a number.
     */
    private boolean dealSpecialCell(Sheet sheet, Map<String, Integer> columnIndexMap, int inserRowNum) {
        Cell audiCell = null;
        String audiNum = null;
        if(isExistAuditTrailDimension()){
            audiCell = sheet.getCell(inserRowNum, columnIndexMap.get("AuditTrail"));
            audiNum = audiCell.getUserObject("number").toString();
        }
        Cell processCell = sheet.getCell(inserRowNum, columnIndexMap.get("Process"));
        Cell accountCell = sheet.getCell(inserRowNum, columnIndexMap.get("Account"));
        if(doNotShowHyperlink.contains(processCell.getUserObject("number").toString())||
                (("EJE").equals(processCell.getUserObject("number").toString())&&
                        ("EJE").equals(processCell.getUserObject("number").toString())&& processCell.getUserObject("isleaf") == null)){
            return false;
        } else if (audiNum!=null && isEntryAdjusted(audiNum) && accountCell.getUserObject("isleaf") != null) {
            return true;
        }
        return false;

    }

    /**
     * Queries the model's AuditTrail member by number and compares its datasource with "3". The
     * member must exist for its datasource to be read.
     */
    private boolean isEntryAdjusted(String number) {
        QFilter qFilter = new QFilter("model", "=", globalModelId);
        qFilter.and("number", "=", number);
        DynamicObject auditTrailObject = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("AuditTrail"), "datasource", new QFilter[]{qFilter});
        String datasource = auditTrailObject.getString("datasource");
        return "3".equals(datasource);
    }

    /**
     * Fills a cell from a member DynamicObject. Leaves get isleaf 1 and no plus sign. A non-leaf
     * gets a plus only when isNeedAddPlus allows the column's dimension: a non-leaf Account member
     * gets one, a non-leaf Process member does not. The parameter names the column's dimension,
     * which need not be the clicked one.
     */
    private void buildSingleCellData(Cell cell, DynamicObject dim, String clickDimNumber) {
        boolean isNeedAdd = false;
        if(dim.getBoolean("isleaf")){
            isNeedAdd = false;
            cell.setUserObject("isleaf",1);
        }else if(isNeedAddPlus(unfoldFiled,clickDimNumber)){
            isNeedAdd = true;
        }
        cell.setValue(dim.getString("name"));
        cell.setUserObject("number", dim.getString("number"));
        cell.setUserObject("name", dim.getString("name"));
        cell.setUserObject("id", dim.getLong("id"));
        cell.setUserObject("level", dim.getString("level"));
        cell.setUserObject("isNeedAddPlus", isNeedAdd);
        cell.setUserObject("cellFlag",GlobalIdUtil.genStringId());
    }
    /**
     * 获取返回数据
     */
    private List<Map<String, Object>> getRealListUnfoldByOrg(String clickDimNumber, MDResultSet set,
                                                             DynamicObjectCollection currentOrgs,
                                                             DynamicObjectCollection sonInfo,
                                                             boolean isUnfoldDimOrg, boolean money, HashMap<String, HashMap<String, String>> auditOrEcChildren ,
                                                             DynamicObject currentOrg,String currency) {
        // Here sonInfo is the direct-children list passed by the caller, and currentOrgs is the
        // org list used both for the EC pairing and for filtering OLAP rows.
        Set<String> extendDims = sonInfo.parallelStream().map(s -> s.getString("number")).collect(Collectors.toSet());
        // Starts empty, so a null or empty set leads to the fall-back paths below instead of an
        // error.
        List<Row> effectList = new ArrayList<>(0);
        if (set != null && set.getFetchSize() != 0) {
            effectList = getEffectOLAPResultList(clickDimNumber, set, currentOrgs);
        }
        List<Map<String, Object>> realList = new LinkedList<>();
        Map<String, Row> rowMap = null;
        // exist notes whether any effective row is already in the origin currency; below it
        // decides whether other-currency rows are dropped or shown with zero.
        Row exist = effectList.stream().filter(row -> row.getString("Currency").equals(currency)).findAny().orElse(null);
        // With money and no effective rows, the rows come straight from isAuditChidData, each with
        // a zero amount.
        if(money && effectList.size()==0){
            if(Objects.nonNull(auditOrEcChildren) && auditOrEcChildren.size()>0){
                // In EC mode the inner map is org number to member number: {"O1": "P2"} under
                // Process gives a row with Process P2, Entity O1 and amount 0.
                if(isUnfoldDimOrg){
                    for(Map.Entry<String,HashMap<String,String>> entry:auditOrEcChildren.entrySet()){
                        HashMap<String,String>  values = entry.getValue();
                        for(Map.Entry<String,String > temp:values.entrySet()){
                            Map<String, Object> tempRow = new HashMap<>(4) ;
                            tempRow.put(entry.getKey(),temp.getValue());
                            tempRow.put(DimTypesEnum.ENTITY.getNumber(),temp.getKey());
                            tempRow.put(FacTabFieldDefEnum.FIELD_MONEY.getField(),BigDecimal.ZERO);
                            realList.add(tempRow);
                        }
                    }
                    return realList ;
                }else{
                    // Otherwise the inner map is member number to org number, but every row is
                    // pinned to the origin org.
                    for(Map.Entry<String,HashMap<String,String>> entry:auditOrEcChildren.entrySet()){
                        HashMap<String,String>  values = entry.getValue();
                        for(Map.Entry<String,String > temp:values.entrySet()){
                            Map<String, Object> tempRow = new HashMap<>(4) ;
                            tempRow.put(entry.getKey(),temp.getKey());
                            tempRow.put(DimTypesEnum.ENTITY.getNumber(),currentOrg.getString("number"));
                            tempRow.put(FacTabFieldDefEnum.FIELD_MONEY.getField(),BigDecimal.ZERO);
                            realList.add(tempRow);
                        }
                    }
                    return realList ;
                }

            }
        }
            // Effective rows whose unfolded member is not a direct child are dropped before the
            // keys are built.
            if(money && effectList.size()>0){
                effectList = effectList.parallelStream().filter(row -> sonInfo.parallelStream().map(s-> s.getString("number")).collect(Collectors.toList()).contains(row.getString(clickDimNumber))).collect(Collectors.toList());
            }
            // rowMap keys are member_org in EC mode, such as "P1_O2", and the bare member number
            // otherwise.
            rowMap = getRowMap(isUnfoldDimOrg, effectList, clickDimNumber);
            if(isUnfoldDimOrg){
                // Every child is paired with every org, so 3 children and 2 orgs give up to 6
                // rows.
                for(DynamicObject son:sonInfo){
                    for(DynamicObject org:currentOrgs){
                        Map<String, Object> tmp = new HashMap<>();
                        String sonNumber = son.getString("number");
                        String orgNumber = org.getString("number");
                        String number = sonNumber + "_" + orgNumber;
                        tmp.put(clickDimNumber, sonNumber);
                        tmp.put("Entity",orgNumber);
                        if (rowMap.containsKey(number) && rowMap.get(number) != null) {
                            if(money){
                                // With money, a row in another currency is dropped when some row
                                // is already in the origin currency. When none is, it stays,
                                // tagged with its currency and zero, except for Currency unfolds.
                                // Rows in the origin currency keep their amount.
                                if(Objects.nonNull(exist) && !Objects.equals(currency,rowMap.get(number).getString("Currency"))){
                                    continue;
                                }else if(!Objects.nonNull(exist) && !Objects.equals(currency,rowMap.get(number).getString("Currency")) && !Objects.equals(clickDimNumber,"Currency")){
                                    tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                                    tmp.put("Currency",rowMap.get(number).getString("Currency"));
                                }else{
                                    tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), rowMap.get(number).getBigDecimal("FMONEY"));
                                }
                                if(!extendDims.contains(rowMap.get(number).getString(clickDimNumber))){
                                    tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                                }
                            }else{
                                tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), rowMap.get(number).getBigDecimal("FMONEY"));
                            }
                            realList.add(tmp);
                        }else if(globalIsContainSon){
                            // Missing combinations are shown, with zero, only when
                            // globalIsContainSon asks for them.
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            realList.add(tmp);
                        }
                    }
                }
            }else{
                // Without EC each child gives at most one row for the origin org, and children
                // without OLAP data are omitted whatever globalIsContainSon says.
                for(DynamicObject son:sonInfo){
                    Map<String, Object> tmp = new HashMap<>();
                    String number = son.getString("number");
                    tmp.put(clickDimNumber,number);
                    tmp.put("Entity",currentOrg.getString("number"));
                    if (rowMap.containsKey(number) && rowMap.get(number) != null) {
                        if(money){
                            // In this branch the first check only sets the currency and a zero.
                            // The second check is then skipped, so when exist is non-null a
                            // foreign-currency row keeps the zero amount and the foreign
                            // currency tag.
                            if(Objects.nonNull(exist) && !Objects.equals((currency),rowMap.get(number).getString("Currency"))){
                                tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                                tmp.put("Currency",rowMap.get(number).getString("Currency"));
                            }else if(!Objects.nonNull(exist) && !Objects.equals((currency),rowMap.get(number).getString("Currency")) && !Objects.equals(clickDimNumber,"Currency")){
                                tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                                tmp.put("Currency",rowMap.get(number).getString("Currency"));
                            }else{
                                tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), rowMap.get(number).getBigDecimal("FMONEY"));
                            }
                            if(!extendDims.contains(rowMap.get(number).getString(clickDimNumber))){
                                tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            }
                        }else{
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), rowMap.get(number).getBigDecimal("FMONEY"));
                        }
                        realList.add(tmp);
                    }
                }
            }
        return realList;
    }


    /**
     * Later rows with the same key replace earlier ones. In EC mode the org part is the second
     * underscore-separated piece: Entity "R_O2" on member P1 gives key "P1_O2".
     */
    private Map<String, Row> getRowMap(boolean isUnfoldDimOrg, List<Row> effectList, String clickDimNumber) {
        Map<String, Row> rowMap = new HashMap<>(16);
        for(Row row:effectList){
            if(isUnfoldDimOrg){
                String orgNumber =  row.getString("Entity");
                if(orgNumber!=null&&orgNumber.split("_").length>1){
                    orgNumber = orgNumber.split("_")[1];
                }
                rowMap.put(row.getString(clickDimNumber) + "_" + orgNumber, row);
            }else{
                rowMap.put(row.getString(clickDimNumber), row);
            }
        }
        return rowMap;
    }


    /**
     * Keeps the OLAP rows that pass judgeIsIgnore and whose org is among orgSonCol. An index stays
     * -1 when the query did not select Entity or Process, which disables the check that needs it.
     * The set is consumed with next(), so it must be positioned before its first row.
     */
    private List<Row> getEffectOLAPResultList(String clickDimNumber, MDResultSet set, DynamicObjectCollection orgSonCol) {
        List<Row> effectList = new ArrayList<>(set.getFetchSize());
        MDResultSetMetaData md = set.getMetaData();
        Set<String> orgs = orgSonCol.stream().map(s -> s.getString("number")).collect(Collectors.toSet());
        int orgIndex = -1;
        int processIndex = -1;
        for(MDColumn mdColumn : md.getMetaDatas()){
            if("Entity".equalsIgnoreCase(mdColumn.getMdName())){
                orgIndex = mdColumn.getColIndex();
            }else if("Process".equalsIgnoreCase(mdColumn.getMdName())){
                processIndex = mdColumn.getColIndex();
            }
        }
        while(set.next()){
            Row row = set.getRow();
            if(!judgeIsIgnore(orgIndex,processIndex,clickDimNumber,row)){
                if(orgsIsContains(orgs, row, Objects.equals(orgIndex, -1))){
                    effectList.add(row);
                }
            }

        }
        return effectList;
    }
    /**
     * 过滤生效数据
     */
    private DynamicObjectCollection filterEffectiveMember(String clickDimNumber,  DynamicObjectCollection sonInfo, String yearNumber, long periodId, long scenarId) {
        // The same collection is returned, so the Entity filtering has to act on it in place;
        // other dimensions pass through unchanged.
        if ("AuditTrail".equals(clickDimNumber)) {
            sonInfo = getAuditTrailCol(sonInfo) ;
        }
        // 获取合并口径生效的组织数据
        if ("Entity".equalsIgnoreCase(clickDimNumber)) {
            FilterOrgStructParam param = new FilterOrgStructParam(globalModelId, scenarId, yearNumber, periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(param, sonInfo);
        }
        return sonInfo;
    }

    /**
     * 获取子节点数据
     *
     * @param sheet        表
     * @param modelId      模型id
     * @param clickCell    点中cell
     * @param clickDimName 点中维度的number
     * @param money        子节点获取什么数据
     */
    private DynamicObjectCollection getSonInfo(Sheet sheet, long modelId, Cell clickCell, String clickDimName,
                                               Map<String, Integer> columnIndexMap, Map<String, List<String>> unfoldMap, Map<String, String> orgCurrencyMap, Boolean money,Boolean ignoreAT) {
        // Picks the children of clickCell's member in one of three ways. Process with an unfold
        // list takes the listed non-shared members, Currency takes the org's own currency, and
        // anything else takes direct children by parent id.
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Loaded by the cell's id from this dimension's entity; only its longnumber is used, in
        // the money case.
        DynamicObject current = BusinessDataServiceHelper.loadSingle(clickCell.getUserObject("id"), DimEntityNumEnum.getEntieyNumByNumber(clickDimName));
        // The row comes from the clicked cell, so the method works for any sheet row.
        int rowNumber = clickCell.getRow();
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
        Cell currencyCell = sheet.getCell(rowNumber, columnIndexMap.get("Currency"));
        Cell audiCell = null;
        if(columnIndexMap.containsKey("AuditTrail")){
            audiCell = sheet.getCell(rowNumber, columnIndexMap.get("AuditTrail"));
        }
        if ("Process".equalsIgnoreCase(clickDimName)
                && DataTraceHelper.getProcessForUnfold(sheet,rowNumber,unfoldMap,columnIndexMap,ignoreAT) != null) {
            // Shared members are excluded so each Process member appears only once.
            qFilter.and("storagetype","!=", StorageTypeEnum.SHARE.index);
            qFilter.and("number", "in", DataTraceHelper.getProcessForUnfold(sheet,rowNumber,unfoldMap,columnIndexMap,ignoreAT));
        } else if ("Currency".equalsIgnoreCase(clickDimName)) {
            // A Currency unfold yields only members numbered as the currency mapped to the row's
            // org.
            qFilter.and("number", "=", orgCurrencyMap.get(orgCell.getUserObject("number").toString()));
        } else {
            qFilter.and("parent.id", "=", clickCell.getUserObject("id"));
        }
        // A null money is treated like false.
        if (Objects.equals(money, true)) {
            // Process with money collects the whole child chain through
            // DataTraceHelper.getAllChildrenNodes, removes duplicates and skips the query below.
            if("Process".equalsIgnoreCase(clickDimName)){
               DynamicObjectCollection result =  new DynamicObjectCollection();
               result = DataTraceHelper.getAllChildrenNodes("Process",processCell.getUserObject("number").toString(),
                        LongUtil.toLong(processCell.getUserObject("id")),currencyCell.getUserObject("number").toString(),
                        unfoldMap, columnIndexMap, result, modelId,audiCell,ignoreAT);
               return result.parallelStream().distinct().collect(Collectors.toCollection(DynamicObjectCollection::new));

            }
            else if ("Currency".equalsIgnoreCase(clickDimName)) {
                qFilter.and("number", "=", orgCurrencyMap.get(orgCell.getUserObject("number").toString()));
            } else {
                // The filter is rebuilt, not extended. The longnumber prefix match returns the
                // member itself and every member whose longnumber begins with its text: "01!02"
                // matches "01!02" and "01!02!03".
                qFilter = (new QFilter("model", "=", modelId)).and(new QFilter("longnumber", "like", current.getString("longnumber") + "%"));
            }
        }
        // Results come back in dseq order, which becomes the order of the returned rows.
        return QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(clickDimName), "id,name,number,isleaf,level,storagetype", new QFilter[]{qFilter}, "dseq asc");
    }

    /**
     * 设置OLAP数据库条件并查询
     *
     * @param sheet      表
     * @param rowNumber  行号
     * @param colNumber  列号
     * @param sonInfo    子节点缓存
     */
    private MDResultSet getDataFromOLAP(Sheet sheet, int rowNumber, int colNumber, DynamicObjectCollection sonInfo, Map<String, Integer> columnIndexMap, DynamicObjectCollection orgSonCol, Map<String, List<String>> unfoldMap, DynamicObject atTotalObj, String clickDimNumber, BaseConvertFormula convertFormula, Map<String, String> orgCurrencyMap, DynamicObject erptObj, Boolean money) {
        // Builds an OLAP query for FMONEY at the origin Year, Period and Scenario, taking the
        // other dimension filters from the sheet row. Returns null when setOLAPFilterFromSheet
        // finds no orgs to query.
        SQLBuilder sql = new SQLBuilder(this.globalModelNumber);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        sql.addFilter("Year", new String[]{this.globalDataBizMap.get("Year").getNumber()});
        sql.addFilter("Period", new String[]{this.globalDataBizMap.get("Period").getNumber()});
        sql.addFilter("Scenario", new String[]{this.globalDataBizMap.get("Scenario").getNumber()});
        if(setOLAPFilterFromSheet(sheet, rowNumber, colNumber, sonInfo, columnIndexMap, orgSonCol, unfoldMap, atTotalObj, sql,convertFormula,orgCurrencyMap,erptObj,clickDimNumber)){
            return  null;
        }
        // A dimension outside selectDimList, such as Account, is selected with Process, Currency
        // and, when present, AuditTrail. Entity is added only with money, where rows must be
        // matched to orgs. Process and the listed dimensions use the fixed lists.
        if(!"Process".equalsIgnoreCase(clickDimNumber) && !isInSelectDimList(clickDimNumber)){
            if(!isExistAuditTrailDimension()){
                if(money){
                    sql.addSelectField(new String[]{clickDimNumber, "Process","Currency","Entity"});
                }else {
                    sql.addSelectField(new String[]{clickDimNumber, "Process","Currency"});
                }
            }else{
                if(money){
                    sql.addSelectField(new String[]{clickDimNumber, "Process", "AuditTrail", "Currency","Entity"});
                }else {
                    sql.addSelectField(new String[]{clickDimNumber, "Process", "AuditTrail", "Currency"});
                }
            }
        }else if (!isExistAuditTrailDimension()){
            sql.addSelectField(selectDimListATCT);
        }else{
            sql.addSelectField(selectDimList);
        }
        return OlapServiceHelper.queryData(sql);
    }

    /**
     * Adds one filter per sheet column and returns true only when an EC Process unfold has no orgs
     * to query. Columns whose row cell has no number, such as fMoney and rMoney, get no filter.
     */
    private boolean setOLAPFilterFromSheet(Sheet sheet, int rowNumber, int colNumber, DynamicObjectCollection sonInfo, Map<String, Integer> columnIndexMap, DynamicObjectCollection orgSonCol, Map<String, List<String>> unfoldMap, DynamicObject atTotalObj, SQLBuilder sql, BaseConvertFormula convertFormula, Map<String, String> orgCurrencyMap, DynamicObject erptObj, String clickDimNumber) {
        Cell fMoney = sheet.getCell(rowNumber, columnIndexMap.get("fMoney"));
        // Recomputed from the same cell, so it equals the caller's money flag.
        Boolean money = DataTraceHelper.checkZero(fMoney.getValue());
        for(int i=0;i<sheet.getMaxColumnCount();i++){
            Cell currentDimCell = sheet.getCell(0, i);
            String dimNumber = (String)currentDimCell.getUserObject("number");
            // The unfolded column is limited to the child members' numbers.
            if(i==colNumber){
                sql.addFilter(dimNumber, DataTraceHelper.getMembersFromCollection(sonInfo));
            } else if ("AuditTrail".equalsIgnoreCase(dimNumber) && (Objects.equals(clickDimNumber, "Process") || Objects.equals(clickDimNumber, "Currency")) && (DataTraceHelper.isIRptEC(sheet, rowNumber, columnIndexMap, unfoldMap) || (DataTraceHelper.needChangeAudiForIRptNotEC(sheet, rowNumber, columnIndexMap, orgCurrencyMap, convertFormula)))) {
                sql.addFilter(dimNumber, new String[]{atTotalObj.getString("number")});
            }  else if ("Entity".equalsIgnoreCase(dimNumber)) {
                // With money every effective org is queried. The child member numbers go to
                // dealOrgMemForOLAP, which rewrites org numbers when a member is an org-related
                // Process.
                if (money && Objects.nonNull(orgSonCol) && !orgSonCol.isEmpty()) {
                    sql.addFilter(dimNumber, dealOrgMemForOLAP(orgSonCol, Arrays.asList(DataTraceHelper.getMembersFromCollection(sonInfo))));
                } else if("Process".equalsIgnoreCase(clickDimNumber)){
                    if(DataTraceHelper.isCanUnfoldProcessEC(sheet, rowNumber, columnIndexMap, unfoldMap)){
                        // With no orgs there is nothing to query, and the caller gets a null set.
                        if(Objects.isNull(orgSonCol) || orgSonCol.isEmpty()){
                            return true;
                        }

                        // EC orgs are paired with the unfold list from getProcessForUnfold, not
                        // with sonInfo.
                        sql.addFilter(dimNumber, dealOrgMemForOLAP(orgSonCol, DataTraceHelper.getProcessForUnfold(sheet, rowNumber, unfoldMap, columnIndexMap,false)));
                    }else{
                        DynamicObjectCollection col = getOrgByOrgCell(sheet, rowNumber, columnIndexMap);
                        sql.addFilter(dimNumber, dealOrgMemForOLAP(col, Arrays.asList(DataTraceHelper.getMembersFromCollection(sonInfo))));
                    }
                }else{
                    // For other unfolds only the origin org is queried, rewritten against the
                    // origin Process member.
                    DynamicObjectCollection col = getOrgByOrgCell(sheet, rowNumber, columnIndexMap);
                    Cell processCell = sheet.getCell(rowNumber, columnIndexMap.get("Process"));
                    sql.addFilter(dimNumber,dealOrgMemForOLAP(col,Collections.singletonList(processCell.getUserObject("number").toString())));
                }
            }else if("Currency".equalsIgnoreCase(clickDimNumber) && "Process".equalsIgnoreCase(dimNumber) && DataTraceHelper.isIRptNotEC(sheet,rowNumber,columnIndexMap,orgCurrencyMap)){
                // Matches the ERpt member that buildSingleNewRow shows for IRptNotEC Currency
                // unfolds.
                sql.addFilter(dimNumber,new String[]{erptObj.getString("number")});
            }else if(!money || !"Currency".equalsIgnoreCase(dimNumber) && !"AuditTrail".equalsIgnoreCase(dimNumber)){
                Cell cell = sheet.getCell(rowNumber, i);
                if(cell.getUserObject("number")!=null){
                    sql.addFilter(dimNumber, new String[] { cell.getUserObject("number").toString() });
                }
            }
        }
        return false;
    }

    /**
     * Looks for child members whose data lies only below them. Returns null when the set already
     * has a row whose member is a direct child, whose org is effective and whose AuditTrail is a
     * direct AuditTrail child, or when a row has an empty Entity. Otherwise returns {dimension:
     * map}, empty when nothing matched. The map is org to member when unfoledDim, the EC flag, is
     * true, and member to org otherwise.
     */
    private HashMap<String, HashMap<String, String>> isAuditChidData(Boolean unfoledDim, MDResultSet set,
                                             DynamicObjectCollection orgSonCol, String extenddim,
                                             DynamicObjectCollection nextChild, String currencyNumber,
                                             Map<String, List<String>> unfoldMap,
                                             Map<String, Integer> columnIndexMap, Cell audiCell,Long modelId,Boolean flag,DynamicObjectCollection nextChildrenforAudittail) {
        // Rewound here and before the normal return, so getRealListUnfoldByOrg can read the set
        // from the start.
        set.beforeFirst();
        HashMap<String, HashMap<String, String>> result =  new HashMap<>(16);
        HashMap<String, String> resultmap = new HashMap<>(16);
        HashSet<String> validchildren = new HashSet<>(set.getCount());
        String myextenddim = extenddim;
        Set<String> extendDims = nextChild.parallelStream().map(s -> s.getString("number")).collect(Collectors.toSet());
        Set<String> extendOrgs = orgSonCol.parallelStream().map(s -> s.getString("number")).collect(Collectors.toSet());
        Set<String> extendAts = nextChildrenforAudittail.parallelStream().map(s -> s.getString("number")).collect(Collectors.toSet());
        List<String> belongtoMerOrg = Arrays.asList("CT","CSTE","SRPT","ADJT", "SADJ", "SCADJ", "SCCADJ","DADJ","EJET","SEJE","DEJE");
        while(set.next()){
            Row row = set.getRow();
            int orgIndex = -1;
            MDResultSetMetaData md = set.getMetaData();
            md.getMetaDatas().parallelStream().filter(s-> Objects.equals(s.getMdName(),"Entity"));
            // The Entity column index is looked up again for each row; -1 means the query selected
            // no Entity, and orgNum then stays null.
            for(MDColumn mdColumn : md.getMetaDatas()){
                if("Entity".equalsIgnoreCase(mdColumn.getMdName())){
                    orgIndex = mdColumn.getColIndex();
                }
            }
            String orgNum = null;
            if (orgIndex != -1) {
                orgNum = row.getString(DimTypesEnum.ENTITY.getNumber());
                if(orgNum==null||orgNum.length()==0){
                    return null;
                }
                // Org numbers may carry a prefix before an underscore; the second part is used, so
                // "R_O1" gives "O1".
                String[] orgNums = orgNum.split("_");
                if(orgNums.length>1){
                    orgNum = orgNums[1];
                }
            }
            // A row already at a direct child, an effective org and an AuditTrail child means
            // normal data exists, so nothing is substituted.
            if(extendDims.contains(row.getString(extenddim)) && extendOrgs.contains(orgNum) && extendAts.contains(row.getString("AuditTrail"))){
                set.beforeFirst();
                return null ;
            }
            // Maps the row's member to the direct child it lies under, the child itself included.
            String child = getExistNode(extenddim, nextChild, row.getString(extenddim), currencyNumber, unfoldMap, columnIndexMap, audiCell, modelId);
            if(Objects.nonNull(child) && extendDims.contains(child) ){
                // A child in belongtoMerOrg is skipped only when the first org in the collection
                // is a leaf. An empty orgSonCol skips nothing.
                if((orgSonCol.isEmpty() || !Objects.equals(orgSonCol.get(0).getBoolean("isleaf"),true) || !belongtoMerOrg.contains(child))){
                    validchildren.add(child);
                    if(unfoledDim){
                        // In EC mode one member is kept per org. When an org repeats,
                        // DataTraceHelper.getParentNumber decides whether this row's raw member,
                        // not the child, replaces the stored one.
                        if(resultmap.containsKey(orgNum)){
                           String currentProcess = row.getString(extenddim);
                           String process = resultmap.get(orgNum);
                            if(DataTraceHelper.getParentNumber(currentProcess,process,modelId)){
                                resultmap.put(orgNum,row.getString(extenddim));
                            }
                        }else{
                            resultmap.put(orgNum,child);
                        }
                    }else{
                        // Member to org; a later org for the same child overwrites the earlier
                        // one.
                        resultmap.put(child,orgNum);
                    }
                }

            }
            // Only while no child has matched and flag holds: the row's AuditTrail member is
            // mapped to an AuditTrail child, stored under the key "AuditTrail" in the same map,
            // and the result key becomes AuditTrail.
            if(flag && validchildren.size()==0){
                String auditchild = getExistNode("AuditTrail", nextChildrenforAudittail, row.getString("AuditTrail"), currencyNumber, unfoldMap, columnIndexMap, audiCell, modelId);
                if(Objects.nonNull(auditchild) && extendAts.contains(auditchild)){
                    resultmap.put("AuditTrail",auditchild);
                    myextenddim = "AuditTrail";
                }
            }
        }

        set.beforeFirst();
        // Keyed by the last chosen dimension; an empty result tells the caller there is nothing to
        // substitute.
        if(resultmap.size()>0){
            result.put(myextenddim,resultmap);
        }
        return result ;
    }

    /**
     * Returns the number of the first candidate in nextChild that equals value or has value among
     * its descendants, or null. Each candidate that does not match directly costs one
     * DataTraceHelper.getAllChildrenNodes call, and this runs once per OLAP row.
     */
    private String getExistNode(String extenddim, DynamicObjectCollection nextChild, String value,String currencyNumber,
                              Map<String, List<String>> unfoldMap,
                              Map<String, Integer> columnIndexMap,Cell audiCell,Long modelId){
        String resultstring = null;
        for(DynamicObject temp:nextChild){
            if(Objects.equals(temp.getString("number"),value)){
                return temp.getString("number");
            }else{
                DynamicObjectCollection result = new DynamicObjectCollection();
                DataTraceHelper.getAllChildrenNodes(extenddim,temp.getString("number"),temp.getLong("id"),currencyNumber,unfoldMap,columnIndexMap,result,modelId,audiCell,false);
                if(result.parallelStream().anyMatch(s->Objects.equals(s.getString("number"),value))){
                    return temp.getString("number");
                }
            }
        }
        return resultstring;
    }

    /**
     * Returns at once for a null or empty list. Only rows whose amount is the BigDecimal.ZERO
     * instance, compared by reference, are candidates, and only without money; isNotNormalData
     * decides whether each is removed. Removal is in place, so the caller's list shrinks.
     */
    private void filterRealList(List<Map<String, Object>> realList, String unfoldDimNumber, Map<String, Integer> columnIndexMap, Sheet sheet, Cell unfoldCell, Boolean money) {
        if(realList==null||realList.isEmpty()){
            return;
        }
        Iterator<Map<String, Object>> it = realList.iterator();
        while(it.hasNext()){
            Map<String, Object> rowData = it.next();
            if(rowData.get(FacTabFieldDefEnum.FIELD_MONEY.getField())== BigDecimal.ZERO && !money) {
                if(isNotNormalData(rowData, unfoldDimNumber, columnIndexMap, sheet, unfoldCell.getRow())){
                    it.remove();
                }
            }
        }
    }

    /**
     * Decides whether a zero row can be removed. For Process or AuditTrail unfolds, missing
     * members are taken from the clicked row and DataTraceHelper.isLeafNodeData is asked. Currency
     * rows are never removed. For other dimensions a row is removed only when the member and both
     * the Process and AuditTrail cells are leaves (a sheet without AuditTrail checks Process only).
     */
    private boolean isNotNormalData(Map<String, Object> rowData, String clickDimNumber, Map<String, Integer> columnIndexMap, Sheet sheet, int row) {
        if(isProcessOrAuditTrailUnfold(clickDimNumber)){
            // String.valueOf turns a missing userObject into the text "null", which is then passed
            // on as the member number.
            String processDim = rowData.get("Process")!=null ? rowData.get("Process").toString() : String.valueOf(sheet.getCell(row, columnIndexMap.get("Process")).getUserObject("number"));
            String auditDim = rowData.get("AuditTrail")!=null ? rowData.get("AuditTrail").toString() : columnIndexMap.containsKey("AuditTrail") ? String.valueOf(sheet.getCell(row, columnIndexMap.get("AuditTrail")).getUserObject("number")) : null;
            return DataTraceHelper.isLeafNodeData(processDim, auditDim, globalModelId);
        }
        else if("Currency".equalsIgnoreCase(clickDimNumber)){
            return false;
        }
        // The row's member must exist in the model, since isLeaf is read on the lookup result. The
        // Process and AuditTrail leaf checks use the origin row's cells, not the child row.
        boolean isleaf = MemberReader.findMemberByNumber(this.globalModelNumber,clickDimNumber,String.valueOf(rowData.get(clickDimNumber))).isLeaf();
        Cell processCell = sheet.getCell(row, columnIndexMap.get("Process"));
        Cell auditCell = columnIndexMap.containsKey("AuditTrail") ? sheet.getCell(row, columnIndexMap.get("AuditTrail")) : null;
        return isleaf && (auditCell == null || auditCell.getUserObject("isleaf") != null) && processCell.getUserObject("isleaf") != null;
    }

    /**
     * Fetches one member by model and number from the entity of dimName.
     */
    private DynamicObject getSingleDynamicObject(String dimName, String memNumber) {
        QFilter qFilter2 = new QFilter("model", "=", this.globalModelId);
        qFilter2.and("number", "=", memNumber);
        return QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimName), "id,name,number,isleaf,level", new QFilter[]{qFilter2});
    }

    /**
     * 过滤aggoprt等于5（跳过）的AT成员
     */
    private DynamicObjectCollection getAuditTrailCol(DynamicObjectCollection col) {

        // Re-queries the given AuditTrail ids and keeps those whose aggoprt is not "5". The
        // original objects come back in the order of the query result, matched by id as strings,
        // and each kept id costs one scan of col.
        List<Long> atIds = new ArrayList<>(10);
        for(DynamicObject at:col){
            Long id = at.getLong("id");
            atIds.add(id);
        }
        QFilter qFilter = new QFilter("model", "=", this.globalModelId);
        qFilter.and("id", "in", atIds);
        qFilter.and("aggoprt","!=","5");
        DynamicObjectCollection col1 = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber("AuditTrail"), "id", new QFilter[]{qFilter});
        DynamicObjectCollection colNew = new DynamicObjectCollection();
        for(DynamicObject dt1:col1){
            String id1 =  dt1.getString("id");
            for(DynamicObject at:col){
                String id =  at.getString("id");
                if(id1.equals(id)){
                    colNew.add(at);
                    break;
                }
            }
        }
        return colNew;
    }

    /**
     * Asked again on every call and needs globalModelNumber, so it only gives a model-specific
     * answer after getNodesChilds has set that field.
     */
    private boolean isExistAuditTrailDimension(){
        return MemberReader.isExistDimension(this.globalModelNumber, PresetConstant.AUDITTRIAL_DIM) ;
    }

    /**
     * 获取生效组织
     */
    private DynamicObjectCollection getEffectiveOrg(int rowNumber, Sheet sheet, Map<String, Integer> columnIndexMap,String isNeedChildData) {
        // Returns the effective child orgs of the row's org. With isNeedChildData null only direct
        // children are read; with a longnumber, every org below it. Orgs in the no-merge set for
        // this merge org are dropped, and filterByOrgVersion keeps those valid for the origin
        // Year, Period and Scenario.
        List<Long> yearIdList = new ArrayList<>(10);
        List<Long> periodIdList = new ArrayList<>(10);
        yearIdList.add(globalDataBizMap.get("Year").getId());
        periodIdList.add(globalDataBizMap.get("Period").getId());
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        // The origin org number is the left part of the no-merge keys.
        String mergeOrgNum = orgCell.getUserObject("number").toString();
        // 取出不参与合并的组织，格式为 合并组织编码!组织编码
        Set<String> noMergeOrgNumSet = MergeControlHelper.getNoMergeByNumber(globalModelId,
                globalDataBizMap.get("Scenario").getId(), yearIdList.get(0), periodIdList.get(0));

        DynamicObjectCollection orgCols = getBasicDimSon("Entity", sheet.getCell(rowNumber, columnIndexMap.get("Entity")).getUserObject("id").toString(),isNeedChildData);
        DynamicObjectCollection orgSonList = new DynamicObjectCollection();
        for (DynamicObject org : orgCols) {
            // A key joins merge org and org with "!": merge org "M" and child "C" give "M!C", and
            // a match removes C.
            if (!noMergeOrgNumSet.contains(mergeOrgNum + "!" +org.getString("number"))) {
                orgSonList.add(org);
            }
        }
        return filterByOrgVersion(orgSonList);
    }

    /**
     * 以年+期间+情景筛选生效组织
     */
    private DynamicObjectCollection filterByOrgVersion(DynamicObjectCollection dynamicObjects) {
        // Uses the same scenario, year and period as the OLAP query, so rows and orgs are judged
        // against one structure.
        Long modelId = this.globalModelId;
        String yearNumber = this.globalDataBizMap.get("Year").getNumber();
        long periodId = this.globalDataBizMap.get("Period").getId();
        long sceneId = this.globalDataBizMap.get("Scenario").getId();
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, yearNumber, periodId);
        List<DynamicObject> orgList = new ArrayList<>(dynamicObjects.size());
        dynamicObjects.forEach(org->orgList.add(org));
        // The filtering acts on orgList, which is then copied into a new collection; the input
        // collection is left as it was.
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgList);
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(orgList);
        return collection;
    }

    /**
     * 获取下级维度成员
     *
     * @param dimName  维度名称
     * @param member   成员id
     * @param isNeedChildData 非空时按该长编码取全部下级
     */
    private DynamicObjectCollection getBasicDimSon(String dimName, String member,String isNeedChildData) {
        QFilter qFilter2 = new QFilter("model", "=", this.globalModelId);
        QFilter qFilter = new QFilter("parent.id", "=", LongUtil.toLong(member));
        // member is used only for direct children; with isNeedChildData the longnumber prefix
        // alone selects the orgs.
        if(Objects.nonNull(isNeedChildData)){
            // "!%" after the longnumber matches descendants but not the org itself: "01!02" yields
            // "01!02!03" and "01!02!03!04", not "01!02".
            QFilter qf = new QFilter("longnumber", "like", isNeedChildData + "!%");
            return QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimName), "id,name,number,isleaf,level,longnumber", new QFilter[]{qFilter2, qf}, "dseq asc");
        }else{
            return QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimName), "id,name,number,isleaf,level,longnumber", new QFilter[]{qFilter2, qFilter}, "dseq asc");
        }

    }

    /**
     * 缓存子节点数据
     *
     * @param col
     * @param sonDimMap
     */
    private void buildSonNode(DynamicObjectCollection col, Map<String, DynamicObject> sonDimMap) {
        // Indexed by number; a later object with the same number replaces an earlier one.
        for (DynamicObject dim : col) {
            sonDimMap.put(dim.getString("number"), dim);
        }
    }

    /**
     * 获取支持穿透的组织
     *
     * @param col
     * @param memNumbers
     * @return
     */
    private String[] dealOrgMemForOLAP(DynamicObjectCollection col, List<String> memNumbers) {
        // Builds the Entity filter from each org's number, rewritten through OrgRelaMembSupplier
        // when a member is an org-related Process, and collected in a set. Two orgs and three
        // ordinary Process numbers give just the two org numbers. An empty memNumbers yields an
        // empty array.
        Set<String> memSet = new HashSet<>(16);
        for (DynamicObject obj : col) {
            String number = obj.getString("number");
            for (String mem : memNumbers) {
                String newMember = number;
                if (mem != null && OrgRelaProcessMembPool.isRelaProcess(mem)) {
                    OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(obj.getLong("id"), number, globalModelId);
                    newMember = supplier.access(newMember);
                }
                memSet.add(newMember);
            }
        }
        return memSet.toArray(new String[memSet.size()]);
    }

    private DynamicObjectCollection getOrgByOrgCell(Sheet sheet, int rowNumber, Map<String, Integer> columnIndexMap) {
        Cell orgCell = sheet.getCell(rowNumber, columnIndexMap.get("Entity"));
        DynamicObjectCollection col = new DynamicObjectCollection();
        // Only id and number are set, which is all dealOrgMemForOLAP reads.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        org.set("id", Long.valueOf(orgCell.getUserObject("id").toString()));
        org.set("number", orgCell.getUserObject("number").toString());
        col.add(org);
        return col;
    }

    /**
     * Case-insensitive membership test against selectDimList; it scans the whole array even after
     * a match.
     */
    private boolean isInSelectDimList(String clickDimNumber) {
        boolean result = false;
        for(String dimNum : selectDimList){
            if(dimNum.equalsIgnoreCase(clickDimNumber)){
                result = true;
            }
        }
        return  result;
    }

    private boolean isProcessOrAuditTrailUnfold(String clickDimNumber){
        return "Process".equalsIgnoreCase(clickDimNumber) || "AuditTrail".equalsIgnoreCase(clickDimNumber) ;

    }

    /**
     * Applies only to Process unfolds with both Entity and Process selected. An org value split on
     * "_" must have exactly two parts for an org-related Process and must not have two otherwise.
     * So "R_O1" passes only with an org-related Process, and "O1" only without one.
     */
    private boolean judgeIsIgnore(int orgIndex, int processIndex, String dimName, Row row) {
        boolean isIgnore = false;
        if (orgIndex != -1 && processIndex != -1 && "Process".equalsIgnoreCase(dimName)) {
            String[] orgNum = row.getValue(orgIndex).toString().split("_");
            if (OrgRelaProcessMembPool.isRelaProcess(row.getValue(processIndex).toString())) {
                if (orgNum.length != 2) {
                    isIgnore = true;
                }
            } else {
                if (orgNum.length == 2) {
                    isIgnore = true;
                }
            }
        }
        return isIgnore;
    }

    /**
     * A row passes when the query has no Entity column or its org is null. Otherwise its org,
     * after the underscore if there is one, must be in orgs.
     */
    private boolean orgsIsContains(Set<String>orgs,Row row,boolean notexsitOrg){
        if(notexsitOrg){
            return true;
        }
        String orgNum = row.getString(DimTypesEnum.ENTITY.getNumber()) ;
        if(Objects.nonNull(orgNum)){
            String[] orgNums = orgNum.split("_");
            if(orgNums.length>1){
                orgNum = orgNums[1];
            }
            return orgs.contains(orgNum) ;
        }
        return true;
    }

    /**
     * Returns false only for Entity under a Process unfoldFiled, or for Process, AuditTrail and
     * Entity under an Entity unfoldFiled; every other pair returns true.
     */
    private boolean isNeedAddPlus(String unfoldFiled,String clickDimName) {
        if(("Entity".equalsIgnoreCase(clickDimName) && "Process".equalsIgnoreCase(unfoldFiled))
        ){
            return false;
        }
        //科目 币种

        return !(("Process".equalsIgnoreCase(clickDimName) || "AuditTrail".equalsIgnoreCase(clickDimName) || "Entity".equalsIgnoreCase(clickDimName)) && "Entity".equalsIgnoreCase(unfoldFiled));
    }

}
