package kd.fi.bcm.common.constant.invest.invsheet;

// AUTO-SKELETON (the EexcRuleTypeEnum codes and BillStatusEnum.PRE_SAVE = "2" are not confirmed by any caller)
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

    /** The status of an elimination sheet template (its "status"), as paper templates keep it: disabled "0", enabled "1", saved but not yet enabled "2". */
    public static enum BillStatusEnum {
        PRE_SAVE("2"),
        ENABLE("1"),
        DISABLE("0");

        private final String code;

        BillStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public static enum EexcRuleTypeEnum {
        EXECWHENOPEN, MANUAL;
    
    
        public String getCode() {
            return String.valueOf(ordinal() + 1);
        }
    }

    /** The parts of an investment relation that float in an elimination sheet, in the order the rank dialog lets the user set (kept as "floatfieldorder"). */
    public static enum FloatFeildEnum {
        RELATION_TYPE("relationtype", "投资关系类型"),
        UNIT_ORG("unitorg", "单位"),
        SHAREHOLDER("shareholder", "股东"),
        INVESTEE("investeecompany", "被投资单位");

        private final String code;
        private final String desc;

        FloatFeildEnum(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        /** The part by its code or its constant name; null when none is. */
        public static FloatFeildEnum getFloatFeildEnum(String codeOrName) {
            for (FloatFeildEnum e : values()) {
                if (e.code.equals(codeOrName) || e.name().equals(codeOrName)) {
                    return e;
                }
            }
            return null;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * How the sheet shows members: its code is what the template's "showtype" field keeps, its number
     * the toolbar button that switches to it (and the value the sheet caches).
     */
    public static enum ShowTypeEnum {
        NUMBER("1", "btn_row_number"),
        NAME("2", "btn_row_name"),
        NUM_AND_NAME("3", "btn_row_numname");

        private final String code;
        private final String number;

        ShowTypeEnum(String code, String number) {
            this.code = code;
            this.number = number;
        }

        /** The show type by its code or its number; number and name for an unknown one. */
        public static ShowTypeEnum getShowTypeEnum(String codeOrNumber) {
            for (ShowTypeEnum e : values()) {
                if (e.code.equals(codeOrNumber) || e.number.equals(codeOrNumber)) {
                    return e;
                }
            }
            return NUM_AND_NAME;
        }

        public String getCode() {
            return code;
        }

        public String getNumber() {
            return number;
        }
    }

    /** How the relations of an elimination sheet float: across columns (the default, "1") or down rows ("2"); the template's "spreadtype". */
    public static enum SpreadTypeEnum {
        FLOAT_ROW("2", "行浮动"),
        FLOAT_COL("1", "列浮动");

        private final String code;
        private final String desc;

        SpreadTypeEnum(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }
}
