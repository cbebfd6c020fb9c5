package kd.fi.bcm.common.constant.invest.sharerela;

// AUTO-SKELETON
import java.io.Serializable;

public class InvRelationTypeConstant implements Serializable {

    private static final long serialVersionUID = 1L;
    public static Object CatalogEnum;
    public static Object StatusEnum;

    public static Object getSelectFields() {
        return null;
    }

    public static java.util.Map getCode2InvRelaTypeEnum() {
        return null;
    }

    public static enum CatalogEnum {
        ;
    
    }
}
