// Stand-in for the host platform: listener of items chosen in a list box.
package kd.bos.form.control.events;

public interface ListboxClickListener {

    void listboxClick(ListboxEvent evt);
}
