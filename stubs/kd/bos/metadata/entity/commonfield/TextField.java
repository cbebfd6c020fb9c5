// Stand-in for the host platform: the designer metadata of a text field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;

public class TextField extends Field<TextEdit> {
    private int editStyle;
    private EntityMetadata entityMetadata;

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    @Override
    protected TextEdit newEdit() {
        return new TextEdit();
    }
}
