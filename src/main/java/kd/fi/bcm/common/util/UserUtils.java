/*
 * Reads the signed-in user's id from the platform request context of the current request.
 */
package kd.fi.bcm.common.util;

import kd.bos.context.RequestContext;

/**
 * The signed-in user.
 */
public class UserUtils {

    private UserUtils() {
    }

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
