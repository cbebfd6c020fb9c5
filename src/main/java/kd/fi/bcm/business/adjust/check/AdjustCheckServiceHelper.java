package kd.fi.bcm.business.adjust.check;

import java.util.List;
import java.util.Set;

public class AdjustCheckServiceHelper {

    public static void doSysToMdd(Long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> elimDynaPks, boolean fromSystem) {
        // Not done: needs the multi-dimensional (OLAP) data store sync engine, not in this repo.
    }

    public static String getParentDirectChild(String number, String longNumber) {
        // The number of the merge organisation's (number number) direct child on the long-number path longNumber of an
        // organisation below it ("B" for merge "A" and "R!A!B!C"); the organisation's own number when not below it.
        if (longNumber == null) {
            return null;
        }
        String[] path = longNumber.split("!");
        for (int i = 0; i < path.length - 1; i++) {
            if (path[i].equals(number)) {
                return path[i + 1];
            }
        }
        return path[path.length - 1];
    }

    public static List<Long> transfNum2Ids(String modelNumber, String dimNum, Set<String> numbers) {
        // The ids of the members (numbers) of the model's dimension; unknown numbers are left out.
        List<Long> ids = new java.util.ArrayList<>(numbers == null ? 0 : numbers.size());
        if (numbers == null) {
            return ids;
        }
        for (String number : numbers) {
            kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, dimNum, number);
            if (node != null && node != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                ids.add(node.getId());
            }
        }
        return ids;
    }
}
