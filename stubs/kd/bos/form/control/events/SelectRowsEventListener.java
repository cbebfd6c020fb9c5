// Stand-in for the host platform: marker of a plug-in that follows the rows picked in a grid; no caller needs a method of it.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
