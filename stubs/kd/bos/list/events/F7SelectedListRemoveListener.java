// Stand-in for the host platform: told when items are removed from a list of picked values.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent event);
}
