package kd.fi.bcm.spread.domain;

/**
 * The dimensions along the rows of a data area.
 */
public class RowDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
