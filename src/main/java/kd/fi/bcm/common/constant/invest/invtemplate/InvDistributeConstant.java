package kd.fi.bcm.common.constant.invest.invtemplate;

// AUTO-SKELETON
import java.io.Serializable;

public class InvDistributeConstant implements Serializable {

    private static final long serialVersionUID = 1L;


    public static enum MemRangeComboEnum {
        ;
    
    
        public String getName() {
            return name();
        }
    
        public String getCode() {
            return String.valueOf(ordinal() + 1);
        }
    }
}
