/*
 * Shared string keys for the mapping sheets: user-object keys on cells, column role signs,
 * callback action names and field names.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

public class MemMapConstant {

    /**
     * Key under which a header cell stores its column's role sign; GROUP, TMP, the _ENUM_
     * constants, FLOATDIM and TEXTSPREAD are such signs in the float group sheet.
     */
    public static final String ENTITYSIGN = "entitysign";
    /**
     * Action key given to CloseCallBack when the account member selector opens.
     */
    public static final String CELLF7CALLBACK = "cellf7callback";
    public static final String ID = "id";
    public static final String ISCHANGE = "ischange";

    public static final String SEQINDEX = "seqindex";
    public static final String SEQ = "seq";
    public static final String ISNEW = "isnew";
    public static final String GROUP = "group";// 分组

    public static final String _ENUM_SCOPE = "_enum_scope";
    public static final String _ENUM_COMPUTEOPRT = "_enum_computeoprt";
    public static final String _ENUM_IFFLOAT = "_enum_iffloat";
    public static final String AGG = "agg";
    public static final String FLOATDIM = "floatdim";
    public static final String TEXTSPREAD = "textspread";
    public static final String AUTOMATCHTMP = "automatchtmp"; // 自动匹配临时数据
    public static final String NODEID = "nodeId";

    public static final String CHANGE = "change";
    public static final String RANGESIGN = "<-->";
    public static final String INCLUDESIGN = ",";

    public static final String TMP = "tmp";

    public static final String PRIORITY = "priority";
    public static final String ORDER = "order";
    public static final String WEIGHT = "weight";
    public static final String TARGET_INFO = "targetInfo";

}
