package kd.fi.bcm.business.export.strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;

/**
 * Exports the rows of a data entity to an Excel file in the layout of an import entity. The rows
 * are the ones passed as "exportDyns", or those of the data entity that match the parameters:
 * "modelId" (model), "dimensionId" or "userDimId" (dimension), "selectData" or "idList" (a
 * collection of ids). "fileName" names the file.
 */
public abstract class AbstractExportStrategy {

    public String export(String appId, Object template, String importEntity, String dataEntity,
            Map<String, Object> params) {
        DynamicObject[] rows = rows(dataEntity, params);
        Object fileName = params == null ? null : params.get("fileName");
        return ExportUtil.export(rows, template, appId, importEntity,
                fileName == null ? importEntity + ".xlsx" : fileName.toString(), null);
    }

    protected DynamicObject[] rows(String dataEntity, Map<String, Object> params) {
        Object given = params == null ? null : params.get("exportDyns");
        if (given instanceof DynamicObject[]) {
            return (DynamicObject[]) given;
        }
        if (given instanceof Collection) {
            return ((Collection<?>) given).toArray(new DynamicObject[0]);
        }
        List<QFilter> filters = new ArrayList<>();
        if (params != null) {
            if (params.get("modelId") != null) {
                filters.add(new QFilter("model", "=", params.get("modelId")));
            }
            Object dim = params.get("dimensionId") != null ? params.get("dimensionId") : params.get("userDimId");
            if (dim != null && hasDimension(dataEntity)) {
                filters.add(new QFilter("dimension", "=", Long.valueOf(dim.toString())));
            }
            Object ids = params.get("selectData") != null ? params.get("selectData") : params.get("idList");
            if (ids instanceof Collection && !((Collection<?>) ids).isEmpty()) {
                filters.add(new QFilter("id", "in", ids));
            }
        }
        return BusinessDataServiceHelper.load(dataEntity, "*", filters.toArray(new QFilter[0]));
    }

    private static boolean hasDimension(String entity) {
        return entity != null && entity.endsWith("membertree");
    }
}
