// Stand-in for the host platform: an image that can be clicked and that takes uploads.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Image extends Control implements ISuportClick {
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    public void addItemClickListener(ItemClickListener listener) {
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void click() {
        Button.fireClick(this, clickListeners);
    }

    /** Files uploaded onto the image: upload, then afterUpload unless a listener cancelled. */
    public void upload(Object[] urls) {
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
        if (!evt.isCancel()) {
            for (UploadListener l : new ArrayList<>(uploadListeners)) {
                l.afterUpload(evt);
            }
        }
    }

    @Override
    protected String state() {
        return "url=" + url;
    }
}
