package kd.fi.bcm.business.allinone.service.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Merge-sums an organisation: the cube cells of its direct children, in the run's scenario, year and
 * period, are summed member by member (over every other dimension of the model) and written under the
 * organisation.
 */
public class MergeSumExecuteService {

    private final OrgNode orgNode;

    public MergeSumExecuteService(OrgNode orgNode) {
        this.orgNode = orgNode;
    }

    public void executeService(ExecuteContext executeContext) {
        sumChildren(orgNode, executeContext, Collections.emptyMap());
    }

    /** Sums the children's cells into the organisation, each dimension of the scope limited to its members. */
    static void sumChildren(OrgNode orgNode, ExecuteContext executeContext, Map<String, Set<String>> scope) {
        if (orgNode.getChildren().isEmpty()) {
            return;
        }
        String cube = executeContext.getModel().getNumber();
        String entity = DimTypesEnum.ENTITY.getNumber();
        List<String> dims = new ArrayList<>();
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[] {new QFilter("model", "=", executeContext.getModel().getId())}, "dseq")) {
            if (!entity.equals(dim.getString("number"))) {
                dims.add(dim.getString("number"));
            }
        }
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims(dims.toArray(new String[0]));
        select.addMeasures(measure);
        List<String> children = new ArrayList<>();
        orgNode.getChildren().forEach(child -> children.add(child.getNumber()));
        select.setFilter(entity, children.toArray(new String[0]));
        select.setFilter(DimTypesEnum.SCENARIO.getNumber(), new String[] {executeContext.getScenario().getNumber()});
        select.setFilter(DimTypesEnum.YEAR.getNumber(), new String[] {executeContext.getFy().getNumber()});
        select.setFilter(DimTypesEnum.PERIOD.getNumber(), new String[] {executeContext.getPeriod().getNumber()});
        scope.forEach((dim, members) -> select.setFilter(dim, members.toArray(new String[0])));
        Map<String, Object> sums = OlapServiceHelper.queryData(select, cube);
        if (sums.isEmpty()) {
            return;
        }
        List<String> saveDims = new ArrayList<>(dims);
        saveDims.add(entity);
        CellSet cells = new CellSet(saveDims.toArray(new String[0]), new String[] {measure});
        cells.setFromQuery(false);
        sums.forEach((members, value) -> {
            List<String> row = new ArrayList<>(Arrays.asList(members.split("\\|", -1)));
            row.add(orgNode.getNumber());
            cells.set(row.toArray(new String[0]), measure, value == null ? null : new BigDecimal(value.toString()));
        });
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(saveDims.toArray(new String[0]));
        info.setMeasures(measure);
        OlapServiceHelper.saveData(info, cells, cube);
    }
}
