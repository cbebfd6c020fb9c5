/*
 * Tests the naming rules RpaFileModel stores per RPA scheme and type, file or sheet. save replaces
 * the rules of the given type only, and getModelByDynamicObject reads them back in saved order.
 * getCodeStr and getShowStr join the code list with the join symbol, putting the custom text where
 * the txt code stands. Scheme id 0 yields built-in defaults but cannot be saved to, and
 * getCodeStr(scheme) pairs the file and sheet strings.
 */
package kd.fi.bcm.formplugin.intergration.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.fi.bcm.common.Pair;

public class RpaFileModelTest {

    /**
     * The join symbol is fixed at "-" and the codes are copied into a mutable ArrayList.
     */
    private static RpaFileModel model(long scheme, String type, String text, String... codes) {
        return new RpaFileModel(scheme, type, "-", text, new ArrayList<>(Arrays.asList(codes)));
    }

    // ---- save and read back, ordered as saved

    @Test
    public void savedRulesReadBackInOrder() {
        long scheme = EntityStore.genLongId();
        // A freshly generated scheme id per test keeps rows saved by other tests or runs out of
        // the reads.
        RpaFileModel.save(scheme, Arrays.asList(
                model(scheme, RpaFileModel.TYPE_FILE, "Q1", "orgnumber", "txt", "yearnumber"),
                model(scheme, RpaFileModel.TYPE_SHEET, "", "reportnumber")));

        RpaFileModel file = RpaFileModel.getModelByDynamicObject(scheme, RpaFileModel.TYPE_FILE);
        assertEquals(Arrays.asList("orgnumber", "txt", "yearnumber"), file.getCodeList());
        assertEquals("-", file.getJoinsymbol());
        assertEquals(Long.valueOf(scheme), file.getRpascheme());
        // txt stands for the custom text, so orgnumber, txt, yearnumber with text Q1 and symbol -
        // give orgnumber-Q1-yearnumber.
        assertEquals("orgnumber-Q1-yearnumber", RpaFileModel.getCodeStr(file));
        // The show string keeps Q1 and the separator but replaces each code with its display name.
        assertEquals("组织编码-Q1-年度编码", RpaFileModel.getShowStr(file));

        Pair<String, String> names = RpaFileModel.getCodeStr(scheme);
        assertEquals("orgnumber-Q1-yearnumber", names.p1);
        // p1 holds the file string and p2 the sheet string.
        assertEquals("reportnumber", names.p2);
    }

    @Test
    public void savingOneTypeKeepsTheOtherType() {
        long scheme = EntityStore.genLongId();
        RpaFileModel.save(scheme, Arrays.asList(model(scheme, RpaFileModel.TYPE_SHEET, "", "reportname", "periodname")));
        // Two file saves in a row: the second replaces the first rather than adding to it, and
        // neither touches the sheet rules.
        RpaFileModel.save(scheme, Arrays.asList(model(scheme, RpaFileModel.TYPE_FILE, "", "orgname")));
        RpaFileModel.save(scheme, Arrays.asList(model(scheme, RpaFileModel.TYPE_FILE, "", "orgcode")));
        assertEquals(Arrays.asList("reportname", "periodname"),
                RpaFileModel.getModelByDynamicObject(scheme, RpaFileModel.TYPE_SHEET).getCodeList());
        assertEquals(Arrays.asList("orgcode"),
                RpaFileModel.getModelByDynamicObject(scheme, RpaFileModel.TYPE_FILE).getCodeList());
    }

    // ---- nothing stored: defaults; only the other type stored: none

    @Test
    public void unsavedSchemeGivesTheDefaults() {
        // With scheme 0, file rules default to orgname and reportdatatype joined by _, and sheet
        // rules to reportname.
        RpaFileModel file = RpaFileModel.getModelByDynamicObject(0L, RpaFileModel.TYPE_FILE);
        assertEquals(Arrays.asList("orgname", "reportdatatype"), file.getCodeList());
        assertEquals("_", file.getJoinsymbol());
        assertEquals(Arrays.asList("reportname"), RpaFileModel.getModelByDynamicObject(0L, RpaFileModel.TYPE_SHEET).getCodeList());
        assertEquals("orgname_reportdatatype", RpaFileModel.getCodeStr(0L).p1);
        // An unrecognised type gives null even for scheme 0.
        assertNull(RpaFileModel.getModelByDynamicObject(0L, ""));
    }

    @Test
    public void storedOtherTypeOnlyGivesNoModel() {
        long scheme = EntityStore.genLongId();
        RpaFileModel.save(scheme, Arrays.asList(model(scheme, RpaFileModel.TYPE_SHEET, "", "reportname")));
        // Once a saved scheme has any rule, a missing type is not defaulted: the model is null and
        // the string empty.
        assertNull(RpaFileModel.getModelByDynamicObject(scheme, RpaFileModel.TYPE_FILE));
        assertEquals("", RpaFileModel.getCodeStr(scheme).p1);
    }

    @Test
    public void emptyCodeListsShowNothing() {
        // An empty code list gives empty text, and so does a null model, without an exception.
        assertEquals("", RpaFileModel.getShowStr(model(1L, RpaFileModel.TYPE_FILE, "")));
        assertEquals("", RpaFileModel.getCodeStr((RpaFileModel) null));
    }

    // ---- a scheme must be saved first

    @Test
    public void unsavedSchemeCannotHoldRules() {
        try {
            // Saving against id 0 must raise KDBizException carrying the fixed save-first prompt
            // checked below.
            RpaFileModel.save(0L, Collections.singletonList(new RpaFileModel(RpaFileModel.TYPE_FILE)));
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("请先保存报表机器人方案"));
            return;
        }
        throw new AssertionError("no error raised");
    }
}
