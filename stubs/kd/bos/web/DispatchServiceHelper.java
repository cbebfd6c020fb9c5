// Stand-in for the host platform: the call of a named service of the platform.
package kd.bos.web;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** The stand-in hosts one such service, the jar information of DebugMetadataService; other calls fail. */
public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        if ("DebugMetadataService".equals(serviceName) && "getJarInfo".equals(methodName)) {
            return jarInfo((String) args[0]);
        }
        throw absent(appId + "/" + serviceName, methodName);
    }

    /** The manifest of the first jar on the service's class path whose name holds the name asked for; null when none is found. */
    private static String jarInfo(String jarName) {
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (jarName == null || !path.endsWith(".jar") || !new File(path).getName().contains(jarName)) {
                continue;
            }
            try (JarFile jar = new JarFile(path)) {
                Manifest manifest = jar.getManifest();
                if (manifest == null) {
                    return null;
                }
                StringBuilder info = new StringBuilder();
                manifest.getMainAttributes().forEach((key, value) -> info.append(key).append(": ").append(value));
                return info.append("<br>p:").append(path).append("<br>").toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return null;
    }

    private static UnsupportedOperationException absent(String service, String method) {
        return new UnsupportedOperationException("The stand-in hosts no service " + service + "." + method);
    }
}
