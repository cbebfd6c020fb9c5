/*
 * Runs four data upgrades against an emptied entity store and checks how many rows each changes,
 * and for three of them that a second run changes none. Enum values of one item are renumbered,
 * with the unnumbered value last. Template scenario settings of an imported model are pointed at
 * that model's scenario of the same number. Missing merge-status rows are added per organisation,
 * and models get the preset configs they lack.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The data upgrades that a model import, the config list and the report's merge-status key run. */
public class UpgradeServicesTest {
    private final Object before = EntityStore.snapshot();

    {
        // Runs after the snapshot field above, so the @After method restores the state from before
        // the store was emptied.
        EntityStore.restore(new HashMap<String, Object>());
    }

    @After
    public void restore() {
        EntityStore.restore(before);
    }

    @Test
    public void enumValuesGetSequenceWithUnnumberedLast() {
        // B and C share dseq 3, and A has 0, the unnumbered value.
        DynamicObject b = save("bcm_enumvalue", "enumitemid", 7L, "enumvalue", "B", "dseq", 3);
        DynamicObject none = save("bcm_enumvalue", "enumitemid", 7L, "enumvalue", "A", "dseq", 0);
        DynamicObject c = save("bcm_enumvalue", "enumitemid", 7L, "enumvalue", "C", "dseq", 3);
        // All three rows change: B becomes 1, C becomes 2 and A, with no sequence, 3; B goes ahead
        // of C, which share dseq 3 and were saved in that order.
        assertEquals(3, EnumValueDseqUpgradeService.upgrade());
        assertEquals("[1, 2, 3]", "[" + dseq(b) + ", " + dseq(c) + ", " + dseq(none) + "]");
        // A second run finds the sequence already 1, 2, 3 and changes no row.
        assertEquals(0, EnumValueDseqUpgradeService.upgrade());
    }

    @Test
    public void importedScenarioSettingsPointAtTheModelsOwnScenario() {
        DynamicObject source = save("bcm_model", "number", "SRC");
        DynamicObject target = save("bcm_model", "number", "TGT");
        DynamicObject oldScene = save("bcm_scenemembertree", "model", source, "number", "Actual");
        DynamicObject newScene = save("bcm_scenemembertree", "model", target, "number", "Actual");
        // A setting of the target model that still points at the source model's Actual scenario.
        DynamicObject setting = save("bcm_tmplscenario", "model", target, "scenario", oldScene, "groupid", 5L);
        DynamicObject unknown = save("bcm_scenemembertree", "model", source, "number", "Budget");
        // Budget exists only in the source model, so this setting has no scenario to move to.
        DynamicObject kept = save("bcm_tmplscenario", "model", target, "scenario", unknown, "groupid", 5L);

        // One setting changes: Actual is matched by number to the target's own Actual, and Budget
        // finds no match.
        assertEquals(1, new TemplateScenarioUpgradeService().updateByModelId(target.getLong("id")));
        assertEquals(newScene.getLong("id"), scenarioOf(setting));
        assertEquals("a scenario the new model lacks stays", unknown.getLong("id"), scenarioOf(kept));
    }

    @Test
    public void everyOrganisationGetsItsMergeStatusRow() {
        DynamicObject model = save("bcm_model", "number", "MS");
        DynamicObject parent = save("bcm_entitymembertree", "model", model, "number", "G");
        save("bcm_entitymembertree", "model", model, "number", "C1");
        // Only the parent G has a status row for scenario 1, year 2 and period 3, and C1 has none.
        save("bcm_mergecontrolstatus", "model", model, "entity", parent, "scenario", 1L, "year", 2L, "period", 3L,
                "calculatestatus", "B");
        MergeControlDataUpgradeService upgrade = new MergeControlDataUpgradeService();
        // The first run adds C1's missing row, and the second finds both present and adds nothing,
        // leaving two rows for the model.
        assertEquals(1, upgrade.updateMcData(model.getLong("id"), 1L, 2L, 3L));
        assertEquals(0, upgrade.updateMcData(model.getLong("id"), 1L, 2L, 3L));
        assertEquals(2, QueryServiceHelper.query("bcm_mergecontrolstatus", "id",
                new QFilter[]{new QFilter("model", "=", model.getLong("id"))}).size());
    }

    @Test
    public void configUpgradeGivesEachModelTheMissingPresets() {
        // Rows with model 0 hold the preset configs CM005 and CM012.
        save("bcm_configsetting", "model", 0L, "number", "CM005", "name", "P5", "config", "1");
        save("bcm_configsetting", "model", 0L, "number", "CM012", "name", "P12", "config", "0");
        DynamicObject model = save("bcm_model", "number", "CFG");
        save("bcm_configsetting", "model", model, "number", "CM005", "name", "P5", "config", "0");
        // CFG already has CM005, so only CM012 is missing and the first run adds one row.
        assertEquals(1, ConfigUpgradeService.upgradeBefore());
        // Once CFG holds both presets, a second run adds nothing.
        assertEquals(0, ConfigUpgradeService.upgradeBefore());
    }

    /**
     * Reloads the enum value so that the dseq read is the one the upgrade saved, not the value
     * still held by the row object saved above.
     */
    private static long dseq(DynamicObject value) {
        return BusinessDataServiceHelper.loadSingle(value.getPkValue(), "bcm_enumvalue").getInt("dseq");
    }

    /**
     * Reloads the setting and passes its scenario field to UpgradeIds.idOf for the long id
     * compared above.
     */
    private static long scenarioOf(DynamicObject setting) {
        return UpgradeIds.idOf(BusinessDataServiceHelper.loadSingle(setting.getPkValue(), "bcm_tmplscenario").get("scenario"));
    }

    /**
     * Creates a row of the entity, sets each field and value pair in turn, saves it and returns it
     * with its id.
     */
    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }
}
