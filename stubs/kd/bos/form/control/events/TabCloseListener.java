// Stand-in for the host platform: listener of tab pages closed.
package kd.bos.form.control.events;

public interface TabCloseListener {

    void tabClose(TabCloseEvent evt);
}
