package kd.fi.bcm.common.papertemplate;

// AUTO-SKELETON
import java.io.Serializable;

public class PaperTemplateScenarioSettingConstant implements Serializable {

    private static final long serialVersionUID = 1L;


    public static enum ExceptEnum {
        ;
    
    }

    public static enum MemRangeEnum {
        ;
    
    }
}
