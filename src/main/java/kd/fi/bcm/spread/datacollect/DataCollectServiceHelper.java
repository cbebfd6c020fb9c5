package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;

public class DataCollectServiceHelper implements Serializable {

    private static final long serialVersionUID = 1L;
}
