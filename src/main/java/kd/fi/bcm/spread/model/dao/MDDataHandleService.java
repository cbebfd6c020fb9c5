package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;

public class MDDataHandleService implements Serializable {

    private static final long serialVersionUID = 1L;
}
