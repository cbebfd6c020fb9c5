package kd.fi.bcm.formplugin.excel.dto.fidm;

import java.io.Serializable;

public class PermissionClass implements Serializable {

    private static final long serialVersionUID = 1L;
}
