package kd.fi.bcm.common.constant.invest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Settings of the investment sheets.
 */
public class InvestConstant {

    private static final String PROJECT = "fi-bcm-common";

    /** Processes whose source dimension members are charged against in investment change cases. */
    public static final List<String> INV_CHANGE_CASE_SRCDIM_CHARGEAGAINST_PROCESS = Collections.unmodifiableList(
        Arrays.asList("CS", "CSTE", "CT"));

    private InvestConstant() {
    }

    /**
     * Captions of the fixed head columns of an investment sheet, left to right, as the template editor lays them out
     * (the "dimSetting_V2.0" layout): the unit org the sheet is generated for last.
     */
    public static List<String> getInvSheetHead() {
        return Arrays.asList(
            ResManager.loadKDString("投资单位", "InvestConstant_0", PROJECT, new Object[0]),
            ResManager.loadKDString("被投资单位", "InvestConstant_1", PROJECT, new Object[0]),
            ResManager.loadKDString("变动类型", "InvestConstant_2", PROJECT, new Object[0]),
            ResManager.loadKDString("单位", "InvestConstant_3", PROJECT, new Object[0]));
    }

    /**
     * Number of fixed head columns of an investment sheet; sheets laid out before the "dimSetting_V2.0" layout have
     * no unit org column.
     */
    public static int getSheetHeadLength(String setting) {
        return getInvSheetHead().size() - ("dimSetting_V2.0".equals(setting) ? 0 : 1);
    }
}
