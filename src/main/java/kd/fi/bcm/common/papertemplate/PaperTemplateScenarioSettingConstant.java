package kd.fi.bcm.common.papertemplate;

import java.io.Serializable;

public class PaperTemplateScenarioSettingConstant implements Serializable {

    private static final long serialVersionUID = 1L;
}
