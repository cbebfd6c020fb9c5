package kd.fi.bcm.business.sql;

/**
 * A member filter of a query that is evaluated member by member when the rows are read.
 */
@FunctionalInterface
public interface ISqlLazyFilter {

    boolean test(String member);
}
