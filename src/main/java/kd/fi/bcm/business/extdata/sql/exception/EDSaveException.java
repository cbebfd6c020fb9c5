/*
 * Business exception for a failed save of extended data; both constructors pass the error code and
 * its format arguments to KDBizException, and the first also passes the underlying cause.
 */
package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/** Saving extended data failed; carries the underlying cause. */
public class EDSaveException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public EDSaveException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

    public EDSaveException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
