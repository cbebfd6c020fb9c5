package kd.fi.bcm.common.exception;

import java.io.Serializable;

public class NotificationException implements Serializable {

    private static final long serialVersionUID = 1L;
}
