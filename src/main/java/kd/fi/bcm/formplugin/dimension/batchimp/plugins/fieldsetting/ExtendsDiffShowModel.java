/*
 * Builds one import-difference row for an extension member, showing the database value and the
 * imported value of each configured field. copyDynValueForImport walks entryFields in order, sets
 * number and diffstatus from the node, and passes every other field to an inherited fill helper
 * with the node's two map entries and three shared lists. The lists are joined into fieldname,
 * valueold and valuenew once the loop ends, and the node's id, leaf flag and parent are stored for
 * tree display.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.plugins.fieldsetting;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.upgrade.DimensionNode;

/**
 * 扩展成员: 维度成员导入明细展示
 *
 */
public class ExtendsDiffShowModel extends AbstractDiffShowModel {

    /**
     * Order of this list is the order of the loop and of the joined cells; Guava's ImmutableList
     * rejects changes at run time.
     */
    private static final List<String> entryFields = ImmutableList.of("number", "name", "longnumber",
        "storagetype", "diffstatus", "description", "parent", "datatype", "enumitem",
            "grouptype", "isparticipmerge", "isaccountoffset", "exchange", "entryrate", "permclass", "definedpropertyvalue");

    /**
     * Forwards all arguments to the base constructor.
     */
    public ExtendsDiffShowModel(long modelId, long dimensionId, String entityName, String time) {
        super(modelId, dimensionId, entityName, time);
    }

    @Override
    public void copyDynValueForImport(DimensionNode node, DynamicObject rowObj, Map<String, JSONObject> dysFromDB,
                                      Map<String, Map> dysFromExcel, Map<String, String> valueAndProperty) {
        // If setNoneNotShow returns true, the method stops here.
        if (setNoneNotShow(node, rowObj, dysFromDB, dysFromExcel)) {
            return;
        }
        // dimDb supplies only the number column; the maps are looked up with the node id converted
        // to a string.
        DynamicObject dimDb = node.getDyn();
        // 数据库存储的信息
        JSONObject formDBPropertiesValue = dysFromDB.get(node.getId() + "");
        // 导入时存储的信息
        Map fromExcelPropertiesValue = dysFromExcel.get(node.getId() + "");
        // Starting capacity only; the same lists accumulate across every field of this row.
        List<String> fieldNameList = new ArrayList<>(16);
        List<String> oldValueList = new ArrayList<>(16);
        List<String> newValueList = new ArrayList<>(16);
        for (String field : entryFields) {
            // number is copied from the node's record and never compared.
            if ("number".equals(field)) {
                rowObj.set("number", dimDb.getString("number"));
                continue;
            }
            // diffstatus comes from the node, not from the maps.
            if ("diffstatus".equals(field)) {
                rowObj.set("diffstatus", node.getPropExtend("diffstatus"));
                continue;
            }
            if ("name".equals(field) || "description".equals(field)) {
                fillPageFieldForName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
                continue;
            }
            // parent is handled by its own helper.
            if ("parent".equals(field)) {
                fillPageFieldForParentName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
                continue;
            }
            // The only branch that receives valueAndProperty.
            if ("definedpropertyvalue".equals(field)) {
                fillPageFieldForUserDefinedProperty(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, valueAndProperty, oldValueList, newValueList, fieldNameList);
                continue;
            }
            if ("memberpermissions".equals(field)) {
                fillPageFieldForMemberPermissions(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, oldValueList, newValueList, fieldNameList);
            } else {
                // enumitem, grouptype, permclass, exchange and other remaining fields use the
                // generic helper, since no earlier branch catches them.
                fillPageField(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
            }
        }
        // Joined after the loop so each cell reflects every field.
        rowObj.set("fieldname", appendStr(fieldNameList));
        rowObj.set("valueold", appendStr(oldValueList));
        rowObj.set("valuenew", appendStr(newValueList));
        rowObj.set("id", node.getId());
        // A node with children is flagged as a group row, and pid records its parent.
        rowObj.set("isgroupnode", !node.isLeaf());
        rowObj.set("pid", node.getParent());
    }

    @Override
    public List<String> getEntryFields() {
        return entryFields;
    }
}
