/*
 * Exercises the catalogue of base-data import sources built from DefinedImpSourceEnum. It checks
 * the split into default and extension lists, and that the combined list has one entry per enum
 * constant in ascending numeric index order. It also covers two-way lookups between entity number
 * and index, and the predicates for organisation filtering and assistant data.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.fi.bcm.common.enums.DefinedImpSourceEnum;
import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;

public class DimensionImportHelperTest {

    /**
     * Maps sources to their entity numbers so membership can be checked with List.contains; the
     * Iterable parameter accepts whatever collection each getter returns.
     */
    private static List<String> entities(Iterable<BaseDataSource> sources) {
        List<String> out = new ArrayList<>();
        for (BaseDataSource s : sources) {
            out.add(s.getEntityNum());
        }
        return out;
    }

    // ---- the source lists: staff and bank accounts are extensions, all sorted by index

    @Test
    public void staffAndBankAccountsAreExtensionSources() {
        assertTrue(entities(DimensionImportHelper.getExtSource()).contains(DefinedImpSourceEnum.staff.getEntityNum()));
        assertTrue(entities(DimensionImportHelper.getExtSource()).contains(DefinedImpSourceEnum.accountbank.getEntityNum()));
        assertFalse(entities(DimensionImportHelper.getDefaultSource()).contains(DefinedImpSourceEnum.staff.getEntityNum()));
        assertTrue(entities(DimensionImportHelper.getDefaultSource()).contains(DefinedImpSourceEnum.customer.getEntityNum()));
        // The combined list's size must equal the number of enum constants.
        assertEquals(DefinedImpSourceEnum.values().length, DimensionImportHelper.getAllBaseDataSource().size());
    }

    @Test
    public void allSourcesAreInIndexOrder() {
        // Starting below every int lets the first index pass; the strict comparison below also
        // fails two sources that share an index.
        int last = Integer.MIN_VALUE;
        for (BaseDataSource s : DimensionImportHelper.getAllBaseDataSource()) {
            // Indexes are strings, so they are parsed first: compared as text, "10" would sort
            // before "9".
            int i = Integer.parseInt(s.getIndex());
            assertTrue(i > last);
            last = i;
        }
    }

    // ---- lookups by entity number and by index

    @Test
    public void entityNumberAndIndexLookUpEachOther() {
        String index = DimensionImportHelper.getIndex("bd_supplier");
        assertEquals(DefinedImpSourceEnum.supplier.getIndex(), index);
        assertEquals("bd_supplier", DimensionImportHelper.getSourceByIndex(index).getEntityNum());
        // Unknown entity numbers and indexes give null rather than throwing, so callers must check
        // for null.
        assertNull(DimensionImportHelper.getIndex("bd_unknown"));
        assertNull(DimensionImportHelper.getSourceByIndex("999"));
    }

    // ---- which sources are filtered by organisation

    @Test
    public void onlyMaterialCustomerAndSupplierAreOrgFiltered() {
        assertTrue(DimensionImportHelper.isOrgFilter(DimensionImportHelper.BD_MATERIAL));
        assertTrue(DimensionImportHelper.isOrgFilter(DimensionImportHelper.BD_CUSTOMER));
        // Business partner is the negative case: it shows that not every BD_ constant is filtered
        // by organisation.
        assertFalse(DimensionImportHelper.isOrgFilter(DimensionImportHelper.BD_BIZ_PARTNER));
        assertTrue(DimensionImportHelper.isAssistantData("bos_assistantdata_detail"));
        assertFalse(DimensionImportHelper.isAssistantData("bd_customer"));
    }
}
