/*
 * Builds one import-difference row for a change-type member, setting the database value next to
 * the value from the imported sheet. copyDynValueForImport runs through entryFields, writes number
 * and diffstatus directly from the node, and sends each remaining field to an inherited fill
 * helper along with three lists shared across the loop. After the loop those lists are joined into
 * the fieldname, valueold and valuenew cells, and id, isgroupnode and pid link the row into the
 * tree.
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
 * 变动类型: 维度成员导入明细展示
 *
 */
public class ChangeTypeDiffShowModel extends AbstractDiffShowModel {

    /**
     * Fixed order in which fields are visited; enumitem is listed here but has no dedicated branch
     * below, so it goes through fillPageField.
     */
    private static final List<String> entryFields = ImmutableList.of("number", "name", "longnumber", "storagetype",
        "parent", "aggoprt","changeway", "shielddim","sectoryclass", "datatype", "ismerge", "diffstatus", "isexchange",
        "definedpropertyvalue", "enumitem");

    /**
     * Hands all arguments to the base constructor.
     */
    public ChangeTypeDiffShowModel(long modelId, long dimensionId, String entityName, String time) {
        super(modelId, dimensionId, entityName, time);
    }

    @Override
    public void copyDynValueForImport(DimensionNode node, DynamicObject rowObj, Map<String, JSONObject> dysFromDB, Map<String, Map> dysFromExcel, Map<String, String> valueAndProperty) {
        // Returns early when setNoneNotShow reports true, leaving the row as that call set it.
        if (setNoneNotShow(node, rowObj, dysFromDB, dysFromExcel)) {
            return;
        }
        // dimDb feeds only the number column; both maps are keyed by the node id as a string.
        DynamicObject dimDb = node.getDyn();
        // 数据库存储的信息
        JSONObject formDBPropertiesValue = dysFromDB.get(node.getId() + "");
        // 导入时存储的信息
        Map fromExcelPropertiesValue = dysFromExcel.get(node.getId() + "");
        // Sized for 16 entries but growable; shared by every helper call and read only after the
        // loop.
        List<String> fieldNameList = new ArrayList<>(16);
        List<String> oldValueList = new ArrayList<>(16);
        List<String> newValueList = new ArrayList<>(16);
        for (String field : entryFields) {
            // Copied, not compared, so number never appears in the lists.
            if ("number".equals(field)) {
                rowObj.set("number", dimDb.getString("number"));
                continue;
            }
            // Taken from the node's extended properties.
            if ("diffstatus".equals(field)) {
                rowObj.set("diffstatus", node.getPropExtend("diffstatus"));
                continue;
            }
            if ("name".equals(field) || "description".equals(field)) {
                fillPageFieldForName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
                continue;
            }
            // parent uses a separate helper from the generic one.
            if ("parent".equals(field)) {
                fillPageFieldForParentName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
                continue;
            }
            // valueAndProperty is passed only here.
            if ("definedpropertyvalue".equals(field)) {
                fillPageFieldForUserDefinedProperty(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, valueAndProperty, oldValueList, newValueList, fieldNameList);
                continue;
            }
            if ("memberpermissions".equals(field)) {
                fillPageFieldForMemberPermissions(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, oldValueList, newValueList, fieldNameList);
            } else {
                // changeway, ismerge, isexchange, enumitem and the other remaining fields take
                // this path.
                fillPageField(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
            }
        }
        // Each cell is built from the full list after the loop.
        rowObj.set("fieldname", appendStr(fieldNameList));
        rowObj.set("valueold", appendStr(oldValueList));
        rowObj.set("valuenew", appendStr(newValueList));
        rowObj.set("id", node.getId());
        // isgroupnode is true for any node that is not a leaf; pid points at its parent.
        rowObj.set("isgroupnode", !node.isLeaf());
        rowObj.set("pid", node.getParent());
    }

    @Override
    public List<String> getEntryFields() {
        return entryFields;
    }
}
