package kd.fi.bcm.common.tab;

import java.io.Serializable;

/** A page of a tab control built at run time: its key and its caption. */
public abstract class AbstractTabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The tab page key (the control lower-cases it). */
    public abstract String getTabKey();

    /** The caption of the tab page. */
    public abstract String getTabName();
}
