// Stand-in for the host platform: listener called before a base-data field opens its pick list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
