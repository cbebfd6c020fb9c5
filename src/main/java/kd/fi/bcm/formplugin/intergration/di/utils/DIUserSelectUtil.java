package kd.fi.bcm.formplugin.intergration.di.utils;

import java.io.Serializable;

public class DIUserSelectUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
