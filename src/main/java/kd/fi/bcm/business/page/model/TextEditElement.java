package kd.fi.bcm.business.page.model;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.metadata.entity.EntityMetadata;

public class TextEditElement extends BaseEditElement {
    private int editStyle;
    private Tips tips;
    private String name;
    private int fieldStyle;
    private boolean dbIgnore;
    private int length;

    public static void addTextFieldToMainEntity(Container arg0, MainEntityType arg1, EntityMetadata arg2, String arg3, IDataModel arg4, IFormView arg5, boolean arg6) {
        // Not done: adding a field to the main entity at run time is the host's dynamic-metadata work, not in the host stand-in.
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTips(Tips tips) {
        this.tips = tips;
    }

    public TextEditElement(String name, String sign, Object entity) {
        super(name, sign, entity);
    }
}
