// Stand-in for the host platform: a progress bar; while started, each tick asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private boolean started;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** Shows the percent reached with a text. */
    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    /**
     * One tick of a started bar, as the browser sends it: each listener gets the event and sets
     * the progress reached, which the bar then shows. A stopped bar ignores ticks.
     */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent evt = new ProgressEvent(this);
        evt.setProgress(percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(evt);
        }
        percent = evt.getProgress();
        text = evt.getText();
    }

    @Override
    protected String state() {
        return "percent=" + percent + ", started=" + started + (text == null ? "" : ", text=" + text);
    }
}
