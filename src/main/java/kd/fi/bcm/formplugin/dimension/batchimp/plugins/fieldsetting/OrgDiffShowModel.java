/*
 * Builds one import-difference row for an organisation member, showing each configured field's
 * database value beside its imported value. copyDynValueForImport walks entryFields in order, sets
 * number and diffstatus from the node, and sends each remaining field to an inherited fill helper
 * along with the node's database and sheet entries and three shared lists. After the loop the
 * lists are joined into fieldname, valueold and valuenew, and the node's id, leaf flag and parent
 * are written for tree display.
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
 * 组织: 维度成员导入明细展示
 *
 */
public class OrgDiffShowModel extends AbstractDiffShowModel {

    /**
     * Ordered organisation columns; the loop and the joined cells follow this order, and the
     * ImmutableList cannot be changed at run time.
     */
    private static final List<String> entryFields = ImmutableList.of("number", "name", "longnumber",
        "storagetype", "diffstatus",
        "ctrlorg", "currency",
        "isinnerorg", "aggoprt",
        "isouterorg", "isindependentorg",
        "description", "parent", "orgcode",
        "bizchangerds", "namechangerds", "currencychangerds", "sectoryclass", "cslscheme", "definedpropertyvalue");

    /**
     * Passes every argument to the base constructor.
     */
    public OrgDiffShowModel(long modelId, long dimensionId, String entityName, String time) {
        super(modelId, dimensionId, entityName, time);
    }


    @Override
    public void copyDynValueForImport(DimensionNode node, DynamicObject rowObj, Map<String, JSONObject> dysFromDB,
                                      Map<String, Map> dysFromExcel, Map<String, String> valueAndProperty) {
        // Ends before any field is filled when setNoneNotShow reports true.
        if (setNoneNotShow(node, rowObj, dysFromDB, dysFromExcel)) {
            return;
        }
        // dimDb is read only for number; both maps are looked up with the node id as a string.
        DynamicObject dimDb = node.getDyn();
        // 数据库存储的信息
        JSONObject formDBPropertiesValue = dysFromDB.get(node.getId() + "");
        // 导入时存储的信息
        Map fromExcelPropertiesValue = dysFromExcel.get(node.getId() + "");
        // Capacity 16 to start; the lists grow and are shared by all helper calls for this row.
        List<String> fieldNameList = new ArrayList<>(16);
        List<String> oldValueList = new ArrayList<>(16);
        List<String> newValueList = new ArrayList<>(16);
        for (String field : entryFields) {
            // number is copied from the record, so it stays out of the lists.
            if ("number".equals(field)) {
                rowObj.set("number", dimDb.getString("number"));
                continue;
            }
            // Status comes from the node, not from the maps.
            if ("diffstatus".equals(field)) {
                rowObj.set("diffstatus", node.getPropExtend("diffstatus"));
                continue;
            }
            if ("name".equals(field) || "description".equals(field)) {
                fillPageFieldForName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
                continue;
            }
            // parent is compared by its own helper.
            if ("parent".equals(field)) {
                fillPageFieldForParentName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
                continue;
            }
            // currency and ctrlorg go through the base-property helper with "number" as its
            // property argument.
            if ("currency".equals(field) || "ctrlorg".equals(field)) {
                fillPageFieldForBaseProperty(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, "number", oldValueList, newValueList, fieldNameList);
                continue;
            }
            // The only branch given valueAndProperty.
            if ("definedpropertyvalue".equals(field)) {
                fillPageFieldForUserDefinedProperty(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, valueAndProperty, oldValueList, newValueList, fieldNameList);
                continue;
            }
            if ("memberpermissions".equals(field)) {
                fillPageFieldForMemberPermissions(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, oldValueList, newValueList, fieldNameList);
            } else {
                // orgcode, cslscheme, the change-record fields and the organisation flags all use
                // the generic helper.
                fillPageField(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
            }
        }
        // Each cell is built only after the loop.
        rowObj.set("fieldname", appendStr(fieldNameList));
        rowObj.set("valueold", appendStr(oldValueList));
        rowObj.set("valuenew", appendStr(newValueList));
        rowObj.set("id", node.getId());
        // A node that is not a leaf is flagged as a group row, and pid records its parent.
        rowObj.set("isgroupnode", !node.isLeaf());
        rowObj.set("pid", node.getParent());
    }

    @Override
    public List<String> getEntryFields() {
        return entryFields;
    }
}
