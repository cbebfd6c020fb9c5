package kd.fi.bcm.spread.domain;

/**
 * The dimensions along the columns of a data area.
 */
public class ColumnDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
