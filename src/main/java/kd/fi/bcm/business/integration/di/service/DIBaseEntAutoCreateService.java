/*
 * Reads the scheme's source kind and table, service object or model settings, collects the numbers
 * of its existing base entities, and saves one new non-system base entity for each source field
 * whose number is not yet present.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;

/**
 * Gives a data-integration scheme a base entity (bcm_isbaseentlist, a source dimension) for each field of its
 * data source that has none yet: the columns of its table in this system, the properties of its service
 * object, or the dimensions of the model its adaptor names.
 */
public class DIBaseEntAutoCreateService {

    /**
     * The id of the scheme whose base entities excute fills and filters on.
     */
    private final long schemeId;

    public DIBaseEntAutoCreateService(long schemeId) {
        this.schemeId = schemeId;
    }

    /** Adds the missing base entities (not system ones), numbered and named as the source fields. */
    public void excute() {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id,datasrctype,sourceobj,extendstable,modelconfig.id",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        // When the scheme row does not exist, nothing is read or saved.
        if (scheme == null) {
            return;
        }
        Set<String> existing = new HashSet<>();
        for (DynamicObject baseEnt : QueryServiceHelper.query("bcm_isbaseentlist", "number", new QFilter[]{new QFilter("scheme", "=", schemeId)})) {
            existing.add(baseEnt.getString("number"));
        }
        List<DynamicObject> added = new java.util.ArrayList<>();
        for (Map.Entry<String, String> field : sourceFields(scheme).entrySet()) {
            // add returns false for numbers already present, and the comparison is by exact text.
            // An existing number that differs only in case from a lower-cased field number
            // therefore counts as new.
            if (!existing.add(field.getKey())) {
                continue;
            }
            DynamicObject baseEnt = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
            baseEnt.set("number", field.getKey());
            baseEnt.set("name", field.getValue());
            baseEnt.set("scheme", schemeId);
            baseEnt.set("issys", Boolean.FALSE);
            baseEnt.set("creator", RequestContext.get().getUserId());
            baseEnt.set("createtime", new Date());
            added.add(baseEnt);
        }
        // All new entities are saved in one call, in the order of the source's fields; when every
        // field already has one, the array is empty.
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
    }

    /** The fields of the scheme's data source (number -> name), in lower case as the base entity list offers them. */
    private static Map<String, String> sourceFields(DynamicObject scheme) {
        // A LinkedHashMap keeps the source's own field order, and any other source kind leaves the
        // map empty.
        Map<String, String> fields = new LinkedHashMap<>();
        String dataSrcType = scheme.getString("datasrctype");
        if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)) {
            String table = scheme.getString("extendstable");
            // The table name is matched against the route's tables ignoring case; an empty,
            // missing or unknown name yields no fields. Both number and name are the lower-cased
            // column name, for example FAMOUNT gives famount -> famount.
            if (table != null && !table.isEmpty() && DB.getTables(BCMConstant.DBROUTE).stream().anyMatch(t -> t.equalsIgnoreCase(table))) {
                for (String column : DB.getColumnNames(BCMConstant.DBROUTE, table)) {
                    fields.put(column.toLowerCase(Locale.ENGLISH), column.toLowerCase(Locale.ENGLISH));
                }
            }
        } else if (DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType) && scheme.get("sourceobj") != null) {
            // For a service object, the number is the lower-cased property name and the name is
            // its label as given.
            DynamicObject source = BusinessDataServiceHelper.loadSingle(scheme.getLong("sourceobj"), "isc_metadata_schema",
                    "prop_entryentity.prop_name,prop_entryentity.prop_label");
            for (DynamicObject prop : source.getDynamicObjectCollection("prop_entryentity")) {
                fields.put(prop.getString("prop_name").toLowerCase(Locale.ENGLISH), prop.getString("prop_label"));
            }
        } else if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
            // For a model adaptor, the model configuration's modelnum leads to the model id by its
            // shown number, then to its dimensions; with no configuration row there are no fields.
            DynamicObject ngModel = QueryServiceHelper.queryOne("di_isngmodel", "modelnum",
                    new QFilter[]{new QFilter("id", "=", scheme.getLong("modelconfig.id"))});
            if (ngModel != null) {
                MemberReader.getDimNumberMapNameById(MemberReader.findModelIdByShowNum(ngModel.getString("modelnum")))
                        .forEach((number, name) -> fields.put(number.toLowerCase(Locale.ENGLISH), name));
            }
        }
        return fields;
    }

}
