package kd.fi.bcm.formplugin.workingpaper.model;

import java.io.Serializable;

public class AbstractColumn implements Serializable {

    private static final long serialVersionUID = 1L;
}
