package kd.fi.bcm.business.adjust.util;

import java.util.Map;

public class AdjustBusinessTypeUtil {

    public static Map<String,String> getBizType(long modelId) {
        // Business type key -> display text; a type is stored by its name or by its index, so both keys are given.
        Map<String, String> types = new java.util.LinkedHashMap<>(40);
        for (kd.fi.bcm.common.enums.BusinessTypeEnum type : kd.fi.bcm.common.enums.BusinessTypeEnum.values()) {
            String text = kd.bos.dataentity.resource.ResManager.loadKDString(type.getText(), "BusinessTypeEnum_" + type.getIndex(), "fi-bcm-common");
            types.put(type.getName(), text);
            types.put(type.getIndex(), text);
        }
        return types;
    }

    public static String getBusinessTypeByProcess(Object processNumber) {
        // The business type (name) that posts to the process (number): the first type whose process is it,
        // else the type named like it (e.g. "RAdj" -> RADJ); null when none.
        if (processNumber == null) {
            return null;
        }
        String process = String.valueOf(processNumber);
        for (kd.fi.bcm.common.enums.BusinessTypeEnum type : kd.fi.bcm.common.enums.BusinessTypeEnum.values()) {
            if (type.getProcessNumber().equals(process)) {
                return type.getName();
            }
        }
        for (kd.fi.bcm.common.enums.BusinessTypeEnum type : kd.fi.bcm.common.enums.BusinessTypeEnum.values()) {
            if (type.getName().equalsIgnoreCase(process)) {
                return type.getName();
            }
        }
        return null;
    }
}
