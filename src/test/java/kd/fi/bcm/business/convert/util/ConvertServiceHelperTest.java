/*
 * Tests currency conversion and conversion-difference formulas against an emptied entity store.
 * The first test saves a model, its six dimensions, one exchange-rate row and one cube cell. It
 * converts along a currency path and checks both the converted cell and the message for a missing
 * rate. The second test shows the audit-trail member of a formula's left side changing once a
 * conversion-difference member is set for the model. A snapshot is taken when each test instance
 * is built and restored after the test.
 */
package kd.fi.bcm.business.convert.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;

/** Currency conversion of an organisation's cells along its path at the rate table's period-end rate. */
public class ConvertServiceHelperTest {
    /**
     * JUnit builds a new instance for each test method, so this snapshot holds the store as it was
     * just before that test.
     */
    private final Object store = EntityStore.snapshot();

    @After
    public void restore() {
        // Runs even when an assertion fails, so the emptied store and the rows saved here never
        // reach later test classes.
        EntityStore.restore(store);
    }

    @Test
    public void cellsAreConvertedAtThePeriodEndRateAndAMissingRateIsTold() {
        // With an empty store, the rows saved below are the only ones the conversion lookups can
        // find.
        EntityStore.restore(new HashMap<String, Object>());
        DynamicObject model = save("bcm_model", "number", "CV01");
        for (String dim : new String[] { "Entity", "Scenario", "Year", "Period", "Currency", "Account" }) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
            row.set("number", dim);
            row.set("model", model.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] { row });
        }
        // Source 11 and target 12, fiscal year 3 and period 4 are the same ids as the USD, CNY,
        // FY2026 and M01 pairs passed to convertByPath below.
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
        rate.set("model", model.getPkValue());
        rate.set("scene", 0L);
        rate.set("fy", 3L);
        rate.set("period", 4L);
        rate.set("source", 11L);
        rate.set("target", 12L);
        rate.set("periodend", new BigDecimal("7.5"));
        SaveServiceHelper.save(new DynamicObject[] { rate });
        String[] dims = { "Entity", "Scenario", "Year", "Period", "Currency", "Account" };
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures("FMONEY");
        CellSet cells = new CellSet(dims, new String[] { "FMONEY" });
        // One 10 USD cell to convert; the other coordinates match the organisation, year, period
        // and scenario numbers in the path call.
        cells.set(new String[] { "E01", "S", "FY2026", "M01", "USD", "1001" }, "FMONEY", new BigDecimal("10"));
        OlapServiceHelper.saveData(info, cells, "CV01");

        // convertByPath returns its messages as a list, so "[]" means every step of the USD to CNY
        // path found a rate.
        assertEquals("[]", ConvertServiceHelper.convertByPath(Arrays.asList(Pair.onePair(11L, "USD"), Pair.onePair(12L, "CNY")),
                Pair.onePair((Long) model.getPkValue(), "CV01"), Pair.onePair(1L, "E01"), Pair.onePair(3L, "FY2026"),
                Pair.onePair(4L, "M01"), Pair.onePair(2L, "S")).toString());
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Currency");
        select.addMeasures("FMONEY");
        // 10 × 7.5 gives 75.0 with scale 1, and BigDecimal.equals compares scale, so "75" would
        // not match.
        assertEquals(new BigDecimal("75.0"), OlapServiceHelper.queryData(select, "CV01").get("CNY"));

        // No rate row goes from 12 to 13, so the step fails and its message names both currency
        // numbers.
        assertEquals("[没有维护CNY到HKD的汇率。]", ConvertServiceHelper.convertByPath(Arrays.asList(Pair.onePair(12L, "CNY"), Pair.onePair(13L, "HKD")),
                Pair.onePair((Long) model.getPkValue(), "CV01"), Pair.onePair(1L, "E01"), Pair.onePair(3L, "FY2026"),
                Pair.onePair(4L, "M01"), Pair.onePair(2L, "S")).toString());
    }

    /** A conversion-difference formula writes to the model's conversion-difference member in place of the preset one, when one is set. */
    @Test
    public void theConversionDifferenceMemberReplacesThePresetAuditTrail() {
        EntityStore.restore(new HashMap<String, Object>());
        String left = "V(\"A.1001\",\"AT.EntityInput\")";
        // With no conversion-formula setting for model 5, the left side comes back unchanged.
        assertEquals(left, ConvertDiffHelper.replaceLeftformulaAT2C(5L, left));
        DynamicObject member = save("bcm_audittrialmembertree", "number", "ATCvtDiff");
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("bcm_basecvtformula");
        setting.set("model", 5L);
        setting.set("scenario", 0L);
        setting.set("cvtdiffaudittrial", member.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { setting });
        // The setting's member key resolves to its number, which takes the place of EntityInput
        // after "AT.".
        assertEquals("V(\"A.1001\",\"AT.ATCvtDiff\")", ConvertDiffHelper.replaceLeftformulaAT2C(5L, left));
        assertEquals("ATCvtDiff", ConvertSchemeServiceHelper.getBaseConvertFormula(5L, 7L).getCvtDiffAudittrial());
    }

    /**
     * Saves a new row of the entity with one field set and returns it, so callers can read the key
     * assigned on save.
     */
    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] { row });
        return row;
    }
}
