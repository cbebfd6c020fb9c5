package kd.fi.bcm.business.dimension.predimensionhelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;

public class PreDimensionUtil {
    /** The process member that holds consolidation differences (the data trace looks it up by this number). */
    private static final String DIF_PROCESS = "DIF";

    /** Adds to the model's Scenario dimension the preset scenarios (Scenario.xml) of the period levels switched on in the model. */
    public static void checkAndSetScenario(DynamicObject model) {
        PresetDimensionMemTree scenarios = (PresetDimensionMemTree) DimensionXmlFactory.getXmlTreemodel(DimTypesEnum.SCENARIO.getNumber());
        if (scenarios == null) {
            return;
        }
        scenarios.setModel(model);
        scenarios.initSpecialTrees();
        for (AbstractDimensionMemTree scenario : scenarios.getChildren()) {
            addUnderRoot(model, "bcm_scenemembertree", DimTypesEnum.SCENARIO.getNumber(), scenario);
        }
    }

    /** Adds the consolidation-difference process member (DIF) under the model's Process root, when it has none yet. */
    public static void createDifProcess(IFormView view, long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "id,number");
        PresetDimensionMemTree dif = new PresetDimensionMemTree();
        dif.setNumber(DIF_PROCESS);
        dif.setName("合并差额");
        if (!addUnderRoot(model, "bcm_processmembertree", DimTypesEnum.PROCESS.getNumber(), dif)) {
            view.showTipNotification(String.format("%s: %s", DimTypesEnum.PROCESS.getNumber(), DIF_PROCESS));
        }
    }

    /**
     * The periods of the report scenarios (field sceneperiod): MRpt reports on the months when the model details to
     * months, QRpt on the quarters when it details to quarters, SRPT on the half years when it details to half years.
     */
    public static void presetSPConfig(DynamicObject model) {
        setScenePeriods(model, ScenarioMemberEnum.MRPT.getNumber(), "isdetailtomonth", "M_M%");
        setScenePeriods(model, ScenarioMemberEnum.QRPT.getNumber(), "isdetailtoqrt", "Q_Q%");
        setScenePeriods(model, ScenarioMemberEnum.SRPT.getNumber(), "isdetailtohalfyear", "HF_HF%");
    }

    private static void setScenePeriods(DynamicObject model, String scenarioNumber, String modelFlag, String periodPattern) {
        if (!model.getBoolean(modelFlag)) {
            return;
        }
        QFilter modelFilter = new QFilter("model", "=", model.getPkValue());
        DynamicObject scenario = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,number,sceneperiod",
                new QFilter[]{modelFilter, new QFilter("number", "=", scenarioNumber)});
        if (scenario == null) {
            return;
        }
        DynamicObject[] periods = BusinessDataServiceHelper.load("bcm_periodmembertree", "id,number",
                new QFilter[]{modelFilter, new QFilter("number", "like", periodPattern)}, "number");
        DynamicObjectCollection scenePeriods = scenario.getDynamicObjectCollection("sceneperiod");
        java.util.Set<Long> kept = new java.util.HashSet<>();
        for (DynamicObject row : scenePeriods) {
            DynamicObject period = row.getDynamicObject("fbasedataid");
            if (period != null) {
                kept.add(period.getLong("id"));
            }
        }
        for (DynamicObject period : periods) {
            if (kept.add(period.getLong("id"))) {
                scenePeriods.addNew().set("fbasedataid", period);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{scenario});
    }

    /** Saves the member under the root of the model's dimension, after its last child; false when the member or the root is missing. */
    private static boolean addUnderRoot(DynamicObject model, String memberEntity, String dimensionNumber, AbstractDimensionMemTree member) {
        QFilter modelFilter = new QFilter("model", "=", model.getPkValue());
        if (QueryServiceHelper.exists(memberEntity, new QFilter[]{modelFilter, new QFilter("number", "=", member.getNumber())})) {
            return false;
        }
        DynamicObject root = QueryServiceHelper.queryOne(memberEntity, "id,longnumber,level,dimension",
                new QFilter[]{modelFilter, new QFilter("number", "=", dimensionNumber)});
        if (root == null) {
            return false;
        }
        int children = QueryServiceHelper.query(memberEntity, "id", new QFilter[]{modelFilter, new QFilter("parent", "=", root.getLong("id"))}).size();
        member.setModel(model);
        member.setDimension(BusinessDataServiceHelper.loadSingle(root.getLong("dimension"), "bcm_dimension"));
        member.setParent(root.getLong("id"));
        member.setDseq(children + 1);
        member.setLevel(root.getInt("level") + 1);
        member.setLongnumber(root.getString("longnumber") + "!" + member.getNumber());
        member.actionSaveTreeMemAndOlap(false, true);
        return true;
    }
}
