package kd.fi.bcm.common.constant.invest.invsheet;

// AUTO-SKELETON
import java.io.Serializable;

public class InvSheetTemplateConstant implements Serializable {

    private static final long serialVersionUID = 1L;
    public static Object BillStatusEnum;
    public static java.util.Map SpreadTypeEnum;
    public static java.util.Map FloatFeildEnum;
    public static Object EexcRuleTypeEnum;
    public static Object ShowTypeEnum;

    public static String allSelectFields() {
        return null;
    }

    public static Object getExcRuleFields() {
        return null;
    }

    public static String[] getSelectFields() {
        return null;
    }

    public static enum FloatFeildEnum {
        ;
    
    }

    public static enum SpreadTypeEnum {
        ;
    
    }
}
