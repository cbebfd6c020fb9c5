// Stand-in for the host platform: hands out the attachment file-service extension.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
    /** Attachments are kept under their own id as path, so the id is the real path (without a download query). */
    public static FileServiceExt getAttachFileServiceExt() {
        return fileId -> {
            if (fileId == null) {
                return null;
            }
            int q = fileId.indexOf('?');
            return q < 0 ? fileId : fileId.substring(0, q);
        };
    }
}
