package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.invest.InvChangeAcctImportPlugin;

/** Investment: importing equity changes of an investee (InvChangeAcctImportPlugin, as the import page runs it row by row). */
public class InvestJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** A checked row becomes a change entry with its converted amount; the same row again as "new" is refused. */
    @Test
    public void importedChangeRowIsStoredOnce() {
        DynamicObject model = save("bcm_model", "shownumber", "MI01");
        DynamicObject company = save("bcm_entitymembertree", "number", "C1");
        company.set("model", model);
        company.set("storagetype", "2");
        company.set("isindependentorg", true);
        SaveServiceHelper.save(new DynamicObject[] { company });
        DynamicObject part = save("bcm_accountpart", "isaccountoffset", true);
        DynamicObject account = save("bcm_accountmembertree", "number", "EQ01");
        account.set("model", model);
        account.set("accountpart", part);
        SaveServiceHelper.save(new DynamicObject[] { account });
        DynamicObject usd = save("bcm_currencymembertree", "number", "USD");
        usd.set("model", model);
        SaveServiceHelper.save(new DynamicObject[] { usd });

        List<ImportLogger.ImportLog> first = importRow();
        assertEquals(String.valueOf(first), 0, first.size());
        List<DynamicObject> entries = QueryServiceHelper.query("bcm_invchangeentry",
                "investeecompany,account,changeamount,cvt1currenyid,change1amount", new QFilter[0]);
        assertEquals(1, entries.size());
        assertEquals(((Long) company.getPkValue()).longValue(), entries.get(0).getLong("investeecompany"));
        assertEquals(((Long) account.getPkValue()).longValue(), entries.get(0).getLong("account"));
        assertEquals(0, new BigDecimal("1500.0000").compareTo(entries.get(0).getBigDecimal("change1amount")));

        List<ImportLogger.ImportLog> again = importRow();
        assertEquals(String.valueOf(again), 1, again.size());
        assertEquals(1, QueryServiceHelper.query("bcm_invchangeentry", "id", new QFilter[0]).size());
    }

    /** Change types: one made on the page opened from the list is saved for the model and listed; a preset number is refused. */
    @Test
    public void changeTypeIsSavedAndListedAndPresetNumberRefused() {
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber IV01", "set number IV01", "set name Inv", "set reporttype 1", "op save", "close");
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "IV01").toArray()).getLong("id");
        String open = "open bcm_invchangetypelist model=\"" + modelId + "\"";
        host.run(open, "item toolbarap tblnew new", "set number ZZ01", "set name Buyin", "item tbmain bar_save save", "close", "close");
        host.run(open, "item toolbarap tblnew new", "set number CON", "set name Control", "item tbmain bar_save save");
        assertTrue(String.valueOf(host.messages()), host.messages().toString().contains("CON"));
        host.run("close", "close", open, "print");
        assertTrue(host.printed(), host.printed().contains("1 rows shown of 1, selected []\n    [0] " + QueryServiceHelper.queryOne("bcm_invchangetype", "id", new QFilter("number", "=", "ZZ01").toArray()).getLong("id") + " ZZ01 Buyin\n"));
        assertEquals(modelId, QueryServiceHelper.queryOne("bcm_invchangetype", "model", new QFilter("number", "=", "ZZ01").toArray()).getLong("model"));
    }

    /** The part's lists open on a new model with what their openers pass: the relation report, search and type pick
     *  list, merge methods, case handling, elimination sheets and inner-trade reports (InvRelationReportPlugin,
     *  InvRelationSearchPlugin, InvRelationTypeF7formPlugin, InvestMergeMethodTreePlugin, InvCaseHandleListPlugin,
     *  InvelimSheetListPlugin, IntrReportListPlugin). */
    @Test
    public void listsOpenOnTheModelWithTheirOpenersParameters() {
        long modelId = host.newModel();
        for (String open : new String[] { "bcm_invsharerela_report KEY_MODEL_ID=\"" + modelId + "\"",
                "bcm_invrelation_search KEY_MODEL_ID=\"" + modelId + "\"", "bcm_mergemethodtree model=" + modelId,
                "bcm_invrelationtypef7", "bcm_invchangehandle", "bcm_invlimsheetlist", "bcm_intrreportlist" }) {
            host.run("use bcm_apphome", "open " + open);
            assertEquals(open, "[]", JobHost.errors(host.current()).toString());
        }
    }

    private static List<ImportLogger.ImportLog> importRow() {
        Map<String, Object> row = new HashMap<>();
        row.put("model", json("shownumber", "MI01"));
        row.put("investeecompany", json("number", "C1"));
        row.put("account", json("number", "EQ01"));
        row.put("changedate", "2026-03-31");
        row.put("changeamount", 1000);
        row.put("cvt1currenyid", json("number", "USD"));
        row.put("rate1id", 1.5);
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", "new");
        List<ImportLogger.ImportLog> logs = new ArrayList<>();
        InvChangeAcctImportPlugin plugin = new InvChangeAcctImportPlugin();
        if (plugin.beforeImportData(row, option, logs)) {
            plugin.importData(row, option, logs);
        }
        return logs;
    }

    private static JSONObject json(String key, String value) {
        JSONObject o = new JSONObject();
        o.put(key, value);
        return o;
    }

    private static DynamicObject save(String entity, String field, Object value) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }
}
