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

    /**
     * The model's stored parameter record (a new one when there is none) with the shareholding
     * search flags set; the caller adds its other fields and saves it.
     */
    public static DynamicObject saveParamData(long id, Boolean value, Boolean value2, Boolean value3, Boolean value4, Boolean value5, Boolean value6, Boolean value7, Boolean value8) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle(PARAM_ENTITY, "*",
                new QFilter[]{new QFilter("model", "=", id)});
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject(PARAM_ENTITY);
            param.set("model", id);
        }
        String[] fields = {"directeown", "indireownsum", "indireownmul", "inshareeown", "intrashareeown",
                "showinvalidentity", "supportruleexc", "includesameparent"};
        Boolean[] values = {value, value2, value3, value4, value5, value6, value7, value8};
        for (int i = 0; i < fields.length; i++) {
            param.set(fields[i], Boolean.TRUE.equals(values[i]));
        }
        return param;
    }

}
