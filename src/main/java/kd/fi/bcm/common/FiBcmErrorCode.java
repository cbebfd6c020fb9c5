package kd.fi.bcm.common;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the application ("fi.bcm.xxx"); the message is the code's text, with %s places
 * for the exception's arguments.
 */
public class FiBcmErrorCode {

    private FiBcmErrorCode() {
    }

    public static ErrorCode create(String code) {
        return new ErrorCode(code, code + ": %s");
    }
}
