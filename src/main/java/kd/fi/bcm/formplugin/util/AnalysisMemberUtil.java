/*
 * Produces a multi-line text diagnosis of one report cell. It gives the cell's overall data type,
 * then the data type of each dimension member, then the members that are dynamically calculated,
 * and finally any aggregation shield rules attached to those members. cellInfo maps dimension
 * number to member number. analyMember writes the header and hands the same StringBuilder to
 * getDetailMsg, which appends the remaining sections separated by dashed lines.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class AnalysisMemberUtil {
    public static String analyMember(long modelId, Cell cell, SpreadManager spreadManager, Map<String,String> cellInfo){
        StringBuilder sb = new StringBuilder();
        // The cell type is computed with a fresh NoPluginCache on every call.
        DataTypeEnum totaltype = CellDataTypeUtil.getCellDataType(modelId, cell,new NoPluginCache(), spreadManager);
        sb.append(ResManager.loadKDString("单元格类型:", "AnalysisMemberUtil_1", "fi-bcm-formplugin", new Object[0])).append(totaltype.getName()).append("\n");
        sb.append("-------------------").append("\n");
        getDetailMsg(modelId, cellInfo, sb);
        return sb.toString();
    }

    /**
     * cellInfo is iterated twice, so both member sections follow the map's own iteration order.
     */
    public static void getDetailMsg(long modelId, Map<String,String> cellInfo, StringBuilder sb){
        String modelnumber = MemberReader.findModelNumberById(modelId);
        sb.append(ResManager.loadKDString("各成员数据类型:", "AnalysisMemberUtil_2", "fi-bcm-formplugin", new Object[0])).append("\n");
        // ids and nodes are filled only in the second loop and feed the shield-rule query and the
        // printing of its results.
        List<Long> ids = new ArrayList<>(cellInfo.size());
        Map<Long,IDNumberTreeNode> nodes = new HashMap<>(cellInfo.size());
        // 组织各成员的数据类型
        for (Map.Entry<String, String> mem : cellInfo.entrySet()) {
            sb.append(mem.getKey()).append("|").append(mem.getValue()).append(":");
            try{
                // Each member gets a fresh map. Any exception while resolving its type is caught
                // and the "no data type" text is printed instead, so one unresolved member does
                // not stop the listing.
                DataTypeEnum memtype = CellDataTypeUtil.getDimensionDataType(modelId, mem.getKey(), mem.getValue(), new HashMap<>());
                sb.append(memtype.getName());
            } catch(Exception exception){
                sb.append(ResManager.loadKDString("无数据类型", "AnalysisMemberUtil_3", "fi-bcm-formplugin", new Object[0]));
            }
            sb.append("\n");
        }
        sb.append("-------------------").append("\n");
        sb.append(ResManager.loadKDString("动态计算的成员:", "AnalysisMemberUtil_4", "fi-bcm-formplugin", new Object[0])).append("\n");
        // 组织存储类型为动态计算的用于 查询存在屏蔽规则的成员
        for (Map.Entry<String, String> mem : cellInfo.entrySet()) {
            // Unlike the type loop, member lookups here are not wrapped in try, so a failure
            // propagates to the caller.
            IDNumberTreeNode memNode = MemberReader.findMemberByNumber(modelnumber, mem.getKey(), mem.getValue());
            ids.add(memNode.getId());
            nodes.put(memNode.getId(), memNode);
            // Members stored as dynamic are listed plainly. Otherwise a member of the process
            // dimension numbered EIRpt, ERAdj or ERpt is listed with the implicit-calculation
            // label appended; e.g. a non-dynamic process member ERpt prints as its pair followed
            // by that label.
            if (StorageTypeEnum.DYNAMIC == memNode.getStorageType()) {
                sb.append(mem.getKey()).append("|").append(mem.getValue()).append("\n");
            } else if (DimTypesEnum.PROCESS.getNumber().equals(mem.getKey()) &&
                    ("EIRpt".equals(mem.getValue()) || "ERAdj".equals(mem.getValue()) || "ERpt".equals(mem.getValue()))) {
                sb.append(mem.getKey()).append("|").append(mem.getValue()).append(ResManager.loadKDString("隐式动态计算", "AnalysisMemberUtil_6", "fi-bcm-formplugin", new Object[0])).append("\n");
            }

        }
        // 查询存在的屏蔽规则
        DynamicObjectCollection cc = QueryServiceHelper.query("bcm_aggshieldruledis", "member,rule.rule",
                new QFilter[]{ new QFilter("member", "in", ids) });
        // The shield-rule section appears only when the query returns rows; each row prints the
        // member number, found through nodes by member id, then the rule text.
        if(cc != null && !cc.isEmpty()){
            sb.append("-------------------").append("\n");
            sb.append(ResManager.loadKDString("存在屏蔽规则的成员:", "AnalysisMemberUtil_5", "fi-bcm-formplugin", new Object[0])).append("\n");
            for (DynamicObject obj:cc) {
                sb.append(nodes.get(obj.getLong("member")).getNumber()).append(":").append(obj.getString("rule.rule"));
                sb.append("\n");
            }
        }

    }
}
