// Stand-in for the host platform: listener of tab pages chosen.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
