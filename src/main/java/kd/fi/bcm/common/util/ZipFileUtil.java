/*
 * Writes and reads ZIP archives of a directory tree. zip streams plain entries through
 * ZipOutputStream, while zipByPwd lays out each local header, encrypted body, central directory
 * record and end record by hand so that entries can be encrypted with ZipCrypto. unzipOfApa reads
 * plain archives with Commons Compress; unzipByPwd parses the central directory from a byte array,
 * then decrypts, inflates and CRC-checks each entry. Both unpack paths send every entry name
 * through target, which refuses names that resolve outside the destination. Offsets, sizes and
 * counts are unsigned little-endian 16- and 32-bit fields, written by le16/le32 and read by
 * u16/u32.
 */
package kd.fi.bcm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import kd.bos.dataentity.resource.ResManager;

/**
 * ZIP files of directories, plain or protected by a password. Password protection is the
 * traditional PKWARE encryption of the ZIP format (readable by common ZIP tools); archives up to
 * 4 GB (no ZIP64).
 */
public class ZipFileUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ZIP record signatures and general-purpose flag bits: bit 0 marks an encrypted entry, bit 3 a
     * trailing data descriptor (which changes the password check byte), and bit 11 UTF-8 names.
     */
    private static final int LOCAL_HEADER = 0x04034b50;
    private static final int CENTRAL_HEADER = 0x02014b50;
    private static final int END_OF_CENTRAL = 0x06054b50;
    private static final int FLAG_ENCRYPTED = 0x0001;
    private static final int FLAG_DESCRIPTOR = 0x0008;
    private static final int FLAG_UTF8 = 0x0800;

    /** Packs the files under the directory (paths relative to it) into a new ZIP file at the path. */
    public static void zip(String sourceDir, String zipPath) {
        // Entries are named relative to root, so unpacking recreates the tree under the target
        // directory without the source directory's own name.
        Path root = new File(sourceDir).toPath();
        try (OutputStream fileOut = Files.newOutputStream(new File(zipPath).toPath());
             ZipOutputStream out = new ZipOutputStream(fileOut, StandardCharsets.UTF_8)) {
            // Only regular files become entries, in sorted path order; empty directories are not
            // stored.
            for (Path file : listFiles(root)) {
                // Each entry is opened, filled by streaming the file and closed before the next
                // one is started.
                out.putNextEntry(new ZipEntry(entryName(root, file)));
                Files.copy(file, out);
                out.closeEntry();
            }
        } catch (IOException e) {
            // I/O failures surface unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /** Unpacks a plain ZIP file into the directory; entries that would land outside it are refused. */
    public static void unzipOfApa(String zipPath, String destDir) {
        File dest = new File(destDir);
        try (org.apache.commons.compress.archivers.zip.ZipFile zip =
                     org.apache.commons.compress.archivers.zip.ZipFile.builder().setFile(new File(zipPath)).get()) {
            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                File target = target(dest, entry.getName());
                // Directory entries only create the directory; file entries create their parent
                // first, so a file listed before its directory entry still unpacks.
                if (entry.isDirectory()) {
                    Files.createDirectories(target.toPath());
                    continue;
                }
                Files.createDirectories(target.getParentFile().toPath());
                try (InputStream in = zip.getInputStream(entry)) {
                    // REPLACE_EXISTING overwrites files already in the destination instead of
                    // failing.
                    Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Packs the files under the directory into a ZIP file at the path, each entry encrypted with the password (without one, plain). */
    public static File zipByPwd(String sourceDir, String zipPath, String password) {
        // A null or empty password falls back to a plain archive written by zip.
        if (password == null || password.isEmpty()) {
            zip(sourceDir, zipPath);
            return new File(zipPath);
        }
        Path root = new File(sourceDir).toPath();
        File zipFile = new File(zipPath);
        byte[] pwd = password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8);
        // SecureRandom fills each entry's 12-byte encryption header, so the same file under the
        // same password encrypts differently each time.
        SecureRandom random = new SecureRandom();
        // Central records are held in memory until all entries are written, because the central
        // directory follows the last entry's data.
        List<byte[]> central = new ArrayList<>();
        try (OutputStream out = Files.newOutputStream(zipFile.toPath())) {
            // Bytes written so far, i.e. where the next local header starts; it becomes each
            // central record's local offset and finally the central directory's start.
            long offset = 0;
            // One timestamp, taken once, is stamped on every entry.
            int[] dosTime = dosTime(System.currentTimeMillis());
            for (Path file : listFiles(root)) {
                byte[] name = entryName(root, file).getBytes(StandardCharsets.UTF_8);
                // The whole file is read into memory: the CRC and compressed size must be known
                // before the local header is written, since no data descriptor is used.
                byte[] data = Files.readAllBytes(file);
                CRC32 crc = new CRC32();
                crc.update(data);
                long crcValue = crc.getValue();
                byte[] compressed = deflate(data);
                byte[] header = new byte[12];
                random.nextBytes(header);
                // The last header byte is the CRC's top byte, which a reader compares after
                // decrypting to reject a wrong password early; e.g. CRC 0xCBF43926 stores 0xCB.
                header[11] = (byte) (crcValue >>> 24);
                // A fresh cipher per entry restarts the keys from the password; header and body
                // must then be encrypted in that order as one continuous stream.
                ZipCrypto crypto = new ZipCrypto(pwd);
                ByteArrayOutputStream body = new ByteArrayOutputStream(12 + compressed.length);
                body.write(crypto.encrypt(header));
                body.write(crypto.encrypt(compressed));
                byte[] encrypted = body.toByteArray();
                int flags = FLAG_ENCRYPTED | FLAG_UTF8;

                // Local header, 30 fixed bytes plus the name: version 20, flags, method 8
                // (deflate), time, date, CRC, compressed size including the 12 header bytes,
                // uncompressed size, name length, no extra field.
                ByteArrayOutputStream local = new ByteArrayOutputStream();
                le32(local, LOCAL_HEADER);
                le16(local, 20);
                le16(local, flags);
                le16(local, 8);
                le16(local, dosTime[0]);
                le16(local, dosTime[1]);
                le32(local, crcValue);
                le32(local, encrypted.length);
                le32(local, data.length);
                le16(local, name.length);
                le16(local, 0);
                local.write(name);
                out.write(local.toByteArray());
                out.write(encrypted);

                // Central record, 46 fixed bytes plus the name: versions, then the same flags,
                // method, time, CRC and sizes as the local header, zero extra, comment, disk and
                // attribute fields, and the local header's offset.
                ByteArrayOutputStream cen = new ByteArrayOutputStream();
                le32(cen, CENTRAL_HEADER);
                le16(cen, 20);
                le16(cen, 20);
                le16(cen, flags);
                le16(cen, 8);
                le16(cen, dosTime[0]);
                le16(cen, dosTime[1]);
                le32(cen, crcValue);
                le32(cen, encrypted.length);
                le32(cen, data.length);
                le16(cen, name.length);
                le16(cen, 0);
                le16(cen, 0);
                le16(cen, 0);
                le16(cen, 0);
                le32(cen, 0);
                le32(cen, offset);
                cen.write(name);
                central.add(cen.toByteArray());
                // Example: a 10-byte name and 100 encrypted bytes advance the offset by 30 + 10 +
                // 100 = 140.
                offset += local.size() + encrypted.length;
            }
            long centralSize = 0;
            for (byte[] c : central) {
                out.write(c);
                centralSize += c.length;
            }
            // End record, 22 bytes: disk numbers 0, entry counts on this disk and in total,
            // central size, central start (offset now equals all local data), and no comment.
            ByteArrayOutputStream end = new ByteArrayOutputStream();
            le32(end, END_OF_CENTRAL);
            le16(end, 0);
            le16(end, 0);
            le16(end, central.size());
            le16(end, central.size());
            le32(end, centralSize);
            le32(end, offset);
            le16(end, 0);
            out.write(end.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return zipFile;
    }

    /**
     * Unpacks a password-protected ZIP file into the directory. Returns "" when it worked, else the
     * message for the user (wrong password, or an encryption this reader does not know).
     */
    public static String unzipByPwd(String destDir, kd.bos.zip.ZipFile zipFile, String password) {
        // A null password is treated as empty, leaving the cipher in its starting key state.
        byte[] pwd = password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8);
        File dest = new File(destDir);
        try {
            // The whole archive is read into memory; entries are found through the central
            // directory, not by scanning local headers.
            byte[] zip = Files.readAllBytes(zipFile.getFile().toPath());
            int end = findEndOfCentral(zip);
            if (end < 0) {
                return ResManager.loadKDString("压缩文件已损坏。", "ZipFileUtil_2", "fi-bcm-common", new Object[0]);
            }
            // The total entry count sits at +10 of the end record and the central directory's
            // start at +16.
            int count = u16(zip, end + 10);
            int pos = (int) u32(zip, end + 16);
            for (int i = 0; i < count; i++) {
                // A record without the central signature yields the damaged-archive message
                // instead of an exception.
                if (u32(zip, pos) != CENTRAL_HEADER) {
                    return ResManager.loadKDString("压缩文件已损坏。", "ZipFileUtil_2", "fi-bcm-common", new Object[0]);
                }
                int flags = u16(zip, pos + 8);
                int method = u16(zip, pos + 10);
                int modTime = u16(zip, pos + 12);
                long crcValue = u32(zip, pos + 16);
                int csize = (int) u32(zip, pos + 20);
                int nameLen = u16(zip, pos + 28);
                int extraLen = u16(zip, pos + 30);
                int commentLen = u16(zip, pos + 32);
                int localOffset = (int) u32(zip, pos + 42);
                // Names are UTF-8 when bit 11 is set, otherwise ISO-8859-1, which maps every byte
                // to a character, so decoding never fails.
                String name = new String(zip, pos + 46, nameLen,
                        (flags & FLAG_UTF8) != 0 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
                // Steps past the variable-length name, extra field and comment to the next central
                // record.
                pos += 46 + nameLen + extraLen + commentLen;

                // target runs before any write; a refused name throws and aborts the whole unpack,
                // keeping entries already written.
                File target = target(dest, name);
                if (name.endsWith("/")) {
                    Files.createDirectories(target.toPath());
                    continue;
                }
                // Data starts after the local header's 30 fixed bytes, its name and its extra
                // field; those lengths are read from the local header at +26 and +28 because they
                // can differ from the central record's.
                int dataStart = localOffset + 30 + u16(zip, localOffset + 26) + u16(zip, localOffset + 28);
                // For encrypted entries csize includes the 12-byte encryption header.
                byte[] body = new byte[csize];
                System.arraycopy(zip, dataStart, body, 0, csize);
                if ((flags & FLAG_ENCRYPTED) != 0) {
                    // Method 99 and a body shorter than the 12-byte header both yield the
                    // unsupported-encryption message.
                    if (method == 99 || body.length < 12) {
                        return ResManager.loadKDString("不支持该压缩文件的加密方式。", "ZipFileUtil_1", "fi-bcm-common", new Object[0]);
                    }
                    ZipCrypto crypto = new ZipCrypto(pwd);
                    byte[] header = crypto.decrypt(slice(body, 0, 12));
                    // With a data descriptor the check byte is the high byte of the DOS time,
                    // otherwise the CRC's top byte, which is what zipByPwd stores.
                    int check = (flags & FLAG_DESCRIPTOR) != 0 ? (modTime >>> 8) & 0xff : (int) ((crcValue >>> 24) & 0xff);
                    if ((header[11] & 0xff) != check) {
                        return wrongPassword();
                    }
                    // The same cipher instance continues from the header into the body; a new
                    // instance would decrypt the body wrongly.
                    body = crypto.decrypt(slice(body, 12, body.length - 12));
                }
                byte[] data;
                // Stored (0) data is used as is and deflated (8) data is inflated; a wrong
                // password that slipped past the one-byte check usually fails at the inflate or at
                // the CRC comparison.
                if (method == 0) {
                    data = body;
                } else if (method == 8) {
                    data = inflate(body);
                    if (data == null) {
                        return wrongPassword();
                    }
                } else {
                    return ResManager.loadKDString("不支持该压缩文件的加密方式。", "ZipFileUtil_1", "fi-bcm-common", new Object[0]);
                }
                CRC32 crc = new CRC32();
                crc.update(data);
                if (crc.getValue() != crcValue) {
                    return wrongPassword();
                }
                Files.createDirectories(target.getParentFile().toPath());
                Files.write(target.toPath(), data);
            }
            // The empty string means every entry was written.
            return "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String wrongPassword() {
        return ResManager.loadKDString("解压密码错误。", "ZipFileUtil_0", "fi-bcm-common", new Object[0]);
    }

    /**
     * Files.walk yields root and directories too; only regular files are kept, sorted for a stable
     * entry order, and the stream is closed to release directory handles.
     */
    private static List<Path> listFiles(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Example: root /a and file /a/b/c.txt give b/c.txt; on Windows the backslash separator is
     * replaced, since ZIP names use forward slashes.
     */
    private static String entryName(Path root, Path file) {
        return root.relativize(file).toString().replace(File.separatorChar, '/');
    }

    /** The file an entry goes to; an entry that would land outside the directory is refused. */
    private static File target(File dest, String entryName) throws IOException {
        // Canonical paths resolve ".." and links: with dest /out, entry ../x.txt resolves to
        // /x.txt, which does not start with "/out/", so it is refused.
        File target = new File(dest, entryName);
        // The trailing separator keeps /out2/file from passing as inside /out; the equals test
        // admits an entry naming the destination itself.
        String destPath = dest.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(destPath) && !target.getCanonicalPath().equals(dest.getCanonicalPath())) {
            throw new IOException("entry outside the target directory: " + entryName);
        }
        return target;
    }

    private static byte[] deflate(byte[] data) {
        // nowrap=true writes raw deflate data without the zlib header and checksum, as ZIP method
        // 8 needs; inflate uses the same setting.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try {
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // end releases the deflater's native memory at once.
            deflater.end();
        }
    }

    /** The inflated data; null when the data is no valid deflate stream (e.g. decrypted with a wrong password). */
    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 64);
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // No output while more input or a dictionary is needed means a truncated or
                // garbled stream; the loop stops rather than spinning, and the unfinished state
                // yields null.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
            return inflater.finished() ? out.toByteArray() : null;
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    private static int findEndOfCentral(byte[] zip) {
        // The 22-byte end record may be followed by a comment of up to 65535 bytes, so the search
        // runs backwards over that window; input shorter than 22 bytes gives -1.
        for (int i = zip.length - 22; i >= 0 && i >= zip.length - 22 - 65535; i--) {
            if (u32(zip, i) == END_OF_CENTRAL) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] slice(byte[] b, int from, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, from, r, 0, len);
        return r;
    }

    private static int u16(byte[] b, int i) {
        // Low byte first: bytes 0x50 0x4b read as 0x4b50.
        return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
    }

    private static long u32(byte[] b, int i) {
        // The mask keeps the value unsigned, so signatures and sizes above 0x7fffffff compare
        // correctly as longs.
        return (u16(b, i) | ((long) u16(b, i + 2) << 16)) & 0xffffffffL;
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }

    private static void le32(ByteArrayOutputStream out, long v) {
        le16(out, (int) (v & 0xffff));
        le16(out, (int) ((v >>> 16) & 0xffff));
    }

    /** {time, date} in MS-DOS form. */
    private static int[] dosTime(long millis) {
        // Uses the local time zone; seconds are halved (2-second resolution) and years count from
        // 1980, e.g. 14:35:27 gives (14<<11)|(35<<5)|13 = 28672 + 1120 + 13 = 29805.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int time = (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
        int date = ((c.get(Calendar.YEAR) - 1980) << 9) | ((c.get(Calendar.MONTH) + 1) << 5) | c.get(Calendar.DAY_OF_MONTH);
        return new int[]{time, date};
    }

    /** The traditional PKWARE stream cipher (three keys updated with CRC-32 steps). */
    private static final class ZipCrypto {
        /**
         * CRC-32 table for the reflected polynomial 0xedb88320, built once per class and used for
         * the key updates.
         */
        private static final int[] CRC_TABLE = new int[256];

        static {
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                CRC_TABLE[n] = c;
            }
        }

        /**
         * Fixed starting keys; the constructor feeds each password byte through update, so the
         * same password always reaches the same state.
         */
        private int key0 = 0x12345678;
        private int key1 = 0x23456789;
        private int key2 = 0x34567890;

        ZipCrypto(byte[] password) {
            for (byte b : password) {
                update(b & 0xff);
            }
        }

        private static int crc(int crc, int b) {
            return (crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xff];
        }

        /**
         * Each byte advances the keys in a chain: key0 by a CRC step, key1 by key0's low byte
         * through a multiply-add whose int overflow wraps modulo 2^32, key2 by a CRC step with
         * key1's top byte.
         */
        private void update(int b) {
            key0 = crc(key0, b);
            key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
            key2 = crc(key2, key1 >>> 24);
        }

        private int streamByte() {
            // The keystream byte depends only on the low 16 bits of key2.
            int temp = (key2 | 2) & 0xffff;
            return ((temp * (temp ^ 1)) >>> 8) & 0xff;
        }

        /**
         * Keys are updated with the plaintext byte, so encryption and decryption stay in step only
         * over the same byte sequence in the same order.
         */
        byte[] encrypt(byte[] plain) {
            byte[] out = new byte[plain.length];
            for (int i = 0; i < plain.length; i++) {
                int p = plain[i] & 0xff;
                out[i] = (byte) (p ^ streamByte());
                update(p);
            }
            return out;
        }

        byte[] decrypt(byte[] cipher) {
            byte[] out = new byte[cipher.length];
            for (int i = 0; i < cipher.length; i++) {
                // Decryption likewise updates with the recovered plaintext byte, not the cipher
                // byte.
                int p = (cipher[i] & 0xff) ^ streamByte();
                out[i] = (byte) p;
                update(p);
            }
            return out;
        }
    }
}
