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
    public static DynamicObject saveParamData(long modelId, Boolean directeown, Boolean indireownsum, Boolean indireownmul, Boolean inshareeown, Boolean intrashareeown, Boolean showinvalidentity, Boolean supportruleexc, Boolean includesameparent) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle(PARAM_ENTITY, "*",
                new QFilter[]{new QFilter("model", "=", modelId)});
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject(PARAM_ENTITY);
            param.set("model", modelId);
        }
        String[] fields = {"directeown", "indireownsum", "indireownmul", "inshareeown", "intrashareeown",
                "showinvalidentity", "supportruleexc", "includesameparent"};
        Boolean[] values = {directeown, indireownsum, indireownmul, inshareeown, intrashareeown, showinvalidentity, supportruleexc, includesameparent};
        for (int i = 0; i < fields.length; i++) {
            param.set(fields[i], Boolean.TRUE.equals(values[i]));
        }
        return param;
    }

}
