package kd.fi.bcm.business.integration.util;

import java.util.HashMap;
import java.util.Map;
import kd.fi.bcm.common.enums.DataTypeEnum;

public class DataTypeUtil {

    /**
     * The data type of the combination of members (dimension number -> member number): that of the
     * first dimension, in the order the model lets members set a data type, whose member sets one;
     * else the default. Member data types are kept in dataTypeMap (key: model id and dimension).
     */
    public static DataTypeEnum getDataTypeThreadCache(Long value, Map<String,String> dim2Members, HashMap<String,DataTypeCacheInfo> dataTypeMap) {
        if (value == null || dim2Members == null) {
            return DataTypeEnum.DEFAULT;
        }
        String modelNumber = null;
        for (String dim : DataTypeEnum.getDataTypePerSetDims(value)) {
            String member = dim2Members.get(dim);
            if (member == null) {
                continue;
            }
            if (modelNumber == null) {
                modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(value);
            }
            DataTypeCacheInfo info;
            synchronized (dataTypeMap) {
                info = dataTypeMap.computeIfAbsent(value + "|" + dim, k -> new DataTypeCacheInfo());
            }
            final String model = modelNumber;
            String index = info.numberToIndex.computeIfAbsent(member, n -> {
                kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(model, dim, n);
                Object v = node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? null : node.getProperty("datatype");
                return v == null ? "" : v.toString();
            });
            DataTypeEnum type = index.isEmpty() ? null : DataTypeEnum.getDataTypeEnumByIndex(index);
            if (type != null) {
                return type;
            }
        }
        return DataTypeEnum.DEFAULT;
    }

}
