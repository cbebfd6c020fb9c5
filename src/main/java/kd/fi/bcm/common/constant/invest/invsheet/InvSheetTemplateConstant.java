package kd.fi.bcm.common.constant.invest.invsheet;

// AUTO-SKELETON
import java.io.Serializable;

public class InvSheetTemplateConstant implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String allSelectFields() {
        return null;
    }

    public static String getExcRuleFields() {
        return null;
    }

    public static String[] getSelectFields() {
        return null;
    }

    public static enum BillStatusEnum {
        ;
    
    }

    public static enum EexcRuleTypeEnum {
        ;
    
    }

    public static enum FloatFeildEnum {
        ;
    
    }

    public static enum ShowTypeEnum {
        ;
    
    }

    public static enum SpreadTypeEnum {
        ;
    
    }
}
