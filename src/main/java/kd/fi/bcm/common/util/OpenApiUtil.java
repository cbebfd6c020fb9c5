package kd.fi.bcm.common.util;

import java.io.Serializable;

import kd.bos.openapi.OpenApiRegistry;

/** Settings of the app's open API services. */
public class OpenApiUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Whether the open API at the URL checks the caller's model permission, as the platform's API registry says. */
    public static boolean getAuthStatus(String apiUrl) {
        return OpenApiRegistry.isAuthChecked(apiUrl);
    }
}
