package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.DynaEntryObject;

/** An extended field of an extended data model (entity bcm_extmodelfield), with its position and checks. */
public class ExtFieldEntry extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    private ExtField extField;

    public ExtField getExtField() {
        return extField;
    }

    public void setExtField(ExtField extField) {
        this.extField = extField;
    }

    /** Takes a row id held as a number or a string. */
    public void setId(Object id) {
        put(ID, toId(id));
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

    static long toId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id == null || id.toString().trim().isEmpty() ? 0L : Long.parseLong(id.toString().trim());
    }
}
