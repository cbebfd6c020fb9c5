package kd.fi.bcm.common.constant.invest.invsheet;

import java.io.Serializable;

public class InvSheetTemplateConstant implements Serializable {

    private static final long serialVersionUID = 1L;
}
