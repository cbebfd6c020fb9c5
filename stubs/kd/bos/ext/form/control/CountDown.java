// Stand-in for the host platform: a countdown of some seconds; its end goes to its listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private final List<CountDownListener> listeners = new ArrayList<>();
    private int duration;
    private boolean running;

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    /** Seconds to count down. */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void start() {
        running = true;
    }

    /** The running countdown reached zero: it stops and the listeners hear of it. */
    public void end() {
        if (!running) {
            return;
        }
        running = false;
        CountDownEvent evt = new CountDownEvent(this);
        for (CountDownListener l : new ArrayList<>(listeners)) {
            l.onCountDownEnd(evt);
        }
    }

    @Override
    protected String state() {
        return "duration=" + duration + "s, running=" + running;
    }
}
