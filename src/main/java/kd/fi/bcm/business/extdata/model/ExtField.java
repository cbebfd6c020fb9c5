package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * An extended field (entity bcm_extfield): id, number, name, its data type, the data column it is
 * stored in (mapped) and, for an enumeration, its enum item.
 */
public class ExtField extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public ExtField() {
    }

    public ExtField(long id, String number, String name) {
        setId(id);
        setNumber(number);
        setName(name);
    }

    public String getDataType() {
        return getString("datatype");
    }

    public void setDataType(String dataType) {
        put("datatype", dataType);
    }

    /** The data column the field's values are stored in (e.g. "numext1", "textext2"). */
    public String getMapped() {
        String mapped = getString("mapped");
        return mapped == null ? "" : mapped;
    }

    public void setMapped(String mapped) {
        put("mapped", mapped);
    }

    public Long getEnumItemId() {
        return containsKey("enumitem") ? getLong("enumitem") : null;
    }

    public void setEnumItemId(Long enumItemId) {
        put("enumitem", enumItemId);
    }
}
