package kd.fi.bcm.common.constant.invest.sharerela;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Investment relation types ("bcm_invrelatype"): the relation types and the change types, each
 * enabled or not.
 */
public class InvRelationTypeConstant {

    /** Which list a type belongs to (field "categorized"). */
    public enum CatalogEnum {
        relation("1"), change_type("2");

        private final String code;

        CatalogEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** Whether a type is in use (field "status"). */
    public enum StatusEnum {
        ENABLE("1"), DISABLE("0");

        private final String code;

        StatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private InvRelationTypeConstant() {
    }

    /** The fields read of a relation type. */
    public static String getSelectFields() {
        return "id,number,name,status,categorized,model";
    }

    /**
     * Number of each preset relation type to its catalog; the preset types (control, joint control,
     * significant influence, others) cannot be changed.
     */
    public static Map<String, CatalogEnum> getCode2InvRelaTypeEnum() {
        Map<String, CatalogEnum> map = new LinkedHashMap<>();
        map.put("CON", CatalogEnum.relation);
        map.put("JCON", CatalogEnum.relation);
        map.put("SIGN", CatalogEnum.relation);
        map.put("OTH", CatalogEnum.relation);
        return Collections.unmodifiableMap(map);
    }
}
