/*
 * Builds an extended data model in an emptied entity store, with one dimension and one enum-valued
 * extended field, and reads its fields back through the template helpers. The template list starts
 * with the seller, then the InternalCompany dimension and then the enum field. The lookups by
 * model id, dimension number and field reference return single fields, or null for an unknown
 * number.
 */
package kd.fi.bcm.business.papertemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.IntrConstant;

/**
 * The fields of an extended data model: its dimensions (picked members) and its extended fields (enum values); a
 * template's fields are the seller and the buyer (stored under Entity and InternalCompany) and the extended fields.
 */
public class ExtDimHelperTest {
    private final Object store = EntityStore.snapshot();

    @After
    public void restore() {
        EntityStore.restore(store);
    }

    @Test
    public void modelFieldsComeWithTheirReferencesAndEnumValues() {
        // The store is emptied inside the test so that only the rows saved below exist, and the
        // @After method puts the snapshot back.
        EntityStore.restore(new java.util.HashMap<String, Object>());
        DynamicObject model = save("bcm_extendsmodel", "number", "TRADE");
        // Its enumitem 77 ties the field to the enum value rows saved under enumitemid 77 on the
        // next line.
        DynamicObject enumField = save("bcm_structofextend", "number", "TRADETYPE", "datatype", "6", "enumitem", 77L);
        save("bcm_enumvalue", "enumitemid", 77L, "enumvalue", "Goods", "dseq", 1);
        DynamicObject dimension = save("bcm_dimension", "number", "InternalCompany");
        // The field reference gets sequence 2 and the dimension reference on the next line
        // sequence 1, which is the order the template list returns them in.
        DynamicObject fieldRef = save("bcm_extmodelfield", "extmodelid", model.getPkValue(), "extfield", enumField.getPkValue(), "sequence", 2);
        save("bcm_extmodeldim", "extmodelid", model.getPkValue(), "dimension", dimension.getPkValue(), "sequence", 1);
        long modelId = (Long) model.getPkValue();

        List<IntrField> fields = ExtDimHelper.getTmpFieldInludeBuySelll(modelId);
        // There are three fields: the seller under the organisation number, InternalCompany as an
        // F7 pick bound to the lower-case field, and the enum field with its one value.
        assertEquals(3, fields.size());
        assertEquals(IntrConstant.FIELD_ORG_NUMBER, fields.get(0).getNumber());
        assertEquals("F7", fields.get(1).getShowType());
        assertEquals("internalcompany", fields.get(1).getBoundField());
        assertEquals("[Goods]", fields.get(2).getEunmList().toString());
        // The enum field carries the id of the reference row, not of the field definition.
        assertEquals(fieldRef.getPkValue(), fields.get(2).getExtFieldRefId());
        assertEquals(1, ExtDimHelper.getTmpFieldByExtModelId(modelId).size());
        assertEquals(dimension.getPkValue(), ExtDimHelper.getTmpFieldByNum(modelId, "InternalCompany").getId());
        assertEquals("TRADETYPE", ExtDimHelper.getTmpFieldByRefId((Long) fieldRef.getPkValue()).getNumber());
        assertNull(ExtDimHelper.getTmpFieldByNum(modelId, "NOPE"));
    }

    /**
     * Creates a row of the entity, sets the alternating name and value pairs and saves it, so the
     * returned row carries the id the save gave it; an odd-length list throws an index error.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { row });
        return row;
    }
}
