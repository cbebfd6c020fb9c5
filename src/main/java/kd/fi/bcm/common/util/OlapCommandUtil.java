package kd.fi.bcm.common.util;

import java.io.Serializable;

import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/** Helpers for cube commands. */
public class OlapCommandUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Marks a save with the source of its values when the cube records sources (has the FSOURCE
     * measure): every cell the command writes gets the source's type as its FSOURCE value.
     */
    public static void addSourceMeasure(String cube, SaveCommandInfo info, OlapSourceEnum source) {
        if (info == null || source == null || !checkMeasure(cube, "FSOURCE")) {
            return;
        }
        info.addFixedMeasure("FSOURCE", source.getType());
    }

    /** Whether the cube has the measure. */
    public static boolean checkMeasure(String cube, String measure) {
        if (cube == null || measure == null) {
            return false;
        }
        return OlapServiceHelper.checkMeasure(cube, measure);
    }
}
