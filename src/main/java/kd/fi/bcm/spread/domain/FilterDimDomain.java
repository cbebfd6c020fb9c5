package kd.fi.bcm.spread.domain;

/**
 * The filter dimensions: members that hold for the whole spread besides page and view point.
 */
public class FilterDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
