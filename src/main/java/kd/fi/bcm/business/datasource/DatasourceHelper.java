package kd.fi.bcm.business.datasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DatasourceHelper {

    public static void CreatedataSourceQuote(long datasourceId) {
        // Marks the data source as used by a model (field quote '1'), which keeps its connection from being edited.
        setQuote(datasourceId, '1');
    }

    public static void deletedataSourceQuote(long datasourceId) {
        setQuote(datasourceId, '0');
    }

    private static void setQuote(long datasourceId, char quote) {
        if (datasourceId == 0L) {
            return;
        }
        DynamicObject datasource = BusinessDataServiceHelper.loadSingle(datasourceId, "bcm_datasourceedit");
        if (datasource != null) {
            datasource.set("quote", String.valueOf(quote));
            SaveServiceHelper.save(new DynamicObject[]{datasource});
        }
    }
}
