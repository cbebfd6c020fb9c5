package kd.fi.bcm.common.constant.invest.invsheet;

// AUTO-SKELETON
import java.io.Serializable;

public class InvSheetConstant implements Serializable {

    private static final long serialVersionUID = 1L;


    public static enum GenerateRangEnum {
        ;
    
    }

    public static enum GenerateTypeEnum {
        ;
    
    }
}
