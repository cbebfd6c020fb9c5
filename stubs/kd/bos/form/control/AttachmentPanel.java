// Stand-in for the host platform: a panel of attachments; uploads and descriptions go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<AttachmentMarkListener> markListeners = new ArrayList<>();
    private List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        markListeners.add(listener);
    }

    /** Shows the given attachments, one map (uid, name, url, ...) each. */
    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = new ArrayList<>(attachments);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** Removes the attachment from the panel. */
    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }

    /** Files uploaded onto the panel: they are added unless a listener cancels the upload. */
    public void upload(List<Map<String, Object>> files) {
        UploadEvent evt = new UploadEvent(this, files.toArray());
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        attachments.addAll(files);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(evt);
        }
    }

    /** The user removed an attachment: remove, then, unless a listener cancelled, it goes and afterRemove follows. */
    public void removeByUser(Map<String, Object> attachment) {
        UploadEvent evt = new UploadEvent(this, new Object[] {attachment});
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.remove(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        attachments.remove(attachment);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterRemove(evt);
        }
    }

    /** A description given to the attachment of the uid. */
    public void mark(String uid, String description) {
        AttachmentMarkEvent evt = new AttachmentMarkEvent(this, uid, description);
        for (AttachmentMarkListener l : new ArrayList<>(markListeners)) {
            l.mark(evt);
        }
    }

    @Override
    protected String state() {
        return "attachments=" + attachments;
    }
}
