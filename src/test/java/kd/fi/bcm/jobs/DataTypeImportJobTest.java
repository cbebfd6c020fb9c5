package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The DataType dimension's system import: the dimension manager (opened with isstate 1) on 数据类型(DT) opens another app's
 * page bgmd_datatype_import, which imports the data types entered on that app's page bgmd_datatype.
 */
public class DataTypeImportJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * Actual and Budget imported are members under the DataType root, which the manager's tree shows once the import page
     * closes; the analytics designer's picker offers Actual, and not the root.
     */
    @Test
    public void systemImportMakesTheDataTypesMembers() {
        long modelId = host.newModel();
        long actual = importDataTypes(host, modelId, "Actual", "Budget");
        AbstractFormView manager = host.run("use bcm_dimensionmanager");
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < manager.getModel().getEntryRowCount("treeentryentity"); row++) {
            rows.add(manager.getModel().getEntryRowEntity("treeentryentity", row).getString("longnumber"));
        }
        assertEquals(host.printed(), "[DataType, DataType!Actual, DataType!Budget]", rows.toString());
        long root = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id", new QFilter("model", "=", modelId)
                .and("number", "=", "DataType").toArray()).getLong("id");
        AbstractFormView designer = host.run("close", "open bcm_analyticssolutiondata model=" + modelId + " type=period", "f7 datatype " + root);
        assertEquals(host.printed(), "[error] f7 datatype: " + root + " is not in the list its pick shows",
                designer.getMessages().get(designer.getMessages().size() - 1));
        host.run("f7 datatype " + actual);
        assertEquals(host.printed(), actual, ((kd.bos.dataentity.entity.DynamicObject) designer.getModel().getValue("datatype")).getLong("id"));
    }

    /**
     * Enters the data types (number and name alike) on bgmd_datatype and imports them into the model's DataType dimension from
     * the manager, which stays open; the id of the first one's member.
     */
    static long importDataTypes(JobHost host, long modelId, String... numbers) {
        StringBuilder rows = new StringBuilder("select");
        for (int row = 0; row < numbers.length; row++) {
            host.run("use bcm_apphome", "open bgmd_datatype", "set number " + numbers[row], "set name " + numbers[row], "op save", "close");
            rows.append(' ').append(row);
        }
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\" isstate=\"1\"", "node treeviewap 数据类型(DT)",
                "row treeentryentity 0", "item toolbarap baritemsysimp", rows.toString(), "click btnok", "use bcm_dimensionmanager");
        return QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id", new QFilter("model", "=", modelId)
                .and("number", "=", numbers[0]).toArray()).getLong("id");
    }
}
