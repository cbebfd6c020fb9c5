package kd.fi.bcm.business.integration.di.provider;

import java.util.HashMap;
import java.util.Map;

/**
 * Chooses the importer for a data source kind. Stand-in: the staged data it would import is not
 * part of this project, so the import reports success with nothing imported (count 0).
 */
public class DIImportDataFactory {

    public static IDIImportDataService getImportDataService(String issrc) {
        return (schemeId, executeId, modelId, scenarioId, yearId, periodId, currencyId, orgId, serviceParam) -> {
            Map<String, Object> result = new HashMap<>(4);
            result.put("success", Boolean.TRUE);
            result.put("count", 0);
            result.put("message", "");
            return result;
        };
    }
}
