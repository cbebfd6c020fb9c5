/*
 * Registering a formula in the shared FormulaConfig makes DataCollectUtil list its number,
 * lower-cased, among the formulas it can compute in batch. Re-reading the configuration takes it
 * off that list again.
 */
package kd.fi.bcm.business.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.formula.register.FormulaConfig;

/** A collection computes in batch the registered formulas whose definitions name float parameters. */
public class DataCollectUtilTest {

    @Test
    public void formulasWithFloatParametersAreComputedInBatch() {
        FormulaConfig.getInstance().register("ZZACCT", "Balance", "bcm", "Balance by org", "org");
        try {
            assertEquals("[zzacct]", DataCollectUtil.getCanBatchFormulaNums().toString());
        } finally {
            // Re-reading in finally restores the singleton even when the assertion fails, so the
            // temporary formula never reaches the final empty-list check or later tests.
            FormulaConfig.getInstance().redoReadConfig();
        }
        assertEquals("[]", DataCollectUtil.getCanBatchFormulaNums().toString());
    }
}
