package kd.fi.bcm.computing.bizrule;

import java.io.Serializable;

public class BizRuleExecParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
