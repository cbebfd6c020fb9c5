// Stand-in for the host platform: the store of form and entity metadata, served from what the form registry holds.
package kd.bos.metadata.dao;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * The stand-in has no designer. A form's metadata is what the form registry holds for it: its number (also its
 * id), its entity and its controls by the registry's control types; the entries of its entity type and the fields
 * in them (as far as the code has set them) give the entry grids and their columns. An entity's metadata holds the
 * fields of its forms' controls and of its entity type. Metadata registered with {@link #register} comes first.
 */
public final class MetadataDao {
    private static final Map<MetaCategory, Map<String, Object>> STORE = new EnumMap<>(MetaCategory.class);
    private static final String ALL_STATUSES = "new,edit,view,init,submit,audit";
    private static final String[] CONTROL_PACKAGES = {"", "kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.list."};

    private MetadataDao() {
    }

    /** Registers the metadata of a form or entity under its number. */
    public static synchronized void register(String number, MetaCategory category, Object metadata) {
        STORE.computeIfAbsent(category, c -> new HashMap<>()).put(number, metadata);
    }

    /**
     * The id of the metadata of the number, or null when there is none: a registered one, a form of the registry
     * (by its number, else the form whose entity the number is), an entity of a form of the registry.
     */
    public static synchronized String getIdByNumber(String number, MetaCategory category) {
        Map<String, Object> byNumber = STORE.get(category);
        if (number == null || byNumber != null && byNumber.containsKey(number)) {
            return number;
        }
        if (category == MetaCategory.Form && FormMetadataCache.getFormConfig(number) != null) {
            return number;
        }
        for (FormConfig config : FormMetadataCache.getFormConfigs().values()) {
            if (number.equals(config.getEntityTypeId())) {
                return category == MetaCategory.Form ? config.getFormId() : number;
            }
        }
        return null;
    }

    /** The metadata of the id, or null when there is none. */
    public static synchronized Object readRuntimeMeta(String id, MetaCategory category) {
        Map<String, Object> byNumber = STORE.get(category);
        if (id == null || byNumber != null && byNumber.containsKey(id)) {
            return id == null ? null : byNumber.get(id);
        }
        if (getIdByNumber(id, category) == null) {
            return null;
        }
        return category == MetaCategory.Form ? formMetadata(FormMetadataCache.getFormConfig(getIdByNumber(id, category))) : entityMetadata(id);
    }

    private static FormMetadata formMetadata(FormConfig config) {
        FormMetadata form = new FormMetadata(config.getEntityTypeId());
        Map<String, String> entryOfField = new LinkedHashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(config.getEntityTypeId());
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType rows = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                form.getItems().add(control(new EntryAp(), property.getName(), null));
                for (IDataEntityProperty column : rows.getProperties()) {
                    if (!column.getName().equals(rows.getPrimaryKeyName())) {
                        entryOfField.put(column.getName(), property.getName());
                    }
                }
            }
        }
        for (Map.Entry<String, String> registered : config.getControlTypes().entrySet()) {
            Class<?> controlClass = controlClass(registered.getValue());
            String key = registered.getKey();
            if (controlClass == null || entryOfField.containsKey(key) || isEntry(form, key)) {
                continue;
            }
            if (EntryGrid.class.isAssignableFrom(controlClass)) {
                form.getItems().add(control(new EntryAp(), key, null));
            } else if (FieldEdit.class.isAssignableFrom(controlClass)) {
                FieldAp field = control(new FieldAp(), key, null);
                field.setField(field(controlClass, key));
                form.getItems().add(field);
            } else {
                form.getItems().add(control(new RegisteredControlAp(controlClass), key, null));
            }
        }
        for (Map.Entry<String, String> column : entryOfField.entrySet()) {
            EntryFieldAp field = control(new EntryFieldAp(), column.getKey(), column.getValue());
            String registered = config.getControlTypes().get(column.getKey());
            field.setField(field(registered == null ? TextField.class : controlClass(registered), column.getKey()));
            form.getItems().add(field);
        }
        return form;
    }

    private static boolean isEntry(FormMetadata form, String key) {
        for (ControlAp<?> item : form.getItems()) {
            if (item instanceof EntryAp && key.equals(item.getKey())) {
                return true;
            }
        }
        return false;
    }

    private static EntityMetadata entityMetadata(String entityId) {
        EntityMetadata entity = new EntityMetadata();
        Map<String, Field<?>> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityId).getAllFields().values()) {
            Class<?> kind = property instanceof MulBasedataProp ? MulBasedataEdit.class
                    : property instanceof BasedataProp ? BasedataEdit.class : property instanceof ComboProp ? ComboEdit.class : FieldEdit.class;
            fields.put(property.getName(), field(kind, property.getName()));
        }
        for (FormConfig config : FormMetadataCache.getFormConfigs().values()) {
            if (entityId.equals(config.getEntityTypeId())) {
                for (Map.Entry<String, String> registered : config.getControlTypes().entrySet()) {
                    Class<?> controlClass = controlClass(registered.getValue());
                    if (controlClass != null && FieldEdit.class.isAssignableFrom(controlClass)) {
                        fields.putIfAbsent(registered.getKey(), field(controlClass, registered.getKey()));
                    }
                }
            }
        }
        entity.getItems().addAll(fields.values());
        return entity;
    }

    /** The designer field of an editor class (text, combo, base data or multi-select base data). */
    private static Field<?> field(Class<?> editClass, String key) {
        Field<?> field = MulBasedataEdit.class.isAssignableFrom(editClass) ? new MulBasedataField()
                : BasedataEdit.class.isAssignableFrom(editClass) ? new BasedataField()
                : ComboEdit.class.isAssignableFrom(editClass) ? new ComboField() : new TextField();
        field.setId(key);
        field.setKey(key);
        field.setName(new LocaleString(key));
        return field;
    }

    /** A control of the form: its key is also its id and its name (the registry keeps no captions); it shows in every status. */
    private static <T extends ControlAp<?>> T control(T control, String key, String parentId) {
        control.setId(key);
        control.setKey(key);
        control.setName(new LocaleString(key));
        control.setParentId(parentId);
        control.setVisible(ALL_STATUSES);
        return control;
    }

    private static Class<?> controlClass(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Class<?> c = Class.forName(pkg + type);
                if (Control.class.isAssignableFrom(c)) {
                    return c;
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // try the next package
            }
        }
        return null;
    }

    /** A control of a type that has no designer metadata class of its own. */
    private static final class RegisteredControlAp extends ControlAp<Control> {
        private final Class<?> controlClass;

        RegisteredControlAp(Class<?> controlClass) {
            this.controlClass = controlClass;
        }

        @Override
        protected Control createRuntimeControl() {
            try {
                return (Control) controlClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + controlClass.getName(), e);
            }
        }
    }
}
