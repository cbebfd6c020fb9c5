package kd.fi.bcm.spread.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;

/** Template helpers on the spread side. */
public class TemplateUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids of the model's user-defined members that floating reports created under an "add of"
     * member (float members), which cannot themselves take new members.
     */
    public static List<Long> getMemberAddOfIds(long modelId) {
        List<Long> ids = new ArrayList<>(16);
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("issysmember", "=", DimMemTypeEnum.FLOATMEM.getIndex())};
        for (DynamicObject member : QueryServiceHelper.query("bcm_userdefinedmembertree", "id", filters)) {
            ids.add(member.getLong("id"));
        }
        return ids;
    }
}
