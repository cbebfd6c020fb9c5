/*
 * Declares a single boolean-returning method, communicateMsg, for implementers.
 */
package kd.fi.bcm.formplugin.template;

public interface ICommunicateBtwForm {
	boolean communicateMsg();;
}
