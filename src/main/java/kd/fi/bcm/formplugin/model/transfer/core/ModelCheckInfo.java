package kd.fi.bcm.formplugin.model.transfer.core;

import java.io.Serializable;

public class ModelCheckInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
