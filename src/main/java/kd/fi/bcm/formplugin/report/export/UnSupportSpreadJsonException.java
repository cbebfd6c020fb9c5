/*
 * Unchecked exception carrying a message and, optionally, a wrapped cause; as a RuntimeException
 * it needs no throws clause.
 */
package kd.fi.bcm.formplugin.report.export;

public class UnSupportSpreadJsonException extends RuntimeException {

	
	private static final long serialVersionUID = -5365630128123068164L;

	public UnSupportSpreadJsonException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnSupportSpreadJsonException(String message) {
		super(message);
	}
}
