// Stand-in for the host platform: the designer metadata of an entity: its fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final List<Field<?>> items = new ArrayList<>();

    public List<Field<?>> getItems() {
        return items;
    }
}
