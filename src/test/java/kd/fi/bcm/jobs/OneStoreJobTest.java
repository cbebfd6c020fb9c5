package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.formplugin.excel.ExcelSerivce;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeRecord;
import kd.fi.bcm.formplugin.model.transfer.IntrExtDataImportUpgradeHelper;

/** One store: what the code saves as an entity, its given SQL reads from the entity's table, and the other way round. */
public class OneStoreJobTest {
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private JobHost host;
    private long modelId;

    /** The model is made through its form (ModelList, ModelEdit). */
    @Before
    public void signIn() {
        host = new JobHost().signIn();
        modelId = host.newModel();
    }

    @After
    public void restore() {
        host.restore();
    }

    private static DynamicObject extData(String sid) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
        row.set("modelnumber", "M001");
        row.set("process", "EJE");
        row.set("sid", sid);
        return row;
    }

    /** The upgrade after a model import: its SQL finds the saved model and rows, and what it updates the query helper reads. */
    @Test
    public void sqlReadsSavedEntitiesAndEntityHelpersReadSqlWrites() {
        SaveServiceHelper.save(new DynamicObject[] { extData("AIT_1"), extData("X1") });

        IntrExtDataImportUpgradeHelper.upgradeAfterImportModel(modelId);

        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_extenddata_bus", "sid,process,audittrail",
                new QFilter[] { new QFilter("modelnumber", "=", "M001") }, "sid");
        assertEquals("AIT_1 ADJ EntityInput", rows.get(0).getString("sid") + " " + rows.get(0).getString("process") + " " + rows.get(0).getString("audittrail"));
        assertEquals("X1 EJE EntityInput", rows.get(1).getString("sid") + " " + rows.get(1).getString("process") + " " + rows.get(1).getString("audittrail"));
    }

    /** An organisation's change records are rows of their entry table: the Excel service's SQL reads them, SQL moves them. */
    @Test
    public void entryRowsAreReadAndWrittenBySql() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        org.set("model", BusinessDataServiceHelper.loadSingle(modelId, "bcm_model"));
        org.set("number", "E01");
        DynamicObject record = org.getDynamicObjectCollection("bizchangerds").addNew();
        record.set("changetype", "disable");
        record.set("bizeffdate", Timestamp.valueOf("2030-01-01 00:00:00"));
        SaveServiceHelper.save(new DynamicObject[] { org });
        Map<String, Object> param = new HashMap<>();
        param.put("modelId", modelId);

        List<OrgBizChangeRecord> records = new ExcelSerivce().downloadEntityBizChangeRecord(param);
        assertEquals(1, records.size());
        assertEquals(org.getPkValue() + " disable 2030-01-01", records.get(0).getOrgId() + " " + records.get(0).getChangeType() + " "
                + DAY.format(records.get(0).getEffdate()));

        // the statement of ModelEdit's save on an earlier start year (the model form's edit is not reached here)
        DB.execute(BCMConstant.DBROUTE, "update t_bcm_entitybizrecord set feffdate = ?,FMODIFIER = ?,FMODIFYTIME = ? where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)",
                new Object[] { Timestamp.valueOf("2029-01-01 00:00:00"), 1L, new Timestamp(System.currentTimeMillis()), modelId });
        DynamicObject read = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bcm_entitymembertree");
        assertEquals("2029-01-01", DAY.format(read.getDynamicObjectCollection("bizchangerds").get(0).getDate("bizeffdate")));
    }

    /** A row that SQL inserts is an entity, and a rolled back save leaves neither the entity nor its row. */
    @Test
    public void sqlInsertIsAnEntityAndRollbackUndoesBoth() {
        DB.execute(BCMConstant.DBROUTE, "insert into t_bcm_model (fid, fnumber, fshownumber, fname) values (?, ?, ?, ?)",
                new Object[] { 42L, "OS02", "OS02", "By SQL" });
        assertEquals("OS02", BusinessDataServiceHelper.loadSingle(42L, "bcm_model").getString("number"));
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
            model.set("shownumber", "OS09");
            SaveServiceHelper.save(new DynamicObject[] { model });
            tx.markRollback();
        }
        List<String> numbers = DB.query(BCMConstant.DBROUTE, "select fshownumber from t_bcm_model where fid = ?", new Object[] { modelId }, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
        assertEquals("[M001]", numbers.toString());
        assertEquals("M001", BusinessDataServiceHelper.loadSingle(modelId, "bcm_model").getString("shownumber"));
    }

    /** The model list opened from the launcher shows the model as SQL renamed it. */
    @Test
    public void listShowsWhatSqlWrote() {
        DB.execute(BCMConstant.DBROUTE, "update t_bcm_model set fname = ? where fid = ?", new Object[] { "Renamed by SQL", modelId });
        host.run("open bcm_modellist", "print");
        assertTrue(host.printed(), host.printed().contains("] " + modelId + " M001 Renamed by SQL"));
    }
}
