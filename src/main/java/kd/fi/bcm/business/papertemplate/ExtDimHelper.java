package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * The fields of an extended data model as the inner-trade templates use them: its extended fields
 * (bcm_extmodelfield rows, extfield.*) and its dimensions (bcm_extmodeldim rows, dimension.*). A field's id
 * is the extended field's or the dimension's own id; its reference id is the id of the model's row that
 * takes it in, and its reference type the entity of that row.
 */
public class ExtDimHelper {

    private static final String EXT_FIELD = "bcm_extmodelfield";
    private static final String EXT_DIM = "bcm_extmodeldim";
    private static final String EXT_FIELD_SELECT = "id,sequence,isnecessary,uniquecheck,extfield.id,extfield.number,extfield.name,"
            + "extfield.datatype,extfield.fieldmapped,extfield.enumitem";
    private static final String EXT_DIM_SELECT = "id,sequence,isnecessary,uniquecheck,dimension.id,dimension.number,dimension.name,"
            + "dimension.fieldmapped";

    public static List<IntrField> getDimFieldByRefIds(Set<Long> dimRefIds) {
        return dimFields(new QFilter[]{new QFilter("id", "in", dimRefIds)});
    }

    /** The enum values (id, enumvalue, name, dseq; by dseq) of the enum item of an extended field. */
    public static DynamicObjectCollection getEnumValuesByExtendFieldId(long extFieldId) {
        DynamicObject field = QueryServiceHelper.queryOne(EXT_FIELD, "extfield.enumitem",
                new QFilter[]{new QFilter("extfield.id", "=", extFieldId)});
        long enumItemId = field == null ? 0L : field.getLong("extfield.enumitem");
        return QueryServiceHelper.query("bcm_enumvalue", "id,enumvalue,name,dseq",
                new QFilter[]{new QFilter("enumitemid", "=", enumItemId)}, "dseq");
    }

    public static List<IntrField> getExtendFieldsByRefIds(Set<Long> extFieldRefIds) {
        return extFields(new QFilter[]{new QFilter("id", "in", extFieldRefIds)});
    }

    /** The extended fields of the model. */
    public static List<IntrField> getTmpFieldByExtModelId(long extModelId) {
        return extFields(new QFilter[]{new QFilter("extmodelid", "=", extModelId)});
    }

    /** The field (extended field or dimension) of the given own id, in the first model that takes it in. */
    public static IntrField getTmpFieldById(Long fieldId) {
        return first(getTmpFields(new QFilter[]{new QFilter("extfield.id", "=", fieldId)},
                new QFilter[]{new QFilter("dimension.id", "=", fieldId)}));
    }

    /** The model's field (extended field or dimension) of the number. */
    public static IntrField getTmpFieldByNum(long extModelId, String fieldNumber) {
        return first(getTmpFields(
                new QFilter[]{new QFilter("extmodelid", "=", extModelId), new QFilter("extfield.number", "=", fieldNumber)},
                new QFilter[]{new QFilter("extmodelid", "=", extModelId), new QFilter("dimension.number", "=", fieldNumber)}));
    }

    /** The field that the model's row of the reference id takes in. */
    public static IntrField getTmpFieldByRefId(long fieldRefId) {
        return first(getTmpFields(new QFilter[]{new QFilter("id", "=", fieldRefId)}, new QFilter[]{new QFilter("id", "=", fieldRefId)}));
    }

    /** The model's field of the given own id. */
    public static IntrField getTmpFieldInfoById(Long extModelId, Long fieldId) {
        return first(getTmpFields(
                new QFilter[]{new QFilter("extmodelid", "=", extModelId), new QFilter("extfield.id", "=", fieldId)},
                new QFilter[]{new QFilter("extmodelid", "=", extModelId), new QFilter("dimension.id", "=", fieldId)}));
    }

    /** The model's extended fields and its dimensions, which hold the buyer and the seller. */
    public static List<IntrField> getTmpFieldInludeBuySelll(long extModelId) {
        return getTmpFields4Tmpl(extModelId, Boolean.TRUE);
    }

    /** The dimensions that match the dimension filters, then the extended fields that match the field filters. */
    public static List<IntrField> getTmpFields(QFilter[] extFieldFilters, QFilter[] dimFieldFilters) {
        List<IntrField> fields = dimFields(dimFieldFilters);
        fields.addAll(extFields(extFieldFilters));
        return fields;
    }

