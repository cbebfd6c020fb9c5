package kd.fi.bcm.common.constant.invest.invsheet;

// AUTO-SKELETON
import java.io.Serializable;

public class InvSheetTemplateConstant implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Every field the template editor loads and saves of a sheet template (bcm_papertemplate). */
    public static String allSelectFields() {
        return "id,number,name,mutiname,model,scenario,process,group,templatecatalog,status,spreadtype,showtype,"
                + "spreadjson,data,extdimid,extfield,invrelationtype,floatfieldorder,permclass,effectivedata,effectivetext";
    }

    /** The template fields that running its assigned business rules needs. */
    public static String getExcRuleFields() {
        return "id,number,name,model,scenario,process,process.number";
    }

    /** The template fields that the elimination sheet reads: layout, extended dimension model, relation types. */
    public static String[] getSelectFields() {
        return new String[]{"id", "number", "name", "model", "scenario", "process", "process.number", "status",
                "spreadtype", "showtype", "extdimid", "extdimid.number", "invrelationtype.fbasedataid.number"};
    }

    public static enum BillStatusEnum {
        PRE_SAVE, ENABLE, DISABLE;
    
    
        public String getCode() {
            return String.valueOf(ordinal() + 1);
        }
    }

    public static enum EexcRuleTypeEnum {
        EXECWHENOPEN, MANUAL;
    
    
        public String getCode() {
            return String.valueOf(ordinal() + 1);
        }
    }

    public static enum FloatFeildEnum {
        ;
    
    
        public static FloatFeildEnum getFloatFeildEnum(String p0) {
            for (FloatFeildEnum e : values()) { if (String.valueOf(p0).equals(String.valueOf(e.ordinal() + 1)) || String.valueOf(p0).equals(e.name())) { return e; } } return null;
        }
    
        public String getDesc() {
            return name();
        }
    
        public String getCode() {
            return String.valueOf(ordinal() + 1);
        }
    }

    public static enum ShowTypeEnum {
        NUM_AND_NAME;
    
    
        public static ShowTypeEnum getShowTypeEnum(String p0) {
            for (ShowTypeEnum e : values()) { if (String.valueOf(p0).equals(String.valueOf(e.ordinal() + 1)) || String.valueOf(p0).equals(e.name())) { return e; } } return null;
        }
    
        public String getNumber() {
            return String.valueOf(ordinal() + 1);
        }
    }

    public static enum SpreadTypeEnum {
        FLOAT_ROW, FLOAT_COL;
    
    
        public String getDesc() {
            return name();
        }
    
        public String getCode() {
            return String.valueOf(ordinal() + 1);
        }
    }
}
