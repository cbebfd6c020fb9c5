package kd.fi.bcm.business.papertemplate;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.innertrade.model.IntrField;

public class ExtDimHelper {

    public static List<IntrField> getDimFieldByRefIds(Set<Long> arg0) {
        // Not done: IntrField has no constructor or setters to build a field from the stored rows.
        return null;
    }

    public static DynamicObjectCollection getEnumValuesByExtendFieldId(long arg0) {
        // Not done: IntrField has no constructor or setters to build a field from the stored rows.
        return null;
    }

    public static List<IntrField> getExtendFieldsByRefIds(Set<Long> arg0) {
        // Not done: IntrField has no constructor or setters to build a field from the stored rows.
        return null;
    }

    public static List<IntrField> getTmpFieldByExtModelId(long arg0) {
        // Not done: IntrField has no constructor or setters to build a field from the stored rows.
        return null;
    }

    public static IntrField getTmpFieldById(Long arg0) {
        // Not done: IntrField has no constructor or setters to build a field from the stored rows.
        return null;
    }

    public static IntrField getTmpFieldByNum(long arg0, String arg1) {
        // Not done: IntrField has no constructor or setters to build a field from the stored rows.
        return null;
    }

    public static IntrField getTmpFieldByRefId(long arg0) {
        // Not done: IntrField has no constructor or setters to build a field from the stored rows.
        return null;
    }

    public static IntrField getTmpFieldInfoById(Long arg0, Long arg1) {
        // Not done: IntrField has no constructor or setters to build a field from the stored rows.
        return null;
    }

    public static List<IntrField> getTmpFieldInludeBuySelll(long arg0) {
        // Not done: IntrField has no constructor or setters to build a field from the stored rows.
        return null;
    }

    public static List<IntrField> getTmpFields(QFilter[] arg0, QFilter[] arg1) {
        // Not done: IntrField has no constructor or setters to build a field from the stored rows.
        return null;
    }

    public static List<IntrField> getTmpFields4Tmpl(Long arg0, Boolean arg1) {
        // Not done: IntrField has no constructor or setters to build a field from the stored rows.
        return null;
    }
}
