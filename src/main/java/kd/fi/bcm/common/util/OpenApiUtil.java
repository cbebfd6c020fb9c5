package kd.fi.bcm.common.util;

import java.io.Serializable;

/** Settings of the app's open API services. */
public class OpenApiUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Whether the open API at the URL checks the caller's model permission. The stand-in has no API
     * registry where the check could be switched off, so every API checks.
     */
    public static boolean getAuthStatus(String apiUrl) {
        return true;
    }
}
