package kd.fi.bcm.spread.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * The dimension members a report cell stands for: the view point and page members of the report,
 * the report's common members (entity, scenario, year, period, ...) and the members the cell itself
 * carries (its row and column members).
 */
public class SpreadMemberUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ENTITY = DimTypesEnum.ENTITY.getNumber();
    private static final String PROCESS = DimTypesEnum.PROCESS.getNumber();

    /**
     * Turns a parent-son organisation number ("parent_son") of the map into the plain member number,
     * except under a relation process, where the pair is the member.
     */
    public static void dealCellOrgDimMemMap(Map<String, String> dimToMember) {
        if (dimToMember == null) {
            return;
        }
        String orgNum = dimToMember.get(ENTITY);
        if (orgNum == null || OrgRelaProcessMembPool.isRelaProcess(dimToMember.get(PROCESS))) {
            return;
        }
        String[] parentAndSon = orgNum.split("_");
        if (parentAndSon.length == 2) {
            dimToMember.put(ENTITY, parentAndSon[1]);
        }
    }

    /**
     * Puts the view point and page members of the report (dimension number to member number) into
     * the map; returns the organisation member among them, or null.
     */
    public static String fillPageDimMembers(long modelId, SpreadManager sm, Map<String, String> pageMemberMap) {
        FilterView filter = sm == null ? null : sm.getFilter();
        if (filter == null) {
            return null;
        }
        putFirstMembers(filter.getViewPointDomain(), pageMemberMap);
        putFirstMembers(filter.getPageDomain(), pageMemberMap);
        return pageMemberMap.get(ENTITY);
    }

    private static void putFirstMembers(Domain domain, Map<String, String> target) {
        if (domain == null) {
            return;
        }
        for (IDimension dim : domain.getDimensions()) {
            if (dim != null && dim.getMembers() != null && !dim.getMembers().isEmpty()) {
                target.put(dim.getNumber(), dim.getMembers().get(0).getNumber());
            }
        }
    }

    /** As {@link #getCellInfo}, with the extended data model and field of the cell's column added to the text. */
    public static Map<String, Object> getExtCellInfo(SpreadManager sm, PositionInfo posInfo, Map<DimTypesEnum, Object> commonParam,
            Cell cell, long modelId, boolean isParSon) {
        Map<String, Object> cellInfo = getCellInfo(sm, commonParam, cell, modelId, isParSon);
        if (cell == null || posInfo == null) {
            return cellInfo;
        }
        StringBuilder info = new StringBuilder(String.valueOf(cellInfo.get("infoText")));
        String extModel = posInfo.getExtendInfo() == null ? null : posInfo.getExtendInfo().getExtModelNumber();
        String extField = sm.getExtHeadCol(cell.getRow(), cell.getCol());
        if (extModel != null) {
            info.append(extModel);
            if (extField != null) {
                info.append('|').append(extField);
            }
            info.append(";\n");
        }
        cellInfo.put("infoText", info);
        return cellInfo;
    }

    /**
     * The cell's members ("dimNumber2MembNumber": dimension number to member number) and their text
     * ("infoText": one "dimension|number  name;" line per dimension).
     */
    public static Map<String, Object> getCellInfo(SpreadManager sm, Map<DimTypesEnum, Object> commonParam, Cell cell,
            long modelId, boolean isParSon) {
        Map<String, Object> cellInfo = new HashMap<>(4);
        Map<String, String> memMap = getCellDimMemberMap(sm, commonParam, cell, modelId, isParSon);
        StringBuilder info = new StringBuilder();
        if (!memMap.isEmpty()) {
            Map<String, String> dimNames = MemberReader.getDimNumberMapNameById(modelId);
            String modelNumber = MemberReader.findModelNumberById(modelId);
            for (Map.Entry<String, String> e : memMap.entrySet()) {
                String dimName = dimNames.get(e.getKey());
                if (dimName == null || dimName.isEmpty()) {
                    continue;
                }
                String name = memberName(cell, modelNumber, e.getKey(), e.getValue());
                info.append(dimName).append('|').append(e.getValue()).append("  ").append(name).append(";\n");
            }
        }
        cellInfo.put("infoText", info);
        cellInfo.put("dimNumber2MembNumber", memMap);
        return cellInfo;
    }

    private static String memberName(Cell cell, String modelNumber, String dimNumber, String memberNumber) {
        DimMember member = cell == null ? null : cell.getMemb4UserObject(dimNumber);
        if (member != null && member.getName() != null) {
            return member.getName();
        }
        String number = memberNumber;
        if (ENTITY.equals(dimNumber) && number != null && number.split("_").length == 2) {
            number = number.split("_")[1];
        }
        IDNumberTreeNode node = modelNumber == null ? IDNumberTreeNode.NotFoundTreeNode
                : BcmThreadCache.findMemberByNum(modelNumber, dimNumber, number);
        return node == IDNumberTreeNode.NotFoundTreeNode || node.getName() == null ? "" : node.getName();
    }

    /** The member number of the dimension in the report's view point, page or filter; null when it has none. */
    public static String getDimNumberBySm(SpreadManager sm, DimTypesEnum dimType) {
        if (sm == null || sm.getFilter() == null || dimType == null) {
            return null;
        }
        return sm.getFilter().getDimMember(dimType.getNumber());
    }

    public static Map<String, String> getCellDimMemberMap(SpreadManager sm, Map<DimTypesEnum, Object> commonParam, Cell cell,
            long modelId, boolean isParSon) {
        Map<String, String> pageMemberMap = new LinkedHashMap<>(16);
        String orgNum = fillPageDimMembers(modelId, sm, pageMemberMap);
        return getCellDimMemberMap(pageMemberMap, orgNum, commonParam, cell, modelId, isParSon);
    }

    /**
     * The members of the cell: page members, then the common members, then the cell's own members
     * (each later one wins for its dimension). Empty when the cell carries no members. With isParSon
     * the organisation is given as its parent-son number where the cell knows it.
     */
    public static Map<String, String> getCellDimMemberMap(Map<String, String> pageMemberMap, String orgNum,
            Map<DimTypesEnum, Object> commonParam, Cell cell, long modelId, boolean isParSon) {
        Map<String, String> result = new LinkedHashMap<>(16);
        if (cell == null || cell.getMemberFromUserObject().isEmpty()) {
            return result;
        }
        if (pageMemberMap != null) {
            result.putAll(pageMemberMap);
        }
        if (orgNum != null && !result.containsKey(ENTITY)) {
            result.put(ENTITY, orgNum);
        }
        if (commonParam != null) {
            for (Map.Entry<DimTypesEnum, Object> e : commonParam.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    result.put(e.getKey().getNumber(), e.getValue().toString());
                }
            }
        }
        for (IDimMember member : cell.getMemberFromUserObject()) {
            if (member == null || member.getDimension() == null) {
                continue;
            }
            String number = member.getNumber();
            if (isParSon && member instanceof DimMember && ((DimMember) member).getPar_SonNum() != null) {
                number = ((DimMember) member).getPar_SonNum();
            }
            result.put(member.getDimension().getNumber(), number);
        }
        return result;
    }

    /** As above for a cell given as an object; anything but a Cell gives an empty map. */
    public static Map<String, String> getCellDimMemberMap(Map<String, String> pageMemberMap, String orgNum,
            Map<DimTypesEnum, Object> commonParam, Object cell, long modelId, boolean isParSon) {
        if (!(cell instanceof Cell)) {
            return new LinkedHashMap<>(16);
        }
        return getCellDimMemberMap(pageMemberMap, orgNum, commonParam, (Cell) cell, modelId, isParSon);
    }
}
