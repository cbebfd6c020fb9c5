package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The analysis plan list (bcm_analysishelper_list, AnaysisHelperSettingPlugin): the model's preset plans under its catalog root. */
public class ReportAnalysisJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** Opened on a model, the list presets its two comparison plans; a chosen plan is copied under the number it had and "copy"; nothing chosen is refused. */
    @Test
    public void presetPlansAreListedAndCopied() {
        long modelId = host.newModel();
        AbstractFormView list = host.run("open bcm_analysishelper_list", "node templatecatalog 方案分类");
        BillList plans = list.getControl("billlistap");
        assertEquals(host.printed(), 2, plans.getListModel().getProvider().getData(0, 10).size());

        host.run("item toolbarap bar_copy");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请选择具体行。"));
        host.run("select 0", "item toolbarap bar_copy");
        QFilter copy = new QFilter("model", "=", modelId).and("number", "=", "CMP-by-Periodcopy");
        assertEquals(host.printed(), "环比分析copy", QueryServiceHelper.queryOne("bcm_analysishelper", "name", copy.toArray()).getString("name"));
        assertEquals(3, plans.getListModel().getProvider().getData(0, 10).size());
        assertEquals("[]", JobHost.errors(list).toString());
    }
}
