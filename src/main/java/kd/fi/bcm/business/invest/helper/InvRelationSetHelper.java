package kd.fi.bcm.business.invest.helper;

import java.util.function.Consumer;
import java.util.function.Supplier;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import kd.bos.dataentity.entity.DynamicObject;

public class InvRelationSetHelper {

    private static final String PARAM_ENTITY = "bcm_invrelation_set";

    /** Hands the model's stored investment relation parameters (null when none) to the consumer. */
    public static void consumeBy(Long modelId, Consumer<DynamicObject> consumer) {
        consumer.accept(BusinessDataServiceHelper.loadSingle(PARAM_ENTITY, "*",
                new QFilter[]{new QFilter("model", "=", modelId)}));
    }

    /** Saves the parameters the supplier builds for the model. */
    public static void doSave(long modelId, Supplier<DynamicObject> supplier) {
        DynamicObject dy = supplier.get();
        if (dy != null) {
            SaveServiceHelper.save(new DynamicObject[]{dy});
        }
    }

    public static DynamicObject saveParamData(long id, Boolean value, Boolean value2, Boolean value3, Boolean value4, Boolean value5, Boolean value6, Boolean value7, Boolean value8) {
        // PENDING formplugin/invest/InvrelationSearchSetPlugin.java:339
        return null;
    }

}