    /**
     * The model's extended fields, with the seller and the buyer before them when showBuySellField is set (the
     * template's own first two columns, IntrConstant: its field area is the model's fields and two more).
     */
    public static List<IntrField> getTmpFields4Tmpl(Long extModelId, Boolean showBuySellField) {
        List<IntrField> fields = new ArrayList<>(16);
        if (Boolean.TRUE.equals(showBuySellField)) {
            fields.add(buySellField(IntrConstant.FIELD_ORG_NUMBER, IntrConstant.getSellerName()));
            fields.add(buySellField(IntrConstant.FIELD_IC_NUMBER, IntrConstant.getBuyerName()));
        }
        fields.addAll(extFields(new QFilter[]{new QFilter("extmodelid", "=", extModelId)}));
        return fields;
    }

    /** The seller or buyer: an organisation picked, keying the trade rows. */
    private static IntrField buySellField(String number, String name) {
        IntrField field = new IntrField();
        field.setNumber(number);
        field.setName(name);
        // stored under its dimension's lower-cased number, a system dimension mapping no field (as ExtFieldMappedService keeps it)
        field.setBoundField(kd.fi.bcm.business.innertrade.report.IntrReportHelper.getDimNumber(number).toLowerCase(java.util.Locale.ENGLISH));
        field.setRequired(true);
        field.setShowType("F7");
        field.setJoinKey(true);
        field.setEunmList(new ArrayList<>(0));
        return field;
    }

    private static List<IntrField> extFields(QFilter[] filters) {
        List<IntrField> fields = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(EXT_FIELD, EXT_FIELD_SELECT, filters, "sequence")) {
            IntrField field = field(row, "ext", "extfield.");
            field.setDataType(row.getString("extfield.datatype"));
            // stored in its mapped column, or under its lower-cased number when none is set (as ExtFieldMappedService keeps it)
            String mapped = row.getString("extfield.fieldmapped");
            field.setBoundField(mapped == null || mapped.isEmpty() ? row.getString("extfield.number").toLowerCase(java.util.Locale.ENGLISH) : mapped);
            // A value typed in a cell: the enum values (their text) of an enum field.
            field.setShowType("TEXT");
            List<Object> enumValues = new ArrayList<>(16);
            if (DataTypeEnum.ENUMTP.getOIndex().equals(field.getDataType())) {
                for (DynamicObject value : getEnumValuesByExtendFieldId(row.getLong("extfield.id"))) {
                    enumValues.add(value.getString("enumvalue"));
                }
            }
            field.setEunmList(enumValues);
            fields.add(field);
        }
        return fields;
    }

    private static List<IntrField> dimFields(QFilter[] filters) {
        List<IntrField> fields = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(EXT_DIM, EXT_DIM_SELECT, filters, "sequence")) {
            IntrField field = field(row, "dim", "dimension.");
            // stored in its mapped field, or under its lower-cased number when none is set (as ExtFieldMappedService keeps it)
            String mapped = row.getString("dimension.fieldmapped");
            field.setBoundField(mapped == null || mapped.isEmpty() ? row.getString("dimension.number").toLowerCase(java.util.Locale.ENGLISH) : mapped);
            // A member picked from the dimension; the members key the trade rows.
            field.setShowType("F7");
            field.setJoinKey(true);
            field.setEunmList(new ArrayList<>(0));
            fields.add(field);
        }
        return fields;
    }

    private static IntrField field(DynamicObject row, String refType, String prefix) {
        IntrField field = new IntrField();
        field.setId(row.getLong(prefix + "id"));
        field.setNumber(row.getString(prefix + "number"));
        field.setName(row.getString(prefix + "name"));
        field.setExtFieldRefType(refType);
        field.setExtFieldRefId(row.getLong("id"));
        field.setRequired(row.getBoolean("isnecessary"));
        field.setUnique(row.getBoolean("uniquecheck"));
        field.setSeq(row.getInt("sequence"));
        return field;
    }

    private static IntrField first(List<IntrField> fields) {
        return fields.isEmpty() ? null : fields.get(0);
    }
}
