// Stand-in for the host platform: the file service, keeping files in a local folder.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Files live under the folder named by the system property "stub.filestore.dir" (default target/filestore). */
public class LocalFileService implements FileService {
    private File fileOf(String path) {
        File root = new File(System.getProperty("stub.filestore.dir", "target/filestore")).getAbsoluteFile();
        String relative = path == null ? "" : path.replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        File file = new File(root, relative).getAbsoluteFile();
        if (!file.toPath().normalize().startsWith(root.toPath().normalize())) {
            throw new IllegalArgumentException("path outside the file store: " + path);
        }
        return file;
    }

    @Override
    public String upload(FileItem item) {
        File file = fileOf(item.getPath());
        try {
            Files.createDirectories(file.getParentFile().toPath());
            try (InputStream in = item.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(fileOf(path).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void download(String path, OutputStream out, String userAgent) {
        try {
            Files.copy(fileOf(path).toPath(), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean exists(String path) {
        return fileOf(path).isFile();
    }

    @Override
    public void delete(String path) {
        File file = fileOf(path);
        if (file.isFile() && !file.delete()) {
            throw new UncheckedIOException(new IOException("cannot delete " + path));
        }
    }
}
