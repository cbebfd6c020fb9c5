// Stand-in for the host platform: hands out the file services.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new LocalFileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
