/*
 * Builds one row of the import-difference grid for an account dimension member, placing values
 * stored in the database beside values read from the imported sheet. copyDynValueForImport walks
 * entryFields in order. It writes number and diffstatus straight from the node and hands every
 * other field to a fill helper inherited from AbstractDiffShowModel, together with the node's
 * database entry, its sheet entry and three lists shared across the loop. After the loop the lists
 * are joined into the fieldname, valueold and valuenew cells, and the node's id, leaf flag and
 * parent become the row's tree keys.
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
 * 科目: 维度成员导入明细展示
 *
 */
public class AccountDiffShowModel extends AbstractDiffShowModel {

    /**
     * Ordered column set for account rows. The loop visits fields in exactly this order, so
     * reordering it changes the order in which the helpers receive them and the order of the
     * joined cells. Guava's ImmutableList rejects any modification at run time.
     */
    private static final List<String> entryFields = ImmutableList.of("number", "name", "longnumber", "storagetype", "diffstatus",
            "description", "parent", "sectoryclass", "aggoprt", "accounttype", "drcrdirect", "datatype", "exchange",
            "entryrate", "isparticipmerge", "isaccountoffset", "iscaltype", "enumitem", "definedpropertyvalue", "effectivecombinationat",
            "effectivecombinationct", "effectivecombinationic", "effectivecombinationmg", "effectivecombinationds", "effectivecombinationc1", "effectivecombinationc2",
            "effectivecombinationc3", "effectivecombinationc4", "effectivecombinationc5", "effectivecombinationc6");

    /**
     * Passes every argument to the base constructor unchanged.
     */
    public AccountDiffShowModel(long modelId, long dimensionId, String entityName, String time) {
        super(modelId, dimensionId, entityName, time);
    }

    @Override
    public void copyDynValueForImport(DimensionNode node, DynamicObject rowObj, Map<String, JSONObject> dysFromDB,
                                      Map<String, Map> dysFromExcel, Map<String, String> valueAndProperty) {
        // When setNoneNotShow reports true, the row is left as that call prepared it and nothing
        // below runs.
        if (setNoneNotShow(node, rowObj, dysFromDB, dysFromExcel)) {
            return;
        }
        // dimDb is read only for the number column; every compared value comes from the two maps,
        // which are keyed by the node id in string form (id 1001 is looked up as "1001").
        DynamicObject dimDb = node.getDyn();
        // 数据库存储的信息
        JSONObject formDBPropertiesValue = dysFromDB.get(node.getId() + "");
        // 导入时存储的信息
        Map fromExcelPropertiesValue = dysFromExcel.get(node.getId() + "");
        // The lists start with room for 16 entries and grow past that, which the 30 account fields
        // can require; the same three lists go to every helper call and are read only after the
        // loop.
        List<String> fieldNameList = new ArrayList<>(16);
        List<String> oldValueList = new ArrayList<>(16);
        List<String> newValueList = new ArrayList<>(16);
        for (String field : entryFields) {
            // number is copied, not compared, so it never reaches the three lists.
            if ("number".equals(field)) {
                rowObj.set("number", dimDb.getString("number"));
                continue;
            }
            // diffstatus comes from the node's extended properties rather than from either map.
            if ("diffstatus".equals(field)) {
                rowObj.set("diffstatus", node.getPropExtend("diffstatus"));
                continue;
            }
            if ("name".equals(field) || "description".equals(field)) {
                fillPageFieldForName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
                continue;
            }
            if ("parent".equals(field)) {
                fillPageFieldForParentName(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
                continue;
            }
            // Enum items are compared through fillPageFieldForBaseProperty with "name" as the
            // property it is given.
            if ("enumitem".equals(field)) {
                fillPageFieldForBaseProperty(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, "name", oldValueList, newValueList, fieldNameList);
                continue;
            }
            // Only this branch receives valueAndProperty.
            if ("definedpropertyvalue".equals(field)) {
                fillPageFieldForUserDefinedProperty(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, valueAndProperty, oldValueList, newValueList, fieldNameList);
                continue;
            }
            if ("memberpermissions".equals(field)) {
                fillPageFieldForMemberPermissions(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, oldValueList, newValueList, fieldNameList);
            } else {
                // Every field not caught above, such as longnumber, accounttype or the
                // effectivecombination columns, takes the generic path.
                fillPageField(formDBPropertiesValue, fromExcelPropertiesValue, rowObj, field, oldValueList, newValueList, fieldNameList);
            }
        }
        // Joined only after the loop, so each cell covers all fields of the row.
        rowObj.set("fieldname", appendStr(fieldNameList));
        rowObj.set("valueold", appendStr(oldValueList));
        rowObj.set("valuenew", appendStr(newValueList));
        rowObj.set("id", node.getId());
        // isgroupnode is the negation of isLeaf, so a member with children shows as a group; id
        // and pid tie the row to its parent in the tree.
        rowObj.set("isgroupnode", !node.isLeaf());
        rowObj.set("pid", node.getParent());
    }

    @Override
    public List<String> getEntryFields() {
        return entryFields;
    }
}
