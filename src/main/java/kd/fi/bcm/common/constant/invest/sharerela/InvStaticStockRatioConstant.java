package kd.fi.bcm.common.constant.invest.sharerela;

import java.io.Serializable;

public class InvStaticStockRatioConstant implements Serializable {

    private static final long serialVersionUID = 1L;
}
