package kd.fi.bcm.business.page.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;

public class Element extends PageBasicInfo {
    private String name;
    private Style style = new Style(); // its callers set the margin of a new element's style
    private Area area;
    private String lock;
    private LocaleString width;
    private LocaleString labelWidth;
    private LocaleString height;
    private int fontSize;
    private String fieldTextAlign;
    private transient Consumer<FieldAp> customStyle; // applied when the page is laid out, not kept with it
    private Object value;

    public Object check(IFormView view) {
        // Whether the element can keep its value on the view: a text element gets its (not stored) field
        // in the view's entity, as addTextFieldToMainEntity adds it, a check box its true/false field; other value elements need theirs.
        if (!(this instanceof BaseEditElement || this instanceof CheckBox) || getSign() == null) {
            return Boolean.TRUE;
        }
        MainEntityType entityType = view.getModel().getDataEntityType();
        if (!entityType.getProperties().containsKey(getSign()) && this instanceof TextEditElement) {
            TextProp prop = new TextProp();
            prop.setName(getSign());
            prop.setDbIgnore(true);
            entityType.registerSimpleProperty(prop);
        } else if (!entityType.getProperties().containsKey(getSign()) && getClass() == BaseEditElement.class
                && ((BaseEditElement) this).getEntity() instanceof String) {
            // a base data element's field picks from its entity (set by id, it holds the loaded object)
            kd.bos.entity.property.BasedataProp prop = new kd.bos.entity.property.BasedataProp();
            prop.setName(getSign());
            prop.setBaseEntityId((String) ((BaseEditElement) this).getEntity());
            entityType.addProperty(prop);
        } else if (!entityType.getProperties().containsKey(getSign()) && this instanceof CheckBox) {
            // a check box's field holds true or false
            entityType.addProperty(new kd.bos.entity.property.BooleanProp(getSign()));
        }
        return Boolean.valueOf(entityType.getProperties().containsKey(getSign()));
    }

    public Area getArea() {
        return area;
    }

    public Control getControl(IFormView view) {
        // The control that shows this element, keyed by the element's sign (the view asks for it when
        // the form has no control of that key).
        if (view == null || getSign() == null) {
            return null;
        }
        Control control;
        if (this instanceof ButtonElement) {
            control = new Button();
        } else if (this instanceof LabelElement) {
            control = new Label();
        } else if (this instanceof ComboEditElement) {
            control = new ComboEdit();
        } else if (this instanceof MultiBaseEditElement) {
            control = new MulBasedataEdit();
        } else if (this instanceof TextEditElement) {
            control = new TextEdit();
        } else if (this instanceof BaseEditElement) {
            control = new BasedataEdit();
        } else if (this instanceof CheckBox) {
            control = new FieldEdit();
        } else {
            control = new Control();
        }
        control.setKey(getSign());
        return control;
    }

    public String getName() {
        return name;
    }

    public Style getStyle() {
        return style;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public void setCustomStyle(Consumer<FieldAp> customStyle) {
        this.customStyle = customStyle;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    private final Map<String, Object> userObjects = new HashMap<>(4);

    protected Element() {
    }

    protected Element(String name, String sign) {
        super(sign);
        this.name = name;
    }

    public void addUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    public Object getUserObject(String key) {
        return userObjects.get(key);
    }

    /** Keeps the element's value in the page cache under a key of its own (plug-ins keep their own data under the bare sign). */
    public void setValue(IPageCache cache, Object value) {
        this.value = value;
        if (value == null) {
            cache.remove(valueKey());
        } else {
            cache.put(valueKey(), kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value));
        }
    }

    private String valueKey() {
        return "pageelement!" + getSign();
    }

    /** The element's value as kept in the page cache (the text, or the chosen base data object), or null; without a cache, as the element kept it. */
    public Object getValue(IPageCache cache) {
        return cache == null ? value : kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(cache.get(valueKey()));
    }

    @Override
    public String getSign() {
        return super.getSign();
    }

    @Override
    public void setSign(String sign) {
        super.setSign(sign);
    }
}
