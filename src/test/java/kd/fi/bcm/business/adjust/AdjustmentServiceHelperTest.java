package kd.fi.bcm.business.adjust;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The default conversion rate of a model's adjustments: its setting's rate, the closing rate where it sets none. */
public class AdjustmentServiceHelperTest {
    private final Object store = EntityStore.snapshot();

    public AdjustmentServiceHelperTest() {
        EntityStore.restore(new HashMap<String, Object>());
    }

    @After
    public void restore() {
        EntityStore.restore(store);
    }

    @Test
    public void defaultConversionRateIsTheModelsSettingOrTheClosingRate() {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("bcm_adjustconvertset");
        setting.set("model", 7L);
        setting.set("defaultrate", "EntryExchangeRate");
        SaveServiceHelper.save(new DynamicObject[] { setting });
        assertEquals("EntryExchangeRate", AdjustmentServiceHelper.getDefaultCvtRate(7L));
        assertEquals("ClosingRate", AdjustmentServiceHelper.getDefaultCvtRate(8L));
    }
}
