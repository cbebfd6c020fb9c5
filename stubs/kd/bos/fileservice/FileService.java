// Stand-in for the host platform: keeps files under a path.
package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileService {
    /** Keeps the item's content under its path and returns that path. */
    String upload(FileItem item);

    InputStream getInputStream(String path);

    /** Copies the file's content to out; userAgent (may be null) names the client that asked. */
    void download(String path, OutputStream out, String userAgent);

    boolean exists(String path);

    void delete(String path);
}
