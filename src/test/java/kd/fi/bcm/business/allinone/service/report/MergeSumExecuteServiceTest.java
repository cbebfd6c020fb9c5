/*
 * Saves cube cells for two child organisations, then runs a report merge with a one-account scope
 * and a merge sum over the same parent, reading the parent's cells after each. The five dimension
 * names are registered as dimensions of model 77 and also give the member order of every saved
 * cell. The context carries the template scope as a map from dimension name to the member numbers
 * allowed.
 */
package kd.fi.bcm.business.allinone.service.report;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** Merge sums: the children's cube cells summed into their organisation, within a template's member scope. */
public class MergeSumExecuteServiceTest {
    /**
     * Order matters: cell() passes its member numbers in this same order.
     */
    private static final String[] DIMS = {"Entity", "Year", "Period", "Scenario", "Account"};
    private final Object store = EntityStore.snapshot();

    @After
    public void restore() {
        EntityStore.restore(store);
    }

    /** Two children's accounts are summed into the parent; a scope of one account sums that one only. */
    @Test
    public void childrenAreSummedIntoTheOrganisation() {
        // Empties the store; the snapshot field was taken before and is put back after the test.
        EntityStore.restore(new HashMap<String, Object>());
        for (String dim : DIMS) {
            DynamicObject d = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
            d.set("model", 77L);
            d.set("number", dim);
            SaveServiceHelper.save(new DynamicObject[] {d});
        }
        // C1 holds A1 = 10; C2 holds A1 = 5 and A2 = 3.
        cell("C1", "A1", "10");
        cell("C2", "A1", "5");
        cell("C2", "A2", "3");
        // Ids 1, 2 and 3 with numbers P1, C1 and C2; P1 is also the organisation in the context.
        OrgNode parent = new OrgNode(1L, "P1");
        parent.getChildren().add(new OrgNode(2L, "C1"));
        parent.getChildren().add(new OrgNode(3L, "C2"));
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(77L, "MS01"), SimpleItem.newOne(1L, "P1"), SimpleItem.newOne(4L, "FY2026"),
                SimpleItem.newOne(5L, "M01"), SimpleItem.newOne(6L, "Actual"), false);

        ctx.setTmpscope(Collections.singletonMap("Account", Collections.singleton("A2")));
        new ReportMergeExecuteService(parent).executeService(ctx);
        // Only A2 is summed, giving C2's 3; both A1 cells lie outside the scope.
        assertEquals("{A2=3}", parentCells());

        // Run with the same context, scope included, the sum service still adds A1 as 10 + 5 = 15,
        // and A2 stays 3.
        new MergeSumExecuteService(parent).executeService(ctx);
        assertEquals("{A1=15, A2=3}", parentCells());
    }

    /**
     * Reads every account cell of P1 in cube MS01, printed with the returned map's own toString.
     */
    private static String parentCells() {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Account");
        select.addMeasures("FMONEY");
        select.setFilter("Entity", new String[] {"P1"});
        return OlapServiceHelper.queryData(select, "MS01").toString();
    }

    /**
     * Writes one FMONEY cell of the given organisation and account for FY2026, M01 and Actual into
     * cube MS01.
     */
    private static void cell(String org, String account, String value) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(DIMS);
        info.setMeasures("FMONEY");
        CellSet cells = new CellSet(DIMS, new String[] {"FMONEY"});
        cells.set(new String[] {org, "FY2026", "M01", "Actual", account}, "FMONEY", new BigDecimal(value));
        OlapServiceHelper.saveData(info, cells, "MS01");
    }
}
