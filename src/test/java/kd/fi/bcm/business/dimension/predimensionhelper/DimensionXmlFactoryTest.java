package kd.fi.bcm.business.dimension.predimensionhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;

/** The preset member trees of the system dimensions, as a new or edited model gets them. */
public class DimensionXmlFactoryTest {

    /** Periods are kept by the levels the model details to (the year total always); AllYear gets the model's fiscal years. */
    @Test
    public void specialTreesFollowTheModel() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("isdetailtoqrt", true);
        model.set("startfy", "27");
        model.set("presetyear", 2);

        PresetDimensionMemTree period = (PresetDimensionMemTree) DimensionXmlFactory.getXmlTreemodel("Period");
        period.setModel(model);
        period.initSpecialTrees();
        assertEquals("[M_YearTotal, Q_Q1, Q_Q2, Q_Q3, Q_Q4]", numbers(period.getChildren()).toString());

        PresetDimensionMemTree year = (PresetDimensionMemTree) DimensionXmlFactory.getXmlTreemodel("Year");
        year.setModel(model);
        year.initSpecialTrees();
        AbstractDimensionMemTree allYear = year.getChildren().get(0);
        assertEquals("AllYear", allYear.getNumber());
        assertEquals("[FY2023, FY2024]", numbers(allYear.getChildren()).toString());
        assertEquals(3, ((PresetDimensionMemTree) allYear.getChildren().get(0)).getLevel());
    }

    /** A dimension without a preset structure file has no preset tree. */
    @Test
    public void dimensionWithoutPresetFileHasNone() {
        assertNull(DimensionXmlFactory.getXmlTreemodel("Project"));
    }

    private static List<String> numbers(List<AbstractDimensionMemTree> members) {
        List<String> numbers = new ArrayList<>();
        for (AbstractDimensionMemTree member : members) {
            numbers.add(member.getNumber());
        }
        return numbers;
    }
}
