// Stand-in for the host platform: listener of pick-list buttons clicked in a filter grid.
package kd.bos.form.control.events;

public interface FilterGridF7ClickListener {

    void filterGridF7Click(FilterGridF7ClickEvent evt);
}
