package kd.fi.bcm.common.config;

import java.io.Serializable;

public class SamePeriodLastYearVo implements Serializable {

    private static final long serialVersionUID = 1L;
}
