package kd.fi.bcm.business.extdata;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Where the columns of an extended data group are stored: each extended field in the column its
 * definition names (extfield.fieldmapped), each dimension in its mapped field (bcm_dimension.fieldmapped).
 */
public class ExtFieldMappedService {

    private final Long modelId;
    private final String extendsgroup;

    public ExtFieldMappedService(Long modelId, String extendsgroup) {
        this.modelId = modelId;
        this.extendsgroup = extendsgroup;
    }

    /** Extended field number -> its storage column (mapped; the lower-cased number when none is set), for the fields of the group's models. */
    public Map<String, String> getColsFieldMapped(String[] fieldNumbers) {
        Map<String, String> result = new LinkedHashMap<>(16);
        if (fieldNumbers == null || fieldNumbers.length == 0) {
            return result;
        }
        QFilter filter = new QFilter("extfield.number", "in", fieldNumbers);
        filter.and(new QFilter("extmodelid.model", "=", modelId));
        if (extendsgroup != null) {
            filter.and(new QFilter("extmodelid.extendsgroup.number", "=", extendsgroup));
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_extmodelfield", "extfield.number,extfield.fieldmapped", filter.toArray())) {
            String mapped = row.getString("extfield.fieldmapped");
            result.putIfAbsent(row.getString("extfield.number"), mapped == null || mapped.isEmpty()
                    ? row.getString("extfield.number").toLowerCase(java.util.Locale.ENGLISH) : mapped);
        }
        return result;
    }

    /** Dimension number -> its storage field (fieldmapped; the lower-cased number when none is set). */
    public Map<String, String> getDimsFieldMapped(String[] dimNumbers) {
        Map<String, String> result = new LinkedHashMap<>(16);
        if (dimNumbers == null || dimNumbers.length == 0) {
            return result;
        }
        Map<String, String> mapped = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", dimNumbers)})) {
            mapped.put(row.getString("number"), row.getString("fieldmapped"));
        }
        for (String dim : dimNumbers) {
            String field = mapped.get(dim);
            result.put(dim, field == null || field.isEmpty() ? dim.toLowerCase(java.util.Locale.ENGLISH) : field);
        }
        return result;
    }

}
