/*
 * Tests the merge control's stage operations, versioning and check-status handling for one
 * organisation. Before each test the entity store is emptied and organisation E01 is saved in
 * model 1. The item is built from it with ids 1 to 4, the same ids the helper queries below are
 * given. Statuses are read back from the organisation's merge-control status row, and the store
 * from before the test is restored afterwards.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;

/** The merge control's stage operations, versioning and check results of an organisation. */
public class MergeControlServiceTest {
    private final Object store = EntityStore.snapshot();
    /**
     * Rebuilt before each test, since the organisation's key comes from the freshly emptied store.
     */
    private FixedItem item;

    @Before
    public void organisation() {
        EntityStore.restore(new HashMap<String, Object>());
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        org.set("model", 1L);
        org.set("number", "E01");
        org.set("longnumber", "Entity!E01");
        SaveServiceHelper.save(new DynamicObject[] { org });
        // Besides the organisation key, the ids 1 to 4 are repeated in the MergeControlHelper and
        // MergeEntityService calls of the versioning test.
        item = FixedItem.newOne(SimpleItem.newOne(1L, "M"), SimpleItem.newOne(2L, "S"), SimpleItem.newOne(3L, "FY2026"),
                SimpleItem.newOne(4L, "M01"), SimpleItem.newOne(org.getLong("id"), "E01"));
    }

    @After
    public void restore() {
        EntityStore.restore(store);
    }

    /** Commit, approve and back move the flow status A -> B -> C -> A; an operation the status does not allow is reported. */
    @Test
    public void stageOperationsFollowTheFlowStatus() {
        MergeControlService service = MergeControlService.getInstance();
        // Stage type "1" is the commit, which moves status A to B.
        assertTrue(service.stageOp(item, stage("1")).isSuccess());
        assertEquals("B", status("flowstatus"));
        // A second commit at status B is refused, and the message names the organisation and its
        // status.
        ResultBox again = service.stageOp(item, stage("1"));
        assertEquals("E01：流程状态为 B，不能执行提交。", again.getMessageText());
        // Type "3" moves B to C, and type "2" moves C back to A, closing the cycle.
        assertTrue(service.stageOp(item, stage("3")).isSuccess());
        assertEquals("C", status("flowstatus"));
        assertTrue(service.stageOp(item, stage("2")).isSuccess());
        assertEquals("A", status("flowstatus"));
        // An unknown stage type gives a failed result.
        assertFalse(service.stageOp(item, stage("9")).isSuccess());
    }

    /** Versioning marks the organisation versioned once; cancelling takes it back; the quote lock follows. */
    @Test
    public void versioningIsKeptPerOrganisation() {
        MergeControlService service = MergeControlService.getInstance();
        Map<String, Object> choice = new HashMap<>();
        choice.put("includeOption", "1");
        // The first call succeeds, and the organisation then shows up both in the direct check and
        // in the list of versioned organisations.
        assertTrue(service.versioned(item, choice).isSuccess());
        assertTrue(MergeControlHelper.isVersionedOrg(1L, 2L, 3L, 4L, item.getEntityId()));
        assertEquals("[E01]", MergeControlHelper.getAllVersionedOrgs(1L, 2L, 3L, 4L).toString());
        // Versioning an organisation that is already versioned returns a message.
        assertEquals("组织 E01 已版本化。", service.versioned(item, choice).getMessageText());
        assertTrue(service.cancelVersioned(item, choice).isSuccess());
        assertFalse(MergeEntityService.getInstance().isVersionedOrg(1L, 2L, 3L, 4L, item.getEntityId()));
    }

    /** A check report not passed makes the check status B; confirming needs a checked organisation and is undone by unaudit. */
    @Test
    public void checkResultsAreReportedAndConfirmed() {
        MergeControlService service = MergeControlService.getInstance();
        // Confirming with no check status for the organisation yet fails with a not-checked
        // message.
        assertEquals("组织 E01 未检查。", service.updateCheckStatus(item, true, false).getMessageText());
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_chkreport");
        report.set("model", 1L);
        report.set("scenario", 2L);
        report.set("year", 3L);
        report.set("period", 4L);
        report.set("org", item.getEntityId());
        // One failed check report for the organisation at the same model, scenario, year and
        // period as the item.
        report.set("chkresulttype", kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum.UNPASS.getIndex());
        SaveServiceHelper.save(new DynamicObject[] { report });
        // Reading the failed report sets the check status to B.
        service.batchCheckUpChk(item, false, "0");
        assertEquals("B", status("checkstatus"));
        // Confirming moves B to D, and the unaudit call (false) moves it back to B.
        assertTrue(service.updateCheckStatus(item, true, false).isSuccess());
        assertEquals("D", status("checkstatus"));
        assertTrue(service.updateCheckStatus(item, false, false).isSuccess());
        assertEquals("B", status("checkstatus"));
    }

    /**
     * Every stage call here passes includeson "1" and isEc "EC"; only the operation type changes.
     */
    private static Map<String, Object> stage(String type) {
        Map<String, Object> map = new HashMap<>();
        map.put("stageoptype", type);
        map.put("includeson", "1");
        map.put("isEc", "EC");
        return map;
    }

    /**
     * Reads one field of the organisation's merge-control status row by entity key.
     */
    private String status(String field) {
        return QueryServiceHelper.queryOne("bcm_mergecontrolstatus", field, new QFilter("entity", "=", item.getEntityId()).toArray()).getString(field);
    }
}
