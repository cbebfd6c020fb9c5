// Stand-in for the host platform: told for each cell of a list being packed for display.
package kd.bos.entity.list.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
