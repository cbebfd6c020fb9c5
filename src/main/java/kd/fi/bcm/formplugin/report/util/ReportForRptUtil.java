/*
 * Fills a default member for the process or audit-trail dimension: the member numbered EIRpt or
 * EntityInput is looked up in the cube, and its id, number and name are written into the passed
 * object, which is returned. Other dimensions, or a lookup that finds nothing, leave the object
 * unchanged.
 */
package kd.fi.bcm.formplugin.report.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class ReportForRptUtil {

    /**
     * 获取默认审批流程，手工录入
     *
     * @param dimNum 维度
     */
    public static DynamicObject getDefaultValue(String cubeNum, String dimNum, DynamicObject defaut) {
        IDNumberTreeNode member = null;
        if (DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
            member = MemberReader.findMemberByNumber(cubeNum, dimNum, "EIRpt");
        } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum)) {
            member = MemberReader.findMemberByNumber(cubeNum, dimNum, "EntityInput");
        }

        if (member != null && IDNumberTreeNode.NotFoundTreeNode != member) {
            defaut.set("id", member.getId());
            defaut.set("number", member.getNumber());
            defaut.set("name", member.getName());
        }

        return defaut;
    }



}
