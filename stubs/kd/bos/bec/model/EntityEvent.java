// Stand-in for the host platform: a business event about saved entity rows (which entity, which operation, which keys).
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {
    private static final long serialVersionUID = 1L;

    private final String entityNumber;
    private final String operation;
    private final List<String> businesskeys;

    public EntityEvent(long eventId, String eventNumber, String entityNumber, String operation, List<String> businesskeys) {
        super(eventId, eventNumber);
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businesskeys = businesskeys == null ? new ArrayList<>() : businesskeys;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
