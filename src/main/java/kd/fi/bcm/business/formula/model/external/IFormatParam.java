package kd.fi.bcm.business.formula.model.external;

import java.util.List;

/** A formula whose parameters can be listed for display (e.g. in the data trace). */
public interface IFormatParam {

    /** The formula's parameters, formatted for display, in order. */
    List<Object> formatParam();
}
