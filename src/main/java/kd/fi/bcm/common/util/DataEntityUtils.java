package kd.fi.bcm.common.util;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;

/** Adds fields and their edits to an open form at run time, and tells what fields member entities have. */
public class DataEntityUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Adds a combo field (no stored column) with its edit to the form, unless the form already has the field. */
    public static void addComboToMainEntity(Container container, MainEntityType mainType, String key, Object caption,
            IDataModel model, IFormView view) {
        if (mainType == null || key == null || mainType.getProperties().containsKey(key)) {
            return;
        }
        ComboProp prop = new ComboProp();
        prop.setName(key);
        prop.setDbIgnore(true);
        if (caption != null) {
            prop.setDisplayName(new LocaleString(caption.toString()));
        }
        mainType.addProperty(prop);
        ComboEdit edit = new ComboEdit();
        addEdit(container, edit, key, model, view);
    }

    public static void addBasedataF7ToMainEntity(Container container, MainEntityType mainType, String key, String baseEntity,
            Object model, Object view) {
        addBasedataF7ToMainEntity((Control) container, mainType, key, baseEntity, model, view);
    }

    /**
     * Adds a basedata field of the entity (no stored column, shown by name) with its F7 edit to the
     * form, unless the form already has the field.
     */
    public static void addBasedataF7ToMainEntity(Container container, MainEntityType mainType, String key, String baseEntity,
            IDataModel model, IFormView view) {
        addBasedataF7ToMainEntity((Control) container, mainType, key, baseEntity, (Object) model, (Object) view);
    }

    public static void addBasedataF7ToMainEntity(Control container, MainEntityType mainType, String key, String baseEntity,
            Object model, IFormView view) {
        addBasedataF7ToMainEntity(container, mainType, key, baseEntity, model, (Object) view);
    }

    public static void addBasedataF7ToMainEntity(Control container, MainEntityType mainType, String key, String baseEntity,
            Object model, Object view) {
        if (mainType == null || key == null || mainType.getProperties().containsKey(key)) {
            return;
        }
        BasedataProp prop = new BasedataProp();
        prop.setName(key);
        prop.setDbIgnore(true);
        prop.setBaseEntityId(baseEntity);
        prop.setDisplayProp("name");
        mainType.addProperty(prop);
        BasedataEdit edit = new BasedataEdit();
        edit.setDisplayProp("name");
        addEdit(container, edit, key, model instanceof IDataModel ? (IDataModel) model : null,
                view instanceof IFormView ? (IFormView) view : null);
    }

    /** Adds a field of the class, with its caption, to the panel's items; returns its layout item for more settings. */
    public static EntryFieldAp addField2Panel(ContainerAp panel, Class<? extends Field> fieldClass, String key, String caption,
            boolean locked) {
        Field<?> field;
        try {
            field = fieldClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create field " + fieldClass.getName(), e);
        }
        field.setId(key);
        field.setKey(key);
        field.setName(new LocaleString(caption));
        EntryFieldAp ap = new EntryFieldAp();
        ap.setId(key);
        ap.setKey(key);
        ap.setName(new LocaleString(caption));
        ap.setField(field);
        if (locked) {
            ap.setLock("new,edit,view");
        }
        panel.getItems().add(ap);
        return ap;
    }

    /** Adds an F7 field of the entity, with its caption, to the panel's items (the field's value is bound by addBasedataF7ToMainEntity). */
    public static void addF72Panel(ContainerAp panel, String key, String caption, String baseEntity, boolean locked) {
        EntryFieldAp ap = addField2Panel(panel, BasedataField.class, key, caption, locked);
        ((BasedataField) ap.getField()).setBaseEntityId(baseEntity);
    }

    /** Adds a text field (no stored column) with its edit to the form, unless the form already has the field. */
    public static void addTextFieldToMainEntity(Container container, MainEntityType mainType, String key, Object model, Object view) {
        if (mainType == null || key == null || mainType.getProperties().containsKey(key)) {
            return;
        }
        TextProp prop = new TextProp();
        prop.setName(key);
        prop.setDbIgnore(true);
        mainType.registerSimpleProperty(prop);
        addEdit(container, new FieldEdit(), key, model instanceof IDataModel ? (IDataModel) model : null,
                view instanceof IFormView ? (IFormView) view : null);
    }

    /**
     * Whether the member entity keeps a storage type (field "storagetype"), so that shared members
     * can be told apart: as its metadata says, else (metadata without fields) for the member trees.
     */
    public static boolean isIncludeShareField(String entityNumber) {
        if (entityNumber == null || entityNumber.isEmpty()) {
            return false;
        }
        java.util.Set<String> fields = fieldsOf(entityNumber);
        if (!fields.isEmpty()) {
            return fields.contains("storagetype");
        }
        return entityNumber.endsWith("membertree");
    }

    /**
     * Whether the member entity has a field of its own with the given number (a custom property
     * must not take such a number): as its metadata says, plus the fields every member tree has.
     */
    public static boolean checkExistInherentAttribute(String entityNumber, String number) {
        if (entityNumber == null || number == null || number.trim().isEmpty()) {
            return false;
        }
        String key = number.trim().toLowerCase(java.util.Locale.ENGLISH);
        return fieldsOf(entityNumber).contains(key) || MEMBER_FIELDS.contains(key);
    }

    /** Fields every member tree entity has (as the member queries of this application read them). */
    private static final java.util.Set<String> MEMBER_FIELDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "id", "number", "name", "simplename", "parent", "longnumber", "level", "isleaf", "storagetype",
            "aggoprt", "dseq", "model", "dimension", "description", "issysmember"));

    /** The field names of the entity's metadata, lower case; empty when it declares none or is unknown. */
    private static java.util.Set<String> fieldsOf(String entityNumber) {
        java.util.Set<String> names = new java.util.HashSet<>();
        try {
            for (kd.bos.dataentity.metadata.IDataEntityProperty prop
                    : kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
                names.add(prop.getName().toLowerCase(java.util.Locale.ENGLISH));
            }
        } catch (RuntimeException e) {
            return names;
        }
        return names;
    }

    /** Adds a multi-select basedata field of the entity (no stored column) with its F7 edit, unless the form has it. */
    public static void addMultiBasedataF7ToMainEntity(Container container, MainEntityType mainType, String key, String baseEntity,
            IDataModel model, IFormView view) {
        if (mainType == null || key == null || mainType.getProperties().containsKey(key)) {
            return;
        }
        MulBasedataProp prop = new MulBasedataProp();
        prop.setName(key);
        prop.setDbIgnore(true);
        prop.setBaseEntityId(baseEntity);
        mainType.addProperty(prop);
        MulBasedataEdit edit = new MulBasedataEdit();
        edit.setDisplayProp("name");
        addEdit(container, edit, key, model, view);
    }

    /** An F7 edit of the field, showing names, limited by the filter; the listener (when given) hears F7 opens. */
    public static BasedataEdit createF7Component(String key, Object model, Object view, QFilter filter, Object beforeF7Listener) {
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(key);
        edit.setFieldKey(key);
        edit.setDisplayProp("name");
        if (model instanceof IDataModel) {
            edit.setModel((IDataModel) model);
        }
        if (view instanceof IFormView) {
            edit.setView((IFormView) view);
        }
        if (filter != null) {
            edit.setQFilter(filter);
        }
        if (beforeF7Listener instanceof BeforeF7SelectListener) {
            edit.addBeforeF7SelectListener((BeforeF7SelectListener) beforeF7Listener);
        }
        return edit;
    }

    /** Binds the edit to the field and puts it into the container's items. */
    private static void addEdit(Control container, FieldEdit edit, String key, IDataModel model, IFormView view) {
        edit.setKey(key);
        edit.setFieldKey(key);
        if (model != null) {
            edit.setModel(model);
        }
        if (view != null) {
            edit.setView(view);
        }
        if (container instanceof Container) {
            ((Container) container).getItems().add(edit);
        }
    }
}
