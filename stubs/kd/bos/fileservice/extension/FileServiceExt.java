// Stand-in for the host platform: extra file-service calls for attachments.
package kd.bos.fileservice.extension;

public interface FileServiceExt {
    /** The path under which the attachment's content is kept. */
    String getRealPath(String fileId);
}
