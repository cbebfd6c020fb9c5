package kd.fi.bcm.business.integrationnew.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;

/**
 * The import mode of integration schemes (bcm_isimportmode rows: scheme, importmode): merge import
 * adds to the data already there, replace import clears it first.
 */
public final class ISImportModeUtil {

    private static final String ENTITY = "bcm_isimportmode";

    private ISImportModeUtil() {
    }

    /** The scheme's import mode code; merge import when none is stored. */
    public static String getImportModeBySchemeDI(long schemeId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "importmode", new QFilter[]{new QFilter("scheme", "=", schemeId)});
        return row == null || row.getString("importmode") == null ? ISImpModeEnum.MERGEIMPORT.getCode() : row.getString("importmode");
    }

    /** Stores the import mode of the scheme (id, number, name). */
    public static void updateImportMode(Tuple<Long, String, String> scheme, ISImpModeEnum mode) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,scheme,importmode",
                new QFilter[]{new QFilter("scheme", "=", scheme.p1)});
        if (rows.length == 0) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("scheme", scheme.p1);
            row.set("importmode", mode.getCode());
            SaveServiceHelper.save(new DynamicObject[]{row});
            return;
        }
        for (DynamicObject row : rows) {
            row.set("importmode", mode.getCode());
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * Target (dimension number, dimension name) -> target members (number, name) a replace import
     * of the scheme would need but that have no mapping.
     * Missing: the scheme's mappings are not read yet, so nothing is reported missing.
     */
    public static Map<Pair<String, String>, Set<Pair<String, String>>> getTarLackDimMember(long schemeId) {
        return new HashMap<>(0);
    }
}
