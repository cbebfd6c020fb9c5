// Stand-in for the host platform: the designer metadata of a base-data field: which base data it points at and shows.
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataEdit> {
    private String baseEntityId;
    private String displayProp;
    private boolean viewDetail = true;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }

    @Override
    protected BasedataEdit newEdit() {
        BasedataEdit edit = new BasedataEdit();
        edit.setDisplayProp(displayProp);
        return edit;
    }
}
