/*
 * Wraps a single selected member as a spread filter dimension: each method creates a new dimension
 * with the given dimension's name and number, converts the member into it and adds it as that
 * dimension's only member.
 */
package kd.fi.bcm.formplugin.report.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class ReportAdapter {

    public static IDimension DyMemberToFilterDim(Dimension dimension, DynamicObject member){
        IDimension dim = new kd.fi.bcm.spread.model.Dimension(dimension.getName(),dimension.getNumber(),null);
        IDimMember m = ObjectConvertUtils.toDimMember(member,dim);
        dim.addMember(m);
        return dim;
    }

    public static IDimension dyMemberToFilterDimHasId(Dimension dimension, DynamicObject member){
        IDimension dim = new kd.fi.bcm.spread.model.Dimension(dimension.getName(),dimension.getNumber(),null);
        IDimMember m = ObjectConvertUtils.toDimMember(member,dim);
        // Unlike the method above, the member here also carries the record's id field.
        m.setId(member.getLong("id"));
        dim.addMember(m);
        return dim;
    }
}
