// Stand-in for the host platform: the events a bill form sends to its plug-ins besides the form events.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.IFormPlugin;

public interface IBillPlugin extends IFormPlugin {
    default void afterCopyData(EventObject e) {
    }
}
