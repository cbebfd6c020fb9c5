// Stand-in for the host platform: a temporary file cache whose files are read by cache key and id.
package kd.bos.cache.tempfile;

import java.io.InputStream;

import kd.bos.cache.TempFileCache;

public interface TempFileCacheDownloadable extends TempFileCache {
    /** The file kept under the id (the "configKey" and "id" of its URL); null when it is not kept. */
    Content get(String configKey, String id);

    interface Content {
        String getFilename();

        InputStream getInputStream();
    }
}
