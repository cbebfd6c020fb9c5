/*
 * Form plugin for mapping a scheme's scenario. On initialize it sets up the "scenario" field as a
 * single-member F7 of type LEAF, and each new record gets the current model id.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class SchemeSceneMapPlugin  extends AbstractBaseFormPlugin {

    /**
     * Field keys that get single-member F7 handling.
     */
    private static final Set<String> DIM_KEYS = Sets.newHashSet( "scenario");

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map=new HashMap<>();
        ArrayList<String> singleF7 = new ArrayList<>(DIM_KEYS);
        // asMapF7toType fills the map from the keys and LEAF, and initSingleMemberF7 then applies
        // it.
        asMapF7toType(singleF7, SingleF7TypeEnum.LEAF,map);
        initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record is tied to the model returned by getModelId.
        this.getModel().setValue("model", Long.valueOf(getModelId()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (operationResult.isSuccess()) {

            }
        }
    }
}
