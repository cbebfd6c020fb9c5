package kd.fi.bcm.business.adjust.check;

import java.util.List;
import java.util.Set;

public class AdjustCheckServiceHelper {

    public static void doSysToMdd(Long arg0, Long arg1, Long arg2, Long arg3, List<Long> arg4, boolean arg5) {
        // Not done: needs the multi-dimensional (OLAP) data store sync engine, not in this repo.
    }

    public static String getParentDirectChild(String arg0, String arg1) {
        // The number of the merge organisation's (number arg0) direct child on the long-number path arg1 of an
        // organisation below it ("B" for merge "A" and "R!A!B!C"); the organisation's own number when not below it.
        if (arg1 == null) {
            return null;
        }
        String[] path = arg1.split("!");
        for (int i = 0; i < path.length - 1; i++) {
            if (path[i].equals(arg0)) {
                return path[i + 1];
            }
        }
        return path[path.length - 1];
    }

    public static List<Long> transfNum2Ids(String arg0, String arg1, Set<String> arg2) {
        // The ids of the members (numbers) of the model's dimension; unknown numbers are left out.
        List<Long> ids = new java.util.ArrayList<>(arg2 == null ? 0 : arg2.size());
        if (arg2 == null) {
            return ids;
        }
        for (String number : arg2) {
            kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(arg0, arg1, number);
            if (node != null && node != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                ids.add(node.getId());
            }
        }
        return ids;
    }
}
