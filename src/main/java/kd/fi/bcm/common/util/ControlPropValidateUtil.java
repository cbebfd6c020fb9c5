/*
 * Checks a form's header text fields before a save and returns the first problem as a localized
 * tip. validateData walks the entity type's properties in order and checks only text fields. A
 * field fails if it is required but blank, or if it is longer than its maximum length. Only the
 * first failing field is reported; a non-model argument or a model with no entity type passes.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Optional;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;

/** Checks the header fields of a form's data against their field settings before a save. */
public class ControlPropValidateUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The first problem found, as a tip: a required text field left empty, or a text longer than the
     * field allows; empty when the data passes.
     */
    public static Optional<String> validateData(Object dataModel) {
        // Anything that is not a data model passes, so callers get an empty result rather than an
        // error.
        if (!(dataModel instanceof IDataModel)) {
            return Optional.empty();
        }
        IDataModel model = (IDataModel) dataModel;
        if (model.getDataEntityType() == null) {
            return Optional.empty();
        }
        // Properties are checked in the entity type's order, so the tip names the earliest failing
        // field.
        for (IDataEntityProperty prop : model.getDataEntityType().getProperties()) {
            if (!(prop instanceof TextProp)) {
                continue;
            }
            TextProp text = (TextProp) prop;
            Object value = model.getValue(prop.getName());
            // A null value becomes "", so the length check below treats it as zero characters.
            String str = value == null ? "" : value.toString();
            // Text made only of spaces counts as not filled in, just like null.
            if (text.isMustInput() && (isEmpty(value) || str.trim().isEmpty())) {
                return Optional.of(String.format(ResManager.loadKDString("请填写“%s”。", "ControlPropValidateUtil_0",
                        "fi-bcm-common", new Object[0]), caption(prop)));
            }
            // A maximum of 0 or less means there is no limit. The length is counted in Java chars,
            // so "abcd" fails a maximum of 3.
            if (text.getMaxLenth() > 0 && str.length() > text.getMaxLenth()) {
                return Optional.of(String.format(ResManager.loadKDString("“%1$s”的长度不能超过%2$s。", "ControlPropValidateUtil_1",
                        "fi-bcm-common", new Object[0]), caption(prop), text.getMaxLenth()));
            }
        }
        return Optional.empty();
    }

    private static boolean isEmpty(Object value) {
        // An empty collection also counts as an empty value.
        return value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty());
    }

    private static String caption(IDataEntityProperty prop) {
        LocaleString name = prop.getDisplayName();
        // Without a localized display name, the tip shows the property's internal name instead.
        return name == null || name.getLocaleValue() == null ? prop.getName() : name.getLocaleValue();
    }
}
