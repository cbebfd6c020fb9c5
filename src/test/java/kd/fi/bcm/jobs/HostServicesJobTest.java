package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ExtendDimGroupType;

/**
 * Jobs that reach the host's services: extension data converted with the merge control list's conversion; the log
 * setting saved while the log search server answers; a dimension mapping checked by its mapping type.
 */
public class HostServicesJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The merge control list's conversion of a child organisation (execconvert, its confirm, RealTimeJobConvertHandler)
     * also converts the child's rows of the extension models marked for conversion into its parent's currency at the
     * period-end rate; a model not marked keeps its rows in the child's currency only.
     */
    @Test
    public void conversionConvertsTheMarkedExtensionModelsRows() {
        // G50 in EUR over G51 in HKD, and the rate HKD->EUR 0.7, made on their pages; the extension models and their rows
        // are stored here (their pages are the model-config part's)
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.periodsManaged(host, modelId);
        MergeControlJobTest.openPeriod(host, modelId, "G50");
        MergeControlJobTest.ratePage(host, modelId);
        MergeControlJobTest.openPeriod(host, modelId, "RP01");
        MergeControlJobTest.rate(host, 0, "HKD", "EUR", "0.7");
        host.run("item toolbarap save", "close");
        DynamicObject group = save("bcm_extendsgroup", "model", modelId, "number", "G1", "grouptype", ExtendDimGroupType.COMMON.getIndex());
        DynamicObject amount = save("bcm_structofextend", "model", modelId, "number", "AMT", "datatype", "1", "fieldmapped", "famount");
        for (String[] ext : new String[][] { { "EXT1", "true" }, { "EXT2", "false" } }) {
            DynamicObject model = save("bcm_extendsmodel", "model", modelId, "number", ext[0], "extendsgroup", group, "isconvert",
                    Boolean.valueOf(ext[1]));
            save("bcm_extmodelfield", "extmodelid", model.getPkValue(), "extfield", amount.getPkValue());
            save("bcm_extenddata", "modelnumber", "M001", "datamodel", ext[0], "entity", "G51", "scenario", "MRpt", "year", "FY2026",
                    "period", "M_M01", "currency", "HKD", "famount", new BigDecimal("10"));
        }

        host.run(MergeControlJobTest.mergeList(modelId));
        host.run("row treeentryentity 1", "item mergetoolbarap execconvert", "click btn_ok");
        assertTrue(host.printed(), host.run("use bcm_mergecontrollist").getMessages().contains("[success] 执行成功。"));
        assertEquals("[EXT1 EUR 7, EXT1 HKD 10, EXT2 HKD 10]", QueryServiceHelper.query("bcm_extenddata", "datamodel,currency,famount",
                new QFilter("entity", "=", "G51").toArray(), "datamodel,currency").stream()
                .map(row -> row.getString("datamodel") + " " + row.getString("currency") + " "
                        + row.getBigDecimal("famount").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList()).toString());
    }

    /** The log setting page (bcm_logsetting) keeps the audit log switched on while the log search server answers. */
    @Test
    public void logSettingKeepsTheAuditLogOnWhileTheLogServerAnswers() {
        long modelId = host.newModel();
        host.run("open bcm_logsetting model=" + modelId, "set isopenauditlog true", "item toolbarap save");
        assertTrue(host.printed(), host.messages().contains("[success] 保存成功。"));
        assertTrue(QueryServiceHelper.queryOne("bcm_logsetting", "isopenauditlog", new QFilter("model", "=", modelId).toArray())
                .getBoolean("isopenauditlog"));
    }

    /**
     * A target default mapping (mapping type 5) on the scheme's mapping page shows no source rows and is refused while
     * a target row has no default member; with the member picked on the member picker, it is saved.
     */
    @Test
    public void targetDefaultMappingIsSavedWithItsDefaultMemberOnly() {
        host.run("open bcm_isproduct", "set number NGACC", "set name Ledger", "op save", "close");
        host.run("open bcm_isproduct", "set number NG", "set name Cloud", "op save", "close");
        long modelId = host.newModel();
        host.run("open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_addnew", "set number IS01",
                "f7 issrc " + QueryServiceHelper.queryOne("bcm_isproduct", "id", new QFilter("number", "=", "NGACC").toArray()).getLong("id"),
                "op save", "close", "select 0", "item toolbarap btn_dimmapping", "item toolbarap addnew", "set number AuditTrail",
                "set name AuditTrail", "set mappedtype \"5\"", "newrow isdimmaptargentry", "set tagdimension "
                        + QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[] { new QFilter("model", "=", modelId),
                                new QFilter("number", "=", "AuditTrail") }).getLong("id") + " 0",
                "op save");
        assertTrue(host.printed(), host.messages().contains("[error] 目标默认映射只有目标维度，且每个目标维度须有缺省值。"));
        assertEquals(Boolean.FALSE, host.run("use bcm_isdimmap").getVisibleStates().get("isdimmapsrcentry"));
        host.run("row isdimmaptargentry 0", "click tagdimdefvalue", "row entryentity 0", "click btn_confirm", "use bcm_isdimmap", "op save");
        assertEquals(host.printed(), "5 1", QueryServiceHelper.queryOne("bcm_isdimmap", "mappedtype", new QFilter("number", "=", "AuditTrail")
                .toArray()).getString("mappedtype") + " " + QueryServiceHelper.query("bcm_isdimmap", "isdimmaptargentry.isdimmaptargdefval.targetmemnum",
                        new QFilter("number", "=", "AuditTrail").toArray()).size());
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { row });
        return row;
    }
}
