package kd.fi.bcm.business.integration.util;

import java.util.HashMap;
import java.util.Map;
import kd.fi.bcm.common.enums.DataTypeEnum;

public class DataTypeUtil {

    public static DataTypeEnum getDataTypeThreadCache(Long value, Map<String,String> dim2Members, HashMap<String,DataTypeCacheInfo> dataTypeMap) {
        // PENDING formplugin/intergration/pusheasrpt/PushRpt2EasService.java:286; formplugin/intergration/di/pusheasrpt/DIPushRpt2EasService.java:186
        return null;
    }

}
