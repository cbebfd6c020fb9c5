package kd.fi.bcm.common.bizrule;

import java.io.Serializable;

public class BizRuleConstant implements Serializable {

    private static final long serialVersionUID = 1L;
}
