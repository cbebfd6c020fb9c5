/*
 * Builds one import-difference row for an ICO member, pairing stored values with imported ones.
 * copyDynValueForImport visits entryFields in order, writes number and diffstatus from the node,
 * and routes the rest to inherited fill helpers with three lists shared across the loop.
 * Afterwards the lists are joined into fieldname, valueold and valuenew, and id, isgroupnode and
 * pid place the row in the tree.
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
 * ICO: 维度成员导入明细展示
 *
 */
public class ICODiffShowModel extends AbstractDiffShowModel {

    /**
     * The loop runs over these fields in this order; the list is immutable.
     */
    private static final List<String> entryFields = ImmutableList.of("number", "name", "longnumber", "storagetype",
            "diffstatus", "aggoprt", "description", "parent", "sectoryclass", "definedpropertyvalue");

    /**
     * Passes all arguments straight to the base constructor.
     */
    public ICODiffShowModel(long modelId, long dimensionId, String entityName, String time) {
        super(modelId, dimensionId, entityName, time);
    }

    @Override
    public void copyDynValueForImport(DimensionNode node, DynamicObject rowObj, Map<String, JSONObject> dysFromDB,
                                      Map<String, Map> dysFromExcel, Map<String, String> valueAndProperty) {
        // When setNoneNotShow reports true, no field is filled and the method returns.
        if (setNoneNotShow(node, rowObj, dysFromDB, dysFromExcel)) {
            return;
        }
        // Only number reads dimDb; both maps are keyed by the node id in string form, e.g. "1001"
        // for id 1001.
        DynamicObject dimDb = node.getDyn();
        // 数据库存储的信息
        JSONObject formDBPropertiesValue = dysFromDB.get(node.getId() + "");
        // 导入时存储的信息
        Map fromExcelPropertiesValue = dysFromExcel.get(node.getId() + "");
        // Initial capacity of 16; the lists are shared by every helper call and read only after
        // the loop.
        List<String> fieldNameList = new ArrayList<>(16);
        List<String> oldValueList = new ArrayList<>(16);
        List<String> newValueList = new ArrayList<>(16);
        for (String field : entryFields) {
            // number is copied, not compared.
            if ("number".equals(field)) {
                rowObj.set("number", dimDb.getString("number"));
                continue;
            }
            // Status is read from the node's extended properties.
            if ("diffstatus".equals(field)) {
                rowObj.set("diffstatus", node.getPropExtend("diffstatus"));
                continue;
            }
            // name and description go through the name helper.
            if ("name".equals(field) || "description".equals(field)) {
                fillPageFieldForName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
                continue;
            }
            // parent has its own helper.
            if ("parent".equals(field)) {
                fillPageFieldForParentName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
                continue;
            }
            // valueAndProperty reaches only this helper.
            if ("definedpropertyvalue".equals(field)) {
                fillPageFieldForUserDefinedProperty(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, valueAndProperty, oldValueList, newValueList, fieldNameList);
                continue;
            }
            if ("memberpermissions".equals(field)) {
                fillPageFieldForMemberPermissions(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, oldValueList, newValueList, fieldNameList);
            } else {
                // longnumber, storagetype, aggoprt and sectoryclass take the generic path.
                fillPageField(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
            }
        }
        // Joined once all fields have been visited.
        rowObj.set("fieldname", appendStr(fieldNameList));
        rowObj.set("valueold", appendStr(oldValueList));
        rowObj.set("valuenew", appendStr(newValueList));
        rowObj.set("id", node.getId());
        // isgroupnode is the negation of isLeaf.
        rowObj.set("isgroupnode", !node.isLeaf());
        rowObj.set("pid", node.getParent());
    }


    @Override
    public List<String> getEntryFields() {
        return entryFields;
    }
}
