package kd.fi.bcm.business.dimension.enumvalue;

import java.util.Map;

public class EnumItemServiceHelper {

    public static Map<String,MemberEnum> getAllEnumDimensionMember(Long arg0) {
        // TODO behaviour
        return null;
    }
}
