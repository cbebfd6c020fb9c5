package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DimensionEditHelper {

    public static void updateDimensionName(String pks, long modelId, String billNumber, Object billName, Object billSimpleName) {
        // The model's members of the entity with the number take the organisation's name and simple name.
        DynamicObject[] members = BusinessDataServiceHelper.load(pks, "id,name,simplename",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", billNumber)).toArray());
        if (members.length == 0) {
            return;
        }
        for (DynamicObject member : members) {
            member.set("name", billName);
            member.set("simplename", billSimpleName);
        }
        SaveServiceHelper.save(members);
    }

    public static void updateICParent(long modelId, long getId, Object billName, boolean isinnerorg) {
        // Moves the intercompany member under ICEntity (inner company) or ICOEntity (outer organisation),
        // with its long number and level following, and takes the name.
        DynamicObject member = BusinessDataServiceHelper.loadSingle(getId, "bcm_icmembertree");
        DynamicObject parent = QueryServiceHelper.queryOne("bcm_icmembertree", "id,longnumber,level",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", isinnerorg ? "ICEntity" : "ICOEntity")).toArray());
        if (member == null || parent == null) {
            return;
        }
        member.set("parent", parent.getLong("id"));
        member.set("longnumber", parent.getString("longnumber") + "!" + member.getString("number"));
        member.set("level", parent.getInt("level") + 1);
        if (billName != null) {
            member.set("name", billName);
        }
        SaveServiceHelper.save(new DynamicObject[]{member});
    }
}
