/*
 * Reads amount cells from a model's OLAP cube and returns them as text lines. queryOlap is static
 * and keeps no state. It selects the given dimensions and the FMONEY measure, and narrows only the
 * dimensions the filter names with concrete members. It then runs the query through
 * OlapServiceHelper and writes each cell as its pipe-joined members followed by its amount,
 * optionally with member names. The lines are returned sorted, together with the dimension list.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.bos.util.StringUtils;

import java.util.Map;

import java.util.List;

public class ModelDataProvider {
    public Object QueryServiceHelper;
    public Object ConvertUtil;
    public List<Object> StringUtils;
    public Object JsonSerializerUtil;
    public Object SpecialCalLogic;
    public Object ConfigServiceHelper;

    /**
     * The model's cube cells within the filter (dimension number -> a member number, a list of them, or "*"
     * for every member; dimensions the filter leaves out are not narrowed): "dims" the dimensions in order,
     * "data" one line a cell, its members and its amount joined by "|" (each member as "number name" when
     * isWithName is "true").
     */
    public static Map<String, Object> queryOlap(String modelNumber, List<String> dimensions, Map<String,Object> filter, Object isWithName) {
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        // The name lookup below pairs key part i with dimensions.get(i), so this list's order is
        // the order in which members are read.
        select.addDims(dimensions.toArray(new String[0]));
        // Only this measure is selected, so each cell value is that amount.
        select.addMeasures("FMONEY");
        for (Map.Entry<String, Object> members : filter.entrySet()) {
            Object value = members.getValue();
            // Null, "*", or a key that is not a selected dimension leaves that dimension
            // unnarrowed.
            if (value == null || "*".equals(value) || !dimensions.contains(members.getKey())) {
                continue;
            }
            List<String> numbers = new java.util.ArrayList<>();
            // Elements are turned into text with String.valueOf, so ["1001", 1002] gives "1001"
            // and "1002".
            if (value instanceof java.util.Collection) {
                ((java.util.Collection<?>) value).forEach(member -> numbers.add(String.valueOf(member)));
            } else {
                numbers.add(String.valueOf(value));
            }
            // A "*" anywhere in a list also means every member: ["1001","*"] adds no filter.
            if (!numbers.contains("*")) {
                select.addFilter(members.getKey(), numbers.toArray(new String[0]));
            }
        }
        // Compared as text ignoring case, so Boolean.TRUE and "TRUE" enable names, while null
        // becomes "null" and does not.
        boolean withName = "true".equalsIgnoreCase(String.valueOf(isWithName));
        List<String> data = new java.util.ArrayList<>();
        for (Map.Entry<String, Object> cell : kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(select, modelNumber).entrySet()) {
            // The -1 limit keeps trailing empty parts, so an empty last member still takes its
            // place in the line.
            String[] members = cell.getKey().split("\\|", -1);
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < members.length; i++) {
                line.append(members[i]);
                // Key parts beyond the dimension count get no name.
                if (withName && i < dimensions.size()) {
                    kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, dimensions.get(i), members[i]);
                    // Both null and the not-found sentinel leave the number on its own.
                    if (node != null && node != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                        line.append(' ').append(node.getName());
                    }
                }
                line.append('|');
            }
            // The amount follows the last "|": key "1001|CNY" with value 150 and names off gives
            // "1001|CNY|150".
            data.add(line.append(cell.getValue()).toString());
        }
        // Sorted as plain strings, so the order follows member text rather than the order the
        // query returned cells in.
        java.util.Collections.sort(data);
        Map<String, Object> result = new java.util.HashMap<>(4);
        result.put("dims", dimensions);
        result.put("data", data);
        return result;
    }

}
