package kd.fi.bcm.formplugin.dimension.batchimp.plugins.lastimportlist;

import java.io.Serializable;

public class HistoryRecord implements Serializable {

    private static final long serialVersionUID = 1L;
}
