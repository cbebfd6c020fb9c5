package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.AnalyticsSolutionDataConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.util.ReportSourceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class MDQADataQueryHelper {
    private static final List<String> msvs = Lists.newArrayList("+  " + AnalyticsSolutionDataConstant.getMoreMessage(), "-  " + AnalyticsSolutionDataConstant.getMoreMessage());

    /**
     * Saves changed data cells to the OLAP model, first dropping every cell whose business status
     * is locked.
     */
    public static VerifyResult saveDataForMDQAD(Sheet sheet, long modelId, Map<String, Pair<Long, String>> pageDims) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        List<String> rcDims = new ArrayList<>(sheet.getRowHeader().getDimNums());
        rcDims.addAll(sheet.getColHeader().getDimNums());
        String currency = null;
        Pair<Long, String> orgPair = pageDims.get(PresetConstant.ENTITY_DIM);
        Pair<Long, String> processPair = pageDims.get(PresetConstant.PROCESS_DIM);
        Pair<Long, String> curPair = pageDims.get(PresetConstant.CURRENCY_DIM);
        QueryStatusCommandInfo qscinfo = new QueryStatusCommandInfo(modelNum);
        String proNum = null;
        boolean isNeedChange;
        // With entity, process and currency all fixed on the page, the DC/EC currency is resolved
        // once here. Otherwise the DC dimensions become cross dimensions so that currency, process
        // and entity can be resolved per cell in getCellSet.
        if (orgPair != null && processPair != null && curPair != null) {
            currency = curPair.p2;
            currency = replaceCurrency(currency, orgPair.p2, processPair.p2, modelId);
            isNeedChange = false;
            proNum = processPair.p2;
        } else {
            DCQueryHelper.dcdims.forEach(k -> {
                if (!rcDims.contains(k)) {
                    rcDims.add(k);
                }
            });
            isNeedChange = true;
        }
        // pageMap keeps every page member, even those also on rows or columns, because getCellSet
        // merges it into each cell's member map.
        Map<String, String> pageMap = new HashMap<>(16);
        for (Map.Entry<String, Pair<Long, String>> entry : pageDims.entrySet()) {
            String number = entry.getValue().p2;
            String k = entry.getKey();
            pageMap.put(k, number);
            if (rcDims.contains(k)) {
                continue;
            }
            // The status query keeps the original process and entity numbers; only the currency is
            // replaced for both the save and the lock check.
            String lockNumber = number;
            boolean isChangeCur = PresetConstant.CURRENCY_DIM.equals(k) && StringUtils.isNotEmpty(currency);
            if (isChangeCur) {
                number = currency;
                lockNumber = currency;
            } else if (PresetConstant.PROCESS_DIM.equals(k)) {
                number = replaceProcess(number);
            } else if (PresetConstant.ENTITY_DIM.equals(k)) {
                number = getRealOrgNum(number, proNum);
            }
            info.addfixedDimension(new String[]{k, number});
            qscinfo.addFixDimension(k, lockNumber);
        }
        info.setDimensions(rcDims);
        qscinfo.setCrossDimensions(rcDims);
        CellSet cellSet = getCellSet(sheet, modelId, isNeedChange, pageMap, rcDims, qscinfo);
        if (cellSet.getCount() > 0) {
            MDQueryAnalysisStyleHandle styleHandle = new MDQueryAnalysisStyleHandle();
            styleHandle.setKeyPacker(qscinfo, rcDims);
            styleHandle.setBizStatusQueryTypes(qscinfo, true);
            Map<String, StatusResult> resultMap = styleHandle.queryStatus(qscinfo);
            if (!resultMap.isEmpty()) {
                // Status keys hold "dim,member" pairs joined by ";" and are read by position, so
                // their order must match rcDims.
                int processIndex = rcDims.indexOf(DimTypesEnum.PROCESS.getNumber());
                int orgIndex = rcDims.indexOf(DimTypesEnum.ENTITY.getNumber());
                // locked cells are removed from the data to save
                resultMap.forEach((k, v) -> {
                    List<String> mems = new ArrayList<>(16);
                    String[] dims = k.split(";");
                    for (String dim : dims) {
                        String[] split = dim.split(",");
                        if (split.length == 2) {
                            mems.add(split[1]);
                        }
                    }
                    // Saved cells carry the replaced process number (for example "EIRpt" becomes
                    // "IRpt"), so the key must be replaced the same way before removal.
                    if (processIndex != -1) {
                        String processNum = mems.get(processIndex);
                        mems.set(processIndex, replaceProcess(processNum));
                    }
                    cellSet.remove(mems.toArray(new String[0]));
                    // A "parent_son" entity may have been reduced to the son number when the cell
                    // was stored, so the reduced key is removed as well.
                    if (orgIndex != -1) {
                        String orgNum = mems.get(orgIndex);
                        if (orgNum.split("_").length == 2) {
                            mems.set(orgIndex, orgNum.split("_")[1]);
                            cellSet.remove(mems.toArray(new String[0]));
                        }
                    }
                });
            }
        }
        // Marks the saved data with source M1 before the save.
        OlapCommandUtil.addSourceMeasure(modelNum, info, OlapSourceEnum.M1);
        return OlapServiceHelper.saveData(info, cellSet, modelNum);
    }

    // a "parent_son" org number is reduced to the son number unless the process is a related process
    private static String getRealOrgNum(String orgNum, String proNum) {
        if (OrgRelaProcessMembPool.isRelaProcess(proNum)) {
            return orgNum;
        }
        if (StringUtils.isNotEmpty(orgNum) && orgNum.split("_").length == 2) {
            orgNum = orgNum.split("_")[1];
        }
        return orgNum;
    }

    /**
     * Collects only cells whose value changed and whose row and column headers are complete (not
     * "+ More" cells), and records their unreplaced member lists for the status query.
     */
    private static CellSet getCellSet(Sheet sheet, long modelId, boolean isNeedChange, Map<String, String> pageMap, List<String> rcDims, QueryStatusCommandInfo qscinfo) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        int rDimSzie = rowDims.size();
        int cDimSzie = colDims.size();
        CellSet cellSet = new CellSet(rcDims.toArray(new String[0]), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        cellSet.setFromQuery(false);
        // The data area starts after the column-header rows and the row-header columns.
        sheet.iteratorRangeCells(cDimSzie, rowHeader.getObjects().size(), rDimSzie, colHeader.getObjects().size(), cell -> {
            if (cell.isChangeVal()) {
                HeadObject rHeadObject = rowHeader.get(cell.getRow(), false);
                if (isNotCompleteDimMem(rHeadObject, rowDims)) {
                    return;
                }
                HeadObject cHeadObject = colHeader.get(cell.getCol(), false);
                if (isNotCompleteDimMem(cHeadObject, colDims)) {
                    return;
                }
                Map<String, String> map = rHeadObject.getCombineMap(rowDims);
                map.putAll(cHeadObject.getCombineMap(colDims));
                List<String> combineList = new ArrayList<>(rcDims.size());
                List<String> lockMemList = new ArrayList<>(rcDims.size());
                // Page members are merged here because the DC dimensions were added to rcDims and
                // have no row or column value.
                if (isNeedChange) {
                    map.putAll(pageMap);
                    rcDims.forEach(k -> {
                        String memNum = map.get(k);
                        String lockNum = memNum;
                        boolean isCurc = PresetConstant.CURRENCY_DIM.equals(k);
                        if (isCurc) {
                            memNum = replaceCurrency(memNum, map.get(PresetConstant.ENTITY_DIM), map.get(PresetConstant.PROCESS_DIM), modelId);
                            lockNum = memNum;
                        } else if (PresetConstant.PROCESS_DIM.equals(k)) {
                            memNum = replaceProcess(memNum);
                        } else if (PresetConstant.ENTITY_DIM.equals(k)) {
                            memNum = getRealOrgNum(memNum, map.get(PresetConstant.PROCESS_DIM));
                        }
                        // An empty member is left out of the cell key, but it is still added to
                        // the lock list so that list keeps the rcDims length.
                        if (StringUtils.isNotEmpty(memNum)) {
                            combineList.add(memNum);
                        }
                        lockMemList.add(lockNum);
                    });
                } else {
                    // With all page dims fixed, the key and the lock list are the plain row and
                    // column members in rcDims order.
                    rcDims.forEach(k -> combineList.add(map.get(k)));
                    rcDims.forEach(k -> lockMemList.add(map.get(k)));
                }
                cellSet.set(combineList.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), cell.getValue());
                qscinfo.addCrossMembers(lockMemList);
            }
        });
        return cellSet;
    }

    /**
     * Only "DC" and "EC" are translated into the entity's actual currency; any other value is
     * returned as is.
     */
    private static String replaceCurrency(String currency, String orgNum, String process, long modelId) {
        if (Arrays.asList("DC", "EC").contains(currency)) {
            String result = currency;
            // The result is cached per thread by currency, entity, process and model, so one save
            // or query resolves each combination once.
            return ThreadCache.get(String.join(",", "changeCurrency", currency, orgNum, process, modelId + ""), () -> {
                String modelNum = MemberReader.findModelNumberById(modelId);
                Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(BcmThreadCache.findMemberByNum(modelNum, PresetConstant.ENTITY_DIM, orgNum), modelId, process, result);
                // Falls back to the original DC/EC when no translated currency is found.
                if (StringUtils.isNotEmpty(pair.p2)) {
                    return pair.p2;
                }
                return result;

            });
        }
        return currency;
    }

    /**
     * Maps the E-prefixed processes to their base processes; all other numbers pass through.
     */
    private static String replaceProcess(String number) {
        if ("ERpt".equals(number)) {
            number = "Rpt";
        } else if ("EIRpt".equals(number)) {
            number = "IRpt";
        } else if ("ERAdj".equals(number)) {
            number = "RAdj";
        }
        return number;
    }



    /**
     * build the line header or col header
     *
     * @param sheet           sheet
     * @param dimAndMember    row/col dims' members
     * @param isRow           is line header
     * @param orgNameByFYAndPeriod org names to show instead of the member names
     * @param index           begin index
     * @param isLoadAll       is load the all members
     * @param openParent      the expanded parent's cellFlag when not loading all members
     * @return
     */
    public static int buildRowColHeader(Sheet sheet, List<IDNumberTreeNode>[] dimAndMember, boolean isRow, Map<String, String> orgNameByFYAndPeriod, int index, boolean isLoadAll, String openParent) {
        // Builds the cartesian product of the member lists as header objects, starting at index.
        // Example: 2 accounts by 3 periods gives 6 header objects and returns 6.
        int totalSize = 1;
        List<String> dimNums = new ArrayList<>(16); // the row/col dims
        // Only non-empty lists add to the product and the dimension list.
        for (int i = 0; i < dimAndMember.length; i++) {
            List<IDNumberTreeNode> nodeList = dimAndMember[i];
            if (!nodeList.isEmpty()) {
                totalSize = totalSize * nodeList.size();
                dimNums.add(nodeList.get(0).getDimNumber());
            }
        }
        Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
        // A full load rebuilds the header from scratch; a partial load adds objects beside the
        // existing ones at the given index.
        if (isLoadAll) {
            header.clear();
        }
        // init the row/col dims
        header.setDimNums(dimNums);
        for (int idx = 0; idx < totalSize; idx++) {//new line header
            HeadObject headObject = header.get(idx + index, true);
            for (int i = 0; i < dimAndMember.length; i++) {
                IDNumberTreeNode treeNode = dimAndMember[i].get(0);//get the first node
                String dimNum = treeNode.getDimNumber();
                IDNumberTreeNode node = dimAndMember[i].get(getCurIndex(idx, totalSize, i, dimAndMember));//get the dim node
                headObject.addMember(dimNum, getHeadMap(node, orgNameByFYAndPeriod));
                // Objects added by expanding a parent remember that parent's cellFlag, which later
                // drives the open-count updates and the "+ More" cells.
                if (!isLoadAll && StringUtils.isNotEmpty(openParent)) {
                    headObject.getSingleDimMember(dimNum).put("openParent", openParent);
                }
            }
        }
        return totalSize;
    }

    /**
     * get the index of member of members
     *
     * @param cuRow        .
     * @param totalSize    .
     * @param dimIndex     .
     * @param dimAndMember .
     * @return
     */
    public static int getCurIndex(int cuRow, int totalSize, int dimIndex, List<IDNumberTreeNode>[] dimAndMember) {
        int index = 0;
        int dimSize = dimAndMember.length;
        List<IDNumberTreeNode> nodeList = dimAndMember[dimIndex];
        int curMemSize = nodeList.size();
        int otherCount = 1;
        // The last dimension repeats its members on every row, so a plain modulo is enough.
        if (dimIndex == dimSize - 1) {
            index = cuRow % curMemSize;
        } else if (dimIndex == 0) {
            otherCount = totalSize / curMemSize;
            index = cuRow / otherCount;
        } else {
            // Middle dimensions: the block length is the product of the sizes of every later
            // dimension.
            for (int i = dimIndex + 1; i < dimSize; i++) {
                otherCount *= dimAndMember[i].size();
            }
            index = ((cuRow / otherCount) % curMemSize);
        }
        return index;
    }

    /**
     * get the one row/col header object map
     * @param node
     * @param orgNameByFYAndPeriod
     * @return
     */
    public static Map<String, Object> getHeadMap(IDNumberTreeNode node, Map<String, String> orgNameByFYAndPeriod) {
        Map<String, Object> map = new HashMap<>(16);
        String name = node.getName();
        if (DimTypesEnum.ENTITY.getNumber().equals(node.getDimNumber()) && orgNameByFYAndPeriod.get(node.getNumber()) != null) {
            name = orgNameByFYAndPeriod.get(node.getNumber());
        }
        map.put("memName", name);
        map.put("number", node.getNumber());
        if (node.getParent() != null) {
            map.put("parentNum", node.getParent().getNumber());
        }
        map.put("isleaf", node.isLeaf());
        map.put("id",node.getId());
        map.put("level", node.getLevel());
        map.put("cellFlag", GlobalIdUtil.genStringId());
        return map;
    }

    /**
     * get the exit target space data for query, reduce the range
     *
     * @param map           object.data
     * @param rowColDimNums row col headerOption dims
     * @return
     */
    public static Map<String, List<String>> getExitDataDimMembers(Map<String, Object> map, List<String> rowColDimNums) {
        // Data keys are "|"-joined member numbers in the order of rowColDimNums; keys with fewer
        // parts are ignored.
        Map<String, List<String>> exitDataMap = new HashMap<>(16);
        map.forEach((k, v) -> {
            String[] split = k.split("\\|");
            if (split.length >= rowColDimNums.size()) {
                for (int i = 0; i < rowColDimNums.size(); i++) {
                    String dimNum = rowColDimNums.get(i);
                    List<String> members = exitDataMap.computeIfAbsent(dimNum, e -> new ArrayList<>(16));
                    String memNum = split[i];
                    if (!members.contains(memNum)) {
                        members.add(memNum);
                    }
                    // Data stored under "IRpt" is also shown under "EIRpt", so that member is kept
                    // in the range too.
                    if (DimTypesEnum.PROCESS.getNumber().equals(dimNum) && "IRpt".equals(memNum) && !members.contains("EIRpt")) {
                        members.add("EIRpt");
                    }
                }
            }
        });
        return exitDataMap;
    }

    /**
     * update cell values
     * @param result
     * @param sheet
     * @param beginRow
     * @param endRow
     * @param isWp       write back use the arg is true,not need to filter the "+More" and others
     * @return
     */
    public static List<Map<String, Object>> updateCellValues(Map<String, Object> result, Sheet sheet, int beginRow, int endRow, boolean isWp) {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDimNums = rowHeader.getDimNums();
        int rowDimSize = rowDimNums.size();
        List<String> colDimNums = colHeader.getDimNums();
        int maxColCount = sheet.getMaxColHeaderSize();
        // When "null_value_notupdate" is set in the thread cache, empty values are not sent to the
        // client, but the cell model is still cleared.
        boolean flag = ThreadCache.get("null_value_notupdate") != null;
        for (int j = beginRow; j <= endRow; j++) {
            HeadObject rowHeadObj = rowHeader.get(j, false);
            if (isNotCompleteDimMem(rowHeadObj, rowDimNums, isWp)) {
                continue;
            }
            for (int i = rowDimSize; i < maxColCount; i++) {
                HeadObject colHeadObj = colHeader.get(i, false);
                if (isNotCompleteDimMem(colHeadObj, colDimNums, isWp)) {
                    continue;
                }
                Object value = null;
                // Both headers being null means a "+ More" position; its value stays null.
                if (rowHeadObj == null || colHeadObj == null) {
                    //+more
                } else {
                    List<String> combineList = rowHeadObj.getCombineList(rowDimNums);
                    combineList.addAll(colHeadObj.getCombineList(colDimNums));
                    String key = String.join("|", combineList);
                    value = result.get(key);
                }
                // A cell is created only when there is a value to put in it.
                Cell cell = sheet.getCell(j, i, value != null);
                if (!flag || (value != null)) {
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                }
                if (cell != null) {
                    cell.setValue(value);
                    // A write-back keeps the change flags; a normal refresh marks the cell as
                    // unchanged.
                    if (!isWp) {
                        cell.setChangeVal(false);
                    }
                }
            }
        }
        return cellValues;
    }

    /**
     * Add spreadHeader row/col dims,members into queryInfo
     *
     * @param queryInfo .
     * @param header    .
     */
    public static boolean addRCFilterFromHeader(SelectCommandInfo queryInfo, Header header, boolean isWp) {
        // Returns false when no complete header object exists, so the caller can skip a query
        // without a row or column filter.
        Map<String, List<String>> memberMap = new HashMap<>(16);
        if (header != null) {
            List<String> dims = header.getDimNums();
            header.iteratorObjects(h -> {
                if (isNotCompleteDimMem(h, dims, isWp)) {
                    return;
                }
                dims.forEach(s -> {
                    List<String> mems = memberMap.computeIfAbsent(s, k -> new ArrayList<>());
                    String memNum = h.getMemberNum(s);
                    if (!mems.contains(memNum)) {
                        mems.add(memNum);
                    }
                });
            });
        }
        if (!memberMap.isEmpty()) {
            memberMap.forEach((k, v) -> queryInfo.addFilter(k, v.toArray(new String[0])));
            return true;
        }
        return false;
    }

    public static void addRCFilterFromMember(SelectCommandInfo queryInfo, List<IDNumberTreeNode>[] rowDimMember) {
        for (List<IDNumberTreeNode> nodeList : rowDimMember) {
            List<String> mems = new ArrayList<>(nodeList.size());
            nodeList.forEach(e -> {
                String dimNum = e.getDimNumber();
                // Entities also filter on their "parent_son" number, because data may be stored
                // under either form.
                if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) && e.getParent_SonNumber() != null) {
                    //if is org, add son org to filter for query
                    mems.add(e.getParent_SonNumber());
                }
                mems.add(e.getNumber());
            });
            // Each list must be non-empty, since its first node supplies the dimension number.
            queryInfo.addFilter(nodeList.get(0).getDimNumber(), mems.toArray(new String[0]));
        }
    }

    /**
     * get single dim member map and row/col(dim)
     *
     * @param r       row
     * @param c       col
     * @param sheet   .
     * @return p1 the single dim member map, p2 isRow
     */
    public static Pair<Map<String, Object>, Boolean> getSingleDimMemPair(int r, int c, Sheet sheet) {
        Map<String, Object> rMemMap = new HashMap<>(16);
        Tuple<HeadObject, String, Boolean> tuple = getHeadObjectTuple(r, c, sheet);
        boolean isRow = false;
        if (tuple != null && tuple.p1 != null) {
            rMemMap = tuple.p1.getSingleDimMember(tuple.p2);
            isRow = tuple.p3;
        }
        return Pair.onePair(rMemMap, isRow);
    }

    /**
     * get exited cell: (dimNum info).
     *
     * @param r     .
     * @param c     .
     * @param sheet .
     * @return tuple
     * p1: the HeaderObject
     * p2: the dimNum
     * p3: isRow
     */
    public static Tuple<HeadObject, String, Boolean> getHeadObjectTuple(int r, int c, Sheet sheet) {
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        Header header = null;
        int rcIndex, memIndex;
        // Row headers lie left of the data columns and below the column-header rows; column
        // headers lie above the data rows and right of the row-header columns. Any other position
        // returns null.
        boolean isRow = true;
        if (c < rowDimSize && r >= colDimSize && r < sheet.getMaxRowHeaderSize()) {//row obj
            header = sheet.getRowHeader();
            rcIndex = c;
            memIndex = r;
        } else if (r < colDimSize && c >= rowDimSize && c < sheet.getMaxColHeaderSize()) { //col obj
            header = sheet.getColHeader();
            rcIndex = r;
            memIndex = c;
            isRow = false;
        } else {
            return null;
        }
        HeadObject headObject = null;
        String dimNum = null;
        if (header != null) {
            dimNum = header.getDimNums().get(rcIndex);
            headObject = header.get(memIndex, false);
        }
        return Tuple.create(headObject, dimNum, isRow);
    }

    /**
     * get map value
     *
     * @param memberMap    .
     * @param key          .
     * @param defaultValue .
     * @param <T>          .
     * @return
     */
    public static <T> T getValue(Map<String, Object> memberMap, String key, T defaultValue) {
        if (memberMap == null || memberMap.isEmpty()) {
            return defaultValue;
        }
        Object v = memberMap.get(key);
        // Unchecked cast: a stored value of another type fails only where the caller uses the
        // result.
        return v == null ? defaultValue : (T) v;
    }

    /**
     * fill more cell info (current row)
     *
     * @param sheet    .
     * @param isRow    isRow
     * @param r        .
     * @param c        .
     * @param invoker  .
     */
    public static void fillMoreCell(Sheet sheet, boolean isRow, int insertCount, int r, int c, SpreadEasyInvoker invoker) {
        // Writes a "+ More" header at idx + insertCount that copies the start object's member
        // numbers. Only the expanded dimension shows the "+ More" text; the other dimensions'
        // cells are cleared.
        Header header = sheet.getHeader(isRow);
        int idx = isRow ? r : c;
        HeadObject startHeadObj = header.get(idx, true);
        int dimIndex = isRow ? c : r;
        List<String> dimNums = header.getDimNums();
        HeadObject endHeadObj = header.get(idx + (insertCount), true);
        String value = "+  " + AnalyticsSolutionDataConstant.getMoreMessage();
        Map<String, Object> map = startHeadObj.getSingleDimMember(dimNums.get(isRow ? c : r));
        String openParent;
        // If the start object is already a "+ More" cell, its parent link is reused; otherwise the
        // start object itself becomes the parent.
        if (isMoreCells(startHeadObj)) {// only one more Cell
            openParent = getValue(map, "openParent", "");
        } else {
            openParent = getValue(map, "cellFlag", "");// get the current cellFlag
        }
        for (int i = 0; i < dimNums.size(); i++) {
            String dimNum = dimNums.get(i);
            map = startHeadObj.getSingleDimMember(dimNum);
            Map<String, Object> moreMap = new HashMap<>(16);
            moreMap.put("number", map.get("number"));
            moreMap.put("id",map.get("id"));
            moreMap.put("level", map.get("level"));
            moreMap.put("ti", map.get("ti"));
            moreMap.put("cellFlag", GlobalIdUtil.genStringId());
            int curr = isRow ? r + (insertCount) : (i), cucc = isRow ? (i) : c + (insertCount);
            Object v = value;
            if (i == dimIndex) {
                moreMap.put("msv", value);
                Integer curCol = getValue(map, "solution_currentcell", 0);
                // The current-cell marker moves from the start member to the new "+ More" member.
                map.remove("solution_currentcell");
                moreMap.put("solution_currentcell", curCol);
                moreMap.put("isleaf", map.get("isleaf"));
                moreMap.put("openCount", map.get("openCount"));
            } else {
                v = null;
            }
            Cell cell = sheet.getCell(curr, cucc);
            cell.setValue(v);
            cell.setChangeVal(false);
            invoker.updataValue(curr, cucc, v);
            moreMap.put("openParent", openParent);
            endHeadObj.addMember(dimNum, moreMap);
        }
    }

    /**
     * update parent's open row count(after current row)
     *
     * @param header       header
     * @param map          map
     * @param newOpenCount newOpenCount
     * @param isAdd        isAdd
     * @param statrt       statrt
     * @param end          end
     */
    public static void updateParenOpenRowCount(Header header, Map<String, Object> map, int newOpenCount, boolean isAdd, int statrt, int end) {
        // Adds or subtracts newOpenCount from the object whose cellFlag equals this map's
        // openParent, then walks on to that object's own parent, looking only at objects before
        // it.
        if (newOpenCount < 1 || end == 0) {
            return;
        }
        // Members with no openParent are top level, so nothing is updated.
        String openParent = getValue(map, "openParent", "");// get the current cellFlag
        if (StringUtils.isNotEmpty(openParent)) {  //expand after current, update itself
            List<String> dimNums = header.getDimNums();
            header.iteratorObjects(statrt, end, e -> {
                Map<String, Map<String, Object>> allMemberMap = e.getAllMemberMap();
                if (allMemberMap.isEmpty()) {
                    return;
                }
                dimNums.forEach(s -> {
                    Map<String, Object> singleMap = allMemberMap.get(s);
                    if (openParent.equals(singleMap.get("cellFlag"))) {
                        updateSingleParentOpenRowCount(newOpenCount, singleMap, isAdd);
                        if (singleMap.get("openParent") != null) {
                            updateParenOpenRowCount(header, singleMap, newOpenCount, isAdd, e.getIndex());
                        }
                    }
                });
            });
        }
    }

    public static void updateParenOpenRowCount(Header header, Map<String, Object> map, int newOpenCount, boolean isAdd, int end) {
        if (newOpenCount < 1 || end == 0) {
            return;
        }
        updateParenOpenRowCount(header, map, newOpenCount, isAdd, 0, end);
    }

    private static void updateSingleParentOpenRowCount(int newOpenCount, Map<String, Object> map, boolean isAdd) {
        // A missing openCount counts as 0; subtraction may go negative.
        int oldOpenRowCount = 0;
        if (map.get("openCount") != null) {
            oldOpenRowCount = getValue(map, "openCount", 0);
        }
        if (isAdd) {
            map.put("openCount", oldOpenRowCount + newOpenCount);
        } else {
            map.put("openCount", oldOpenRowCount - newOpenCount);
        }
    }

    /**
     * the cell value be "MoreCell" or  map filled in ("msv"="+  More")?
     *
     * @param headObject
     * @return
     */
    public static boolean isMoreCells(HeadObject headObject) {
        // A header object counts as a "+ More" cell when any member has msv "+  More" or "-
        // More"; a null object counts too.
        Predicate<Map.Entry<String, Map<String, Object>>> predicate = new Predicate<Map.Entry<String, Map<String, Object>>>() {
            @Override
            public boolean test(Map.Entry<String, Map<String, Object>> e) {
                return msvs.contains(getValue(e.getValue(), "msv", ""));
            }
        };
        return headObject == null || headObject.getAllMemberMap().entrySet().stream().anyMatch(predicate);
    }


    public static Map<String, String> getCellDimMemberMap(long modelId, Header rHeader, Header cHeader, int r, int c, Map<String, String> pageDimMemMap, RangeModel rangeModel) {
        Map<String, Object> cellInfo = getCellInfo(modelId, rHeader, cHeader, r, c, pageDimMemMap, false, null, null, false, false, rangeModel);
        return getValue(cellInfo, "dimNumber2MembNumber", new HashMap<>(16));
    }

    /**
     * @param modelId        .
     * @param rHeader        row header
     * @param cHeader        col header
     * @param r              row
     * @param c              col
     * @param pageDimMemMap  page dim member
     * @param isNeedInfo     isNeedInfo
     * @param separate1      print separate symbol
     * @param separate2      print separate symbol
     * @param isParSon       include parent & son point
     * @param isOnlyRC       only print the row/col dims
     * @return
     */
    public static Map<String, Object> getCellInfo(long modelId, Header rHeader, Header cHeader, int r, int c, Map<String, String> pageDimMemMap, boolean isNeedInfo, String separate1, String separate2, boolean isParSon, boolean isOnlyRC, RangeModel rangeModel) {
        List<String> rDimNums = rHeader.getDimNums();
        List<String> cDimNums = cHeader.getDimNums();
        int rowDimSize = rDimNums.size();
        int colDimSize = cDimNums.size();
        final AtomicBoolean isMDQA = new AtomicBoolean(false);
        if (rangeModel == null) {
            // Without a range model the whole header area is used, and only then are
            // parent-organization lines added to the info text.
            rangeModel = new RangeModel(rowDimSize, cHeader.getObjects().size() - 1, colDimSize, rHeader.getObjects().size() - 1);
            isMDQA.set(true);
        }
        if (!rangeModel.isColInArea(c) || !rangeModel.isRowInArea(r)) {
            return null;
        }
        Map<String, Object> cellInfo = new HashMap<>(16);
        Map<String, String> memMap = new LinkedHashMap<>(16);
        HeadObject rHeadObj = rHeader.get(r, false);
        HeadObject cHeadObj = cHeader.get(c, false);
        // Incomplete or "+ More" headers give an empty map, not null; positions outside the range
        // give null.
        if (isNotCompleteDimMem(rHeadObj, rDimNums) || isNotCompleteDimMem(cHeadObj, cDimNums)) {
            return cellInfo;
        }
        memMap.putAll(pageDimMemMap);
        final Map<String, Pair<String, String>> map = new LinkedHashMap<>(16);
        map.putAll(rHeadObj.getNumberNameMap(rDimNums));
        map.putAll(cHeadObj.getNumberNameMap(cDimNums));
        map.forEach((k, p) -> {
            String s = memMap.put(k, p.p1);
        });
        String currencyNum = memMap.get(PresetConstant.CURRENCY_DIM);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String orgNum = memMap.get(PresetConstant.ENTITY_DIM);
        String processNum = memMap.get(PresetConstant.PROCESS_DIM);
        // The DC/EC currency is resolved only when both entity and process are known.
        if (Lists.newArrayList("DC", "EC").contains(currencyNum) && StringUtils.isNotEmpty(orgNum) && StringUtils.isNotEmpty(processNum)) {
            Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(BcmThreadCache.findMemberByNum(modelNumber, PresetConstant.ENTITY_DIM, orgNum), modelId, processNum, currencyNum);
            if (StringUtils.isNotEmpty(pair.p2)) {
                memMap.put(PresetConstant.CURRENCY_DIM, pair.p2);
            }
        }
        // The shortened entity number is used in the text and written back into the result map at
        // the end.
        if (!isParSon && !OrgRelaProcessMembPool.isRelaProcess(processNum) && StringUtils.isNotEmpty(orgNum) && orgNum.split("_").length == 2) {
            orgNum = orgNum.split("_")[1];
        }
        if (isNeedInfo) {
            StringBuilder info = new StringBuilder();
            Map<String, String> tempMap = MemberReader.getDimNumberMapNameById(modelId);
            String finalOrgNum = orgNum;
            memMap.forEach((k, v) -> {
                if (isOnlyRC && !rDimNums.contains(k) && !cDimNums.contains(k)) {
                    return;
                }
                String dimName = tempMap.get(k);
                if (StringUtils.isNotEmpty(dimName)) {
                    Pair<String, String> pair = map.get(k);
                    String name = "";
                    IDNumberTreeNode node = null;
                    if (pair != null) {
                        name = pair.p2;
                    } else {
                        node = BcmThreadCache.findMemberByNum(modelNumber, k, v);
                        if (node != IDNumberTreeNode.NotFoundTreeNode) {
                            name = node.getName();
                        }
                    }
                    boolean isEntity = PresetConstant.ENTITY_DIM.equals(k);
                    info.append(dimName).append(separate1).append(isEntity ? finalOrgNum : v).append("  ").append(name).append(separate2);
                    // The parent organization line is added only for the default "|" and ";\n"
                    // layout in whole-sheet mode.
                    if (isEntity && ";\n".equals(separate2) && isMDQA.get()) {
                        if (node == null) {
                            node = BcmThreadCache.findMemberByNum(modelNumber, k, v);
                        }
                        IDNumberTreeNode parent = node.getParent();
                        if (parent != null) {
                            info.append(ResManager.loadKDString("上级组织|", "MultiDimQueryAnalysisPlugin_26", "fi-bcm-formplugin", new Object[0])).append(parent.getNumber()).append("  ").append(parent.getName()).append(separate2);
                        }
                    }

                }
            });
            if (isOnlyRC && StringUtils.isNotEmpty(separate2) && info.length() != 0) {
                info.deleteCharAt(info.lastIndexOf(separate2));
            }
            if (!isOnlyRC) {
                // The data source is looked up with the unshortened entity number; a source of 0
                // adds no line.
                long fsource = ReportSourceUtil.getSource(MemberReader.findModelNumberById(modelId), memMap);
                if (fsource != 0) {
                    info.append("\n").append(String.format(ResManager.loadKDString("数据来源：%s", "SpreadMemberUtil_1", "fi-bcm-business", new Object[0]), OlapSourceEnum.getName(fsource))).append(";\n");
                }
            }
            cellInfo.put("infoText", info);
        }
        memMap.put(DimTypesEnum.ENTITY.getNumber(), orgNum);
        cellInfo.put("dimNumber2MembNumber", memMap);
        return cellInfo;
    }

    public static Map<String, Object> getCellInfo(long modelId, Header rHeader, Header cHeader, int r, int c, Map<String, String> pageDimMemMap, boolean isNeedInfo, String separate1, String separate2, boolean isParSon, boolean isOnlyRC) {
        return getCellInfo(modelId, rHeader, cHeader, r, c, pageDimMemMap, isNeedInfo, separate1, separate2, isParSon, isOnlyRC, null);
    }

    public static Map<String, Object> getCellInfo(long modelId, Sheet sheet, int r, int c, Map<String, String> pageDimMemMap, RangeModel RangeModel) {
        return getCellInfo(modelId, sheet.getRowHeader(), sheet.getColHeader(), r, c, pageDimMemMap, true, "|", ";\n", false, false, RangeModel);
    }


    /**
     * get current r & c is on row/col/other
     *
     * @param r     .
     * @param c     .
     * @param sheet .
     * @return
     */
    public static PositionTypeEnum getPositionTypeEnum(int r, int c, Sheet sheet) {
        int colDimSize = sheet.getColHeader().getDimNums().size();
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int maxRowSize = sheet.getMaxRowHeaderSize();
        int maxColSize = sheet.getMaxColHeaderSize();
        PositionTypeEnum positionTypeEnum = null;
        if (c < rowDimSize && r >= colDimSize) { //row obj
            positionTypeEnum = PositionTypeEnum.ONROW;
        } else if (r < colDimSize && c >= rowDimSize) { //col obj
            positionTypeEnum = PositionTypeEnum.ONCOL;
        } else if (colDimSize <= r && r < maxRowSize && rowDimSize <= c && c < maxColSize) {//cross point dim members
            positionTypeEnum = PositionTypeEnum.ONCROSS;
        }
        return positionTypeEnum;
    }

    /**
     * get dim num
     *
     * @param sheet .
     * @param r     .
     * @param c     .
     * @return
     */
    public static String getDimNum(Sheet sheet, int r, int c) {
        List<String> rDimNums = sheet.getRowHeader().getDimNums();
        int rowDimSize = rDimNums.size();
        List<String> cDimNums = sheet.getColHeader().getDimNums();
        int colDimSize = cDimNums.size();
        String dimNum = null;
        if (c < rowDimSize && r >= colDimSize && r < sheet.getMaxRowHeaderSize()) {//row obj
            dimNum = rDimNums.get(c);
        } else if (r < colDimSize && c >= rowDimSize && c < sheet.getMaxColHeaderSize()) { //col obj
            dimNum = cDimNums.get(r);
        } else {
            return null;
        }

        return dimNum;
    }

    public static boolean isNotCompleteDimMem(HeadObject headObject, List<String> dimNums) {
        return isNotCompleteDimMem(headObject, dimNums, false);
    }

    public static boolean isNotCompleteDimMem(HeadObject headObject, List<String> dimNums, boolean isWp) {
        if (headObject == null) {
            return true;
        }
        if (isWp) {
            return headObject.size() != dimNums.size() || dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
        }
        return isMoreCells(headObject) || headObject.size() != dimNums.size() || dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
    }

    public static boolean hasChange(Sheet sheet) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        int rDimSzie = rowDims.size();
        int cDimSzie = colDims.size();
        AtomicBoolean isChange = new AtomicBoolean(false);
        // Stops at the first changed data cell.
        sheet.iteratorRangeByPredicateBreak(cDimSzie, rowHeader.getObjects().size(), rDimSzie, colHeader.getObjects().size(), cell -> {
            if (cell.isChangeVal()) {
                isChange.set(true);
                return true;
            }
            return false;
        });
        return isChange.get();
    }


    //to batch invoker to clean value, but  must call invoker's startToInvoke() method
    public static void cleanValueForDataRange(IClientViewProxy view, String spreadKey, Sheet sheet) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        sheet.iteratorRangeCells(colHeader.getDimNums().size(), rowHeader.getObjects().size() - 1, rowHeader.getDimNums().size(), colHeader.getObjects().size() - 1, cell -> {
            if (cell.getValue() != null) {
                invoker.updataValue(cell.getRow(), cell.getCol(), null);
                cell.setValue(null);
            }
        });
        invoker.startToInvoke();
    }

    public static void refreshData(SpreadManager sm, String modelNum, IRelaMembSupplier<String, String> orgSupplier) {
        Map<String, Object> data = queryData(sm, modelNum, orgSupplier);
        RangeModel rangeModel = AnalyticsSolutionHelper.getDataRangeModel(sm);
        updateCellValues(data, sm.getBook().getSheet(0), rangeModel.getY_start(), rangeModel.getY_end(), true);
    }

    public static Map<String, Object> queryData(SpreadManager sm, String modelNum, IRelaMembSupplier<String, String> orgSupplier) {
        // Returns an empty map when there are no column member groups or no complete row headers,
        // so no query runs without these filters.
        List<Map<String, Set<String>>> colDimMemList = MDDataHandleService.getColDimMemList(sm);
        Map<String, Object> allSets = new HashMap<>(16);
        if (CollectionUtils.isEmpty(colDimMemList)) {
            return allSets;
        }
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        sm.getFilter().getPageDomain().getAllMembers().forEach(p -> queryInfo.addFilter(p.getDimension().getNumber(), new String[]{p.getNumber()}));
        Sheet sheet = sm.getBook().getSheet(0);
        Header rowHeader = sheet.getRowHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = sheet.getColHeader().getDimNums();
        queryInfo.addDims(rowDims.toArray(new String[0]));
        queryInfo.addDims(colDims.toArray(new String[0]));
        if (!addRCFilterFromHeader(queryInfo, rowHeader, true)) {
            return allSets;
        }
        // Queries once per column member group and merges the results; a later group overwrites
        // keys it shares with an earlier one.
        for (Map<String, Set<String>> map : colDimMemList) {
            MDDataHandleService.replaceColDimMem(map, queryInfo);
            // The supplier must be an OrgRelaMembSupplier, or the cast fails.
            Map<String, Object> data = DCQueryHelper.queryData(queryInfo, modelNum, ((OrgRelaMembSupplier) (Object) orgSupplier).get_mainOrgId(), null, true);
            if (MapUtils.isEmpty(allSets)) {
                allSets = data;
            } else {
                allSets.putAll(data);
            }
        }
        return allSets;
    }

}
