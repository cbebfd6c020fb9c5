package kd.fi.bcm.business.convert.util;

public class ConvertStatusHelper {

    public static void resetConvertStatus(long modelId, long currentOrgId, long scenarioId, long yearId, long periodId, String processNumber) {
        // Not done: the fields of bcm_convertstatus are named nowhere in the first commit.
    }
}
