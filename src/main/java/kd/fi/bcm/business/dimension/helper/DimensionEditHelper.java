package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DimensionEditHelper {

    public static void updateDimensionName(String arg0, long arg1, String arg2, Object arg3, Object arg4) {
        // The model's members of the entity with the number take the organisation's name and simple name.
        DynamicObject[] members = BusinessDataServiceHelper.load(arg0, "id,name,simplename",
                new QFilter("model", "=", arg1).and(new QFilter("number", "=", arg2)).toArray());
        if (members.length == 0) {
            return;
        }
        for (DynamicObject member : members) {
            member.set("name", arg3);
            member.set("simplename", arg4);
        }
        SaveServiceHelper.save(members);
    }

    public static void updateICParent(long arg0, long arg1, Object arg2, boolean arg3) {
        // Moves the intercompany member under ICEntity (inner company) or ICOEntity (outer organisation),
        // with its long number and level following, and takes the name.
        DynamicObject member = BusinessDataServiceHelper.loadSingle(arg1, "bcm_icmembertree");
        DynamicObject parent = QueryServiceHelper.queryOne("bcm_icmembertree", "id,longnumber,level",
                new QFilter("model", "=", arg0).and(new QFilter("number", "=", arg3 ? "ICEntity" : "ICOEntity")).toArray());
        if (member == null || parent == null) {
            return;
        }
        member.set("parent", parent.getLong("id"));
        member.set("longnumber", parent.getString("longnumber") + "!" + member.getString("number"));
        member.set("level", parent.getInt("level") + 1);
        if (arg2 != null) {
            member.set("name", arg2);
        }
        SaveServiceHelper.save(new DynamicObject[]{member});
    }
}
