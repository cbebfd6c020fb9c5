package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;

public class DimMetaField implements Serializable {

    private static final long serialVersionUID = 1L;
}
