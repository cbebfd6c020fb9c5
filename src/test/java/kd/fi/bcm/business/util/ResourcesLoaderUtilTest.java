/*
 * Looks up formulas through ResourcesLoaderUtil in three cases: one read from its definition file,
 * one known only from an entry registered in FormulaConfig, and an unknown number that yields
 * null.
 */
package kd.fi.bcm.business.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;

/** Formulas are read from their definition files by number, else described from the formula registry. */
public class ResourcesLoaderUtilTest {

    @Test
    public void aFormulaComesFromItsFileOrTheRegistry() {
        // "V" comes from its definition file, so the guide page and the first parameter's "number"
        // entry are those the file declares.
        Formula v = ResourcesLoaderUtil.getFormulaByNumber("V");
        assertEquals("bcm_vformula", v.getGuidepage());
        assertEquals("account", v.getParam().get(0).get("number"));

        FormulaConfig.getInstance().register("zzsum", "Sum", "bcm", "Sum of cells", "cells");
        try {
            // The entry was registered as "zzsum" but is found by "ZZSUM", so the lookup ignores
            // case; its one declared parameter becomes one parameter entry.
            Formula registered = ResourcesLoaderUtil.getFormulaByNumber("ZZSUM");
            assertEquals("Sum", registered.getName());
            assertEquals(1, registered.getParam().size());
        } finally {
            FormulaConfig.getInstance().redoReadConfig();
        }
        // This is checked after the registry is re-read, so the number is missing from both
        // sources.
        assertNull(ResourcesLoaderUtil.getFormulaByNumber("nosuchformula"));
    }
}
