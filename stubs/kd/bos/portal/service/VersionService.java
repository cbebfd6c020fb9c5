// Stand-in for the host platform: the versions of the installed products.
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.portal.service.bo.Version;

public final class VersionService {
    /** The stand-in reports a current platform, so version thresholds of the code do not skip its checks. */
    static final String PLATFORM_VERSION = "6.0.000.0";

    private VersionService() {
    }

    /** One version per installed product; the stand-in installs the platform only. */
    public static List<Version> getVersionInfos() {
        List<Version> versions = new ArrayList<>();
        versions.add(new Version("cosmic_bos", PLATFORM_VERSION));
        return versions;
    }
}
