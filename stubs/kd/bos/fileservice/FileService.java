// Stand-in for the host platform: keeps files under a path.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    /** Keeps the item's content under its path and returns that path. */
    String upload(FileItem item);

    InputStream getInputStream(String path);

    boolean exists(String path);

    void delete(String path);
}
