package kd.fi.bcm.common.constant.invest.invsheet;

// AUTO-SKELETON
import java.io.Serializable;

public class InvSheetDistributeConstant implements Serializable {

    private static final long serialVersionUID = 1L;


    public static enum MemRangeComboEnum {
        ;
    
    
        public String getCode() {
            return String.valueOf(ordinal() + 1);
        }
    }
}
