/*
 * Saves one consolidation model in an emptied entity store and asks the function-permission helper
 * which models a user may open a form on. The current user gets the model through the
 * permission-model query. A different user id gets nothing until a form grant is added for that
 * model, and a root grant then opens a form the form grant did not name.
 */
package kd.fi.bcm.business.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/** Which models a user may use a form on: the administrator every model, another user only what he was granted. */
public class BcmFunPermissionHelperTest {
    private final Object store = EntityStore.snapshot();

    @After
    public void restore() {
        EntityStore.restore(store);
    }

    @Test
    public void onlyTheAdministratorOrAGrantOpensAFormOnAModel() {
        // Emptied so the model saved below is the only one, which makes the singleton comparisons
        // exact.
        EntityStore.restore(new HashMap<String, Object>());
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", "M1");
        model.set("reporttype", ApplicationTypeEnum.CM.getOIndex());
        SaveServiceHelper.save(new DynamicObject[]{model});
        long modelId = model.getLong("id");
        // Any id other than the current user's will do, and adding one gives a user who holds no
        // grants yet.
        long other = RequestContext.get().getCurrUserId() + 1;

        assertEquals(Collections.singleton(modelId), BcmFunPermissionHelper.getEffectiveByPermModel("bcm_checktmpllist", ApplicationTypeEnum.CM));
        assertTrue(BcmFunPermissionHelper.getFuncAuthModel(other, "bcm_model", ApplicationTypeEnum.CM, "bcm_checktmpllist", "47150e89000000ac", true, true).isEmpty());

        // The grant maps one form to a list of permission items and names the user as a string id.
        BcmFunPermissionHelper.addPermByModel(String.valueOf(modelId),
                Collections.singletonMap("bcm_checktmpllist", Collections.singletonList("47150e89000000ac")), String.valueOf(other));
        assertEquals(Collections.singleton(modelId),
                BcmFunPermissionHelper.getFuncAuthModel(other, "bcm_model", ApplicationTypeEnum.CM, "bcm_checktmpllist", "47150e89000000ac", false, true));
        // The grant names only bcm_checktmpllist, so the same check on bcm_report_list stays
        // empty.
        assertTrue(BcmFunPermissionHelper.getFuncAuthModel(other, "bcm_model", ApplicationTypeEnum.CM, "bcm_report_list", "47150e89000000ac", false, true).isEmpty());

        // A root grant on the model opens bcm_report_list for the other user as well.
        BcmFunPermissionHelper.addRootPermByUser(String.valueOf(modelId), String.valueOf(other));
        assertEquals(Collections.singleton(modelId),
                BcmFunPermissionHelper.getFuncAuthModel(other, "bcm_model", ApplicationTypeEnum.CM, "bcm_report_list", "47150e89000000ac", true, false));
    }
}
