/*
 * Builds one row of the import difference view for a user-defined dimension member. For each field
 * in the fixed list it either copies the value from the node or compares the database value with
 * the Excel value for the same node id through the parent model's fill helpers. Those helpers
 * append to three lists: changed field names, old values and new values. The lists are then joined
 * into the row, and the tree columns (id, parent id, group flag) are set.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.plugins.fieldsetting;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.upgrade.DimensionNode;

public class UserDefinedDiffShowModel extends AbstractDiffShowModel {

    /**
     * Fields handled for each diff row, in this order; the order also sets the order in which
     * changed fields appear in the joined name, old and new strings, and getEntryFields hands the
     * same list to callers.
     */
    private static final List<String> entryFields = ImmutableList.of(
            "number",
            "name",
            "longnumber",
            "storagetype",
            "parent",
            "aggoprt",
            "enumitem",
            "datatype",
            "shielddim",
            "sectoryclass",
            "definedpropertyvalue",
            "diffstatus"
            );
    public UserDefinedDiffShowModel(long modelId, long dimensionId, String entityName, String time) {
        super(modelId, dimensionId, entityName, time);
    }
    @Override
    public void copyDynValueForImport(DimensionNode node,
                                      DynamicObject rowObj,
                                      Map<String,JSONObject> dysFromDB,
                                      Map<String,Map> dysFromExcel,
                                      Map<String, String> valueAndProperty) {

        // When setNoneNotShow returns true the method stops, so neither the diff columns nor the
        // tree columns are written for that row.
        if(setNoneNotShow(node, rowObj, dysFromDB, dysFromExcel)){
            return;
        }
        DynamicObject dyn = node.getDyn();

        // Both maps are keyed by the node id as a decimal string, so id 1001 is looked up as
        // "1001"; a node missing from a map gives null for that side.
        JSONObject formDBPropertiesValue = dysFromDB.get(node.getId()+"");
        Map fromExcelPropertiesValue = dysFromExcel.get(node.getId()+"");

        // The helpers fill these three lists in step, so index i of each refers to the same
        // changed field.
        List<String> fieldNameList = new ArrayList<>(16);
        List<String> oldValueList = new ArrayList<>(16);
        List<String> newValueList = new ArrayList<>(16);
        for (String field : entryFields) {
            // number and diffstatus are copied straight from the node and never enter the three
            // comparison lists.
            if ("number".equals(field)){
                rowObj.set("number", dyn.getString("number"));
            } else if( "diffstatus".equals(field)) {
                rowObj.set("diffstatus", node.getPropExtend("diffstatus"));
            } else if ("name".equals(field) || "description".equals(field)) {
                fillPageFieldForName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
            } else if ("parent".equals(field)) {
                fillPageFieldForParentName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
            } else if ("enumitem".equals(field)) {
                // enumitem is compared through its "name" sub-property rather than the whole
                // object.
                fillPageFieldForBaseProperty(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, "name", oldValueList, newValueList, fieldNameList);
            } else if ("definedpropertyvalue".equals(field)) {
                fillPageFieldForUserDefinedProperty(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, valueAndProperty, oldValueList, newValueList, fieldNameList);
            } else if ("memberpermissions".equals(field)) {
                fillPageFieldForMemberPermissions(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, oldValueList, newValueList, fieldNameList);
            } else {
                fillPageField(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
            }

        }
        // appendStr turns each list into a single display string for its column.
        rowObj.set("fieldname", appendStr(fieldNameList));
        rowObj.set("valueold",appendStr(oldValueList));
        rowObj.set("valuenew",appendStr(newValueList));

        rowObj.set("id", node.getId());
        // Non-leaf nodes are flagged as group rows and pid links each row to its parent, so the
        // grid can present the rows as a tree.
        rowObj.set("isgroupnode", !node.isLeaf());
        rowObj.set("pid", node.getParent());
    }

    @Override
    public List<String> getEntryFields() {
        return entryFields;
    }
}
