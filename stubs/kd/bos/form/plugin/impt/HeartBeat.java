// Stand-in for the host platform: tells that a long import is still alive.
package kd.bos.form.plugin.impt;

public class HeartBeat {
    private volatile long lastBeat = System.currentTimeMillis();

    public void refresh() {
        lastBeat = System.currentTimeMillis();
    }

    public long getLastBeat() {
        return lastBeat;
    }
}
