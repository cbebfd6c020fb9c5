package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * Begin-year carry: the confirm page (bcm_carryconfirm_multi, NewBeginYearCarryConfirmPlugin) as the
 * carry list (bcm_carrylist) opens it for a chosen organisation and year copies the organisation's
 * balances of last year's last month into the first month.
 */
public class AdjustCarryJobTest {
    private static final String[] DIMS = {"Entity", "Account", "Period", "Year", "Scenario"};
    private final JobHost host = new JobHost().signIn();
    private long modelId;
    private long orgId;

    @Before
    public void modelWithMonths() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001", "set name Group",
                "set isdetailtomonth true", "set presetyear 2", "op save", "close", "close");
        modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
        DynamicObject root = member("bcm_entitymembertree", "Entity");
        // The organisation as the dimension manager's member page stores one (dimension part)
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        org.set("model", modelId);
        org.set("number", "E01");
        org.set("name", "Sub one");
        org.set("parent", root.getLong("id"));
        org.set("longnumber", "Entity!E01");
        org.set("isleaf", true);
        org.set("storagetype", "2");
        org.set("dseq", 1);
        SaveServiceHelper.save(new DynamicObject[] {org});
        orgId = org.getLong("id");
        OlapSaveBuilder balance = new OlapSaveBuilder("M001");
        balance.setCrossDimensions(DIMS);
        balance.setMeasures(new String[] {"FMONEY"});
        balance.setCellSet(Collections.singletonList(Pair.onePair(new String[] {"E01", "A001", "M_M12", "FY2026", "MRPT"}, (Object) new BigDecimal("120"))));
        balance.doSave();
    }

    @After
    public void restore() {
        host.restore();
    }

    private DynamicObject member(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id, number", new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
    }

    /** The confirm page lists the first month of 2027; without the month carried from it refuses, with December 2026 it copies the balance and records the carry. */
    @Test
    public void carryCopiesLastYearsClosingBalanceIntoTheFirstMonth() {
        long january = member("bcm_periodmembertree", "M_M01").getLong("id");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_carryconfirm_multi");
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("bcm_scenemembertree", member("bcm_scenemembertree", "MRPT").getLong("id"));
        param.setCustomParam("bcm_fymembertree", member("bcm_fymembertree", "FY2027").getLong("id"));
        param.setCustomParam("bcm_periodmembertree", january);
        List<String> orgIds = new ArrayList<>();
        orgIds.add(String.valueOf(orgId));
        param.setCustomParam("orgids", orgIds);
        Map<String, String> names = new HashMap<>();
        names.put(String.valueOf(orgId), "Sub one");
        param.setCustomParam("orgIdMap", SerializationUtils.serializeToBase64(names));
        param.setCustomParam("orgNumberMap", SerializationUtils.serializeToBase64(new HashMap<>(Collections.singletonMap("E01", String.valueOf(orgId)))));
        param.setCustomParam("lastyearid", member("bcm_fymembertree", "FY2026").getLong("id"));
        param.setCustomParam("periods", SerializationUtils.toJsonString(Collections.singletonList(january)));
        host.current().showForm(param);
        IFormView page = host.run("use bcm_carryconfirm_multi", "print");
        assertEquals(host.printed(), 1, page.getModel().getEntryRowCount("entryentity"));
        host.run("row entryentity 0", "click btn_ok");
        assertEquals(host.printed(), "[[error] NewBeginYearCarryConfirmPlugin: KDBizException: 第1行上年期间为空。]", JobHost.errors(page).toString());
        host.run("set lastperiod " + member("bcm_periodmembertree", "M_M12").getLong("id") + " 0", "click btn_ok", "print");

        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(DIMS);
        select.addMeasures("FMONEY");
        select.addFilter("Year", new String[] {"FY2027"});
        assertEquals(host.printed(), "{E01|A001|M_M01|FY2027|MRPT=120}", OlapServiceHelper.queryData(select, "M001").toString());
        assertEquals(host.printed(), 1, QueryServiceHelper.query("bcm_carryentity", "id", new QFilter("model", "=", modelId).toArray()).size());
    }

    /** The list's period continuation (AdjustOperTaskSchedulePlan, behind the licensed list) continues January's period-continued adjustment into February once, with its history. */
    @Test
    public void periodContinuationCarriesTheAdjustmentIntoTheNextMonthOnce() {
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set("model", modelId);
        adjust.set("scenario", member("bcm_scenemembertree", "MRPT").getLong("id"));
        adjust.set("year", member("bcm_fymembertree", "FY2026").getLong("id"));
        adjust.set("period", member("bcm_periodmembertree", "M_M01").getLong("id"));
        adjust.set("entity", orgId);
        adjust.set("number", "ADJ-001");
        adjust.set("journaltype", "1");
        adjust.set("status", "D");
        SaveServiceHelper.save(new DynamicObject[] {adjust});
        kd.fi.bcm.business.adjust.operation.AdjustOperationContext february = new kd.fi.bcm.business.adjust.operation.AdjustOperationContext(modelId,
                member("bcm_scenemembertree", "MRPT").getLong("id"), member("bcm_fymembertree", "FY2026").getLong("id"), member("bcm_periodmembertree", "M_M02").getLong("id"));
        for (int i = 0; i < 2; i++) {
            kd.fi.bcm.business.adjust.task.batchOperationTask.AdjustOperTaskSchedulePlan.dispatchContinueTaskUnSync(february,
                    kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.PERIODCONTINUEOPERATION, new java.util.HashSet<>(Collections.singleton(orgId)), new HashMap<>());
            kd.bos.threads.ThreadPool.awaitAll();
        }
        DynamicObject continued = QueryServiceHelper.queryOne("bcm_rptadjust", "id, status, extendfrom", new QFilter("period", "=", february.getPeriodId()).toArray());
        assertEquals(adjust.getLong("id"), continued.getLong("extendfrom"));
        assertEquals("B", continued.getString("status"));
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("model", "=", modelId).toArray()).size());
        assertEquals(adjust.getLong("id"), QueryServiceHelper.queryOne("bcm_adjustcontinuehis", "sourceadjust", new QFilter("adjust", "=", continued.getLong("id")).toArray()).getLong("sourceadjust"));
    }
}
