/*
 * Tests audit-log and key-transaction-log searches within a time window from one minute before the
 * test until the query. Audit logs come from two cube writes and are filtered by entity member and
 * user; a page smaller than the result yields a message. Transaction logs come from published
 * operation events and are filtered by model, operation type and user. Each instance empties the
 * entity store once the snapshot is taken, and the snapshot is restored afterwards.
 */
package kd.fi.bcm.business.log;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.AuditLogBill;
import kd.fi.bcm.common.auditlog.TransactionLogBill;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.oplog.OpLogs;

/** Audit logs answered from the cube's writes and key transaction logs from the kept operation records, by the query's conditions. */
public class LogSearchTest {
    private final Object before = EntityStore.snapshot();
    /**
     * The window starts a minute back so that writes made during the test fall inside it.
     */
    private final Date from = new Date(System.currentTimeMillis() - 60_000L);

    {
        // Field initializers and this block run in textual order, so the snapshot in before is
        // taken before the store is emptied.
        EntityStore.restore(new HashMap<String, Object>());
    }

    @After
    public void restore() {
        EntityStore.restore(before);
    }

    @Test
    public void auditLogKeepsTheChosenMembersAndUser() {
        long model = model("LOGA");
        SaveCommandInfo info = new SaveCommandInfo();
        // Year is fixed for the save, so the two cells differ only by entity, E1 = 5 and E2 = 7.
        info.addfixedDimension("Year", "FY2024");
        CellSet cells = new CellSet(new String[]{"Entity", "Account"}, new String[]{"FMONEY"});
        cells.set(new String[]{"E1", "A1"}, "FMONEY", new BigDecimal("5"));
        cells.set(new String[]{"E2", "A1"}, "FMONEY", new BigDecimal("7"));
        OlapServiceHelper.saveData(info, cells, "LOGA");

        AuditLogESHelper.AuditLogQueryParam.Builder all = new AuditLogESHelper.AuditLogQueryParam.Builder(model, from, new Date());
        // Each of the two cells counts as one audit record.
        assertEquals(2, AuditLogESHelper.search(model, all.build(), 1, 100).getTotal());
        AuditLogESHelper.AuditLogQueryParam.Builder one = new AuditLogESHelper.AuditLogQueryParam.Builder(model, from, new Date());
        one.setEntityDims(Collections.singleton("E2"));
        Page<AuditLogBill> found = AuditLogESHelper.search(model, one.build(), 1, 100);
        assertEquals(new BigDecimal("7"), found.getRecords().get(0).getNewValue());
        assertEquals(1, found.getTotal());
        // Using a user id one above the current user leaves none of the writes, all made by the
        // current user.
        one.setUserId(RequestContext.get().getCurrUserId() + 1);
        assertEquals("another user's writes only", 0, AuditLogESHelper.search(model, one.build(), 1, 100).getTotal());
        AuditLogESHelper.AuditLogQueryParam.Builder page = new AuditLogESHelper.AuditLogQueryParam.Builder(model, from, new Date());
        // Two matches with a page size of 1, so the five-argument search answers with a map
        // holding "message".
        assertEquals("a page shorter than the result asks to narrow it", true,
                AuditLogESHelper.search(model, page.build(), 1, 1, false).containsKey("message"));
    }

    @Test
    public void transactionLogKeepsTheModelTypeAndUser() {
        long model = model("LOGT");
        // Two events for LOGT and one for OTHER; the model filter leaves the two.
        publish("LOGT", OpLogs.OpCategory.ADD.getCode());
        publish("LOGT", OpLogs.OpCategory.DELETE.getCode());
        publish("OTHER", OpLogs.OpCategory.ADD.getCode());

        TransactionLogESHelper.TransactionLogQueryParam.Builder all = new TransactionLogESHelper.TransactionLogQueryParam.Builder(model, from, new Date());
        assertEquals(2, TransactionLogESHelper.search(model, all.build(), 1, 100).getTotal());
        Page<TransactionLogBill> deletes = TransactionLogESHelper.search(model,
                all.setTransactionType(String.valueOf(OpLogs.OpCategory.DELETE.getCode())).build(), 1, 100);
        assertEquals(1, deletes.getTotal());
        // The record keeps the DONE status the event was published with.
        assertEquals("DONE", deletes.getRecords().get(0).getStatus());
        assertEquals(0, TransactionLogESHelper.search(model, all.setUserId(99L).build(), 1, 100).getTotal());
    }

    private static long model(String number) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{model});
        return model.getLong("id");
    }

    /**
     * Builds one operation event of the given category for a model number, finished and marked
     * DONE, and publishes it for the transaction-log search to read back.
     */
    private static void publish(String modelNumber, int category) {
        OpLogs.OpEventLog log = new OpLogs.OpEventLog("E" + category, "MethodOpProxy", new Date(), RequestContext.get());
        log.setModelNumber(modelNumber);
        log.setOpCategory(category);
        log.setStatus(OpLogs.OpStatus.DONE);
        log.setEndTime(new Date());
        MQCommonPublisher.publishOpEventLog(log);
    }
}
