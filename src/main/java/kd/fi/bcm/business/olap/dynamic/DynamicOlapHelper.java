package kd.fi.bcm.business.olap.dynamic;

import java.util.Collection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

public class DynamicOlapHelper {

    public static boolean ifCanbeDynamicChild(String aggOprtSign) {
        // A dynamic parent sums its children with factors on read: a child may add (1), subtract (-1) or be skipped (0).
        return AggOprtEnum.ADD.getSign().equals(aggOprtSign) || AggOprtEnum.SUBSTRACT.getSign().equals(aggOprtSign)
                || AggOprtEnum.SKIP.getSign().equals(aggOprtSign);
    }

    public static void setDynamicModel(long modelId, Object dimensionNumbers, boolean dynamic) {
        // The model's dynamic members (of the dimensions named, or of all when none are) are computed on read while the model is dynamic, stored otherwise.
        String cube = MemberReader.findModelNumberById(modelId);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,membermodel",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            String dimNumber = dim.getString("number");
            if (dim.getString("membermodel") == null || dimensionNumbers instanceof Collection && !((Collection<?>) dimensionNumbers).contains(dimNumber)) {
                continue;
            }
            for (DynamicObject member : QueryServiceHelper.query(dim.getString("membermodel"), "number",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("storagetype", "=", StorageTypeEnum.DYNAMIC.getOIndex())})) {
                OlapServiceHelper.alterMemberStorageType(cube, dimNumber, member.getString("number"),
                        dynamic ? MemberStorageTypes.DynamicCalc : MemberStorageTypes.Stored);
            }
        }
    }
}
