/*
 * Shared string keys first_type and service_param, defined as constants.
 */
package kd.fi.bcm.business.integration.di.ctx;


public class DIContextParam {
    public static final String FIRST_TYPE = "first_type";
    public static final String SERVICE_PARAM = "service_param";

}
