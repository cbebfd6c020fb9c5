package kd.fi.bcm.business.dimension.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

public class DimensionServiceHelperTest {

    /** Text typed into a period field finds only the periods the scenario is set up for; a scenario naming none keeps all. */
    @Test
    public void periodSearchKeepsTheScenarioPeriods() {
        DynamicObject january = save(BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree"), "M_M01");
        DynamicObject february = save(BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree"), "M_M02");
        DynamicObject actual = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
        actual.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", january);
        save(actual, "MRpt");
        DynamicObject budget = save(BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree"), "Budget");

        BasedataEditSingleMemberF7 f7 = new BasedataEditSingleMemberF7();
        DimensionServiceHelper.hazySearch(1L, actual.getLong("id"), f7);
        assertEquals("[[" + january.getLong("id") + ", M_M01]]", f7.fuzzySearch(rows(january, february)).toString());

        BasedataEditSingleMemberF7 open = new BasedataEditSingleMemberF7();
        DimensionServiceHelper.hazySearch(1L, budget.getLong("id"), open);
        assertEquals(2, open.fuzzySearch(rows(january, february)).size());
    }

    /** A pre-mapped field is a storage column of its kind within the group type's count; others are not. */
    @Test
    public void mappedFieldMustBeAStorageColumn() {
        assertTrue(ExtDimensionHelper.checkIsExistOfField("numext20", "1"));
        assertTrue(ExtDimensionHelper.checkIsExistOfField("dateext1", "2"));
        assertFalse(ExtDimensionHelper.checkIsExistOfField("numext21", "1"));
        assertFalse(ExtDimensionHelper.checkIsExistOfField("amount1", "1"));
    }

    private static List<Object> rows(DynamicObject... periods) {
        List<Object> rows = new ArrayList<>();
        for (DynamicObject period : periods) {
            rows.add(new ArrayList<Object>(Arrays.asList(period.getLong("id"), period.getString("number"))));
        }
        return rows;
    }

    private static DynamicObject save(DynamicObject member, String number) {
        member.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] { member });
        return member;
    }
}
