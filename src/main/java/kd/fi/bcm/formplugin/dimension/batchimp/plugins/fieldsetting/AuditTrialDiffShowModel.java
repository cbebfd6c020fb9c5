/*
 * Builds one import-difference row for an audit-trial account member, pairing stored values with
 * imported ones. copyDynValueForImport iterates entryFields, fills number and diffstatus from the
 * node itself and routes the rest to base-class fill helpers that share three lists. The lists are
 * then joined into fieldname, valueold and valuenew, and id, isgroupnode and pid place the row in
 * the tree.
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
 * 核对科目: 维度成员导入明细展示
 *
 */
public class AuditTrialDiffShowModel extends AbstractDiffShowModel {

    /**
     * Loop order follows this list; diffstatus sits last but is set directly, so its position does
     * not affect the joined cells. The list is immutable.
     */
    private static final List<String> entryFields = ImmutableList.of("number", "name", "longnumber", "storagetype",
        "parent", "aggoprt", "datasource", "shielddim", "sectoryclass", "definedpropertyvalue", "diffstatus");

    /**
     * Forwards all arguments to the base constructor.
     */
    public AuditTrialDiffShowModel(long modelId, long dimensionId, String entityName, String time) {
        super(modelId, dimensionId, entityName, time);
    }

    @Override
    public void copyDynValueForImport(DimensionNode node, DynamicObject rowObj, Map<String, JSONObject> dysFromDB, Map<String, Map> dysFromExcel, Map<String, String> valueAndProperty) {
        // A true result from setNoneNotShow ends the method before any field is filled.
        if (setNoneNotShow(node, rowObj, dysFromDB, dysFromExcel)) {
            return;
        }
        // Only the number column reads dimDb; both maps are looked up with the node id turned into
        // a string.
        DynamicObject dimDb = node.getDyn();
        // 数据库存储的信息
        JSONObject formDBPropertiesValue = dysFromDB.get(node.getId() + "");
        // 导入时存储的信息
        Map fromExcelPropertiesValue = dysFromExcel.get(node.getId() + "");
        // Initial capacity only; one set of lists is shared by all helper calls for this row.
        List<String> fieldNameList = new ArrayList<>(16);
        List<String> oldValueList = new ArrayList<>(16);
        List<String> newValueList = new ArrayList<>(16);
        for (String field : entryFields) {
            // number is copied from the node's record and not compared.
            if ("number".equals(field)) {
                rowObj.set("number", dimDb.getString("number"));
                continue;
            }
            // Status comes from the node's extended properties, not from the database or sheet
            // maps.
            if ("diffstatus".equals(field)) {
                rowObj.set("diffstatus", node.getPropExtend("diffstatus"));
                continue;
            }
            if ("name".equals(field) || "description".equals(field)) {
                fillPageFieldForName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
                continue;
            }
            // parent has its own helper rather than the generic one.
            if ("parent".equals(field)) {
                fillPageFieldForParentName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
                continue;
            }
            // The user-defined property branch is the only one given valueAndProperty.
            if ("definedpropertyvalue".equals(field)) {
                fillPageFieldForUserDefinedProperty(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, valueAndProperty, oldValueList, newValueList, fieldNameList);
                continue;
            }
            if ("memberpermissions".equals(field)) {
                fillPageFieldForMemberPermissions(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, oldValueList, newValueList, fieldNameList);
            } else {
                // datasource, shielddim, aggoprt and the remaining columns use the generic helper.
                fillPageField(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
            }
        }
        // Joining happens once, after every field has been visited.
        rowObj.set("fieldname", appendStr(fieldNameList));
        rowObj.set("valueold", appendStr(oldValueList));
        rowObj.set("valuenew", appendStr(newValueList));
        rowObj.set("id", node.getId());
        // A node that is not a leaf is marked as a group row.
        rowObj.set("isgroupnode", !node.isLeaf());
        rowObj.set("pid", node.getParent());
    }

    @Override
    public List<String> getEntryFields() {
        return entryFields;
    }
}
