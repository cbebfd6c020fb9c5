// Stand-in for the host platform: listener called before a filter container's field opens its pick list.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
