/*
 * Declares no fields or methods; EDResultSet exposes it through getMetaData.
 */
package kd.fi.bcm.business.extdata.sql;

public class EDResultSetMetaData {
}
