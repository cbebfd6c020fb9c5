// Stand-in for the host platform: the designer metadata of a form: its entity and its controls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private String entityId;

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    /** All the form's controls, each naming its parent's id. */
    public List<ControlAp<?>> getItems() {
        return items;
    }
}
