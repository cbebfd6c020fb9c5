// Stand-in for the host platform: listener of descriptions set on attachments.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {

    void mark(AttachmentMarkEvent evt);
}
