/*
 * Rewrites cells on the first sheet of a spread that hold a member of the given dimension whose
 * number or temp number is "$Cur". It copies onto each such member the properties of the
 * dimension's first member, keeps "$Cur" as its temp number, and swaps the old "dimension:member"
 * key for the new one inside the cell's "cross_nums" user object.
 */
package kd.fi.bcm.formplugin.report.linkreport;

import java.lang.reflect.InvocationTargetException;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 联查报表帮助类.
 *
 */
public class LinkReportUtil {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, LinkReportUtil.class);

    /**
     * newVal must hold at least one member, and only the first is used. Matching cell members are
     * cast to DimMember, so they must be of that type.
     */
    public static void changeRCSysValue(IDimension newVal, SpreadManager sm) {
        // For a dimension "D" whose first member is "M1", newSysNum is "D:M1".
        String newSysNum = newVal.getNumber() + ":"
                + newVal.getMembers().get(0).getNumber();
        sm.getBook().getSheet(0).iteratorCells((cell) -> {
            if (cell.getMemberFromUserObject() != null) {
                for (IDimMember iDimMember : cell.getMemberFromUserObject()) {
                    if (iDimMember.getDimension().getNumber().equals(newVal.getNumber())
                            && ("$Cur".equals(iDimMember.getNumber())
                            || "$Cur".equals(((DimMember) iDimMember).getTemp_number()))) {
                        // Taken before the copy, because copyProperties overwrites the member's
                        // number with the new member's number.
                        String oldNumber = iDimMember.getNumber();
                        try {
                            // Updates the cell's member in place. Setting the temp number back to
                            // "$Cur" keeps it matchable on later calls, even though its number is
                            // no longer "$Cur".
                            BeanUtils.copyProperties(iDimMember, newVal.getMembers().get(0));
                            ((DimMember) iDimMember).setTemp_number("$Cur");

                        } catch (IllegalAccessException e) {
                            log.error(e);
                        } catch (InvocationTargetException e) {
                            log.error(e);
                        }

                        Object cross_nums = cell.getUserObject("cross_nums");
                        if (cross_nums != null) {
                            // Built from the member number taken before the copy, so it matches
                            // the key currently stored in cross_nums.
                            String sysNum = newVal.getNumber() + ":"
                                    + oldNumber;
                            // Replaces every occurrence of the old key. For example, "D:$Cur"
                            // becomes "D:M1" while the rest of the string is unchanged.
                            String newCross_num = cross_nums.toString().replace(sysNum, newSysNum);
                            cell.getUserObject().put("cross_nums", newCross_num);
                        }
                    }
                }
            }
        });
    }
}
