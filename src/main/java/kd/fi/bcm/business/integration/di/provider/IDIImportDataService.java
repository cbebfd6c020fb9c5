package kd.fi.bcm.business.integration.di.provider;

import java.util.Map;

/** Imports the mapped data of a data-integration run into the model. */
public interface IDIImportDataService {

    /** Imports; the result holds at least "success" (Boolean) and "message" (String). */
    Map<String, Object> importData(Long schemeId, Long executeId, Long modelId, Long scenarioId, Long yearId,
            Long periodId, Long currencyId, Long orgId, String serviceParam);
}
