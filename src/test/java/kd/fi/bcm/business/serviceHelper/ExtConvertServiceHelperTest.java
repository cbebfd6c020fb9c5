/*
 * Sets up an inner-trade extended model with one amount field mapped to famount and a paper
 * template on it. It saves one CNY row and one USD row, then converts the merge data from CNY to
 * USD. The first conversion fails with a business error naming the source currency because no rate
 * row exists. After a period-end rate of 0.5 is saved for the same model, year and period, the CNY
 * amount 100 becomes 50.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/** The inner-trade rows of one currency are converted into another at the period-end rate; without a rate it is refused. */
public class ExtConvertServiceHelperTest {
    private final Object store = EntityStore.snapshot();

    @After
    public void restore() {
        EntityStore.restore(store);
    }

    @Test
    public void tradeRowsAreConvertedAtThePeriodEndRate() {
        // Emptied inside the test so that the rate lookup and the USD query see only rows saved
        // here.
        EntityStore.restore(new java.util.HashMap<String, Object>());
        DynamicObject group = save("bcm_extendsgroup", "number", "IT", "grouptype", "2");
        DynamicObject extModel = save("bcm_extendsmodel", "number", "ITM", "extendsgroup", group);
        // The amount field maps to the famount column that the trade rows fill and the conversion
        // rewrites.
        DynamicObject amount = save("bcm_structofextend", "number", "AMT", "datatype", "1", "fieldmapped", "famount");
        save("bcm_extmodelfield", "extmodelid", extModel.getPkValue(), "extfield", amount.getPkValue());
        DynamicObject template = save("bcm_papertemplate", "number", "T1", "mergenode", extModel);
        trade("CNY", "100", "T1R1");
        // An existing USD row for the same keys; after the conversion only one USD row is left,
        // and it holds sid T1R1, so the old row does not stay beside the converted one.
        trade("USD", "9", "OLD");
        // Model id 1, year id 7 and period id 8 here match the model, fy and period of the rate
        // row saved later, and currency ids 11 and 12 match its source and target.
        IntrMergeParam param = new IntrMergeParam(Pair.onePair(1L, "M1"), (Long) template.getPkValue(), Tuple.create(5L, "E1", "E1"),
                Pair.onePair(6L, "S1"), Pair.onePair(7L, "FY2026"), Pair.onePair(8L, "M_M01"), Pair.onePair(11L, "CNY"));
        try {
            ExtConvertServiceHelper.convertIntrMergeData(Pair.onePair(11L, "CNY"), Pair.onePair(12L, "USD"), param);
            fail("converted without a rate");
        } catch (KDBizException e) {
            // The message is passed as the failure text, so a wrong message is shown when the
            // check fails.
            assertTrue(e.getMessage(), e.getMessage().contains("CNY"));
        }
        // The rate row has scene 0 while the parameter's scenario is 6, and the conversion below
        // still finds it.
        save("bcm_exchagerate", "model", 1L, "scene", 0L, "fy", 7L, "period", 8L, "source", 11L, "target", 12L, "periodend", new BigDecimal("0.5"));

        ExtConvertServiceHelper.convertIntrMergeData(Pair.onePair(11L, "CNY"), Pair.onePair(12L, "USD"), param);
        DynamicObjectCollection usd = QueryServiceHelper.query("bcm_extenddata_bus", "sid,famount",
                new QFilter[] { new QFilter("currency", "=", "USD") });
        assertEquals(1, usd.size());
        // 100 × 0.5 = 50, and stripTrailingZeros makes the check independent of the stored scale.
        assertEquals("T1R1 50", usd.get(0).getString("sid") + " " + usd.get(0).getBigDecimal("famount").stripTrailingZeros().toPlainString());
    }

    /**
     * Saves one inner-trade row with every key fixed to model M1, data model ITM, entity E1,
     * scenario S1 and period M_M01, so only currency, amount and sid vary.
     */
    private static void trade(String currency, String value, String sid) {
        save("bcm_extenddata_bus", "modelnumber", "M1", "datamodel", "ITM", "entity", "E1", "scenario", "S1", "year", "FY2026",
                "period", "M_M01", "currency", currency, "famount", new BigDecimal(value), "sid", sid);
    }

    /**
     * Builds a row of the entity from name and value pairs read two at a time, saves it and
     * returns it.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { row });
        return row;
    }
}
