/*
 * Tells whether a report area overlaps a component's insert range or any range already taken by
 * earlier components. Areas are cell ranges such as "A1:C3", compared through ExcelUtils cell
 * coordinates.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;

public  class ComponentUtil {
    private static final Log log = LogFactory.getLog(ComponentUtil.class);


    /**
     * 检查报表区域是否和组件插入位置有重合
     * @param area 报表区域
     * @param areaRange 组件插入的范围
     * @param dynaRanges 之前组件的范围
     */
    public static boolean isAreaCross(String area, String areaRange, Set<String> dynaRanges){

        // The insert range is tested first, then each earlier range; the first overlap returns
        // true. With an empty set, only the insert range matters.
        if (isAreaCross(area, areaRange)) return true;

        for (String dynaRange : dynaRanges) {
            if (isAreaCross(area, dynaRange))  return true;
        }

        return false;
    }

    /** 检测插入组件范围和已有组件是否在相交 */
    private static boolean isAreaCross(String area1, String area2) {
        // area1 must have the "start:end" form. area2 may be a single cell, since its end is taken
        // from the last split element.
        String[] split = area1.split(":");
        Point startPoint = ExcelUtils.pos2Point(split[0]);
        Point endPoint = ExcelUtils.pos2Point(split[1]);

        String position = ExcelUtils.xy2Pos(startPoint.x,startPoint.y);
        String position1 = ExcelUtils.xy2Pos(startPoint.x,endPoint.y);
        String position2 = ExcelUtils.xy2Pos(endPoint.x,startPoint.y);
        String position3 = ExcelUtils.xy2Pos(endPoint.x,endPoint.y);

        // True at once if any of area1's four corners lies within area2.
        if (ExcelUtils.isWithInScope(area2, position)
                ||ExcelUtils.isWithInScope(area2, position1)
                ||ExcelUtils.isWithInScope(area2, position2)
                ||ExcelUtils.isWithInScope(area2, position3))
        {
            return true;
        }
        // Catches overlaps where no corner of area1 lies inside area2, such as area2 nested inside
        // area1. Min and max allow reversed corners. Example on one axis: [1,3] and [2,2] give
        // max(1,2)=2 <= min(3,2)=2, so they overlap.
        String[] split2 = area2.split(":");
        Point startPoint2 = ExcelUtils.pos2Point(split2[0]);
        Point endPoint2 = ExcelUtils.pos2Point(split2[split2.length - 1]);
        return Math.max(Math.min(startPoint.x, endPoint.x), Math.min(startPoint2.x, endPoint2.x))
                <= Math.min(Math.max(startPoint.x, endPoint.x), Math.max(startPoint2.x, endPoint2.x))
                && Math.max(Math.min(startPoint.y, endPoint.y), Math.min(startPoint2.y, endPoint2.y))
                <= Math.min(Math.max(startPoint.y, endPoint.y), Math.max(startPoint2.y, endPoint2.y));
    }

}
