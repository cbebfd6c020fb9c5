/*
 * Exercises the OLAP service helper on named cubes. Aggregation factors are added as a metadata
 * list or singly, dropped in a batch or one at a time, and read back. A cube's data is backed up
 * to a temporary file and restored under another name, and the online check is tried with the
 * store's address, another host and an empty user. The temporary folder rule removes the backup
 * file after each test.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCube;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.Pair;

/** What the model's cube keeps beside its cells: aggregation factors, backups, and which server is the store's. */
public class OlapServiceHelperTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aggregationFactorsAreAddedDroppedAndQueried() {
        OlapServiceHelper.createAggFactor("AGG1", "InternalCompany", "ICEntity",
                Collections.singletonList(OlapUtils.createAggFactorMetadataItem("C1", 1)));
        // Adds C2 with factor 2 for the same cube, dimension and member as the list call above.
        OlapServiceHelper.createAggFactor("AGG1", "InternalCompany", "C2", 2, "ICEntity");
        // Both ways of adding store their factor side by side: C1 with 1 and C2 with 2, read
        // through the custom getFactors function.
        assertEquals("{factors={\"C1\":1.0,\"C2\":2.0}}", OlapServiceHelper.excuteCustomFunction("AGG1", "getFactors", "InternalCompany,ICEntity"));
        Multimap<String, Pair<String, Integer>> dropped = ArrayListMultimap.create();
        dropped.put("ICEntity", Pair.onePair("C1", 1));
        OlapServiceHelper.batchDropAggFactor("AGG1", "InternalCompany", dropped);
        // C9 was never added, so dropping it changes nothing, and after the batch drop of C1 only
        // C2 with 2.0 remains.
        OlapServiceHelper.dropAggFactor("AGG1", "InternalCompany", "C9", 1, "ICEntity");
        assertEquals(Collections.singletonMap("C2", 2.0), OlapCube.get("AGG1").getAggFactors("InternalCompany", "ICEntity"));
    }

    @Test
    public void aRestoredCubeHoldsTheBackedUpCells() throws Exception {
        CellSet cells = new CellSet(new String[]{"Entity"}, new String[]{"FMONEY"});
        cells.set(new String[]{"E1"}, "FMONEY", new BigDecimal("3"));
        // A cell E1 = 3 is saved in BAK1 so the backup has data to carry.
        OlapServiceHelper.saveData(new SaveCommandInfo(), cells, "BAK1");
        File file = folder.newFile("olap.data");
        OlapServiceHelper.backupCube("BAK1", file);
        // The data check on BAK2, not BAK1, shows the cells travelled through the file.
        OlapServiceHelper.restoreCubeFromFile("BAK2", 0L, file);
        assertTrue(OlapCube.get("BAK2").hasData(Collections.singletonMap("Entity", Collections.singleton("E1"))));
        // The caption is built from the two arguments as name(number), giving Group(G01).
        OlapServiceHelper.updateCubeCaption("BAK2", "Group", "G01");
        assertEquals("Group(G01)", OlapCube.get("BAK2").getCaption());
    }

    @Test
    public void onlyTheStoresServerIsOnline() {
        String store = "http://localhost:8090/bos-olap-webserver/services/httpolap";
        assertTrue(OlapServiceHelper.checkIsOnline(store, "admin", "OlapPwd_x"));
        assertFalse(OlapServiceHelper.checkIsOnline("http://other:8090/bos-olap-webserver/services/httpolap", "admin", "OlapPwd_x"));
        // The same store address with an empty user name gives false.
        assertFalse("a user is needed", OlapServiceHelper.checkIsOnline(store, "", "OlapPwd_x"));
    }
}
