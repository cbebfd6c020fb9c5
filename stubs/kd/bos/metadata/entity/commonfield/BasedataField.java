// Stand-in for the host platform: the designer metadata of a basedata field (an F7 of an entity).
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.BasedataEdit;

public class BasedataField extends Field<BasedataEdit> {
    private String baseEntityId;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** An F7 editor showing the picked data's names. */
    @Override
    protected BasedataEdit newEdit() {
        BasedataEdit edit = new BasedataEdit();
        edit.setDisplayProp("name");
        return edit;
    }
}
