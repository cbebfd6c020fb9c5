package kd.fi.bcm.business.template.model;

/**
 * A dimension of a model as a template uses it: id, number, name, the entity its members live in
 * (member entity number), its short number and the data field it maps to.
 */
public class Dimension extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public Dimension() {
    }

    /** The dimension of a spread (its number and name) whose members live in the given entity. */
    public Dimension(kd.fi.bcm.spread.model.IDimension dim, String memberEntityNumber) {
        setNumber(dim.getNumber());
        setName(dim.getName());
        setMemberEntityNumber(memberEntityNumber);
    }

    public String getMemberEntityNumber() {
        return getString("membermodel");
    }

    public void setMemberEntityNumber(String memberEntityNumber) {
        put("membermodel", memberEntityNumber);
    }

    public String getShortNumber() {
        return getString("shortnumber");
    }

    public void setShortNumber(String shortNumber) {
        put("shortnumber", shortNumber);
    }

    public String getFieldmapped() {
        return getString("fieldmapped");
    }

    public void setFieldmapped(String fieldmapped) {
        put("fieldmapped", fieldmapped);
    }

    public String getModelId() {
        return getString("model");
    }

    public void setModelId(String modelId) {
        put("model", modelId);
    }
}
