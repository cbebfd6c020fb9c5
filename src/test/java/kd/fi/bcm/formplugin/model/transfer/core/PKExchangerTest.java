/*
 * Exercises PKExchanger, which holds old-to-new primary key maps per EntityName and answers
 * lookups in both directions. A lookup restricted to one entity sees only that entity's map, while
 * an empty Optional searches every entity. The fixture registers 1→101 and 2→102 for bcm_model and
 * 5→105 for the entry bcm_deploy$entryentity. Validation is switched on through a system property
 * that each test clears afterwards.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.After;
import org.junit.Test;

public class PKExchangerTest {

    private static final String VALIDATE_PROP = "fi.bcm.modeltransfer.enablepkvalidate";

    /**
     * Reads its arguments as old, new pairs, so map("1", "101", "2", "102") gives {1=101, 2=102}.
     */
    private static Map<String, String> map(String... oldNew) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < oldNew.length; i += 2) {
            m.put(oldNew[i], oldNew[i + 1]);
        }
        return m;
    }

    private static PKExchanger exchanger() {
        PKExchanger ex = new PKExchanger();
        ex.putAll(new EntityName("bcm_model"), map("1", "101", "2", "102"));
        ex.putAll(new EntityName("bcm_deploy", "entryentity"), map("5", "105"));
        return ex;
    }

    @After
    public void clearProperty() {
        // System properties are JVM-wide, so leaving this one set would turn validation on for
        // tests that run later.
        System.clearProperty(VALIDATE_PROP);
    }

    // ---- getNewPK: restricted, global and empty references

    @Test
    public void restrictedLookupUsesOnlyThatEntitysMappings() {
        PKExchanger ex = exchanger();
        assertEquals("101", ex.getNewPK(null, Optional.of(new EntityName("bcm_model")), "1", false));
        assertNull(ex.getNewPK(null, Optional.of(new EntityName("bcm_model")), "5", false));
        assertEquals("105", ex.getNewPK(null, Optional.of(EntityName.parseFrom("bcm_deploy$entryentity")), "5", false));
        assertEquals(0, ex.getNewPK(null, Optional.of(new EntityName("bcm_other")), "1", false));
    }

    @Test
    public void globalLookupSeesEveryEntity() {
        PKExchanger ex = exchanger();
        // With no entity given every map is searched, so key 5 resolves from the entry entity's
        // map.
        assertEquals("105", ex.getNewPK(null, Optional.empty(), "5", false));
        assertEquals("102", ex.getNewPK(null, Optional.empty(), "2", false));
    }

    @Test
    public void emptyOrZeroReferenceIsReturnedUnchanged() {
        PKExchanger ex = exchanger();
        // "0" and the empty string come back as given, even with the last argument true.
        assertEquals("0", ex.getNewPK(null, Optional.of(new EntityName("bcm_model")), "0", true));
        assertEquals("", ex.getNewPK(null, Optional.empty(), "", true));
    }

    @Test
    public void replacedEntityLooksUpThroughItsReplacer() {
        // The mapping is stored under the name that EntityGroup.ENTITY_REPLACER_LIST gives for
        // bcm_adjustcatalog, yet the lookup names bcm_adjustcatalog itself and still gets 107.
        String master = EntityGroup.ENTITY_REPLACER_LIST.get("bcm_adjustcatalog");
        PKExchanger ex = new PKExchanger();
        ex.putAll(new EntityName(master), map("7", "107"));
        assertEquals("107", ex.getNewPK(null, Optional.of(new EntityName("bcm_adjustcatalog")), "7", false));
    }

    // ---- validation switched on by the system property

    @Test(expected = IllegalStateException.class)
    public void missingMappingFailsWhenValidationIsOn() {
        System.setProperty(VALIDATE_PROP, "true");
        PKExchanger ex = exchanger();
        // With validation on, key 9 has no mapping under bcm_model, so getNewPK throws
        // IllegalStateException.
        ex.getNewPK(new RecordLocator(new EntityName("bcm_model"), "parent", 9L),
                Optional.of(new EntityName("bcm_model")), "9", false);
    }

    @Test
    public void whitelistedEntityPassesValidationWithoutMapping() {
        System.setProperty(VALIDATE_PROP, "true");
        PKExchanger ex = exchanger();
        assertEquals(0, ex.getNewPK(null, Optional.of(new EntityName("bcm_accountmember")), "9", false));
    }

    // ---- getOldPK: reverse lookup

    @Test
    public void oldKeyIsFoundFromNewKey() {
        PKExchanger ex = exchanger();
        // getOldPK searches the new-key side: 102 maps back to 2, and with an empty Optional 105
        // is found under the entry entity.
        assertEquals("2", ex.getOldPK(Optional.of(new EntityName("bcm_model")), "102", true));
        assertEquals("5", ex.getOldPK(Optional.empty(), "105", true));
        assertNull(ex.getOldPK(Optional.of(new EntityName("bcm_model")), "105", false));
    }

    @Test(expected = IllegalStateException.class)
    public void missingOldKeyFailsWhenForced() {
        // With the last argument true, a new key that no map holds throws IllegalStateException;
        // with false it gives null, as shown above.
        exchanger().getOldPK(Optional.empty(), "999", true);
    }
}
