// Stand-in for the host platform: temporary files handed out by URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Keeps the bytes as a temporary file for timeoutSeconds and returns its download URL. */
    String saveAsUrl(String fileName, byte[] data, int timeoutSeconds);

    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);

    /** The content of the file behind the URL; null when it is not (any longer) kept. */
    InputStream getInputStream(String url);

    boolean exists(String url);

    /** Lets the current user download the kept file behind the URL from the form; a URL not kept is left alone. */
    void authorizeDownload(String url, String formId);
}
