package kd.fi.bcm.spread.common;

// AUTO-SKELETON
import java.io.Serializable;

public class TemplateConstant implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String FOCUSNODEID = "focusnodeid";
    public static final String PARENT = "parent";
    public static final String PARENTID = "parentid";
    public static final String HEADNODEID = "headnodeid";
    public static final String TREELIST = "treelist";
    public static final String ROOT_ID = "root_id";
    public static final String ID = "id";
    public static final String NAME = "name";
}
