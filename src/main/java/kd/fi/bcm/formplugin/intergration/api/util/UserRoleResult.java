package kd.fi.bcm.formplugin.intergration.api.util;

import java.io.Serializable;

public class UserRoleResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
