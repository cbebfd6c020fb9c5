package kd.fi.bcm.spread.domain;

/**
 * The view point dimensions: fixed by the template, they hold for the whole spread.
 */
public class ViewPointDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
