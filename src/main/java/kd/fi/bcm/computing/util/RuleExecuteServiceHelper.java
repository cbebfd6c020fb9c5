package kd.fi.bcm.computing.util;

import java.io.Serializable;

public class RuleExecuteServiceHelper implements Serializable {

    private static final long serialVersionUID = 1L;
}
