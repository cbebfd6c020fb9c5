// Stand-in for the host platform: told before a list queries, to set its filters.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
