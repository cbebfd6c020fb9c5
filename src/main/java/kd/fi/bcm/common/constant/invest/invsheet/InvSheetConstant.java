package kd.fi.bcm.common.constant.invest.invsheet;

// AUTO-SKELETON
import java.io.Serializable;

public class InvSheetConstant implements Serializable {

    private static final long serialVersionUID = 1L;


    public static enum GenerateRangEnum {
        CURRENT_ORG_AND_SUB;
    
    
        public String getCode() {
            return String.valueOf(ordinal() + 1);
        }
    }

    public static enum GenerateTypeEnum {
        INVEST_WAY, TEMPLATION_WAY;
    
    
        public String getCode() {
            return String.valueOf(ordinal() + 1);
        }
    }
}
