package kd.fi.bcm.common.constant.invest;

import java.io.Serializable;

public class InvestConstant implements Serializable {

    private static final long serialVersionUID = 1L;
}
