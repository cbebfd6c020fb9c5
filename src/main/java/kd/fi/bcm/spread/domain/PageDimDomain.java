package kd.fi.bcm.spread.domain;

/**
 * The page dimensions: chosen on the form, they hold for the whole spread.
 */
public class PageDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
