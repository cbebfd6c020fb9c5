package kd.fi.bcm.spread.common;

/**
 * Page cache keys and field names of the template tree forms.
 */
public class TemplateConstant {

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String PARENT = "parent";
    public static final String PARENTID = "parentid";
    public static final String TREELIST = "treelist";
    public static final String HEADNODEID = "headnodeid";
    public static final String FOCUSNODEID = "focusnodeid";
    /** Id of the tree's root node. */
    public static final String ROOT_ID = "0";

    private TemplateConstant() {
    }
}
