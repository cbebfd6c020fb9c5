package kd.fi.bcm.common.papertemplate;

import java.io.Serializable;

public class PaperTemplateSceneSettingHelper implements Serializable {

    private static final long serialVersionUID = 1L;
}
