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
    private Object name;
    private int fieldStyle;
    private boolean dbIgnore;
    private int length;

    public TextEditElement(String arg0, String arg1, Object arg2) {
    }

    public static void addTextFieldToMainEntity(Container arg0, MainEntityType arg1, EntityMetadata arg2, String arg3, IDataModel arg4, IFormView arg5, boolean arg6) {
        // TODO behaviour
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

    public void setName(Object name) {
        this.name = name;
    }

    public void setTips(Tips tips) {
        this.tips = tips;
    }
}
