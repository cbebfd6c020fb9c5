/*
 * A text field element with its own display settings (edit style, tips, length, field style). It
 * also has a static helper that puts a text field on a live form and can lock it.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.metadata.entity.EntityMetadata;
import kd.fi.bcm.common.util.DataEntityUtils;

public class TextEditElement extends BaseEditElement {
    private int editStyle;
    private Tips tips;
    /**
     * This hides Element's private name, so setName writes only this field and Element.getName
     * still returns the name given to the constructor.
     */
    private String name;
    private int fieldStyle;
    private boolean dbIgnore;
    private int length;

    public static void addTextFieldToMainEntity(Container container, MainEntityType mainType, EntityMetadata entityMeta, String key, IDataModel model, IFormView view, boolean locked) {
        // A text field (not stored) with its edit joins the form; a locked one cannot be edited.
        DataEntityUtils.addTextFieldToMainEntity(container, mainType, key, model, view);
        // The lock is skipped when the view is null, so the field is then left editable.
        if (locked && view != null) {
            view.setEnable(Boolean.FALSE, key);
        }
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

    /**
     * Element.getControl tests MultiBaseEditElement and ComboEditElement before this class, so
     * this element gets a TextEdit. Element.check gives it a text property, whatever its entity.
     */
    public TextEditElement(String name, String sign, Object entity) {
        super(name, sign, entity);
    }
}
