package kd.fi.bcm.common;

import kd.bos.db.DBRoute;

/**
 * Application-wide constants.
 */
public class BCMConstant {

    /** The database route of the application's tables. */
    public static final DBRoute DBROUTE = new DBRoute("bcm");

    private BCMConstant() {
    }
}
