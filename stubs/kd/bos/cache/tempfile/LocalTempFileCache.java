// Stand-in for the host platform: the temporary file cache, kept as files in a local folder.
package kd.bos.cache.tempfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * Files go to the folder named by the system property "stub.tempfile.dir" (default target/tempfile).
 * A URL looks like {contextPath}tempfile/download.do?configKey=tempfile&id=ID; a file is kept for
 * its timeout (seconds) and is gone after that.
 */
public class LocalTempFileCache implements TempFileCacheDownloadable {
    static final String CONFIG_KEY = "tempfile";

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static final class Entry {
        final String fileName;
        final File file;
        final long expiresAt;
        /** The users and forms the file may be downloaded by ("user|form"). */
        final java.util.Set<String> authorized = ConcurrentHashMap.newKeySet();

        Entry(String fileName, File file, long expiresAt) {
            this.fileName = fileName;
            this.file = file;
            this.expiresAt = expiresAt;
        }
    }

    private File folder() {
        File dir = new File(System.getProperty("stub.tempfile.dir", "target/tempfile"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UncheckedIOException(new IOException("cannot create " + dir));
        }
        return dir;
    }

    @Override
    public String saveAsUrl(String fileName, byte[] data, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        File file = new File(folder(), id);
        try {
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        entries.put(id, new Entry(fileName, file, System.currentTimeMillis() + timeoutSeconds * 1000L));
        return RequestContext.getOrCreate().getClientFullContextPath() + "tempfile/download.do?configKey=" + CONFIG_KEY
                + "&id=" + id;
    }

    @Override
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return saveAsUrl(fileName, out.toByteArray(), timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream getInputStream(String url) {
        Content content = get(CONFIG_KEY, idOf(url));
        return content == null ? null : content.getInputStream();
    }

    @Override
    public boolean exists(String url) {
        return live(idOf(url)) != null;
    }

    @Override
    public void authorizeDownload(String url, String formId) {
        Entry entry = live(idOf(url));
        if (entry != null) {
            entry.authorized.add(RequestContext.getOrCreate().getCurrUserId() + "|" + formId);
        }
    }

    @Override
    public Content get(String configKey, String id) {
        final Entry entry = live(id);
        if (entry == null) {
            return null;
        }
        return new Content() {
            @Override
            public String getFilename() {
                return entry.fileName;
            }

            @Override
            public InputStream getInputStream() {
                try {
                    return new FileInputStream(entry.file);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    private Entry live(String id) {
        if (id == null) {
            return null;
        }
        Entry entry = entries.get(id);
        if (entry != null && entry.expiresAt < System.currentTimeMillis()) {
            entries.remove(id);
            entry.file.delete();
            return null;
        }
        return entry != null && entry.file.isFile() ? entry : null;
    }

    /** The id parameter of a temp-file URL, or the URL itself when it has none. */
    static String idOf(String url) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        for (String param : url.substring(q + 1).split("&")) {
            int eq = param.indexOf('=');
            if (eq > 0 && "id".equals(param.substring(0, eq))) {
                try {
                    return URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8.name());
                } catch (java.io.UnsupportedEncodingException e) {
                    return param.substring(eq + 1);
                }
            }
        }
        return url;
    }
}
