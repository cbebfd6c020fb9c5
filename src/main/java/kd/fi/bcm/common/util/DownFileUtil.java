package kd.fi.bcm.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.cache.CacheFactory;

/** Files handed to and taken from users. */
public class DownFileUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Lets the current user download the temporary file behind the URL from the form. */
    public static void authorizedDownLoadFileUrl4CM(String url, String formEntityId) {
        CacheFactory.getCommonCacheFactory().getTempFileCache().authorizeDownload(url, formEntityId);
    }

    /** Copies the stream into a new local temporary file (deleted when the process ends) and returns it. */
    public static File downloadFile(InputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("no content to download");
        }
        try {
            File file = File.createTempFile("bcm_download_", ".tmp");
            file.deleteOnExit();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
