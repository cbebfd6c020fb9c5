package kd.fi.bcm.business.dimension.predimensionhelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;

/**
 * A preset member read from a dimension's structure file (predimension/&lt;Dimension&gt;.xml), with its preset
 * children. A member marked with a model flag ("on") is kept only when the model has that flag on (the period
 * levels a model details to); a member marked "fiscalyears" gets the model's fiscal years as its children.
 */
public class PresetDimensionMemTree extends AbstractDimensionMemTree implements IInitSpecialTree {
    private static final int FIRST_FY = 1997;

    private String modelFlag;
    private boolean fiscalYears;

    public void setModelFlag(String modelFlag) {
        this.modelFlag = modelFlag;
    }

    public void setFiscalYears(boolean fiscalYears) {
        this.fiscalYears = fiscalYears;
    }

    @Override
    public void initSpecialTrees() {
        DynamicObject model = getModel();
        List<AbstractDimensionMemTree> kept = new ArrayList<>();
        if (getChildren() != null) {
            for (AbstractDimensionMemTree child : getChildren()) {
                PresetDimensionMemTree preset = (PresetDimensionMemTree) child;
                if (preset.modelFlag == null || model != null && model.getBoolean(preset.modelFlag)) {
                    preset.setModel(model);
                    preset.initSpecialTrees();
                    kept.add(preset);
                }
            }
        }
        if (fiscalYears && model != null) {
            // startfy is the index of the first year counted from 1997 (1 = 1997), presetyear the number of years.
            String startFy = model.getString("startfy");
            int first = FIRST_FY + (startFy == null || startFy.isEmpty() ? java.time.LocalDate.now().getYear() - FIRST_FY
                    : Integer.parseInt(startFy) - 1);
            int years = Math.max(1, model.getInt("presetyear"));
            for (int i = 0; i < years; i++) {
                PresetDimensionMemTree year = new PresetDimensionMemTree();
                year.setNumber("FY" + (first + i));
                year.setName((first + i) + "年");
                year.setModel(model);
                year.setLevel(getLevel() + 1);
                kept.add(year);
            }
        }
        setChildren(kept);
    }
}
