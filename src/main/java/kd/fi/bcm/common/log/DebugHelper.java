/*
 * Logs one info line per entity number, listing the property names of that entity's data entity
 * type as read from the metadata service.
 */
package kd.fi.bcm.common.log;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

/** Writes what helps to find a fault to the log. */
public class DebugHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(DebugHelper.class);

    /** Logs the data entity type of each entity: its name and the names of its properties. */
    public static void debugDataObjectType(String[] entityNumbers) {
        // A null array logs nothing, and an empty array loops zero times.
        if (entityNumbers == null) {
            return;
        }
        for (String entityNumber : entityNumbers) {
            StringBuilder sb = new StringBuilder("data entity type ").append(entityNumber).append(':');
            // A read failure for one entity is caught and written into that entity's line, so the
            // entities after it are still logged.
            try {
                DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entityNumber);
                // A null type is logged as "none" instead of failing on getProperties.
                if (type == null) {
                    sb.append(" none");
                } else {
                    for (IDataEntityProperty prop : type.getProperties()) {
                        sb.append(' ').append(prop.getName());
                    }
                }
            } catch (RuntimeException e) {
                sb.append(" cannot be read: ").append(e.getMessage());
            }
            // Runs on success, on a null type and on a caught failure, so each entity number gets
            // its own line.
            LOG.info(sb.toString());
        }
    }
}
