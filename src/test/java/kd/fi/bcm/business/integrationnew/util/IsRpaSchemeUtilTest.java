package kd.fi.bcm.business.integrationnew.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The organisation mappings that the export to the JQ system names its files and rows by. */
public class IsRpaSchemeUtilTest {
    private final Object before = EntityStore.snapshot();

    @Before
    public void emptyStore() {
        EntityStore.restore(new HashMap<String, Object>());
    }

    @After
    public void restore() {
        EntityStore.restore(before);
    }

    /**
     * Each organisation and report data type of the scheme gives its enterprise code, company, report type; each data type lists
     * the ids of its organisations (the export's report keys name them so); a row without a data type and another scheme's rows give none.
     */
    @Test
    public void organisationMappingsOfTheSchemeByReportDataType() {
        single(10L, 501L, "E01", "9101", "One Co", 2, "RD1");
        single(10L, 502L, "E02", "9102", "Two Co", 1, "RD1");
        single(10L, 503L, "E03", "9103", "Three Co", 1, "");
        single(11L, 504L, "E04", "9104", "Other Co", 1, "RD1");
        Map<String, Map<String, String>> mappings = new HashMap<>();
        Map<String, Set<String>> orgs = new HashMap<>();

        IsRpaSchemeUtil.buildJqExportParamMap(10L, mappings, orgs);

        assertEquals("{RD1=[501, 502]}", orgs.toString());
        Map<String, String> one = mappings.get("E01@RD1");
        assertEquals("9101 One Co 2 RD1", one.get("enterprisecode") + " " + one.get("companyname") + " " + one.get("reporttypecode") + " " + one.get("reportdatatype"));
        assertEquals(2, mappings.size());
    }

    private static void single(long schemeId, long orgId, String org, String code, String company, int reportType, String dataType) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_issinglemap");
        row.set("schemeid", schemeId);
        row.set("targmembid", orgId);
        row.set("targmembnumber", org);
        row.set("srcmembnumber", code);
        row.set("srcmembname", company);
        row.set("srcreporttype", reportType);
        row.set("reportdatatype", dataType);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
