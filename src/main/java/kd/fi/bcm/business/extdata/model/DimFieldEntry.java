/*
 * Holds one dimension row of an extended data model. The row id and the necessary and unique-check
 * flags go into the inherited key store, and the Dimension model is kept in a separate field.
 * ExtendsModel.initData builds these entries from query rows, and rebuildFieldEntry copies them
 * into the combined field list.
 */
package kd.fi.bcm.business.extdata.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntryObject;

/** A dimension of an extended data model (entity bcm_extmodeldim), with its position and checks. */
public class DimFieldEntry extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    private Dimension dimension;

    public Dimension getDimension() {
        return dimension;
    }

    /** Takes the dimension as a model or as the dimension entity. */
    public void setDimension(Object dimension) {
        // A null clears the dimension. A DynamicObject is converted by ExtendsModel.toDimension,
        // which does not copy a mapped field. Any other type throws.
        if (dimension instanceof Dimension || dimension == null) {
            this.dimension = (Dimension) dimension;
        } else if (dimension instanceof DynamicObject) {
            this.dimension = ExtendsModel.toDimension((DynamicObject) dimension);
        } else {
            throw new IllegalArgumentException("not a dimension: " + dimension);
        }
    }

    public void setId(Object id) {
        // Uses ExtFieldEntry.toId, so numbers and numeric strings are accepted, and null or blank
        // ids become 0.
        put(ID, ExtFieldEntry.toId(id));
    }

    public boolean getIsNecessary() {
        return getBool("isnecessary");
    }

    public void setIsNecessary(boolean isNecessary) {
        put("isnecessary", isNecessary);
    }

    public boolean getUniqueCheck() {
        return getBool("uniquecheck");
    }

    public void setUniqueCheck(boolean uniqueCheck) {
        put("uniquecheck", uniqueCheck);
    }
}
