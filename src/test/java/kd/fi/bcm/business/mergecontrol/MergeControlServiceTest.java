package kd.fi.bcm.business.mergecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.log.OpItemEnum;

/** Checks before a merge or calculation: an archived organisation is refused, and a merge needs children. */
public class MergeControlServiceTest {
    private final Object before = EntityStore.snapshot();

    {
        EntityStore.restore(new HashMap<String, Object>());
    }

    @After
    public void restore() {
        EntityStore.restore(before);
    }

    @Test
    public void archivedOrLeafOrganisationIsRefused() {
        long leaf = org("E01", true);
        FixedItem item = FixedItem.newOne(SimpleItem.newOne(7L, "M1"), SimpleItem.newOne(1L, "MRPT"),
                SimpleItem.newOne(2L, "FY2026"), SimpleItem.newOne(3L, "M_M01"), SimpleItem.newOne(leaf, "E01"));
        MergeControlService service = MergeControlService.getInstance();
        assertTrue(service.checkMerge(item, OpItemEnum.EXEC_MERGE_SUM).getMessageText().contains("E01"));
        assertTrue(service.checkCalculate(item, OpItemEnum.EXEC_CALCULATE).isSuccess());

        item.setOrgList(Arrays.asList(SimpleItem.newOne(leaf, "E01")));
        assertEquals("", service.archive(item).getMessageText());
        assertFalse(service.checkCalculate(item, OpItemEnum.EXEC_CALCULATE).isSuccess());
        assertTrue(service.cancelArchive(item).isSuccess());
        assertEquals("E01 is not archived.", service.cancelArchive(item).getMessageText());
    }

    private static long org(String number, boolean leaf) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        org.set("model", 7L);
        org.set("number", number);
        org.set("isleaf", leaf);
        SaveServiceHelper.save(new DynamicObject[] {org});
        return org.getLong("id");
    }
}
