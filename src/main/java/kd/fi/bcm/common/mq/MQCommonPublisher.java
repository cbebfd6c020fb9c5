package kd.fi.bcm.common.mq;

import java.io.Serializable;

public class MQCommonPublisher implements Serializable {

    private static final long serialVersionUID = 1L;
}
