// Stand-in for the host platform: a ZIP file on disk, and whether its entries are password-protected.
package kd.bos.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.zip.exception.ZipException;

public class ZipFile {
    private final File file;

    public ZipFile(String path) {
        this.file = new File(path);
    }

    public File getFile() {
        return file;
    }

    /** True when the first entry's local header has the "encrypted" flag (bit 0 of the general purpose flags). */
    public boolean isEncrypted() throws ZipException {
        byte[] head = new byte[8];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < head.length) {
                int n = in.read(head, read, head.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            if (read < head.length || head[0] != 'P' || head[1] != 'K' || head[2] != 3 || head[3] != 4) {
                throw new ZipException("not a ZIP file: " + file);
            }
            return (head[6] & 1) != 0;
        } catch (ZipException e) {
            throw e;
        } catch (IOException e) {
            throw new ZipException("cannot read " + file + ": " + e.getMessage(), e);
        }
    }
}
