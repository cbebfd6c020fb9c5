package kd.fi.bcm.common.constant.invest.invtemplate;

import java.io.Serializable;

public class InvDistributeConstant implements Serializable {

    private static final long serialVersionUID = 1L;
}
