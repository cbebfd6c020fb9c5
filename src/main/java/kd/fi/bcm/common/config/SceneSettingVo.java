package kd.fi.bcm.common.config;

import java.io.Serializable;

public class SceneSettingVo implements Serializable {

    private static final long serialVersionUID = 1L;
}
