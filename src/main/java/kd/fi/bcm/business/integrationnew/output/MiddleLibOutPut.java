/*
 * Declares no fields or methods, so it holds no state or behaviour.
 */
package kd.fi.bcm.business.integrationnew.output;

public class MiddleLibOutPut {
}
