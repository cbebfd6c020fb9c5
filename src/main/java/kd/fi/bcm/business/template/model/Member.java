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

}
