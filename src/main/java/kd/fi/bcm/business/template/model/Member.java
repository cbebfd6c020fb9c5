package kd.fi.bcm.business.template.model;

/**
 * A dimension member chosen in a template, with its scope (which members around it the setting
 * covers, as the range codes of the member picker).
 */
public class Member extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public static final String SCOPE = "scope";

    private Dimension dimension;

    public int getScope() {
        return getInt(SCOPE);
    }

    public void setScope(int scope) {
        put(SCOPE, scope);
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }
    /** The member's long number (path of numbers from the root); null when not loaded. */
    public String getLongNumber() {
        Object v = get("longnumber");
        return v == null ? null : v.toString();
    }

    public void setLongNumber(String longNumber) {
        put("longnumber", longNumber);
    }


    /**
     * The member as a row of its dimension's member entity holding id, number and name (for
     * setting base-data fields); without a known entity, a bcm_entitymembertree row.
     */
    public kd.bos.dataentity.entity.DynamicObject convert2SimpleDynamicObject() {
        String entity = getDimension() == null || getDimension().getMemberEntityNumber() == null ? "bcm_entitymembertree"
                : getDimension().getMemberEntityNumber();
        kd.bos.dataentity.entity.DynamicObject dy = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity);
        dy.set("id", getId());
        dy.set("number", getNumber());
        dy.set("name", getName());
        return dy;
    }
}
