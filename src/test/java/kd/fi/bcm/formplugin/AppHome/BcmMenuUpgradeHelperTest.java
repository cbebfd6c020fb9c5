/*
 * Calls BcmMenuUpgradeHelper.getMenuUpgradeDescription for fresh user ids and reads back the
 * bcm_menuupgrade record it keeps per user and application type. "bcm" is stored under type "1"
 * and "rpt" under type "2", and each has its own text. The text is returned when the stored
 * edition is missing or older than the current one. After that the edition is raised and the call
 * returns an empty string. Other applications get no text.
 */
package kd.fi.bcm.formplugin.AppHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BcmMenuUpgradeHelperTest {

    /**
     * Opening line, with its tab and newline, expected at the start of both the "bcm" and the
     * "rpt" text.
     */
    private static final String INTRO = "\t随着新特性的发布，重新调整了菜单结构及部分命名。\n";

    /**
     * Filters on both user and application type, so one user's "bcm" and "rpt" records are read
     * apart.
     */
    private static long edition(long user, String appType) {
        QFilter f = new QFilter("user", "=", user);
        f.and("apptype", "=", appType);
        return BusinessDataServiceHelper.loadSingle("bcm_menuupgrade", "user.id,menuedition,apptype", f.toArray()).getLong("menuedition");
    }

    // ---- shown once per user, application and menu edition

    @Test
    public void textIsShownOnceForANewUser() {
        // A newly generated id has no record yet, so the first call counts as unseen.
        long user = EntityStore.genLongId();
        String text = BcmMenuUpgradeHelper.getMenuUpgradeDescription(user, "bcm");
        assertTrue(text, text.startsWith(INTRO));
        assertTrue(text.contains("集成取数（原数据集成）。"));
        assertEquals(20220318L, edition(user, "1"));
        // The first call already saved the current edition, so asking again returns nothing.
        assertEquals("", BcmMenuUpgradeHelper.getMenuUpgradeDescription(user, "bcm"));
    }

    @Test
    public void reportApplicationHasItsOwnRecordAndText() {
        long user = EntityStore.genLongId();
        // The "bcm" call first gives the user a type "1" record, which must not stop the "rpt"
        // text.
        BcmMenuUpgradeHelper.getMenuUpgradeDescription(user, "bcm");
        String rpt = BcmMenuUpgradeHelper.getMenuUpgradeDescription(user, "rpt");
        assertTrue(rpt.startsWith(INTRO));
        assertTrue(rpt.contains("多维数据源配置（原数据源配置）。"));
        assertEquals(20220318L, edition(user, "2"));
    }

    @Test
    public void olderSeenEditionShowsTheTextAgainAndIsRaised() {
        long user = EntityStore.genLongId();
        // Saves an older edition for "bcm" before the call, so the text is due again.
        DynamicObject seen = BusinessDataServiceHelper.newDynamicObject("bcm_menuupgrade");
        seen.set("user", user);
        seen.set("menuedition", 20210101L);
        seen.set("apptype", "1");
        SaveServiceHelper.save(new DynamicObject[]{seen});

        assertNotEquals("", BcmMenuUpgradeHelper.getMenuUpgradeDescription(user, "bcm"));
        assertEquals(20220318L, edition(user, "1"));
    }

    @Test
    public void otherApplicationsGetNoText() {
        // Only the returned text is checked here, not whether a record is written for "far".
        assertEquals("", BcmMenuUpgradeHelper.getMenuUpgradeDescription(EntityStore.genLongId(), "far"));
    }
}
