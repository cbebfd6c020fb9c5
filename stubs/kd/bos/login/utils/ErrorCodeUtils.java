// Stand-in for the host platform: builds the system error code for a message.
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {
    public static ErrorCode getSystemErrorCode(String message) {
        return new ErrorCode("login.systemError", message);
    }
}
